package com.htc.camera2;

import android.graphics.drawable.Drawable;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

/**
 * Capture bar interface.
 *
 *
 */
public abstract  class ICaptureBar extends ServiceCameraComponent
{

    /**
     * Get a value indicating that hardware camera button has been pressed and not released.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED = new PropertyKey<Boolean>("IsHwCameraButtonPressed", Boolean.class, ICaptureBar.class, 1, false);


    /**
     * Get a value indicating that photo capture button was pressed (but not yet released).
     */
    public final Property<Boolean> isPhotoCaptureButtonPressed = new Property<Boolean>("ICaptureBar.IsPhotoCaptureButtonPressed", 3, this.propertyOwnerKey, false);


    /**
     * Get a value indicating that video capture button was pressed (but not yet released).
     */
    public final Property<Boolean> isVideoCaptureButtonPressed = new Property<Boolean>("ICaptureBar.IsVideoCaptureButtonPressed", 3, this.propertyOwnerKey, false);


	// Constructor
	protected ICaptureBar(String name, boolean isDependencyResolver, HTCCamera cameraActivity, boolean isLogEnabled)
	{
		// The pressed-state properties are created after this returns, and both start false.
		super(name, isDependencyResolver, cameraActivity, isLogEnabled);
	}
	
	/**
	 * Get handle of auto hdr animation view.
	 * @return Auto hdr animation view handle.
	 */
	public abstract CloseableHandle getAutoHdrAnimationHandle();
	
	
	/**
	 * Get string height of recording time.
	 * @return height of recording time string, measured in pixels
	 */
	public abstract int getRecordingTimeStringHeight();
	/**
	 * Hide indicator.
	 * @param handle Indicator handle.
	 */
	public abstract void hideIndicator(Handle handle);


    /**
     * Hide recording timer.
     * @param handle Recording timer handle.
     */
    public abstract void hideRecordingTimer(Handle handle);
	
    
    /**
     * Invalidate the style of current capture icon.
     * @param handle Capture bar visibility handle.
     */
    public abstract void invalidateCaptureButtonIcon(Handle handle);
    
    
	/**
	 * Restore capture bar visibility.
	 * @param handle Old handle for restoring.
	 * @param flags Visibility flags.
	 */
	public abstract void restoreCaptureBarVisibility(Handle handle, int flags);


	/**
	 * Restore capture bar visibility.
	 * @param handle Old handle for restoring.
	 */
	public void restoreCaptureBarVisibility(Handle handle)
	{
		// Passes 0 as the visibility flags.
		this.restoreCaptureBarVisibility(handle, 0);
	}


	/**
	 * Restore given visibility flags.
	 * @param handle Old handle for restoring.
	 * @param flags Visibility flags.
	 */
	public abstract void restoreCaptureButtonVisibility(Handle handle, int flags);


    /**
     * Restore capture icon to it's original.
     * @param handle Handle to restore.
     */
    public abstract void restoreCaptureIcon(Handle handle);
	
	
	/**
	 * Change capture bar visibility dynamically.
	 * @param show If true, capture bar will be shown; otherwise, hidden.
	 * @param flags Visibility flags.
	 * @return Handle for visibility setting.
	 */
	public abstract Handle setCaptureBarVisibility(boolean show, int flags);


	/**
	 * Set visibility of given capture button.
	 * @param visible
	 * @param flags Visibility flags.
	 * @return
	 */
	public abstract Handle setCaptureButtonVisibility(boolean visible, int flags);


    /**
	 * Change capture icon dynamically.
     * @param captureButton Capture button.
	 * @param icon Icon to show.
     * @param flags Icon flags.
	 * @return Handle for restoring.
	 */
	public abstract Handle setCaptureIcon(CaptureButton captureButton, Drawable icon, int flags);
	
	
	/**
	 * Change capture bar visibility dynamically.
	 * @param show If true, capture bar will be shown; otherwise, hidden.
	 * @return Handle for visibility setting.
	 */
	public Handle setCaptureBarVisibility(boolean show)
	{
		// Passes 0 as the visibility flags.
		return this.setCaptureBarVisibility(show, 0);
	}


	/**
	 * Set visibility of given capture button.
	 * @param visible
	 * @return
	 */
	public Handle setCaptureButtonVisibility(boolean visible)
	{
		// Passes 0 as the visibility flags.
		return this.setCaptureButtonVisibility(visible, 0);
	}


    /**
     * Show indicator.
     * @param icon Indicator icon.
     * @param flags Indicator flags.
     * @return Indicator handle.
     */
    public abstract Handle showIndicator(Drawable icon, int flags);



    /**
     * Show or update recording timer.
     * @param text Recording timer text.
     * @param flags Timer flags.
     * @return Recording timer handle.
     */
    public abstract Handle showRecordingTimer(CharSequence text, int flags);

    /**
     * Switch the main and front camera.
     */
    public abstract boolean switchMainFrontCamera();
    
    /**
     * Update the guide indicator.
     * @param iconResID Icon resouce id.
     */
    public abstract void updateLocalGuideButton(int iconResID);

    /**
     * Replaces the text of a timer already shown. The handle is the one returned by
     * showRecordingTimer().
     */
    public abstract boolean updateRecordingTimer(Handle handle, CharSequence text);
    
    /**
     * This overload takes a boolean instead of text. Both overloads return a boolean.
     */
    public abstract boolean updateRecordingTimer(Handle handle, boolean enable);


    /**
     * Button type in capture bar.
     */
    public enum CaptureButton
    {
        /**
         * Photo capture button.
         */
        Photo,

        /**
         * Video capture button.
         */
        Video
    }


    /**
     * Capture button style.
     */
    public enum CaptureButtonStyle
    {
        /**
         * Dual capture button.
         */
        Dual,

        /**
         * Single photo capture button.
         */
        Photo,

        /**
         * Single video capture button.
         */
        Video
    }
}
