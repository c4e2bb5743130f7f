/*
 * Registers ObjectTrackingRenderer as a normal-category UI component, created only when the
 * preview rendering policy is not OPENGL.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.viewfinder.PreviewRenderingPolicy;

/** Builder of renderer for object tracking.
 * */
class ObjectTrackingRendererBuilder extends UIComponentBuilder<ObjectTrackingRenderer>
{
	// Constructor.
	ObjectTrackingRendererBuilder()
	{
		super("Object-Tracking Renderer", ComponentCategory.Normal);
	}


	// Create component.
	@Override
	public ObjectTrackingRenderer createComponent(HTCCamera cameraActivity)
	{
		return new ObjectTrackingRenderer(cameraActivity);
	}
	
	
	// Check whether component is supported or not.
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// The feature table's default applies when the policy is unset, and any policy other than
		// OPENGL counts as supported.
		return (FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY) != PreviewRenderingPolicy.OPENGL);
	}
}
