/*
 * Builder named "Object Tracking UI" in the Normal category that creates a new ObjectTrackingUI
 * for the given camera activity on each call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class ObjectTrackingUIBuilder extends UIComponentBuilder<ObjectTrackingUI>
{
	ObjectTrackingUIBuilder()
	{
		super("Object Tracking UI", ComponentCategory.Normal);
	}
	@Override
	public ObjectTrackingUI createComponent(HTCCamera cameraActivity)
	{
		return new ObjectTrackingUI(cameraActivity);
	}
}
