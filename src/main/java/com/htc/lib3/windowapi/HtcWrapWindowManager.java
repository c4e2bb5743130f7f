package com.htc.lib3.windowapi;

import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.lang.reflect.Field;

/**
 * HtcWrapWindowManager encapsulated HTC WindowManager API, the list of
 * APIs are shown as followings:
 *
 * CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION, CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR,
 * CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR, CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION,
 * CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION, addCustomFlags(), getCustomFlags(), setCustomFlags()
 */
public class HtcWrapWindowManager {
	/**
	 * Must stay above the flag constants. Static fields initialize in textual order, and
	 * getReflectedFlag logs with TAG.
	 */
	private static final String TAG = HtcWrapWindowManager.class.getSimpleName();

	/**
	 * Reads a static int flag of {@link android.view.WindowManager.LayoutParams} by name,
	 * or returns 0 when the flag is not available.
	 */
	private static int getReflectedFlag(String name) {
		try {
			Field field = LayoutParams.class.getField(name);
			return field.getInt(null);
		} catch (IllegalAccessException e) {
			Log.w(TAG, e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e);
		} catch (NoSuchFieldException e) {
			Log.i(TAG, "Unsupported custom flag: " + name);
		}
		return 0;
	}

	// HTC Custom Flags, 0 when not supported by the device

	/** HTC Specific Flag: forbid the immersive mode confirmation. */
	public static final int CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION = getReflectedFlag("CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION");

	/** HTC Specific Flag: forbid the transient status bar. */
	public static final int CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR = getReflectedFlag("CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR");

	/** HTC Specific Flag: forbid the transient navigation bar. */
	public static final int CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR = getReflectedFlag("CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR");

	/** HTC Specific Flag: no screen rotation animation. */
	public static final int CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION = getReflectedFlag("CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION");

	/** HTC Specific Flag: override the sensor rotation. */
	public static final int CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION = getReflectedFlag("CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION");

	/**
	 * Add HTC custom flags
	 *
	 * @param layoutParams the layout params.
	 * @param flags the flags added to the layout params
	 * @throws java.lang.NoSuchFieldException for faulty incompatible API support.
	 */
	public static void addCustomFlags(LayoutParams layoutParams, int flags) throws NoSuchFieldException {
		// Read-modify-write, not atomic. A change made to lp between the get and the set is lost.
		// Example: customFlags 0x1 with flags 0x4 gives 0x5.
		int customFlags = getCustomFlags(layoutParams);
		customFlags |= flags;
		setCustomFlags(layoutParams, customFlags);
	}

	/**
	 * Get HTC custom flags
	 *
	 * @param lp the layout params.
	 * @return integer representation of HTC special flag
	 * @throws java.lang.NoSuchFieldException for faulty incompatible API support.
	 */
	public static int getCustomFlags(LayoutParams lp) throws NoSuchFieldException {
		try {
			// A missing customFlags field throws NoSuchFieldException to the caller, unlike the
			// flag constants, which fall back to 0.
			Field field = LayoutParams.class.getField("customFlags");
			return field.getInt(lp);
		} catch (IllegalAccessException e) {
			Log.w(TAG, e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e);
		}
		// Access or argument failures return 0, which looks the same as no flags set.
		return 0;
	}

	/** Set HTC custom flags
	 *
	 * @param lp the layout params.
	 * @param customFlags the HTC custom flags
	 * @throws java.lang.NoSuchFieldException for faulty incompatible API support.
	 *
	 */
	public static void setCustomFlags(LayoutParams lp, int customFlags) throws NoSuchFieldException {
		try {
			Field field = LayoutParams.class.getField("customFlags");
			// On access or argument failure the flags stay unchanged and only a warning is logged.
			field.setInt(lp, customFlags);
		} catch (IllegalAccessException e) {
			Log.w(TAG, e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e);
		}
	}

}
