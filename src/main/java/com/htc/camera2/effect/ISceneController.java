package com.htc.camera2.effect;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;

/**
 * ISceneController provides methods to change camera scene.
 */
abstract public class ISceneController extends ServiceCameraComponent {
    
    /**
     * Initializes a new ISceneController instance.
     * @param name Name.
     * @param immediateInitialization Whether initializes immediately or not.
     * @param activity Target CameraActivity instance.
     * @param requireInDedicatedThread Whether dedicated thread is required or not.
     */
    protected ISceneController(String name, boolean immediateInitialization, HTCCamera activity, boolean requireInDedicatedThread)
    {
        // Arguments are passed through to ServiceCameraComponent unchanged.
        super(name, immediateInitialization, activity, requireInDedicatedThread);
    }
    
    /**
     * This overload takes a CameraThread in place of the activity; the parameter keeps the name
     * activity.
     */
    protected ISceneController(String name, boolean immediateInitialization, CameraThread activity, boolean requireInDedicatedThread)
    {
        super(name, immediateInitialization, activity, requireInDedicatedThread);
    }
    
    
    //============================================================
    // Public methods
    //============================================================
    
    /**
     *  Set scene.
     * @param scene Scene ID.
     * @param holdPreview Whether hold preview or not.
     */
    abstract public void setScene(String scene, boolean holdPreview);
    
    /**
     *  Set scene.
     * @param scene Scene ID.
     */
    final public void setScene(String scene)
    {
        // The one-argument form always holds the preview; use the two-argument form to avoid that.
        this.setScene(scene, true);
    }
}
