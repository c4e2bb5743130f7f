package com.htc.camera2;
import android.hardware.Camera;
import android.view.Surface;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.UserCaptureMode;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import java.util.List;

/**
 * Owns the camera controller and stages camera parameters on its own thread. Public start calls
 * from other threads are posted to it as messages.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    private CameraController mCamController;
    private CameraThreadComponentManager mComponentManager;
    /**
     * Passed as the owner key whenever this class sets previewSize.
     */
    private final Object mPropertyOwnerKey = new Object();

    private MainHandler mCameraHandler;

    private ICaptureModeManager mCaptureModeManager;
    private ICaptureResolutionManager mResolutionManager;
    private ISettingsManager mSettingsManager;

    /**
     * Defaults to API1 until changed, so preview setup takes the API1 path by default.
     */
    private CameraAPI mCameraAPI = CameraAPI.V1;
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
    private HTCCamera mCameraActivity = null;
    /**
     * Gates media recorder creation at the end of API2 preview setup.
     */
    private boolean isMediaRecorderPrepare;

    private Surface mPersistentSurface;

    //========================================================================================================
    // Property : PreviewSize
    //========================================================================================================
    public Property<Size> previewSize;

    //========================================================================================================
    // Property : Flash mode
    //========================================================================================================
    public Property<FlashMode> flashMode;

    //========================================================================================================
    // Property : MTK driver capture rotation
    //========================================================================================================
    public Property<UIRotation> captureRotation;

    //========================================================================================================
    // Property : Camera mode
    //========================================================================================================
    public Property<CameraMode> mode;

    //========================================================================================================
    // Property : Camera type
    //========================================================================================================
    public Property<CameraType> cameraType;

    public Property<Integer> zoomValue;

    // Public events
    public Event<CameraParamsSetupEventArgs> preparingParamsBeforePreviewStartEvent;

    // Prepare the camera parameters before really starting preview.
    private void setupParamsBeforeStartingPreview(Handle handle) {
        LOG.V("CameraThread", "setupParamsBeforeStartingPreview - Start");

        // API2 has its own setup path. The rest of this method runs only for API1, which is why it
        // sits in the else branch.
        if (mCameraAPI == CameraAPI.V2)
            setupParamsBeforeStartingPreviewAPI2(handle);

        else{

        if (mCamController == null)
        {
            LOG.E("CameraThread", "setupParamsBeforeStartingPreview - No camera device");
            return;
        }

        final CameraType camType = this.cameraType.getValue();

        // Capture mode is touched only when the driver lists capture-mode values. ZSL applies only
        // to the Nvidia main camera in photo mode, and every other case gets normal.
        if (mCamController.getStringCameraParameter("capture-mode-values") != null)
        {
            if (DisplayDevice.isNvidiaPlatform() && camType == CameraType.Main && this.mode.isValueEquals(CameraMode.Photo))
                mCamController.setCameraParameter("capture-mode", "zsl");
            else
                mCamController.setCameraParameter("capture-mode", "normal");
        }

        // Fetched again on each call. With no manager, captureMode stays null and every instanceof
        // check below is false.
        mCaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
        CaptureMode captureMode = null;
        if (mCaptureModeManager != null)
            captureMode = mCaptureModeManager.captureMode.getValue();

        // For MTK zsd mode, always disable ZSD for raw photo capture mode.
        if (DisplayDevice.isMTKPlatform())
        {
            // A null or non-raw capture mode turns ZSD on, so only raw photo runs without it.
            if (captureMode instanceof RawPhotoCaptureMode)
            {
                LOG.V("CameraThread", "Switch to non-zsd mode");
                mCamController.setCameraParameter("zsd-mode", "off");
            }
            else
            {
                LOG.V("CameraThread", "Switch to zsd mode");
                mCamController.setCameraParameter("zsd-mode", "on");
            }

            // Default set mtk-cam-mode 1
            mCamController.setCameraParameter("mtk-cam-mode", 1);
        }

        // Switch ZSL mode at AP side
        if (FeatureConfig.IsSwitchZslAtApSide() )
        {
            // Turned on whenever the feature is set, in every camera mode and capture mode.
            mCamController.setCameraParameter("zsl", "on");
        }

		// Panorama Dual-lenses setting
        if (mCamController.getStringCameraParameter("enable-dual-lens") != null)
        {
            // Dual-lens is written only when the driver exposes the parameter and the feature
            // disables it for panorama. Otherwise the existing value is kept.
            if (FeatureConfig.isDualLensDisabledInPanorama())
            {
                // A user capture mode built on panorama is treated the same as panorama itself.
                if ((captureMode instanceof PanoramaCaptureMode) || 
                    (captureMode instanceof UserCaptureMode && ((UserCaptureMode)captureMode).getDefaultCaptureMode() instanceof PanoramaCaptureMode))
                {
                    LOG.V("CameraThread", "Disable dual-lens before starting preview for panorama capture mode");
                    mCamController.setCameraParameter("enable-dual-lens", "false");
                }
                else
                {
                    LOG.V("CameraThread", "Enable dual-lens before starting preview");
                    mCamController.setCameraParameter("enable-dual-lens", "true");
                }
            }
        }

        // Flash mode
        mCamController.setFlashMode(this.flashMode.getValue().value);

        // Camera mode
        final CameraMode camMode = this.mode.getValue();
        // Video mode sets cam-mode 1 with a recording hint. All other modes set cam-mode 0 without
        // the hint.
        if(camMode == CameraMode.Video)
        {
            mCamController.setCameraParameter("cam-mode", 1);
            mCamController.setRecordingHint(true);
            // Video stabilization is only used for the main camera without OIS and
            // for suitable video resolutions, optionally controlled by the user setting.
            if (mCamController.isVideoStabilizationSupported())
            {
                boolean videoStabilization = false;
                final Resolution videoResolution = this.mResolutionManager.videoResolution.getValue();
                // With no video resolution, stabilization is left untouched, so whatever the
                // controller held before stays in effect.
                if (videoResolution != null)
                {
                    // Stabilization is applied only on the main camera, and only when it has no
                    // OIS. The video width must be at least the smaller of the screen width and
                    // the 720p width, and below the 3840x2160 width. Example: with a 1080-wide
                    // screen, widths from 1080 up to but excluding the 4K width qualify.
                    if(camType == CameraType.Main && !mCamController.isOisSupported() && videoResolution.width >= Math.min(ScreenResolution.CURRENT.actualWidth, Resolution.Video_720p.width) && videoResolution.width < Resolution.Video_3840x2160.getWidth())
                        videoStabilization = true;

                    // The user setting is consulted only once the size rules have already allowed
                    // stabilization, so it can turn it off but never on. QVGA, MMS video and
                    // missing settings always force it off.
                    if (videoStabilization && FeatureConfig.canSelectVideoStabilization())
                    {
                        final CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
                        if (settings != null && !videoResolution.equals(Resolution.Video_QVGA) && !videoResolution.isMmsVideo())
                            videoStabilization = settings.isVideoStabilizationEnabled.getValue();
                        else
                            videoStabilization = false;
                    }
                    LOG.V("CameraThread", "videoStabilization : " + videoStabilization);
                    mCamController.setVideoStabilization(videoStabilization);
                }

            }
        }
        else
        {
            mCamController.setCameraParameter("cam-mode", 0);
            mCamController.setRecordingHint(false);
        }

        final Size photoBestPreviewSize = mResolutionManager.photoPreviewSize.getValue();
        final Size videoBestPreviewSize = mResolutionManager.videoPreviewSize.getValue();

        // Modify PreviewSize refer to Photo/Video resolution selection.
        Size previewSize = configPreviewSize(photoBestPreviewSize, this.mode.getValue(), camType, captureMode);

        // Forced preview size for debug mode
        if(DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.getForceSetting_PreviewWidth()>0 && DebugModeParamsManager.getForceSetting_PreviewHeight()>0) {
            // The debug override replaces only the photo preview size. Video mode uses the video
            // preview size, so the override has no effect there.
            previewSize = new Size(DebugModeParamsManager.getForceSetting_PreviewWidth(), DebugModeParamsManager.getForceSetting_PreviewHeight());
        }

        // set video size
        final Resolution videoResolution = this.mResolutionManager.videoResolution.getValue();
        // The video size is staged in every camera mode, not only in video mode.
        if(videoResolution != null)
        {
            final String strVideoSize = videoResolution.width + "x" + videoResolution.height;
            mCamController.setCameraParameter("video-size", strVideoSize);
            LOG.V("CameraThread", "setCameraParameter('video-size','" + strVideoSize + "')");
        }

        // Set preview size
        switch (this.mode.getValue())
        {
            case Photo:
                if(previewSize != null)
                {
                    LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Preview size (photo) is ", previewSize.width, " x ", previewSize.height);
                    mCamController.setPreviewSizeParameter(previewSize.width, previewSize.height);
                    final Resolution photoResolution = this.mResolutionManager.photoResolution.getValue();
                    if(photoResolution != null)
                    {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Photo resolution is ", photoResolution.getWidth(), " x ", photoResolution.getHeight());
                        mCamController.setPictureSizeParameter(photoResolution.getWidth(), photoResolution.getHeight());
                    }
                    else
                    {
                        LOG.E("CameraThread", "setupParamsBeforeStartingPreview() - No photo resolution");
                    }
                }
                else
                {
                    LOG.E("CameraThread", "setupParamsBeforeStartingPreview() - No photo preview size");
                }
                break;
            case Video:

                if(videoBestPreviewSize != null)
                {
                    // On Nvidia, full-HD video always previews at 1280x720, instead of the best
                    // video preview size.
                    if(this.mResolutionManager.videoResolution.getValue().isFullHDVideo() && DisplayDevice.isNvidiaPlatform())
                    {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Preview size (video) is ", 1280, " x ", 720);
                        mCamController.setPreviewSizeParameter(1280, 720);
                    }
                    else
                    {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Preview size (video) is ", videoBestPreviewSize.width, " x ", videoBestPreviewSize.height);
                        mCamController.setPreviewSizeParameter(videoBestPreviewSize.width, videoBestPreviewSize.height);
                    }

                    final Resolution videoResolutionForVS=this.mResolutionManager.videoResolution.getValue();
                    LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Videosnapshot, video size: ", videoResolutionForVS);

                    // When sync is enabled, the snapshot picture size equals the video size
                    // exactly.
                    if (FeatureConfig.isVideoSnapShotSizeSyncWithVideo())
                    {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Videosnapshot, photo size: ", videoResolutionForVS.width, " x ", videoResolutionForVS.height);
                        mCamController.setPictureSizeParameter(videoResolutionForVS.width, videoResolutionForVS.height);
                    }
                    else {
                        // Pick the widest supported picture size with the video's aspect ratio
                        AspectRatio vdoRatio = AspectRatio.getAspectRatio(videoResolutionForVS.getWidth(), videoResolutionForVS.getHeight());

                        // The candidate starts at the video size, so a supported size replaces it
                        // only when it has the same aspect ratio and is strictly wider. If nothing
                        // qualifies, the video size itself is used, even when the driver does not
                        // list it. Example: for a 1920x1080 video with supported 4160x2340 and
                        // 4160x3120, only 4160x2340 matches 16:9, so it is chosen.
                        AspectRatio ratio = AspectRatio.Unknown;
                        Size candPhotoSize = new Size(videoResolutionForVS.getWidth(), videoResolutionForVS.getHeight());
                        List<Size> supportPictureSizeList = mCamController.getSupportedPictureSizes();
                        for (int i = 0; i < supportPictureSizeList.size(); i++) {
                            ratio = AspectRatio.getAspectRatio(supportPictureSizeList.get(i).width, supportPictureSizeList.get(i).height);
                            if (ratio.equals(vdoRatio)) {
                                if (supportPictureSizeList.get(i).width > candPhotoSize.width) {
                                    candPhotoSize.width = supportPictureSizeList.get(i).width;
                                    candPhotoSize.height = supportPictureSizeList.get(i).height;
                                }
                            }
                        }
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreview() - Videosnapshot, expected photo size: ", candPhotoSize.width, " x ", candPhotoSize.height);
                        mCamController.setPictureSizeParameter(candPhotoSize.width, candPhotoSize.height);
                    }
                }
                else
                {
                    LOG.E("CameraThread", "setupParamsBeforeStartingPreview() - No video preview size");
                }
                break;
            default:
                LOG.E("CameraThread", "setupParamsBeforeStartingPreview() - Unknown camera mode : " + String.valueOf(this.mode.getValue()));
                break;
        }

        // Set zoom. Always use minimum zoom value for non-main cameras
        CameraController.SettingInfo takingPictureZoomInfo = mCamController.getSettingsInfo("taking-picture-zoom");
        // Non-main cameras are pinned to the minimum taking-picture zoom, unless all cameras share
        // the same features.
        if (!camType.isMainCamera() && !FeatureConfig.supportSameFeaturesForAllCameras())
            mCamController.setZoom(takingPictureZoomInfo.getMin());
        else
            mCamController.setZoom(this.zoomValue.getValue().intValue());

        if (DisplayDevice.isMTKPlatform())
        {
            setCaptureRotationToMTKDriver(this.captureRotation.getValue());
        }

        // Set the preview fps range.
        if (FeatureConfig.canChangeFrameRate() && isMMSRecording())
            mCamController.setPreviewFpsRange(false, 15000, 15000); // 15fps
        else
            mCamController.setPreviewFpsRange(false, 1, 200000);

        // Raise the event to let components modify camera parameters.
        this.preparingParamsBeforePreviewStartEvent.raise(this, new CameraParamsSetupEventArgs(handle, mCamController));

        // Get and save the actually preview size
        Camera.Size operatingPreviewSize = mCamController.getPreviewSizeParameter();
        Size actualPreviewSize = new Size(operatingPreviewSize.width, operatingPreviewSize.height);
        this.previewSize.setValue(mPropertyOwnerKey, actualPreviewSize);

        if(DisplayDevice.isMTKPlatform()) {
            // The PIP video-mode is set after the event, so it overrides any value handlers staged
            // for it.
            IDualCameraController mDualCamaraController = this.mComponentManager.getComponent(IDualCameraController.class);
            if(mDualCamaraController != null && mDualCamaraController.isDualCameraEnabled.getValue()) {
                LOG.V("setupParamsBeforeStartingPreview", "Set video-mode to 3 for MTK PIP mode");
                mCamController.setCameraParameter("video-mode", "3");  // For MTK, 3 means PIP.
            }
        }

        // Set the parameters
        LOG.V("CameraThread", "setupParamsBeforeStartingPreview - Set parameters");
        // This comes last, so every value above is included: defaults, handler changes and the PIP
        // mode.
        mCamController.doSetCameraParameters();

        LOG.V("CameraThread", "setupParamsBeforeStartingPreview - End");
        }// end of else
    }


    // Prepare the camera parameters before really starting preview for camera API2
    private void setupParamsBeforeStartingPreviewAPI2(Handle handle) {
        // Compared with API1, this path skips capture-mode, ZSD, dual-lens, cam-mode and
        // stabilization setup. It also takes the published preview size from the computed values
        // instead of the controller.
        LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2 - Start");

        if (mCamController == null)
        {
            LOG.E("CameraThread", "setupParamsBeforeStartingPreviewAPI2 - No camera device");
            return;
        }

        final CameraType camType = this.cameraType.getValue();

        mCaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
        CaptureMode captureMode = null;
        if (mCaptureModeManager != null)
            captureMode = mCaptureModeManager.captureMode.getValue();

        // Flash mode
        mCamController.setFlashMode(this.flashMode.getValue().value);

        final Size photoBestPreviewSize = mResolutionManager.photoPreviewSize.getValue();

        // Modify PreviewSize refer to Photo/Video resolution selection.
        Size previewSize = configPreviewSize(photoBestPreviewSize, this.mode.getValue(), camType, captureMode);

        // Forced preview size for debug mode
        if(DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.getForceSetting_PreviewWidth()>0 && DebugModeParamsManager.getForceSetting_PreviewHeight()>0) {
            previewSize = new Size(DebugModeParamsManager.getForceSetting_PreviewWidth(), DebugModeParamsManager.getForceSetting_PreviewHeight());
        }
        // Read after the debug override, so forced debug sizes never reach video or slow-motion
        // preview.
        final Size videoBestPreviewSize = mResolutionManager.videoPreviewSize.getValue();

        // Set preview size
        switch (this.mode.getValue())
        {
            case Photo:
                if(previewSize != null)
                {
                    LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Preview size (photo) is ", previewSize.width, " x ", previewSize.height);
                    mCamController.setPreviewSizeParameter(previewSize.width, previewSize.height);
                    final Resolution photoResolution = this.mResolutionManager.photoResolution.getValue();
                    if(photoResolution != null)
                    {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Photo resolution is ", photoResolution.getWidth(), " x ", photoResolution.getHeight());
                        mCamController.setPictureSizeParameter(photoResolution.getWidth(), photoResolution.getHeight());
                    }
                    else
                    {
                        LOG.E("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - No photo resolution");
                    }
                }
                else
                {
                    LOG.E("CameraThread", "setupParamsBeforeStartingPreview() - No photo preview size");
                }
                break;
            case Video:
                if(FeatureConfig.enableVideoAPI2()) {
                    if (videoBestPreviewSize != null) {
                        LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Preview size (video) is ", videoBestPreviewSize.width, " x ", videoBestPreviewSize.height);
                        mCamController.setPreviewSizeParameter(videoBestPreviewSize.width, videoBestPreviewSize.height);
                        // Cleared on every API2 video setup, so a media recorder is created again
                        // at the end of this method.
                        isMediaRecorderPrepare = false;
                        final Resolution vdoResolution = this.mResolutionManager.videoResolution.getValue();
                        mCamController.setVideoSizeParameter(vdoResolution.width, vdoResolution.height);

                        if (FeatureConfig.isVideoSnapShotSizeSyncWithVideo()) {
                            LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Videosnapshot, photo size: ", vdoResolution.width, " x ", vdoResolution.height);
                            mCamController.setPictureSizeParameter(vdoResolution.width, vdoResolution.height);// photo and video have same size when open camera
                        } else {
                            // Pick the widest supported picture size with the video's aspect ratio
                            AspectRatio vdoRatio = AspectRatio.getAspectRatio(vdoResolution.getWidth(), vdoResolution.getHeight());

                            // Same selection as the API1 path: the starting candidate is the video
                            // size, and only a strictly wider supported size with the same aspect
                            // ratio replaces it.
                            AspectRatio ratio = AspectRatio.Unknown;
                            Size candPhotoSize = new Size(vdoResolution.getWidth(), vdoResolution.getHeight());
                            List<Size> supportPictureSizeList = mCamController.getSupportedPictureSizes();
                            for (int i = 0; i < supportPictureSizeList.size(); i++) {
                                ratio = AspectRatio.getAspectRatio(supportPictureSizeList.get(i).width, supportPictureSizeList.get(i).height);
                                if (ratio.equals(vdoRatio)) {
                                    if (supportPictureSizeList.get(i).width > candPhotoSize.width) {
                                        candPhotoSize.width = supportPictureSizeList.get(i).width;
                                        candPhotoSize.height = supportPictureSizeList.get(i).height;
                                    }
                                }
                            }
                            LOG.V("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Videosnapshot, expected photo size: ", candPhotoSize.width, " x ", candPhotoSize.height);
                            mCamController.setPictureSizeParameter(candPhotoSize.width, candPhotoSize.height);
                        }

                        //Set Scene to Video 1080p@60fps
                        if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video) && mCamController.isVideoAPI21080p60fpsSupported(camType)){
                            if(vdoResolution.isFullHDVideo() && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                                // 1080p 60FPS
                                mCamController.setCamera2Parameter("scene", Scene.Video1080p60Fps,true);
                        }
                    } else {
                        LOG.E("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - No video preview size");
                    }
                } else{
                    // Without API2 video support, no preview, video or picture size is set in
                    // video mode.
                    LOG.W("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - enableCameraAPI2ForAllMode false. mode: " + String.valueOf(this.mode.getValue()));
                }
                break;
            default:
                LOG.E("CameraThread", "setupParamsBeforeStartingPreviewAPI2() - Unknown camera mode : " + String.valueOf(this.mode.getValue()));
                break;
        }

        // Set zoom. Always use minimum zoom value for non-main cameras
        CameraController.SettingInfo takingPictureZoomInfo = mCamController.getSettingsInfo("taking-picture-zoom");
        // Same zoom rule as API1: non-main cameras get the minimum zoom unless all cameras share
        // the same features.
        if (!camType.isMainCamera() && !FeatureConfig.supportSameFeaturesForAllCameras())
            mCamController.setZoom(takingPictureZoomInfo.getMin());
        else
            mCamController.setZoom(this.zoomValue.getValue().intValue());

        if (DisplayDevice.isMTKPlatform())
        {
            setCaptureRotationToMTKDriver(this.captureRotation.getValue());
        }

        // Set the preview fps range.
        if (FeatureConfig.canChangeFrameRate() && isMMSRecording())
            mCamController.setPreviewFpsRange(false, 15000, 15000); // 15fps
        else
            mCamController.setPreviewFpsRange(false, 1, 200000);

        // Raise the event to let components modify camera parameters.
        this.preparingParamsBeforePreviewStartEvent.raise(this, new CameraParamsSetupEventArgs(handle, mCamController));

        // Save the preview size

        if(captureMode instanceof SlowmotionVideoCaptureMode)
        {
            // Slow motion always publishes the video preview size, whatever the camera mode.
            Size actualPreviewSize = videoBestPreviewSize;
            this.previewSize.setValue(mPropertyOwnerKey, actualPreviewSize);
        }
        else
        {
            // Set preview size
            switch (this.mode.getValue())
            {
                // Unlike API1, the computed size is published without reading it back. It may be
                // the debug override, and it is null when no photo preview size exists.
                case Photo:
                    // A local declared here is in scope for the whole switch, so the Video case
                    // assigns it without declaring it.
                    Size actualPreviewSize = previewSize;
                    this.previewSize.setValue(mPropertyOwnerKey, actualPreviewSize);
                    break;
                case Video:
                    if(FeatureConfig.enableVideoAPI2())
                    {
                        actualPreviewSize = videoBestPreviewSize;
                        this.previewSize.setValue(mPropertyOwnerKey, actualPreviewSize);
                    }
                    break;
            }
        }

        // The recorder is created only for API2 video in a video session and video mode, and only
        // when not already prepared. The flag is cleared only in the Video branch above, so in
        // other cases its earlier state decides.
        if (FeatureConfig.enableVideoAPI2() && mCaptureSessionType == CaptureSessionType.CaptureSession_Video && mode.getValue()== CameraMode.Video && !isMediaRecorderPrepare)
        {
            boolean isLowLight = false;
            boolean isCreateTempFile = true;
            boolean isCreateTempFormat = true;

            createMediaRecorder(isLowLight, isCreateTempFile, isCreateTempFormat);
            // The persistent surface is handed over only after the recorder has been created.
            mCamController.setMediaRecorderSurface(mPersistentSurface);
        }

        LOG.V("CameraThread", "setupParamsBeforeStartingPreview - End");
    }

    //========================================================================================================
    /***
     * Start the preview.
     * @return Preview callback 
     */
    public Handle startPreview()
    {
        // A null camera type is passed through to the internal start.
        return startPreview(null);
    }

    /***
     * Start the preview of specific camera type.
     * @param cameraType The camera type should be opened
     * @return Preview callback 
     */
    public Handle startPreview(final CameraType cameraType)
    {
        // The handle is returned at once. When called from another thread, preview starts later on
        // the camera thread, so the caller cannot assume it has started.
        final SessionHandle handle = new SessionHandle("StartPreview");
        LOG.V("CameraThread", "startPreview() - Create handle : ", handle);
        // On the camera thread itself preview starts synchronously, and its result is discarded
        // here.
        if (Thread.currentThread() != this)
        {
            LOG.V("CameraThread", "startPreview() - Start preview from another thread");
            MessageHandler.sendObtainMessage(mCameraHandler, 10001, 0, 0, new Object[]{ handle, cameraType });
        }
        else
        {
            startPreviewInternal(handle, cameraType);
        }
        return handle;
    }

    /***
     * Start preview internal
     * @param handle The callback
     * @param cameraType The camera type should be opened
     * @return Start preview result
     */
    private CameraPreviewStartResult startPreviewInternal(final Handle handle, final CameraType cameraType)
    {
        return startPreviewInternal(handle, cameraType, false);
    }

}
