/*
 * Builder named "Thumbnail Image Pool" whose createComponent makes a new ThumbnailImagePool for
 * the given CameraThread through its protected constructor.
 */
package com.htc.camera2.media;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;

public final class ThumbnailImagePoolBuilder extends CameraThreadComponentBuilder<ThumbnailImagePool>
{
	public ThumbnailImagePoolBuilder()
	{
		super("Thumbnail Image Pool");
	}

	@Override
	public ThumbnailImagePool createComponent(CameraThread cameraThread)
	{
		return new ThumbnailImagePool(cameraThread);
	}
}
