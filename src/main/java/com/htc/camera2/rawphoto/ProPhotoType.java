/*
 * Capture types for pro photo mode, each carrying its lowercase type name.
 */
package com.htc.camera2.rawphoto;

public enum ProPhotoType {
    none("none"),
    jpeg("jpeg"),
    rawplusjpeg("rawplusjpeg");
    
    public final String typeName;
    
    ProPhotoType(String type){
        typeName = type;
    }
}
