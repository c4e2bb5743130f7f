// Stand-in for the phone maker's UI library class com.htc.lib1.cc.app.HtcProgressDialog, which no
// registry serves: the maker-styled progress dialog, here the platform's ProgressDialog.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {

    public HtcProgressDialog(Context context) {
        super(context);
    }
}
