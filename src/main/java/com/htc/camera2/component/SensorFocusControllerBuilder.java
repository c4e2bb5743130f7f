/*
 * Builds the sensor-focus controller as a normal-category UI component, available on every camera
 * activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Type of builder for {@link SensorFocusController} class.
 */
public final class SensorFocusControllerBuilder extends UIComponentBuilder<SensorFocusController> 
{
	//=========================================================================
	// Internal Members - Constructors
	//=========================================================================

	SensorFocusControllerBuilder() 
	{
		super("Sensor-Focus Controller", ComponentCategory.Normal);
	}

	//=========================================================================
	// Override Methods
	//=========================================================================

	@Override
	public SensorFocusController createComponent(HTCCamera cameraActivity) 
	{
		// Each call creates a new controller bound to the given camera activity.
		return new SensorFocusController(cameraActivity);
	}

	@Override
	protected boolean isSupported(HTCCamera cameraActivity) 
	{
		// No capability check: the controller decides at run time whether to focus.
		return true;
	}
}
