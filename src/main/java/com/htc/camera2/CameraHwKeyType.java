package com.htc.camera2;

/**
 * Use different processing by different key
 */
public enum CameraHwKeyType
{
	/**
	 * Ordinals follow this declaration order; inserting or reordering constants shifts them.
	 */
	SELFIE, MAINCAMERA, LASTCAMERA
}
