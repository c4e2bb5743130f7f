package com.htc.camera2;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

import java.util.List;

/**
 * Flash controller service.
 */
public interface IFlashController extends IComponent
{
    /**
     * Key for access property of FlashMode.
     */
    public static final PropertyKey<FlashMode> PROPERTY_FLASH_MODE = new PropertyKey<FlashMode>("FlashMode", FlashMode.class, IFlashController.class, FlashMode.Off);

    /**
     * Key for access property of FlashDisabled.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_FLASH_DISABLED = new PropertyKey<Boolean>("IsFlashDisabled", Boolean.class, IFlashController.class, false);

    /**
     * Return current flash support state
     */
    public static final PropertyKey<SupportState> PROPERTY_FLASH_SUPPORT_STATE = new PropertyKey<SupportState>("FlashSupportState", SupportState.class, IFlashController.class, SupportState.UNKNOWN);


    /**
     * Disable flash.
     * @return Disable handle.
     */
    Handle disableFlash();


    /**
     * Enable flash.
     * @param handle See {@link #disableFlash()}.
     */
    void enableFlash(Handle handle);


    /**
     * Get all supported flash modes.
     * @return Supported flash modes.
     */
    List<FlashMode> getAllSupportedFlashMode();


    /**
     * Switch flash mode to next available mode.
     * @return Result of flash mode.
     */
    FlashMode nextFlashMode();


    /**
     * Restore flash provider.
     * @param handle The handle return from setFlashProvider().
     * @param disableOption Restore option.
     */
    void restoreFlashProvider(Handle handle, int disableOption);


    /**
     * Set flash mode.
     * @param flashMode the flash mode to be set.
     */
    void setFlashMode(FlashMode flashMode);


    /**
     * Set flash strategy provider.
     * @param flashProvider The flash strategy provider.
     * @param applyOption Apply option.
     * @return The handle of this action, it can be used to restore flash provider.
     */
    Handle setFlashProvider(FlashProvider flashProvider, int applyOption);
}
