package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.HTCCamera;

/**
 * Main camera photo capture mode. Every constructor passes the same trailing 8 to the base, so
 * clones match their template.
 */
public class MainCameraCaptureMode extends MainCameraCaptureModeImpl
{
	// Constructor
	public MainCameraCaptureMode(MainCameraCaptureMode templateMode, String preferredSettingsName)
	{
		super(templateMode, preferredSettingsName, 8);
	}
	public MainCameraCaptureMode(HTCCamera cameraActivity)
	{
		this(cameraActivity, null, null);
	}
	public MainCameraCaptureMode(HTCCamera cameraActivity, CameraMode initMode, String preferredSettingsName)
	{
		super("Main Camera Photo Capture Mode", cameraActivity, initMode, preferredSettingsName, 8);
	}


	@Override
	public MainCameraCaptureMode clone(String preferredSettingsName)
	{
		return new MainCameraCaptureMode(this, preferredSettingsName);
	}
}
