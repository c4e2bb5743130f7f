/*
 * Creates ThumbnailUI for the camera activity in the normal category. It is gated by the same
 * ThumbnailController.isSupported check the controller builder uses, so the UI is never built
 * where its controller is not.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public final class ThumbnailUIBuilder extends UIComponentBuilder<ThumbnailUI>
{
	protected ThumbnailUIBuilder()
	{
		super("Thumbnail UI", ComponentCategory.Normal);
	}

	@Override
	public ThumbnailUI createComponent(HTCCamera cameraActivity)
	{
		return new ThumbnailUI(cameraActivity);
	}

	@Override
	protected boolean isSupported(HTCCamera cameraActivity) 
	{
	    return ThumbnailController.isSupported(cameraActivity);
	}
}
