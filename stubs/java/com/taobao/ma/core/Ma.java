// Stand-in for the Taobao code-scanning SDK's entry point (com.taobao.ma.core.Ma): keeps the
// configuration that MaComponent hands to init.
package com.taobao.ma.core;

import com.taobao.ma.common.config.MaConfig;

public class Ma {

    private static MaConfig config;

    public static void init(MaConfig maConfig) {
        config = maConfig;
    }

    // True when init was given a configuration with isDebug set
    public static boolean isDebug() {
        return config != null && config.isDebug;
    }
}
