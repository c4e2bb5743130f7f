// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcIndicatorButton, which
// no registry serves: the indicator a list item shows when it can expand, here the platform's
// ImageView showing the icon its layout gives.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcIndicatorButton extends ImageView {

    public HtcIndicatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
