package com.htc.camera2.component;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.base.PropertyKey;

final class SettingsManagerProxy extends ProxyComponent<ISettingsManager> implements ISettingsManager
{
	// Constructor.
	SettingsManagerProxy(CameraThread cameraThread)
	{
		super("Settings Manager (Proxy)", cameraThread, cameraThread.getCameraActivity(), ISettingsManager.class);
		ISettingsManager settingsManager = this.getUIComponent(ISettingsManager.class);
		if(settingsManager != null)
			this.setReadOnlyProperty(PROPERTY_SETTINGS, settingsManager.getProperty(PROPERTY_SETTINGS));
		else
			LOG.E(TAG, "No ISettingsManager interface");
	}


	// Get property.
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		if(key == PROPERTY_SETTINGS)
		{
			ISettingsManager settingsManager = this.getTargetComponent();
			if(settingsManager == null)
				settingsManager = this.getUIComponent(ISettingsManager.class);
			if(settingsManager != null)
				return (TValue)settingsManager.getProperty(PROPERTY_SETTINGS);
		}
		return super.getProperty(key);
	}
	
	
	// Set settings.
	@Override
	public CloseableHandle setSettings(CameraSettings settings, int flags)
	{
		ISettingsManager settingsManager = this.getTargetComponent();
		if(settingsManager != null)
			return settingsManager.setSettings(settings, flags);
		// Unlike getProperty, there is no UI-component fallback here, so callers must handle a
		// null handle.
		LOG.E(TAG, "setSettings() - No ISettingsManager interface");
		return null;
	}
}
