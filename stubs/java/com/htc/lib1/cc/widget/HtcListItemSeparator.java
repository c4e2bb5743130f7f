// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcListItemSeparator,
// which no registry serves: the header row between groups of list items, here a horizontal
// LinearLayout of TextViews in the platform's list separator style.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HtcListItemSeparator extends LinearLayout {

    private final ArrayList<TextView> m_Texts = new ArrayList<TextView>();

    public HtcListItemSeparator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Sets the text at the index, counted from the start of the row.
     */
    public void setText(int index, int resId) {
        while (m_Texts.size() <= index) {
            TextView text = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
            m_Texts.add(text);
            addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        m_Texts.get(index).setText(resId);
    }

    /**
     * The plain separator has one look, the list separator style of its texts, on no background
     * of its own.
     */
    public void setBackgroundStyle(int style) {
        setBackground(null);
    }
}
