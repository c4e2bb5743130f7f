package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

/**
 * Auto scene controller service
 *
 */
public abstract class IAutoSceneController extends ServiceCameraComponent {

    /**
     * Get or set whether current scene is wide-dynamic-range(WDR).
     */
    public final Property<Boolean> isWdrScene = new Property<Boolean>(
            "IAutoSceneController.IsWDRScene",
            3,
            this.propertyOwnerKey,
            false);

    /**
     * Create instance of IAutoSceneController.
     * @param name Name of service
     * @param hasHandler Whether to create handler or not.
     * @param cameraThread Camera thread.
     * @param hasWorkerThread Whether to create worker thread or not.
     */
    protected IAutoSceneController(String name, boolean hasHandler, CameraThread cameraThread,
                                   boolean hasWorkerThread)
    {
        // This overload passes a camera thread and no activity. isWdrScene is created after this
        // returns and starts false.
        super(name, hasHandler, cameraThread, hasWorkerThread);
    }

    /**
     * Create instance of IAutoSceneController.
     * @param name Name of service
     * @param hasHandler Whether to create handler or not.
     * @param cameraActivity Camera activity.
     * @param hasWorkerThread Whether to create worker thread or not.
     */
    protected IAutoSceneController(String name, boolean hasHandler, HTCCamera cameraActivity,
                                   boolean hasWorkerThread)
    {
        // This overload passes the camera activity instead of a thread. Otherwise it matches the
        // other constructor.
        super(name, hasHandler, cameraActivity, hasWorkerThread);
    }

    /**
     * Release all resources.
     */
    @Override
    protected void deinitializeOverride()
    {
        // destroy properties
        Property.destroyAllProperties(this.propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }
}
