package com.htc.camera2.manualcapture;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.camera2.R;

/**
 * Manual capture panel: shutter speed toggle button
 *
 */
public final class ShutterToggleButton extends ToggleSeekBarButton
{
	/// Constructor
	/**
	 * Initialize ShutterToggleButton.
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public ShutterToggleButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.setButtonIndicatorDrawable(context.getResources().getDrawable(R.drawable.camera_icon_btn_shutter_s));
		// Starts in the auto state.
		this.updateShutterValue("-1");
	}
	
	//Update shutter value in widget
	public void updateShutterValue(String shutterValue)
	{
		// shutterValue must not be null. Any value other than "-1" is shown as given and expands
		// the slider; "-1" shows AUTO.
		if (!shutterValue.equals("-1")) //"-1" means auto
		{
			//update picker button text
			this.setButtonContentText(shutterValue);
			//update picker slide bar
			this.expand();
		}
		else
		{
			//update picker auto text
			this.setButtonContentText("");
			this.setButtonContentText("AUTO");
		}
	}	
}
