// Stand-in for the Alibaba shop SDK's application context (com.alibaba.sdk.android.app.AppContext):
// app identity and the service registry that plugins fill.
package com.alibaba.sdk.android.app;

import android.content.Context;
import android.provider.Settings;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {

    private final Context context;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
    private final Map<Object, Map<String, String>> properties = new ConcurrentHashMap<Object, Map<String, String>>();

    public AppContext(Context context) {
        this.context = context;
    }

    // The stand-in has no shop account, so the app is known by its package name
    public String getAppKey() {
        return context.getPackageName();
    }

    public String getUserTrackerId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The service registered under type, or null. With a filter, the service's properties must
     * hold each of its entries.
     */
    public <T> T getService(Class<T> type, Map<String, String> filter) {
        Object service = services.get(type);
        if (service == null) {
            return null;
        }
        if (filter != null) {
            Map<String, String> props = properties.get(service);
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                if (props == null || !entry.getValue().equals(props.get(entry.getKey()))) {
                    return null;
                }
            }
        }
        return type.cast(service);
    }

    public ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> props) {
        properties.put(service, props != null ? props : Collections.<String, String>emptyMap());
        for (Class<?> type : types) {
            services.put(type, service);
        }
        return new ServiceRegistration(services, types, service);
    }
}
