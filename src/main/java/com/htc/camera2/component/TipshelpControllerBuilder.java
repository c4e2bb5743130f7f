/*
 * Supplies the factory that creates a TipsHelpController for a camera activity, registered under
 * the controller's name in the Lazy component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder for {@link TipsHelpController}.
 */
public class TipshelpControllerBuilder extends UIComponentBuilder<TipsHelpController>
{
	/**
	 * Initialize new TipshelpControllerBuilder instance.
	 */
	protected TipshelpControllerBuilder()
	{
		super("TipsHelpController", ComponentCategory.Lazy);
	}
	
	@Override
	public TipsHelpController createComponent(HTCCamera cameraActivity)
	{
		return new TipsHelpController(cameraActivity);
	}
}
