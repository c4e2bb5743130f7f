/*
 * Registers the "Power Saving Manager" component in the Normal category and creates a new
 * PowerSavingManager for the given activity on each createComponent call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class PowerSavingManagerBuilder extends UIComponentBuilder<PowerSavingManager>
{
	PowerSavingManagerBuilder()
	{
		super("Power Saving Manager", ComponentCategory.Normal);
	}
	
	@Override
	public PowerSavingManager createComponent(HTCCamera cameraActivity)
	{
		return new PowerSavingManager(cameraActivity);
	}
}
