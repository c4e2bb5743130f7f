/*
 * Front camera photo capture mode. Its behavior comes from FrontCameraCaptureModeImpl, and every
 * constructor here passes the same fixed value 8 to that base. clone uses the copy constructor to
 * make a variant of an existing mode under another settings name, while the other constructors
 * build a fresh mode from the camera activity.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.HTCCamera;

/**
 * Front camera photo capture mode.
 */
public class FrontCameraCaptureMode extends FrontCameraCaptureModeImpl
{
	// ========================================================================
	// Constructor
	// ========================================================================
	FrontCameraCaptureMode(FrontCameraCaptureMode original, String preferredSettingsName)
	{
		super(original, preferredSettingsName, 8);
	}
	
	/**
	 * Passes null for both the initial camera mode and the preferred settings name.
	 */
	FrontCameraCaptureMode(HTCCamera context)
	{
		this(context, null, null);
	}
	
	FrontCameraCaptureMode(HTCCamera context, CameraMode initialCameraMode, String preferredSettingsName)
	{
		super("Front Camera Photo Capture Mode", context, initialCameraMode, preferredSettingsName, 8);
	}
	
	
	// ========================================================================
	// Methods
	// ========================================================================
	@Override
	public FrontCameraCaptureMode clone(String preferredSettingsName)
	{
		return new FrontCameraCaptureMode(this, preferredSettingsName);
	}
}
