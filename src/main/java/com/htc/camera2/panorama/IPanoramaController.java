package com.htc.camera2.panorama;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;

/**
 * Base for components that drive panorama capture. It exposes isPanoramaActive, which starts
 * false, and passes every constructor argument unchanged to ServiceCameraComponent.
 */
public abstract class IPanoramaController extends ServiceCameraComponent
{
	
	/**
	 * IPanoramaController class constructor
	 * 
	 * @param name	Panorama controller name.
	 * @param hasHandler
	 * @param cameraActivity
	 * @param hasWorkerThread
	 */
	protected IPanoramaController(String name, boolean hasHandler, HTCCamera cameraActivity, boolean hasWorkerThread)
	{
		super(name, hasHandler, cameraActivity, hasWorkerThread);
	}
	
	/**
	 * Same as the activity-based constructor, but binds the component to a camera thread instead
	 * of the activity.
	 */
	protected IPanoramaController(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread) {
		super(name, hasHandler, cameraThread, hasWorkerThread);
	}
	
	/** Whether panorama is active or not.
	 * Default is <code>false</code>. */
	public final BooleanProperty isPanoramaActive = new BooleanProperty("IPanoramaController.IsPanoramaActive", 3, this.propertyOwnerKey, false);
	

}
