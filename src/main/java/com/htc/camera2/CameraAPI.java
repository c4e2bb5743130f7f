package com.htc.camera2;

/**
 * Represent Camera API type.
 */
public enum CameraAPI
{
	/**
	 * android.hardware.Camera
	 */
	V1,
	/**
	 * android.hardware.camera2
	 */
	V2
}
