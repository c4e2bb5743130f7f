/*
 * Collects per-device camera and hardware settings as static values and static queries. When the
 * class loads, the screen resolution picks fixed preview sizes for the main camera. The
 * front-camera sizes are then derived from those and from the customization flag for a VGA front
 * camera, and the MMS carrier profile and a settings bundle are read in the same pass. Other
 * queries either return fixed answers or read a source once and cache the answer in a static field
 * whose null value means not yet read. Those sources are the customization reader, the audio
 * service, sysfs sensor files, the camera config reader and the activity manager, and
 * getTotalMemory feeds the two RAM-size checks.
 */
package com.htc.camera2;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.htc.camera2.io.FileUtility;
import com.htc.lib0.HDKLib0Util;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is to get difference per device.
 */
public class DisplayDevice{
    public static final boolean NOT_SENSE_2_0 = true;
    /**
     * Evaluated once when the class loads; every screen constant below and both switches in the
     * static block depend on it, so its value fixes all preview sizes for the life of the process.
     */
    public static final ScreenResolution SCREEN_RESOLUTION = ScreenResolution.CURRENT;
    public static final int SCREEN_WIDTH = SCREEN_RESOLUTION.width;
    public static final int SCREEN_HEIGHT = SCREEN_RESOLUTION.height;
    /**
     * Integer division, so an odd width rounds down; for example a width of 541 gives a center of
     * 270.
     */
    public static final int SCREEN_CENTER_X = SCREEN_WIDTH / 2;
    public static final int SCREEN_CENTER_Y = SCREEN_HEIGHT / 2;
    public static final AspectRatio SCREEN_RATIO = SCREEN_RESOLUTION.aspectRatio;

    /**
     * Main-camera preview sizes, assigned only in the first switch of the static block according
     * to SCREEN_RESOLUTION.
     */
    public static int MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE;
    public static int MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE;
    public static int MAIN_CAMERA_PREVIEW_WIDTH_WIDE;
    public static int MAIN_CAMERA_PREVIEW_HEIGHT_WIDE;
    public static int MAIN_CAMERA_PREVIEW_WIDTH_4x3;
    public static int MAIN_CAMERA_PREVIEW_HEIGHT_4x3;
    public static int MAIN_CAMERA_PREVIEW_SIZE_1x1;
	/**
	 * 272 for every resolution except WQVGA and QVGA, which use 240.
	 */
	public static int DEFAULT_SQUARE_PICTURE_SIZE;

    /**
     * Front-camera wide preview size; the default case of the second switch copies the main-camera
     * wide size, so it relies on the first switch having run.
     */
    public static int FRONT_CAMERA_PREVIEW_WIDTH_WIDE;
    public static int FRONT_CAMERA_PREVIEW_HEIGHT_WIDE;
    /**
     * Blank finals assigned once near the end of the static block: 640, 480 and 480 when the front
     * camera is flagged VGA, otherwise copies of the main-camera 4:3 and square sizes.
     */
    public static final int FRONT_CAMERA_PREVIEW_WIDTH_4x3;
    public static final int FRONT_CAMERA_PREVIEW_HEIGHT_4x3;
    public static final int FRONT_CAMERA_PREVIEW_SIZE_1x1;
    /**
     * Only FWVGA screens get 608x480; every other resolution uses 688x544.
     */
    public static final int FRONT_CAMERA_PREVIEW_WIDTH_5x4 = SCREEN_RESOLUTION == ScreenResolution.FWVGA ? 608 : 688;
    public static final int FRONT_CAMERA_PREVIEW_HEIGHT_5x4 = SCREEN_RESOLUTION == ScreenResolution.FWVGA ? 480 : 544;
    
    /**
     * Set once in the static block from the System customization sku_id; any value other than the
     * three matched ids gives Default.
     */
    public static CustomMMS CUSTOM_MMS;
    
    private static Bundle mBundleSIE = null;

    /**
     * Cached result of isHtcDevice; null means not yet queried.
     */
    private static Boolean mIsHtcDevice;

    public enum CustomMMS {Default, ATT, Sprint, Verizon}

    static {
        // Picks main-camera preview sizes per screen resolution; for example FHD gives ultra-wide
        // 2160x1088, wide 1920x1088, 4:3 1440x1088 and square 1088. This switch must stay first
        // because the second switch and the front-camera 4:3 and square assignments read these
        // values.
        switch (SCREEN_RESOLUTION) {
            case FWQHD:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 2880;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 1440;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 1920;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 1088;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 1920;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 1440;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 1440;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;
            case FHD:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 2160;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 1088;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 1920;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 1088;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 1440;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 1088;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 1088;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;
            case QHD:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 1080;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 540;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 960;
                // On QHD the Broadcom platform uses 540-based heights and a 720x540 4:3 preview;
                // other platforms use 544 heights and 640x480.
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = isBroadcomPlatform() ?
                        540 : 544;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = isBroadcomPlatform() ? 720 : 640;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = isBroadcomPlatform() ?
                        540 : 480;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = isBroadcomPlatform() ?
                        540 : 544;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case WVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 960;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 480;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 800;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 480;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 640;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 480;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 480;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case FWVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 960;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 480;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 864;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 480;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 640;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 480;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 480;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case WXGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 1280;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 752;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 1280;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 752;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 960;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 720;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 752;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case WSVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 1216;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 608;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 1024;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 608;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 960;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 720;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 752;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case WQVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 480;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 240;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 400;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 240;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 320;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 240;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 240;
                DEFAULT_SQUARE_PICTURE_SIZE = 240;
                break;

            case HVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 640;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 320;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 400;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 320;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 384;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 288;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 320;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;

            case QVGA:
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 384;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 192;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 288;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 192;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 320;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 240;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = 240;
                DEFAULT_SQUARE_PICTURE_SIZE = 240;
                break;

            default:
                // Any resolution not listed above falls here with 1280x720 wide and 960x720 4:3;
                // only the square size depends on the platform, 960 on Nvidia and 720 elsewhere.
                MAIN_CAMERA_PREVIEW_WIDTH_ULTRAWIDE = 1440;
                MAIN_CAMERA_PREVIEW_HEIGHT_ULTRAWIDE = 720;
                MAIN_CAMERA_PREVIEW_WIDTH_WIDE = 1280;
                MAIN_CAMERA_PREVIEW_HEIGHT_WIDE = 720;
                MAIN_CAMERA_PREVIEW_WIDTH_4x3 = 960;
                MAIN_CAMERA_PREVIEW_HEIGHT_4x3 = 720;
                MAIN_CAMERA_PREVIEW_SIZE_1x1 = isNvidiaPlatform() ? 960
                        : 720;
                DEFAULT_SQUARE_PICTURE_SIZE = 272;
                break;
        }

        // supportWideScreen2ndCamera() is itself !isVGA2ndCamera(), so the QHD and WVGA tests
        // reduce to whether the front camera is flagged VGA; for example QHD with a VGA front
        // camera gives 640x368, otherwise 960x544.
        switch (SCREEN_RESOLUTION) {
            case QHD:
                if (supportWideScreen2ndCamera() && !isVGA2ndCamera()) {
                    FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 960;
                    FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 544;
                } else {
                    FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 640;
                    FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 368;
                }
                break;

            case WVGA:
                if (supportWideScreen2ndCamera() && !isVGA2ndCamera()) {
                    FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 800;
                    FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 480;
                } else {
                    FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 640;
                    FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 384;
                }
                break;

            case WSVGA:
                FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 1232;
                FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 720;
                break;

            case HVGA:
                FRONT_CAMERA_PREVIEW_WIDTH_WIDE = 640;
                FRONT_CAMERA_PREVIEW_HEIGHT_WIDE = 416;
                break;
                
            // Every other resolution, FHD and FWQHD included, reuses the main-camera wide size
            // computed by the first switch.
            default:
                FRONT_CAMERA_PREVIEW_WIDTH_WIDE =  MAIN_CAMERA_PREVIEW_WIDTH_WIDE;
                FRONT_CAMERA_PREVIEW_HEIGHT_WIDE =  MAIN_CAMERA_PREVIEW_HEIGHT_WIDE;
                break;
        }

        // These blank finals must be assigned on every path through the initializer;
        // isVGA2ndCamera caches its flag, so the repeated calls read the customization only once.
        FRONT_CAMERA_PREVIEW_WIDTH_4x3 = isVGA2ndCamera() ? 640 : MAIN_CAMERA_PREVIEW_WIDTH_4x3;
        FRONT_CAMERA_PREVIEW_HEIGHT_4x3 = isVGA2ndCamera() ? 480 : MAIN_CAMERA_PREVIEW_HEIGHT_4x3;
        FRONT_CAMERA_PREVIEW_SIZE_1x1 = isVGA2ndCamera() ? 480 : MAIN_CAMERA_PREVIEW_SIZE_1x1;
        
        // A missing sku_id reads as 0, which matches none of the ids below and leaves CUSTOM_MMS
        // at Default.
        int sku_id = getCustomizationReader("System").readInteger("sku_id", 0);
        if (sku_id == 13 ) { //Verizon
            CUSTOM_MMS = CustomMMS.Verizon;
        }
        else if (sku_id == 7) { //ATT
            CUSTOM_MMS = CustomMMS.ATT;
        }
        else if (sku_id == 10) { //Sprint
            CUSTOM_MMS = CustomMMS.Sprint;
        }
        else {
            CUSTOM_MMS = CustomMMS.Default;
        }
        // Runs during class initialization, so CameraApplication.current() must already return the
        // application the first time any member of this class is touched; an exception here fails
        // the whole class initialization.
        mBundleSIE = CameraApplication.current().getSIEBundle(false);
    }

    /**
     * Asks the HDK utility once and caches the answer in mIsHtcDevice for later calls.
     */
    public static boolean isHtcDevice() {
        if (mIsHtcDevice == null) {
            mIsHtcDevice = HDKLib0Util.isHTCDevice() ? true : false;
        }
        return mIsHtcDevice;
    }

    /**
     * Declared without an initializer, so the value cached by the static block's calls to
     * isVGA2ndCamera survives; an explicit null initializer here would run after the static block
     * and discard it, forcing one more read.
     */
    private static Boolean mIsVGA2ndCamera;

    /**
     * Reads is_vga_front_cam from the Camera customization once, defaulting to false, and caches
     * it; the static block calls this while choosing front-camera preview sizes.
     */
    public static boolean isVGA2ndCamera() {
        if (mIsVGA2ndCamera == null) {
            mIsVGA2ndCamera = getCustomizationReader("Camera")
                .readBoolean("is_vga_front_cam", false);
        }
        return mIsVGA2ndCamera;
    }

    public static boolean supportSensor() {
        return true;
    }

	public static boolean supportBlinkDetect() {
		return false;
	}
	
    public static boolean supportSensorFocus() {
        return true;
    }

    public final static boolean supportScene() {
        return true;
    }

    public static boolean canCancelFocus() {
        return true;
    }

	public static boolean supportSpecific2ndCamera() {
        return false;
    }
	
	/**
	 * Always the inverse of isVGA2ndCamera, so changing the VGA flag also changes this answer.
	 */
	public static boolean supportWideScreen2ndCamera(){
		return !isVGA2ndCamera();
	}

    public static boolean captrueFullSize() {
		return true;
    }
    
    public static boolean notSupportH264() {
        return false;
    }

    public static boolean supportFaceDetection() {
        return true;
    }

    public static boolean isHalfPCB() {
        return true;
    }

    public static boolean supportIconRotate() {
        return true;
    }

    /**
     * Delegates to supportIconRotate so both answers stay the same.
     */
    public static boolean supportCamcorderRotate() {
        return supportIconRotate();
    }

    private static Boolean mSupportStereoRecord;

    /**
     * Queries the audio service's MIC_NUM parameter once and caches the answer; only an exact
     * "single mic" reply yields false, while null, empty, "not single mic" or any unrecognized
     * reply yields true.
     */
    public static boolean supportStereoRecord() {
        if (mSupportStereoRecord == null) {
            AudioManager am = (AudioManager) (CameraApplication.current()).getSystemService(Context.AUDIO_SERVICE);
            String KEY_SUPPORT_STEREO_RECORD = "MIC_NUM";
            String VALUE_SUPPORT_STEREO_RECORD = "not single mic";
            String VALUE_NOSUPPORT_STEREO_RECORD = "single mic";
            String value = am.getParameters(KEY_SUPPORT_STEREO_RECORD);
            if (value == null || value.isEmpty()) {
                mSupportStereoRecord = true;
            } else if (value.equals(VALUE_SUPPORT_STEREO_RECORD)) {
                mSupportStereoRecord = true;
            } else if (value.equals(VALUE_NOSUPPORT_STEREO_RECORD)) {
                mSupportStereoRecord = false;
            } else {
                mSupportStereoRecord = true;
            }
        }
        return mSupportStereoRecord;
    }

    public static boolean supportOnlyMP4VideoFormat() {
        return true;
    }

    private static Boolean mIsChinaRegion;

    /**
     * Reads the System customization region once, defaulting to 0, and caches true only when it
     * equals 3.
     */
    public static boolean ishtcChina() {
        if (mIsChinaRegion == null) {
            if (getCustomizationReader("System").readInteger("region", 0) == 3) {
                mIsChinaRegion = true;
            } else {
                mIsChinaRegion = false;
            }
        }

        return mIsChinaRegion;
    }

    public static boolean supportVideoSnapshot() {
        return true;
    }

    private static Boolean mIsLowEndDevice;

    /**
     * Reads is_low_end_device from the Camera customization once, defaulting to false, and caches
     * it.
     */
    public static boolean isLowEndDevice() {
        if (mIsLowEndDevice == null) {
            mIsLowEndDevice = getCustomizationReader("Camera")
                .readBoolean("is_low_end_device", false);
        }
        return mIsLowEndDevice;
    }

    /**
     * These three platform checks compare HardwarePlatform.CURRENT on each call; nothing is cached
     * here.
     */
    public static boolean isNvidiaPlatform() {
        return (HardwarePlatform.CURRENT == HardwarePlatform.Nvidia) ? true : false;
    }

    public static boolean isBroadcomPlatform() {
        return (HardwarePlatform.CURRENT == HardwarePlatform.Broadcom) ? true : false;
    }

    public static boolean isMTKPlatform() {
        return (HardwarePlatform.CURRENT == HardwarePlatform.MTK) ? true : false;
    }

    public static boolean needForce48KAudioSamplingRate() {
        return true;
    }

    private static FrontCameraPosition mfrontCameraPosition;

    public enum FrontCameraPosition {Left, Right, Center}

    /**
     * Reads frontcamera_position from the Camera customization once, defaulting to "Right" when
     * unset; Left and Right must match exactly, including case, and any other string, such as
     * "left", becomes Center.
     */
    public static FrontCameraPosition getFrontCameraPosition() {
        if (mfrontCameraPosition == null) {
            String res = getCustomizationReader("Camera").readString("frontcamera_position", "Right");
            if (res.equals("Left")) {
                mfrontCameraPosition = FrontCameraPosition.Left;
            } else if (res.equals("Right")) {
                mfrontCameraPosition = FrontCameraPosition.Right;
            } else {
                mfrontCameraPosition = FrontCameraPosition.Center;
            }
        }
        return mfrontCameraPosition;
    }

    public static boolean supportSaveMirrorImage() {
        return true;
    }

    public static boolean keepPreviewRatio() {
        return false;
    }

    /**
     * Builds a new customization manager on every call and asks it for the reader of the given
     * application name; the getters in this class cache the values they read, not the reader.
     */
    public static HtcWrapCustomizationReader getCustomizationReader(String AppName) {
        HtcWrapCustomizationManager manager = new HtcWrapCustomizationManager();
        return manager.getCustomizationReader(AppName, 1, true);
    }

    /**
     * Cached result of hasSubCamera, false included, so the sysfs files are not read again once a
     * result is stored.
     */
    private static Boolean mHasSubCamera = null;
    public static boolean hasSubCamera() {
        if (mHasSubCamera == null) {
            LOG.W("DisplayDevice", "hasSubCamera() - Checking sub camera");
            
            boolean hasSubCamera = false;
            String[] sensorFilePaths = new String[] {
                "/sys/android_camera2/sensor",
                "/sys/android_camera3/sensor",
            };
            
            // Walks the paths from last to first, so camera3 is checked before camera2; the first
            // file whose first line ends with "subcam" stops the search.
            for (int i = sensorFilePaths.length - 1 ; i >= 0 ; --i) {
                try {
                    File file = new File(sensorFilePaths[i]);
                    if (file.exists()) {
                        BufferedReader reader = null;
                        
                        try {
                            // Only the first line is read; a missing line or any other suffix
                            // moves on to the next path.
                            reader = new BufferedReader(new FileReader(file), 64);
                            String modelName = reader.readLine();
                            // Not a sub camera sensor, try the next file
                            if (modelName == null || !modelName.endsWith("subcam")) {
                                continue;
                            }
                            hasSubCamera = true;
                            
                            break;
                            
                        } finally {
                            // Runs on continue and break as well as on exceptions, so the reader
                            // is closed on every exit from this try.
                            FileUtility.closeSilently(reader);
                            reader = null;
                        }
                        
                    }
                } catch (Throwable e) {
                    // A failure on one path is logged and the loop goes on to the next path, so
                    // that file counts as having no sub camera.
                    LOG.E("DisplayDevice", "hasSubCamera() - Fail to check sensor file '" + sensorFilePaths[i] + "'", e);
                }
            }
            
            if (hasSubCamera) {
                LOG.W("DisplayDevice", "hasSubCamera() - Has sub camera");
            }
            else {
                LOG.W("DisplayDevice", "hasSubCamera() - No sub camera");
            }
            mHasSubCamera = hasSubCamera;
        }
        return mHasSubCamera;
    }
    
    /**
     * Copies of the config reader's ultra-pixel resolution lists, filled on first use; a null list
     * from the reader becomes an empty array, so the reader is not queried again.
     */
    private static String[] mMainCameraSupportedUltraPixelResolutions;
    private static String[] mFrontCameraSupportedUltraPixelResolutions;
    public static boolean isUltraPixelResolution(final CameraType cameraType, final Resolution openResolution) {
        boolean bUltraPixelResolution = false;
        // Each entry must have the form WIDTHxHEIGHT and is split at the first x, so "2688x1520"
        // matches width 2688 and height 1520; an entry without an x makes substring throw.
        final String SEPERATOR = "x";
        
        if (mMainCameraSupportedUltraPixelResolutions == null) {
            List<String> supportedresolutions = new ArrayList<String>();
            if (CameraConfigFileReader.getMainCameraSupportedUltraPixelResolutions() != null) {
                for (String sUltraPixelres : CameraConfigFileReader.getMainCameraSupportedUltraPixelResolutions()) {
                    supportedresolutions.add(sUltraPixelres);
                }
            }
            mMainCameraSupportedUltraPixelResolutions = new String[supportedresolutions.size()];
            supportedresolutions.toArray(mMainCameraSupportedUltraPixelResolutions);
        }
        
        if (mFrontCameraSupportedUltraPixelResolutions == null) {
            List<String> supportedresolutions = new ArrayList<String>();
            if (CameraConfigFileReader.getFrontCameraSupportedUltraPixelResolutions() != null) {
                for (String sUltraPixelres : CameraConfigFileReader.getFrontCameraSupportedUltraPixelResolutions()) {
                    supportedresolutions.add(sUltraPixelres);
                }
            }
            mFrontCameraSupportedUltraPixelResolutions = new String[supportedresolutions.size()];
            supportedresolutions.toArray(mFrontCameraSupportedUltraPixelResolutions);
        }
        
        // Any camera type that is not the main camera is checked against the front-camera list.
        if (cameraType.isMainCamera()) {
            // With no entries configured the answer is false, and a warning is logged on every
            // call.
            if (mMainCameraSupportedUltraPixelResolutions == null || mMainCameraSupportedUltraPixelResolutions.length == 0) {
                LOG.W("DisplayDevice", "isUltraPixelResolution() - " + cameraType + " : no ultrapixel resolution defined!!");
                return bUltraPixelResolution;
            }
            
            // Linear scan; the first entry whose width and height both equal the opened resolution
            // ends the loop with true.
            for (String sUltraPixelres : mMainCameraSupportedUltraPixelResolutions) {
                if ((openResolution.getWidth() == Integer.parseInt(sUltraPixelres.substring(0, sUltraPixelres.indexOf(SEPERATOR)))) 
                        && (openResolution.getHeight() == Integer.parseInt(sUltraPixelres.substring(sUltraPixelres.indexOf(SEPERATOR) + 1)))) {
                    bUltraPixelResolution = true;
                    break;
                }
            }
        } else {
            if (mFrontCameraSupportedUltraPixelResolutions == null || mFrontCameraSupportedUltraPixelResolutions.length == 0) {
                LOG.W("DisplayDevice", "isUltraPixelResolution() - " + cameraType + ": no ultrapixel resolution defined!!");
                return bUltraPixelResolution;
            }
            
            for (String sUltraPixelres : mFrontCameraSupportedUltraPixelResolutions) {
                if ((openResolution.getWidth() == Integer.parseInt(sUltraPixelres.substring(0, sUltraPixelres.indexOf(SEPERATOR)))) 
                        && (openResolution.getHeight() == Integer.parseInt(sUltraPixelres.substring(sUltraPixelres.indexOf(SEPERATOR) + 1)))) {
                    bUltraPixelResolution = true;
                    break;
                }
            }
        }
        return bUltraPixelResolution;
    }
    
    /**
     * Volatile so that a value stored by one thread is seen by others; null means the activity
     * manager has not been asked yet.
     */
    private static volatile Long mTotalMemory;
    /**
     * Asks ActivityManager for MemoryInfo once and caches totalMem, the total memory in bytes, for
     * the RAM-size checks below.
     */
    public static long getTotalMemory() {
        if (mTotalMemory == null) {
            final ActivityManager activityManager = (ActivityManager) CameraApplication.current().getSystemService(Context.ACTIVITY_SERVICE); 
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            mTotalMemory = memoryInfo.totalMem;
            LOG.V("DisplayDevice", "getTotalMemory() - Total memory is ", mTotalMemory);
        }
        return mTotalMemory;
    }
    
    /**
     * True at or below 1.5 GiB, which is 1610612736 bytes; the threshold is a double, so the long
     * is widened for the comparison.
     */
    public static boolean isSmallRamDevice() {
        long totalMemory = getTotalMemory();
        return totalMemory <= 1.5 * 1024 * 1024 * 1024;
    }
    /**
     * True at or above 3.5 GiB, which is 3758096384 bytes; a device reporting 3.7 GiB counts, and
     * one reporting 3.4 GiB does not.
     */
    public static boolean isRamAbove4G() {
        long totalMemory = getTotalMemory();
        return totalMemory >= 3.5 * 1024 * 1024 * 1024;
    }
}
