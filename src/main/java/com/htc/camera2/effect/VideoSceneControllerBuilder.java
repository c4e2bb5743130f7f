/*
 * Creates the camera-thread video scene controller, registered as "Video Scene Controller" in the
 * realtime category, from the camera thread it is given.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Video scene controller builder.
 */
public final class VideoSceneControllerBuilder extends CameraThreadComponentBuilder<VideoSceneController>
{

	// Constructor.
	public VideoSceneControllerBuilder()
	{
		super("Video Scene Controller", ComponentCategory.Realtime);
	}
	
	@Override
	public VideoSceneController createComponent(CameraThread cameraThread)
	{
		return new VideoSceneController(cameraThread);
	}
}
