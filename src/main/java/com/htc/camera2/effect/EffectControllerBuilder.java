/*
 * Builds the camera-thread EffectController from a given camera thread, creating a new instance on
 * each call.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Class to define builder of EffectController implementation.
 */
public final class EffectControllerBuilder extends CameraThreadComponentBuilder<EffectController>
{

	/**
	 * Initialize new EffectControllerBuilder instance.
	 */
	public EffectControllerBuilder()
	{
		// Realtime category, whereas the UI-side builders shown here use Normal.
		super("Effect Controller", ComponentCategory.Realtime);
	}


	@Override
	public EffectController createComponent(CameraThread cameraThread)
	{
		return new EffectController(cameraThread);
	}
}
