/*
 * Supplies the camera's fixed list of component builders to the base ComponentFactory and starts
 * creation with the owning activity as the only argument. The builder array is static, so every
 * UIComponentFactory instance shares the same builder objects, which are built once when the class
 * loads. Each creation call wraps componentOwner in a one-element array so that builders derived
 * from UIComponentBuilder find their owner at args[0]. Their createComponent(Object...) throws
 * IllegalArgumentException when that array is null, empty or does not start with an HTCCamera.
 * Either all categories (null) or a single category can be created at once, or creation can be
 * spread over a Handler with a completion callback.
 */
package com.htc.camera2.component;

import android.os.Handler;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.actionscreen.ActionScreenSelectorBuilder;
import com.htc.camera2.autotest.AutoTestUIBuilder;
import com.htc.camera2.bi.ContinuousBurstStatisticControllerBuilder;
import com.htc.camera2.bi.CustomizedCameraModeStatisticControllerBuilder;
import com.htc.camera2.bi.InVideoCaptureStatisticControllerBuilder;
import com.htc.camera2.bi.LaunchGalleryStatisticControllerBuilder;
import com.htc.camera2.bi.LaunchModeFromGridViewStatisticControllerBuilder;
import com.htc.camera2.bi.LaunchPerformanceStatisticControllerBuilder;
import com.htc.camera2.bi.MainFrontCamToggleStatisticControllerBuilder;
import com.htc.camera2.bi.PhotoModeSnapStatisticControllerBuilder;
import com.htc.camera2.bi.SelfiePanoramaStatisticControllerBuilder;
import com.htc.camera2.bi.ShoppingCameraStatisticControllerBuilder;
import com.htc.camera2.bi.SwipeCameraStatisticControllerBuilder;
import com.htc.camera2.bi.VideoDurationStatisticControllerBuilder;
import com.htc.camera2.bi.VideoModeRecordStatisticControllerBuilder;
import com.htc.camera2.bi.ZoeFileEnabledStatisticControllerBuilder;
import com.htc.camera2.capturemode.CaptureModeManagerBuilder;
import com.htc.camera2.effect.EffectControllerProxyBuilder;
import com.htc.camera2.effect.EffectManagerBuilder;
import com.htc.camera2.effect.SceneControllerProxyBuilder;
import com.htc.camera2.effect.VideoSceneControllerProxyBuilder;
import com.htc.camera2.duallens.DualLensUIBuilder;
import com.htc.camera2.gl.OpenGLContextBuilder;
import com.htc.camera2.hyperlapsevideo.HyperlapseUIBuilder;
import com.htc.camera2.iceview.IceViewUIBuilder;
import com.htc.camera2.io.SDCardUIBuilder;
import com.htc.camera2.io.StorageManagerUIBuilder;
import com.htc.camera2.location.LocationManagerBuilder;
import com.htc.camera2.mainbar.ExpandableMenuUIBuilder;
import com.htc.camera2.mainbar.SlideableMenuUIBuilder;
import com.htc.camera2.manualcapture.ManualCaptureUIBuilder;
import com.htc.camera2.media.ThumbnailImagePoolProxyBuilder;
import com.htc.camera2.panorama.PanoramaPlusUIBuilder;
import com.htc.camera2.power.BatteryWatcherBuilder;
import com.htc.camera2.rawphoto.RawPhotoUIBuilder;
import com.htc.camera2.selfiepanorama.SelfiePanoramaUIBuilder;
import com.htc.camera2.shoppingcamera.ShoppingCameraUIBuilder;
import com.htc.camera2.slowmotionvideo.SlowmotionUIBuilder;
import com.htc.camera2.ufocus.UFocusUIBuilder;
import com.htc.camera2.viewer.ImageViewerBuilder;
import com.htc.camera2.viewfinder.ViewFinderBuilder;
import com.htc.camera2.zoe.ZoeUIBuilder;

/**
 * Factory class for UI components
 */
@SuppressWarnings("unchecked")
public final class UIComponentFactory extends ComponentFactory
{
	
	// Constants
	private static final IComponentBuilder<?>[] m_Builders = new IComponentBuilder<?>[] 
	{
		new OpenGLContextBuilder(),
		new ViewFinderBuilder(),
		new SettingsManagerBuilder(),
		new CameraTelephonyManagerBuilder(),
		new StorageManagerUIBuilder(),
		new EffectManagerBuilder(),
		new CaptureModeManagerBuilder(),
		new CaptureUIBlockManagerBuilder(),
		new SharedBackgroundWorkerBuilder(),
		new AudioManagerBuilder(),
		new EffectControllerProxyBuilder(),
		new SceneControllerProxyBuilder(),
		new AutoFocusControllerProxyBuilder(),
		new ImageSettingsControllerProxyBuilder(),
		new UIRotationManagerBuilder(),
		new ToastManagerBuilder(),
		new BubbleToastManagerBuilder(),
		new ActionScreenSelectorBuilder(),
		new ImageViewerBuilder(),
		new CaptureBarBuilder(),
		new AutoSceneUIBuilder(),
		new FaceDetectionUIBuilder(),
		new SensorFocusControllerBuilder(),
		new FlashRestrictionControllerBuilder(),
		new ThumbnailUIBuilder(),
		new PanoramaUI2Builder(),
		new SelfiePanoramaUIBuilder(),
		new HdrUIBuilder(),
		new AutoHdrServiceModeUIBuilder(),
		new ContinuousBurstUIBuilder(),
		new Camera2ContinuousBurstUIBuilder(),
		new ManualCaptureUIBuilder(),
		new ScreenSaveUIBuilder(),
		new ZoomBarBuilder(),
		new ZoomBarBuilder_dual(),
		new MediaScannerWatcherBuilder(),
		new BatteryWatcherBuilder(),
		new IndicatorsUIBuilder(),
		new CountDownTimerBuilder(),
		new	PortraitSceneUIBuilder(),
		new GridViewUIBuilder(),
		new FocusIndicatorBuilder(),
		new BIControllerBuilder(),
		new PhotoModeSnapStatisticControllerBuilder(),
		new VideoModeRecordStatisticControllerBuilder(),
		new ContinuousBurstStatisticControllerBuilder(),
		new SwipeCameraStatisticControllerBuilder(), 
		new InVideoCaptureStatisticControllerBuilder(),
		new ZoeFileEnabledStatisticControllerBuilder(),
		new LaunchGalleryStatisticControllerBuilder(),
		new LaunchModeFromGridViewStatisticControllerBuilder(),
		new CustomizedCameraModeStatisticControllerBuilder(),
		new VideoDurationStatisticControllerBuilder(),
		new ShoppingCameraStatisticControllerBuilder(),
		new MainFrontCamToggleStatisticControllerBuilder(),
		new LaunchPerformanceStatisticControllerBuilder(),
		new SelfiePanoramaStatisticControllerBuilder(),
		new NewMediaBroadcasterBuilder(),
		new ObjectTrackingUIBuilder(),
		new ObjectTrackingRendererBuilder(),
		new GLObjectTrackingRendererBuilder(),
		new HeadsetButtonControllerBuilder(),
		new AutoBacklightIntentSenderBuilder(),
		new ExternalCommandServerBuilder(),
		new SmileCaptureUIBuilder(),
		new SavingRecordingUIBuilder(),
		new ProcessingDialogManagerBuilder(),
		new RotateDialogManagerBuilder(),
		new LocationManagerBuilder(),
		new ZoeUIBuilder(),
		new VideoSceneControllerProxyBuilder(),
		new TipshelpControllerBuilder(),
		new ShutterAnimatorBuilder(),
		new ExpandableMenuUIBuilder(),
		new SlideableMenuUIBuilder(),
		new AutoFaceCaptureUIBuilder(),
		new PowerSavingManagerBuilder(),
		new VCMDebugModeUIBuilder(),
		new VolumeKeyDialogHintUIBuilder(),
		new SystemNotificationWatcherBuilder(),
		new ProcessingDialogUIBuilder(),
		new FlashControllerBuilder(),
		new AudioResourceRestricControllerBuilder(),
		new WatchCompanionBroadcasterBuilder(),
		new SDCardUIBuilder(),
		new CameraHwKeyDialogHintUIBuilder(),
		new PhoneCallUIBuilder(),
		new ThumbnailImagePoolProxyBuilder(),
		new AutoTestUIBuilder(),
		new BatteryTemperatureManagerBuilder(),
		new RawPhotoUIBuilder(),
		new ShoppingCameraUIBuilder(),
		new HyperlapseUIBuilder(),
		new SlowmotionUIBuilder(),
		new StatusBroadcasterBuilderer(),
		new IceViewUIBuilder(),
		new ManualCustomSceneDialogBuilder(),
		new DualLensCalibrateUIBuilder(),
		new UFocusUIBuilder(),
		new DualLensUIBuilder(),
		new PanoramaPlusUIBuilder(),
	};
	
	
	/**
	 * Initialize UIComponentFactory instance.
	 * @param owner owner camera activity
	 */
    public UIComponentFactory(HTCCamera owner)
    {
        // The owner is only handed to the base factory; no other instance state is set here,
        // because the builder list is a static field that already exists.
        super(owner);
    }    

    /**
     * Create components by given category.
     * @param category Component category to be created, null for all categories.
     */
    public final int createComponents(ComponentCategory category)  { final Object[] ownerInArray = new Object[]{ this.componentOwner }; return this.createComponents(category, ownerInArray, ownerInArray); }

    /**
     * Create UI components one by one
     * @param category Component category to be created, null for all categories.
     * @param setupHandler Handler on UI thread for setup UI component
     * @param setupCompletedCallback Callback when creation has completed
     */
    public final void createComponentsWithInterval(ComponentCategory category, Handler setupHandler, Runnable setupCompletedCallback)
    {
    	// Only the owner array is passed; the handler, which the doc says runs on the UI thread,
    	// and the callback go unchanged to the base overload. Unlike createComponents, this
    	// overload builds its own one-element array inline, and nothing is returned to the caller.
    	createComponentsWithInterval(category, new Object[]{this.componentOwner}, setupHandler, setupCompletedCallback);
    }

    /**
     * Do something before UIComponent creation.
     */
    public static void preinitialize()
    {

    }
    
    // Get builders of components created by this factory.
	@Override
	protected IComponentBuilder<?>[] getComponentBuilders() 
	{
		// The same static array object is returned on every call, not a copy. Every factory
		// instance therefore hands the base class identical builder instances, and any builder
		// that keeps state between createComponent calls keeps it across all factories in the
		// process.
		return m_Builders;
	}
	
}
