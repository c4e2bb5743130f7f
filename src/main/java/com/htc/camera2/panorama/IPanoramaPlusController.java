package com.htc.camera2.panorama;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;

/**
 * Base for components that drive Panorama Plus capture. It exposes isPanoramaPlusActive, which
 * starts false, and passes every constructor argument unchanged to ServiceCameraComponent.
 */
public abstract class IPanoramaPlusController extends ServiceCameraComponent
{

	/**
	 * IPanoramaPlusController class constructor.
	 * @param name
	 * @param hasHandler
	 * @param cameraActivity
	 * @param hasWorkerThread
	 */
	protected IPanoramaPlusController(String name, boolean hasHandler, HTCCamera cameraActivity, boolean hasWorkerThread) {
		super(name, hasHandler, cameraActivity, hasWorkerThread);
	}
    /**
     * Same as the activity-based constructor, but binds the component to a camera thread instead
     * of the activity.
     */
    protected IPanoramaPlusController(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread) {
        super(name, hasHandler, cameraThread, hasWorkerThread);
    }

	/** Whether panorama plus is active or not.
	 * Default is <code>false</code>. */
	public final BooleanProperty isPanoramaPlusActive = new BooleanProperty("IPanoramaPlusController.IsPanoramaPlusActive", 3, this.propertyOwnerKey, false);
	

}
