package com.htc.camera2.gl;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of OpenGL context component.
 */
public final class OpenGLContextBuilder extends UIComponentBuilder<CameraComponent>
{
	// Constructor
	public OpenGLContextBuilder()
	{
		// Preview rendering depends on it, like the viewfinder.
		super("OpenGL Context Manager", ComponentCategory.Realtime);
	}


	@Override
	public CameraComponent createComponent(HTCCamera cameraActivity)
	{
		return new OpenGLContext(cameraActivity);
	}
}
