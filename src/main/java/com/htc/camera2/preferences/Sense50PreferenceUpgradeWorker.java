package com.htc.camera2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.camera2.PhotoSizeMode;

import java.util.Map;

/**
 * Converts Sense 5.0 preference to Sense 5.0+
 * 
 */
public class Sense50PreferenceUpgradeWorker extends PreferenceUpgradeWorker
{
	// Public constructors.
	/**
	 * Initialize Sense50PreferenceUpgradeWorker instance.
	 */
	public Sense50PreferenceUpgradeWorker()
	{
		super(20120925, 20121018);
	}


	// Public methods.
	@Override
	public void upgradePreferences(Context context, Map<String, ? extends Object> preferences, SharedPreferences.Editor editor)
	{
		// convert image ratio to photo size mode
		Object oldImageRatio = preferences.get("pref_camera_image_ratio");
	    if ((oldImageRatio instanceof Boolean))
	    {
	    	// true maps to Wide and false to Regular, stored as the enum's toString(). The old key
	    	// is left in place.
	    	editor.putString("pref_photo_size_mode", ((Boolean)oldImageRatio).booleanValue() ? PhotoSizeMode.Wide.toString() : PhotoSizeMode.Regular.toString());
	    }
	    
	    // convert review duration string value to main camera's review duration
	    Object durationString = preferences.get("pref_camera_review_duration");
	    if (durationString instanceof String)
        {
	    	// The shared review duration is copied unchanged to the main-camera key, and the old
	    	// key is kept.
	    	editor.putString("pref_camera_review_duration_main", (String)durationString);
        }
	    
	}
}
