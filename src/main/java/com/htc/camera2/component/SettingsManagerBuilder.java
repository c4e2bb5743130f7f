/*
 * Creates the UI-side SettingsManager for the camera activity, registered under its name and the
 * Launch_Before_Grant_Permission category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class SettingsManagerBuilder extends UIComponentBuilder<SettingsManager>
{
	// Constructor.
	SettingsManagerBuilder()
	{
		super("Settings Manager", SettingsManager.class, ComponentCategory.Launch_Before_Grant_Permission);
	}
	
	
	// Create instance.
	@Override
	public SettingsManager createComponent(HTCCamera cameraActivity)
	{
		return new SettingsManager(cameraActivity);
	}
}
