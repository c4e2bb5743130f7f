/*
 * Creates `ObjectTrackingController` components on a camera thread, registered under the name
 * "Object Tracking Controller".
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Builder of object tracking manager.
 */
final class ObjectTrackingControllerBuilder extends CameraThreadComponentBuilder<ObjectTrackingController>
{
	/**
	 * Initialize new ObjectTrackingControllerBuilder instance.
	 */
	ObjectTrackingControllerBuilder()
	{
		super("Object Tracking Controller");
	}
	
	
	@Override
	public ObjectTrackingController createComponent(CameraThread cameraThread) 
	{
		return new ObjectTrackingController(cameraThread);
	}
}
