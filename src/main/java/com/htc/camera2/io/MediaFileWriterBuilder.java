/*
 * Builds the component registered as "Media File Writer" by constructing a MediaFileWriter on the
 * given camera thread; that constructor also starts the writer thread.
 */
package com.htc.camera2.io;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;

public final class MediaFileWriterBuilder extends CameraThreadComponentBuilder<MediaFileWriter>
{
	
	/**
	 * Initialize {@link MediaFileWriterBuilder} instance.
	 */
	public MediaFileWriterBuilder()
	{
		super("Media File Writer");
	}
	
	
	@Override
	public MediaFileWriter createComponent(CameraThread cameraThread)
	{
		return new MediaFileWriter(cameraThread);
	}
	
}
