/*
 * Reads and changes window flags that exist only on some builds, by reflection on
 * WindowManager.LayoutParams. Each flag constant is looked up by name once at class load and is 0
 * when the field is absent, so adding or removing it leaves the flags unchanged. The add and
 * remove helpers read customFlags, combine bits and write the result back. They throw
 * NoSuchFieldException when customFlags itself is missing.
 */
package com.htc.lib1.seconddisplay;

import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.lang.reflect.Field;

public class HtcWrapWindowManager {

	/**
	 * Must stay above the flag constants: static fields initialize in source order, and
	 * getReflectedFlag already logs with it.
	 */
	private static final String TAG = HtcWrapWindowManager.class.getSimpleName();
	
	// Each flag is 0 if the platform does not support it
	public static final int CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION = getReflectedFlag("CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION");
	public static final int CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR = getReflectedFlag("CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR");
	public static final int CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR = getReflectedFlag("CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR");
	public static final int CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION = getReflectedFlag("CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION");
    public static final int CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION = getReflectedFlag("CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION");

    // Uses reflection to check if the given field is supported and returns the value of that field. Returns 0 if not supported.
    private static int getReflectedFlag(String fieldName) {
        try {
	    	Field customFlagField = LayoutParams.class.getField(fieldName);
	    	// A null target reads the field as a static.
	    	return customFlagField.getInt(null);
        } catch (IllegalAccessException e) {
			Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
			Log.w(TAG, e);
        } catch (NoSuchFieldException e) {
			Log.i(TAG, "Unsupported custom flag: " + fieldName);
        }
        
        return 0;
    }

	public static void addCustomFlags(LayoutParams wl, int customFlag) throws NoSuchFieldException {
		int oldFlag = getCustomFlags(wl);
		// Read, OR, write: flags 0b0010 with customFlag 0b0100 become 0b0110.
		setCustomFlags(wl, oldFlag | customFlag);
	}

	public static void removeCustomFlags(LayoutParams wl, int customFlag) throws NoSuchFieldException {
		int oldFlag = getCustomFlags(wl);
		// Clears only the given bits: 0b0110 with customFlag 0b0100 leaves 0b0010.
		setCustomFlags(wl, oldFlag & (~customFlag));
	}

    public static int getCustomFlags(LayoutParams wl) throws NoSuchFieldException {
        try {
	    	Field customFlagField = LayoutParams.class.getField("customFlags");
	    	return customFlagField.getInt(wl);
        } catch (IllegalAccessException e) {
			Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
			Log.w(TAG, e);
        }
        
        // A read that fails for access or argument reasons reports 0, the same as no flags set.
        return 0;
    }
    
    
    public static void setCustomFlags(LayoutParams wl, int customFlag) throws NoSuchFieldException {
        try {
	    	Field customFlagField = LayoutParams.class.getField("customFlags");
	    	customFlagField.setInt(wl, customFlag);
        } catch (IllegalAccessException e) {
			Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
			Log.w(TAG, e);
        }
    }

}
