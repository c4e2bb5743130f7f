/*
 * Registers the headset button controller under its component name in the Normal category, and
 * creates one for a given camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class HeadsetButtonControllerBuilder extends UIComponentBuilder<HeadsetButtonController>
{
	/** Initialize HeadsetButtonControllerBuilder instance. */
	HeadsetButtonControllerBuilder()
	{
		// call super
		super("Headset Button Controller", ComponentCategory.Normal);
	}
	
	
	@Override
	public HeadsetButtonController createComponent(HTCCamera cameraActivity)
	{
		return new HeadsetButtonController(cameraActivity);
	}
}
