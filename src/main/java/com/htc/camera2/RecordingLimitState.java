/*
 * States of recording limits, with None meaning no limit reached.
 */
package com.htc.camera2;

/**
 * Recording limit state.
 */
public enum RecordingLimitState {
	None,
	FileSizeLimitReached,
	FileSystemLimitReached,
	StorageSpaceLimitReached,
	DurationLimitReached,
	IOBusyError,
}
