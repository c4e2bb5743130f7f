/*
 * Builds the UI-side SceneControllerProxy in the normal category, using the same DisplayDevice
 * scene-support check that gates the camera-thread controller's builder.
 */
package com.htc.camera2.effect;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class SceneControllerProxyBuilder extends UIComponentBuilder<SceneControllerProxy>
{

	
	/**
	 * Initialize new SceneControllerProxyBuilder instance.
	 */
	public SceneControllerProxyBuilder()
	{
		super("Scene Controller Proxy (UI)", ComponentCategory.Normal);
	}
	
	
	@Override
	public SceneControllerProxy createComponent(HTCCamera cameraActivity)
	{
		return new SceneControllerProxy(cameraActivity);
	}

	
	@Override
	public boolean isSupported(HTCCamera cameraActivity)
	{
		return DisplayDevice.supportScene();
	}
}
