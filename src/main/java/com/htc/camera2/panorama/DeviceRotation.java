package com.htc.camera2.panorama;

/**
 *
 * Describe rotation information.
 *
 */
public final class DeviceRotation
{
	/** elevation angle	*/
	public float elevation;
	/** rotation angle	*/
	public float rotation;
	/** roll angle	*/
	public float roll;
}
