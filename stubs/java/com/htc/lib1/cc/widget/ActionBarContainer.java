// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.ActionBarContainer,
// which no registry serves: the custom view of the action bar, holding a "back up" button at its
// start and the views the app puts in its center. Here a horizontal LinearLayout.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionBarContainer extends LinearLayout {

    private final ImageButton m_BackUpButton;
    private final LinearLayout m_Center;

    public ActionBarContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        m_BackUpButton = new ImageButton(context);
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator, android.R.attr.selectableItemBackgroundBorderless });
        m_BackUpButton.setImageDrawable(array.getDrawable(0));
        m_BackUpButton.setBackground(array.getDrawable(1));
        array.recycle();
        m_BackUpButton.setVisibility(GONE);
        addView(m_BackUpButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_Center = new LinearLayout(context);
        m_Center.setGravity(Gravity.CENTER);
        addView(m_Center, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public void setBackUpEnabled(boolean enabled) {
        m_BackUpButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        m_BackUpButton.setOnClickListener(listener);
    }

    /**
     * Throws IllegalStateException when the view already has another parent.
     */
    public void addCenterView(View view) {
        m_Center.addView(view);
    }
}
