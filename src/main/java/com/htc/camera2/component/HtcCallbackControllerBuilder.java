package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Builder of HTC call-back controller.
 * @see HtcCallbackController
 */
final class HtcCallbackControllerBuilder extends CameraThreadComponentBuilder<HtcCallbackController>
{
	/**
	 * Initialize HtcCallbackControllerBuilder instance.
	 */
	HtcCallbackControllerBuilder()
	{
		// Created in the Realtime category on the camera thread.
		super("HTC Call-back Controller", ComponentCategory.Realtime);
	}
	
	
	/**
	 * Create HTC call-back controller.
	 */
	@Override
	public HtcCallbackController createComponent(CameraThread cameraThread)
	{
		// A new controller is created per call.
		return new HtcCallbackController(cameraThread);
	}
}
