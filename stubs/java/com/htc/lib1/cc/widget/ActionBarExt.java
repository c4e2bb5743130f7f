// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.ActionBarExt, which no
// registry serves: it puts an ActionBarContainer into an activity's action bar as its custom view
// and sets the bar's background. Without an action bar the container stays out of the window.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBarExt {

    private final ActionBar m_ActionBar;
    private final ActionBarContainer m_CustomContainer;

    public ActionBarExt(Activity activity, ActionBar actionBar) {
        m_ActionBar = actionBar;
        m_CustomContainer = new ActionBarContainer(actionBar != null ? actionBar.getThemedContext() : activity);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(m_CustomContainer, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    public ActionBarContainer getCustomContainer() {
        return m_CustomContainer;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (m_ActionBar != null)
            m_ActionBar.setBackgroundDrawable(drawable);
    }
}
