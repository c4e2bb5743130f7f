/*
 * Builds one GLObjectTrackingRenderer per camera activity, registered under the same display name
 * in the Normal category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class GLObjectTrackingRendererBuilder extends UIComponentBuilder<GLObjectTrackingRenderer>
{
	GLObjectTrackingRendererBuilder()
	{
		super("Object-Tracking Renderer (OpenGL)", ComponentCategory.Normal);
	}
	
	
	@Override
	public GLObjectTrackingRenderer createComponent(HTCCamera cameraActivity)
	{
		return new GLObjectTrackingRenderer(cameraActivity);
	}
}
