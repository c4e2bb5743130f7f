/*
 * Creates a SmileCaptureController for a given camera thread, registered under the same name the
 * controller passes to its base class.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Represents the builder of {@link SmileCaptureController}.
 */
final class SmileCaptureControllerBuilder extends CameraThreadComponentBuilder<SmileCaptureController>
{
	// Constructor.
	SmileCaptureControllerBuilder()
	{
		super("Smile-Capture Controller");
	}
	
	
	// Create component.
	@Override
	public SmileCaptureController createComponent(CameraThread cameraThread)
	{
		return new SmileCaptureController(cameraThread);
	}
}
