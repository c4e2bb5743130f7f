// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.PopupBubbleWindow, which
// no registry serves: the bubble-shaped popup that guides the user, here the platform's
// PopupWindow.
package com.htc.lib1.cc.widget;

import android.widget.PopupWindow;

public class PopupBubbleWindow extends PopupWindow {
}
