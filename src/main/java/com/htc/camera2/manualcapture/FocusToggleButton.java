/*
 * Focus toggle button that shows "AUTO" for value -1 and "M" for any other value, expanding the
 * button in that case. The actual number is never displayed, and the constructor starts in auto.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.camera2.R;

/**
 * The toggle button that shows focus adjustment.
 */
public final class FocusToggleButton extends ToggleSeekBarButton 
{
	//======================================================================================================
	public FocusToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setButtonIndicatorDrawable(context.getResources().getDrawable(R.drawable.camera_icon_btn_refocus_s));
		
		updateFocusValue(-1);
	}

	//======================================================================================================
	public void updateFocusValue(int value)
	{
		if(value == -1)
			setButtonContentText("AUTO");
		else
		{
			setButtonContentText("M");
			expand();
		}
			
	}
}
