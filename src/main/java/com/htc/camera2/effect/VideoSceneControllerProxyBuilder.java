/*
 * Creates the UI-side video scene controller proxy for the camera activity it is given, in the
 * normal category. isSupported returns true for every activity, so the proxy is always built.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Video scene controller proxy builder.
 */
public final class VideoSceneControllerProxyBuilder extends UIComponentBuilder<VideoSceneControllerProxy>
{
	// Constructor
	public VideoSceneControllerProxyBuilder()
	{
		super("Video Scene Controller Proxy (UI)", ComponentCategory.Normal);
	}
	
	@Override
	public VideoSceneControllerProxy createComponent(HTCCamera camera)
	{
		return new VideoSceneControllerProxy(camera);
	}
	
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return true;
	}
}
