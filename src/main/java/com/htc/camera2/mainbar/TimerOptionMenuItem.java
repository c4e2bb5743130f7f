package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;

/**
 * Represents the menu item for timer duration.
 */
public class TimerOptionMenuItem extends IconMenuButtonItem {
	
	/**
	 * Initialize TimerOptionMenuItem instance.
	 * @param cameraActivity The parent camera activity.
	 * @param duration The timer duration.
	 * @param drawable The icon drawable.
	 */
	public TimerOptionMenuItem(HTCCamera cameraActivity, Duration duration, Drawable drawable) {
        super(cameraActivity);
        mDuration = duration;
        mDrawable = drawable;
	}
	
	// Private members
    private final Duration mDuration;
    private final Drawable mDrawable;
	
	/**
	 * Get time duration of this menu item.
	 * @return Time duration of this menu item.
	 */
	public Duration getDuration() {
		return mDuration;
	}
	
	/**
	 * Also supplies the intrinsic size that SubPopupMenu uses to space the options.
	 */
	@Override
    protected Drawable getImageDrawable() {
        return mDrawable;
    }
	
	@Override
    protected boolean onClicked() {
		// Writes the duration to the main or the front camera's self-timer setting, depending on
		// which camera is active. Always returns true.
		if(m_CameraActivity.cameraType.getValue().isMainCamera())
			m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL, mDuration);
		else
			m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL, mDuration);
		return true;		
	}

}
