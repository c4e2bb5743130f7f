// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcIconButton, which no
// registry serves: a button showing an icon, here the platform's ImageButton. "Color on" tints
// the icon with the theme's accent color; "stay in press" holds the pressed state.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class HtcIconButton extends ImageButton {

    private boolean m_StayInPress;

    public HtcIconButton(Context context) {
        super(context);
    }

    public HtcIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int resId) {
        setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setColorOn(boolean on) {
        if (on) {
            TypedArray array = getContext().obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
            int color = array.getColor(0, 0);
            array.recycle();
            setColorFilter(color);
        } else {
            clearColorFilter();
        }
    }

    public void stayInPress(boolean stay) {
        m_StayInPress = stay;
        setPressed(stay);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed || m_StayInPress);
    }
}
