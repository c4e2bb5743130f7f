/*
 * Builder that creates the continuous burst controller on a camera thread and reports support
 * through the controller's own static check against the camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

public class Camera2ContinuousBurstControllerBuilder extends CameraThreadComponentBuilder<Camera2ContinuousBurstController>
{

	// Constructor
	Camera2ContinuousBurstControllerBuilder()
	{
		super("Camera2 Continuous Burst Controller");
	}


	// Create component
	@Override
	public Camera2ContinuousBurstController createComponent(CameraThread cameraThread)
	{
		return new Camera2ContinuousBurstController(cameraThread);
	}


	// Check is component supported or not (from super class)
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Support depends entirely on the controller class; the builder adds no condition of its
		// own.
		return Camera2ContinuousBurstController.isSupported(cameraActivity);
	}

}
