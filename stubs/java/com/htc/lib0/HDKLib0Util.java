// Stand-in for the phone maker's framework library class com.htc.lib0.HDKLib0Util, which no
// registry serves: it tells whether the device is the maker's and which framework base it has.
package com.htc.lib0;

import android.os.Build;

public class HDKLib0Util {

    /**
     * Version of the maker's framework base on this device. A plain Android platform carries
     * none, so this is 0 and callers leave the maker-only system APIs alone.
     */
    public static int getHDKBaseVersion() {
        return 0;
    }

    public static boolean isHTCDevice() {
        return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
