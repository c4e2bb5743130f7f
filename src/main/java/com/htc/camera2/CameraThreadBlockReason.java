package com.htc.camera2;

/**
 * Describe camera thread block reason.
 */
public enum CameraThreadBlockReason
{
	/**
	 * No special reason.
	 */
	Unknown,
	/**
	 * Blocked in camera driver.
	 */
	BlockedInCameraDriver,
	/**
	 * Blocked in media recorder.
	 */
	BlockedInMediaRecorder,
	/**
	 * Blocked in IO access.
	 */
	BlockedInIOAccess,
	/**
	 * Blocked in third party library.
	 */
	BlockedIn3rdPartyLibrary,
}
