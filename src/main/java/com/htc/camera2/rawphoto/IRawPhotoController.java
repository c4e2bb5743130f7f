package com.htc.camera2.rawphoto;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * A controller to control raw photo function status and capture action
 */
public interface IRawPhotoController extends IComponent {

    // Constants
    // ==========
    
    public static final ProPhotoType defaultRawPhotoType = ProPhotoType.rawplusjpeg;
    
    // Properties
    // ==========
    
    /**
     * Property to check whether raw photo has been enabled. {@link Boolean} type.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_RAW_PHOTO_ENABLED = new PropertyKey<>(
            "IsRawPhotoEnabled", Boolean.class, IRawPhotoController.class, false);
    
    /**
     * Property to get current raw photo type. {@link ProPhotoType} type.
     */
    public static final PropertyKey<ProPhotoType> PROPERTY_CURRENT_PRO_PHOTO_TYPE = new PropertyKey<>("CurrentProPhotoType", ProPhotoType.class, IRawPhotoController.class, defaultRawPhotoType);
    
    
    // Methods
    // ==========
    
    boolean enter(int flags, ProPhotoType type);
    /**
     * RawPhotoCaptureMode.onExit passes its own exit flags straight through and ignores the
     * returned value.
     */
    boolean exit(int flags);

    /**
     * RawPhotoCaptureMode keeps its own type in proCaptureType and its settings instead of calling
     * this.
     */
    void setProPhotoType(ProPhotoType type);
}
