// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcEditText, which no
// registry serves: the maker-styled text field, here the platform's EditText.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.EditText;

public class HtcEditText extends EditText {

    public HtcEditText(Context context) {
        super(context);
    }
}
