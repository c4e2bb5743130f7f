package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder of capture-bar component.
 */
public final class CaptureBarBuilder extends UIComponentBuilder<CaptureBar>
{

	/**
	 * Initialize new CaptureBarBuilder instance.
	 */
	protected CaptureBarBuilder()
	{
		super("Capture Bar", ComponentCategory.Realtime);
	}


	/**
	 * Create component instance.
	 * @param cameraActivity HTCCamera activity.
	 * @return Created component instance.
	 */
	@Override
	public CaptureBar createComponent(HTCCamera cameraActivity)
	{
		// A new CaptureBar is created on each call.
		return new CaptureBar(cameraActivity);
	}


	// Check whether a component is supported or not.
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Capture bar is available on every device and activity.
		return true;
	}
}
