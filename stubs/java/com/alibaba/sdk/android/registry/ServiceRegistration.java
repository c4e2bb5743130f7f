// Stand-in for the Alibaba shop SDK's service registration handle
// (com.alibaba.sdk.android.registry.ServiceRegistration): unregister takes the service out of
// the registry it was put in.
package com.alibaba.sdk.android.registry;

import java.util.Map;

public class ServiceRegistration {

    private final Map<Class<?>, Object> services;
    private final Class<?>[] types;
    private final Object service;

    public ServiceRegistration(Map<Class<?>, Object> services, Class<?>[] types, Object service) {
        this.services = services;
        this.types = types;
        this.service = service;
    }

    // Removes the service under each type it was registered for, unless replaced since
    public void unregister() {
        for (Class<?> type : types) {
            services.remove(type, service);
        }
    }
}
