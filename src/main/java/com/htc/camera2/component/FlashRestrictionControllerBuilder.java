/*
 * Creates the flash-restriction controller for a camera activity. Because isSupported returns true
 * without checking the activity, the component is reported as supported for every activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * The builder for building {@link FlashRestrictionController} instance.
 * @see FlashRestrictionController
 */
final class FlashRestrictionControllerBuilder extends UIComponentBuilder<FlashRestrictionController>
{
	FlashRestrictionControllerBuilder()
	{
		super("Flash-Restriction Controller", ComponentCategory.Normal);
	}
	@Override
	public FlashRestrictionController createComponent(HTCCamera cameraActivity)
	{
		return new FlashRestrictionController(cameraActivity);
	}
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return true;
	}
}
