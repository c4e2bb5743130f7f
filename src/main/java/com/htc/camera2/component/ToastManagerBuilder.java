/*
 * Supplies the factory that creates the ToastManager for a camera activity, registered as Toast
 * Manager in the Realtime component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder for {@link ToastManager}.
 */
final class ToastManagerBuilder extends UIComponentBuilder<ToastManager>
{
	/**
	 * Initialize new ToastManagerBuilder instance.
	 */
	ToastManagerBuilder()
	{
		super("Toast Manager", ComponentCategory.Realtime);
	}
	
	@Override
	public ToastManager createComponent(HTCCamera cameraActivity)
	{
		return new ToastManager(cameraActivity);
	}
}
