package com.htc.camera2;

import com.htc.camera2.base.EventArgs;

/**
 * Provide data for events of settings.
 * @param <TSettings> Type of settings.
 */
public class SettingsEventArgs<TSettings extends Settings> extends EventArgs 
{

	/**
 	 * Settings.
 	 */
	public final TSettings settings;
	
	
	/**
 	 * Initialize new SettingsEventArgs instance.
 	 * @param settings Settings.
 	 */
	public SettingsEventArgs(TSettings settings)
	{
		// The value is stored as given. Null is not rejected, so handlers must allow for it.
		this.settings = settings;
	}
}
