package com.htc.camera2;

/**
 * Decides whether the first camera open waits for realtime components to be created.
 */
public enum InitialCameraOpenPolicy
{
	/**
	 * Open camera directly.
	 */
	DIRECT,
	/**
	 * Open camera after creating realtime components.
	 */
	AFTER_CREATING_REALTIME_COMPONENTS,
	
}
