/*
 * Upgrades preferences from version 20100727 to 20120619. Level strings for brightness, contrast,
 * saturation and sharpness become scaled integers, and old resolution names are remapped to
 * ratio-tagged names. Review and self-timer strings meaning none become "0s", and the self-timer
 * string is also copied to a main-camera key. Each helper writes through the editor only when the
 * old value has the expected type and converts; otherwise the key is left as it was.
 */
package com.htc.camera2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;

import java.util.Map;

/**
 * Converts older Sense to Sense 4.0+
 * 
 */
public final class Sense40PlusPreferenceUpgradeWorker extends PreferenceUpgradeWorker
{
	// Private methods.
	private void convertBarLevelValue(Map<String, ? extends Object> preferences, String key, SharedPreferences.Editor editor)
	{
		Integer percent = this.getAsInt(preferences, key);
		if(percent == null)
		{
			return;
		}
		float value;
		// Level 0 or below maps to -1, levels 1 to 3 rise in steps of 0.5, and 4 or above maps to
		// 1. The result is stored times 1000 under the same key, so "3" becomes 0.5 and then the
		// int 500.
		if(percent <= 0) // Min
		{
			value = -1.0f;
		}
		else if(percent == 1) // Low
		{
			value = -0.5f;
		}
		else if(percent == 2) // Mid
		{
			value = 0.0f;
		}
		else if(percent == 3) // High
		{
			value = 0.5f;
		}
		else // Max
		{
			value = 1.0f;
		}
		editor.putInt(key, (int) (value * 1000));
	}
	private void convertDuration(Map<String, ? extends Object> preferences, String key, SharedPreferences.Editor editor)
	{
		Object duration = preferences.get(key);
		if(duration instanceof String)
		{
			// Any other duration string is kept unchanged.
			if("no_review".equals(duration) || "none".equals(duration))
				editor.putString(key, "0s");
		}
	}
	private void convertResolution(Map<String, ? extends Object> preferences, String key, SharedPreferences.Editor editor, String resKeyPrefix)
	{
		Object resolutionName = preferences.get(key);
		if(!(resolutionName instanceof String))
			return;
		//
		// get name of resolution
		//
		Resolution originalRes = Resolution.getResolution((String)resolutionName);
		if(originalRes == null)
			return;
		//
		// convert to new name
		//
		double originalRatio = (double)originalRes.getWidth() / (double)originalRes.getHeight();
		StringBuilder resKeyBuffer = new StringBuilder(resKeyPrefix);
		// The width-to-height ratio picks the tag within a tolerance of 0.01. For example,
		// 1600x1200 gives 1.333 and builds PHOTO_4_3_1600x1200. Any other ratio leaves the
		// preference untouched.
		if(Math.abs(1.333 - originalRatio) <= 0.01)
			resKeyBuffer.append("_4_3_");
		else if(Math.abs(1.667 - originalRatio) <= 0.01)
			resKeyBuffer.append("_5_3_");
		else if(Math.abs(1.778 - originalRatio) <= 0.01)
			resKeyBuffer.append("_16_9_");
		else if(Math.abs(1.6 - originalRatio) <= 0.01)
			resKeyBuffer.append("_16_10_");
		else
			return;
		resKeyBuffer.append(originalRes.getWidth());
		resKeyBuffer.append('x');
		resKeyBuffer.append(originalRes.getHeight());
		Resolution newRes = Resolution.getResolution(resKeyBuffer.toString());
		// A value is written only when the built name resolves to a known resolution, and then
		// that resolution's own key name is used.
		if (newRes != null)
			editor.putString(key, newRes.getKeyName());
	}
	private Integer getAsInt(Map<String, ? extends Object> preferences, String key)
	{
		Object value = preferences.get(key);
		// Only string values are parsed. A non-string or unparsable value yields null, which makes
		// the caller skip the key.
		if(value instanceof String)
		{
			try
			{
				return Integer.parseInt((String)value);
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "getAsInt() - Invalid number format");
			}
		}
		return null;
	}
	
	
	// Public constructors.
	/**
	 * Initialize Sense40PlusPreferenceUpgradeWorker instance.
	 */
	public Sense40PlusPreferenceUpgradeWorker()
	{
		super(20100727, 20120619);
	}
	
	
	@Override
	public void upgradePreferences(Context context, Map<String, ? extends Object> preferences, SharedPreferences.Editor editor)
	{
		this.convertBarLevelValue(preferences, "pref_camera_brightness", editor);
		this.convertBarLevelValue(preferences, "pref_camera_contrast", editor);
		this.convertResolution(preferences, "pref_panorama_resolution", editor, "PHOTO");
		this.convertResolution(preferences, "pref_capture_resolution_photo_main", editor, "PHOTO");
		this.convertResolution(preferences, "pref_capture_resolution_photo_2nd", editor, "PHOTO");
		this.convertResolution(preferences, "pref_capture_resolution_photo_3D", editor, "PHOTO");
		this.convertDuration(preferences, "pref_camera_review_duration", editor);
		this.convertBarLevelValue(preferences, "pref_camera_saturation", editor);
		this.convertDuration(preferences, "pref_camera_self_timer", editor);
		Object duration = preferences.get("pref_camera_self_timer");
		if(duration instanceof String)
		{
			editor.putString("pref_camera_self_timer_main", (String)duration);
		}
		this.convertBarLevelValue(preferences, "pref_camera_shaprness", editor);
	}
}
