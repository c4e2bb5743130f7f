package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Image processing dialog manager.
 *
 *
 */
public abstract class IProcessingDialogManager extends ServiceCameraComponent {

    // Constructor
	protected IProcessingDialogManager(String name, boolean isDependencyResolver, HTCCamera cameraActivity, boolean isLogEnabled)
    {

		// Receives the camera activity, which the resource-ID overloads below use to load message
		// strings.
		super(name, isDependencyResolver, cameraActivity, isLogEnabled);
	}

	
    /**
     * Close processing dialog.
     * @param handle Dialog handle.
     */
	public abstract void closeProcessingDialog(Handle handle);


    /**
     * Show processing dialog.
     * @param message Message.
     * @param flags Dialog flags.
     * @return Dialog handle.
     */
	public abstract Handle showProcessingDialog(String message, int flags);
    
    
    /**
     * Show processing dialog.
     * @param messageId Resource ID of message.
     * @param flags Dialog flags.
     * @return Dialog handle.
     */
    public final Handle showProcessingDialog(int messageId, int flags)
    {
        // messageId must name a string resource; otherwise getString() throws
        // Resources.NotFoundException before any dialog is shown.
        return this.showProcessingDialog(this.getCameraActivity().getString(messageId), flags);
    }
    
    
    /**
     * Show processing dialog.
     * @param messageId Resource ID of message.
     * @return Dialog handle.
     */
    public final Handle showProcessingDialog(int messageId)
    {
        // Passes 0 as the dialog flags.
        return this.showProcessingDialog(messageId, 0);
    }
}
