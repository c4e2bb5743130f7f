// Stand-in for the phone maker's usage library class com.htc.lib1.upm.Log, which no registry
// serves: its log, written to the platform's log.
package com.htc.lib1.upm;

public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
