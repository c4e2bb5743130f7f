package com.htc.camera2;

/**
 * Quality of captured image.
 */
public enum PictureQuality
{
    /** Super fine */
    Super("_super"),
    /** Fine */
    Fine("_fine"),
    /** Normal */
    Normal("_normal"),
    /** Basic */
    Basic("_basic");

    //======== Fields ========
    /**
     * This value is used as preference key-suffix to
     * maintain the relation between picture quality and key string.
     */
    public final String key;

    //======== Constructor ========
    PictureQuality(String key){
        // Used as a preference key suffix. Changing a suffix leaves values saved under the old key
        // unread.
        this.key = key;
    }
}
