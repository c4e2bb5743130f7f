/*
 * Video variant of the front-camera mode: every constructor passes mode flag 4, so entering it
 * switches the front camera to video.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.HTCCamera;

/**
 * 
 * Front Camera Oriented Capture Mode for video
 *
 */
public class FrontCameraVideoCaptureMode extends FrontCameraCaptureModeImpl {

	// Clone constructor.
	FrontCameraVideoCaptureMode(FrontCameraVideoCaptureMode captureMode, String preferredSettingsName) 
	{
		super(captureMode, preferredSettingsName, 4);
		
	}

	// Constructor.
	FrontCameraVideoCaptureMode(HTCCamera cameraActivity) 
	{		
		this(cameraActivity, null, null);		
	}

	// Constructor.
	FrontCameraVideoCaptureMode(HTCCamera cameraActivity, CameraMode initMode, String preferredSettingsName) 
	{
		super("Front Camera Video Capture Mode", cameraActivity, initMode, preferredSettingsName, 4 );
	}

	// Override.
	@Override
	public FrontCameraVideoCaptureMode clone(String preferredSettingsName)
	{
		// The clone stays a video mode because the clone constructor passes flag 4 again.
		return new FrontCameraVideoCaptureMode(this, preferredSettingsName);
	}
}
