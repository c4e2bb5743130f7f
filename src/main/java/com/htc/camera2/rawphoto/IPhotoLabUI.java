package com.htc.camera2.rawphoto;

import com.htc.camera2.SupportState;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Represents an UI of photo lab control.
 */
public interface IPhotoLabUI extends IComponent {
    
    /**
     * Property to check if the photo lab control should be enabled by the camera values. {@link Boolean} type.<br>
     * <br>
     * It does NOT represent the current on/off state of the photo lab control.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_PHOTO_LAB_ENABLED = new PropertyKey<>(
            "IsPhotoLabEnabled", Boolean.class, IPhotoLabUI.class, false);
    
    /**
     * Property to check if the storage is low and photo lab is blocked. {@link Boolean} type.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_LOW_STORAGE = new PropertyKey<>(
            "IsLowStorage", Boolean.class, IPhotoLabUI.class, false);
    
    /**
	 * Property to check Photo lab support state. {@link SupportState} type.
	 */
	public static final PropertyKey<SupportState> PROPERTY_PHOTO_LAB_SUPPORT_STATE = new PropertyKey<SupportState>("PhotoLabSupportState", SupportState.class, IPhotoLabUI.class, SupportState.UNKNOWN);

}
