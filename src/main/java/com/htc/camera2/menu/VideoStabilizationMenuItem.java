package com.htc.camera2.menu;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;

/**
 * While disabled, updateContent() does not refresh the value. Disabling forces the item unchecked
 * before the base class handles the change.
 */
public class VideoStabilizationMenuItem extends CheckBoxPreferenceMenuItem
{

	// Constructor.
	public VideoStabilizationMenuItem(HTCCamera cameraActivity, String preference, int titleResId)
	{
		super(cameraActivity, preference, titleResId, R.string.on_capital, R.string.off_capital);
	}
	
	// Update menu item.
	@Override
	public void updateContent()
	{
		// update value
		if(this.isEnabled())
			super.updateContent();
	}
	
	// Callback when the enable status changed.
	@Override
	protected void onEnabledChanged(boolean isEnabled)
	{
		// update value
		if(!isEnabled)
			this.setChecked(false);
		
		// call super
		super.onEnabledChanged(isEnabled);
	}

}
