// Stand-in for the phone maker's UI library class com.htc.lib1.cc.util.res.HtcResUtil, which no
// registry serves: resource text helpers. toUpperCase follows the locale of the context's
// configuration.
package com.htc.lib1.cc.util.res;

import android.content.Context;

import java.util.Locale;

public class HtcResUtil {

    public static String toUpperCase(Context context, String str) {
        if (str == null)
            return null;
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return str.toUpperCase(locale != null ? locale : Locale.getDefault());
    }
}
