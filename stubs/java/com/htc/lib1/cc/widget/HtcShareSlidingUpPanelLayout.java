// Stand-in for the phone maker's UI library class
// com.htc.lib1.cc.widget.HtcShareSlidingUpPanelLayout, which no registry serves: the panel that
// holds a share list. Here it is a plain frame that slides its content up into view when shown.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HtcShareSlidingUpPanelLayout extends FrameLayout {

    private boolean m_HasSlidIn;

    public HtcShareSlidingUpPanelLayout(Context context) {
        super(context);
    }

    public HtcShareSlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // slide in once, on the first layout that has a size
        if (!m_HasSlidIn && bottom > top) {
            m_HasSlidIn = true;
            setTranslationY(bottom - top);
            animate().translationY(0).start();
        }
    }
}
