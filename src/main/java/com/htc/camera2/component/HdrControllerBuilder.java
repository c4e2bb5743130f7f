package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

/**
 * Represents the builder of HdrController. Whenever constructing HdrController, please use this builder instead of HdrController constructor.
 */
final class HdrControllerBuilder extends CameraThreadComponentBuilder<HdrController>
{
	// Constructor
	HdrControllerBuilder()
	{
		// The name must match the one given in the HdrController constructor.
		super("HDR Controller");
	}
	
	/**
	 * Create component.
	 * @param cameraThread Associated camera-thread.
	 * @return Component instance.
	 */
	@Override
	public HdrController createComponent(CameraThread cameraThread)
	{
		return new HdrController(cameraThread);
	}

	/**
	 * Check whether creating component of current case is supported or not.
	 * @param cameraActivity The camera activity.
	 * @return True if supported, false otherwise.
	 */
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Support is decided by HdrController.isSupported, so the rule lives in one place.
		return HdrController.isSupported(cameraActivity);
	}
	
}
