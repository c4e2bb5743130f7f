/*
 * Builds ThumbnailController on the camera thread, handing it that thread. Whether it is built at
 * all is left to the controller's static support check.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

final class ThumbnailControllerBuilder extends CameraThreadComponentBuilder<ThumbnailController>
{
	ThumbnailControllerBuilder()
	{
		super("Thumbnail Controller");
	}

	@Override
	public ThumbnailController createComponent(CameraThread cameraThread)
	{
		return new ThumbnailController(cameraThread);
	}

	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Shares this check with ThumbnailUIBuilder, so the controller and the UI are built under
		// the same condition.
		return ThumbnailController.isSupported(cameraActivity);
	}
}
