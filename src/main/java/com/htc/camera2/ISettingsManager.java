package com.htc.camera2;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Represent base class of settings manager.
 */
public interface ISettingsManager extends IComponent
{
	
	
	// Constants
	/**
	 * Property key of Settings object
	 */
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, ISettingsManager.class, 2, null);
	/**
	 * Event key of setting changing
	 */
	public static final EventKey<SettingsEventArgs<CameraSettings>> EVENT_SETTINGS_CHANGING = new EventKey<SettingsEventArgs<CameraSettings>>("SettingsChanging", (Class)SettingsEventArgs.class, ISettingsManager.class);
	
	
	// Methods
	/**
	 * Change settings.
	 * @param settings The specified settings.
	 * @param options Change options.
	 * @return Handle to restore settings if necessary.
	 */
	CloseableHandle setSettings(CameraSettings settings, int options);
	
}
