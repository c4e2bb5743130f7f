// Stand-in for the phone maker's usage library class com.htc.lib1.upm.HtcUPManager, which no
// registry serves: it sends usage records (app, category, label, key/value pairs) to the maker's
// report server. No such server is here: each record goes to the platform's log instead.
package com.htc.lib1.upm;

import android.content.Context;

public class HtcUPManager {

    private static final String TAG = "HtcUPManager";

    private static HtcUPManager s_Instance;

    private HtcUPManager() {
    }

    public static synchronized HtcUPManager getInstance(Context context) {
        if (s_Instance == null)
            s_Instance = new HtcUPManager();
        return s_Instance;
    }

    public void write(String app, String category, String label, String key, int value) {
        write(app, category, label, new String[] { key }, new String[] { String.valueOf(value) });
    }

    public void write(String app, String category, String label, String[] keys, String[] values) {
        StringBuilder record = new StringBuilder();
        record.append(app).append('/').append(category);
        if (label != null)
            record.append('/').append(label);
        for (int i = 0; i < keys.length; i++)
            record.append(' ').append(keys[i]).append('=').append(values[i]);
        android.util.Log.i(TAG, record.toString());
    }
}
