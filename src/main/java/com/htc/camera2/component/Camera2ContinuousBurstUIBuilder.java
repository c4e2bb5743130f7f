/*
 * Builder for the continuous burst UI component in the Normal category, created per camera
 * activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public class Camera2ContinuousBurstUIBuilder extends UIComponentBuilder<Camera2ContinuousBurstUI>
{

	// Constructor
	protected Camera2ContinuousBurstUIBuilder()
	{
		super("Camera2 Continuous Burst UI", ComponentCategory.Normal);
	}


	// Create component
	@Override
	public Camera2ContinuousBurstUI createComponent(HTCCamera cameraActivity)
	{
		return new Camera2ContinuousBurstUI(cameraActivity);
	}


	// Check is component supported or not (from super class)
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Uses the controller's support check, so the UI is offered exactly when the burst
		// controller would be.
		return Camera2ContinuousBurstController.isSupported(cameraActivity);
	}

}
