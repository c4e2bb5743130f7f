/*
 * Answers the camera app's feature questions, each a static query that returns whether a capture
 * mode or behavior is on, or a tuning number or string. Values come from five places: a
 * customization bundle parsed once at class load, per-category customization readers, the
 * FeatureTable keyed by constants, CameraConfigFileReader, and platform services (sensors, window
 * size, legacy Camera info, camera2 characteristics). Most queries keep their answer in a nullable
 * wrapper field, treat null as "not yet computed", and fill it on first call.
 * cleanSensorRelatedProperty sets a subset of those fields back to null so they are worked out
 * again on the next call. Several answers are built from others, such as the reprocessing check
 * feeding supportSameFeaturesForAllCameras, isFrontCameraVideoSceneEnabled and enableVideoAPI2.
 */
package com.htc.camera2;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.htc.camera2.config.FeatureTable;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.io.File;

/**
 * Only static members, so callers use the class name and never create an instance.
 */
public final class FeatureConfig
{

    /**
     * Log tag passed to every LOG call in this class.
     */
    private static String TAG = "FeatureConfig";
    /**
     * For every nullable wrapper field below, null means the getter has not run yet; the first
     * call stores the answer, and later calls return it without reading the source again.
     */
    private static Boolean mIsSimpleCamera = null;
    private static Boolean mCanEnableSplitCapture = null;
    private static Boolean mIsPhotoBoothSupported = null;
    private static Boolean mIsSlowmotionVideoSupported = null;
    private static Boolean mIsHyperlapseVideoSupported = null;
    private static Boolean mCanEnableVoiceCapture = null;
    private static Boolean mCanEnableAutoCapture = null;
    private static Boolean mCanEnableHumanJoint = null;
    private static Boolean mCanEnableZoe = null;

    /**
     * Primitive fields set by initialFromSIEBoundle while the class loads, so their getters only
     * return a value already read.
     */
    private static boolean mIsDefaultFrontVideoResolution720p;
    private static boolean mIsDefaultMaxMainVideoResolution;
    private static boolean mIsMuteFocusSound;
    private static boolean mIsMMSChangeFrameRate;
    private static int mAudioStreamMaxVolPercent;
    private static int mMMSRecordingLimit;
    private static int mMMSVideoBitRate;
    private static int mMMSVideoFrameRate;
    private static String mMMSVideoEncoder;
    private static boolean mIsMMSneedAMRNB;
    private static boolean mIsShowFlashLightHint;
    private static boolean mIsForceShutterSound;
    private static boolean mIsEnableGeoTagDefault;
    /**
     * Kept apart from mIsForceShutterSound because it comes from the "Android_Multimedia"
     * customization reader, not from the bundle, and is read lazily inside forceSutterSound.
     */
    private static Boolean mIsForceShutterSoundFromACC = null;

    private static Boolean misSurroundSoundSupported = null;

    /**
     * Holds the burst count read by getBurstContinueousShotCount; it is filled lazily and is never
     * reset in this class.
     */
    private static Integer mShotCount = null;
    private static Boolean mHasSystemBar = null;
    private static Boolean mSupportPanoramaPlus = null;
    private static Boolean mSupportManualCapture = null;
    private static Boolean mSupportSameFeaturesForAllCams = null;

    private static Boolean mIsNonZSLSensor = null;

    private static Boolean mCanShowDualpanel = null;

    /**
     * Holds the clamped cutoff from getGyroCutoff, which is either a positive parsed value or the
     * 2.5 fallback.
     */
    private static Float mGyroCutoff = null;
    private static Boolean mIsPanoramaSupported = null;
    private static Boolean mSupportZoeInVideoCapture = null;
    private static Boolean mIsDefaultLockFocusInVideo = null;

    private static Boolean mSupportContinuousBurstShot = null;
    private static Boolean mSupportChinaSenseFeature = null;
    private static Boolean mSupportChinaSenseFeatureTypeB = null;
    private static Boolean mSupportChinaSenseFeatureTypeB_new = null;
    private static Boolean mSupportDuoCameraSwitchButton = null;

    private static Float mSelfieSkinLevel = null;
    private static Float mPhotoBoothSkinLevel = null;

    private static Boolean mIsCMCC = null;
    private static Boolean mIsSprint = null;
    private static Boolean mIsVerizon = null;
    private static Boolean mIsKDDI = null;
    private static Boolean mIsDialogForDisableFlashLightWhenWifiHotspotOn = null;
    private static Boolean mIsSupportMMSVideoQVGA = null;
    private static Boolean mIsUseSense5PlusCaptureSound = null;
    private static Boolean mIsSprintForbiddenCameraMsg = null;
    private static Boolean mIsVerizonFocusLockToast = null;
    private static Boolean mEnableZoomingDuringVideoRecording = null;
    private static Boolean mIsShowGrayOutUIForHDRCapturing = null;
    private static Boolean mIsSimCardStateMonitorNeed = null;
    private static Boolean mIsSimpleZoe = null;
    private static Boolean mIsPanoramaPlusSceneNeeded = null;
    private static Boolean mIsSemiPersistentEnabled = null;
    private static Boolean mIsDefaultLiveMakeUpOn = null;
    private static Boolean mIsInstantLaunchPreLaunchEnabled = null;
    private static Boolean mIsEnabledCameraAPI2ForProMode = null;
    private static Boolean mIsEnableReprocessableCaptureSession_Main = null;
    private static Boolean mIsEnableReprocessableCaptureSession_Front = null;
    private static Boolean mIsEnableReprocessableCaptureSessionIfSupported = null;
    private static Boolean mIsUseAnalogSensitivityRange = null;
    private static Boolean mCanAdjustExposureAfterLock = null;
    private static Boolean mUse720PasFrontCamPreview = null;

    private static Boolean mEnableCameraAPI2ForAllMode = null;

    private static Boolean mEnable1080pVideoStabilization = null;

    /**
     * Lazily read threshold for burst capture; its default of 440 is passed through as it stands,
     * without any unit conversion here.
     */
    private static Integer mBatteryTemperatureThresholdForBurst = null;

    private static Boolean mEnableNewSlowmotion = null;

    private static Boolean mIsSwitchZslAtApSide = null;

    private static Boolean mDisableTouchAutoExposure = null;
    private static Boolean mIsTouchAutoExposureSupported = null;
    private static Boolean mTouchAutoExposureDefaultBehavior = null;

    private static Boolean mIsSelfiePanoramaSupported = null;

    private static Integer mSelfiePanoramaWideFishEyeLevel = null;
    private static Integer mSelfiePanoramaWidestFishEyeLevel = null;
    private static Integer mSelfiePanoramaWideOverlapLevel = null;
    private static Integer mSelfiePanoramaWidestOverlapLevel = null;
    private static Boolean mSupportWidestSelfiePanorama = null;

    private static Boolean mIsUFocusSupported = null;
    private static Boolean mIsUFocusCaptreModeSupported = null;
    private static Boolean mIsControlAutoBackLightDelay = null;

    private static Boolean mIsFrontCameraMFNRSupported = null;

    private static Boolean mIsAdditionalThirdMenuSupported = null;
    private static Boolean mIsVideoSnapShotSizeSyncWithVideo = null;
    private static Boolean mIsUseIsoBoostForProMode = null;
    private static Boolean mSlowmotionPreviewIs30FPS = null;
    private static Boolean mIsSlowmotionDefaultResolutionSize1080p = null;
    private static Boolean mIsEnableVideoAPI2 = null;

    private static Integer mScreenSaveDelayTime = null;

    private static Boolean mIsControlYuvDenoiseOnApp = null;
    private static Boolean mLocalGuideSupported = null;

    private static Integer mCpuActiveCoresSetting = null;
    private static Integer mCpuActiveMaskSetting = null;

    private static Boolean mIsDualLensDisabledInPanorama = null;
    private static Boolean mIsDualLensParamNeeded = null;

    private static Boolean mAllowChangeAutoHdrToNone = null;

    private static Integer mAutoHdrQueueSize_Main = null;
    private static Integer mAutoHdrQueueSize_Front = null;
    private static Integer mPhotoSolidAdditionInputNum = null;

    private static Boolean mCheckSdCardCapabilityAsync = null;
    private static Boolean mSupportHdrMakeUpEnabledSimultaneously = null;
    private static Boolean mIsSupportedDualCam_ArcSoft = null;
    private static Boolean mIsRetinaFlashlightTorchModePreferred = null;

    /**
     * Answer type of getDriverCallbackTimeoutHandlingPolicy; in this class that getter returns
     * only ThrowException.
     */
    public enum DriverCallbackTimeoutHandlingPolicy
    {
        Ignore,
        RecoverSilently,
        ThrowException,
    }

    /**
     * The bundle fields are parsed before anything else, so the bundle-backed getters never see
     * unset values once the class is loaded.
     */
    static
    {

        initialFromSIEBoundle();
        // Set after the bundle parse and assigned nowhere else in this class, so isSimpleCamera
        // returns true on every call.
        mIsSimpleCamera = true;
    }

    /**
     * Reads the customization bundle into the primitive fields and logs each one. Booleans go
     * through Boolean.parseBoolean, which is true only for "true" in any case; so an entry such as
     * "yes" reads as false.
     */
    protected static void initialFromSIEBoundle()
    {

        // The false argument asks for the normal bundle first; the call with true is only a
        // fallback when that bundle cannot be read.
        Bundle BundleSIE = CameraApplication.current().getSIEBundle(false);
        try
        {
            // A probe read whose result is thrown away. If the first bundle fails here, including
            // a NullPointerException when it is null, the Throwable is caught and the bundle from
            // getSIEBundle(true) is used for all reads below.
            BundleSIE.getString("change_zoom_by_volume_keys", "false");
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "Parse custimization from Bundle failed", ex);
            BundleSIE = CameraApplication.current().getSIEBundle(true);
        }

        // Every later read uses whichever bundle passed or replaced the probe; a key missing from
        // the bundle yields the given default string.
        mIsDefaultFrontVideoResolution720p = Boolean.parseBoolean(BundleSIE.getString("is_default_front_video_resolution_720p",
                "false"));
        LOG.V(TAG, "mIsDefaultFrontVideoResolution720p:" + mIsDefaultFrontVideoResolution720p);

        mIsDefaultMaxMainVideoResolution = Boolean.parseBoolean(BundleSIE.getString("is_default_max_main_video_resolution",
                "false"));
        LOG.V(TAG, "mIsDefaultMaxMainVideoResolution:" + mIsDefaultMaxMainVideoResolution);

        // Integer.parseInt is not inside the try, so a non-numeric entry throws
        // NumberFormatException out of the static initializer. The default "-1" is returned as it
        // stands by getMMSDuration.
        mMMSRecordingLimit = Integer.parseInt(BundleSIE.getString("mms_recording_limit", "-1"));
        LOG.V(TAG, "mMMSRecordingLimit:" + mMMSRecordingLimit);

        // Bit rate default of 80000 applies only when the bundle has no mms_video_bitrate entry.
        mMMSVideoBitRate = Integer.parseInt(BundleSIE.getString("mms_video_bitrate", "80000"));
        LOG.V(TAG, "mMMSVideoBitRate:" + mMMSVideoBitRate);

        mMMSVideoFrameRate = Integer.parseInt(BundleSIE.getString("mms_video_framerate", "30"));
        LOG.V(TAG, "mMMSVideoFrameRate:" + mMMSVideoFrameRate);

        // Kept as the raw string with "H263" as default; getMMSVideoEncoder hands it back
        // unchanged.
        mMMSVideoEncoder = BundleSIE.getString("mms_video_encoder", "H263");
        LOG.V(TAG, "mMMSVideoEncoder:" + mMMSVideoEncoder);

        mIsMuteFocusSound = Boolean.parseBoolean(BundleSIE.getString("is_mute_focus_sound",
                "false"));
        LOG.V(TAG, "mIsMuteFocusSound:" + mIsMuteFocusSound);

        mIsMMSChangeFrameRate = Boolean.parseBoolean(BundleSIE.getString("mms_preview_change_framerate", "false"));
        LOG.V(TAG, "mIsMMSChangeFrameRate:" + mIsMMSChangeFrameRate);

        mIsMMSneedAMRNB = Boolean.parseBoolean(BundleSIE.getString("mms_need_apply_amrnb", "false"));
        LOG.V(TAG, "mIsMMSneedAMRNB:" + mIsMMSneedAMRNB);

        // Stored as a whole number; with the default "100" the field holds 100, and no range check
        // is applied here.
        mAudioStreamMaxVolPercent = Integer.parseInt(BundleSIE.getString("audio_stream_max_volume_percent", "100"));
        LOG.V(TAG, "mAudioStreamMaxVolPercent:" + mAudioStreamMaxVolPercent);

        mIsForceShutterSound = Boolean.parseBoolean(BundleSIE.getString("is_force_shutter_sound", "false"));
        LOG.V(TAG, "mIsForceShutterSound:" + mIsForceShutterSound);

        // The default here is "true", unlike most entries above, so geo tagging is on by default
        // unless the bundle says otherwise.
        mIsEnableGeoTagDefault = Boolean.parseBoolean(BundleSIE.getString("enable_geo_tag_default", "true"));
        LOG.V(TAG, "mIsEnableGeoTagDefault:" + mIsEnableGeoTagDefault);

        // Also defaults to "true", so the flashlight hint shows unless the bundle turns it off.
        mIsShowFlashLightHint = Boolean.parseBoolean(BundleSIE.getString("is_show_flashlight_hint", "true"));
        LOG.V(TAG, "mIsShowFlashLightHint:" + mIsShowFlashLightHint);
    }

    public static boolean canChangeFrameRate()
    {

       // Returns the bundle value from class load, not a live read.
       return mIsMMSChangeFrameRate;
    }
    public static boolean canEnableZoe()
    {

        // The feature table is consulted once; the answer is also reused by
        // isSupportZoeInVideoCapture.
        if(mCanEnableZoe == null)
            mCanEnableZoe = FeatureTable.current().getBoolean( FeatureTable.ENABE_ZOE, false);
        return mCanEnableZoe;
    }
    // Whether HTC Camera APK run as the Simple-Camera
    public static boolean isSimpleCamera()
    {

        return mIsSimpleCamera;
    }

    public static boolean allowSystemRotate()
    {
        return false;
    }

    /**
     * Reads the "Camera" customization category; true is used when the key is absent.
     */
    public static boolean canEnableVoiceCapture()
    {
        if (mCanEnableVoiceCapture == null)
        {
            mCanEnableVoiceCapture = DisplayDevice.getCustomizationReader("Camera")
            		.readBoolean("grant_voice_capture_enabled", true);
            // Logged only on the first call, when the field is filled.
            LOG.W(TAG, "canEnableVoiceCapture() - mCanEnableVoiceCapture:" + mCanEnableVoiceCapture);
        }

        return mCanEnableVoiceCapture;
    }

    public static boolean canEnableAutoCapture()
    {
        if (mCanEnableAutoCapture == null)
        {
            // Same pattern as voice capture, under the key grant_auto_selfi_enabled with a default
            // of true.
            mCanEnableAutoCapture = DisplayDevice.getCustomizationReader("Camera")
            		.readBoolean("grant_auto_selfi_enabled", true);
            LOG.W(TAG, "canEnableAutoCapture() - mCanEnableAutoCapture:" + mCanEnableAutoCapture);
        }
        return mCanEnableAutoCapture;
    }

    public static boolean canEnableHumanJoint()
    {
        if (mCanEnableHumanJoint == null)
        {
            // FeatureTable default is false, so human joint stays off unless the table enables it.
            mCanEnableHumanJoint = FeatureTable.current().getBoolean(FeatureTable.CAN_ENABLE_HUMAN_JOINT, false);
            LOG.W(TAG, "canEnableHumanJoint() - " + mCanEnableHumanJoint);
        }
        return mCanEnableHumanJoint;
    }

    public static boolean canSelectRecordWithAudio()
    {

        return false;
    }

    public static boolean canSelectStereoAudioRecording()
    {

        return false;
    }

    /**
     * Whether to support video stabilization
     */
    public static boolean canSelectVideoStabilization()
    {

    	// Not cached here; every call asks CameraConfigFileReader again.
    	return CameraConfigFileReader.getVideoDISOptionSupportedType();
    }

    /**
     * Whether to support HTC's skin beauty functionality
     */
    public static boolean canHTCSkinBeautifer()
    {

        return true;
    }

    /**
     * @return Whether to display options to turn on/off the shutter sound
     */
    public static boolean forceSutterSound()
    {
        // Starts true so that, on the path without a bundle, a main camera that cannot disable
        // shutter sound leaves the answer true.
        boolean isFrontCameraSupport = true;

        if ( mIsForceShutterSoundFromACC == null ) {
            // Only this flag is cached; the rest of the decision is worked out again on every
            // call, so SIM changes are seen.
            mIsForceShutterSoundFromACC = DisplayDevice.getCustomizationReader("Android_Multimedia")
                    .readBoolean("support_camera_enforce_shuttersound", false);
            LOG.V(TAG, "mIsForceShutterSoundFromACC:" + mIsForceShutterSoundFromACC);
        }

        if (mIsForceShutterSoundFromACC) {
            isFrontCameraSupport = true;
        } else {
            if (CameraApplication.current().hasSIE()) {
                if (mIsForceShutterSound) {
                    isFrontCameraSupport = true;
                } else {
                    // When SIM monitoring is off and the bundle does not force it, the sound is
                    // not forced.
                    if (isSimCardStateMonitorNeeded()) {
                        String simOperator = CameraApplication.current().getProperty(
                                CameraApplication.PROPERTY_SIM_OPERATOR);
                        // Exact string match; any other operator code, including an empty one,
                        // gives false.
                        isFrontCameraSupport = simOperator.equals("46605");
                    } else {
                        isFrontCameraSupport = false;
                    }
                }
            } else {

                // Uses the legacy android.hardware.Camera API and reads only the main camera's
                // info.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraType.Main.id, info);

                // If canDisableShutterSound is false this branch is skipped and the result stays
                // true.
                if (info.canDisableShutterSound) {
                    if (isSimCardStateMonitorNeeded()) {
                        CameraApplication application = CameraApplication.current();
                        // A null application or a different SIM operator both give false; only the
                        // exact match keeps sound forced.
                        if (null == application || !application.getProperty(CameraApplication.PROPERTY_SIM_OPERATOR).equals("46605")) {
                            isFrontCameraSupport = false;
                        } else {
                            isFrontCameraSupport = true;
                        }
                    } else {
                        isFrontCameraSupport = false;
                    }
                }
            }
        }

        return (isFrontCameraSupport);
    }

    /**
     * @return Whether geo tagging is enabled by default
     */
    public static boolean enableGeoTagByDefault()
    {

        // Bundle value read at class load with default true.
        return mIsEnableGeoTagDefault;
    }

    public static DriverCallbackTimeoutHandlingPolicy getDriverCallbackTimeoutHandlingPolicy()
    {

        // Fixed policy: callers asking how to react to a driver callback timeout get
        // ThrowException.
        return DriverCallbackTimeoutHandlingPolicy.ThrowException;
    }


    public static int getMMSDuration()
    {
    	// Returns -1 when the bundle had no mms_recording_limit entry; callers must handle that
    	// value.
    	return mMMSRecordingLimit;
    }
    public static String getMMSVideoEncoder()
    {
    	return mMMSVideoEncoder;
    }

    public static int getMMSVideoBitRate()
    {
    	return mMMSVideoBitRate;
    }
    public static int getMMSVideoFrameRate()
    {
    	return mMMSVideoFrameRate;
    }

    public static boolean isShowFlashLightHint()
    {

        return mIsShowFlashLightHint;
    }


    public static boolean isDefaultMaxMainVideoResolution()
    {
        return mIsDefaultMaxMainVideoResolution;
    }

    public static boolean isFrontCameraFaceBeautifierSupported()
    {

        return false;
    }

    public static boolean isFrontCamMainCamReviewDurationSync()
    {
        // default not sync, return false
        return false;
    }

    public static boolean isFrontCameraSceneEnabled()
    {

        return true;
    }

    public static boolean isFrontCameraVideoSceneEnabled()
    {

        // Front video scenes follow supportSameFeaturesForAllCameras, which can be true just
        // because front reprocessing is available.
        return supportSameFeaturesForAllCameras();
    }

    /**
     * Split capture needs a device that is not small-RAM and has both main and front cameras. Both
     * the feature table grant and the "Camera" customization must then allow it.
     */
    public static final boolean isSplitCaptureModeSupported() {
        if (mCanEnableSplitCapture == null) {
            if ((!DisplayDevice.isSmallRamDevice()
                    && CameraType.Main.isSupported && CameraType.Front.isSupported))
            {
                // The table grant is checked first; the customization reader is only read when the
                // grant is true, so a false grant alone disables the feature.
                boolean grant = FeatureTable.current().getBoolean(FeatureTable.CAN_ENABLE_SPLIT_CAPTURE, true);
                if (!grant) {
                    mCanEnableSplitCapture = false;
                } else {
                    mCanEnableSplitCapture = DisplayDevice.getCustomizationReader("Camera")
                            .readBoolean("grant_split_capture_enabled", true);
                }
            } else {
                // Small-RAM devices or a missing camera disable split capture without reading any
                // source.
                mCanEnableSplitCapture = false;
            }
        }
        return mCanEnableSplitCapture;
    }

    /**
     * Same two-stage gate as split capture, but only the front camera is required. Example: front
     * camera present, RAM not small, table true, customization false gives false.
     */
    public static boolean isPhotoBoothSupported()
    {
        if (mIsPhotoBoothSupported == null)
        {
            if ((!DisplayDevice.isSmallRamDevice() && CameraType.Front.isSupported))
            {
                boolean grant = FeatureTable.current().getBoolean(FeatureTable.CAN_ENABLE_PHOTO_BOOTH, true);
                if (!grant) {
                    mIsPhotoBoothSupported = false;
                } else {
                    mIsPhotoBoothSupported = DisplayDevice.getCustomizationReader("Camera").readBoolean("grant_photobooth_enabled", true);
                }
            }
            else
            {
                mIsPhotoBoothSupported = false;
            }
            // Logs once per computation; after cleanSensorRelatedProperty resets the field, it
            // logs again.
            LOG.W(TAG, "mIsPhotoBoothSupported:" + mIsPhotoBoothSupported);
        }
        return mIsPhotoBoothSupported;
    }

    private static Boolean mIsRawPhotoSupported = null;
    /**
     * Raw photo needs a main camera and a device that is not small-RAM. The config file decides
     * when it has a raw entry; otherwise the feature table decides with default false.
     */
    public static boolean isRawPhotoSupported()
    {
        if (null == mIsRawPhotoSupported)
        {
            if ((CameraType.Main.isSupported) && !DisplayDevice.isSmallRamDevice()){
                // A config-file entry takes priority, even when it says false and the table says
                // true.
                if(CameraConfigFileReader.isMainCamRawConfigPresented())
                    mIsRawPhotoSupported = CameraConfigFileReader.getMainCamRawSupported();
                else
                    mIsRawPhotoSupported = FeatureTable.current().getBoolean(FeatureTable.CAN_ENABLE_RAW_PHOTO, false);
                LOG.W(TAG, "mIsRawPhotoSupported:" + mIsRawPhotoSupported);
            }
            else {
                mIsRawPhotoSupported = false;
            }
        }
        return mIsRawPhotoSupported;
    }

    /**
     * Not cached: both values are fetched and logged on every call. Any camera type that is not
     * the main camera, not only the front one, gets the front camera's answer.
     */
    public static boolean IsUltraPixelSupported(CameraType c) {
        LOG.V(TAG, "mIsUltraPixelSupported(Main):" + CameraConfigFileReader.isMainCameraUltraPixelSupported());
        LOG.V(TAG, "mIsUltraPixelSupported(Front):" + CameraConfigFileReader.isFrontCameraUltraPixelSupported());
        if (c.isMainCamera())
            return CameraConfigFileReader.isMainCameraUltraPixelSupported();
        else
            return CameraConfigFileReader.isFrontCameraUltraPixelSupported();
    }

    // Highspeed video
    public static boolean isSlowmotionVideoSupported()
    {
        if (mIsSlowmotionVideoSupported == null)
        {
            if (CameraType.Main.isSupported)
            {

                mIsSlowmotionVideoSupported = CameraConfigFileReader.getSlowmotionSupported();

            }
            else
                mIsSlowmotionVideoSupported = false;
        }
        // Outside the null check, so this logs on every call, cached or not.
        LOG.W(TAG, "mIsSlowmotionVideoSupported:" + mIsSlowmotionVideoSupported);
        return mIsSlowmotionVideoSupported;
    }

    /**
     * Two gates in a row: the "Trim_n_Slow" customization must allow hyperlapse editing, and only
     * then does CameraConfigFileReader confirm support. Either false leaves the answer false.
     */
    public static boolean isHyperlapseVideoSupported()
    {
        if (mIsHyperlapseVideoSupported == null)
        {
            if (CameraType.Main.isSupported)
            {

                mIsHyperlapseVideoSupported = DisplayDevice.getCustomizationReader("Trim_n_Slow")
                        .readBoolean("videoeditor_allow_hyperlapse_edit", false);

            }
            else
                mIsHyperlapseVideoSupported = false;

            // Skipped when the first gate gave false, so the config file is read only for devices
            // that pass the editor check.
            if (mIsHyperlapseVideoSupported)
                mIsHyperlapseVideoSupported = CameraConfigFileReader.getHyperlapseSupported();
        }
        LOG.W(TAG, "mIsHyperlapseVideoSupported:" + mIsHyperlapseVideoSupported);
        return mIsHyperlapseVideoSupported;
    }

    public static boolean isInitialFakeRotationEnabled()
    {

        return true;
    }

    public static boolean isMuteFocusSound()
    {
        return mIsMuteFocusSound;
    }

    public static boolean isMMSneedAMRNB()
    {
        return mIsMMSneedAMRNB;
    }


    /**
     * Read once from the "Camera" category with default false; forceSutterSound relies on it to
     * decide whether the SIM operator matters.
     */
    public static final boolean isSimCardStateMonitorNeeded() {
        if (mIsSimCardStateMonitorNeed == null) {
            mIsSimCardStateMonitorNeed = DisplayDevice.getCustomizationReader("Camera")
                    .readBoolean("is_simcard_state_monitor_needed", false);
        }
        return mIsSimCardStateMonitorNeed;
    }

    public static boolean isVideoSceneSupported()
    {

        return true;
    }

    public static boolean isPanoramaPlusSceneNeeded()
    {

        // Default false, so the panorama-plus scene is off unless the feature table enables it.
        if (mIsPanoramaPlusSceneNeeded == null) {
            mIsPanoramaPlusSceneNeeded = FeatureTable.current().getBoolean(FeatureTable.IS_PANORAMA_PLUS_SCENE_NEEDED, false);
            LOG.W(TAG, "mIsPanoramaPlusSceneNeeded:" + mIsPanoramaPlusSceneNeeded);
        }

        return mIsPanoramaPlusSceneNeeded;
    }

    /**
     * Panorama needs a main camera; with one, the "Camera" customization decides with default
     * true.
     */
    public static boolean isPanoramaSupported()
    {
        if (mIsPanoramaSupported == null)
        {
            if (CameraType.Main.isSupported)
            {
                try
                {
                    mIsPanoramaSupported = DisplayDevice.getCustomizationReader("Camera")
                            .readBoolean("support_panorama", true);
                    LOG.V(TAG, "mIsPanoramaSupported:", mIsPanoramaSupported);
                }
                catch (Exception e)
                {
                    LOG.E(TAG, "isPanoramaSupported() - Cannot get support_panorama value", e);
                    // A failing read falls back to true, the same as the reader's own default.
                    mIsPanoramaSupported = true;
                }
            }
            else
            {
                LOG.E(TAG, "isPanoramaSupported() - No main camera in this device");
                // Without a main camera the answer is false and is cached like any other.
                mIsPanoramaSupported = false;
            }
        }

        return mIsPanoramaSupported;
    }

    /**
     * UFocus is off without a main camera, and then nothing is cached, so the check is repeated on
     * each call. With a main camera the feature table decides, using a device-derived default.
     */
    public static boolean isUFocusSupported() {

        boolean result = false;
        if(CameraType.Main.isSupported) {
            if(mIsUFocusSupported == null) {
                FeatureTable table = FeatureTable.current();
                int key = FeatureTable.CAN_ENABLE_UFOCUS;
                // Since && binds tighter than ||, this is (no sub camera and not small RAM) or
                // (MTK and (sub camera or not small RAM)). Example: a small-RAM MTK device with a
                // sub camera gives false || (true && true) = true; a non-MTK device with a sub
                // camera gives false.
                boolean defValue = (!DisplayDevice.hasSubCamera() && !DisplayDevice.isSmallRamDevice())
                        || DisplayDevice.isMTKPlatform() && (DisplayDevice.hasSubCamera()
                        || !DisplayDevice.isSmallRamDevice());
                mIsUFocusSupported = table.getBoolean(key, defValue);
                LOG.W(TAG, "mIsUFocusSupported:" + mIsUFocusSupported);
            }
            // Unboxes the cached value; reached only after the block above has filled it.
            result = mIsUFocusSupported;
        }
        return result;
    }

    public static boolean isUFocusCaptureModeSupported() {
        boolean result = false;
        if(CameraType.Main.isSupported) {
            if(mIsUFocusCaptreModeSupported == null) {
                // Capture mode needs UFocus and no sub camera, so on a device with a sub camera it
                // is false even when UFocus itself is on.
                mIsUFocusCaptreModeSupported = isUFocusSupported() && !DisplayDevice.hasSubCamera();
            }
            // Logs on every call made while a main camera exists.
            LOG.W(TAG, "mIsUFocusCaptreModeSupported:" + mIsUFocusCaptreModeSupported);
            result = mIsUFocusCaptreModeSupported;
        }
        return result;
    }

    public static boolean isDualLensDisabledInPanorama()
    {
        if (mIsDualLensDisabledInPanorama == null) {
            // Default false; the answer is cached until the process ends, since
            // cleanSensorRelatedProperty does not reset it.
            mIsDualLensDisabledInPanorama = FeatureTable.current()
                    .getBoolean(FeatureTable.DISABLE_DUAL_LENS_IN_PANORAMA_MODE, false);
            LOG.W(TAG, "mIsDualLensDisabledInPanorama:" + mIsDualLensDisabledInPanorama);
        }

        return mIsDualLensDisabledInPanorama;

    }

    public static boolean isDualLensParamNeeded()
    {
        if (mIsDualLensParamNeeded == null) {
            // Default false; like the panorama dual-lens flag, this is not reset by
            // cleanSensorRelatedProperty.
            mIsDualLensParamNeeded = FeatureTable.current()
                    .getBoolean(FeatureTable.NEED_SET_DUAL_LENS_PARAM, false);
            LOG.W(TAG, "mIsDualLensParamNeeded:" + mIsDualLensParamNeeded);
        }

        return mIsDualLensParamNeeded;

    }

    public static final boolean useNativeJpegRawDataBuffer()
    {
        return false;
    }

    public static boolean useSeparateWhiteBalanceSettings()
    {

        // Separate white-balance settings follow whether DisplayDevice reports a specific second
        // camera; nothing is cached here.
        return DisplayDevice.supportSpecific2ndCamera();
    }

    public static boolean useSpecialPanoramaResolutions()
    {

        return true;
    }

    public static int getBurstContinueousShotCount()
    {

        if (mShotCount == null)
        {
            // Reads the "Camera" category with default 99 and keeps it for the rest of the
            // process.
            mShotCount = DisplayDevice.getCustomizationReader("Camera").readInteger("burst_shot_count", 99);
        }

        return mShotCount;
    }

    public static boolean isSupportSmallPhoneCallUIDialog()
    {

        return false;
    }

    // The platform's phone app is used, so the camera listens to the call state itself.
    public static boolean isCustomPhoneApp()
    {

        return false;
    }

    /**
     * Detects a software navigation bar. The usable display size is compared with the real size;
     * any difference means a bar takes space. Example: usable 1080x1920 against real 1080x2016
     * gives true.
     */
    public static boolean hasSystemBar()
    {

        if (mHasSystemBar == null)
        {
            final CameraApplication app = CameraApplication.current();
            // When no WindowManager is returned, the key-based guess below is used instead.
            final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if(wm != null){
                final Point screenSize = new Point();
                final Point realScreenSize = new Point();
                (wm).getDefaultDisplay().getSize(screenSize);
                (wm).getDefaultDisplay().getRealSize(realScreenSize);
                // Point.equals compares both x and y, so a bar on either edge makes the sizes
                // differ.
                mHasSystemBar = !(screenSize.equals(realScreenSize));
            }
            else {
                // Fallback: a system bar is assumed unless the device has both a hardware HOME and
                // a hardware BACK key.
                final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
                final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                mHasSystemBar = (!(hasHomeKey && hasBackKey));
            }
        }

        return mHasSystemBar;
    }

    public static boolean requestAudioFocusInVideoMode()
    {

        return false;
    }

    public static boolean requestAudioFocusWhileRecording()
    {

        return true;
    }

    /**
     * Panorama+ needs a main camera, a device that is not small-RAM, the feature table grant
     * (default true), and a gyroscope.
     */
    public static boolean supportPanoramaPlus()
    {

        if (mSupportPanoramaPlus == null)
        {
            if (CameraType.Main.isSupported && !DisplayDevice.isSmallRamDevice())
            {
                // A false grant is kept as the answer and the sensor check is skipped.
                mSupportPanoramaPlus = FeatureTable.current().getBoolean( FeatureTable.CAN_ENABLE_PANORAMA_PLUS, true );
                if (mSupportPanoramaPlus)
                {
                    SensorManager manager = (SensorManager) CameraApplication.current().getSystemService(Context.SENSOR_SERVICE);
                    // A missing SensorManager counts the same as a missing gyroscope.
                    if (manager == null || manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)
                    {
                        LOG.W(TAG, "supportPanoramaPlus() - No gyroscope in this device");
                        mSupportPanoramaPlus = false;
                    }
                    else
                    {
                        mSupportPanoramaPlus = true;
                    }
                }
                else
                {
                    LOG.V(TAG, "supportPanoramaPlus() - Panorama+ is disabled");
                }
            }
            else
            {
                LOG.E(TAG, "supportPanoramaPlus() - No main camera or is small ram device");
                mSupportPanoramaPlus = false;
            }
        }

        return mSupportPanoramaPlus;
    }

    public static boolean supportManualCapture()
    {
        if (mSupportManualCapture == null)
        {
            // Small-RAM devices get false without consulting the table; others use the table with
            // default true.
            if (!DisplayDevice.isSmallRamDevice())
            {
                mSupportManualCapture = FeatureTable.current().getBoolean(FeatureTable.CAN_ENABLE_MANUAL_CAPTURE, true);
                LOG.V(TAG, "supportManualCapture() - Support manual capture: " + mSupportManualCapture);
            }
            else
            {
                mSupportManualCapture = false;
                LOG.V(TAG, "supportManualCapture() - Small ram device");
            }
        }

        return mSupportManualCapture;
    }

    /**
     * Whether to support same features for all cameras
     */
    public static boolean supportSameFeaturesForAllCameras()
    {
        if (mSupportSameFeaturesForAllCams == null)
        {
            // Calls the reprocessing check without force, so it may enumerate cameras on first
            // use.
            if (isEnableReprocessableCaptureSession(CameraType.Front)) {
                mSupportSameFeaturesForAllCams = true;
            } else {
                mSupportSameFeaturesForAllCams = DisplayDevice.getCustomizationReader("Camera")
                        .readBoolean("support_same_features_for_all_cameras", false);
            }
        }

        return mSupportSameFeaturesForAllCams;
    }

    public static float getGyroCutoff()
    {
        if (mGyroCutoff == null)
        {
            try
            {
                // The cutoff is stored as a string and parsed, with "2.5" as the default string.
                String gyroCutoffStr = DisplayDevice.getCustomizationReader("Camera").readString("gyro_cutoff",
                        "2.5");
                mGyroCutoff = Float.valueOf(gyroCutoffStr);
                LOG.V(TAG, "mGyroCutoff:", mGyroCutoff);
                // Zero or negative parsed values are replaced with 2.5. Example: "0" becomes 2.5,
                // and "3.0" is kept.
                if (mGyroCutoff <= 0.0f)
                {
                    LOG.V(TAG, "getGyroCutoff() - Set cutoff to default");
                    mGyroCutoff = 2.5f;
                }
            }
            catch (Exception e)
            {
                // A parse failure such as "abc" is caught here and also gives 2.5.
                LOG.E(TAG, "getGyroCutoff() - Cannot get gyro cutoff, set to default", e);
                mGyroCutoff = 2.5f;
            }
        }

        return mGyroCutoff;
    }

    public static boolean isSupportZoeInVideoCapture()
    {
        if (mSupportZoeInVideoCapture == null)
        {
            // Copies canEnableZoe's answer on first call; both come from the same cached table
            // value.
            mSupportZoeInVideoCapture = canEnableZoe();
        }

        return mSupportZoeInVideoCapture;
    }

    /**
     * Focus is locked by default in video only when the config file does not ask for autofocus by
     * default and the device has no gyroscope.
     */
    public static boolean isDefaultLockFocusInVideo()
    {
        if (mIsDefaultLockFocusInVideo == null)
        {
            // The config file setting wins; when it asks for AF by default, the gyroscope is not
            // checked.
            if(CameraConfigFileReader.isVideoAFByDefaultThroughResConf())
            {
                mIsDefaultLockFocusInVideo = false;
                LOG.W(TAG, "isDefaultLockFocusInVideo() - false by res_conf customization");
            }
            else
            {
                SensorManager manager = (SensorManager) CameraApplication.current().getSystemService(Context.SENSOR_SERVICE);
                // No SensorManager or no gyroscope gives true; a gyroscope present gives false.
                if (manager == null || manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)
                {
                    LOG.W(TAG, "isDefaultLockFocusInVideo() - No gyroscope in this device");
                    mIsDefaultLockFocusInVideo = true;
                }
                else
                {
                    mIsDefaultLockFocusInVideo = false;
                }
            }
        }

        return mIsDefaultLockFocusInVideo;
    }

    public static boolean Enable1080pVideoStabilization()
    {
        if (mEnable1080pVideoStabilization == null)
        {
            mEnable1080pVideoStabilization = FeatureTable.current().getBoolean( FeatureTable.ENABLE_1080P_VIDEO_STABILIZATION, false );
            LOG.W(TAG, "Enable1080pVideoStabilization() - mEnable1080pVideoStabilization: " + mEnable1080pVideoStabilization);
        }

        return mEnable1080pVideoStabilization;
    }

    public static boolean isNonZSLSensor()
    {
        if (mIsNonZSLSensor == null)
        {
            mIsNonZSLSensor = FeatureTable.current().getBoolean( FeatureTable.NON_ZSL_SENSOR, false );
            LOG.W(TAG, "isNonZSLSensor() - " + mIsNonZSLSensor);
        }

        return mIsNonZSLSensor;
    }

    /**
     * Whether to support Burst Shot
     */
    public static boolean isSupportContinuousBurstShot()
    {
        if (mSupportContinuousBurstShot == null)
        {
            // Small-RAM devices get false; others read the feature table with default true.
            if (DisplayDevice.isSmallRamDevice())
            {
                mSupportContinuousBurstShot = false;
            }
            else
            {
                mSupportContinuousBurstShot = FeatureTable.current().getBoolean( FeatureTable.CAN_ENABLE_BURST, true );
            }
        }

        return mSupportContinuousBurstShot;
    }

    /**
     * Whether to support the China Sense feature
     */
    public static boolean isSupportChinaSenseFeature()
    {
        if (mSupportChinaSenseFeature == null)
        {
            try
            {
            	// Read from the "System" category, not "Camera"; a failing read gives false.
            	mSupportChinaSenseFeature = DisplayDevice.getCustomizationReader("System")
                        .readBoolean("support_china_sense_feature", false);
                LOG.V(TAG, "mSupportChinaSenseFeature:", mSupportChinaSenseFeature);

            }
            catch (Exception e)
            {
                LOG.E(TAG, "mSupportChinaSenseFeature() - Cannot get mSupportChinaSenseFeature value", e);
                mSupportChinaSenseFeature = false;
            }

        }

        return mSupportChinaSenseFeature;
    }


    /**
     * Whether to support the China Sense type B feature (old or new)
     */
    public static boolean isSupportChinaSenseFeatureTypeB()
    {
        if (mSupportChinaSenseFeatureTypeB == null)
        {
            try
            {
            	// One reader serves both keys, so both fields are filled together.
            	final HtcWrapCustomizationReader reader = DisplayDevice.getCustomizationReader("System");
            	mSupportChinaSenseFeatureTypeB = reader.readBoolean("support_china_sense_typeb_feature", false);
            	mSupportChinaSenseFeatureTypeB_new = reader.readBoolean("support_china_sense_typeb_new_feature", false);

                LOG.V(TAG, "mSupportChinaSenseFeature:", mSupportChinaSenseFeatureTypeB);

            }
            catch (Exception e)
            {
                LOG.E(TAG, "mSupportChinaSenseFeature() - Cannot get mSupportChinaSenseFeature value", e);
                mSupportChinaSenseFeatureTypeB = false;
                // Both fields are set in the catch too, so the guard on the first field is enough
                // to keep the second from being null at the return.
                mSupportChinaSenseFeatureTypeB_new = false;
            }

        }

        // Example: the old key false and the new key true gives true.
        return mSupportChinaSenseFeatureTypeB.booleanValue() || mSupportChinaSenseFeatureTypeB_new.booleanValue();

    }


    public static boolean isDuoCameraSwitchButtonSupported()
    {
        if (mSupportDuoCameraSwitchButton == null)
        {
            // True only when UFocus is on but its capture mode is off, which by
            // isUFocusCaptureModeSupported means a sub camera exists. cleanSensorRelatedProperty
            // does not reset this cached value.
            mSupportDuoCameraSwitchButton = isUFocusSupported() && !isUFocusCaptureModeSupported();

            LOG.W(TAG, "mSupportDuoCameraSwitchButton:" + mSupportDuoCameraSwitchButton);
        }

        return mSupportDuoCameraSwitchButton;
    }

    /**
     * Reads the selfie skin level as a string and clamps it to the range 0.0 to 1.0. Example:
     * "1.7" gives 1.0, "-0.2" gives 0.0, and "0.4" is kept.
     */
    public static float getSelfieSkinLevel()
    {
        if (mSelfieSkinLevel == null)
        {
            try
            {
                // The "0.5" default applies when the key is missing; a parse failure goes to the
                // catch instead.
                String skinLevelStr = DisplayDevice.getCustomizationReader("Camera").readString("selfie_mode_skin_level", "0.5");
                mSelfieSkinLevel = Float.valueOf(skinLevelStr);
                if (mSelfieSkinLevel <= 0.0f)
                {
                    LOG.V(TAG, "getSelfieSkinLevel() - Set mSelfieSkinLevel to 0.0");
                    mSelfieSkinLevel = 0.0f;
                }
                else if (mSelfieSkinLevel > 1.0f)
                {
                    LOG.V(TAG, "getSelfieSkinLevel() - Set mSelfieSkinLevel to 1.0");
                    mSelfieSkinLevel = 1.0f;
                }
            }
            catch (Exception e)
            {
                LOG.E(TAG, "getSelfieSkinLevel() - Cannot get SelfieSkinLevel, set to default");
                // The fallback after a failure depends on DisplayDevice.ishtcChina(): 0.5 when
                // true, 0.0 otherwise.
                if (DisplayDevice.ishtcChina())
                {
                    mSelfieSkinLevel = 0.5f;
                }
                else
                {
                    mSelfieSkinLevel = 0.0f;
                }
            }

            LOG.V(TAG, "mSelfieSkinLevel:", mSelfieSkinLevel);
        }

        return mSelfieSkinLevel;
    }

    /**
     * Same clamping as the selfie level, with "0.3" as the default string. Example: "2" gives 1.0.
     */
    public static float getPhotoBoothSkinLevel()
    {
        if (mPhotoBoothSkinLevel == null)
        {
            try
            {
                String skinLevelStr = DisplayDevice.getCustomizationReader("Camera").readString("photo_booth_skin_level", "0.3");
                mPhotoBoothSkinLevel = Float.valueOf(skinLevelStr);
                if (mPhotoBoothSkinLevel <= 0.0f)
                {
                    LOG.V(TAG, "getSelfieSkinLevel() - Set mPhotoBoothSkinLevel to 0.0");
                    mPhotoBoothSkinLevel = 0.0f;
                }
                else if (mPhotoBoothSkinLevel > 1.0f)
                {
                    LOG.V(TAG, "getSelfieSkinLevel() - Set mPhotoBoothSkinLevel to 1.0");
                    mPhotoBoothSkinLevel = 1.0f;
                }
            }
            catch (Exception e)
            {
                // On failure the region check picks 0.3 or 0.0, following the selfie pattern.
                LOG.E(TAG, "getSelfieSkinLevel() - Cannot get PhotoBoothSkinLevel, set to default");
                if (DisplayDevice.ishtcChina())
                {
                    mPhotoBoothSkinLevel = 0.3f;
                }
                else
                {
                    mPhotoBoothSkinLevel = 0.0f;
                }
            }

            LOG.V(TAG, "mPhotoBoothSkinLevel:", mPhotoBoothSkinLevel);
        }

        return mPhotoBoothSkinLevel;
    }

    /**
     * True only when the feature table's SKU id equals 26; read once and cached.
     */
    public static boolean isCMCC()
    {
        if (mIsCMCC == null)
        {
            if (FeatureTable.current().getSkuId() == 26)
            {
                mIsCMCC = true;
            }
            else
            {
                mIsCMCC = false;
            }
        }

        return mIsCMCC;
    }

    /**
     * Same SKU-id pattern, matching 10.
     */
    public static boolean isSprint()
    {
        if (mIsSprint == null)
        {
            if (FeatureTable.current().getSkuId() == 10)
            {
                mIsSprint = true;
            }
            else
            {
                mIsSprint = false;
            }
        }

        return mIsSprint;
    }

    /**
     * Same SKU-id pattern, matching 13.
     */
    public static boolean isVerizon()
    {
        if (mIsVerizon == null)
        {
            if (FeatureTable.current().getSkuId() == 13)
            {
                mIsVerizon = true;
            }
            else
            {
                mIsVerizon = false;
            }
        }

        return mIsVerizon;
    }

    /**
     * Same SKU-id pattern, matching 31.
     */
    public static boolean isKDDI()
    {
        if (mIsKDDI == null)
        {
            if (FeatureTable.current().getSkuId() == 31)
            {
                mIsKDDI = true;
            }
            else
            {
                mIsKDDI = false;
            }
        }

        return mIsKDDI;
    }



    /*
    * DialogForDisableFlashLightWhenWifiHotspotOn customization in customization files,
    * also enabled on CMCC.
    */

    public static boolean isDialogForDisableFlashLightWhenWifiHotspotOn()
    {
        if(mIsDialogForDisableFlashLightWhenWifiHotspotOn == null)
        {
            // Read from the "System" category, default false.
            mIsDialogForDisableFlashLightWhenWifiHotspotOn = DisplayDevice.getCustomizationReader(
                    "System").readBoolean("DialogForDisableFlashLightWhenWifiHotspotOn", false);

            // A false customization value falls back to the isCMCC answer, so either source can
            // turn the dialog on.
            if(!mIsDialogForDisableFlashLightWhenWifiHotspotOn)
            {
                mIsDialogForDisableFlashLightWhenWifiHotspotOn = isCMCC();
            }
        }

        return mIsDialogForDisableFlashLightWhenWifiHotspotOn;
    }

    /*
    * IsSprintForbiddenCameraMsg customization in customization files,
    * also enabled on Sprint.
    */

    public static boolean isSprintForbiddenCameraMsg()
    {
        if(mIsSprintForbiddenCameraMsg == null)
        {
            // Customization first; if it is false, isSprint decides.
            mIsSprintForbiddenCameraMsg = DisplayDevice.getCustomizationReader(
                    "Camera").readBoolean("IsSprintForbiddenCameraMsg", false);
            if(!mIsSprintForbiddenCameraMsg)
            {
                mIsSprintForbiddenCameraMsg = isSprint();
            }
        }

        return mIsSprintForbiddenCameraMsg;
    }

    /*
    * IsVerizonFocusLockToast customization in customization files,
    * also enabled on Verizon.
    */

    public static boolean isVerizonFocusLockToast()
    {
        if(mIsVerizonFocusLockToast == null)
        {
            // Customization first; if it is false, isVerizon decides.
            mIsVerizonFocusLockToast = DisplayDevice.getCustomizationReader(
                    "Camera").readBoolean("IsVerizonFocusLockToast", false);
            if(!mIsVerizonFocusLockToast)
            {
                mIsVerizonFocusLockToast = isVerizon();
            }
        }

        return mIsVerizonFocusLockToast;
    }


    /**
     * Shares both the field and the key of isVerizonFocusLockToast, so whichever of the two runs
     * first fills the value both return.
     */
    public static boolean isDefaultVolumeToCapture()
    {
        if(mIsVerizonFocusLockToast == null)
        {
            mIsVerizonFocusLockToast = DisplayDevice.getCustomizationReader(
                    "Camera").readBoolean("IsVerizonFocusLockToast", false);
            if(!mIsVerizonFocusLockToast)
            {
                mIsVerizonFocusLockToast = isVerizon();
            }
        }

        return mIsVerizonFocusLockToast;
    }

    public static boolean isSupportMMSVideoQVGA()
    {
        if(mIsSupportMMSVideoQVGA == null)
        {
            // Customization key IsSupportMMSQVGAVideo first; a false value falls back to
            // isVerizon.
            mIsSupportMMSVideoQVGA = DisplayDevice.getCustomizationReader(
                    "Camera").readBoolean("IsSupportMMSQVGAVideo", false);
            if(!mIsSupportMMSVideoQVGA)
            {
                mIsSupportMMSVideoQVGA = isVerizon();
            }
        }

        return mIsSupportMMSVideoQVGA;
    }

    public static boolean isUseSense5PlusCaptureSound()
    {
        if(mIsUseSense5PlusCaptureSound == null)
        {
            // Customization first; a false value falls back to isKDDI.
            mIsUseSense5PlusCaptureSound = DisplayDevice.getCustomizationReader(
                    "Camera").readBoolean("IsUseSense5PlusCaptureSound", false);
            if(!mIsUseSense5PlusCaptureSound)
            {
                mIsUseSense5PlusCaptureSound = isKDDI();
            }
        }

        return mIsUseSense5PlusCaptureSound;
    }



    public static int getSensorSamplingRateInPan360()
    {

        // Not cached; the feature table is asked on each call, with default 0.
        return FeatureTable.current().getInt( FeatureTable.SENSOR_SAMPLING_RATE_IN_PAN360, 0 );
    }

    public static boolean enableZoomingDuringVideRecording() {
        if (mEnableZoomingDuringVideoRecording == null)
        {
            // Default true, so zooming while recording stays on unless the table disables it.
            mEnableZoomingDuringVideoRecording = FeatureTable.current().getBoolean( FeatureTable.ENABLE_ZOOMING_DURING_VIDEO_RECORDING, true );
            LOG.W(TAG, "mEnableZoomingDuringVideoRecording() - " + mEnableZoomingDuringVideoRecording);
        }

        return mEnableZoomingDuringVideoRecording;
    }

    public static boolean IsEnterAutoReviewWhenBurst()
    {
        // Not cached; each call reads the feature table, with default false.
        return FeatureTable.current().getBoolean( FeatureTable.ENABLE_AUTO_REVIEW_WHEN_BURST, false );
    }

    public static boolean IsShowGrayOutUIForHDRCapturing()
    {
        if (mIsShowGrayOutUIForHDRCapturing == null)
        {
            // Default true; read once and logged.
            mIsShowGrayOutUIForHDRCapturing = FeatureTable.current().getBoolean( FeatureTable.SHOW_GRAY_OUT_UI_FOR_HDR_CAPTURING, true );
            LOG.W(TAG, "mIsShowGrayOutUIForHDRCapturing() - " + mIsShowGrayOutUIForHDRCapturing);
        }

        return mIsShowGrayOutUIForHDRCapturing;
    }

    public static boolean IsSimpleZoe()
    {
        if (mIsSimpleZoe == null)
        {
            // Default true, unlike most feature-table flags here.
            mIsSimpleZoe = FeatureTable.current().getBoolean( FeatureTable.ENABLE_SIMPLE_ZOE, true );
            LOG.W(TAG, "mIsSimpleZoe() - " + mIsSimpleZoe);
        }

        return mIsSimpleZoe;
    }

    public static boolean isPreferZoeScene()
    {
        return false;
    }

    public static boolean isSemiPersistentEnabled()
    {
        if (mIsSemiPersistentEnabled == null)
        {
            mIsSemiPersistentEnabled = FeatureTable.current().getBoolean( FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, false );
            LOG.W(TAG, "mIsSemiPersistentEnabled: " + mIsSemiPersistentEnabled);
        }

        return mIsSemiPersistentEnabled;
    }

    public static boolean isDefaultLiveMakeUpOn()
    {
        if (mIsDefaultLiveMakeUpOn == null)
        {
            // Default true: live make-up on the front camera starts enabled unless the table says
            // otherwise.
            mIsDefaultLiveMakeUpOn = FeatureTable.current().getBoolean( FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, true );
            LOG.W(TAG, "mIsDefaultLiveMakeUpOn: " + mIsDefaultLiveMakeUpOn);
        }

        return mIsDefaultLiveMakeUpOn;
    }

    public static boolean isInstantLaunchPreLaunchEnabled()
    {
        if (mIsInstantLaunchPreLaunchEnabled == null)
        {
            mIsInstantLaunchPreLaunchEnabled = FeatureTable.current().getBoolean( FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, false );
            LOG.W(TAG, "mIsInstantLaunchPreLaunchEnabled: " + mIsInstantLaunchPreLaunchEnabled);
        }

        return mIsInstantLaunchPreLaunchEnabled;
    }

    public static boolean isEnabledCameraAPI2ForProMode()
    {
        if (mIsEnabledCameraAPI2ForProMode == null)
        {
            mIsEnabledCameraAPI2ForProMode = FeatureTable.current().getBoolean( FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, false );
            LOG.W(TAG, "mIsEnabledCameraAPI2ForProMode: " + mIsEnabledCameraAPI2ForProMode);
        }

        return mIsEnabledCameraAPI2ForProMode;
    }

    public static boolean isNeedTriggerPreCaptureFocus()
    {
        // The exact inverse of enableCameraAPI2ForAllMode; pre-capture focus is triggered only
        // when not every mode runs on camera2.
        return !enableCameraAPI2ForAllMode();
    }

    public static boolean isEnableReprocessableCaptureSession(CameraType cameraType)
    {
        // Uses the cached answer for that camera type without forcing a rescan.
        return isEnableReprocessableCaptureSession(cameraType, false);
    }

    /**
     * Reports whether a YUV-reprocessable camera2 session can be used for the given camera type.
     * The per-type answer is computed on first call or when forced, by scanning every camera id.
     * It is then ANDed with the global switch isEnableReprocessableCaptureSessionIfSupported. A
     * null type gives false.
     */
    public static boolean isEnableReprocessableCaptureSession(CameraType cameraType, boolean bForceCheck)
    {
        boolean result = false;
        if(cameraType != null)
        {
            // Rescans only when the cache for this type is empty or bForceCheck is true; a forced
            // call overwrites the earlier answer.
            if ((cameraType.isMainCamera() && mIsEnableReprocessableCaptureSession_Main == null)
                    || (cameraType.isFrontCamera() && mIsEnableReprocessableCaptureSession_Front == null)
                    || bForceCheck)
            {

                LOG.W(TAG, "mIsEnableReprocessableCaptureSession ForceCheck:" + bForceCheck);
                if (cameraType.isMainCamera()) {
                    // Reset to false before scanning, so a missing CameraManager, an access
                    // failure, or no matching camera leaves false. Any type that is not main uses
                    // the front field.
                    mIsEnableReprocessableCaptureSession_Main = false;
                } else {
                    mIsEnableReprocessableCaptureSession_Front = false;
                }
                final CameraApplication app = CameraApplication.current();
                // Uses the camera2 CameraManager; a null service skips the scan and keeps the
                // false set above.
                final CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
                if (cm != null) {
                    try {
                        // Reprocessing needs a level 3 device with YUV reprocessing capability
                        for (String cameraId : cm.getCameraIdList()) {
                            CameraCharacteristics cameraCharacteristics = cm.getCameraCharacteristics(cameraId);
                            // The front type considers only front-facing camera ids. Any other
                            // type considers only camera ids that are not front-facing. Both
                            // hardware level 3 and YUV reprocessing are required.
                            if (((cameraType.isFrontCamera() && cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) || (!cameraType.isFrontCamera() && cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT))
                                    && (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)
                                    && (contains(cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES), CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING))) {
                                // Any one matching camera id sets the flag, and later ids that do
                                // not match never clear it.
                                if (cameraType.isMainCamera()) {
                                    mIsEnableReprocessableCaptureSession_Main = true;
                                } else {
                                    mIsEnableReprocessableCaptureSession_Front = true;
                                }
                            }
                        }
                    } catch (CameraAccessException e) {
                        // The exception is printed and not rethrown, so the flag keeps whatever
                        // the scan reached before the failure.
                        e.printStackTrace();
                    }
                }

                // Logged only when a scan happened, not on cached calls.
                if (cameraType.isMainCamera())
                    LOG.W(TAG,
                            "mIsEnableReprocessableCaptureSession_Main: " + mIsEnableReprocessableCaptureSession_Main);
                else
                    LOG.W(TAG,
                            "mIsEnableReprocessableCaptureSession_Front: " + mIsEnableReprocessableCaptureSession_Front);
            }

            // A false global switch makes the result false even for hardware that supports
            // reprocessing.
            boolean enableIfSupported = isEnableReprocessableCaptureSessionIfSupported();

            if(cameraType.isMainCamera()) {
                // Example: the main field true and the switch true gives true; the main field true
                // and the switch false gives false.
                result = mIsEnableReprocessableCaptureSession_Main && enableIfSupported;
            } else {
                result = mIsEnableReprocessableCaptureSession_Front && enableIfSupported;
            }
        }
        return result;
    }

    public static boolean isUseAnalogSensitivityRange() {
        if (mIsUseAnalogSensitivityRange == null)
        {
            mIsUseAnalogSensitivityRange = FeatureTable.current().getBoolean( FeatureTable.USE_ANALOG_SENSITIVITY_RANGE, false );
            LOG.W(TAG, "mIsUseAnalogSensitivityRange: " + mIsUseAnalogSensitivityRange);
        }

        return mIsUseAnalogSensitivityRange;
    }

    public static boolean isEnableCaptureSessionForSlowMotion()
    {
        // Slow-motion capture sessions follow the same table flag that moves all modes to camera2.
        return enableCameraAPI2ForAllMode();
    }

    public static boolean isForceSingleShotOnAutoHDR()
    {
        return false;
    }

    public static boolean canAdjustExposureAfterLock()
    {
        if (mCanAdjustExposureAfterLock == null)
        {
            // Cached from CameraConfigFileReader on first call; later config changes are not seen.
            mCanAdjustExposureAfterLock = CameraConfigFileReader.isExposureAdjustAfterLockSupported();
            LOG.W(TAG, "mCanAdjustExposureAfterLock() - " + mCanAdjustExposureAfterLock);
        }

        return mCanAdjustExposureAfterLock;
    }

    public static boolean use720PasFrontCamPreview()
    {
        if (mUse720PasFrontCamPreview == null)
        {
            // Default false; read once and logged.
            mUse720PasFrontCamPreview = FeatureTable.current().getBoolean( FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW, false );
            LOG.W(TAG, "mUse720PasFrontCamPreview() - " + mUse720PasFrontCamPreview);
        }

        return mUse720PasFrontCamPreview;
    }

    public static boolean canEnableLiveFaceBeautyInVideoMode()
    {
        return false;
    }

    public static boolean isCameraOptionInGlobalSettings()
    {
        return true;
    }

    public static boolean isEnabledMKVHandle()
    {
        // True only on platform versions below Android N (API 24).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static int getBatteryTemperatureThresholdForBurst()
    {
        if (mBatteryTemperatureThresholdForBurst == null)
        {
            // Default 440 when the table has no entry; the value is handed back unchanged.
            mBatteryTemperatureThresholdForBurst = FeatureTable.current().getInt( FeatureTable.BATTERY_TEMPERATURE_THRESHOLD_FOR_BURST, 440 );
            LOG.W(TAG, "mBatteryTemperatureThresholdForBurst() - " + mBatteryTemperatureThresholdForBurst);
        }

        return mBatteryTemperatureThresholdForBurst;
    }

    public static boolean canEnableNewSlowmotion()
    {
        if (mEnableNewSlowmotion == null)
        {
            // Default true; read once and logged.
            mEnableNewSlowmotion = FeatureTable.current().getBoolean( FeatureTable.ENABLE_NEW_SLOWMOTION, true );
            LOG.W(TAG, "mEnableNewSlowmotion() - " + mEnableNewSlowmotion);
        }

        return mEnableNewSlowmotion;
    }

    public static boolean IsSwitchZslAtApSide()
    {
        if (mIsSwitchZslAtApSide == null)
        {
            mIsSwitchZslAtApSide = FeatureTable.current().getBoolean( FeatureTable.SWITCH_ZSL_AT_AP_SIDE, false );
            LOG.W(TAG, "IsSwitchZslAtApSide() - " + mIsSwitchZslAtApSide);
        }

        return mIsSwitchZslAtApSide;
    }

    public static boolean isTouchAutoExposureDisabled()
    {
        if (mDisableTouchAutoExposure == null)
        {
            mDisableTouchAutoExposure = FeatureTable.current().getBoolean( FeatureTable.DISABLE_TOUCH_AUTO_EXPOSURE, false );
            LOG.W(TAG, "mDisableTouchAutoExposure() - " + mDisableTouchAutoExposure);
        }

        return mDisableTouchAutoExposure;
    }

    public static boolean IsTouchAutoExposureSupported()
    {
        if (mIsTouchAutoExposureSupported == null)
        {
            mIsTouchAutoExposureSupported = FeatureTable.current().getBoolean( FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, false );
            LOG.W(TAG, "IsTouchAutoExposureSupported() - " + mIsTouchAutoExposureSupported);
        }

        return mIsTouchAutoExposureSupported;
    }

    public static boolean enableTouchAutoExposureByDefault()
    {
        if (mTouchAutoExposureDefaultBehavior == null)
        {
            // Default false, so touch auto exposure starts off unless the table enables it.
            mTouchAutoExposureDefaultBehavior = FeatureTable.current().getBoolean( FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false );
            // Logs "On" or "Off" instead of the raw boolean.
            LOG.W(TAG, new StringBuilder().append("enableTouchAutoExposureByDefault() - Touch AE: ").append(mTouchAutoExposureDefaultBehavior ? "On" : "Off").toString());
        }

        return mTouchAutoExposureDefaultBehavior;
    }

    public static boolean isSelfiePanoramaSupported()
    {
        if (mIsSelfiePanoramaSupported == null)
        {
            // Default true; read once and logged.
            mIsSelfiePanoramaSupported = FeatureTable.current().getBoolean( FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, true );
            LOG.W(TAG, "mIsSelfiePanoramaSupported() - " + mIsSelfiePanoramaSupported);
        }

        return mIsSelfiePanoramaSupported;
    }

    public static int getSelfiePanoramaWideFishEyeLevel() {
        if ( mSelfiePanoramaWideFishEyeLevel == null ) {
            // The four selfie-panorama levels use the "System" category with defaults 12, 15, 10
            // and 8; each is read once and kept.
            mSelfiePanoramaWideFishEyeLevel = DisplayDevice.getCustomizationReader("System").readInteger("selfie_panorama_wide_fisheye_value", 12);
        }
        return mSelfiePanoramaWideFishEyeLevel;
    }
    public static int getSelfiePanoramaWidestFishEyeLevel() {
        if ( mSelfiePanoramaWidestFishEyeLevel == null ) {
            mSelfiePanoramaWidestFishEyeLevel = DisplayDevice.getCustomizationReader("System").readInteger("selfie_panorama_widest_fisheye_value", 15);
        }
        return mSelfiePanoramaWidestFishEyeLevel;
    }

    public static int getSelfiePanoramaWideOverlapLevel() {
        if ( mSelfiePanoramaWideOverlapLevel == null ) {
            mSelfiePanoramaWideOverlapLevel = DisplayDevice.getCustomizationReader("System").readInteger("selfie_panorama_wide_overlap_value", 10);
        }
        return mSelfiePanoramaWideOverlapLevel;
    }
    public static int getSelfiePanoramaWidestOverlapLevel() {
        if ( mSelfiePanoramaWidestOverlapLevel == null ) {
            mSelfiePanoramaWidestOverlapLevel = DisplayDevice.getCustomizationReader("System").readInteger("selfie_panorama_widest_overlap_value", 8);
        }
        return mSelfiePanoramaWidestOverlapLevel;
    }
    /**
     * Not cached: each call checks the sensor service again, rewrites the field, and returns the
     * fresh answer. It is true only when a gyroscope exists.
     */
    public static boolean supportWidestSelfiePanorama() {
        SensorManager manager = (SensorManager) CameraApplication.current().getSystemService(Context.SENSOR_SERVICE);
        if (manager != null && manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            mSupportWidestSelfiePanorama = true;
        } else {
            LOG.W(TAG, "supportWidestSelfiePanorama() - No gyroscope in this device");
            mSupportWidestSelfiePanorama = false;
        }
        return  mSupportWidestSelfiePanorama;
    }

    public static boolean isControlAutoBackLightDelay()
    {
        if (mIsControlAutoBackLightDelay == null)
        {
            mIsControlAutoBackLightDelay = FeatureTable.current().getBoolean( FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, true );
            LOG.W(TAG, "mIsControlAutoBackLightDelay() - " + mIsControlAutoBackLightDelay);
        }

        return mIsControlAutoBackLightDelay;
    }

    public static boolean canShowDualpanel()
    {
        if (mCanShowDualpanel == null)
        {
            // Default false; read once and logged.
            mCanShowDualpanel = FeatureTable.current().getBoolean(FeatureTable.CAN_SHOW_DUALPANEL, false);
            LOG.W(TAG, "mCanShowDualpanel() - " + mCanShowDualpanel);
        }

        return mCanShowDualpanel;
    }

    public static boolean isFrontCameraMFNRSupported()
    {
        if (mIsFrontCameraMFNRSupported == null)
        {
            // Default true; read once and logged.
            mIsFrontCameraMFNRSupported = FeatureTable.current().getBoolean(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, true);
            LOG.W(TAG, "isFrontCameraMFNRSupported() - " + mIsFrontCameraMFNRSupported);
        }

        return mIsFrontCameraMFNRSupported;
    }

    public static boolean cansupportShoppingCamera()
    {

        return false;
    }

    public static boolean isSurroundSoundSupported()
    {
        if (misSurroundSoundSupported == null)
        {

            // Read from the "Android_Framework" category with default false.
            misSurroundSoundSupported = DisplayDevice.getCustomizationReader("Android_Framework")
                    .readBoolean("supported_surround_sound", false);
        }
        // Outside the null check, so this logs on every call.
        LOG.W(TAG, "isSurroundSoundSupported() - " + misSurroundSoundSupported);
        return misSurroundSoundSupported;
    }

    public static int getScreenSaveDelayTime()
    {
        if (mScreenSaveDelayTime == null)
        {
            // Default 2 from the "Camera" category; returned as it stands, with no unit conversion
            // here.
            mScreenSaveDelayTime = DisplayDevice.getCustomizationReader("Camera").readInteger("screen_save_delay", 2);
        }
        return mScreenSaveDelayTime;
    }

    /**
     * Resets the cached answers that depend on which cameras and sensors are present, so the next
     * call of each getter reads its sources again. Other cached values, such as the duo switch
     * button built from UFocus, keep their old answers.
     */
    public static void cleanSensorRelatedProperty()
    {
        LOG.V(TAG, "setSensorChange()+");
        // Only fields are cleared; nothing is recomputed until a getter is called.
        mCanEnableSplitCapture = null;
        mIsPhotoBoothSupported = null;
        mIsRawPhotoSupported = null;
        mIsSlowmotionVideoSupported = null;
        mIsHyperlapseVideoSupported = null;
        mIsPanoramaSupported = null;
        mIsUFocusSupported = null;
        mIsUFocusCaptreModeSupported = null;
        mSupportPanoramaPlus = null;
        LOG.V(TAG, "setSensorChange()-");
    }

    /**
     * Only in LOG.DEBUG builds, and not cached: each call checks again for a marker file at the
     * root of external storage.
     */
    public static boolean isDXOTest()
    {
        if ( !LOG.DEBUG )
            return false;

        boolean bRet = false;

        File root = Environment.getExternalStorageDirectory();
        // The new File object is never null, so only exists() decides the result.
        File dxoFile = new File(root, "ilovehtc");
        if( dxoFile!=null && dxoFile.exists() )
            bRet = true;
        LOG.W(TAG, "isDXOTest() " + bRet);

        return bRet;
    }

    private static Boolean mIsDumpAllCacheImage = null;
    public static boolean isDumpAllCacheImage()
    {
        // Non-debug builds return false before touching the cache, so the marker file is never
        // checked there.
        if ( !LOG.DEBUG )
            return false;

        boolean bRet = false;
        // Unlike isDXOTest, the file check runs once; creating or deleting the marker file later
        // has no effect.
        if ( mIsDumpAllCacheImage == null)
        {
            File root = Environment.getExternalStorageDirectory();
            File dxoFile = new File(root, "ilovehtc_dumpall");
            if( dxoFile!=null && dxoFile.exists() )
                bRet = true;
            mIsDumpAllCacheImage = bRet;
        }
        else
        {
            bRet = mIsDumpAllCacheImage;
        }
        return bRet;
    }

    public static boolean isEnableForegroundService()
    {

        return true;
    }

    /**
     * Linear scan of a capability array returned by camera2; a null array gives false. Example:
     * modes {0, 7} with mode 7 gives true.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdditionalThirdMenuSupported() {
        if (mIsAdditionalThirdMenuSupported == null) {
            // Default true; read once and logged.
            mIsAdditionalThirdMenuSupported = FeatureTable.current().getBoolean( FeatureTable.IS_ADDITIONAL_THIRD_MENU_SUPPORTED, true );
            LOG.W(TAG, "mIsAdditionalThirdMenuSupported() - " + mIsAdditionalThirdMenuSupported);
        }

        return mIsAdditionalThirdMenuSupported;
    }

    public static boolean isVideoSnapShotSizeSyncWithVideo() {
        if (mIsVideoSnapShotSizeSyncWithVideo == null) {
            // Default true; read once and logged.
            mIsVideoSnapShotSizeSyncWithVideo = FeatureTable.current().getBoolean(FeatureTable.IS_VIDEO_SNAPSHOT_SIZE_SYNC_WITH_VIDEO, true);
            LOG.W(TAG, "mIsVideoSnapShotSizeSyncWithVideo() - " + mIsVideoSnapShotSizeSyncWithVideo );
        }
        return mIsVideoSnapShotSizeSyncWithVideo;
    }

    public static boolean isUseIsoBoostForProMode() {
        if (mIsUseIsoBoostForProMode == null) {
            mIsUseIsoBoostForProMode = FeatureTable.current().getBoolean(FeatureTable.USE_ISO_BOOST_FOR_PRO_MODE, true);
            LOG.W(TAG, "isUseIsoBoostForProMode() - " + mIsUseIsoBoostForProMode );
        }
        return mIsUseIsoBoostForProMode;
    }

    public static boolean isSlowmotionPreview30FPS() {
        if (mSlowmotionPreviewIs30FPS == null)
        {
            // Default true; read once and logged.
            mSlowmotionPreviewIs30FPS = FeatureTable.current().getBoolean( FeatureTable.SLOWMOTION_PREVIEW_IS_30FPS, true );
            LOG.W(TAG, "isModifyForSlowmotionPreviewFPS() - " + mSlowmotionPreviewIs30FPS);
        }

        return mSlowmotionPreviewIs30FPS;
    }

    public static boolean IsSlowmotionDefaultResolutionSize1080p()
    {
        if (mIsSlowmotionDefaultResolutionSize1080p == null)
        {
            // Default false; read once and logged.
            mIsSlowmotionDefaultResolutionSize1080p = FeatureTable.current().getBoolean( FeatureTable.SLOWMOTION_DEFAULT_RESOLUTION_SIZE_1080P, false );
            LOG.W(TAG, "IsSlowmotionDefaultResolutionSize1080p() - " + mIsSlowmotionDefaultResolutionSize1080p);
        }

        return mIsSlowmotionDefaultResolutionSize1080p;
    }


    /**
     * Picks the camera2 video path. Up to Android N_MR1 (API 25), the "Camera" customization
     * decides with default false. On later versions it follows the global reprocessing switch
     * instead.
     */
    public static boolean enableVideoAPI2() {
        boolean result = false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (mIsEnableVideoAPI2 == null)
            {
                // This cache is only filled on the older-platform branch.
                mIsEnableVideoAPI2 = DisplayDevice.getCustomizationReader("Camera").readBoolean("enable_v2_video", false);
                LOG.W(TAG, "enableVideoAPI2() - mIsEnableVideoAPI2:" + mIsEnableVideoAPI2);
            }
            result = mIsEnableVideoAPI2;
        }
        else
        {
            // Not tied to any camera type: only the global switch is read, not the per-camera
            // hardware scan.
            result = isEnableReprocessableCaptureSessionIfSupported();
        }
        return result;
    }

    public static boolean enableCameraAPI2ForAllMode()
    {
        if (mEnableCameraAPI2ForAllMode == null)
        {
            // Default false; isNeedTriggerPreCaptureFocus and isEnableCaptureSessionForSlowMotion
            // both derive from this value.
            mEnableCameraAPI2ForAllMode = FeatureTable.current().getBoolean(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, false);

            LOG.W(TAG, "enableCameraAPI2ForAllMode() - " + mEnableCameraAPI2ForAllMode);
        }

        return mEnableCameraAPI2ForAllMode;
    }

    public static boolean isControlYuvDenoiseOnApp()
    {
        boolean result = false;

        // Not controlled by the app while switching YUV post-processing is enabled
        if(!isEnabledSwitchYuvPP())
        {
            // Since isEnabledSwitchYuvPP returns false, this branch runs and the table value,
            // default false, decides.
            if (mIsControlYuvDenoiseOnApp == null)
            {
                mIsControlYuvDenoiseOnApp = FeatureTable.current().getBoolean(FeatureTable.Is_CONTROL_YUV_DENOISE, false);
                LOG.W(TAG, "isControlYuvDenoiseOnApp() - " + mIsControlYuvDenoiseOnApp);
            }

            result = mIsControlYuvDenoiseOnApp;
        }
        return result;
    }

    public static boolean isLocalGuideSupported()
    {
        if (mLocalGuideSupported == null)
        {
            mLocalGuideSupported = FeatureTable.current().getBoolean( FeatureTable.IS_LOCAL_GUIDE_SUPPORTED, false );
            LOG.W(TAG, "isLocalGuideSupported() - " + mLocalGuideSupported);
        }

        return mLocalGuideSupported;
    }

    public static boolean isSuperResolutionSupported(CameraType cameraType)
    {
        boolean isSupported = false;

        // Compared by identity against the two enum constants; any other camera type gives false.
        if (cameraType == CameraType.Main)
        {
            isSupported = CameraConfigFileReader.isMainCameraSuperResolutionSupported();
        }
        else if (cameraType == CameraType.Front)
        {
            isSupported = CameraConfigFileReader.isFrontCameraSuperResolutionSupported();
        }

        return isSupported;
    }


    public static int getCpuActiveCoresSetting()
    {
        if (mCpuActiveCoresSetting == null)
        {
            // Falls back to FeatureTable.DefaultValues when the table has no entry; the mask
            // setting below does the same.
            mCpuActiveCoresSetting = FeatureTable.current().getInt( FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_CORES,
                    FeatureTable.DefaultValues.IMAGE_PROCESSING_CPU_ACTIVE_CORES);
            LOG.W(TAG, "getCpuActiveCoresSetting() - " + mCpuActiveCoresSetting);
        }

        return mCpuActiveCoresSetting;
    }

    public static int getCpuActiveMaskSetting()
    {
        if (mCpuActiveMaskSetting == null)
        {
            mCpuActiveMaskSetting = FeatureTable.current().getInt( FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_MASK,
                    FeatureTable.DefaultValues.IMAGE_PROCESSING_CPU_ACTIVE_MASK);
            LOG.W(TAG, "getCpuActiveMaskSetting() - " + mCpuActiveMaskSetting);
        }

        return mCpuActiveMaskSetting;
    }

    public static boolean allowChangeAutoHdrToNone()
    {
        if (mAllowChangeAutoHdrToNone == null)
        {
            mAllowChangeAutoHdrToNone = FeatureTable.current().getBoolean( FeatureTable.ALLOW_CHANGE_AUTOHDR_TO_NONE, false);
            LOG.W(TAG, "allowChangeAutoHdrToNone() - " + mAllowChangeAutoHdrToNone);
        }

        return mAllowChangeAutoHdrToNone;
    }

    public static int getAutoHdrQueueSize_Main()
    {
        if (mAutoHdrQueueSize_Main == null)
        {
            // Queue sizes default to 21 for the main camera and 15 for the front; each is read
            // once.
            mAutoHdrQueueSize_Main = FeatureTable.current().getInt( FeatureTable.AUTO_HDR_QUEUE_SIZE_MAIN, 21);
            LOG.W(TAG, "getAutoHdrQueueSize_Main() - " + mAutoHdrQueueSize_Main);
        }

        return mAutoHdrQueueSize_Main;
    }

    public static int getAutoHdrQueueSize_Front()
    {
        if (mAutoHdrQueueSize_Front == null)
        {
            mAutoHdrQueueSize_Front = FeatureTable.current().getInt( FeatureTable.AUTO_HDR_QUEUE_SIZE_FRONT, 15);
            LOG.W(TAG, "getAutoHdrQueueSize_Front() - " + mAutoHdrQueueSize_Front);
        }

        return mAutoHdrQueueSize_Front;
    }

    public static int getPhotoSolidAdditionInputNum()
    {
        if (mPhotoSolidAdditionInputNum == null)
        {
            // Default 2 when the table has no entry; read once and logged.
            mPhotoSolidAdditionInputNum = FeatureTable.current().getInt( FeatureTable.PHOTOSOLID_ADDITIONAL_INPUT_NUM, 2);
            LOG.W(TAG, "getPhotoSolidAdditionInputNum() - " + mPhotoSolidAdditionInputNum);
        }

        return mPhotoSolidAdditionInputNum;
    }

    public static boolean isEnabledSwitchYuvPP()
    {
        return false;
    }

    public static boolean isCheckSdCardCapabilityAsync()
    {
        if (mCheckSdCardCapabilityAsync == null)
        {
            // Default false; read once and logged.
            mCheckSdCardCapabilityAsync = FeatureTable.current().getBoolean( FeatureTable.CHECK_SD_CARD_CAPABILITY_ASYNC, false);
            LOG.W(TAG, "isCheckSdCardCapabilityAsync() - " + mCheckSdCardCapabilityAsync);
        }

        return mCheckSdCardCapabilityAsync;
    }

    public static boolean isSupportHdrMakeUpEnabledSimultaneously()
    {
        if (mSupportHdrMakeUpEnabledSimultaneously == null)
        {
            // Default false; read once and logged.
            mSupportHdrMakeUpEnabledSimultaneously = FeatureTable.current().getBoolean( FeatureTable.IS_SUPPORT_HDR_AND_MAKEUP_ENABLED_SIMULTANEOUSLY, false);
            LOG.W(TAG, "isSupportHdrMakeUpEnabledSimultaneously() - " + mSupportHdrMakeUpEnabledSimultaneously);
        }

        return mSupportHdrMakeUpEnabledSimultaneously;
    }

    public static boolean isEnableDualCam(CameraType cameraType)
    {
        return false;
    }

    /**
     * Support is shown by loading the native library "dualcam_AS": success gives true, and a
     * failed load gives false. Either answer is cached, so the load is tried at most once per
     * process while the field stays set.
     */
    public static boolean isSupportedDualCam_ArcSoft()
    {
        if (mIsSupportedDualCam_ArcSoft == null) {
            try
            {
                // A successful load leaves the library loaded in the process.
                System.loadLibrary("dualcam_AS");
                mIsSupportedDualCam_ArcSoft = true;
            }
            catch(java.lang.Exception ex)
            {
                LOG.E(TAG, "isSupportedDualCam_ArcSoft ex:" + ex);
                mIsSupportedDualCam_ArcSoft = false;
            }
            catch(java.lang.UnsatisfiedLinkError err)
            {
                LOG.E(TAG, "isSupportedDualCam_ArcSoft linkErr:" + err);
                mIsSupportedDualCam_ArcSoft = false;
            }
        }
        // Either the try or one of the catches has set the field, so unboxing here works for both
        // outcomes.
        return mIsSupportedDualCam_ArcSoft.booleanValue();
    }

    public static boolean isRetinaFlashlightSupported()
    {
        // True only above Android N_MR1, that is from API 26 on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    public static boolean isRetinaFlashlightTorchModePreferred()
    {
        if (mIsRetinaFlashlightTorchModePreferred == null)
        {
            // Default true; read once and logged.
            mIsRetinaFlashlightTorchModePreferred = FeatureTable.current().getBoolean( FeatureTable.IS_RETINA_FLASHLIGHT_TORCH_MODE_PREFERRED, true);
            LOG.W(TAG, "isRetinaFlashlightTorchModePreferred() - " + mIsRetinaFlashlightTorchModePreferred);
        }

        return mIsRetinaFlashlightTorchModePreferred;
    }

    public static boolean isEnableReprocessableCaptureSessionIfSupported()
    {
        // This global switch gates isEnableReprocessableCaptureSession and, above API 25,
        // enableVideoAPI2; its default is true.
        if (mIsEnableReprocessableCaptureSessionIfSupported == null)
        {
            mIsEnableReprocessableCaptureSessionIfSupported = FeatureTable.current().getBoolean( FeatureTable.IS_ENABLE_REPROCESSABLE_CAPTURE_SESSION_IF_SUPPORTED, true);
            LOG.W(TAG, "isEnableReprocessableCaptureSessionIfSupported() - " + mIsEnableReprocessableCaptureSessionIfSupported);
        }

        return mIsEnableReprocessableCaptureSessionIfSupported;
    }
}
