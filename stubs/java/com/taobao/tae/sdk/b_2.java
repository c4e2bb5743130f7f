// Stand-in for the Taobao shop SDK's main-thread helper (com.taobao.tae.sdk.b_2): the bridge's
// WebView calls must run on the main thread.
package com.taobao.tae.sdk;

import android.os.Handler;
import android.os.Looper;

public class b_2 {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void a(Runnable runnable) {
        MAIN.post(runnable);
    }
}
