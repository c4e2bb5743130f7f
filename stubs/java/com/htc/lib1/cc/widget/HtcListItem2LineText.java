// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcListItem2LineText,
// which no registry serves: the two lines of text of a list item (a primary text and a secondary
// text below it), here a vertical LinearLayout with two TextViews.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds two full-width single-line TextViews, the primary in the medium text appearance above the
 * secondary in the small one. Each setter passes straight to one of the two.
 */
public class HtcListItem2LineText extends LinearLayout {

    private final TextView m_PrimaryText;
    private final TextView m_SecondaryText;

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        m_PrimaryText = new TextView(context);
        m_PrimaryText.setSingleLine(true);
        m_PrimaryText.setTextAppearance(android.R.style.TextAppearance_Medium);
        addView(m_PrimaryText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        m_SecondaryText = new TextView(context);
        m_SecondaryText.setSingleLine(true);
        m_SecondaryText.setTextAppearance(android.R.style.TextAppearance_Small);
        addView(m_SecondaryText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPrimaryText(CharSequence text) {
        m_PrimaryText.setText(text);
    }

    public void setPrimaryText(int resId) {
        m_PrimaryText.setText(resId);
    }

    public void setSecondaryText(CharSequence text) {
        m_SecondaryText.setText(text);
    }

    public void setSecondaryText(int resId) {
        m_SecondaryText.setText(resId);
    }

    public void setPrimaryTextStyle(int styleResId) {
        m_PrimaryText.setTextAppearance(styleResId);
    }

    public void setSecondaryTextStyle(int styleResId) {
        m_SecondaryText.setTextAppearance(styleResId);
    }

    public void setSecondaryTextVisibility(int visibility) {
        m_SecondaryText.setVisibility(visibility);
    }

    public void setSecondaryTextSingleLine(boolean singleLine) {
        m_SecondaryText.setSingleLine(singleLine);
    }
}
