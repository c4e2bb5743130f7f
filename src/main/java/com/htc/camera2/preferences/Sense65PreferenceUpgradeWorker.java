/*
 * Upgrades preferences from version 20121018 to 20140725 by replacing a "no_limit" review duration
 * for the main and front cameras with the serialized infinite Duration.
 */
package com.htc.camera2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.camera2.Duration;

import java.util.Map;

/**
 * Converts Sense 5.0+ preference to Sense 6.5
 */
public class Sense65PreferenceUpgradeWorker extends PreferenceUpgradeWorker
{
	// Public constructors.
	/**
	 * Initialize Sense65PreferenceUpgradeWorker instance.
	 */
	public Sense65PreferenceUpgradeWorker()
	{
		super(20121018, 20140725);
	}


	// Public methods.
	@Override
	public void upgradePreferences(Context context, Map<String, ? extends Object> preferences, SharedPreferences.Editor editor)
	{
		// convert NO_LIMIT to INFINITE
		String[] keysWithDurationValue = new String[] { 
			"pref_camera_review_duration_main", 
			"pref_camera_review_duration_front" };

		for (int i = keysWithDurationValue.length - 1; i >= 0; --i) 
		{
			Object value = preferences.get(keysWithDurationValue[i]);
			// The equals check also skips missing or non-string values, and every other duration
			// is left as stored.
			if ("no_limit".equals(value)) {
				editor.putString(keysWithDurationValue[i], Duration.INFINITE.serializeToString());
			}
		}
	}
}
