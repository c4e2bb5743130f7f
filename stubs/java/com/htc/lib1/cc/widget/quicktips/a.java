// Stand-in for the phone maker's UI library interface com.htc.lib1.cc.widget.quicktips.a (a name
// the library hides), which no registry serves: told when the user dismisses a QuickTipPopup.
package com.htc.lib1.cc.widget.quicktips;

public interface a {

    void onDismiss();
}
