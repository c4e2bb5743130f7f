/*
 * Main-camera video capture mode built on MainCameraCaptureModeImpl, where each constructor passes
 * the same trailing argument to the base and clone copies this mode under a new preferred settings
 * name.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.HTCCamera;

public class MainCameraVideoCaptureMode extends MainCameraCaptureModeImpl
{
	// Constructor
	public MainCameraVideoCaptureMode(MainCameraVideoCaptureMode templateMode, String preferredSettingsName)
	{
		super(templateMode, preferredSettingsName, 4);
	}
	public MainCameraVideoCaptureMode(HTCCamera cameraActivity)
	{
		this(cameraActivity, null, null);
	}
	public MainCameraVideoCaptureMode(HTCCamera cameraActivity, CameraMode initMode, String preferredSettignsName)
	{
		super("Main Camera Video Capture Mode", cameraActivity, initMode, preferredSettignsName, 4);
	}


	@Override
	public MainCameraVideoCaptureMode clone(String preferredSettingsName)
	{
		// The copy goes through the template constructor, so it reaches the base the same way the
		// other constructors do.
		return new MainCameraVideoCaptureMode(this, preferredSettingsName);
	}
}
