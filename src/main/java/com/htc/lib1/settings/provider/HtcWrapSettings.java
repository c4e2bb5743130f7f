package com.htc.lib1.settings.provider;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public final class HtcWrapSettings {

    static final boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

    /**
     * The result holds a1 then a2 in order, with duplicates kept. Either argument being null
     * throws NullPointerException.
     */
    static String[] combineStringArrays(String[] a1, String[] a2) {
        String[] ret = new String[a1.length + a2.length];
        System.arraycopy(a1, 0, ret, 0, a1.length);
        System.arraycopy(a2, 0, ret, a1.length, a2.length);
        return ret;
    }

    static void Log(String msg) {
        Log.d("HtcWrapSettings", msg);
    }

}
