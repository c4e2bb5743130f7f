package com.htc.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import com.htc.camera2.DualCam.DualCamEngine;
import com.htc.camera2.DualCam.DualCamRefocusParams;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.component.Camera2ContinuousBurstController;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.imaging.YuvImageBuffer;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.io.SaveJpegImageTask;
import com.htc.camera2.processing.ImageProcessingManager;
import com.htc.camera2.processing.ImageProcessingTask;
import com.htc.camera2.processing.ImageTaskInfo;
import com.htc.camera2.processing.SuperPhotoProcessingTask;
import com.htc.camera2.property.Property;
import com.htc.camera2.superphoto.CustomParameters;
import com.htc.camera2.superphoto.CustomParametersFactory;
import com.htc.camera2.superphoto.FaceBeautyEngine;
import com.htc.camera2.superphoto.SuperPhotoTuningParameter;
import com.htc.camera2.wrapper.HtcWrapCamera;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds state for both the legacy android.hardware.Camera path (V1) and the camera2 path (V2). The
 * path in use comes from the static mCameraAPI, so every instance follows the same choice.
 * <p>
 * The camera controller. Other module in camera can manipulate camera hardware by this.
 * <p>
 * Wraps both the legacy Camera and the camera2 API. The API choice and both capture sessions are
 * static, so every instance shares them, and the session fields are read under
 * mcameraAPI2StateLock.
 * <p>
 * Camera controller. Handles Camera2 preview callback processing: laser cover
 * detection, face detection reporting, manual auto-exposure adjustment, and the
 * related session and property helpers.
 * <p>
 * Applies manual camera settings through either API1 parameters or API2 capture requests, chosen
 * by mCameraAPI. The API2 sessions, the custom ranges and the pending list are static, so every
 * instance shares them.
 * <p>
 * Runs still captures for the auto-HDR modes on a Camera2 session. It either picks frames from the
 * cached YUV stream or fires its own capture burst, then restores preview flash, AE and focus.
 * Camera capture callbacks here are delivered on mBackgroundHandler.
 */
@SuppressWarnings("deprecation")
public class CameraController
{
    /**
     * Auto focus callback
     */
    private AutoFocusCallback mAutoFocusCallback;
    private SurfaceHolder mPreviewSurface;
    /**
     * Volatile so that a change made on one thread is seen by reads on other threads without
     * taking a lock.
     */
    private volatile boolean mIsPreviewStarted;
    /**
     * Whether face detection is started
     */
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
    /**
     * Static, so the flag is shared by every CameraController instance.
     */
    private static boolean mReadyToCaptureAPI2 = false;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Static like mVideoPreviewSession below, so only one session reference is held across all
     * instances; assigning it from one controller replaces it for the others.
     */
    private static CameraCaptureSession mCaptureSession;
    /** 
     * Camera API2 Preview Session and Preview Session(High speed)
     */
    private static CameraCaptureSession mVideoPreviewSession;
    /**
     * Set once per process, inside the class lock, after every supported non-front camera type has
     * computed its sensor aspect ratio.
     */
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
    /**
     * Read only when PhotoSolidEngine.ALLOW_TUNING is 1. When true, prepareTakePictureByMode only
     * arms the wait-for-frame-valid state instead of capturing at once.
     */
    public static boolean simulateFrameValid = false;
    private int m_CurrentFrameValid;
    private RefCountedAutoCloseable<ImageWriter> mImageWriter;
    private AutoHdrQtype m_CurrentQtype;
    /**
     * When false, frames are fed straight from each Image. When true, mNV21Buf is fed for every
     * input index.
     */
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
    /**
     * Guarded by mListPrePreviewPropsLock, not by the API2 state lock.
     */
    private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();
    /**
     * Latest full preview result. It is copied into autoHdrParameter as the shot's default
     * metadata, and the HDR path refuses to capture while it is null.
     */
    public TotalCaptureResult mLastTotalCaptureResult;
    /**
     * Number of results the current burst must deliver before its cached images are requested.
     * Each path sets it just before building its burst.
     */
    private int mCaptureBurstFrameCount;
    /**
     * Shared by the None, PhotoSolid, PhotoSolid_LowLightAEX and LowLightAEX burst paths. Non-zero
     * means a burst is still delivering results, and none of these paths will start another until
     * it is back to 0.
     */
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
    /**
     * Range keys and values are static, so every instance sees the key and range last read by any
     * instance.
     */
    private static CaptureResult.Key<long[]> mCaptureRequltKey_expTime_range = null;
    /**
     * This holds whatever the result returned, even null or fewer than two entries. Readers must
     * check it before indexing.
     */
    private static long[] m_rangevalue_expTime_range =null;

    private static CaptureResult.Key<int[]> mCaptureRequltKey_laser_hand_covered = null;

    /**
     * Cleared when changeAutoExposureLockByTakePicture locks AE again, so that relock happens at
     * most once per unlock.
     */
    private boolean mIsPreviewCBUnlock;
    /**
     * Result-key scan counter, shared by all instances. It has the same limit of 11 passes as the
     * request scan and is also never reset here.
     */
    private static int nCheckCustomCaptureRequltKeysCount = 0;
    /**
     * Shared by every instance. Once 11 request-key scans have run (counts 0 through 10 pass the
     * check), no instance scans again, and nothing here resets this count.
     */
    private static int nCheckCustomCaptureRequestKeysCount = 0;

    /**
     * These fields are final and set by their initializers, so no constructor assigns them.
     */
    private final int ALLOW_SERVICE_ENCODE_ADDITIONAL_SIZE = 2;
    private final int FrameValidThreshold = 5;
    /**
     * This is a frame count, not a time, despite the timer-style method names.
     */
    private int m_FrameInvalidCount;
    private int mNV21RowStride, mNV21Width, mNV21Height;
    private byte[] mNV21Buf;
    
    private final String KeyName_Q_Type_and_Frame_Valid = "com.htc.camera3.params.Qtype";
    private final String KeyName_HTC_Scene = "com.htc.camera3.params.scene";
    private final String KeyName_AutoHdr_Scene = "com.htc.camera3.params.autohdr.scene";
    private final String KeyName_PhotoSolid_Parameters = "com.htc.camera3.params.MFNR";
    private final String KeyName_Hdr_DRchecker_Result = "com.htc.camera3.params.autohdr.DRresult";
    private final String KeyName_LowLight_AEX_Exposure_Time = "com.htc.camera3.params.AEX.exp_time";
    private final String KeyName_LowLight_AEX_Sensitivity = "com.htc.camera3.params.AEX.sensitivity";
    private final String KeyName_FrontCam_Mirror_Image = "com.htc.camera3.params.MirrorImage";
    private final String KeyName_FrontCam_FaceBeauty_Strength = "com.htc.camera3.params.Beauty.strength";
    private final String KeyName_QC_Reprocess_Flag = "org.codeaurora.qcamera3.hal_private_data.reprocess_flags";
    private final String KeyName_Smile_Capture = "com.htc.camera3.params.ASC.enable";
    private final String KeyName_Smile_Degree = "com.htc.camera3.params.smile_degree";
    private final String KeyName_Smile_Confidence = "com.htc.camera3.params.smile_confidence";

    private final String KeyName_SuperPhoto_Parameters = "com.htc.camera3.params.Visidon";
    private final String KeyName_GetSwithcYuvPP = "com.htc.camera3.params.switch_yuv_pp_result";
    private final String KeyName_SetSwithcYuvPP = "com.htc.camera3.params.switch_yuv_pp_request";
    private final String KeyName_lcdFlash_Color = "com.htc.camera3.params.lcd_flash_color";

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

    /**
     * This field and mCaptureResultKey_SwithcYuvPP are public and assigned only by the scan below.
     * They stay null until a result containing them has been scanned.
     */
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
    /**
     * Written from close, suspend and resume paths, and volatile so other threads see the current
     * state.
     */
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
    /**
     * Last range chosen by setPreviewFpsRange, on the same scale as the supported ranges.
     */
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
    /**
     * Cached Parameters object. Setters edit this copy and fetch a new one from the camera only
     * when it is null.
     */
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

    /**
     * Last mode accepted by setFocusMode, after any fallback to the default.
     */
    private String mFocusMode;
    private Boolean mAutoFocusSupported;

	private long mCaptureTimer;

    private String m_PreviousScene = null;

    private final int m_MaxPhotoSolidEngine = 5;
    private final int m_MaxHdrEngine = 5;
    private final int m_MaxBackgroundThread = 5;

    /** Auto HDR parameter */
    private AutoHdrParameter m_AutoHdrParameter;

    private SynchronizedExecutor<Long, ReprocessTagInfo> mSynchronizedExecutor;

    /**
     * AutoFocus callback adapter
     */
    private Camera.AutoFocusCallback mAutoFocusCallbackAdapter;
    private AutoFocusMoveCallback mAutoFocusMoveCallback;
    /**
     * Auto focus move callback
     */
    private Camera.AutoFocusMoveCallback mAutoFocusMoveCallbackAdapter;
    private Handler mBackgroundHandler;
    private int mDisplayOrientation;
    private Camera.PictureCallback mEmptyPostViewCallback;
    /**
     * Error callback
     */
    private ErrorCallback mErrorCallback;
    /**
     * Error callback adapter
     */
    private Camera.ErrorCallback mErrorCallbackAdapter;
    /**
     * Face detection listener
     */
    private FaceDetectionListener mFaceDetectionListener;
    /**
     * Face detection listener adapter
     */
    private Camera.FaceDetectionListener mFaceDetectionListenerAdapter;
    private List<Camera.Area> mFocusAreas;
    private long mFocusStartTimer;
    /**
     * HTC call back receiver
     */
    private HtcCallbackReceiver mHtcCallbackReceiver;
    /**
     * Capture result callback
     */
    private HtcCaptureResultCallback mHtcCaptureResultCallback;
    private ImageProcessingManager mImageProcessingManager;
    /**
     * Unboxed in changeAutoExposureLockByTakePicture, so setAutoExposureLock must have run before
     * that method is called.
     */
    private Boolean mIsAutoExposureLocked;
    private Boolean mIsAutoWhiteBalanceLocked;
    /**
     * Whether the driver preview is actually started
     */
    private volatile boolean mIsDriverPreviewStarted;
    /**
     * Null until isDualCameraSupported is first called.
     */
    private Boolean mIsDualCameraSupported;
    private Boolean mIsPictureCAFSupported;
    private boolean mIsVideoAPI21080p60fpsSupported;
    private Range<Integer> mManualFocusRange;
    /**
     * Flag that indicate whether the next focus needs distance
     */
    private boolean mNeedUpdateFocusDistance;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    private Boolean mRecordingHint;
    /**
     * Rebuilt every time a request is sent to the high-speed session.
     */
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
    /**
     * Set to true just before a capture burst is submitted and back to false once that burst's
     * input frames are delivered. The _Sub flag follows the sub camera's burst. Both are public
     * and read outside this class.
     */
    public boolean m_bNeedYUVGetNextImage;
    public boolean m_bNeedYUVGetNextImage_Sub;
    /**
     * Non-zero only while an HDR burst is still delivering results. A new HDR capture is ignored
     * until it returns to 0.
     */
    public int nCurrentHDRIndex;
    /**
     * Number of HDR results expected from the current burst, taken from Total_Frame_Number.
     * nCurrentHDRIndex counts completions up to it.
     */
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
    /**
     * Counts requests, then results, in the PhotoSolid_LowLightAEX burst so the first one can be
     * treated differently. The same field is used first while building requests and then inside
     * onCaptureCompleted, and it is reset to 0 before each pass.
     */
    private int m_nIgnoreFrameBeforeCaptureBurst;
    private long mCaptureTime_TouchDeviceStart;
    private long mCaptureTime_TouchDeviceEnd;
    /**
     * Parameters of the last shot whose cache images should be dumped. It is set together with
     * m_bDumpAllImages, and only when dumping all cache images is enabled.
     */
    private AutoHdrParameter m_DumpImage_AutoHdrParameter;
    private boolean m_bDumpAllImages;
    private final int m_DumpImage_Wait_Frames;
    private int m_DumpImage_Wait_Frames_counter;
    private Surface mMediaRecorderSurface;
    private int mRetinaFlashlightColor;
    /**
     * Handler of HTC callbacks
     */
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

	
	private final CaptureSessionType mCaptureSessionType;
	/**
	 * Camera Type of this controller
	 */
	private final CameraType mCameraType;
	/**
	 * HTC camera wrapper
	 */
	private HtcWrapCamera mHtcWrapCamera;

	private final com.htc.camera2.imaging.Size mPreviewSize;

	private final com.htc.camera2.imaging.Size mPictureSize;

	private final com.htc.camera2.imaging.Size mSurfaceViewSize;

	/**
	 * Final, so its width and height are changed in place rather than replaced.
	 */
	private final com.htc.camera2.imaging.Size mVideoSize;

	//////////////////////////////////////////////////////////////////////////////
	public interface MonitorVariable_ValueChangedCallback<T>{
		/**
		 * Called only when the new value differs from the stored one by equals, never for a
		 * repeated equal value.
		 */
		void onValueChanged(T oldV,T newV);

	}
	// Holds a value and logs (and reports through the callback) every change of it
	private class MonitorVariable<T>{
		private T mValue;
		private String mName;
		private MonitorVariable_ValueChangedCallback<T> cb;

		public MonitorVariable(String s){
			mName=s;
		}
		public MonitorVariable(String s,MonitorVariable_ValueChangedCallback _cb){
			mName=s;
			cb=_cb;
		}

		public void set(T v){

			// The value must be non-null, because equals is called on it. The first value always
			// counts as a change, since mValue starts out null.
			if (!v.equals(this.mValue)){

				LOG.V("CameraController","MonitorVariable "+mName+" changed from "+mValue+" to "+v);
				// The callback runs before the new value is stored, so during it the field still
				// holds oldV. On the first change oldV is null.
				if(cb!=null)
					cb.onValueChanged(mValue,v);

				this.mValue=v;

			}
		}


	}
	MonitorVariable_ValueChangedCallback<Integer> AF_Moving_Callback;
	MonitorVariable<Integer> mPreviewCaptureCallback_AE_STATE;
	MonitorVariable<Integer> mPreviewCaptureCallback_AF_STATE;
	MonitorVariable<Integer> mPreviewCaptureCallback_Noise_Reduction_Mode;
	MonitorVariable<Integer> mPreviewCaptureCallback_Edgee_Mode;


	//////////////////////////////////////////////////////////////////////////////

	private final CameraCaptureSession.CaptureCallback mAutoFocusCaptureCallback;
	private final CameraCaptureSession.CaptureCallback mJPEGReprocessCaptureCallback;
	private final CameraCaptureSession.CaptureCallback mCaptureCallback;


	private final com.htc.camera2.imaging.Size mJpegThumbnailSize;



	public class TakePictureParams
	{
		public TakePictureParams()
		{
		}
		public int[] manualWhitebalance = null;
		public Integer manualEV = null;
		public Integer manualISO = null;
		public Long manualISO_TargetShutterSpeed = null;
		public Long manualShutterSpeed = null;
		public Integer manualShutterSpeed_TargetISO = null;
		public Float manualFocusDistance = null;
		public Rect rectZoomCrop = null;
	}
	private final int DefaultBurstShotSkipDuration;

	
	private final boolean mIsSmartSceneDetectSupported;	
	private final boolean mIsOisSupported;
	private final boolean mIsVideoSlowMotionSupported;
	
	private final boolean mIsVideoStabilizationSupported;
	private final boolean mIsVideo720p60fpsSupported;
	private final boolean mIsVideo1080p60fpsSupported;
	
	private final boolean mIsVideoHDRSupported;
	private final boolean mIsPhotoHDRSupported;
	private final boolean mIsLiveFaceBeautySupported;
	private final boolean mIsMakeUpLevelSupported;
	private final ContiBurstSupportMode mContiBurstSupportMode;
	/**
	 * Whether the system shutter sound can be disabled
	 */
	private boolean mCanDisableSystemShutterSound, m_SetSceneFirstWhenStartingPreview;
	private boolean bLasercCovered;
	private Boolean mIsSmileFromFaceSupport;
	private Long mCam2ShutterSpeedThreshold;
	
	public static enum ContiBurstSupportMode
	{
		Auto,
		Take,
	}
	
	private int FrameCounter_ManualAE, FrameCounter_FaceDetect;
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback ;
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback_Sub ;
	private final TextureView.SurfaceTextureListener mSurfaceTextureListener;
	private boolean mNoAFRun ;
	private int m_nFinalEVBeforeCapture;
	private Range<Double> m_RangeEVLimitation ;
	private Object mPropertyOwnerKey;
	public Property<Float> PropRealEVDiff;
	private TakePictureParams mTakePictureParams;
	private Integer mBurstShotSkipDuration;
	private boolean mEnabledSwitchYuvPP;
	private double mCurrSensorBrightness;
	private long lBurstFrameSkipDuration_ns, lPrevFrameTimestamp;
	private int m_nCam2BurstInputCount;
	/**
	 * Read by stopTakeBurst. While it is 0, an unforced stop only moves the state to stopping.
	 */
	private int m_nCam2BurstOutputCount;
	private long mBurstTimer;
	int nBurstFramecount;
	long lBurstTime_temp, lPrevYuvFrameTimestamp;
	private final Semaphore m_Wait2ndFramesReadySemaphore;
	/**
	 * Handoff slot written by the sub-camera callback and read by the thread waiting on
	 * m_Wait2ndFramesReadySemaphore.
	 */
	private Cam2CacheImageManager.ImageResult m_TmpInputImageResult_Sub;

	private IOperationTimeoutController mTimeoutController;

	private CustomParameters mCustomParameters;

	private Camera2Parameters m_Camera2Parameters;

    public CameraController(CameraType type, IOperationTimeoutController timeoutController, CameraAPI cameraAPI, CaptureSessionType captureSessionType){
		mCaptureResultKey_SuperPhoto_Parameters = null;
		mCaptureResultKey_SwithcYuvPP = null;
		mCaptureResultKey_lcdFlash_Color = null;
		mNV21RowStride = 0;
		mNV21Width = 0;
		mNV21Height = 0;

		//For capture Burst
		mCurrentCaptureBurstFrameIndex = 0;
		mCaptureBurstFrameCount = 4;
		mCurrentCaptureBurstFrameIndex_Sub = 0;
		mCaptureBurstFrameCount_Sub = 4;

		TAKE_HDR_FRAME_BY_ISO_EXPOSURRETIME = true;
		mCacheHdrInfoManager = new CacheHdrInfoManager();
		nRepeatEV = 2;
		nRepeatCurrCount = 0;
		bShiftOneFrameForHDR = false;
		bFirstHDRFrame = true;
		nPrevEV = 0;
		m_bNeedYUVGetNextImage = false;
		m_bNeedYUVGetNextImage_Sub = false;
		nCurrentHDRIndex = 0;
		m_nTotalHDR = 3;
		m_nCurrentHDRImg = 0;
		aeMode_Prev = null;
		flashMode_Prev = null;
		aeState_Prev = null;
		m_bFlashRequired = false;
		nSkipFrameAfterEnableTorch = 10;
		nSkipFrameAfterEnableTorch_counter = 0;
		nYUVBufferFrames = 40;
		CACHE_IMAGE_FRAME = true;
		mCacheImageManager = null;
		mCacheImageManager_Sub = null;
		NORMAL_FRAME_BEFORE_API2_CAPTUREBURST = 1;
		m_nIgnoreFrameBeforeCaptureBurst = 0;
		mCaptureTime_TouchDeviceStart = 0L;
		mCaptureTime_TouchDeviceEnd = 0L;
		m_DumpImage_AutoHdrParameter = null;
		m_bDumpAllImages = false;
		m_DumpImage_Wait_Frames = 10;
		m_DumpImage_Wait_Frames_counter = 0;
		mMediaRecorderSurface = null;
		mPreviewExposureTime = 0L;
		mRetinaFlashlightColor = -1;
		mIsPreviewCBUnlock = false;
		mSynchronizedExecutor = new SynchronizedExecutor<>();
		mHtcCallbackHandler = new HtcCallbackHandler();
		m_YuvPreviewCallbackData = null;
		// The timeout user state must be the HTCCamera. When a timer expires it reports the camera
		// thread as blocked in the camera driver.
		mOperationTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
			@Override
			public void onTimeout(Handle timerHandle, String name, long startTime, long timeout, Object userState) {
				((HTCCamera)userState).notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInCameraDriver);
			}
		};
		mStateAPI2 = cameraAPI2State.STATE_CLOSED;
		// One-permit semaphore for open and close. Each main-camera state callback (opened,
		// disconnected, error) releases one permit.
		mCameraOpenCloseLock = new Semaphore(1);

		mStreamConfigurationMap = null;
		mCameraCharacteristics = null;
		mMaxRawSize = null;
		mReprocessableInputSize = null;
		mStartPreviewDirectly = false;

		mRequestCounter = new AtomicInteger();

		RangeSv = null;
		RangeTv = null;
		RangeEV = null;
		RangeISO = null;
		RangeExposureTime = null;
		mEV_Step = null;

		KEYNAME_USE_CUSTOM_ISO_AND_SHUTTER = "com.htc.qcamera3.pro_mode.custom_key";
		mCameraCharacteristicsKey_UseCustomISOAndShutter = null;

		KEYNAME_DENOISE_EXP_TIME_THRESHOLD = "com.htc.camera3.params.exp_time.threshold";
		mCameraCharacteristicsKey_Denoise_ExpTime_Threshold = null;

		KEYNAME_BURST_SHOT_SKIP_DURATION = "com.htc.camera3.params.burst_time";
		mCameraCharacteristicsKey_BurstShot_Skip_Duration = null;

		KEYNAME_SUPPORT_VIDEO_1080P_60FPS = "com.htc.camera3.params.support_fastvideo_FHD";
		mCameraCharacteristicsKey_SupportVideo1080P60FPS = null;

		KEYNAME_LASER_HAND_COVER = "com.htc.qcamera3.pro_mode.laser_hand_cover";
		KEYNAME_MANUAL_WHITEBALANCE = "com.htc.qcamera3.pro_mode.mwb.cct";
		KEYNAME_MANUAL_WHITEBALANCE_RANGE = "com.htc.qcamera3.pro_mode.mwb.range";

		mCaptureRequestKey_WhiteBalance = null;
		mCaptureRequestKey_WhiteBalanceRange = null;

		KEYNAME_MANUAL_ISO = "com.htc.qcamera3.pro_mode.sensitivity.value";
		KEYNAME_MANUAL_ISO_RANGE = "com.htc.qcamera3.pro_mode.sensitivity.range";
		mCaptureRequestKey_ISO = null;

		KEYNAME_MANUAL_EXPOSURE_TIME = "com.htc.qcamera3.pro_mode.exp_time.value";
		KEYNAME_MANUAL_EXPOSURE_TIME_RANGE = "com.htc.qcamera3.pro_mode.exp_time.range";
		mCaptureRequestKey_ExposureTime = null;

		CB_Shutter = null;
		CB_Raw = null;
		CB_PostView = null;
		CB_Jpeg = null;
		m_CaptureHandle = null;
		CB_Shutter_Burst = null;
		CB_Jpeg_Burst = null;

		KEY_CAMERA_PARAMETER_IS_CACHED = "cam_params_is_cached";
		KEY_CAMERA_PARAMETER = "cam_params";
		mCachedCameraParameters = null;

		//===Sub Camera===
		mStateAPI2_Sub = cameraAPI2State.STATE_CLOSED;
		mCameraDevice_Sub = null;
		mBackgroundHandler_Sub = null;
		mBackgroundThread_Sub = null;
		mPreviewRequestBuilder_Sub = null;
		mYUVImageReader_Sub = null;
		mYUVImageReader_Sub_Preview = null;
		//===Sub Camera===

		mOpenCameraStateCallback = new CameraDevice.StateCallback() {

			@Override
			public void onOpened(CameraDevice cameraDevice) {
				// Any of the three callbacks ends the wait for the open, so each one stops the
				// open timeout timer.
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.V("CameraController","mOpenCameraStateCallback onOpened");
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_OPENED;
					mCameraOpenCloseLock.release();
					mCameraDevice = cameraDevice;
					// The preview session is created here only when the preview size and surface
					// are both already set; otherwise it must be created later once they exist.
					if(mPreviewSize!=null && mPreviewSurface != null){
						createCameraPreviewSessionLocked();
					}
				}
			}

			@Override
			public void onDisconnected(CameraDevice cameraDevice) {
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.W("CameraController","mOpenCameraStateCallback onDisconnected");
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					mCameraOpenCloseLock.release();
					// Only one session is closed: the photo session if present, otherwise the
					// video preview session. Repeating is stopped before closing, and a stop
					// failure is logged so that closing still happens.
					if(mCaptureSession != null)
					{
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected stop session repeating");
						try {
							mCaptureSession.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close mCaptureSession");
						mCaptureSession.close();
						mCaptureSession = null;
					}else if(mVideoPreviewSession != null){
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected stop session repeating");
						try {
							mVideoPreviewSession.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close mCaptureSession");
						mVideoPreviewSession.close();
						mVideoPreviewSession = null;
					}
					LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close cameraDevice");
					cameraDevice.close();
					mCameraDevice = null;
				}
			}

			@Override
			public void onError(CameraDevice cameraDevice, int error) {
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.E("CameraController","mOpenCameraStateCallback onError error:"+error);
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					mCameraOpenCloseLock.release();
					cameraDevice.close();
					mCameraDevice = null;
					if (mErrorCallback != null) {
						LOG.E("CameraController","mOpenCameraStateCallback got ErrorCallback !!! send CAMERA_ERROR_UNKNOWN to cameraThread");
						// A device error is forwarded as the API1 CAMERA_ERROR_UNKNOWN code, so
						// API1 and API2 errors share one handling path.
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}
			}
		};
		//===Sub Camera===
		mOpenCameraStateCallback_Sub = new CameraDevice.StateCallback() {

			@Override
			public void onOpened(CameraDevice cameraDevice) {
				LOG.V("CameraController","mOpenCameraStateCallback_Sub onOpened");
				synchronized (mcameraAPI2StateLock_Sub) {
					mCameraDevice_Sub = cameraDevice;

					// The sub camera creates the preview session as soon as a preview size exists,
					// without checking the preview surface.
					if(mPreviewSize!=null){
						createCameraPreviewSessionLocked();
					}
				}
			}

			@Override
			public void onDisconnected(CameraDevice cameraDevice) {
				LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected");
				synchronized (mcameraAPI2StateLock_Sub) {

					if(mCaptureSession_Sub != null)
					{
						LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected stop session repeating");
						try {
							mCaptureSession_Sub.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected close mCaptureSession");

						mCaptureSession_Sub.close();
						mCaptureSession_Sub = null;
					}
					LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected close cameraDevice");
					cameraDevice.close();
					mCameraDevice_Sub = null;
				}
			}

			@Override
			public void onError(CameraDevice cameraDevice, int error) {
				LOG.E("CameraController","mOpenCameraStateCallback_Sub onError error:"+error);
				synchronized (mcameraAPI2StateLock_Sub) {
					cameraDevice.close();
					mCameraDevice_Sub = null;
					if (mErrorCallback != null) {
						LOG.E("CameraController","mOpenCameraStateCallback_Sub got ErrorCallback !!! send CAMERA_ERROR_UNKNOWN to cameraThread");
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}
			}
		};
		nBurstFrameOutputCount = 0;
		lBurstOutputTime_temp = 0L;
		mOnJpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				try{
					LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable acquireNextImage");
					if(mJpegImageReader==null){
						LOG.W("CameraController","mJpegImageReader is null.");
						return;
					}else if(mJpegImageReader.get()==null){
						LOG.W("CameraController","mJpegImageReader.get() is null.");
						return;
					}
					// acquireNextImage takes JPEGs in arrival order so none are dropped. The raw
					// and preview YUV listeners use acquireLatestImage instead.
					Image image = mJpegImageReader.get().acquireNextImage();
					Scene sceneByMode = (Scene)getCamera2Parameter("scene");
					if(mCaptureSessionType == CaptureSessionType.ReprocessableCaptureSession){

						if (mStateAPI2 != cameraAPI2State.STATE_BURST_TAKING && mStateAPI2 != cameraAPI2State.STATE_BURST_STOPPING) {

							if(CB_Jpeg !=null){
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken");
								ByteBuffer buffer = image.getPlanes()[0].getBuffer();
								// The bytes are copied out because the plane buffer belongs to the
								// Image and becomes invalid once image.close() returns it to the
								// reader.
								final byte[] bytes = new byte[buffer.remaining()];

								buffer.get(bytes);
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken size:"+bytes.length);
								if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
									long timestamp = image.getTimestamp();
									// The JPEG bytes are captured in the action and are not
									// delivered until the matching ReprocessTagInfo is supplied
									// for the same timestamp. If no tag was attached, the picture
									// is still delivered, with id -2.
									mSynchronizedExecutor.setAction(timestamp, new SynchronizedExecutor.Action<ReprocessTagInfo>() {

										@Override
										public void onExecute(ReprocessTagInfo tagInfo) {
											PictureInfo pictureInfo;
											if (tagInfo == null)
											{
												LOG.E("CameraController", "mSynchronizedExecutor.onExecute - tagInfo is null");
												pictureInfo = new PictureInfo(bytes, -2L);
											}
											else
											{
												long jpegTimeStamp = tagInfo.jpegTimeStamp;
												LOG.V("CameraController","mOnJpegImageAvailableListener jpegTimeStamp:"+jpegTimeStamp);
												LOG.V("CameraController",
													String.format("mSynchronizedExecutor.onExecute - tagId: %d, captureHandle: %s",
														tagInfo.tagId,
														tagInfo.captureHandle
													));
												pictureInfo = new PictureInfo(bytes, tagInfo.tagId, tagInfo.captureHandle);
												pictureInfo.setJpegTimeStamp(jpegTimeStamp);
											}
											CB_Jpeg.onPictureTaken(pictureInfo, CameraController.this);
										}
									});
									LOG.V("CameraController", "mSynchronizedExecutor.setAction - timestamp: " + timestamp);
								} else {
									CB_Jpeg.onPictureTaken(new PictureInfo(bytes), CameraController.this);
								}

							}else{
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg is null");
							}
						} else {

							synchronized(mCameraAPI2BurstLock){

								if (CB_Jpeg_Burst != null) {
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst.onPictureTaken");
									ByteBuffer buffer = image.getPlanes()[0].getBuffer();
									final byte[] bytes = new byte[buffer.remaining()];

									buffer.get(bytes);
									nBurstFrameOutputCount ++;

									// The frame counter is logged and reset when more than 1000 ms
									// passed since the last log. For example, 28 JPEGs in a 1.02 s
									// window log as output fps 28.
									if(SystemClock.elapsedRealtime() - lBurstOutputTime_temp >1000){
										LOG.V("CameraController","mOnJpegImageAvailableListener() output fps:" + nBurstFrameOutputCount);
										lBurstOutputTime_temp = SystemClock.elapsedRealtime();
										nBurstFrameOutputCount=0;
									}
									CB_Jpeg_Burst.onBurstPictureTaken(bytes);

									m_nCam2BurstOutputCount++;
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst.onPictureTaken  size:", bytes.length + " OutputCount:", m_nCam2BurstOutputCount);
								} else {
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst is null");
								}

							}
						}
					}else{
						if(CB_Jpeg !=null){
							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken");
							ByteBuffer buffer = image.getPlanes()[0].getBuffer();
							final byte[] bytes = new byte[buffer.remaining()];
							buffer.get(bytes);

							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken size:"+bytes.length);
							CB_Jpeg.onPictureTaken(new PictureInfo(bytes),CameraController.this);
						}else{
							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg is null");
						}
					}
					image.close();
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};

		mOnRawImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				try{
					LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable acquireLatestImage");
					if(mRawImageReader==null){
						LOG.W("CameraController","mRawImageReader is null.");
						return;
					}else if(mRawImageReader.get()==null){
						LOG.W("CameraController","mRawImageReader.get() is null.");
						return;
					}
					Image image = mRawImageReader.get().acquireLatestImage();

					if(CameraController.mCameraAPI == CameraAPI.V2){

						if(CB_Raw !=null){
							LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable CB_Raw.onPictureTaken");
							// CB_Raw receives the open Image and is expected to close it. The
							// image is closed here only when no raw callback is set.
							CB_Raw.onPictureTakenRAWImage(image, CameraController.this);
						}else{
							image.close();
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount = 0;
		lYUVTime_temp = 0L;
		NonCachedImage = null;
		mOnYUVImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader==null){
					LOG.W("CameraController", "mOnYUVImageAvailableListener mYUVImageReader is null.");
					return;
				}else if(mYUVImageReader.get()==null){
					LOG.W("CameraController", "mOnYUVImageAvailableListener mYUVImageReader.get() is null.");
					return;
				}
				// With Switch YUV PP, an image whose capture result had not arrived yet is kept
				// from the previous callback and offered to the cache once more. If it still has
				// no matching result it is closed, so at most one image is held back at a time.
				if(FeatureConfig.isEnabledSwitchYuvPP()){
					if(NonCachedImage != null){
						long lTimeStamp = 0;
						boolean isImageClosed = false;
						// getTimestamp() throws IllegalStateException on an image that is already
						// closed, so the exception is used as the closed test and the image is
						// then simply dropped.
						try{
							lTimeStamp = NonCachedImage.getTimestamp();
						}catch(IllegalStateException e){
							isImageClosed = true;
							LOG.W("CameraController", "mOnYUVImageAvailableListener() NonCachedImage is closed already");
						}
						if(!isImageClosed){
							if(!mCacheImageManager.feedImage(NonCachedImage)){
								LOG.W("CameraController", "mOnYUVImageAvailableListener FeedImage:" + lTimeStamp + " still not found match captureResult");
								NonCachedImage.close();
							}
						}

						NonCachedImage = null;
					}
				}
				try{
					Image image;
					// Every frame is needed during a burst or when m_bNeedYUVGetNextImage is set,
					// so the next queued image is taken. Otherwise the latest image is taken and
					// older queued frames are discarded.
					if(m_bNeedYUVGetNextImage || mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING){
						image = mYUVImageReader.get().acquireNextImage();
					}else{
						image = mYUVImageReader.get().acquireLatestImage();
					}

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener onImageAvailable image is null");
					}else{
						nYUVFramecount ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener() fps:" + nYUVFramecount);
							lYUVTime_temp = SystemClock.elapsedRealtime();
							nYUVFramecount = 0;
						}

						if(mStateAPI2 != cameraAPI2State.STATE_BURST_TAKING && mStateAPI2 != cameraAPI2State.STATE_BURST_STOPPING){
							if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_PreviewCallback)
							|| mCaptureSessionType.equals(CaptureSessionType.CaptureSession_VideoPreviewCallback)){

								if(mCamera2PreviewCallback!=null || mCamera2OneShotPreviewCallback!=null){
									filterCam2YuvImage(image);
								}else{
									image.close();
								}
							}else{
								if(mCacheImageManager != null){
									// feedImage returning false means no capture result matched
									// this frame yet. The image is then kept for one retry only
									// when Switch YUV PP is enabled.
									if(!mCacheImageManager.feedImage(image)){
										if(FeatureConfig.isEnabledSwitchYuvPP()){
											NonCachedImage = image;
										}
									}else{
										NonCachedImage = null;
									}
								}else{
									LOG.V("CameraController", "mOnYUVImageAvailableListener mCacheImageManager is null");
								}
							}
						}else{
							//Burst shot
							filterCam2ReprocessableBurstImage(image,m_CaptureHandle);
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount_Sub = 0;
		lYUVTime_temp_Sub = 0L;
		//===Sub Camera===
		mOnYUVImageAvailableListener_Sub = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader_Sub==null){
					LOG.W("CameraController","mYUVImageReader_Sub is null.");
					return;
				}else if(mYUVImageReader_Sub.get()==null){
					LOG.W("CameraController","mYUVImageReader_Sub.get() is null.");
					return;
				}
				try{
					Image image;
					if(m_bNeedYUVGetNextImage_Sub){
						image = mYUVImageReader_Sub.get().acquireNextImage();
					}else{
						image = mYUVImageReader_Sub.get().acquireLatestImage();
					}

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable image is null");
					}else{
						nYUVFramecount_Sub ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp_Sub >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener_Sub() fps:" + nYUVFramecount_Sub);
							lYUVTime_temp_Sub = SystemClock.elapsedRealtime();
							nYUVFramecount_Sub = 0;
						}

						if(mCacheImageManager_Sub!= null){
							mCacheImageManager_Sub.feedImage(image);
						}else{
							LOG.V("CameraController", "mOnYUVImageAvailableListener_Sub mCacheImageManager is null");
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount_Sub_Preview = 0;
		lYUVTime_temp_Sub_Preview = 0L;

		mOnYUVImageAvailableListener_Sub_Preview = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader_Sub_Preview==null){
					LOG.W("CameraController","mYUVImageReader_Sub_Preview is null.");
					return;
				}else if(mYUVImageReader_Sub_Preview.get()==null){
					LOG.W("CameraController","mYUVImageReader_Sub_Preview.get() is null.");
					return;
				}
				try{
					Image image = mYUVImageReader_Sub_Preview.get().acquireLatestImage();

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener_Sub_Preview onImageAvailable image is null");
					}else{
						nYUVFramecount_Sub_Preview ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp_Sub_Preview >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener_Sub_Preview() fps:" + nYUVFramecount_Sub_Preview);
							lYUVTime_temp_Sub_Preview = SystemClock.elapsedRealtime();
							nYUVFramecount_Sub_Preview = 0;
						}
						image.close();
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable exception:",e);
				}
			}
		};

		//===Preview Callback===
		mPreviewcallbackFps = 0;
		mPreviewcallbackStartTimer = 0L;
		nFrameCounter = 0;
		nPrevAFState = 0;
		nPrevAEState = 0;
		bHasChangeEV = false;
		bNeedWaitAEConvergedAfterManualEV = true;
		bLasercCovered = false;
		FrameCounter_FaceDetect = 0;
		FrameCounter_ManualAE = 0;
		mCam2ShutterSpeedThreshold = null;

		mPreviewCaptureCallback_AE_STATE = new MonitorVariable<>("AE_STATE");
		AF_Moving_Callback = new MonitorVariable_ValueChangedCallback<Integer>() {
			@Override
			public void onValueChanged(Integer oldValue,Integer newValue) {
				if(mAutoFocusMoveCallback!=null){
					// Active or passive scan counts as AF moving; passive focused or focused
					// locked counts as finished. The finished callback runs before the moving
					// callback on the same change.
					final boolean bAFStartScanning = (newValue == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN ||
							newValue == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
					final boolean bAFFocused = (newValue == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
							newValue == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
					LOG.V("CameraController", "AF_Moving_Callback value changed. oldValue: " + oldValue + ", newValue: " + newValue);
					LOG.V("CameraController", "AF_Moving_Callback value changed. bAFStartScanning:" + bAFStartScanning+", bAFFocused"+bAFFocused);
					if (bAFFocused) {
						mAutoFocusMoveCallback.onAutoFocusFinishedAPI2(CameraController.this);
					}

					mAutoFocusMoveCallback.onAutoFocusMovingAPI2(bAFStartScanning,CameraController.this);
				}else{
					LOG.W("CameraController","AF_Moving_Callback mAutoFocusMoveCallback is null");
				}
			}
		};
		mPreviewCaptureCallback_AF_STATE = new MonitorVariable<>("AF_STATE",AF_Moving_Callback);
		mPreviewCaptureCallback_Edgee_Mode = new MonitorVariable<>("App_Edge_Mode",null);
		mPreviewCaptureCallback_Noise_Reduction_Mode = new MonitorVariable<>("App_Noise_Reduction_Mode",null);
		mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback()
		{
			private void process(CaptureResult result)
			{
				int AFstate = result.get(CaptureResult.CONTROL_AF_STATE);
				mPreviewCaptureCallback_AF_STATE.set(AFstate);

				Integer Edge_Mode = result.get(CaptureResult.EDGE_MODE);
				mPreviewCaptureCallback_Edgee_Mode.set(Edge_Mode);

				Integer NOISE_REDUCTION_MODE = result.get(CaptureResult.NOISE_REDUCTION_MODE);
				mPreviewCaptureCallback_Noise_Reduction_Mode.set(NOISE_REDUCTION_MODE);
				if (FeatureConfig.isDumpAllCacheImage() && m_bDumpAllImages)
				{
					//wait 10 frames
					if(m_DumpImage_Wait_Frames_counter++ < 10 )
					{
						LOG.W("CameraController","PreviewCB(DumpAllImages) counter:"+m_DumpImage_Wait_Frames_counter);
						return;
					}
					// Repeating preview is stopped while the cached images are written and is
					// restarted afterwards under the same state lock. The dump flag is cleared
					// even when stopping or restarting throws.
					synchronized(mcameraAPI2StateLock)
					{
						try
						{
							mCaptureSession.stopRepeating();
							if(mCacheImageManager!=null)
							{
								if(m_DumpImage_AutoHdrParameter!=null)
								{
									if(m_DumpImage_AutoHdrParameter.getCaptureTimeParams()!=null)
									{
										LOG.W("CameraController","DumpAllCachedImagesToStorage() Take autoHDR mode: "+m_DumpImage_AutoHdrParameter.getQType());
										LOG.W("CameraController","DumpAllCachedImagesToStorage() TouchDevice_Start:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_TouchDevice_Start);
										LOG.W("CameraController","DumpAllCachedImagesToStorage() TouchDevice_End:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_TouchDevice_End);
										LOG.W("CameraController","DumpAllCachedImagesToStorage() Capture_Base:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_Capture_Base);
									}
									else
									{
										LOG.W("CameraController","DumpAllCachedImagesToStorage() CaptureTimeParams is null");
									}
								}else{
									LOG.V("CameraController","DumpAllCachedImagesToStorage() autoHdrParameter is null");
								}
								LOG.W("CameraController","DumpAllCachedImagesToStorage() start");
								mCacheImageManager.dumpCacheImage("DumpAllCachedImagesToStorage()");
								mCacheImageManager.DumpAllCachedImagesToStorage();
							}
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
									mPreviewCaptureCallback, mBackgroundHandler);
						}catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "DumpAllCachedImagesToStorage() - xception", e);
						}
					}
					m_bDumpAllImages = false;
				}

				// Update API2 capture session is ready
				synchronized(mcameraAPI2StateLock) {
					if(mCaptureSession != null){

						if(mReadyToCaptureAPI2 == false){
							LOG.V("CameraController", "PreviewCB() mReadyToCaptureAPI2 is true");
						}
						mReadyToCaptureAPI2 = true;
					} else if(mVideoPreviewSession != null) {
						if(mReadyToCaptureAPI2 == false){
							LOG.V("CameraController", "PreviewCB() mReadyToCaptureAPI2 is true");
						}
						mReadyToCaptureAPI2 = true;
					}else{
						LOG.V("CameraController", "PreviewCB() mCaptureSession is null");
					}
					// Every preview result is fed to the cache manager so that cached YUV images
					// can be matched to their capture results by the image listener.
					if (mCacheImageManager != null && result != null){
						mCacheImageManager.feedCaptureResult(result);
					}

					switch(mStateAPI2) {
						case STATE_ENABLE_AUTOHDR_TORCH:{
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) result is null");
							}else{

								GetAutoHdrCustomCaptureResult(result);

								if(hitTimeoutLocked()){
									LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) timeout. Capture directly");
									// On timeout the flow moves on to the AF trigger step even
									// though the torch was not confirmed, so the capture is not
									// blocked.
									mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF;
									nSkipFrameAfterEnableTorch_counter = 0;
								}else{

									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer flashMode = result.get(CaptureResult.FLASH_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

									if(aeMode == null){
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) aeMode is null");
									}else if (flashMode == null) {
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) flashMode is null");
									}else {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) mode change. AE:"+aeMode + " Flash:"+ flashMode+" AE_State:"+aeState+ " FrameNum:" + result.getFrameNumber());
										aeMode_Prev =aeMode;
										flashMode_Prev =flashMode;
										// The torch counts as on once the result reports AE mode
										// ON or ON_ALWAYS_FLASH together with FLASH_MODE_TORCH.
										// Until then, or until the timeout, the state stays
										// unchanged.
										if((aeMode == CaptureResult.CONTROL_AE_MODE_ON || aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) && flashMode == CaptureResult.FLASH_MODE_TORCH ){

											LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_TORCH)  completed. AE:"+aeMode+ " Flash:"+ flashMode);

											mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF;
											nSkipFrameAfterEnableTorch_counter = 0;
										}

									}
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF:{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) result is null");
							}else{
								Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

								// The counter is reset to 0 whenever this state is entered and is
								// pre-incremented, so with nSkipFrameAfterEnableTorch = 10 the
								// first 9 preview results are only logged and the 10th acts. This
								// gives exposure time to settle after the torch turns on.
								if(nSkipFrameAfterEnableTorch <= ++nSkipFrameAfterEnableTorch_counter) {
									// The front camera skips the AF trigger and captures right
									// away, returning to STATE_PREVIEW first.
									if(mCameraType == CameraType.Front){
										GetAutoHdrCustomCaptureResult(result);

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) Capture directly for front camera");

										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										prepareTakePictureByMode();
									}else{
										try {
											// One capture carries AF_TRIGGER_START, and the
											// builder is set back to IDLE right after. Otherwise
											// every later repeating or one-shot request built from
											// it would restart the AF scan.
											mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER , CaptureRequest.CONTROL_AF_TRIGGER_START);
											mCaptureSession.capture(mPreviewRequestBuilder.build() , mPreviewCaptureCallback , mBackgroundHandler );
											mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER , CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

											mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE;
										} catch (CameraAccessException | IllegalStateException e){
											LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) trigger AF exception", e);
										}
									}
								} else {
									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF)  "
												+ "skip frame:" + nSkipFrameAfterEnableTorch_counter
												+ " current  AE_STATE:" + aeState+" FrameNum:"+result.getFrameNumber());
									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) skip frame:" + nSkipFrameAfterEnableTorch_counter);
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE:{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE) result is null");
							}else{
								Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
								if(hitTimeoutLocked()){
									GetAutoHdrCustomCaptureResult(result);

									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)  Timeout! Capture Directly");

									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									prepareTakePictureByMode();
								}else{
									int afState= result.get(CaptureResult.CONTROL_AF_STATE );
									LOG.V("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)  "
												+ "AF_State" + afState
												+ " AE_State" + aeState);

									GetAutoHdrCustomCaptureResult(result);

									// Locked AF states always end the wait. Passive focused or
									// unfocused states end it only on non-MTK platforms.
									if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
											afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
											!DisplayDevice.isMTKPlatform() && (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
																			afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)) {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE) change back to STATE_PREVIEW");

										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										prepareTakePictureByMode();
									}
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE :{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  result is null");
							}else{
								if(hitTimeoutLocked() ){
									GetAutoHdrCustomCaptureResult(result);

									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  Timeout! Capture Directly");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									prepareTakePictureByMode();
								}else{
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nSkipFrameAfterEnableTorch <= ++nSkipFrameAfterEnableTorch_counter) {
										GetAutoHdrCustomCaptureResult(result);

										if(aeState == null){
											LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) aeState is null");
										}else {

											if(aeState_Prev != aeState){
												LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) state change. AE_STATE:"+aeState);
											}
											aeState_Prev =aeState;
											LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  "
														+ "current  AE_STATE:" + aeState +" FrameNum:"+result.getFrameNumber());
											// AE counts as settled on either CONVERGED or
											// FLASH_REQUIRED. Results before the skip count is
											// reached are ignored.
											if(aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
													aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED){
												LOG.W("CameraController","PreviewCB() STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE completed. AE_STATE:"+aeState);

												mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
												prepareTakePictureByMode();
											}

										}
									} else {
										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  "
														+ "skip frame:" + nSkipFrameAfterEnableTorch_counter
														+ " current  AE_STATE:" + aeState+" FrameNum:"+result.getFrameNumber());
										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) skip frame:" + nSkipFrameAfterEnableTorch_counter);
									}
								}
							}
							break;
						}
						case STATE_PREVIEW:{
							//===ReprocessableCaptureSession===
							if(result != null){
								int AEstate = result.get(CaptureResult.CONTROL_AE_STATE);
								mPreviewCaptureCallback_AE_STATE.set(AEstate);
								// The flash-required flag is updated only when AE is not
								// searching, so a transient search frame does not change it.
								if(AEstate!=CaptureResult.CONTROL_AE_STATE_SEARCHING)
								{
									boolean flashRequired = (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == result.get(CaptureResult.CONTROL_AE_STATE));
									if(flashRequired != m_bFlashRequired){
										LOG.W("CameraController","PreviewCB(STATE_PREVIEW) FlashRequired:"+flashRequired);
									}
									m_bFlashRequired = (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == result.get(CaptureResult.CONTROL_AE_STATE));
								}
							}
							// Denoise or Switch YUV PP tuning is adjusted per preview frame only
							// for reprocessable sessions on cameras without super resolution. The
							// Switch YUV PP path replaces the denoise path when enabled.
							if (mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
								if ( FeatureConfig.isSuperResolutionSupported(mCameraType) == false ) {
									if(FeatureConfig.isEnabledSwitchYuvPP()){
										adjustSwitchYuvPPSetting(mCameraType, result);
									}else{
										adjustDenoiseSetting(mCameraType, result);
									}

								}
							}
							//===ReprocessableCaptureSession===

							previewProcessLaserCoveredDetection(result);

							GetAPI2CustomCaptureResultKeys(result);
							GetAutoHdrCustomCaptureResult(result);
							previewProcessFaceDetection(result);
							// With custom ISO and shutter, the live exposure time and sensitivity
							// are recorded as targets for the manual ISO and manual shutter modes.
							// Otherwise the manual AE preview processing runs instead.
							if (isUseCustomIsoShutterspeed())
							{
								mCam2ShutterSpeedThreshold = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
								if (result !=null){
									mTakePictureParams.manualISO_TargetShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
									mTakePictureParams.manualShutterSpeed_TargetISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
								}
							}else{
								previewProcessMaunalAE(result);
							}
							if (FeatureConfig.enableVideoAPI2() && mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)) {
								mPreviewExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
							}

							break;
						}
						case STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE :{
							LOG.E("CameraController", "PreviewCaptureCallback - STATE_PREVIEW_WAIT_FOR_FRAME_VALID_TO_CAPTURE");
							startFrameValidTimer();
							if (simulateFrameValid) {
								m_FrameInvalidCount++;
							}
							previewProcessLaserCoveredDetection(result);

							GetAPI2CustomCaptureResultKeys(result);
							GetAutoHdrCustomCaptureResult(result);

							previewProcessFaceDetection(result);
							if (isUseCustomIsoShutterspeed()){
								if (result !=null){
									mTakePictureParams.manualISO_TargetShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
									mTakePictureParams.manualShutterSpeed_TargetISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
								}
							}else{
								previewProcessMaunalAE(result);
							}

							// In simulation mode the counter was already incremented above for
							// this frame, so with FrameValidThreshold = 5 the frame counts as
							// valid on the 5th result in this state. Otherwise validity comes from
							// the frame-valid field of the auto HDR parameter, and only the value
							// 1 counts as valid.
							boolean frame_valid = false;
							if (simulateFrameValid)
							{
								// The count is reset to 0 when the frame is valid or on timeout,
								// so each wait starts from zero.
								frame_valid = m_FrameInvalidCount == FrameValidThreshold ;
							} else {
								frame_valid = (m_AutoHdrParameter.getFrameValid() == 1);
							}
							if (!frame_valid ) {
								LOG.W( "CameraController", "Frame invalid");
								// While frames stay invalid, the state is kept until the
								// frame-valid timer expires. On timeout the count is reset and the
								// preview state restored before capturing.
								if (hitFrameValidTimeout() == true) {
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									m_FrameInvalidCount = 0;
									LOG.W( "CameraController", "Hit frame invalid timeout");
									if (!simulateFrameValid) {
										try {
											// A clone is passed so that later preview results,
											// which keep updating m_AutoHdrParameter, cannot
											// change the parameters used by this capture. On
											// timeout the auto HDR shot is taken anyway with the
											// current Q type.
											takeAutoHdrByMode(m_AutoHdrParameter.getQType(), (AutoHdrParameter)m_AutoHdrParameter.clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}
								}

							} else {

								m_FrameInvalidCount = 0;
								if (simulateFrameValid)	{
									//==simulate frame valid ==
									LOG.W( "CameraController", "Frame valid");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									AutoHdrQtype simulatedQ = AutoHdrQtype.PhotoSolid;

									try {
										takeAutoHdrByMode(simulatedQ,(AutoHdrParameter)m_AutoHdrParameter.clone());
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}

								} else {

									LOG.W( "CameraController", "Frame valid");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									// On cameras with super resolution, a valid frame triggers
									// super-resolution capture with a cloned tuning parameter
									// instead of auto HDR.
									if(FeatureConfig.isSuperResolutionSupported(mCameraType)){
										LOG.W( "CameraController", "SuperResolution is supported");
										try {
											takeSuperResolution(mCustomParameters.getSuperPhotoTuningParameter().clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}else{
										try {
											takeAutoHdrByMode(m_AutoHdrParameter.getQType(),(AutoHdrParameter)m_AutoHdrParameter.clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}
								}
							}
							break;
						}

						case STATE_FOCUSING:
						case STATE_WAITING_AE_STATE_CHANGED:
						case STATE_WAITING_AEUNLOCK:
						case STATE_WAITING_PRECAPTURE:
						case STATE_WAITING_NON_PRECAPTURE:
						{
							// Update API2 preview callback
							int AFStatus = 0;

							// The inner switch repeats mStateAPI2 so these states share the outer
							// case. A break inside it leaves only the inner switch.
							switch (mStateAPI2) {
								case STATE_FOCUSING:
								{
									AFStatus = result.get(CaptureResult.CONTROL_AF_STATE);

									// On focus timeout, failure is reported, the HDR parameter is
									// marked as having hit the pre-capture AF timeout, and the
									// state returns to preview.
									if (hitFocusTimeout() == true) {
										FocusCompplete(false);
										if(m_AutoHdrParameter!=null){
											m_AutoHdrParameter.setPreCaptureAFTimeout(true);
										}
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										LOG.W("CameraController","PreviewCB(STATE_FOCUSING) Timeout!!! CurrentState:"+AFStatus);
										break;
									}

									if(nPrevAFState != AFStatus){
										nPrevAFState = AFStatus;
										LOG.V("CameraController","PreviewCB(STATE_FOCUSING)  STATE_FOCUSING.  state change: ", AFStatus);
									}

									if (AFStatus == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
										AFStatus == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
										!DisplayDevice.isMTKPlatform() && (AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
																			AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)) {

										LOG.W("CameraController","PreviewCB(STATE_FOCUSING)  change back to STATE_PREVIEW");
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										// Focus success is reported only for FOCUSED_LOCKED or
										// PASSIVE_FOCUSED. The unfocused states end the wait with
										// failure.
										FocusCompplete(AFStatus == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
									}
									break;
								}
								case STATE_WAITING_AE_STATE_CHANGED: {
									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									// Results missing AE mode or state are skipped. The return
									// leaves process() without changing state.
									if(aeMode == null || aeState == null){
										LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) param is null AE state: ", aeState, " AE Mode:",aeMode);
										return;
									}
									nPrevAEState = aeState;
									LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  AE state change: ", aeState, " AE Mode:",aeMode);

									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED &&
										aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
										LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  trigger AE_PRECAPTURE");
										try {
											if(mPreviewRequestBuilder != null && mCaptureSession!= null){
												mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
													CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
												mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
													mBackgroundHandler);
											}else{
												LOG.E("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) mPreviewRequestBuilder or mCaptureSession is null");
											}
										} catch (CameraAccessException | IllegalStateException e) {
											LOG.E("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) trigger AE exception", e);
										}
										mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
									}
									break;
								}
								case STATE_WAITING_AEUNLOCK:{
									Boolean aeLockState = result.get(CaptureResult.CONTROL_AE_LOCK);

									if(hitTimeoutLocked()){
										LOG.W("CameraController","PreviewCB(STATE_WAITING_AEUNLOCK)  Timeout! Capture Directly");
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										takePictureReprocessableCaptureSession(CB_Shutter, CB_Raw, CB_PostView, CB_Jpeg, m_CaptureHandle);
									}else if(aeLockState == false){

										LOG.V("CameraController","PreviewCB(STATE_WAITING_AEUNLOCK)  AE unlock");

										mIsAutoExposureLocked = false;
										mIsPreviewCBUnlock = true;
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										takePictureReprocessableCaptureSession(CB_Shutter, CB_Raw, CB_PostView, CB_Jpeg, m_CaptureHandle);
									}
									break;
								}

								// The precapture sequence is two steps. First it waits until AE
								// enters PRECAPTURE, then, in the next state, until AE leaves it,
								// and only then captures. Each step captures directly on timeout.
								case STATE_WAITING_PRECAPTURE: {

									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nPrevAEState != aeState){
										nPrevAEState = aeState;
										LOG.V("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  AE state change: ", aeState);
									}
									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ) {
										mStateAPI2 = cameraAPI2State.STATE_WAITING_NON_PRECAPTURE;
									}
									break;
								}
								case STATE_WAITING_NON_PRECAPTURE: {
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nPrevAEState != aeState){
										nPrevAEState = aeState;
										LOG.V("CameraController","PreviewCB(STATE_WAITING_NON_PRECAPTURE)  AE state change: ", aeState);
									}
									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
										LOG.V("CameraController","PreviewCB(STATE_WAITING_NON_PRECAPTURE)  Ready to Capture ");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}
									break;
								}
							}
							break;
						}

						case STATE_BURST_TAKING:{
							LOG.V("CameraController", "PreviewCB(STATE_BURST_TAKING)");
							break;
						}
						case STATE_BURST_STOPPING:{
							LOG.V("CameraController", "PreviewCB(STATE_BURST_STOPPING)");
							// Stopping the burst is finished from the preview callback once at
							// least one burst input has been counted.
							if(m_nCam2BurstInputCount > 0 && m_nCam2BurstOutputCount >= 0){
								stopTakeBurst();
							}
							break;
						}
						case STATE_ENABLE_BURST_TORCH :{
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) result is null");
							}else{
								if(hitTimeoutLocked()){
									LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) timeout. Capture directly");
									// The burst starts as soon as the torch is confirmed on, or on
									// timeout without confirmation.
									startCam2ReprocessableBurst();
								}else{
									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer flashMode = result.get(CaptureResult.FLASH_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(aeMode == null){
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) aeMode is null");
									}else if (flashMode == null) {
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) flashMode is null");
									}else {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_BURST_TORCH) mode change. AE:"+aeMode +
													" Flash:"+ flashMode+" AE_State:"+aeState+" FrameNum:"+result.getFrameNumber());
										aeMode_Prev =aeMode;
										flashMode_Prev =flashMode;
										if((aeMode == CaptureResult.CONTROL_AE_MODE_ON || aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) && flashMode == CaptureResult.FLASH_MODE_TORCH ){

											LOG.W("CameraController","PreviewCB(STATE_ENABLE_BURST_TORCH)  completed. AE:"+aeMode+ " Flash:"+ flashMode);
											startCam2ReprocessableBurst();
										}
									}
								}
							}
							break;
						}
						default:
							break;
					} // End API2 preview callback
				} // End monitor lock
			}

			@Override
			public void onCaptureProgressed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureResult partialResult)
			{
			}

			@Override
			public void onCaptureCompleted(
					CameraCaptureSession session,
					CaptureRequest request,
					TotalCaptureResult result)
			{
				process(result);

				// The last result is published only after process() has handled it.
				mLastTotalCaptureResult = result;
			}

			@Override
			public void onCaptureFailed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.E("CameraController", "mPreviewCaptureCallback - onCaptureFailed Request:"+failure.getRequest()+", Reason:"+failure.getReason()
						+", SequenceId:"+failure.getSequenceId()+", FrameNumber:"+failure.getFrameNumber());
			}
		};
		//===Preview Callback===

		//===Sub Camera===
		mPreviewCaptureCallback_Sub = new CameraCaptureSession.CaptureCallback()
		{
			private void process(CaptureResult result)
			{
				synchronized(mcameraAPI2StateLock_Sub){
					if (mCacheImageManager_Sub != null && result != null){
						mCacheImageManager_Sub.feedCaptureResult(result);
					}
				}
			}

			@Override
			public void onCaptureProgressed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureResult partialResult)
			{
			}

			@Override
			public void onCaptureCompleted(
					CameraCaptureSession session,
					CaptureRequest request,
					TotalCaptureResult result)
			{
				process(result);
			}

			@Override
			public void onCaptureFailed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.E("CameraController", "mPreviewCaptureCallback_Sub() - onCaptureFailed Request:"+failure.getRequest()+", Reason:"+failure.getReason()
						+", SequenceId:"+failure.getSequenceId()+", FrameNumber:"+failure.getFrameNumber());
			}
		};

		mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				LOG.V("CameraController","mSurfaceTextureListener onSurfaceTextureAvailable()");
				// A preview session is created each time the texture becomes available.
				createCameraPreviewSessionLocked();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}

		};

		//===AutoFocus===
		mNoAFRun = false;

		mAutoFocusCaptureCallback = new CameraCaptureSession.CaptureCallback() {
			@Override
			public void onCaptureStarted (CameraCaptureSession session,
					CaptureRequest request,
					long timestamp,
					long frameNumber) {
				LOG.W("CameraController", "mAutoFocusCaptureCallback onCaptureStarted ");
				// Only a pending AF start moves to STATE_FOCUSING. A capture start arriving in any
				// other state leaves the state alone. The AF timeout mark is cleared for the new
				// focus run.
				if(mStateAPI2 == cameraAPI2State.STATE_WAIT_AF_START_FOCUSING){
					mStateAPI2 = cameraAPI2State.STATE_FOCUSING;
					if(m_AutoHdrParameter != null){
						m_AutoHdrParameter.setPreCaptureAFTimeout(false);
					}
				}
			}

			@Override
			public void onCaptureFailed (CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.W("CameraController", "mAutoFocusCaptureCallback onCaptureFailed ");
			}

		};

		mJPEGReprocessCaptureCallback = new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
				// JPEG reprocess results are ignored during a burst, since burst JPEGs are
				// delivered through CB_Jpeg_Burst without tag pairing.
				if(mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING || mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING){
					return;
				}

				ReprocessTagInfo tagInfo = (ReprocessTagInfo)request.getTag();
				if (tagInfo != null)
				{
					LOG.V("CameraController","mJPEGReprocessCaptureCallback - tagId: " + tagInfo.tagId + " JpegTimeStamp:" + tagInfo.jpegTimeStamp);
					// The reprocess result is keyed by its SENSOR_TIMESTAMP. The JPEG listener
					// registers its action under image.getTimestamp(), so the two meet on the same
					// sensor timestamp. This is how a JPEG is paired with its tag id and capture
					// handle.
					if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
						Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
						mSynchronizedExecutor.setValue(timestamp, tagInfo);
						LOG.V("CameraController",
							String.format("mSynchronizedExecutor.setValue - timestamp: %d, tagId: %d, captureHandle: %s",
								timestamp,
								tagInfo.tagId,
								tagInfo.captureHandle
							));
					}

					if(mCacheImageManager != null){
						// Once the reprocess JPEG result is in, the cache manager stops holding
						// the images for this capture.
						mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
						mCacheImageManager.dumpCacheImage();
					}

					LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureCompleted id:" + tagInfo.nID);
				}else{
					LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureCompleted");
				}
			}

			@Override
			public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
				Object tag = request.getTag();

				LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureFailed id:" + (tag != null?((ReprocessTagInfo)tag).nID:-1));
			}

		};

		//===Capture===
		mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
			{
				LOG.V("CameraController","mCaptureCallback onCaptureStarted");
				// The shutter callback runs at capture start. The postview callback is sent once,
				// with no data, and then cleared so later captures need a new one.
				if(CB_Shutter!=null){
					CB_Shutter.onShutter(false);
				}
				if(CB_PostView != null){
					CB_PostView.onPictureTaken(new PictureInfo(null), CameraController.this);
					CB_PostView = null;
				}else{
					LOG.V("CameraController","mCaptureCallback onCaptureStarted CB_PostView is null");
				}

				if (mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
					if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
						ReprocessTagInfo tagInfo = (ReprocessTagInfo)request.getTag();
						// In a reprocessable session, the shutter timestamp is also offered to the
						// synchronized executor together with the request tag. This path assumes
						// the request carries a ReprocessTagInfo.
						mSynchronizedExecutor.setValue(timestamp, tagInfo);
						LOG.V( "CameraController",
							String.format("mSynchronizedExecutor.setValue - timestamp: %d, captureHandle: %s",
								timestamp,
								tagInfo.captureHandle
							));
					}
				}

			}

			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
			{
				synchronized(mcameraAPI2StateLock){
					if(mHtcCaptureResultCallback!=null){
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted mHtcCaptureResultCallback");
						mHtcCaptureResultCallback.onCaptureResult(mCameraCharacteristics, result,CameraController.this);
					}else{
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted mHtcCaptureResultCallback is null");
					}
					// finishedCaptureLocked is skipped here when a manual shutter speed above 0.7
					// s (0.7 × 10^9 ns) is set. For example, a 1 s exposure is 1,000,000,000 ns,
					// which exceeds 700,000,000 ns, so the capture is not finished from this
					// callback. A 0.5 s exposure, or no manual shutter at all, finishes here.
					if(mTakePictureParams == null || mTakePictureParams.manualShutterSpeed ==null ||
					   !(mTakePictureParams.manualShutterSpeed > Math.pow(10, 9)*0.7) ){
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted finishedCaptureLocked");
						finishedCaptureLocked();
					}
				}
				// On devices with the retina flashlight, the flashlight is turned off after every
				// still capture, whether it completed or failed.
				if(FeatureConfig.isRetinaFlashlightSupported()){
					setFlashlightMode(FlashMode.Off);
				}
			}

			@Override
			public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
			{
				// Only REASON_ERROR is reported through the error callback as
				// CAMERA_ERROR_UNKNOWN. Other failures still finish the capture unless the
				// activity is pausing or paused.
				if(failure.getReason() == CaptureFailure.REASON_ERROR){
					LOG.E("CameraController","mCaptureCallback got ErrorCallback !!! Request:"+failure.getRequest()+" reason:"+failure.getReason());
					if (mErrorCallback != null) {
						LOG.E("CameraController","mCaptureCallback send CAMERA_ERROR_UNKNOWN to cameraThread");
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}else{
					LOG.W("CameraController","mCaptureCallback onCaptureFailed Request:"+failure.getRequest()+" reason:"+failure.getReason());
					synchronized(mcameraAPI2StateLock){
						if(mCameraActivity!=null){
							if(!(mCameraActivity.isActivityPausing.getValue()
									||mCameraActivity.isActivityPaused.getValue())){
								finishedCaptureLocked();
							}else{
								LOG.W("CameraController","mCaptureCallback CameraActivity is Pausing or Paused");
							}
						}else{
							LOG.W("CameraController","mCaptureCallback CameraActivity is null");
						}
					}
				}
				if(FeatureConfig.isRetinaFlashlightSupported()){
					setFlashlightMode(FlashMode.Off);
				}
			}
		};
		m_nFinalEVBeforeCapture = 0;
		// Starts as the empty range 0 to 0.
		m_RangeEVLimitation = new Range<>(0.0,0.0);
		mPropertyOwnerKey = new Object();
		PropRealEVDiff = null;

		mTakePictureParams = new TakePictureParams();

		//Custom capture setting
		mBurstShotSkipDuration = null;
		DefaultBurstShotSkipDuration = 90;
		mEnabledSwitchYuvPP = false;
		mCurrSensorBrightness = 0.0;
		// 90,000,000 ns is 90 ms, the same figure as DefaultBurstShotSkipDuration.
		lBurstFrameSkipDuration_ns = 90000000L;
		lPrevFrameTimestamp = 0L;
		m_nCam2BurstInputCount = 0;
		m_nCam2BurstOutputCount = 0;
		mBurstTimer = 0L;
		nBurstFramecount = 0;
		lBurstTime_temp = 0L;
		lPrevYuvFrameTimestamp = 0L;
		// The semaphore starts with zero permits, so the first acquire blocks until a release.
		m_Wait2ndFramesReadySemaphore = new Semaphore(0);
		m_TmpInputImageResult_Sub = null;

    	LOG.V("CameraController", "[Create] ", type);

		// At most one controller per CameraType may exist at a time. The check and the add run
		// under the same lock, so two constructors for the same type cannot both pass.
		synchronized (mActiveCameraControllers){
			for (CameraController controller : mActiveCameraControllers){
				if (controller.getCameraType() == type){
					throw new RuntimeException("Duplicate camera controller for " + type);
				}
			}

			mActiveCameraControllers.add(this);

			mTimeoutController = timeoutController;
			mCaptureSessionType = captureSessionType;
			// Set before the open, whose handler threads depend on the type.
			mCameraType = type;
			// open camera
			Handle timerHandle = startTimeoutTimer("Open camera", 5000L);
			this.setCameraActivity(mTimeoutController.getCameraActivity());
			try{

				setCameraAPI(cameraAPI);
				if(mCameraAPI == CameraAPI.V1){
					mCamera = openCamera(type);
				}else{
					mCamera = null;

					openCameraAPI2(type,captureSessionType);

				}

		    }catch(Throwable e){

		    	// remove active camera controller
		    	mActiveCameraControllers.remove(this);

		    	if (e instanceof RuntimeException){
		    		throw (RuntimeException)e;
		    	}
		    	throw new RuntimeException("Cannot open camera " + type, e);
		    }
		    finally{
		    	// stop timeout timer
		    	stopTimeoutTimer(timerHandle);
		    }
		}

		// initialize other things
		try
		{
			// HtcWrapCamera and its callbacks are set up only on non-MTK platforms.
			if(!DisplayDevice.isMTKPlatform()) {
				mHtcWrapCamera = new HtcWrapCamera();
				setHtcCallback();
			}

			// Reading camera parameters has its own 5000 ms timeout timer, which is always stopped
			// in the finally block.
			Handle handle = startTimeoutTimer("Get camera parameters", 5000L);
			try{
				if(mCameraAPI == CameraAPI.V1){
					mCameraParameters = mCamera.getParameters();

					mPreviewSize = new com.htc.camera2.imaging.Size(mCameraParameters.getPreviewSize());
					mPictureSize = new com.htc.camera2.imaging.Size(mCameraParameters.getPictureSize());
					mJpegThumbnailSize = new com.htc.camera2.imaging.Size(mCameraParameters.getJpegThumbnailSize());

					// With API1 and pro mode on API2 enabled, the flattened parameters are cached
					// once in settings. The API2 path later rebuilds its preview, picture and
					// thumbnail sizes from this string when the type has no reprocessable session.
					if(FeatureConfig.isEnabledCameraAPI2ForProMode()){
						CameraSettings camSettings = null;
						ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
						if (settingMgr != null) {
							camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
						}
			  			if(camSettings != null){
							if(!FeatureConfig.isEnableReprocessableCaptureSession(type)) {
								if(!camSettings.getBoolean("pref_is_cached_cam_params")) {
									LOG.V("TAG", "CameraController() cache Camera Parameters +");
									camSettings.set("pref_is_cached_cam_params", true);
									camSettings.set("pref_cam_params", mCameraParameters.flatten());
									LOG.V("TAG", "CameraController() cache Camera Parameters -");
								}
								else {
									LOG.V("TAG", "CameraController() Camera Parameters has cached");
								}
							}
			  			}else{
			  				LOG.V("TAG", "CameraController() camSettings is null");
			  			}
					}


				}else{
					CameraSettings camSettings = null;
					ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
					if (settingMgr != null) {
						camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					}
		  			if(camSettings != null){
		  				LOG.V("TAG", "CameraController() get CacheCamParams");
		  				m_Camera2Parameters = new Camera2Parameters(camSettings);
						// For the API2 path, types with a reprocessable session build parameters
						// from the camera type. Others unflatten the cached string, and when that
						// is missing or empty build them from the camera type too.
						if(FeatureConfig.isEnableReprocessableCaptureSession(type)) {
							mCachedCameraParameters = new HTCCameraParameter(type);
						}
						else {
							String strCacheCamParams = camSettings.getString("pref_cam_params");
							if (strCacheCamParams != null && !strCacheCamParams.isEmpty()) {
								LOG.V("TAG", "CameraController() initial to mCachedCameraParameters");
								mCachedCameraParameters = new HTCCameraParameter();
								mCachedCameraParameters.unflatten(strCacheCamParams);
							} else {
								LOG.V("TAG", "CameraController() read Camera Parameters fail:", strCacheCamParams == null);
								mCachedCameraParameters = new HTCCameraParameter(type);
							}
						}
			  		}else{
			  			LOG.V("TAG", "CameraController() camSettings is null");
			  		}

					if(mCachedCameraParameters != null){
						mPreviewSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getPreviewSize());
						mPictureSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getPictureSize());
						mJpegThumbnailSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getJpegThumbnailSize());
					}else{
						LOG.V("TAG", "CameraController() mCachedCameraParameters is null. ");
						mPreviewSize = new com.htc.camera2.imaging.Size(0,0);
						mPictureSize = new com.htc.camera2.imaging.Size(0,0);
						mJpegThumbnailSize = new com.htc.camera2.imaging.Size(0,0);
					}
				}
			}finally{
				stopTimeoutTimer(handle);
			}
			mSurfaceViewSize = new com.htc.camera2.imaging.Size(0, 0);
			mVideoSize = new com.htc.camera2.imaging.Size(0, 0);



			mCustomParameters = CustomParametersFactory.create();

			// init other capabilities of camera
			// scene mode

			mIsSmartSceneDetectSupported = false;  // not support

			if ( supportOis() ) {
				mIsOisSupported = true;
			} else {
				mIsOisSupported = false;
			}

			// SlowMotion
			if (supportSlowMotion()) {
				mIsVideoSlowMotionSupported = true;
			} else {
				mIsVideoSlowMotionSupported = false;
			}

			// Smile Capture
			mIsSmileFromFaceSupport = supportSmileFromFace();

			// Video stabilization
			if (supportVideoStabilization()) {
				mIsVideoStabilizationSupported = true;
			} else {
				mIsVideoStabilizationSupported = false;
			}

			// Video Fast mode capture
			if (supportVideo720p60fps())
			{
				mIsVideo720p60fpsSupported = true;
			}
			else
			{
				mIsVideo720p60fpsSupported = false;
			}
			if (supportVideo1080p60fps())
			{
				mIsVideo1080p60fpsSupported = true;
			}
			else
			{
				mIsVideo1080p60fpsSupported = false;
			}

			// HDR Video
			if (supportVideoHDR() == true) {
				mIsVideoHDRSupported = true;
			} else {
				mIsVideoHDRSupported = false;
			}

			if (supportPhotoHDR() == true){
				mIsPhotoHDRSupported = true;
			} else {
				mIsPhotoHDRSupported = false;
			}

			if (supportLiveFaceBeauty() == true) {
				mIsLiveFaceBeautySupported = true;
			} else {
				mIsLiveFaceBeautySupported = false;
			}

			if (supportMakeUpLevel() == true) {
				mIsMakeUpLevelSupported = true;
			} else {
				mIsMakeUpLevelSupported = false;
			}
			checkZoeSupportedInternal();
	        //Burst
	        mContiBurstSupportMode = getDriverContiBurstSupportMode();
			// disable shutter sound
			// With API1, HTC devices turn the sound off through a camera parameter; other devices
			// use Camera.enableShutterSound() when the camera info allows it.
			// With API2 the system shutter sound is always treated as disableable.
			if (mCameraAPI == CameraAPI.V1) {
				if (DisplayDevice.isHtcDevice()) {
					// HTC device use camera parameter to disable shutter sound
					mCanDisableSystemShutterSound = true;
					mCameraParameters.set("sound-off", "true");
					mCamera.enableShutterSound(false);
					if(DisplayDevice.isMTKPlatform()) {
						mCameraParameters.set("rec-mute-ogg", "1");
					}
				} else {
					// disable shutter sound based on camera info
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraType.id, cameraInfo);
					mCanDisableSystemShutterSound = cameraInfo.canDisableShutterSound;
					// try to disable shutter sound anyway
					if (mCanDisableSystemShutterSound && !mCamera.enableShutterSound(false)) {
						LOG.E("CameraController", "Fail to disable system shutter sound");
						mCanDisableSystemShutterSound = false;
					}
				}

				setSupportedList();
			} else {
				mCanDisableSystemShutterSound = true;
				setSupportedList();
			}

		}
		catch (Throwable ex)
		{
			LOG.E("CameraController", "Fail to setup camera controller", ex);

			// remove active camera controller
			synchronized (mActiveCameraControllers)
			{
				mActiveCameraControllers.remove(this);
			}

			// release camera
			if (mCamera != null)
				mCamera.release();

			// throw exception to caller
			throw new RuntimeException("Fail to setup camera controller", ex);
		}
		// With API2, main and front capture modes restore the last saved photo scene, defaulting
		// to AutoHdr, and flag that the scene is set first when preview starts. Other modes clear
		// the flag. When settings are unavailable the flag keeps its prior value.
		if(mCameraAPI.equals(CameraAPI.V2)) {
			ICaptureModeManager captureModeManager = mCameraActivity.getComponentManager().getComponent(
					ICaptureModeManager.class);
			if (captureModeManager != null) {
				CameraSettings camSettings = null;
				ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
				if (settingMgr != null) {
					camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				}
				if (camSettings != null) {
					if (captureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode) {
						String PREF_MAINCAM_CURRENT_PHOTOSCENE = "maincam-current-photoscene";
						m_PreviousScene = camSettings.getString(PREF_MAINCAM_CURRENT_PHOTOSCENE, Scene.AutoHdr.name());
						m_SetSceneFirstWhenStartingPreview = true;
					} else if (captureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode) {
						String PREF_FRONTCAM_CURRENT_PHOTOSCENE = "frontcam-current-photoscene";
						m_PreviousScene = camSettings.getString(PREF_FRONTCAM_CURRENT_PHOTOSCENE, Scene.AutoHdr.name());
						m_SetSceneFirstWhenStartingPreview = true;
					} else {
						m_SetSceneFirstWhenStartingPreview = false;
					}
				}
			} else {
				LOG.E("CameraController", "CaptureModeManager is null");
			}
		}
    }

	/**
	 * Copies one column of original into array in place and returns the same array. The number of
	 * rows read is array.length, so original needs at least that many rows, each longer than
	 * column. Example: original {{1,2},{3,4}}, column 1, gives {2,4}.
	 */
	private int[] getArrayColumn(int[] array, int[][]original,int column)
	{
		for(int i=0,length =array.length;i<length;++i)
		{
			array[i] =original[i][column];
		}
		return array;
	}

	// / <summary>
	// / Get opened camera.
	// / </summary>
	public final Camera getCamera()
	{
		return this.mCamera;
	}

	// / <summary>
	// / Get type of camera.
	// / </summary>
	public final CameraType getCameraType()
	{
		return this.mCameraType;
	}

	public void doSetCameraParameters()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "doSetCameraParameters() - API2. Ignore");
			return;
		}

		// Nothing is sent when no parameters have been cached yet.
		if (this.mCameraParameters == null)
			return;

		try
		{
			LOG.V("CameraController", "doSetCameraParameters(", this.mCameraType, ")");
			// Exceptions are logged and swallowed. mIsPictureSizeChanged is cleared only when
			// setParameters succeeded.
			this.mCamera.setParameters(this.mCameraParameters);
			this.mIsPictureSizeChanged = false;
		}
		catch (Exception e)
		{
			LOG.E("CameraController", "setParameters exception");
		}
	}

	// / <summary>
	// / Reload cached parameters from opened camera.
	// / </summary>
	public final void updateCameraParameters()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "updateCameraParameters() - API2. Ignore");
			return;
		}

		// Replaces the cache, discarding any changes not yet sent with doSetCameraParameters.
		this.mCameraParameters = this.mCamera.getParameters();
	}

	// / <summary>
	// / Close opened camera, all operations related with this controller must be stopped before call this method.
	// / </summary>
	public final void close()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			this.closeAPI2();
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			LOG.W("CameraController", "close(" + this.mCameraType + ")");
			// A second close() is a no-op.
			if (this.mState == ControllerState.Closed)
			{
				LOG.V("CameraController", "close() - Controller is already closed");
				return;
			}

			// suspend front cameras while main camera is released, resume them afterwards
			boolean frontCameraResumeNeeded = false;
			if (this.mCameraType.isMainCamera() && this.mCamera != null)
			{
				frontCameraResumeNeeded = this.suspendFrontCameras();
			}

			// close camera
			mActiveCameraControllers.remove(this);
			this.mState = ControllerState.Closed;
			if (this.mCamera != null)
			{
				Handle timeoutTimerHandle = this.startTimeoutTimer("Close camera", 5000);
				try
				{
					LOG.W("CameraController", "close() - Release camera [start]");
					this.mCamera.release();
					LOG.W("CameraController", "close() - Release camera [end]");
				}
				finally
				{
					this.mCamera = null;
					this.stopTimeoutTimer(timeoutTimerHandle);
				}
			}

			this.mHtcWrapCamera = null;

			// clear settings
			this.mAutoFocusCallback = null;
			this.mErrorCallback = null;
			this.mFaceDetectionListener = null;
			this.mPreviewCallback = null;
			this.mCamera2PreviewCallback = null;
			this.mCallbackBuffers.clear();
			this.mAutoFocusMoveCallback = null;
			this.mPreviewSurface = null;
			this.mPreviewTexture = null;
			this.mModifiedParameters.clear();

			// resume front camera if needed
			if (frontCameraResumeNeeded)
			{
				this.resumeFrontCameras();
			}
		}
	}

	// / <summary>
	// / Get optimal focus distance.
	// / </summary>
	public float getFocusDistance()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "getFocusDistance() - API2. Ignore");
			return 0f;
		}

		// getFocusDistances fills three slots: near, optimal and far.
		float distances[] = new float[3];
		try
		{
			// The cache is reloaded when it is missing or after mNeedUpdateFocusDistance was set,
			// so the distance reflects the current device state.
			if (this.mCameraParameters == null || this.mNeedUpdateFocusDistance)
			{
				this.updateCameraParameters();
				this.mNeedUpdateFocusDistance = false;
			}
			this.mCameraParameters.getFocusDistances(distances);
		}
		catch (Throwable e)
		{
			LOG.E("CameraController", "getFocusDistance() - Cannot get focus distance");
			return 0;
		}
		return distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX];
	}

	// / <summary>
	// / Get focus mode;
	// / </summary>
	public String getFocusMode()
	{
		return this.mFocusMode;
	}

	// / <summary>
	// / Open camera, setting up sensor information of all cameras first.
	// / </summary>
	private static Camera openCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "openCamera(" + cameraType + ")");

		// Resolve sensor information
		if (!m_IsSensorInfoReady)
		{
			synchronized (CameraController.class)
			{
				if (!m_IsSensorInfoReady)
				{
					LOG.W("CameraController", "openCamera() - Setup all sensor infos [start]");
					for (CameraType _cameraType : CameraType.values())
					{
						if (_cameraType.isSupported)
							_cameraType.getSensorAspectRatio();
					}
					LOG.W("CameraController", "openCamera() - Setup all sensor infos [end]");
					m_IsSensorInfoReady = true;
				}
			}
		}


			Camera _cam = null;
			if (!FeatureConfig.isEnableReprocessableCaptureSession(cameraType)) {
				// try the hidden openLegacy() with HAL version 0x100, fall back to Camera.open()
				try
				{
					LOG.V("CameraController", "openCamera() - openLegacy ");
					Method openLegacy = Class.forName("android.hardware.Camera").getMethod("openLegacy", int.class, int.class);
					_cam = (android.hardware.Camera) openLegacy.invoke(null, cameraType.id, 0x100);
				}
				catch (Exception e)
				{
					LOG.W("CameraController", "openCamera() - openLegacy fail due to:" + e);
					_cam = android.hardware.Camera.open(cameraType.id);
				}
			} else {
				_cam = android.hardware.Camera.open(cameraType.id);
			}
		return _cam;
	}

	// / <summary>
	// / Suspend camera, should call resumeCamera for same camera type later.
	// / </summary>
	private boolean suspendCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "suspendCamera(" + cameraType + ")");

		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "suspendCamera() - API2. Ignore");
			return true;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			if (controller == null)
			{
				return false;
			}

			// suspend
			switch (controller.mState)
			{
				case Ready:
				{
					// change state
					controller.mState = ControllerState.Suspended;

					// backup parameters
					if (controller.mCameraParameters == null)
					{
						LOG.V("CameraController", "suspendCamera() - Backup camera parameters");
						controller.mCameraParameters = controller.mCamera.getParameters();
					}

					// cancel auto-focus
					if (controller.mAutoFocusCallback != null)
					{
						LOG.W("CameraController", "suspendCamera() - Cancel auto-focus");
						AutoFocusCallback afCallback = controller.mAutoFocusCallback;
						controller.mAutoFocusCallback = null;
						afCallback.onAutoFocus(false, controller);
					}

					// close camera
					Handle timeoutTimerHandle = this.startTimeoutTimer("Close camera", 5000);
					try
					{
						LOG.V("CameraController", "suspendCamera() - Close camera [start]");
						controller.mCamera.release();
						LOG.V("CameraController", "suspendCamera() - Close camera [end]");
					}
					finally
					{
						controller.mCamera = null;
						this.stopTimeoutTimer(timeoutTimerHandle);
					}

					break;
				}

				case Suspended:
				{
					LOG.V("CameraController", "suspendCamera() - Camera is already suspended");
					return false;
				}

				case Closed:
				{
					LOG.E("CameraController", "suspendCamera() - Camera is closed");
					return false;
				}

				default:
				{
					LOG.E("CameraController", "suspendCamera() - Controller state is " + controller.mState);
					return false;
				}
			}

			// done
			return true;
		}
	}

	// / <summary>
	// / Resume camera, must call suspendCamera again before call this method.
	// / </summary>
	private void resumeCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "resumeCamera(" + cameraType + ")");

		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumeCamera() - API2. Ignore");
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			if (controller == null)
			{
				return;
			}

			// resume
			switch (controller.mState)
			{
				// A controller that was never suspended only has its preview restarted, and only
				// if it has a camera and its preview was started.
				case Ready:
				{
					LOG.V("CameraController", "resumeCamera() - Controller state is ", controller.mState, ", resume preview state");
					resumePreview(cameraType);
					break;
				}

				case Suspended:
				{
					// open camera
					LOG.V("CameraController", "resumeCamera() - Open camera");
					Camera newCamera = null;
					Handle timeoutTimerHandle = this.startTimeoutTimer("Open camera", 5000);
					try
					{
						newCamera = openCamera(cameraType);
						controller.mCamera = newCamera;
					}
					catch (Throwable ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to open camera", ex);
						controller.mState = ControllerState.Error;
						return;
					}
					finally
					{
						this.stopTimeoutTimer(timeoutTimerHandle);
					}

					// restore parameters
					LOG.V("CameraController", "resumeCamera() - Restore camera parameters");
					Camera.Parameters newParameters = null;
					try
					{
						// This object becomes the controller's cache, so every setter below writes
						// into it. doSetCameraParameters then sends all of them in a single
						// setParameters call.
						newParameters = newCamera.getParameters();
						controller.mCameraParameters = newParameters;
						// Replays every raw key/value pair recorded in mModifiedParameters.
						// Integer values use the int overload; anything else is sent as its
						// toString(), and a null value stays null.
						for (Map.Entry<String, Object> modifiedParam : controller.mModifiedParameters.entrySet())
						{
							Object value = modifiedParam.getValue();
							if (value instanceof Integer)
							{
								newParameters.set(modifiedParam.getKey(), (int) value);
							}
							else
							{
								newParameters.set(modifiedParam.getKey(), value != null ? value.toString() : null);
							}
						}
					}
					catch (Throwable ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to restore camera parameters", ex);
						newParameters = null;
					}

					// The state returns to Ready before the setters below are called, so they run
					// against a Ready controller.
					controller.mState = ControllerState.Ready;
					
					// error callback
					if (controller.mErrorCallbackAdapter != null)
					{
						controller.mCamera.setErrorCallback(controller.mErrorCallbackAdapter);
					}

					// set orientation
					try
					{
						LOG.V("CameraController", "resumeCamera() - Orientation is " + controller.mDisplayOrientation);
						controller.setDisplayOrientation(controller.mDisplayOrientation);
					}
					catch (IOException ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to restore preview orientation", ex);
					}

					// set preview texture
					if (controller.mPreviewTexture != null)
					{
						LOG.V("CameraController", "resumeCamera() - Restore preview texture");
						try
						{
							controller.setPreviewTexture(controller.mPreviewTexture);
						}
						catch (IOException ex)
						{
							LOG.E("CameraController", "resumeCamera() - Fail to restore preview texture", ex);
						}
					}

					// set preview surface
					if (controller.mPreviewSurface != null)
					{
						LOG.V("CameraController", "resumeCamera() - Restore preview surface");
						try
						{
							controller.setPreviewDisplay(controller.mPreviewSurface);
						}
						catch (IOException ex)
						{
							LOG.E("CameraController", "resumeCamera() - Fail to restore preview surface", ex);
						}
					}

					// restore properties
					if (newParameters != null)
					{
						if (controller.mAntibanding != null)
						{
							newParameters.setAntibanding(controller.mAntibanding);
						}
						if (controller.mFocusAreas != null)
						{
							newParameters.setFocusAreas(controller.mFocusAreas);
						}
						if (controller.mFocusMode != null)
						{
							newParameters.setFocusMode(controller.mFocusMode);
						}
						if (controller.mMeteringAreas != null)
						{
							newParameters.setMeteringAreas(controller.mMeteringAreas);
						}
						if (controller.mColorEffect != null)
						{
							newParameters.setColorEffect(controller.mColorEffect);
						}
						if (controller.mExposureCompensation != null)
						{
							newParameters.setExposureCompensation(controller.mExposureCompensation);
						}
						if (controller.mFlashMode != null)
						{
							controller.setFlashMode(controller.mFlashMode);
						}
						if (controller.mJpegQuality != null)
						{
							newParameters.setJpegQuality(controller.mJpegQuality);
						}
						if (controller.mIsAutoExposureLocked != null)
						{
							newParameters.setAutoExposureLock(controller.mIsAutoExposureLocked);
						}
						if (controller.mIsAutoWhiteBalanceLocked != null)
						{
							newParameters.setAutoWhiteBalanceLock(controller.mIsAutoWhiteBalanceLocked);
						}
						if (controller.mLocation != null)
						{
							controller.setLocation(controller.mLocation);
						}
						// Picture and preview sizes are always restored, because they are held in
						// final objects rather than nullable fields.
						newParameters.setPictureSize(controller.mPictureSize.width, controller.mPictureSize.height);
						if (controller.mPreviewFpsRange != null)
						{
							newParameters.setPreviewFpsRange(controller.mPreviewFpsRange.minimum.intValue(), controller.mPreviewFpsRange.maximum.intValue());
						}
						newParameters.setPreviewSize(controller.mPreviewSize.width, controller.mPreviewSize.height);
						if (controller.mRecordingHint != null)
						{
							newParameters.setRecordingHint(controller.mRecordingHint);
						}
						if (controller.mRotation != null)
						{
							newParameters.setRotation(controller.mRotation.intValue());
						}
						if (controller.mSceneMode != null)
						{
							newParameters.setSceneMode(controller.mSceneMode);
						}
						if (controller.mVideoStabilization != null)
						{
							newParameters.setVideoStabilization(controller.mVideoStabilization);
						}
						if (controller.mWhiteBalance != null)
						{
							newParameters.setWhiteBalance(controller.mWhiteBalance);
						}
						if (controller.mZoom != null)
						{
							newParameters.setZoom(controller.mZoom.intValue());
						}
					}

					// apply parameters
					LOG.V("CameraController", "resumeCamera() - Apply parameters");
					controller.doSetCameraParameters();

					// restart callback and preview
					if (controller.mIsPreviewStarted)
					{
						LOG.V("CameraController", "resumeCamera() - Restart preview");
						controller.startPreview();
					}

					// setup call-back buffers
					int callbackBufferCount = controller.mCallbackBuffers.size();
					if (callbackBufferCount > 0)
					{
						LOG.V("CameraController", "resumeCamera() - Setup call-back buffers");
						for (int i = 0; i < callbackBufferCount; ++i)
						{
							controller.mCamera.addCallbackBuffer(controller.mCallbackBuffers.get(i));
						}
					}

					// setup preview call-back
					if (controller.mPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup preview call-back");
						controller.setPreviewCallbackWithBuffer(controller.mPreviewCallback);
					}
					// setup Camera2 preview call-back
					if (controller.mCamera2PreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup Camera2 preview call-back");
						controller.setPreviewCallbackWithBuffer(controller.mCamera2PreviewCallback);
					}

					// setup one-shot preview call-back
					if (controller.mOneShotPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup one-shot preview call-back");
						controller.setOneShotPreviewCallback(controller.mOneShotPreviewCallback);
					}
					// setup Camera2 one-shot preview call-back
					if (controller.mCamera2OneShotPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup Camera2 one-shot preview call-back");
						controller.setOneShotPreviewCallback(controller.mCamera2OneShotPreviewCallback);
					}

					// re-start face detection
					if (controller.mIsFaceDetectionStarted)
					{
						LOG.V("CameraController", "resumeCamera() - Restart face detection");
						controller.mIsFaceDetectionStarted = false;
						controller.startFaceDetection();
					}

					if (!DisplayDevice.isMTKPlatform())
					{
						LOG.V("CameraController", "resumeCamera() - Setup HTC call-back");
						controller.setHtcCallback();
					}

					// setup autofocusMoveCallback
					if (controller.mAutoFocusMoveCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup autoFocusMove call-back");
						controller.setAutoFocusMoveCallback(controller.mAutoFocusMoveCallback);
					}
					break;
				}

				// Closed and Error controllers are not reopened here.
				default:
				{
					LOG.W("CameraController", "resumeCamera() - Controller state is " + controller.mState);
					return;
				}
			}
		}
	}

	// / <summary>
	// / Suspend all front cameras.
	// / </summary>
	private boolean suspendFrontCameras()
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "suspendFrontCameras() - API2. Ignore");
			return true;
		}
		// Uses the non-short-circuit | so Front3D is suspended even when Front was. The result is
		// true if either one was suspended.
		return this.suspendCamera(CameraType.Front) | this.suspendCamera(CameraType.Front3D);
	}

	// / <summary>
	// / Resume all front cameras.
	// / </summary>
	private void resumeFrontCameras()
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumeFrontCameras() - API2. Ignore");
			return;
		}
		this.resumeCamera(CameraType.Front);
		this.resumeCamera(CameraType.Front3D);
	}

	// / <summary>
	// / Resume preview of opened camera.
	// / </summary>
	private static void resumePreview(CameraType cameraType)
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumePreview() - API2. Ignore");
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			// Nothing restarts if the controller is missing, has no camera, or never started
			// preview.
			if (controller == null || controller.mCamera == null || !controller.mIsPreviewStarted)
			{
				return;
			}

			// restart call-back and preview
			LOG.W("CameraController", "resumePreview(" + cameraType + ")");
			controller.startPreview();
		}
	}

    /**
     * Check if the camera's face beauty supported.
     *
     * @return true if the camera's face beauty supported, false otherwise.
     */
    public boolean isFaceBeautySupported() {
        return mIsLiveFaceBeautySupported || mIsMakeUpLevelSupported;
    }

	/**
	 * Check if the camera's live face beauty supported.
	 *
	 * @return true if the camera's live face beauty supported, false otherwise.
	 */
	public boolean isLiveFaceBeautySupported()
	{
		return this.mIsLiveFaceBeautySupported;
	}

	/**
	 * Check if the camera's make up beauty supported.
	 *
	 * @return true if the camera's make up beauty supported, false otherwise.
	 */
	public boolean isMakeUpLevelSupported() {
		return this.mIsMakeUpLevelSupported;
	}

	public boolean isSmartSceneDetectSupported()
	{
		return mIsSmartSceneDetectSupported;
	}

	public boolean isSmileFromFaceSupported()
	{
		// Precondition: mIsSmileFromFaceSupport must have been assigned, since the Boolean is
		// unboxed here.
		return this.mIsSmileFromFaceSupport.booleanValue();
	}

	public boolean isOisSupported()
	{
		return this.mIsOisSupported;
	}

	public boolean isVideo720p60fpsSupported()
	{
		return this.mIsVideo720p60fpsSupported;
	}

	public boolean isVideo1080p60fpsSupported()
	{
		return this.mIsVideo1080p60fpsSupported;
	}

	public boolean isVideoHDRSupported()
	{
		return this.mIsVideoHDRSupported;
	}

	public boolean isVideoSlowMotionSupported()
	{
		return this.mIsVideoSlowMotionSupported;
	}

	public boolean isVideoStabilizationSupported()
	{
		return this.mIsVideoStabilizationSupported;
	}

	public boolean isVideoAPI21080p60fpsSupported(
			CameraType cameraType)
	{
		// Front always reports false; every other type, including Front3D, reports the stored
		// flag.
		if(cameraType.equals(CameraType.Front))
		{
			return false;
		} else {
			return mIsVideoAPI21080p60fpsSupported;
		}
	}

	// / <summary>
	// / Set preview size parameter.
	// / </summary>
	// /
	public void setPreviewSizeParameter(
			int width, int height) {
		throwIfClosed();
		// The size is recorded even under API2 or without a camera, because resumeCamera restores
		// the preview size from these fields.
		this.mPreviewSize.width = width;
		this.mPreviewSize.height = height;
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "setPreviewSizeParameter() - API2. Ignore");
			LOG.V("CameraController", "setPreviewSizeParameter() - mPreviewSize:", this.mPreviewSize);
			return;
		}
		if (this.mCamera == null)
		{
			LOG.W("CameraController", "setPreviewSizeParameter() - No camera object");
			return;
		}
		if (this.mCameraParameters == null)
		{
			this.mCameraParameters = this.mCamera.getParameters();
		}
		this.mCameraParameters.setPreviewSize(width, height);
	}
	
	public boolean IsNeedFlashLight() {
		boolean bFlash = false;
		// True when flash was flagged as required or the flash mode is exactly ON. AUTO and TORCH
		// do not count.
		if (m_bFlashRequired
				|| (mFlashMode != null && mFlashMode.equals(Camera.Parameters.FLASH_MODE_ON))) {
			bFlash = true;
		}
		return bFlash;
	}

    
    // ================================================================================================================
    // Accessor
    // ================================================================================================================
    
    /**
     * Set camera video size. The size is only stored when camera API2 is in use.
     * 
     * @param width video width.
     * @param height video height.
     */
    public void setVideoSizeParameter(final int width, final int height) {
        throwIfClosed();
        
        LOG.V("CameraController", "setVideoSizeParameter() - " + width + "x" + height);
        
        // Under API1 the size is not stored.
        if (mCameraAPI == CameraAPI.V2) {
            mVideoSize.width = width;
            mVideoSize.height = height;
        }
            
        if (mCamera == null) {
            LOG.W("CameraController", "setVideoSizeParameter() - No camera object");
            return;
        }
        
    }
    
    /**
     * Always fetches fresh parameters from the camera before choosing a range.
     */
    public void setPreviewFpsRange(int min, int max) {
        setPreviewFpsRange(true,min, max);
    }
    
    public void setPreviewFpsRange(boolean updateParameters, int min, int max) {
        int fitIndex = -1;
        int MaxRange = -1;
        int BigestIndex = -1;
        int drvBigestRange = -1;
        int drvRange =-1;
        List<int[]> lpreviewFPSRange;
        
        LOG.V("CameraController", "setPreviewFpsRange app request min:"+min+",max:"+max);
        throwIfClosed();

        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setPreviewFpsRange() - API2. Ignore");
            return;
        } 
        if (mCamera == null) {
            return;
        }
        
        // With updateParameters false, a Parameters object cached earlier is reused, so earlier
        // unapplied edits to it are kept. Only this object changes; the camera sees the new range
        // once the parameters are applied to it.
        if (updateParameters || mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        if(mCameraParameters == null){
            return;
        }
        // Camera.Parameters reports these ranges in frames per second times 1000, so min and max
        // must use the same scale for the comparisons to make sense.
        lpreviewFPSRange = mCameraParameters.getSupportedPreviewFpsRange();
        if(lpreviewFPSRange != null && lpreviewFPSRange.size() > 0){
            BigestIndex = lpreviewFPSRange.size() -1;
            // Pick the widest supported range and the range overlapping the request the most
            for(int i = lpreviewFPSRange.size() -1; i >= 0; i--) {
                int drvMin = lpreviewFPSRange.get(i)[0];
                int drvMax = lpreviewFPSRange.get(i)[1];
                if((drvRange = (drvMax-drvMin)) > drvBigestRange){
                    drvBigestRange = drvRange;
                    BigestIndex = i;
                }
                // A supported range counts as a fit when either end of the request falls inside it
                // or the request encloses it. Its score is the width of the overlap. The loop runs
                // from the last entry down and uses a strict "greater than", so on a tie the
                // higher index wins. The same holds for the widest range above.
                if(((min >= drvMin) && (min <= drvMax))  || ((max >= drvMin) && (max <= drvMax)) || ((min < drvMin) && (max > drvMax))){
                    int fpsRange = Math.min(max, drvMax) - Math.max(min, drvMin);
                    if(fpsRange > MaxRange){
                        MaxRange = fpsRange;
                        fitIndex = i;
                    }
                }
                LOG.V("CameraController", "SupportedPreviewFpsRange Idx "+i+":"+drvMin+","+drvMax+",fitIndex:"+fitIndex);
            }
            // If nothing overlaps, or the request is 0..0, the widest supported range is used as
            // it stands. So 0..0 means "no preference".
            if(fitIndex < 0 || (min == 0 && max == 0)){
                mPreviewFpsRange = new Range<Integer>(lpreviewFPSRange.get(BigestIndex)[0], lpreviewFPSRange.get(BigestIndex)[1]);
            } else {
                // The request is clamped into the chosen supported range. For example, with
                // supported ranges [15,15], [7,30] and [30,30] and a request of 10..60, index 1
                // has the largest overlap (20). The result is max(min(10,30),7)=10 and
                // min(max(60,7),30)=30, so 10..30.
                mPreviewFpsRange = new Range<Integer>(Math.max(Math.min(min, lpreviewFPSRange.get(fitIndex)[1]),lpreviewFPSRange.get(fitIndex)[0]),
                        Math.min(Math.max(max, lpreviewFPSRange.get(fitIndex)[0]),lpreviewFPSRange.get(fitIndex)[1]));
            }
            try {
                LOG.W("CameraController", "setPreviewFpsRange(" + mCameraType + ") - min:" + String.valueOf(mPreviewFpsRange.minimum) + ",max:" + String.valueOf(mPreviewFpsRange.maximum));
                // mPreviewFpsRange is already updated at this point, so it keeps the chosen range
                // even if setting it throws.
                mCameraParameters.setPreviewFpsRange(mPreviewFpsRange.minimum, mPreviewFpsRange.maximum);
            }catch(Exception ex){
                LOG.E("CameraController", "setPreviewFpsRange(" + mCameraType + ") - exception:"+ex);
            }
        } else {
            LOG.W("CameraController", "getSupportedPreviewFpsRange null or zero size");
        }
    }

    /**
     * Set camera focus areas.
     *
     * @param areas Focus area list.
     */
    public final void setFocusAreas(List<Camera.Area> areas) {
        // The auto-focus check comes before throwIfClosed, so without auto focus this returns
        // quietly even on a closed controller.
        if (!hasAutoFocus()) {
            return;
        }
        
        throwIfClosed();
        // The areas are stored even when no session is ready, and an empty list is treated the
        // same as null.
        mFocusAreas = areas;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.V("CameraController", "setFocusAreas() - API2.");
                try {
    
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        if (mFocusAreas == null || mFocusAreas.size() == 0) {
                            // reset focus areas
                            LOG.V("CameraController", "setFocusAreas() - reset");
                            if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                            {
                                // The cancel trigger must go out in a request of its own. It is
                                // then put back to IDLE so that later requests built from the
                                // shared builder do not cancel AF again. If the capture throws,
                                // the reset back to IDLE is skipped.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            }
    
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                            // Reset focus areas
                            MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(null);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                            
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            
    
                        } else {
                            // set focus areas
                            LOG.V("CameraController", "setFocusAreas() - set roi");
                            MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                            
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                        
                        // After the regions are sent, AF mode and AF regions are set to null on
                        // the shared builder and one more request is sent that way. Later requests
                        // from this builder start from that state.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,null);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,null);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        // for video preview session
                        if (mFocusAreas == null || mFocusAreas.size() == 0) {
                            // reset focus areas
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                LOG.V("CameraController", "setFocusAreas() - reset CameraConstrainedHighSpeedCaptureSession process");
                                
                                if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                                {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                    mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                    mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                    LOG.V("CameraController", "setFocusAreas() - set AF_TRIGGER_CANCEL");
                                }
    
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                                // Reset focus areas
                                MeteringRectangle[] rectanglesSlowMotion = CameraAreasToMeteringRectangles(null);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectanglesSlowMotion);
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setFocusAreas() - reset");
                                if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                                {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                    mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                    LOG.V("CameraController", "setFocusAreas() - set AF_TRIGGER_CANCEL");
                                }
    
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                                // Reset focus areas
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(null);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                               mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
    
                        } else {
                            // set focus areas
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                LOG.V("CameraController", "setFocusAreas() - set roi CameraConstrainedHighSpeedCaptureSession process");
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
    
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setFocusAreas() - set roi");
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                                mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,null);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,null);
                        if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest,mPreviewCaptureCallback, mBackgroundHandler);
                        } else {
                            mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        }                        
                    } else {
                        LOG.W("CameraController", "setFocusAreas() - API2. parameter is invalid");
                    }
    
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setFocusAreas()- API2. exception:", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setFocusAreas()- API2. exception:", e);
                }
            }
            
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setFocusAreas() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setFocusAreas(areas);
        }
        
    }

    /**
     * Set camera metering areas.
     *
     * @param areas Metering area list.
     */
    public final void setMeteringAreas(List<Camera.Area> areas) {
        
        throwIfClosed();
        mMeteringAreas = areas;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.W("CameraController", "setMeteringAreas() - API2.");
                try {
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        if (mMeteringAreas == null || mMeteringAreas.size() == 0) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(null));
                        }else{
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(areas));
                        }
                        // Unlike focus areas, metering areas replace the repeating request, so the
                        // new regions stay in effect for every later preview frame.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,mBackgroundHandler);
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        if (mMeteringAreas == null || mMeteringAreas.size() == 0) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(null));
                        }else{
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(areas));
                        }
                        if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback,mBackgroundHandler);
                            LOG.W("CameraController", "setMeteringAreas() CameraConstrainedHighSpeedCaptureSession");
                        } else {
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    } else {
                        LOG.W("CameraController", "setMeteringAreas() - API2. parameter is invalid");
                    }
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setMeteringAreas()- API2. exception:", e);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setMeteringAreas()- API2. exception:", e);
                    e.printStackTrace();
                }
            }
            
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setMeteringAreas() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setMeteringAreas(areas);
        }
    }

    public void setFocusMode(String value) {
        setFocusMode(value, true);
    }
    
    public void setFocusMode(String value, boolean applyImmediately) {
        throwIfClosed();
        LOG.V("CameraController", "setFocusMode(", value,") applyImmediately:", applyImmediately);
        
        // An unknown or unsupported mode, or a missing supported list, falls back to the default
        // mode. With no default, nothing is stored and nothing changes.
        if (mSupportedFocusModes == null || !mSupportedFocusModes.contains(value)) {
            // fall back to the default focus mode
            if (mDefaultFocusMode != null) {
                value = mDefaultFocusMode;
                LOG.W("CameraController", "setFocusMode() - Not supported focus mode");
            } else {
                LOG.W("CameraController", "setFocusMode() - No supported focus mode");
                return;
            }
        }
        mFocusMode = value;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.W("CameraController", "setFocusMode() - API2.");
                try {
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        
                        boolean bSupportedMode = true;
                        
                        if(value.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_EDOF)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_EDOF);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_MACRO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_MACRO);
                        }else{
                            bSupportedMode = false;
                        }

                        
                        // With applyImmediately false, only the builder is updated; the mode goes
                        // out with the next request built from it.
                        if(bSupportedMode && applyImmediately)
                            mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        // set values to request
                        boolean bSupportedMode = true;

                        if(value.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_EDOF)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_EDOF);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_MACRO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_MACRO);
                        }else{
                            bSupportedMode = false;
                        }

                        if(bSupportedMode && applyImmediately){
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                LOG.V("CameraController", "setFocusMode() - API2. CameraConstrainedHighSpeedCaptureSession process");
                            } else {
                                mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                    } else {
                        LOG.V("CameraController", "setFocusMode() - API2. mCaptureSession or mPreviewRequestBuilder not ready: ", mCaptureSession == null);
                    }
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setFocusMode()- API2. exception:", e);
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setFocusMode()- API2. exception:", e);
                }
            }
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setFocusMode() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            // Under API1 only the cached Parameters object is changed.
            mCameraParameters.setFocusMode(value);
        }
        
        
    }

    /**
     * Checks if dual camera is supported.
     *
     * @return Whether dual camera support or not.
     */    
    public final boolean isDualCameraSupported(){
        
        // The answer is cached for the life of this object, and only the exact string "true"
        // counts as supported.
        if (mIsDualCameraSupported == null) {
            String isSupported = getStringCameraParameter("dual-camera-supported");
            if ("true".equals(isSupported)) {
                mIsDualCameraSupported = true;
            } else {
                mIsDualCameraSupported = false;
            }
        }
        return mIsDualCameraSupported;
    }
    
    public final boolean isPictureCAFSupported() {
        // The result is cached on first call; calling this before mSupportedFocusModes is set
        // caches false for good.
        if (mIsPictureCAFSupported == null) {
            if (mSupportedFocusModes != null)
                mIsPictureCAFSupported = mSupportedFocusModes.contains("continuous-picture");
            else
                mIsPictureCAFSupported = false;
        }
        return mIsPictureCAFSupported;
    }

    /**
     * Set media recorder surface.
     *
     * @param surface Media recorder surface.
     */    
    public void setMediaRecorderSurface(Surface surface) {
        // Unlike the other setters, this does not check whether the controller is closed.
        mMediaRecorderSurface = surface;
        LOG.V("CameraController", "setMediaRecorderSurface() - API2");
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

    public void setColorEffect(String value) {
        throwIfClosed();
        // Check
        if (mSupportedEffects == null) {
            LOG.E("CameraController", "setColorEffect() - No supported effect");
        }
        // No effect or an unsupported one resets to none
        if (value == null || !isSupported(value, mSupportedEffects)) {
            value = Camera.Parameters.EFFECT_NONE;
        }
        mColorEffect = value;
        if (mCameraAPI == CameraAPI.V2) {
            Integer mode = Arrays.asList(HTCCameraParameter.EFFECT_MODES).indexOf(value);
            synchronized (mcameraAPI2StateLock) {
                if (mPreviewRequestBuilder != null && (mCaptureSession != null || mVideoPreviewSession != null)) {
                    LOG.V("CameraController", "setColorEffect() - API2. " + value);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, mode);
                    doSetPreviewRequestCamera2Parameter();
                    return;
                }
            }
            // Applied when the preview starts
            LOG.W("CameraController", "setColorEffect() - API2. No preview request yet");
            synchronized (mListPrePreviewPropsLock) {
                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_EFFECT_MODE, mode));
            }
            return;
        }
        // Check camera object
        if (mCamera == null) {
            LOG.W("CameraController", "setColorEffect() - No camera object");
            return;
        }
        if (mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        mCameraParameters.setColorEffect(value);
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

    public final List<com.htc.camera2.imaging.Size> getSupportedVideoSizes()
    {
        List<com.htc.camera2.imaging.Size> list;
        // On Camera2 the result is an empty list when no cached parameters exist, unless the
        // preview-size fallback below replaces it.
        if(mCameraAPI == CameraAPI.V2)
        {
            list = new ArrayList<com.htc.camera2.imaging.Size>();
            if(mCachedCameraParameters != null)
            {
                List<android.util.Size> listSize = mCachedCameraParameters.getSupportedVideoSizes();
                if(listSize != null)
                {
                    for(android.util.Size size : listSize)
                    {
                        list.add(new com.htc.camera2.imaging.Size(size));
                        LOG.V("CameraController", "getSupportedVideoSizes() API2 :", size);
                    }
                }
            }
            //if null supportedVideoSize, get PreviewSize instead.
            if(mCachedCameraParameters != null && mCachedCameraParameters.getSupportedVideoSizes() == null){
                LOG.V("CameraController", "supportedVideoSize is null, getSupportedPreviewSizes instead.");
                list = getSupportedPreviewSizes();
            }
        }
        else
        {
            // camera1
            if(mCameraParameters == null)
            {
                // mCamera must be open here whenever the cache is still empty.
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters != null)
            {
                LOG.V("CameraController", "supportedVideoSize:" + mCameraParameters.getSupportedVideoSizes());
            }
            //if null supportedVideoSize, get PreviewSize instead.
            if(mCameraParameters.getSupportedVideoSizes() == null){
                LOG.V("CameraController", "supportedVideoSize is null, getSupportedPreviewSizes instead.");
                list = getSupportedPreviewSizes();
            }else{
                list = ConvertListSize(mCameraParameters.getSupportedVideoSizes());
            }
        }
        return list;
    }

    public final void setAutoFocusMoveCallback(AutoFocusMoveCallback cb)
    {
        // Stored before the API check, so the callback is kept on Camera2 even though no Camera1
        // adapter is registered.
        mAutoFocusMoveCallback = cb;
        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.E("CameraController","setAutoFocusMoveCallback() - API2. Ignore");
        }
        else
        {
            // The adapter is built once and reads mAutoFocusMoveCallback at each event. Passing
            // null later silences forwarding without unregistering the adapter.
            if(mAutoFocusMoveCallbackAdapter == null)
            {
                mAutoFocusMoveCallbackAdapter = new Camera.AutoFocusMoveCallback()
                {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera camera)
                    {
                        if(mAutoFocusMoveCallback != null)
                        {
                            // Marked only when a listener exists, so focus-distance updates are
                            // requested only when someone is notified.
                            mNeedUpdateFocusDistance = true;
                            mAutoFocusMoveCallback.onAutoFocusMoving(start, CameraController.this);
                        }
                    }
                };
            }

            if (mCamera != null)
            {
                try
                {
                    mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallbackAdapter);
                }
                catch (Exception ex)
                {
                    LOG.E("CameraController", "setAutoFocusMoveCallback failed!!", ex);
                }
            }
        }
    }

    /**
     * Unlocks AE before taking a picture when flash light is needed,
     * or locks it again when it was unlocked by the preview callback.
     */
    public void changeAutoExposureLockByTakePicture()
    {
        synchronized (mcameraAPI2StateLock)
        {
            try
            {
                // mCaptureSession is null while closeCamera has been called.
                if (mCaptureSession != null && mPreviewRequestBuilder != null)
                {
                    // AE is unlocked only when it is currently locked and flash is needed.
                    // Otherwise the method only undoes an unlock made by the preview callback.
                    if (mIsAutoExposureLocked && IsNeedFlashLight())
                    {
                        LOG.V("CameraController", "changeAutoExposureLockByTakePicture()");
                        // If AE lock is true, set it to unlock
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

                        // Leave the result for capture callback
                        mStateAPI2 = cameraAPI2State.STATE_WAITING_AEUNLOCK;
                        // mStateAPI2 is set before the request is sent so the capture callback is
                        // already waiting for the AE unlock when the first result arrives.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    else
                    {
                        // AE lock was released by the preview callback, lock it again
                        if (mIsPreviewCBUnlock)
                        {
                            mIsPreviewCBUnlock = false;
                            mIsAutoExposureLocked = true;
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                        }

                    }
                }
                else
                {
                    LOG.E("CameraController",
                            "changeAutoExposureLockByTakePicture()- mCaptureSession or mPreviewRequestBuilder is null");
                }

            }
            catch (CameraAccessException | IllegalStateException ex)
            {
                LOG.E("CameraController", "changeAutoExposureLockByTakePicture()- API2. exception:", ex);
            }
        }
    }

    public final boolean setAutoExposureLock(boolean toggle)
    {
        throwIfClosed();
        LOG.V("CameraController", "setAutoExposureLock(" + toggle + ")");

        // Recorded before any session check, so the wanted state survives when no session exists
        // yet.
        mIsAutoExposureLocked = toggle;

        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.W("CameraController","setAutoExposureLock()+ API2.");
                try
                {
                    // mCaptureSession is null while closeCamera has been called.
                    if (mCaptureSession != null && mPreviewRequestBuilder != null)
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, toggle);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    else if(mVideoPreviewSession != null && mPreviewRequestBuilder != null)
                    {
                        //AE lock is not applied to CameraConstrainedHighSpeedCaptureSession
                        if(!(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession))
                        {
                            // Only a plain video session gets the AE lock. High-speed sessions are
                            // skipped above.
                            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, toggle);
                                mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                        mPreviewCaptureCallback,
                                        mBackgroundHandler);
                            }
                        }
                    }else
                    {
                        LOG.E("CameraController", "setAutoExposureLock()- mCaptureSession or mPreviewRequestBuilder is null");
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setAutoExposureLock()- API2. exception:", ex);
                }
            }

        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setAutoExposureLock() - No camera object");
                return false;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters.isAutoExposureLockSupported())
            {

                mCameraParameters.setAutoExposureLock(toggle);
                return true;

            }
            else
            {
                // Auto exposure lock not supported
                return false;
            }
        }

        // Camera2 reports true even when no session existed and nothing was sent.
        return true;
    }

    public final boolean setAutoWhiteBalanceLock(boolean toggle)
    {
        throwIfClosed();
        LOG.V("CameraController", "setAutoWhiteBalanceLock(" + toggle + ")");

        mIsAutoWhiteBalanceLocked = toggle;

        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.W("CameraController","setAutoWhiteBalanceLock()+ API2.");
                try
                {

                    if (mCaptureSession != null  && mPreviewRequestBuilder != null)
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, toggle);
                        // Sent as a single capture rather than a repeating request. The builder
                        // keeps the AWB lock, so later repeating requests built from it carry it
                        // too.
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    else
                    {
                        LOG.E("CameraController", "setAutoWhiteBalanceLock()- mCaptureSession or mPreviewRequestBuilder is null");
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setAutoWhiteBalanceLock()- API2. exception:", ex);
                }
            }
        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setAutoWhiteBalanceLock() - No camera object");
                return false;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters.isAutoWhiteBalanceLockSupported())
            {

                mCameraParameters.setAutoWhiteBalanceLock(toggle);
                return true;
            }
            else
            {
                // Auto white balance lock not supported
                return false;
            }
        }
        return true;
    }
    public void setExposureCompensation(final int value)
    {
        throwIfClosed();

        mExposureCompensation = value;

        // Kept apart from mExposureCompensation so the last EV is still known at capture time.
        m_nFinalEVBeforeCapture = value;
        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.V("CameraController","setExposureCompensation()+ API2. value:"+value);
                try
                {
                    // The supported range is only logged. The value is passed on without clamping.
                    if(mCameraCharacteristics != null)
                    {
                        android.util.Range<Integer> cRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                        LOG.V("CameraController","setExposureCompensation()+ API2. Range: [", cRange.getLower(),",", cRange.getUpper(),"]");
                    }

                    //case 1.before startPreview
                    if(mCaptureSession == null && mVideoPreviewSession == null || mPreviewRequestBuilder == null)
                    {
                        // Reached when neither session exists, or when the builder is missing,
                        // since && binds tighter than ||. The value is queued to be applied once
                        // preview starts.
                        synchronized (mListPrePreviewPropsLock)
                        {
                            if(mListPrePreviewProps != null)
                            {
                                // An EV of 0 clears manualEV, so a neutral EV is never carried as
                                // a manual setting.
                                if(value==0)
                                {
                                    mTakePictureParams.manualEV = null; // clear the value
                                    mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value));
                                }
                                else
                                {
                                    // The chained assignment stores the value in manualEV and
                                    // queues the same value.
                                    mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                            mTakePictureParams.manualEV = value));
                                }

                            }
                            LOG.E("CameraController", "setExposureCompensation()- mCaptureSession or mPreviewRequestBuilder is null");
                            return;
                        }
                    }


                    // With custom ISO and shutter speed the EV is pushed straight into the running
                    // preview.
                    if (isUseCustomIsoShutterspeed()) {
                        if (value == 0) {
                            mTakePictureParams.manualEV = null;

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,value);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                    mTakePictureParams.manualEV = value);
                        }
                        if(mCaptureSession != null)
                        {
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                        else if(mVideoPreviewSession != null)
                        {
                            //handle with CaptureSession_SlowMotion
                            if(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession){
                                // A constrained high-speed session takes only request lists made
                                // by createHighSpeedRequestList, so the request is rebuilt as a
                                // list and sent as a repeating burst.
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                LOG.V("CameraController", "setExposureCompensation() - CameraConstrainedHighSpeedCaptureSession process");
                            }else{
                                mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }

                    // When a manual shutter speed or ISO is set outside the custom mode, the EV is
                    // only remembered for capture and the preview request is left unchanged.
                    if (mTakePictureParams.manualShutterSpeed!=null ||
                            mTakePictureParams.manualISO!=null)
                    {
                        if(value==0)
                            mTakePictureParams.manualEV = null; // clear the value
                        else
                        {
                            mTakePictureParams.manualEV = value;
                        }
                        return;
                    }

                    //case 2.CameraCaptureSession
                    if(value==0)
                    {
                        mTakePictureParams.manualEV = null; // clear the value
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                    }
                    else
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                mTakePictureParams.manualEV = value);
                    }

                    if(mCaptureSession != null)
                    {
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    else if(mVideoPreviewSession != null)
                    {
                        //handle with CaptureSession_SlowMotion
                        if(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession){
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            LOG.V("CameraController", "setExposureCompensation() - CameraConstrainedHighSpeedCaptureSession process");
                        }else{
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setExposureCompensation()- API2. exception:", ex);
                }
            }

        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setExposureCompensation() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            // The Camera1 path does not check the device's exposure compensation range.
            mCameraParameters.setExposureCompensation(value);
        }
    }

    public final void setRecordingHint(boolean hint)
    {
        throwIfClosed();
        // Stored even on Camera2, where the hint is not applied.
        mRecordingHint = hint;

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setRecordingHint() - API2. Ignore");
        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setRecordingHint() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setRecordingHint(hint);
        }
    }

    public void setCameraParameter(String key, String value)
    {
        throwIfClosed();

        if (key == null)
        {
            return;
        }

        // Recorded before the API and camera checks, so the key is kept on Camera2 and with no
        // camera. Hashtable.put rejects null, so value must not be null.
        mModifiedParameters.put(key, value);

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setCameraParameter() - API2. Ignore:" + key);
        }
        else
        {
            if (mCamera == null)
            {
                LOG.W("CameraController", "setCameraParameter() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public void setCameraParameter(String key, int value)
    {
        throwIfClosed();

        if (key == null)
        {
            return;
        }
        // Same recording rule as the String overload. The int is stored boxed.
        mModifiedParameters.put(key, value);

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setCameraParameter() - API2. Ignore" + key);
        }
        else
        {
            if (mCamera == null)
            {
                LOG.W("CameraController", "setCameraParameter() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public final String getStringCameraParameter(String key)
    {
        String ret = null;
        if(mCameraAPI == CameraAPI.V2)
        {
            // On Camera1, mCamera must be open when the parameter cache is still empty.
            ret = getStringCameraParameterAPI2(key);
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            ret = mCameraParameters.get(key);
        }
        return ret;
    }

    public final int getIntCameraParameter(String key)
    {
        int res = 0;
        if(mCameraAPI == CameraAPI.V2)
        {
            res = getIntCameraParameterAPI2(key);
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            res = mCameraParameters.getInt(key);
        }
        return res;
    }

    public final List<Camera.Size> getSizeListCameraParameter(String key)
    {
        List<Camera.Size> resSizeList = null;
        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","getSizeListCameraParameter() - API2. Ignore");
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            // A missing key returns null. A list where every entry is malformed returns an empty
            // list.
            String res = mCameraParameters.get(key);
            if (res != null)
            {
                // parse "WxH,WxH,..." entries, skipping malformed ones
                final String[] resSplit = res.split(",");
                resSizeList = new ArrayList<Camera.Size>();
                for (int i = 0; i < resSplit.length; i++)
                {
                    String s = resSplit[i];
                    // Only a lowercase 'x' separates width from height. For example,
                    // "640x480,bad,1280X720" yields one size, 640x480.
                    int delimit = s.indexOf('x');
                    if (delimit < 0)
                    {
                        continue;
                    }
                    String w = s.substring(0, delimit);
                    String h = s.substring(delimit + 1);
                    int width = 0;
                    int height = 0;
                    try
                    {
                        width = Integer.parseInt(w);
                        height = Integer.parseInt(h);
                    }
                    catch (NumberFormatException ex)
                    {
                        continue;
                    }
                    // The size is created through mCamera, so mCamera must be non-null here.
                    resSizeList.add(mCamera.new Size(width, height));
                }
            }

        }
        return resSizeList;
    }

    public void setVideoStabilization(boolean enable)
    {
        throwIfClosed();

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setVideoStabilization() - API2. Ignore");
        }
        else
        {
            // Unsupported devices leave mVideoStabilization unchanged, and no call is made.
            if (isVideoStabilizationSupported())
            {
                mVideoStabilization = enable;

                if (mCamera == null)
                {
                    LOG.W("CameraController", "setVideoStabilization() - No camera object");
                    return;
                }

                if (mCameraParameters == null)
                {
                    mCameraParameters = mCamera.getParameters();
                }
                mCameraParameters.set("video-stabilization", enable ? "true" : "false");
                LOG.V("CameraController", "setVideoStabilization (" + (enable ? "true" : "false") + ")");
            }
        }
    }

    public final void resetZoom()
    {
        // Reapplies the last requested zoom. A zoom that was never set falls back to 0.
        if (mZoom == null)
            setZoom(0);
        else
            setZoom(mZoom);
    }

    public final void setZoom(int value)
    {
        setZoom(value, true);
    }

    public final void setZoom(int level, boolean applyToDriver) {
        try {
            throwIfClosed();
        } catch (Exception ex) {
            LOG.E("CameraController", "setZoom Error due to Camera is closed");
            return;
        }

        // The level is recorded before any session check, so it is kept even when it cannot be
        // applied yet. A closed camera returns earlier, so mZoom is left unchanged.
        mZoom = level;
        if (CameraAPI.V1 == mCameraAPI) {
            if (mCamera == null) {
                LOG.W("CameraController", "setZoom() - No camera object");
            } else {
                if (null == mCameraParameters) {
                    mCameraParameters = mCamera.getParameters();
                }
                // Legacy path: this only changes the cached Parameters. It reaches the camera when
                // they are next pushed.
                mCameraParameters.setZoom(level);
            }
        } else {
            synchronized(mcameraAPI2StateLock) {
                try {
                    LOG.V("CameraController", "API2 setZoom:", level);
                    if ((mCaptureSession == null && mVideoPreviewSession == null) || mPreviewRequestBuilder == null) {
                        LOG.E("CameraController", "setZoom()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                        return;
                    }

                    float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    Rect zoomRect = null;
                    if (mCameraCharacteristics != null) {
                        zoomRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        // Crop regions are given in active-array coordinates, whose origin is the
                        // array's top-left corner, so the rectangle is shifted to start at (0,0)
                        // before its centre and size are taken.
                        zoomRect.offset(-zoomRect.left, -zoomRect.top);
                    } else {
                        LOG.V("CameraController", "API2 setZoom mCameraCharacteristics is null. Ignore");
                    }
                    int centerX = zoomRect.centerX();
                    int centerY = zoomRect.centerY();
                    int width = zoomRect.width();
                    int height = zoomRect.height();

                    if (mCameraActivity != null && mCameraActivity.zoomRange != null && mCameraActivity.zoomRange.getValue() != null) {
                        if (0 == mCameraActivity.zoomRange.getValue().maximum) {
                            LOG.W("CameraController", "API2 setZoom mCameraActivity.zoomRange.maximum is 0. Ignore");
                            return;
                        }
                        // Spreads the UI zoom steps linearly from 1x up to the sensor's max
                        // digital zoom. For example, maxZoom 4.0 with a UI maximum of 60 gives a
                        // step of 0.05, so level 30 becomes 2.5x and level 0 always stays at 1x.
                        float zoomStep = (maxZoom - 1) / mCameraActivity.zoomRange.getValue().maximum;
                        float zoom = 1 + level * zoomStep;

                        // The crop keeps 1/zoom of each side. At 2.5x on a 4000x3000 array that is
                        // 0.4, giving 1600x1200; the +0.5F rounds to the nearest pixel.
                        float cropFactor = 1 / zoom; // Mapped to the [0~1]
                        zoomRect.left = 0;
                        zoomRect.top = 0;

                        zoomRect.right = (int)((width * cropFactor) + 0.5F);
                        zoomRect.bottom = (int)((height * cropFactor) + 0.5F);

                        // Re-centres the shrunk rectangle on the array centre. Continuing the
                        // example, a centre of (2000,1500) gives L1200, T900, R2800,
                        // B1200+900=2100.
                        zoomRect.offset(centerX - zoomRect.centerX(), centerY - zoomRect.centerY()); //update new ROI

                        if (mCameraActivity == null || mCameraActivity.zoomRange == null) {
                            LOG.W("CameraController", "API2 setZoom mTakePictureParams or mTakePictureParams.rectZoomCrop is null. Ignore");
                            return;
                        }

                        LOG.V("CameraController", "setZoom() Level:", level, " Crop region:", String.format("[L:%4d,T:%4d,R:%4d,B:%4d]", zoomRect.left, zoomRect.top, zoomRect.right, zoomRect.bottom));
                        // The crop is stored for still capture as well as preview, so pictures
                        // match the zoomed preview.
                        mTakePictureParams.rectZoomCrop = zoomRect;
                        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                        // With applyToDriver false, the crop only sits in the builder and the
                        // take-picture params. It is sent the next time a request is built from
                        // mPreviewRequestBuilder.
                        if (applyToDriver) {
                            if (mCaptureSession != null) {
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else if (mVideoPreviewSession != null) {
                                // A constrained high-speed session accepts only the burst list
                                // made by createHighSpeedRequestList, repeated as a burst, not a
                                // single repeating request.
                                if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                    mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                    mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                    LOG.W("CameraController", "setZoom() - CameraConstrainedHighSpeedCaptureSession process");
                                } else {
                                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                }
                            }
                        }
                    } else {
                        LOG.W("CameraController", "API2 setZoom mCameraActivity or  mCameraActivity.zoomRange is null. Ignore");
                        return;
                    }
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setZoom()- API2. exception:", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setZoom()- API2. exception:", e);
                }
            }
        }
    }

    /**
     * Returns null on camera2 because there are no Parameters to read.
     */
    public Camera.Size getPreviewSizeParameter() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "setGEParam() - API2. Ignore");
            return null;
        }
        return mCameraParameters.getPreviewSize();
    }
    /**
     * Returns 0 on camera2 instead of a format.
     */
    public final int getPreviewFormat() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "setGEParam() - API2. Ignore");
            return 0;
        }
        return mCameraParameters.getPreviewFormat();
    }

    /**
     * Get current horizontal view angle
     */
    public final float getHorizontalViewAngle() {
        float horizontalViewAngle = 0;
        if (mCameraAPI.equals(CameraAPI.V2)) {
            if (mCameraCharacteristics != null) {
                horizontalViewAngle = calculateSensorFOV(0); // horizontal
            }
        } else {
            // Legacy path: when the picture size has also changed, the parameters are pushed
            // before being re-read, so the driver reports angles for the new size. Reading first
            // would return angles for the old size. mIsPictureSizeChanged is not cleared here.
            if (mIsViewAngleChanged) {
                if (mIsPictureSizeChanged) {
                    doSetCameraParameters();
                }
                mCameraParameters = mCamera.getParameters();

                mIsViewAngleChanged = false;
            }
            horizontalViewAngle = mCameraParameters.getHorizontalViewAngle();
        }
        return horizontalViewAngle;
    }

    /**
     * Get current vertical view angle
     */
    public final float getVerticalViewAngle() {
        float verticalViewAngle = 0;
        if (mCameraAPI.equals(CameraAPI.V2)) {
            if (mCameraCharacteristics != null) {
                verticalViewAngle = calculateSensorFOV(1); // vertical
            }
        } else {
            if (mIsViewAngleChanged) {
                if (mIsPictureSizeChanged) {
                    doSetCameraParameters();
                }
                mCameraParameters = mCamera.getParameters();

                mIsViewAngleChanged = false;
            }
            verticalViewAngle = mCameraParameters.getVerticalViewAngle();
        }
        return verticalViewAngle;
    }

    /**
     * Field of view in degrees; orientation 0 is horizontal, 1 is vertical.
     */
    private float calculateSensorFOV(int orientation) {
        float dFOV = 0.0f;
        if (mCameraCharacteristics == null) {
            return dFOV;
        }
        float[] focalLengths = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF size = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size pixelSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Rect activeArray = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int activeWidth = activeArray.width();
        int activeHeight = activeArray.height();

        /* FOV = 2*ATAN(sensorSize/(2*focusLength)) */
        float focus = focalLengths[0];
        float w = size.getWidth();//sensor physical size
        float h = size.getHeight();


        // realRatio is the active array's aspect and ratio is the picture's. Whichever side the
        // picture crops away shrinks the matching sensor dimension. For a 16:9 array with a 4:3
        // picture, realCrop is 1.333/1.778 = 0.75 on the width. For a 4:3 array with a 16:9
        // picture, imageCrop is 0.75 on the height.
        float realRatio = (float) activeWidth / activeHeight;
        float ratio = (float) mPictureSize.width / mPictureSize.height;
        float realCrop  = realRatio > ratio ? ratio / realRatio : 1F;
        float imageCrop = realRatio < ratio ? realRatio / ratio : 1F;
        // 114.591552734375 is 2 * 180 / PI, converting radians to degrees
        if (orientation  == 1) {
            dFOV = (float) (114.591552734375 * Math.atan((h * imageCrop / (2 * focus))));
        } else if (orientation == 0) {
            dFOV = (float) (114.591552734375 * Math.atan((w * realCrop / (2 * focus))));
        }
        return dFOV;
    }

    /**
     * Computed once and never reset here. When camera2 has no characteristics, both bounds read as
     * 0 without throwing, so the cached range is (0, 0) rather than the (-12, 12) default.
     */
    public Range<Integer> getBrightnessRange() {
        if (null == mBrightnessRange) {
            try {
                mBrightnessRange = new Range<Integer>(getMinExposureCompensation(), getMaxExposureCompensation());
            } catch (Throwable t) {
                LOG.E("CameraController", "getBrightnessRange() - Cannot get brightness range, use default (-12, 12)", t);
                mBrightnessRange = new Range<Integer>(-12, 12);
            }
        }
        return mBrightnessRange;
    }

    /**
     * Two key naming schemes are tried in turn, min/max suffix first and then prefix, before
     * falling back to (0, 10). The saturation and sharpness getters follow the same order with
     * their own defaults.
     */
    public Range<Integer> getContrastRange() {
        if (null == mContrastRange) {
            try {
                mContrastRange = new Range<Integer>(getIntCameraParameter("contrast-min"), getIntCameraParameter("contrast-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getContrastRange() - try new parameters");

                try {
                    mContrastRange = new Range<Integer>(getIntCameraParameter("min-contrast"), getIntCameraParameter("max-contrast"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getContrastRange() - Cannot get contrast range, use default (0, 10)", t);
                    mContrastRange = new Range<Integer>(0, 10);
                }
            }
        }
        return mContrastRange;
    }

    public Range<Integer> getSaturationRange() {
        if (null == mSaturationRange) {
            try {
                mSaturationRange = new Range<Integer>(getIntCameraParameter("saturation-min"), getIntCameraParameter("saturation-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getSaturationRange() - try new parameters");

                try {
                    mSaturationRange = new Range<Integer>(getIntCameraParameter("min-saturation"), getIntCameraParameter("max-saturation"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getSaturationRange() - Cannot get saturation range, use default (0, 10)", t);
                    mSaturationRange = new Range<Integer>(0, 10);
                }
            }
        }
        return mSaturationRange;
    }

    public Range<Integer> getSharpnessRange() {
        if (null == mSharpnessRange) {
            try {
                mSharpnessRange = new Range<Integer>(getIntCameraParameter("sharpness-min"), getIntCameraParameter("sharpness-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getSharpnessRange() - try new parameters");

                try {
                    mSharpnessRange = new Range<Integer>(getIntCameraParameter("min-sharpness"), getIntCameraParameter("max-sharpness"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getSharpnessRange() - Cannot get sharpness range, use default (0, 30)", t);
                    mSharpnessRange = new Range<Integer>(0, 30);
                }
            }
        }
        return mSharpnessRange;
    }

    /**
     * camera2 always gets a fresh (0, 0) range that is never cached. On the legacy API the result
     * stays null when the focus keys cannot be read, and the read is retried on the next call.
     */
    public Range<Integer> getManualFocusRange() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "getManualFocusRange() - API2. Ignore");
            return new Range<Integer>(0, 0);
        } else {
            if (null == mManualFocusRange) {
                try {
                    mManualFocusRange = new Range<Integer>(getIntCameraParameter("min-focus"), getIntCameraParameter("max-focus"));
                } catch (Throwable t) {
                    LOG.W("CameraController", "getManualFocusRange() - Cannot get manual focus range");
                }
            }
            return mManualFocusRange;
        }
    }

    public int getDefaultBrightness() {
        if (null == mDefaultBrightness) {
            if (null == mBrightnessRange) {
                getBrightnessRange();
            }
            // Uses the midpoint with integer division, which truncates toward zero: (-12+12)/2 = 0
            // and (-3+2)/2 = 0.
            mDefaultBrightness = (mBrightnessRange.minimum + mBrightnessRange.maximum)/2;
        }
        return mDefaultBrightness;
    }

    public int getDefaultContrast() {
        if (null == mDefaultContrast) {
            if (null == mContrastRange) {
                getContrastRange();
            }
            try {
                // A "-def" key from the driver wins. Otherwise the midpoint of the range is used,
                // e.g. 5 for (0, 10) and 15 for (0, 30).
                mDefaultContrast = getIntCameraParameter("contrast-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultContrast() - Cannot get default contrast value");
                mDefaultContrast = (mContrastRange.minimum + mContrastRange.maximum)/2;
            }
        }
        return mDefaultContrast;
    }

    public int getDefaultSaturation() {
        if (null == mDefaultSaturation) {
            if (null == mSaturationRange) {
                getSaturationRange();
            }
            try {
                mDefaultSaturation = getIntCameraParameter("saturation-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultSaturation() - Cannot get default saturation value");
                mDefaultSaturation = (mSaturationRange.minimum + mSaturationRange.maximum)/2;
            }
        }
        return mDefaultSaturation;
    }

    public int getDefaultSharpness() {
        if (null == mDefaultSharpness) {
            if (null == mSharpnessRange) {
                getSharpnessRange();
            }
            try {
                mDefaultSharpness = getIntCameraParameter("sharpness-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultSharpness() - Cannot get default sharpness value");
                mDefaultSharpness = (mSharpnessRange.minimum + mSharpnessRange.maximum)/2;
            }
        }
        return mDefaultSharpness;
    }

    public final ContiBurstSupportMode getContiBurstSupportMode() {
        return mContiBurstSupportMode;
    }

    /**
     * The first platform check forces Auto, and a device failing the second check gets Take.
     * Otherwise only the literal value "take" selects Take; a missing or any other value means
     * Auto.
     */
    private ContiBurstSupportMode getDriverContiBurstSupportMode() {
        ContiBurstSupportMode mode;
        if (DisplayDevice.isMTKPlatform()) {
            mode = ContiBurstSupportMode.Auto;
        } else if (!DisplayDevice.isHtcDevice()) {
            mode = ContiBurstSupportMode.Take;
        } else {
            if (CameraAPI.V2 == mCameraAPI) {
                LOG.W("CameraController", "getDriverContiBurstSupportMode() - API2");
                // camera2 has no live Parameters, so the cached parameter set is consulted, and it
                // falls back to Auto when that set is absent.
                if (null != mCachedCameraParameters) {
                    String strAuto = mCachedCameraParameters.get("contiburst-support-mode");
                    if ("take".equals(strAuto)) {
                        return ContiBurstSupportMode.Take;
                    }
                }
                return ContiBurstSupportMode.Auto;
            } else {
                if (null == mCameraParameters) {
                    mCameraParameters = mCamera.getParameters();
                }
                String strAuto = mCameraParameters.get("contiburst-support-mode");
                mode = ("take".equals(strAuto) ? ContiBurstSupportMode.Take : ContiBurstSupportMode.Auto);
            }
        }
        return mode;
    }

    /**
     * Returns 0 on camera2 when characteristics are not loaded. The legacy path loads Parameters
     * lazily on first use, as the other getters below do.
     */
    public final int getMinExposureCompensation() {
        int iEV = 0;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Range<Integer> iEVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                iEV = iEVRange.getLower();
            } else {
                LOG.V("CameraController", "getMinExposureCompensation() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            iEV = mCameraParameters.getMinExposureCompensation();
        }
        return iEV;
    }
    public final float getExposureCompensationSetp() {
        // This value is returned only on camera2 when no characteristics are loaded, and is
        // roughly a sixth of an EV.
        float gEV = 0.166f;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Rational  ev = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                gEV = ev.floatValue();
            } else {
                LOG.V("CameraController", "getExposureCompensationSetp() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            gEV = mCameraParameters.getExposureCompensationStep();
        }
        return gEV;
    }
    public final int getMaxExposureCompensation() {
        int iEV = 0;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Range<Integer> iEVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                iEV = iEVRange.getUpper();
            } else {
                LOG.V("CameraController", "getMinExposureCompensation() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            iEV = mCameraParameters.getMaxExposureCompensation();
        }
        return iEV;
    }
    public final int getMaxFocusSteps(String key) {
        int maxFocusStep = 200;

        // camera2 returns fixed limits, 200 here and 10 in getMinFocusSteps, and ignores key.
        if (CameraAPI.V2 == mCameraAPI) {
            maxFocusStep = 200;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            maxFocusStep = mCameraParameters.getInt(key);
        }
        return maxFocusStep;
    }

    public final int getMinFocusSteps(String key) {
        int minFocusStep = 10;

        if (CameraAPI.V2 == mCameraAPI) {
            minFocusStep = 10;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            minFocusStep = mCameraParameters.getInt(key);
        }
        return minFocusStep;
    }

    public final int getMaxColorTemperature(String key) {
        int maxColorTemperature = 0;

        // camera2 reads the cached parameter set and returns 0 when it is absent.
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCachedCameraParameters != null) {
                maxColorTemperature = mCachedCameraParameters.getInt(key);
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            maxColorTemperature = mCameraParameters.getInt(key);
        }
        return maxColorTemperature;
    }

    public final int getMinColorTemperature(String key) {
        int minColorTemperature = 0;

        if (CameraAPI.V2 == mCameraAPI) {
            if (mCachedCameraParameters != null) {
                minColorTemperature = mCachedCameraParameters.getInt(key);
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            minColorTemperature = mCameraParameters.getInt(key);
        }
        return minColorTemperature;
    }

	
	/**
	 * Slider description for one setting. Every field is 0 until set. step is a float because the
	 * exposure compensation step is fractional.
	 */
	public static class SettingInfo
	{
		private int min_value = 0;
		private int max_value = 0;
		private float step = 0;
		private int default_value = 0;
		private int current_value = 0;	//Real parameter value of camera
		
		public int getMin() { return min_value; }
		public int getMax() { return max_value; }
		
		public void setMin(int value) { min_value = value; }
		public void setMax(int value) { max_value = value; }
		public void setStep(float value) { step = value; }
		public void setDefault(int value) { default_value = value; }
		public void setCurrent(int value) { current_value = value; }
		
		@Override
		public String toString()
		{
			String printString = "min: "+min_value;
			printString += ", max: "+max_value;
			printString += ", step: "+step;
			printString += ", default: "+default_value;
			printString += ", current: "+current_value;
			return printString;
		}
	}
	
	/**
     * @brief Get specified setting UI information.
     * @param setting The specified setting.
     * @return The instance of SettingsInfo, or null for an unknown setting.
     */
    public SettingInfo getSettingsInfo(String setting)
    {
    	SettingInfo settingInfo = null;
    	if(mCameraAPI == CameraAPI.V2){
    		settingInfo = getSettingsInfoAPI2(setting);
        } 
    	else 
    	{
    		settingInfo = new SettingInfo();
			
			//"exposure-compensation"
			if(setting.equals("exposure-compensation"))
			{
				// min and max are compensation indices, and step converts an index to EV. For
				// example, -4..4 with step 0.5 spans -2 to +2 EV. If one of these calls throws,
				// the fields not yet set stay 0.
				try
				{
					settingInfo.setMin(mCameraParameters.getMinExposureCompensation());
					settingInfo.setMax(mCameraParameters.getMaxExposureCompensation());
					settingInfo.setStep(mCameraParameters.getExposureCompensationStep());
					
					//Default is 0
					settingInfo.setDefault(0);
					
					settingInfo.setCurrent(mCameraParameters.getExposureCompensation());
				}
				catch(Exception settingError){ LOG.E("CameraController", "exposure-compensation: set value failed !!", settingError);}
			}
			//"saturation"
			else if(setting.equals("saturation"))
			{
				try
				{
					int min = mCameraParameters.getInt("saturation-min");
					int max = mCameraParameters.getInt("saturation-max");
					LOG.V("CameraController", "saturation-min:" + min + ",saturation-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					// If the vendor range keys are missing or not numeric, the range falls back to
					// 0..25. Saturation and contrast then use default and current 5 with a step of
					// 5.
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "saturation: set min, max value failed !!", e);
				}
				
				//Set the interval of saturation
				settingInfo.setStep(5);
				
				//Set the default value of saturation
				try
				{
					int intValue = mCameraParameters.getInt("saturation-def");
					LOG.V("CameraController", "saturation-def:" + intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setDefault(5);
					LOG.E("CameraController", "saturation: set default value failed !!", e);
				}
				
				//Set the current value of saturation
				try
				{
					int intValue = mCameraParameters.getInt("saturation");
					LOG.V("CameraController", "current saturation:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(5);
					LOG.E("CameraController", "saturation: set current value failed !!", e);
				}
			}
			//"contrast"
			else if(setting.equals("contrast"))
			{
				try
				{
					int min = mCameraParameters.getInt("contrast-min");
					int max = mCameraParameters.getInt("contrast-max");
					LOG.V("CameraController", "contrast-min:" + min + ",contrast-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "contrast: set min, max value failed !!", e);
				}
				
				//Set the interval of contrast
				settingInfo.setStep(5);
				
				//Set the default value of contrast
				try
				{
					String strValue = mCameraParameters.get("contrast-def");
					int intValue = Integer.parseInt(strValue);
					LOG.V("CameraController", "contrast-def int: "+intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setDefault(5);
					LOG.E("CameraController", "contrast: set default value failed !!", e);
				}
				
				//Set the current value of contrast
				try
				{
					int intValue = mCameraParameters.getInt("contrast");
					LOG.V("CameraController", "current contrast:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(5);
					LOG.E("CameraController", "contrast: set current value failed !!", e);
				}
			}
    		//"sharpness"
			else if(setting.equals("sharpness"))
			{
				try
				{
					int min = mCameraParameters.getInt("sharpness-min");
					int max = mCameraParameters.getInt("sharpness-max");
					LOG.V("CameraController", "sharpness-min:" + min + ",sharpness-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "sharpness: set min, max value failed !!", e);
				}
				
				//Set the interval of sharpness
				settingInfo.setStep(5);
				
				//Set the default value of sharpness
				try
				{
					int intValue = mCameraParameters.getInt("sharpness-def");
					LOG.V("CameraController", "sharpness-def:" + intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					// Sharpness shares the 0..25 fallback range with saturation and contrast, but
					// defaults to 15.
					settingInfo.setDefault(15);
					LOG.E("CameraController", "sharpness: set default value failed !!", e);
				}
				
				//Set the current value of sharpness
				try
				{
					int intValue = mCameraParameters.getInt("sharpness");
					LOG.V("CameraController", "current sharpness:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(15);
					LOG.E("CameraController", "sharpness: set current value failed !!", e);
				}
			}
			//"taking-picture-zoom"
			else if(setting.equals("taking-picture-zoom"))
			{
				try
				{
					settingInfo.setMin(0);
					settingInfo.setMax(mCameraParameters.getMaxZoom());
				}
				catch(Exception settingError)
				{
					//Get maxZoom failed
					settingInfo.setMin(0);
					// The fallback range is 0..30 in steps of 1 when the maximum zoom cannot be
					// read.
					settingInfo.setMax(30);
				}
				
				settingInfo.setStep(1);
				
				//Set default = 0
				settingInfo.setDefault(0);
				
				//Set current value of taking-picture-zoom
				try
				{
					int currentZoom = mCameraParameters.getInt("taking-picture-zoom");
					settingInfo.setCurrent(currentZoom);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(0);
				}
			}
			else
			{
				// Any setting name not matched above returns null, not an empty SettingInfo.
				settingInfo = null;
			}
    	}
		return settingInfo;       
    }
	
    /**
     * Only a front camera can report true. The main camera always gets false.
     */
    private boolean supportLiveFaceBeauty()
	{
		String LiveFaceBeautySupported = "";
		boolean ret = false;
		//Front camera only
		if (!mCameraType.isMainCamera())
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					// MTK platforms publish this flag under a different key.
					if (DisplayDevice.isMTKPlatform())
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("face-beauty-supported");
					}
					else
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("live-facebeauty-supported");
					}
					
					if ("true".equals(LiveFaceBeautySupported))
					{
						ret = true;
					}
					else
					{
						LOG.W("CameraController", "(API2)Live FaceBeauty is not supported.");
						ret = false;
					}
						
				}
				else
				{
					LOG.W("CameraController", "(API2)supportLiveFaceBeauty() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				// The first query fetches the parameters from mCamera and keeps them in
				// mCameraParameters for later calls.
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				if (DisplayDevice.isMTKPlatform())
				{
					LiveFaceBeautySupported = mCameraParameters.get("face-beauty-supported");
				}
				else
				{
					LiveFaceBeautySupported = mCameraParameters.get("live-facebeauty-supported");
				}
				
				if ("true".equals(LiveFaceBeautySupported))
				{
					ret = true;
				}
				else
				{
					LOG.W("CameraController", "Live FaceBeauty is not supported.");
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads the same vendor key as supportLiveFaceBeauty(). The main camera, and V2 without cached
	 * parameters, always get false.
	 */
	private boolean supportMakeUpLevel()
	{
		String LiveFaceBeautySupported = "";
		boolean ret = false;
		//Front camera only
		if (!mCameraType.isMainCamera())
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					if (DisplayDevice.isMTKPlatform())
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("face-beauty-supported");
					}
					else
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("live-facebeauty-supported");
					}
					
					// The result is the inverse of the live face beauty flag, so on a front camera
					// exactly one of supportLiveFaceBeauty() and supportMakeUpLevel() is true
					// whenever parameters are available. A missing flag counts as not "true",
					// which makes make-up level supported.
					if (!"true".equals(LiveFaceBeautySupported))
					{
						LOG.W("CameraController", "(API2)make up level is supported.");
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					LOG.W("CameraController", "(API2)supportMakeUpLevel() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				if (DisplayDevice.isMTKPlatform())
				{
					LiveFaceBeautySupported = mCameraParameters.get("face-beauty-supported");
				}
				else
				{
					LiveFaceBeautySupported = mCameraParameters.get("live-facebeauty-supported");
				}
				
				if (!"true".equals(LiveFaceBeautySupported))
				{
					LOG.W("CameraController", "make up level is supported.");
					ret = true;
				}
				else
				{
					ret = false;
				}
			}
		}
		return ret;
	}
	
	private boolean supportPhotoHDR()
	{
		String PhotoHDRSupported = "";
		boolean ret = true;
		
		// HDR counts as supported when the HDR scene mode is listed. The vendor "hdr-supported"
		// flag is consulted only when it is not.
		if(!isSceneModeSupported(Camera.Parameters.SCENE_MODE_HDR))
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					PhotoHDRSupported = mCachedCameraParameters.get("hdr-supported");
					if (!"true".equals(PhotoHDRSupported))
					{
						LOG.W("CameraController", "(API2)Photo HDR is not supported.");
						ret = false;
					}
				}
				else
				{
					LOG.W("CameraController", "(API2)supportPhotoHDR() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				PhotoHDRSupported = mCameraParameters.get("hdr-supported");
				if (!"true".equals(PhotoHDRSupported))
				{
					LOG.W("CameraController", "Photo HDR is not supported.");
					ret = false;
				}
			}
		}
		return ret;
	}
	
	private boolean supportSlowMotion()
	{
		String SlowMotionSupported = "";
		// Defaults to supported but ends false unless the flag reads exactly "true". On V2 it also
		// ends false when there are no cached parameters. The 720p, 1080p, video HDR and
		// stabilization checks follow the same rule.
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				SlowMotionSupported = mCachedCameraParameters.get("video-slow-motion-supported");
				if(!"true".equals(SlowMotionSupported))
				{
					LOG.W("CameraController", "(API2) Video slow motion is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportSlowMotion() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			SlowMotionSupported = mCameraParameters.get("video-slow-motion-supported");
			if (!"true".equals(SlowMotionSupported))
			{
				LOG.W("CameraController", "Video slow motion is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportSmileFromFace()
	{
		String SmileSupported = "";
		boolean ret = false;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				SmileSupported = mCachedCameraParameters.get("smileinfo-byface-supported");
				LOG.W("CameraController", "(API2)smileinfo-byface-supported:" + SmileSupported);
				// This flag is compared with "1", not "true" like the other feature flags.
				ret = "1".equals(SmileSupported);
			}
			else
			{
				LOG.W("CameraController","(API2);supportSlowMotion() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			SmileSupported = mCameraParameters.get("smileinfo-byface-supported");
			LOG.W("CameraController", "smileinfo-byface-supported:" + SmileSupported);
			ret = "1".equals(SmileSupported);
		}
		
		return ret;
	}
	
	private boolean supportVideo720p60fps()
	{
		String v720p60fpsSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				v720p60fpsSupported = mCachedCameraParameters.get("video-720p60fps-supported");
				if(!"true".equals(v720p60fpsSupported))
				{
					LOG.W("CameraController", "(API2)Video 720p 60fps is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideo720p60fps() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			v720p60fpsSupported = mCameraParameters.get("video-720p60fps-supported");
			if (!"true".equals(v720p60fpsSupported))
			{
				LOG.W("CameraController", "Video 720p 60fps is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideo1080p60fps()
	{
		String v1080p60fpsSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				v1080p60fpsSupported = mCachedCameraParameters.get("video-1080p60fps-supported");
				if(!"true".equals(v1080p60fpsSupported))
				{
					LOG.W("CameraController", "(API2)Video 1080p 60fps is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideo1080p60fps() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			v1080p60fpsSupported = mCameraParameters.get("video-1080p60fps-supported");
			if (!"true".equals(v1080p60fpsSupported))
			{
				LOG.W("CameraController", "Video 1080p 60fps is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideoHDR()
	{
		String vHDRSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				vHDRSupported = mCachedCameraParameters.get("video-hdr-supported");
				if(!"true".equals(vHDRSupported))
				{
					LOG.W("CameraController", "(API2)Video HDR is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideoHDR() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			vHDRSupported = mCameraParameters.get("video-hdr-supported");
			if (!"true".equals(vHDRSupported))
			{
				LOG.W("CameraController", "Video HDR is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportOis()
	{
		String ois_support = "";
		boolean ret = false;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			boolean bSupportOis = false;
			if(mCameraCharacteristics != null)
			{
				List<int[]> SupprotOis = Arrays.asList(mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
				// Arrays.asList wraps the whole int[] as one element, so get(0) is the array of
				// stabilization modes. More than one entry means a mode other than the single
				// default is offered.
				if (SupprotOis == null || SupprotOis.get(0).length <= 1)
				{
					bSupportOis = false;
				}
				else
				{
					bSupportOis = true;
				}
			}
			
			if (bSupportOis)
			{
				ret = true;
			}
			else
			{
				LOG.W("CameraController", "(API2)OIS is not supported.");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			ois_support = mCameraParameters.get("ois_support");
			if ("true".equals(ois_support))
			{
				ret = true;
			}
			else
			{
				LOG.W("CameraController", "OIS is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	public boolean supportFlashLight()
	{
		boolean ret = false;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "supportFlashLight() - API2.");
			ret = false;
			if(mCameraCharacteristics != null)
			{
				Boolean isFlashSupported = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				ret = isFlashSupported.booleanValue();
				LOG.V("CameraController", "supportFlashLight() :", isFlashSupported);
			}
		}
		else
		{
			// In V1, flash support depends only on the list built by setSupportedList(). An empty
			// list, including a cleared off-only list, means no flash.
			if (mSupportedFlashModes == null || mSupportedFlashModes.size() == 0)
			{
				ret = false;
			}
			else
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideoStabilization()
	{
		String vstab_support = "";
		boolean ret = true;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				vstab_support = mCachedCameraParameters.get("video-stabilization-supported");
				if(!"true".equals(vstab_support))
				{
					LOG.W("CameraController", "(API2)Video Stabilization is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideoStabilization() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			vstab_support = mCameraParameters.get("video-stabilization-supported");
			if (!"true".equals(vstab_support))
			{
				LOG.W("CameraController", "Video Stabilization is not supported.");
				ret = false;
			}
		}
		return ret;
	}
	
    /**
     * A SUPPORT status is returned as cached. A front camera with any other status re-reads the
     * string the main camera stored each time it is asked, defaulting to "false". A main camera
     * returns whatever checkZoeSupportedInternal() parsed.
     */
    public SupportState isZoeSupported()
    {
        SupportState zoeSupported = null;
        
        if (zoeSupportedStatus != null)
        {
            if (zoeSupportedStatus == SupportState.SUPPORT)
            {
                zoeSupported = zoeSupportedStatus;
            }
            else if (mCameraType == CameraType.Front)
            {
                //Front camera reads the status stored by the main camera
                String supported_status = new CameraFeatureFile(CameraApplication.current(), CameraType.Main).getStringValue("zoe-supported", "false");
                zoeSupported = parseSupportedStatus(supported_status);  //Always check latest ZOE status
            }
            else
            {
                //mainCamera always return callback status, let caller decide.
                zoeSupported = zoeSupportedStatus;
            }
        }
        else
        {
            //The case of zoeSupportedStatus is not set yet.
            if (mCameraType.isMainCamera() || zoeSupportedStatus != SupportState.SUPPORT)
            {
                zoeSupported = SupportState.NOT_SUPPORT;
            }
            else
            {
                //frontCamera, not ready
                zoeSupported = SupportState.NOT_READY;
            }
        }
        
        return zoeSupported;
    }
    
    private void checkZoeSupportedInternal()
	{
		// Runs the check only while no status is cached. On V2 with no cached parameters the
		// status stays null, so a later call tries again.
		if(zoeSupportedStatus == null)
		{
			String zoe_support = "";
			
			if (mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					zoe_support = mCachedCameraParameters.get("zoe-supported");
					// On non-MTK platforms the hardware flag is replaced by "false" when the
					// recorder's ZOE_STORY format equals Integer.MIN_VALUE. Both the parsed status
					// and the stored string then say not supported.
					if (!DisplayDevice.isMTKPlatform() && HtcMediaRecorderUtils.OutputFormat.ZOE_STORY == Integer.MIN_VALUE)
	        		{
						zoe_support = "false";
	        		}
					
					zoeSupportedStatus = parseSupportedStatus(zoe_support);
					
					// Only the main camera writes the raw string. isZoeSupported() on the front
					// camera reads this entry back.
					if (mCameraType == CameraType.Main)
					{
						CameraFeatureFile cameraFeatureFile = new CameraFeatureFile(CameraApplication.current(), CameraType.Main);
						cameraFeatureFile.setStringValue("zoe-supported", zoe_support);
					}
				}
				else
				{
					LOG.W("CameraController", "checkZoeSupportedInternal() no cached parameter. Ignore");
				}	
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				zoe_support = mCameraParameters.get("zoe-supported");
				if (!DisplayDevice.isMTKPlatform() && HtcMediaRecorderUtils.OutputFormat.ZOE_STORY == Integer.MIN_VALUE)
        		{
					zoe_support = "false";
        		}
				
				zoeSupportedStatus = parseSupportedStatus(zoe_support);
				
				if(mCameraType == CameraType.Main)
				{
					CameraFeatureFile cameraFeatureFile = new CameraFeatureFile(CameraApplication.current(), CameraType.Main);
					cameraFeatureFile.setStringValue("zoe-supported", zoe_support);
				}
			}
			 
		}
	}

    /**
     * "true" maps to SUPPORT and "na" to NOT_READY. "false", null and any other string map to
     * NOT_SUPPORT.
     */
    private SupportState parseSupportedStatus(String supported_status)
    {
        SupportState zoeSupport = SupportState.NOT_SUPPORT;
        if ("true".equals(supported_status))
        {
            zoeSupport = SupportState.SUPPORT;
        }
        else if ("false".equals(supported_status))
        {
        	zoeSupport = SupportState.NOT_SUPPORT;
        }
        else if ("na".equals(supported_status))
        {
            //base feature not ready
            zoeSupport = SupportState.NOT_READY;
        }
        else
        {
            zoeSupport = SupportState.NOT_SUPPORT;
        }
        return zoeSupport;
    }

	private void setSupportedList()
	{
		// The V2 lists are filled by setSupportedListAPI2(); the code below only handles V1
		// parameters.
		if (mCameraAPI == CameraAPI.V2) {
			setSupportedListAPI2();
		} else {
			// With no parameters, every supported list and default keeps its previous value.
			if (mCameraParameters == null)
	    	{
				LOG.E("CameraController", "setSupportedList() - mCameraParameters = null");
	    		return;
	    	}
			
			mSupportedFlashModes = mCameraParameters.getSupportedFlashModes();
			if (mSupportedFlashModes == null || mSupportedFlashModes.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + ")"  + (mSupportedFlashModes != null ? ", Size: 0" : ""));
			}
			else if(mSupportedFlashModes.size() == 1 && mSupportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
			{
				LOG.W("CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + "), only off supported");
				// A list holding only "off" is emptied, so the V1 branch of supportFlashLight()
				// treats this camera as having no flash.
				mSupportedFlashModes.clear();
			}
			
			// Records whatever flash mode the parameters hold at the moment this runs.
			// mDefaultFocusMode is recorded the same way.
			mDefaultFlashMode = mCameraParameters.getFlashMode();
			
			mSupportedFocusModes = mCameraParameters.getSupportedFocusModes();
			if (mSupportedFocusModes == null || mSupportedFocusModes.size() == 0)
			{
				mAutoFocusSupported = false;
				LOG.E("CameraController", "setSupportedList() - SupportedList.FocusModes == null");
			}
			else if ((mSupportedFocusModes.size() == 1 && mSupportedFocusModes.get(0).equals(Camera.Parameters.FOCUS_MODE_FIXED)) ||
					 (mSupportedFocusModes.size() == 1 && mSupportedFocusModes.get(0).equals(Camera.Parameters.FOCUS_MODE_INFINITY)))
			{
				// A single fixed or infinity focus mode means the lens cannot be focused, so auto
				// focus is reported as unsupported.
				LOG.V("CameraController", "setSupportedList() - mAutoFocusSupported is false");
				mAutoFocusSupported = false;
			}
			else
			{
				mAutoFocusSupported = true;
				LOG.V("CameraController", "setSupportedList() - mAutoFocusSupported is true");
			}
			
			mDefaultFocusMode = mCameraParameters.getFocusMode();
			
			mSupportedWhiteBalance = mCameraParameters.getSupportedWhiteBalance();
			if (mSupportedWhiteBalance == null || mSupportedWhiteBalance.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported white balance (" + mCameraType + ")");
			}
	        
	        mSupportedEffects = mCameraParameters.getSupportedColorEffects();
			if (mSupportedEffects == null || mSupportedEffects.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported effects (" + mCameraType + ")");
			}
	        
	        mSupportedAntibanding = mCameraParameters.getSupportedAntibanding();
			if (mSupportedAntibanding == null || mSupportedAntibanding.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported anti-banding (" + mCameraType + ")");
			}
	        
	        mSupportedSceneModes = mCameraParameters.getSupportedSceneModes();
			if (mSupportedSceneModes == null || mSupportedSceneModes.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported scene mode (" + mCameraType + ")");
			}
			else
			{
				boolean bSupportManualMode = false;
				for(int idxMode=0; idxMode<mSupportedSceneModes.size(); idxMode++)
				{
					//Check whether manual scene mode is already supported
					if(mSupportedSceneModes.get(idxMode).equals("manual"))
					{
						bSupportManualMode = true;
						break;
					}
				}
				// "manual" is appended when absent, so it is listed for every camera that reports
				// at least one scene mode. A null or empty list is left without it.
				if(!bSupportManualMode)
				{
					mSupportedSceneModes.add("manual");
				}
			}
		}
	}

	/**
	 * Check whether given objects matches or not.
	 */
	private boolean isSupported(String obj, List<String> supportedValues)
	{
		// A null list means no value is supported.
		return supportedValues != null && supportedValues.indexOf(obj) >= 0;
	}

	/**
	 * Check whether auto-focus is supported or not.
	 */
	public boolean hasAutoFocus()
	{
		// Auto-unboxes the Boolean, so the field must be set before this is called.
		return mAutoFocusSupported;
	}

	/**
	 * Check whether scene mode is supported or not.
	 */
	public boolean isSceneModeSupported(String sceneMode)
	{
		return isSupported(sceneMode, mSupportedSceneModes);
	}

	/**
	 * Check whether white balance is supported or not.
	 */
	public boolean isWhiteBalanceSupported(String whiteBalance)
	{
		return isSupported(whiteBalance, mSupportedWhiteBalance);
	}

	/**
	 * Get supported scene modes.
	 */
	public List<String> getSupportedSceneModes()
	{
		return mSupportedSceneModes;
	}

	private Handle startTimeoutTimer(String tag, long timeoutInMills) {
		Handle handle = null;
		if (mTimeoutController != null) {
			HTCCamera camera2Activity = mTimeoutController.getCameraActivity();
			handle = mTimeoutController.startTimer(tag, timeoutInMills, mOperationTimeoutCallback, camera2Activity, camera2Activity);
		}
		return handle;
	}

	private void stopTimeoutTimer(Handle timerHandle) {
		if (mTimeoutController != null) {
			mTimeoutController.stopTimer(timerHandle);
		}
	}

	/**
	 * Throw exception if controller state is not ready.
	 */
	private void throwIfNotReady()
	{
		// Rejects Suspended and Error as well as Closed. throwIfClosed() rejects only Closed.
		if (mState != ControllerState.Ready)
			throw new RuntimeException("Controller state is " + mState);
	}
	
	/**
	 * Throw exception if controller state is closed.
	 */
	private void throwIfClosed()
	{
		if (mState == ControllerState.Closed)
			throw new RuntimeException("Controller state is closed");
	}
	
	/**
	 * Set preview texture.
	 * After calling this, preview will only show on texture and preview display surface will be cleared.
	 */
	public final void setPreviewTexture(ExternalOESTexture previewTexture) throws IOException
	{
		// Texture and display surface exclude each other. Setting one clears the other on API1. On
		// API2 the texture is not stored at all.
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setPreviewTexture() - API2. Ignore");
		}
		else {
			if (mCamera != null)
				mCamera.setPreviewTexture(previewTexture != null ? previewTexture.getSurfaceTexture() : null);
			mPreviewTexture = previewTexture;
			mPreviewSurface = null;
		}
	}
	
	/**
	 * Set preview display.
	 * After calling this, preview will only show on surface and preview texture will be cleared.
	 */
	public final void setPreviewDisplay(SurfaceHolder previewSurface) throws IOException
	{
		if (mState == ControllerState.Closed)
			throw new RuntimeException("Controller is closed");
		
		if (mCameraAPI == CameraAPI.V2) {
			// On API2 the surface is still stored for later use, unlike the texture.
			mPreviewSurface = previewSurface;
			LOG.W("CameraController", "setPreviewDisplay() - API2. Ignore");
		}
		else {
			if (mCamera != null)
				mCamera.setPreviewDisplay(previewSurface);
			mPreviewSurface = previewSurface;
			mPreviewTexture = null;
		}
	}
	
	/**
	 * Change display orientation, do same thing as Camera.setDisplayOrientation().
	 */
	public final void setDisplayOrientation(int degrees) throws IOException
	{
		// Suspended and Error states are rejected too. On API1 the camera must already be
		// attached.
		throwIfNotReady();
		
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setDisplayOrientation() - API2. Ignore");
			mDisplayOrientation = degrees;
		}
		else {
			LOG.V("CameraController", "setDisplayOrientation() - Orientation is " + degrees);
			mCamera.setDisplayOrientation(degrees);
			mDisplayOrientation = degrees;
		}
	}

	/**
	 * Called when size of custom surface view is changed.
	 */
	public final void onSurfaceViewSizeChanged(int width, int height)
	{
		LOG.W("CameraController", String.format("onSurfaceViewSizeChanged() - %d x %d", width, height));
		if (mCameraAPI == CameraAPI.V2) {
			// The shared size object is updated in place, and only on API2.
			mSurfaceViewSize.width = width;
			mSurfaceViewSize.height = height;
		}
	}
	
	/**
	 * Start preview.
	 */	
	public final void startPreview()
	{
		LOG.V("CameraController", "startPreview(", mCameraType, ")");
		Handle timerHandle = null;
		throwIfNotReady();
		
		// Check whether the previous opened CameraDevice preview is started or not, if not, return it and don't start it.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (cameraController == this)
					break;
					
				if (!cameraController.mIsDriverPreviewStarted) {
					LOG.W("CameraController", "startPreview() - Previous opened camera preview is not started yet, start preview later");
					// Only the request is recorded here; the driver preview stays off. The second
					// loop of an earlier controller's startPreview() checks this flag and starts
					// the preview then.
					mIsPreviewStarted = true;
					return;
				}
			}
		}
			
		// Start and stop each get a 5000 ms timeout. Without a timeout controller, no timer runs
		// and the handle stays null.
		timerHandle = startTimeoutTimer("Start preview", 5000);
		try
		{
			if (mCameraAPI == CameraAPI.V1) {
				startDriverPreview(this);
			}
			else if (FeatureConfig.enableVideoAPI2()) {
				// The video preview session is created only once, while the shared static session
				// is still null.
				if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video && mVideoPreviewSession == null) {
					LOG.V("CameraController", "startPreview() - create camera preview session for video API2");
					createCameraPreviewSessionLocked();
					startDriverPreviewAPI2(this);
				} else {
					LOG.V("CameraController", "startPreview() - set request");
					startDriverPreviewAPI2(this);
				}
			}
			else {
				startDriverPreviewAPI2(this);
			}
		}
		finally {
			stopTimeoutTimer(timerHandle);
		}
			
		mIsPreviewStarted = true;
		
		// Start preview of cameras opened after this one whose preview was requested
		boolean isPreviousReleaseStarted = false;
		// Now that this preview runs, start the deferred previews of cameras opened after this
		// one. A failure is logged per camera, so the remaining cameras still start.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (!isPreviousReleaseStarted) {
					if (cameraController == this)
						isPreviousReleaseStarted = true;
					continue;
				}
				
				if (cameraController.mIsPreviewStarted && cameraController.mCamera != null) {
					LOG.W("CameraController", "startPreview() - Start new opened camera preview");
					timerHandle = startTimeoutTimer("Start preview", 5000);
					try
					{
						startDriverPreview(cameraController);
					}
					catch (Throwable e) {
						LOG.E("CameraController", "startPreview() - Fail to start new opened camera (" + cameraController.getCameraType() + ") preview", e);
					}
					finally
					{
						stopTimeoutTimer(timerHandle);
					}
				}
			}
		}
	}

	private static void startDriverPreview(CameraController cameraController) {
		LOG.W("CameraController", "startDriverPreview(" + cameraController.mCameraType + ") - Camera.startPreview [Start]");
		cameraController.mCamera.startPreview();
		LOG.W("CameraController", "startDriverPreview(" + cameraController.mCameraType + ") - Camera.startPreview [End]");
		cameraController.mIsDriverPreviewStarted = true;

		
		// Start face detection if needed
		if (cameraController.mIsFaceDetectionStarted && !cameraController.mIsMTKPreviewFaceBeautyStarted) {
            try {
				cameraController.mCamera.setFaceDetectionListener(cameraController.mFaceDetectionListenerAdapter);
				cameraController.mCamera.startFaceDetection();
            } catch (Exception e) {
                LOG.E("CameraController", "startDriverPreview() - Exception when set face detection");
                e.printStackTrace();
            }
        }

        // smile detection
		if (cameraController.mIsMTKSmileEnabled) {
			try
			{
				// startSmileDetection is looked up by reflection. Where the method is absent, the
				// failure is only logged.
				Method m = Camera.class.getMethod("startSmileDetection");
				m.invoke(cameraController.mCamera);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "startDriverPreview() - startSmileDetection failed", e);
			}
		}

		// Post the delayed set-flash runnable once per preview start
		if (!cameraController.mIsFirstSetFlashRunPosted) {
			LOG.V("CameraController", "startDriverPreview() - poast SetFlashRunnable [Start]");
			if (cameraController.mHandler == null) {
				// new Handler() binds to the looper of the calling thread, so the first preview
				// start must run on a thread that has a looper.
				cameraController.mHandler = new Handler();
			}
			if (cameraController.mHandler != null && !cameraController.mIsSetFlashRunPosted) {
				cameraController.mIsSetFlashRunPosted = true;
				cameraController.mHandler.postDelayed(cameraController.mSetFlashRunnable, 500);
				LOG.V("CameraController", "startDriverPreview() - postDelayed mSetFlashRunnable");
			}
			LOG.V("CameraController", "startDriverPreview() - poast SetFlashRunnable [End]");
		}
	}

	/**
	 * Stop preview.
	 */
	public final void stopPreview()
	{
		LOG.V("CameraController", "stopPreview(", mCameraType, ")");
		Handle timerHandle = null;
		
		// Stop preview of cameras opened after this one
		boolean isCurrentCameraFound = false;
		// Cameras opened after this one are stopped before this one, the reverse of start order.
		// Their mIsPreviewStarted stays true, so the next startPreview() of this controller
		// restarts them.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (!isCurrentCameraFound) {
					if (cameraController == this)
						isCurrentCameraFound = true;
					continue;
				}
				if (cameraController.mIsDriverPreviewStarted && cameraController.mCamera != null) {
					LOG.W("CameraController", "stopPreview() - Stop new opened camera preview");
					timerHandle = startTimeoutTimer("Stop preview", 5000);
					try
					{
						stopDriverPreview(cameraController);
					}
					catch (Throwable e) {
						LOG.E("CameraController", "stopPreview() - Fail to stop new opened camera (" + cameraController.getCameraType() + ") preview", e);
					}
					finally
					{
						stopTimeoutTimer(timerHandle);
					}
				}
			}

			// This lock is taken while mActiveCameraControllers is held. Any code needing both
			// locks must take them in the same order.
			synchronized (mCameraAPI2PreviewCallbackLock) {
				m_YuvPreviewCallbackData = null;
			}
		}
		
		mIsPreviewStarted = false;
		mIsFaceDetectionStarted = false;
		
		timerHandle = startTimeoutTimer("Stop preview", 5000);
		try
		{
			stopDriverPreview(this);
		}
		finally
		{
			stopTimeoutTimer(timerHandle);
		}
	}

	private static void stopDriverPreview(CameraController cameraController)
	{
		LOG.V("CameraController", "stopDriverPreview(", cameraController.mCameraType, ")");
		// A pending set-flash runnable is cancelled and both flags reset, so the next driver
		// preview start posts it again.
		if (cameraController.mHandler != null) {
			cameraController.mHandler.removeCallbacks(cameraController.mSetFlashRunnable);
		}
		cameraController.mIsFirstSetFlashRunPosted = false;
		cameraController.mIsSetFlashRunPosted = false;
		
		if (mCameraAPI == CameraAPI.V2) {
			stopDriverPreviewAPI2();
			cameraController.mIsDriverPreviewStarted = false;
		}
		else {
			// On API1, torch flash is turned off before the preview stops.
			if ("torch".equals(cameraController.mFlashMode)) {
				LOG.W("CameraController", "stopDriverPreview() - Change flash mode from torch to off");
				if (cameraController.mCamera != null && cameraController.mCameraParameters != null) {
					cameraController.mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					cameraController.mCamera.setParameters(cameraController.mCameraParameters);
				}
			}

			if (cameraController.mCamera != null) {
				cameraController.mCamera.stopPreview();
			}
			cameraController.mIsDriverPreviewStarted = false;
		}
	}

	/**
	 * Add callback buffer.
	 */
	public final void addCallbackBuffer(byte[] data)
	{
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "addCallbackBuffer() - API2. Ignore");
		}
		else {
			if (data == null)
				throw new IllegalArgumentException();
			if (mState == ControllerState.Closed)
				throw new RuntimeException("Controller is closed");
			// The buffer is tracked even when no camera is attached. In that case it is recorded
			// but not handed to the driver.
			mCallbackBuffers.add(data);
			if (mCamera != null)
				mCamera.addCallbackBuffer(data);
		}
	}

	public final void addRawImageCallbackBuffer(byte[] data)
	{
	    if (mCameraAPI == CameraAPI.V2) {
		LOG.V("CameraController", "(API2)addRawImageCallbackBuffer:", data);
		// On API2 the buffer is only kept as a reference. Null is accepted here, unlike the API1
		// branch.
		mRawData = data;
	    }
	    else {
		LOG.V("CameraController", "addRawImageCallbackBuffer:", data);
		if (data == null)
		    throw new IllegalArgumentException();
		if (mState == ControllerState.Closed)
		    throw new RuntimeException("Controller is closed");
		try
		{
		    // The RAW buffer method is looked up on the runtime class of the camera. Any failure
		    // is logged, not thrown, so callers cannot tell whether the buffer was queued.
		    Method method = mCamera.getClass().getDeclaredMethod("addRawImageCallbackBuffer", byte[].class);
		    method.invoke(mCamera, new Object[] { data });
		}
		catch (Exception e) {
		    LOG.E("CameraController", "addRawImageCallbackBuffer Error:", e);
		}
	    }
	}

	/**
	 * Get number of remained callback buffers.
	 */
	public final int getCallbackBufferSize()
	{
		return mCallbackBuffers.size();
	}

	/**
	 * Set one-shot preview callback.
	 */
	public final void setOneShotPreviewCallback(final PreviewCallback callback)
	{
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			mCamera2PreviewCallback = null;
			mCamera2OneShotPreviewCallback = callback;
		}
		else {

			if (callback == null) {
				if (mCamera != null)
					mCamera.setOneShotPreviewCallback(null);
			} else {
				if (mOneShotPreviewCallbackAdapter == null) {
					// The adapter is created once and reads the field at delivery time, so
					// replacing the callback needs no re-registration with the camera.
					mOneShotPreviewCallbackAdapter = new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							if (mOneShotPreviewCallback != null)
								mOneShotPreviewCallback.onPreviewFrame(data, CameraController.this);
						}
					};
				}
				// One-shot and buffered preview callbacks exclude each other. Setting one clears
				// the other.
				mPreviewCallback = null;
				mOneShotPreviewCallback = callback;
				if (mCamera != null)
					mCamera.setOneShotPreviewCallback(mOneShotPreviewCallbackAdapter);
			}
		}
	}
	
	/**
	 * Set callback for preview.
	 */
	public final void setPreviewCallbackWithBuffer(final PreviewCallback callback)
	{
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			mCamera2PreviewCallback = callback;
			mCamera2OneShotPreviewCallback = null;
		}
		else {
			if (callback == null) {
				if (mCamera != null)
					mCamera.setPreviewCallbackWithBuffer(null);
				// Removing the callback also forgets all tracked buffers, so
				// getCallbackBufferSize() returns 0.
				mCallbackBuffers.clear();
			} else {
				if (mPreviewCallbackAdapter == null) {
					mPreviewCallbackAdapter = new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// Arrays compare by identity, so this removes exactly the buffer the
							// driver just returned. getCallbackBufferSize() then counts only
							// buffers still queued.
							mCallbackBuffers.remove(data);
							if (mPreviewCallback != null)
								mPreviewCallback.onPreviewFrame(data, CameraController.this);
						}
					};
				}
				mOneShotPreviewCallback = null;
				mPreviewCallback = callback;
				if (mCamera != null)
					mCamera.setPreviewCallbackWithBuffer(mPreviewCallbackAdapter);
			}
		}
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg)
	{
		takePicture(shutter, raw, null, jpeg);
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback postview, PictureCallback jpeg)
	{
		takePicture(shutter, raw, postview, jpeg, null, null);
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(final ShutterCallback shutterCallback, final PictureCallback imgRawCallback, final PictureCallback postview, final PictureCallback imgJpegCallback, final PictureRAWImageCallback imgRAWCallback, CaptureHandle captureHandle)
	{
		throwIfNotReady();

		if (mCameraAPI == CameraAPI.V2) {
			// API2 capture depends on the session type. The preview-callback session drops the RAW
			// callback; the video session drops RAW and postview. Any other type goes to the
			// reprocessable path, which is the only one that receives captureHandle.
			switch(mCaptureSessionType) {

				case CaptureSession:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession");
					takePictureCaptureSession(shutterCallback, imgRAWCallback, postview, imgJpegCallback);
					break;

				case CaptureSession_PreviewCallback:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession_PreviewCallback");
					takePictureCaptureSession(shutterCallback, null, postview, imgJpegCallback);
					break;

				case CaptureSession_Video:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession_Video");
					takePictureCaptureSession(shutterCallback, null, null, imgJpegCallback);
					break;

				default:
					LOG.V("CameraController", "takePicture() - API2. ReprocessableCaptureSession");
					takePictureReprocessableCaptureSession(shutterCallback, imgRAWCallback, postview, imgJpegCallback, captureHandle);
					break;
			}
		}
		else {
			Camera.PictureCallback postviewCallback = null;
			// After the postview is delivered, torch flash is switched off. The pending set-flash
			// runnable is cancelled and its flags reset, so it can be posted again on the next
			// preview start.
			if (postview != null) {
				postviewCallback = new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						postview.onPictureTaken(new PictureInfo(data), CameraController.this);
						
						// mRecordingHint is unboxed here, so it must be set before a picture is
						// taken with torch flash.
						if ("torch".equals(mFlashMode) && !mRecordingHint) {
							LOG.V("CameraController", "onPictureTaken() - Change flash mode from torch to off.");
							if (mHandler != null) {
								mHandler.removeCallbacks(mSetFlashRunnable);
							}
							mIsFirstSetFlashRunPosted = false;
							mIsSetFlashRunPosted = false;
							if (mCamera != null && mCameraParameters != null) {
								mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								mCamera.setParameters(mCameraParameters);
							}
						}
					}
				};
			}
			else if (mIsReviewEnabled) {
				// Use an empty postview callback while review is enabled
				if (mEmptyPostViewCallback == null) {
					mEmptyPostViewCallback = new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							if ("torch".equals(mFlashMode) && !mRecordingHint) {
								LOG.V("CameraController", "onPictureTaken() - Change flash mode from torch to off");
								if (mHandler != null) {
									mHandler.removeCallbacks(mSetFlashRunnable);
								}
								mIsFirstSetFlashRunPosted = false;
								mIsSetFlashRunPosted = false;
								if (mCamera != null && mCameraParameters != null) {
									mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									mCamera.setParameters(mCameraParameters);
								}
							}
						}
					};
				}
				postviewCallback = mEmptyPostViewCallback;
			}
			mCamera.takePicture(
					shutterCallback != null ? new Camera.ShutterCallback() {
						@Override
						public void onShutter() {
							// API1 capture always reports hasSound as false.
							shutterCallback.onShutter(false);
						}
					} : null,
					imgRawCallback != null ? new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							imgRawCallback.onPictureTaken(new PictureInfo(data), CameraController.this);
						}
					} : null,
					postviewCallback,
					imgJpegCallback != null ? new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							imgJpegCallback.onPictureTaken(new PictureInfo(data), CameraController.this);
						}
					} : null
			);
			// Keep the preview-started state while the recording hint is set
			if(mRecordingHint == null || !mRecordingHint){
				mIsPreviewStarted = false;
			}
			mIsFaceDetectionStarted = false;
		}
	}

	// Cancel takePicture
	public final boolean cancelTakePicture() {
		// Cancelling is attempted only on HTC devices. Elsewhere this just logs and returns false.
		if (DisplayDevice.isHtcDevice()) {
			throwIfClosed();

			if (mCameraAPI == CameraAPI.V2) {
				// The session is static, so this aborts captures for whichever controller owns it.
				// Returns true only when no camera or session is open, and false in every other
				// case, including after an abort.
				if (mCaptureSession == null) {
					LOG.W("CameraController", "cancelTakePicture() API2 - Camera is not open");
					return true;
				}

				synchronized (mcameraAPI2StateLock) {
					LOG.V("CameraController", "cancelTakePicture() API2+ - abortCapture");
					try {
						mCaptureSession.abortCaptures();
					} catch (CameraAccessException | IllegalStateException e) {
						LOG.V("CameraController", "cancelTakePicture() API2 exception:", e);
					}
					LOG.V("CameraController", "cancelTakePicture() API2- - abortCapture");
				}
			} else {
				// On API1 nothing is cancelled. The check only distinguishes an unopened camera.
				if (mCamera == null) {
					LOG.W("CameraController", "cancelTakePicture() - Camera is not open");
					return true;
				}

			}
		} else {
			LOG.W("CameraController", "cancelTakePicture() - Cannot cancel capture on non-HTC device");
		}
		return false;
	}

	/**
	 * Enable review mode of capture.
	 */
	public final void enableReview()
	{
		throwIfClosed();
		mIsReviewEnabled = true;
	}
	
	/**
	 * Disable review mode of capture.
	 */
	public final void disableReview()
	{
		throwIfClosed();
		mIsReviewEnabled = false;
	}

	
	/**
	 * AutoFocus
	 * @param callback
	 */
	public final void autoFocus(final AutoFocusCallback callback) {
		throwIfNotReady();
		
		// Adapter for original focus callback
		if(mAutoFocusCallbackAdapter == null) {
			mAutoFocusCallbackAdapter = new Camera.AutoFocusCallback() {
				
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The adapter is created once and reused for every API1 focus request. Each
					// request's callback fires at most once, and a late result after
					// cancelAutoFocus() finds nothing to call.
					mNeedUpdateFocusDistance = true;
					if(mAutoFocusCallback != null) {
						// The callback is copied and cleared before it runs, so an autoFocus()
						// call made from inside the callback keeps the new callback instead of
						// having it wiped.
						AutoFocusCallback cb = mAutoFocusCallback;
						// Clear callback
						mAutoFocusCallback = null;
						// Call back
						cb.onAutoFocus(success, CameraController.this);
					}
				}
			};
		}
		
		// Start autofocus only when preview is ready
		if(mIsDriverPreviewStarted) {
			// Set callback
			mAutoFocusCallback = callback;
			
			if( mCameraAPI == CameraAPI.V2 ) {
				synchronized (mcameraAPI2StateLock) {
					LOG.V("CameraController", "autoFocus() - API2.");
					try
					{
						if(mCaptureSession != null
								&& mPreviewRequestBuilder != null )
						{
							// The trigger is set on the shared preview builder only for this
							// single capture. It is reset to IDLE right after, so later repeating
							// requests built from the same builder do not restart the focus scan.
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
									CaptureRequest.CONTROL_AF_TRIGGER_START);
							
							// usually this will begin autofocus sequence
							mCaptureSession.capture(mPreviewRequestBuilder.build(),
									mAutoFocusCaptureCallback, mBackgroundHandler );

							// Reset auto-focus trigger to idle state.
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
			                		CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							
							startFocusTimer();
							
				            // A still capture session waits for the focus scan to begin, while the
				            // video path at STATE_FOCUSING assumes it is already focusing.
				            mStateAPI2 = cameraAPI2State.STATE_WAIT_AF_START_FOCUSING;
			            }
						else if( mVideoPreviewSession != null
								&& mPreviewRequestBuilder != null )
						{
							// Constrained high-speed sessions accept only request lists from
							// createHighSpeedRequestList, so the trigger goes out as a one-shot
							// burst instead of a single capture.
							if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) { // For slow motion
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_START );
								
								//Construct a request list using createHighSpeedRequestList(CaptureRequest request)
								mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
								
								//Submit the returned request list to either setRepeatingBurst or captureBurst depending on the specific use case
								mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
								LOG.V("CameraController", "autoFocus() - API2. CameraConstrainedHighSpeedCaptureSession process");
							} else {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_START);
								
								// usually this will begin autofocus sequence
								mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),
										mPreviewCaptureCallback, mBackgroundHandler);

								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
							
							startFocusTimer();
							mStateAPI2 = cameraAPI2State.STATE_FOCUSING;
							if (m_AutoHdrParameter != null)
							{
								m_AutoHdrParameter.setPreCaptureAFTimeout(false);
							}
						}
						else
						{
							LOG.W( "CameraController" , "autoFocus() API2 Preview is not ready.");
							// Neither session is ready, so failure is reported at once. Otherwise
							// the caller would never get a result.
							if( callback != null ) // in case not receiving any callbacks
							{
								callback.onAutoFocus( false , CameraController.this );
							}
						}
					}
					catch (CameraAccessException | IllegalStateException e)
					{
						// On this path the caller's callback is not invoked, and
						// mAutoFocusCallback stays set.
						LOG.E("CameraController", "autoFocus()- API2. exception:", e);
					}
				}
			} else {
				// On API1 the result arrives later through mAutoFocusCallbackAdapter, which
				// delivers the callback stored above.
				mCamera.autoFocus(mAutoFocusCallbackAdapter);
			}
		}
		else {
			LOG.W("CameraController", "autoFocus() - Preview is not actually started");
			// mAutoFocusCallback is left untouched here. Only the callback passed in is told of
			// the failure.
			if(callback != null) {	// in case not receiving any callbacks
				callback.onAutoFocus(false, CameraController.this);
			}
		}
	}
	
	/**
	 * Stop auto focus used by {@link #autoFocus(AutoFocusCallback)}
	 */
	public final void cancelAutoFocus() {
		throwIfNotReady();
		// Cleared first on both APIs, so a focus result still in flight is not delivered after the
		// cancel.
		mAutoFocusCallback = null;
		LOG.V("CameraController" , "cancelAutoFocus() - mCameraAPI:",mCameraAPI);
		if( mCameraAPI == CameraAPI.V2 ) {
			synchronized (mcameraAPI2StateLock) {
				LOG.V("CameraController", "cancelAutoFocus() - API2.");
				try
				{	
					// Only cancel the auto-focus trigger if no pre-capture is on going.
					if( mStateAPI2 == cameraAPI2State.STATE_WAITING_PRECAPTURE ||
						mStateAPI2 == cameraAPI2State.STATE_WAITING_AE_STATE_CHANGED ||
						mStateAPI2 == cameraAPI2State.STATE_WAITING_NON_PRECAPTURE)
					{
						// mStateAPI2 is left as it is, so the ongoing pre-capture sequence keeps
						// its state.
						LOG.V("CameraController", "cancelAutoFocus() - API2. capturing state. Ignore! state:",mStateAPI2);
					}
					else
					{
						if(mCaptureSession != null
								&& mPreviewRequestBuilder != null )
						{
							// With a reprocessable capture session, the cancel trigger is only sent in continuous picture AF mode
							Integer afMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
							boolean isReprocessableCaptureSessionEnabled = FeatureConfig.isEnableReprocessableCaptureSession(mCameraType);

							// The null check on afMode avoids an unboxing failure when the builder
							// has no AF mode set.
							if( !isReprocessableCaptureSessionEnabled ||(afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
										CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

								mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
										mBackgroundHandler);

								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
								
							// The state returns to preview even when no cancel trigger was sent.
							mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
						}
						
						// This is not an else-if, so when both sessions exist, both receive the
						// cancel. autoFocus(), by contrast, prefers mCaptureSession.
						if( mVideoPreviewSession != null
								&& mPreviewRequestBuilder != null )
						{
							if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) { // For slow motion
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
								
								//Construct a slow motion request list using createHighSpeedRequestList(CaptureRequest request)
								mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
								
								//Submit the returned request list to either setRepeatingBurst or captureBurst depending on the specific use case
								mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
								
								LOG.V("CameraController", "cancelAutoFocus() - API2. CameraConstrainedHighSpeedCaptureSession process");
							} else {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
								
								mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
										mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
							
							mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
						}
					}
				}
				catch (CameraAccessException | IllegalStateException e)
				{
					LOG.E("CameraController", "autoFocus()- API2. exception:", e);
				}
			}
		} else {
			mCamera.cancelAutoFocus();
		}
	}
	
	/**
	 * Start face detection.<br>
	 * Do nothing if face detection is already started.
	 * 
	 * @see CameraController#setFaceDetectionListener(FaceDetectionListener)
	 */
	public final void startFaceDetection() {
		throwIfNotReady();
		// The debug override returns before any flag is touched, so nothing is queued for after
		// preview starts.
		if(DebugModeParamsManager.isEnableForceSettingDebugMode() 
				&& DebugModeParamsManager.isForceSetting_DisableFaceDetection()) {
			LOG.W("CameraController", "startFaceDetection() - Force reject by debug mode");
			return;
		}
		// Already started
		if(mIsFaceDetectionStarted) {
			LOG.W("CameraController", "startFaceDetection() - Already started");
			return;
		}
		// Adapter for original face detection callback
		if(mFaceDetectionListenerAdapter == null) {
			mFaceDetectionListenerAdapter = new FaceDetectionListenerAdapter();
		}
		
		// Start face detection only when preview is ready
		if(mIsDriverPreviewStarted) {
			if( mCameraAPI == CameraAPI.V2 ) {
				LOG.V("CameraController", "startFaceDetection() - API2");
				startFaceDetectionAPI2();
			} else {
				// While MTK face beauty is on, driver face detection stays off. Faces then reach
				// the listener set by setMTKPreviewFaceBeauty().
				if (!mIsMTKPreviewFaceBeautyStarted) {
					mCamera.setFaceDetectionListener(mFaceDetectionListenerAdapter);
					mCamera.startFaceDetection();
					
					// Start smile detection after face detection is started
					if(mIsMTKSmileEnabled) {
						// The flag is cleared first because startMTKSmileDetection() returns early
						// when it is already true. That method sets the flag again on success.
						mIsMTKSmileEnabled = false;
						startMTKSmileDetection();
					}
				} else {
					LOG.V("CameraController", "startFaceDetection() - MTK live make up face detection is on");
				}
			}
			// The flag is set on both APIs, and also while face beauty handles detection, so a
			// repeated call returns early.
			mIsFaceDetectionStarted = true;
		}
		else {
			LOG.W("CameraController", "startFaceDetection() - Preview is not actually started");
			// The request is kept in a static flag, so it is shared by every controller instance.
			mNeedStartFaceDetectionAfterPreviewStarted = true;
		}
	}
	
	/**
	 * This method performs neither the ready-state check nor the preview-started check that
	 * startFaceDetection() performs.
	 */
	public final void startFaceDetectionAPI2() {
		try
		{
			LOG.V("CameraController" , "startFaceDetectionAPI2()");
			// Only SIMPLE mode counts as support. A null array also means unsupported.
			int[] arrayFacedetectMode = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
			boolean bSupportFaceDetect = false;
			if(arrayFacedetectMode != null) {
				for(int i=0; i<arrayFacedetectMode.length; i++) {
					if(arrayFacedetectMode[i] == CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
						bSupportFaceDetect = true;
						break;
					}
				}
			}
			if(bSupportFaceDetect == false) {
				LOG.V("CameraController", "startFaceDetectionAPI2(). Facedetect is not supported ");
				return;
			}
			
			synchronized (mcameraAPI2StateLock) {
				if(mCaptureSession != null
					&& mPreviewRequestBuilder != null ) {
					// The mode stays on the builder, so every later request built from it keeps
					// face detection enabled.
					mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
							CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE );
					mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
							mBackgroundHandler);
				} else if( mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
					
					mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null , mBackgroundHandler);
				} else {
					LOG.E("CameraController", "startFaceDetectionAPI2()- mCaptureSession or mPreviewRequestBuilder is null");
				}
			}
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			LOG.E("CameraController", "startFaceDetectionAPI2()- API2. exception:", e);
		}
	}
	
	public void setMTKPreviewFaceBeauty(boolean enable) {
		LOG.V("CameraController", "setMTKPreviewFaceBeauty() - ", enable);
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setMTKPreviewFaceBeauty() - API2. Ignore");
		} else {
			// Nothing happens unless the state actually changes.
			if (mIsMTKPreviewFaceBeautyStarted != enable) {
				if (enable) {
					// Driver face detection is stopped, but mIsFaceDetectionStarted stays true.
					// Turning face beauty off later can then restart it.
					if(mIsFaceDetectionStarted) {
						mCamera.stopFaceDetection();
					}
					if(mFaceDetectionListenerAdapter == null) {
						mFaceDetectionListenerAdapter = new FaceDetectionListenerAdapter();
					}
					mCamera.setFaceDetectionListener(mFaceDetectionListenerAdapter);
					mIsMTKPreviewFaceBeautyStarted = true;
					setCameraParameter("face-beauty", "true");
					doSetCameraParameters();
				} else {
					// The face beauty flag must be cleared before startFaceDetection() runs,
					// otherwise that method would skip the driver call again.
					mIsMTKPreviewFaceBeautyStarted = false;
					setCameraParameter("face-beauty", "false");
					doSetCameraParameters();
					if(mIsFaceDetectionStarted) {
						// The flag is cleared because startFaceDetection() returns early while it
						// is true.
						mIsFaceDetectionStarted = false;
						startFaceDetection();
					}
				}
			}
		}
	}
	
	/**
	 * Stop face detection.<br>
	 * Do nothing if face detection is already stopped.
	 */
	public final void stopFaceDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "stopFaceDetection() - API2. Ignore");
		} else {
			// Already stopped
			if(mIsFaceDetectionStarted == false) {
				LOG.W("CameraController", "stopFaceDetection() - Already stopped");
				return;
			}
			// The flag is cleared before the checks below, so the controller counts as stopped
			// even when no driver call is made.
			mIsFaceDetectionStarted = false;
			
			// Stop face detection if preview is ready
			if (mIsMTKPreviewFaceBeautyStarted) {
				// Driver face detection was already stopped when face beauty was enabled.
				LOG.W("CameraController", "stopFaceDetection() - Using MTK face beauty face detection, return");
			} else {
				if(mIsDriverPreviewStarted) {
					mCamera.stopFaceDetection();
				} else {
					LOG.W("CameraController", "stopFaceDetection() - Preview is not actually started");
				}
			}
		}
	}
	
	/**
	 * Start MTK smile detection
	 */
	public void startMTKSmileDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "startMTKSmileDetection() - API2. Ignore");
		} else {
			if (mIsMTKSmileEnabled) {
				LOG.V("CameraController", "startMTKSmileDetection() - already start, return");
				return;
			}
			LOG.V("CameraController", "startMTKSmileDetection()");
			try {
				// These methods are looked up by reflection because they are not part of the
				// public Camera API. On failure the error is logged and mIsMTKSmileEnabled keeps
				// its old value.
				Method m = Camera.class.getMethod("startSmileDetection");
				m.invoke(mCamera);
				mIsMTKSmileEnabled = true;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "startSmileDetection() failed", e);
			}
		}
	}
	
	/**
	 * Stop MTK smile detection
	 */
	public void stopMTKSmileDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "stopMTKSmileDetection() - API2. Ignore");
		} else {
			if (!mIsMTKSmileEnabled) {
				LOG.V("CameraController", "stopMTKSmileDetection() - already stop, return");
				return;
			}
			LOG.V("CameraController", "stopMTKSmileDetection()");
			try {
				Method m = Camera.class.getMethod("stopSmileDetection");
				m.invoke(mCamera);
				mIsMTKSmileEnabled = false;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "stopSmileDetection() failed", e);
			}
		}
	}
	
	/**
	 * Set face detection listener
	 * 
	 * @param listener Listener to be set
	 */
	public final void setFaceDetectionListener(FaceDetectionListener listener) {
		mFaceDetectionListener = listener;
	}
	
	/** 
	 * Set Capture Result callback
	 * @param listener HtcCaptureResultCallback
	 */
	public final void setHtcCaptureResultCallback(HtcCaptureResultCallback listener)
	{
		mHtcCaptureResultCallback = listener;
	}
	
	/**
	 * Set HTC callback receiver
	 * 
	 * @param listener Callback receiver of HTC callback, settable
	 */
	public final void setHtcCallbackReceiver(HtcCallbackReceiver listener) {
		mHtcCallbackReceiver = listener;
	}
	
	/**
	 * Set error callback
	 * 
	 * @param cb Callback to be set
	 */
	public final void setErrorCallback(ErrorCallback cb) {
		// The callback is stored on both APIs, but only API1 registers an adapter that forwards
		// driver errors to it.
		mErrorCallback = cb;
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setErrorCallback() - API2. Ignore");
		} else {
			if(mErrorCallbackAdapter == null) {
				mErrorCallbackAdapter = new Camera.ErrorCallback() {
					
					@Override
					public void onError(int error, Camera camera) {
						// The field is read on each error, so a later setErrorCallback() takes
						// effect without registering the adapter again.
						if(mErrorCallback != null) {
							mErrorCallback.onError(error, CameraController.this);
						}
					}
				};
			}
			
			// With no camera open, only the adapter is prepared here.
			if(mCamera != null) {
				mCamera.setErrorCallback(mErrorCallbackAdapter);
			}
		}
	}
	
	/**
	 * Unlock the camera (API1 only)
	 */
	public final void unlock() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "unlock() - API2. Ignore");
		} else {
			mCamera.unlock();
		}
	}
	
	/**
	 * Reconnect to the camera (API1 only)
	 */
	public final void reconnect() throws IOException {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "reconnect() - API2. Ignore");
		} else {
			mCamera.reconnect();
		}
	}	

	/**
	 * Every reflection failure is printed and swallowed. A NullPointerException from a null
	 * mHtcCallbackHandler is caught the same way.
	 */
	private void setHtcCallback(Camera cam) {
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setHtcCallback() - API2. Ignore");
		} else {
			try {
				Class<?> camClass = Class.forName("android.hardware.Camera");
				if (camClass != null) {
				    // getDeclaredMethod finds only methods that android.hardware.Camera declares
				    // itself.
				    final Method m = camClass.getDeclaredMethod("setHtcHDKCallback", Object.class);
				    m.invoke(cam, mHtcCallbackHandler.getInstance());
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Set HTC callback on the current camera
	 */
	private final void setHtcCallback() {
		// Only the Closed state is rejected here, so this also runs while the controller is
		// suspended or in error.
		if (mState == ControllerState.Closed) {
			throw new RuntimeException("Controller is closed");
		}
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setHtcCallback() - API2. Ignore");
		} else {
			if (mCamera != null && mHtcWrapCamera != null) {
				setHtcCallback(mCamera);
			}
		}
	}
	
	/**
	 * Cast original face to HTC face
	 * 
	 * @param oriFace
	 * @return HtcFace object
	 */
	public final HtcWrapCamera.HtcFace CastHtcFace(Camera.Face oriFace) {
		HtcWrapCamera.HtcFace htcFace = null;
		// The API2 path has no closed check and casts without a Camera instance.
		if( mCameraAPI == CameraAPI.V2 ) {
			if(mHtcWrapCamera != null) {
				htcFace = mHtcWrapCamera.CastHtcFace(oriFace);
			}
		} else {
			if (mState == ControllerState.Closed) {
				throw new RuntimeException("Controller is closed");
			}
			if (mCamera != null && mHtcWrapCamera != null) {
				htcFace = mHtcWrapCamera.CastHtcFace(mCamera, oriFace);
			}
		}
		
		return htcFace;
	}
	
	/**
	 * Whether or not can disable system shutter sound without report error
	 * 
	 * @return {@code TRUE} if can disable system shutter sound, {@code false} otherwise
	 */
	public final boolean canDisableSystemShutterSound() {
		return mCanDisableSystemShutterSound;
	}
	
	/**
	 * Test if the driver preview is actually started
	 * 
	 * @return {@code TRUE} if the driver preview is started, {@code false} otherwise
	 */
	public final boolean isDriverPreviewStarted() {
		return mIsDriverPreviewStarted;
	}
	
	/**
	 * Set camera API
	 */
	public void setCameraAPI(CameraAPI camAPI) {
		LOG.V("CameraController", "setCameraAPI() ", camAPI);
		// mCameraAPI is static, so this switches the API for every controller instance, not just
		// this one.
		mCameraAPI = camAPI;
	}
	
	/**
	 * Get camera API
	 */
	public CameraAPI getCameraAPI() {
		return mCameraAPI;
	}
	
	/**
	 * Default face detection listener adapter.<br>
	 * Receive the callback and redirect it to {@link CameraController#mFaceDetectionListener}
	 */
	private class FaceDetectionListenerAdapter implements Camera.FaceDetectionListener {
		
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera) {
			// The listener is read on every callback, so setFaceDetectionListener() takes effect
			// without registering the adapter again.
			if(mFaceDetectionListener != null) {
				mFaceDetectionListener.onFaceDetection(faces, CameraController.this);
			}
		}
	}
	
	/**
	 * get dual cam sub camera id by type
	 */
	public static String getSubCamId(CameraType camType){
		String subCamId;
		// Main cameras default to sub camera "1" and all others to "2". Debug mode replaces either
		// value with its configured ID.
		if (camType.isMainCamera()) {
			subCamId = "1";
			if(DebugModeParamsManager.isEnableDebugMode()) {
				subCamId = DebugModeParamsManager.getDualCam_MainCam_SubCamId();
			}
		} else {
			subCamId = "2";
			if(DebugModeParamsManager.isEnableDebugMode()) {
				subCamId = DebugModeParamsManager.getDualCam_FrontCam_SubCamId();
			}
		}
		return subCamId;
	}

	/**
	 * Orders sizes by pixel count; the long products keep, e.g., 50000x50000 = 2,500,000,000 from
	 * overflowing int's 2,147,483,647.
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
					(long) rhs.getWidth() * rhs.getHeight());
		}
	}

	/**
	 * Binds the cache managers, picks a camera ID for the session type, starts the handler
	 * threads, then opens the main device and, for dual cam, the sub device.
	 */
	private void openCameraAPI2(final CameraType cameraType, CaptureSessionType cst) {
		LOG.V("CameraController", "openCameraAPI2("+cameraType +","+cst+") +");
		if(FeatureConfig.isEnableForegroundService()){
			if (cameraType.isFrontCamera()) {
				mCacheImageManager = CameraApplication.current().mCacheImageManager_Front;
				if(mCacheImageManager.isClosed()){
					CameraApplication.current().initCam2CacheImageManager_Front();
				}else{
					mCacheImageManager.cleanClosedJpeg();
				}

				if(FeatureConfig.isEnableDualCam(cameraType)){
					mCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Front_Sub;
					if(mCacheImageManager_Sub.isClosed()){
						CameraApplication.current().initCam2CacheImageManager_Front_Sub();
					}else{
						mCacheImageManager_Sub.cleanClosedJpeg();
					}
				}

			} else {
				mCacheImageManager = CameraApplication.current().mCacheImageManager;
				if(mCacheImageManager.isClosed()){
					CameraApplication.current().initCam2CacheImageManager();
				}else{
					mCacheImageManager.cleanClosedJpeg();
				}

				if(FeatureConfig.isEnableDualCam(cameraType)){
					mCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Sub;
					if(mCacheImageManager_Sub.isClosed()){
						CameraApplication.current().initCam2CacheImageManager_Sub();
					}else{
						mCacheImageManager_Sub.cleanClosedJpeg();
					}
				}

			}
			mCacheImageManager.setCameraController(this);
			mCacheImageManager.setEnabled(true);
			if(FeatureConfig.isEnableDualCam(cameraType)){
				mCacheImageManager_Sub.setCameraController(this);
				mCacheImageManager_Sub.setEnabled(true);
			}
		}else if (mCameraActivity != null) {
			if (cameraType.isFrontCamera()) {
				mCacheImageManager = mCameraActivity.mCacheImageManager_Front;
				if (mCacheImageManager.isClosed()) {
					mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT-1);
				} else {
					mCacheImageManager.cleanClosedJpeg();
				}
			} else {
				mCacheImageManager = mCameraActivity.mCacheImageManager;
				if (mCacheImageManager.isClosed()) {
					mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN-1);
				} else {
					mCacheImageManager.cleanClosedJpeg();
				}
			}

			mCacheImageManager.setCameraController(this);
			mCacheImageManager.setEnabled(true);
		}else{
			LOG.V("CameraController", "openCameraAPI2() mCameraActivity+");
		}

		if (mCameraAPI == CameraAPI.V2){
			// Get settings
			synchronized (CameraController.class) {
				timerHandle_OpenCameraCallback = startTimeoutTimer("Open camera API2 callback", 5000);
				if (!m_IsSensorInfoReady) {
					LOG.V("CameraController", "openCameraAPI2() - Setup all sensor infos [start]");
					for (CameraType ct : CameraType.values()) {
						if (ct.isSupported && !ct.isFrontCamera()) ct.getSensorAspectRatio();
					}
					LOG.V("CameraController", "openCameraAPI2() - Setup all sensor infos [end]");
					m_IsSensorInfoReady = true;
				}
			}

			LOG.V("CameraController","openCameraAPI2() get camera service");
			CameraManager mCameraManager = (CameraManager) CameraApplication.current().getSystemService(Context.CAMERA_SERVICE);
			try
			{
				if (mCameraManager != null)
				{
					// A timeout throws a plain RuntimeException, which none of the catches below
					// handle, so it leaves this method.
					if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
					{
						throw new RuntimeException("Time out waiting to lock camera opening.");
					}
					// Stays empty when no listed camera meets the tests below.
					String sCameraID = "";
					// Take the first camera with the facing and capabilities the session type needs
					for (String cameraID:mCameraManager.getCameraIdList()) {
						// Overwritten on every pass, so with no match it holds the last listed
						// camera's characteristics.
						mCameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraID);

						// Only front types check facing; for other types the first ID that passes
						// the session test is taken.
						if (cameraType.isFrontCamera()) {
							if (!(mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)) continue;
						}

						switch (cst) {
							// Needs RAW capability and records the largest RAW_SENSOR size;
							// Collections.max throws if the map lists no RAW sizes.
							case CaptureSession:
								int[] capabilities = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
								if (!contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW))
									continue;

								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();

								List<Size> rawSizes = Arrays.asList(mStreamConfigurationMap.getOutputSizes(ImageFormat.RAW_SENSOR));
								mMaxRawSize = Collections.max(rawSizes, new CompareSizesByArea());
								break;

							// Video and preview-callback types take the first candidate with no
							// capability test.
							case CaptureSession_Video:
							case CaptureSession_VideoPreviewCallback:
							case CaptureSession_PreviewCallback:
							case VideoPreviewSession:
								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();
								break;
							// All other types need YUV reprocessing and get their own engine
							// arrays, executor and processing manager.
							default:
								int[] param = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
								if (!contains(param, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING))
									continue;

								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();

								m_PhotoSolidEngine = new PhotoSolidEngine[m_MaxPhotoSolidEngine];
								m_HdrEngine =new HdrEngine[m_MaxHdrEngine];

								// One thread, so submitted tasks run one at a time in submission
								// order.
								m_SingleThreadExecutor = Executors.newFixedThreadPool(1);
								mImageProcessingManager = new ImageProcessingManager();
								break;
						}
						sCameraID = cameraID;
						break;
					}
					// No match is only logged; the steps below run either way.
					if(sCameraID.isEmpty()) {
						LOG.E("CameraController", "openCameraAPI2() Not Support Raw ");
					}
					// These counters restart at zero on every open.
					nCheckCustomCaptureRequltKeysCount = 0;
					nCheckCustomCaptureRequestKeysCount = 0;
					// Must come before openCamera, which is handed these handlers for its
					// callbacks.
					startBackgroundThread();

					if (FeatureConfig.isEnableDualCam(cameraType)) {
						LOG.V("CameraController", "openCameraAPI2 open dual camera");

						// The main device uses the matched ID; the sub device gets its own
						// callback and handler thread.
						String strCamId_Main = sCameraID;
						String strCamId_Sub = getSubCamId(cameraType);

						LOG.V("CameraController", "openCameraAPI2 open cameraID main:" + strCamId_Main);
						mCameraManager.openCamera(strCamId_Main, mOpenCameraStateCallback, mBackgroundHandler);

						LOG.V("CameraController", "openCameraAPI2 open cameraID sub:" + strCamId_Sub);
						mCameraManager.openCamera(strCamId_Sub, mOpenCameraStateCallback_Sub, mBackgroundHandler_Sub);
					} else {
						LOG.V("CameraController", "openCameraAPI2 open cameraID:" + sCameraID);
						mCameraManager.openCamera(sCameraID, mOpenCameraStateCallback, mBackgroundHandler);
					}
					// The open returns once the device's callback has released the lock, so the
					// preview session is never asked for while the device is still opening.
					mCameraOpenCloseLock.acquire();
					mCameraOpenCloseLock.release();

					m_nNumEncodeOnService = 0;
				}else{
					LOG.E("CameraController", "openCameraAPI2() manager is null.");
				}
			} catch (CameraAccessException e){
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() CameraAccessException.", e);
				mCameraOpenCloseLock.release();
				throw new RuntimeException(e);
			}catch (IllegalStateException e) {
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() CameraAccessException.", e);
				mCameraOpenCloseLock.release();
			}catch(InterruptedException e) {
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() InterruptedException.", e);
			}
			LOG.V("CameraController", "openCameraAPI2() -");
		} else {
			LOG.E("CameraController", "openCameraAPI2() current is not API2. Ignore.");
		}

	}

	/**
	 * The handler is set under the state lock, so code reading it under that lock sees either null
	 * or a handler on a running looper; getLooper waits until the thread's looper exists.
	 */
	private void startBackgroundThread() {
		LOG.V("CameraController", "startBackgroundThread()");
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();

		synchronized (mcameraAPI2StateLock) {
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		}

		// The sub thread exists only for dual cam; stopBackgroundThread checks the same flag on
		// the same type.
		if (FeatureConfig.isEnableDualCam(mCameraType)) {
			LOG.V("CameraController", "startBackgroundThread 2nd()");
			mBackgroundThread_Sub = new HandlerThread("CameraBackground_Sub");
			mBackgroundThread_Sub.start();

			synchronized (mcameraAPI2StateLock_Sub) {
				mBackgroundHandler_Sub = new Handler(mBackgroundThread_Sub.getLooper());
			}
		}

	}

	/**
	 * Must follow startBackgroundThread: both threads are dereferenced without null checks.
	 */
	private void stopBackgroundThread() {
		LOG.V("CameraController", "stopBackgroundThread()+");
		// quitSafely lets messages already due run, then ends the looper.
		mBackgroundThread.quitSafely();
		mBackgroundThread = null;

		synchronized (mcameraAPI2StateLock) {
			mBackgroundHandler = null;
		}

		if (FeatureConfig.isEnableDualCam(mCameraType)) {
			LOG.V("CameraController", "stopBackgroundThread() 2nd +");

			mBackgroundThread_Sub.quitSafely();
			mBackgroundThread_Sub = null;

			synchronized (mcameraAPI2StateLock_Sub) {
				mBackgroundHandler_Sub = null;
			}

			LOG.V("CameraController", "stopBackgroundThread() 2nd -");
		}

		LOG.V("CameraController", "stopBackgroundThread()-");
	}

	/**
	 * Runs at most once per controller: the state becomes Closed under the list lock, so later
	 * calls return early.
	 */
	public final void closeAPI2() {
		synchronized (mActiveCameraControllers) {
			LOG.W("CameraController", "closeAPI2(" + mCameraType + ")");

			if (mState == ControllerState.Closed)
			{
				LOG.V("CameraController", "closeAPI2() - Controller is already closed");
				return;
			}

			mActiveCameraControllers.remove(this);

			mState = CameraController.ControllerState.Closed;

			// Stopped in the finally below whether the close succeeds or is interrupted.
			Handle timerHandle = startTimeoutTimer("Close camera", 10000);
			try {
				// Waits with no timeout for an open that still holds the lock.
				mCameraOpenCloseLock.acquire();
				synchronized (mcameraAPI2StateLock) {

					if (mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING) {
						// Call to same flow for stop taking burst.
						// Call before flags reset.
						stopTakeBurst(true);
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [start]");
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					LOG.W("CameraController", "closeAPI2() - Release camera [mCaptureSession_Sub]");
					// The sub session and device are released before the main ones; a failed abort
					// is logged so close still runs.
					if (mCaptureSession_Sub != null) {
						try {
							mCaptureSession_Sub.abortCaptures();
						}catch (Exception cae) {
							LOG.E("CameraController", "closeAPI2() - Abort captures(2nd) exception:" + cae);
						}
						mCaptureSession_Sub.close();
						mCaptureSession_Sub = null;
					}
					LOG.W("CameraController", "closeAPI2() - Release camera [CameraDevice_Sub]");
					if (mCameraDevice_Sub != null) {
						mCameraDevice_Sub.close();
						mCameraDevice_Sub = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [CaptureSession]");
					if (mCaptureSession != null) {
						try {
							mCaptureSession.abortCaptures();
						}catch (Exception cae) {
							LOG.E("CameraController", "closeAPI2() - Abort captures exception:" + cae);
						}
						mCaptureSession.close();
						mCaptureSession = null;
					}
					LOG.W("CameraController", "closeAPI2() - Release camera [VideoPreviewSession]");
					if (mVideoPreviewSession != null) {
						mVideoPreviewSession.close();
						mVideoPreviewSession = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [CameraDevice]");
					if (mCameraDevice != null) {
						mCameraDevice.close();
						mCameraDevice = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [ImageReader]");
					if (mJpegImageReader != null) {
						mJpegImageReader.close();
						mJpegImageReader = null;
					}
					if (mRawImageReader != null) {
						mRawImageReader.close();
						mRawImageReader = null;
					}
					// The YUV reader is closed only for the preview-callback session types; other
					// types leave it as is.
					if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession_PreviewCallback) ||
							mCaptureSessionType.equals(CaptureSessionType.CaptureSession_VideoPreviewCallback)) {
						if (mYUVImageReader != null) {
							mYUVImageReader.close();
							mYUVImageReader = null;
						}
					}
					if (mImageWriter != null) {
						mImageWriter.close();
						mImageWriter = null;
					}
					// The cache manager belongs to the application or activity, so it is disabled
					// and its unused images closed, not closed itself.
					if(mCacheImageManager != null){
						mCacheImageManager.closeUnusedImages();
						mCacheImageManager.setEnabled(false);
					}
					// Threads stop only after every session, device, reader and writer that used
					// them is closed.
					stopBackgroundThread();
					mLastTotalCaptureResult = null;
					LOG.W("CameraController", "closeAPI2() - Release camera [end]");
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
			} finally {
				// Runs even when the acquire was interrupted, so the ready flag is always cleared.
				mReadyToCaptureAPI2 = false;
				mCameraOpenCloseLock.release();

				stopTimeoutTimer(timerHandle);
			}

			// Listener and buffer cleanup happens after the open/close lock is released but still
			// under the list lock.
			mHtcWrapCamera = null;
			mSynchronizedExecutor.clearSafely();
			mAutoFocusCallback = null;
			mErrorCallback = null;
			mFaceDetectionListener = null;
			mPreviewCallback =  null;
			mCamera2PreviewCallback = null;
			mCallbackBuffers.clear();
			mAutoFocusMoveCallback = null;
			mPreviewSurface = null;
			mPreviewTexture = null;
			mModifiedParameters.clear();
			mRawData = null;

			// shutdown lets queued tasks finish and refuses new ones.
			if(m_SingleThreadExecutor != null) {
				m_SingleThreadExecutor.shutdown();
			}

			if(mImageProcessingManager != null){
				mImageProcessingManager.shutdown();
			}
		}
	}

	/**
	 * Does nothing unless the API is V2.
	 */
	public void createCameraPreviewSession() {
		if (mCameraAPI == CameraAPI.V2){
			createCameraPreviewSessionLocked();
		}
	}

    /**
     * Builds the readers and request builder for mCaptureSessionType, then starts asynchronous
     * session creation. It returns without doing anything in five cases: the preview surface is
     * missing, the surface view size differs from the preview size, no device is open, a session
     * already exists, or creation is already in progress. The session becomes usable only in
     * onConfigured, which sets STATE_OPENED and starts preview if mStartPreviewDirectly was set.
     * Locks are taken in this order: mActiveCameraControllers, then mcameraAPI2StateLock, then
     * mCameraAPI2PreviewCallbackLock.
     */
    private void createCameraPreviewSessionLocked() {
        LOG.V("CameraController", "createCameraPreviewSessionLocked() - Before entering sync");
        synchronized(mActiveCameraControllers){
            LOG.V("CameraController", "createCameraPreviewSessionLocked() - Enter sync");
            try {
                // Video types drop an existing still capture session first, because the
                // existing-session check below would otherwise make them return early. This runs
                // before the other early returns, so the session is closed even when no new one is
                // created.
                if (((mCaptureSessionType == CaptureSessionType.VideoPreviewSession) || (mCaptureSessionType == CaptureSessionType.CaptureSession_Video)) && mCaptureSession != null) {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }

                if (mPreviewSurface == null) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mPreviewSurface is null");
                    return;
                }

                // The session is built only once the surface view has been laid out at exactly the
                // preview size.
                if(!mSurfaceViewSize.equals(mPreviewSize)){
                    LOG.W("CameraController", String.format("createCameraPreviewSessionLocked() - mSurfaceViewSize(%d x %d) != mPictureSize(%d x %d)", mSurfaceViewSize.width, mSurfaceViewSize.height, mPictureSize.width, mPictureSize.height));
                    return;
                }

                if (null == mCameraDevice) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked() mCameraDevice is null");
                    if(mCameraActivity!=null)
                        MessageHandler.sendObtainMessage(mCameraActivity.getMainHandler(),10900,0, 0,null);
                    return;
                }
                if (mCaptureSession != null || mVideoPreviewSession != null) {
                    LOG.W("CameraController", String.format("createCameraPreviewSessionLocked() - session is not null. mCaptureSession: %s, mVideoPreviewSession: %s, Ignore", mCaptureSession, mVideoPreviewSession));
                    return;
                }
                // Creation is asynchronous, so this state blocks a second request until
                // onConfigured moves it to STATE_OPENED.
                if (mStateAPI2.equals(cameraAPI2State.STATE_CREATING_CAPTURE_SESSION)) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked() - state: "+mStateAPI2.name()+". Ignore");
                    return;
                }
                // Set before any builder or reader work, and stays set until a configured callback
                // runs.
                mStateAPI2 = cameraAPI2State.STATE_CREATING_CAPTURE_SESSION;

                LOG.V("CameraController", "createCameraPreviewSessionLocked() PreviewSize:" + mPreviewSize);
                
                final Surface surface = mPreviewSurface.getSurface();

                // Held while the builder is filled in, because the configured callbacks take the
                // same lock before touching session state.
                synchronized(mcameraAPI2StateLock){
                    mDefaultEnableDenoise = true;

                    // Denoise is off by default for reprocessable sessions when the app controls YUV denoise
                    if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) && FeatureConfig.isControlYuvDenoiseOnApp() && !FeatureConfig.isSuperResolutionSupported(mCameraType))
                        mDefaultEnableDenoise = false;

                    if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {

                        // The vendor template requires the 60 fps setting and an exact 1920x1080
                        // video size. Any other case gets TEMPLATE_RECORD.
                        if(isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue().booleanValue() && mVideoSize.width == 1920&&mVideoSize.height == 1080){
                        // vendor fast video template
                        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(1073741825);
                        }
                        else{
                        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        }
                    } else {
                    mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    }
                    
                    // When the app does not control denoise, edge and noise reduction keep the
                    // template's values.
                    if (FeatureConfig.isControlYuvDenoiseOnApp()) {
                        LOG.W("CameraController", "createCameraPreviewSessionLocked() dafault EnableDenoise:" + mDefaultEnableDenoise);
                        // FAST mode is used for preview when denoise is enabled
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, mDefaultEnableDenoise ?
                                CaptureRequest.EDGE_MODE_FAST : CaptureRequest.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, mDefaultEnableDenoise ?
                                CaptureRequest.NOISE_REDUCTION_MODE_FAST : CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }

                    // For CaptureSession_Video the builder is created again further down. This
                    // target and the settings made in this block do not carry over to that type.
                    mPreviewRequestBuilder.addTarget(surface);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null); // clear AF regions

                    // AF mode is left unset here
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, null); 
					
                    // Auto exposure may drop preview to 7 fps in low light and never exceeds 30
                    // fps.
                    final android.util.Range<Integer> fpsRange = android.util.Range.create(7, 30);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }

                LOG.V("CameraController", "createCameraPreviewSessionLocked() PreviewSize: "+mPreviewSize+", PictureSize:"+mPictureSize);
                // This releases only this controller's reference. The reader itself closes only if
                // no other holder retained it.
                if (mJpegImageReader != null) {
                    mJpegImageReader.close();
                    mJpegImageReader = null;
                }
                // VideoPreviewSession gets no JPEG reader. Only the other types add a JPEG output.
                if (mCaptureSessionType != CaptureSessionType.VideoPreviewSession) {
                    if (mJpegImageReader == null || mJpegImageReader.getAndRetain() == null) {
                        // The listener must close each image, since at most 10 JPEG images can be
                        // acquired at once.
                        mJpegImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.JPEG, 10)); 
                    }
                    // Image callbacks run on the background handler thread, as do the session
                    // callbacks below.
                    mJpegImageReader.get().setOnImageAvailableListener(mOnJpegImageAvailableListener, mBackgroundHandler);
                }

                if (mRawImageReader != null) {
                    mRawImageReader.close();
                    mRawImageReader = null;
                }
                switch (mCaptureSessionType) {
                    case CaptureSession: {
                        if (mRawImageReader == null || mRawImageReader.getAndRetain() == null) {
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() mMaxRawSize:", mMaxRawSize);
                            // mMaxRawSize must be set for CaptureSession. Only one RAW image can
                            // be acquired at a time.
                            mRawImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mMaxRawSize.getWidth(), mMaxRawSize.getHeight(), ImageFormat.RAW_SENSOR, 1));
                        }
                        mRawImageReader.get().setOnImageAvailableListener(mOnRawImageAvailableListener, mBackgroundHandler);
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createCaptureSession()");
                        // RAW and JPEG are session outputs but not preview targets. They receive
                        // frames only from capture requests that target them.
                        mCameraDevice.createCaptureSession(Arrays.asList(surface, mJpegImageReader.get().getSurface(), mRawImageReader.get().getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCaptureSession() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    // The session is stored only if the device is still open. If
                                    // the device closed during configuration, the session is
                                    // dropped and the state is left as it was.
                                    mCaptureSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    GetAPI2CustomCaptureRequestKeys();
                                    // A start request that arrived during configuration is carried
                                    // out here once and then cleared.
                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createCaptureSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() - CameraCaptureSession is closed completely");
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    case CaptureSession_PreviewCallback: {
                        if (mYUVImageReader != null) {
                            mYUVImageReader.close();
                            mYUVImageReader = null;
                        }
                        if (mYUVImageReader == null || mYUVImageReader.getAndRetain() == null) {
                            mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(
                                mPreviewSize.width, mPreviewSize.height,ImageFormat.YUV_420_888, 10));
                        }
                        mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);
                        // Added to the repeating preview request, so every preview frame also
                        // reaches the YUV listener.
                        mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createCaptureSession()");
                        mCameraDevice.createCaptureSession(Arrays.asList(surface, mJpegImageReader.get().getSurface(), mYUVImageReader.get().getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    mCaptureSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    // 2073600 is 1920*1080. Above that, one YUV 4:2:0 frame needs
                                    // width*height*3/2 bytes: full-size luma plus two quarter-size
                                    // chroma planes. For example, 2560x1440 gives 3686400*3/2 =
                                    // 5529600 bytes.
                                    if(mPreviewSize.width*mPreviewSize.height>2073600){//if preview size larger than 1080p
                                        synchronized (mCameraAPI2PreviewCallbackLock){
                                            m_YuvPreviewCallbackData = new byte[(mPreviewSize.width*mPreviewSize.height*3/2)];
                                        }
                                    }
                                    
                                    GetAPI2CustomCaptureRequestKeys();

                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createCaptureSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                // The buffer lives only as long as this session and is cleared
                                // under the same lock used to allocate it.
                                synchronized (mCameraAPI2PreviewCallbackLock){
                                    m_YuvPreviewCallbackData = null;
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() - CaptureSession_PreviewCallback is closed completely");
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    case CaptureSession_Video:
                    case CaptureSession_VideoPreviewCallback:
                    case VideoPreviewSession: {
                        List<Surface> outputSurface = new ArrayList<>();
                        outputSurface.add(surface);
                        // A fresh builder replaces the preview one here. The preview surface
                        // becomes a target again only together with the recorder surface.
                        if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {

                            if(isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue().booleanValue() && mVideoSize.width == 1920 && mVideoSize.height == 1080)
                            {	
                               mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(1073741825);
                               LOG.V("CameraController", "createCameraPreviewSessionLocked() CAMERA3_VENDOR_TEMPLATE_FASTVIDEO mode");
                            }
                            else{
                               mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                               LOG.V("CameraController", "createCameraPreviewSessionLocked() TEMPLATE_RECORD mode"); 
                            }
                              
                            // Without a recorder surface the session still has preview and JPEG
                            // outputs, but the request built here has no targets.
                            if (mMediaRecorderSurface != null) {
                                outputSurface.add(mMediaRecorderSurface);
                            } else {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() add outputSurface, mMediaRecorderSurface is null");
                            }
                            // JPEG is an output only, for still captures during recording, and is
                            // never a target of this repeating request.
                            outputSurface.add(mJpegImageReader.get().getSurface());
                            if (mMediaRecorderSurface != null) {
                                mPreviewRequestBuilder.addTarget(surface);
                                mPreviewRequestBuilder.addTarget(mMediaRecorderSurface);
                            } else {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() addTarget, mMediaRecorderSurface is null");
                            }

                        } else if (mCaptureSessionType == CaptureSessionType.CaptureSession_VideoPreviewCallback) {
                            if (mYUVImageReader != null) {
                                mYUVImageReader.close();
                                mYUVImageReader = null;
                            }
                            if (mYUVImageReader == null || mYUVImageReader.getAndRetain() == null) {
                                mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(
                                    mPreviewSize.width, mPreviewSize.height,ImageFormat.YUV_420_888, 10));
                            }
                            mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);
                            // The builder from TEMPLATE_PREVIEW is kept in this case, so it
                            // targets both the preview surface and the YUV reader.
                            mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            outputSurface.add(mYUVImageReader.get().getSurface());
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() set mYUVImageReader");
                        }
                        mCameraDevice.createCaptureSession(outputSurface, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    // Video-type sessions go into mVideoPreviewSession rather than
                                    // mCaptureSession. The existing-session check looks at both
                                    // fields.
                                    mVideoPreviewSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    GetAPI2CustomCaptureRequestKeys();

                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createVideoPreviewSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                synchronized (mcameraAPI2StateLock) {
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() - VideoPreviewSession is closed completely");
                                    mTimeoutController.getCameraThread().releasePersistentSurfaceMessage();
                                }
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    // Every remaining type, ReprocessableCaptureSession included, builds a
                    // reprocessable session with a YUV input.
                    default: {
                        //// for reprocess ////
                        StreamConfigurationMap map =mStreamConfigurationMap;
                        Size[] InputSize_YUV420_888 = map.getInputSizes(ImageFormat.YUV_420_888);
                        // Computed once and kept for later sessions. The input size with the
                        // largest area wins, and on equal areas the first one listed stays. For
                        // example, 4032x3024 (12192768) beats 1920x1080 (2073600). If no sizes are
                        // listed it stays 0x0.
                        if(mReprocessableInputSize == null)
                        {
                            // pick the largest supported YUV reprocessing input size
                            mReprocessableInputSize = new Size(0,0);
                            for (int i = 0; i<InputSize_YUV420_888.length; i++) {
                                if(InputSize_YUV420_888[i].getHeight() * InputSize_YUV420_888[i].getWidth() > mReprocessableInputSize.getHeight() * mReprocessableInputSize.getWidth()){
                                    mReprocessableInputSize = new Size(InputSize_YUV420_888[i].getWidth(),InputSize_YUV420_888[i].getHeight());
                                }
                                LOG.V("TAG", "Support Reprocessing (420_888) InputSize:" + InputSize_YUV420_888[i]);
                            }
                        }
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() mReprocessableInputSize:" + mReprocessableInputSize);
                        // The YUV reader is shared with a cache image manager. The application
                        // holds that manager when the foreground service is enabled, and the
                        // activity holds it otherwise. If no manager exists, mYUVImageReader keeps
                        // whatever it held before.
                        if (FeatureConfig.isEnableForegroundService()) {
                            if (mCameraType.isFrontCamera()) {
                                if (CameraApplication.current().mCacheImageManager_Front != null) {
                                    // Makes up to 5 tries, 1 second apart, waiting for the
                                    // manager's reader to be absent or at picture size, and closes
                                    // unused images on each try. The calling thread can block for
                                    // about 5 seconds while holding the creation lock, and
                                    // interrupts are swallowed. After the last try it proceeds
                                    // even if the reader is not ready.
                                    int nRetry=5;
                                    for (int i = 0; i < nRetry; i++) {
                                        if(CameraApplication.current().mCacheImageManager_Front.mYUVImageReader == null || CameraApplication.current().mCacheImageManager_Front.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front ready.");
                                            break;
                                        }

                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front is not ready. Retry:" + i);
                                        CameraApplication.current().mCacheImageManager_Front.closeUnusedImages();
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    // A manager that was closed while waiting is reinitialized and
                                    // re-enabled before its reader is used.
                                    if (CameraApplication.current().mCacheImageManager_Front.isClosed()) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager_Front");
                                        CameraApplication.current().initCam2CacheImageManager_Front();
                                        CameraApplication.current().mCacheImageManager_Front.setEnabled(true);
                                    }

                                    // An existing reader gains one reference here, which this
                                    // controller has to release with close(). Only a missing or
                                    // already closed reader is replaced by a new one at picture
                                    // size.
                                    if (CameraApplication.current().mCacheImageManager_Front.mYUVImageReader == null || CameraApplication.current().mCacheImageManager_Front.mYUVImageReader.getAndRetain() == null) {
                                        CameraApplication.current().mCacheImageManager_Front.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT));
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader");
                                    }
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager_Front.mYUVImageReader");
                                    // The controller and the manager now share one wrapper, so a
                                    // close from either side counts against the same reference
                                    // count.
                                    mYUVImageReader = CameraApplication.current().mCacheImageManager_Front.mYUVImageReader;
                                }
                            } else {
                                if (CameraApplication.current().mCacheImageManager != null) {
                                    int nRetry=5;
                                    for (int i = 0; i < nRetry; i++) {
                                        if(CameraApplication.current().mCacheImageManager.mYUVImageReader == null || CameraApplication.current().mCacheImageManager.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader ready.");
                                            break;
                                        }
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader is not ready. Retry:" + i);
                                        CameraApplication.current().mCacheImageManager.closeUnusedImages();
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    if (CameraApplication.current().mCacheImageManager.isClosed()) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager");
                                        CameraApplication.current().initCam2CacheImageManager();
                                        CameraApplication.current().mCacheImageManager.setEnabled(true);
                                    }

                                    if (CameraApplication.current().mCacheImageManager.mYUVImageReader == null || CameraApplication.current().mCacheImageManager.mYUVImageReader.getAndRetain() == null) {
                                        CameraApplication.current().mCacheImageManager.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN));
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader, YUV_BUFFER_FRAMES_MAIN: "+Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN);
                                    }
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager.mYUVImageReader");
                                    mYUVImageReader = CameraApplication.current().mCacheImageManager.mYUVImageReader;
                                }
                            }
                        } else {
                        if (mCameraType.isFrontCamera()) {
                            if (mCameraActivity != null && mCameraActivity.mCacheImageManager_Front != null) {
                                int nRetry=5;
                                for (int i = 0; i < nRetry; i++) {
                                    if(mCameraActivity.mCacheImageManager_Front.mYUVImageReader == null || mCameraActivity.mCacheImageManager_Front.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front ready.");
                                        break;
                                    }

                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front is not ready. Retry:" + i);
                                    mCameraActivity.mCacheImageManager_Front.closeUnusedImages();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                if (mCameraActivity.mCacheImageManager_Front.isClosed()) {
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager_Front");
                                    // Initialized with one frame fewer than the reader's buffer
                                    // count.
                                    mCameraActivity.mCacheImageManager_Front.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT-1);
                                    mCameraActivity.mCacheImageManager_Front.setEnabled(true);
                                }

                                if (mCameraActivity.mCacheImageManager_Front.mYUVImageReader == null || mCameraActivity.mCacheImageManager_Front.mYUVImageReader.getAndRetain() == null) {
                                    mCameraActivity.mCacheImageManager_Front.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT));
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader");
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager_Front.mYUVImageReader");
                                mYUVImageReader = mCameraActivity.mCacheImageManager_Front.mYUVImageReader;
                            }
                        } else {
                            if (mCameraActivity != null && mCameraActivity.mCacheImageManager != null) {
                                int nRetry=5;
                                for (int i = 0; i < nRetry; i++) {
                                    if(mCameraActivity.mCacheImageManager.mYUVImageReader == null || mCameraActivity.mCacheImageManager.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader ready.");
                                        break;
                                    }
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader is not ready. Retry:" + i);
                                    mCameraActivity.mCacheImageManager.closeUnusedImages();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                if (mCameraActivity.mCacheImageManager.isClosed()) {
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager");
                                    mCameraActivity.mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN-1);
                                    mCameraActivity.mCacheImageManager.setEnabled(true);
                                }

                                if (mCameraActivity.mCacheImageManager.mYUVImageReader == null || mCameraActivity.mCacheImageManager.mYUVImageReader.getAndRetain() == null) {
                                    mCameraActivity.mCacheImageManager.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN));
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader, YUV_BUFFER_FRAMES_MAIN: "+Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN);
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager.mYUVImageReader");
                                mYUVImageReader = mCameraActivity.mCacheImageManager.mYUVImageReader;
                            }
                        }
                        }
                        // mYUVImageReader must be set by this point, whichever cache manager path
                        // was taken.
                        mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);

                        // With this debug override the YUV surface stays a session output but is
                        // left out of the repeating request. YUV frames then arrive only for
                        // capture requests that target it.
                        if (DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.isForceSetting_DisablePicYuvStream()) 
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() - not start Pic YUV directly");
                        else
                            mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());

                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createReprocessableCaptureSession()");

                        final List<Surface> outputSurface = new ArrayList<>();
                        outputSurface.add(surface);
                        outputSurface.add(mYUVImageReader.get().getSurface());
                        outputSurface.add(mJpegImageReader.get().getSurface());

                        // The input configuration uses picture size and YUV_420_888 to match the
                        // YUV reader. Images queued through the ImageWriter must have that size
                        // and format.
                        mCameraDevice.createReprocessableCaptureSession(
                                new InputConfiguration(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888),
                                outputSurface,
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onReady(CameraCaptureSession session) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() onReady");
                                        super.onReady(session);
                                    }

                                    @Override
                                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                        synchronized (mcameraAPI2StateLock) {
                                            if (mCameraDevice == null) {
                                                return;
                                            }
                                            mCaptureSession = cameraCaptureSession;
                                            mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                            GetAPI2CustomCaptureRequestKeys();
                                            if (mStartPreviewDirectly) {
                                                mStartPreviewDirectly = false;
                                                startDriverPreviewAPI2(CameraController.this);
                                            }
                                            if (mCaptureSession.isReprocessable()) {
                                                LOG.W("CameraController", "createCameraPreviewSessionLocked() Reprocessable");

                                                // The input surface exists only after configuration,
                                                // so the writer is built here, and any writer from
                                                // an earlier session is released first. At most 2
                                                // input images can be dequeued at once.
                                                if (mImageWriter != null) {
                                                    mImageWriter.close();
                                                    mImageWriter = null;
                                                }
                                                if (mImageWriter == null || mImageWriter.getAndRetain() == null) {
                                                    mImageWriter = new RefCountedAutoCloseable<>(ImageWriter.newInstance(
                                                            mCaptureSession.getInputSurface(), 2));
                                                    // A null handler delivers the release callback on
                                                    // the looper of the thread running this callback.
                                                    mImageWriter.get().setOnImageReleasedListener(new ImageWriter.OnImageReleasedListener() {
                                                        @Override
                                                        public void onImageReleased(ImageWriter writer) {
                                                            LOG.W("CameraController","createCameraPreviewSessionLocked() onImageReleased");
                                                        }
                                                    }, null);
                                                }
                                                // The secondary session starts only after the main
                                                // session has proved reprocessable.
                                                if (FeatureConfig.isEnableDualCam(mCameraType)) {
                                                   createCameraPreviewSessionLocked_Sub();
                                                }
                                            } else {
                                                LOG.W("CameraController", "createCameraPreviewSessionLocked() is not Reprocessable");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                        LOG.E("CameraController", "createCameraPreviewSessionLocked() - createReprocessableCaptureSession() onConfigureFailed");
                                    }

                                    @Override
                                    public void onClosed(CameraCaptureSession session) {
                                        super.onClosed(session);
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - ReprocessableCaptureSession is closed completely");
                                    }
                                }, mBackgroundHandler);
                        break;
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                // A closed or disconnected device shows up as one of these exceptions. Any other
                // exception propagates to the caller.
                LOG.E("CameraController", "createCameraPreviewSessionLocked() exception:", e);
            }
        }
    }

    /**
     * Starts the repeating preview on whichever static session exists. The still-capture session
     * takes priority over the video session. If neither exists, the call only records that preview
     * was requested and returns.
     */
    private void startDriverPreviewAPI2(CameraController self) {
        LOG.V("CameraController", "startDriverPreviewAPI2() ");
        // Synchronized mechanism for driver fire and stopping
        synchronized (mcameraAPI2StateLock) {
            LOG.W("CameraController", "startDriverPreview(" + self.mCameraType + ") - Camera.startPreview [Start]");

            if (mCaptureSession != null) {
                try {
                    if (FeatureConfig.isEnabledSwitchYuvPP() && mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) && mCameraType.isMainCamera()) {
                        LOG.V("CameraController", "startDriverPreviewAPI2() set Switch YUV mode");

                        if (mCaptureSession != null && mPreviewRequestBuilder != null && mCaptureRequest_SwithcYuvPP != null) {
                            if (mPreviewRequestBuilder.get(mCaptureRequest_SwithcYuvPP) == null) {
                                setAPI2SwitchYuvPP(true, false);
                            }
                        }

                    }
                    LOG.V("CameraController", "startDriverPreviewAPI2() set zoom");
                    if (mFocusMode != null) {
                        setFocusMode(mFocusMode, false);
                    }

                    if (mZoom != null) {
                        setZoom(mZoom, false);
                    }
                    // Face detection mode is re-applied only when detection was already running,
                    // because a rebuilt request would otherwise lose it.
                    if (mPreviewRequestBuilder != null) {
                        if (mIsFaceDetectionStarted) {
                            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                        }


                        preparePrePreviewProps();
                    } else {
                        LOG.V("CameraController", "startDriverPreviewAPI2() mPreviewRequestBuilder is null");
                    }
                    // The builder must be non-null here; only the log above checks for null.
                    LOG.V("CameraController", "startDriverPreviewAPI2() set EV:", m_nFinalEVBeforeCapture);
                    {
                        int nEV = m_nFinalEVBeforeCapture;
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, nEV);
                    }
                    // The scene is applied before the request is built, so the first repeating
                    // frame already uses it. The pending scene is consumed once.
                    if (FeatureConfig.isSuperResolutionSupported(mCameraType) == false) {
                        if (m_SetSceneFirstWhenStartingPreview == true && m_PreviousScene != null) {
                            {
                                m_SetSceneFirstWhenStartingPreview = false;
                                Scene scene = Scene.getSceneFromString(m_PreviousScene);
                                m_PreviousScene = null;
                                LOG.W("CameraController", "startDriverPreviewAPI2() - set scene first during starting preview: " + scene.name());
                                setCamera2Parameter("scene", scene, true);
                            }
                        }
                    }

                    LOG.V("CameraController", "startDriverPreviewAPI2() start preview request");
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                }
            } else if (mVideoPreviewSession != null) {
                try {
                    if (mPreviewRequestBuilder != null) {

                        preparePrePreviewProps();
                    } else {
                        LOG.V("CameraController", "startDriverPreviewAPI2() mPreviewRequestBuilder is null");
                    }

                    if (mFocusMode != null) {
                        setFocusMode(mFocusMode, false);
                    }


                    if (mZoom != null) {
                        setZoom(mZoom, false);
                    }
                    // Session types not listed below keep the (0, 0) range. Examples: 1080p with
                    // the 60 fps setting gives 7 to 60, other video gives 7 to 30, and slow-motion
                    // preview gives 30 to 30 or 30 to 120.
                    android.util.Range<Integer> fpsRange = android.util.Range.create(0, 0);
                    if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {
                        if (isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()
                                && mVideoSize.width == 1920 && mVideoSize.height == 1080) {
                            fpsRange = android.util.Range.create(7, 60);
                        } else {
                            fpsRange = android.util.Range.create(7, 30);
                        }

                    } else if (mCaptureSessionType == CaptureSessionType.VideoPreviewSession) {
                        if (FeatureConfig.isSlowmotionPreview30FPS())
                            fpsRange = android.util.Range.create(30, 30);
                        else
                            fpsRange = android.util.Range.create(30, 120);

                    } else if (mCaptureSessionType == CaptureSessionType.CaptureSession_VideoPreviewCallback) {
                        fpsRange = android.util.Range.create(7, 30);


                    }
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                    // Flash and AE lock are set after the first repeating request. The second
                    // setRepeatingRequest below replaces that request so they take effect.
                    if (mFlashMode.equals("torch")) {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    } else {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    }
                    if (mIsAutoExposureLocked != null && mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
                    }
                    LOG.V("CameraController", "startDriverPreviewAPI2() set fps range:" + String.valueOf(fpsRange.getLower()) + "," + String.valueOf(fpsRange.getUpper()));
                    LOG.V("CameraController", "startDriverPreviewAPI2() mVideoPreviewSession start preview request");
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    // Cleared in the video branch, so the face-detection start below never runs
                    // for video sessions.
                    mNeedStartFaceDetectionAfterPreviewStarted = false;
                    mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                }
            } else {
                LOG.V("CameraController", "startDriverPreviewAPI2() mCaptureSession is not ready");
                // In service mode the session is created immediately; otherwise preview starts
                // later, when mStartPreviewDirectly is checked.
                if (mCameraActivity != null && mCameraActivity.isServiceMode()) {
                    createCameraPreviewSessionLocked();
                }
                mStartPreviewDirectly = true;
                return;
            }

            LOG.W("CameraController", "startDriverPreviewAPI2(" + self.mCameraType + ") - Camera.startPreview [End]");

            self.mIsDriverPreviewStarted = true;
            // mIsSetFlashRunPosted keeps the flash runnable from being posted twice while an
            // earlier post is still pending.
            if (self.mIsFirstSetFlashRunPosted == false) { // To check it's posted or not
                LOG.V("CameraController", "startDriverPreviewAPI2() - poast SetFlashRunnable [Start]");
                if (self.mHandler == null) {
                    // new Handler() binds to the calling thread's Looper and throws if that thread
                    // has none.
                    self.mHandler = new Handler();
                }
                if (self.mHandler != null) {
                    if (self.mIsSetFlashRunPosted == false) { // To make sure the runnable is executed or not
                        self.mIsSetFlashRunPosted = true;
                        self.mHandler.postDelayed(self.mSetFlashRunnable, 500);
                        LOG.V("CameraController", "startDriverPreviewAPI2() - postDelayed mSetFlashRunnable");
                    }
                }
                LOG.V("CameraController", "startDriverPreviewAPI2() - poast SetFlashRunnable [End]");
            }
            // A face-detection request made before preview was running is honoured once the
            // repeating request is in place.
            if (mNeedStartFaceDetectionAfterPreviewStarted) {
                mNeedStartFaceDetectionAfterPreviewStarted = false;
                LOG.V("CameraController", "startDriverPreviewAPI2() - startfacedetect");
                startFaceDetectionAPI2();
                mIsFaceDetectionStarted = true;
            }
        }
    }

    private void createCameraPreviewSessionLocked_Sub() {
        LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - Before entering sync");
        synchronized (mActiveCameraControllers) {
            LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - Enter sync");

            try {
                if (mCameraDevice_Sub == null) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() mCameraDevice_Sub is null");
                    return;
                }
                // Prevents a second session creation from starting while one is pending. The state
                // leaves STATE_CREATING_CAPTURE_SESSION only in onConfigured.
                if (mStateAPI2_Sub.equals(cameraAPI2State.STATE_CREATING_CAPTURE_SESSION)) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() - state: " + mStateAPI2_Sub.name() + ". Ignore");
                    return;
                }
                mStateAPI2_Sub = cameraAPI2State.STATE_CREATING_CAPTURE_SESSION;

                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() PreviewSize:" + mPreviewSize);

                // Nested inside the mActiveCameraControllers lock. Any other code taking both
                // locks should use the same order.
                synchronized (mcameraAPI2StateLock_Sub) {
                    // We set up a CaptureRequest.Builder with the output Surface.
                    mPreviewRequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    if (FeatureConfig.isControlYuvDenoiseOnApp()) {
                        LOG.W("CameraController", "createCameraPreviewSessionLocked() dafault EnableDenoise:" + mDefaultEnableDenoise);
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, mDefaultEnableDenoise ? CameraMetadata.EDGE_MODE_FAST : CameraMetadata.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, mDefaultEnableDenoise ? CameraMetadata.NOISE_REDUCTION_MODE_FAST : CameraMetadata.NOISE_REDUCTION_MODE_OFF);
                    }

                    // Clearing the AF regions and mode leaves autofocus to the template defaults
                    // for the sub camera. The frame rate is bounded to 7 to 30 fps.
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_MODE, null);
                    android.util.Range<Integer> fpsRange = android.util.Range.create(7, 30);
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }


                // Buffer count for the preview-size YUV reader, which limits how many images can
                // be held at once.
                final int YUV_BUFFER_FRAMES_MAIN = 5;

                if (mYUVImageReader_Sub_Preview != null) {
                    mYUVImageReader_Sub_Preview.close();
                    mYUVImageReader_Sub_Preview = null;
                }


                // A live wrapper gains a reference through getAndRetain here. Because the reader
                // was closed and nulled just above, a new reader is always created.
                if (mYUVImageReader_Sub_Preview == null || mYUVImageReader_Sub_Preview.getAndRetain() == null) {
                    mYUVImageReader_Sub_Preview = new RefCountedAutoCloseable<>(
                            ImageReader.newInstance(mPreviewSize.width, mPreviewSize.height, ImageFormat.YUV_420_888, YUV_BUFFER_FRAMES_MAIN));
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() new mYUVImageReader_Sub_Preview, YUV_BUFFER_FRAMES_MAIN: " + YUV_BUFFER_FRAMES_MAIN);
                }
                mYUVImageReader_Sub_Preview.get().setOnImageAvailableListener(mOnYUVImageAvailableListener_Sub_Preview, mBackgroundHandler_Sub);
                mPreviewRequestBuilder_Sub.addTarget(mYUVImageReader_Sub_Preview.get().getSurface());

                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() PictureSize:" + mPictureSize);

                if (FeatureConfig.isEnableForegroundService()) {
                    Cam2CacheImageManager tempCacheImageManager_Sub = null;
                    if(mCameraType.isMainCamera()){
                        tempCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Sub;
                    }else {
                        tempCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Front_Sub;
                    }
                    if (tempCacheImageManager_Sub != null) {
                        int nRetry = 5;
                        // Waits until the cached reader is missing or matches the picture size.
                        // Each mismatch frees unused images and sleeps 1 s, for at most 5 tries.
                        // This blocks for up to about 5 seconds while the mActiveCameraControllers
                        // lock is held. Interrupts are ignored and the loop continues.
                        for (int i = 0; i < nRetry; i++) {
                            if (tempCacheImageManager_Sub.mYUVImageReader == null || tempCacheImageManager_Sub.checkImageResolution(mPictureSize.width, mPictureSize.height)) {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() mYUVImageReader ready.");
                                break;
                            } else {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() mYUVImageReader is not ready. Retry:" + i);
                                tempCacheImageManager_Sub.closeUnusedImages();
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }


                        }


                        // The cache manager may have been closed while the loop waited, so it is
                        // re-initialised and re-enabled before its reader is used.
                        boolean needInitCacheImageManager = tempCacheImageManager_Sub.isClosed();

                        if (needInitCacheImageManager) {
                            LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() init mCacheImageManager");
                            if (mCameraType.isMainCamera()) {
                                CameraApplication.current().initCam2CacheImageManager_Sub();
                            } else {
                                CameraApplication.current().initCam2CacheImageManager_Front_Sub();
                            }
                            tempCacheImageManager_Sub.setEnabled(true);
                        }
                        // Front cameras use a different buffer count from the main camera.
                        int YUV_BufferSize = Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN;
                        if (mCameraType.isFrontCamera())
                            YUV_BufferSize = Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT;
                        // A live cached reader is retained and shared rather than replaced. After
                        // this, mYUVImageReader_Sub and the cache manager refer to the same
                        // wrapper, so each holder's close counts against the one reference count.
                        if (tempCacheImageManager_Sub.mYUVImageReader == null || tempCacheImageManager_Sub.mYUVImageReader.getAndRetain() == null) {
                            tempCacheImageManager_Sub.mYUVImageReader = new RefCountedAutoCloseable<>(
                                    ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888,
                                            YUV_BufferSize));
                            LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() new mYUVImageReader, size: " + YUV_BufferSize);
                        }

                        LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() set mCacheImageManager.mYUVImageReader");
                        mYUVImageReader_Sub = tempCacheImageManager_Sub.mYUVImageReader;
                    }

                }

                // mYUVImageReader_Sub must be non-null by this point. It is only assigned above
                // when the foreground service is enabled.
                mYUVImageReader_Sub.get().setOnImageAvailableListener(mOnYUVImageAvailableListener_Sub, mBackgroundHandler_Sub);


                if (DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.isForceSetting_DisablePicYuvStream()) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - not start Pic YUV directly");
                } else {
                    mPreviewRequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                }
                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - createReprocessableCaptureSession()");
                // A session's outputs are fixed when it is created, so every surface used as a
                // request target must be in this list. The picture surface stays listed even when
                // the debug setting keeps it out of the repeating request.
                List<Surface> outputSurface = new ArrayList<Surface>();
                outputSurface.add(mYUVImageReader_Sub_Preview.get().getSurface());
                outputSurface.add(mYUVImageReader_Sub.get().getSurface());

                mCameraDevice_Sub.createCaptureSession(outputSurface,
                        new CameraCaptureSession.StateCallback() {

                            @Override
                            public void onReady(CameraCaptureSession session) {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() onReady");
                                super.onReady(session);
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                // Runs on the mBackgroundHandler_Sub thread and takes only the sub
                                // lock. It returns without storing the session if the sub device
                                // was cleared while configuration was in progress.
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() onConfigured");
                                synchronized (mcameraAPI2StateLock_Sub) {
                                    if (null == mCameraDevice_Sub) {
                                        return;
                                    }

                                    // When the session is ready, we start displaying the preview.
                                    mCaptureSession_Sub = cameraCaptureSession;
                                    mStateAPI2_Sub = cameraAPI2State.STATE_OPENED;
                                    try {
                                        if (mCaptureSession_Sub != null && mPreviewRequestBuilder_Sub != null) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() start repeating");
                                            mCaptureSession_Sub.setRepeatingRequest(mPreviewRequestBuilder_Sub.build(), mPreviewCaptureCallback_Sub, mBackgroundHandler_Sub);
                                        }
                                    } catch (CameraAccessException | IllegalStateException e) {
                                        LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() start repeating ex:" + e);
                                    }
                                }

                            }


                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() - createReprocessableCaptureSession() onConfigureFailed");

                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - ReprocessableCaptureSession is closed completely");
                            }
                        }, mBackgroundHandler_Sub
                );

            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() exception:", e);
            }
        }
    }

    private void preparePrePreviewProps()
 {
  // Lock order is the list lock first, then the API2 state lock. stopDriverPreviewAPI2 takes the
  // two one after the other and never nests them, so the two paths cannot deadlock.
  synchronized(mListPrePreviewPropsLock) {
   if(mListPrePreviewProps!=null) {
    synchronized (mcameraAPI2StateLock) {
     LOG.V("CameraController","preparePrePreviewProps() apply pre-preview properties.: count:",mListPrePreviewProps.size());
     for(PropPair item:mListPrePreviewProps) {
      // A null key means the key was not resolved when the item was queued. nCustomKeyID picks the
      // key here: 1 white balance, 2 ISO, 3 exposure time, 4 scene.
      if(item.key == null) {
       // Keys that were not available yet when the property was queued are resolved here
       if(item.nCustomKeyID==1) {
        if(mCaptureRequestKey_WhiteBalance==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_WhiteBalance not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_WhiteBalance;
        }
       } else if(item.nCustomKeyID==2) {
        if(mCaptureRequestKey_ISO==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_ISO not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_ISO;
        }
       } else if(item.nCustomKeyID==3) {
        if(mCaptureRequestKey_ExposureTime ==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_ExposureTime not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_ExposureTime;
        }
       } else if(item.nCustomKeyID==4) {
        // If both scene keys exist, the HTC scene key wins because it is assigned last.
        if(mCaptureRequest_AutoHDR_Scene!=null) {
         item.key = mCaptureRequest_AutoHDR_Scene;
        }
        if(mCaptureRequest_HTC_Scene!=null) {
         item.key = mCaptureRequest_HTC_Scene;
        }
        if(item.key == null) {
         LOG.W("CameraController", "setCamera2Scene() from preparePrePreviewProps() mCaptureRequest_HTC_Scene or mCaptureRequest_AutoHDR_Scene not ready");
         continue;
        }else{
         // A scene item's value must be an int[] whose first element is the scene value.
         String scene = Scene.getSceneNameFromValue(((int[]) item.value)[0]);
         LOG.W("CameraController", "setCamera2Scene() - " + scene + ", called from preparePrePreviewProps()");
        }
       }
       mPreviewRequestBuilder.set(item.key, item.value);
      } else {
       mPreviewRequestBuilder.set(item.key, item.value);
      }
     }
     LOG.V("CameraController","preparePrePreviewProps() apply pre-preview properties. clear");
     // Items skipped by continue are cleared along with the applied ones. They are dropped, not
     // retried.
     mListPrePreviewProps.clear();
    }
   }
  }
 }
 public static void stopAPI2PreviewRepeating()
 {
     LOG.V("CameraController","stopAPI2PreviewRepeating()");
    synchronized (mcameraAPI2StateLock) {
        // Only one session is stopped, and the photo session takes precedence. Sessions stay open
        // so repeating can be restarted.
        if (mCaptureSession != null) {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() stop photo repeating");
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException ce) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ce);
            }catch (IllegalStateException ise) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ise);
            }
        } else if (mVideoPreviewSession != null) {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() stop video repeating");
            try {
                mVideoPreviewSession.stopRepeating();
            } catch (CameraAccessException ce) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ce);
            }catch (IllegalStateException ise) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ise);
            }
        } else {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() mCaptureSession is null");
        }
    }
 }
 private static void stopDriverPreviewAPI2()
 {
     LOG.V("CameraController","stopDriverPreviewAPI2()");
  synchronized (mcameraAPI2StateLock){
   if (mCaptureSession != null) {
    try {
     mCaptureSession.stopRepeating();
     mCaptureSession.close();
     // The field is nulled only after stopRepeating and close both succeed. On either exception
     // the method returns early, so the field stays set and the queued pre-preview props are not
     // cleared.
     mCaptureSession = null;
     mReadyToCaptureAPI2 = false;
    } catch ( CameraAccessException ce) {
     LOG.E("CameraController","stopDriverPreviewAPI2() exception:",ce);
     mReadyToCaptureAPI2 = false;
     return;
    }catch (IllegalStateException ise) {
     LOG.E("CameraController","stopDriverPreviewAPI2() already closed:",ise);
     mReadyToCaptureAPI2 = false;
     return;
    }
   } else if (mVideoPreviewSession != null) {
    try {
     mVideoPreviewSession.stopRepeating();
     mVideoPreviewSession.close();
     mVideoPreviewSession = null;
     mReadyToCaptureAPI2 = false;
    } catch (CameraAccessException ce) {
     LOG.E("CameraController","stopDriverPreviewAPI2() exception:",ce);
     mReadyToCaptureAPI2 = false;
     return;
    }catch (IllegalStateException ise) {
     LOG.E("CameraController","stopDriverPreviewAPI2() already closed:",ise);
     mReadyToCaptureAPI2 = false;
     return;
    }
   }
  }
  if (mListPrePreviewProps != null) {
   synchronized (mListPrePreviewPropsLock) {
    mListPrePreviewProps.clear();
   }
  }

 }
 public  final void setPreviewTextureView(TextureView textureView) throws IOException
 {
  LOG.V("CameraController", "setPreviewTextureView()");
  throwIfClosed();
  mPreviewTextureView = textureView;
  // Under API2 the preview session is rebuilt at once for the new view. Under V1 the view is only
  // stored.
  if (mCameraAPI == CameraAPI.V2 ) {
   createCameraPreviewSessionLocked();
  }
 }
 private void FocusCompplete(boolean bSuccess){

  if(mCameraAPI == CameraAPI.V2 ) {
   synchronized (mcameraAPI2StateLock) {
    try {
      if (mPreviewRequestBuilder != null &&  mCaptureSession != null) {
       // The precapture trigger is reset to IDLE before the request is re-submitted as repeating.
       // Otherwise every repeated frame would carry the trigger again.
       mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
       mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
        mPreviewCaptureCallback, mBackgroundHandler);
      } else if (mPreviewRequestBuilder != null && mVideoPreviewSession != null) {
       mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
       if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
        // Constrained high-speed sessions take a burst list built by createHighSpeedRequestList
        // rather than a single repeating request.
        mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
        mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
        LOG.W("CameraController", "FocusCompplete() - API2. CameraConstrainedHighSpeedCaptureSession process");
       } else {
        mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
         mPreviewCaptureCallback, mBackgroundHandler);
       }
      }else{
       LOG.W("CameraController", "FocusCompplete() mPreviewRequestBuilder or mCaptureSession is null)");
      }
     }catch (CameraAccessException ce) {
      LOG.E("CameraController","FocusCompplete() exception", ce);
     }catch (IllegalStateException ise) {
      LOG.E("CameraController", "FocusCompplete() exception", ise);
     }
    }
  }
  // The callback runs after the state lock is released and under both API versions. It is copied
  // to a local so it cannot change between the null check and the call.
  if(mAutoFocusCallback != null){
    AutoFocusCallback cb = mAutoFocusCallback;
        cb.onAutoFocus(bSuccess, this);
  }
 }
 public int getPreviewFpsWithExposureTime() {
  int nFps = 0;
  // Without this guard, 1000 / 0.0 gives Infinity and the int cast yields Integer.MAX_VALUE.
  // Example: 33,333,333 ns becomes 33.33 ms, and 1000 / 33.33 + 0.5 truncates to 30 fps.
  if (mPreviewExposureTime == 0 ) {
    LOG.W("CameraController", "getPreviewFpsWithExposureTime() exposure time: 0" );
      return nFps;
  }
  // Exposure time is in nanoseconds; convert to milliseconds and round to the nearest fps
  nFps = (int) (1000.0 / (mPreviewExposureTime * Math.pow(10.0, -6.0)) + 0.5);
  LOG.V("CameraController", "getPreviewFpsWithExposureTime fps:" + nFps+ " ,exposure time:"+mPreviewExposureTime);
  return nFps;
 }

	/**
	 * Exposure time is in nanoseconds and compensation is in EV stops. A positive compensation
	 * means the scene is brighter than the chosen settings can absorb. All fields stay 0 when
	 * nothing could be computed.
	 */
	public class PreviewExposureCompensationResult
	{
	    public double dExposureCompensation = 0;
	    public double dTargetExposureTime = 0;
	    public double dTargetISO = 0;
	
	    @Override
	    public String toString() {
	        return String.format("ExpComp:%f ExpTime: %f ISO: %f", dExposureCompensation,
	                             dTargetExposureTime, dTargetISO);
	    }
	}

 // Part of the requested EV that lies outside the supported compensation range, in EV units
 private Float CalRealEVDiff(int nNewEV) {
  // Example: range [-12, 12], step 1/6, nNewEV 15 gives (15 - 12) / 6 = 0.5 EV, and -15 gives
  // -0.5. Inside the range the result is 0. mEV_Step must already be loaded.
  Float fRet = 0.0f;
  android.util.Range<Integer> valueRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
  if (nNewEV > 0 && nNewEV > valueRange.getUpper().intValue()) {
   fRet = (nNewEV - valueRange.getUpper().intValue()) * mEV_Step.floatValue();
  } else if (nNewEV < 0 && nNewEV < valueRange.getLower().intValue()) {
   fRet = (nNewEV - valueRange.getLower().intValue()) * mEV_Step.floatValue();
  }
  return fRet;
 }
 private void previewProcessFaceDetection(CaptureResult result) {
  FrameCounter_FaceDetect++;
  // Faces are reported on every fifth frame only. The counter resets so it never grows unbounded.
  if ((FrameCounter_FaceDetect % 5) == 0) {
   FrameCounter_FaceDetect = 0;

   if (mIsFaceDetectionStarted) {
    boolean bEnableFaceDetectDebugLog = false;
    Face[] findFace = result.get(CaptureResult.STATISTICS_FACES);
    byte[] smileDegree = null;
    byte[] smileConfidence = null;

    // The smile arrays stay null when their vendor keys are not available, and are passed on as
    // null.
    if(mCaptureResultKey_Smile_Degree!=null) {
     smileDegree = result.get(mCaptureResultKey_Smile_Degree);
    }
    if(mCaptureResultKey_Smile_Confidence!=null) {
     smileConfidence = result.get(mCaptureResultKey_Smile_Confidence);
    }

    if (findFace != null) {

     if(bEnableFaceDetectDebugLog) {
      LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) facedetectmode:",
       result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE),
       " findFace count:", findFace.length);

      for (int iTmp = 0; iTmp < findFace.length; iTmp++) {
       LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) findFace: Face[",iTmp,"] :", findFace[iTmp]);
      }
     }
     if (mFaceDetectionListener != null) {
      mFaceDetectionListener.onFaceDetection(
       ConvertCam2FaceToCam1(findFace, smileDegree, smileConfidence),
       CameraController.this);
     }
    } else {
     if(bEnableFaceDetectDebugLog) {
      LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) face is null");
     }
    }
   }
  }
 }
 private void previewProcessMaunalAE(CaptureResult result)
 {
  // Counted on every frame. It is reset only when an evaluation runs below.
  FrameCounter_ManualAE++;
  Integer reading_aeState = result.get(CaptureResult.CONTROL_AE_STATE);
  boolean bAEConverged = false;
  if(reading_aeState==CaptureResult.CONTROL_AE_STATE_CONVERGED || reading_aeState==CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
   bAEConverged = true;
  }
  // After a manual EV change wait for AE to converge; otherwise re-evaluate every few frames
  if((bNeedWaitAEConvergedAfterManualEV &&  (FrameCounter_ManualAE >= 8 && bAEConverged)) ||
    (!bNeedWaitAEConvergedAfterManualEV && FrameCounter_ManualAE >= 5) ) {
    if(PropRealEVDiff == null) {
     PropRealEVDiff = new Property<>("CameraController.RealEVDiff", 6, mPropertyOwnerKey, 0.0f);
    }
   bNeedWaitAEConvergedAfterManualEV = false;
   FrameCounter_ManualAE = 0;
   Long CurrShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
   Integer CurrISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
   Integer CurrEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
   //EV Only
   if(mTakePictureParams.manualShutterSpeed == null && mTakePictureParams.manualISO == null ) {
    if(PropRealEVDiff!=null) {
     PropRealEVDiff.setValue(mPropertyOwnerKey,0.0f);
    }
    if( bHasChangeEV ) {
     bHasChangeEV = false;
     synchronized (mcameraAPI2StateLock) {
      try {
       if (mCaptureSession != null && mPreviewRequestBuilder != null ) {
        int TotalEV = 0;
        if(mTakePictureParams.manualEV != null){
          TotalEV += mTakePictureParams.manualEV;
        }
        mTakePictureParams.manualEV = TotalEV;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, TotalEV);
        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
       } else {
        LOG.E("CameraController", "applybrightness()- mCaptureSession or mPreviewRequestBuilder is null");
       }
      } catch (CameraAccessException ce) {
       LOG.E("CameraController", "applybrightness()- API2. exception:", ce);
      } catch (IllegalStateException ise) {
       LOG.E("CameraController", "applybrightness()- API2. exception:", ise);
      }
     }
    }
    // m_nFinalEVBeforeCapture always holds the compensation index most recently chosen for
    // capture.
    if(mTakePictureParams.manualEV != null ){
     m_nFinalEVBeforeCapture = mTakePictureParams.manualEV;
    }else{
     m_nFinalEVBeforeCapture =0;
    }
   }

   else if( CurrShutterSpeed!=null && CurrISO!=null) {
      // Whichever of shutter or ISO is not manual keeps the current sensor reading.
      double adjShutterSpeed = CurrShutterSpeed;
      if (mTakePictureParams.manualShutterSpeed != null) {
       adjShutterSpeed = (long) mTakePictureParams.manualShutterSpeed;
      }
      int adjISO = (int) CurrISO;
      try {
       if (mTakePictureParams.manualISO != null) {
        adjISO = mTakePictureParams.manualISO;
       }
       if(mEV_Step == null) {
        mEV_Step = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
       }
       if(mEV_Step!=null) {
        // The current compensation is passed in EV units. Example: index 3 with step 1/3 is 1.0
        // EV.
        PreviewExposureCompensationResult resultCalEV = CalPreviewExposureCompensation(
         CurrShutterSpeed,
         CurrISO,
         CurrEV * mEV_Step.doubleValue(),
         adjShutterSpeed,
         adjISO,
         mTakePictureParams.manualShutterSpeed != null && mTakePictureParams.manualISO != null);

        double dNewExposureCompensation = resultCalEV.dExposureCompensation;
        // With one value manual, the other computed target is stored for capture.
        if (mTakePictureParams.manualShutterSpeed != null && mTakePictureParams.manualISO == null) {
         mTakePictureParams.manualShutterSpeed_TargetISO = (int) resultCalEV.dTargetISO;
        } else if (mTakePictureParams.manualShutterSpeed == null && mTakePictureParams.manualISO != null) {
         mTakePictureParams.manualISO_TargetShutterSpeed = (long) (resultCalEV.dTargetExposureTime);
        }
        // The cast truncates toward zero. Example: 0.9 EV / (1/3) = 2.7 gives index 2.
        int newEV = (int) (dNewExposureCompensation / mEV_Step.doubleValue());
        LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) resultCalEV: ", resultCalEV, " RangeEVLimitation:", m_RangeEVLimitation);
        int nUserManualEV = 0 ;
        // The user's EV is clamped to the limitation range in step indices. Example: maximum 2.0
        // EV with step 1/3 gives topIndex 6.
        if(mTakePictureParams.manualEV != null && m_RangeEVLimitation!= null) {
         nUserManualEV = mTakePictureParams.manualEV;
         int topIndex   = (int)(m_RangeEVLimitation.maximum/mEV_Step.doubleValue());
         int bottomIndex   = (int)(m_RangeEVLimitation.minimum/mEV_Step.doubleValue());
         if(nUserManualEV>topIndex){
          nUserManualEV = topIndex;
         }else if(nUserManualEV<bottomIndex){
          nUserManualEV = bottomIndex;
         }
        }
        newEV = newEV + nUserManualEV;
        LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) Step:", mEV_Step, " newEV:", newEV);

        m_nFinalEVBeforeCapture = newEV ;
        if (PropRealEVDiff != null) {
         // Reports the part of newEV outside the device's compensation range.
         PropRealEVDiff.setValue(mPropertyOwnerKey, CalRealEVDiff(newEV));
        }
        synchronized (mcameraAPI2StateLock) {
         // Only the photo session applies the new EV. Setting both flags makes the next evaluation
         // wait for convergence and lets the EV-only branch restore the user EV later.
         if (mCaptureSession != null && mPreviewRequestBuilder != null) {
          mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, newEV);
          mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
          bHasChangeEV = true;
          bNeedWaitAEConvergedAfterManualEV =true;
         } else if(mVideoPreviewSession != null && mPreviewRequestBuilder != null ) {
          // Video preview: nothing to apply here
         } else {
          LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- mCaptureSession or mPreviewRequestBuilder is null");
         }

        }
       }
      } catch (CameraAccessException  ce) {
       LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- API2. exception:", ce);
      } catch (IllegalStateException ise) {
       LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- API2. exception:", ise);
      }

   }
  }

 }
    private void previewProcessLaserCoveredDetection(CaptureResult result)
    {
        if(result==null) return;
        if(mCaptureRequltKey_laser_hand_covered==null) return;
        int[] retValue = result.get(mCaptureRequltKey_laser_hand_covered);
        if(retValue==null) return;
        // Only a first element of 1 counts as covered. Any other value means not covered.
        boolean bReadingLaserCovered = (retValue[0]==1)?true:false;
        // Listeners are notified only on a change of state, not on every frame.
        if(bLasercCovered != bReadingLaserCovered) {
            bLasercCovered = bReadingLaserCovered;
            LOG.V("CameraController", "previewProcessLaserCoveredDetection value:",bLasercCovered);
            if( mHtcCallbackReceiver!=null) {
                // The second argument carries 1 for covered and 0 for uncovered.
                mHtcCallbackReceiver.OnReceive(16, bReadingLaserCovered?1:0, 0, this);
            }
        }
    }

    private void finishedCaptureLocked() {
        LOG.V("CameraController", "finishedCaptureLocked()");
        try {
            if (mPreviewRequestBuilder != null &&
                    mCaptureSession != null) {
                // Reset the precapture trigger and restore the preview AE mode
                LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, set AE_MODE and PRECAPTURE_TRIGGER");

                // The capture path leaves PRECAPTURE_TRIGGER_START in this shared builder, so it
                // goes back to IDLE before the builder feeds the repeating request again.
                // Otherwise every preview frame would restart the AE precapture sequence.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                setFocusMode(mFocusMode);
                if("continuous-picture".equals(mFocusMode)){
                    if (!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                        LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, set AF_TRIGGER_CANCEL");
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, setRepeatingRequest AF_TRIGGER_IDLE");
                    // A trigger left in a repeating request fires on every frame. CANCEL is sent
                    // once as a single capture, and the repeating request then carries IDLE.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }

            }else if(mPreviewRequestBuilder != null &&
                     mVideoPreviewSession != null){
                LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, set AE_MODE and PRECAPTURE_TRIGGER");
                setFocusMode(mFocusMode);
                if("continuous-picture".equals(mFocusMode)){
                    if (!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                        LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, set AF_TRIGGER_CANCEL");
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, setRepeatingRequest AF_TRIGGER_IDLE");
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }
                // Only the video-session branch sets STATE_PREVIEW here. The capture-session
                // branch leaves mStateAPI2 unchanged.
                mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
            }else{
                LOG.W("CameraController", "finishedCaptureLocked() mPreviewRequestBuilder or mCaptureSession or mVideoPreviewSession is null)");
            }
        }
        catch (CameraAccessException | RuntimeException e) {
            // Exceptions are logged and swallowed, so the preview may stay in its capture settings
            // without the caller knowing.
            LOG.E("CameraController", "finishedCaptureLocked() exception", e);
        }
    }

    // Take a picture through a normal or video capture session
    private void takePictureCaptureSession(ShutterCallback shutter, PictureRAWImageCallback raw, PictureCallback postview, PictureCallback jpeg)
    {
        // The callbacks are replaced before the state check, so an early return below still leaves
        // these new callbacks in place.
        CB_Shutter      = shutter;
        CB_Raw          = raw;
        CB_PostView     = postview;
        CB_Jpeg         = jpeg;

        // The lock is static, so state changes are serialized across all CameraController
        // instances, which also share the static sessions.
        synchronized (mcameraAPI2StateLock)
        {
            if (mStateAPI2 != cameraAPI2State.STATE_PREVIEW) {
                LOG.W("CameraController", "takePictureCaptureSession() - not STATE_PREVIEW, current state is " + mStateAPI2);
                return;
            }
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                if(mPreviewRequestBuilder == null ||
                   mVideoPreviewSession == null){
                    LOG.W("CameraController", "takePictureCaptureSession() - mPreviewRequestBuilder or mVideoPreviewSession is null");
                    return;
                }
            }else{
                if(mPreviewRequestBuilder == null ||
                   mCaptureSession == null){
                    LOG.W("CameraController", "takePictureCaptureSession() - mPreviewRequestBuilder or mCaptureSession is null");
                    return;
                }
            }
            try
            {
                LOG.V("CameraController", "takePictureCaptureSession() - trigger AE");
                if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                    // In a video session AE is forced ON regardless of mFlashMode, and no
                    // precapture is run.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }else{
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }

                // Only flash mode "on" outside video takes the precapture path. Every other case
                // captures at once.
                if ("on".equals(mFlashMode) && !mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)) {
                    // This is how to tell the camera to trigger Precapture
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                    // mPreviewCaptureCallback follows the precapture sequence
                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                    // The wait for precapture is bounded by hitTimeoutLocked, which allows 5 s
                    // from here.
                    mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
                    startTimerLocked();
                }
                else {
                    LOG.V("CameraController", "takePictureCaptureSession() without flashlight");
                    captureStillPictureLocked();
                    // Set state to wait for still picture
                    mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
                }
            }
            catch (CameraAccessException | IllegalStateException e)
            {
                LOG.E("CameraController", "takePictureCaptureSession() trigger AE exception", e);
            }
            catch (Exception e)
            {
                LOG.E("CameraController", "takePictureCaptureSession() exception:", e);
            }
        }
    }

    private void takePictureReprocessableCaptureSession(ShutterCallback shutter, PictureRAWImageCallback raw, PictureCallback postview, PictureCallback jpeg, CaptureHandle mCaptureHandle)
    {
        // The state is read outside mcameraAPI2StateLock, and the callbacks are stored only after
        // this check passes.
        if ( mStateAPI2 != cameraAPI2State.STATE_PREVIEW ) {
            LOG.E("CameraController", "takePictureReprocessableCaptureSession() - state is not STATE_PREVIEW, return");
            return;
        }

        CB_Shutter      = shutter;
        CB_Raw          = raw;
        CB_PostView     = postview;
        CB_Jpeg         = jpeg;

        m_CaptureHandle = mCaptureHandle;

        // Check flashlight
        if(IsNeedFlashLight())
        {
            synchronized (mcameraAPI2StateLock) {

                // If AE is locked, unlock it first
                if (mIsAutoExposureLocked && IsNeedFlashLight())
                {
                    // The method returns without capturing here. Only the capture timer is
                    // started.
                    changeAutoExposureLockByTakePicture();

                    startTimerLocked();

                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - need unloack AE");
                    return;
                }

                if (FeatureConfig.isSuperResolutionSupported(mCameraType)) {
                    // Turn on the torch before capturing
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        // The first repeating request switches to AE on and AF auto. The second
                        // adds the torch, which stays in the builder and so stays lit on every
                        // later preview frame until something changes FLASH_MODE.
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    catch(CameraAccessException | IllegalStateException e)
                    {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                    }

                    // State and timer are set even if enabling the torch threw, so the timeout in
                    // hitTimeoutLocked still bounds the wait.
                    mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_TORCH;
                    startTimerLocked();
                }
                else if ((mCameraType == CameraType.Front && FeatureConfig.isRetinaFlashlightTorchModePreferred())
                         || (Scene) this.getCamera2Parameter("scene") != Scene.Auto)
                {
                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH");
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    catch(CameraAccessException | IllegalStateException e)
                    {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                    }

                    mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_TORCH;
                    startTimerLocked();
                }
                else
                {
                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - AE precapture");
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        // The START trigger goes out once through capture(). It is cleared in the
                        // builder right away so that later repeating requests do not start
                        // precapture again. State and timer change only if the capture call
                        // succeeded.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
                        startTimerLocked();
                    }
                    catch (CameraAccessException | IllegalStateException e) {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - Scene.Auto exception ", e);
                    }
                }
            }

            // This runs after the lock is released, for every flash branch except the AE-unlock
            // early return above, which skips it.
            if(FeatureConfig.isRetinaFlashlightSupported())
                setFlashlightMode(FlashMode.Torch);
        }
        else {
            prepareTakePictureByMode();
        }
    }

    /**
     * Starts the capture timer.
     */
    private void startTimerLocked()
    {
        mCaptureTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Checks whether the timer started in startTimerLocked has now timed out.
     */
    private boolean hitTimeoutLocked()
    {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the timeout. For
        // example, a timer started at 10,000 ms times out once the clock passes 15,000 ms.
        return (SystemClock.elapsedRealtime() - mCaptureTimer) > 5000L;
    }

    /**
     * Starts Focus timer
     */
    private void startFocusTimer() {
        mFocusStartTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Checks whether the timer started in startFocusTimer has now timed out.
     */
    private boolean hitFocusTimeout() {
        // This uses the same 5 s limit as hitTimeoutLocked, measured from startFocusTimer.
        return  (SystemClock.elapsedRealtime() - mFocusStartTimer) > 5000L;
    }

    /**
     * Counts one more invalid frame.
     */
    private void startFrameValidTimer() {
        // This counts calls, not time. Nothing in these methods resets it.
        m_FrameInvalidCount++;
    }

    /**
     * Checks whether enough invalid frames have been counted by startFrameValidTimer.
     */
    private boolean hitFrameValidTimeout() {
        // This becomes true on the fifth counted frame and stays true until the counter is reset.
        return  m_FrameInvalidCount >= 5;
    }


    private void captureStillPictureLocked()
    {
        try
        {
            LOG.W("CameraController", "captureStillPictureLocked()");

            if (null == mCameraDevice) {
                return;
            }
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                if(mPreviewRequestBuilder == null ||
                   mVideoPreviewSession == null){
                    LOG.W("CameraController", "captureStillPictureLocked() mPreviewRequestBuilder or mVideoPreviewSession is null");
                    return;
                }
            }else{
                if(mPreviewRequestBuilder == null ||
                   mCaptureSession == null){
                    LOG.W("CameraController", "captureStillPictureLocked() mPreviewRequestBuilder or mCaptureSession is null");
                    return;
                }
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureBuilder;
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                // VIDEO_SNAPSHOT is used so the still can be taken while the video session keeps
                // running.
                captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            }else{
                captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            }
            // The second argument is fixed to true for reprocessable and video sessions. For the
            // plain capture session it comes from the ISO-boost feature flag.
            if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession))
            {
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        true);
            }
            else if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession)){
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                // Only the plain capture session also writes the RAW reader. The other session
                // types write JPEG only.
                captureBuilder.addTarget(mRawImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        FeatureConfig.isUseIsoBoostForProMode());
            }else{
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        true);
            }
            // General settings for all jpegs
            setupGeneralJpegRequest(captureBuilder);

            if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {

                ReprocessTagInfo JpegInfo  = new ReprocessTagInfo();
                JpegInfo.captureHandle = m_CaptureHandle;

                // The tag carries the current capture handle, so capture callbacks can read it
                // back with CaptureRequest.getTag().
                captureBuilder.setTag(JpegInfo);
            }

            CaptureRequest CaptureRQ = captureBuilder.build();

            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                // Capture
                mVideoPreviewSession.capture(CaptureRQ, mCaptureCallback, null);
            }else{
                LOG.W("CameraController", "captureStillPictureLocked() stopRepeating");
                // Repeating preview is stopped before the still capture in non-video sessions. In
                // video sessions it keeps running.
                mCaptureSession.stopRepeating();

                // Capture
                LOG.W("CameraController", "captureStillPictureLocked() capture");
                // A null handler delivers mCaptureCallback on the calling thread's Looper.
                mCaptureSession.capture(CaptureRQ, mCaptureCallback, null);
            }

            // For a manual shutter longer than 0.7 s, restart the preview immediately
            if ( !mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) ) {
                if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession)) {
                    // manualShutterSpeed is in nanoseconds, so the threshold is 700,000,000 ns.
                    // For example, a 1 s exposure (1,000,000,000 ns) restarts preview right away,
                    // while a 0.5 s exposure does not.
                    if (mTakePictureParams != null && mTakePictureParams.manualShutterSpeed != null
                            && mTakePictureParams.manualShutterSpeed > 0.7 * Math.pow(10, 9)) {
                        LOG.V("CameraController", "captureStillPictureLocked() long time capture. restart preview immediately");
                        finishedCaptureLocked();
                    }
                }
            }
        }
        catch (CameraAccessException | IllegalStateException e)
        {
            // The failure is only logged. The caller gets no signal and the state it set is left
            // as is.
            LOG.E("CameraController", "captureStillPictureLocked() exception" + e);
        }

    }

  
  // ------------------------------------------------------------------------------------------------
  // Picture Taking:
  

  private void setupTakePictureRequest(CaptureRequest.Builder builder, boolean useIsoBoost) 
  {
    // Set manual settings according to the stored parameters
    boolean bNeedAWBModeOff = false;
    boolean bNeedAFModeOff  = false;
    boolean bNeedAEModeOff  = false;
    boolean bHasManualSetting = false;

    // With no stored parameters or no builder, the builder is left untouched and the capture
    // proceeds with its current settings.
    if (mTakePictureParams ==  null)
    {
      LOG.E( "CameraController", "setupTakePictureRequest() mTakePictureParams is null" );
    }
    else if (builder == null)
    {
      LOG.E( "CameraController", "setupTakePictureRequest() builder is null" );
    }
    else
    {
      // Manual white balance needs the custom key. Without it the value is skipped and AWB stays
      // auto.
      if (mTakePictureParams.manualWhitebalance != null && mCaptureRequestKey_WhiteBalance != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualWhitebalance:", mTakePictureParams.manualWhitebalance );
        builder.set(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance);
        
        // Set the flag since the AWB value is given
        bNeedAWBModeOff = true;
        bHasManualSetting = true;
      }

      if (mTakePictureParams.manualEV != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualEV:", mTakePictureParams.manualEV );
        // Apply the desired exposure compensation setting:
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
        bHasManualSetting = true;
      }

      // Only one of the three exposure branches runs. ISO plus shutter together take precedence
      // over either one alone.
      if ((mTakePictureParams.manualISO != null) && (mTakePictureParams.manualShutterSpeed != null))
      {
        // Turn off AE since manual ISO/shutter speed is given:
        LOG.V( "CameraController", "setupTakePictureRequest() manualISO:", mTakePictureParams.manualISO, 
               " manualShutterSpeed:", mTakePictureParams.manualShutterSpeed );
        if (useIsoBoost) {
          SetISOWithBoost(builder, mTakePictureParams.manualISO);
        }
        else
          builder.set(CaptureRequest.SENSOR_SENSITIVITY, mTakePictureParams.manualISO);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualShutterSpeed);
        
        // This overrides any manualEV applied above, so exposure compensation is ignored once both
        // ISO and shutter speed are fixed.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
        
        // Set the flag since the AE value is given
        bNeedAEModeOff = true;
        bHasManualSetting = true;
      }
      else if (mTakePictureParams.manualISO != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualISO:", mTakePictureParams.manualISO, 
            " manualISO_TargetShutterSpeed:", mTakePictureParams.manualISO_TargetShutterSpeed);
        if (useIsoBoost)
          SetISOWithBoost(builder, mTakePictureParams.manualISO);
        else      
          builder.set(CaptureRequest.SENSOR_SENSITIVITY, mTakePictureParams.manualISO);
        // With ISO alone, the exposure time comes from manualISO_TargetShutterSpeed rather than
        // the user. The manual EV is kept here, unlike the ISO plus shutter branch.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualISO_TargetShutterSpeed);

        // Apply the manual EV, or 0 if none is given
        LOG.V( "CameraController", "setupTakePictureRequest() set manualEV:", mTakePictureParams.manualEV );
        if (mTakePictureParams.manualEV != null) {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);          
        } else {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);          
        }
        
        // Turn off auto exposure modes:
        // Set the flag since the AE value is given
        bHasManualSetting = true;
        
        bNeedAEModeOff = true;
      }
      else if (mTakePictureParams.manualShutterSpeed != null)
      {
        // Auto-unboxes, so a null manualShutterSpeed_TargetISO throws NullPointerException here.
        // This applies even when custom ISO/shutter speed is off.
        int nApplyISO = mTakePictureParams.manualShutterSpeed_TargetISO;
        // With custom ISO/shutter speed, scale the target ISO down for shutter speeds above the threshold
        if ( isUseCustomIsoShutterspeed( ))
        {
          // check if shutter speed is over threshold, then apply setting ISO.
          if (mCam2ShutterSpeedThreshold != null)
          {
            // The non-zero check matters: a zero shutter speed would divide to infinity, and the
            // int cast would turn that into Integer.MAX_VALUE. A shutter at or below the threshold
            // keeps the target ISO unchanged.
            if (mTakePictureParams.manualShutterSpeed.longValue() != 0L && mTakePictureParams.manualShutterSpeed > mCam2ShutterSpeedThreshold) {
              // Computed in double so the product cannot overflow a long, then truncated toward
              // zero. The ISO scales down in proportion to how far the shutter exceeds the
              // threshold. Example: target ISO 800, threshold 125000000, shutter 500000000 gives
              // 800 * 125000000 / 500000000 = 200.
              nApplyISO = (int)(mTakePictureParams.manualShutterSpeed_TargetISO.doubleValue() * mCam2ShutterSpeedThreshold.longValue() / mTakePictureParams.manualShutterSpeed.longValue());
              LOG.V( "CameraController", "setupTakePictureRequest() nApplyISO:", nApplyISO );
            } else {
              LOG.W( "CameraController", "setupTakePictureRequest() mCam2ShutterSpeedThreshold:"+mCam2ShutterSpeedThreshold );
            }
          }
          else
          {
            LOG.W( "CameraController", "setupTakePictureRequest() mCam2ShutterSpeedThreshold is null");
          }
        }
        
        LOG.V( "CameraController", "setupTakePictureRequest() manualShutterSpeed:", mTakePictureParams.manualShutterSpeed,  
                    " manualShutterSpeed_TargetISO:", mTakePictureParams.manualShutterSpeed_TargetISO, " nApplyISO:", nApplyISO );
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, nApplyISO);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualShutterSpeed);

        // Apply the manual EV, or 0 if none is given
        LOG.V( "CameraController", "setupTakePictureRequest() set manualEV:", mTakePictureParams.manualEV );
        if (mTakePictureParams.manualEV != null) {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
        } else {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);          
        }
        // Set the flag since the AE value is given
        bHasManualSetting = true;
        
        bNeedAEModeOff = true;
      }
      
      if (mTakePictureParams.manualFocusDistance != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualFocusDistance:", mTakePictureParams.manualFocusDistance );
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
        
        // Set the flag since the AF value is given
        bNeedAFModeOff = true;
        bHasManualSetting = true;
      }
      
      if (mTakePictureParams.rectZoomCrop != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() rectZoomCrop:", mTakePictureParams.rectZoomCrop );
        builder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
        
        bHasManualSetting = true;
      }
      
      if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
      {
        // get flash mode from the preview request and then set it to take picture request
        builder.set(CaptureRequest.FLASH_MODE, mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
      }
      else
      {
        // mFlashMode must be non-null. Every value other than "off" maps to a single flash.
        if (mFlashMode.equals("off"))
        {
          builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }
        else
        {
          builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
        }
      }
      
      
      
      LOG.V( "CameraController", "setupTakePictureRequest()",
             " AWB_OFF:", bNeedAWBModeOff,
             " AF_OFF:", bNeedAFModeOff,
             " AE_OFF:", bNeedAEModeOff,
             " CONTROL_MODE_OFF:", bHasManualSetting );

      // AWB mode is always written. Without a manual white balance this forces auto, replacing any
      // AWB mode already in the builder.
      builder.set(CaptureRequest.CONTROL_AWB_MODE, bNeedAWBModeOff ? CaptureRequest.CONTROL_AWB_MODE_OFF : CaptureRequest.CONTROL_AWB_MODE_AUTO);
               
      // When there is no manual focus and no focus areas, the builder's existing AF mode is left
      // as is.
      if (bNeedAFModeOff)
      {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
      }
      else if (mFocusAreas != null)
      {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
      }

      // In a video session AE mode is never written, so manual ISO/shutter values rely on the AE
      // mode already in the builder.
      if (!mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
        builder.set(CaptureRequest.CONTROL_AE_MODE, bNeedAEModeOff ? CaptureRequest.CONTROL_AE_MODE_OFF : getAEEnableAPI2Value(mFlashMode, true).intValue() );

      // AE lock is only copied for video sessions.
      if (mIsAutoExposureLocked != null && mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
      {
        builder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
      }
    }
  }
  
  // -----------------------------

  public SettingInfo getSettingsInfoAPI2(String setting)
  {
    // With no cached parameters this returns an all-zero SettingInfo, not null. Null is returned
    // only for an unrecognised setting name. A null setting throws.
    SettingInfo info = new SettingInfo();

    if (mCachedCameraParameters != null)
    {
      LOG.V( "CameraController", "getSettingsInfoAPI2()" );
      if (setting.equals("exposure-compensation"))
      {
        try
        {
          // If a getter throws, the fields set before it keep their values and the rest stay 0.
          info.setMin( mCachedCameraParameters.getMinExposureCompensation());
          info.setMax( mCachedCameraParameters.getMaxExposureCompensation());
          info.setStep( mCachedCameraParameters.getExposureCompensationStep());
          info.setDefault( 0 );
          
          info.setCurrent( mCachedCameraParameters.getExposureCompensation());
        }
        catch(Exception e)
        {
          LOG.E( "CameraController", "exposure-compensation: set value failed !!", e );
        }
      }
      else if (setting.equals("saturation"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("saturation-min");
          max = mCachedCameraParameters.getInt("saturation-max");
          LOG.V( "CameraController", "saturation-min:" +min+",saturation-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          // Fallback range when the keys are missing or unparsable. The step is fixed at 5
          // whatever range is reported.
          min = 0;
          max = 25;
          info.setMin(min); 
          info.setMax(max);
          LOG.E( "CameraController", "saturation: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          int def = mCachedCameraParameters.getInt("saturation-def");
          LOG.V( "CameraController", "saturation-def:" +def);
          info.setDefault(def);
        }
        catch (Exception e)
        {
          // Default and current fall back to 5 for saturation and contrast, but to 15 for
          // sharpness.
          info.setDefault(5);      
          LOG.E( "CameraController", "saturation: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("saturation");
          LOG.V( "CameraController", "current saturation:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(5);
          LOG.E( "CameraController", "saturation: set current value failed !!", e );
        }
      }
      else if (setting.equals("contrast"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("contrast-min");
          max = mCachedCameraParameters.getInt("contrast-max");
          LOG.V( "CameraController", "contrast-min:" +min+",contrast-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          min = 0;
          max = 25;
          info.setMin(min); 
          info.setMax(max);
          LOG.E( "CameraController", "contrast: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          String def = mCachedCameraParameters.get("contrast-def");
          // Read as a string and parsed, so a missing or non-numeric value throws and falls back
          // to 5.
          int defInt = Integer.parseInt(def);
          LOG.V( "CameraController", "contrast-def int: " +defInt);
          info.setDefault(defInt);
        }
        catch (Exception e)
        {
          info.setDefault(5);      
          LOG.E( "CameraController", "contrast: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("contrast");
          LOG.V( "CameraController", "current contrast:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(5);
          LOG.E( "CameraController", "contrast: set current value failed !!", e );
        }
      }    
      else if (setting.equals("sharpness"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("sharpness-min");
          max = mCachedCameraParameters.getInt("sharpness-max");
          LOG.V( "CameraController", "sharpness-min:" +min+",sharpness-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          min = 0;
          max = 25;
          info.setMin(min);
          info.setMax(max);
          LOG.E( "CameraController", "sharpness: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          int def = mCachedCameraParameters.getInt("sharpness-def");
          LOG.V( "CameraController", "sharpness-def:" +def);
          info.setDefault(def);
        }
        catch (Exception e)
        {
          info.setDefault(15);      
          LOG.E( "CameraController", "sharpness: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("sharpness");
          LOG.V( "CameraController", "current sharpness:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(15);
          LOG.E( "CameraController", "sharpness: set current value failed !!", e );
        }
      }
      else if (setting.equals("taking-picture-zoom"))
      {
        try
        {
          info.setMin(0);
          info.setMax( mCachedCameraParameters.getMaxZoom());
        }
        catch(Exception e)
        {
          info.setMin(0);
          // Fallback zoom range 0..30 when getMaxZoom fails.
          info.setMax(30);
        }

        info.setStep(1);
        info.setDefault( 0 );

        try
        {
          info.setCurrent( mCachedCameraParameters.getInt("taking-picture-zoom"));
        }
        catch(Exception e)
        {
          info.setCurrent( 0 );
        }
      }
      else 
      {
        // An unknown setting name returns null, so callers must check.
        info = null;
      }
    }
    else
    {
      LOG.V( "CameraController", "getSettingsInfoAPI2() mCachedCameraParameters is null. Ignore." );
    }
     
    return info;
  }
  
  

  /**
  * SetSupportedList()
  *    Initialize the supported lists according parameters to be used.
  */
  private void setSupportedListAPI2()
  {
    // Only runs for the V2 API with cached parameters, otherwise every supported list keeps its
    // previous value.
    if (mCameraAPI != CameraAPI.V2)
    {
      LOG.E( "CameraController", "setSupportedListAPI2() - mCameraAPI is not V3. Ignore" );
    }
    else if (mCachedCameraParameters == null)
    {
      LOG.E( "CameraController", "setSupportedListAPI2() - mCachedCameraParameters = null" );
    }
    else
    {
      //
      // Flash Modes
      //
      mSupportedFlashModes = mCachedCameraParameters.getSupportedFlashModes();
  
      if ((mSupportedFlashModes == null) || (mSupportedFlashModes.size() == 0))
      {
        LOG.W( "CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + ")" + ((mSupportedFlashModes!=null)?", Size: 0":"") );
      }
      else if ((mSupportedFlashModes.size() == 1) && (mSupportedFlashModes.get(0).equals( "off" )))
      {
        LOG.W( "CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + "), only off supported" );
        // A list holding only "off" is cleared, so callers see the same empty list as a camera
        // with no flash.
        mSupportedFlashModes.clear();
      }
  
      mDefaultFlashMode = mCachedCameraParameters.getFlashMode();
  
      //
      // Focus Modes
      //
      if (FeatureConfig.isEnableReprocessableCaptureSession( mCameraType ))
      {
        // Unchecked cast: the parameter must actually hold a List of String or a later access
        // fails.
        mSupportedFocusModes = (List<String>) getCamera2Parameter("supported_af_mode");
      }
      else
        mSupportedFocusModes = mCachedCameraParameters.getSupportedFocusModes();
      
      if ((mSupportedFocusModes == null) || (mSupportedFocusModes.size() == 0))
      {
        mAutoFocusSupported = false;
        LOG.E( "CameraController", "setSupportedList() - SupportedList.FocusModes == null" );
      }
      else if (((mSupportedFocusModes.size() == 1) && (mSupportedFocusModes.get(0).equals( "fixed" ))) 
             ||((mSupportedFocusModes.size() == 1) && (mSupportedFocusModes.get(0).equals( "infinity" ))))
      {
        mAutoFocusSupported = false;
        LOG.V( "CameraController", "setSupportedList() - mAutoFocusSupported is false" );
      }
      else
      {
        mAutoFocusSupported = true;
        LOG.V( "CameraController", "setSupportedList() - mAutoFocusSupported is true" );
      }
  
      mDefaultFocusMode = mCachedCameraParameters.getFocusMode();
  
      //
      // White balance
      //
      mSupportedWhiteBalance = mCachedCameraParameters.getSupportedWhiteBalance();
      if ((mSupportedWhiteBalance == null) || (mSupportedWhiteBalance.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported white balance (" + mCameraType + ")" );
  
      //
      // Effects
      //
      mSupportedEffects = mCachedCameraParameters.getSupportedColorEffects();
      if ((mSupportedEffects == null) || (mSupportedEffects.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported effects (" + mCameraType + ")" );
  
      //
      // Anti-banding
      //
      mSupportedAntibanding = mCachedCameraParameters.getSupportedAntibanding();
      if ((mSupportedAntibanding == null) || (mSupportedAntibanding.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported anti-banding (" + mCameraType + ")" );
      
      
      //
      // Scene mode
      //
      mSupportedSceneModes = mCachedCameraParameters.getSupportedSceneModes();
      if ((mSupportedSceneModes == null) || (mSupportedSceneModes.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported scene mode (" + mCameraType + ")" );
    }
  }
  

  public void setColorTemperature(String key, String val)
  {
    throwIfClosed();
    // The caller's value is stored before "auto" is rewritten to "-1".
    mWhiteBalance = val;
    if (mCameraAPI == CameraAPI.V2)
    {
      LOG.E( "CameraController", "setColorTemperature() - API2. value:"+val );
      try
      {
        // "auto" is passed to the custom white balance handling as -1
        val = val.equals("auto")?"-1":val;
        if (mCaptureRequestKey_WhiteBalance == null) 
        { 
          GetAPI2CustomCaptureRequestKeys();
        }
        // With no session or builder yet, the setting is queued and applied once the preview
        // request exists.
        if (mCaptureSession != null && mPreviewRequestBuilder != null)
        {
          synchronized (mcameraAPI2StateLock)
          {
            if (mCaptureRequestKey_WhiteBalance != null)
            {
              if (val.equals("-1")) // auto case
              {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                // mTakePictureParams must be non-null on both paths. Clearing manualWhitebalance
                // makes the next still capture fall back to auto AWB.
                mTakePictureParams.manualWhitebalance = null;
              }
              else
              {
                // Only the first element carries the temperature, and the other three stay 0.
                int[] Paramvalue = new int[4];
                Paramvalue[0] = Integer.valueOf(val);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                // The same array is shared with mTakePictureParams, so still captures use the same
                // white balance as the preview.
                mPreviewRequestBuilder.set(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance = Paramvalue);
              }
              
              
  
              // The repeating request is rebuilt so preview frames pick up the new AWB. This is
              // done under mcameraAPI2StateLock to serialise with other preview updates.
              mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
            }
            else
            {
              LOG.W( "CameraController", "setColorTemperature() - API2. mCaptureRequestKey_WhiteBalance is null" );
            }
  
          }
        }
        else
        {
          LOG.W( "CameraController", "setColorTemperature() - API2. mPreviewRequestBuilder or mCaptureSession is null" );
          // The queue and its lock are static, so pending properties are shared by every
          // controller. Entries are appended, so repeated calls before preview queue every value
          // in order.
          if (mListPrePreviewProps != null)
          {
            synchronized (mListPrePreviewPropsLock)
            {
              if (val.equals("-1")) // auto case
              {
                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO));
                mTakePictureParams.manualWhitebalance = null;
              }
              else
              {
                int[] Paramvalue = new int[4];
                Paramvalue[0] = Integer.valueOf(val);
                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF));
                // Custom ID 1 marks the vendor white-balance key, which is not a standard
                // CaptureRequest.Key.
                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance=Paramvalue, 1));               
              }
            }
          }
        }
      }
      catch (CameraAccessException e)
      {
        LOG.E( "CameraController", "setColorTemperature()- API2. exception:", e );
      }
      catch (IllegalStateException e)
      {
        LOG.E( "CameraController", "setColorTemperature()- API2. exception:", e );
      }
    }
    else
    {
      // V1 path: parameters are fetched lazily, which requires mCamera to be open. The change is
      // only applied to the cached Parameters object here.
      if (mCameraParameters == null) mCameraParameters = mCamera.getParameters();
      mCameraParameters.set(key,val);
    }
  
    
  }


    /**
     * @par focus in/out
     * @param key     setparameter for API1
     * @param value   setparameter for API1; focus step for API2, "-1" means auto focus
     */
    public void setFocusStep(String key, String value) {
        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setFocusStep", value);

            try {
                float fFocusDistance;

                // The capture session is tried first. The video preview session is used only when
                // there is no capture session, and its repeating request is sent without the
                // preview callback.
                if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                    // The builder and mTakePictureParams are changed together under this lock, so
                    // a built request never mixes a half-applied setting.
                    synchronized (mcameraAPI2StateLock) {
                        // Any value other than "-1" is read as a step. "50" becomes 100/50 = 2.0
                        // and "200" becomes 0.5. "0" gives Infinity, because this is float
                        // division and does not throw.
                        if (value.equals("-1")) {
                            // Auto restores continuous AF only when no focus areas are set. With
                            // areas set, the current AF mode is left as it is and only the stored
                            // manual distance is cleared.
                            if (mFocusAreas == null) {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            }
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            // focus distance in diopters derived from the step value
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
                        }
                        // Builder edits reach the running preview only through a new repeating
                        // request. So the request is rebuilt and resent under the same lock that
                        // guards the edits.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    return;
                }

                if ((mVideoPreviewSession != null) && (mPreviewRequestBuilder != null)) {
                    synchronized (mcameraAPI2StateLock) {
                        if (value.equals("-1")) {
                            if (mFocusAreas == null) {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            }
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
                        }
                        mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                    }
                    return;
                }

                LOG.E("CameraController", "setFocusStep()- mCaptureSession or mPreviewRequestBuilder is null");
                // no session yet: keep the settings to apply once preview starts
                if(mListPrePreviewProps != null) {
                    synchronized (mListPrePreviewPropsLock) {
                        if (value.equals("-1")) {
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF));
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance));
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "setFocusStep()- API2. exception:", e);
                e.printStackTrace();
            }

        } else {
            if (mCameraParameters == null) {
                // Parameters are fetched once and then cached. set() changes only this cached
                // copy, which reaches the camera only when passed back through setParameters, and
                // this method does not do that.
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    /**
     * @par shutter speed
     * @param key     setparameter for API1
     * @param value   setparameter for API1; exposure time in seconds for API2, "-1" means auto
     */
    public void setShutterSpeed(String key, String value) {

        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setShutterSpeed:", value);

            try {
                long lExposureValue;

                // A custom key takes a four-element array whose first element holds the value,
                // with auto sent as -1 in that slot. Without custom keys, auto goes through
                // CONTROL_AE_MODE instead.
                if (isUseCustomIsoShutterspeed()) {
                    // seconds to nanoseconds
                    lExposureValue = (long) (Float.valueOf(value)* Math.pow(10, 9));
                    LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);

                    // The key is looked up lazily. If it is still null, the session branch returns
                    // without changing the request or mTakePictureParams.
                    if (mCaptureRequestKey_ExposureTime == null) {
                        GetAPI2CustomCaptureRequestKeys();
                    }

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            if (mCaptureRequestKey_ExposureTime == null) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureRequestKey_ExposureTime is null");
                                return;
                            }

                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mTakePictureParams.manualShutterSpeed = null;
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ExposureTime, new long[]{-1L, 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ExposureTime, new long[]{lExposureValue, 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }

                    LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                // Queued custom-key entries are tagged 3 here and 2 in setISO.
                                // Entries for standard keys keep the default 0.
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ExposureTime, new long[]{-1L, 0, 0, 0}, 3));
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ExposureTime, new long[]{lExposureValue, 0, 0, 0}, 3));
                            }
                        }
                    }
                } else {
                    CalculateSvTvBvRange(false);

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            lExposureValue = (long) (Float.valueOf(value)* Math.pow(10, 9));
                            LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);
                            // In this branch only "-1" touches the preview, by restoring the AE
                            // mode. A manual value is only recorded in mTakePictureParams and the
                            // preview request stays unchanged.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                                mTakePictureParams.manualShutterSpeed = null;
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                            }
                        }
                        return;
                    }

                    LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            // Only auto queues an entry. A manual value is stored in
                            // mTakePictureParams and nothing is added to the list.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)));
                                mTakePictureParams.manualShutterSpeed = null;
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                lExposureValue = (long) (Float.valueOf(value) * Math.pow(10, 9));
                                LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                            }
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException  e) {
                LOG.E("CameraController", "setShutterSpeed()- API2. exception:", e);
                e.printStackTrace();
            }

        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public boolean checkHdrStatus() {
        String isAppliedHdr = "";
        boolean ret = false;

        // With no camera open this returns false without logging. Only the exact string "true"
        // counts as applied, and a missing key yields null, which counts as not applied.
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                isAppliedHdr = params.get("hdr-checker-status");
            } else {
                LOG.E("CameraController", "checkHdrStatus() - cannot get CameraParameters! ");
            }

            if ("true".equals(isAppliedHdr)) {
                ret = true;
            } else {
                LOG.W("CameraController", "checkHdrStatus() Hdr is not Applied.");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * @par  ISO
     * @param key   setparameter for API1
     * @param value setparameter for API1; ISO value for API2, "-1" means auto
     */
    public void setISO(String key, String value) {
        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setISO:", value);

            try {
                if (isUseCustomIsoShutterspeed()) {
                    if (mCaptureRequestKey_ISO == null) {
                        GetAPI2CustomCaptureRequestKeys();
                    }

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            if (mCaptureRequestKey_ISO == null) {
                                LOG.W("CameraController", "setISO()- API2. mCaptureRequestKey_ISO is null");
                                return;
                            }

                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mTakePictureParams.manualISO = null;
                                // "-1" passes straight through, so auto is sent as {-1, 0, 0, 0}.
                                // Integer.valueOf rejects non-integer input such as "100.5" with
                                // NumberFormatException, which is not caught here.
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }
                    LOG.V("CameraController", "setISO()- API2. mCaptureSession or mPreviewRequestBuilder is null");

                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0}, 2));
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0}, 2));
                            }
                        }
                    }
                } else {
                    CalculateSvTvBvRange(false);

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            // As in setShutterSpeed, a manual ISO is only recorded, and the
                            // preview request changes only for auto.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                                mTakePictureParams.manualISO = null;
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                            }
                        }
                        return;
                    }
                    LOG.V("CameraController", "setISO()- API2. mCaptureSession or mPreviewRequestBuilder is null");

                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)));
                                mTakePictureParams.manualISO = null;
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                            }
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "setISO()- API2. exception:", e);
                e.printStackTrace();
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    /**
     * @retval return the ISO value range
     */
    public android.util.Range<Integer> getISORange() {
        android.util.Range<Integer> result = null;

        // Returns null when no characteristics are set.
        if (mCameraCharacteristics == null) {
            LOG.V("CameraController", "getISORange() mCameraCharacteristics is null");
        } else {
            result = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            // The custom array overrides the characteristic only when it has at least two entries
            // and its first and last entries differ; middle entries are ignored. Otherwise the
            // characteristic value is returned, and that is null when the key is absent.
            if ((m_rangevalue_sensitivity_range != null) &&
                    (m_rangevalue_sensitivity_range.length >= 2)) {
                LOG.V("CameraController", "getISORange() get from custom key");

                if (m_rangevalue_sensitivity_range[0] == m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]) {
                    LOG.V("CameraController", "getISORange() wrong range value. max = min");
                } else {
                    // Range rejects lower > upper, so the two ends are ordered first: {3200, 100}
                    // gives [100, 3200].
                    result = new android.util.Range<>(Math.min(m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]),
                            Math.max(m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]));
                }
            } else {
                LOG.V("CameraController", "getISORange() m_rangevalue_sensitivity_range length is wrong! null:",
                        m_rangevalue_sensitivity_range == null);
            }
        }

        return result;
    }

    /**
     * @retval return the ExposureTime value range
     */
    public android.util.Range<Long> getExposureTimeRange() {
        android.util.Range<Long> result = null;

        if (mCameraCharacteristics == null) {
            LOG.V("CameraController", "getExposureTimeRange() mCameraCharacteristics is null");
        } else {
            result = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            // This follows the same rules as getISORange. Only the first and last entries are
            // used, equal ends fall back to the characteristic value, and either order works
            // because the ends are sorted before the Range is built.
            if ((m_rangevalue_expTime_range != null) &&
                    (m_rangevalue_expTime_range.length >= 2)) {
                LOG.V("CameraController", "getExposureTimeRange() get from custom key");

                if (m_rangevalue_expTime_range[0] == m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]) {
                    LOG.V("CameraController", "getExposureTimeRange() wrong range value. max = min");
                } else {
                    result = new android.util.Range<>(Math.min(m_rangevalue_expTime_range[0], m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]),
                            Math.max(m_rangevalue_expTime_range[0], m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]));
                }
            } else {
                LOG.V("CameraController", "getExposureTimeRange() m_rangevalue_expTime_range length is wrong! null:",
                        m_rangevalue_expTime_range == null);
            }
        }

        return result;
    }

    // ---------------------------------------------------------------------

    private void GetAPI2CustomCaptureRequestKeys()
    {
        // Returning here does not use up a retry, because the counter is only incremented further
        // down.
        if (mPreviewRequestBuilder == null)
        {
            LOG.W("CameraController", "GetAPI2CustomCaptureRequestKeys() - API2. mPreviewRequestBuilder is null");
            return;
        }

        // A request is built only so its key list can be read. CaptureRequest.getKeys() lists the
        // keys present in that request, so a vendor key is found only if the builder already
        // carries it.
        CaptureRequest CapRequest = mPreviewRequestBuilder.build();
        if (CapRequest == null)
        {
            LOG.W("CameraController", "GetAPI2CustomCaptureRequestKeys() - API2. CapRequest is null");
            return;
        }

        // The reprocess-flag key counts as required only off the MTK platform. On MTK, the
        // remaining keys alone mark the lookup as complete.
        if (mCaptureRequestKey_WhiteBalance != null && mCaptureRequestKey_ISO != null && mCaptureRequestKey_ExposureTime != null && mCaptureRequest_HTC_Scene != null
                && mCaptureRequest_AutoHDR_Scene != null && mCaptureRequest_QType != null && mCaptureRequest_PhotoSolid_Parameters != null
                && mCaptureRequest_LowLight_AEX_ExposureTime != null && mCaptureRequest_LowLight_AEX_Sensitivity != null
                && mCaptureRequest_Hdr_DRchecker_Result != null
                && (DisplayDevice.isMTKPlatform() || mCaptureRequest_QC_Reprocess_Flag != null)
                && mCaptureRequest_FrontCam_Mirror_Image != null && mCaptureRequest_FrontCam_FaceBeauty_Strength != null && mCaptureRequest_Smile_Capture != null
                && mCaptureRequest_SwithcYuvPP != null)
        {
            // Once every key is known, nothing is re-scanned and no retry is used.
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() key is exist. Ignore.");
        }
        else if (nCheckCustomCaptureRequestKeysCount <= 10)
        {
            // vendor keys are looked up by name, with a limited number of retries
            nCheckCustomCaptureRequestKeysCount++;
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() check count:", nCheckCustomCaptureRequestKeysCount);
            List<CaptureRequest.Key<?>> listAllRequestKeys = CapRequest.getKeys();
            for (CaptureRequest.Key<?> keyItem : listAllRequestKeys)
            {
                // Request keys must match by exact name. The element type in each cast is
                // unchecked and depends on the key name, so a mismatch would only surface when a
                // value of that key is read.
                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.mwb.cct"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequestKey_WhiteBalance = key;
                }

                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.sensitivity.value"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequestKey_ISO = key;
                }

                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.exp_time.value"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<long[]> key = (CaptureRequest.Key<long[]>) keyItem;
                    mCaptureRequestKey_ExposureTime = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.scene"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_HTC_Scene = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.autohdr.scene"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_AutoHDR_Scene = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.Qtype"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_QType = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.MFNR"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_PhotoSolid_Parameters = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.AEX.exp_time"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<long[]> key = (CaptureRequest.Key<long[]>) keyItem;
                    mCaptureRequest_LowLight_AEX_ExposureTime = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.AEX.sensitivity"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_LowLight_AEX_Sensitivity = key;
                }
                if (keyItem.getName().equals("com.htc.camera3.params.autohdr.DRresult"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_Hdr_DRchecker_Result = key;
                }
                // This lookup is skipped on MTK, matching the platform condition in the
                // completeness check above.
                if (!DisplayDevice.isMTKPlatform())
                {
                    if (keyItem.getName().equals("org.codeaurora.qcamera3.hal_private_data.reprocess_flags"))
                    {
                        @SuppressWarnings("unchecked")
                        CaptureRequest.Key<byte[]> key = (CaptureRequest.Key<byte[]>) keyItem;
                        mCaptureRequest_QC_Reprocess_Flag = key;
                    }
                }

                if (keyItem.getName().equals("com.htc.camera3.params.MirrorImage"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_FrontCam_Mirror_Image = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.Beauty.strength"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_FrontCam_FaceBeauty_Strength = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.ASC.enable"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_Smile_Capture = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.switch_yuv_pp_request"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_SwithcYuvPP = key;
                }
            }

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_WhiteBalance found: " + (mCaptureRequestKey_WhiteBalance != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_ISO found: " + (mCaptureRequestKey_ISO != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_ExposureTime found: " + (mCaptureRequestKey_ExposureTime != null));

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_HTC_Scene found: " + (mCaptureRequest_HTC_Scene != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_AutoHDR_Scene found: " + (mCaptureRequest_AutoHDR_Scene != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_QType found: " + (mCaptureRequest_QType != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_PhotoSolid_Parameters found: " + (mCaptureRequest_PhotoSolid_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_LowLight_AEX_ExposureTime found: " + (mCaptureRequest_LowLight_AEX_ExposureTime != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_LowLight_AEX_Sensitivity found: " + (mCaptureRequest_LowLight_AEX_Sensitivity != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_Hdr_DRchecker_Result found: " + (mCaptureRequest_Hdr_DRchecker_Result != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_QC_Reprocess_Flag found: " + (mCaptureRequest_QC_Reprocess_Flag != null));

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_FrontCam_Mirror_Image found: " + (mCaptureRequest_FrontCam_Mirror_Image != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_FrontCam_FaceBeauty_Strength found: " + (mCaptureRequest_FrontCam_FaceBeauty_Strength != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_Smile_Capture found: " + (mCaptureRequest_Smile_Capture != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_SwithcYuvPP found: " + (mCaptureRequest_SwithcYuvPP != null));
        }
    }

    /**
     * This takes vendor result keys and the exposure and sensitivity ranges from a capture result.
     * It does work only while a key is still missing and retries remain. After that, the range
     * values are no longer refreshed from later results.
     */
    private void GetAPI2CustomCaptureResultKeys(CaptureResult result)
    {
        // A null result returns before the counter, so it does not consume a retry.
        if (result == null)
        {
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - result is null");
            return;
        }

        // The scan runs if any key, static or per-instance, is still null. The shared static
        // counter can stop a new instance from ever filling its own per-instance keys.
        if ((mCaptureRequltKey_expTime_range == null || mCpatureResultKey_sensitivity_range == null
                || mCaptureRequltKey_laser_hand_covered == null || mCaptureResultKey_Q_Type_and_Frame_Valid == null
                || mCaptureResultKey_Hdr_DRcheckerResult == null || mCaptureResultKey_PhotoSolid_Parameters == null
                || mCaptureResultKey_LowLight_AEX_ExposureTime == null
                || mCaptureResultKey_LowLight_AEX_Sensitivity == null || mCaptureResultKey_Smile_Degree == null
                || mCaptureResultKey_Smile_Confidence == null || mCaptureResultKey_SuperPhoto_Parameters == null
                || mCaptureResultKey_SwithcYuvPP == null || mCaptureResultKey_lcdFlash_Color == null)
                && nCheckCustomCaptureRequltKeysCount <= 10)
        {
            // vendor keys are looked up by name, with a limited number of retries
            nCheckCustomCaptureRequltKeysCount++;
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() check count:", nCheckCustomCaptureRequltKeysCount);
            List<CaptureResult.Key<?>> valueAllCaptureResultKeyList = result.getKeys();
            for (CaptureResult.Key<?> keyItem : valueAllCaptureResultKeyList)
            {
                // Result keys match by substring, not by exact name. The null guard keeps the
                // first matching key and ignores later matches. So a longer name that contains one
                // of these strings would be taken if it came first in the list.
                if (mCaptureRequltKey_expTime_range == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.exp_time.range"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<long[]> key = (CaptureResult.Key<long[]>) keyItem;
                    mCaptureRequltKey_expTime_range = key;
                }

                if (mCpatureResultKey_sensitivity_range == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.sensitivity.range"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCpatureResultKey_sensitivity_range = key;
                }

                if (mCaptureRequltKey_laser_hand_covered == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.laser_hand_cover"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureRequltKey_laser_hand_covered = key;
                }

                if (mCaptureResultKey_Q_Type_and_Frame_Valid == null
                        && keyItem.getName().contains("com.htc.camera3.params.Qtype"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_Q_Type_and_Frame_Valid = key;
                }

                if (mCaptureResultKey_Hdr_DRcheckerResult == null
                        && keyItem.getName().contains("com.htc.camera3.params.autohdr.DRresult"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_Hdr_DRcheckerResult = key;
                }

                if (mCaptureResultKey_PhotoSolid_Parameters == null
                        && keyItem.getName().contains("com.htc.camera3.params.MFNR"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_PhotoSolid_Parameters = key;
                }

                if (mCaptureResultKey_LowLight_AEX_ExposureTime == null
                        && keyItem.getName().contains("com.htc.camera3.params.AEX.exp_time"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<long[]> key = (CaptureResult.Key<long[]>) keyItem;
                    mCaptureResultKey_LowLight_AEX_ExposureTime = key;
                }

                if (mCaptureResultKey_LowLight_AEX_Sensitivity == null
                        && keyItem.getName().contains("com.htc.camera3.params.AEX.sensitivity"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_LowLight_AEX_Sensitivity = key;
                }

                if (mCaptureResultKey_Smile_Degree == null
                        && keyItem.getName().contains("com.htc.camera3.params.smile_degree"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<byte[]> key = (CaptureResult.Key<byte[]>) keyItem;
                    mCaptureResultKey_Smile_Degree = key;
                }

                if (mCaptureResultKey_Smile_Confidence == null
                        && keyItem.getName().contains("com.htc.camera3.params.smile_confidence"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<byte[]> key = (CaptureResult.Key<byte[]>) keyItem;
                    mCaptureResultKey_Smile_Confidence = key;
                }

                if (mCaptureResultKey_SuperPhoto_Parameters == null
                        && keyItem.getName().contains("com.htc.camera3.params.Visidon"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_SuperPhoto_Parameters = key;
                }

                if (mCaptureResultKey_SwithcYuvPP == null
                        && keyItem.getName().contains("com.htc.camera3.params.switch_yuv_pp_result"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_SwithcYuvPP = key;
                }

                if (mCaptureResultKey_lcdFlash_Color == null
                        && keyItem.getName().contains("com.htc.camera3.params.lcd_flash_color"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_lcdFlash_Color = key;
                }
            }

            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureRequltKey_expTime_range found: " + (mCaptureRequltKey_expTime_range != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCpatureResultKey_sensitivity_range found: " + (mCpatureResultKey_sensitivity_range != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureRequltKey_laser_hand_covered found: " + (mCaptureRequltKey_laser_hand_covered != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Q_Type_and_Frame_Valid != null : " + (mCaptureResultKey_Q_Type_and_Frame_Valid != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Hdr_DRcheckerResult != null : " + (mCaptureResultKey_Hdr_DRcheckerResult != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_PhotoSolid_Parameters != null : " + (mCaptureResultKey_PhotoSolid_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_LowLight_AEX_ExposureTime != null : " + (mCaptureResultKey_LowLight_AEX_ExposureTime != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_LowLight_AEX_Sensitivity != null : " + (mCaptureResultKey_LowLight_AEX_Sensitivity != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Smile_Degree != null : " + (mCaptureResultKey_Smile_Degree != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Smile_Confidence != null : " + (mCaptureResultKey_Smile_Confidence != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_SuperPhoto_Parameters != null : " + (mCaptureResultKey_SuperPhoto_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_SwithcYuvPP != null : " + (mCaptureResultKey_SwithcYuvPP != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_lcdFlash_Color != null : " + (mCaptureResultKey_lcdFlash_Color != null));

            // Ranges are read only in a pass where their key is known. If the key is missing, the
            // static value from an earlier pass or instance stays as it was.
            if (mCaptureRequltKey_expTime_range != null)
            {
                m_rangevalue_expTime_range = result.get(mCaptureRequltKey_expTime_range);
                // A usable range needs at least two entries. A short or null array is only logged
                // and is still stored.
                if (m_rangevalue_expTime_range == null || m_rangevalue_expTime_range.length < 2)
                {
                    LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() m_rangevalue_expTime_range is wrong! null(" + (m_rangevalue_expTime_range == null) + ")");
                }
            }
            if (mCpatureResultKey_sensitivity_range != null)
            {
                m_rangevalue_sensitivity_range = result.get(mCpatureResultKey_sensitivity_range);
                if (m_rangevalue_sensitivity_range == null || m_rangevalue_sensitivity_range.length < 2)
                {
                    LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() m_rangevalue_sensitivity_range is wrong! null(" + (m_rangevalue_sensitivity_range == null) + ")");
                }
            }
            // The range calculation runs after every scan pass, whether or not the range keys or
            // values were found.
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() update CalculateSvTvBvRange");
            CalculateSvTvBvRange(true);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // HDR
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void GetAutoHdrCustomCaptureResult(CaptureResult captureResult)
    {
        // Rebuilds the HDR, PhotoSolid, low-light and SuperPhoto parameters from one capture
        // result. It returns early with no state change when the result is null or reprocessable
        // sessions are disabled for this camera.
        if(captureResult == null)
        {
            LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - captureResult is null.");
            return ;
        }


        if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
        {
            return ;
        }


        if (m_AutoHdrParameter != null) {
            m_CurrentQtype = m_AutoHdrParameter.getQType();

        }

        if (m_AutoHdrParameter != null) {
            m_CurrentFrameValid = m_AutoHdrParameter.getFrameValid();
        }

        boolean bOldPreCaptureAFTimeout = false;
        if(m_AutoHdrParameter != null)
            bOldPreCaptureAFTimeout = m_AutoHdrParameter.getPreCaptureAFTimeout();

        // A fresh parameter object is built for each result. Only the pre-capture AF timeout flag
        // carries over, so Q type and frame valid are read above first and serve as the previous
        // frame's values for the change logs.
        m_AutoHdrParameter = new AutoHdrParameter();

        m_AutoHdrParameter.setPreCaptureAFTimeout(bOldPreCaptureAFTimeout);

        // Key lookup is retried on every result for as long as any of these keys is still null.
        if(mCaptureResultKey_Q_Type_and_Frame_Valid == null || mCaptureResultKey_Hdr_DRcheckerResult == null ||
           mCaptureResultKey_PhotoSolid_Parameters == null || mCaptureResultKey_LowLight_AEX_ExposureTime == null ||
           mCaptureResultKey_LowLight_AEX_Sensitivity == null)
            GetAPI2CustomCaptureRequestKeys();

        if(mCaptureResultKey_Q_Type_and_Frame_Valid!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_Q_Type_and_Frame_Valid);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Q type parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setQTypeFrameValidParam(tmpArray);

                // m_CurrentQtype is null on the first result, so no change is logged then.
                if(m_CurrentQtype != null && m_CurrentQtype != m_AutoHdrParameter.getQType())
                    LOG.W("CameraController","GetAutoHdrCustomCaptureResult() Q type changed. " + m_CurrentQtype.ordinal() + " to " + m_AutoHdrParameter.getQType().ordinal());
                // FrameValid is compared only when the driver array has at least two entries.
                if(tmpArray.length >= 2 && m_CurrentFrameValid != m_AutoHdrParameter.getFrameValid())
                    LOG.W("CameraController","GetAutoHdrCustomCaptureResult() FrameValid changed. " + m_CurrentFrameValid + " to " + m_AutoHdrParameter.getFrameValid());
            }
        }

        if(mCaptureResultKey_Hdr_DRcheckerResult!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_Hdr_DRcheckerResult);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Hdr parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setHdrParams(tmpArray);
            }
        }

        if(mCaptureResultKey_PhotoSolid_Parameters!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_PhotoSolid_Parameters);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - PhotoSolid parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setPhotoSolidParams(tmpArray);
            }
        }

        if((mCaptureResultKey_LowLight_AEX_ExposureTime !=null) && (mCaptureResultKey_LowLight_AEX_Sensitivity !=null))
        {
            long tmpArray[] =  captureResult.get(mCaptureResultKey_LowLight_AEX_ExposureTime);
            int iso[] =  captureResult.get(mCaptureResultKey_LowLight_AEX_Sensitivity);


            if(tmpArray == null)
            {
               LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Lowlight AEX exposureTime queried from driver is null");
            }

            if(iso == null)
            {
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Lowlight Iso queried from driver is null");
            }

            // Low-light values are applied only as a pair. If either array is missing, neither is
            // set.
            if(tmpArray != null && iso != null)
            {
                m_AutoHdrParameter.setLowLightAEXParams(tmpArray,iso);
            }
        }

        m_AutoHdrParameter.setFlashRequired(IsNeedFlashLight());

        if(FeatureConfig.isSuperResolutionSupported(mCameraType) && (mCaptureResultKey_SuperPhoto_Parameters !=null))
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_SuperPhoto_Parameters);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - SuperPhoto parameter queried from driver is null");
            else
            {
                mCustomParameters.setSuperPhotoTuningParameter(tmpArray);
            }
            // The flash flag is set on the tuning parameter even when this result had no
            // SuperPhoto array, so it updates the previously stored parameter.
            mCustomParameters.getSuperPhotoTuningParameter().setFlashRequired(IsNeedFlashLight());
        }

        // Expects SENSOR_EXPOSURE_TIME in every result. Unboxing a missing value throws here.
        mCacheHdrInfoManager.updateCurrentISOExposureTime(calTotalISO(captureResult),
                captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue(),
                m_AutoHdrParameter.getQType()
        );

        if (mCameraType == CameraType.Front && FeatureConfig.isRetinaFlashlightSupported() && (mCaptureResultKey_lcdFlash_Color != null)){
            int tmpArray[] = captureResult.get(mCaptureResultKey_lcdFlash_Color);
            if (tmpArray == null) {
                LOG.E("CameraController", "GetAutoHdrCustomCaptureResult() - LcdFlash color queried from driver is null");
            } else if (tmpArray.length > 0) {
                // Only a color change is logged. The stored color is still rewritten on every
                // result.
                if (tmpArray[0] != mRetinaFlashlightColor) {
                    LOG.V("CameraController", "GetAutoHdrCustomCaptureResult() - LcdFlash color: " + String.format("0x%02X", tmpArray[0]));
                }
                mRetinaFlashlightColor = tmpArray[0];
            }
        }

    }

    /**
     * Scans the characteristics keys for vendor keys by name substring. It keeps only the first
     * match for each key.
     */
    private void GetAPI2CustomCharacteristicKeys()
    {
        if(mCameraCharacteristics == null)
        {
            LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristics is null");
            return ;
        }

        List<CameraCharacteristics.Key<?> > valueAllCameraCharacteristicsKeyList = mCameraCharacteristics.getKeys();
        for(CameraCharacteristics.Key<?> keyItem : valueAllCameraCharacteristicsKeyList)
        {
            if(mCameraCharacteristicsKey_UseCustomISOAndShutter ==null &&
                keyItem.getName().contains("com.htc.qcamera3.pro_mode.custom_key"))
            {
                mCameraCharacteristicsKey_UseCustomISOAndShutter = (CameraCharacteristics.Key<int []>)keyItem;
            }

            if(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold ==null &&
                    keyItem.getName().contains("com.htc.camera3.params.exp_time.threshold"))
            {
                mCameraCharacteristicsKey_Denoise_ExpTime_Threshold = (CameraCharacteristics.Key<long []>)keyItem;
                LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold" +
                        " main: "+getDenoiseExpTimeThreshold(CameraType.Main) + " front: "+getDenoiseExpTimeThreshold(CameraType.Front));
            }

            if(mCameraCharacteristicsKey_BurstShot_Skip_Duration == null &&
                    keyItem.getName().contains("com.htc.camera3.params.burst_time")) {
                mCameraCharacteristicsKey_BurstShot_Skip_Duration = (CameraCharacteristics.Key<int[]>) keyItem;

                int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_BurstShot_Skip_Duration);

                if(returnValue != null )
                {
                    LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_BurstShot_Skip_DurationSkipDuration:"+returnValue[0]);
                }
            }

            if(FeatureConfig.enableVideoAPI2() && mCameraCharacteristicsKey_SupportVideo1080P60FPS ==null ) {
                if(keyItem.getName().contains("com.htc.camera3.params.support_fastvideo_FHD"))
                {
                    mCameraCharacteristicsKey_SupportVideo1080P60FPS = (CameraCharacteristics.Key<int[]>) keyItem;
                    int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_SupportVideo1080P60FPS);

                    if(returnValue != null )
                    {
                        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_SupportVideo1080P60FPS:"+returnValue[0]);
                        // Only exactly 1 enables 1080p60. Any other value disables it.
                        if (returnValue[0] == 1){
                            mIsVideoAPI21080p60fpsSupported = true;
                        }else{
                            mIsVideoAPI21080p60fpsSupported = false;
                        }
                    }
                }else {
                    // Every non-matching key sets the flag to false until the video key is found.
                    // After that, the outer null check skips this block, so the last value set
                    // stays.
                    mIsVideoAPI21080p60fpsSupported = false;
                }
            }
        }

        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_UseCustomISOAndShutter found: "+ (mCameraCharacteristicsKey_UseCustomISOAndShutter != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold found: "+ (mCameraCharacteristicsKey_Denoise_ExpTime_Threshold != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_BurstShot_Skip_Duration found: "+ (mCameraCharacteristicsKey_BurstShot_Skip_Duration != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_SupportVideo1080P60FPS found: "+ (mCameraCharacteristicsKey_SupportVideo1080P60FPS != null));

    }

    /**
     * Returns the burst skip duration in nanoseconds. The first successful lookup, or the
     * fallback, is cached for every later call.
     */
    private int getBurstShotSkipDuration_ns()
    {
        int nRet = 0;

        try
        {
            boolean bFoundValue = true;

            if(mBurstShotSkipDuration != null)
            {
                nRet = mBurstShotSkipDuration;
            }
            else
            {

                if(mCameraCharacteristics == null)
                {
                    LOG.W("CameraController","getBurstShotSkipDuration() mCameraCharacteristics is null");
                    bFoundValue = false;
                }
                else if(mCameraCharacteristicsKey_BurstShot_Skip_Duration == null)
                {
                    LOG.W("CameraController","getBurstShotSkipDuration() mCameraCharacteristicsKey_BurstShot_Skip_Duration is null");
                    bFoundValue = false;
                }
                else
                {
                    int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_BurstShot_Skip_Duration);

                    if(returnValue == null )
                    {
                        LOG.W("CameraController","getBurstShotSkipDuration() return value is null");
                        bFoundValue = false;
                    }
                    else if(returnValue.length < 1)
                    {
                        LOG.W("CameraController","getBurstShotSkipDuration() return value size is wrong");
                        bFoundValue = false;
                    }
                    else
                    {
                        mBurstShotSkipDuration = returnValue[0];
                        LOG.W("CameraController","getBurstShotSkipDuration() got mBurstShotSkipDuration " + mBurstShotSkipDuration);
                    }
                }

                // The fallback is stored in mBurstShotSkipDuration, so later calls return 90
                // without asking the characteristics again, even if the key is found afterwards.
                if(bFoundValue == false)
                    mBurstShotSkipDuration = 90;

                nRet = mBurstShotSkipDuration;
            }
        }
        catch(Exception ex)
        {
            LOG.E("CameraController","getBurstShotSkipDuration() exception : " + ex);
        }


        // Converts milliseconds to nanoseconds, so the default of 90 gives 90,000,000 ns. The
        // product is an int, so values above 2147 ms wrap. If an exception is caught, nRet stays 0
        // and the method returns 0.
        return nRet * 1000000;
    }

    /**
     * Index 0 is used for main cameras and index 1 for all others. A null key, a null array or
     * fewer than two entries yields 0.
     */
    private long getDenoiseExpTimeThreshold(CameraType camType)
    {
        long nRet = 0;

        try
        {
            if(mCameraCharacteristics == null)
                LOG.W("CameraController","getDenoiseExpTimeThreshold() mCameraCharacteristics is null");
            else if(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold == null)
                LOG.W("CameraController","getDenoiseExpTimeThreshold() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold is null");
            else
            {
                long returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold);

                if(returnValue == null )
                    LOG.W("CameraController","getDenoiseExpTimeThreshold() return value is null");
                else if(returnValue.length < 2)
                    LOG.W("CameraController","getDenoiseExpTimeThreshold() return value size is wrong");
                else
                {
                    if(camType.isMainCamera())
                        nRet = returnValue[0];
                    else
                        nRet = returnValue[1];
                }
            }
        }
        catch(Exception ex)
        {
            LOG.E("CameraController","getDenoiseExpTimeThreshold() exception : " + ex);
        }

        // A threshold of 0 makes every exposure count as at or above it. In that case denoise is
        // always enabled and YUV PP switching is always disabled.
        return nRet;
    }

    /**
     * Turns edge and noise reduction on when exposure is at or above the per-camera threshold, and
     * off below it. It does nothing unless app-side YUV denoise control is enabled.
     */
    private void adjustDenoiseSetting(CameraType camType, CaptureResult result)
    {
        if (FeatureConfig.isControlYuvDenoiseOnApp() == false)
            return;

        if(result == null || camType == null)
            return;

        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if(exposureTime == null)
            LOG.E("CameraController","adjustDenoiseSetting - Exposure time is null.");
        else
        {
            long currExposureTime = exposureTime.longValue();

            Integer NoiseReductionMode = mPreviewRequestBuilder.get(CaptureRequest.NOISE_REDUCTION_MODE);

            boolean bCurrDenoiseDisabled = true;

            // A builder with no noise reduction mode is treated as denoise off, so the enable path
            // runs when exposure is at or above the threshold.
            if(NoiseReductionMode != null )
                bCurrDenoiseDisabled = NoiseReductionMode.equals(CameraMetadata.NOISE_REDUCTION_MODE_OFF);

            // A new repeating request is sent only when the wanted state differs from the builder.
            // Frames that need no change cost nothing.
            if(currExposureTime >= getDenoiseExpTimeThreshold(camType))
            {
                if(bCurrDenoiseDisabled == true)
                    setAPI2Denoise(true);
            }
            else
            {
                if(bCurrDenoiseDisabled == false)
                    setAPI2Denoise(false);
            }
        }

    }

    private void setAPI2Denoise(boolean enable )
    {

        LOG.W("CameraController", "setAPI2Denoise()+ enable:" + enable);

        try
        {
            // The lock and mCaptureSession are static, so all instances share them.
            synchronized(mcameraAPI2StateLock) {
                if (null == mCaptureSession || null == mPreviewRequestBuilder) {
                    LOG.V("CameraController", "setAPI2Denoise() mCaptureSession or mPreviewRequestBuilder is null. Ignore");
                } else {
                    if (enable) {
                        // Edge mode and noise reduction always change together.
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);

                    } else {
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                            mPreviewCaptureCallback, mBackgroundHandler);
                }
            }
        }
        catch(CameraAccessException e)
        {
            LOG.E("CameraController","setAPI2Denoise() - exception",e);

        }
        catch (IllegalStateException e) {
            LOG.E("CameraController","setAPI2Denoise() - exception",e);
        }
        LOG.V("CameraController","setAPI2Denoise()-");

    }

    private void adjustSwitchYuvPPSetting(CameraType camType, CaptureResult result)
    {
        if(FeatureConfig.isEnabledSwitchYuvPP() == false)
            return;

        if(result == null || camType == null)
            return;

        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if(exposureTime == null)
            LOG.E("CameraController","adjustSwitchYuvPPSetting - Exposure time is null.");
        else
        {
            long currExposureTime = exposureTime.longValue();

            // This runs opposite to denoise. Exposure at or above the threshold turns the switch
            // off, and shorter exposure turns it on.
            if(currExposureTime >= getDenoiseExpTimeThreshold(camType))
            {
                if(mEnabledSwitchYuvPP)
                    setAPI2SwitchYuvPP(false,true);
            }
            else
            {
                if(mEnabledSwitchYuvPP == false)
                    setAPI2SwitchYuvPP(true,true);
            }
        }
    }

    private void setAPI2SwitchYuvPP(boolean enable, boolean applyImmediately)
    {
        LOG.W("CameraController","setAPI2SwitchYuvPP()+ enable:"+enable + " apply:"+applyImmediately);

        try
        {
            synchronized (mcameraAPI2StateLock) {
                // The flag is updated before the session check. If the request can't be applied,
                // the adjust logic still treats the new state as current and won't retry.
                mEnabledSwitchYuvPP = enable;

                if (null == mCaptureSession || null == mPreviewRequestBuilder) {
                    LOG.V("CameraController", "setAPI2SwitchYuvPP() mCaptureSession or mPreviewRequestBuilder is null. Ignore");
                } else if(mCaptureRequest_SwithcYuvPP != null) {
                    // Only element 0 carries the on/off value. The other three stay 0.
                    int value[] = new int[4];
                    value[0] = enable ? 1 : 0;

                    mPreviewRequestBuilder.set(mCaptureRequest_SwithcYuvPP, value);

                    // With applyImmediately false, the builder is changed but the running
                    // repeating request keeps its old value until the next rebuild.
                    if(applyImmediately)
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                        mPreviewCaptureCallback, mBackgroundHandler);
                } else {
                    LOG.V("CameraController", "setAPI2SwitchYuvPP() mCaptureRequest_SwithcYuvPP is null. Ignore");
                }
            }
        }
        catch(CameraAccessException e)
        {
            LOG.E("CameraController","setAPI2SwitchYuvPP() - exception",e);

        }
        catch (IllegalStateException e) {
            LOG.E("CameraController","setAPI2SwitchYuvPP() - exception",e);
        }
        LOG.V("CameraController","setAPI2SwitchYuvPP()-");

    }

    /**
     * Returns false when the characteristics, the key or its value is missing.
     */
    private boolean isUseCustomIsoShutterspeed()
    {
        boolean bRet = false;

        if(mCameraCharacteristics != null) {
            if(mCameraCharacteristicsKey_UseCustomISOAndShutter != null) {

                int retValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_UseCustomISOAndShutter);

                if(retValue == null)
                {
                    LOG.V("CameraController","isUseCustomIsoShutterspeed() retValue is null");
                }
                else
                {
                    // Only a value of 1 enables custom ISO and shutter. An empty array throws
                    // here, because only the null case is checked.
                    if(retValue[0] == 1)
                        bRet = true;
                    else
                        bRet = false;
                }
            }
        }
        else
        {
            LOG.V("CameraController","isUseCustomIsoShutterspeed() mCameraCharacteristics is null");
        }

        return bRet;
    }


    /**
     * Each range is built only when it is missing or when a rebuild is forced. A null ISO,
     * exposure or AE compensation range returns at once, so the ranges after it are not built
     * either. With force, those ranges keep their earlier values.
     */
    public void CalculateSvTvBvRange(boolean bForceToRecalculate) {
        //calculate Sv
        if (RangeSv == null || bForceToRecalculate == true) {
            android.util.Range<Integer> ISORange = getISORange();

            if (ISORange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeSv : ISORange is null");
                return;
            }

            // Sv = log2(0.32 * ISO), so ISO 100 gives log2(32) = 5 and ISO 800 gives 8.
            RangeSv = new Range<Double>(Math.log(0.32 * (double)ISORange.getLower()) / Math.log(2),
                                        Math.log(0.32 * (double)ISORange.getUpper()) / Math.log(2));

            LOG.V("CameraController", "CalculateSvTvBvRange() RangeSv:[", RangeSv.minimum, ",", RangeSv.maximum, "]");
        }

        // calculate Tv
        if (RangeTv == null || bForceToRecalculate == true) {
            android.util.Range<Long> ExposureTimeRange = getExposureTimeRange();

            if (ExposureTimeRange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeTv : ExposureTimeRange is null");
                return;
            }

            // If either exposure bound is zero, the division would be infinite. In that case
            // RangeTv stays unchanged: null on first use, or the old value on a forced rebuild.
            if (ExposureTimeRange.getUpper() != 0 && ExposureTimeRange.getLower() != 0) {
                // Tv = log2(1e9 / ns). The longest exposure gives the smallest Tv, so the minimum
                // comes from getUpper(). Example: 8,000,000 ns (1/125 s) gives log2(125), about
                // 6.97.
                RangeTv = new Range<Double>(Math.log(Math.pow(10, 9) / (double)ExposureTimeRange.getUpper()) / Math.log(2),
                                            Math.log(Math.pow(10, 9) / (double)ExposureTimeRange.getLower()) / Math.log(2));
            }

            if (RangeTv != null) {
                LOG.V("CameraController", "CalculateSvTvBvRange() RangeTv:[", RangeTv.minimum, ",", RangeTv.maximum, "]");
            }
        }

        // calculate EV
        if (RangeEV == null || bForceToRecalculate == true) {
            android.util.Range<Integer> EVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            if (EVRange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  EVRange : EVRange is null");
                return;
            }

            RangeEV = new Range<Double>((double)EVRange.getLower(), (double)EVRange.getUpper());
            LOG.V("CameraController", "CalculateSvTvBvRange() RangeEV:[", RangeEV.minimum, ",", RangeEV.maximum, "]");
        }

        // calculate ISO
        if (RangeISO == null || bForceToRecalculate == true) {
            android.util.Range<Integer> range = getISORange();

            if (range == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeISO : range is null");
                return;
            }

            RangeISO = new Range<Double>((double)range.getLower(), (double)range.getUpper());
            LOG.V("CameraController", "CalculateSvTvBvRange() RangeISO:[", RangeISO.minimum, ",", RangeISO.maximum, "]");
        }

        // calculate ExposureTime
        if (RangeExposureTime == null || bForceToRecalculate == true) {
            android.util.Range<Long> range = getExposureTimeRange();

            if (range == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeExposureTime : range is null");
            } else {
                RangeExposureTime = new Range<Double>((double)range.getLower(), (double)range.getUpper());
                LOG.V("CameraController", "CalculateSvTvBvRange() RangeExposureTime:[", RangeExposureTime.minimum, ",", RangeExposureTime.maximum, "]");
            }
        }
    }

    /**
     * Returns zeros, and leaves m_RangeEVLimitation as it was, when a needed range is still null
     * or the exposure time is zero.
     */
    private PreviewExposureCompensationResult CalPreviewExposureCompensation(double CurrExposureTime,
                                                                            double CurrISO,
                                                                            double CurrEV,
                                                                            double TargetExposureTime,
                                                                            double TargetISO,
                                                                            boolean bSetBothExpTimeISO)
    {
        PreviewExposureCompensationResult Ret = new PreviewExposureCompensationResult();

        try {
            // The exposure time arrives in nanoseconds and is turned into seconds for
            // calSensorBrightness. Adding CurrEV makes the user's compensation part of the scene
            // brightness. Example: 1/125 s (8,000,000 ns) at ISO 100 with EV 0 gives a Bv of about
            // 6.97 - 5 = 1.97.
            double CurrBv = calSensorBrightness(CurrExposureTime / Math.pow(10, 9), CurrISO) + CurrEV;

            if (RangeSv == null || RangeTv == null) {
                CalculateSvTvBvRange(false);
            }

            // Three cases. If both values are fixed, only the leftover compensation is computed.
            // If the exposure time changed, ISO is solved from it. Otherwise the exposure time is
            // solved from the ISO. The exposure times are compared as exact doubles.
            if (bSetBothExpTimeISO == true) {
                Ret = CalExposureCompensationByTvSv(CurrBv, TargetExposureTime, TargetISO);
            } else if (CurrExposureTime != TargetExposureTime) {
                Ret = CalExposureCompensationBySv(CurrBv, TargetExposureTime, RangeSv);
                // With manual EV, each step scales the ISO by 2^(manualEV * step). Example:
                // manualEV 3 with a 1/3 step doubles the ISO. The result is then clamped to the
                // ISO range again.
                if (mTakePictureParams.manualEV != null && mEV_Step != null) {
                    LOG.V("CameraController", "CalPreviewExposureCompensation() ISO:", Ret.dTargetISO);// ISO
                    Ret.dTargetISO *= Math.pow(2, mTakePictureParams.manualEV * mEV_Step.doubleValue());
                    LOG.V("CameraController", "CalPreviewExposureCompensation()  cal ISO:", Ret.dTargetISO);// ISO

                    if (RangeISO != null) {
                        if (Ret.dTargetISO > RangeISO.maximum) {
                            Ret.dTargetISO = RangeISO.maximum;
                        } else if (Ret.dTargetISO < RangeISO.minimum) {
                            Ret.dTargetISO = RangeISO.minimum;
                        }
                    }
                }
            } else {
                Ret = CalExposureCompensationByTv(CurrBv, TargetISO, RangeTv);
                if (mTakePictureParams.manualEV != null && mEV_Step != null) {
                    LOG.V("CameraController", "CalPreviewExposureCompensation() EV: ", mTakePictureParams.manualEV, "ExposureTime:", Ret.dTargetExposureTime);// ExposureTime
                    // Same EV scaling as the ISO branch, applied to the solved exposure time and
                    // clamped to the exposure range.
                    Ret.dTargetExposureTime *= Math.pow(2, mTakePictureParams.manualEV * mEV_Step.doubleValue());
                    
                    if (RangeExposureTime != null) {
                        if (Ret.dTargetExposureTime > RangeExposureTime.maximum) {
                            Ret.dTargetExposureTime = RangeExposureTime.maximum;                            
                        } else if (Ret.dTargetExposureTime < RangeExposureTime.minimum) {
                            Ret.dTargetExposureTime = RangeExposureTime.minimum;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.V("CameraController", "CalPreviewExposureCompensation() exception:", e);
        }

        return Ret;
    }

    private PreviewExposureCompensationResult CalExposureCompensationByTvSv(double CurrBv,
                                                                            double SpecifyExposureTime,
                                                                            double SpecifyISO)
    {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (SpecifyExposureTime == 0) {
            LOG.E("CameraController", "CalExposureCompensationBySv SpecifyExposureTime == 0");
        } else {
            // Both values are fixed, so nothing is clamped. All of the gap between the current and
            // the chosen brightness becomes compensation. Example: CurrBv 2 with 1/125 s at ISO
            // 100 (Bv about 1.97) gives about +0.03.
            double SpecifySv = Math.log(0.32 * SpecifyISO) / Math.log(2);
            double SpecifyTv = Math.log(Math.pow(10, 9) / SpecifyExposureTime) / Math.log(2);
            double d = SpecifyTv - CurrBv; // It's useless currently
            double SpecifyBv = SpecifyTv - SpecifySv;

            dRet.dTargetISO = SpecifyISO;
            dRet.dTargetExposureTime = SpecifyExposureTime;
            dRet.dExposureCompensation = CurrBv - SpecifyBv;
            // No EV freedom is left when both exposure time and ISO are pinned.
            m_RangeEVLimitation = new Range<Double>(0.0, 0.0);
        }

        return dRet;
    }

    private PreviewExposureCompensationResult CalExposureCompensationByTv(double CurrBv, double SpecifyISO, Range<Double> rangeTv) {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (rangeTv != null) {
            double SpecifySv = Math.log(0.32 * SpecifyISO) / Math.log(2);
            // Tv = Bv + Sv. Example: Bv 2 at ISO 100 (Sv 5) gives Tv 7, which is 1e9 / 128 =
            // 7,812,500 ns.
            double TargetTv = CurrBv + SpecifySv;

            dRet.dTargetISO = SpecifyISO;

            dRet.dTargetExposureTime = Math.pow(10, 9) / Math.pow(2, TargetTv);

            if (RangeExposureTime != null) {
                if (dRet.dTargetExposureTime < RangeExposureTime.minimum) {
                    dRet.dTargetExposureTime = RangeExposureTime.minimum;
                } else if (dRet.dTargetExposureTime > RangeExposureTime.maximum) {
                    dRet.dTargetExposureTime = RangeExposureTime.maximum;
                }
            }

            // Compensation stays 0 while TargetTv is inside rangeTv. Above the maximum it is
            // positive, because the scene is too bright for the shortest exposure.
            if (TargetTv - rangeTv.maximum > 0) {
                dRet.dExposureCompensation = TargetTv - rangeTv.maximum;
            } else if (TargetTv - rangeTv.minimum < 0) {
                dRet.dExposureCompensation = TargetTv - rangeTv.minimum;
            }

            // m_RangeEVLimitation is the EV offset still reachable from TargetTv. One side is
            // pinned to 0 when the target already lies beyond that limit.
            if (rangeTv.maximum < TargetTv) {
                m_RangeEVLimitation = new Range<Double>(rangeTv.minimum - TargetTv, 0.0);
            } else if (rangeTv.minimum > TargetTv) {
                m_RangeEVLimitation = new Range<Double>(0.0, rangeTv.maximum - TargetTv);
            } else {
                m_RangeEVLimitation = new Range<Double>(rangeTv.minimum - TargetTv, rangeTv.maximum - TargetTv);
            }
        }

        return dRet;
    }

    private PreviewExposureCompensationResult CalExposureCompensationBySv(double CurrBv, double SpecifyExposureTime, Range<Double> rangeSv) {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (rangeSv != null) {
            if (SpecifyExposureTime == 0) {
                LOG.E("CameraController", "CalExposureCompensationBySv SpecifyExposureTime == 0");
            } else {
                double SpecifyTv = Math.log(Math.pow(10, 9) / SpecifyExposureTime) / Math.log(2);

                double TargetSv = SpecifyTv - CurrBv;

                dRet.dTargetExposureTime = SpecifyExposureTime;
                // Inverse of Sv = log2(0.32 * ISO), that is ISO = 2^Sv / 0.32. Example: Sv 5 gives
                // 32 / 0.32 = 100.
                dRet.dTargetISO = Math.pow(2, (TargetSv - (Math.log(0.32) / Math.log(2))));

                if (RangeISO != null) {
                    if (dRet.dTargetISO < RangeISO.minimum) {
                        dRet.dTargetISO = RangeISO.minimum;
                    } else if (dRet.dTargetISO > RangeISO.maximum) {
                        dRet.dTargetISO = RangeISO.maximum;
                    }
                }

                // The sign matches the Tv case. A TargetSv above the maximum means a dark scene,
                // which gives negative compensation.
                if (TargetSv - rangeSv.maximum > 0) {
                    dRet.dExposureCompensation = rangeSv.maximum - TargetSv;
                } else if (TargetSv - rangeSv.minimum < 0) {
                    dRet.dExposureCompensation =  rangeSv.minimum - TargetSv;
                }

                if (rangeSv.maximum < TargetSv) {
                    m_RangeEVLimitation = new Range<Double>(rangeSv.minimum - TargetSv, 0.0);
                } else if (rangeSv.minimum > TargetSv) {
                    m_RangeEVLimitation = new Range<Double>(0.0, rangeSv.maximum - TargetSv);
                } else {
                    m_RangeEVLimitation =  new Range<Double>(rangeSv.minimum - TargetSv, rangeSv.maximum - TargetSv);
                }
            }
        }

        return dRet;
    }

    /**
     * Bv = log2(1/t) - log2(0.32 * ISO), with t in seconds. A zero exposure time returns 0 instead
     * of an infinite value.
     */
    public double calSensorBrightness(double dExposureTime, double dISO)//in sec
    {
        double dRet = 0;

        if (dExposureTime != 0) {
            dRet = (Math.log(1 / dExposureTime) - Math.log(0.32 * dISO)) / Math.log(2);
        }
        return dRet;
    }
	
    /**
     * A null mode and any mode other than on or auto both give plain auto exposure with no flash.
     */
    public Integer getAEEnableAPI2Value(String FlashMode, boolean bIsForCapture)
    {
        Integer nRet = CameraMetadata.CONTROL_AE_MODE_ON;

        if (FlashMode != null) {
            // TBD: check mode is in SupportedMode
            if (FlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
            } else if (FlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
            } else {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON;//flash off
            }
        } else {
            LOG.W("CameraController", "getAEEnableAPI2Value() FlashMode == null");
        }

        return nRet;
    }

    /**
     * Without cached parameters, only a warning is logged and the initial default is returned.
     */
    public final String getStringCameraParameterAPI2(String key) {
        String srtRet = "";

        if (mCachedCameraParameters != null) {
            srtRet = mCachedCameraParameters.get(key);
        } else {
            LOG.W("CameraController", "getStringCameraParameterAPI2() mCameraCharacteristics is null for key:" + key);
        }

        return srtRet;
    }
	
    public final int getIntCameraParameterAPI2(String key) {
        int nRet = 0;

        if (mCachedCameraParameters != null) {
            nRet = mCachedCameraParameters.getInt(key);
        } else {
            LOG.W("CameraController", "getIntCameraParameterAPI2() mCameraCharacteristics is null for key:" + key);
        }

        return nRet;
    }
	
    public boolean ReadyToCaptureAPI2() {
        return mReadyToCaptureAPI2;
    }
	
    /**
     * A null array counts as not containing the mode.
     */
    private boolean contains(int[] modes, int mode) {
        if (modes != null) {
            for (int i : modes) {
                if (i == mode) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }
	
    /**
     * Maps camera1 areas (-1000..1000) into the zoom crop rectangle. Example: with a crop 4000
     * wide at left 0, left -1000 maps to 0 and left 0 maps to 2000. An area 200 wide becomes 400
     * pixels wide.
     */
    private MeteringRectangle[] CameraAreasToMeteringRectangles(List<Camera.Area> reference) {
    	MeteringRectangle[] transformed = null;
        if (reference == null) {
        	// A null list gives one all-zero rectangle. Weight 0 is the camera2 "don't care"
        	// value. An empty list, or no zoom crop, returns null instead.
        	transformed = new MeteringRectangle[]{new MeteringRectangle(0, 0, 0, 0, 0)};
        	return transformed;
        }

        Rect rectSensorActiveArraySize = null;
        Rect rectSensor = null;
        int nXShift = 0, nYShift = 0;

        if (mCameraCharacteristics != null) {
            rectSensorActiveArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (mTakePictureParams != null && mTakePictureParams.rectZoomCrop != null) {
                rectSensor = mTakePictureParams.rectZoomCrop;
                nXShift = rectSensor.left;
                nYShift = rectSensor.top;
            }
        }

        if (rectSensor != null) {
            if (reference.size() > 0) {
            	transformed = new MeteringRectangle[reference.size()];
                int nNewX = 0, nNewY = 0, nNewWidth = 0, nNewHeight = 0;

                for (int i = 0; i < reference.size(); i++) {
                    Camera.Area source = reference.get(i);

                    if (rectSensor != null) {
                        nNewX = (source.rect.left + 1000) * rectSensor.width() / 2000 + nXShift;
                        nNewY = (source.rect.top + 1000) * rectSensor.height() / 2000 + nYShift;
                    }

                    nNewWidth = rectSensor.width() * source.rect.width() / 2000;
                    nNewHeight = rectSensor.height() * source.rect.height() / 2000;
                    // Shrink width/height so the rectangle stays inside the active array
                    if (nNewX + nNewWidth >= rectSensorActiveArraySize.width()) {
                        nNewWidth = rectSensorActiveArraySize.width() - 1 - nNewX;
                    } // if
                    if (nNewY + nNewHeight >= rectSensorActiveArraySize.height()) {
                        nNewHeight = rectSensorActiveArraySize.height() - 1 - nNewY;
                    } // if

                    LOG.V("CameraController", "CameraAreasToMeteringRectangles() ",
                            " rectSensor.width:", rectSensor.width(),
                            " ectSensor.height:", rectSensor.height(),
                            " nXShift:", nXShift,
                            " nYShift:", nYShift,
                            " nNewX:", nNewX,
                            " nNewY:", nNewY,
                            " nNewWidth:", nNewWidth,
                            " nNewHeight:", nNewHeight);
                    transformed[i] = new MeteringRectangle(nNewX, nNewY, nNewWidth, nNewHeight, source.weight);
                }
            }
        } else {
            LOG.V("CameraController", "CameraAreasToMeteringRectangles() rectSensor is null");
        }

        return transformed;
    }

    /**
     * Returns null when srcFaces is null (the exception is caught) or when the cropped sensor area
     * is empty.
     */
    private Camera.Face[] ConvertCam2FaceToCam1(Face[] srcFaces, byte[] srcSmileDegree, byte[] srcSmileConfidence)
    {
    	Camera.Face[] retFaces = null;

        try {
            int nIndex = 0;
            int nXShift = 0, nYShift = 0;
            Rect rectSensor = new Rect(0, 0, 0, 0);

            if (mCameraCharacteristics != null) {
                rectSensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                if (mPreviewSize != null) {
                    AspectRatio aspSensor = AspectRatio.getAspectRatio(rectSensor.width(), rectSensor.height());
                    AspectRatio aspPreview = AspectRatio.getAspectRatio(mPreviewSize);

                    // The active array is cropped around its center to the preview aspect ratio,
                    // and the face bounds are shifted by the cropped margin. Example: a 4000x3000
                    // array with a 16:9 preview gives nYShift = (3000 - 4000 / 1.778) / 2 = 375.
                    if (aspSensor != aspPreview) {
                        if (aspSensor.ratio > aspPreview.ratio) { // crop left and right
                            nXShift = (int)(rectSensor.width() - (rectSensor.height() * aspPreview.ratio)) / 2;
                            rectSensor.left = rectSensor.left + nXShift;
                            rectSensor.right = rectSensor.right - nXShift;
                        } else {    // crop top and bottom
                            if (aspPreview.ratio != 0) {
                                nYShift = (int)(rectSensor.height() - (rectSensor.width() / aspPreview.ratio)) / 2;
                                rectSensor.top = rectSensor.top + nYShift;
                                rectSensor.bottom = rectSensor.bottom - nYShift;
                            }
                        }
                    }
                }
            }

            int nSensorWidth = rectSensor.width();
            int nSensroHeight = rectSensor.height();

            if (nSensorWidth > 0 && nSensroHeight > 0) {
                retFaces = new Camera.Face[srcFaces.length];

                for (nIndex = 0; nIndex < srcFaces.length; nIndex++) {
                    retFaces[nIndex] = new Camera.Face();
                    retFaces[nIndex].score = srcFaces[nIndex].getScore();
                    // A face without an id (-1) gets its array index, so ids stay distinct.
                    retFaces[nIndex].id = (srcFaces[nIndex].getId() != -1 ? srcFaces[nIndex].getId() : nIndex);
                    retFaces[nIndex].leftEye = srcFaces[nIndex].getLeftEyePosition();
                    retFaces[nIndex].rightEye = srcFaces[nIndex].getRightEyePosition();
                    retFaces[nIndex].mouth = srcFaces[nIndex].getMouthPosition();

                    // map sensor coordinates of the cropped area to the camera1 range (-1000~1000)
                    retFaces[nIndex].rect = new Rect(
                            (srcFaces[nIndex].getBounds().left - nXShift) * 2000 / nSensorWidth - 1000,
                            (srcFaces[nIndex].getBounds().top - nYShift) * 2000 / nSensroHeight - 1000,
                            (srcFaces[nIndex].getBounds().right - nXShift) * 2000 / nSensorWidth - 1000,
                            (srcFaces[nIndex].getBounds().bottom - nYShift) * 2000 / nSensroHeight - 1000);

                    // Smile data is added only when both arrays have an entry for this face.
                    if (srcSmileDegree != null && srcSmileDegree.length > nIndex &&
                            srcSmileConfidence != null && srcSmileConfidence.length > nIndex &&
                            mHtcWrapCamera != null) {
                        mHtcWrapCamera.AddSmileInfo(retFaces[nIndex], srcSmileDegree[nIndex], srcSmileConfidence[nIndex]);
                    }
                }
            } else {
                LOG.V("CameraController", "ConvertCam2FacetoCam1() width or height is wrong");
            }
        } catch (Exception e) {
            LOG.E("CameraController", "ConvertCam2FacetoCam1() exception: ", e);
        }

        return retFaces;
    }

    /**
     * Returns four ints per face: left, top, width and height in active-array pixels. Left and top
     * are shifted by the crop margin for the picture aspect ratio; width and height are not
     * scaled. A null srcFaces is caught and null is returned.
     */
    public int[] getFaceCoordinates(Face[] srcFaces) {
        int[] faceCoordinates = null;
        int nXShift = 0, nYShift = 0;
        try {
            if (mCameraCharacteristics != null) {
                Rect rectSensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                if (mPictureSize != null) {
                    AspectRatio aspSensor = AspectRatio.getAspectRatio(rectSensor.width(), rectSensor.height());
                    AspectRatio aspPicture = AspectRatio.getAspectRatio(mPictureSize);
                    LOG.V("CameraController", "mPictureSize: " + mPictureSize);
                    if (aspSensor != aspPicture) {
                        if (aspSensor.ratio > aspPicture.ratio) { // crop left and right
                            nXShift = (int)(rectSensor.width() - (rectSensor.height() * aspPicture.ratio)) / 2;
                        } else {    // crop top and bottom
                            if (aspPicture.ratio != 0) {
                                nYShift = (int)(rectSensor.height() - (rectSensor.width() / aspPicture.ratio)) / 2;
                            }
                        }
                    }
                }
            } 
            faceCoordinates = new int[srcFaces.length*4];
            for (int i=0;i<srcFaces.length;i++) {
                LOG.V("CameraController", String.format("srcFaces[%d]: %s", i, srcFaces[i]));
                faceCoordinates[i*4] = srcFaces[i].getBounds().left - nXShift;
                faceCoordinates[i*4+1] = srcFaces[i].getBounds().top - nYShift;
                faceCoordinates[i*4+2] = srcFaces[i].getBounds().right - srcFaces[i].getBounds().left;
                faceCoordinates[i*4+3] = srcFaces[i].getBounds().bottom - srcFaces[i].getBounds().top;
            }
        } catch (Exception ex) {
            LOG.E("CameraController", "getFaceCoordinates() exception: ", ex);
        }
        return faceCoordinates;
    }

    /**
     * Keeps the input order. A null list throws, because there is no guard here.
     */
    public List<com.htc.camera2.imaging.Size> ConvertListSize(List<Camera.Size> sizeList) {
        List<com.htc.camera2.imaging.Size> listRet = new ArrayList<com.htc.camera2.imaging.Size>();

        for(Camera.Size sizeTmp : sizeList ) {
            listRet.add(ConvertSize(sizeTmp));
        }
        return listRet;
    }

    /**
     * One expected exposure. nTimeStamp picks the matching input Image and nEV is passed to the
     * engine. Index order follows HdrEngine.EvType ordinals.
     */
    public class HDRFrame {
        public long nTimeStamp = 0;
        public int nEV = 0;

        public HDRFrame() {
            clean();
        }
        public void clean() {
            nTimeStamp = 0;
            nEV = 0;
        }
    }

    /**
     * Per-frame record of a burst result, used by the None, PhotoSolid and AEX paths. The
     * timestamps later select the matching cached images.
     */
    public class AEXFrame{

        public long nTimeStamp;
        public int nISO;
        public long lExp;

        public AEXFrame(){
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
            clean();
        }

        public void clean() {
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
        }
    }

    /**
     * Manual exposure values to carry into the reprocessed JPEG. Only the LowLightAEX path fills
     * it.
     */
    private class ExtraExifInfo {
        int ISO;
        int ISP_ISO;
        long ExposureTime;
        ExtraExifInfo(){
            ISO = 0;
            ISP_ISO = 0;
            ExposureTime = 0;
        }
    }

    /**
     * Wraps the legacy Camera.Size in the app's own Size type.
     */
    public com.htc.camera2.imaging.Size ConvertSize( Camera.Size sizeSrc )
    {
        return new com.htc.camera2.imaging.Size(sizeSrc);
    }
    /**
     * Converts element by element and keeps the order. An empty list gives an empty list; a null
     * list throws NullPointerException from the for-each.
     */
    public List<com.htc.camera2.imaging.Size> ConvertListSize_UtilSize( List<android.util.Size> sizeList )
    {
        List<com.htc.camera2.imaging.Size> listRet = new ArrayList<com.htc.camera2.imaging.Size>();
        for( android.util.Size sizeTmp : sizeList )
        {
            com.htc.camera2.imaging.Size size = ConvertSize(sizeTmp);
            listRet.add( size );
        }
        return listRet;
    }
    public com.htc.camera2.imaging.Size ConvertSize( android.util.Size sizeSrc )
    {
        return new com.htc.camera2.imaging.Size(sizeSrc);
    }

    public void setCameraActivity(HTCCamera activity) {
        this.mCameraActivity = activity;
    }

    /**
     * Starts a capture for the current mode. In tuning builds it either arms the frame-valid wait
     * (when simulateFrameValid is set) or captures PhotoSolid at once. Otherwise it only moves to
     * the waiting state and leaves the capture to whatever acts on that state.
     */
    private void prepareTakePictureByMode() {
        LOG.W("CameraController", "prepareTakePictureByMode() +");
        CaptureHandle captureHandle = m_CaptureHandle;
        // ALLOW_TUNING is compared with 1 here. The capture code treats 0 as "use the
        // autoHdrParameter values" and anything else as "use the PhotoSolidEngine tuning
        // constants".
        if( PhotoSolidEngine.ALLOW_TUNING == 1 )
        {
            if(simulateFrameValid)
            {
                // The invalid-frame count restarts at 0 for each new wait, so frames counted
                // before this capture do not shorten it.
                m_FrameInvalidCount = 0;
                mStateAPI2 = cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE;
            }
            else
            {
                try {
                    // A clone is passed because takeAutoHdrByMode writes into its parameter
                    // (Input_Num, Merge_Num, capture times, metadata). Capturing with
                    // m_AutoHdrParameter itself would carry those edits into the next shot.
                    takeAutoHdrByMode(AutoHdrQtype.PhotoSolid, (AutoHdrParameter) m_AutoHdrParameter.clone());
                } catch (CloneNotSupportedException e) {
                    // If cloning fails, nothing is captured and no shutter or picture callback is
                    // sent.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Repeated calls while already waiting return at once, so a second press does not
            // restart the wait. The closing log line is skipped on this path.
            if (mStateAPI2 == cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE)
            {
                return;
            }
            mStateAPI2 = cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE;
        }

        LOG.W("CameraController", "prepareTakePictureByMode() -");
    }

    /**
     * Takes one picture in the given mode. First, free-buffer checks may reject the shot or lower
     * it to a single frame. Then the scene, the config and engine availability can also force
     * None. Finally one switch case either takes frames from the cache or fires its own burst, and
     * restores preview flash, AE and focus before the output image is requested. Buffer rejections
     * report onShutter(true) and a picture with null data and -1. With a null mCacheImageManager
     * all checks are skipped and the switch is never entered, so neither callback fires.
     */
    public void takeAutoHdrByMode(AutoHdrQtype mode, AutoHdrParameter autoHdrParameter) {

        // Called before any decision, so it happens even when the shot is rejected further down.
        if( mCacheImageManager != null )
        {
            mCacheImageManager.stopDropFrameCount();
        }

        // Orientation, creation time and mirroring are attached to the parameter only when the
        // foreground service is enabled; otherwise they are not set here.
        if( FeatureConfig.isEnableForegroundService() ) {
            LOG.W("CameraController", "takeAutoHdrByMode() set rotation");
            autoHdrParameter.setCaptureOrientation(mRotation);
            autoHdrParameter.setCaptureCreationTime(m_CaptureHandle.creationTime);
            if (mCameraType != null && mCameraType.isFrontCamera()) {
                // Mirroring is turned on only when front-cam-mirror-image is exactly 1.
                autoHdrParameter.setSaveMirror( ((Integer)m_Camera2Parameters.get("front-cam-mirror-image")) == 1 );
            }
        }

        LOG.W("CameraController", "takeAutoHdrByMode() - mode: "+mode);
        // A Merge_Num of 0 gives PhotoSolid nothing to merge. The whole PhotoSolid parameter set
        // is replaced with the defaults of a fresh AutoHdrParameter, not only Merge_Num.
        if( mode.equals(AutoHdrQtype.PhotoSolid) && autoHdrParameter.getPhotoSolidParams().Merge_Num == 0 ) {
            LOG.E("CameraController", "takeAutoHdrByMode() - Wrong PhotoSolid Merge_Num!!! Apply default params");
            autoHdrParameter.setPhotoSolidParams(new AutoHdrParameter().getPhotoSolidParams());
        }
        // Taken once here, so every callback below reports against the handle that was current
        // when this capture began, even if m_CaptureHandle is replaced meanwhile.
        CaptureHandle captureHandle = m_CaptureHandle;

        // Timing is recorded only in dump builds: touch start, touch end and now, with now taken
        // from elapsedRealtimeNanos.
        if( FeatureConfig.isDumpAllCacheImage() ){
            autoHdrParameter.setCaptureTimeParams(autoHdrParameter.new CaptureTimeParams(mCaptureTime_TouchDeviceStart,mCaptureTime_TouchDeviceEnd,SystemClock.elapsedRealtimeNanos()));
        }

        boolean bIgnoreQtypeForZSL = false;

        // Any scene other than Auto, Hdr and AutoHdr always takes a single plain frame, and the
        // cached frame then need not match a Q type.
        Scene currentScene = (Scene) getCamera2Parameter("scene");
        if( currentScene.equals(Scene.Auto) == false &&
            currentScene.equals(Scene.Hdr) == false &&
            currentScene.equals(Scene.AutoHdr) == false )
        {
            LOG.W("CameraController", "takeAutoHdrByMode() - Current scene should always take mode: None, ignore Q type");
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
        }

        if( mode.equals(AutoHdrQtype.None) &&
            autoHdrParameter.getQType().equals(mode) == false )
        {
            //If it is not None at first then we may use ZSL images
            bIgnoreQtypeForZSL = true;
        }

        // Set only in the None and PhotoSolid cases, from isNeedToTriggerCaptureBurst.
        boolean bForceToTriggerCaptureBurst = false;
        if( mCacheImageManager != null )
        {
            // Number of cache buffers not held by any pending task. It is read once, and every
            // threshold below is compared with this one value.
            int nUnusedImagesSize = mCacheImageManager.getUnusedImageSize();
            LOG.W("CameraController", "takeAutoHdrByMode() - UnusedImage:" + nUnusedImagesSize);
            boolean bRejectCapture = false;
            // General floor: at or below FORCE_REJECT_THRESHOLD free buffers the shot is rejected
            // in every mode, unless the rule just below lets a plain JPEG through.
            if (nUnusedImagesSize <= Cam2CacheImageManager.FORCE_REJECT_THRESHOLD)
            {
                bRejectCapture = true;
            }

            // When both the config and the cache manager allow a direct JPEG, the general floor is
            // lifted and only the mode-specific checks below decide.
            if (FeatureConfig.allowChangeAutoHdrToNone())
            {
                if (mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                    bRejectCapture = false;
            }

            if( bRejectCapture == false )
            {
                if( mode.equals(AutoHdrQtype.PhotoSolid) ||
                    mode.equals(AutoHdrQtype.PhotoSolid_LowLightAEX) )
                {
                    // These checks apply only when PhotoSolid may not be lowered to None. If it
                    // may, low buffers lower the mode further down instead of rejecting.
                    if( mCacheImageManager.allowChangeToNoneFromPhotoSolid() == false ) {
                        // At or below the PhotoSolid reject threshold there are not enough free
                        // buffers for a PhotoSolid input set.
                        if (nUnusedImagesSize <= mCacheImageManager.getForceRejectThredhold_PhotoSolid())
                        {
                            bRejectCapture = true;
                        }
                        if( bRejectCapture )
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - Reject by FORCE_REJECT_THRESHOLD_PHOTOSOLID");
                        }
                        else
                        {
                            int nInput = 0;
                            if( PhotoSolidEngine.ALLOW_TUNING == 0 ) {
                                nInput = autoHdrParameter.getPhotoSolidParams().Input_Num;
                            } else {
                                nInput = PhotoSolidEngine.PHOTOSOLID_input_num;
                            }
                            // Buffers this capture may take while leaving the PhotoSolid threshold
                            // free. Example: 10 unused and a threshold of 4 give a limit of 6.
                            int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceRejectThredhold_PhotoSolid();
                            // With direct JPEG allowed, the amount kept back is the output reserve
                            // plus the pool reserve instead. Example: 10 unused with reserves 2
                            // and 3 give a limit of 5.
                            if (FeatureConfig.allowChangeAutoHdrToNone())
                                nLimitCaptureSize = nUnusedImagesSize - (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                        mCacheImageManager.getForceRejectThredhold_ReservePool());

                            // The limit is never below 2 frames, since one frame cannot be merged.
                            // This can push the limit above what the buffers allow, which the next
                            // check catches.
                            if( nLimitCaptureSize <= 1 )
                            {
                                nLimitCaptureSize = 2;
                            }

                            // Rejects when taking nLimitCaptureSize would leave fewer buffers than
                            // both reserves together. Example: 6 unused with reserves 2 + 3 gives
                            // a raw limit of 1, raised to 2; 6 - 2 = 4 is below 5, so the shot is
                            // rejected. With the reserve-based limit the test can only fire after
                            // that raise to 2.
                            if( nUnusedImagesSize - nLimitCaptureSize < (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                                                         mCacheImageManager.getForceRejectThredhold_ReservePool()))
                            {
                                bRejectCapture = true;
                                LOG.W("CameraController", "takeAutoHdrByMode() - Reject by photosolid FORCE_REJECT_THRESHOLD_RESERVE");
                            }
                        }
                    }
                }
                else if(mode.equals(AutoHdrQtype.Hdr))
                {
                    // As for PhotoSolid, HDR is rejected for low buffers only when it may not be
                    // lowered to None.
                    if( mCacheImageManager.allowChangeToNoneFromHdr() == false )
                    {
                        if( nUnusedImagesSize <= mCacheImageManager.getForceRejectThredhold_HDR() )
                        {
                            bRejectCapture = true;
                        }
                        if( bRejectCapture )
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - Reject by FORCE_REJECT_THRESHOLD_HDR");
                        }
                    }
                }
            }

            // A rejection closes nothing. It only puts preview back to its normal flash and AE
            // state and tells the caller the shot produced no picture.
            if( bRejectCapture )
            {
                LOG.W("CameraController", "takeAutoHdrByMode() - Force to reject this capture");

                try
                {
                    // After this, the camera will go back to the normal state of preview.
                    synchronized( mcameraAPI2StateLock ) {
                        // The one-off capture with FLASH_MODE_OFF is submitted before the
                        // repeating request is replaced, so a request with flash off goes out at
                        // once.
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                        setFlashlightMode(FlashMode.Off);
                        // Flash and AE are both set on the shared preview builder before build(),
                        // so the new repeating request carries the user's AE mode with flash off.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    // Runs after the lock is released but inside the try. If a session call above
                    // throws, focus is not restored here.
                    setFocusMode(mFocusMode);
                }
                catch( CameraAccessException e )
                {
                    LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                }
                catch( IllegalStateException e )
                {
                    LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                }

                LOG.W("CameraController", "takeAutoHdrByMode() - Reject. onShutter");
                // onShutter(true) marks the shutter of a rejected shot; the successful paths below
                // pass false.
                if( CB_Shutter != null ) {
                    CB_Shutter.onShutter(true);
                }

                LOG.W("CameraController", "takeAutoHdrByMode() - Reject. CB_Jpeg");
                // Null data with -1 is the "no picture" result used by every rejection and
                // closed-session path in this method.
                if( CB_Jpeg != null ) {
                    CB_Jpeg.onPictureTaken(new PictureInfo(null,
                            -1,
                            captureHandle), CameraController.this);
                }
                return;
            }

            // Checked only after a shot survived the reject checks. When HDR may be lowered and
            // the buffers are at or below the single-shot threshold, HDR becomes a single frame.
            if( mCacheImageManager.allowChangeToNoneFromHdr() &&
                mode.equals(AutoHdrQtype.Hdr) &&
                nUnusedImagesSize <= mCacheImageManager.getForceSingleShotThredhold_HDR() )
            {
                LOG.W("CameraController", "takeAutoHdrByMode() - final mode: jpeg");
                LOG.W("CameraController", "takeAutoHdrByMode() - Force to change mode from HDR to None");
                // With direct JPEG allowed, the cache is bypassed altogether: flash is turned off,
                // preview restored, and captureStillPictureLocked takes the picture.
                if (FeatureConfig.allowChangeAutoHdrToNone() && mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                {
                    LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly.");
                    try
                    {
                        LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. turn off flash");
                        synchronized( mcameraAPI2StateLock ) {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                            setFlashlightMode(FlashMode.Off);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                        }
                        setFocusMode(mFocusMode);
                    }
                    catch( CameraAccessException e )
                    {
                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                    }
                    catch( IllegalStateException e )
                    {
                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                    }
                    LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. trigger");
                    captureStillPictureLocked();
                    // Returns so none of the cache-based paths run for this shot.
                    return;
                }
                // Otherwise the single frame comes from the cache, without requiring a Q-type
                // match.
                mode = AutoHdrQtype.None;
                bIgnoreQtypeForZSL = true;
            }

            if( mode.equals(AutoHdrQtype.PhotoSolid) ||
                mode.equals(AutoHdrQtype.PhotoSolid_LowLightAEX) )
            {
                // Frames the PhotoSolid input needs: the parameter's Input_Num normally, or the
                // engine's tuning constant in tuning builds.
                int nTakePhotoSize = 0;
                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                    nTakePhotoSize = autoHdrParameter.getPhotoSolidParams().Input_Num;
                } else {
                    nTakePhotoSize = PhotoSolidEngine.PHOTOSOLID_input_num;
                }
                if( mCacheImageManager.allowChangeToNoneFromPhotoSolid() ) {
                    // At or below the single-shot threshold PhotoSolid gives way to one frame,
                    // either a direct JPEG or a cached None frame.
                    if( nUnusedImagesSize <= mCacheImageManager.getForceSingleShotThredhold_PhotoSolid() )
                    {
                        LOG.W("CameraController", "takeAutoHdrByMode() - final mode: jpeg");
                        LOG.W("CameraController", "takeAutoHdrByMode() - Force to change mode from " + mode + " to None");

                        if (FeatureConfig.allowChangeAutoHdrToNone() && mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly.");
                            try
                            {
                                LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. turn off flash");

                                synchronized (mcameraAPI2StateLock) {
                                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                            mBackgroundHandler);
                                    setFlashlightMode(FlashMode.Off);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                            mBackgroundHandler);
                                }
                                setFocusMode(mFocusMode);
                            }
                            catch( CameraAccessException e )
                            {
                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                            }
                            catch( IllegalStateException e )
                            {
                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                            }

                            LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. trigger FOFOFO");
                            captureStillPictureLocked();
                            return;
                        }
                        mode = AutoHdrQtype.None;
                        bIgnoreQtypeForZSL = true;
                    }
                    else if( nUnusedImagesSize - nTakePhotoSize < mCacheImageManager.getForceSingleShotThredhold_PhotoSolid() )
                    {
                        // Not enough buffers for the full input but more than the threshold: the
                        // input is cut to what stays above it. Example: 9 unused, 8 wanted and a
                        // threshold of 3 give Input_Num 6, and a Merge_Num of 8 becomes 6.
                        int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceSingleShotThredhold_PhotoSolid();
                        // A cut below 2 frames is raised to 2, the fewest that can still be
                        // merged.
                        if( nLimitCaptureSize <= 1 )
                        {
                            nLimitCaptureSize = 2;
                        }
                        LOG.W("CameraController", "takeAutoHdrByMode() - Set limit size:"+nLimitCaptureSize);
                        autoHdrParameter.getPhotoSolidParams().Input_Num = nLimitCaptureSize;
                        // Merge_Num is kept no larger than Input_Num, since merging cannot use
                        // frames that were not taken.
                        if( nLimitCaptureSize < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                        {
                            autoHdrParameter.getPhotoSolidParams().Merge_Num = nLimitCaptureSize;
                        }
                    }
                }
                else
                {
                    // Without the lowering option, PhotoSolid still runs with fewer frames instead
                    // of being rejected, as long as it passed the reject checks above.
                    if ( (nUnusedImagesSize - nTakePhotoSize) < mCacheImageManager.getForceRejectThredhold_PhotoSolid() )
                    {
                        int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceRejectThredhold_PhotoSolid();

                        // Same formula and the same raise to 2 as the reject check above, so the
                        // count trimmed here equals the count that check accepted.
                        if( FeatureConfig.allowChangeAutoHdrToNone() )
                            nLimitCaptureSize = nUnusedImagesSize - (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                    mCacheImageManager.getForceRejectThredhold_ReservePool());

                        if( nLimitCaptureSize <= 1 )
                        {
                            nLimitCaptureSize = 2;
                        }
                        LOG.W("CameraController", "takeAutoHdrByMode() - Set limit size:"+nLimitCaptureSize+" nUnused:"+nUnusedImagesSize);
                        autoHdrParameter.getPhotoSolidParams().Input_Num = nLimitCaptureSize;
                        if( nLimitCaptureSize < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                        {
                            autoHdrParameter.getPhotoSolidParams().Merge_Num = nLimitCaptureSize;
                        }
                    }
                }
            }
        }
        //--------------------------------------------------------------------
        if(FeatureConfig.isForceSingleShotOnAutoHDR() )
        {
            // This config overrides every mode decision above. It is applied after the buffer
            // checks, so a shot already rejected stays rejected and everything else becomes a
            // single frame.
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
            LOG.V( "CameraController", "takeAutoHdrByMode() -isForceSingleShotOnAutoHDR should always take mode: None, ignore Q type");
        }
        //--------------------------------------------------------------------
        try
        {
            // If no engine or thread is free for the chosen mode, the exception only lowers the
            // shot to a single frame; the shot is not rejected.
            selectAvailableEngine(mode);
        }
        catch( Exception error )
        {
            LOG.W("CameraController", "takeAutoHdrByMode() - No available thread or engine. Ignore Q type, take single shot, Exception: "+error);
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
        }

        LOG.W("CameraController", "takeAutoHdrByMode() - final mode: "+mode);

        // Default metadata for the shot. Most paths replace it with the result of the frame
        // actually used once the cache returns it.
        autoHdrParameter.setTotalCaptureResult(mLastTotalCaptureResult);

        // A fresh refocus parameter set is attached only in dual-camera mode. Later steps test it
        // for null to decide whether to encode the sub-camera image and run refocus.
        if( FeatureConfig.isEnableDualCam(mCameraType)) {
            autoHdrParameter.setDualCamRefocusParams(new DualCamRefocusParams());
        }

        try {
            // Every switch case depends on the cache manager, so without it the shot ends here
            // with neither a shutter nor a picture callback.
            if( mCacheImageManager == null )
            {
                LOG.E( "CameraController", "takeAutoHdrByMode() - mCacheImageManager is null. Ignore!" );
            }
            else
            {
                // A case that finds a burst still running just breaks and sends no callback for
                // this shot.
                switch( mode ) {
                    //---------------------------------------------------------------------
                    //                          None
                    //---------------------------------------------------------------------
                    case None:
                    {
                        // The cache manager can demand a fresh burst. Together with flash and the
                        // denoise retry flag, this sends None through its own one-frame burst
                        // instead of the cache.
                        bForceToTriggerCaptureBurst = mCacheImageManager.isNeedToTriggerCaptureBurst();
                        if( autoHdrParameter.getFlashRequired() ||
                            bForceToTriggerCaptureBurst ||
                            autoHdrParameter.getForceCaptureBurstForDenoise()
                            )
                        {
                            if( bForceToTriggerCaptureBurst )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None force to trigger CaptureBurst" );
                                mCacheImageManager.dumpCacheImage();
                            }
                            if( autoHdrParameter.getForceCaptureBurstForDenoise() )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None force to trigger CaptureBurst by parameter" );
                            }

                            // Another burst is still counting results. Starting a second one would
                            // overwrite the shared counter, so this shot is dropped.
                            if( mCurrentCaptureBurstFrameIndex != 0 )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None previous task is not ready. Ignore" );
                                break;
                            }

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames on Torch " );
                            // The None burst takes exactly one frame.
                            mCaptureBurstFrameCount = 1;
                            this.mCurrentCaptureBurstFrameIndex = 0;

                            // One slot per expected result. The callback writes into slot
                            // mCurrentCaptureBurstFrameIndex, so the array length must match
                            // mCaptureBurstFrameCount.
                            final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                            for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                            {
                                if( listAEXTimeStamp[frameIndex] == null )
                                {
                                    listAEXTimeStamp[frameIndex] = new AEXFrame();
                                }
                                listAEXTimeStamp[frameIndex].clean();
                            }

                            List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                            final CaptureRequest.Builder mAEXRequestBuilder;
                            // A still-capture template that targets only the YUV reader; the
                            // images are later fetched from the cache by their timestamps.
                            mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            setupCaptureBurstRequest(mAEXRequestBuilder);

                            // CONTROL_AE_MODE_ON is set because the torch value of FLASH_MODE only
                            // takes effect when AE is ON or OFF, not in the auto-flash AE modes.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                // With the torch on, AF is switched to AUTO. Without flash, the
                                // burst keeps preview's AF mode.
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            // Null clears any AF region, so the burst does not carry a touch-focus
                            // region.
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // build() snapshots the builder each time, so the requests are
                            // identical copies.
                            for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                            }
                            //----------- Set double cam Request --------
                            if(FeatureConfig.isEnableDualCam(mCameraType)){
                                // The sub-camera burst mirrors the main burst: same frame count,
                                // same template and cleared AF regions, but without the torch
                                // settings. It is triggered before the main burst.
                                List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                                CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                                setupCaptureBurstRequest( RequestBuilder_Sub );
                                RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                                for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                    listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                                }
                                m_bNeedYUVGetNextImage_Sub = true;
                                TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                            }
                            //--------------------------------------------------------------------

                            m_bNeedYUVGetNextImage = true;
                            // The flag is already true before captureBurst, so it is set when the
                            // first frame arrives. Each completed result fills the next slot in
                            // arrival order.
                            mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted(CameraCaptureSession session,
                                                               CaptureRequest request,
                                                               TotalCaptureResult result) {
                                    // Every result is passed to the cache manager first, before
                                    // its timestamp is recorded.
                                    if( mCacheImageManager != null && result != null ) {
                                        mCacheImageManager.feedCaptureResult(result);
                                    }

                                    logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None onCaptureCompleted", result);
                                    // The sensor timestamp is the key later used to find this
                                    // frame's image in the cache.
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    // When the count reaches the expected total, the counter drops
                                    // back to 0, which also lets the next burst start.
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for (int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames");
                                        // The images of the burst are requested by their recorded
                                        // timestamps, one per result.
                                        mCacheImageManager.acquireImagesAsync(101,
                                                mCaptureBurstFrameCount, timestamp, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());

                                                // Cleared as soon as the images arrive, before
                                                // checking whether they are usable.
                                                m_bNeedYUVGetNextImage = false;

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    if( imageResult_Input != null && imageResult_Input.listCaptureResult != null ) {
                                                        logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None get",
                                                                imageResult_Input.listCaptureResult.get(i));
                                                        if( imageResult_Input.listCaptureResult.size() != 0 ) {
                                                            // The result of the last listed frame wins; with the
                                                            // one-frame None burst that is frame 0.
                                                            autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(i));
                                                        }
                                                    }
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                // Dumps the cache state after the acquisition, so
                                                // the dump reflects what this shot took.
                                                mCacheImageManager.dumpCacheImage();

                                                // Checked before taking the lock so a closed camera
                                                // costs no locking, and checked again inside because
                                                // the session can close while waiting for the lock.
                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock)
                                                    {
                                                        try
                                                        {
                                                            if( mCaptureSession != null &&
                                                                    mPreviewRequestBuilder != null &&
                                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                // Restores preview after the burst: one capture with
                                                                // flash off, flash light off, AE from the user's
                                                                // flash mode, a new repeating request, then focus.
                                                                // Exceptions are only logged, and the shot goes on.
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed before set flash mode");
                                                            }
                                                        }
                                                        catch( CameraAccessException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None FLASH_MODE_TORCH exception", e );
                                                        }
                                                        catch( IllegalStateException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType))
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames");
                                                        // Dual-camera only: sub-camera frames are fetched
                                                        // for imageResult_Input. The code below accepts
                                                        // ImageResult_Sub or its list being null.
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }


                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None onShutter");

                                                    if (CB_Shutter != null) {
                                                        // The shutter is reported after preview is restored
                                                        // and before the output image is requested.
                                                        CB_Shutter.onShutter(false);
                                                    }

                                                    // Called before the result is checked, so the
                                                    // candidate path is set even for a shot that then
                                                    // fails.
                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    // ResultState -2 (logged as RESULT_IMAGE_NOT_FOUND)
                                                    // and an empty list are both failures. Each failure
                                                    // site in this method passes its own number to
                                                    // onCacheImageAcquiredError.
                                                    if (imageResult_Input.ResultState == -2 ||
                                                            imageResult_Input.listImage.size() == 0)
                                                    {
                                                        LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.None ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                        onCacheImageAcquiredError( imageResult_Input, null, 1, captureHandle );
                                                    }
                                                    else
                                                    {
                                                        // Dump settings are recorded only for a shot that
                                                        // has its input frames.
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire jpeg frames");

                                                        // One output image is requested, located by the
                                                        // first input frame's timestamp. The input's pixels
                                                        // are copied into it below.
                                                        mCacheImageManager.acquireImagesAsync(200,
                                                                1,
                                                                Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                                new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                    @Override
                                                                    public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                        if (imageResult_Input != null &&
                                                                                imageResult_Output != null &&
                                                                                imageResult_Input.listImage != null &&
                                                                                imageResult_Output.listImage != null) {
                                                                            // No output image means no JPEG. The error handler
                                                                            // gets both results, and this callback ends without
                                                                            // reaching stopAcquireImages.
                                                                            if (imageResult_Output.listImage.size() == 0) {
                                                                                CameraController.this.onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                                return;
                                                                            }
                                                                            Image imgSrc = imageResult_Input.listImage.get(0);
                                                                            final Image imgDest = imageResult_Output.listImage.get(0);
                                                                            // The first input frame becomes the picture: its YUV
                                                                            // data is copied into the output image, which is
                                                                            // what gets reprocessed into the JPEG.
                                                                            ImageUtil.copyYUV420Image(imgSrc, imgDest);
                                                                            // The base index is always 0 here, matching the
                                                                            // single input frame.
                                                                            int nBaseIndex=0;

                                                                            // Dual-camera refocus runs only when a refocus
                                                                            // parameter set was attached above, and it runs
                                                                            // before the reprocess task is queued.
                                                                            if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                                EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                                processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                            }

                                                                            final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                            tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                            tagInfo.tagId = imageResult_Input.TagId;
                                                                            tagInfo.captureHandle = captureHandle;
                                                                            tagInfo.autoHdrParameter = autoHdrParameter;
                                                                            // Reprocessing is queued on the background handler
                                                                            // so this callback returns at once. Without a
                                                                            // handler no JPEG is produced and only a warning is
                                                                            // logged.
                                                                            if (mBackgroundHandler != null) {
                                                                                mBackgroundHandler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        runReprocessJpeg(imgDest, tagInfo);
                                                                                    }
                                                                                });
                                                                            }
                                                                            else
                                                                            {
                                                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None (Flash) mBackgroundHandler is null" );
                                                                            }
                                                                        }
                                                                        // Runs after the copy and after the task is queued.
                                                                        // It also runs when one of the results or lists was
                                                                        // null; only the empty-output case returns before
                                                                        // it.
                                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                                else
                                                {
                                                    // The camera closed while the frames were being
                                                    // gathered: the acquisition is stopped and the
                                                    // caller gets the "no picture" result.
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed" );
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                    -1,
                                                                    captureHandle), CameraController.this);
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCaptureFailed( CameraCaptureSession session,
                                                             CaptureRequest request,
                                                             CaptureFailure failure ) {
                                    // Failures are only logged and do not advance
                                    // mCurrentCaptureBurstFrameIndex.
                                    LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.None onCaptureFailed Request:" + failure.getRequest() +
                                            " reason:" + failure.getReason());
                                }
                            }, mBackgroundHandler);
                        }
                        else
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames. IngoreQType:" + bIgnoreQtypeForZSL);

                            // Criteria for the cached preview frame: frame valid only when the
                            // parameter asks for it; AF converged unless pre-capture AF timed out
                            // or the front camera is used; Q type None unless the Q type is
                            // ignored; and edge mode.
                            Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                            compareImageInfo.bNeed_FrameValid = (autoHdrParameter.getFrameValid() == 1);
                            compareImageInfo.bNeed_AFCoverged = !autoHdrParameter.getPreCaptureAFTimeout() && !mCameraType.isFrontCamera();
                            compareImageInfo.bNeed_MatchQType = !bIgnoreQtypeForZSL;
                            compareImageInfo.Qtype = AutoHdrQtype.None;
                            compareImageInfo.bNeed_EdgeMode = true;

                            // One matching cached frame is requested instead of firing a burst.
                            mCacheImageManager.acquireImagesAsync(1,
                                    1,
                                    compareImageInfo,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                        {
                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None id:" +
                                                    imageResult_Input.TaskID +
                                                    " State:" +
                                                    imageResult_Input.ResultState +
                                                    " Size:" +
                                                    imageResult_Input.listImage.size() );

                                            mCacheImageManager.dumpCacheImage();

                                            // The result list may be null or empty; the parameter
                                            // then keeps its previous metadata.
                                            if(imageResult_Input!=null && imageResult_Input.listCaptureResult!=null &&
                                                    imageResult_Input.listCaptureResult.size()!=0) {
                                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None get",
                                                        imageResult_Input.listCaptureResult.get(0));
                                                if (imageResult_Input.listCaptureResult.size() != 0) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                                }
                                            }

                                            if( mCaptureSession != null &&
                                                mPreviewRequestBuilder != null &&
                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                            {
                                                synchronized (mcameraAPI2StateLock)
                                                {
                                                    try
                                                    {
                                                        // The frame is used only if it exists and every
                                                        // result in the list went through denoise. Otherwise
                                                        // the shot is retried with a burst.
                                                        if (imageResult_Input.listImage.size() > 0 &&
                                                            isAllImagesHadProcessDenoise(imageResult_Input.listCaptureResult))
                                                        {
                                                            if( mCaptureSession != null &&
                                                                mPreviewRequestBuilder != null &&
                                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed before set flash mode");
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // The retry stops this acquisition first, then
                                                            // reruns takeAutoHdrByMode with the denoise flag,
                                                            // which sends the None case into its one-frame burst
                                                            // branch.
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None not all process CPP, re-capture");
                                                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                            if (mBackgroundHandler != null) {
                                                                // Posted rather than called directly, so the retry
                                                                // runs after this callback returns and the lock is
                                                                // released.
                                                                mBackgroundHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None re-capture");
                                                                        // The flag stays set on the parameter, so the retry
                                                                        // takes the burst branch, which does not run this
                                                                        // denoise check again.
                                                                        autoHdrParameter.setForceCaptureBurstForDenoise(true);
                                                                        // The mode passed is the parameter's own Q type, so
                                                                        // the retry repeats the scene, buffer and engine
                                                                        // checks from the start.
                                                                        takeAutoHdrByMode(autoHdrParameter.getQType(), autoHdrParameter);
                                                                    }
                                                                });
                                                            }
                                                            // Returning here skips the shutter and picture
                                                            // callbacks; the retried capture sends them.
                                                            return;
                                                        }
                                                    }
                                                    catch( CameraAccessException e )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                    }
                                                    catch( IllegalStateException e )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                    }
                                                }//synchronized (mcameraAPI2StateLock)

                                                if (FeatureConfig.isEnableDualCam(mCameraType))
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames");
                                                    acquireSubCamFrames(imageResult_Input);

                                                    if (imageResult_Input.ImageResult_Sub != null &&
                                                        imageResult_Input.ImageResult_Sub.listImage != null) {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                    } else {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames null");
                                                    }
                                                    m_bNeedYUVGetNextImage_Sub = false;
                                                }


                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None onShutter" );

                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }


                                                setAutoHdrCandidatePath(autoHdrParameter);


                                                if (imageResult_Input.ResultState == -2 ||
                                                    imageResult_Input.listImage.size() == 0)
                                                {
                                                    LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.None ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                    // Same failure rule as in the burst path, with its
                                                    // own number.
                                                    onCacheImageAcquiredError( imageResult_Input, null, 10, captureHandle );
                                                }
                                                else
                                                {
                                                    if( FeatureConfig.isDumpAllCacheImage() ) {
                                                        m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                        m_bDumpAllImages = true;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire jpeg frames");

                                                    mCacheImageManager.acquireImagesAsync(200,
                                                            1,
                                                            Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                            new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                @Override
                                                                public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None JPEG id:" +
                                                                            imageResult_Output.TaskID +
                                                                            " State:" +
                                                                            imageResult_Output.ResultState +
                                                                            " Size:" +
                                                                            imageResult_Output.listImage.size() );

                                                                    mCacheImageManager.dumpCacheImage();

                                                                    if( imageResult_Input != null &&
                                                                        imageResult_Output != null &&
                                                                        imageResult_Input.listImage != null &&
                                                                        imageResult_Output.listImage != null )
                                                                    {
                                                                        if( imageResult_Output.listImage.size() == 0 )
                                                                        {
                                                                            onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                            return;
                                                                        }
                                                                        Image imgSrc = imageResult_Input.listImage.get(0);
                                                                        final Image imgDest = imageResult_Output.listImage.get(0);
                                                                        ImageUtil.copyYUV420Image( imgSrc, imgDest );
                                                                        int nBaseIndex = 0;

                                                                        if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                            EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                            processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                        }

                                                                        final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                        tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                        tagInfo.tagId = imageResult_Input.TagId;
                                                                        tagInfo.captureHandle = captureHandle;
                                                                        tagInfo.autoHdrParameter = autoHdrParameter;

                                                                        if( mBackgroundHandler != null )
                                                                        {
                                                                            mBackgroundHandler.post( new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    runReprocessJpeg( imgDest, tagInfo );
                                                                                }
                                                                            } );
                                                                        }
                                                                        else
                                                                        {
                                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None mBackgroundHandler is null" );
                                                                        }
                                                                    }
                                                                    // As in the burst path, the acquisition is stopped
                                                                    // last, after the copy and the queued reprocess
                                                                    // task.
                                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                                }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output )
                                                            }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                                    );//mCacheImageManager.acquireImagesAsync
                                                }
                                            }//if( mCaptureSession != null && mPreviewRequestBuilder != null && ...
                                            else
                                            {
                                                // The session closed, or the preview builder went
                                                // away, while waiting for the frame.
                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed" );
                                                if( mCacheImageManager != null )
                                                {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                    if( CB_Jpeg != null ) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                -1,
                                                                captureHandle), CameraController.this);
                                                    }
                                                    else
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None CB_Jpeg is null" );
                                                    }
                                                }
                                            }
                                        }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                    });

                        }
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          HDR
                    //---------------------------------------------------------------------
                    case Hdr: {
                        // One input frame cannot make HDR. The same parameter is re-run as None,
                        // which repeats all the checks above for a single shot.
                        if( autoHdrParameter.getHdrParams().Input_Num <= 1 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() AutoHDR.Hdr input number =1. Trigger SingleShot!!" );
                            takeAutoHdrByMode( AutoHdrQtype.None, autoHdrParameter );
                            break;
                        }

                        // A previous HDR burst is still delivering results; this shot is dropped
                        // without callbacks.
                        if( nCurrentHDRIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr previous task is not ready. Ignore" );
                            break;
                        }

                        m_nTotalHDR = autoHdrParameter.getHdrParams().Total_Frame_Number;
                        nCurrentHDRIndex = 0;

                        // Sized by Total_Frame_Number. The callback fills it by completion count
                        // and acquires the images once that count is reached.
                        final HDRFrame[] hdrframe = new HDRFrame[m_nTotalHDR];
                        for( int frameIndex = 0; frameIndex < hdrframe.length; frameIndex++ )
                        {
                            hdrframe[frameIndex] = new HDRFrame();
                            hdrframe[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_HDR = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mHDRRequestBuilder;


                        // All HDR frames share one builder. Each build() snapshots it, so later
                        // settings do not change earlier requests.
                        mHDRRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mHDRRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mHDRRequestBuilder);

                        // EV values here are counted in compensation steps of this size, the same
                        // units as mExposureCompensation.
                        android.util.Rational EV_Step = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                        // Counts as 0 when no manual compensation is set.
                        int manualEvCompensation = mExposureCompensation == null ? 0 : mExposureCompensation;
                        int normal_EV = autoHdrParameter.getHdrParams().EV_Normal;
                        int positive_EV = autoHdrParameter.getHdrParams().EV_Positive;
                        int negative_EV = autoHdrParameter.getHdrParams().EV_Negative;
                        LOG.V("CameraController", "takeAutoHdrByMode() Original PositiveEV: " + autoHdrParameter.getHdrParams().EV_Positive + ", NormalEV: " + autoHdrParameter.getHdrParams().EV_Normal + ", NegativeEV: " + autoHdrParameter.getHdrParams().EV_Negative);

                        // The positive EV must still be above the user's manual compensation, or
                        // the bright frame would be no brighter. It then falls back to +3 EV in
                        // steps. Example: a step of 1/2 gives (int)(3.0 / 0.5) = 6.
                        if( positive_EV - manualEvCompensation <= 0 )
                        {
                            positive_EV = (int)(3.0/EV_Step.doubleValue());
                            LOG.E( "CameraController", "takeAutoHdrByMode() - positive_EV is wrong, set to default" );
                        }
                        // Likewise the negative EV must stay below the manual compensation. It
                        // falls back to -3 EV in steps, -6 for a step of 1/2; the cast truncates
                        // toward zero.
                        if( negative_EV - manualEvCompensation >= 0 )
                        {
                            negative_EV = (int)(-3.0/EV_Step.doubleValue());
                            LOG.E( "CameraController", "takeAutoHdrByMode() - negative_EV is wrong, set to default" );
                        }

                        // Same torch rule as the other bursts. AE is set OFF again for frame 1
                        // below, and the torch setting still applies with AE OFF.
                        if( autoHdrParameter.getFlashRequired() )
                        {
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            mHDRRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }
                        else
                        {
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));
                        }
                        // Clears any touch-focus region for all HDR frames.
                        mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                        // Rejected before any request is sent. All three exposures derive from the
                        // last preview result, which autoHdrParameter was given above.
                        if( mLastTotalCaptureResult == null )
                        {
                            LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr mLastTotalCaptureResult is null. Reject Capture");
                            // No frames were taken yet, so the error handler gets null for both
                            // results.
                            onCacheImageAcquiredError(null, null, 11, captureHandle);
                            break;
                        }

                        // Sensor ISO and ISP boost are read only for the log line below.
                        Integer SENSOR_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY);
                        Integer ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        // All three frames start from the same preview ISO and exposure. Each is
                        // then moved separately toward its own EV.
                        int ISO_1 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_1 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        int ISO_2 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_2 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        int ISO_3 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_3 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);

                        // While isBrightnessChanged(true) reports no change, the values computed
                        // for the last HDR shot are reused. Back-to-back shots then get identical
                        // exposures and skip the calculation below.
                        if( mCacheHdrInfoManager.isBrightnessChanged( true ) == false )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() AutoHDR.Hdr use keep value ");
                            ISO_1 = mCacheHdrInfoManager.ISO_1;
                            ExpoTime_1 = mCacheHdrInfoManager.ExposureTime_1;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_1:"+ISO_1+" ExpoTime_1:"+ExpoTime_1);
                            ISO_2 = mCacheHdrInfoManager.ISO_2;
                            ExpoTime_2 = mCacheHdrInfoManager.ExposureTime_2;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_2:"+ISO_2+" ExpoTime_2:"+ExpoTime_2);
                            ISO_3 = mCacheHdrInfoManager.ISO_3;
                            ExpoTime_3 = mCacheHdrInfoManager.ExposureTime_3;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_3:"+ISO_3+" ExpoTime_3:"+ExpoTime_3);
                            // The cached parameter's DR result also replaces this shot's HDR
                            // parameters, so the cached exposures and HDR settings stay paired.
                            if( mCacheHdrInfoManager.autoHdrParameter != null )
                            {
                                int[] oriDRResult = mCacheHdrInfoManager.autoHdrParameter.getCaptureResult_DRResult();
                                // Indexes 4 and 5 are read only for logging, and only when the
                                // array holds at least six values.
                                if( oriDRResult.length >= 6 )
                                {
                                    final int DR_RESULT_INDEX_WATERFALL_BLACK_SHOT_COUNT = 4;
                                    final int DR_RESULT_INDEX_CONTRAST = 5;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: Skip:"+oriDRResult[DR_RESULT_INDEX_WATERFALL_BLACK_SHOT_COUNT]+" Contrast:"+oriDRResult[DR_RESULT_INDEX_CONTRAST]);
                                }
                                autoHdrParameter.setHdrParams( mCacheHdrInfoManager.autoHdrParameter.getCaptureResult_DRResult() );
                            }
                            else
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() mCacheHdrInfoManager.autoHdrParameter is null" );
                            }
                        }
                        else
                        {
                            // New values are computed from the preview exposure and stored at the
                            // end of this block.
                            LOG.W( "CameraController", "takeAutoHdrByMode() Original " +
                                    " Sensor_ISO:" + SENSOR_ISO +
                                    " ISP_ISO:" + ISP_ISO +
                                    " ISO:" + ISO_1 +
                                    " ExposureTime:" + ExpoTime_1 );

                            //====== Modify ISO_1, ExpoTime_1 ======
                            if (ISO_1 < 1 && ExpoTime_1 < 1) { //invalid ISO, ExposureTime
                                // Frame 1 is left unchanged only when both ISO and exposure are
                                // below 1. A zero in just one of them still goes through the
                                // branches below.
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 ISO, ExposureTime wrong value" );
                            } else if (ISO_1 < 100) {
                                // Frame 1, ISO below 100: exposure time moves toward 1/60 s, which
                                // is 10^9 / 60 = 16,666,666 ns after the cast.
                                long targetExposureTime = (long) (Math.pow(10, 9) / 60);
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetExposureTime:" + targetExposureTime +
                                        " positive_EV:" + positive_EV );
                                // If the preview exposure is already at or above 1/60 s, the
                                // target stays 1/60 s. Otherwise the target is capped at the
                                // exposure that gives the full positive EV.
                                if (ExpoTime_1 < targetExposureTime) {
                                    if ((long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV)) < targetExposureTime) {
                                        targetExposureTime = (long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetExposureTime:" + targetExposureTime );
                                }
                                // Whatever part of positive_EV the change in exposure time did not
                                // supply, as getEV reports for the time ratio, goes onto ISO. If
                                // the time went down, EV_Diff grows and ISO makes up for it.
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_1);
                                // The compound *= narrows the product back to int, truncating any
                                // fraction.
                                ISO_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                ExpoTime_1 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            } else if (ISO_1 <= 200) {
                                // Frame 1, ISO from 100 to 200: the exposure target is 1/30 s
                                // (33,333,333 ns), and never more than the full positive EV
                                // allows.
                                long targetExposureTime = (long) (Math.pow(10, 9) / 30);
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetExposureTime:" + targetExposureTime +
                                        " positive_EV:" + positive_EV );
                                if ((long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV)) < targetExposureTime) {
                                    targetExposureTime = (long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetExposureTime:" + targetExposureTime );
                                // Unlike the branch for ISO below 100, ISO here is only ever
                                // raised; a negative EV_Diff is ignored.
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_1);
                                if (EV_Diff > 0) { //Need to compensate EV
                                    ISO_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                }

                                ExpoTime_1 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            } else {
                                // Frame 1, ISO above 200: ISO is raised to the next step (500,
                                // 1000, 1600, else the sensor maximum), and exposure time takes
                                // any remaining EV. Example: ISO_1 = 400 aims at 500.
                                int targetISO;

                                if (ISO_1 < 500) {
                                    targetISO = 500;
                                } else if (ISO_1 < 1000) {
                                    targetISO = 1000;
                                } else if (ISO_1 < 1600) {
                                    targetISO = 1600;
                                } else {
                                    //target ISO = max ISO
                                    targetISO = getMaxISO();
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetISO:" + targetISO +
                                        " positive_EV:" + positive_EV );
                                // Never above the ISO the full positive EV gives. Example: ISO_1 =
                                // 400 with a multiplier of 1.1 caps the target at (int)440.0 =
                                // 440.
                                if ((int) (ISO_1 * EV_Table_Calculator.getValue(positive_EV)) < targetISO) {
                                    targetISO = (int) (ISO_1 * EV_Table_Calculator.getValue(positive_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetISO:" + targetISO );
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_1);
                                // Exposure time is only ever lengthened here; the *= narrows the
                                // product back to long.
                                if (EV_Diff > 0) { //Need to compensate EV
                                    ExpoTime_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                }
                                ISO_1 = targetISO;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            }


                            // Frame 2 is changed only when normal_EV is below 0; otherwise it
                            // keeps the preview ISO and exposure.
                            if (normal_EV < 0) {
                                //====== Modify ISO_2, ExpoTime_2 ======
                                if (ISO_2 < 1 && ExpoTime_2 < 1) { //invalid ISO, ExposureTime
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 ISO, ExposureTime wrong value" );
                                } else if (ISO_2 > 200) {
                                    // Frame 2, ISO above 200: ISO is lowered toward 200 but by no
                                    // more than normal_EV asks, and exposure time takes the rest.
                                    int targetISO = 200;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 targetISO:" + targetISO +
                                            " normal_EV:" + normal_EV );
                                    // With a negative EV the scaled ISO is smaller. If it is still
                                    // above 200, it becomes the target instead of 200.
                                    if ((int) (ISO_2 * EV_Table_Calculator.getValue(normal_EV)) > targetISO) {
                                        targetISO = (int) (ISO_2 * EV_Table_Calculator.getValue(normal_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 adjust targetISO:" + targetISO );
                                    int EV_Diff = normal_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_2);
                                    // Applied whatever its sign, unlike the frame 1 branches.
                                    ExpoTime_2 *= EV_Table_Calculator.getValue(EV_Diff);
                                    ISO_2 = targetISO;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 EV_Diff:" + EV_Diff +
                                            " ISO_2:" + ISO_2 +
                                            " ExpoTime_2:" + ExpoTime_2 );
                                } else {
                                    // Frame 2, ISO at 200 or below: exposure time is cut, but
                                    // never below the sensor's shortest supported exposure.
                                    long targetExposureTime = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 targetExposureTime:" + targetExposureTime +
                                            " normal_EV:" + normal_EV );
                                    // When the scaled time is at or above the shortest exposure it
                                    // is used as is. Below it, the shortest exposure is kept and
                                    // ISO takes the rest.
                                    if (!(ExpoTime_2 * EV_Table_Calculator.getValue(normal_EV) < targetExposureTime)) {
                                        targetExposureTime = (long) (ExpoTime_2 * EV_Table_Calculator.getValue(normal_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 adjust targetExposureTime:" + targetExposureTime );
                                    // Only a remaining negative difference is applied to ISO, so
                                    // ISO here can only go down.
                                    int EV_Diff = normal_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_2);
                                    if (EV_Diff < 0) { //Need to compensate EV
                                        ISO_2 *= EV_Table_Calculator.getValue(EV_Diff);
                                    }

                                    ExpoTime_2 = targetExposureTime;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 EV_Diff:" + EV_Diff +
                                            " ISO_2:" + ISO_2 +
                                            " ExpoTime_2:" + ExpoTime_2 );
                                }
                            }

                            //====== Modify ISO_3, ExpoTime_3 ======
                            if (ISO_3 < 1 && ExpoTime_3 < 1) { //invalid ISO, ExposureTime
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 ISO, ExposureTime wrong value" );
                            } else if (ISO_3 > 200) {
                                // Frame 3 follows the frame 2 rules with negative_EV. Unlike frame
                                // 2, it is always adjusted.
                                int targetISO = 200;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 targetISO:" + targetISO +
                                        " negative_EV:" + negative_EV );
                                if ((int) (ISO_3 * EV_Table_Calculator.getValue(negative_EV)) > targetISO) {
                                    targetISO = (int) (ISO_3 * EV_Table_Calculator.getValue(negative_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 adjust targetISO:" + targetISO );
                                int EV_Diff = negative_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_3);
                                // Exposure time takes the rest whatever its sign.
                                ExpoTime_3 *= EV_Table_Calculator.getValue(EV_Diff);
                                ISO_3 = targetISO;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 EV_Diff:" + EV_Diff +
                                        " ISO_3:" + ISO_3 +
                                        " ExpoTime_3:" + ExpoTime_3 );
                            } else {
                                // Frame 3, ISO at 200 or below: the time is cut, down to the
                                // sensor's shortest exposure at most.
                                long targetExposureTime = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 targetExposureTime:" + targetExposureTime + " negative_EV:" + negative_EV );
                                if (!(ExpoTime_3 * EV_Table_Calculator.getValue(negative_EV) < targetExposureTime)) {
                                    targetExposureTime = (long) (ExpoTime_3 * EV_Table_Calculator.getValue(negative_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 adjust targetExposureTime:" + targetExposureTime );
                                int EV_Diff = negative_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_3);
                                if (EV_Diff < 0) { //Need to compensate EV
                                    ISO_3 *= EV_Table_Calculator.getValue(EV_Diff);
                                }

                                ExpoTime_3 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 EV_Diff:"+EV_Diff+
                                        " ISO_3:"+ISO_3+
                                        " ExpoTime_3:"+ExpoTime_3 );
                            }

                            // The unmodified preview ISO and exposure are stored next to the three
                            // results and the parameter. The reuse branch above reads these values
                            // back.
                            mCacheHdrInfoManager.cacheHdrInfo(
                                    calTotalISO( autoHdrParameter.getTotalCaptureResult() ),
                                    autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME),
                                    ISO_1,
                                    ExpoTime_1,
                                    ISO_2,
                                    ExpoTime_2,
                                    ISO_3,
                                    ExpoTime_3,
                                    autoHdrParameter );

                        }

                        //===== frame 1 =======
                        mHDRRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        // AE is switched off once here and stays off for frames 2 and 3 because
                        // the builder is reused. Manual sensitivity and exposure time only take
                        // effect with AE off.
                        SetISOWithBoost( mHDRRequestBuilder, ISO_1 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_1);
                        // Frame order matters: index 1 is frame 2, the normal exposure, whose
                        // result the callback later takes as the shot's metadata.
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());

                        //===== frame 2 =======
                        SetISOWithBoost( mHDRRequestBuilder, ISO_2 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_2);
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());

                        //===== frame 3 =======
                        SetISOWithBoost( mHDRRequestBuilder, ISO_3 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_3);
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());


                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            // The sub camera gets the same three manual exposures in the same
                            // order, on its own builder with AE off from the first frame.
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            SetISOWithBoost( RequestBuilder_Sub, ISO_1 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_1);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            //===== frame 2 =======
                            SetISOWithBoost( RequestBuilder_Sub, ISO_2 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_2);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());

                            //===== frame 3 =======
                            SetISOWithBoost( RequestBuilder_Sub, ISO_3 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_3);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());

                            // As in the other paths, the sub flag is set and the sub burst
                            // triggered before the main burst.
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------

                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr captureBurst" );
                        // Set before captureBurst, so it is already true when the first HDR frame
                        // arrives.
                        m_bNeedYUVGetNextImage = true;
                        // Copied into a final local so the nested callback can pass it on to
                        // processHDR.
                        final int manualEv = manualEvCompensation;
                        mCaptureSession.captureBurst(listCaptureRequest_HDR, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result )
                            {
                                if( mCacheImageManager != null && result != null )
                                {
                                    mCacheImageManager.feedCaptureResult(result);
                                }
                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted", result);
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted get TimeStamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP ));
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted get FrameNum:" + result.getFrameNumber() );

                                // Each result fills the next slot by completion count, recording
                                // the AE compensation and timestamp reported for that frame.
                                hdrframe[nCurrentHDRIndex].nEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                                hdrframe[nCurrentHDRIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                nCurrentHDRIndex++;
                                // After the last expected result the counter returns to 0, and the
                                // images are requested by the recorded timestamps.
                                if( nCurrentHDRIndex == m_nTotalHDR )
                                {
                                    nCurrentHDRIndex = 0;

                                    List<Long> timestamp = new ArrayList<Long>();
                                    for( int i = 0; i < hdrframe.length; i++ )
                                    {
                                        timestamp.add( hdrframe[i].nTimeStamp );
                                    }

                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquire input frames" );
                                    mCacheImageManager.acquireImagesAsync(
                                            101,
                                            m_nTotalHDR,
                                            timestamp,
                                            new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                @Override
                                                public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr id:" +
                                                            imageResult_Input.TaskID +
                                                            " State:" +
                                                            imageResult_Input.ResultState +
                                                            " Size:" +
                                                            imageResult_Input.listImage.size() );

                                                    for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get( i ).getTimestamp() );
                                                    }
                                                    m_bNeedYUVGetNextImage = false;

                                                    mCacheImageManager.dumpCacheImage();

                                                    if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 3 )// index = 1 is second frame
                                                    {
                                                        // Index 1 holds the result of the normal-exposure
                                                        // frame, so that frame's metadata stands for the
                                                        // whole shot.
                                                        autoHdrParameter.setTotalCaptureResult( imageResult_Input.listCaptureResult.get( 1 ) );
                                                    }

                                                    if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                    {
                                                        synchronized( mcameraAPI2StateLock )
                                                        {

                                                            try
                                                            {
                                                                if( mCaptureSession != null &&
                                                                    mPreviewRequestBuilder != null &&
                                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                                {
                                                                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                            mBackgroundHandler);
                                                                    setFlashlightMode(FlashMode.Off);
                                                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                            mBackgroundHandler);
                                                                    setFocusMode(mFocusMode);
                                                                }
                                                                else
                                                                {
                                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr session is closed before set flash mode");
                                                                }
                                                            }
                                                            catch( CameraAccessException e )
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                            }
                                                            catch( IllegalStateException e )
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                            }

                                                        }

                                                        //If is when DualCam Recapture, Cache SubCam Frames.
                                                        if(FeatureConfig.isEnableDualCam(mCameraType))
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames");
                                                            acquireSubCamFrames(imageResult_Input);

                                                            if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames null");
                                                            }
                                                            m_bNeedYUVGetNextImage_Sub = false;
                                                        }


                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onShutter" );
                                                        if( CB_Shutter != null ) {
                                                            CB_Shutter.onShutter( false );
                                                        }

                                                        if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                            // The sub-camera images are requested by the main
                                                            // images' timestamps; this callback only logs their
                                                            // metadata.
                                                            if( mCacheImageManager_Sub != null )
                                                            {
                                                                List<Long> timestamp_Sub = new ArrayList<Long>();
                                                                for( Image image : imageResult_Input.listImage )
                                                                {
                                                                    timestamp_Sub.add( image.getTimestamp() );
                                                                }
                                                                mCacheImageManager_Sub.acquireImagesAsync(
                                                                        102,
                                                                        timestamp_Sub.size(),
                                                                        timestamp_Sub,
                                                                        new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                            @Override
                                                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                                                for( CaptureResult result : imageResult_Input.listCaptureResult ) {
                                                                                    logAutoHDRInputFramesMetadata( "takeAutoHdrByMode() - AutoHDR.Hdr ACQUIRE_CLOSEST_TIMESTAMP ", result );
                                                                                }
                                                                            }
                                                                        } );
                                                            }
                                                        }

                                                        setAutoHdrCandidatePath(autoHdrParameter);

                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr unused:" + mCacheImageManager.getUnusedImageSize() );
                                                        // This shot's output image takes one more buffer. If
                                                        // that leaves the HDR reject threshold or fewer, the
                                                        // next HDR shot would be rejected, so the user is
                                                        // told now. Example: 6 unused and a threshold of 5
                                                        // give 6 - 1 = 5, so the dialog is shown.
                                                        if( mCacheImageManager.getUnusedImageSize() - 1 <= mCacheImageManager.getForceRejectThredhold_HDR() )
                                                        {
                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr can not trigger next HDR, show toast" );
                                                            // mCameraActivity must be set through
                                                            // setCameraActivity before an HDR shot reaches this
                                                            // point.
                                                            mCameraActivity.showHdrProcessBusyDialog();
                                                        }

                                                        if( imageResult_Input.ResultState == -2 ||
                                                                imageResult_Input.listImage.size() == 0 )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                            onCacheImageAcquiredError( imageResult_Input, null, 2, captureHandle );
                                                        }
                                                        else
                                                        {
                                                            if( FeatureConfig.isDumpAllCacheImage() ) {
                                                                m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                                m_bDumpAllImages = true;
                                                            }

                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquire jpeg frames" );

                                                            mCacheImageManager.acquireImagesAsync( 200,
                                                                    1,
                                                                    Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                        @Override
                                                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr JPEG id:" +
                                                                                    imageResult_Output.TaskID +
                                                                                    " State:" +
                                                                                    imageResult_Output.ResultState +
                                                                                    " Size:" +
                                                                                    imageResult_Output.listImage.size());
                                                                            mCacheImageManager.dumpCacheImage();
                                                                            // This callback does not stop the acquisition; both
                                                                            // results go to processHDR or to the error handler.
                                                                            if (imageResult_Input != null && imageResult_Output != null) {
                                                                                if (imageResult_Output.listImage.size() == 0) {
                                                                                    onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                                } else {
                                                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp() );
                                                                                    // manualEv is the compensation in effect when the
                                                                                    // burst was built. It is passed along with the
                                                                                    // recorded HDR frames.
                                                                                    processHDR(imageResult_Input,
                                                                                            imageResult_Output,
                                                                                            autoHdrParameter,
                                                                                            hdrframe,
                                                                                            captureHandle,
                                                                                            manualEv);

                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    );
                                                        }

                                                    }
                                                    else
                                                    {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr session is closed" );
                                                        if( mCacheImageManager != null )
                                                        {
                                                            mCacheImageManager.stopAcquireImages( imageResult_Input );
                                                            if( CB_Jpeg != null ) {
                                                                CB_Jpeg.onPictureTaken( new PictureInfo( null,
                                                                        -1,
                                                                        captureHandle ),
                                                                        CameraController.this );
                                                            }
                                                            else
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr CB_Jpeg is null" );
                                                            }
                                                        }
                                                    }
                                                }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                            },//new Cam2CacheImageManager.OnImagesAvailabledCallback() {}
                                            1 );
                                }//if( nCurrentHDRIndex == m_nTotalHDR )
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);

                        break;
                    }
                    //---------------------------------------------------------------------
                    //                      PhotoSolid
                    //---------------------------------------------------------------------

                    case PhotoSolid:
                    {
                        // PhotoSolid uses its own burst when flash is needed, the cache demands
                        // it, a denoise retry asked for it, or the debug setting forces it.
                        // Otherwise it takes frames from the cache.
                        bForceToTriggerCaptureBurst = mCacheImageManager.isNeedToTriggerCaptureBurst();

                        if( autoHdrParameter.getFlashRequired() ||
                            bForceToTriggerCaptureBurst ||
                            autoHdrParameter.getForceCaptureBurstForDenoise() ||
                            DebugModeParamsManager.isAutoHDR_ForceCaptureBurstPhotoSolid()
                            )
                        {
                            if( bForceToTriggerCaptureBurst )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid force to trigger CaptureBurst" );
                                mCacheImageManager.dumpCacheImage();
                            }
                            if( autoHdrParameter.getForceCaptureBurstForDenoise() )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid force to trigger CaptureBurst by parameter" );
                            }

                            // Same shared-counter rule as the None burst.
                            if( mCurrentCaptureBurstFrameIndex != 0 )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid previous task is not ready. Ignore" );
                                break;
                            }

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames on Torch " );
                            // Burst length is the PhotoSolid input count. In normal builds this is
                            // Input_Num, possibly cut by the buffer checks above; in tuning builds
                            // it is the engine constant.
                            mCaptureBurstFrameCount = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getPhotoSolidParams().Input_Num : PhotoSolidEngine.PHOTOSOLID_input_num;
                            this.mCurrentCaptureBurstFrameIndex = 0;

                            final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                            for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                            {
                                if( listAEXTimeStamp[frameIndex] == null )
                                {
                                    listAEXTimeStamp[frameIndex] = new AEXFrame();
                                }
                                listAEXTimeStamp[frameIndex].clean();
                            }

                            List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                            final CaptureRequest.Builder mAEXRequestBuilder;
                            mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            setupCaptureBurstRequest(mAEXRequestBuilder);

                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                            }

                            //----------- Set double cam Request --------
                            if(FeatureConfig.isEnableDualCam(mCameraType)){
                                List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                                CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                                setupCaptureBurstRequest( RequestBuilder_Sub );
                                RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                                for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                    listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                                }
                                m_bNeedYUVGetNextImage_Sub = true;
                                TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                            }
                            //--------------------------------------------------------------------

                            m_bNeedYUVGetNextImage = true;
                            mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted( CameraCaptureSession session,
                                                                CaptureRequest request,
                                                                TotalCaptureResult result ) {
                                    if( mCacheImageManager != null && result != null ) {
                                        mCacheImageManager.feedCaptureResult(result);
                                    }

                                    logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureCompleted", result);
                                    // ISO and exposure are recorded with each timestamp, but only
                                    // the timestamps are passed on below.
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames");
                                        // The burst's images are requested by their recorded
                                        // timestamps.
                                        mCacheImageManager.acquireImagesAsync(101,
                                                mCaptureBurstFrameCount, timestamp, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());
                                                m_bNeedYUVGetNextImage = false;

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                mCacheImageManager.dumpCacheImage();

                                                // The first frame's result becomes the shot's
                                                // metadata.
                                                if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 1 ) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                                }

                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock)
                                                    {
                                                        try
                                                        {
                                                            if( mCaptureSession != null &&
                                                                mPreviewRequestBuilder != null &&
                                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed before set flash mode");
                                                            }
                                                        }
                                                        catch( CameraAccessException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid FLASH_MODE_TORCH exception", e );
                                                        }
                                                        catch( IllegalStateException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid FLASH_MODE_TORCH exception", e );
                                                        }

                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType))
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames");
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }


                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onShutter" );
                                                    if( CB_Shutter != null ) {
                                                        CB_Shutter.onShutter( false );
                                                    }

                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    if( imageResult_Input.ResultState == -2 ||
                                                            imageResult_Input.listImage.size() == 0 )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );

                                                        onCacheImageAcquiredError( imageResult_Input, null, 3, captureHandle );
                                                    }
                                                    else
                                                    {
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire jpeg frames" );

                                                        // One output image is requested, located by the
                                                        // first input frame's timestamp.
                                                        mCacheImageManager.acquireImagesAsync( 200,
                                                                1,
                                                                Long.valueOf(imageResult_Input.listImage.get( 0 ).getTimestamp()),
                                                                new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                    @Override
                                                                    public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG id:" +
                                                                                imageResult_Output.TaskID +
                                                                                " State:" +
                                                                                imageResult_Output.ResultState +
                                                                                " Size:" +
                                                                                imageResult_Output.listImage.size() );

                                                                        mCacheImageManager.dumpCacheImage();

                                                                        if( imageResult_Input != null && imageResult_Output != null )
                                                                        {
                                                                            if( imageResult_Output.listImage.size() == 0 ) {
                                                                                onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                            }
                                                                            else
                                                                            {
                                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp() );
                                                                                // processPhotoSolid receives both results; this
                                                                                // callback does not stop the acquisition itself.
                                                                                processPhotoSolid( imageResult_Input,
                                                                                        imageResult_Output,
                                                                                        autoHdrParameter,
                                                                                        captureHandle );
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                    }

                                                }
                                                else
                                                {
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed" );
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages( imageResult_Input );
                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken( new PictureInfo( null,
                                                                    -1,
                                                                    captureHandle ),
                                                                    CameraController.this );
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }
                                        } );
                                    }
                                }

                                @Override
                                public void onCaptureFailed( CameraCaptureSession session,
                                                             CaptureRequest request,
                                                             CaptureFailure failure ) {
                                    LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureFailed Request:" + failure.getRequest() +
                                            " reason:" + failure.getReason());
                                }
                            }, mBackgroundHandler);
                        }
                        else
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames. No need flash");

                            // Same input-count rule as the burst branch.
                            int nInput=0;
                            if( PhotoSolidEngine.ALLOW_TUNING == 0 ) {
                                nInput = autoHdrParameter.getPhotoSolidParams().Input_Num;
                            } else {
                                nInput = PhotoSolidEngine.PHOTOSOLID_input_num;
                            }

                            // Frames must match the PhotoSolid Q type here, unlike the None path,
                            // where the match can be waived.
                            Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                            compareImageInfo.bNeed_FrameValid = (autoHdrParameter.getFrameValid()==1);
                            compareImageInfo.bNeed_AFCoverged = !autoHdrParameter.getPreCaptureAFTimeout() && !mCameraType.isFrontCamera();
                            compareImageInfo.bNeed_MatchQType = true;
                            compareImageInfo.Qtype = AutoHdrQtype.PhotoSolid;
                            compareImageInfo.bNeed_EdgeMode = true;

                            // Asks the cache for nInput matching frames. It may return fewer,
                            // which is handled below.
                            mCacheImageManager.acquireImagesAsync(100,
                                  nInput,
                                  compareImageInfo,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                      @Override
                                      public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                          LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid  id:" +
                                                  imageResult_Input.TaskID +
                                                  " State:" +
                                                  imageResult_Input.ResultState +
                                                  " Size:" +
                                                  imageResult_Input.listImage.size());

                                          for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                              if( imageResult_Input!=null && imageResult_Input.listCaptureResult!=null ) {
                                                  logAutoHDRInputFramesMetadata( "takeAutoHdrByMode() - AutoHDR.PhotoSolid get", imageResult_Input.listCaptureResult.get( i ) );
                                              }
                                              LOG.W("CameraController", "takeAutoHdrByMode() Image time:"+imageResult_Input.listImage.get(i).getTimestamp());
                                          }

                                          mCacheImageManager.dumpCacheImage();

                                          if( imageResult_Input.listCaptureResult != null &&
                                              imageResult_Input.listCaptureResult.size() >= 1 ) {
                                              autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                          }

                                          if( mCaptureSession != null &&
                                                  mPreviewRequestBuilder != null &&
                                                  mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                          {
                                              synchronized( mcameraAPI2StateLock )
                                              {
                                                  try
                                                  {
                                                      // At least two frames are needed, all denoised. A
                                                      // single frame, or any frame without denoise, leads
                                                      // to a retry.
                                                      if (imageResult_Input.listImage.size() > 1 &&
                                                          isAllImagesHadProcessDenoise(imageResult_Input.listCaptureResult))
                                                      {
                                                          if( mCaptureSession != null &&
                                                                  mPreviewRequestBuilder != null &&
                                                                  mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                          {
                                                              mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                              mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                      mBackgroundHandler);
                                                              setFlashlightMode(FlashMode.Off);
                                                              mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                              mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                      mBackgroundHandler);
                                                              setFocusMode(mFocusMode);
                                                          }
                                                          else
                                                          {
                                                              LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed before set flash mode");
                                                          }
                                                      }
                                                      else
                                                      {
                                                          LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid not all process CPP, re-capture");
                                                          mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                          if (mBackgroundHandler != null) {
                                                              mBackgroundHandler.post(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid re-capture 2 frame");
                                                                      // The flag sends the retry through the burst branch
                                                                      // instead of the cache.
                                                                      autoHdrParameter.setForceCaptureBurstForDenoise(true);
                                                                      // The retry merges 2 frames from the fresh burst.
                                                                      autoHdrParameter.getPhotoSolidParams().Merge_Num = 2;
                                                                      takeAutoHdrByMode(autoHdrParameter.getQType(), autoHdrParameter);
                                                                  }
                                                              });
                                                          }
                                                          // Returning skips the shutter and picture callbacks;
                                                          // the retried capture sends them.
                                                          return;
                                                      }
                                                  }
                                                  catch( CameraAccessException e )
                                                  {
                                                      LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                  }
                                                  catch( IllegalStateException e )
                                                  {
                                                      LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                  }

                                              }

                                            if(FeatureConfig.isEnableDualCam(mCameraType))
                                            {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames");
                                                acquireSubCamFrames(imageResult_Input);

                                                if( imageResult_Input.ImageResult_Sub != null &&
                                                        imageResult_Input.ImageResult_Sub.listImage != null )
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                }
                                                else
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames null");
                                                }
                                            }

                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onShutter");
                                            if( CB_Shutter != null ) {
                                                CB_Shutter.onShutter( false );
                                            }

                                            setAutoHdrCandidatePath(autoHdrParameter);


                                              // ResultState 2 (logged as
                                              // RESULT_OK_LESS_THAN_ACQUIRE) means fewer frames
                                              // than asked. Input_Num becomes the count received
                                              // and Merge_Num is capped at it. Example: 5 received
                                              // with Merge_Num 6 gives Input 5, Merge 5. The
                                              // two-frame check above means both stay at 2 or
                                              // more.
                                              if( imageResult_Input.ResultState == 2 )
                                              {
                                                  int nAvailableFrames = imageResult_Input.listImage.size();
                                                  autoHdrParameter.getPhotoSolidParams().Input_Num = nAvailableFrames;
                                                  if( nAvailableFrames < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                                                  {
                                                      autoHdrParameter.getPhotoSolidParams().Merge_Num = nAvailableFrames;
                                                  }
                                                  LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid RESULT_OK_LESS_THAN_ACQUIRE " +
                                                          " Input:" + autoHdrParameter.getPhotoSolidParams().Input_Num +
                                                          " Merge:" + autoHdrParameter.getPhotoSolidParams().Merge_Num);
                                              }
                                              else if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 )
                                              {
                                                  LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                  onCacheImageAcquiredError( imageResult_Input, null, 9, captureHandle );
                                                  // Returns so no output image is requested for a
                                                  // failed input. Every other state goes on with the
                                                  // frames as received.
                                                  return;
                                              }

                                              if( FeatureConfig.isDumpAllCacheImage() ) {
                                                  m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                  m_bDumpAllImages = true;
                                              }

                                              LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire jpeg frames" );

                                              mCacheImageManager.acquireImagesAsync( 200,
                                                      1,
                                                      Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                          @Override
                                                          public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                              LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG id:" +
                                                                      imageResult_Output.TaskID +
                                                                      " State:" +
                                                                      imageResult_Output.ResultState +
                                                                      " Size:" +
                                                                      imageResult_Output.listImage.size());

                                                              mCacheImageManager.dumpCacheImage();

                                                              if( imageResult_Input != null && imageResult_Output != null )
                                                              {
                                                                  if( imageResult_Output.listImage.size() == 0 ) {
                                                                      onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                  }
                                                                  else
                                                                  {
                                                                      LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp());
                                                                      processPhotoSolid( imageResult_Input,
                                                                              imageResult_Output,
                                                                              autoHdrParameter,
                                                                              captureHandle );
                                                                  }
                                                              }
                                                          }
                                                      }
                                              );

                                          }
                                          else
                                          {
                                              LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed" );
                                            if( mCacheImageManager != null )
                                            {
                                                mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                if( CB_Jpeg != null ) {
                                                    CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                            -1,
                                                            captureHandle), CameraController.this);
                                                }
                                                else
                                                {
                                                    LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid CB_Jpeg is null" );
                                                }
                                            }
                                          }
                                      }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                    }//new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                            );//mCacheImageManager.acquireImagesAsync(
                        }
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          PhotoSolid_LowLightAEX
                    //---------------------------------------------------------------------
                    case PhotoSolid_LowLightAEX:{
                        // Shares the burst counter with the other burst paths.
                        if( mCurrentCaptureBurstFrameIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX previous task is not ready. Ignore" );
                            break;
                        }

                        // Input frames to keep. One more request than this is sent below.
                        mCaptureBurstFrameCount = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getPhotoSolidParams().Input_Num : PhotoSolidEngine.PHOTOSOLID_input_num;
                        this.mCurrentCaptureBurstFrameIndex = 0;

                        final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                        for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                        {
                            if( listAEXTimeStamp[frameIndex] == null )
                            {
                                listAEXTimeStamp[frameIndex] = new AEXFrame();
                            }
                            listAEXTimeStamp[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mAEXRequestBuilder;
                        mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mAEXRequestBuilder);

                        // Counts requests as they are built, so that only the first one keeps auto
                        // exposure.
                        m_nIgnoreFrameBeforeCaptureBurst = 0;
                        int ISO = 0;
                        int ISO_ISP = 0;
                        long ExposureTime = 0;
                        // Sends mCaptureBurstFrameCount + 1 requests; the extra first one is the
                        // frame skipped later. Example: Input_Num 4 gives 5 requests and 4 kept
                        // frames.
                        for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount+1; frameIndex++ ) {
                            // Manual values come from the LowLightAEX parameters, or ISO 100, ISP
                            // 100 and 0.1 s in tuning builds. The same values result on every
                            // pass.
                            ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                            ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                            // 10^9 * 0.1f is computed in double, with 0.1f widened to slightly
                            // above 0.1. The cast gives 100,000,001 ns, not exactly 100,000,000.
                            ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX set ISO:" + ISO + " ISP_ISO:" + ISO_ISP + " ExpTime:" + ExposureTime);

                            // Unlike the other bursts, AE is not set ON for the torch here. The
                            // torch applies because AE is OFF from the second request on; the
                            // first request keeps whatever AE mode setupCaptureBurstRequest left.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // The first frame keeps auto exposure and is dropped as dirty
                            if( m_nIgnoreFrameBeforeCaptureBurst++ >= 1 ) {
                                // Once set, these values stay on the builder, so every request
                                // after the first is manual.
                                mAEXRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                                mAEXRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            }

                            listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                        }
                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            // The sub camera follows the same rule: its first request keeps auto
                            // exposure, and the rest use the same manual values.
                            m_nIgnoreFrameBeforeCaptureBurst = 0;
                            for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount+1; frameIndex++ ) {
                                if (m_nIgnoreFrameBeforeCaptureBurst++ >= 1) {
                                    RequestBuilder_Sub.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                                    RequestBuilder_Sub.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                                    RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                                    RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                                }
                                listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            }
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------
                        m_nIgnoreFrameBeforeCaptureBurst=0;
                        // The counter was reset just above after being used while building.
                        // onCaptureCompleted reuses it to skip the first result, the auto-exposure
                        // frame.
                        m_bNeedYUVGetNextImage = true;
                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX captureBurst" );
                        mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result ) {
                                if( mCacheImageManager != null && result != null ) {
                                    mCacheImageManager.feedCaptureResult(result);
                                }

                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onCaptureCompleted", result);
                                // Only the first result is skipped. It does not advance
                                // mCurrentCaptureBurstFrameIndex, so the mCaptureBurstFrameCount
                                // slots hold exactly the manual frames.
                                if( m_nIgnoreFrameBeforeCaptureBurst++ < 1 ) {
                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX dirty frame. Ignore" );
                                } else {

                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquire input frames");
                                        mCacheImageManager.acquireImagesAsync( 101,
                                          mCaptureBurstFrameCount, timestamp,
                                          new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());
                                                m_bNeedYUVGetNextImage = false;

                                                    // Moves the second kept frame to index 0, the frame
                                                    // whose timestamp later selects the output image.
                                                    // The swap needs at least two images and is skipped
                                                    // otherwise.
                                                    int nSwitchIndex = 1;
                                                    if( nSwitchIndex != 0 && imageResult_Input.listImage.size() > nSwitchIndex )
                                                    {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX switch index["+nSwitchIndex+"] to [0]" );
                                                        Image img = imageResult_Input.listImage.set(0, imageResult_Input.listImage.get(nSwitchIndex));
                                                        imageResult_Input.listImage.set(nSwitchIndex, img);
                                                    }

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                mCacheImageManager.dumpCacheImage();


                                                // listCaptureResult is not swapped, so its index 1
                                                // is the result of the image now at listImage index
                                                // 0.
                                                if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 2 ) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(1));
                                                }
                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock) {
                                                        try {
                                                        if( mCaptureSession != null &&
                                                            mPreviewRequestBuilder != null &&
                                                            mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                        {
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX session is closed before set flash mode");
                                                        }
                                                        } catch( CameraAccessException | IllegalStateException e ) {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames");
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onShutter");
                                                    if( CB_Shutter != null ) {
                                                        CB_Shutter.onShutter(false);
                                                    }

                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 ) {
                                                        LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid_LowLightAEX ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                        onCacheImageAcquiredError(imageResult_Input, null, 4, captureHandle);
                                                    } else {
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquire jpeg frames");

                                                        mCacheImageManager.acquireImagesAsync( 200,
                                                          1,
                                                          Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                          new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                            @Override
                                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX JPEG id:" +
                                                                        imageResult_Output.TaskID +
                                                                        " State:" +
                                                                        imageResult_Output.ResultState +
                                                                        " Size:" +
                                                                        imageResult_Output.listImage.size());

                                                                mCacheImageManager.dumpCacheImage();

                                                                if( imageResult_Input != null && imageResult_Output != null ) {
                                                                    if( imageResult_Output.listImage.size() == 0 ) {
                                                                        onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                    }
                                                                    else
                                                                    {
                                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp());
                                                                        processPhotoSolid( imageResult_Input,
                                                                                imageResult_Output,
                                                                                autoHdrParameter,
                                                                                captureHandle );
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        );
                                                    }
                                                }
                                                else
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX session is closed");
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                    -1,
                                                                    captureHandle), CameraController.this);
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }//onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                          }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                        );//mCacheImageManager.acquireImagesAsync

                                    }//if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount )
                                }//if( m_nIgnoreFrameBeforeCaptureBurst++ < 1 )-else
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          LowLightAEX
                    //---------------------------------------------------------------------
                    case LowLightAEX: {

                        if( mCurrentCaptureBurstFrameIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX previous task is not ready. Ignore" );
                            break;
                        }

                        // LowLightAEX takes one manual frame, with no skipped first frame.
                        mCaptureBurstFrameCount = 1;
                        this.mCurrentCaptureBurstFrameIndex = 0;

                        final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                        for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                        {
                            if( listAEXTimeStamp[frameIndex] == null )
                            {
                                listAEXTimeStamp[frameIndex] = new AEXFrame();
                            }
                            listAEXTimeStamp[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mAEXRequestBuilder;
                        mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mAEXRequestBuilder);

                        int ISO = 0;
                        int ISO_ISP = 0;
                        long ExposureTime = 0;
                        for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                            ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                            ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                            ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);

                            // As in PhotoSolid_LowLightAEX, the torch relies on AE being OFF
                            // rather than ON.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // Every request is fully manual, with ISP boost set alongside sensor
                            // ISO.
                            mAEXRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                            mAEXRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

                            listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                        }
                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            // The sub-camera builder is set once before the loop, so its requests
                            // are identical copies.
                            for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            }
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------


                        m_bNeedYUVGetNextImage = true;
                        mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result ) {
                                if( mCacheImageManager != null && result != null ) {
                                    mCacheImageManager.feedCaptureResult(result);
                                }

                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.LowLightAEX onCaptureCompleted", result);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                mCurrentCaptureBurstFrameIndex++;
                                if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                    mCurrentCaptureBurstFrameIndex = 0;

                                    List<Long> timestamp = new ArrayList<Long>();
                                    for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                        timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                    }

                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquire input frames");
                                    mCacheImageManager.acquireImagesAsync(101,
                                      mCaptureBurstFrameCount, timestamp,
                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX id:" +
                                                    imageResult_Input.TaskID +
                                                    " State:" +
                                                    imageResult_Input.ResultState +
                                                    " Size:" +
                                                    imageResult_Input.listImage.size());
                                            m_bNeedYUVGetNextImage = false;

                                            for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                            }

                                            mCacheImageManager.dumpCacheImage();



                                            if( imageResult_Input.listCaptureResult != null &&
                                                    imageResult_Input.listCaptureResult.size() >= 1 ) {
                                                autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                            }

                                            if( mCaptureSession != null &&
                                                    mPreviewRequestBuilder != null &&
                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                            {
                                                synchronized (mcameraAPI2StateLock) {
                                                    try {
                                                        if( mCaptureSession != null &&
                                                            mPreviewRequestBuilder != null &&
                                                            mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                        {
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX session is closed before set flash mode");
                                                        }
                                                    } catch( CameraAccessException | IllegalStateException e ) {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                //If is when DualCam Recapture, Cache SubCam Frames.
                                                if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames");
                                                    acquireSubCamFrames(imageResult_Input);

                                                    if( imageResult_Input.ImageResult_Sub != null &&
                                                            imageResult_Input.ImageResult_Sub.listImage != null )
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                    }
                                                    else
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames null");
                                                    }
                                                    m_bNeedYUVGetNextImage_Sub = false;
                                                }

                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX onShutter");
                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }

                                                setAutoHdrCandidatePath(autoHdrParameter);

                                                if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 ) {
                                                    LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.LowLightAEX ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                    onCacheImageAcquiredError(imageResult_Input, null, 5, captureHandle);
                                                } else {
                                                    if( FeatureConfig.isDumpAllCacheImage() ) {
                                                        m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                        m_bDumpAllImages = true;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquire jpeg frames");

                                                    mCacheImageManager.acquireImagesAsync( 200,
                                                      1,
                                                      Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                        @Override
                                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX JPEG id:" +
                                                                    imageResult_Output.TaskID +
                                                                    " State:" +
                                                                    imageResult_Output.ResultState +
                                                                    " Size:" +
                                                                    imageResult_Output.listImage.size());

                                                            mCacheImageManager.dumpCacheImage();

                                                            if( imageResult_Input != null && imageResult_Output != null && imageResult_Input.listImage!= null && imageResult_Output.listImage!= null) {
                                                                if( imageResult_Output.listImage.size() == 0 ) {
                                                                    onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                    return;
                                                                }
                                                                Image imgSrc = imageResult_Input.listImage.get(0);
                                                                final Image imgDest = imageResult_Output.listImage.get(0);
                                                                ImageUtil.copyYUV420Image( imgSrc, imgDest );
                                                                final int nBaseIndex = 0;

                                                                if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                    EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                    processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                }

                                                                final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                tagInfo.tagId = imageResult_Input.TagId;
                                                                tagInfo.captureHandle = captureHandle;
                                                                tagInfo.extraExifInfo = new ExtraExifInfo();
                                                                // Recomputed with the same expressions as the
                                                                // request, so the EXIF values are the requested
                                                                // ones.
                                                                int ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                                                                int ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                                                                long ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);
                                                                tagInfo.extraExifInfo.ISO = ISO;
                                                                tagInfo.extraExifInfo.ISP_ISO = ISO_ISP;
                                                                tagInfo.extraExifInfo.ExposureTime = ExposureTime;

                                                                tagInfo.autoHdrParameter = autoHdrParameter;

                                                                if( mBackgroundHandler != null ) {
                                                                    mBackgroundHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            runReprocessJpeg(imgDest,tagInfo);
                                                                        }
                                                                    });
                                                                }
                                                                else
                                                                {
                                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX mBackgroundHandler is null" );
                                                                }
                                                            }
                                                            // Same ordering as the None path: stopped after the
                                                            // copy and the queued reprocess task.
                                                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                        }
                                                    }
                                                    );
                                                }
                                            }
                                            else
                                            {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX session is closed");
                                                if( mCacheImageManager != null )
                                                {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                    if( CB_Jpeg != null ) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                -1,
                                                                captureHandle), CameraController.this);
                                                    }
                                                    else
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX CB_Jpeg is null" );
                                                    }
                                                }
                                            }
                                        }//onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input );
                                      }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                    );//mCacheImageManager.acquireImagesAsync
                                }//if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount )
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result ) {

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);
                        break;
                    }

                    // Any other Q type captures nothing and sends no callback.
                    default: {
                        LOG.W( "CameraController", "takeAutoHdrByMode() - mode is not supported. Ignore!" );
                        break;
                    }
                }
            }
        }
        catch( Exception error )
        {
            // Any exception while building or submitting requests is only logged; nothing is sent
            // to the shutter or picture callbacks.
            LOG.E( "CameraController", "takeAutoHdrByMode() - exception: "+error );
        }

    }//takeAutoHdrByMode


    /**
     * Captures a multi-frame super-resolution shot. With flash it sends a torch burst and then
     * collects those exact frames from the cache. Without flash it takes recent frames straight
     * from the cache. Either way it turns the torch off, restores the preview and hands the images
     * to processSuperPhoto or reports an error.
     */
    public void takeSuperResolution(final SuperPhotoTuningParameter superPhotoTuningParameter) {
        LOG.W("CameraController", "takeSuperResolution()");

        // The handle is copied into a final local, so every later callback reports against the
        // handle current when the capture started.
        final CaptureHandle captureHandle = m_CaptureHandle;
        Scene scene = (Scene)getCamera2Parameter("scene");
        // This is seeded with the last preview result and replaced by the first cached frame's
        // result once images arrive.
        superPhotoTuningParameter.setTotalCaptureResult(mLastTotalCaptureResult);
        if (mCacheImageManager != null) {
            int nUnusedImagesize = mCacheImageManager.getUnusedImageSize();
            LOG.W("CameraController", "takeSuperResolution() - UnusedImage:" + nUnusedImagesize);
            // Four or fewer unused cache images rejects the capture; five lets it proceed. With no
            // cache manager this check is skipped entirely.
            boolean bRejectCapture = (nUnusedImagesize <= 4) ? true : false;
            if (bRejectCapture) {
                LOG.W("CameraController", "takeSuperResolution() - Force to reject this capture");

                // If there was flash before, disable the torch.
                try {
                    // The order matters. FLASH_MODE_OFF goes out first as a one-shot capture so
                    // the torch switches off at once. Then the AE mode is restored and the
                    // repeating preview is reissued with both changes.
                    synchronized (mcameraAPI2StateLock) {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        setFlashlightMode(FlashMode.Off);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }

                    // Focus mode is restored after the lock is released and after the preview
                    // request is back in place.
                    setFocusMode(mFocusMode);
                } catch (CameraAccessException | IllegalStateException e) {
                    LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                }

                LOG.W("CameraController", "takeSuperResolution() - Reject. onShutter");
                if (CB_Shutter != null) {
                    // onShutter(true) marks the rejected capture; the normal paths pass false.
                    CB_Shutter.onShutter(true);
                }
                LOG.W("CameraController", "takeSuperResolution() - Reject. CB_Jpeg");
                if (CB_Jpeg != null) {
                    // A rejected capture is reported as a picture with null data and -1, tied to
                    // the current handle.
                    CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), this);
                }
                return;
            }
        }

        try {
            if (superPhotoTuningParameter.getFlashRequired()) {
                // A non-zero index means results from an earlier flash burst are still arriving.
                // This request is dropped without any shutter or picture callback.
                if (mCurrentCaptureBurstFrameIndex != 0) {
                    LOG.W("CameraController", "takeSuperResolution() - previous task is not ready. Ignore");
                    return;
                } else {
                    LOG.W("CameraController", "takeSuperResolution() - acquire input frames on Torch ");
                }

                mCaptureBurstFrameCount = superPhotoTuningParameter.totalFrames;
                mCurrentCaptureBurstFrameIndex = 0;
                // A fresh array of totalFrames slots is filled with zeroed frames before any
                // result arrives. A negative count throws NegativeArraySizeException, which the
                // outer catch logs.
                final AEXFrame[] captureBurstFrames = new AEXFrame[mCaptureBurstFrameCount];
                for (int i=0; i<captureBurstFrames.length; i++) {
                    if (captureBurstFrames[i] == null) {
                        captureBurstFrames[i] = new AEXFrame();
                    }
                    captureBurstFrames[i].clean();
                }

                List<CaptureRequest> captureList = new ArrayList<CaptureRequest>();

                final CaptureRequest.Builder stillRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                // Point the still request builder at the YUV image reader
                stillRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                setupCaptureBurstRequest(stillRequestBuilder);

                // FLASH_MODE is honoured by camera2 only when AE mode is ON or OFF. AE is
                // therefore forced to ON so the torch stays lit for every frame of the burst.
                if (superPhotoTuningParameter.getFlashRequired()) {
                    // Turn on torch for acquiring frames for the SuperPhoto
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    stillRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else {
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
                }
                // Clearing the AF regions lets the device use its default focus area for the still
                // frames.
                stillRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                for (int i=0; i< mCaptureBurstFrameCount; i++){
                    // The same builder produces identical requests, one per frame, so all burst
                    // frames share the same settings.
                    captureList.add(stillRequestBuilder.build());
                }
                // This stays true from the start of the burst until the flash-path images are
                // delivered. The preview path never sets or clears it.
                m_bNeedYUVGetNextImage = true;
                mCaptureSession.captureBurst(captureList, new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        if (mCacheImageManager != null) {
                            if (result != null) {
                                mCacheImageManager.feedCaptureResult(result);
                            }
                        }
                        logAutoHDRInputFramesMetadata("takeSuperResolution() - onCaptureCompleted", result);

                        // Each completed result fills the slot at the running index. Results
                        // arrive on mBackgroundHandler, so increments happen one at a time and in
                        // burst order.
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                        mCurrentCaptureBurstFrameIndex++;
                        // The index reaches the count only on the last result of the burst. It is
                        // reset to 0 here so that the check on mCurrentCaptureBurstFrameIndex lets
                        // the next flash capture through. With 5 frames, callbacks 1 to 4 fill
                        // slots 0 to 3, and the fifth fills slot 4, brings the index to 5 and
                        // triggers the acquire.
                        if(mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount){
                            mCurrentCaptureBurstFrameIndex = 0;
                            final List<Long> timestamp = new ArrayList<Long>();
                            for (int i=0; i<captureBurstFrames.length; i++) {
                                timestamp.add(captureBurstFrames[i].nTimeStamp);
                            }

                            LOG.W("CameraController", "takeSuperResolution() - acquire input frames");
                            // Task id 101 marks the flash path and 100 the preview path. Here the
                            // cache is asked for exactly the frames whose sensor timestamps were
                            // recorded, listed in burst order.
                            mCacheImageManager.acquireImagesAsync(101,
                                    mCaptureBurstFrameCount, timestamp,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                                            LOG.W("CameraController", "takeSuperResolution() -  id:" + imageResult_Input.TaskID + " State:"
                                                    + imageResult_Input.ResultState + " Size:" + imageResult_Input.listImage.size());
                                            m_bNeedYUVGetNextImage = false;
                                            for (int i = 0; i < imageResult_Input.listImage.size(); i++) {
                                                LOG.W("CameraController", "takeSuperResolution() time:" + imageResult_Input.listImage.get(i).getTimestamp());

                                                if(imageResult_Input.listCaptureResult != null) {
                                                    // Only the first image's capture result is used: it
                                                    // feeds the tuning metadata and the face
                                                    // coordinates.
                                                    if(i == 0) {
                                                        CaptureResult captureResult = imageResult_Input.listCaptureResult.get(i);
                                                        if (captureResult != null) {
                                                            superPhotoTuningParameter.setTotalCaptureResult(captureResult);

                                                            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                                                            if(faces != null)
                                                            {
                                                                int [] faceCoordinates = getFaceCoordinates(faces);
                                                                LOG.V("CameraController", String.format("takeSuperResolution() - faceCoordinates: %s", Arrays.toString(faceCoordinates)));
                                                                superPhotoTuningParameter.setFaceCoordinates(faceCoordinates);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            mCacheImageManager.dumpCacheImage();

                                            // If there was flash before, disable the torch.
                                            if (mCaptureSession != null && mPreviewRequestBuilder != null && mStateAPI2 != cameraAPI2State.STATE_CLOSED) {
                                                synchronized (mcameraAPI2StateLock) {
                                                    try {
                                                        if (mCaptureSession == null || mPreviewRequestBuilder == null || mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                                                            LOG.W("CameraController", "takeSuperResolution() - session is closed before set flash mode");
                                                        } else {
                                                            LOG.W("CameraController", "takeSuperResolution() - disable Torch First");
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                    } catch (CameraAccessException | IllegalStateException e) {
                                                        LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                                                    }
                                                }
                                                LOG.W("CameraController", "takeSuperResolution() - onShutter");
                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }

                                                // The log names -2 RESULT_IMAGE_NOT_FOUND. That
                                                // state, or an empty image list, is reported with
                                                // error code 3. Unlike the preview path, state 2 is
                                                // not checked here, so a short image list still goes
                                                // to processSuperPhoto.
                                                if (imageResult_Input.ResultState != -2 && imageResult_Input.listImage.size() != 0) {
                                                    processSuperPhoto(imageResult_Input, superPhotoTuningParameter, captureHandle);
                                                } else {
                                                    LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                    onCacheImageAcquiredError(imageResult_Input, null, 3, captureHandle);
                                                }
                                            } else {
                                                // The session closed while images were being
                                                // gathered. The acquisition is stopped and an empty
                                                // result is reported, and onShutter is never called
                                                // on this path.
                                                LOG.W("CameraController", "takeSuperResolution() - session is closed");
                                                if (mCacheImageManager != null) {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                    if (CB_Jpeg != null) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                                                    } else {
                                                        LOG.E("CameraController", "takeSuperResolution() - CB_Jpeg is null");
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureFailed Request:" + failure.getRequest() + " reason:" + failure.getReason());
                    }

                }, mBackgroundHandler);
            } else {
                LOG.W("CameraController", "takeSuperResolution() - acquire input frames. No need flash");

                final int totalFrames = superPhotoTuningParameter.totalFrames;
                // A default-constructed CompareImageInfo is passed; the preview path gives no
                // timestamps to match.
                Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                mCacheImageManager.acquireImagesAsync(100, totalFrames, compareImageInfo,
                        new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                            @Override
                            public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                                LOG.W("CameraController", "takeSuperResolution() -  id:" + imageResult_Input.TaskID + " State:"
                                        + imageResult_Input.ResultState + " Size:" + imageResult_Input.listImage.size());

                                for (int i = 0; i < imageResult_Input.listImage.size(); i++) {

                                    if(imageResult_Input.listCaptureResult != null) {
                                        logAutoHDRInputFramesMetadata("takeSuperResolution() - get",
                                                imageResult_Input.listCaptureResult.get(i));
                                        if (i == 0) {
                                            CaptureResult captureResult = imageResult_Input.listCaptureResult.get(i);
                                            if (captureResult != null) {
                                                superPhotoTuningParameter.setTotalCaptureResult(captureResult);

                                                Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                                                if (faces != null) {
                                                    int[] faceCoordinates = getFaceCoordinates(faces);
                                                    LOG.V("CameraController", String.format("takeSuperResolution() - faceCoordinates: %s", Arrays.toString(faceCoordinates)));
                                                    superPhotoTuningParameter.setFaceCoordinates(faceCoordinates);
                                                }
                                            }
                                        }
                                    }

                                    LOG.W("CameraController", "takeSuperResolution() Image time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                }

                                mCacheImageManager.dumpCacheImage();

                                // If there was flash before, disable the torch.
                                if (mCaptureSession != null && mPreviewRequestBuilder != null && mStateAPI2 != cameraAPI2State.STATE_CLOSED) {

                                    synchronized (mcameraAPI2StateLock) {
                                        try {
                                            if (mCaptureSession == null || mPreviewRequestBuilder == null || mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                                                LOG.W("CameraController", "takeSuperResolution() - session is closed before set flash mode");
                                            } else {
                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                setFlashlightMode(FlashMode.Off);
                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                setFocusMode(mFocusMode);
                                            }
                                        } catch (CameraAccessException | IllegalStateException e) {
                                            LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                                        }
                                    }

                                    LOG.W("CameraController", "takeSuperResolution() - onShutter");
                                    if (CB_Shutter != null) {
                                        CB_Shutter.onShutter(false);
                                    }

                                    // State 2 is logged as RESULT_OK_LESS_THAN_ACQUIRE. Getting
                                    // fewer images than requested rejects the capture with code 21
                                    // even when some images came back. Other failures use code 20.
                                    if(imageResult_Input.ResultState == 2) {
                                        LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_OK_LESS_THAN_ACQUIRE. Reject Capture");
                                        onCacheImageAcquiredError(imageResult_Input, null, 21, captureHandle);
                                    } else if(imageResult_Input.ResultState != -2 && imageResult_Input.listImage.size() != 0) {
                                        processSuperPhoto(imageResult_Input, superPhotoTuningParameter, captureHandle);
                                    } else {
                                        LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                        onCacheImageAcquiredError(imageResult_Input, null, 20, captureHandle);
                                    }

                                } else {
                                    LOG.W("CameraController", "takeSuperResolution() - session is closed");
                                    if (mCacheImageManager != null) {
                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                        if (CB_Jpeg != null) {
                                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                                        } else {
                                            LOG.E("CameraController", "takeSuperResolution() - CB_Jpeg is null");
                                        }
                                    }
                                }
                            }
                        });
            }

        } catch (Exception e) {
            // Any failure here, including a CameraAccessException from building or sending the
            // burst, is only logged. Neither the shutter nor the picture callback fires.
            LOG.E("CameraController", "takeSuperResolution() - exception: " + e);
        }

    }

    /**
     * Logs per-frame metadata for a capture result. A null result logs one line and nothing else.
     */
    private void logAutoHDRInputFramesMetadata(String logString, CaptureResult result){

        if (result == null) {
            LOG.W("CameraController", logString + " no result");
        } else {
            LOG.W("CameraController", logString + " TimeStamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP).longValue());
            LOG.W("CameraController", logString + " EV:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
            LOG.W("CameraController", logString + " ISO:" + result.get(CaptureResult.SENSOR_SENSITIVITY));
            LOG.W("CameraController", logString + " BOOST:" + result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST));
            LOG.W("CameraController", logString + " ExpTime:" + result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue());
            LOG.W("CameraController", logString + " Focus_Distance:" + result.get(CaptureResult.LENS_FOCUS_DISTANCE).floatValue());
            LOG.W("CameraController", logString + " Correction_Gains:" + result.get(CaptureResult.COLOR_CORRECTION_GAINS));
            LOG.W("CameraController", logString + " Correction_Transform:" + result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM));
            LensShadingMap lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            if(lensShadingMap != null){
                int map_column = lensShadingMap.getColumnCount();
                int map_row = lensShadingMap.getRowCount();
                LOG.W("CameraController", logString + " Lens_Shading_Map: column:" + map_column + " row:" + map_row + " GainFactor:" + lensShadingMap.getGainFactorCount());
                LOG.W("CameraController", logString + " Lens_Shading_Map:[(1,1)     (column-2,1)    (column/2,row/2)     (1,row-2)    (column-2,row-2) ]");
                // Channels 0 to 3 are the four Bayer gain channels. Each line samples five map
                // points; for a 17x13 map these are (1,1), (15,1), (8,6), (1,11) and (15,11). The
                // indices need a map at least 2 wide and 2 high.
                for(int i=0;i<4;i++) {
                    String val = String.format("[%8f, %8f, %8f, %8f, %8f]", lensShadingMap.getGainFactor(i,1,1),
                            lensShadingMap.getGainFactor(i,map_column-2,1),
                            lensShadingMap.getGainFactor(i,map_column/2,map_row/2),
                            lensShadingMap.getGainFactor(i,1,map_row-2),
                            lensShadingMap.getGainFactor(i,map_column-2,map_row-2));
                    LOG.W("CameraController", logString + " Lens_Shading_Map:"+val);
                }
            }
            LOG.W("CameraController", logString + " Edeg_Mode:" + result.get(CaptureResult.EDGE_MODE));


            // The vendor key is read only when the feature is on and the key was set. Only its
            // first element is logged, and "N" stands for missing or empty.
            if(FeatureConfig.isEnabledSwitchYuvPP() && mCaptureResultKey_SwithcYuvPP!=null) {
                int[] YuvPP = result.get(mCaptureResultKey_SwithcYuvPP);
                if (YuvPP != null && YuvPP.length >= 1) {
                    LOG.W("CameraController", logString + " PP:" + YuvPP[0]);
                } else {
                    LOG.W("CameraController", logString + " PP:N");
                }
            }

            LOG.W("CameraController", logString + " FrameNum:" + result.getFrameNumber());
        }
    }

    /**
     * Merges the input frames into encodeJpegImage on m_SingleThreadExecutor using one
     * PhotoSolidEngine slot. It then posts JPEG reprocessing to mBackgroundHandler, or releases
     * the buffers itself when there is no handler.
     */
    private void processPhotoSolid(final Cam2CacheImageManager.ImageResult imageResult_Input, final Cam2CacheImageManager.ImageResult imageResult_Jpeg, final AutoHdrParameter autoHdrParameter, final CaptureHandle captureHandle) {

        // Returning here releases nothing and fires no callback.
        if ((imageResult_Input == null) || (imageResult_Input.listImage == null)) {
            LOG.W("CameraController", "processPhotoSolid() - ImageResult is null");
            return;
        }
        if ((imageResult_Jpeg == null) || (imageResult_Jpeg.listImage == null)) {
            LOG.W("CameraController", "processPhotoSolid() - ImageResult is null");
            return;
        }
        // The current time serves as an id that tags this run in the logs and is passed to the
        // engine.
        final long engineFlag = System.currentTimeMillis();

        LOG.W("CameraController", "processPhotoSolid() - flag: " + engineFlag);

        int[] id = null;
        try {
            id = selectAvailableEngine(AutoHdrQtype.PhotoSolid);
        } catch (Exception ex) {
            LOG.W("CameraController", "processPhotoSolid() - Exception:" + ex);
            onCacheImageAcquiredError(imageResult_Input, null, 6, captureHandle);
            return;
        }

        // id[0] indexes m_PhotoSolidEngine.
        final int engineId = id[0];
        final int threadId = id[1];

        m_PhotoSolidEngine[engineId] = new PhotoSolidEngine(engineFlag, imageResult_Input, imageResult_Jpeg);
        Runnable runnable = new Runnable() {

            public void run() {

                // The start time is taken on the worker thread, so time spent queued on the
                // executor is not counted in Spent.
                m_StartProcessTime = System.currentTimeMillis();
                LOG.W("CameraController", "processPhotoSolid() - start capture PhotoSolid[" + engineId + "], flag: " + engineFlag);
                boolean bIsCanceled = false;
                try {
                    if (FeatureConfig.isEnableForegroundService()) {
                        if (mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                            // Post-increment: runs that see 0 and 1 pass and the third and later
                            // are rejected. This only happens while the foreground service is
                            // enabled and the camera is closed. The counter is not reset here.
                            if (m_nNumEncodeOnService++ >= ALLOW_SERVICE_ENCODE_ADDITIONAL_SIZE) {
                                LOG.V("CameraController", "processPhotoSolid() reject due to camera closed");
                                bIsCanceled = true;
                                // Returning from inside try still runs the finally block. There
                                // bIsCanceled releases both image results, deinitializes the
                                // engine and reports an empty picture.
                                return;
                            }
                            LOG.V("CameraController", "processPhotoSolid() camera closed. allow "+ m_nNumEncodeOnService + "/2");
                        }
                    }

                    List<Image> inputImages = imageResult_Input.listImage;
                    Image encodeJpegImage = imageResult_Jpeg.listImage.get(0);
                    final long JpegTimestamp = encodeJpegImage.getTimestamp();

                    for (int nInputIndex = 0; nInputIndex < inputImages.size(); nInputIndex++) {
                        int number_input;
                        // ALLOW_TUNING == 1 takes the static PhotoSolidEngine constants. Otherwise
                        // values come from the per-capture autoHdrParameter.
                        if (PhotoSolidEngine.ALLOW_TUNING == 1) {
                            number_input = PhotoSolidEngine.PHOTOSOLID_input_num;
                        } else {
                            number_input = autoHdrParameter.getPhotoSolidParams().Input_Num;
                        }
                        Image image = inputImages.get(nInputIndex);
                        // Frames past number_input are neither dumped nor fed. They only advance
                        // the loop.
                        if (nInputIndex < number_input && inputYuvByteArray == false) {
                            if (PhotoSolidEngine.DUMP_FRAMES) {
                                String dump_name = String.format("PhotoSolid_%dx%d_%d_%d.yuv", image.getWidth(), image.getHeight(), nInputIndex,
                                        JpegTimestamp);
                                ImageUtil.DumpNV21YUVFrame(dump_name, image);
                            }
                            // These fields are set before the nInputIndex == 0 block in the same
                            // iteration, so the engine is initialized with the first frame's size
                            // and stride. When inputYuvByteArray is true they are not touched
                            // here.
                            mNV21RowStride = image.getPlanes()[0].getRowStride();
                            mNV21Width = image.getWidth();
                            mNV21Height = image.getHeight();
                        }

                        if (nInputIndex == 0) {
                            if (PhotoSolidEngine.ALLOW_TUNING == 1) {
                                m_PhotoSolidEngine[engineId].m_InitParam.version = 0;
                                m_PhotoSolidEngine[engineId].m_InitParam.format = PhotoSolidEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_PhotoSolidEngine[engineId].m_InitParam.width = mNV21Width;
                                m_PhotoSolidEngine[engineId].m_InitParam.height = mNV21Height;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_input = number_input;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_merge = PhotoSolidEngine.PHOTOSOLID_merge_num;
                                m_PhotoSolidEngine[engineId].m_InitParam.obc = PhotoSolidEngine.PHOTOSOLID_obc;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level[0] = PhotoSolidEngine.PHOTOSOLID_y_nr_level;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail[0] = PhotoSolidEngine.PHOTOSOLID_y_nr_level_with_detail;
                                m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level[0] = PhotoSolidEngine.PHOTOSOLID_c_nr_level;
                                m_PhotoSolidEngine[engineId].m_InitParam.gain = PhotoSolidEngine.PHOTOSOLID_gain;
                                m_PhotoSolidEngine[engineId].m_InitParam.gamma = PhotoSolidEngine.PHOTOSOLID_gamma;
                                m_PhotoSolidEngine[engineId].m_InitParam.saturation = PhotoSolidEngine.PHOTOSOLID_saturation;
                                m_PhotoSolidEngine[engineId].m_InitParam.sharpness[0] = PhotoSolidEngine.PHOTOSOLID_sharpness;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                // Both strides come from plane 0, so the chroma plane is assumed
                                // to share the Y row stride of the semiplanar YVU layout.
                                m_PhotoSolidEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;
                                m_PhotoSolidEngine[engineId].m_InitParam.auto_scaling = PhotoSolidEngine.PHOTOSOLID_auto_scaling;
                                m_PhotoSolidEngine[engineId].m_InitParam.contrast = PhotoSolidEngine.PHOTOSOLID_contrast;
                            } else {
                                m_PhotoSolidEngine[engineId].m_InitParam.version = autoHdrParameter.getPhotoSolidParams().Version;
                                m_PhotoSolidEngine[engineId].m_InitParam.format = PhotoSolidEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_PhotoSolidEngine[engineId].m_InitParam.width = mNV21Width;
                                m_PhotoSolidEngine[engineId].m_InitParam.height = mNV21Height;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_input = autoHdrParameter.getPhotoSolidParams().Input_Num;
                                m_PhotoSolidEngine[engineId].m_InitParam.gain = autoHdrParameter.getPhotoSolidParams().Gain;
                                m_PhotoSolidEngine[engineId].m_InitParam.gamma = autoHdrParameter.getPhotoSolidParams().Gamma;
                                m_PhotoSolidEngine[engineId].m_InitParam.saturation = autoHdrParameter.getPhotoSolidParams().Saturation;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_merge = autoHdrParameter.getPhotoSolidParams().Merge_Num;
                                m_PhotoSolidEngine[engineId].m_InitParam.obc = autoHdrParameter.getPhotoSolidParams().Obc;
                                // Tuning_Parameters columns map as 0 = y_nr_level, 1 = c_nr_level,
                                // 2 = sharpness and 3 = y_nr_level_with_detail. The order differs
                                // from the order of these lines.
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 0);
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 3);
                                m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 1);
                                m_PhotoSolidEngine[engineId].m_InitParam.sharpness = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.sharpness, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 2);
                                m_PhotoSolidEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                m_PhotoSolidEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;
                                // Only the non-tuning path forces auto scaling off. The tuning
                                // path takes PHOTOSOLID_auto_scaling.
                                m_PhotoSolidEngine[engineId].m_InitParam.auto_scaling = 0;
                                m_PhotoSolidEngine[engineId].m_InitParam.contrast = autoHdrParameter.getPhotoSolidParams().Contrast;
                            }
                            // initialize and setParams get the same parameter object, and only
                            // once, on the first frame.
                            m_PhotoSolidEngine[engineId].initialize(m_PhotoSolidEngine[engineId].m_InitParam);
                            m_PhotoSolidEngine[engineId].setParams(m_PhotoSolidEngine[engineId].m_InitParam);
                        }
                        if (nInputIndex < number_input && inputYuvByteArray == true) {
                            m_PhotoSolidEngine[engineId].feedYuvData(mNV21Buf, nInputIndex, number_input);
                        }else if(nInputIndex < number_input && inputYuvByteArray ==false){
                            m_PhotoSolidEngine[engineId].feedImageByteBuffer(image, nInputIndex, number_input);
                        }
                        // This block only runs when the input list reaches number_input frames.
                        // With fewer frames, nothing is generated or deinitialized here.
                        if (nInputIndex == number_input - 1) {
                            final long tagId = imageResult_Input.TagId;
                            m_PhotoSolidEngine[engineId].preProcessing(encodeJpegImage);
                            if (mCacheImageManager != null) {
                                // Input frames go back to the cache manager once all are fed,
                                // before the output is generated.
                                mCacheImageManager.stopAcquireImages(m_PhotoSolidEngine[engineId].m_InputImageResult);
                                mCacheImageManager.dumpCacheImage();
                            }
                            m_PhotoSolidEngine[engineId].generatePhotoSolidOutput();
                            LOG.W("CameraController", "PhotoSolidEngine[" + engineId + "] - generatePhotoSolidOutput(), " + engineFlag);

                            // The base index picks the reference frame for the dual-camera
                            // sub-image encode and refocus below.
                            int nBaseIndex = m_PhotoSolidEngine[engineId].getPhotoSolidBaseIndex();
                            LOG.W("CameraController", "PhotoSolidEngine[" + engineId + "] - BaseIndex(), " + nBaseIndex);

                            if (PhotoSolidEngine.DUMP_FRAMES) {
                                String dump_name = String.format("PhotoSolid_Result_%dx%d_%d.yuv", encodeJpegImage.getWidth(),
                                        encodeJpegImage.getHeight(), JpegTimestamp);
                                ImageUtil.DumpNV21YUVFrame(dump_name, encodeJpegImage);
                            }
                            if (autoHdrParameter.getDualCamRefocusParams() != null) {
                                //Encode Subcamera source
                                EncodeSubCamImage(m_PhotoSolidEngine[engineId].m_InputImageResult, nBaseIndex, autoHdrParameter);
                                processDualCamRefocus(nBaseIndex, autoHdrParameter, imageResult_Input, imageResult_Jpeg);
                            }

                            final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                            tagInfo.nID = engineId;
                            // This is the engine's output result, not the imageResult_Jpeg
                            // argument.
                            tagInfo.imageResult_Jpeg = m_PhotoSolidEngine[engineId].m_OutputImageResult;
                            tagInfo.tagId = tagId;
                            tagInfo.captureHandle = captureHandle;
                            tagInfo.jpegTimeStamp = JpegTimestamp;
                            // Extra EXIF values are only filled for the low-light AEX type. In
                            // tuning mode ISO and ISP ISO are fixed at 100 and the exposure at
                            // about 0.1 s.
                            if (autoHdrParameter.getQType() == AutoHdrQtype.PhotoSolid_LowLightAEX) {
                                tagInfo.extraExifInfo = new ExtraExifInfo();
                                int ISO;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ISO = autoHdrParameter.getLowLightAEXParams().Iso;
                                } else {
                                    ISO = 100;
                                }
                                int ISO_ISP;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ISO_ISP = autoHdrParameter.getLowLightAEXParams().Iso_ISP;
                                } else {
                                    ISO_ISP = 100;
                                }
                                final long ExposureTime;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ExposureTime = autoHdrParameter.getLowLightAEXParams().Exposure_Time;
                                } else {
                                    final double PowerNum = 9.0;
                                    final double Base = 10.0;
                                    final float ExposureTimeSec = 0.1f;
                                    // 0.1f is not exactly 0.1, so 0.1f * 10^9 is about
                                    // 100000001.49 and the long cast gives 100000001 ns, roughly
                                    // 0.1 s.
                                    double mult = ExposureTimeSec * (Math.pow(Base, PowerNum));
                                    ExposureTime = (long) mult;
                                }
                                tagInfo.extraExifInfo.ISO = ISO;
                                tagInfo.extraExifInfo.ISP_ISO = ISO_ISP;
                                tagInfo.extraExifInfo.ExposureTime = ExposureTime;
                            }
                            tagInfo.autoHdrParameter = autoHdrParameter;

                            if (mBackgroundHandler != null) {
                                mBackgroundHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        runReprocessJpeg(encodeJpegImage, tagInfo);
                                    }
                                });
                            } else {
                                // Without a handler no reprocess happens, and the output result is
                                // returned to the cache manager here.
                                LOG.W("CameraController", "processPhotoSolid() - mBackgroundHandler is null");
                                if (FeatureConfig.isEnableForegroundService()) {
                                    EncodeNV21OnService(encodeJpegImage, autoHdrParameter);
                                }
                                // tagInfo is created above and this flag is not set, so it is
                                // false here.
                                if (tagInfo.isTriggerByBurstShot) {
                                    LOG.W("CameraController", "processPhotoSolid() - release burst encodeJpegImage");
                                    encodeJpegImage.close();
                                }
                                if (mCacheImageManager != null) {
                                    LOG.W("CameraController", "processPhotoSolid() - release image");
                                    mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
                                    mCacheImageManager.dumpCacheImage();
                                } else {
                                    LOG.W("CameraController", "processPhotoSolid() - mCacheImageManager is null. ");
                                }
                            }

                            // The posted reprocess task reads only encodeJpegImage and tagInfo.
                            // Both were captured before the engine is deinitialized and its slot
                            // cleared.
                            m_PhotoSolidEngine[engineId].deInitialize();

                            final Long spentTime = System.currentTimeMillis() - m_StartProcessTime;
                            LOG.W("CameraController", "processPhotoSolid() - finish capture PhotoSolid[" + engineId + "], flag: " + engineFlag + ", Spent: " + spentTime + " ms");
                        }
                    }
                } catch (Exception ex) {
                    LOG.E("CameraController", "processPhotoSolid() - exception:" + ex);
                    // Error code 7 marks a failure during processing. Code 6 marks a failure to
                    // pick an engine.
                    onCacheImageAcquiredError(imageResult_Input, imageResult_Jpeg, 7, captureHandle);
                    m_PhotoSolidEngine[engineId].deInitialize();
                } finally {
                    if (bIsCanceled) {
                        LOG.V("CameraController", "processPhotoSolid() deInitialize");

                        m_PhotoSolidEngine[engineId].deInitialize();

                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer+");
                        if (mCacheImageManager != null) {
                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                            mCacheImageManager.stopAcquireImages(imageResult_Jpeg);
                            mCacheImageManager.dumpCacheImage();
                        }
                        // report an empty picture to the callback
                        if (CB_Jpeg != null) {
                            // A null picture with timestamp -1 tells the callback that this
                            // capture produced no image.
                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                        }
                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer-");
                    }
                    // Runs on every exit path, including success, exception and cancel, so the
                    // slot never keeps a finished engine.
                    m_PhotoSolidEngine[engineId] = null;
                    LOG.V("CameraController", String.format("processPhotoSolid() - reset m_PhotoSolidEngine[%d]", engineId));
                }
                LOG.V("CameraController", "processPhotoSolid() - Thread.currentThread().getId() = " + Thread.currentThread().getId());
            }
        };
        // Without an executor, the engine stored at engineId stays in its slot, and no callback
        // fires.
        if (m_SingleThreadExecutor != null) {
            m_SingleThreadExecutor.execute(runnable);
        } else {
            LOG.W("CameraController", "processPhotoSolid() - SingleThreadExecutor is null, can not take PhotoSolid");
        }
    }

    /**
     * Checks both results, reserves an engine slot, and queues the blend on
     * m_SingleThreadExecutor. On an engine-selection failure it reports error 8 with no JPEG
     * result.
     */
    private void processHDR(final Cam2CacheImageManager.ImageResult imageResult_Input, final Cam2CacheImageManager.ImageResult imageResult_Jpeg, final AutoHdrParameter autoHdrParameter, final HDRFrame[] hdrFrame, final CaptureHandle captureHandle, final int evCompensation)
    {
        if(imageResult_Input == null || imageResult_Input.listImage == null)
        {
            LOG.W("CameraController", "processHDR() - ImageResult is null");
            return;
        }
        if(imageResult_Jpeg == null || imageResult_Jpeg.listImage == null)
        {
            LOG.W("CameraController", "processHDR() - ImageResult is null");
            return;
        }
        // The millisecond clock value tags this job in the logs and is handed to the engine.
        final long engineFlag = System.currentTimeMillis();
        LOG.W("CameraController", "processHDR() - flag: "+engineFlag);
        final int[] id;
        try {
            id = selectAvailableEngine(AutoHdrQtype.Hdr);
        }
        catch (Exception ex) {
            LOG.W("CameraController", "processHDR() - Exception:"+ex);
            onCacheImageAcquiredError(imageResult_Input,null, 8, captureHandle);
            return;
        }
        // id[0] is the m_HdrEngine slot used for the rest of the job. id[1] is not read further.
        final int engineId = id[0];
        final int threadId = id[1];
        m_HdrEngine[engineId] = new HdrEngine(engineFlag, imageResult_Input, imageResult_Jpeg);
        Runnable processPictureRunnable = new Runnable() {
            @Override
            public void run() {
                boolean bIsCanceled = false;
                // Shared field written here and read when the job finishes to log the elapsed
                // time.
                m_StartProcessTime = System.currentTimeMillis();
                LOG.W("CameraController", "processHDR() - start capture HDR["+String.valueOf(engineId)+"], flag: "+engineFlag);
                try {
                    // With the camera closed, only a limited number of encodes may run on the service
                    if ((FeatureConfig.isEnableForegroundService()) &&
                        (mStateAPI2 == cameraAPI2State.STATE_CLOSED)) {

                        // Post-increment lets the first two jobs through (counter 0 and 1) and
                        // rejects the third. Rejected jobs still raise the counter.
                        if(m_nNumEncodeOnService++ >= ALLOW_SERVICE_ENCODE_ADDITIONAL_SIZE) {
                            LOG.V("CameraController", "processHDR() reject due to camera closed");
                            bIsCanceled = true;
                            // The return still runs the finally block. That block de-initialises
                            // the engine, releases both results and reports a null picture.
                            return;
                        }
                        else {
                            LOG.V("CameraController", "processHDR() camera closed. allow "+m_nNumEncodeOnService+"/2");
                        }
                    }

                    final Image encodeJpegImage = imageResult_Jpeg.listImage.get(0);
                    final long JpegTimestamp = encodeJpegImage.getTimestamp();
                    m_nCurrentHDRImg = 0;
                    Image ImgHDR_EV_Expo_Normal = null;
                    Image ImgHDR_EV_Expo_Over = null;
                    Image ImgHDR_EV_Expo_Under = null;

                    // Each frame is matched by exact timestamp. After a match clean() zeroes it.
                    // m_nCurrentHDRImg counts matches and must equal m_nTotalHDR before anything
                    // is fed.
                    for(int i=0;i < hdrFrame.length;i++) {
                        for (Image tmpImage : imageResult_Input.listImage) {
                            if (hdrFrame[i].nTimeStamp == tmpImage.getTimestamp()) {
                                if (i == HdrEngine.EvType.Positive.ordinal()) {
                                    ImgHDR_EV_Expo_Over = tmpImage;
                                } else if (i == HdrEngine.EvType.Normal.ordinal()) {
                                    ImgHDR_EV_Expo_Normal = tmpImage;
                                } else if (i == HdrEngine.EvType.Negative.ordinal()) {
                                    ImgHDR_EV_Expo_Under = tmpImage;
                                }
                                m_HdrEngine[engineId].setEV(hdrFrame[i].nEV, i);
                                hdrFrame[i].clean();
                                m_nCurrentHDRImg++;
                            }
                        }
                    }

                    // If not every frame matched, nothing is fed. Only the finally block runs,
                    // which clears the slot.
                    if (m_nCurrentHDRImg == m_nTotalHDR)
                    {
                        if (HdrEngine.DUMP_FRAMES) {
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Normal_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Normal.getWidth(), ImgHDR_EV_Expo_Normal.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Normal);
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Over_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Over.getWidth(), ImgHDR_EV_Expo_Over.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Over);
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Under_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Under.getWidth(), ImgHDR_EV_Expo_Under.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Under);
                        }

                        // Feed order is normal, over, under (0, 1, 2). This differs from the
                        // EvType order used above. Any index from 3 up gets a null image.
                        for (int index = 0; index < m_nTotalHDR; index++) {
                            Image tempImage = null;
                            if (index == 0) {
                                tempImage = ImgHDR_EV_Expo_Normal;
                            } else if (index == 1) {
                                tempImage = ImgHDR_EV_Expo_Over;
                            } else if (index == 2) {
                                tempImage = ImgHDR_EV_Expo_Under;
                            }
                            // Frames at or past Total_Frame_Number are skipped. For example, with
                            // m_nTotalHDR 3 and Total_Frame_Number 2, normal and over are fed,
                            // output follows index 1, and under is never fed.
                            int totalFrameNumber = autoHdrParameter.getHdrParams().Total_Frame_Number;

                            // At index 0 this runs before initialize below, so the engine is set
                            // up with the normal frame's geometry.
                            if ((index < totalFrameNumber) && !inputYuvByteArray)
                            {
                                mNV21RowStride = tempImage.getPlanes()[0].getRowStride();
                                mNV21Width = tempImage.getWidth();
                                mNV21Height = tempImage.getHeight();
                            }
                            // The engine is initialised once, on the first frame, before any feed
                            // call.
                            if (index == 0) {
                                m_HdrEngine[engineId].m_InitParam.format = HdrEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_HdrEngine[engineId].m_InitParam.width = mNV21Width;
                                m_HdrEngine[engineId].m_InitParam.height = mNV21Height;
                                m_HdrEngine[engineId].m_InitParam.number_input = autoHdrParameter.getHdrParams().Input_Num;
                                m_HdrEngine[engineId].m_InitParam.skip_frame = autoHdrParameter.getHdrParams().Skip_Frame;
                                m_HdrEngine[engineId].m_InitParam.contrast = autoHdrParameter.getHdrParams().Contrast;
                                m_HdrEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                // In semi-planar YVU420 the interleaved VU rows have the same byte
                                // width as the Y rows. A row stride of 4032 serves both planes.
                                m_HdrEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;

                                m_HdrEngine[engineId].initialize(m_HdrEngine[engineId].m_InitParam, 8);
                                m_HdrEngine[engineId].setParams(m_HdrEngine[engineId].m_InitParam);

                            }

                            if ((index < totalFrameNumber) && inputYuvByteArray)
                            {
                                m_HdrEngine[engineId].feedYuvData(mNV21Buf, index, totalFrameNumber);
                            }
                            else if((index < totalFrameNumber) && !inputYuvByteArray)
                            {
                                m_HdrEngine[engineId].feedImageByteBuffer(tempImage, index, totalFrameNumber);
                            }

                            // Output is produced only after the last fed frame. encodeJpegImage is
                            // passed as the target and later dumped as the result.
                            if (index == totalFrameNumber - 1) {
                                m_HdrEngine[engineId].generateHdrOutput(encodeJpegImage);

                                if (HdrEngine.DUMP_FRAMES)
                                    ImageUtil.DumpNV21YUVFrame(String.format("HDR_Result_%dx%d_%d.yuv", encodeJpegImage.getWidth(), encodeJpegImage.getHeight(), JpegTimestamp), encodeJpegImage);

                                LOG.W("CameraController", "processHDR() HdrEngine["+String.valueOf(engineId)+"]"+" - generateHdrOutput(), "+engineFlag);

                                int nBaseIndex = 1;    //Main image index = 1

                                if(autoHdrParameter.getDualCamRefocusParams() != null) {  //Dual cam image
                                    EncodeSubCamImage(m_HdrEngine[engineId].m_InputImageResult, nBaseIndex, autoHdrParameter);
                                    processDualCamRefocus(nBaseIndex, autoHdrParameter, imageResult_Input, imageResult_Jpeg);
                                }

                                // isTriggerByBurstShot is never set on this path, so it stays
                                // false.
                                final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                tagInfo.nID = engineId;
                                tagInfo.tagId = imageResult_Input.TagId;
                                tagInfo.imageResult_Jpeg = m_HdrEngine[engineId].m_OutputImageResult;
                                tagInfo.captureHandle = captureHandle;
                                tagInfo.autoHdrParameter = autoHdrParameter;
                                // With a handler, the output result is left to the posted
                                // reprocess. Without one it is released in the else branch.
                                if (mBackgroundHandler != null) {
                                    mBackgroundHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            runReprocessJpeg(encodeJpegImage, tagInfo);
                                        }
                                    });
                                }
                                else {
                                    LOG.W("CameraController", "processHDR() - mBackgroundHandler is null");
                                    if (FeatureConfig.isEnableForegroundService()) {
                                        EncodeNV21OnService(encodeJpegImage, autoHdrParameter);
                                    }
                                    if (tagInfo.isTriggerByBurstShot) {
                                        LOG.W("CameraController", "processHDR() - release burst encodeJpeg Image");
                                        encodeJpegImage.close();
                                    }
                                    if (mCacheImageManager != null)
                                    {
                                        LOG.W("CameraController", "processHDR() - release image");
                                        mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
                                        mCacheImageManager.dumpCacheImage();
                                    } else {
                                        LOG.W("CameraController", "processHDR() - mCacheImageManager is null. ");
                                    }
                                }
                                // The inputs are released on both paths once the output exists.
                                if (mCacheImageManager != null) {
                                    mCacheImageManager.stopAcquireImages(m_HdrEngine[engineId].m_InputImageResult);
                                    mCacheImageManager.dumpCacheImage();
                                }

                                // The engine is de-initialised only after its input result has
                                // been released.
                                m_HdrEngine[engineId].deInitialize();
                                Long spentTime = System.currentTimeMillis() - m_StartProcessTime;
                                LOG.W("CameraController", "processHDR() - finish capture HDR["+String.valueOf(engineId)+"], flag: "+engineFlag+", Spent: " + spentTime + " ms");
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.E("CameraController", "processHDR() - exception:"+ex);
                    onCacheImageAcquiredError(imageResult_Input,imageResult_Jpeg, 12, captureHandle);
                    m_HdrEngine[engineId].deInitialize();
                } finally {
                    if (bIsCanceled)
                    {
                        LOG.V("CameraController", "processHDR() deInitialize");
                        m_HdrEngine[engineId].deInitialize();
                        LOG.V("CameraController", "processHDR() canceled. release buffer+");
                        if (mCacheImageManager != null) {
                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                            mCacheImageManager.stopAcquireImages(imageResult_Jpeg);
                            mCacheImageManager.dumpCacheImage();
                        }
                        if (CB_Jpeg != null) {
                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                        }
                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer-");
                    }
                    // The slot is cleared on every exit from the job, whether it finished, failed,
                    // was cancelled or was skipped.
                    m_HdrEngine[engineId] = null;
                    LOG.V("CameraController", String.format("processHDR() - reset m_HdrEngine[%d]", engineId));
                }
                LOG.V("CameraController", "processHDR() - Thread.currentThread().getId() = "+Thread.currentThread().getId());
            }
        };
        // With no executor the job never runs. The engine created above stays in its slot.
        if(m_SingleThreadExecutor != null) {
            m_SingleThreadExecutor.execute(processPictureRunnable);
        }
        else
        {
            LOG.W("CameraController", "processHDR() - SingleThreadExecutor is null, can not take HDR");
        }
    }

	
	// -------------------------------------------------------------------
	/** Process super photo
     * 
     * <p>Process super photo using application's image processing manager.</p>
     *	
     */
	private void processSuperPhoto(final Cam2CacheImageManager.ImageResult imageResult_Input, final SuperPhotoTuningParameter superphotoParameter, final CaptureHandle captureHandle)
	{
		if ((imageResult_Input == null) || imageResult_Input.listImage == null)
		{
			LOG.W("CameraController", "processSuperPhoto() - ImageResult is null");
			return;
		}
		final long tagId = imageResult_Input.TagId;
		LOG.W("CameraController", "processSuperPhoto() - tagId: " + tagId);
		
		// dump frame
		if (superphotoParameter.isFrameDumped)
		{
			for (int i = 0; i < imageResult_Input.listImage.size(); ++i)
			{
				Image image = imageResult_Input.listImage.get(i);
				com.htc.camera2.hdr.ImageUtil.DumpNV21YUVFrame(String.format("SuperResolution_input_%d_%dx%d_%d.yuv", i, image.getWidth(), image.getHeight(), tagId), image);
			}
		}
		
		// check image processing manager
		if (this.mImageProcessingManager == null)
		{
			return;
		}
		
		// get write media manager for tracking super photo processing
		final WriteMediaManager writeMediaManager = CameraApplication.current().getWriteMediaManager();

		// create preprocessing completed listener
		ImageProcessingTask.PreprocessCompletedListener preprocessCompletedListener = new ImageProcessingTask.PreprocessCompletedListener()
		{
			@Override
			public void onDone(ImageProcessingTask.PreprocessingResult result)
			{
				LOG.W("CameraController", "processSuperPhoto() - preprocessCompletedListener callback");
				// Once preprocessing is done the task no longer needs the cached input frames, so
				// the cache manager stops acquiring images for this result before the final output
				// exists.
				mCacheImageManager.stopAcquireImages(imageResult_Input);
			}
		};

		// create done listener
		ImageProcessingTask.DoneListener doneListener = new ImageProcessingTask.DoneListener()
		{

			@Override
			public void onDone(ImageProcessingTask.ProcessingResult result)
			{
				LOG.W("CameraController", "processSuperPhoto() - doneListener callback - start");

				if (writeMediaManager != null)
				{
					// This balances the addTaskCount made after the task is queued, and it runs
					// whether or not processing succeeded.
					writeMediaManager.removeTaskCount();
				}

				int width = 0;
				int height = 0;
				byte[] jpegImage = null;
				SoftwareEncode.ExifInfo[] exifInfos = null;
				
				if (result.isSuccess && (result.image != null))
				{
					if (result.image.buffer != null) {
						// face beauty
						int faceBeautyStrength = 0;
						Object camera2Parameter = getCamera2Parameter("front-cam-live-makeup");
						if (camera2Parameter != null) {
							faceBeautyStrength = (Integer)camera2Parameter;
						}
						if (faceBeautyStrength != 0) {
							try {
								FaceBeautyEngine faceBeautyEngine = new FaceBeautyEngine();
								faceBeautyEngine.initialize();
								faceBeautyEngine.process(result.image.buffer, result.image.width, result.image.height, faceBeautyStrength, result.image.orientation);
								faceBeautyEngine.deinitialize();
							} catch (Exception e) {
								LOG.E("CameraController", "processSuperPhoto() - face beauty engine exception:" + e);
							}
						}

						((Buffer) result.image.buffer).position(0);
						
						byte[] data = new byte[result.image.buffer.remaining()];
						result.image.buffer.get(data, 0, data.length);
						
						if (superphotoParameter.isFrameDumped)
						{
							com.htc.camera2.hdr.ImageUtil.DumpNV21YUVFrame(String.format("SuperResolution_output_%dx%d_%d.yuv", result.image.width, result.image.height, tagId), data);
						}
						
						
						// YUV to jpeg
						width = result.image.width;
						height = result.image.height;
						// The NV21 output is packed, so the Y plane and the interleaved VU plane
						// both use the image width as their row stride.
						final int imageStride = width;
						final byte[] pixelData = data;
						final int orientationCCW = result.image.orientation;
						// SW Encode Jpeg Timer
						Handle swJpegEncoderProfTimer = Profiler.startTimer("SW.JPEGEncoder.Start");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						YuvImage yuvImage = new YuvImage(pixelData, ImageFormat.NV21, width, height, null);
						yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, baos);
						jpegImage = baos.toByteArray();
						Profiler.checkInterval(swJpegEncoderProfTimer, "SW.JPEGEncoder.End");
						
						LOG.V("CameraController", "processSuperPhoto() - doneListener image size:" + (jpegImage == null ? "null" : jpegImage.length));

						// create image task
						CameraApplication.EncodeNV21ImageTask imageTask = CameraApplication.current().new EncodeNV21ImageTask();
						imageTask.nImageWidth = width;
						imageTask.nImageHeight = height;
						imageTask.ImageStride = new int[] { imageStride, imageStride };
						imageTask.capturetime = captureHandle != null? captureHandle.captureTime.getTime() : 0;
						imageTask.orientation = orientationCCW;
						imageTask.location = mLocation;
						
						// get CaptureResult
						// processing properties
						// ISO value and additional boost
						int sensor_sensitivity = superphotoParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY).intValue();
						int noise_post_sensitivity = superphotoParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST).intValue();
						long exposure_time = superphotoParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue();
						Float focal_length = superphotoParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
						Float f_number = superphotoParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

						// set Exif Info
						CameraApplication.EncodeNV21_ExifInfo exifInfo = CameraApplication.current().new EncodeNV21_ExifInfo();
						// The boost is a percentage, where 100 means no extra gain. For example,
						// sensitivity 800 with boost 200 gives EXIF ISO 800 * 200 / 100 = 1600.
						exifInfo.ISO = (sensor_sensitivity * noise_post_sensitivity / 100);
						exifInfo.ExposureTime = exposure_time;
						// These fixed values are used only when the capture result has no lens
						// focal length or aperture.
						exifInfo.FocalLength = (focal_length == null)? 1.8f : focal_length;
						exifInfo.FNumber = (f_number == null)? 4.28f : f_number;
						
						imageTask.exifInfo = exifInfo;
						exifInfos = CameraApplication.current().generateExifInfo(imageTask);
						
					} else {
						// no image buffer
						LOG.E("CameraController", "processSuperPhoto() - doneListener image data is null");
					}
					
					if (CB_Jpeg != null)
					{
						// get camera thread
						CameraThread cameraThread = mTimeoutController.getCameraThread();
						
						// create picture info
						PictureInfo pictureInfo = new PictureInfo(jpegImage, tagId, captureHandle);
						pictureInfo.setJpegTimeStamp(tagId);
						pictureInfo.exifInfo = exifInfos;

						// check camera thread.
						if (!cameraThread.isAlive())
						{
							pictureInfo.isSavingImageIgnored = true;
						}
						
						// notify Jpeg callback
						LOG.V("CameraController", "processSuperPhoto() - doneListener CB_Jpeg.onPictureTaken");
						try
						{
							CB_Jpeg.onPictureTaken(pictureInfo, CameraController.this);
						} catch (Exception e)
						{
							LOG.E("CameraController", "processSuperPhoto() - doneListener - exception:" + e);
						}
						
						// check camera thread again.
						if (!cameraThread.isAlive())
						{
							LOG.W("CameraController", "processSuperPhoto() - doneListener - cameraThread is not alive");

							// check Jpeg data
							if (jpegImage == null || jpegImage.length == 0)
							{
								LOG.E("CameraController", "processSuperPhoto() - doneListener - Jpeg data is null, raise captureFailedEvent: CaptureFailedReason.DriverFail");
							}
							else
							{
								if (captureHandle == null)
								{
									LOG.E("CameraController", "onPictureTaken() - pictureInfo.captureHandle is null, pictureInfo.tagId: " + tagId);
									// With no capture handle and tag id -1 there is nothing to
									// save against, so the write is skipped. Any other tag id is
									// still saved with a null handle.
									if(tagId == -1)
										return;
								}
								// write image
								SaveJpegImageTask task = new SaveJpegImageTask(mTimeoutController.getCameraThread(), captureHandle, jpegImage, tagId, exifInfos);
								task.imageWidth = width;
								task.imageHeight = height;
								task.setJpegTimeStamp(tagId);
								if (writeMediaManager != null) {
									writeMediaManager.saveImage(task);
								}
							}
						}
					}
					else
					{
						LOG.E("CameraController", "processSuperPhoto() - doneListener CB_Jpeg is null");
					}
					
					LOG.W("CameraController", "processSuperPhoto() - doneListener callback - end");
				}
			}
			
		};
		
		boolean isMirrorFlip = false;
		if(DisplayDevice.supportSaveMirrorImage() && (mCaptureRequest_FrontCam_Mirror_Image != null))
		{
			// The stored parameter must unbox to an int. Only the value 1 turns on the mirror
			// flip.
			int value_mirror = (int) m_Camera2Parameters.get("front-cam-mirror-image");
			isMirrorFlip = (value_mirror == 1)? true : false;
		}

		// create task and put into image processing manager
		ImageTaskInfo taskInfo = new ImageTaskInfo();
		taskInfo.id = tagId;
		taskInfo.orientation = mRotation;
		taskInfo.isMirrorFlip = isMirrorFlip;
		ImageProcessingTask task = new SuperPhotoProcessingTask(imageResult_Input.listImage, taskInfo, superphotoParameter);
		task.setPreprocessCompletedListener(preprocessCompletedListener);
		task.setDoneListener(doneListener);
		this.mImageProcessingManager.executeTask(task);
		
		if (writeMediaManager != null)
		{
			// The count goes up only after the task has been handed to the manager. The done
			// listener above takes it back down.
			writeMediaManager.addTaskCount();
		}
		
	}

	// -------------------------------------------------------------------
	/** Select one available engine slot for specific type of AutoHdr
     * 
     * <p>Find the first free engine slot for specific type of AutoHdr.</p>
     *
     * @param autoHdrType	AutoHdr type
     *
     * @return	array whose first element is the index of the free engine slot
     * 
     */
	private int[] selectAvailableEngine(AutoHdrQtype autoHdrType)
	{
		// Only idx[0] is ever filled. idx[1] always stays 0, and the None and LowLightAEX cases
		// return {0, 0}.
		int idx[] = new int[2];
		switch (autoHdrType) {
			case Hdr:
				// Find HdrEngine
				if (m_HdrEngine == null)
				{
					throw new RuntimeException("HdrEngine is null");
				}
				// A null entry marks a free slot. The engine array must have at least 5 entries.
				// If all 5 are taken, the check at i == 4 throws.
				for (int i = 0; i < m_MaxHdrEngine; i++) {
					if (m_HdrEngine[i] == null) {
						idx[0] = i;
						break;
					}
					if (i == 4)
						throw new RuntimeException("No available HdrEngine");
				}
				break;
			case PhotoSolid:
			case PhotoSolid_LowLightAEX:
				// Find PhotoSolidEngine
				if (m_PhotoSolidEngine == null)
				{
					throw new RuntimeException("PhotoSolidEngine is null");
				}
				for (int i = 0; i < m_MaxPhotoSolidEngine; i++) {
					if (m_PhotoSolidEngine[i] == null) {
						idx[0] = i;
						break;
					}
					if (i == 4)
						throw new RuntimeException("No available PhotoSolidEngine");
				}
				break;
			case None:
			case LowLightAEX:
				// Do nothing
				break;
			default:
				throw new RuntimeException("Unsupported AutoHDR engine type");
			
		}
		return idx;
	}

	// -------------------------------------------------------------------
	// Check sensor ISO, ISP digital gain (boost) range, if iso is over the max value of the range, set to max, and reassign the boost.
	private void SetISOWithBoost(final CaptureRequest.Builder builder, final int valueISO)
	{
		// If the requested ISO is above the sensor's upper sensitivity, the sensor is set to that
		// upper value and the remainder goes into the post-raw boost. For example, 3200 over an
		// upper limit of 1600 gives ISO 1600 with boost 200. A request of 2000 gives boost 125,
		// truncated toward zero.
		LOG.W("CameraController", "SetISOWithBoost()+ iso:"+ valueISO);
		boolean bSetSuccess = false;
		
		try
		{
			checkAndSet:
			{
				if (builder == null)
				{
					LOG.W("CameraController", "SetISOWithBoost() builder is null");
					// Breaking out of the labeled block leaves bSetSuccess false, so the fallback
					// below sets the requested ISO alone, without a boost.
					break checkAndSet;
				}
				
				if (mCameraCharacteristics == null)
				{
					LOG.W("CameraController", "SetISOWithBoost() mCameraCharacteristics is null");
					break checkAndSet;
				}

				int nISO = valueISO;
				int nBOOST = 100;
			
				// check ISP post raw: boost
				Integer nMaxAnalogIso = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);

				android.util.Range<Integer> nPostRawSensitivyBoostRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
				if (nPostRawSensitivyBoostRange == null)
				{
					// With no boost range reported, the requested ISO is sent unchanged with a
					// neutral boost of 100.
					LOG.W("CameraController", "SetISOWithBoost() nPostRawSensitivyBoostRange is null. Use default SENSOR_SENSITIVITY");
				}
				else
				{
					// check ISO
					android.util.Range<Integer> nISORange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
					if(nISORange == null)
					{
						LOG.W("CameraController", "SetISOWithBoost() nISORange is null");
						break checkAndSet;
					}

				    if(FeatureConfig.isUseAnalogSensitivityRange() && (nMaxAnalogIso != null))
					{
						// When the feature flag is on, the upper bound is capped at the maximum
						// analog sensitivity. Anything above it is then reached through the
						// digital boost.
						nISORange = new android.util.Range<Integer>(nISORange.getLower(), nMaxAnalogIso);
					}

					// An upper bound of 0 would divide by zero below, so in that case the ISO is
					// left unclamped.
					if (nISORange.getUpper() != 0)
					{
						if (valueISO > nISORange.getUpper())
						{
							nBOOST = (int) (((float) valueISO) / nISORange.getUpper() * 100);
							nISO = nISORange.getUpper();
						}
					}
				}

				LOG.W("CameraController", "SetISOWithBoost() ISO:"+ nISO +" nBOOST:"+ nBOOST);
				builder.set(CaptureRequest.SENSOR_SENSITIVITY, nISO);
				builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, nBOOST);
				bSetSuccess = true;
			}
		} catch (Exception err)
		{
			LOG.W("CameraController", "SetISOWithBoost() exception:" + err);
		}

		// if set by boost/gain fail, set the ISO by default SENSOR_SENSITIVITY
		if (builder != null && bSetSuccess == false)
		{
			LOG.W("CameraController", "SetISOWithBoost() set by default SENSOR_SENSITIVITY");
			builder.set(CaptureRequest.SENSOR_SENSITIVITY, valueISO);
		}

		LOG.W("CameraController", "SetISOWithBoost()-");
	}

	// -------------------------------------------------------------------
	// Calculate total ISO, ISO = sensor sensitivity * ISP digital gain (boost)
	private int calTotalISO(int SENSOR_SENSITIVITY, int CONTROL_POST_RAW_SENSITIVITY_BOOST)
	{
		// The boost is a percentage and integer division truncates. For example, 400 * 150 / 100 =
		// 600, and 333 * 101 / 100 = 336.
		return SENSOR_SENSITIVITY * CONTROL_POST_RAW_SENSITIVITY_BOOST / 100;
	}

	// -------------------------------------------------------------------
	// get CaptureResult, and calculate total ISO = sensor sensitivity * ISP digital gain (boost)
	private int calTotalISO(CaptureResult CaptureResult)
	{
		// This returns 1 when the result has no sensor sensitivity. If only the boost is missing,
		// the plain sensitivity is returned.
		int iso = 1; // default is neutral
		//check result!
		Integer ISO = CaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
		Integer ISP_ISO = CaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);

		//check range!
		if (ISO != null && ISP_ISO != null)
		{
			iso = calTotalISO(ISO, ISP_ISO);
		} else if (ISO != null) {
			iso = ISO;
		} else {
			LOG.E("CameraController", "calTotalISO - ISO sensitivity value is null.");
		}

		return iso;
	}

	/**
	 * The larger of the first and last entries is returned, so the range array may be in either
	 * order. The result is 0 until the range has been set.
	 */
	private int getMaxISO()
	{
		int iResult = 0;
		if (m_rangevalue_sensitivity_range != null)
		{
			iResult = Math.max (m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]);
		}
		return iResult;
	}

    /**
     * Encodes an already captured image to JPEG by queueing it to the image writer and issuing a
     * reprocess request. A null image or tag returns without any cleanup.
     */
    public void runReprocessJpeg(Image image, ReprocessTagInfo objTag)
    {
        LOG.W("CameraController","runReprocessJpeg()+" );

        if (image == null){
            LOG.W("CameraController","runReprocessJpeg() image is null" );
            return;
        }

        if (objTag == null){
            LOG.W("CameraController","runReprocessJpeg() objTag is null" );
            return;
        }

        // This one static lock covers every instance, because the capture session is static and
        // shared.
        synchronized (mcameraAPI2StateLock) {
            boolean bSuccess = false;

            // A labeled block lets each check bail out to the shared failure handling below, with
            // no exception and no early return.
            queueBlock:
            {
                if (mImageWriter != null && mCameraDevice != null && mCaptureSession != null && mYUVImageReader != null) {

                    if (mCaptureSession.isReprocessable() == false) {
                        LOG.W("CameraController", "runReprocessJpeg() mCaptureSession is not Reprocessable");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The frame's own metadata from autoHdrParameter takes precedence; the most
                    // recent preview result is only the default.
                    TotalCaptureResult jpegTotalCaptureResult = mLastTotalCaptureResult;

                    if (objTag.autoHdrParameter != null) {
                        LOG.W("CameraController", "runReprocessJpeg() get totalCaptureResult from autoHdrParameter");
                        jpegTotalCaptureResult = (TotalCaptureResult) objTag.autoHdrParameter.getTotalCaptureResult();
                    }

                    if (jpegTotalCaptureResult == null) {
                        LOG.W("CameraController", "runReprocessJpeg() jpegTotalCaptureResult is null. Ignore");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The input must match the YUV reader's size exactly. A mismatch is not
                    // scaled; it goes to the failure path.
                    if (image.getWidth() != mYUVImageReader.get().getWidth() || image.getHeight() != mYUVImageReader.get().getHeight()) {
                        LOG.W("CameraController", "runReprocessJpeg() resolution does not match. Ignore");
                        LOG.W("CameraController", "runReprocessJpeg() Image W:" + image.getWidth() + " H:" + image.getHeight());
                        LOG.W("CameraController", "runReprocessJpeg() mYUVImageReader W:" + mYUVImageReader.get().getWidth() + " H:" + mYUVImageReader.get().getHeight());
                        bSuccess = false;
                        break queueBlock;
                    }

                    LOG.W("CameraController", "runReprocessJpeg() queueInputImage id" + objTag.nID
                    );
                    Image imageTemp = image;

                    if (mImageWriter.get() == null) {
                        LOG.W("CameraController", "runReprocessJpeg() mImageWriter.get() is null. Ignore");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The timestamp is read before queueing because the writer takes over the
                    // image once it is queued. It is kept for the tag and the log.
                    long jpegTimeStamp = 0l;
                    try {
                        jpegTimeStamp = imageTemp.getTimestamp();
                        mImageWriter.get().queueInputImage(imageTemp);
                    } catch (Exception ex) {
                        LOG.E("CameraController", "runReprocessJpeg() mImageWriter queueInputImage exception: ex");
                        bSuccess = false;
                        break queueBlock;
                    }

                    try {
                        // The reprocess request is built from the capture result of the frame
                        // being encoded, so the request starts from that frame's settings.
                        CaptureRequest.Builder JpegReqeust = mCameraDevice.createReprocessCaptureRequest(jpegTotalCaptureResult);
                        setupGeneralJpegRequest(JpegReqeust);

                        // ============= Clear AF trigger, mode and regions ==============
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_MODE, null);
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                        // ============= Add QType setting ============
                        if (this.mCaptureRequest_QType != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_QType, objTag.autoHdrParameter.getQType_FrameValid());
                            LOG.V("CameraController", "runReprocessJpeg() set QType_FrameValid");
                        }

                        // ============= Add Capture Result setting ============
                        if (this.mCaptureRequest_PhotoSolid_Parameters != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_PhotoSolid_Parameters, objTag.autoHdrParameter.getCaptureResult_MFNR());
                            LOG.V("CameraController", "runReprocessJpeg() set PhotoSolid_Parameters");
                        }

                        // ============= Add HDR setting ============
                        if (this.mCaptureRequest_LowLight_AEX_ExposureTime != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_LowLight_AEX_ExposureTime, objTag.autoHdrParameter.getCaptureResult_AEX_Exp_Time());
                            LOG.V("CameraController", "runReprocessJpeg() set LowLight_AEX_ExposureTime");
                        }

                        if (this.mCaptureRequest_LowLight_AEX_Sensitivity != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_LowLight_AEX_Sensitivity, objTag.autoHdrParameter.getCaptureResult_AEX_Sensitivity());
                            LOG.V("CameraController", "runReprocessJpeg() set LowLight_AEX_Sensitivity");
                        }

                        if (this.mCaptureRequest_Hdr_DRchecker_Result != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_Hdr_DRchecker_Result, objTag.autoHdrParameter.getCaptureResult_DRResult());
                            LOG.V("CameraController", "runReprocessJpeg() set Hdr_DRchecker_Result");
                        }

                        // ============= Add Scene setting ===========
                        if (mCaptureRequest_HTC_Scene != null) {
                            Scene scene = (Scene)getCamera2Parameter("scene");
                            // The scene goes in slot 0 as its enum ordinal, and the other three
                            // slots are 0. Reordering Scene changes the value sent.
                            JpegReqeust.set(this.mCaptureRequest_HTC_Scene, new int[]{scene.ordinal(), 0, 0, 0});
                            LOG.V("CameraController", "runReprocessJpeg() set scene");
                        }

                        // ============= Add QC_Reprocess_Flag setting on non-MTK platforms ===========
                        if (!DisplayDevice.isMTKPlatform()) {
                            if (mCaptureRequest_QC_Reprocess_Flag != null) {
                                // The flag array is {1, 0, 0, 0}, and it is sent only on non-MTK
                                // platforms that define the key.
                                JpegReqeust.set(this.mCaptureRequest_QC_Reprocess_Flag, new byte[]{1, 0, 0, 0});
                                LOG.V("CameraController", "runReprocessJpeg() set QC_Reprocess_Flag");
                            }
                        }

                        //================= Add NR setting ====================
                        boolean disableDenoise = true;
                        if (FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                            // Use EDGE_MODE != OFF or QType != None for check.
                            if (objTag.autoHdrParameter == null || objTag.autoHdrParameter.getQType().equals(AutoHdrQtype.None) && objTag.autoHdrParameter.getTotalCaptureResult().get(CaptureResult.EDGE_MODE) == 0) {
                                disableDenoise = false;
                            }
                        }

                        // A missing autoHdrParameter (the burst path) always lands here, so the
                        // flag cleared above has no effect for it. Driver-side denoise runs only
                        // with a parameter, the feature on, QType None and EDGE_MODE 0.
                        if (objTag.autoHdrParameter == null || disableDenoise) {
                            String sDebugMsg = "";
                            if (objTag.autoHdrParameter != null) {
                                sDebugMsg = ", Q type: " + objTag.autoHdrParameter.getQType().name();
                            } else {
                                sDebugMsg = ", Burst Shot";
                            }
                            LOG.V("CameraController", "runReprocessJpeg() Disable noise reduction mode on camera driver side" + sDebugMsg);
                            JpegReqeust.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_OFF);
                            JpegReqeust.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_OFF);
                        } else {
                            // Denoise on camera driver side
                            LOG.V("CameraController", "runReprocessJpeg() Enable noise reduction mode on camera driver side");
                            JpegReqeust.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST);
                            JpegReqeust.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
                        }

                        if (objTag.extraExifInfo != null) {
                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ISO:", objTag.extraExifInfo.ISO);
                            JpegReqeust.set(CaptureRequest.SENSOR_SENSITIVITY, objTag.extraExifInfo.ISO);

                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ISP_ISO:", objTag.extraExifInfo.ISP_ISO);
                            JpegReqeust.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, objTag.extraExifInfo.ISP_ISO);

                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ExposureTime:", objTag.extraExifInfo.ExposureTime );
                            JpegReqeust.set(CaptureRequest.SENSOR_EXPOSURE_TIME, objTag.extraExifInfo.ExposureTime);
                        } else {
                            LOG.V("CameraController", "runReprocessJpeg() no Extra Exif");
                        }

                        // The callback gets this ReprocessTagInfo back through the tag, so any
                        // field it reads must be set before capture().
                        JpegReqeust.setTag(objTag);
                        JpegReqeust.addTarget(mJpegImageReader.get().getSurface());

                        LOG.W("CameraController", "runReprocessJpeg() encode - tagId: " + objTag.tagId + " imgTimestamp:" + jpegTimeStamp
                        );
                        // Stored before capture() so the callback sees the timestamp of the queued
                        // image.
                        objTag.jpegTimeStamp = jpegTimeStamp;
                        mCaptureSession.capture(JpegReqeust.build(), this.mJPEGReprocessCaptureCallback, this.mBackgroundHandler);
                        // Success only means the request was submitted; errors after this point
                        // reach the callback, not the failure path.
                        bSuccess = true;

                    } catch (CameraAccessException e) {
                        LOG.E("CameraController", "runReprocessJpeg() CameraAccessException:" + e);
                        bSuccess = false;
                    }
                } else {
                    LOG.W("CameraController", "runReprocessJpeg() mImageWriter or mCameraDevice or mCaptureSession is null. Ignore");
                    bSuccess = false;
                }
            }


            // Every failed step breaks out of queueBlock to here, still under the lock. The image
            // may go to the service encoder, and the cache manager's hold on the JPEG result is
            // released.
            if (bSuccess == false) {

                if (FeatureConfig.isEnableForegroundService()) {
                    LOG.W("CameraController", "runReprocessJpeg() fail. send to service encode");
                    // This runs before the burst-shot close below, so the service still receives
                    // an open image.
                    EncodeNV21OnService(image, objTag.autoHdrParameter);
                }
                // Only burst-shot images are closed on failure; any other image is left to its
                // caller.
                if (objTag.isTriggerByBurstShot) {
                    LOG.W("CameraController", "runReprocessJpeg() release image");
                    image.close();
                }

                if (mCacheImageManager != null){
                    LOG.W("CameraController", "runReprocessJpeg() release image");
                    mCacheImageManager.stopAcquireImages(objTag.imageResult_Jpeg);
                    mCacheImageManager.dumpCacheImage();
                }
                else{
                    LOG.W("CameraController", "runReprocessJpeg() mCacheImageManager is null. ");
                }

            }
        }

        LOG.W("CameraController","runReprocessJpeg()-" );
    }

    /**
     * Does nothing unless the V2 API is active. The value must have the key's type ("scene" Scene,
     * "front-cam-mirror-image" and "front-cam-live-makeup" int, "smile_capture" boolean), or the
     * cast throws.
     */
    public void setCamera2Parameter(String key, Object value, boolean applyImmediately) {
        if (mCameraAPI != CameraAPI.V2) {
            LOG.E("CameraController", "setCamera2Parameter() - CameraAPI is not V2, return");
            return;
        }

        // Scenes are remapped before locking, and the mapped value is the one stored and applied.
        // Hdr and AutoHdr map to SuperResolution, while Auto and UnKnown map to
        // SuperResolutionNoEffect.
        if ( FeatureConfig.isSuperResolutionSupported(this.mCameraType) ) {
            if("scene".equals(key)){
                if(value instanceof Scene) {
                    Scene scene = (Scene) value;
                    switch(scene){
                        case AutoHdr:
                        case Hdr:
                           value = Scene.SuperResolution;
                           break;
                        case Auto:
                            value = Scene.SuperResolutionNoEffect;
                            break;
                        case UnKnown:
                            LOG.E("CameraController", "setCamera2Parameter() - scene is UnKnown");
                            value = Scene.SuperResolutionNoEffect;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        synchronized (mcameraAPI2StateLock) {
            switch (key) {
                case "scene":
                    m_Camera2Parameters.set(key, (Scene) value);
                    setCamera2Scene((Scene) value, applyImmediately);
                    break;
                case "front-cam-mirror-image":
                    m_Camera2Parameters.set(key, (int) value);
                    break;
                // Without the key nothing is stored, so a later get returns the previous value.
                case "front-cam-live-makeup":
                    if (mCaptureRequest_FrontCam_FaceBeauty_Strength != null) {
                        m_Camera2Parameters.set(key, (int) value);
                        mPreviewRequestBuilder.set(mCaptureRequest_FrontCam_FaceBeauty_Strength, new int[]{(int) value, 0, 0, 0});
                        // With applyImmediately false, the value sits in the preview builder until
                        // the next preview update.
                        if (applyImmediately)
                            doSetPreviewRequestCamera2Parameter();
                    }
                    else {
                        LOG.W("CameraController", "setCamera2Parameter() - mCaptureRequest_FrontCam_FaceBeauty_Strength is null");
                    }
                    break;
                case "smile_capture":
                    if (mCaptureRequest_Smile_Capture != null) {
                        m_Camera2Parameters.set(key, (boolean) value);

                        // The flag is sent as a 4-int array, for example true gives {1, 0, 0, 0}.
                        int[] val = new int[4];
                        val[0] = (boolean) value ? 1 : 0;
                        LOG.V("CameraController", "setCamera2Parameter() Camera2Parameters.KEY_SMILE_CAPTURE " + val[0]);
                        mPreviewRequestBuilder.set(mCaptureRequest_Smile_Capture, val);
                        if (applyImmediately)
                            doSetPreviewRequestCamera2Parameter();
                    }
                    else {
                        LOG.W("CameraController", "setCamera2Parameter() - mCaptureRequest_Smile_Capture is null");
                    }
                    break;
                // Unknown keys are logged and ignored; nothing is stored.
                default:
                    LOG.E("CameraController", "Not supported Camera2Parameter");
            }
        }
    }

    /**
     * Returns null when parameters are not created yet. "supported_af_mode" is computed on each
     * call rather than stored, and reads take no lock.
     */
    public Object getCamera2Parameter(String key) {
        Object obj = null;
        if (m_Camera2Parameters == null) {
            LOG.E("CameraController", "getCamera2Parameter() - m_Camera2Parameters is null, return");
            return null;
        }

        switch (key) {
            case "supported_af_mode":
                obj = getCamera2SupportedFocusMode();
                break;
            default:
                obj = m_Camera2Parameters.get(key);
        }

        return obj;
    }

	/**
	 * Applies only under CameraAPI.V2. Each case puts the scene value in element 0 of a 4-element
	 * array, leaving the rest at Java's default 0. If the session or builder is not ready, the
	 * pair is also queued in mListPrePreviewProps under mCaptureRequest_HTC_Scene with custom ID
	 * 4. Everything runs under mcameraAPI2StateLock, the same lock
	 * doSetPreviewRequestCamera2Parameter takes.
	 */
	private void setCamera2Scene(Scene scene, boolean bApplyImmediate) {

        if(mCameraAPI != CameraAPI.V2){
            LOG.E("CameraController", "setCamera2Scene() - CameraAPI is not V2, return");
            return;
        }

		synchronized (mcameraAPI2StateLock) {
			switch (scene) {
				case Auto:
					int[] sceneMode_Auto = new int[4];
					sceneMode_Auto[0] = Scene.Auto.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Auto. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Auto, 4));
                    }
					// Auto, AutoHdr and Hdr write the same array to both vendor keys. Each key is
					// written only if it resolved to non-null and ALLOW_TUNING is 0.
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Auto");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Auto);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Auto");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Auto);
					}
					break;
				case AutoHdr:
					int[] sceneMode_AutoHdr = new int[4];
					sceneMode_AutoHdr[0] = Scene.AutoHdr.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - AutoHdr. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_AutoHdr, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - AutoHdr");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_AutoHdr);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - AutoHdr");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_AutoHdr);
					}
					break;
				case Hdr:
					int[] sceneMode_Hdr = new int[4];
					sceneMode_Hdr[0] = Scene.Hdr.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Hdr. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Hdr, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Hdr");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Hdr);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Hdr");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Hdr);
					}
					break;
				case Panorama:
					int[] sceneMode_Panorama = new int[4];
					sceneMode_Panorama[0] = Scene.Panorama.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Panorama. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Panorama, 4));
                    }
					// Panorama and Burst write only mCaptureRequest_HTC_Scene, not the AutoHDR
					// key.
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Panorama");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Panorama);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Panorama");
					}
					break;
				case Burst:
					int[] sceneMode_Burst = new int[4];
					sceneMode_Burst[0] = Scene.Burst.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Burst. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Burst, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Burst");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Burst);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Burst");
					}
					break;
				case Manual:
					int[] sceneMode_Manual = new int[4];
					sceneMode_Manual[0] = Scene.Manual.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Manual. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Manual, 4));
                    }
					// Manual, SuperResolution, SuperResolutionNoEffect and Video1080p60Fps are
					// applied whatever the value of ALLOW_TUNING.
					if (mCaptureRequest_HTC_Scene != null) {
						LOG.W("CameraController", "setCamera2Scene() - Manual");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Manual);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Manual");
					}
					break;
				case SuperResolution:
					int[] sceneMode_SuperResolution = new int[4];
					sceneMode_SuperResolution[0] = Scene.SuperResolution.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolution. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_SuperResolution, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null) {
						LOG.W("CameraController", "setCamera2Scene() - SuperResolution");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_SuperResolution);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: SuperResolution");
					}
					break;
                case SuperResolutionNoEffect:
                    int[] sceneMode_SuperResolutionNoEffect = new int[4];
                    sceneMode_SuperResolutionNoEffect[0] = Scene.SuperResolutionNoEffect.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolutionNoEffect. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_SuperResolutionNoEffect, 4));
                    }
                    if (mCaptureRequest_HTC_Scene != null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolutionNoEffect");
                        mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_SuperResolutionNoEffect);
                    } else {
                        LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: SuperResolutionNoEffect");
                    }
                    break;
                case Video1080p60Fps:
                    int[] sceneMode_Video1080p60Fps = new int[4];
                    sceneMode_Video1080p60Fps[0] = Scene.Video1080p60Fps.value;

                    // The video scene checks mVideoPreviewSession, not mCaptureSession, to decide
                    // whether to queue.
                    if(mVideoPreviewSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Video1080p60Fps. VideoPreviewSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Video1080p60Fps, 4));
                    }
                    if (mCaptureRequest_HTC_Scene != null) {
                        LOG.W("CameraController", "setCamera2Scene() - Video1080p60Fps");
                        mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Video1080p60Fps);
                    } else {
                        LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Video1080p60Fps");
                    }
                    break;
				// An unlisted scene writes Auto, first to the AutoHDR key and then to the HTC key.
				// Nothing is queued on this path.
				default:
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.E("CameraController", "setCamera2Scene() - Unsupported scene, set default scene: Auto");
						int[] sceneMode_Default = new int[4];
						sceneMode_Default[0] = Scene.Auto.value;
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Default);
					}
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.E("CameraController", "setCamera2Scene() - Unsupported scene, set default scene: Auto");
						int[] sceneMode_Default = new int[4];
						sceneMode_Default[0] = Scene.Auto.value;
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Default);
					}
					break;
			}

			// When bApplyImmediate is false, the change stays in the builder until the next
			// doSetPreviewRequestCamera2Parameter call. That nested synchronized call works
			// because Java monitors are reentrant.
			if (bApplyImmediate) {
                doSetPreviewRequestCamera2Parameter();
            }
		}
	}

    /**
     * Maps camera2 AF modes to the API1 focus-mode strings. Modes with no entry here, such as OFF,
     * are dropped. Returns an empty list, never null, under V1, when characteristics or the mode
     * array are missing, or on any exception.
     */
    private List<String> getCamera2SupportedFocusMode() {
        LOG.V("CameraController", "getCamera2SupportedFocusMode() +");

        List<String> listRet = new ArrayList<>();

        try {
            if(mCameraAPI.equals(CameraAPI.V1)) {
                LOG.E("CameraController", "getCamera2SupportedFocusMode() - CameraAPI = V1, return");
            } else {
                if (mCameraCharacteristics != null) {
                    int[] valueAFModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    if (valueAFModes != null) {
                        for (int i = 0; i < valueAFModes.length; i++) {
                            if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                                listRet.add(Parameters.FOCUS_MODE_AUTO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                listRet.add(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                                listRet.add(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_MACRO) {
                                listRet.add(Parameters.FOCUS_MODE_MACRO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_EDOF) {
                                listRet.add(Parameters.FOCUS_MODE_EDOF);
                            }
                        }
                    } else {
                        LOG.E("CameraController", "getCamera2SupportedFocusMode() - valueAFModes is null");
                    }
                } else {
                    LOG.E("CameraController", "getCamera2SupportedFocusMode() - mCameraCharacteristics is null");
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraController", "getCamera2SupportedFocusMode() - exception:" + ex);
        }

        LOG.V("CameraController", "getCamera2SupportedFocusMode() -");

        return listRet;
    }

    /**
     * Resubmits the current builder as the repeating request. The capture session takes priority
     * over the video session. The video session gets no capture callback. Access and state
     * exceptions are printed and not rethrown.
     */
    private void doSetPreviewRequestCamera2Parameter(){
        if(mCameraAPI.equals(CameraAPI.V1)) {
            LOG.E("CameraController", "doSetPreviewRequestCamera2Parameter() - CameraAPI = V1, return");
            return;
        }

        synchronized (mcameraAPI2StateLock) {
            if (mCaptureSession != null) {
                try {
                    LOG.V("CameraController", "doSetPreviewRequestCamera2Parameter() - mCaptureSession.setRepeatingRequest");
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (mVideoPreviewSession != null) {
                try {
                    LOG.V("CameraController", "doSetPreviewRequestCamera2Parameter() - mVideoPreviewSession.setRepeatingRequest");
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                LOG.E("CameraController", "doSetPreviewRequestCamera2Parameter() - CaptureSession is null");
            }
        }
    }

    public CaptureSessionType getCaptureSessionType() {
        return mCaptureSessionType;
    }
    /**
     * Only a reprocessable session can enter STATE_BURST_TAKING. Any other type leaves mStateAPI2
     * unchanged.
     */
    private void startCam2ReprocessableBurst(){
		LOG.V("CameraController", "startCam2ReprocessableBurst()+");
        if (mCaptureSessionType != CaptureSessionType.ReprocessableCaptureSession) {
            LOG.E("CameraController", "startCam2ReprocessableBurst() session type is wrong:" + mCaptureSessionType);
        } else {
            mStateAPI2 = cameraAPI2State.STATE_BURST_TAKING;
        }
        LOG.V("CameraController", "startCam2ReprocessableBurst()-");
    }

    /**
     * Frames that arrive less than getBurstShotSkipDuration_ns() after the last accepted frame are
     * closed and dropped. Only accepted frames move lPrevFrameTimestamp. For example, with a skip
     * duration of 100,000,000 ns, frames at 1.00 s, 1.05 s and 1.12 s keep 1.00 and 1.12 and drop
     * 1.05. Accepted images are not closed here; they go on to runReprocessJpeg. A null image is
     * only logged.
     */
    private void filterCam2ReprocessableBurstImage(Image image, CaptureHandle captureHandle){
		LOG.V("CameraController", "filterCam2ReprocessableBurst()+");
		if(image == null){
			LOG.V("CameraController", "filterCam2ReprocessableBurst() image is null");
		} else if(image.getTimestamp() - lPrevFrameTimestamp < getBurstShotSkipDuration_ns()){
            // skip frames that arrive sooner than the burst skip duration
            image.close();
        } else {
            lPrevFrameTimestamp = image.getTimestamp();

            // first accepted frame triggers the burst shutter callback
            if(m_nCam2BurstInputCount == 0) {
                synchronized (mCameraAPI2BurstLock) {
                    if(CB_Shutter_Burst != null) {
                        CB_Shutter_Burst.onBurstShutter(0);
                    }else{
                        LOG.W("CameraController", "filterCam2ReprocessableBurst() CB_Shutter_Burst is null");
                    }
                }
            }
            m_nCam2BurstInputCount++;

            // debug code
            nBurstFramecount++;
            // nBurstFramecount counts accepted frames in windows longer than 1000 ms of
            // elapsedRealtime, so the logged value is roughly frames per second.
            if(SystemClock.elapsedRealtime() - lBurstTime_temp > 1000){
                LOG.V("CameraController", "filterCam2ReprocessableBurst() encode fps:" + nBurstFramecount);
                lBurstTime_temp = SystemClock.elapsedRealtime();
                nBurstFramecount = 0;
            }

            ReprocessTagInfo objTag = new ReprocessTagInfo();
            objTag.captureHandle = captureHandle;
            objTag.isTriggerByBurstShot = true;
            runReprocessJpeg(image, objTag);
        }
		LOG.V("CameraController", "filterCam2ReprocessableBurst()-");
	}
    // converts a YUV image to NV21 and hands it to the preview callback
    private void filterCam2YuvImage(Image image){
        LOG.V("CameraController", "filterCam2YuvImage()+");
        if(image == null){
            LOG.V("CameraController", "filterCam2YuvImage() image is null");
            LOG.V("CameraController", "filterCam2YuvImage()-");
            return;
        }

        synchronized (mCameraAPI2PreviewCallbackLock) {

            // Throttling applies only when a reusable buffer is set. Without one, every frame is
            // converted into a fresh buffer.
            if (m_YuvPreviewCallbackData != null) {
                if (image.getTimestamp() - lPrevYuvFrameTimestamp < 140) {
                    image.close();
                    LOG.V("CameraController", "filterCam2YuvImage()-");
                    return;
                }
                lPrevYuvFrameTimestamp = image.getTimestamp();
            }

            byte[] nv21Buffer = null;

            if (m_YuvPreviewCallbackData == null) {
                // NV21 needs one luma byte per pixel plus half as many chroma bytes. For example,
                // 1920x1080 gives 1920*1080*3/2 = 3,110,400 bytes.
                nv21Buffer = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(image, nv21Buffer, false);
            } else {
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(image, m_YuvPreviewCallbackData, false);
            }
            // The image is closed before the callback runs, so the callback sees only the
            // converted bytes.
            image.close();
            // A one-shot callback gets this frame only, as the buffered one is unset.
            PreviewCallback callback = mCamera2PreviewCallback;
            if (callback == null) {
                callback = mCamera2OneShotPreviewCallback;
                mCamera2OneShotPreviewCallback = null;
            }

            // Conversion and callback share mCameraAPI2PreviewCallbackLock, so a reused buffer is
            // not overwritten until the callback returns. A NullPointerException, whether from a
            // missing callback or thrown inside it, is logged and that frame is lost.
            try {
                if (m_YuvPreviewCallbackData == null) {
                    callback.onPreviewFrame(nv21Buffer, CameraController.this);
                } else {
                    callback.onPreviewFrame(m_YuvPreviewCallbackData, CameraController.this);
                }
            } catch (NullPointerException ex) {
                LOG.E("CameraController", "mCamera2PreviewCallback is null: " + (mCamera2PreviewCallback == null) + ", CameraController is null: " + (CameraController.this == null));
            }
        }
        LOG.V("CameraController", "filterCam2YuvImage()-");
    }

    /**
     * Accepted only in STATE_PREVIEW. The callbacks are stored under mCameraAPI2BurstLock because
     * filterCam2ReprocessableBurstImage reads them under that lock. Both burst counters restart at
     * 0.
     */
    public void startTakeBurst(Camera2ContinuousBurstController.BurstShutterCallback cb_shutter, Camera2ContinuousBurstController.BurstPictureCallback cb_jpeg){
		LOG.V("CameraController", "startTakeBurst()+");
		if (mStateAPI2 != cameraAPI2State.STATE_PREVIEW) {
			LOG.E("CameraController", "startTakeBurst() - state is not STATE_PREVIEW, Ignore");
			return;
		}
        synchronized (mCameraAPI2BurstLock) {
            CB_Shutter_Burst = cb_shutter;
            CB_Jpeg_Burst = cb_jpeg;
        }
		m_nCam2BurstOutputCount = 0;
        m_nCam2BurstInputCount = 0;
        if (IsNeedFlashLight()) {
            synchronized (mcameraAPI2StateLock) {
                try {
                    // Two repeating requests are sent in order: first AE on with AF auto, then the
                    // same settings plus torch. If either throws, the error is logged and the
                    // state still moves to the torch state with the timer started.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                }

                // the burst starts once the torch timer has run
                mStateAPI2 = cameraAPI2State.STATE_ENABLE_BURST_TORCH;
                startTimerLocked();
            }
        }else {
            startCam2ReprocessableBurst();
        }

		LOG.V("CameraController", "startTakeBurst()-");
	}

    /**
     * Same as stopTakeBurst(false).
     */
    public void stopTakeBurst() {
        stopTakeBurst(false);
    }

    /**
     * Ends a burst only when the scene is Burst and the state is taking or stopping. An unforced
     * call made before any frame has arrived only marks the state as stopping, so a later call can
     * finish the job.
     */
    public void stopTakeBurst(boolean bForceStop)
	{
		LOG.V("CameraController", "stopTakeBurst()+ , ForceStop: "+bForceStop);
		if (!getCamera2Parameter("scene").equals(Scene.Burst))
		{
			LOG.E("CameraController", "stopTakeBurst() Current scene is not Burst, ignore.");
		}
		else if (mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING || mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING)
		{
			// Unless forced, wait until at least one burst frame has been output before stopping.
			if(!bForceStop && m_nCam2BurstOutputCount==0)
			{
				LOG.W("CameraController", "stopTakeBurst() Output is 0. Wait one frame output");
				// Leaves the burst callbacks in place. Because STATE_BURST_STOPPING is accepted
				// above, a second call (forced, or after output) completes the stop.
				mStateAPI2 = cameraAPI2State.STATE_BURST_STOPPING;
			}
			else {
				// Set before any session work, so the state leaves burst even if the camera calls
				// below throw.
				mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
				
				try {
					if (mCaptureSession != null && mPreviewRequestBuilder != null) {
						synchronized (mcameraAPI2StateLock) {
							// Turn the flash off, then restore AE mode and the repeating preview request
							LOG.W("CameraController", "stopTakeBurst() turn off torch");
							// The builder keeps FLASH_MODE_OFF after this single capture, so the
							// repeating request below also runs with the flash off.
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
							mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,getAEEnableAPI2Value(mFlashMode, true) );
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
							setFocusMode (mFocusMode);
						}
					}
					else
					{
						LOG.W("CameraController", "mCaptureSession is null or mPreviewRequestBuilder is null");
					}
				}
				catch (CameraAccessException e) {
					LOG.E("CameraController", "stopTakeBurst() - FLASH_MODE_TORCH exception", e );
				}
				catch (IllegalStateException e) {
					LOG.E("CameraController", "stopTakeBurst() - FLASH_MODE_TORCH exception", e );
				}
				
				// Runs whether or not the preview was restored, so the listener always gets the
				// completion and both callbacks are dropped together under the burst lock.
				synchronized (mCameraAPI2BurstLock)
				{
					CB_Jpeg_Burst.onBurstPictureTakenCompleted(false);
					CB_Shutter_Burst = null;
					CB_Jpeg_Burst = null;
				}
			}
		}
		else
		{
			LOG.W("CameraController", "stopTakeBurst() Current state is not Burst, ignore.");
		}
		
		LOG.V("CameraController", "stopTakeBurst()-");
	}
	
	
	public void triggerSlowMotionVideoRecordingSession(final MediaRecorder mediaRecorder)
	{
		if (mCameraAPI == CameraAPI.V2 && mVideoPreviewSession != null && mPreviewRequestBuilder != null)
		{
			try
			{
				// Closes the current video preview session first. If the preview surface check
				// below fails, no session is left afterwards.
				clearVideoPreviewSession();
				if (mPreviewSurface == null)
				{
					LOG.E("CameraController", "triggerSlowMotionVideoRecordingSession() mPreviewSurface is null");
				}
				else
				{
					// Replaces the shared builder, so later users of mPreviewRequestBuilder get
					// this record-template request.
					mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					List<Surface> surfaces = new ArrayList<>();
					synchronized (mcameraAPI2StateLock)
					{
						mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
						mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
						mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
						if (mFlashMode.equals("torch"))
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
						else
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					}
					
					// Preview target
					Surface previewSurface = mPreviewSurface.getSurface();
					// Each surface is both a session output and a request target. A request may
					// only target outputs of the session it is sent to.
					surfaces.add(previewSurface);
					mPreviewRequestBuilder.addTarget(previewSurface);
					LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - add Preview target");
					
					// MediaRecorder target
					Surface recorderSurface = mediaRecorder.getSurface();
					surfaces.add(recorderSurface);
					mPreviewRequestBuilder.addTarget(recorderSurface);
					LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - add MediaRecorder target");
					
					// Configuration finishes asynchronously on the background handler. This method
					// returns before onConfigured runs.
					mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
					{
						@Override
						public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
						{
							LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - onConfigure");
							// Both fields end up holding the same high-speed session, so
							// clearVideoPreviewSession closes it.
							mVideoPreviewSession = cameraCaptureSession;
							mPreviewSessionHighSpeed = (CameraConstrainedHighSpeedCaptureSession) mVideoPreviewSession;
							mVideoPreviewSession = mPreviewSessionHighSpeed;
							synchronized (mcameraAPI2StateLock)
							{
								// Fixed at 120 fps, because the high-speed request list is derived
								// from the builder's target FPS range.
								android.util.Range<Integer> fpsRange = android.util.Range.create(120, 120);
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
								LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - Set FPS range");
								try
								{
									mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
									// The list is repeated as one burst, so the frames in it stay
									// together at the high-speed rate.
									mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
									LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - start request");
								}
								catch (CameraAccessException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						@Override
						public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession)
						{
						}
						
						@Override
						public void onClosed(CameraCaptureSession session)
						{
							// Recording is stopped only when this session closes, for example
							// through clearVideoPreviewSession.
							super.onClosed(session);
							LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - ConstrainedHighSpeedCaptureSession is closed completely. Stop MediaRecorder");
							mediaRecorder.stop();
							mTimeoutController.getCameraThread().stopVideoRecordingInternalV2Message();
						}
					}, mBackgroundHandler);
				}
			}
			catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void clearVideoPreviewSession()
	{
		// The field is cleared only if stopRepeating and close both succeed. On
		// CameraAccessException it still refers to the old session.
		if (mVideoPreviewSession != null)
			try
			{
				mVideoPreviewSession.stopRepeating();
				mVideoPreviewSession.close();
				mVideoPreviewSession = null;
			} catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns an empty new buffer when the scene is unsupported or there is no cache manager. It
	 * returns null when the manager has no buffer.
	 */
	public YuvImageBuffer getQuickViewImageBuffer()
	{
		LOG.W("CameraController", "getQuickViewImageBuffer() +");

		YuvImageBuffer quickViewImageBuffer = new YuvImageBuffer();
		
		if (isQuickViewImageBufferSupported())
		{
			if (mCacheImageManager != null)
			{
				quickViewImageBuffer = mCacheImageManager.getQuickViewImageBuffer();
				if (quickViewImageBuffer != null)
				{
					QuickViewImageType imageType = QuickViewImageType.Generic;
					Scene scene = (Scene) getCamera2Parameter("scene");
					// Only the four scenes accepted by isQuickViewImageBufferSupported get here,
					// so default leaves the type Generic.
					switch (scene)
					{
						case Hdr:
						case AutoHdr:
						case SuperResolution:
							imageType = QuickViewImageType.HdrBoost;
							break;
						
						case SuperResolutionNoEffect:
							imageType = QuickViewImageType.Generic;
							break;
						
						default:
							break;
					}
					
					quickViewImageBuffer.imageType = imageType;
					quickViewImageBuffer.pictureWidth = mPictureSize.width;
					quickViewImageBuffer.pictureHeight = mPictureSize.height;
					quickViewImageBuffer.rotation = mRotation;
					
					// Flag IsMirrored
					if (DisplayDevice.supportSaveMirrorImage() && mCaptureRequest_FrontCam_Mirror_Image != null)
					{
						// A stored value of 1 means mirrored. Without the mirror key, isMirrored
						// keeps the buffer's own default.
						int nFrontCamMirrorImage = (Integer) m_Camera2Parameters.get("front-cam-mirror-image");
						quickViewImageBuffer.isMirrored = nFrontCamMirrorImage == 1;
					}
					
					LOG.V("CameraController", String.format("getQuickViewImageBuffer() - buffer: %d x %d, rotation: %d, picture: %d x %d", quickViewImageBuffer.width, quickViewImageBuffer.height, quickViewImageBuffer.rotation, quickViewImageBuffer.pictureWidth, quickViewImageBuffer.pictureHeight));
				}
				else
				{
					LOG.V("CameraController", "getQuickViewImageBuffer() - is null");
				}
			}
		}
		else
		{
			LOG.V("CameraController", "getQuickViewImageBuffer() - not supported");
		}
		LOG.W("CameraController", "getQuickViewImageBuffer() -");
		return quickViewImageBuffer;
	}
	
	
	/**
	 * Check whether the current scene provides a quick view image buffer.
	 *
	 * @return True, if a quick view image buffer is supported.
	 */
	private boolean isQuickViewImageBufferSupported()
	{
		Scene scene = (Scene) getCamera2Parameter("scene");
		return (scene == Scene.AutoHdr || scene == Scene.Hdr) ||
				(scene == Scene.SuperResolution ||
						scene == Scene.SuperResolutionNoEffect);
	}
	
	
	/**
	 * True only for AutoHdr, Hdr and Auto.
	 */
	private boolean isReprocessableCaptureCallbackSynchronizationNeeded()
	{
		Scene scene = (Scene) getCamera2Parameter("scene");
		return (scene == Scene.AutoHdr || scene == Scene.Hdr || scene == Scene.Auto);
	}
	
	// For Capture burst part
	private void setupCaptureBurstRequest(CaptureRequest.Builder builder)
	{
		LOG.V("CameraController", "setupCaptureBurstRequest()+");
		
		try
		{
			if(builder == null)
			{
				LOG.W("CameraController", "setupCaptureBurstRequest() builder is null");
			}
			else
			{
				if (mTakePictureParams.rectZoomCrop != null)
				{
					LOG.V("CameraController", "setupCaptureBurstRequest() rectZoomCrop:", mTakePictureParams.rectZoomCrop);
					builder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
				}

				// A null compensation is sent as 0 EV.
				int evInt = ((mExposureCompensation == null)? 0 : mExposureCompensation);
				builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evInt);

				if (mPreviewRequestBuilder != null)
				{
					// Copies the preview's face detection mode so that burst frames report faces
					// the same way preview does.
					builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mPreviewRequestBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE));
				}
			}
		}
		catch (Exception ex)
		{
			LOG.E("CameraController", "setupCaptureBurstRequest() exception:" + ex);
		}
		LOG.V("CameraController", "setupCaptureBurstRequest()-");
	}
	
	
	// For JPEG single shot part
	private void setupGeneralJpegRequest(CaptureRequest.Builder jpegRequestBuilder)
	{
		if (jpegRequestBuilder == null)
		{
			LOG.E("CameraController", "setupGeneralJpegRequest() - jpegRequestBuilder is null");
		}
		else
		{
			// Check and apply JPEG quality
			if (mJpegQuality == null)
			{
				LOG.V("CameraController", "mJpegQuality is null, assign default value.");
				// The default is stored in the field, so it stays in effect for later captures
				// until something else sets it.
				mJpegQuality = new Integer(95);
			}
			
			// Apply JPEG orientation
			LOG.V("CameraController", "setupGeneralJpegRequest() - Rotation:", mRotation);
			jpegRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, mRotation);
			
			// JPEG_QUALITY takes a Byte, and values 1 to 100 fit without change.
			jpegRequestBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality.byteValue());
			
			if (mLocation != null)
			{
				// Works on a copy so the seconds conversion below never alters mLocation.
				Location loc = new Location(mLocation);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
				{
					// Convert the GPS time to seconds on API level 25 and below
					loc.setTime(loc.getTime() / 1000);
					LOG.V("CameraController", "setupGeneralJpegRequest() - set GPS Time:"+loc.getTime());
				}
				jpegRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, loc);
			}
			else
				LOG.V("CameraController", "setupGeneralJpegRequest() - GPS data is null");
			
			if (mJpegThumbnailSize != null)
			{
				jpegRequestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(mJpegThumbnailSize.width, mJpegThumbnailSize.height));
			}
			else
			{
				LOG.V("CameraController", "setupGeneralJpegRequest() - mJpegThumbnailSize is null");
			}
			// Check and apply front camera mirror image setting
			if (mCaptureRequest_FrontCam_Mirror_Image != null)
			{
				int nFrontCamMirrorImage = (Integer) m_Camera2Parameters.get("front-cam-mirror-image");
				// Only the first of the four ints carries the setting. The other three stay 0.
				int []val = new int[4];
				val[0]= nFrontCamMirrorImage;
				jpegRequestBuilder.set(mCaptureRequest_FrontCam_Mirror_Image, val);
			}
		}
	}
	
	
	/**
	 * Call the method for measuring when touch device
	 *
	 * @param time start time
	 */
	public void setCaptureTime_TouchDeviceStart(long time)
	{
		LOG.W("CameraController", "setCaptureTime_TouchDeviceStart() time:" + time);
		mCaptureTime_TouchDeviceStart = time;
	}
	
	public void setCaptureTime_TouchDeviceEnd(long time)
	{
		LOG.W("CameraController", "setCaptureTime_TouchDeviceEnd() time:" + time);
		mCaptureTime_TouchDeviceEnd = time;
	}
	
	
	/**
	 * Uses -1 as the error code, meaning there is no code to report.
	 */
	private void onCacheImageAcquiredError(Cam2CacheImageManager.ImageResult imageResultLuma,
	                                       Cam2CacheImageManager.ImageResult imageResultJpeg,
	                                       CaptureHandle captureHandle)
	{
		onCacheImageAcquiredError(imageResultLuma, imageResultJpeg, -1, captureHandle);
	}
	
	/**
	 * Frees both acquired images and reports an empty picture (null data, -1) so the caller still
	 * gets a result for this handle.
	 */
	private void onCacheImageAcquiredError(Cam2CacheImageManager.ImageResult imageResultLuma,
	                                       Cam2CacheImageManager.ImageResult imageResultJpeg,
	                                       int errorCode,
	                                       CaptureHandle captureHandle)
	{
		// Release image resource
		if (mCacheImageManager != null)
		{
			LOG.W("CameraController", "onCacheImageAcquiredError() - release acquired image");
			mCacheImageManager.stopAcquireImages(imageResultLuma);
			mCacheImageManager.stopAcquireImages(imageResultJpeg);
			mCacheImageManager.dumpCacheImage();
		}
		// Report an empty picture to the upper layer
		if (CB_Jpeg != null)
		{
			CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
		}
		else
			LOG.E("CameraController", "onCacheImageAcquiredError() - CB_Jpeg is null");
		
		// The error message is sent to the activity only when the debug flag is set.
		if (errorCode != -1)
		{
			LOG.E("CameraController", "onCacheImageAcquiredError() - error code: " + errorCode);
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag && mCameraActivity != null)
			{
				MessageHandler.sendObtainMessage(mCameraActivity.getMainHandler(), 10700, errorCode, 0, null);
			}
		}
	}
	/**
	 * A throwaway SaveImageTask is used only to work out the next JPEG file name in the current
	 * storage. If there is no controller or camera thread, the parameter is left untouched.
	 */
	public void setAutoHdrCandidatePath(AutoHdrParameter autoHdrParameter) {
		LOG.W("CameraController", "setCandidatePath() check candidatePath");
		if (mTimeoutController == null) {
			LOG.W("CameraController", "setCandidatePath() mTimeoutController is null");
		}
		else if (mTimeoutController.getCameraThread() == null) {
			LOG.W("CameraController", "setCandidatePath() getCameraThread is null");
		}
		else {
			SaveImageTask taskTmp = new SaveImageTask(mTimeoutController.getCameraThread());
			Path candidatePath = null;
			
			try {
				LOG.W("CameraController", "setCandidatePath() check candidatePath2");
				taskTmp.dcfInfo = DCFInfo.DEFAULT;
				taskTmp.fileFormat = FileFormat.Jpeg;
				taskTmp.storage = mTimeoutController.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
				candidatePath = taskTmp.getCandidateFileName();
				if (candidatePath == null)
					LOG.W("CameraController", "setCandidatePath() candidatePath is null");
				else
					LOG.W("CameraController", "setCandidatePath() candidatePath:" + candidatePath.getFullPath());
			} catch (IOException ex){
				LOG.W("CameraController", "setCandidatePath() - ex:" + ex);
			}
			// Receives null when the name could not be worked out or an IOException occurred.
			autoHdrParameter.setSaveFileCandidatePath(candidatePath);
		}
	}



    /**
     * Encodes NV21 data given as separate Y and VU arrays. A null parameter only logs, and every
     * failure is caught and logged, so the caller never sees an exception.
     */
    public void EncodeNV21OnService(byte[] ImageBuf_Y, int ImageBuf_Y_offset,
                                    byte[] ImageBuf_VU, int ImageBuf_VU_offset,
                                    int width, int height, int rowStride_Y,
                                    AutoHdrParameter autoHdrParameter) {
        LOG.W("CameraController", "EncodeNV21OnService()+");
        try {
            if(autoHdrParameter==null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() autoHdrParameter is null");
            }
            else
            {
                LOG.W("CameraController", "EncodeNV21OnService() startEncodeNV21Thread");
                CameraApplication.current().startEncodeNV21Thread();

                int[] rowStride = {rowStride_Y,rowStride_Y};

                // NV21 holds a full-size Y plane plus an interleaved VU plane of half that size,
                // both laid out with the Y row stride. With stride 4032 and height 3024 that is
                // 12,192,768 + 6,096,384 = 18,289,152 bytes.
                byte[] jpegData = new byte[rowStride[0]*height*3/2];

                LOG.W("CameraController", "EncodeNV21OnService() orientation:" + autoHdrParameter.getCaptureOrientation());
                LOG.W("CameraController", "EncodeNV21OnService() ImageBuf_Y_offset:" + ImageBuf_Y_offset +" ImageBuf_VU_offset:"+ImageBuf_VU_offset);
                // Each source array must hold at least rowStride*height bytes (Y) or half that
                // (VU) past its offset. Otherwise arraycopy throws, the catch below logs it, and
                // nothing is saved.
                System.arraycopy(ImageBuf_Y, ImageBuf_Y_offset, jpegData, 0, rowStride[0]*height);
                System.arraycopy(ImageBuf_VU, ImageBuf_VU_offset, jpegData, rowStride[0]*height, rowStride[0]*height/2);

                // Mirroring works on the copy, so the caller's Y and VU arrays are never modified.
                if(autoHdrParameter.getSaveMirror()) {
                    LOG.W("CameraController", "EncodeNV21OnService() mirror image");
                    mirror_image(jpegData, rowStride[0], height, rowStride[0]-width,
                            rowStride[0]*height, autoHdrParameter.getCaptureOrientation());
                }

                LOG.W("CameraController", "EncodeNV21OnService() SaveNV21Image");

                CameraApplication.EncodeNV21_ExifInfo exifinfo =  CameraApplication.current(). new EncodeNV21_ExifInfo();
                //update exif info. And determine which ISO to use
                int ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY );
                // These values are unboxed into primitives. A result that lacks any of these keys
                // throws here, and the whole save is skipped through the catch.
                int ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                long ExposureTime = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME);
                // For low-light captures the sensor metadata is replaced. With ALLOW_TUNING at 0
                // the stored low-light parameters are used. Otherwise fixed values are used: ISO
                // 100, boost 100 and an exposure of 0.1 s, which is 100,000,000 ns.
                if(autoHdrParameter.getQType()==AutoHdrQtype.LowLightAEX || autoHdrParameter.getQType()==AutoHdrQtype.PhotoSolid_LowLightAEX )
                {ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso : 100;
                    ISP_ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                    ExposureTime = PhotoSolidEngine.ALLOW_TUNING ==0? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long)(0.1f * Math.pow(10, 9));
                }
                Float FocalLength = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
                Float FNumber = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

                // The post-RAW boost is in ISO units where 100 means no boost, so the reported ISO
                // is the product divided by 100. For example, 400 with a boost of 200 gives 800.
                exifinfo.ISO = ISO*ISP_ISO/100;
                exifinfo.ExposureTime = ExposureTime;
                // Fallback lens values apply only when the result does not report them.
                exifinfo.FocalLength = FocalLength==null?1.80f:FocalLength;
                exifinfo.FNumber = FNumber==null?4.28f:FNumber;

                // This overload passes a fixed timestamp. The Image overload passes the image's
                // own timestamp instead.
                CameraApplication.current().SaveNV21Image(autoHdrParameter.getSaveFileCandidatePath(),
                        width, height, rowStride, jpegData, autoHdrParameter.getCaptureCreationTime(), autoHdrParameter.getCaptureOrientation(),
                        1234567890L, mLocation, exifinfo);
            }
        }
        catch(Exception err)
        {
            LOG.E("CameraController", "EncodeNV21OnService() exception:" + err);
        }
        LOG.W("CameraController", "EncodeNV21OnService()-");
    }

    /**
     * Same flow as the array overload, but the NV21 buffer is built from a YUV_420_888 image. Both
     * a null image and a null parameter are logged and skipped.
     */
    public void EncodeNV21OnService(Image encodeJpegImage, AutoHdrParameter autoHdrParameter) {
        LOG.W("CameraController", "EncodeNV21OnService()+");
        try {
            if(encodeJpegImage == null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() encodeJpegImage is null");
            }
            else if(autoHdrParameter==null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() autoHdrParameter is null");
            }
            else
            {
                LOG.W("CameraController", "EncodeNV21OnService() startEncodeNV21Thread");
                CameraApplication.current().startEncodeNV21Thread();

                int width = encodeJpegImage.getWidth();
                int height = encodeJpegImage.getHeight();
                int[] rowStride = new int[2];
                // The Y plane row stride is reused for the chroma rows, which matches the single
                // buffer size computed next.
                rowStride[0] = rowStride[1] = encodeJpegImage.getPlanes()[0].getRowStride();

                byte[] jpegData = new byte[rowStride[0]*height*3/2];

                LOG.W("CameraController", "EncodeNV21OnService() orientation:" + autoHdrParameter.getCaptureOrientation());

                LOG.W("CameraController", "EncodeNV21OnService() getYUV");
                // The converted data must fill the stride-based buffer, because mirroring and
                // saving index it by rowStride[0].
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(encodeJpegImage, jpegData, true);

                if(autoHdrParameter.getSaveMirror()) {
                    LOG.W("CameraController", "EncodeNV21OnService() mirror image");
                    mirror_image(jpegData, rowStride[0], height, rowStride[0]-width,
                            rowStride[0]*height, autoHdrParameter.getCaptureOrientation());
                }

                LOG.W("CameraController", "EncodeNV21OnService() SaveNV21Image");

                CameraApplication.EncodeNV21_ExifInfo exifinfo =  CameraApplication.current(). new EncodeNV21_ExifInfo();
                //update exif info. And determine which ISO to use
                int ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY );
                int ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                long ExposureTime = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if(autoHdrParameter.getQType()==AutoHdrQtype.LowLightAEX || autoHdrParameter.getQType()==AutoHdrQtype.PhotoSolid_LowLightAEX )
                {ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso : 100;
                    ISP_ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                    ExposureTime = PhotoSolidEngine.ALLOW_TUNING ==0? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long)(0.1f * Math.pow(10, 9));
                }
                Float FocalLength = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
                Float FNumber = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

                exifinfo.ISO = ISO*ISP_ISO/100;
                exifinfo.ExposureTime = ExposureTime;
                exifinfo.FocalLength = FocalLength==null?1.80f:FocalLength;
                exifinfo.FNumber = FNumber==null?4.28f:FNumber;

                CameraApplication.current().SaveNV21Image(autoHdrParameter.getSaveFileCandidatePath(),
                        width, height, rowStride, jpegData, autoHdrParameter.getCaptureCreationTime(), autoHdrParameter.getCaptureOrientation(),
                        encodeJpegImage.getTimestamp(), mLocation, exifinfo);
            }
        }
        catch(Exception err)
        {
            LOG.E("CameraController", "EncodeNV21OnService() exception:" + err);
        }
        LOG.W("CameraController", "EncodeNV21OnService()-");
    }

    /** buffer:input image buffer
     *  stride:row stride
     *  height:vertical height
     *  padding, strideArray[0]-width
     *  Y_len:rowstride x height */
    private void mirror_image(byte[] buffer, int stride, int height, int padding, int Y_len, int orientation) {
        byte tmp;
        int nBuffer_Index = 0;
        byte[] CbCr_buffer = buffer;
        int nCbCr_buffer_index = 0;

        // Invalid sizes only log. The buffer is returned unchanged.
        if(buffer==null || stride<=0 || height<=0 || Y_len<=0)
            LOG.W("CameraController", "mirror_image parameter invalid. Ignore.");
        else {
            // Padding is not range checked. If it is at least stride, width is zero or negative
            // and the loops below do nothing.
            int width = stride-padding;

            // At 0 or 180 each row is reversed in place. Only the first width bytes of a row move,
            // and the stride padding is left untouched.
            if (orientation == 0 || orientation == 180) {
                //////////////////// Do Y only ////////////////////////////////////////////////////////////////
                // 0. go to position nBuffer_Index
                // 1. swap array[ w-1-n] <->  array[n] n is column index
                // 2.  nBuffer_Index +=stride to next line. Repeat 1 2 until height is processed.
                ////////////////////////////////////////////////////////////////////////////////////////////
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width >>1; j++) {
                        tmp = buffer[nBuffer_Index + width - j - 1];
                        buffer[nBuffer_Index + width - j - 1] = buffer[nBuffer_Index + j];
                        buffer[nBuffer_Index + j] = tmp;
                    }
                    nBuffer_Index += stride;
                }

                ////////////////////////////////////////////////////////////////////////////////////////////
                // Do uv interleave mode. nCbCr_buffer_index is help position finding if Cb and Cr is interleaves
                ////////////////////////////////////////////////////////////////////////////////////////////
                nCbCr_buffer_index += Y_len;
                // The interleaved VU plane has height/2 rows, each stride bytes long, starting
                // right after the Y plane.
                for (int i = 0; i < height>>1; i++) {
                    // Chroma bytes are swapped as V,U pairs so each pair keeps its order while the
                    // pair positions reverse. With width 8, j takes 0 and 2: bytes 0,1 trade with
                    // 6,7 and bytes 2,3 trade with 4,5.
                    for (int j = 0; j < width >>1; j += 2) {
                        tmp = CbCr_buffer[nCbCr_buffer_index + width - j -2];
                        CbCr_buffer[nCbCr_buffer_index + width - j -2] = CbCr_buffer[nCbCr_buffer_index+j];
                        CbCr_buffer[nCbCr_buffer_index+j] = tmp;
                        tmp = CbCr_buffer[nCbCr_buffer_index + width - j -1];
                        CbCr_buffer[nCbCr_buffer_index + width - j -1] = CbCr_buffer[nCbCr_buffer_index+j+1];
                        CbCr_buffer[nCbCr_buffer_index+j+1] = tmp;
                    }
                    nCbCr_buffer_index += stride;
                }
            } else {
                // For orientations other than 0 and 180 the mirror runs along the other buffer
                // axis, so whole rows are swapped top to bottom instead of bytes within a row.
                int SwapIndex = (height - 1) * stride ;
                // Do Y only
                for (int i = 0; i < height/2; i++) {
                    for (int j = 0; j < width; j++) {
                        tmp = buffer[i * stride + j];
                        buffer[i * stride + j] = buffer[SwapIndex + j];
                        buffer[SwapIndex + j] = tmp;
                    }
                    SwapIndex -= stride;
                }
                nCbCr_buffer_index = Y_len;
                // The chroma plane has height/2 rows, so only height/4 row pairs are swapped. With
                // height 3024, the luma loop swaps 1512 pairs and this one swaps 756. An odd
                // middle row stays in place.
                SwapIndex = (height/2 -1)*stride;
                for (int i = 0; i < height/4; i++) {
                    for (int j = 0; j < width; j++) {
                        tmp = CbCr_buffer[nCbCr_buffer_index + j+ i * stride];
                        CbCr_buffer[nCbCr_buffer_index + j+ i * stride ] = CbCr_buffer[nCbCr_buffer_index + SwapIndex + j];
                        CbCr_buffer[nCbCr_buffer_index + SwapIndex + j] = tmp;
                    }
                    SwapIndex -= stride;
                }
            }
        }
    }

    // True only when every capture result has an edge mode other than EDGE_MODE_OFF
    private boolean isAllImagesHadProcessDenoise(List<CaptureResult> listCaptureResult) {
        boolean bRet = false;
        Integer Edge_Mode;
        boolean bAllProcessed = true;

        try {
            // A null or empty list yields false, as does any exception.
            if (listCaptureResult == null) {
                LOG.W("CameraController", "isAllImagesHadProcessDenoise() listCaptureResult is null");
            } else if (listCaptureResult.size() == 0) {
                LOG.W("CameraController", "isAllImagesHadProcessDenoise() listCaptureResult is empty");
            } else {
                for (int i = 0; i < listCaptureResult.size(); i++) {
                    // The loop stops at the first frame whose edge mode is missing or
                    // EDGE_MODE_OFF.
                    Edge_Mode = listCaptureResult.get(i).get(CaptureResult.EDGE_MODE);
                    if(Edge_Mode == null)
                    {
                        LOG.W("CameraController", "isAllImagesHadProcessDenoise() index:"+i+" EdgeMode is null");
                        bAllProcessed = false;
                        break;
                    }
                    else if(Edge_Mode == CaptureResult.EDGE_MODE_OFF)
                    {
                        LOG.W("CameraController", "isAllImagesHadProcessDenoise() index:"+i+" EdgeMode is EDGE_MODE_OFF");
                        bAllProcessed = false;
                        break;
                    }
                }
                if (bAllProcessed) {
                    bRet = true;
                }
            }
        } catch (Exception ex) {
            LOG.W("CameraController", "isAllImagesHadProcessDenoise() exception:" + ex);
        }
        return bRet;
    }

    private void setFlashlightMode(final FlashMode flashMode) {
        LOG.V("CameraController", "setFlashlightMode() - flashMode: " + flashMode);
        // Only the front camera with retina flashlight support reacts. Modes other than Off and
        // Torch are ignored.
        if (FeatureConfig.isRetinaFlashlightSupported() && mCameraType == CameraType.Front) {
            switch (flashMode) {
                case Off:
                    if (mCameraActivity != null) {
                        mCameraActivity.invokeAsync(new Runnable() {
                            @Override
                            public void run() {
                                mCameraActivity.hideRetinaFlashlight();
                            }
                        });
                    }
                    break;
                case Torch:
                    if (mCameraActivity != null) {
                        mCameraActivity.invokeAsync(new Runnable() {
                            @Override
                            public void run() {
                                // The color is read when the runnable runs, not when it is posted.
                                mCameraActivity.showRetinaFlashlight(mRetinaFlashlightColor);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void TriggerCaptureBurst_Sub(List<CaptureRequest> listCaptureRequest) {
        LOG.W("CameraController", "TriggerCaptureBurst_Sub()");
        try {
            // A burst is sent only when the device, session and YUV reader all exist. Otherwise
            // the request list is dropped with a log line.
            if (mCameraDevice_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mCameraDevice_Sub is null. Ignore");
            } else if (mCaptureSession_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mCaptureSession_Sub is null. Ignore");
            } else if (mYUVImageReader_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mYUVImageReader_Sub is null. Ignore");
            } else {
                mCaptureSession_Sub.captureBurst(listCaptureRequest, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        // Completed results go to the sub cache manager. Null results and a
                        // missing manager are only logged.
                        if (mCacheImageManager_Sub != null && result != null) {
                            mCacheImageManager_Sub.feedCaptureResult(result);
                        }
                        logAutoHDRInputFramesMetadata("takeAutoHdrByMode_Sub() - onCaptureCompleted", result);
                    }
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        // Failures are logged only. No retry is made and nothing is reported to
                        // the caller.
                        LOG.E("CameraController", "TriggerCaptureBurst_Sub() - onCaptureFailed Request:" + failure.getRequest() + " reason:" + failure.getReason());
                    }
                }, mBackgroundHandler_Sub);

            }
        } catch (Exception ex) {
            LOG.E("CameraController", "TriggerCaptureBurst_Sub() exception:" + ex);
        }
    }

    private void acquireSubCamFrames(final Cam2CacheImageManager.ImageResult imageResult_Main) {
        LOG.W("CameraController", "acquireSubCamFrames()");
        // On camera types without dual-camera support this does nothing, and
        // imageResult_Main.ImageResult_Sub is left unset.
        if (FeatureConfig.isEnableDualCam(mCameraType)) {
            if (mCacheImageManager_Sub == null) {
                LOG.E("CameraController", "acquireSubCamFrames() mCacheImageManager_Sub is null");
            } else if (imageResult_Main == null) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main is null");
            } else if (imageResult_Main.listImage == null) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main.listImage is null");
            } else if (imageResult_Main.listImage.size() <= 0) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main.listImage has no element");
            } else {
                List<Long> timestamp_Sub = new ArrayList<>();
                for (Image image : imageResult_Main.listImage) {
                    timestamp_Sub.add(image.getTimestamp());
                }
                // Sub frames are requested by the timestamps of the main frames, one per main
                // image, so the two lists can be matched.
                mCacheImageManager_Sub.acquireImagesAsync(102, timestamp_Sub.size(), timestamp_Sub, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                    @Override
                    public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                        for (CaptureResult result : imageResult_Input.listCaptureResult) {
                            logAutoHDRInputFramesMetadata("acquireSubCamFrames() - acquire frames:", result);
                        }
                        // The result is published before the permit is released, so the waiting
                        // thread sees it once tryAcquire returns.
                        m_TmpInputImageResult_Sub = imageResult_Input;
                        m_Wait2ndFramesReadySemaphore.release();
                    }
                });

                try {
                    LOG.W("CameraController", "acquireSubCamFrames() - tryAcquire");
                    // Blocks the caller for up to 2 s. The return value is ignored, so a timeout
                    // falls through to the null check below.
                    m_Wait2ndFramesReadySemaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    LOG.W("CameraController", "acquireSubCamFrames() - tryAcquire ex:" + ex);
                }
                if (m_TmpInputImageResult_Sub == null) {
                    LOG.E("CameraController", "acquireSubCamFrames() m_TmpInputImageResult_2n is null");
                } else if (m_TmpInputImageResult_Sub.listImage == null) {
                    LOG.E("CameraController", "acquireSubCamFrames() m_TmpInputImageResult_2n.listImage is null");
                } else {
                    LOG.W("CameraController", "acquireSubCamFrames() - Successs!!  m_TmpInputImageResult_Sub size:" + m_TmpInputImageResult_Sub.listImage.size());
                    imageResult_Main.ImageResult_Sub = m_TmpInputImageResult_Sub;
                    // Clearing the handoff field means the next call starts from null and cannot
                    // reuse an earlier sub result.
                    m_TmpInputImageResult_Sub = null;
                }
            }
        } else {
            LOG.W("CameraController", "acquireSubCamFrames() DualCam not supported for " + mCameraType);
        }
    }

    private void EncodeSubCamImage(Cam2CacheImageManager.ImageResult inputImageResult_Main, int nSubCamIndex, AutoHdrParameter autoHdrParameter_Main) {
        // Sub-camera frames are encoded only when this debug option is on.
        if(DebugModeParamsManager.isDualCam_EncodeSubCamFrame())
        {
            try {
                if (inputImageResult_Main == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - inputImageResult_Main is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - ImageResult_Sub is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub.listImage == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - ImageResult_Sub.listImage is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub.listImage.size() <= nSubCamIndex) {
                    LOG.W("CameraController", "EncodeSubCamImage() - listImage_Sub size is not enough. " + inputImageResult_Main.ImageResult_Sub.listImage.size());
                } else if (autoHdrParameter_Main == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - autoHdrParameter_Main is null. Ignore");
                } else {
                    LOG.W("CameraController", "EncodeSubCamImage() - clone autoHdrParameter");
                    // Working on a clone keeps the main capture's path and mirror setting
                    // unchanged.
                    AutoHdrParameter mSubAutoHdrParameter = (AutoHdrParameter) autoHdrParameter_Main.clone();
                    Path SaveFilePath = autoHdrParameter_Main.getSaveFileCandidatePath();
                    LOG.W("CameraController", "EncodeSubCamImage() - 2nd path:" + SaveFilePath.directoryPath + "/" + SaveFilePath.fileName);
                    //new saveFileCandidatePath
                    Path dubFramePath = new Path(SaveFilePath.directoryPath, SaveFilePath.fileName.replace(".jpg", "_sub.jpg"));
                    mSubAutoHdrParameter.setSaveFileCandidatePath(dubFramePath);
                    mSubAutoHdrParameter.setSaveMirror(false);
                    LOG.W("CameraController", "EncodeSubCamImage() - get image");
                    Image subImage = inputImageResult_Main.ImageResult_Sub.listImage.get(nSubCamIndex);
                    LOG.W("CameraController", "EncodeSubCamImage() - EncodeNV21OnService");
                    EncodeNV21OnService(subImage, mSubAutoHdrParameter);
                    LOG.W("CameraController", "EncodeSubCamImage() - stopAcquireImages 2nd frame");
                    // This runs even when encoding fails, because EncodeNV21OnService catches its
                    // own exceptions. An exception earlier in this block skips it.
                    mCacheImageManager_Sub.stopAcquireImages(inputImageResult_Main.ImageResult_Sub);
                }
            } catch (Exception ex) {
                LOG.E("CameraController", "EncodeSubCamImage() - wait 2nd frame timeout:" + ex);
            }
        }

    }

    /**
     * Holds the exposures of the last HDR capture, a base ISO and exposure time plus three more
     * pairs. It reports whether the scene has drifted enough that these values can no longer be
     * reused.
     */
    private class CacheHdrInfoManager {

        private final String TAG = "CacheHdrInfoManager";
        private final long CHECK_TIME_THRESHOLD = 2000;
        private final float KEEP_BRIGHTNESS_THREADHOLD = 0.15f; // 15%
        private boolean mBrightnessQTypeChanged = false;
        private int mBaseISO = -1;
        private long mBaseExposureTime = -1;
        private boolean mStartCache = false;
        public AutoHdrParameter autoHdrParameter = null;
        public int ISO_1 = -1;
        public long ExposureTime_1 = -1;
        public int ISO_2 = -1;
        public long ExposureTime_2 = -1;
        public int ISO_3 = -1;
        public long ExposureTime_3 = -1;
        long START_TIME = 0l;

        public boolean isBrightnessChanged(boolean bUpdateTime) {
            boolean bRet = false;

            if (!mStartCache) {
                LOG.W(TAG, "isBrightnessChanged() mStartCache is false");
                bRet = true;
            } else if (SystemClock.elapsedRealtime() - START_TIME > CHECK_TIME_THRESHOLD) {
                LOG.W(TAG, "isBrightnessChanged() over time threshold");
                bRet = true;
            } else if (mBrightnessQTypeChanged) {
                LOG.W(TAG, "isBrightnessChanged() mBrightnessQTypeChanged");
                bRet = true;
            } else {
                LOG.W(TAG, "isBrightnessChanged() not changed");
            }

            // Callers that pass true restart the 2000 ms window even when this returns true. Each
            // such call inside the window keeps the cache valid for another 2000 ms.
            if (bUpdateTime) {
                START_TIME = SystemClock.elapsedRealtime();
            }

            return bRet;
        }

        public void cacheHdrInfo(
                int ISO_Base,
                long ExposureTime_Base,
                int ISO_1,
                long ExposureTime_1,
                int ISO_2,
                long ExposureTime_2,
                int ISO_3,
                long ExposureTime_3,
                AutoHdrParameter autoHdrParameter) {
            LOG.W(TAG, "cacheHdrInfo() ISO_Base:" + ISO_Base + " ExposureTime_Base:" + ExposureTime_Base);
            LOG.W(TAG, "cacheHdrInfo() ISO_1:" + ISO_1 + " ExposureTime_1:" + ExposureTime_1 + " ISO_2:" + ISO_2 + " ExposureTime_2:" + ExposureTime_2 + " ISO_3:" + ISO_3 + " ExposureTime_3:" + ExposureTime_3);
            mBaseISO = ISO_Base;
            mBaseExposureTime = ExposureTime_Base;
            this.ISO_1 = ISO_1;
            this.ExposureTime_1 = ExposureTime_1;
            this.ISO_2 = ISO_2;
            this.ExposureTime_2 = ExposureTime_2;
            this.ISO_3 = ISO_3;
            this.ExposureTime_3 = ExposureTime_3;
            this.autoHdrParameter = autoHdrParameter;

            // Marks the cache valid, clears any earlier change flag and starts the 2000 ms window
            // from now.
            mStartCache = true;
            mBrightnessQTypeChanged = false;
            START_TIME = SystemClock.elapsedRealtime();
        }

        public void updateCurrentISOExposureTime(int currISO, long currExposureTime, AutoHdrQtype QType) {
            if (!mStartCache) {
                return;
            }

            // Guards the divisions below against a zero or negative base. Until cacheHdrInfo runs,
            // the base stays -1, but the mStartCache check above already returns in that case.
            if (mBaseExposureTime < 1 || mBaseISO < 1) {
                LOG.W(TAG, "cacheHdrInfo() Base is wrong. mBaseExposureTime:" + mBaseExposureTime + " mBaseISO:" + mBaseISO);
                return;
            }

            // Any quality type other than Hdr counts as a change, whatever the exposure. A null
            // QType throws here.
            if (!QType.equals(AutoHdrQtype.Hdr)) {
                if (!mBrightnessQTypeChanged)
                    LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. QType :" + QType);
                mBrightnessQTypeChanged = true;
            } else {
                // Ratio of current to cached brightness, exposure time times ISO. For example,
                // base 10 ms at ISO 100 and current 10 ms at ISO 120 gives 1.2, outside 0.85 to
                // 1.15, so the cache is marked changed. The float cast comes first, so no step
                // uses integer division.
                float fBrightnessDiff = (float) currExposureTime / mBaseExposureTime * currISO / mBaseISO;
                if (fBrightnessDiff > 1.0f + KEEP_BRIGHTNESS_THREADHOLD
                        || fBrightnessDiff < 1.0f - KEEP_BRIGHTNESS_THREADHOLD) {
                    if (!mBrightnessQTypeChanged) {
                        LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. brightness" + "  currISO:" + currISO + " currExposureTime:" + currExposureTime);
                        LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. brightness" + "  mBaseISO:" + mBaseISO + " mBaseExposureTime:" + mBaseExposureTime);
                    }
                    // This flag stays set until the next cacheHdrInfo call. A later reading back
                    // inside the band does not clear it.
                    mBrightnessQTypeChanged = true;
                }
            }

        }
    }

    /**
     * this function is for preparing the input of DualCamRefocus
     * @param nMainImageIndex index of the sub image that is paired with the main image
     * @param params the prepared DualCamRefocus input is put into this param.
     * @param jpegImageResult
     */
    private void prepareDualCamRefocusParameter(
            int nMainImageIndex,
            DualCamRefocusParams params,
            Cam2CacheImageManager.ImageResult jpegImageResult) {
        LOG.W("CameraController", "prepareDualCamRefocusParameter()+");

        if (DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame()) {
            // In test mode, load the test image files instead of the real images from the camera

            int imageWidth = DebugModeParamsManager.getDualCam_TestData_MainImg_Width();
            int imageHeight = DebugModeParamsManager.getDualCam_TestData_MainImg_Height();

            params.nImgIspWidth_Main = imageWidth;
            params.nImgIspHeight_Main = imageHeight;
            params.nImgIspWidth_Sub = imageWidth;
            params.nImgIspHeight_Sub = imageHeight;
            params.nImgWidth = imageWidth;
            params.nImgHeight = imageHeight;

            // Load the Y and VU planes
            byte[] MainImgBuf_Y = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_MainImgPath(), 0, imageWidth * imageHeight);
            // In NV21 the VU plane follows the Y plane and is half its size. For 4000x3000, Y
            // takes bytes 0 to 11,999,999 and VU takes the next 6,000,000.
            byte[] MainImgBuf_VU = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_MainImgPath(), imageWidth * imageHeight, imageWidth * imageHeight / 2); //NV21
            byte[] SubImgBuf_Y = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_SubImgPath(), 0, imageWidth * imageHeight);
            byte[] SubImgBuf_VU = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_SubImgPath(), imageWidth * imageHeight, imageWidth * imageHeight / 2); //NV21

            params.MainImage = new HTCImage(ByteBuffer.wrap(MainImgBuf_Y), ByteBuffer.wrap(MainImgBuf_VU), imageWidth, imageHeight, imageWidth, false);
            params.SubImage = new HTCImage(ByteBuffer.wrap(SubImgBuf_Y), ByteBuffer.wrap(SubImgBuf_VU), imageWidth, imageHeight, imageWidth, false);
            // The refocus output is built from the same main-image buffers as MainImage, with the
            // flag set to true.
            params.RefocusedImage = new HTCImage(ByteBuffer.wrap(MainImgBuf_Y), ByteBuffer.wrap(MainImgBuf_VU), imageWidth, imageHeight, imageWidth, true);
            params.nRefocusPointX = DebugModeParamsManager.getDualCam_TestData_Refocus_X();
            params.nRefocusPointY = DebugModeParamsManager.getDualCam_TestData_Refocus_Y();
            params.nRefocusBlurLevel = DebugModeParamsManager.getDualCam_TestData_BlurLevel();
        } else {

            // Defensive null checks
            if (jpegImageResult == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult is null.");
            } else if (jpegImageResult.listImage == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.listImage is null.");
            } else if (jpegImageResult.listImage.size() <= 0) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.listImage is not enough.");
            } else if (jpegImageResult.ImageResult_Sub == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub is null.");
            } else if (jpegImageResult.ImageResult_Sub.listImage == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub.listImage is null.");
            } else if (jpegImageResult.ImageResult_Sub.listImage.size() <= 0) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub.listImage has no element.");
            } else {

                Image refocusImage_Main = jpegImageResult.listImage.get(0);
                if (refocusImage_Main == null) {
                    LOG.W("CameraController", "prepareDualCamRefocusParameter() refocusImage_Main is null. Ignore");
                } else {

                    // The main image always comes from index 0, while the sub image comes from
                    // nMainImageIndex. Only non-emptiness of the sub list is checked, so an index
                    // at or past its size throws.
                    Image refocusImage_Sub = jpegImageResult.ImageResult_Sub.listImage.get(nMainImageIndex);
                    if (refocusImage_Sub == null) {
                        LOG.W("CameraController", "prepareDualCamRefocusParameter() refocusImage_Sub is null. Ignore");
                    } else {

                        params.nImgIspWidth_Main = refocusImage_Main.getWidth();
                        params.nImgIspHeight_Main = refocusImage_Main.getHeight();
                        params.nImgIspWidth_Sub = refocusImage_Sub.getWidth();
                        params.nImgIspHeight_Sub = refocusImage_Sub.getHeight();
                        params.nImgWidth = refocusImage_Main.getWidth();
                        params.nImgHeight = refocusImage_Main.getHeight();
                        params.MainImage = new HTCImage(refocusImage_Main, false);
                        params.SubImage = new HTCImage(refocusImage_Sub, false);
                        params.RefocusedImage = new HTCImage(refocusImage_Main, true);
                        // The default refocus point is the image centre, for example (2000, 1500)
                        // for a 4000x3000 image.
                        params.nRefocusPointX = params.nImgWidth/2;
                        params.nRefocusPointY = params.nImgHeight/2;
                        params.nRefocusBlurLevel = 80;
                    }
                }
            }
        }

        LOG.W("CameraController", "prepareDualCamRefocusParameter()-");
    }

    /**
     * this function is for input/output of DualCamRefocus
     * @param nMainImageIndex index of the sub image that is paired with the main image
     * @param autoHdrParameter
     * @param inputImageResult
     * @param jpegImageResult
     */
    private void processDualCamRefocus(
            int nMainImageIndex,
            AutoHdrParameter autoHdrParameter,
            Cam2CacheImageManager.ImageResult inputImageResult,
            Cam2CacheImageManager.ImageResult jpegImageResult
    ) {

        LOG.W("CameraController", "processDualCamRefocus()");

        try {
            // if refocus is not needed => ignore it
            if (autoHdrParameter.getDualCamRefocusParams() == null) {
                LOG.W("CameraController", "processDualCamRefocus() not needrefocus");
            } else {
                // prepare JNI input parameter
                LOG.W("CameraController", "processDualCamRefocus() prepare params");

                // Must run before preparing the parameters. prepareDualCamRefocusParameter reads
                // the sub images from jpegImageResult, not from inputImageResult.
                jpegImageResult.ImageResult_Sub = inputImageResult.ImageResult_Sub;

                prepareDualCamRefocusParameter(nMainImageIndex, autoHdrParameter.getDualCamRefocusParams(), jpegImageResult);

                // defensive
                if (autoHdrParameter.getDualCamRefocusParams() == null) {
                    LOG.W("CameraController", "processDualCamRefocus() DualCamRefocusParams is null. Ignore");

                } else {

                    DualCamEngine dualCamEngine = new DualCamEngine();

                    if(!dualCamEngine.isSupported()) {
                        LOG.W("CameraController", "processDualCamRefocus() not suported. Ignore");
                    } else {
                        LOG.W("CameraController", "processDualCamRefocus() process+");
                        ByteBuffer buf_Disparity = dualCamEngine.processRefocusNV21AndGetDisparityMap(autoHdrParameter.getDualCamRefocusParams());
                        LOG.W("CameraController", "processDualCamRefocus() process-");

                        // if JNI refocus failed => don't encode and save useless images
                        if (buf_Disparity != null && buf_Disparity.capacity() != 0) {
                            if(DebugModeParamsManager.isEnableDebugMode()
                                    && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame()) {

                                Path OriSaveFilePath = autoHdrParameter.getSaveFileCandidatePath();

                                int imgWidth = autoHdrParameter.getDualCamRefocusParams().nImgWidth;
                                int imgHeight = autoHdrParameter.getDualCamRefocusParams().nImgHeight;
                                byte [] Buffer_Y = new byte[imgWidth * imgHeight];
                                byte [] Buffer_VU = new byte[imgWidth * imgHeight / 2];
                                int ImgOrientation = DebugModeParamsManager.getDualCam_TestData_Orientation();

                                // Save the Main Image ( ori )
                                Path ImgSaveFilePath = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_ori.jpg"));
                                // Works on a clone, so the orientation, mirror and path set for
                                // this file leave the caller's parameter untouched.
                                AutoHdrParameter autoHdrParameter_MainImg = (AutoHdrParameter) autoHdrParameter.clone();
                                autoHdrParameter_MainImg.setCaptureOrientation(ImgOrientation);
                                autoHdrParameter_MainImg.setSaveMirror(false);
                                autoHdrParameter_MainImg.setSaveFileCandidatePath(ImgSaveFilePath);
                                // Rewinds before the bulk get, which reads from the current
                                // position and advances it.
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneY.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneY.YuvBuffer.get(Buffer_Y);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneVU.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneVU.YuvBuffer.get(Buffer_VU);

                                EncodeNV21OnService(
                                        Buffer_Y,
                                        0,
                                        Buffer_VU,
                                        0,
                                        imgWidth, imgHeight, imgWidth,
                                        autoHdrParameter_MainImg);

                                // Save the Main Image ( refocus )
                                Path ImgSaveFilePath1 = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_Refocus.jpg"));
                                AutoHdrParameter autoHdrParameter_RefocusImg = (AutoHdrParameter) autoHdrParameter.clone();
                                autoHdrParameter_RefocusImg.setCaptureOrientation(ImgOrientation);
                                autoHdrParameter_RefocusImg.setSaveMirror(false);
                                autoHdrParameter_RefocusImg.setSaveFileCandidatePath(ImgSaveFilePath1);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneY.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneY.YuvBuffer.get(Buffer_Y);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneVU.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneVU.YuvBuffer.get(Buffer_VU);

                                EncodeNV21OnService(
                                        Buffer_Y,
                                        0,
                                        Buffer_VU,
                                        0,
                                        imgWidth, imgHeight, imgWidth,
                                        autoHdrParameter_RefocusImg);

                                // Save the Disparity map
                                byte [] saveDispbuf = new byte[buf_Disparity.capacity()];
                                // Reads capacity() bytes from the current position. The buffer
                                // therefore has to sit at position 0 with limit equal to capacity,
                                // or this throws and the catch below skips the rest.
                                buf_Disparity.get(saveDispbuf);
                                DualCamEngine.saveFile(OriSaveFilePath.directoryPath + "/" + OriSaveFilePath.fileName.replace(".jpg", "_DispMap"),
                                        saveDispbuf);
                            } else {
                                Path OriSaveFilePath = autoHdrParameter.getSaveFileCandidatePath();

                                // Save the Main Image ( ori )
                                Path MainImgSaveFilePath = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_ori.jpg"));
                                LOG.W("CameraController", "processDualCamRefocus() encode oriImage+");
                                AutoHdrParameter autoHdrParameter_MainImg = (AutoHdrParameter) autoHdrParameter.clone();

                                // Keep the user's mirror/orientation settings
                                autoHdrParameter_MainImg.setSaveFileCandidatePath(MainImgSaveFilePath);

                                // Rewinds all three planes so the encoder reads each one from its
                                // start.
                                jpegImageResult.listImage.get(0).getPlanes()[0].getBuffer().position(0);
                                jpegImageResult.listImage.get(0).getPlanes()[1].getBuffer().position(0);
                                jpegImageResult.listImage.get(0).getPlanes()[2].getBuffer().position(0);

                                EncodeNV21OnService(
                                        jpegImageResult.listImage.get(0),
                                        autoHdrParameter_MainImg);

                                // Save the Disparity map
                                LOG.W("CameraController", "processDualCamRefocus() save disparity map");
                                byte [] saveDispbuf = new byte[buf_Disparity.capacity()];
                                buf_Disparity.get(saveDispbuf);
                                DualCamEngine.saveFile(OriSaveFilePath.directoryPath + "/" + OriSaveFilePath.fileName.replace(".jpg", "_DispMap"),
                                        saveDispbuf);

                                LOG.W("CameraController", "processDualCamRefocus() copy refocus image");

                                // Replace the main image with the refocused image
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.copyToImage (jpegImageResult.listImage.get(0));
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Every failure, including a sub index out of range, is logged and swallowed. Files
            // already written stay written, and the main image may be left unreplaced.
            LOG.E("CameraController", "processDualCamRefocus() - exception:" + ex);
        }
    }

    private static class EV_Table_Calculator {
        /**
         * Entry i holds 2^((i - 30) / 10), so one step is a tenth of an EV. Index 0 gives 0.125 =
         * 2^-3, index 30 gives 1.0 and index 40 gives 2.0.
         */
        private static final float[] EV_Table = {
                0.125f, 0.134f, 0.1436f, 0.1539f, 0.1649f, // -30, -29, -28, -27, -26
                0.1768f, 0.1895f, 0.2031f, 0.2176f, 0.2333f, // -25, -24, -23, -22, -21
                0.25f, 0.2679f, 0.2872f, 0.3078f, 0.3299f, // -20, -19, -18, -17, -16
                0.3536f, 0.3789f, 0.4061f, 0.4353f, 0.4665f, // -15, -14, -13, -12, -11
                0.5f, 0.5359f, 0.5743f, 0.6156f, 0.6598f, // -10, -9, -8, -7, -6
                0.7071f, 0.7579f, 0.8123f, 0.8706f, 0.933f, // -5, -4, -3, -2, -1
                1.0f, 1.0718f, 1.1487f, 1.2311f, 1.3195f, // 0, 1, 2, 3, 4
                1.4142f, 1.5157f, 1.6245f, 1.7411f, 1.8661f, // 5, 6, 7, 8, 9
                2.0f, 2.1435f, 2.2974f, 2.4623f, 2.639f, // 10, 11, 12, 13, 14
                2.8284f, 3.0314f, 3.249f, 3.4822f, 3.7321f, // 15, 16, 17, 18, 19
                4.0f, 4.2871f, 4.5948f, 4.9246f, 5.278f, // 20, 21, 22, 23, 24
                5.6569f, 6.0629f, 6.498f, 6.9644f, 7.4643f, // 25, 26, 27, 28, 29
                8.0f // 30
        };


        public static float getValue(int EV) {
            // Out-of-range EVs are clamped: -45 returns 0.125 and 40 returns 8.0.
            int nEV_Table_Index = EV + 30;

            if (nEV_Table_Index < 0) {
                nEV_Table_Index = 0;
            }

            if (nEV_Table_Index >= EV_Table.length) {
                nEV_Table_Index = EV_Table.length - 1;
            }

            return EV_Table[nEV_Table_Index];
        }

        public static int getEV(float value) {
            int retIndex = 0;
            float fValueDiff = Float.MAX_VALUE;
            for(int i = 0;i < EV_Table.length;i++) {
                // Strict less-than keeps the lower EV on a tie. For example, 1.1 is 0.0282 from
                // 1.0718 and 0.0487 from 1.1487, so it maps to EV 1. Values past either end map to
                // -30 or 30, and NaN never compares smaller, so it returns -30.
                if (Math.abs(EV_Table[i] - value) < fValueDiff) {
                    retIndex = i;
                    fValueDiff = Math.abs(EV_Table[i] - value);
                }
            }

            return retIndex - 30;
        }
    }

    public enum cameraAPI2State {
        STATE_CREATING_CAPTURE_SESSION,
        STATE_CLOSED,
        STATE_OPENED,
        STATE_PREVIEW,
        STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE,
        STATE_WAITING_FOR_3A_CONVERGENCE,
        STATE_WAIT_AF_START_FOCUSING,
        STATE_FOCUSING,
        STATE_WAITING_AEUNLOCK,
        STATE_WAITING_PRECAPTURE,
        STATE_WAITING_NON_PRECAPTURE,
        STATE_WAITING_AE_STATE_CHANGED,
        STATE_PHOTO_CAPTURING,
        STATE_ENABLE_AUTOHDR_TORCH,
        STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF,
        STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE,
        STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE,
        STATE_BURST_TAKING,
        STATE_BURST_STOPPING,
        STATE_ENABLE_BURST_TORCH,
    }
    // Forwards HTC camera extension callbacks, received through a dynamic proxy, to the registered listeners
    private class HtcCallbackHandler implements InvocationHandler {
        private Object mProxy;
        private Object mInstance;
        final String WAPPERMETHOD              = "OnReceive";
        final String WRAPPERMETHOD_CAPTURERESULT   = "onCaptureResult";

        public HtcCallbackHandler() {
            // On MTK platforms neither the proxy nor the extension object is built, so getInstance
            // returns null there and callers must allow for it.
            if (DisplayDevice.isMTKPlatform() == false){
                // The proxy has to exist first because it is the argument passed to the extension
                // constructor.
                mProxy = getProxy();
                mInstance = createInstance(mProxy);
            }
        }

        public Object getInstance() {
            return mInstance;
        }

        public Object getProxy() {
            Object proxy = null;
            Class<?> proxyCallback;
            try {
                // Any failure here, such as the class not existing, is only printed and leaves the
                // returned proxy null.
                proxyCallback = Class.forName("android.hardware.Camera$HtcCallback");
                Class<?>[] interfaces = {proxyCallback};
                proxy = Proxy.newProxyInstance(proxyCallback.getClassLoader(), interfaces, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return proxy;
        }

        private Object createInstance(Object cb) {
            Object mHTCCameraExtension = null;
            Class<?> HTCCameraExtension;
            Class<?> HtcCallback;

            try {
                HTCCameraExtension = Class
                        .forName("android.hardware.HtcHDKCallback");
                HtcCallback = Class
                        .forName("android.hardware.Camera$HtcCallback");
                if (HTCCameraExtension != null) {
                    // The constructor is looked up by the callback interface type, which the proxy
                    // implements. Any reflective failure is printed and yields null.
                    Constructor<?> con = HTCCameraExtension
                            .getConstructor(HtcCallback);
                    mHTCCameraExtension = con.newInstance(cb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mHTCCameraExtension;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Dispatch is by method name alone. Calls to any other method are ignored and return
            // null.
            if (WAPPERMETHOD.equals(method.getName())) {

                if (mHtcCallbackReceiver != null) {
                    // The first three arguments are cast to Integer. An argument of another type
                    // throws ClassCastException out of the proxied call.
                    mHtcCallbackReceiver.OnReceive((Integer) args[0], (Integer) args[1], (Integer) args[2], CameraController.this);
                }
            }else if (WRAPPERMETHOD_CAPTURERESULT.equals(method.getName())) {
                if (mHtcCaptureResultCallback != null) {
                    // Nothing is forwarded or logged when no capture result callback is
                    // registered.
                    mHtcCaptureResultCallback.onCaptureResult((CameraCharacteristics) args[0], (CaptureResult) args[1], CameraController.this);
                    LOG.V("CameraController", "HtcCallbackHandler args0:", args[0] ," args1:", args[1]);
                }
            }
            return null;
        }
    }

}
