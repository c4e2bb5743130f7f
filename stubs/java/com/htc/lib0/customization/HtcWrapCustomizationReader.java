// Stand-in for the phone maker's framework library class
// com.htc.lib0.customization.HtcWrapCustomizationReader, which no registry serves: it reads one
// section of the device's customization values. A plain Android device has none, so each read
// answers the default the caller gives.
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {

    HtcWrapCustomizationReader() {
    }

    public int readInteger(String key, int defaultValue) {
        return defaultValue;
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }

    public String readString(String key, String defaultValue) {
        return defaultValue;
    }
}
