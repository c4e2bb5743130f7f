package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Represents the builder of {@link ShutterAnimator}.
 */
final class ShutterAnimatorBuilder extends UIComponentBuilder<ShutterAnimator>
{
	/**
	 * Initialize new ShutterAnimatorBuilder instance.
	 */
	ShutterAnimatorBuilder()
	{
		// This name matches the one ShutterAnimator passes to its base class.
		super("Shutter Animation Manager", ComponentCategory.Normal);
	}
	
	
	// Create component.
	@Override
	public ShutterAnimator createComponent(HTCCamera cameraActivity)
	{
		return new ShutterAnimator(cameraActivity);
	}
}
