/*
 * Upgrades preferences from version 20120619 to 20120925. The old tap-capture flag moves to the
 * front-camera key, and the general tap-capture flag is reset to its global default.
 */
package com.htc.camera2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.camera2.CameraSettings;

import java.util.Map;

/**
 * Converts Sense 4.0+2 preference to Sense 5.0.
 * 
 */
public final class Sense40Plus2PreferenceUpgradeWorker extends PreferenceUpgradeWorker
{
	/**
	 * Initialize Sense40Plus2PreferenceUpgradeWorker instance.
	 */
	public Sense40Plus2PreferenceUpgradeWorker()
	{
		super(20120619, 20120925);
	}

	
	@Override
	public void upgradePreferences(Context context, Map<String, ? extends Object> preferences, SharedPreferences.Editor editor) 
	{
		Object obj = preferences.get("pref_camera_tap_capture"); // boolean
	    // A missing or non-Boolean stored value is not copied; the front key gets its global
	    // default instead.
	    if (obj instanceof Boolean) 
	    {
	        editor.putBoolean("pref_camera_tap_capture_front", (Boolean) obj);
	    } else 
	    {
	        editor.putBoolean("pref_camera_tap_capture_front", (Boolean) CameraSettings.getGlobalDefaultValue("pref_camera_tap_capture_front"));
	    }
	    editor.putBoolean("pref_camera_tap_capture", (Boolean) CameraSettings.getGlobalDefaultValue("pref_camera_tap_capture"));
	}
}
