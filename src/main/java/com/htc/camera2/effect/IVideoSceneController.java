package com.htc.camera2.effect;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

/**
 * IVideoSceneController provides methods to change video scene.
 */
abstract public class IVideoSceneController extends ServiceCameraComponent
{
    
    //============================================================
    // Constructor
    //============================================================
    
    /**
     * Initialize new IVideoSceneController instance.
     * @param name Component name.
     * @param immediateInitialization Whether initializes immediately or not.
     * @param activity Target CameraActivity instance.
     * @param threadAffinity Thread affinity.
     * @param requireInDedicatedThread Whether dedicated thread is required or not.
     */
    protected IVideoSceneController(String name, boolean immediateInitialization, HTCCamera activity, CameraThread threadAffinity, boolean requireInDedicatedThread)
    {
        // The threadAffinity argument is passed to the base, so this component is bound to that
        // camera thread.
        super(name, immediateInitialization, activity, threadAffinity, requireInDedicatedThread);
    }
    
    
    //============================================================
    // Overrides/Event handlers
    //============================================================
    
    // Deinitialize.
    @Override
    protected void deinitializeOverride()
    {
        // clear properties
        Property.destroyAllProperties(this.propertyOwnerKey);
        
        // call base
        super.deinitializeOverride();
    }
    
    /**
     *  Set scene for video.
     * @param scene Scene ID.
     * @param holdPreview Flags.
     */
    abstract public void setScene(String scene, int holdPreview);
    
    
    //============================================================
    // Properties
    //============================================================
    
    /**
     * Whether slow motion is enabled or not.
     */
    final public Property<Boolean> isSlowMotionEnable = new Property<>(
            "IVideoSceneController.IsSlowMotionEnabled",
            3,
            this.propertyOwnerKey,
            false);
    
    /**
     * Current video scene value.
     */
    final public Property<String> currentVideoScene = new Property<>(
            "IVideoSceneController.CurrentVideoScene",
            3,
            this.propertyOwnerKey,
            "normal-video");
    
    /*
     * Current slow motion record speed, as a multiple of normal speed.
     */
    final public Property<Float> slowMotionSpeed = new Property<> (
    		"IVideoSceneController.SlowMotionSpeed",
            3,
            this.propertyOwnerKey,
            4.0f);
}
