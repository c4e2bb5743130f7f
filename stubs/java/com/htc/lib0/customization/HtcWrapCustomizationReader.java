// Stand-in for the phone maker's framework library class
// com.htc.lib0.customization.HtcWrapCustomizationReader, which no registry serves: it reads one
// section of the device's customization values. The device's values are the Java system
// properties named customization.<section>.<key> (for example customization.Camera.feature_version);
// a key that the device does not set answers the default the caller gives.
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {

    private final String m_Section;

    HtcWrapCustomizationReader(String section) {
        m_Section = section;
    }

    /** The device's value of the key, or null where it sets none. */
    private String read(String key) {
        return System.getProperty("customization." + m_Section + "." + key);
    }

    public int readInteger(String key, int defaultValue) {
        String value = read(key);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        String value = read(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public String readString(String key, String defaultValue) {
        String value = read(key);
        return value != null ? value : defaultValue;
    }
}
