package com.htc.camera2;

/**
 * State of camera preview.
 */
public enum CameraPreviewState
{
	/**
	 * Preview/recording is starting.
	 */
	STARTING,
	/**
	 * Preview/recording is on going.
	 */
	STARTED,
	/**
	 * Preview/recording is stopping.
	 */
	STOPPING,
	/**
	 * Preview/recording has stopped.
	 */
	STOPPED,
}
