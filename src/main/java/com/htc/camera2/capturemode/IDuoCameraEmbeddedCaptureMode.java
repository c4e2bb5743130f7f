package com.htc.camera2.capturemode;

import com.htc.camera2.base.PropertyKey;

/**
 * Interface for capture mode embedded DuoCamera.
 */
public interface IDuoCameraEmbeddedCaptureMode
{
	/**
	 * Can switch to DuoCamera mode or not.
	 */
	public static final PropertyKey<Boolean> PROPERTY_CAN_SWITCH_TO_DUO_CAMERA = new PropertyKey<Boolean>("CanSwitchToDuoCamera", Boolean.class, IDuoCameraEmbeddedCaptureMode.class, false);

	/**
	 * Indicate the current capture mode is the default mode when Duocamera is on.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_DEFAULT_DUO_CAMERA = new PropertyKey<Boolean>("IsDefaultDuoCamera", Boolean.class, IDuoCameraEmbeddedCaptureMode.class, 1, false);

	/**
	 * Activate DuoCamera.
	 */
	public void activateDuoCamera();

	/**
	 * Deactivate DuoCamera.
	 */
	public void deactivateDuoCamera();
}
