/*
 * A seek-bar toggle button showing the white-balance icon, whose text is either a given
 * white-balance value or AUTO.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.htc.camera2.R;

public final class WBToggleButton extends ToggleSeekBarButton
{
    public WBToggleButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // update w/b drawable
        final Drawable drawable = context.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s);
        setButtonIndicatorDrawable(drawable);
        updateWBValue("-1");
    }

    public void updateWBValue(final String str)
    {
        // "-1" means automatic: only other values expand the button, so the constructor's call
        // leaves it collapsed with AUTO shown.
        if(!str.equals("-1"))
        {
            setButtonContentText(str);
            expand();
        }
        else setButtonContentText("AUTO");
    }
}
