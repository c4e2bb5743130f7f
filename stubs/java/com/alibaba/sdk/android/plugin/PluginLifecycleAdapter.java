// Stand-in for the Alibaba shop SDK's plugin interface
// (com.alibaba.sdk.android.plugin.PluginLifecycleAdapter): AlibabaSDK starts each plugin at init.
package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.app.AppContext;

public interface PluginLifecycleAdapter {
    void start(AppContext appContext, PluginContext pluginContext);

    void stop(AppContext appContext, PluginContext pluginContext);
}
