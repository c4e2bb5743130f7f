/*
 * Builds the auto face capture controller on the camera thread under the name "Auto Face Capture
 * Controller", leaving the support decision to the controller's own static check.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

////////////////////////////////////////////////////////////////////////////////////////////////////////
// [Builder Class] AutoFaceCaptureControllerBuilder
////////////////////////////////////////////////////////////////////////////////////////////////////////

final class AutoFaceCaptureControllerBuilder extends CameraThreadComponentBuilder<AutoFaceCaptureController>
{
	//////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////
	AutoFaceCaptureControllerBuilder()
	{
		// call base
		super("Auto Face Capture Controller");
	}
	
	
	
	//////////////////////////////////////////////////////////
	// Create component
	//////////////////////////////////////////////////////////
	@Override
	public AutoFaceCaptureController createComponent(CameraThread cameraThread)
	{
		// A new controller is built on every call, bound to the given camera thread.
		return new AutoFaceCaptureController(cameraThread);
	}
	
	
	@Override
	protected boolean isSupported(HTCCamera camera)
	{
		// Support depends only on the camera activity, so the answer is whatever
		// AutoFaceCaptureController decides for that camera.
		return AutoFaceCaptureController.isSupported(camera);
	}
}
