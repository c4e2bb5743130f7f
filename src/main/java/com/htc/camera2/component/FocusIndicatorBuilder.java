/*
 * Creates the focus indicator component for a camera activity, and its isSupported override
 * reports it as supported for any activity unconditionally.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * The builder for building {@link FocusIndicator} instance.
 * @see FocusIndicator
 */
final class FocusIndicatorBuilder extends UIComponentBuilder<FocusIndicator>
{
	FocusIndicatorBuilder()
	{
		super("Focus Indicator", ComponentCategory.Normal);
	}
	@Override
	public FocusIndicator createComponent(HTCCamera cameraActivity)
	{
		return new FocusIndicator(cameraActivity);
	}
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return true;
	}
}
