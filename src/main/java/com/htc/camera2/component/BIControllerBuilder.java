/*
 * Creates BIController as a component in the Lazy category under the name "BI Controller".
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

// BIControllerBuilder
public final class BIControllerBuilder extends UIComponentBuilder<BIController>
{
	// Constructor
	protected BIControllerBuilder()
	{
		super("BI Controller", ComponentCategory.Lazy);
	}
	
	
	// Create component
	@Override
	public BIController createComponent(HTCCamera cameraActivity)
	{
		return new BIController(cameraActivity);
	}
	

	/**
	 * Reported as supported on every device, without checking the activity.
	 */
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return true;
	}
}
