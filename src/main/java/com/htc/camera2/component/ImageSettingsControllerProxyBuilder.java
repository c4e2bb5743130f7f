package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builds the UI-side proxy of the image settings controller, which lives on the camera thread.
 */
final class ImageSettingsControllerProxyBuilder extends UIComponentBuilder<ImageSettingsControllerProxy>
{
	ImageSettingsControllerProxyBuilder()
	{
		super("Image Settings Controller Proxy (UI)", ComponentCategory.Normal);
	}
	
	
	@Override
	public ImageSettingsControllerProxy createComponent(HTCCamera camera)
	{
		return new ImageSettingsControllerProxy(camera);
	}
}
