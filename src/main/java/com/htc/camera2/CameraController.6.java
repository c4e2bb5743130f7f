package com.htc.camera2;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.os.Handler;
import android.util.Size;
import com.htc.camera2.imaging.ImageUtility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraController {
    //
    // static private variable
    //
    static private CameraAPI mCameraAPI = CameraAPI.V1;
    /**
     * These sessions are static, so every instance shares them. They are read under
     * mcameraAPI2StateLock.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;

    //
    // Static Object
    //
    private final static Object mcameraAPI2StateLock = new Object(); //lock to protect mCaptureSession and the API2 preview requests

    private final static Object mListPrePreviewPropsLock = new Object();
    /**
     * Guarded by mListPrePreviewPropsLock, not by the API2 state lock.
     */
    private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();

    //
    // Object
    //
    // Camera / Config
    private final CameraType mCameraType;
    private final com.htc.camera2.imaging.Size mPictureSize;
    private final com.htc.camera2.imaging.Size mJpegThumbnailSize;
    private String mFlashMode;
    private String mDefaultFlashMode;
    private String mSceneMode;
    private String mWhiteBalance;
    private String mAntibanding;
    private Integer mJpegQuality;
    private Integer mRotation;
    private Location mLocation;
    private volatile Camera mCamera;
    private Camera.Parameters mCameraParameters = null;

    private boolean mIsPictureSizeChanged;
    private boolean mIsViewAngleChanged;
    private volatile boolean mIsDriverPreviewStarted; //Torch is not applied before the driver preview has started
    private boolean mIsFirstSetFlashRunPosted = false;
    private boolean mIsSetFlashRunPosted = false;

    // Object on API2
    private HTCCameraParameter mCachedCameraParameters;
    private Handler mBackgroundHandler;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private StreamConfigurationMap mStreamConfigurationMap;
    private List<String> mSupportedFlashModes;
    private List<String> mSupportedSceneModes;
    private List<String> mSupportedWhiteBalance;
    private List<String> mSupportedAntibanding;
    // Object on API2 for Slow motion 
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    private List<CaptureRequest> mSlowMotionRequest;


    // Handler
    private Handler mHandler = null;

    /**
     * One queued capture-request key and value, collected while no preview session exists.
     * nCustomKeyID stays 0 unless the three-argument constructor is used.
     */
    private static class PropPair {

        public CaptureRequest.Key key = null;
        public Object value = null;
        public int nCustomKeyID = 0;

        public PropPair(CaptureRequest.Key key, Object value) {
            this.key = key;
            this.value = value;
        }

        public PropPair(CaptureRequest.Key key, Object value, int nCustomKeyID) {
            this.key = key;
            this.value = value;
            this.nCustomKeyID = nCustomKeyID;
        }
    }

    //
    // public methods
    //

    // Picture / Image
    public void setPictureSizeParameter(int width, int height) {
        throwIfClosed();
        // Set picture size
        mPictureSize.width = width;
        mPictureSize.height = height;
        //API2
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setPictureSizeParameter() - API2. Ignore");
            // Set thumbnail size
            com.htc.camera2.imaging.Size thumbnailSize = ImageUtility.findNearestSize_ImagingSize(width, height, getSupportedJpegThumbnailSizes(), null);
            if (thumbnailSize != null) {
                LOG.V("CameraController", "setPictureSizeParameter() - Thumbnail image size : ", thumbnailSize.width, " x ", thumbnailSize.height);
                setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height);
            } else {
                LOG.E("CameraController", "setPictureSizeParameter() - Cannot find suitable thumbnail image size");
            }
            // RENEW view angle
            mIsPictureSizeChanged = true;
            mIsViewAngleChanged = true;
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setPictureSizeParameter() - No camera object");
            return;
        }
        LOG.V("CameraController", "setPictureSizeParameter() - Picture size : ", width, " x ", height);
        // Parameters are fetched once and then edited in place. This method never calls
        // setParameters on the camera.
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        // Set picture size
        mCameraParameters.setPictureSize(width, height);
        // Set thumbnail size
        Camera.Size thumbnailSize = ImageUtility.findNearestSize(width, height, mCameraParameters.getSupportedJpegThumbnailSizes(), null);
        if (thumbnailSize != null) {
            LOG.V("CameraController", "setPictureSizeParameter() - Thumbnail image size : ", thumbnailSize.width, " x ", thumbnailSize.height);
            mCameraParameters.setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height);
            // On MTK platforms the thumbnail quality is fixed at 60.
            if (DisplayDevice.isMTKPlatform())
                mCameraParameters.setJpegThumbnailQuality(60);
        } else {
            LOG.E("CameraController", "setPictureSizeParameter() - Cannot find suitable thumbnail image size");
        }
        // RENEW view angle
        mIsPictureSizeChanged = true;
        mIsViewAngleChanged = true;
    }

    public boolean isHighVideoBitrateEnabled() {
        final String KEY_HIGH_VIDEO_BITRATE = "HighVideoBitrate";
        boolean isEnabled = false;
        // A missing or non-numeric key lands in the catch block and reads as disabled. Any
        // non-zero value means enabled.
        try {
            if (mCameraAPI == CameraAPI.V2) {
                if (mCachedCameraParameters == null)
                    return isEnabled;
                isEnabled = (0 == mCachedCameraParameters.getInt(KEY_HIGH_VIDEO_BITRATE) ? false : true);
            } else {
                if (mCameraParameters == null)
                    return isEnabled;
                isEnabled = (0 == mCameraParameters.getInt(KEY_HIGH_VIDEO_BITRATE) ? false : true);
            }
        } catch (Exception e) {
            LOG.E("CameraController", "isHighVideoBitrateEnabled() parameter is not exist");
        }
        return isEnabled;
    }


    public void setJpegThumbnailSize(int width, int height) {
        throwIfClosed();
        // Set thumbnail size
        mJpegThumbnailSize.width = width;
        mJpegThumbnailSize.height = height;
        //API2
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setJpegThumbnailSize() - API2. Ignore");
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setJpegThumbnailSize() - No camera object");
            return;
        }
        LOG.V("CameraController", "setJpegThumbnailSize() - ", width, " x ", height);
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        // Set thumbnail size
        List<Camera.Size> supportedSizes = mCameraParameters.getSupportedJpegThumbnailSizes();
        boolean foundIt = false;
        // Only an exact width and height match is accepted. There is no rounding to the nearest
        // size here.
        for (int i = supportedSizes.size() - 1; i >= 0; i--) {
            Camera.Size testing = supportedSizes.get(i);
            if (testing.width == width && testing.height == height) {
                foundIt = true;
                break;
            }
        }
        if (!foundIt) {
            LOG.E("CameraController", "setJpegThumbnailSize() - Size is unsupported");
            return;
        }
        mCameraParameters.setJpegThumbnailSize(width, height);
    }

    /**
     * Get large preview size on panorama mode
     * @return size of preview
     */
    public com.htc.camera2.imaging.Size getPanoramaPreviewSize() {
        if(mCameraParameters == null) {
            return null;
        }

        com.htc.camera2.imaging.Size size = null;
        String parameters = mCameraParameters.get("panorama-preview-size");
        if(parameters != null && parameters.length() != 0){
            LOG.V("CameraController", "getPanoramaPreviewSize() - " + parameters);
            // Expects "WIDTHxHEIGHT", for example "1920x1080" gives 1920 and 1080. No 'x' gives
            // null. Non-numeric parts throw NumberFormatException, which is not caught here.
            int xIndex = parameters.indexOf('x');
            if (xIndex != -1) {
                String previewWidth = parameters.substring(0, xIndex);
                String previewHeight = parameters.substring(xIndex + 1);
                size = new com.htc.camera2.imaging.Size(Integer.parseInt(previewWidth), Integer.parseInt(previewHeight));
            }
        }
        else {
            LOG.V("CameraController", "getPanoramaPreviewSize() -  not support large preview size on panorama");
        }
        return size;
    }

    public void setJpegQuality(int quality) {
        throwIfClosed();
        // The value is kept on API2 too, but there it is not passed to the camera from here.
        mJpegQuality = quality;
        if (mCameraAPI == CameraAPI.V2) {
            LOG.E("CameraController", "setJpegQuality() - API2. Ignore");
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setJpegQuality() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setJpegQuality(quality);
    }

    public void setRotation(int rotation) {
        throwIfClosed();
        mRotation = rotation;
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setRotation() - API2. Ignore");
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setRotation() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setRotation(rotation);
    }

    public void setLocation(Location loc) {
        throwIfClosed();
        mLocation = loc;
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setLocation() - API2. Ignore. Location Null:" + (mLocation == null));
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setLocation() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        // Old GPS data is always cleared first, so a null location or a (0,0) location leaves the
        // photo with no GPS tags at all.
        mCameraParameters.removeGpsData();
        if (loc != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            // Exactly (0.0, 0.0) counts as no fix. A point with only one coordinate at zero is
            // still tagged.
            boolean hasLatLon = (latitude != 0.0d) || (longitude != 0.0d);
            if (hasLatLon) {
                mCameraParameters.setGpsLatitude(latitude);
                mCameraParameters.setGpsLongitude(longitude);
                // The provider name is sent upper-cased, for example "gps" becomes "GPS".
                mCameraParameters.setGpsProcessingMethod(loc.getProvider().toUpperCase());
                if (loc.hasAltitude()) {
                    mCameraParameters.setGpsAltitude(loc.getAltitude());
                } else {
                    // When the fix has no altitude, 0 is written instead of leaving the altitude
                    // tag out.
                    mCameraParameters.setGpsAltitude(0);
                }
                if (loc.getTime() != 0) {
                    LOG.V("CameraController", "Location.getTime():" + loc.getTime());
                    // Location.getTime() is UTC in milliseconds.
                    // gps-timestamp is UTC in seconds.
                    long utcTimeSeconds = loc.getTime() / 1000L;
                    LOG.V("CameraController", "utcTimeSeconds:" + utcTimeSeconds);
                    mCameraParameters.setGpsTimestamp(utcTimeSeconds);
                }
                LOG.V("CameraController", "add gps location on photo");
            } else {
                LOG.V("CameraController", "not add gps location on photo - hasLatLon = false");
            }
        } else {
            LOG.V("CameraController", "not add gps location on photo - loc = null");
        }
    }

    public void setWhiteBalance(String value) {
        throwIfClosed();
        // Check
        if (mSupportedWhiteBalance == null) {
            LOG.E("CameraController", "setWhiteBalance() - No supported white balance");
        }
        // Set white balance
        // //Default white balance mode
        if (value == null || !isSupported(value, mSupportedWhiteBalance)) {
            value = Camera.Parameters.WHITE_BALANCE_AUTO;
        }
        mWhiteBalance = value;
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setWhiteBalance() - API2. Ignore.");
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setWhiteBalance() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setWhiteBalance(value);
    }

    public void setManualFocus(int value) {
        throwIfClosed();
        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setManualFocus() - API2. Ignore");
            return;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            // Writes the raw "focus" key on the cached Camera1 parameters.
            mCameraParameters.set("focus", value);
        }
    }

    public void setFlashMode(String value) {
        throwIfClosed();
        // Set flash mode
        if (mSupportedFlashModes == null) {
            LOG.E("CameraController", "setFlashMode() - No supported flash mode");
        }
        // An unsupported or null mode falls back to mDefaultFlashMode. With no default, the call
        // returns and leaves mFlashMode unchanged.
        if (value == null || !isSupported(value, mSupportedFlashModes)) {
            if (mDefaultFlashMode == null) {
                LOG.W("CameraController", "setFlashMode() - Flash is not supported");
                return;
            }
            value = mDefaultFlashMode;
        }
        mFlashMode = value;
        if (mCameraAPI == CameraAPI.V2) {
            // Holding the state lock keeps the builder and the static sessions from changing while
            // the request is rebuilt and resubmitted.
            synchronized (mcameraAPI2StateLock) {
                LOG.V("CameraController", "setFlashMode() - API2", mFlashMode);
                try {
                    //Photo preview: flash is enabled through CONTROL_AE_MODE
                    //Video preview: flash is set through CaptureRequest.FLASH_MODE { OFF, SINGLE, TORCH }
                    if (mPreviewRequestBuilder != null && mCaptureSession != null) {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)); 

                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                     } else if (mPreviewRequestBuilder != null && mVideoPreviewSession != null) {
                            if (mFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            } else {
                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            }

                        // A constrained high-speed session accepts only request lists built by
                        // createHighSpeedRequestList, sent with setRepeatingBurst. The burst goes
                        // through mPreviewSessionHighSpeed, and the list is kept in
                        // mSlowMotionRequest.
                        if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            LOG.V("CameraController", "setFlashMode() - CameraConstrainedHighSpeedCaptureSession process");
                        } else {
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    } else {
                        LOG.W("CameraController", "setFlashMode() mPreviewRequestBuilder or mCaptureSession is null");
                         // With no builder or session yet, the AE mode is queued for later. The
                         // list lock is taken while mcameraAPI2StateLock is already held, so other
                         // code that takes both must keep the same order. Only CONTROL_AE_MODE is
                         // queued here; the video FLASH_MODE value is not.
                         if (mListPrePreviewProps != null) {
                            synchronized (mListPrePreviewPropsLock) {
                                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)));
                            }
                        }
                    }
                } catch (CameraAccessException | IllegalStateException e) {
                    LOG.E("CameraController", "setFlashMode()- API2. exception:", e);
                }
            }
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setFlashMode() - No camera object");
            return;
        }
        // Torch set before preview has started is applied later
        if (mIsDriverPreviewStarted || !"torch".equals(value)) {
            // After the preview has started, torch is not written straight into the parameters.
            // mSetFlashRunnable is posted with a 500 ms delay, and mIsSetFlashRunPosted keeps a
            // second torch call from posting it again while the first is still set.
            if ("torch".equals(value) && !mIsFirstSetFlashRunPosted) {
                if (mHandler == null) {
                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one.
                    mHandler = new Handler();
                }
                if (mHandler != null && (!mIsSetFlashRunPosted)) {
                    mIsSetFlashRunPosted = true;
                    long delayMillis = 500;
                    mHandler.postDelayed(mSetFlashRunnable, delayMillis);
                    LOG.V("CameraController", "setFlashMode() - postDelayed mSetFlashRunnable");
                }
            } else {
                if (mCameraParameters == null) {
                    mCameraParameters = mCamera.getParameters();
                }
                mCameraParameters.setFlashMode(value);
            }
        } else {
            LOG.W("CameraController", "setFlashMode() - Set to torch before starting preview, apply flash parameter later");
        }
    }

    @SuppressWarnings("deprecation")
    public void setSceneMode(String mode) {
        throwIfClosed();
        // Check supported scene mode
        if (mSupportedSceneModes == null) {
            LOG.E("CameraController", "setSceneMode() - No supported scene mode");
        }
        // Burst and Panorama are accepted, ignoring case, and "zoe" only in exact lower case, even
        // when the supported list lacks them. Anything else falls back to auto.
        if (mode == null || !(isSupported(mode, mSupportedSceneModes) || mode.equalsIgnoreCase(Scene.Burst.name()) || mode.equals("zoe") || mode.equalsIgnoreCase(Scene.Panorama.name()) )) {
            mode = Camera.Parameters.SCENE_MODE_AUTO;
        }
        mSceneMode = mode;
        if (mCameraAPI == CameraAPI.V2) {
            // mSceneMode is always recorded, but on API2 it reaches the camera only when the
            // reprocessable capture session is enabled for this camera type.
            if (FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                setCamera2Parameter("scene", Scene.getSceneFromString(mode), true);
                LOG.W("CameraController", "setSceneMode() - API2. " + mSceneMode);
            } else {
                LOG.W("CameraController", "setSceneMode() - API2. Do not support ReprocessableCaptureSession");
            }
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setSceneMode() - No camera object");
            return;
        }
        // Apply scene mode
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setSceneMode(mode);
    }

    public String getSceneMode() {
        return mSceneMode;
    }

    public void setAntibanding(String value) {
        throwIfClosed();
        // Check
        if (mSupportedAntibanding == null) {
            LOG.E("CameraController", "setAntibanding() - No supported anti-banding");
        }
        // Set anti-banding
        // //Default anti-banding mode
        if (value == null || !isSupported(value, mSupportedAntibanding)) {
            value = Camera.Parameters.ANTIBANDING_AUTO;
        }
        mAntibanding = value;
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.V("CameraController", "setAntibanding() - API2.");
                try {
                    if (mPreviewRequestBuilder != null && mCaptureSession != null) {
                        boolean bavaliableValue = true;
                        // Maps the Camera1 antibanding strings to API2 constants. Any other string
                        // leaves the request untouched and does not resubmit it.
                        if (value.equals("auto")) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
                        } else if (value.equals("50hz")) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ);
                        } else if (value.equals("60hz")) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ);
                        } else if (value.equals("off")) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
                        } else {
                            LOG.V("CameraController", "setAntibanding() invalid value");
                            bavaliableValue = false;
                        }
                        if (bavaliableValue) {
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    } else if (mPreviewRequestBuilder != null && mVideoPreviewSession != null) {
                        // On the video session the antibanding key is not set. The current builder
                        // is resubmitted as it is, with no capture callback.
                        boolean bavaliableValue = true;
                        if (bavaliableValue) {
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                        }
                    } else {
                        LOG.W("CameraController", "" + "setAntibanding() mPreviewRequestBuilder or mCaptureSession is null");
                    }
                } catch (CameraAccessException | IllegalStateException e) {
                    LOG.E("CameraController", "setAntibanding()- API2. exception:", e);
                }
            }
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setAntibanding() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setAntibanding(value);
    }

    public final List<com.htc.camera2.imaging.Size> getSupportedPictureSizes() {
        List<com.htc.camera2.imaging.Size> returnSizeList;
        // A debug force setting replaces the whole list with one size, and only when both forced
        // dimensions are positive.
        if (DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.getForceSetting_PictureWidth() > 0 && DebugModeParamsManager.getForceSetting_PictureHeight() > 0) {
            returnSizeList = new ArrayList<>();
            returnSizeList.add(new com.htc.camera2.imaging.Size(DebugModeParamsManager.getForceSetting_PictureWidth(), DebugModeParamsManager.getForceSetting_PictureHeight()));
        } else if (mCameraAPI == CameraAPI.V2) {
            // On API2, picture sizes are the JPEG output sizes of the stream configuration map.
            List<android.util.Size> psize = Arrays.asList(mStreamConfigurationMap.getOutputSizes(ImageFormat.JPEG));
            returnSizeList = new ArrayList<>();
            for (android.util.Size sizeItem : psize) {
                returnSizeList.add(new com.htc.camera2.imaging.Size(sizeItem));
                LOG.V("CameraController", "getSupportedPictureSizes() :", sizeItem);
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            returnSizeList = ConvertListSize(mCameraParameters.getSupportedPictureSizes());
        }
        return returnSizeList;
    }

    public final List<com.htc.camera2.imaging.Size> getSupportedJpegThumbnailSizes() {
        List<com.htc.camera2.imaging.Size> returnSizeList;
        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "getSupportedJpegThumbnailSizes() - API2");
            // On API2 this returns null when no cached parameters exist. getSupportedPreviewSizes
            // returns an empty list in the same case.
            returnSizeList = (mCachedCameraParameters != null) ? ConvertListSize_UtilSize(mCachedCameraParameters.getSupportedJpegThumbnailSizes()) : null;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            returnSizeList = ConvertListSize(mCameraParameters.getSupportedJpegThumbnailSizes());
        }
        return returnSizeList;
    }

    public final List<com.htc.camera2.imaging.Size> getSupportedPreviewSizes() {
        List<com.htc.camera2.imaging.Size> returnSizeList;
        if (mCameraAPI == CameraAPI.V2) {
            returnSizeList = new ArrayList<>();
            if (mCachedCameraParameters != null) {
                List<android.util.Size> psize = mCachedCameraParameters.getSupportedPreviewSizes();
                for (android.util.Size sizeItem : psize) {
                    returnSizeList.add(new com.htc.camera2.imaging.Size(sizeItem));
                    LOG.V("CameraController", "getSupportedPreviewSizes() API2 :", sizeItem);
                }
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            returnSizeList = ConvertListSize(mCameraParameters.getSupportedPreviewSizes());
        }
        return returnSizeList;
    }

}
