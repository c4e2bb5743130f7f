package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import com.htc.camera2.component.Camera2ContinuousBurstController;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.processing.ImageProcessingManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds state for both the legacy android.hardware.Camera path (V1) and the camera2 path (V2). The
 * path in use comes from the static mCameraAPI, so every instance follows the same choice.
 */
public class CameraController
{
    private AutoFocusCallback mAutoFocusCallback;
    private SurfaceHolder mPreviewSurface;
    /**
     * Volatile so that a change made on one thread is seen by reads on other threads without
     * taking a lock.
     */
    private volatile boolean mIsPreviewStarted;
    private volatile boolean mIsFaceDetectionStarted;
    /**
     * Static, so this flag is shared by every CameraController in the process rather than held per
     * instance.
     */
    private static boolean mNeedStartFaceDetectionAfterPreviewStarted = false;
    /**
     * Starts as V1 until it is reassigned. Because it is static, switching it changes the
     * behaviour of every instance, including the posted flash runnable.
     */
    private static CameraAPI mCameraAPI = CameraAPI.V1;
    private static boolean mReadyToCaptureAPI2 = false;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Static like mVideoPreviewSession below, so only one session reference is held across all
     * instances; assigning it from one controller replaces it for the others.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private static volatile boolean m_IsSensorInfoReady = false;
    /**
     * The reference is final and shared by all instances, but LinkedList has no locking of its
     * own, so concurrent access must be serialized by the caller.
     */
    private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<CameraController>();
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader_Sub, mYUVImageReader_Sub_Preview;
    private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
    private RefCountedAutoCloseable<ImageReader> mRawImageReader;
    private ExternalOESTexture mPreviewTexture;
    private TextureView mPreviewTextureView;
    public static boolean simulateFrameValid = false;
    private int m_CurrentFrameValid;
    private RefCountedAutoCloseable<ImageWriter> mImageWriter;
    private AutoHdrQtype m_CurrentQtype;
    private static boolean inputYuvByteArray = false;
    private Location mLocation;
    private int m_nNumEncodeOnService;
    private HdrEngine m_HdrEngine[];
    private PhotoSolidEngine m_PhotoSolidEngine[];
    private ExecutorService m_SingleThreadExecutor;
    /**
     * These lock objects are static, so holding one blocks the matching section in every instance,
     * not just this one.
     */
    private static final Object mcameraAPI2StateLock = new Object();
    private static final Object mCameraAPI2BurstLock = new Object();
    private static final Object mCameraAPI2PreviewCallbackLock = new Object();
    private static final Object mListPrePreviewPropsLock = new Object();
    private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();
    public TotalCaptureResult mLastTotalCaptureResult;
    private int mCaptureBurstFrameCount;
    private int mCurrentCaptureBurstFrameIndex;
    private static final Object mcameraAPI2StateLock_Sub = new Object();
    private static CameraCaptureSession mCaptureSession_Sub = null;
    private int mCaptureBurstFrameCount_Sub;
    private int mCurrentCaptureBurstFrameIndex_Sub;
    private boolean mIsReviewEnabled;
    private byte[] mRawData;
    private long mPreviewExposureTime;
    /**
     * These static key and range caches start as null and are then shared by every instance in the
     * process.
     */
    private static CameraCharacteristics.Key<int[]> mCharacteristicsKey_sensitivity_range=null;
    private static CaptureResult.Key<int[]> mCpatureResultKey_sensitivity_range = null;
    private static int[] m_rangevalue_sensitivity_range=null;

    private static CameraCharacteristics.Key<long[]> mCharacteristicsKey_expTime_range=null;
    private static CaptureResult.Key<long[]> mCaptureRequltKey_expTime_range = null;
    private static long[] m_rangevalue_expTime_range =null;

    private static CaptureResult.Key<int[]> mCaptureRequltKey_laser_hand_covered = null;

    private boolean mIsPreviewCBUnlock;
    private static int nCheckCustomCaptureRequltKeysCount = 0;
    private static int nCheckCustomCaptureRequestKeysCount = 0;

    /**
     * These fields are final with no initializer, so each constructor must assign every one of
     * them exactly once.
     */
    private final int ALLOW_SERVICE_ENCODE_ADDITIONAL_SIZE;
    private final int FrameValidThreshold;
    private int m_FrameInvalidCount;
    private int mNV21RowStride, mNV21Width, mNV21Height;
    private byte[] mNV21Buf;
    
    private final String KeyName_Q_Type_and_Frame_Valid;
    private final String KeyName_HTC_Scene;
    private final String KeyName_AutoHdr_Scene;
    private final String KeyName_PhotoSolid_Parameters;
    private final String KeyName_Hdr_DRchecker_Result;
    private final String KeyName_LowLight_AEX_Exposure_Time;
    private final String KeyName_LowLight_AEX_Sensitivity;
    private final String KeyName_FrontCam_Mirror_Image;
    private final String KeyName_FrontCam_FaceBeauty_Strength;
    private final String KeyName_QC_Reprocess_Flag;
    private final String KeyName_Smile_Capture;
    private final String KeyName_Smile_Degree;
    private final String KeyName_Smile_Confidence;

    private final String KeyName_SuperPhoto_Parameters;
    private final String KeyName_GetSwithcYuvPP;
    private final String KeyName_SetSwithcYuvPP;
    private final String KeyName_lcdFlash_Color;

    private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene;
    private CaptureRequest.Key<int[]> mCaptureRequest_AutoHDR_Scene;
    private CaptureRequest.Key<int[]> mCaptureRequest_QType;
    private CaptureRequest.Key<int[]> mCaptureRequest_PhotoSolid_Parameters;
    private CaptureRequest.Key<long[]> mCaptureRequest_LowLight_AEX_ExposureTime;
    private CaptureRequest.Key<int[]> mCaptureRequest_LowLight_AEX_Sensitivity;
    private CaptureRequest.Key<int[]> mCaptureRequest_Hdr_DRchecker_Result;
    private CaptureRequest.Key<byte[]> mCaptureRequest_QC_Reprocess_Flag;
    private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_Mirror_Image;
    private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_FaceBeauty_Strength;
    private CaptureRequest.Key<int[]> mCaptureRequest_Smile_Capture;
    private CaptureRequest.Key<int[]> mCaptureRequest_SwithcYuvPP;

    public CaptureResult.Key<int[]> mCaptureResultKey_Q_Type_and_Frame_Valid;
    private CaptureResult.Key<int[]> mCaptureResultKey_Hdr_DRcheckerResult;
    private CaptureResult.Key<int[]> mCaptureResultKey_PhotoSolid_Parameters;
    private CaptureResult.Key<long[]> mCaptureResultKey_LowLight_AEX_ExposureTime;
    private CaptureResult.Key<int[]> mCaptureResultKey_LowLight_AEX_Sensitivity;
    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Degree;
    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Confidence;
    private CaptureResult.Key<int[]> mCaptureResultKey_SuperPhoto_Parameters;
    public CaptureResult.Key<int[]> mCaptureResultKey_SwithcYuvPP;
    private CaptureResult.Key<int[]> mCaptureResultKey_lcdFlash_Color;

    /**
     * These start at 0 until they are set.
     */
    private int mInjectParam0 = 0;
    private int mInjectParam1 = 0;

    public interface HtcCallbackReceiver {
        void OnReceive(int message, int param0, int param1, CameraController camera);
    }

    public interface HtcCaptureResultCallback {
        void onCaptureResult(CameraCharacteristics characteristics, CaptureResult result, CameraController camera);
    }

    public interface ShutterCallback {
        void onShutter(boolean playSound);
    }

    public interface PreviewCallback {
        /**
         * Called as preview frames are delivered.
         *
         * @param data the data of the current frame.
         * @param camera the CameraController delivering the frame.
         */
        void onPreviewFrame(byte[] data, CameraController camera);
    }

    public interface PictureRAWImageCallback {
        /**
         * Called when raw image data is available after a picture is taken.
         * @param image a {@link android.media.Image} containing the raw image data
         */
        void onPictureTakenRAWImage(Image image, CameraController camera);
    }

    public interface PictureCallback {
        /**
         * Called when image data is available after a picture is taken.
         * @param info a {@link PictureInfo} containing the image data
         * @param consumer a {@link CameraController} service consumer
         */
        void onPictureTaken(PictureInfo info, CameraController consumer);
    }

    public interface FaceDetectionListener {
        /**
         * Called with the faces detected in the preview.
         *
         * @param faces   Recognized faces in the preview.
         * @param camera  The {@link CameraController} the face detection is running on.
         */
        void onFaceDetection(Camera.Face[] faces, CameraController camera);
    }

    public interface ErrorCallback {
        void onError(int error, CameraController camera);
    }

    private final CameraDevice.StateCallback mOpenCameraStateCallback ;
    private final CameraDevice.StateCallback mOpenCameraStateCallback_Sub;

    /**
     * A non-static inner class, so every instance keeps a reference to its enclosing controller.
     * tagId stays -1 and the other fields keep their defaults until they are assigned.
     */
    private class ReprocessTagInfo
    {
        int nID = 0;
        long tagId = -1;
        boolean isTriggerByBurstShot = false;
        CaptureHandle captureHandle = null;
        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null;
        long jpegTimeStamp = 0;
        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null;

    }

    /**
     * Shares one AutoCloseable among several holders and closes it only when the last holder
     * releases it. Example: construct (count 0), getAndRetain (1), close (0), close (-1): the
     * wrapped object is closed on that last call and no earlier.
     */
    public static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        /**
         * The creator holds an implicit reference, so the count starts at 0 rather than 1. A value
         * of -1 means the object has been closed.
         */
        private long mRefCount = 0;
        private T mObject;

        public RefCountedAutoCloseable(T object) {
            // A null object is rejected here, so close() never calls close on a null target while
            // the count is still non-negative.
            if (object == null) {
                throw new NullPointerException();
            }
            mObject = object;
        }

        /**
         * Increments the reference count and returns the object, or null once it has been closed.
         */
        public synchronized T getAndRetain() {
            // Once the count has gone negative the object is closed, so no new reference is handed
            // out and callers get null instead.
            if (mRefCount < 0) {
                return null;
            }
            mRefCount++;
            return mObject;
        }

        /**
         * Returns the object without retaining it, so the caller must not close it. This returns
         * null once the final close has run.
         */
        public synchronized T get() {
            return mObject;
        }

        /**
         * Decrements the reference count and closes the object when no reference remains.
         */
        @Override
        public synchronized void close() {
            // Further close calls after the count reaches -1 do nothing, so an extra close can
            // neither underflow the count further nor close the object twice.
            if (mRefCount >= 0) {
                mRefCount--;
                if (mRefCount < 0) {
                    // Any exception from the wrapped close is rethrown unchecked. Even then the
                    // count is already -1 and the reference is cleared in finally, so a retry
                    // cannot close the object again.
                    try {
                        LOG.V("CameraController", "RefCountedAutoCloseable close():");
                        mObject.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        mObject = null;
                    }
                }
            }
        }
    }

    /**
     * Pairs a request key with its value. The raw Key type allows keys of any value type to be
     * stored in one list.
     */
    private static class PropPair {
        public CaptureRequest.Key key = null;
        public Object value = null;
        /**
         * Stays 0 when the two-argument constructor is used.
         */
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

    public interface AutoFocusMoveCallback {
        /**
         * Called upon auto focus starts or stops.
         * @param start {@code true} if focus starts to change, {@code false} if focus stops to change
         * @param camera the CameraController service object
         */
        void onAutoFocusMoving(boolean start, CameraController camera);

        /**
         * Called for API2 only: update {@code true} if focus starts to change, {@code false} if focus stops to change
         * @param start
         * @param camera
         */
        void onAutoFocusMovingAPI2(boolean start, CameraController camera);

        /**
         * Called for API2 only: complete AF process
         * @param camera
         */
        void onAutoFocusFinishedAPI2(CameraController camera);
    }

    public interface AutoFocusCallback {
        /**
         * Called upon auto focus completes.
         * @param success if success or not
         * @param camera the CameraController service object
         */
        void onAutoFocus(boolean success, CameraController camera);
    }

    /**
     * Every controller starts in Ready; see mState below.
     */
    private enum ControllerState {
        Ready,
        Suspended,
        Closed,
        Error,
    }
    /**
     * Volatile so that a camera opened or released on one thread is visible to other threads
     * without locking.
     */
    private volatile Camera mCamera;
    private volatile ControllerState mState = ControllerState.Ready;
    /**
     * Hashtable synchronizes each call and throws NullPointerException on a null key or value, so
     * a parameter can be cleared only by removing it.
     */
    private final Hashtable<String, Object> mModifiedParameters = new Hashtable<String, Object>();
    private final ArrayList<byte[]> mCallbackBuffers = new ArrayList<byte[]>();
    private List<Camera.Area> mMeteringAreas;
    private Integer mExposureCompensation;
    private String mColorEffect;
    private String mWhiteBalance;
    private String mSceneMode;
    private String mFlashMode;
    private Integer mZoom;
    private Range<Integer> mPreviewFpsRange;
    private Range<Integer> mContrastRange;
    private Range<Integer> mBrightnessRange;
    private Range<Integer> mSaturationRange;
    private Range<Integer> mSharpnessRange;
    private Integer mJpegQuality;
    private Integer mDefaultContrast;
    private Integer mDefaultBrightness;
    private Integer mDefaultSharpness;
    private Integer mDefaultSaturation;
    private String mDefaultFocusMode;
    private String mDefaultFlashMode;
    private boolean mDefaultEnableDenoise;
    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener;
    private PreviewCallback mPreviewCallback;
    private Camera.PreviewCallback mPreviewCallbackAdapter;
    private PreviewCallback mCamera2PreviewCallback;
    private PreviewCallback mCamera2OneShotPreviewCallback;
    private PreviewCallback mOneShotPreviewCallback;
    private Camera.PreviewCallback mOneShotPreviewCallbackAdapter;
    private long mPreviewcallbackStartTimer;
    private int mPreviewcallbackFps;
    private boolean mIsMTKPreviewFaceBeautyStarted = false;
    private boolean mIsMTKSmileEnabled = false;
    private List<String> mSupportedSceneModes;
    private List<String> mSupportedFlashModes;
    private List<String> mSupportedFocusModes;
    private List<String> mSupportedWhiteBalance;
    private List<String> mSupportedEffects;
    private List<String> mSupportedAntibanding;
    private String mAntibanding;
    private boolean mIsFirstSetFlashRunPosted = false;
    private boolean mIsSetFlashRunPosted = false;
    private Camera.Parameters mCameraParameters = null;
    private Integer mRotation;
    private boolean mIsPictureSizeChanged = false;
    private boolean mIsViewAngleChanged = false;
    private HandlerThread mBackgroundThread;
    /**
     * When run under V1, this applies a pending torch setting and clears mIsSetFlashRunPosted so
     * that another run can be posted.
     */
    private final Runnable mSetFlashRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.V("CameraController", "SetFlashRunnable mFlashMode:" + mFlashMode);

            // Under V2 the runnable only logs. Neither posted flag is changed on this path.
            if(mCameraAPI == CameraAPI.V2) {
                LOG.E("CameraController", "SetFlashRunnable() - API2. Ignore");
            } else {
                // Only the torch mode is pushed to the driver here; any other mode just updates
                // the flags.
                if(Camera.Parameters.FLASH_MODE_TORCH.equals(mFlashMode)) {
                    // Fetches the parameters from the camera only when no cached copy exists yet,
                    // so later calls reuse and modify the same object.
                    if(mCameraParameters == null) {
                        mCameraParameters = mCamera.getParameters();
                    }
                    mCameraParameters.setFlashMode(mFlashMode);
                    doSetCameraParameters();
                }
                // Records that at least one run has finished, and allows mSetFlashRunnable to be
                // posted again.
                mIsFirstSetFlashRunPosted = true;
                mIsSetFlashRunPosted = false;
            }
            return;
        }
    };

    private String mFocusMode;
    private Boolean mAutoFocusSupported;

	private long mCaptureTimer;

    private String m_PreviousScene = null;

    private final int m_MaxPhotoSolidEngine;
    private final int m_MaxHdrEngine;
    private final int m_MaxBackgroundThread;

    private AutoHdrParameter m_AutoHdrParameter;

    private SynchronizedExecutor<Long, ReprocessTagInfo> mSynchronizedExecutor;

    private Camera.AutoFocusCallback mAutoFocusCallbackAdapter;
    private AutoFocusMoveCallback mAutoFocusMoveCallback;
    private Camera.AutoFocusMoveCallback mAutoFocusMoveCallbackAdapter;
    private Handler mBackgroundHandler;
    private int mDisplayOrientation;
    private Camera.PictureCallback mEmptyPostViewCallback;
    private ErrorCallback mErrorCallback;
    private Camera.ErrorCallback mErrorCallbackAdapter;
    private FaceDetectionListener mFaceDetectionListener;
    private Camera.FaceDetectionListener mFaceDetectionListenerAdapter;
    private List<Camera.Area> mFocusAreas;
    private long mFocusStartTimer;
    private HtcCallbackReceiver mHtcCallbackReceiver;
    private HtcCaptureResultCallback mHtcCaptureResultCallback;
    private ImageProcessingManager mImageProcessingManager;
    private Boolean mIsAutoExposureLocked;
    private Boolean mIsAutoWhiteBalanceLocked;
    private volatile boolean mIsDriverPreviewStarted;
    private Boolean mIsDualCameraSupported;
    private Boolean mIsPictureCAFSupported;
    private boolean mIsVideoAPI21080p60fpsSupported;
    private Range<Integer> mManualFocusRange;
    private boolean mNeedUpdateFocusDistance;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    private Boolean mRecordingHint;
    private List<CaptureRequest> mSlowMotionRequest;
    private Boolean mVideoStabilization;
    private long m_StartProcessTime;
    private Handle timerHandle_OpenCameraCallback;
    private SupportState zoeSupportedStatus;
    private HTCCamera mCameraActivity = null;
    private Handler mHandler = null;
    private byte[] outputYuv;
    private int nTestCaptureType;
    private final boolean TAKE_HDR_FRAME_BY_ISO_EXPOSURRETIME;
    private CacheHdrInfoManager mCacheHdrInfoManager;
    private final int nRepeatEV;
    private int nRepeatCurrCount;
    private final boolean bShiftOneFrameForHDR;
    private boolean bFirstHDRFrame;
    private int nPrevEV;
    public boolean m_bNeedYUVGetNextImage;
    public boolean m_bNeedYUVGetNextImage_Sub;
    public int nCurrentHDRIndex;
    public int m_nTotalHDR;
    public int m_nCurrentHDRImg;
    private Integer aeMode_Prev;
    private Integer flashMode_Prev;
    private Integer aeState_Prev;
    private boolean m_bFlashRequired;
    private int nSkipFrameAfterEnableTorch;
    private int nSkipFrameAfterEnableTorch_counter;
    private int nYUVBufferFrames;
    private boolean CACHE_IMAGE_FRAME;
    private Cam2CacheImageManager mCacheImageManager;
    private Cam2CacheImageManager mCacheImageManager_Sub;
    private final int NORMAL_FRAME_BEFORE_API2_CAPTUREBURST;
    private int m_nIgnoreFrameBeforeCaptureBurst;
    private long mCaptureTime_TouchDeviceStart;
    private long mCaptureTime_TouchDeviceEnd;
    private AutoHdrParameter m_DumpImage_AutoHdrParameter;
    private boolean m_bDumpAllImages;
    private final int m_DumpImage_Wait_Frames;
    private int m_DumpImage_Wait_Frames_counter;
    private Surface mMediaRecorderSurface;
    private int mRetinaFlashlightColor;
    private HtcCallbackHandler mHtcCallbackHandler;
    private byte[] m_YuvPreviewCallbackData;
    private final IOperationTimeoutController.TimeoutCallback mOperationTimeoutCallback;
    private cameraAPI2State mStateAPI2;
    private final Semaphore mCameraOpenCloseLock;
    private StreamConfigurationMap mStreamConfigurationMap;
    private CameraCharacteristics mCameraCharacteristics;
    private Size mMaxRawSize;
    private Size mReprocessableInputSize;
    private boolean mStartPreviewDirectly;
    /**
     * Atomic so that request numbers can be taken from several threads without a lock and without
     * repeating a value.
     */
    private final AtomicInteger mRequestCounter;
    private Range<Double> RangeSv;
    private Range<Double> RangeTv;
    private Range<Double> RangeEV;
    private Range<Double> RangeISO;
    private Range<Double> RangeExposureTime;
    private android.util.Rational mEV_Step;
    private final String KEYNAME_USE_CUSTOM_ISO_AND_SHUTTER;
    private CameraCharacteristics.Key<int[]> mCameraCharacteristicsKey_UseCustomISOAndShutter;
    private final String KEYNAME_DENOISE_EXP_TIME_THRESHOLD;
    private CameraCharacteristics.Key<long[]> mCameraCharacteristicsKey_Denoise_ExpTime_Threshold;
    private final String KEYNAME_BURST_SHOT_SKIP_DURATION;
    private CameraCharacteristics.Key<int[]> mCameraCharacteristicsKey_BurstShot_Skip_Duration;
    private final String KEYNAME_SUPPORT_VIDEO_1080P_60FPS;
    private CameraCharacteristics.Key<int[]> mCameraCharacteristicsKey_SupportVideo1080P60FPS;
    private final String KEYNAME_LASER_HAND_COVER;
    private final String KEYNAME_MANUAL_WHITEBALANCE;
    private final String KEYNAME_MANUAL_WHITEBALANCE_RANGE;
    private CaptureRequest.Key<int[]> mCaptureRequestKey_WhiteBalance;
    private CameraCharacteristics.Key<android.util.Range<Integer>> mCaptureRequestKey_WhiteBalanceRange;
    private final String KEYNAME_MANUAL_ISO;
    private final String KEYNAME_MANUAL_ISO_RANGE;
    private CaptureRequest.Key<int[]> mCaptureRequestKey_ISO;
    private final String KEYNAME_MANUAL_EXPOSURE_TIME;
    private final String KEYNAME_MANUAL_EXPOSURE_TIME_RANGE;
    private CaptureRequest.Key<long[]> mCaptureRequestKey_ExposureTime;
    private ShutterCallback CB_Shutter;
    private PictureRAWImageCallback CB_Raw;
    private PictureCallback CB_PostView;
    private PictureCallback CB_Jpeg;
    private CaptureHandle m_CaptureHandle;
    private Camera2ContinuousBurstController.BurstShutterCallback CB_Shutter_Burst;
    private Camera2ContinuousBurstController.BurstPictureCallback CB_Jpeg_Burst;
    private final String KEY_CAMERA_PARAMETER_IS_CACHED;
    private final String KEY_CAMERA_PARAMETER;
    private HTCCameraParameter mCachedCameraParameters;
    private cameraAPI2State mStateAPI2_Sub;
    private CameraDevice mCameraDevice_Sub;
    private Handler mBackgroundHandler_Sub;
    private HandlerThread mBackgroundThread_Sub;
    private CaptureRequest.Builder mPreviewRequestBuilder_Sub;
    int nBurstFrameOutputCount;
    long lBurstOutputTime_temp;
    private final ImageReader.OnImageAvailableListener mOnJpegImageAvailableListener;
    private final ImageReader.OnImageAvailableListener mOnRawImageAvailableListener;
    private int nYUVFramecount;
    private long lYUVTime_temp;
    private Image NonCachedImage;
    private int nYUVFramecount_Sub;
    private long lYUVTime_temp_Sub;
    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener_Sub;
    private int nYUVFramecount_Sub_Preview;
    private long lYUVTime_temp_Sub_Preview;
    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener_Sub_Preview;
    private int nFrameCounter;
    private int nPrevAFState;
    private int nPrevAEState;
    private boolean bHasChangeEV;
    private boolean bNeedWaitAEConvergedAfterManualEV;

}
