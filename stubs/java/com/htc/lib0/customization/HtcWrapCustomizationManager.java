// Stand-in for the phone maker's framework library class
// com.htc.lib0.customization.HtcWrapCustomizationManager, which no registry serves: it hands out
// readers of the device's per-app customization values.
package com.htc.lib0.customization;

public class HtcWrapCustomizationManager {

    /**
     * Returns the reader of the named customization section; it answers the device's values of
     * that section, or the defaults it is asked with.
     */
    public HtcWrapCustomizationReader getCustomizationReader(String name, int type, boolean isFromSystem) {
        return new HtcWrapCustomizationReader(name);
    }
}
