/*
 * Builds the continuous burst controller bound to a given camera thread, and offers it only where
 * the controller's static support check accepts the camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

final class ContinuousBurstControllerBuilder extends CameraThreadComponentBuilder<ContinuousBurstController>
{
	ContinuousBurstControllerBuilder()
	{
		super("Continuous Burst Controller");
	}


	@Override
	public ContinuousBurstController createComponent(CameraThread cameraThread)
	{
		return new ContinuousBurstController(cameraThread);
	}


	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return ContinuousBurstController.isSupported(cameraActivity);
	}
}
