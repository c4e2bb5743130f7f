/*
 * Builds the AutoHDR service mode controller on the camera thread, offering it only where the
 * controller's own static support check accepts the activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

/**
 * Auto HDR Service Mode Controller Builder class
 */
final class AutoHdrServiceModeControllerBuilder extends CameraThreadComponentBuilder<AutoHdrServiceModeController>
{
	/**
	 * Create AutoHdrServiceModeControllerBuilder instance
	 */
	AutoHdrServiceModeControllerBuilder()
	{
		// Matches the name AutoHdrServiceModeUI passes to getComponent when it links to the
		// controller.
		super("AutoHDR Service Mode Controller");
	}

	@Override
	public AutoHdrServiceModeController createComponent(CameraThread cameraThread) {
		return new AutoHdrServiceModeController(cameraThread);
	}
	
	@Override 
	protected boolean isSupported(HTCCamera activity) 
	{
		return AutoHdrServiceModeController.isSupported(activity);
	}
}
