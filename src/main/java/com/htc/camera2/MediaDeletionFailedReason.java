package com.htc.camera2;

/**
 * Represents the reason of media deletion failed
 */
public enum MediaDeletionFailedReason {
	/**
	 * The only reason so far, so every failed deletion reports Unknown.
	 */
	Unknown
}
