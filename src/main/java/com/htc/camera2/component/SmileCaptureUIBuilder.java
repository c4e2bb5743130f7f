/*
 * Builder that makes a new SmileCaptureUI for the camera activity, in the lazy component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class SmileCaptureUIBuilder extends UIComponentBuilder<SmileCaptureUI>
{
	SmileCaptureUIBuilder()
	{
		super("Smile-Capture UI", ComponentCategory.Lazy);
	}

	@Override
	public SmileCaptureUI createComponent(HTCCamera cameraActivity)
	{
		return new SmileCaptureUI(cameraActivity);
	}
}
