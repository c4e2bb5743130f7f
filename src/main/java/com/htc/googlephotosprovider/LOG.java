package com.htc.googlephotosprovider;

import android.util.Log;

/**
 * Log helper of the special types provider.
 */
public final class LOG {

    private LOG() {
    }

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Whether verbose debug output is wanted; follows the camera's debug flag.
     */
    public static boolean isDebug() {
        return com.htc.camera2.LOG.DEBUG;
    }
}
