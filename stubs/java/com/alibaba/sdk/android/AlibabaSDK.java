// Stand-in for the Alibaba shop SDK's entry point (com.alibaba.sdk.android.AlibabaSDK). The shop's
// servers can't be had: init sets up the local service registry, registers the page service and
// starts the plugins named below, then answers success; pages open in the device's browser.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.web.H5WebPageService;
import com.taobao.tae.sdk.callback.InitResultCallback;

public class AlibabaSDK {

    private static final String TAG = "AlibabaSDK";
    private static final String VERSION = "0.0.0-standin";

    // Plugins started at init, by class name
    private static final String[] PLUGINS = { "com.taobao.tae.sdk.ma.MaComponent" };

    // Init failed: a plugin could not be started
    private static final int PLUGIN_START_FAILED = 10001;

    private static volatile AppContext appContext;
    private static boolean debug;

    public static String getVersion() {
        return VERSION;
    }

    public static void turnOnDebug() {
        debug = true;
    }

    /**
     * Initialises on the main thread after this call returns and answers through callback there.
     * A second init answers success at once.
     */
    public static void asyncInit(final Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appContext == null) {
                    AppContext newContext = new AppContext(context.getApplicationContext());
                    newContext.registerService(new Class<?>[] { H5WebPageService.class }, new H5WebPageService(), null);
                    for (String name : PLUGINS) {
                        try {
                            PluginLifecycleAdapter plugin = (PluginLifecycleAdapter) Class.forName(name).newInstance();
                            plugin.start(newContext, new PluginContext());
                        } catch (Exception e) {
                            Log.e(TAG, "asyncInit - plugin " + name + " not started", e);
                            callback.onFailure(PLUGIN_START_FAILED, "plugin " + name + " not started: " + e);
                            return;
                        }
                    }
                    appContext = newContext;
                }
                if (debug) {
                    Log.d(TAG, "asyncInit - done");
                }
                callback.onSuccess();
            }
        });
    }

    // Null until init has succeeded, or when no service is registered under type
    public static <T> T getService(Class<T> type) {
        AppContext context = appContext;
        return context != null ? context.getService(type, null) : null;
    }
}
