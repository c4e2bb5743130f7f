// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcListItem, which no
// registry serves: the row of a list item (icon, texts, a control at the end), here a horizontal
// LinearLayout. It can push its last component to the end, indent its start, and draw a
// vertical divider in front of its last component.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays out its children as a row, then, when alignment is on, moves the last non-GONE child right
 * until it meets the end padding and its own margin. With the divider on, it draws the theme's
 * list divider, round(density) pixels wide (at least 1), just before that child's start margin,
 * unless that child is the first. setLeftIndent adds or removes the theme's start padding only
 * when the flag changes.
 */
public class HtcListItem extends LinearLayout {

    private boolean m_LastComponentAlign;
    private boolean m_LeftIndent;
    private boolean m_VerticalDividerEnabled;
    private Drawable m_Divider;

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLastComponentAlign(boolean align) {
        m_LastComponentAlign = align;
        requestLayout();
    }

    public void setLeftIndent(boolean indent) {
        if (m_LeftIndent == indent)
            return;
        m_LeftIndent = indent;
        TypedArray array = getContext().obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemPaddingStart });
        int indentSize = array.getDimensionPixelSize(0, 0);
        array.recycle();
        setPaddingRelative(getPaddingStart() + (indent ? indentSize : -indentSize), getPaddingTop(), getPaddingEnd(), getPaddingBottom());
    }

    public void setVerticalDividerEnabled(boolean enabled) {
        m_VerticalDividerEnabled = enabled;
        if (enabled && m_Divider == null) {
            TypedArray array = getContext().obtainStyledAttributes(new int[] { android.R.attr.listDivider });
            m_Divider = array.getDrawable(0);
            array.recycle();
        }
        invalidate();
    }

    private View getLastVisibleChild() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != GONE)
                return getChildAt(i);
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (m_LastComponentAlign) {
            View last = getLastVisibleChild();
            if (last != null) {
                int end = getWidth() - getPaddingRight() - ((LayoutParams) last.getLayoutParams()).rightMargin;
                if (end > last.getRight())
                    last.offsetLeftAndRight(end - last.getRight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View last = getLastVisibleChild();
        if (m_VerticalDividerEnabled && m_Divider != null && last != null && last != getChildAt(0)) {
            int width = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
            int left = last.getLeft() - ((LayoutParams) last.getLayoutParams()).leftMargin - width;
            m_Divider.setBounds(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom());
            m_Divider.draw(canvas);
        }
    }
}
