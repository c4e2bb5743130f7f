package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

/**
 * Image settings controller.
 *
 *
 */
public abstract class IImageSettingsController extends ServiceCameraComponent {

    /**
     * Get/set brightness setting.
     */
    public final Property<Float> brightness = new Property<Float>(
            "IImageSettingsController.Brightness",
            3,
            this.propertyOwnerKey,
            0f);


    /**
     * Get/set contrast setting.
     */
    public final Property<Float> contrast = new Property<Float>(
            "IImageSettingsController.Contrast",
            3,
            this.propertyOwnerKey,
            0f);


    /**
     * Get whether auto exposure was locked or not.
     */
    public final Property<Boolean> isAutoExposureLocked = new Property<Boolean>(
            "IImageSettingsController.IsAutoExposureLocked",
            3,
            this.propertyOwnerKey,
            false);


    /**
     * Get whether auto white balance was locked or not.
     */
    public final Property<Boolean> isAutoWhiteBalanceLocked = new Property<Boolean>(
            "IImageSettingsController.IsAutoWhiteBalanceLocked",
            3,
            this.propertyOwnerKey,
            false);


    /**
     * Get whether or not camera supports saturation adjustment.
     */
    public final Property<Boolean> isSaturationSupported = new Property<Boolean>(
            "IImageSettingsController.IsSaturationSupported",
            3,
            this.propertyOwnerKey,
            true);


    /**
     * Get/set ISO setting.
     */
    public final Property<String> iso = new Property<String>(
            "IImageSettingsController.ISO",
            3,
            this.propertyOwnerKey,
            "auto");


    /**
     * Get/set saturation setting.
     */
    public final Property<Float> saturation = new Property<Float>(
            "IImageSettingsController.Saturation",
            3,
            this.propertyOwnerKey,
            0f);


    /**
     * Get/set sharpness setting.
     */
    public final Property<Float> sharpness = new Property<Float>(
            "IImageSettingsController.Sharpness",
            3,
            this.propertyOwnerKey,
            0f);


    /**
     * Get/set white balance setting.
     */
    public final Property<String> whiteBalance = new Property<String>(
            "IImageSettingsController.WhiteBalance",
            3,
            this.propertyOwnerKey,
            "auto");


	// Constructor
	protected IImageSettingsController(String name, boolean isDependencyResolver, HTCCamera cameraActivity, CameraThread accessThread, boolean isLogEnabled)
    {
		// The settings properties are created after this returns. The numeric settings start at 0,
		// ISO and white balance start as "auto", both locks start false, and isSaturationSupported
		// starts true.
		super(name, isDependencyResolver, cameraActivity, accessThread, isLogEnabled);
	}


    /**
     * Apply image settings.
     * @param settings Image settings to apply.
     * @param asPrevious True to apply as previous settings.
     */
    public abstract void applyImageSettings(ImageSettings settings, boolean asPrevious);
	
	
    /**
     * Lock auto exposure.
     * @param reason The reason string for who requires this locking operation.
     * @return Lock auto exposure handle.
     */
    public abstract Handle lockAutoExposure(String reason);
    
    
    /**
     * Lock auto white balance.
     * @param reason The reason string for who requires this locking operation.
     * @return Lock auto white balance handle.
     */
    public abstract Handle lockAutoWhiteBalance(String reason);
    
    
    /**
     * Unlock auto exposure.
     * @param handle Lock auto exposure handle.
     */
    public abstract void unlockAutoExposure(Handle handle);
    
    
    /**
     * Unlock auto white balance.
     * @param handle Lock auto white balance handle.
     */
    public abstract void unlockAutoWhiteBalance(Handle handle);
	
	
	/**
	 * Destroys every property registered under propertyOwnerKey, including all settings and lock
	 * flags, before the base class runs its own teardown. Handles from lockAutoExposure() or
	 * lockAutoWhiteBalance() are not released here.
	 */
	@Override
    protected void deinitializeOverride()
    {
        // destroy properties
        Property.destroyAllProperties(this.propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }
}
