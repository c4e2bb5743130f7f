// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcExpandableListView,
// which no registry serves: the platform's ExpandableListView, with a divider controller that
// decides per item whether the divider below it is drawn.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class HtcExpandableListView extends ExpandableListView {

    private IDividerController m_DividerController;

    public HtcExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the current divider, so that it is drawn only below the items the controller gives a
     * type other than 0.
     */
    public void setDividerController(IDividerController controller) {
        m_DividerController = controller;
        Drawable divider = getDivider();
        if (divider instanceof ControlledDivider)
            divider = ((ControlledDivider) divider).m_Divider;
        if (divider != null) {
            int dividerHeight = getDividerHeight();
            setDivider(controller != null ? new ControlledDivider(divider) : divider);
            setDividerHeight(dividerHeight);
        }
    }

    private class ControlledDivider extends Drawable {

        final Drawable m_Divider;

        ControlledDivider(Drawable divider) {
            m_Divider = divider;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // the list draws each divider right below its item
            int first = getFirstVisiblePosition();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getBottom() == bounds.top) {
                    if (m_DividerController != null && m_DividerController.getDividerType(first + i) == 0)
                        return;
                    break;
                }
            }
            m_Divider.setBounds(bounds);
            m_Divider.draw(canvas);
        }

        @Override
        public int getIntrinsicHeight() {
            return m_Divider.getIntrinsicHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            m_Divider.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            m_Divider.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return m_Divider.getOpacity();
        }
    }
}
