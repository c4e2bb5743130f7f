// Stand-in for the phone maker's framework library class com.htc.lib0.media.zoe.HtcZoeMetadata,
// which no registry serves: the table of metadata keys that the maker's recorder takes for Zoe
// videos. It holds the keys the app uses.
package com.htc.lib0.media.zoe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HtcZoeMetadata {

    // Keys taken as numbers: camera id, Zoe photo width and height, cover photo index
    private static final Set<String> INT_KEYS = new HashSet<String>(Arrays.asList("CamD", "ZPTW", "ZPTH", "ZCVR"));

    // Keys taken as text: capture start time
    private static final Set<String> STRING_KEYS = new HashSet<String>(Arrays.asList("HMTT"));

    // Keys the recorder fills in itself from the photos it stores
    private static final Set<String> READ_ONLY_KEYS = new HashSet<String>(Arrays.asList("ZPTW", "ZPTH", "ZCVR"));

    public static boolean isMetadataKeyValidForInt(String key) {
        return INT_KEYS.contains(key);
    }

    public static boolean isMetadataKeyValidForString(String key) {
        return STRING_KEYS.contains(key);
    }

    public static boolean isKeyReadOnly(String key) {
        return READ_ONLY_KEYS.contains(key);
    }
}
