/*
 * Shows the current ISO on a seek-bar toggle button, with "AUTO" standing for automatic ISO.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.camera2.R;

import java.util.Locale;

// Toggle button of ISO speed
public final class ISOToggleButton extends ToggleSeekBarButton
{

	// Constructor
	public ISOToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setButtonIndicatorDrawable(context.getResources().getDrawable(R.drawable.camera_icon_btn_iso_s));
		// A value of -1 starts the button in the automatic state.
		this.updateISOValue(-1);
	}


	// Update ISO value
	public void updateISOValue(int iso)
	{
		// Any negative value means automatic; a non-negative value is shown as digits and expands
		// the button.
		if (iso >= 0)
		{
			this.setButtonContentText(String.format(Locale.US, "%d", iso));
			this.expand();
		}
		else
		{
			this.setButtonContentText("");
			this.setButtonContentText("AUTO");
		}
	}
}
