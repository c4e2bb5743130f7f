package com.htc.camera2;

/**
 * Action taken when a volume key is pressed.
 */
public
enum VolumeKeyType {
	/**
	 * No operation
	 */
	None,
	/**
	 * Capture or start recording video.
	 */
	Capture,
	/**
	 * Zoom in/out
	 */
	Zoom,
}
