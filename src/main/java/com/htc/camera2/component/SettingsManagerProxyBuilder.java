/*
 * Creates the camera-thread SettingsManagerProxy from a CameraThread, under the same
 * Launch_Before_Grant_Permission category as the UI-side manager.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

final class SettingsManagerProxyBuilder extends CameraThreadComponentBuilder<SettingsManagerProxy>
{
	// Constructor.
	SettingsManagerProxyBuilder()
	{
		super("Settings Manager (Proxy)", SettingsManagerProxy.class, ComponentCategory.Launch_Before_Grant_Permission);
	}
	
	
	// Create instance.
	@Override
	public SettingsManagerProxy createComponent(CameraThread cameraThread)
	{
		return new SettingsManagerProxy(cameraThread);
	}
}
