package com.htc.camera2;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.IndicatorsUI;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.event.SingleHandlerEventArgs;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.QuickViewEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailEventArgs;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.rawphoto.IPhotoLabUI;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * FieldCanBeLocal is suppressed for the whole class, so the IDE will not flag fields that are only
 * read and written inside a single method.
 */
@SuppressWarnings({ "FieldCanBeLocal" })
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    // Read once at class load and reused, so every check in this class sees the same SDK level for
    // the life of the process.
    private static final int BUILD_SDK_INT = Build.VERSION.SDK_INT;

    // Defaults to false, so the property reports not capturing until something sets it.
    public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURING_RAW_PHOTO = new PropertyKey<Boolean>(
            "IsCapturingRawPhoto",
            Boolean.class, CameraThread.class, false);

    // An unset storage reads as IStorage.INVALID rather than null.
    public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class,
            CameraThread.class, IStorage.INVALID);
    /**
     * Event raised before focusing when capturing.
     */
    public static final EventKey<FocusAreasEventArgs> EVENT_FOCUS_BEFORE_CAPTURING = new EventKey<FocusAreasEventArgs>(
            "FocusBeforeCapturing",
            FocusAreasEventArgs.class, CameraThread.class);
    /**
     * Event raised after media saved failed.
     */
    public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED = new EventKey<MediaSaveEventArgs>(
            "MediaSaveFailed",
            MediaSaveEventArgs.class, CameraThread.class);
    /**
     * Event raised after media saved.
     */
    public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>(
            "MediaSaved",
            MediaSaveEventArgs.class, CameraThread.class);

    /**
     * Event raised when the postview image is received.
     */
    public static final EventKey<ImageEventArgs> EVENT_POSTVIEW_RECEIVED = new EventKey<ImageEventArgs>(
            "PostviewReceived",
            ImageEventArgs.class, CameraThread.class);

    // Built once at class load and shared by every user of the constant. Only the reference is
    // final.
    public static final DCFInfo VIDEO_DCF_INFO = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100,
            Integer.MAX_VALUE);
    // The 5-plus click is chosen only when both FeatureConfig checks return true; if either is
    // false, R.raw.camera_click is used. The value is computed once at class initialization, so
    // later changes in what FeatureConfig reports do not affect it.
    public static final int DEFAULT_SHUTTER_SOUND = FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig
            .forceSutterSound() ? R.raw.camera_click_5_plus : R.raw.camera_click;


    /**
     * Date time format for Exif
     */
    private static DateFormat mExifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    // Used to mark the owner when setting properties.
    private final Object mPropertyOwnerKey = new Object();
    /**
     * Synchronization object.
     */
    public Object mSyncObject;
    /* package */ Handler mUIHandler;
    /**
     * Asynchronous operation timeout controller.
     */
    private IOperationTimeoutController mTimeoutController;

    // Volatile, so a handler stored on one thread is visible to others without locking. A check
    // followed by a call can still see the handler replaced in between, so copy it to a local
    // before testing and using it.
    private volatile IPhotoCaptureHandler mPhotoCaptureHandler;
    /**
     * Fired when Face Detection Smile Callback.
     */
    public Event<EventArgs> mtkSmileCallbackEvent;
    public Event<Object> HtcCallbackCaptureResultEvent;
    public Event<HtcCallbackEventArgs> HtcCallbackReceivedEvent;
    /**
     * Fired when metadata callback received.
     */
    public Event<EventArgs> mtkMetadataCallbackEvent;
    private CaptureResult mCaptureResult;

    // ===============================================================================================================
    // Events
    // ---------------------------------------------------------------------------------------------------------------
    /**
     * Event raised when camera opening.
     */
    public Event<CameraDeviceEventArgs> cameraOpeningEvent;
    /**
     * Event raised after camera opened.
     */
    public Event<CameraDeviceEventArgs> cameraOpenEvent;
    /**
     * Event raised after camera opening failed.
     */
    public Event<CameraDeviceEventArgs> cameraOpenFailedEvent;
    /**
     * Event raised before closing camera.
     */
    public Event<EventArgs> cameraClosingEvent;
    /**
     * Event raised after camera closed.
     */
    public Event<EventArgs> cameraClosedEvent;
    /**
     * Event raised while media deleted.
     */
    public Event<MediaEventArgs> mediaDeletedEvent;
    /**
     * Event raised while this thread is exiting.
     */
    public Event<EventArgs> exitingEvent;
    /**
     * Event raised before starting preview.
     */
    public Event<CameraPreviewEventArgs> previewStartingEvent;
    /**
     * Event raised after preview started.
     */
    public Event<CameraPreviewEventArgs> previewStartedEvent;
    /**
     * Event fired when preview failed to start.
     */
    public Event<CameraPreviewEventArgs> previewStartFailedEvent;
    /**
     * Event raised before performing shutter action.
     */
    public Event<CaptureEventArgs> shutterEvent;
    /**
     * Event raised after retrieving a preview frame.
     */
    public Event<RawImageEventArgs> previewFrameRetrievedEvent;
    /**
     * Event raised while First Preview Frame will be received.
     */
    public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;
    /**
     * Event raised before starting capture action.
     */
    public Event<CaptureEventArgs> captureStartingEvent;
    /**
     * Event raised after capturing started.
     */
    public Event<CaptureEventArgs> captureStartedEvent;
    /**
     * Event raised after capturing stopped.
     */
    public Event<CaptureEventArgs> captureStoppedEvent;
    /**
     * Event raised after capturing failed.
     */
    public Event<CaptureEventArgs> captureFailedEvent;
    /**
     * Event raised when capturing canceled.
     */
    public Event<CaptureEventArgs> captureCanceledEvent;
    /**
     * Event raised before starting auto-focus.
     */
    public Event<AutoFocusEventArgs> autoFocusStartingEvent;
    /**
     * Event raised after auto-focus started.
     */
    public Event<AutoFocusEventArgs> autoFocusStartedEvent;
    /**
     * Event raised after auto-focus finished.
     */
    public Event<AutoFocusEventArgs> autoFocusFinishedEvent;
    /**
     * Event raised after auto-focus canceled.
     */
    public Event<EventArgs> autoFocusCanceledEvent;
    /**
     * Event raised before stopping preview.
     */
    public Event<EventArgs> previewStoppingEvent;
    /**
     * Event raised after preview stopped.
     */
    public Event<EventArgs> previewStoppedEvent;
    /**
     * Event raised while destroying latest media.
     */
    public Event<EventArgs> deletingLatestMediaEvent;
    public Event<SingleHandlerEventArgs> requestDeleteLatestMediaEvent;
    public Event<Object> requestOpenCameraEvent;
    public Event<Object> requestCloseCameraEvent;
    /**
     * Event raised before preparing camera parameters before taking picture.
     */
    public Event<CameraParamsSetupEventArgs> preparingParamsBeforeTakingPictureEvent;
    /**
     * Event raised before preparing camera parameters after preview started.
     */
    public Event<CameraParamsSetupEventArgs> preparingParamsAfterPreviewStartEvent;
    /**
     * Event raised before preparing camera parameters before preview started.
     */
    public Event<CameraParamsSetupEventArgs> preparingParamsBeforePreviewStartEvent;

    /**
     * Event raised before recording to setup camera params.
     */
    public Event<MediaRecorderParamsSetupEventArgs> preparingParamsBeforeRecording;
    /**
     * Event raised while video thumbnail created.
     */
    public Event<ThumbnailEventArgs> videoThumbnailCreatedEvent;
    /**
     * Event raised while caching JPEG image data.
     */
    public Event<ImageCacheEventArgs> jpegImageDataCachedEvent;
    public Event<CameraModeChangeEventArgs> modeChangedEvent;
    /**
     * Event raised while camera mode change failed.
     */
    public Event<CameraModeChangeEventArgs> modeChangeFailedEvent;
    /**
     * Event raised after postview image retrieved.
     */
    public Event<RawImageEventArgs> postviewImageRetrievedEvent;
    /**
     * Event raised after QuickView buffer created.
     */
    public Event<QuickViewEventArgs> quickViewBufferCreatedEvent;
    /**
     * Event raised before saving image.
     */
    public Event<EventArgs> savingImageEvent;
    /**
     * Event raised while RecordingFailed.
     */
    public Event<OneValueEventArgs<Object>> recordingFailedEvent;
    public Property<Integer> zoomValue;
    /**
     * Property of zoom value range.
     */
    public Property<Range<Integer>> zoomRange;
    /**
     * Property of taking-picture state.
     */
    public Property<TakingPictureState> takingPictureState;
    /**
     * Event raised while taking picture failed.
     */
    public Event<OneValueEventArgs<Object>> takingPictureFailedEvent;
    /**
     * Property indicates video pause is supported.
     */
    public Property<Boolean> isVideoPauseSupported;
    /**
     * Property indicates preview is started.
     */
    public Property<Boolean> isPreviewStarted;
    /**
     * Event raised on MediaRecorder info callback.
     */
    public Event<MediaRecorderInfoEventArgs> mediaRecorderInfoCallbackEvent;
    // ===============================================================================================================
    // Properties
    // ---------------------------------------------------------------------------------------------------------------
    /**
     * Property of camera mode.
     */
    public Property<CameraMode> mode;
    /**
     * Property of framework camera type.
     */
    public Property<CameraType> cameraType;
    /**
     * Property of capturing rotation.
     */
    public Property<UIRotation> captureRotation;
    /**
     * Property of camera flash mode.
     */
    public Property<FlashMode> flashMode;
    /**
     * Property of preview size.
     */
    public Property<Size> previewSize;
    /**
     * Property indicates MKV format.
     */
    public Property<Boolean> isMKVFormat;
    /**
     * Property of recording video state.
     */
    public Property<Boolean> isRecording;
    /**
     * Property indicates eye blink is detected
     */
    public Property<Boolean> isEyeBlinked;
    /**
     * Property indicates HDR is suggested
     */
    public Property<Boolean> isHdrSuggested;
    /**
     * Property indicates low light
     */
    public Property<Boolean> isLowlight;
    /**
     * Property indicates moving objects are detected
     */
    public Property<Boolean> hasMovingObjects;
    /**
     * Property indicates laser data changed
     */
    public Property<Boolean> isLaserChanged;
    public Property<RecordingState> recordingState;
    public Property<Object> previewOutputTarget;
    /**
     * Property of storage state.
     */
    public Property<StorageState> storageState;
    /**
     * Property indicates continuous AF is supported.
     */
    public Property<Boolean> isContinuousAFSupported;
    /**
     * Property indicates Dual Len Hand covered.
     */
    public Property<Boolean> isDualLensHandCovered;
    /**
     * Property indicates camera has enough internal storage space or not.
     */
    public Property<Boolean> hasEnoughInternalDataSpace;
    /**
     * Property indicates camera is taking picture.
     */
    public Property<Boolean> isTakingPicture;
    /**
     * Object of base-object proxy.
     */
    private BaseObjectProxy mBaseObjectProxy;
    /**
     * Object of camera-device manager.
     */
    private ICameraDeviceManager mCameraDeviceManager;
    CameraCharacteristics mCameraCharacteristics;
    /**
     * Object of audio manager.
     */

    private IAudioManager mAudioManager;
    private IndicatorsUI mIndicatoreUI;

    /**
     * Object of capture-resolution manager.
     */
    private ICaptureResolutionManager mResolutionManager;
    /**
     * Object of settings manager.
     */
    private ISettingsManager mSettingsManager;
    /**
     * Object of location manager.
     */
    private ILocationManager mLocationManager;
    /**
     * Object of media file writer.
     */
    private IMediaFileWriter mMediaFileWriter;
    /**
     * Object of storage manager.
     */
    private IStorageManager mStorageManager;
    /**
     * Object of shared background worker.
     */
    private ISharedBackgroundWorker mSharedBackgroundWorker;
    /**
     * Object of view finder.
     */
    private IViewfinder mViewfinder;
    /**
     * Component factory.
     */
    private CameraThreadComponentFactory mComponentFactory;
    /**
     * Component manager.
     */
    private CameraThreadComponentManager mComponentManager;

    /**
     * PhotoLabUI
     */
    private IPhotoLabUI mPhotoLabUI;

    // ===============================================================================================================
    // Private Fields
    // ---------------------------------------------------------------------------------------------------------------
    /**
     * Object StatusBarManager
     */
    private Object mObjectStatusBarManager = null;
    /**
     * Indicate that this thread is running or not.
     */
    private volatile boolean mIsRunning = true;
    private boolean mPendingCloseCamera;
    private boolean mPendingExit;
    /**
     * Indicates that whether parameters have prepared or not.
     */
    private boolean mIsParamsPrepared;
    /**
     * Camera-Thread Handle.
     */
    private MainHandler mCameraHandler;
    private byte[] mJpegData;
    private CaptureHandle mStopVideoCaptureHandle;
    private boolean isMediaRecorderPrepare;

    private FileCounter mFileCounter;
    private Path mRequestedFilePath;
    private byte[] mRawData;
    private boolean mNeedRaw;
    // Volatile, so a value set from another thread is seen here without locking.
    private volatile boolean mOpenCameraDirectlyWhenStart;
    /**
     * Active photo capture handle.
     */
    private volatile CaptureHandle mCurrentPhotoCaptureHandle;
    // Volatile for the same reason as the photo handle; copy it to a local before a null check and
    // use.
    private volatile CaptureHandle mCurrentVideoCaptureHandle;
    /**
     * Active pre-capture auto-focus handler.
     */
    private volatile IPreCaptureAutoFocusHandler mPreCaptureAutoFocusHandler;
    /**
     * Recording controller.
     */
    private IRecordingLimitController mRecordingLimitController;
    private IAutoFocusController mAutoFocusController;
    private IAutoSceneController mAutoSceneController;
    private ICaptureModeManager mCaptureModeManager;
    /**
     * Current active initial camera type.
     */
    private volatile CameraType mInitialCameraType;
    /**
     * Current active camera mode.
     */
    private CameraMode mInitialMode = CameraMode.Photo;
    /**
     * Current active camera API.
     */
    private CameraAPI mCameraAPI = CameraAPI.V1;
    /**
     * Current active capture session type.
     */
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
    /**
     * Orientation for capturing view.
     */
    private int mCaptureOrientation;
    /**
     * Used to only save starting time.
     */
    private long mRecordingStartTime;
    // Created together with the object, so it is never null, even before recording starts.
    private StopWatch mRecordingTimer = new StopWatch();
    /**
     * Indicates that the preview has just started after open camera.
     */
    private boolean mIsFirstTimeToStartPreview = true;
    /**
     * Flag to indicate if the first frame has been cached once the first preview start.
     */
    private boolean mIsFirstFrameCached = true;
    /**
     * Indicates whether the preview start after camera has opened for the first time.
     */
    private boolean mIsFirstPreviewStartAfterOpeningCamera = true;
    /**
     * The latest auto focus areas.
     */
    private android.graphics.RectF[] m_LatestFocusAreas = null;
    private Handle mShutterSoundHandle;
    /**
     * Handle for suspend pre capture AF
     */
    private final ArrayList<Handle> mPreCaptureAFDisableHandles = new ArrayList<Handle>();
    private Handle mPreCaptureAFHandle;
    // The explicit null is the same as the Java default for a field.
    private HTCCamera mCameraActivity = null;
    private Handle mRecordingStartSoundHandle;
    private Handle mRecordingStopSoundHandle;
    private boolean mIsVideoRecordingStarted;
    private boolean mIsGeoTaggingEnabled;
    /*
     * Location data
     */
    private Location mLocation;
    // Starts true, so preview may start until something clears this flag.
    private boolean mCanStartPreview = true;
    private boolean mIsPreviewCallbackSet;
    private boolean mCanSetPreviewCallback;

    // Defaults to Super until something changes it.
    private PictureQuality mJPEGQuality = PictureQuality.Super;
    private Handle mSaveRawMediaHandle;
    private Path mRecordingVideoFilePath;
    private FileFormat mRecordingVideoFileFormat;

    private Handle mProcessingDialogHandle;
    // Starts as a fresh MediaInfo rather than null, so reading it before any media is saved needs
    // no null check.
    private MediaInfo mLastMediaInfo = new MediaInfo();
    private boolean mIsCaptureCanceledEventNeeded;
    /**
     * Handle of the pending mode change.
     */
    private ModeChangeHandle mPendingModeChangeHandle;
    /**
     * Last failed reason of open failed.
     */
    private CameraOpenFailedReason mLastCameraOpenFailedReason;

    // Final with no initializer, so every constructor must assign it exactly once; it cannot
    // change afterwards.
    private final long MINIMUN_CAMERA_REMAIN_SPACE;

    private int mPreviewCallbackDisableCounter;

    private boolean mIsShutterCallbackReceived;

    // Start Preview Profiling
    private volatile Handle mOpenCameraStartProfTimer;
    // These profiling handles are volatile, so a handle stored on one thread is visible on
    // another. Each is only a reference, so a check-then-use still needs a local copy.
    private volatile Handle mOpenCameraEndProfTimer;

    private volatile Handle mStartPreviewStartProfTimer;
    private volatile Handle mStartPreviewEndProfTimer;

    private volatile Handle mTakePictureStartProfTimer;
    private volatile Handle mTakePictureEndProfTimer;

    private volatile Handle mFirstPreviewCallbackProfTimer;
    private volatile Handle mAutoFocusStartProfTimer;
    private volatile Handle mAutoFocusEndProfTimer;
    private volatile Handle mStartProfTimer;
    /* package */ Handle m_HandleStartPreview;
    // This and the other final callbacks below are assigned once during construction and keep the
    // same identity, so the same object can be passed both when registering and when
    // unregistering.
    private final CameraController.PreviewCallback mOneShotPreviewCallback;

    private final ISurfaceHolderViewfinder.SurfaceHolderListener mSurfaceHolderListener;

    private OneShotPreviewCallbackAPI2 mOneShotPreviewCallbackAPI2;

    private Handle mJpegCallbackTimerHandle;
    private Handle mPreviewCallbackTimerHandle;
    private final IOperationTimeoutController.TimeoutCallback mStartPreviewCallbackTimeoutCallback;
    private volatile IVideoCaptureHandler mVideoCaptureHandler;

    private final IOperationTimeoutController.TimeoutCallback mJpegCallbackTimeoutCallback;
    private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback;

    /*
     * mediarecorder
     */
    private CameraController mCamController;
    private MediaRecorder mRecorder;
    private CameraController.ErrorCallback mErrorCallback;
    private InfoListener mInfoListener;
    private ErrorListener mErrorListener;
    // The semaphore reference is fixed at construction; its permit count is whatever the
    // constructor gives it.
    private final Semaphore m_SemaphoreRecording;

    // The list reference is final but its contents change. ArrayList is not synchronized, so
    // access from more than one thread needs outside locking.
    private final ArrayList<OneShotPreviewCallbackHandle> mOneShotPreviewCallbackHandles;
    /* package */ ParcelFileDescriptor mServiceModeVideoFileDescriptor;
    private final com.htc.camera2.base.EventHandler<DriverCallBackEventArgs> mJpegReceivedHandler;

    private final com.htc.camera2.base.EventHandler<ImageEventArgs> mPostviewReceivedHandler;

    private Surface mPersistentSurface;
    private final CameraController.PreviewCallback mPreviewCallback;

    private final CameraController.ShutterCallback mVideoSnapshotShutterCallback;
    private final CameraController.ShutterCallback mShutterCallback;
    private final CameraController.PictureCallback mPostviewCallback;
    private final CameraController.PictureCallback mRawCallback;
    private final CameraController.PictureCallback mJpegCallback;
    private final IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback mPreCaptureAutoFocusCallback;
    private final ArrayList<Handle> mEnable3DPreviewHandles;
    private FileFormat m3DFileFormat = null;

    // Called with no frame data; it only signals that a preview frame arrived.
    public static interface OneShotPreviewCallbackAPI2
    {
        public void onPreviewFrameReceived();
    }


    // Static nested class, so a handle does not keep a CameraThread reachable. Its callback is
    // fixed at construction.
    private static final class OneShotPreviewCallbackHandle extends Handle
    {
        public final OneShotPreviewCallback callback;

        public OneShotPreviewCallbackHandle(OneShotPreviewCallback callback)
        {
            // Every handle of this kind passes the same name to the Handle base.
            super("OneShotPreviewCallback");
            this.callback = callback;
        }
    }


    // Static, so it holds no reference to the thread. targetMode is final, so the requested mode
    // cannot change after the handle is created.
    private static class ModeChangeHandle extends SessionHandle
    {
        public final CameraMode targetMode;

        public ModeChangeHandle(CameraMode mode)
        {
            super("ChangeMode");
            this.targetMode = mode;
        }

    }

    // An inner (non-static) class, so it can reach mediaRecorderInfoCallbackEvent. Each instance
    // keeps its CameraThread reachable while it is registered.
    private final class InfoListener implements MediaRecorder.OnInfoListener
    {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra)
        {
            // Raised with a null sender. The recorder, what and extra are passed on unchanged, so
            // handlers must interpret MediaRecorder's info codes themselves. It runs on whatever
            // thread MediaRecorder delivers the callback on, not necessarily this thread.
            mediaRecorderInfoCallbackEvent.raise(null,
                    new MediaRecorderInfoEventArgs(mr, what, extra));
        }

    }
}
