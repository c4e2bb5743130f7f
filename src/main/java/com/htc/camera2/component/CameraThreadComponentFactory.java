/*
 * Holds the fixed list of builders for components owned by a CameraThread and creates the
 * components of one category at a time. createComponents casts the owner to CameraThread. It
 * passes the activity as the argument for checking and the thread as the argument for creating to
 * the base class. A builder derived from CameraThreadComponentBuilder needs that CameraThread as
 * its first argument and throws IllegalArgumentException otherwise. The builder array is static,
 * so every factory instance shares the same builder objects.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.burst.BurstCameraBuilder;
import com.htc.camera2.debug.OperationTimeoutControllerBuilder;
import com.htc.camera2.duallens.DualLensServiceManagerBuilder;
import com.htc.camera2.effect.EffectControllerBuilder;
import com.htc.camera2.effect.SceneControllerBuilder;
import com.htc.camera2.effect.VideoSceneControllerBuilder;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoControllerBuilder;
import com.htc.camera2.io.MediaFileWriterBuilder;
import com.htc.camera2.io.StorageManagerBuilder;
import com.htc.camera2.location.LocationManagerProxyBuilder;
import com.htc.camera2.manualcapture.ManualCaptureControllerBuilder;
import com.htc.camera2.manualcapture.ManualModeInterfaceBuilder;
import com.htc.camera2.media.ThumbnailImagePoolBuilder;
import com.htc.camera2.panorama.PanoramaPlusControllerBuilder;
import com.htc.camera2.rawphoto.RawPhotoControllerBuilder;
import com.htc.camera2.selfiepanorama.SelfiePanoramaControllerBuilder;
import com.htc.camera2.shoppingcamera.ShoppingCameraControllerBuilder;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoControllerBuilder;
import com.htc.camera2.ufocus.UFocusControllerBuilder;
import com.htc.camera2.zoe.ZoeControllerBuilder;

/**
 * Implements {@link ComponentFactory} which hosts {@link IComponentBuilder} for {@link CameraThread}.
 */
public final class CameraThreadComponentFactory extends ComponentFactory
{
	// List of builders.
    private static final IComponentBuilder<?>[] m_Builders = { 
    	new OperationTimeoutControllerBuilder(),
    	new CameraDeviceManagerBuilder(),
        new SettingsManagerProxyBuilder(),
        new StorageManagerBuilder(),
        new CaptureResolutionManagerBuilder(),
        new RecordingLimitControllerBuilder(),
        new MediaFileWriterBuilder(),
        new SharedBackgroundWorkerBuilder(),
        new CpuControllerProxyBuilder(),
        new BurstCameraBuilder(), 
        new AudioManagerBuilder(), 
        new AutoFocusControllerBuilder(),
        new ImageSettingsControllerBuilder(),
        new FaceDetectionControllerBuilder(),
        new ThumbnailControllerBuilder(),
        new PanoramaController2Builder(),
        new SelfiePanoramaControllerBuilder(),
        new HdrControllerBuilder(),
        new AutoHdrServiceModeControllerBuilder(),
        new UFocusControllerBuilder(),
        new ContinuousBurstControllerBuilder(),
        new Camera2ContinuousBurstControllerBuilder(),
        new SceneControllerBuilder(),
        new EffectControllerBuilder(),
        new HtcCallbackControllerBuilder(),
        new MtkSmileCallbackControllerBuilder(),
        new ObjectTrackingControllerBuilder(),
        new SmileCaptureControllerBuilder(),
        new AutoSceneControllerBuilder(),
        new LocationManagerProxyBuilder(),
        new ZoeControllerBuilder(),
        new VideoSceneControllerBuilder(),
        new DualLensServiceManagerBuilder(),
        new ManualModeInterfaceBuilder(),
        new ManualCaptureControllerBuilder(),
        new MakeUpControllerBuilder(),
        new DualLensCalibrateControllerBuilder(),
        new AutoFaceCaptureControllerBuilder(),
        new ThumbnailImagePoolBuilder(),
        new RawPhotoControllerBuilder(),
        new ShoppingCameraControllerBuilder(),
        new HyperlapseVideoControllerBuilder(),
        new SlowmotionVideoControllerBuilder(),
        new ExposureCompensationControllerBuilder(),
        new PanoramaPlusControllerBuilder()
    	};
    
    
    // Constructor
    public CameraThreadComponentFactory(CameraThread cameraThread)
    {
        // The owner passed here is what createComponents later reads back as componentOwner and
        // casts to CameraThread.
        super(cameraThread);
    }
    
    
    /**
     * Create components for specified category.
     * @param category Component category.
     * @return Count of created component.
     */
    public final int createComponents(ComponentCategory category)
    {
        // Stays 0 when the thread has no activity, in which case no builder is consulted.
        int createdCount = 0;
        CameraThread cameraThread = (CameraThread)this.componentOwner;
        HTCCamera cameraActivity = cameraThread.getCameraActivity();
        if (cameraActivity != null)
        {
            // Builders check against the activity but are created from the thread, so each gets
            // the object it expects.
            Object[] argsForChecking = new Object[] { cameraActivity };
            Object[] argsForCreating = new Object[] { cameraThread };
            createdCount = super.createComponents(category, argsForChecking, argsForCreating);
        }
        return createdCount;
    }
    
    
    // [Override] Get builders
    @Override
    protected IComponentBuilder<?>[] getComponentBuilders()
    {
        // Returns the shared static array itself, so changes to its elements would affect every
        // factory.
        return m_Builders;
    }
    
    
    // [Public] Pre-initialize
    public static void preinitialize()
    {
    }
}
