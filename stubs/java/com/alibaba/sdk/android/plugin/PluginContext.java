// Stand-in for the Alibaba shop SDK's plugin context (com.alibaba.sdk.android.plugin.PluginContext),
// handed to a plugin's start and stop.
package com.alibaba.sdk.android.plugin;

public class PluginContext {
}
