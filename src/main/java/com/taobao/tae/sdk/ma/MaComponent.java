/*
 * Plugin lifecycle hook that, on start, fills a MaConfig with debug off, the SDK version, the app
 * key and the user tracker id, and passes it to Ma.init. It then registers one MaServiceImpl under
 * both MaService interfaces. That instance is given the H5 web page service looked up at start. On
 * stop the registration is undone.
 */
package com.taobao.tae.sdk.ma;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.web.H5WebPageService;
import com.taobao.ma.common.config.MaConfig;
import com.taobao.ma.core.Ma;
import com.taobao.tae.sdk.api.MaService;

import java.util.Collections;

public class MaComponent implements PluginLifecycleAdapter {

    /**
     * Assigned only in start, so it is still null if stop runs first, which stop checks for.
     */
    private ServiceRegistration registration;

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        MaConfig maConfig = new MaConfig();
        maConfig.isDebug = false;
        maConfig.onesdkversion = AlibabaSDK.getVersion().toString();
        maConfig.appkey = appContext.getAppKey();
        maConfig.utdid = appContext.getUserTrackerId();
        Ma.init(maConfig);
        MaServiceImpl maServiceImpl = new MaServiceImpl(appContext.getService(H5WebPageService.class, null));
        registration = appContext.registerService(new Class[]{MaService.class, com.alibaba.sdk.android.ma.MaService.class}, maServiceImpl, Collections.singletonMap("$isv_scope$", "true"));
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
