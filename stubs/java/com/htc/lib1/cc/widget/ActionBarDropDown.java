// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.ActionBarDropDown, which
// no registry serves: the title of the action bar, which may open a drop-down list. Here it shows
// its primary text in the action bar's title style.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarDropDown extends LinearLayout {

    private final TextView m_PrimaryText;

    public ActionBarDropDown(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        m_PrimaryText = new TextView(context);
        m_PrimaryText.setSingleLine(true);
        m_PrimaryText.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        addView(m_PrimaryText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setPrimaryText(int resId) {
        m_PrimaryText.setText(resId);
    }
}
