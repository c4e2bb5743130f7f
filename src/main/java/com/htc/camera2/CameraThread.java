package com.htc.camera2;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.CameraProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.UserCaptureMode;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.CaptureBar;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.IndicatorsUI;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.IVideoSceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.event.EventMode;
import com.htc.camera2.event.SingleHandlerEventArgs;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.PixelFormat;
import com.htc.camera2.imaging.QuickViewEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailEventArgs;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.imaging.YuvImageBuffer;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaFileWriter;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.io.SaveMediaTaskInfo;
import com.htc.camera2.io.SaveVideoTask;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IPhotoLabUI;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rawphoto.SaveRawJpegImageTask;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.viewfinder.PreviewRenderingPolicy;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * FieldCanBeLocal is suppressed for the whole class, so the IDE will not flag fields that are only
 * read and written inside a single method.
 * <p>
 * Camera thread to access hardware camera device. Represents the camera thread and provide APIs to
 * execute camera operation asynchronously.
 * <p>
 * Owns the camera controller and stages camera parameters on its own thread. Public start calls
 * from other threads are posted to it as messages.
 * <p>
 * The camera device is owned by this thread. Public operations called from other threads are
 * re-posted through mCameraHandler and run only on this thread.
 * <p>
 * Thread that runs camera work. Public methods either run directly when called on this thread or
 * post their work to it through invokeAsync or mCameraHandler, so callers on other threads return
 * before the work is done.
 */
@SuppressWarnings({ "FieldCanBeLocal", "deprecation" })
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    // Read once at class load and reused, so every check in this class sees the same SDK level for
    // the life of the process.
    // The SDK level is read once and used to gate the Android N output-format branch.
    private static final int BUILD_SDK_INT = Build.VERSION.SDK_INT;

    // Defaults to false, so the property reports not capturing until something sets it.
    // true if engine is capturing raw photo.
    public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURING_RAW_PHOTO = new PropertyKey<Boolean>(
            "IsCapturingRawPhoto",
            Boolean.class, CameraThread.class, false);

    // An unset storage reads as IStorage.INVALID rather than null.
    // Defaults to IStorage.INVALID, which checkStorageStateInternal replaces with a listed
    // storage.
    // Property to store current storage information. (Read-only, {@link com.htc.camera2.io.IStorage})
    public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class,
            CameraThread.class, IStorage.INVALID);
    /**
     * Event raised before focusing when capturing.
     * [Event] Called before capturing to inform focus areas.
     */
    public static final EventKey<FocusAreasEventArgs> EVENT_FOCUS_BEFORE_CAPTURING = new EventKey<FocusAreasEventArgs>(
            "FocusBeforeCapturing",
            FocusAreasEventArgs.class, CameraThread.class);
    /**
     * Event raised after media saved failed.
     * Raised whenever it fails to save media data.
     */
    public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED = new EventKey<MediaSaveEventArgs>(
            "MediaSaveFailed",
            MediaSaveEventArgs.class, CameraThread.class);
    /**
     * Event raised after media saved.
     * Event which will be raised after one of media is saved. (Read-only, data type: {@link MediaSaveEventArgs})<br>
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
    // DCF configuration for video file in 'DCIM' directory
    public static final DCFInfo VIDEO_DCF_INFO = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100,
            Integer.MAX_VALUE);
    // The 5-plus click is chosen only when both FeatureConfig checks return true; if either is
    // false, R.raw.camera_click is used. The value is computed once at class initialization, so
    // later changes in what FeatureConfig reports do not affect it.
    // Default shutter sound resource
    public static final int DEFAULT_SHUTTER_SOUND = FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig
            .forceSutterSound() ? R.raw.camera_click_5_plus : R.raw.camera_click;


    /**
     * Date time format for Exif
     */
    private static DateFormat mExifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    // Used to mark the owner when setting properties.
    // Key object for property in CameraThread.
    // Passed as the owner key whenever this class sets previewSize.
    // The owner key passed with every setValue call on the properties this thread updates.
    // Passed as the owner key to every property created in run(); being private, no code outside
    // this class can hand the same key over.
    private final Object mPropertyOwnerKey = new Object();
    /**
     * Synchronization object.
     */
	public Object mSyncObject = new Object();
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
    public Event<EventArgs> HtcCallbackCaptureResultEvent;
    /**
     * Generate after Htc callback event is received.
     * Event which will be raised after received HTC callback. (Read-only, data type : {@link HtcCallbackEventArgs})
     */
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
     * Event raised when start invoking openCamera() API.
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
     * Event is raised to notify that capture is completed.
     */
    public Event<CaptureEventArgs> captureStoppedEvent;
    /**
     * Event raised after capturing failed.
     */
    public Event<CaptureEventArgs> captureFailedEvent;
    /**
     * Event raised when capturing canceled.
     * Event is raised to notify that capture request has been canceled.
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
     * Every event and property field stays null until run() assigns it on this thread; code that
     * reads one before that sees null.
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
    /**
     * Event which will be raised to let a handler delete latest media instead of the default way.
     */
    public Event<SingleHandlerEventArgs> requestDeleteLatestMediaEvent;
    public Event<EventArgs> requestOpenCameraEvent;
    public Event<EventArgs> requestCloseCameraEvent;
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
    /**
     * Event which will be raised after camera mode changed.
     */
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
    /**
     * Zoom level for current camera.
     */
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
     * Event raised when Video Recorder declare a Info
     */
    public Event<MediaRecorderInfoEventArgs> mediaRecorderInfoCallbackEvent;
    // ===============================================================================================================
    // Properties
    // ---------------------------------------------------------------------------------------------------------------
    /**
     * Property of camera mode.
     * The current camera mode. (See CameraMode).
     */
    public Property<CameraMode> mode;
    /**
     * Property of framework camera type.
     */
    public Property<CameraType> cameraType;
    /**
     * Property of capturing rotation.
     * Property : MTK driver capture rotation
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
    /**
     * Property definition for RecordingState.
     * Get or check recording status.
     */
    public Property<RecordingState> recordingState;
    /**
     * Preview output target object (SurfaceHolder or preview texture)
     */
    public Property<Object> previewOutputTarget;
    /**
     * Property of storage state.
     */
    public Property<StorageState> storageState;
    /**
     * Property indicates continuous AF is supported.
     * [Property||ReadOnly] Whether continuous auto-focus is supported or not.
     */
    public Property<Boolean> isContinuousAFSupported;
    /**
     * Property indicates Dual Len Hand covered.
     * Check whether application is dual lens device handcovered mode.
     */
    public Property<Boolean> isDualLensHandCovered;
    /**
     * Property indicates camera has enough internal storage space or not.
     */
    public Property<Boolean> hasEnoughInternalDataSpace;
    /**
     * Property indicates camera is taking picture.
     * Check whether picture is being taken.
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
    /**
     * HDR trigger indicator UI
     */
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
     * Starts true and is cleared only when run() exits; volatile so other threads see the change.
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
    /**
     * Gates media recorder creation at the end of API2 preview setup.
     * True if it is preparing MediaRecorder now
     */
    private boolean isMediaRecorderPrepare;

    private FileCounter mFileCounter;
    /**
     * Requested path of input URI
     * The path of media's directory which was requested by other application.
     */
    private Path mRequestedFilePath;
    private byte[] mRawData;
    /**
     * Whether raw picture data is needed or not
     */
    private boolean mNeedRaw;
    // Volatile, so a value set from another thread is seen here without locking.
    private volatile boolean mOpenCameraDirectlyWhenStart;
    /**
     * Active photo capture handle.
     * Volatile because raiseShutterEvent compares against it and may run on a thread other than
     * the one that assigns it.
     * Volatile because these are read and written from call-back threads as well as the camera
     * thread.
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
    /**
     * Capture mode manager
     */
    private ICaptureModeManager mCaptureModeManager;
    /**
     * Current active initial camera type.
     * Volatile because start() writes it on the caller's thread and run() reads it on this one.
     */
    private volatile CameraType mInitialCameraType;
    /**
     * Current active camera mode.
     */
    private CameraMode mInitialMode = CameraMode.Photo;
    /**
     * Current active camera API.
     * Defaults to API1 until changed, so preview setup takes the API1 path by default.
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
    // Video recording duration timer
    private StopWatch mRecordingTimer = new StopWatch();
    /**
     * Indicates that the preview has just started after open camera.
     */
    private boolean mIsFirstTimeToStartPreview = true;
    /**
     * Flag to indicate if the first frame has been cached once the first preview start.
     * Starts as true, so a first call with true changes nothing and does not push camera
     * parameters.
     * While true, pre-capture focus is skipped.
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
    /**
     * Shutter sound handle
     */
    private Handle mShutterSoundHandle;
    /**
     * Handle for suspend pre capture AF
     * While any handle is held, pre-capture focus is skipped.
     * Not synchronized. Every access goes through threadAccessCheck on the camera thread.
     */
    private final ArrayList<Handle> mPreCaptureAFDisableHandles = new ArrayList<Handle>();
    /**
     * Handle of the default pre-capture focus; the focus callbacks compare against it to resume
     * the capture.
     */
    private Handle mPreCaptureAFHandle;
    // The explicit null is the same as the Java default for a field.
    private HTCCamera mCameraActivity = null;
    private Handle mRecordingStartSoundHandle;
    /**
     * Sound handle of video recording end
     */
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
    /**
     * Handle of saving current raw media
     * Matched by identity against MediaSaveEventArgs.savingHandle when a save fails. Only a match
     * ends the raw capture.
     */
    private Handle mSaveRawMediaHandle;
    /**
     * Recording video file path only for MediaRecorder
     */
    private Path mRecordingVideoFilePath;
    /**
     * Recording video file format
     */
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

    // Final, so it cannot change afterwards.
    // 1024 * 1024 = 1,048,576 bytes.
	private final long MINIMUN_CAMERA_REMAIN_SPACE = 1024 * 1024L; // 1MB

    /**
     * The preview callback is installed only while this is zero or less.
     */
    private int mPreviewCallbackDisableCounter;

    /**
     * whether the shutter call-back has been received
     */
    private boolean mIsShutterCallbackReceived;

    // Start Preview Profiling
    // Open camera start timer
    private volatile Handle mOpenCameraStartProfTimer;
    // These profiling handles are volatile, so a handle stored on one thread is visible on
    // another. Each is only a reference, so a check-then-use still needs a local copy.
    // Open camera end timer
    private volatile Handle mOpenCameraEndProfTimer;

    private volatile Handle mStartPreviewStartProfTimer;
    private volatile Handle mStartPreviewEndProfTimer;

    /**
     * Take picture start timer
     */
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
	private final CameraController.PreviewCallback mOneShotPreviewCallback = new CameraController.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, CameraController camera) {
			if (data != null) {
				onOneShotPreviewFrameReceived(data);
			}
		}
	};

	private final ISurfaceHolderViewfinder.SurfaceHolderListener mSurfaceHolderListener = new ISurfaceHolderViewfinder.SurfaceHolderListener() {
		@Override
		public void surfaceCreated() {
			LOG.V("CameraThread", "SurfaceHolderListener - surfaceCreated()");

			if(mCamController != null) {

				// start preview
				if(mViewfinder != null
						&& mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {

					mCamController.createCameraPreviewSession();

				} else {
					LOG.W("CameraThread", "SurfaceHolderListener - surfaceCreated(), preview resource not ready.");
				}
			}
		}

		@Override
		public void surfaceChanged(final int format,
				final int width, final int height) {

			LOG.V("CameraThread", String.format("SurfaceHolderListener - surfaceChanged(), format: %d, width: %d, height: %d", format, width, height));


			if (mCameraHandler != null) {
				// Placed at the front of the camera queue so the resize and session rebuild run
				// before already queued camera work.
				mCameraHandler.sendMessageAtFrontOfQueue(Message.obtain(mCameraHandler, 10100, new Runnable() {

					@Override
					public void run() {

						if(mViewfinder != null
								&& mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
							if(mCamController != null) {
								mCamController.onSurfaceViewSizeChanged(width, height);
								mCamController.createCameraPreviewSession();
							}
						} else {
							LOG.W("CameraThread", "SurfaceHolderListener - surfaceChanged(), preview resource not ready.");
						}
					}
				}));
			}

		}

		@Override
		public void surfaceDestroyed() {
			LOG.V("CameraThread", "SurfaceHolderListener - surfaceDestroyed()");
		}
	};

    private OneShotPreviewCallbackAPI2 mOneShotPreviewCallbackAPI2;

    /**
     * JPEG callback timeout timer handle
     */
    private Handle mJpegCallbackTimerHandle;
    private Handle mPreviewCallbackTimerHandle;
	private final IOperationTimeoutController.TimeoutCallback mStartPreviewCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object timeoutArgument) {
			LOG.E("CameraThread", "StartPreview Callback Timeout");
			// On timeout the first-preview event is still raised as Successful, so waiters are not
			// blocked by a missing frame.
			firstPreviewFrameReceivedEvent.raise(this,
					new CameraPreviewEventArgs((Handle) timeoutArgument,
							CameraPreviewStartResult.Successful));
			if (mPreviewCallbackTimerHandle != null)
				mPreviewCallbackTimerHandle = null;
		}

	};
    /**
     * Component which may take over the video recording process
     */
    private volatile IVideoCaptureHandler mVideoCaptureHandler;

    /**
     * Callback of JPEG picture taking timeout.
     */
	private final IOperationTimeoutController.TimeoutCallback mJpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object arg1) {
			handleCommonCallbackTimeout("JPEG");
		}
	};
    /**
     * Timeout call-back for blocked MediaRecorder operations.
     */
	private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object arg1) {
			((HTCCamera) arg1)
					.notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInMediaRecorder);
		}
	};

    /*
     * mediarecorder
     * Camera device controller
     */
    private CameraController mCamController;
    private MediaRecorder mRecorder;
	private CameraController.ErrorCallback mErrorCallback = new ErrorCallback();
	private InfoListener mInfoListener = new InfoListener();
	private ErrorListener mErrorListener = new ErrorListener();
    // The semaphore reference is fixed at construction; its permit count is whatever the
    // constructor gives it.
    // One permit, so at most one holder at a time.
    // stopVideoRecording waits on this when a caller asks to block until recording stops.
	private final Semaphore m_SemaphoreRecording =  new Semaphore(1);

    // The list reference is final but its contents change. ArrayList is not synchronized, so
    // access from more than one thread needs outside locking.
	private final ArrayList<OneShotPreviewCallbackHandle> mOneShotPreviewCallbackHandles = new ArrayList<OneShotPreviewCallbackHandle>();
    /* package */ ParcelFileDescriptor mServiceModeVideoFileDescriptor;
	private final com.htc.camera2.base.EventHandler<DriverCallBackEventArgs> mJpegReceivedHandler = new com.htc.camera2.base.EventHandler<DriverCallBackEventArgs>() {

		@Override
		public void onEventReceived(Object sender,
				EventKey<DriverCallBackEventArgs> eventKey, DriverCallBackEventArgs e) {
			if (e.mType.equals(DriverCallBackEventArgs.DriverCallBackType.onPictureTaken) && mTakePictureStartProfTimer != null) {

				mTakePictureEndProfTimer = Profiler.startTimer("CameraThread.takePicture_End");
				Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
				mTakePictureStartProfTimer = null;
			}

		}
	};

	private final com.htc.camera2.base.EventHandler<ImageEventArgs> mPostviewReceivedHandler = new com.htc.camera2.base.EventHandler<ImageEventArgs>() {

		@Override
		public void onEventReceived(Object sender, EventKey<ImageEventArgs> eventKey, ImageEventArgs e) {
			raiseEvent(EVENT_POSTVIEW_RECEIVED, e);
		}
	};

    private Surface mPersistentSurface;
    /**
     * Callback for retrieving preview frame.
     */
	private final CameraController.PreviewCallback mPreviewCallback = new CameraController.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, CameraController camera) {
			if (data != null) {
				// The buffer goes back to the driver only on the V1 API, and only when the frame
				// handler returns true.
				if (onPreviewFrameRetrieved(data) && mCameraAPI.equals(CameraAPI.V1))
					camera.addCallbackBuffer(data);
			}
		}
	};

    /**
     * Video snapshots only raise the shutter event: no shutter sound, WDR dialog or raw flag.
     */
    private final CameraController.ShutterCallback mVideoSnapshotShutterCallback = new CameraController.ShutterCallback() {

        @Override
        public void onShutter(boolean bCaptureReject) {
            mIsShutterCallbackReceived = true;
            // raise shutter event
            raiseShutterEvent(mCurrentPhotoCaptureHandle);

        }
    };
    /**
     * Shutter callback for taking photo.
     */
	@SuppressWarnings("deprecation")
	private final CameraController.ShutterCallback mShutterCallback = new CameraController.ShutterCallback() {

		@Override
		public void onShutter(boolean bCaptureReject) {
			// raise shutter event
            mIsShutterCallbackReceived = true;
            handleCommonShutterCallback();
        }
	};
    /**
     * Callback for post-view picture data.
     */
	private final CameraController.PictureCallback mPostviewCallback = new CameraController.PictureCallback() {
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, final CameraController cameraController) {

			 // Re-posted as-is through invokeAsync, so the code below always runs on the camera
			 // thread.
			 if (Thread.currentThread() != CameraThread.this) {
				invokeAsync(new Runnable() {
					@Override
					public void run() {
                        onPictureTaken(pictureInfo, cameraController);
					}
				});
				return;
			}

			final byte[] data = pictureInfo.data;

			// raise postview received event
			int width, height, format;
			// The V2 path takes dimensions from the previewSize property and assumes NV21. V1 asks
			// the controller for both.
			if(mCameraAPI.equals(CameraAPI.V2)) {
			    width = previewSize.getValue().width;
			    height = previewSize.getValue().height;
			    format = ImageFormat.NV21;
            } else {
                Camera.Size previewSize = cameraController.getPreviewSizeParameter();
                width = previewSize.width;
                height = previewSize.height;
                format = cameraController.getPreviewFormat();
            }

			ImageEventArgs e = ImageEventArgs.obtain(format, data, width, height);
			raiseEvent(EVENT_POSTVIEW_RECEIVED, e);
			// The args object is recycled right after raising, so handlers must not keep it past
			// their call.
			e.recycle();
		}
	};
    /**
     * Callback for raw picture data.
     */
    private final CameraController.PictureCallback mRawCallback = new CameraController.PictureCallback() {

        @Override
        public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraCtrl) {
            LOG.V("CameraThread", "mRawCallback:", pictureInfo.data);
            // Only logs a mismatch. The buffer handed to the driver is expected to be mRawData
            // itself.
            if (mRawData != pictureInfo.data) {
                LOG.E("CameraThread", "onPictureTaken() - Unknown RAW data buffer");
            }
        }
    };
	private final CameraController.PictureCallback mJpegCallback = new CameraController.PictureCallback() {
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController) {
            final byte[] data = pictureInfo.data;

		    // The picture info and controller are packed together so both survive the hop to the
		    // camera thread as message 10023.
		    if (Thread.currentThread() != CameraThread.this) {
		        LOG.V("CameraThread", "mJpegCallback.onPictureTaken() called from another thread");
		        MessageHandler.sendUniqueObtainMessage(mCameraHandler, 10023, 0, 0, new JpegPictureTakeParams(pictureInfo, cameraController));
                return;
            }

			// A JPEG with no current capture handle is dropped. No save, no failure event and no
			// end of capture happen.
			if (mCurrentPhotoCaptureHandle == null) {
				LOG.W("CameraThread", "onPictureTaken() - CaptureHandle is null, skip handle JPEG call-back.");
				return;
			}

			// The JPEG timer is stopped before the shutter check, so a missing shutter produces
			// one timeout report, not two.
			if (mTimeoutController != null) {
				mTimeoutController.stopTimer(mJpegCallbackTimerHandle);
				mJpegCallbackTimerHandle = null;
			}

			// A JPEG that arrives before its shutter call-back is treated as a shutter timeout and
			// is not saved.
			if (!mIsShutterCallbackReceived) {
				// handle timeout
				handleCommonCallbackTimeout("Shutter");
				return;
			}

			if (mTakePictureStartProfTimer != null) {
				mTakePictureEndProfTimer = Profiler.startTimer("CameraThread.takePicture_End");
				Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
				mTakePictureStartProfTimer = null;
			}

			// handle normal JPEG callback
			handleCommonJpegCallback(pictureInfo, cameraController, false);
		}

	};
	private final IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback mPreCaptureAutoFocusCallback = new IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback() {
		@Override
		public void onAutoFocusFinished(IPreCaptureAutoFocusHandler sender, boolean success) {
			// start capturing when status is Starting
			if (isContinuousAFSupported.getValue() && sender == mPreCaptureAutoFocusHandler
					&& takingPictureState.isValueEquals(TakingPictureState.Starting)
					&& mCurrentPhotoCaptureHandle != null) {
				LOG.V("CameraThread", "onAutoFocusFinished() - Take picture");
				takePictureInternal(mCurrentPhotoCaptureHandle, false, true);
			}
		}
	};
    /**
     * Only touched on the camera thread. The public 3D methods re-post themselves there, so the
     * list needs no lock.
     */
	private final ArrayList<Handle> mEnable3DPreviewHandles = new ArrayList<Handle>();
    private FileFormat m3DFileFormat = null;

    // Called with no frame data; it only signals that a preview frame arrived.
    // One-shot preview callback used with camera API 2.
    public static interface OneShotPreviewCallbackAPI2
    {
        public void onPreviewFrameReceived();
    }


    // Static nested class, so a handle does not keep a CameraThread reachable. Its callback is
    // fixed at construction.
    // Pairs a one-shot callback with the handle it gets back on the frame it receives.
    // Ties a single preview callback to the handle given back to the caller.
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
    // Carries the target mode. It may be kept as the pending change while a picture is being
    // taken.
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


	/**
	 * A non-static inner class, so each instance keeps a reference to its CameraThread.
	 */
    private class JpegPictureTakeParams
    {
        public PictureInfo pictureInfo;
        public CameraController cameraController;
        public JpegPictureTakeParams(PictureInfo pictureInfo, CameraController cameraController)
        {
            this.pictureInfo = pictureInfo;
            this.cameraController = cameraController;
        }

    }

	public CameraThread(Activity cameraActivity, Handler uiHandler) {
		super("Camera Thread");
		// The activity must be an HTCCamera, or this cast throws ClassCastException.
		mCameraActivity = (HTCCamera)cameraActivity;
		mUIHandler = uiHandler;
	}

	/**
	 * Runs only on the camera thread (checked below). A raw+JPEG save that starts successfully
	 * leaves finishing the capture to that path; every other outcome finishes it here.
	 */
	public final void handleCommonJpegCallback(PictureInfo pictureInfo, CameraController cameraController, boolean isCancel) {
		LOG.V("CameraThread", "handleCommonJpegCallback() - start");
		threadAccessCheck();
		final byte[] data = pictureInfo.data;

		// hide processing dialog
		mCameraActivity.invokeAsync(new Runnable() {
			@Override
			public void run() {
				if (mProcessingDialogHandle != null) {
					LOG.V("CameraThread","handleCommonJpegCallback() - hide WDR processing UI.");
					IProcessingDialogManager processingDialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
					if (processingDialogManager != null)
						processingDialogManager.closeProcessingDialog(mProcessingDialogHandle);
					else
						LOG.E("CameraThread","handleCommonJpegCallback() - No IProcessingDialogManager interface");
	                mProcessingDialogHandle = null;
				}
			}
		});

        // Read once so every branch below reports against the same capture, even if the volatile
        // field changes meanwhile.
        final CaptureHandle captureHandle = mCurrentPhotoCaptureHandle;
		// Raw output needs all three pieces. If any is null, a normal JPEG is saved even when raw
		// was requested.
		boolean rawAvailable = mRawData != null
				&& mCaptureResult != null
				&& mCameraCharacteristics != null;

		// A cancelled capture saves nothing but still ends the capture below. Empty or null JPEG
		// data is reported as a driver failure.
		if (isCancel) {
			LOG.V("CameraThread","handleCommonJpegCallback() - cancel save image task");
        } else if (data == null || data.length == 0) {
            // raise event to notify user
            captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.DriverFail));
        } else if (rawAvailable) {
			// save raw and JPEG data to file
			final SaveRawJpegImageTask saveImageTask = new SaveRawJpegImageTask(this, captureHandle, mRawData,
					mCameraCharacteristics, mCaptureResult, mCaptureOrientation, data);
			mSaveRawMediaHandle = saveImage(saveImageTask);
			if (mSaveRawMediaHandle == null) {
				// save image failed
				// raise event to notify user
				captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.Unknown));
			}

		} else {
			// save normal image
			// create task
			SaveImageTask saveImageTask = new SaveImageTask(this, captureHandle, data, pictureInfo.tagId);
			saveImageTask.fileFormat = cameraType.getValue().is3DCamera() ? m3DFileFormat : null;
			// save image
			saveImage(saveImageTask);
		}

        // finish taking picture
		if (!rawAvailable || mSaveRawMediaHandle == null) {
			endTakePicture(captureHandle);
			if(mCameraActivity != null){
				mCameraActivity.completeTakingPicture(captureHandle);
			}
        }

        // release raw capture resource
		mCaptureResult = null;
		mCameraCharacteristics = null;
		LOG.V("CameraThread", "handleCommonJpegCallback() - end");
	}

    public void handleCommonShutterCallback() {
		// Callbacks may arrive on another thread. The work is re-posted to the camera thread as
		// message 10022, so the body below runs only on this thread.
		if (Thread.currentThread() != this) {
			LOG.V("CameraThread", "handleCommonShutterCallback() called from another thread");
			MessageHandler.sendUniqueObtainMessage(mCameraHandler, 10022, 0, 0, null);
			return ;
		}

		threadAccessCheck();
		// play shutter sound
		if (isShutterSoundNeeded()) {
			playShutterSound();
		}

		// raise Shutter event
		raiseShutterEvent(mCurrentPhotoCaptureHandle);

		// WDR processing
		if (mAutoSceneController != null) {
			if (mAutoSceneController.isWdrScene.getValue().booleanValue()) {
				mCameraActivity.invokeAsync(new Runnable() {
					@Override
					public void run() {
						LOG.V("CameraThread", "handleCommonShutterCallback() - isWdrScene is true, show processing UI.");
						IProcessingDialogManager processingDialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
						if (processingDialogManager != null)
							mProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.processing_image);
						else
							LOG.E("CameraThread","handleCommonShutterCallback() - No IProcessingDialogManager interface");
					}
				});
			}
		} else {
			LOG.W("CameraThread", "handleCommonShutterCallback - Cannot find IAutoSceneController.");
		}

		// mark raw photo capturing
		if (mNeedRaw)
			setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO, true);
		// Cleared on every shutter, so the raw-capturing property is set at most once per raw
		// request.
		mNeedRaw = false;
	}

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Whether the camera is opened or not.
     */
    private boolean openCameraInternal(Handle taskHandle, CameraType cameraType, int flags, CameraAPI cameraAPI, CaptureSessionType sessionType)
    {
        boolean result = true;
        LOG.V("CameraThread", "openCamera(" + cameraType + ") - start");
        LOG.V("CameraThread", "openCamera() - Flags : ", flags);
        // Check if specific camera is supported.
        if (!cameraType.isSupported)
        {
            LOG.E("CameraThread", "openCamera() - Camera '" + cameraType + "' is not supported");
            this.cameraOpenFailedEvent.raise(this,
                    new CameraDeviceEventArgs(taskHandle, cameraType, CameraOpenFailedReason.InvalidCamera));
            result = false;
        }
        else if (this.mCamController != null)
        {
            // If the same type is already open, the open event is raised again with the existing
            // controller and the result is true. A different type is refused rather than switched.
            if (this.cameraType.isValueEquals(cameraType)) {
                this.cameraOpenEvent.raise(this,
                        new CameraDeviceEventArgs(taskHandle, this.mCamController));
            }
            else
            {
                LOG.E("CameraThread", "openCamera() - Trying to open camera '" + cameraType + "', but camera '" + this.cameraType.getValue()
                        + "' is already open");
                this.cameraOpenFailedEvent.raise(this,
                        new CameraDeviceEventArgs(taskHandle, cameraType, CameraOpenFailedReason.InvalidCamera));
                result = false;
            }
        }
        else if ((flags & 1) != 0)
        {
            // change property only, don't call openCamera since openCamera will do real open to camera.
            LOG.W("CameraThread", "openCamera() - Change property directly");
            // Flag bit 1 only records the camera type. No device is opened, mCamController stays
            // null, and no open events are raised.
            this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);
        }
        else
        {
            // API and session type are stored only when a real open is attempted. They are kept
            // even if the open fails.
            this.mCameraAPI = cameraAPI;
            this.mCaptureSessionType = sessionType;

            LOG.V("CameraThread", "openCamera() - CameraAPI:", this.mCameraAPI + ", CaptureSessionType:" + sessionType);

            // raise event
            this.cameraOpeningEvent.raise(this, new CameraDeviceEventArgs(taskHandle, cameraType));

            // This section is closed right after openCamera returns, so it is balanced on both the
            // success and failure paths.
            Trace.beginSection("CameraThread.OpenCamera");

            // Tracking time elapsed
            mOpenCameraStartProfTimer = Profiler.startTimer("CameraThread.OpenCamera.Start");
            // The open latency is measured from onCreate or, if that handle is absent, from
            // onNewIntent.
            Handle activityStartHandle = mCameraActivity.getOnCreateProfileHandle();
            if (activityStartHandle == null)
                activityStartHandle = mCameraActivity.getOnNewIntentProfileHandle();
            Profiler.checkInterval(activityStartHandle, mOpenCameraStartProfTimer);


            // Open camera
            Reference<CameraController> camControllerRef = new Reference<CameraController>();
            CameraOpenFailedReason failedReason = this.mCameraDeviceManager.openCamera(cameraType, camControllerRef, this.mCameraAPI, this.mCaptureSessionType);
            // Tracking time elapsed
            mOpenCameraEndProfTimer = Profiler.startTimer("CameraThread.OpenCamera.End");
            Trace.endSection();
            Profiler.checkInterval(mOpenCameraStartProfTimer, mOpenCameraEndProfTimer);

            // Raise open-failed event if open failed
            if (failedReason != null)
            {
                // On failure the controller, camera type and zoom properties are left unchanged.
                this.cameraOpenFailedEvent.raise(this, new CameraDeviceEventArgs(taskHandle, cameraType, failedReason));
                result = false;
            }
            else
            {
                // Preserve controller
                this.mCamController = camControllerRef.target;

                // Register callbacks
                this.mCamController.setErrorCallback(this.mErrorCallback);

                // Update camera type
                this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);

                // Update zoom range
                CameraController.SettingInfo zoomSettingInfo = this.mCamController.getSettingsInfo("taking-picture-zoom");
                int minZoom = zoomSettingInfo.getMin();
                int maxZoom = zoomSettingInfo.getMax();
                // Read the old range before it is overwritten, because the zoom rescale below
                // needs it.
                Range<Integer> oldRange = this.zoomRange.getValue();
                Range<Integer> newRange = new Range<Integer>(minZoom, maxZoom);
                this.zoomRange.setValue(this.mPropertyOwnerKey, newRange);
                // Update zoom level, keeping its relative position in the range
                if (oldRange != null)
                {
                    if (!oldRange.equals(newRange))
                    {
                        // Rescale the zoom to keep its relative place in the range. For example,
                        // zoom 30 in an old range of 0..60 gives 0.5, which in a new range of
                        // 0..90 becomes 45. The cast truncates toward zero.
                        double percent = ((double) (zoomValue.getValue() - oldRange.minimum)) / ((double) (oldRange.maximum - oldRange.minimum));
                        int value = (int)((double) (newRange.maximum - newRange.minimum) * percent) + newRange.minimum;
                        this.zoomValue.setValue(this.mPropertyOwnerKey, value);
                    }
                }
                else
                {
                    // With no previous range, as on the first open, zoom starts at the new
                    // minimum.
                    this.zoomValue.setValue(this.mPropertyOwnerKey, newRange.minimum);
                }
                // continuous AF
                this.isContinuousAFSupported.setValue(this.mPropertyOwnerKey, this.mCamController.isPictureCAFSupported());

                // Set default Anti-banding mode when camera opened
                this.mCamController.setAntibanding("auto");

                // Set camera recording parameter on audio manager
                if( this.mAudioManager != null )
                    this.mAudioManager.setParameters("CAMERA_FORCE_RECORD=true");

                // Raise open-succeeded event.
                this.cameraOpenEvent.raise(this, new CameraDeviceEventArgs(taskHandle, this.mCamController));
                // Set up parameters before starting preview
                setupParamsBeforeStartingPreview(taskHandle);
                // Set only after setup has finished. invalidateCameraParameters() clears it again.
                this.mIsParamsPrepared = true;
                LOG.V("CameraThread", "openCamera() - end");
            }
        }

        return result;
    }

    /**
     * Cancel opening camera.
     */
    public final void cancelOpeningCamera()
    {
        // This only drops open requests still waiting in the queue. An open that is already
        // running in openCameraInternal() is not interrupted.
        MessageHandler.removeMessages(mCameraHandler, 10000);
    }

    /**
     * Invalidate camera parameters.
     */
    public final void invalidateCameraParameters()
    {
        this.threadAccessCheck();
        if(mIsParamsPrepared) {
            LOG.V("CameraThread", "invalidateCameraParameters()");
            this.mIsParamsPrepared = false;
            // This only warns. The running preview is not stopped or refreshed.
            if (this.isPreviewStarted.getValue().booleanValue())
                LOG.W("CameraThread", "invalidateCameraParameters() - Preview is already started");
        }
    }


    /**
     * Take picture.
     *
     * @param captureHandle The handle to identify the associated capture.
     */
    private void takePicture(CaptureHandle captureHandle) throws Throwable
    {
        // start JPEG callback timer, with a longer timeout for long manual shutter speeds
        long lTakePictureTimeout = 10000;
        CaptureMode captureMode = (this.mCaptureModeManager != null) ? this.mCaptureModeManager.captureMode
                .getValue() : null;
        // Only raw photo capture can get a longer timeout. Every other mode uses 10000 ms.
        if (captureMode != null && captureMode instanceof RawPhotoCaptureMode)
        {
            IManualModeInterface manualModeCompo = this.getComponentManager().getComponent(IManualModeInterface.class);
            if (manualModeCompo != null)
            {
                Rational shutterSpeedRational = manualModeCompo
                        .getProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED);
                if (shutterSpeedRational != null && shutterSpeedRational.toDouble() >= 2)
                {
                    // Allow the exposure time plus 8 seconds. For example, a 4 second shutter
                    // gives (8 + 4) * 1000 = 12000 ms. Shutter speeds under 2 seconds keep the
                    // 10000 ms default.
                    lTakePictureTimeout = (8 + shutterSpeedRational.toInteger()) * 1000;
                }
            }
        }
        // With no timeout controller the handle is null and no JPEG timeout is tracked.
        if (mTimeoutController != null)
            this.mJpegCallbackTimerHandle = mTimeoutController.startTimer("JPEG call-back", lTakePictureTimeout,
                    this.mJpegCallbackTimeoutCallback, this, null);
        else
            this.mJpegCallbackTimerHandle = null;

        try
        {
            // Check shutter callback
            this.mIsShutterCallbackReceived = false;

            if (this.mode.isValueEquals(CameraMode.Photo))
            {
                // Start taking picture.
                this.mTakePictureStartProfTimer = Profiler.startTimer("CameraThread.takePicture_Start");
                // Raw data is requested only when mNeedRaw is set, and postview only when the
                // activity needs the action screen.
                this.mCamController.takePicture(this.mShutterCallback, //
                        this.mNeedRaw ? this.mRawCallback : null, //
                        ((this.mCameraActivity != null && this.mCameraActivity.needsActionScreen())?mPostviewCallback:null), //
                        this.mJpegCallback, null, captureHandle);
                // Check whether auto HDR was triggered and update the UI
                CameraThread.this.invokeAsync(new Runnable()
                {
                    public void run()
                    {
                        if((getCameraController() != null) && mCameraActivity != null && mCameraActivity.currentScene.getValue() instanceof AutoHdrScene) {
                            boolean needShow = getCameraController().checkHdrStatus();
                            if(needShow) {
                                CameraThread.this.mCameraActivity.invokeAsync(new Runnable() {
                                    public void run() {
                                        // The capture bar highlight is skipped when reprocessable
                                        // capture sessions are enabled. The indicator below is
                                        // shown either way.
                                        if(!FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue())) {
                                            // enable highlight
                                            ICaptureBar captureBar = mCameraActivity.getComponentManager().getComponent(ICaptureBar.class);
                                            if (captureBar != null) {
                                                CaptureBar.AutoHDRAnimationHandle autoHDRAnimationHandle = (CaptureBar.AutoHDRAnimationHandle)captureBar.getAutoHdrAnimationHandle();
                                                if (autoHDRAnimationHandle != null) {
                                                    LOG.V("CameraThread", "autoHDRAnimationHandle.setHighlight(true)");
                                                    autoHDRAnimationHandle.setHighlight(true);
                                                }
                                            }
                                        }

                                        // show indicator
                                        if(mIndicatoreUI == null)
                                            mIndicatoreUI = mCameraActivity.getComponentManager().getComponent(IndicatorsUI.class);
                                        if(mIndicatoreUI != null) {
                                            mIndicatoreUI.showHdrTriggeredIndicator(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            else
            {
                // Take picture for video snapshot.
                this.mCamController.takePicture(this.mVideoSnapshotShutterCallback, null, this.mJpegCallback);
            }
        }
        catch (Throwable throwable)
        {
            // Stop JPEG callback timer
            if (mTimeoutController != null)
            {
                // If starting the capture throws, the timer is stopped so no timeout fires for a
                // capture that never began. On success the timer keeps running.
                mTimeoutController.stopTimer(this.mJpegCallbackTimerHandle);
                this.mJpegCallbackTimerHandle = null;
            }
            throw throwable;
        }
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of other type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType)
    {
        // Use flags 0, CameraAPI.V1 and CaptureSessionType.None.
        return this.openCamera(cameraType, 0, CameraAPI.V1, CaptureSessionType.None);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, int flags)
    {
        return this.openCamera(cameraType, flags, CameraAPI.V1, CaptureSessionType.None);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, CameraAPI cameraAPI, CaptureSessionType sessionType)
    {
        // Flags default to 0, so a real open is attempted.
        return this.openCamera(cameraType, 0, cameraAPI, sessionType);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, int flags, CameraAPI cameraAPI,
                                   CaptureSessionType sessionType)
    {
        // check parameters
        if (cameraType == null)
        {
            // A null camera type is rejected before any handle is created or message is queued.
            Debugger.printArgumentNullLog("cameraType");
            throw new IllegalArgumentException();
        }

        Handle sessionHandle = new SessionHandle("Camera");
        if (Thread.currentThread() != this)
        {
            LOG.V("CameraThread", "openCamera() - Open camera from another thread, CameraAPI:", cameraAPI);
            // Calls from other threads are queued as message 10000, with flags in arg1 and the
            // other arguments packed into an Object array. This is the same message that
            // cancelOpeningCamera() removes. The handle is returned before the camera is opened.
            MessageHandler.sendObtainMessage(this.mCameraHandler, 10000, flags, 0,
                    new Object[]{sessionHandle, cameraType, cameraAPI, sessionType});
        }
        else
        {
            // On the camera thread itself the open runs synchronously, and its boolean result is
            // dropped. Callers learn the outcome only through the open events carrying this
            // handle.
            this.openCameraInternal(sessionHandle, cameraType, flags, cameraAPI, sessionType);
        }

        return sessionHandle;
    }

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

	// Start preview (Internal)
	private CameraPreviewStartResult startPreviewInternal(Handle handle, CameraType type, boolean bCalledFromRestartPreview)
	{
		// Log
		LOG.V("CameraThread", "startPreviewInternal() - Start");
		LOG.V("CameraThread", "startPreviewInternal() - Handle : ", handle);

		// check preview started
		if (isPreviewStarted.getValue())
		{
			LOG.V("CameraThread", "startPreviewInternal() - Preview is already started");
			this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
			// raise first frame event again if no preview callback timer is pending
			if (this.mPreviewCallbackTimerHandle == null)
				this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
			return CameraPreviewStartResult.Successful;
		}

		// check storage state
		if (this.storageState.getValue() == StorageState.Full)
			this.storageState.setValue(this.mPropertyOwnerKey, StorageState.OK);

		// check camera type
		if (type == null)
		{
			// A null type means reuse the current camera type.
			type = this.cameraType.getValue();
		}
		else if (type != this.cameraType.getValue())
		{
			LOG.W("CameraThread", "Start preview with different camera, close previous camera first");
			// Closing clears the controller, so the open step below reopens with the requested
			// type.
			this.closeCamera();
		}

		// reopen Camera2 controller when restarting preview
		if (mCamController != null && mCamController.getCameraAPI() == CameraAPI.V2 && bCalledFromRestartPreview) {
			this.closeCamera();
		}

		// open camera
		if (this.mCamController == null)
		{
			this.openCamera(type, this.mCameraAPI, this.mCaptureSessionType);
			// Opening counts as successful only if a controller exists and the camera type
			// property now equals the requested type.
			if (this.mCamController == null || !this.cameraType.isValueEquals(type))
			{
				LOG.W("CameraThread", "startPreviewInternal mLastCameraOpenFailedReason:" + mLastCameraOpenFailedReason);
				// Each open-failure reason maps to its own result and failed event. Any reason not
				// listed falls back to CameraOpenFailed.
				switch (this.mLastCameraOpenFailedReason)
				{
					case NoToken:
						LOG.E("CameraThread", "startPreviewInternal() - Cannot get camera token");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.NoCameraToken));
						return CameraPreviewStartResult.NoCameraToken;
					case LowPowerRestrict3D:
						LOG.E("CameraThread", "startPreviewInternal() - LowPowerRestrict3D");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.LowPowerRestrict3D));
						return CameraPreviewStartResult.LowPowerRestrict3D;
					case LowPowerDualModeCalling:
						LOG.E("CameraThread", "startPreviewInternal() - LowPowerDualModeCalling");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.LowPowerDualModeCalling));
						return CameraPreviewStartResult.LowPowerDualModeCalling;
					case CameraResourceOccupy:
						LOG.E("CameraThread", "startPreviewInternal() - CameraResourceOccupy");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraResourceOccupy));
						return CameraPreviewStartResult.CameraResourceOccupy;
					case CameraInNoMem:
						LOG.E("CameraThread", "startPreviewInternal() - CameraInNoMem");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraInNoMem));
						return CameraPreviewStartResult.CameraInNoMem;
					case CameraHWOpenFail:
						LOG.E("CameraThread", "startPreviewInternal() - CameraHWOpenFail");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraHWOpenFail));
						return CameraPreviewStartResult.CameraHWOpenFail;
					case CameraPolicyDisabled:
						LOG.E("CameraThread", "startPreviewInternal() - CameraPolicyDisabled");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraPolicyDisabled));
						return CameraPreviewStartResult.CameraPolicyDisabled;
					default:
						LOG.E("CameraThread", "startPreviewInternal() - Cannot open camera");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraOpenFailed));
						return CameraPreviewStartResult.CameraOpenFailed;
				}

			}
		}

		// get viewfinder
		if (this.mViewfinder == null)
		{
			this.mViewfinder = this.mCameraActivity.getComponentManager().getComponent(IViewfinder.class);
			if (this.mViewfinder == null)
			{
				LOG.E("CameraThread", "startPreviewInternal() - No IViewfinder interface");
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
				return CameraPreviewStartResult.InvalidState;
			}
		}

		// setup parameters before starting preview
		if (!this.mIsParamsPrepared)
		{
			this.setupParamsBeforeStartingPreview(handle);
		}
		else
		{
			LOG.V("CameraThread", "startPreviewInternal() - No need to setup parameters");
			this.mIsParamsPrepared = false;
		}

		// setup preview
		synchronized (this.mCameraActivity.getPreviewResourceLock())
		{
			if (!this.mCameraActivity.isPreviewResourceReady())
			{
				LOG.E("CameraThread", "startPreviewInternal() - Preview resource is unavailable");
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
				return CameraPreviewStartResult.InvalidState;
			}

			try
			{
				// setup orientation
				if (FeatureConfig.allowSystemRotate()) {
					// With system rotation allowed, orientation is fixed at 90 for every camera.
					if (null != mCamController) {
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is 90");
						mCamController.setDisplayOrientation(90);
					}
				} else if (this.getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				{
					// calculate display orientation
					int displayOrientation = type.orientation - (360 - UIRotation.SCREEN_ROTATION.deviceOrientation);
					if (type.isFrontCamera())
						displayOrientation += 180;
					// Negative values get 360 added once, and others are reduced modulo 360. Back
					// camera: orientation 270, deviceOrientation 0 gives 270 - 360 = -90, then
					// 270. Front camera: orientation 270, deviceOrientation 90 gives 270 - 270 =
					// 0, plus 180 = 180.
					if (displayOrientation < 0)
						displayOrientation += 360;
					else
						displayOrientation %= 360;

					// Log
					LOG.V("CameraThread", "startPreviewInternal() - Orientation is " + displayOrientation);

					// set orientation
					this.mCamController.setDisplayOrientation(displayOrientation);
				}
				else
				{
					// In non-landscape orientation, a front camera always gets 90. A back camera
					// uses its own orientation value.
					if (type.isFrontCamera())
					{
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is 90");
						this.mCamController.setDisplayOrientation(90);
					}
					else
					{
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is " + type.orientation);
						this.mCamController.setDisplayOrientation(type.orientation);
					}
				}

				// get preview texture
				ExternalOESTexture previewTexture = null;
				// The texture is only used when at least one 3D preview handle is held and the
				// viewfinder is OpenGL-based.
				if (this.mEnable3DPreviewHandles.size() > 0 && this.mViewfinder instanceof IOpenGLViewfinder)
				{
					// wait for texture become available
					long now = System.nanoTime();
					// This busy-waits, yielding, for up to 100 ms. If the texture is still null,
					// the SurfaceHolder path is used. If a texture exists but is not yet available
					// at timeout, it is still used below.
					while (true)
					{
						// try getting texture
						previewTexture = ((IOpenGLViewfinder) this.mViewfinder).getProperty(IOpenGLViewfinder.PROPERTY_PREVIEW_TEXTURE);
						if (previewTexture != null && previewTexture.isAvailable())
							break;

						// check timeout (100 ms)
						if (System.nanoTime() - now >= 100000000L)
						{
							if (previewTexture == null)
								LOG.W("CameraThread", "startPreviewInternal() - Cannot get preview texture in 100 ms, use SurfaceHolder");
							break;
						}
						else
							Thread.yield();
					}
				}

				// setup preview output target
				LOG.V("CameraThread", "startPreviewInternal() - Set preview display");
				if (previewTexture != null)
				{
					LOG.V("CameraThread", "startPreviewInternal() - Use SurfaceTexture");
					this.mCamController.setPreviewTexture(previewTexture);
					this.previewOutputTarget.setValue(this.mPropertyOwnerKey, previewTexture);
					
					// Set TextureView to camera controller
					PreviewRenderingPolicy renderingPolicy = FeatureTable.current().
							getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
					if (renderingPolicy.equals(PreviewRenderingPolicy.OPENGL)) {
						// Under the OPENGL policy, the viewfinder is cast to
						// ISurfaceHolderViewfinder. If that cast fails, it ends up in the catch
						// below as UnknownError.
						this.mCamController.setPreviewTextureView(((ISurfaceHolderViewfinder) this.mViewfinder)
								.getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_TEXTUREVIEW));
					}
				}
				else
				{
					// check viewfinder
					if (this.mViewfinder instanceof ISurfaceHolderViewfinder)
					{
						LOG.V("CameraThread", "startPreviewInternal() - Use SurfaceHolder");

						// set surface holder of display
						SurfaceHolder holder = ((ISurfaceHolderViewfinder) this.mViewfinder)
								.getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_SURFACE_HOLDER);
						this.mCamController.setPreviewDisplay(holder);
						this.previewOutputTarget.setValue(this.mPropertyOwnerKey, holder);

						// check surfaceview size
						((ISurfaceHolderViewfinder) this.mViewfinder).setSurfaceHolderListener(this.mSurfaceHolderListener);
						Size viewSize = ((ISurfaceHolderViewfinder) this.mViewfinder).getSurfaceViewSize();
						// The session is created immediately only when the surface view size
						// already equals the preview size.
						if (viewSize.equals(this.previewSize.getValue()))
						{
							// update preview size
							this.mCamController.onSurfaceViewSizeChanged(viewSize.width, viewSize.height);

							// notify controller
							this.mCamController.createCameraPreviewSession();
						}
					}
					else
					{
						LOG.E("CameraThread", "startPreviewInternal() - No preview target");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
						return CameraPreviewStartResult.InvalidState;
					}
				}
			}
			catch (Throwable ex)
			{
				// Any throwable during orientation or target setup becomes UnknownError, with the
				// failed event raised.
				LOG.E("CameraThread", "startPreviewInternal() - Cannot setup preview parameters", ex);
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.UnknownError));
				return CameraPreviewStartResult.UnknownError;
			}
		}

		// start camera
		CameraPreviewStartResult result = this.startPreviewDirectlyInternal(handle, bCalledFromRestartPreview);

		// start camera parameters setup process
		if (result == CameraPreviewStartResult.Successful)
		{
			// Listeners receive the controller before doSetCameraParameters runs, so they can
			// adjust parameters first. This runs only after a successful start.
			CameraParamsSetupEventArgs args = new CameraParamsSetupEventArgs(handle, this.mCamController);
			this.preparingParamsAfterPreviewStartEvent.raise(this, args);
			this.mCamController.doSetCameraParameters();
		}
		else
		{
			LOG.E("CameraThread", "startPreviewInternal() - Cannot start preview, no need to set parameters");
		}

		// complete
		LOG.V("CameraThread", "startPreviewInternal() - End");
		return result;
	}

	public final Handle startPreviewDirectly()
	{

		// create handle
		SessionHandle handle = new SessionHandle("StartPreview");
		LOG.V("CameraThread", "startPreviewDirectly() - Create handle : ", handle);

		// check thread
		if (Thread.currentThread() == this)
		{

			// start preview directly
			this.startPreviewDirectlyInternal(handle);
		}
		else
		{
			// post to camera thread
			LOG.V("CameraThread", "startPreviewDirectly() - Called from another thread");
			if (this.mCameraHandler != null)
			{
				Message.obtain(this.mCameraHandler, 10002, handle).sendToTarget();
			}
			else
			{
				// Without a handler, nothing is started and no event is raised, but the handle is
				// still returned.
				LOG.E("CameraThread", "startPreviewDirectly() - No camera handler");
			}
		}


		// complete
		return handle;
	}

	// Start preview directly (without camera parameters setup process) (Internal)
	private CameraPreviewStartResult startPreviewDirectlyInternal(Handle handle)
	{
		// Direct starts from this path are never treated as a restart.
		return this.startPreviewDirectlyInternal(handle, false);
	}
	
	@SuppressWarnings("unused")
	private CameraPreviewStartResult startPreviewDirectlyInternal(Handle handle, boolean bCalledFromRestartPreview)
    {
        LOG.V("CameraThread", "startPreviewDirectlyInternal() - start");
        LOG.V("CameraThread", "startPreviewDirectlyInternal() - Handle : ", handle);
        // Changed only on the paths below; an exception keeps UnknownError.
        CameraPreviewStartResult result = CameraPreviewStartResult.UnknownError;

        // Check camera
        if (this.mCamController == null)
        {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - No camera");
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle,
                    CameraPreviewStartResult.InvalidState));
            return CameraPreviewStartResult.InvalidState;
        }
        else if(!this.mCanStartPreview)
        {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - Cannot start preview, CanStartPreview = False");
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle,
                    CameraPreviewStartResult.InvalidState));
            return CameraPreviewStartResult.InvalidState;
        }
        else if (this.isPreviewStarted.getValue().booleanValue())
        {
            LOG.V("CameraThread", "startPreviewDirectlyInternal() - Already previewing");
        	this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	// When a driver-callback timer is still pending, the first-frame event is not raised
        	// here.
        	if(this.mPreviewCallbackTimerHandle == null)
            	this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	
            return CameraPreviewStartResult.Successful;
        }

        // Clear storage full state
        if (this.storageState.getValue() == StorageState.Full)
            this.storageState.setValue(this.mPropertyOwnerKey, StorageState.OK);

        // Raise preview starting event
        this.previewStartingEvent.raise(this, new CameraPreviewEventArgs(handle, null));
        // Stop here and return successful if already previewing 
        // after preview starting event handling
        if (this.isPreviewStarted.getValue().booleanValue())
        {
            LOG.V("CameraThread", "startPreviewDirectlyInternal() - Already previewing in previewStarting event");
        	this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	if(this.mPreviewCallbackTimerHandle == null)
        		this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));

            return CameraPreviewStartResult.Successful;
        }

        // Start preview
        boolean skipPreviewStartedEventCallbackByResourceLock = false;
        try {
            // The activity's preview-resource lock is held for the whole surface wait and start,
            // up to about 5 s. startPreviewSilently uses the same lock.
            synchronized(this.mCameraActivity.getPreviewResourceLock()) {

                // Wait until UI preview adapter is available
                boolean isPreviewAdapterAvailable = true;
                Object previewOutputTarget = this.previewOutputTarget.getValue();
                if (previewOutputTarget instanceof ExternalOESTexture) {
                    isPreviewAdapterAvailable = ((ExternalOESTexture) previewOutputTarget).isAvailable();
                }
                else if (previewOutputTarget instanceof SurfaceHolder) {
                    SurfaceHolder surfaceHolder = (SurfaceHolder) previewOutputTarget;
                    // The surface is polled every 10 ms for up to 5000 ms. If it never becomes
                    // valid, the flag stays false and the result is InvalidState. Any other target
                    // type, including null, counts as available.
                    final long maxWaitTimeoutMs = 5000;
                    final long waitTimeSliceMs = 10;
                    final long startTime = SystemClock.elapsedRealtime();
                    isPreviewAdapterAvailable = surfaceHolder.getSurface().isValid();
                    while (!isPreviewAdapterAvailable) {
                        if (SystemClock.elapsedRealtime() - startTime >= maxWaitTimeoutMs) {
                            LOG.E("CameraThread", "startPreviewDirectlyInternal() - SurfaceHolder is not ready in 5 secs");
                            break;
                        }
                        try {
                            // An interrupt is ignored and polling goes on until the surface is
                            // valid or the time runs out.
                            Thread.sleep(waitTimeSliceMs);
                        }
                        catch (InterruptedException ex) {
                            // Do nothing
                        }
                        isPreviewAdapterAvailable = surfaceHolder.getSurface().isValid();
                    }
                }

                if (this.mCameraActivity.isPreviewResourceReady() && isPreviewAdapterAvailable) {

                    Trace.beginSection("CameraThread.StartPreview");
                    this.mStartPreviewStartProfTimer = Profiler.startTimer("CameraThread.StartPreview.Start");
                    if (this.mIsFirstTimeToStartPreview) {
                        Profiler.checkInterval(this.mCameraActivity.getOnCreateProfTimer(), this.mStartPreviewStartProfTimer);
                    }
                    // Cleared only when the start actually reaches the camera, so a failed
                    // resource check keeps it for the next attempt.
                    if (this.mIsFirstPreviewStartAfterOpeningCamera) {
                        this.mIsFirstPreviewStartAfterOpeningCamera = false;
                        Profiler.checkInterval(this.mOpenCameraEndProfTimer, this.mStartPreviewStartProfTimer);
                        Profiler.checkInterval(this.mCameraActivity.getOnPreviewSurfaceCreatedProfTimer(), this.mStartPreviewStartProfTimer);
                    }

                    // The driver-callback timer (5000 ms) is only armed for API V1 on HTC, non-MTK
                    // devices whose driver preview is not yet running. In every other case the
                    // started and first-frame events are raised by this method below.
                    if (this.mTimeoutController != null &&    !this.mCamController.isDriverPreviewStarted() && DisplayDevice.isHtcDevice() && !DisplayDevice.isMTKPlatform() && this.mCamController.getCameraAPI() != CameraAPI.V2) {
                        this.mPreviewCallbackTimerHandle = this.mTimeoutController.startTimer("startPreview driver callback", 5000L, this.mStartPreviewCallbackTimeoutCallback, this, handle);
                    }
                    else {
                        skipPreviewStartedEventCallbackByResourceLock = true;
                    }
                    // In a V2 video session, the media recorder surface is handed to the
                    // controller before startPreview, and only when the recorder is not yet
                    // prepared.
                    if (FeatureConfig.enableVideoAPI2() && this.mCaptureSessionType == CaptureSessionType.CaptureSession_Video && !this.isMediaRecorderPrepare){
                    	this.createMediaRecorder(false, true, true);
                    	this.mCamController.setMediaRecorderSurface(this.mPersistentSurface);
                    }
                    
                    LOG.V("CameraThread", "startPreviewDirectlyInternal() - mCameraDevice.startPreview() - start");
                    this.mCamController.startPreview();
                    LOG.V("CameraThread", "startPreviewDirectlyInternal() - mCameraDevice.startPreview() - end");
                    this.mStartPreviewEndProfTimer = Profiler.startTimer("CameraThread.StartPreview.End");
                    Trace.endSection();
                    Profiler.checkInterval(this.mStartPreviewStartProfTimer, this.mStartPreviewEndProfTimer);

                    this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
                    result = CameraPreviewStartResult.Successful;
                }
                else {
                    LOG.E("CameraThread", "startPreviewDirectlyInternal() - Preview resource is unavailable");
                    result = CameraPreviewStartResult.InvalidState;
                }
            }
        }
        catch (Throwable ex) {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - Start preview failed", ex);
            result = CameraPreviewStartResult.UnknownError;
            // Clearing the timer handle makes later "already previewing" paths treat no driver
            // callback as pending.
            if (this.mPreviewCallbackTimerHandle != null) {
                this.mTimeoutController.stopTimer(this.mPreviewCallbackTimerHandle);
            }
            this.mPreviewCallbackTimerHandle = null;
        }

        // Runs once after the first attempt, whether it succeeded or failed. Normal components are
        // created with auto-initialization off, and it is switched back on afterwards.
        if (this.mIsFirstTimeToStartPreview){
        	this.mIsFirstTimeToStartPreview = false;
        	this.mComponentManager.enableAutoInitialization(false);
            this.mComponentFactory.createComponents(ComponentCategory.Normal);
            this.mComponentManager.enableAutoInitialization(true);
            this.linkToOptionalServiceComponents();
        }	        

        if (this.isPreviewStarted.getValue().booleanValue()){                      
            // Raise preview started event
            boolean bNeedDelayPreviewStartedEvent = false;
            // With V2 the started event is not raised here but deferred; with V1 it is raised
            // immediately.
            if(this.mCameraAPI == CameraAPI.V2){
            	bNeedDelayPreviewStartedEvent = true;
            }	            
            if(!bNeedDelayPreviewStartedEvent)
	            this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle,
	                    CameraPreviewStartResult.Successful));
        	// The timer condition above excludes V2, so with V2 this flag is always true and the
        	// delayed path is always used.
        	if(skipPreviewStartedEventCallbackByResourceLock){
        		        		
        		if(bNeedDelayPreviewStartedEvent)
        		{
	        		// Raise preview started event later from the camera handler
	        		m_HandleStartPreview = handle;
	                // The handle is kept in m_HandleStartPreview for the delayed message, which is
	                // sent 100 ms later.
	                MessageHandler.sendUniqueEmptyMessageDelayed(this.mCameraHandler, 10101, 100);        			
        		}
        		else
        		{
        			this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));            	
        			this.mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
                    Profiler.checkInterval(this.mStartPreviewEndProfTimer, this.mFirstPreviewCallbackProfTimer);        			
        		}
           	}

        	
            // Change preview and recording state
            this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);

            // The recording state goes back to Ready only in video mode; the taking-picture state
            // always does.
            if (this.mode.isValueEquals(CameraMode.Video)) // Reset to Ready for video
                this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Ready);
        }
        else {
            // Raise preview start failed event
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, result));
        }
        // Set preview callback
        if (this.isPreviewStarted.getValue().booleanValue()){
        	// The preview callback is only installed when no message 10003 is pending. The flag is
        	// still set when the counter blocks it, so the callback can be installed later.
        	if(!this.mCameraHandler.hasMessages(10003))
        	{
	        	this.mCanSetPreviewCallback = true;
        		// A positive disable counter holds the callback back.
        		if(this.mPreviewCallbackDisableCounter <= 0)
        			this.setupPreviewCallback();
        	}
        }

        // The shutter sound is loaded once and then reused.
        if (this.mShutterSoundHandle == null && this.mAudioManager != null)
            this.mShutterSoundHandle = this.mAudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
        
        // Analytic events
		if (this.mode.getValue() == CameraMode.Photo) {
			LOG.I("[ANALYTIC_com.htc.camera2]", "[camera_preview]complete");
		} else {
			LOG.I("[ANALYTIC_com.htc.camera2]", "[camcorder_preview]complete");
		}
		
		LOG.V("CameraThread", "startPreviewDirectlyInternal() - end");
        return result;
    }	
    
    
    /// <summary>
    /// Start preview silently.
    /// </summary>
    /// <returns>Operation result.</returns>
    public final CameraPreviewStartResult startPreviewSilently()
    {
        return this.startPreviewSilently(false);
    }


    /// <summary>
    /// Start preview silently.
    /// </summary>
    /// <param name="stopPreviewFirst">True to stop preview before starting it.</param>
    /// <returns>Operation result.</returns>
    public final CameraPreviewStartResult startPreviewSilently(boolean stopPreviewFirst)
    {
        // Unlike the full start, this raises no events and leaves isPreviewStarted and the other
        // states untouched.
        this.threadAccessCheck();

        // Check state
        if (this.mCamController == null)
        {
            LOG.E("CameraThread", "startPreviewSilently() - Camera is not open");
            return CameraPreviewStartResult.InvalidState;
        }

        // Start preview
        synchronized(this.mCameraActivity.getPreviewResourceLock())
        {
        	// Returns before touching the camera if the activity reports its preview resource is
        	// not ready.
        	if (!this.mCameraActivity.isPreviewResourceReady())
            {
                LOG.E("CameraThread", "startPreviewSilently() - Preview resource is unavailable");
                return CameraPreviewStartResult.InvalidState;
            }
	        try
	        {
	        	// A stop failure is reported as UnknownError, the same as a start failure.
	        	if(stopPreviewFirst)
	        		this.mCamController.stopPreview();
	            LOG.V("CameraThread", "startPreviewSilently() - mCameraDevice.startPreview() - Start");
	            this.mCamController.startPreview();
	            LOG.V("CameraThread", "startPreviewSilently() - mCameraDevice.startPreview() - End");
	        }
	        catch (Throwable ex)
	        {
	            LOG.E("CameraThread", "startPreviewSilently() - Start preview failed", ex);
	            return CameraPreviewStartResult.UnknownError;
	        }
        }

        // All done
        return CameraPreviewStartResult.Successful;
    }
    
    /// <summary>
    /// Cancel the scheduled operations that are waiting to execute for starting preview.
    /// </summary>
    public final void cancelStartingPreview()
    {
    	 // Only removes messages still waiting in the queue; a start that is already running goes
    	 // on.
    	 MessageHandler.removeMessages(this.mCameraHandler, 0x2711);
         MessageHandler.removeMessages(this.mCameraHandler, 0x2712);
    }       
    
    /// <summary>
    /// Restart preview asynchronously.
    /// </summary>
    /// <param name="cameraType">Type of camera.</param>
    /// <returns>Operation handle.</returns>
    public final Handle restartPreview(final CameraType cameraType)
    {
        // The handle is created before dispatch, so the caller gets it at once even when the work
        // runs later.
        final Handle handle = new SessionHandle("RestartPreview");
        LOG.V("CameraThread", "restartPreview() - Create handle : ", handle);

        if (Thread.currentThread() != this)
        {
            LOG.V("CameraThread", "restartPreview() - Called from another thread");
            // Stop and start run back to back inside one task on the camera thread.
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    CameraThread.this.stopPreview();
                    CameraThread.this.startPreviewInternal(handle, cameraType, true);
                }
            });
        }
        else
        {
        	// On the camera thread stopPreview() runs inline, so preview is stopped before the
        	// start begins.
        	this.stopPreview();
            this.startPreviewInternal(handle, cameraType, true);
        }

        return handle;
    }           
    
    /// <summary>
    /// Save video file.
    /// </summary>
    /// <param name="task">Task information.</param>
    public final void saveVideo(SaveVideoTask task)
    {
        // Only fields the task leaves unset are filled in, and the task object itself is changed.
        this.threadAccessCheck();

        // Check parameter
        if (task == null)
        {
            Debugger.printArgumentNullLog("task");
            throw new IllegalArgumentException();
        }

        // Create media object
        if (this.mMediaFileWriter != null)
        {
        	if(task.filePath == null)
        		task.filePath = this.mRecordingVideoFilePath;
            if (task.dcfInfo == null)
                task.dcfInfo = VIDEO_DCF_INFO;
            // A duration of zero or less is replaced by the elapsed time of the recording timer.
            if (task.duration <= 0)
                task.duration = this.mRecordingTimer.getElapsedMilliSeconds();
            if (task.fileFormat == null)
                task.fileFormat = this.mRecordingVideoFileFormat;
            if (task.storage == null)
                task.storage = this.getProperty(PROPERTY_STORAGE);
            // A null result is only logged; the caller is not told.
            if (this.mMediaFileWriter.saveMedia(task) == null)
                LOG.E("CameraThread", "saveVideo() - Cannot save video information");
        }
        else
            LOG.E("CameraThread", "saveVideo() - No IMediaFileWriter interface");
    }
    
	/// <summary>
    /// Stop preview asynchronously.
    /// </summary>
    public final void stopPreview()
    {
        this.stopPreview(false);
    }
    
    
    /// <summary>
    /// Stop preview.
    /// </summary>
    /// <param name="isSynchronous">True to stop preview synchronuously. Default is False</param>
    public final void stopPreview(boolean isSynchronous)
    {
        // Each synchronous call gets its own new lock object; null selects the asynchronous path.
        this.stopPreview(isSynchronous ? new Object() : null);
    }
    
    
    /// <summary>
    /// Stop preview.
    /// </summary>
    /// <param name="syncLock">Synchronous lock. Null means asynchronous.</param>
    private final void stopPreview(final Object syncLock)
    {
        // On the camera thread the stop always runs inline, even when called as asynchronous.
        if (Thread.currentThread() == this)
        {
        	LOG.V("CameraThread", "stopPreview() - start sync");
            if (syncLock == null)
                this.stopPreviewInternal();
            else
            {
                synchronized (syncLock)
                {
                    this.stopPreviewInternal();
                    syncLock.notifyAll();
                }
            }
            LOG.V("CameraThread", "stopPreview() - end sync");
        }
        else if (this.mCameraHandler != null)
        {
            if (syncLock == null)
            {
            	LOG.V("CameraThread", "stopPreview() - start async");
                this.invokeAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CameraThread.this.stopPreviewInternal();
                    }
                });
                LOG.V("CameraThread", "stopPreview() - end async");
            }
            else
            {                
                // syncLock is held while the task is posted and until wait() releases it. The
                // camera thread's synchronized(syncLock) and notifyAll therefore cannot run before
                // this thread is waiting, so the notification cannot be lost.
                synchronized (syncLock)
                {
                	LOG.V("CameraThread", "stopPreview() - start sync (cross-thread)");
                    this.invokeAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs again on the camera thread, where it takes the inline branch
                            // and notifies the waiter.
                            CameraThread.this.stopPreview(syncLock);
                        }
                    });
                    try
                    {
                        syncLock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // On interrupt the caller returns without knowing whether preview has
                        // stopped.
                        LOG.E("CameraThread", "stopPreview() - Interrupted", ex);
                    }
                    LOG.V("CameraThread", "stopPreview() - end sync (cross-thread)");
                }
            }
        }
        else
        {
            // Off the camera thread with no handler, nothing is stopped and a synchronous caller
            // returns at once.
            LOG.E("CameraThread", "Cannot stop preview because there is no handler for camera thread");
        }        
    }
    
    
    /// <summary>
    /// Stop preview internally.
    /// </summary>
    private void stopPreviewInternal()
    {
        // Does nothing when preview is not started.
        if (this.isPreviewStarted.getValue().booleanValue())
        {
        	// The flag is cleared before the callback is removed, so the start path will not
        	// install it again until preview restarts.
        	this.mCanSetPreviewCallback = false;
        	this.clearPreviewCallback();
        	this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
        	this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
            this.previewStoppingEvent.raise(this, EventArgs.empty);
  	    	// The driver-callback timer is stopped so it cannot fire after preview has stopped.
  	    	if (this.mPreviewCallbackTimerHandle != null)
            {
                this.mTimeoutController.stopTimer(this.mPreviewCallbackTimerHandle);
            	this.mPreviewCallbackTimerHandle = null;
            }
            // Stop preview
            LOG.V("CameraThread", "before stopPreview");
            this.mCamController.stopPreview();
            LOG.V("CameraThread", "after stopPreview");
            // With V2 and a reprocessable session, stopping still raises the started event for the
            // last deferred handle, so a pending start handle gets its result.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && this.mCameraAPI == CameraAPI.V2) {
	            if(m_HandleStartPreview != null){
	            	LOG.V("CameraThread", "stoppreview() previewStartedEvent");
		            this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));
	            }
            }
            // Raise preview stopped event
            this.previewStoppedEvent.raise(this, EventArgs.empty);            

            // Change state
            this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
            // The output target is cleared, so a new one must be set before the next start.
            this.previewOutputTarget.setValue(this.mPropertyOwnerKey, null);
        }
    }    
    
    /// <summary>
    /// Stop video recording.
    /// </summary>
    public final void stopVideoRecording(final CaptureHandle handle, final boolean playShutterSound, boolean wait)
    {
        // Check state
        if (handle == null)
        {
            LOG.E("CameraThread", "stopVideoRecording() - Null handle");
            return;
        }
        
        LOG.V("CameraThread", "stopVideoRecording() - Handle : '", handle.name, "'");

        // Perform stop recording
        final Semaphore localSemaphore = new Semaphore(0);
        boolean isCameraThread = (Thread.currentThread() == this);
        if (!isCameraThread)
        {
            if (this.mCameraHandler != null)
            {
                LOG.V("CameraThread", "stopVideoRecording() - Stop recording asynchronuously");
                this.invokeAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The release comes before the stop call. The waiting caller wakes when
                        // this task starts, not when it finishes; the full wait comes from
                        // m_SemaphoreRecording.
                        localSemaphore.release();
                        CameraThread.this.stopVideoRecordingInternal(handle, playShutterSound, false);
                    }
                });
            }
            else
            {
                LOG.E("CameraThread", "stopVideoRecording() - No camera thread handler");
                // Released even when there is no handler, so a caller that asked to wait is not
                // blocked forever.
                localSemaphore.release();
            }
        }
        else
        {
            localSemaphore.release();
            this.stopVideoRecordingInternal(handle, playShutterSound, false);
        }

        // Wait for recording stop
        if (wait && !isCameraThread)
        {
            LOG.W("CameraThread", "stopVideoRecording() - Wait for recording stop - start");
            try
            {
                localSemaphore.acquire();
                this.m_SemaphoreRecording.acquire();
                this.m_SemaphoreRecording.release();
            }
            catch (InterruptedException ex)
            {
                LOG.E("CameraThread", "stopVideoRecording() - Wait for recording stop - interrupted", ex);
            }
            LOG.W("CameraThread", "stopVideoRecording() - Wait for recording stop - end");
        }
    }    
	
	private void stopVideoRecordingInternal(CaptureHandle handle, boolean playShutterSound, boolean isClosingCamera) {
		// Only the API2 video capture session uses the V2 stop path. A null or stale handle stops
		// nothing in either path.
		if (FeatureConfig.enableVideoAPI2() && mCaptureSessionType == CaptureSessionType.CaptureSession_Video ) {
			this.stopVideoRecordingInternalV2(handle, playShutterSound, isClosingCamera);
		} else {
		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "stopVideoRecordingInternal() - Null handle");
			return;
		}
		if (this.mCurrentVideoCaptureHandle != handle) {
			LOG.E("CameraThread", "stopVideoRecordingInternal() - Invalid handle, current handle : '"
						+ ((this.mCurrentVideoCaptureHandle != null) ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
			return;
		}
		
		// Handle stop recording before recording started
		if (!mIsVideoRecordingStarted) {
			// A stop before recording started is accepted only in the Starting state. It cancels
			// the capture and then continues through the normal stop sequence.
			if (!this.recordingState.isValueEquals(RecordingState.Starting)) {
				LOG.E("CameraThread", "stopVideoRecordingInternal() - Invalid state : " + this.recordingState.getValue());
				return;
			}
			LOG.W("CameraThread", "stopVideoRecordingInternal() - stop video recording before recording started");
			mCameraHandler.removeMessages(10045);
			captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Stop video recording
		LOG.V("CameraThread", "stopVideoRecordingInternal() - Handle : '", handle.name, "'");
		
		// Handle video recording too short
		if (mIsVideoRecordingStarted) {
			// Recordings are never stopped before 1200 ms have elapsed. For example, a stop 500 ms
			// after start gives delayTime 700, and the same arguments are re-sent as message
			// 10046.
			long duraion = SystemClock.elapsedRealtime() - this.mRecordingStartTime;
			if (duraion < 1200L) {
				long delayTime = 1200L - duraion;
				LOG.W("CameraThread", "stopVideoRecordingInternal() - Recording duration is too short, stop recording " + delayTime + " ms later");
				
				// Stop later
				Message msg = Message.obtain(mCameraHandler, 10046, new Object[]{handle, playShutterSound, isClosingCamera});
				// The stop is deferred through the handler only when the camera is not closing and
				// the message was queued. Otherwise the unqueued message is recycled, and this
				// thread blocks for delayTime so the stop still completes in this call.
				if (!isClosingCamera 
						&& (mCameraHandler != null)
						&& mCameraHandler.sendMessageDelayed(msg, delayTime)) {
					return;
				} else {
					msg.recycle();
					try {
						Thread.sleep(delayTime);						
					} catch (InterruptedException ex) {
						LOG.W("CameraThread", "stopVideoRecordingInternal() - Error occurs while trying to sleep");
					}
				}
			}
		}
		
		// Clear current video capture handle
		this.mCurrentVideoCaptureHandle = null;
		
		// Change state
		this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
		this.mStopVideoCaptureHandle = handle;
		
		if(DisplayDevice.supportStereoRecord()){
			CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
			// On stereo-record devices, sound effects are turned off when audio selection is not
			// offered, settings are missing, or record-with-audio is on.
			boolean isNeedToDisableSoundEffect =   ( !FeatureConfig.canSelectRecordWithAudio() ||  ( cameraSettings == null || cameraSettings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO) == true ) );
			if (isNeedToDisableSoundEffect) {
				this.disableSoundEffect();
			}
		}
		
		boolean isStopVideoRecordingSuccess = true;
		
		// Cancel taking picture if need
		if (this.mCurrentPhotoCaptureHandle != null) {
			LOG.W("CameraThread", "stopVideoRecordingInternal() - Cancel taking picture");
			this.cancelTakingPicture();
		}
		
		// Stop timer
		if (this.mRecordingTimer.isStarted()) {
			this.mRecordingTimer.stop();
		}
		
		// Get the capture duration
		long captureDuration = getVideoCaptureDuration();
		
		// When the component handler returns true, it owns the stop. The default stop,
		// saveVideoInformation and endCaptureVideo below are then skipped for the V1 path.
		boolean isStopCapturingHandled = false;
		// Stop
		if (this.mRecorder != null) {
			try {
				// Handle recording finishing by component
				if (this.mVideoCaptureHandler != null 
						&& this.mVideoCaptureHandler.stopVideoRecording(handle, this.mRecorder)) {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					isStopCapturingHandled = true;
				}
				
				// Finish recording by default way
				if (!isStopCapturingHandled) {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - Use default stop recording process");
					// For 1080p with stabilization on the main camera, the stop waits 1000 ms
					// first.
					if (Is1080p()
							&& FeatureConfig.Enable1080pVideoStabilization()
							&& this.cameraType.getValue().isMainCamera()) {
						SystemClock.sleep(1000);
					}
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.mRecorder.stop();
					}
	                resetServiceModeVideoFileDescriptor();
				}								
			} catch (RuntimeException ex) {
				LOG.E("CameraThread", "mRecorder.stop() - Runtime exception caught", ex);
				// Any exception from the stop path marks the stop as failed. This result decides
				// below whether the file is kept.
				isStopVideoRecordingSuccess = false;
			} catch (Throwable t) {
				LOG.E("CameraThread", "mRecorder.stop() - Throwable caught", t);
				isStopVideoRecordingSuccess = false;
			}
		}
		
		// Reconnect and stopPreview run only when recording had started. Their failures are logged
		// and do not abort the stop.
		if (mIsVideoRecordingStarted) {
			try {
				this.mCamController.reconnect();
				LOG.V("CameraThread","stop video recording : reconnect camera device");
			} catch (IOException e) {
				LOG.E("CameraThread", "camera reconnect exception.",e);
			}
			
			try {
				this.mCamController.stopPreview();
			} catch (Exception ex) {
				LOG.E("CameraThread", "stop preview exception." + ex);
			}
		}

		// Restore setting for data connection
		this.mCameraActivity.restoreBackgrounddataSetting();

		if (mCameraAPI.equals(CameraAPI.V1)) {
			this.releaseMediaRecorder();
		}
		
		// Stop sound
		if (mCameraAPI.equals(CameraAPI.V1)) {
			this.sendStopVideoShutterSound(playShutterSound);
		}
		
		// Check duration, create thumbnail or remove file
		if (mIsVideoRecordingStarted) {
			if (!isStopVideoRecordingSuccess) {
				// A failed stop of a recording of at most 5000 ms deletes the file and reports
				// DurationTooShort. A failed stop of a longer recording keeps the file. For
				// example, a 4000 ms failure is discarded, while a 6000 ms failure is still
				// thumbnailed and saved.
				if ( captureDuration <= 5000L) {			
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.stopVideoRecordingFail( handle );
					}
				} else {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - RunTimeException happened, but its duration is more than 5 seconds, keep video");
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.createVideoThumbnail();
					}
					if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
						this.saveVideoInformation(handle, captureDuration);
					}
				} 
			} else {
				if (mCameraAPI.equals(CameraAPI.V1)) {
					this.createVideoThumbnail();
				}
				if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
					this.saveVideoInformation(handle, captureDuration);
				}
			}
			
			
		}
		
		// V1 End capture video
		if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
			this.endCaptureVideo(handle);
		}
		
		}
	}
	
	/**
	 * This is the V2 counterpart. Stop errors are only logged, and the file is always thumbnailed
	 * and saved once recording had started. mRecorder.stop() runs regardless of mCameraAPI, and
	 * the 1 s wait is skipped when 1080p 60 fps is enabled.
	 */
	private void stopVideoRecordingInternalV2(CaptureHandle handle, boolean playShutterSound, boolean isClosingCamera) {
		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Null handle");
			return;
		}
		if (this.mCurrentVideoCaptureHandle != handle) {
			LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Invalid handle, current handle : '"
						+ ((this.mCurrentVideoCaptureHandle != null) ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
			return;
		}
		
		// Handle stop recording before recording started
		if (!mIsVideoRecordingStarted) {
			if (!this.recordingState.isValueEquals(RecordingState.Starting)) {
				LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				return;
			}
			LOG.W("CameraThread", "stopVideoRecordingInternalV2() - stop video recording before recording started");
			mCameraHandler.removeMessages(10045);
			captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Stop video recording
		LOG.V("CameraThread", "stopVideoRecordingInternalV2() - Handle : '", handle.name, "'");
		
		// Handle video recording too short
		if (mIsVideoRecordingStarted) {
			// Same 1200 ms minimum as the V1 path. For example, a stop 200 ms after start waits
			// 1000 ms, either through message 10046 or by blocking.
			long duraion = SystemClock.elapsedRealtime() - this.mRecordingStartTime;
			if (duraion < 1200L) {
				long delayTime = 1200L - duraion;
				LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Recording duration is too short, stop recording " + delayTime + " ms later");
				
				// Stop later
				Message msg = Message.obtain(mCameraHandler, 10046, new Object[]{handle, playShutterSound, isClosingCamera});
				if (!isClosingCamera 
						&& (mCameraHandler != null)
						&& mCameraHandler.sendMessageDelayed(msg, delayTime)) {
					return;
				} else {
					msg.recycle();
					try {
						Thread.sleep(delayTime);						
					} catch (InterruptedException ex) {
						LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Error occurs while trying to sleep");
					}
				}
			}
		}
		
		// Clear current video capture handle
		this.mCurrentVideoCaptureHandle = null;
		
		// Change state
		this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
		this.mStopVideoCaptureHandle = handle;
		
		if(DisplayDevice.supportStereoRecord()){
			CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
			boolean isNeedToDisableSoundEffect =   ( !FeatureConfig.canSelectRecordWithAudio() ||  ( cameraSettings == null || cameraSettings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO) == true ) );
			if (isNeedToDisableSoundEffect) {
				this.disableSoundEffect();
			}
		}
		
		
		// Cancel taking picture if need
		if (this.mCurrentPhotoCaptureHandle != null) {
			LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Cancel taking picture");
			this.cancelTakingPicture();
		}
		
		// Stop timer
		if (this.mRecordingTimer.isStarted()) {
			this.mRecordingTimer.stop();
		}
		
		boolean isStopCapturingHandled = false;
		// Stop
		if (this.mRecorder != null) {
			try {
				// Handle recording finishing by component
				if (this.mVideoCaptureHandler != null 
						&& this.mVideoCaptureHandler.stopVideoRecording(handle, this.mRecorder)) {
					LOG.V("CameraThread", "stopVideoRecordingInternalV2() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					isStopCapturingHandled = true;
				}
				
				// Finish recording by default way
				if (!isStopCapturingHandled) {
					if (Is1080p()
							&& FeatureConfig.Enable1080pVideoStabilization()
							&& this.cameraType.getValue().isMainCamera()
							&& !this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()) {
						SystemClock.sleep(1000);
						LOG.V("CameraThread", "stopVideoRecordingInternalV2() - delay 1000ms" );
					}
					this.mRecorder.stop();
					resetServiceModeVideoFileDescriptor();
				}								
			} catch (RuntimeException ex) {
				LOG.E("CameraThread", "mRecorder.stop() - Runtime exception caught", ex);
			} catch (Throwable t) {
				LOG.E("CameraThread", "mRecorder.stop() - Throwable caught", t);
			}
		}
		
		if (mIsVideoRecordingStarted) {
			try {
				this.mCamController.reconnect();
				LOG.V("CameraThread","stop video recording : reconnect camera device");
			} catch (IOException e) {
				LOG.E("CameraThread", "camera reconnect exception.",e);
			}
			
			try {
				this.mCamController.stopPreview();
			} catch (Exception ex) {
				LOG.E("CameraThread", "stop preview exception." + ex);
			}
		}

		// Restore setting for data connection
		this.mCameraActivity.restoreBackgrounddataSetting();

		this.releaseMediaRecorder();
		
		// Stop sound
		this.sendStopVideoShutterSound(playShutterSound);
		
		// Create thumbnail and save video
		if (mIsVideoRecordingStarted) {					
			this.createVideoThumbnail();
			long captureDuration = getVideoCaptureDuration();
			this.saveVideoInformation(handle, captureDuration);
		}
		this.endCaptureVideo(handle);
		LOG.V("CameraThread", "stopVideoRecordingInternalV2() - end");
	}
	public void stopVideoRecordingInternalV2Message() {
		MessageHandler.sendEmptyMessage(mCameraHandler, 10201);
	}
	/**
	 * This runs only the finishing steps, with no handle or state checks. It releases the
	 * recorder, plays the sound, saves the file if recording started, and ends capture.
	 */
	private void stopVideoRecordingInternaledV2(CaptureHandle handle){
		LOG.V("CameraThread", "stopVideoRecordingInternalV2 - start");
		this.releaseMediaRecorder();
		this.sendStopVideoShutterSound(isShutterSoundNeeded());
		if (mIsVideoRecordingStarted) {					
			this.createVideoThumbnail();
			long captureDuration = getVideoCaptureDuration();
			this.saveVideoInformation(handle, captureDuration);
		}
		this.endCaptureVideo(handle);
		LOG.V("CameraThread", "stopVideoRecordingInternalV2 - end");
	}
	
	/**
	 * Send stop video shutter sound by delay time.
	 * 
	 * @param playShutterSound True for play shutter sound, otherwise false.
	 */
	private void sendStopVideoShutterSound(boolean playShutterSound) {
		// The stop sound is sent only when both the caller and isShutterSoundNeeded() agree. It is
		// sent as message 10044, 150 ms later, and is dropped when there is no audio manager.
		if (playShutterSound && this.isShutterSoundNeeded()) {
			if (this.mAudioManager != null) {
				Message msg = Message.obtain(mCameraHandler, 10044, null);
				long delayTime = 150L;
				LOG.V("CameraThread", "sendStopVideoShutterSound() - delayTime: ", delayTime);
				mCameraHandler.sendMessageDelayed(msg, delayTime);
			}
		}
	}
	
	/**
	 * Create video thumbnail.
	 */
	private void createVideoThumbnail() {
		Bitmap thumb;
		try {
			// With a null path this call throws, and the catch leaves thumb null. No event is
			// raised in that case.
			thumb = ThumbnailUtility.createThumbnailImage(this.mRecordingVideoFilePath.getFullPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_VIDEO);
			LOG.W("CameraThread", "thumbnail");
		} catch (Throwable ex) {
			thumb = null;
			if( this.mRecordingVideoFilePath != null){
			LOG.E("CameraThread", "Cannot create video thumbnail for '" + this.mRecordingVideoFilePath.getFullPath() + "'", ex);
			}
		}
		// Notify with file path and thumbnail
		if( this.mRecordingVideoFilePath != null){
			// The bitmap is recycled right after the event is raised. Listeners must copy it if
			// they need it after the raise call returns.
			this.videoThumbnailCreatedEvent.raise(this, new ThumbnailEventArgs(null, this.mRecordingVideoFilePath, thumb));
		}
		if (thumb != null) {
			thumb.recycle();
		}
	}
	
	/**
	 * Get the recording duration of the captured video
	 * 
	 * @return The recording duration of the captured video, in milliseconds
	 */
	private long getVideoCaptureDuration() {
		//get Duration from recording
		long captureDuration = this.mRecordingTimer.getElapsedMilliSeconds();
		LOG.V("CameraThread", "getRecordingCaptureDuration() - CaptureDuration:" + captureDuration);
		
		//get mComponentManager's IVideoSceneController
		IVideoSceneController vsceneController = this.mComponentManager.getComponent(IVideoSceneController.class);
		ISlowmotionVideoController slowmotionVideoController = this.mComponentManager.getComponent(ISlowmotionVideoController.class);
		
		// With new slow motion, only the video scene controller's flag triggers scaling. Otherwise
		// either slow-motion flag does, and both use the scene controller's speed.
		if (FeatureConfig.canEnableNewSlowmotion()) {
			if (vsceneController != null && vsceneController.isSlowMotionEnable.getValue()) {
				// Duration is scaled by the slow-motion speed factor. For example, 3000 ms at a
				// speed of 4.0 gives 12000 ms.
				captureDuration = (long)(vsceneController.slowMotionSpeed.getValue()*captureDuration);
			}
		} else {
			if((slowmotionVideoController!=null && slowmotionVideoController.isSlowmotionVideoActive.getValue()) || (vsceneController!=null && vsceneController.isSlowMotionEnable.getValue())){//if slow motion record || vscenc slow motion record 
				float durationFloat = captureDuration;
				captureDuration = (long) (vsceneController.slowMotionSpeed.getValue()*durationFloat);	
			}
		}	
		return captureDuration;
	}
	
	/**
	 * Save video information to URI
	 * 
	 * @param handle
	 * @param captureDuration [in] The capture length of the video
	 */
	private void saveVideoInformation(CaptureHandle handle, long captureDuration) {
		//get mComponentManager's IVideoSceneController
		IVideoSceneController vsceneController = this.mComponentManager.getComponent(IVideoSceneController.class);
		ISlowmotionVideoController slowmotionVideoController = this.mComponentManager.getComponent(ISlowmotionVideoController.class);
		
		//===== Save video and thumbnail to storage =====
		SaveVideoTask saveTask = new SaveVideoTask(this);
		saveTask.captureHandle = handle;
		saveTask.duration = captureDuration;
		if (slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue() ) {
			saveTask.isSlowMotion = true;
		}else {
			saveTask.isSlowMotion = (vsceneController != null ? vsceneController.isSlowMotionEnable.getValue() : false);
		}
		// An existing content URI is reused only when recording went to the requested path and the
		// requested URI has the content scheme.
		if (this.mRequestedFilePath != null && this.mRequestedFilePath.equals(this.mRecordingVideoFilePath)){
			Uri requestedUri = this.mCameraActivity.getRequestedUri();
			if ("content".equals(requestedUri.getScheme())) {
				saveTask.existentContentUri = requestedUri;
			}
		}
		this.saveVideo(saveTask);
	}
	
	/**
	 * Handle case while video recording end for invalid capture duration.
	 * 
	 * @param handle Handle of stop video recording.
	 */
	private void stopVideoRecordingFail(final CaptureHandle handle) {
		// Try to delete video file in background
		ISharedBackgroundWorker bgWorkerComp = this.mComponentManager.getComponent(ISharedBackgroundWorker.class);
		// The file is deleted on a background worker. Without that worker the file is left on
		// storage, but the failure event is still raised.
		if (bgWorkerComp != null) {
			final String videoPath = (this.mRecordingVideoFilePath == null) ? null : this.mRecordingVideoFilePath.getFullPath();
			final Handle taskHandle = bgWorkerComp.enqueueTask(new Runnable() {
				@Override
				public void run() {
					if (videoPath != null) {
						if (FileUtility.deleteFile(videoPath)) {
							LOG.W("CameraThread", "stopVideoRecordingFail() - delete failed video file");
						} else {
							LOG.W("CameraThread", "stopVideoRecordingFail() - delete failed video file fail");
						}
					} else {
						LOG.E("CameraThread", "stopVideoRecordingFail() - delete failed video file but its path is null");
					}
					LOG.W("CameraThread", "stopVideoRecordingFail() - Not to Save Video file due to it is too short");
				}
			});
			if (taskHandle == null) {
				LOG.E("CameraThread", "stopVideoRecordingFail() - Cannot delete failed video file in background thread");
			}
		} else {
			LOG.E("CameraThread", "stopVideoRecordingFail() - No ISharedBackgroundWorker interface");
		}
		
		// Notify capture failed
		this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DurationTooShort);
	}
	
	/**
	 * Play stop video record shutter
	 */
	private void playStopVideoRecordShutter() {
		// The stop sound is loaded once and then reused from memory.
		if (mRecordingStopSoundHandle == null) {
			mRecordingStopSoundHandle = mAudioManager.loadSoundToMemory(R.raw.recend);
		}
		mAudioManager.playInMemorySound(mRecordingStopSoundHandle, 0, false);
	}

	/**
	 * Mark completion of video recording.
	 * @param handle Video capture handle.
	 */
	public final void endCaptureVideo(CaptureHandle handle) {
		LOG.W("CameraThread", "endCaptureVideo() - start");
		
		final String tag = "endCaptureVideo()";

		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "endCaptureVideo() - Null handle");
			return;
		}
		
		// Set state
		this.recordingState.setValue(this.mPropertyOwnerKey, (this.mode.isValueEquals(CameraMode.Video)) ? RecordingState.Ready : RecordingState.Preparing);
		
		// Notify capture stopped
		this.captureStoppedEvent.raise(this, new CaptureEventArgs(handle));

		// Mark is-recording property
		this.isRecording.setValue(this.mPropertyOwnerKey, false);
		
		// Release record semaphore
		if (this.mIsVideoRecordingStarted) {
			LOG.V("CameraThread", tag, " - Unlock semaphore");
			this.m_SemaphoreRecording.release();
		}
		
		// Enable vibration
		this.enableVibration();
		
		// Update property
		this.isPreviewStarted.setValue(this.mPropertyOwnerKey, !this.mIsVideoRecordingStarted);
		this.mIsVideoRecordingStarted = false;
		this.isMediaRecorderPrepare = false;
		
		boolean exitThread = false;
		boolean closeCamera = false;
		
		// Touch taking picture state
		synchronized (this) {
			switch (this.takingPictureState.getValue()) {
				case Preparing:
				case Ready:
					if (this.mPendingExit) {
						this.mPendingExit = false;
						this.mPendingCloseCamera = false;
						exitThread = true;
					} else {
						if (this.mPendingCloseCamera) {
							this.mPendingCloseCamera = false;
							closeCamera = true;
						}
					}
					break;
				default:
					break;
			}
		}
		
		// Exit thread
		if (exitThread) {
			this.exit();
		} else if (closeCamera) {
			this.closeCamera();
		}
		
		LOG.W("CameraThread", "endCaptureVideo() - end");
	}
	public final Path getRecordingVideoFilePath(){	
		return mRecordingVideoFilePath;
	}
	/**
	 * Start video recording.
	 * @return Handle of this video capture. Returns null if not able to start video recording.
	 */
	public final CaptureHandle startVideoRecording() {
		LOG.W("CameraThread", "startVideoRecording()");
		
		// Prepare parameter
		CaptureHandle handle = new CaptureHandle(CameraMode.Video, this.cameraType.getValue());
		LOG.V("CameraThread", "startVideoRecording() - Create handle : '", handle.name, "'");
		
		// Accept handle
		if (Thread.currentThread() != this) {
			if (this.mCameraHandler != null) {
				final CaptureHandle asyncHandle = handle;
				this.invokeAsync(new Runnable() {
					@Override
					public void run() {
					CameraThread.this.startVideoRecordingInternal(asyncHandle, false);
				}});
			} else {
				LOG.E("CameraThread", "startVideoRecording() - No camera handler");
				handle = null;
			}
		} else {
			this.startVideoRecordingInternal(handle, false);
		}
		
		// Complete
		return handle;
	}


	/**
	 * Starts recording in two passes. The first pass (isShutterSoundPlayed false) validates state
	 * and storage, moves to Starting, plays the start sound and queues a rerun of this method. The
	 * rerun passes true, skips the checks already done and builds and starts the MediaRecorder.
	 * When no sound is needed, a single first pass goes straight through.
	 */
	private void startVideoRecordingInternal(final CaptureHandle handle, boolean isShutterSoundPlayed)
	{
		// With the API2 video feature enabled and a video capture session active, the whole start
		// is handed to the V2 path and nothing below runs.
		if(FeatureConfig.enableVideoAPI2() && mCaptureSessionType == CaptureSessionType.CaptureSession_Video)
		{
			startVideoRecordingInternalV2(handle, isShutterSoundPlayed);
			return;
		}

		LOG.V("CameraThread","startVideoRecordingInternal() - Start");
		LOG.V("CameraThread","startVideoRecordingInternal() - Handle : '", handle.name, ("'"));

		// Check state
		if(isShutterSoundPlayed)
		{
			// The rerun expects Starting because the first pass set it. Any other state means the
			// attempt was cancelled or superseded in between.
			if(!recordingState.isValueEquals(RecordingState.Starting))
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Invalid state : " + String.valueOf(recordingState.getValue()));
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		else
		{
			if(!recordingState.isValueEquals(RecordingState.Ready))
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Invalid state : " + String.valueOf(recordingState.getValue()));
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}

		// Check storage state
		if(!isShutterSoundPlayed && !this.checkCanTakeRecorder())
		{
			LOG.E("CameraThread","startVideoRecordingInternal() - Storage error");
			this.raiseCaptureFailedEvent(handle, CaptureFailedReason.StorageError);
			return;
		}
		// Check internal data space
		if(!isShutterSoundPlayed)
		{
			this.checkInternalDataSpace();
			if(!hasEnoughInternalDataSpace.getValue())
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Low internal data space");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.LowInternalDataSpace);
				return;
			}
		}

		// Start recording
		mCurrentVideoCaptureHandle = handle;

		// Record current state
		if(recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting))
		{
			captureStartingEvent.raise(this, new CaptureEventArgs(handle));
		}

		// Play recording start sound first, recording is started again after it
		if(!isShutterSoundPlayed && isShutterSoundNeeded() && mAudioManager != null)
		{
			// Load recording start sound if needed
			if(mRecordingStartSoundHandle == null)
				mRecordingStartSoundHandle = mAudioManager.loadSoundToMemory(R.raw.recstart);

			mAudioManager.playInMemorySound(mRecordingStartSoundHandle, 0, false);
			if(this.mCameraHandler != null)
			{
				long delayTime = 0;
				// Clears any queued 10044 message before queueing the rerun.
				this.mCameraHandler.removeMessages(10044);
				// The message carries the handle plus true, so the rerun enters as the second pass
				// and keeps the Starting state.
				Message msg = Message.obtain(mCameraHandler, 10045, new Object[] { handle, true });
				// Without Bluetooth A2DP the rerun has no delay. With it, the delay is 1500 ms
				// minus the camera's camcorder start offset; for example, an offset of 300 gives
				// 1200 ms.
				if(mAudioManager.isBluetoothA2dpOn())
					delayTime = (1500l - cameraType.getValue().getCamcorderStartOffset());
				LOG.V("CameraThread","startVideoRecordingInternal() - delayTime: ", delayTime);
				mCameraHandler.sendMessageDelayed(msg, delayTime);
			}
			else
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - No camera handler");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			}
			// The first pass ends here; recording itself starts on the rerun.
			return;
		}
		else
		{
			// Reached on the rerun or when no start sound is played. If another process holds
			// audio, it must be force-released before recording can continue.
			IAudioManager.ProcessType wpt = mAudioManager.checkOwnAudioResourceProcess();
			if (IAudioManager.ProcessType.None != wpt) {
				// When the release succeeds, the UI is told with 10110 and the start goes on. When
				// it fails, the reason depends on which process holds audio, and the state goes
				// back to Ready.
				if (mAudioManager.forceReleaseAudioResource()) {
					MessageHandler.sendObtainMessage(mUIHandler, 10110, 0, 0, null);
				} else {
					if (wpt == IAudioManager.ProcessType.Kineto_SmartWifi) {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.WifiCalling);
					} else if(wpt == IAudioManager.ProcessType.Other_HightPriority_Process) {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.NoAudioResource);
					} else {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					}
					
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					return;
				}
			}
		}

		// Only the first pass throws away a leftover recorder; the rerun keeps any existing
		// instance.
		if(!isShutterSoundPlayed && mRecorder != null)
		{
			LOG.E("CameraThread","startVideoRecordingInternal() - mRecorder != null");
			this.releaseMediaRecorder();
		}

		if(mRecorder == null)
			mRecorder = new MediaRecorder();

		if (null == mCamController) {
			LOG.E("CameraThread","startVideoRecordingInternal() - Camera is closed");
			this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			return;
		}

		// Prepare MediaRecorder
		boolean prepareMediaRecorderFailed = false;
		try
		{
			// Set recording mode
			if(mAudioManager != null)
				mAudioManager.setParameters("CAMCORDER_MODE=ON");
			this.disableVibration();
			// Prepare MediaRecorder parameters
			MediaRecorderParameters parameters = new MediaRecorderParameters();
			ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
			CaptureMode currentCaptureMode = captureModeManager != null ? captureModeManager.captureMode.getValue() : null;
			// Hyperlapse leaves the camera off the parameters, so parameters.getCamera() is null
			// later and the camera is not unlocked or cleared of preview callbacks.
			if(currentCaptureMode instanceof HyperlapseVideoCaptureMode)  {
				LOG.V("CameraThread","Skip setCamera() for HyperlapseVideo mode");
			} else {
				parameters.setCamera(mCamController.getCamera());
			}

			// Check preview resource
			synchronized (this.mCameraActivity.getPreviewResourceLock())
			{
				if(!this.mCameraActivity.isPreviewResourceReady())
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Preview resource is unavailable");
					prepareMediaRecorderFailed = true;
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
					return;
				}
			}

			// Set video file format
			final ISlowmotionVideoController slowmotionVideoController = mComponentManager.getComponent(ISlowmotionVideoController.class);

			// This file format choice must stay in step with the output format chosen in the
			// default setup below. The MKV condition here is the same as the one used for the MKV
			// output format, so the file extension matches the container.
			if(this.cameraType.getValue().is3DCamera())
				mRecordingVideoFileFormat = FileFormat.Mpeg4For3D;
			else if(DisplayDevice.supportOnlyMP4VideoFormat() && !this.isMMSRecording())
			{
				if(IsEqualOrAbove720p()
						&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
						&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
						&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
				{
					mRecordingVideoFileFormat = FileFormat.Mkv;
				}
				else
					mRecordingVideoFileFormat = FileFormat.Mpeg4;
			}
			else
				mRecordingVideoFileFormat = FileFormat.ThreeGPP;
			FileCounter videoFileCounter = null;
			mRecordingVideoFilePath = null;

			// Check requested file path
			if(mRequestedFilePath != null)
			{
				if(!FileUtility.createDirectories(mRequestedFilePath.directoryPath))
					LOG.E("CameraThread","startVideoRecordingInternal() - Fail to create directory '" + mRequestedFilePath.directoryPath + "'");
				else
				{
					String requestedFileExtension = Path.getExtension(mRequestedFilePath.fileName).toLowerCase();
					// The requested extension is lower-cased before comparing. On a mismatch the
					// requested path is ignored and a DCF path is generated instead.
					if(requestedFileExtension.equals(mRecordingVideoFileFormat.fileNameExtension))
					{
						LOG.V("CameraThread","startVideoRecordingInternal() - Use requested file path");
						mRecordingVideoFilePath = mRequestedFilePath;
					}
					else
					{
						LOG.E("CameraThread","startVideoRecordingInternal() - Format mismatch, requested file name extension is '"
								+ requestedFileExtension + "', but actual format is " + mRecordingVideoFileFormat);
					}
				}
			}

			// Find available file location
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath == null)
			{
				// Get default directory name
				String rootDir = DCFUtility.getDcimPath(this.getProperty(PROPERTY_STORAGE));

				// Find next available directory/file counter
				Reference<Integer> directoryCounter = new Reference<Integer>();
				Reference<Integer> fileCounter = new Reference<Integer>();
				if (DCFUtility.findNextDirAndFileCounters(this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS),
						rootDir, VIDEO_DCF_INFO, this.mRecordingVideoFileFormat, directoryCounter, fileCounter) == false)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot find available video file location, please check the storage card");
					LOG.E("CameraThread","startVideoRecordingInternal() - Camera app finished");
					this.releaseMediaRecorder();
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					return;
				}
				// The counters found become the directory and file parts of the generated DCFPath,
				// and the file counter is kept for persisting once recording has started.
				FileCounter availableDirectoryCounter = new FileCounter(directoryCounter.target);
				videoFileCounter = new FileCounter(fileCounter.target);

				// Set file path
				this.mRecordingVideoFilePath = new DCFPath(
						Path.combine(rootDir, DCFUtility.getDirectoryName(VIDEO_DCF_INFO, availableDirectoryCounter)), 
						DCFUtility.getFileName(VIDEO_DCF_INFO, videoFileCounter, this.mRecordingVideoFileFormat), 
						availableDirectoryCounter, 
						videoFileCounter
						);
			}
			// Log debug message
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null)
				LOG.W("CameraThread","startVideoRecordingInternal() - Save video: default directory name = " + this.mRecordingVideoFilePath.directoryPath + ", default file name = " + this.mRecordingVideoFilePath.fileName);

			// Setup MediaRecorder by handler
			boolean mediaRecorderHandled = false;
			List<IRecorderSetupHandler> recorderSetupHandlers = this.mComponentManager.getComponents(IRecorderSetupHandler.class);
			// Setup handlers are tried from last to first. The first one that returns true wins
			// and the loop breaks. With no file path, no handler is asked and the default setup
			// runs. A throw from any handler aborts the whole start.
			for(int i = recorderSetupHandlers.size() - 1 ; i >= 0 ; --i)
			{
				IRecorderSetupHandler recorderSetupHandler = recorderSetupHandlers.get(i);
				try {
					if (mRecordingVideoFilePath == null || !recorderSetupHandler.setupMediaRecorder(parameters, mRecordingVideoFilePath))
						continue;
					LOG.V("CameraThread","prepare mediaRecorder parameter, it is handled by '", ((Component) recorderSetupHandler).getName(), "'");
					mediaRecorderHandled = true;
				}
				catch (Throwable re)	{
					LOG.E("CameraThread","prepare mediaRecorder parameter fail",re);
					prepareMediaRecorderFailed = true;
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					return;
				}
				break;
			}

			// Setup MediaRecorder by default process
			if(!mediaRecorderHandled)
			{
				LOG.V("CameraThread","startVideoRecordingInternal() - Use default prepare mediaRecorder process");

				// Get rotation property
				int rotation = captureRotation.getValue().deviceOrientation;
				int orientation = cameraType.getValue().orientation;
				if (cameraType.getValue().isMainCamera()) {
					rotation = orientation + rotation;
				} else {
					rotation = orientation - rotation;
				}
				// 3D recording is always written with rotation 0.
				if (cameraType.getValue().is3DCamera()) {
					LOG.V("CameraThread","startVideoRecordingInternal() - set rotation landscape while 3D video mode");
					rotation = 0;
				}
				rotation = rotation % 360;
				if(rotation < 0)
					rotation += 360;

				LOG.W("CameraThread","startVideoRecordingInternal() - set rotation, mCaptureRotation = " + rotation);

				// The orientation hint is applied only where the device supports camcorder
				// rotation; otherwise the computed value is only logged.
				if (DisplayDevice.supportCamcorderRotate())
					parameters.setOrientationHint(rotation);

				CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				// Stereo needs device support. If the user cannot choose, or settings are null, it
				// is on; otherwise the setting decides.
				final boolean isStereoRecordEnable =
						DisplayDevice.supportStereoRecord()
						&& (!FeatureConfig.canSelectStereoAudioRecording() || settings == null
						|| settings.isStereoRecordingEnabled.getValue());

				// Audio is recorded unless the feature lets the user turn it off and the setting
				// says off. Without audio no audio source, rates or encoder are set.
				boolean isRecordWithVoice = true;
				if (FeatureConfig.canSelectRecordWithAudio() && null != settings && false == settings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO))
					isRecordWithVoice = false;

				if (isRecordWithVoice) {
					if (DisplayDevice.supportStereoRecord()) {
						if (isStereoRecordEnable) {
							setSoundEffect(true, captureRotation.getValue());
							enableSoundEffect();
							LOG.V("CameraThread","startVideoRecording() - Enable stereo recording");
						} else {
							setSoundEffect(false, captureRotation.getValue());
							enableSoundEffect();
							LOG.V("CameraThread","startVideoRecording() - Disable stereo recording");
						}
					} else {
						setSoundEffect(false, captureRotation.getValue());
						enableSoundEffect();
						LOG.V("CameraThread","startVideoRecording() - Disable stereo recording");
					}
					// Set audio source
					parameters.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				}
				parameters.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				// Set file format
				if (FeatureConfig.isEnabledMKVHandle()) {
					// The MKV flag is cleared first so it is true only when the MKV branch below
					// is taken.
					this.isMKVFormat.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
				}

				if (DisplayDevice.supportOnlyMP4VideoFormat())
				{
					if (IsEqualOrAbove720p()
							&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
							&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
							&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
					{
						if (cameraType.getValue().isMainCamera() && Is1080p()
								&& FeatureConfig.Enable1080pVideoStabilization()) {
							LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE");
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE);
						} else {
							LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.MKV");
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV);
						}
						this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
						if (FeatureConfig.isEnabledMKVHandle()) {
							this.isMKVFormat.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
						}
					}
					else if (BUILD_SDK_INT >= Build.VERSION_CODES.N)
					{
						if (mAudioManager.is3DAudioSupported() && !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue())) {
							try {
								if (cameraType.getValue().isMainCamera() && Is1080p()
										&& FeatureConfig.Enable1080pVideoStabilization()) {
									LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE");
									parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE);
								} else {
									LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND");
									parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND);
				                }
							} catch (Throwable e) {
								LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set file format", e);
							}
						} else {
							if (cameraType.getValue().isMainCamera() && Is1080p()
									&& FeatureConfig.Enable1080pVideoStabilization()) {
								LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.V_STABILIZE");
								parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE);
							} else {
								LOG.V("CameraThread","recorderParameters.setOutputFormat: MediaRecorder.OutputFormat.MPEG_4");
								parameters.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							}
		                }

						this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
					}
					else
					{
						// When MPEG_4_PAUSEABLE equals Integer.MIN_VALUE, plain MPEG_4 is used and
						// pause is reported unsupported.
						if(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE != Integer.MIN_VALUE)
						{
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE);
							this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
						}
						else
						{
							parameters.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
						}
					}
				}
				else
				{
					parameters.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
				}

				// Set output file
				if(mRecordingVideoFilePath != null) {
					parameters.setOutputFile(mRecordingVideoFilePath.getFullPath());
				}

				// Setup video encoding bit rate
				try
				{
					int videoEncodingBitRate = this.mResolutionManager.videoBitRate.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Video bit rate : " + videoEncodingBitRate);
					parameters.setVideoEncodingBitRate(videoEncodingBitRate);
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set video bit rate", e);
				}

				// Setup video duration limit
				try
				{
					Duration maxVideoDuration = this.mResolutionManager.maxVideoDuration.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Maximum video duration : " + maxVideoDuration);
					// An infinite duration sets no limit. The milliseconds are cast to int, so a
					// limit must stay below 2^31-1 ms (about 24.8 days) to keep its value.
					if(!maxVideoDuration.isInfinite())
						parameters.setMaxDuration((int)maxVideoDuration.getMilliseconds());
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set maximum video file size", e);
				}

				// Setup file size limit
				try
				{
					long maxVideoFileSize = this.mResolutionManager.maxVideoFileSize.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Maximum video file size : " + maxVideoFileSize);
					parameters.setMaxFileSize(maxVideoFileSize);
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set maximum video file size", e);
				}

				// Setup video frame rate
				int vfr = 30;
				if(isMMSRecording())
					vfr = FeatureConfig.getMMSVideoFrameRate();
				parameters.setVideoFrameRate(vfr);
				LOG.V("CameraThread","startVideoRecordingInternal() - setVideoFrameRate:"+vfr);

				// Setup video size
				Resolution videoResolution = this.mResolutionManager.videoResolution.getValue();
				if(videoResolution == null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - No video resolution");
					prepareMediaRecorderFailed = true;
					this.mCameraActivity.restoreBackgrounddataSetting();
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
					return;
				}
				parameters.setVideoSize(new Size(videoResolution.getWidth(), videoResolution.getHeight()));
				LOG.V("CameraThread","startVideoRecordingInternal() - setVideoSize: width = "+videoResolution.getWidth()+", height = "+videoResolution.getHeight());

				// Setup video encoder
				int videoEncoder = getVideoEncoder(videoResolution);
				LOG.V("CameraThread","startVideoRecordingInternal() - Video encoder : ", videoEncoder);
				parameters.setVideoEncoder(videoEncoder);

				// Setup audio parameters
				if (isRecordWithVoice){
					// At 720p and above: HD audio gives 96 kHz (with FLAC below); otherwise 192
					// kbps at 48 or 44.1 kHz. Below 720p the rates are set only when AMR-NB is not
					// used.
					if (IsEqualOrAbove720p()) {
						if (this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
								&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue())) {
							parameters.setAudioSamplingRate(96000);
						} else {
							parameters.setAudioEncodingBitRate(192000);
							if (DisplayDevice.needForce48KAudioSamplingRate()) {
								parameters.setAudioSamplingRate(48000);
							} else {
								parameters.setAudioSamplingRate(44100);
							}
						}
						// Background data is turned off for 720p and above. The failure paths
						// after this point call restoreBackgrounddataSetting to undo it.
						mCameraActivity.setBackgroundDataSetting(false);
					} else if (!NeedToApplyAMR_NB()) {
						if (videoResolution.equals(Resolution.Video_QHD) || videoResolution.equals(Resolution.Video_WVGA))
							parameters.setAudioEncodingBitRate(96000);
						else
							parameters.setAudioEncodingBitRate(64000);
						if (DisplayDevice.needForce48KAudioSamplingRate()) {
							parameters.setAudioSamplingRate(48000);
						} else {
							parameters.setAudioSamplingRate(44100);
						}
					}

					// Set audio encoder
					if (NeedToApplyAMR_NB()) {
						LOG.I("CameraThread","AMR_NB");
						parameters.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					} else {
						if (isStereoRecordEnable)
							parameters.setAudioChannels(2);
						else
							parameters.setAudioChannels(1);
						if(IsEqualOrAbove720p()
								&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
								&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
						{
							LOG.I("CameraThread","FLAC");
							parameters.setAudioEncoder(HtcMediaRecorderUtils.AudioEncoder.FLAC);
						}
						else
						{
							LOG.I("CameraThread","AAC");
							parameters.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						}
					}
				}
			}

			// Raise event for MediaRecorder parameters setup
			try
			{
				// Listeners get the recorder and the parameters before the parameters are applied.
				// Any exception here aborts the start as a driver failure.
				this.preparingParamsBeforeRecording.raise(this, new MediaRecorderParamsSetupEventArgs(this.mCurrentVideoCaptureHandle, mRecorder, parameters));
			}
			catch(Exception ex)
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - recorder prepare failed for preparingParamsBeforeRecording : " + ex);
				prepareMediaRecorderFailed = true;
				this.mCameraActivity.restoreBackgrounddataSetting();
				this.releaseMediaRecorder();
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// Preview callbacks are stopped and the camera unlocked before the recorder takes it,
			// and only when a camera was attached.
			if(parameters.getCamera() != null)
			{
				// Stop reading camera frames
				this.mCanSetPreviewCallback = false;
				this.clearPreviewCallback();

				// Unlock camera
				this.mCamController.unlock();
				LOG.V("CameraThread","startVideoRecordingInternal() - start video recording: unlock camera");
			}
			
			// Apply parameters to MediaRecorder
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null) {
				parameters.doSetMediaRecorderParameters(mRecorder);
			}
			if(mServiceModeVideoFileDescriptor != null) {
				parameters.doSetMediaRecorderParameters(mRecorder);
				mRecorder.setOutputFile(this.mServiceModeVideoFileDescriptor.getFileDescriptor());
			}
			try
			{
				// Prepare MediaRecorder
				mRecorder.prepare();
			}
			catch(Exception ex)
			{
				if(mRecordingVideoFilePath != null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - recorder prepare failed for " + mRecordingVideoFilePath.getFullPath());
				}
				this.resetServiceModeVideoFileDescriptor();
				prepareMediaRecorderFailed = true;
				this.mCameraActivity.restoreBackgrounddataSetting();
				this.releaseMediaRecorder();
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// The recording timer is restarted only after prepare succeeds.
			this.mRecordingTimer.restart();

			// Start recording
			try
			{
				Handle timerHandle = null;
				boolean isStartRecordingByComponent = false;

				// Start recording by component
				List<IVideoCaptureHandler> videoCaptureHandlers = this.mComponentManager.getComponents(IVideoCaptureHandler.class);

				// Listeners are set before start so early info and error callbacks are delivered.
				mRecorder.setOnInfoListener(this.mInfoListener);
				mRecorder.setOnErrorListener(this.mErrorListener);

				// Preview is checked again under the lock because it may have gone away during
				// prepare; holding the lock keeps it stable through start.
				synchronized (this.mCameraActivity.getPreviewResourceLock())
				{
					if(!this.mCameraActivity.isPreviewResourceReady())
					{
						LOG.E("CameraThread","startVideoRecordingInternal() - Preview resource is unavailable");
						prepareMediaRecorderFailed = true;
						this.releaseMediaRecorder();
						mCurrentVideoCaptureHandle = null;
						recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
						return;
					}

					try
					{
						// Start recording by component
						for(int i =  videoCaptureHandlers.size() - 1 ; i >= 0 ; --i)
						{
							this.mVideoCaptureHandler = videoCaptureHandlers.get(i);
							if(!this.mVideoCaptureHandler.startVideoRecording(handle, mRecorder))
								continue;

							LOG.V("CameraThread","startVideoRecordingInternal() - Video recording process is handled by '", ((Component) mVideoCaptureHandler).getName(), ("'"));
							isStartRecordingByComponent = true;
							mRecordingStartTime = SystemClock.elapsedRealtime();

							// Below Android N, a handler that cannot pause turns pause support
							// off.
							if(BUILD_SDK_INT < Build.VERSION_CODES.N)
							{
								if(!this.mVideoCaptureHandler.canPause())
									isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
							}
							break;
						}

						// Start recording by default process
						if(!isStartRecordingByComponent)
						{
							LOG.V("CameraThread","startVideoRecordingInternal() - Use default start recording process");
							// Start 'timeout timer'
							if(mTimeoutController != null)
								timerHandle = mTimeoutController.startTimer("Start recording", 5000L, mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
							else
								timerHandle = null;
							this.mVideoCaptureHandler = null;
							LOG.W("CameraThread","startVideoRecordingInternal() - MediaRecorder.start() - Start");
							
							mRecorder.start();
							mRecordingStartTime = SystemClock.elapsedRealtime();
							LOG.W("CameraThread","startVideoRecordingInternal() - MediaRecorder.start() - End");
							try {
								LOG.V("CameraThread","startVideoRecordingInternal() - setHtcParameter CamD:" + cameraType.getValue().id);
								// Failing to set the CamD parameter is logged and does not stop
								// the recording.
								HtcMediaRecorderUtils.setHtcParameter(mRecorder, "CamD", cameraType.getValue().id);
							} catch (Throwable tw) {
								LOG.E("CameraThread","startVideoRecordingInternal() - setHtcParameter CamD:" + tw);
							}
						}

						// Mute system sound
						if(mAudioManager != null)
							mAudioManager.setNotificationStreamMute(true);
					}
					finally
					{
						// Stop 'timeout timer'
						if(this.mTimeoutController != null && !isStartRecordingByComponent)
							this.mTimeoutController.stopTimer(timerHandle);
					}
				}

				// Change state
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Started);
				mIsVideoRecordingStarted = true;
				LOG.I("[ANALYTIC_com.htc.camera2]", "[record_video]complete");
				// Notify capture started
				this.captureStartedEvent.raise(this, new CaptureEventArgs(handle));
			}
			catch(Throwable ex)
			{
				if(mRecordingVideoFilePath != null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - recorder start failed for " + mRecordingVideoFilePath.getFullPath(), ex);
				}
				this.resetServiceModeVideoFileDescriptor();
				this.mVideoCaptureHandler = null;
				prepareMediaRecorderFailed = true;
				this.releaseMediaRecorder();
				try
				{
					// Reconnect
					LOG.V("CameraThread","startVideoRecordingInternal() - Reconnect camera device");
					this.mCamController.reconnect();
				}
				catch(IOException ex2)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Camera reconnect exception.",ex2);
				}
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// Backup counter value
			if(videoFileCounter != null)
			{
				CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				if(settings != null)
					settings.set("counter_video", videoFileCounter.mainCounter);
			}

			// Set recording flag and lock semaphore
			this.isRecording.setValue(mPropertyOwnerKey, true);
			try
			{
				LOG.V("CameraThread","startVideoRecordingInternal() - Lock semaphore");
				this.m_SemaphoreRecording.acquire();
			}
			catch (InterruptedException e)
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Fail to lock semaphore", e);
			}
		}
		catch (Exception ex)
		{
			LOG.E("CameraThread","Fait to start recording", ex);
		}
		finally
		{
			// Restore the environment
			if (prepareMediaRecorderFailed) {
				if(mAudioManager != null)
					mAudioManager.setNotificationStreamMute(false);
				this.enableVibration();
			}
		}

		LOG.V("CameraThread","startVideoRecordingInternal() - end");
	}
	
	/**
	 * Start video recording in internal mode.
	 * @param handle The capture handle represents the video recording operation.
	 */
	private void startVideoRecordingInternalV2(final CaptureHandle handle, boolean afterShutterSound)
	{
		LOG.V("CameraThread", "startVideoRecordingInternalV2() - Start");
		LOG.V("CameraThread", "startVideoRecordingInternalV2() - Handle : '", handle.name, "'");
		
		// The first pass must find Ready. The pass with afterShutterSound true must find Starting,
		// because the first pass already set Starting before it scheduled the delayed message.
		if (!afterShutterSound)
		{
			if (!this.recordingState.isValueEquals(RecordingState.Ready))
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		else
		{
			if (!this.recordingState.isValueEquals(RecordingState.Starting))
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		
		// mark as working
		mCurrentVideoCaptureHandle = handle;
		
		// update state
		if (this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting))
		{
			// Raised only when setValue returns true. On the pass after the shutter sound the
			// state is already Starting, so captureStartingEvent is not raised a second time.
			this.captureStartingEvent.raise(this, new CaptureEventArgs(handle));
		}
		LOG.V("CameraThread","startVideoRecordingInternalV2 update state");
		
		// play in-memory sound, then continue when the shutter sound message arrives
		if (!afterShutterSound && this.isShutterSoundNeeded() && this.mAudioManager != null)
		{
			if(this.mRecordingStartSoundHandle == null){				
				this.mRecordingStartSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.recstart);				
			}
			this.mAudioManager.playInMemorySound(this.mRecordingStartSoundHandle, 0, false);
			if(this.mCameraHandler != null)
			{				
				// Pending 10044 messages are dropped before the delayed continuation is posted.
				this.mCameraHandler.removeMessages(10044);
				// The payload pairs the handle with true, which matches this method's parameters
				// for the pass that skips the sound.
				Message msg = Message.obtain(mCameraHandler,
					10045,
					new Object[] {
						handle,
						true
					});

				// The recording waits so the start sound is not recorded. With Bluetooth A2DP the
				// wait is 1500 ms minus the camera type's start offset; for example, an offset of
				// 200 gives 1300 ms.
				long delayTime = 300;// delay 300ms
				if(mAudioManager.isBluetoothA2dpOn()){
					delayTime = 1500L- this.cameraType.getValue().getCamcorderStartOffset();
				}
				LOG.V("CameraThread", "startVideoRecordingInternalV2() - delayTime: ", delayTime);
				this.mCameraHandler.sendMessageDelayed(msg,delayTime);
			}else{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - No camera handler");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			}	
		}
		else
		{
			IAudioManager.ProcessType processType = mAudioManager.checkOwnAudioResourceProcess();
			if (processType != IAudioManager.ProcessType.None)
			{
				// If the audio resource cannot be taken from its owner, the owning process type
				// selects the failure reason, and the state goes back to Ready.
				if (!mAudioManager.forceReleaseAudioResource())
				{
					// If can't release audio resource, notification user by event.
					if(processType == IAudioManager.ProcessType.Kineto_SmartWifi){
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.WifiCalling);					
					}
					else if(processType == IAudioManager.ProcessType.Other_HightPriority_Process){
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.NoAudioResource);											
					}
					else{
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);															
					}
					this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Ready);				
					return;
				}else{
					MessageHandler.sendObtainMessage(this.mUIHandler,
							10110,0,0,null);	
				}
			}
			// Create media recorder
			if (this.mCamController == null)
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Camera is closed");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
			boolean isExceptionOccurred = false;
			try
			{
				if (mAudioManager != null)
				{
					mAudioManager.setParameters("CAMCORDER_MODE=ON");
					
				}					
				
				// The 1080p 60 fps mode always uses the normal recorder. Otherwise a preview rate
				// of 23 fps or less counts as low light; for example, 15 fps does.
				if(this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()){
					createMediaRecorder(false,false,false);
				}	
				else{
					if(this.mCamController.getPreviewFpsWithExposureTime()<=23)					
						createMediaRecorder(true,false,false);
					else
						createMediaRecorder(false,false,false);
				}
				// Restarted before start so the elapsed time covers only this recording. Pause
				// stops the timer and resume starts it again.
				mRecordingTimer.restart();
				
				// Start recording
				try
				{	
					boolean isCaptureHandled = false;
					Handle timeoutHandle = null;
					final List<IVideoCaptureHandler> captureHandlers = this.mComponentManager.getComponents(IVideoCaptureHandler.class);					
					mRecorder.setOnInfoListener(mInfoListener);
					mRecorder.setOnErrorListener(mErrorListener);
					// The preview resource lock is held for the whole start, so the preview
					// resource cannot change between the readiness check and the start.
					synchronized (this.mCameraActivity.getPreviewResourceLock())
					{
						if(!this.mCameraActivity.isPreviewResourceReady()){
							LOG.E("CameraThread", "startVideoRecordingInternalV2() - Preview resource is unavailable");
							// Send back to Ready
							isExceptionOccurred = true;           		
							this.releaseMediaRecorder();	
							mCurrentVideoCaptureHandle = null;
							this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
							this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
							return;
						}
						// try to use custom capture handler
						try
						{
							// Handlers are tried from last to first, and the first one that
							// returns true owns the recording. It stays in mVideoCaptureHandler so
							// that pause and resume go to the same handler.
							for (int i = (captureHandlers.size() - 1); i >= 0; --i)
							{
								this.mVideoCaptureHandler = captureHandlers.get(i);
								if (this.mVideoCaptureHandler.startVideoRecording(handle, this.mRecorder))
								{
									LOG.V("CameraThread", "startVideoRecordingInternalV2() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
									isCaptureHandled = true;
									this.mRecordingStartTime = SystemClock.elapsedRealtime();
									// Below Android N the platform MediaRecorder has no pause, so
									// a handler that cannot pause turns off pause support.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
									{
										if (this.mVideoCaptureHandler != null &&
											!this.mVideoCaptureHandler.canPause())
										{
											this.isVideoPauseSupported.setValue(this.mPropertyOwnerKey, false);
										}
									}
									break;
								}
							}	
							// start timeout controller
							if (!isCaptureHandled)
							{		
								LOG.V("CameraThread", "startVideoRecordingInternalV2() - Use default start recording process");
								// The 5000 ms timer covers only the default start. The finally
								// stops it, so it can only fire if start blocks for longer than
								// that.
								if (mTimeoutController != null)
								{
									timeoutHandle = mTimeoutController.startTimer("Start recording", 5000L,
											this.mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
								}
								// Cleared so that pause and resume use the default MediaRecorder
								// path.
								this.mVideoCaptureHandler = null;
								this.mRecorder.start();		
								LOG.V("CameraThread", "startVideoRecordingInternalV2() start video");
								this.mRecordingStartTime = SystemClock.elapsedRealtime();	
								try
								{									
									LOG.V("CameraThread", "startVideoRecordingInternalV2() - setHtcParameter CamD:" + this.cameraType.getValue().id);
									// A failure here is only logged and does not abort a recording
									// that has already started.
									HtcMediaRecorderUtils.setHtcParameter(this.mRecorder, "CamD", this.cameraType.getValue().id);
								}
								catch (Throwable hg)
								{
									LOG.E("CameraThread", "startVideoRecordingInternalV2() - setHtcParameter CamD:" + hg);
								}			
								
							}
							if( this.mAudioManager!=null)								
							{			
								// The notification stream stays muted while recording. The finally
								// below unmutes it only when the start failed.
								this.mAudioManager.setNotificationStreamMute(true);								
							}
						}
						finally
						{
							// stop timeout controller
							if (this.mTimeoutController != null && !isCaptureHandled)
							{
								this.mTimeoutController.stopTimer(timeoutHandle);
							}
						}
					}
					this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
					this.mIsVideoRecordingStarted = true;
					LOG.I("[ANALYTIC_com.htc.camera2]", "[record_video]complete");
					this.captureStartedEvent.raise(this, new CaptureEventArgs(handle));
					
				}
				catch (Throwable ex)
				{
					// Any failure while starting releases the recorder and reconnects the camera.
					// The state returns to Ready and DriverFail is reported. A reconnect
					// IOException is only logged.
					if (mRecordingVideoFilePath != null)
					{
						LOG.E("CameraThread", "startVideoRecordingInternalV2() - recorder start failed for " + mRecordingVideoFilePath.getFullPath(), ex);
					}
					this.resetServiceModeVideoFileDescriptor();
					this.mVideoCaptureHandler = null;
					isExceptionOccurred = true;
					this.releaseMediaRecorder();						
					try{
						LOG.V("CameraThread", "startVideoRecordingInternalV2() - Reconnect camera device");
						this.mCamController.reconnect();
					}
					catch (IOException iex){
						LOG.E("CameraThread", "startVideoRecordingInternalV2() - Camera reconnect exception.",iex);
					}
					this.mCurrentVideoCaptureHandle = null;													
					this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);					
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);	
					return;
				}
				if (this.mFileCounter != null)
				{
					CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					if(cameraSettings != null){
						cameraSettings.set("counter_video", this.mFileCounter.mainCounter);
					}
				}
				this.isRecording.setValue(mPropertyOwnerKey, true);
				// try to lock semaphore for video recording
				try
				{
					LOG.V("CameraThread", "startVideoRecordingInternalV2() - Lock semaphore");
					// Acquire blocks this thread until a permit is free. An interrupt is only
					// logged, and the recording still counts as started.
					this.m_SemaphoreRecording.acquire();
				}
				catch (InterruptedException ex)
				{
					LOG.E("CameraThread", "startVideoRecordingInternalV2() - Fail to lock semaphore", ex);
				}
			}
			catch (Exception ex)
			{
				// Exceptions reaching this point are only logged. The cleanup in finally runs only
				// if isExceptionOccurred was set.
				LOG.E("CameraThread", "Fait to start recording", ex);
			}
			finally
			{
				if (isExceptionOccurred)
				{
					if (this.mAudioManager != null)
					{
						this.mAudioManager.setNotificationStreamMute(false);
					}				
					this.enableVibration();					
				}
			}
			LOG.V("CameraThread", "startVideoRecordingInternalV2() - end");
		}
	}
	
	/*
	------------------------------------------------------------------------
		Pause video recording
	-------------------------------------------------------------------------
	*/
	/**
	 * Pause video capture.
	 */
	public final void pauseVideoRecording()
	{
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					pauseVideoRecordingInternal();
				}
			});
		}
		else
		{
			this.pauseVideoRecordingInternal();
		}
	}

	/**
	 * Pause video recording in internal mode.
	 */
	private final void pauseVideoRecordingInternal()
	{
		if(this.recordingState.equals(RecordingState.Started)){
			boolean ret = false;
			this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Pausing);
			try{
				// The handler that started the recording gets the first chance to pause it. The
				// default path runs only if that handler declines or is absent.
				if(this.mVideoCaptureHandler != null && this.mVideoCaptureHandler.pauseVideoRecording(this.mCurrentVideoCaptureHandle, this.mRecorder))
				{
					LOG.V("CameraThread", "pauseVideoRecordingInternal() - Video recording process is handled by '",((Component)this.mVideoCaptureHandler).getName(), "'");
					ret = true;
				}
				if(!ret)
				{
					LOG.V("CameraThread", "pauseVideoRecordingInternal() - Use default pause recording process");
					// MediaRecorder.pause exists only from Android N (API 24). Older releases go
					// through HtcMediaRecorderUtils.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{		
						this.mRecorder.pause();
						LOG.V("CameraThread", "pauseVideoRecordingInternal() - mRecorder.pause()");
					}
					else
					{
						HtcMediaRecorderUtils.pauseEx(this.mRecorder);
					}
				}
				this.mRecordingTimer.stop();				
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);				
			}catch(Throwable e){
				// On failure the state goes back to Started. The timer keeps running because
				// stop() comes after the pause call that threw.
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
				LOG.V("CameraThread", "pauseVideoRecordingInternal() - video recording paused fail:"+e.getMessage());
			}
			LOG.V("CameraThread", "pauseVideoRecordingInternal()");		
			
		}else{
			LOG.V("CameraThread", "pauseVideoRecordingInternal() - video recording is not in Started state");
		}
	}
	/*
	------------------------------------------------------------------------
		Resume video recording
	-------------------------------------------------------------------------
	*/
	/**
	 * Resume video capture.
	 */
	public final void resumeVideoRecording()
	{
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
					@Override
					public void run()
					{
						resumeVideoRecordingInternal();
					}
			});
		}
		else
		{
			this.resumeVideoRecordingInternal();
		}
	}

	/**
	 * Resume video recording in internal mode.
	 */
	private final void resumeVideoRecordingInternal()
	{
		if(this.recordingState.equals(RecordingState.Paused)){
			boolean ret = false;
			this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Resuming);
			try{
				if(this.mVideoCaptureHandler != null && this.mVideoCaptureHandler.resumeVideoRecording(this.mCurrentVideoCaptureHandle, this.mRecorder))
				{
					LOG.V("CameraThread", "resumeVideoRecordingInternal() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					ret = true;
				}
				if(!ret)
				{
					LOG.V("CameraThread", "resumeVideoRecordingInternal() - Use default resume recording process");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						this.mRecorder.resume();		
						LOG.V("CameraThread", "resumeVideoRecordingInternal() - mRecorder.resume()");
					}
					else
					{
						HtcMediaRecorderUtils.resumeEx(this.mRecorder);
					}
				}
				// The timer restarts only after a successful resume. On failure the state returns
				// to Paused.
				this.mRecordingTimer.start();
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);		
			}catch(Throwable e){
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);
				LOG.V("CameraThread", "resumeVideoRecordingInternal() - video recording resume failed:"+e.getMessage());
			}
			LOG.V("CameraThread", "resumeVideoRecordingInternal()");
		}else{
			LOG.V("CameraThread", "resumeVideoRecordingInternal() - video recording is not in Paused state");
		}
	}
	
	/**
	 * Get video encoder.
	 */
	private int getVideoEncoder(Resolution vdoRes)
	{
		int videoEncoder = MediaRecorder.VideoEncoder.H264;
		if (vdoRes.equals(Resolution.Video_QCIF) || vdoRes.equals(Resolution.Video_QCIF_Service))
		{
			// For QCIF the configured MMS encoder chooses H263. Any other value gives H264.
			videoEncoder = ("H263".equals(FeatureConfig.getMMSVideoEncoder())) ? MediaRecorder.VideoEncoder.H263 : MediaRecorder.VideoEncoder.H264;
		}
		else if (vdoRes.equals(Resolution.Video_720p) || vdoRes.equals(Resolution.Video_720p_Online))
		{
			// 720p always uses H264 and never reaches the MPEG-4 SP fallback below.
			videoEncoder = MediaRecorder.VideoEncoder.H264;
		}
		else if (vdoRes.equals(Resolution.Video_3840x2176) && DisplayDevice.isMTKPlatform()
				&& isCodecSupported("video/hevc", true))
		{			
			// platform-specific HEVC encoder id
			videoEncoder = 102;
		}
		else
		{
			if (DisplayDevice.notSupportH264())
			{
				// The MPEG-4 SP fallback applies only to resolutions not matched above, on devices
				// without H264.
				videoEncoder = MediaRecorder.VideoEncoder.MPEG_4_SP;
			}
		}
		return videoEncoder;
	}
	
	/**
	 * Create media recorder
	 */
	private void createMediaRecorder (boolean isLowLight,boolean isCreateTempFile,boolean isCreateTempFormat)
	{
		LOG.V("CameraThread", "createMediaRecorder - start"); 
		LOG.V("CameraThread", "createMediaRecorder - isLowLight: " + isLowLight + " ,isCreateTempFile: "+ 
			isCreateTempFile+ " ,isCreateTempFormat: "+ isCreateTempFormat);
		
		// Any earlier recorder is released first, so only one MediaRecorder is held at a time.
		if (this.mRecorder != null)
		{
			this.releaseMediaRecorder();			
		}
		
		this.mRecorder = new MediaRecorder();
		if (this.mRecorder != null)
		{
			MediaRecorderParameters mediaRecorderParameters = new MediaRecorderParameters();
			// A fresh parameters object is filled for each recorder, so no settings carry over
			// from the previous one.
			this.setMediaRecorder(mediaRecorderParameters, this.mRecorder, isLowLight ,isCreateTempFile ,isCreateTempFormat);				
		}		
		LOG.V("CameraThread", "createMediaRecorder - end"); 
	}

    /**
     * Builds the recording parameters in mrp, applies them to recorder and prepares it. If there
     * is no video resolution it returns before the encoders are set or prepare() is called, and
     * isMediaRecorderPrepare is left unchanged.
     */
    private void setMediaRecorder(MediaRecorderParameters mrp, MediaRecorder recorder, boolean isLowLight,
                                  boolean isTempSegment, boolean isTempSegmentMP4)
    {
        // A temporary segment is written to a fixed name in the app's files directory, so every
        // temporary segment uses the same path.
        if (isTempSegment)
            mRecordingVideoFilePath = new Path(this.getCameraActivity().getFilesDir().getPath() + "/file");
        else
            getVideoFilePath();
        ISlowmotionVideoController slowmotionVideoController = mComponentManager.getComponent(ISlowmotionVideoController.class);
        LOG.V("CameraThread", "setMediaRecorder() - Use default prepare mediaRecorder process");
        int iValRotation = captureRotation.getValue().deviceOrientation;
        int displayOrientation = cameraType.getValue().orientation;
        if (cameraType.getValue().isMainCamera())
        {
            // The main camera adds the device rotation and the other cameras subtract it. For
            // example, a sensor orientation of 90 with a device rotation of 270 gives 360 for the
            // main camera, which becomes 0 below.
            iValRotation = displayOrientation + iValRotation;
        }
        else
        {
            iValRotation = displayOrientation - iValRotation;
        }

        if (cameraType.getValue().is3DCamera())
        {
            LOG.V("CameraThread", "setMediaRecorder() - set rotation landscape while 3D video mode");
            // Set before the modulo, so 3D recording always uses a 0 hint whatever the camera or
            // device orientation.
            iValRotation = 0;
        }
        // Java's % keeps the sign of the left operand, so a subtracted angle can stay negative
        // here. For example, 90 - 270 = -180 gives -180 % 360 = -180, and adding 360 makes it 180.
        // The hint always ends up in 0..359.
        iValRotation = iValRotation % 360;
        if (iValRotation < 0)
            iValRotation = iValRotation + 360;

        if (DisplayDevice.supportCamcorderRotate())
        {
            mrp.setOrientationHint(iValRotation);
            LOG.V("CameraThread", "setMediaRecorder() - set rotation = " + iValRotation);
        }

        boolean enable_stereo_record = false;
        boolean is_record_audio = true;
        CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);

        if(DisplayDevice.supportStereoRecord())
        {
            // Stereo is on when the user cannot choose it, when no settings are loaded, or when
            // the setting is enabled.
            enable_stereo_record = !FeatureConfig.canSelectStereoAudioRecording() || settings == null || settings.isStereoRecordingEnabled.getValue();
        }

        if (FeatureConfig.canSelectRecordWithAudio() && settings != null)
        {
            is_record_audio = settings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO);
        }

        if (is_record_audio)
        {
            if (DisplayDevice.supportStereoRecord())
            {
                if (enable_stereo_record)
                {
                    setSoundEffect(true, captureRotation.getValue());
                    enableSoundEffect();
                    LOG.V("CameraThread", "setMediaRecorder() - Enable stereo recording");
                }
                else
                {
                    setSoundEffect(false, captureRotation.getValue());
                    enableSoundEffect();
                    LOG.V("CameraThread", "setMediaRecorder() - Disable stereo recording");
                }
            }
            else
            {
                setSoundEffect(false, captureRotation.getValue());
                enableSoundEffect();
                LOG.V("CameraThread", "setMediaRecorder() - Disable stereo recording");
            }
            mrp.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            LOG.V("CameraThread", "setMediaRecorder() - set setAudioSource CAMCORDER");
        }

        mrp.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        LOG.V("CameraThread", "setMediaRecorder() - set setVideoSource SURFACE");
        if(FeatureConfig.isEnabledMKVHandle())
        {
            // Cleared before the output format is picked, so it only ends up true when an MKV
            // format is chosen below.
            isMKVFormat.setValue(mPropertyOwnerKey, false);
        }

        if (isTempSegmentMP4)
        {
            mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4 for temp format");
        }
        else if (DisplayDevice.supportOnlyMP4VideoFormat())
        {
            // This HD-audio condition also appears before the 96000 sampling rate and the FLAC
            // encoder. Keep all three in step so the container, rate and encoder always match.
            if (IsEqualOrAbove720p() && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                    .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                    && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
            {
                if(cameraType.getValue().isMainCamera() && Is1080p() &&
                        FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                {
                    if(isLowLight)
                    {
                        mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE_LOW);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV_V_STABILIZE_LOW");
                    }
                    else
                    {
                        mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV_V_STABILIZE");
                    }
                }
                else
                {
                    mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV);
                    LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV");
                }
                // Pause is reported as supported only on the Android N and later branch below. The
                // MKV, pre-N and THREE_GPP paths all clear it.
                isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
                if(FeatureConfig.isEnabledMKVHandle())
                {
                    isMKVFormat.setValue(mPropertyOwnerKey, true);
                }
            }
            else if (BUILD_SDK_INT >= Build.VERSION_CODES.N)
            {
                if(mAudioManager.is3DAudioSupported() && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    // If the device rejects these formats the error is only logged, and this
                    // method sets no output format for the recording.
                    try
                    {
                        if(cameraType.getValue().isMainCamera() && Is1080p() && FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                        {
                            if(isLowLight)
                            {
                                mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE_LOW);
                                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SS_V_STABILIZE_LOW");
                            }
                            else
                            {
                                mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE);
                                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SS_V_STABILIZE");
                            }
                        }
                        else
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SURROUND_SOUND");
                        }
                    }
                    catch(Throwable e)
                    {
                        LOG.E("CameraThread", "setMediaRecorder startVideoRecordingInternal() - Cannot set file format", e);
                    }
                }
                else
                {
                    if(cameraType.getValue().isMainCamera() && Is1080p() &&
                            FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                    {
                        if(isLowLight)
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE_LOW);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat V_STABILIZE_LOW");
                        }
                        else
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat V_STABILIZE");
                        }
                    }
                    else
                    {
                        mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4");
                    }
                }
                isVideoPauseSupported.setValue(mPropertyOwnerKey, true);
            }
            else
            {
                mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4");
                isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
            }
        }
        else
        {
            mrp.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            LOG.W("CameraThread", "setMediaRecorder() - set OutputFormat THREE_GPP");
            isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
        }

        if (mRecordingVideoFilePath != null)
        {
            mrp.setOutputFile(mRecordingVideoFilePath.getFullPath());
            LOG.V("CameraThread", "setMediaRecorder() - setOutputFile full path" + mRecordingVideoFilePath.getFullPath());
        }

        try
        {
            int videoBitRate = mResolutionManager.videoBitRate.getValue();
            // This is the same 1080p60 test as the frame-rate choice below. The two must agree so
            // a 60 fps stream gets the 30000000 bit rate.
            if(cameraType.getValue().isMainCamera() && Is1080p() && mCamController.isVideoAPI21080p60fpsSupported(cameraType.getValue()) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
            {
                videoBitRate = 30000000;
            }
            mrp.setVideoEncodingBitRate(videoBitRate);
            LOG.V("CameraThread", "setMediaRecorder() - Video bit rate : " + videoBitRate);
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set video bit rate", e);
        }

        try
        {
            Duration maxDuration = mResolutionManager.maxVideoDuration.getValue();
            // An infinite duration sets no limit. The int cast wraps for limits above
            // Integer.MAX_VALUE milliseconds, about 24.8 days.
            if (!maxDuration.isInfinite())
            {
                mrp.setMaxDuration((int) maxDuration.getMilliseconds());
                LOG.V("CameraThread", "setMediaRecorder() - Maximum video duration : " + maxDuration);
            }
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set maximum video file size", e);
        }

        try
        {
            long maxFileSize = mResolutionManager.maxVideoFileSize.getValue();
            mrp.setMaxFileSize(maxFileSize);
            LOG.V("CameraThread", "setMediaRecorder() - Maximum video file size : " + maxFileSize);
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set maximum video file size", e);
        }
        // The default is 30 fps. The 1080p60 setting takes precedence over the MMS frame rate.
        int videoFrameRate = 30;
        if(cameraType.getValue().isMainCamera() && Is1080p() && mCamController.isVideoAPI21080p60fpsSupported(cameraType.getValue()) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
        {
            videoFrameRate = 60;
        }else if (isMMSRecording()) {
            videoFrameRate = FeatureConfig.getMMSVideoFrameRate();
        }
        mrp.setVideoFrameRate(videoFrameRate);
        LOG.V("CameraThread", "setMediaRecorder() - setVideoFrameRate:" + videoFrameRate);

        Resolution videoResolution = mResolutionManager.videoResolution.getValue();
        // Returning here skips the size, encoders, audio and prepare(), so the recorder is never
        // prepared for this call.
        if (videoResolution == null)
        {
            LOG.E("CameraThread", "setMediaRecorder() - No video resolution");
            return;
        }

        mrp.setVideoSize(new Size(videoResolution.getWidth(), videoResolution.getHeight()));
        LOG.V("CameraThread", "setMediaRecorder() - setVideoSize: width = " + videoResolution.getWidth() + ", height = " + videoResolution.getHeight());

        int videoEncoder = getVideoEncoder(videoResolution);
        mrp.setVideoEncoder(videoEncoder);
        LOG.V("CameraThread", "setMediaRecorder() - Video encoder : ", videoEncoder);

        if (is_record_audio)
        {
            if (IsEqualOrAbove720p())
            {
                if (mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                        .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
                        && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    mrp.setAudioSamplingRate(96000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 96000");
                }
                else
                {
                    // The non-HD path for 720p and above uses a 192000 bit/s audio bit rate. The
                    // sampling rate is 48000 where the device requires it, otherwise 44100.
                    mrp.setAudioEncodingBitRate(192000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 192000");
                    if(DisplayDevice.needForce48KAudioSamplingRate())
                    {
                        mrp.setAudioSamplingRate(48000);
                        LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 48000");
                    }
                    else
                    {
                        mrp.setAudioSamplingRate(44100);
                        LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 44100");
                    }
                }
                // Background data is turned off only for audio recordings at 720p or above.
                mCameraActivity.setBackgroundDataSetting(false);
            }
            else if(!NeedToApplyAMR_NB())
            {
                // QHD and WVGA get 96000 bit/s audio and other sub-720p sizes get 64000.
                if (videoResolution.equals(Resolution.Video_QHD) || videoResolution.equals(Resolution.Video_WVGA))
                {
                    mrp.setAudioEncodingBitRate(96000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 96000_");
                }
                else
                {
                    mrp.setAudioEncodingBitRate(64000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 64000");
                }

                if(DisplayDevice.needForce48KAudioSamplingRate())
                {
                    mrp.setAudioSamplingRate(48000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 48000");
                }
                else
                {
                    mrp.setAudioSamplingRate(44100);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 44100");
                }
            }

            // For AMR_NB this method sets no bit rate, sampling rate or channel count. Only the
            // encoder is chosen.
            if(NeedToApplyAMR_NB())
            {
                LOG.I("CameraThread", "AMR_NB");
                mrp.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            else
            {
                // Two channels only when stereo was enabled above. This is independent of the
                // sound effect set earlier.
                if (enable_stereo_record)
                {
                    mrp.setAudioChannels(2);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioChannels 2");
                }
                else
                {
                    mrp.setAudioChannels(1);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioChannels 1");
                }
                if(IsEqualOrAbove720p() && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                        .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
                        && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    LOG.I("CameraThread", "FLAC");
                    mrp.setAudioEncoder(HtcMediaRecorderUtils.AudioEncoder.FLAC);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioEncoder FLAC");
                }
                else
                {
                    LOG.I("CameraThread", "AAC");
                    mrp.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioEncoder AAC");
                }
            }
        }

        if (recorder != null)
        {
            // With a file path and no descriptor, the parameters are applied here. If neither is
            // present, prepare() still runs without them being applied.
            if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null)
            {
                mrp.doSetMediaRecorderParameters(recorder);
                LOG.V("CameraThread", "setMediaRecorder() - doSetMediaRecorderParameters");
            }
            // In service mode the descriptor is set as the output after the parameters are
            // applied, so it replaces any path given in mrp.
            if(mServiceModeVideoFileDescriptor != null)
            {
                mrp.doSetMediaRecorderParameters(recorder);
                mRecorder.setOutputFile(mServiceModeVideoFileDescriptor.getFileDescriptor());
                LOG.V("CameraThread", "setMediaRecorder() - setOutputFile File Descriptor " + mServiceModeVideoFileDescriptor.getFileDescriptor());
            }
            try
            {
                // The persistent surface is created once and kept in the field. Later recordings
                // reuse the same input surface.
                if (mPersistentSurface == null) {
                    mPersistentSurface = MediaCodec.createPersistentInputSurface();
                    LOG.W("CameraThread", "setMediaRecorder() - createPersistentInputSurface");
                }
                recorder.setInputSurface(mPersistentSurface);
                LOG.W("CameraThread", "setMediaRecorder() - setInputSurface");
                recorder.prepare();
                isMediaRecorderPrepare = true;
                LOG.V("CameraThread", "setMediaRecorder() is prepare");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // After a failed prepare a temporary segment is still marked prepared, while any
                // other recording leaves the flag unchanged. Exceptions other than IOException
                // propagate to the caller.
                if(isTempSegment)
                {
                    isMediaRecorderPrepare = true;
                }
            }
        }
        else
        {
            LOG.W("CameraThread", "setMediaRecorder() - recorder is null");
        }
    }
    

    /**
     * [Look up]
     * 1. Check storage.
     * 2. Find available DCF directory.
     * 3. Find available DCF file name.
     */
    private void getVideoFilePath()
    {
        // Check storage.
        if (!this.checkCanTakeRecorder())
            LOG.E("CameraThread", "getVideoFilePath() - Storage error");
        this.checkInternalDataSpace();
        if(!this.hasEnoughInternalDataSpace.getValue())
            LOG.E("CameraThread", "getVideoFilePath() - Low internal data space");

        // choose correct FileFormat
        ISlowmotionVideoController IscmsCtrl = mComponentManager.getComponent(ISlowmotionVideoController.class);
        // Format precedence: a 3D camera always gets Mpeg4For3D; otherwise MP4-only devices
        // (outside MMS recording) get Mkv or Mpeg4; everything else gets ThreeGPP.
        if (this.cameraType.getValue().is3DCamera()){
            mRecordingVideoFileFormat = FileFormat.Mpeg4For3D;
            LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mpeg4For3D");
        }
        else if (DisplayDevice.supportOnlyMP4VideoFormat()&&!this.isMMSRecording()){
            // Mkv only when all four hold: at least 720p, HD audio enabled, not hyperlapse, and
            // slow motion not active. A missing slow-motion controller counts as inactive.
            if (this.IsEqualOrAbove720p()
                && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                && (!(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode))
                && ((IscmsCtrl == null)||(!IscmsCtrl.isSlowmotionVideoActive.getValue()))){
                mRecordingVideoFileFormat = FileFormat.Mkv;
                LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mkv");
            }else{
                mRecordingVideoFileFormat = FileFormat.Mpeg4;
                LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mpeg4");
            }

        } else{
            mRecordingVideoFileFormat = FileFormat.ThreeGPP;
            LOG.V("CameraThread", "getVideoFilePath() - FileFormat ThreeGPP");
        }
        // Check requested file path.
        mRecordingVideoFilePath = null;
        if (mRequestedFilePath != null) {
            if (FileUtility.createDirectories(mRequestedFilePath.directoryPath)) {
                // The extension is lowercased before comparing, so a request ending in ".MP4" is
                // accepted only if the format's extension is "mp4".
                String requestedFileNameExtension = Path.getExtension(mRequestedFilePath.fileName).toLowerCase();
                // A requested path is used only when its directory exists or was created and its
                // extension matches the chosen format. Otherwise the DCF lookup below supplies the
                // path.
                if (requestedFileNameExtension.equals(mRecordingVideoFileFormat.fileNameExtension)) {
                    LOG.V("CameraThread", "getVideoFilePath() - Use requested file path");
                    mRecordingVideoFilePath = mRequestedFilePath;
                }
                else {
                    LOG.E("CameraThread", "getVideoFilePath() - Format mismatch, requested file name extension is '" +requestedFileNameExtension + "', but actual format is " + mRecordingVideoFileFormat);
                }
            }
            else {
                LOG.E("CameraThread", "getVideoFilePath() - Fail to create directory '" + mRequestedFilePath.directoryPath + "'");
            }
        }else{
            LOG.V("CameraThread", "getVideoFilePath() mRequestedFilePath is null");
        }

        // With a service-mode descriptor no path is looked up, and mRecordingVideoFilePath keeps
        // whatever the requested-path check left, possibly null.
        if (mServiceModeVideoFileDescriptor != null) {
            // File path is not required when service mode.
        }else if (mRecordingVideoFilePath == null) {
            String dcimPath = DCFUtility.getDcimPath(getProperty(PROPERTY_STORAGE));
            Reference<Integer> dirCounter = new Reference<Integer>();
            Reference<Integer> fileCounter = new Reference<Integer>();
            LOG.V("CameraThread", "getVideoFilePath() dcimPath = " + dcimPath);
            if (DCFUtility.findNextDirAndFileCounters(mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS), dcimPath, VIDEO_DCF_INFO, mRecordingVideoFileFormat, dirCounter, fileCounter)) {
                FileCounter directoryCounter = new FileCounter(dirCounter.target);
                // mFileCounter is replaced by the newly found counter. The directory counter lives
                // only inside the DCFPath.
                mFileCounter = new FileCounter(fileCounter.target);
                mRecordingVideoFilePath = new DCFPath(
                    Path.combine(dcimPath, DCFUtility.getDirectoryName(VIDEO_DCF_INFO, directoryCounter)),
                    DCFUtility.getFileName(VIDEO_DCF_INFO, mFileCounter, mRecordingVideoFileFormat),
                    directoryCounter,
                    mFileCounter
                );
            }
            else {
                LOG.E("CameraThread", "getVideoFilePath() - Cannot find available video file location, please check the storage card");
                // Returns with mRecordingVideoFilePath still null.
                return;
            }
        }

        if (mServiceModeVideoFileDescriptor != null) {
            // File path is not required when service mode.
        }
        else if(mRecordingVideoFilePath != null){
            LOG.W("CameraThread", "getVideoFilePath() - Save video: default directory name = " + mRecordingVideoFilePath.directoryPath + ", default file name = " + mRecordingVideoFilePath.fileName);
        }
        
    }
    
    private void releasePersistentSurface(){}

    public void releasePersistentSurfaceMessage(){
        MessageHandler.sendEmptyMessage(mCameraHandler, 10204);
    }
    

    /**
     * [Look up] Validate and release media recorder.
     */
    private void releaseMediaRecorder() {
        LOG.V("CameraThread", "releaseMediaRecorder()");
        if (null != mRecorder) {
            // Each recorder call has its own try, so a failure in one still lets reset and release
            // run.
            try {
                mRecorder.setOnInfoListener(null);
            }catch ( RuntimeException e) {
                LOG.E("CameraThread" , "mRecorder.setOnInfoListener(null - Runtime exception caught", e);
            }

            try {
                mRecorder.reset();
            } catch (RuntimeException e) {
                LOG.E("CameraThread", "mRecorder.reset() - Runtime exception caught", e);
            }
            try {
                mRecorder.release();
            } catch (RuntimeException e) {
                LOG.E("CameraThread" , "mRecorder.release() - Runtime exception caught", e);
            }
            // Nulled even if release threw, so later calls skip the recorder block.
            mRecorder = null;
        }

        // Audio is restored even when there was no recorder. It is left alone only while a video
        // session is starting to record, so resetting the recorder then does not switch camcorder
        // mode off.
        if (mCaptureSessionType != CaptureSessionType.CaptureSession_Video ||
              recordingState.getValue() != RecordingState.Starting) {
            if (mAudioManager != null)
            {
                mAudioManager.setParameters("CAMCORDER_MODE=OFF");
                mAudioManager.setNotificationStreamMute(false);
            }
        } else {
            LOG.V("CameraThread", "releaseMediaRecorder() - prevent set CAMCORDER_MODE parameter to AudioManger at reset MediaRecorder for Video API2");
        }
    }

    public void release()
    {
        // Only the activity and UI handler references are dropped; the recorder and other state
        // are left as they are.
        mCameraActivity = null;
        mUIHandler = null;
    }

	/**
	 * Initialize and run camera thread.
	 */
	@Override
	public void run()
	{
		// The finally block clears mIsRunning on every exit from run(), including the early
		// returns taken when a required component is missing, so those paths never reach
		// Looper.loop().
		try
		{
			LOG.V("CameraThread", "***** START *****");
			mStartProfTimer = Profiler.startTimer("CameraThread.Run");
			if(mCameraActivity!=null)
			{
				Profiler.checkInterval(mCameraActivity.getOnCreateProfTimer(), mStartProfTimer);
			}
			// prepare looper
			Looper.prepare();
			
			// setup handler
			mCameraHandler = new MainHandler(this);
			// Handler creation needs the looper prepared above on this same thread, so these steps
			// must stay in this order.
			ThreadMonitor threadMonitor = mCameraActivity.getThreadMonitor();
			if(threadMonitor!=null)
				threadMonitor.startMonitorCurrentThread();
			// setup base object
			mBaseObjectProxy = new BaseObjectProxy(this, "CameraThread");
			
			// setup properties
			cameraType = Property.createAsReadOnly("CameraThread.CameraType", mPropertyOwnerKey, CameraType.Main);
			captureRotation = Property.createAsReadOnly("CameraThread.CaptureRotation", mPropertyOwnerKey, UIRotation.Portrait);
			flashMode = Property.createAsReadOnly("CameraThread.FlashMode", mPropertyOwnerKey, FlashMode.Auto);
			hasEnoughInternalDataSpace = Property.createAsReadOnlyBoolean("CameraThread.HasEnoughInternalDataSpace", mPropertyOwnerKey, true);
			hasMovingObjects = Property.createAsReadOnlyBoolean("CameraThread.HasMovingObjects", mPropertyOwnerKey);
			isDualLensHandCovered = Property.createAsReadOnlyBoolean("CameraThread.IsDualLensHandCovered", mPropertyOwnerKey);
			isEyeBlinked = Property.createAsReadOnlyBoolean("CameraThread.IsEyeBlinked", mPropertyOwnerKey);
			isHdrSuggested = Property.createAsReadOnlyBoolean("CameraThread.IsHdrSuggested", mPropertyOwnerKey);
			isLowlight = Property.createAsReadOnlyBoolean("CameraThread.IsLowlight", mPropertyOwnerKey);
			isPreviewStarted = Property.createAsReadOnlyBoolean("CameraThread.IsPreviewStarted", mPropertyOwnerKey);
			isRecording = Property.createAsReadOnlyBoolean("CameraThread.IsRecording", mPropertyOwnerKey);
			isTakingPicture = Property.createAsReadOnlyBoolean("CameraThread.IsTakingPicture", mPropertyOwnerKey);
			isVideoPauseSupported = Property.createAsReadOnlyBoolean("CameraThread.IsVideoPauseSupported", mPropertyOwnerKey, true);
			mode = Property.createAsReadOnly("CameraThread.Mode", mPropertyOwnerKey, mInitialMode);
			previewOutputTarget = Property.create("CameraThread.PreviewOutputTarget", 1, mPropertyOwnerKey, null);
			previewSize = Property.create("CameraThread.PreviewSize", 1, mPropertyOwnerKey, null);
			recordingState = Property.createAsReadOnly("CameraThread.RecordingState", mPropertyOwnerKey, RecordingState.Preparing);
			storageState = Property.create("CameraThread.StorageState", 7, mPropertyOwnerKey, StorageState.OK);
			isContinuousAFSupported = Property.createAsReadOnlyBoolean("CameraThread.SupportCAF", mPropertyOwnerKey);
			takingPictureState = Property.createAsReadOnly("CameraThread.TakingPictureState", mPropertyOwnerKey, TakingPictureState.Preparing);
			zoomRange = Property.create("CameraThread.ZoomRange", 1, mPropertyOwnerKey, null);
			zoomValue = Property.createAsReadOnly("CameraThread.ZoomValue", mPropertyOwnerKey, 0);
			CameraThread.this.isMKVFormat = Property.createAsReadOnlyBoolean("CameraThread.IsMKVFormat", mPropertyOwnerKey, false);
			isLaserChanged = Property.createAsReadOnlyBoolean("CameraThread.isLaserChanged", mPropertyOwnerKey);

			// setup events
			autoFocusCanceledEvent = Event.create(this, "CameraThread.AutoFocusCanceled");
			autoFocusFinishedEvent = Event.create(this, "CameraThread.AutoFocusFinished");
			autoFocusStartedEvent = Event.create(this, "CameraThread.AutoFocusStarted");
			autoFocusStartingEvent = Event.create(this, "CameraThread.AutoFocusStarting");
			cameraClosedEvent = Event.create(this, "CameraThread.CameraClosed");
			cameraClosingEvent = Event.create(this, "CameraThread.CameraClosing");
			cameraOpenEvent = Event.create(this, "CameraThread.CameraOpen");
			cameraOpenFailedEvent = Event.create(this, "CameraThread.CameraOpenFailed");
			cameraOpeningEvent = Event.create(this, "CameraThread.CameraOpening");
			captureCanceledEvent = Event.create(this, "CameraThread.CaptureCanceled");
			captureFailedEvent = Event.create(this, "CameraThread.CaptureFailed");
			captureStartedEvent = Event.create(this, "CameraThread.CaptureStarted");
			captureStartingEvent = Event.create(this, "CameraThread.CaptureStarting");
			captureStoppedEvent = Event.create(this, "CameraThread.CaptureStopped");
			deletingLatestMediaEvent = Event.create(this, "CameraThread.DeletingLatestMedia");
			exitingEvent = Event.create(this, "CameraThread.Exiting");
			HtcCallbackReceivedEvent = Event.create(this, "CameraThread.HtcCallbackReceived");
			HtcCallbackCaptureResultEvent = Event.create(this, "CameraThread.HtcCallbackReceived");
			mediaDeletedEvent = Event.create(this, "CameraThread.MediaDeleted");
			mediaRecorderInfoCallbackEvent = Event.create(this, "CameraThread.MediaRecorderInfoCallback");
			modeChangedEvent = Event.create(this, "CameraThread.ModeChanged");
			modeChangeFailedEvent = Event.create(this, "CameraThread.ModeChangeFailed");
			mtkSmileCallbackEvent = Event.create(this, "CameraThread.MtkSmileCallback");
			mtkMetadataCallbackEvent = Event.create(this, "CameraThread.MtkMetadataCallback");
			postviewImageRetrievedEvent = Event.create(this, "CameraThread.PostviewImageRetrieved");
			preparingParamsAfterPreviewStartEvent = Event.create(this, "CameraThread.PreparingParamsAfterPreviewStart");
			preparingParamsBeforePreviewStartEvent = Event.create(this, "CameraThread.PreparingParamsBeforePreviewStart");
			preparingParamsBeforeTakingPictureEvent = Event.create(this, "CameraThread.PreparingParamsBeforeTakingPicture");
			preparingParamsBeforeRecording = Event.create(this, "CameraThread.PreparingParamsBeforeRecording");
			previewFrameRetrievedEvent = new Event<RawImageEventArgs>(this, "CameraThread.PreviewFrameRetrieved")
			{
				@Override
				public void addHandler(EventHandler<? super RawImageEventArgs> handler)
				{
					// The preview callback is set up only when the first handler arrives; later
					// handlers just join the list.
					if (this.hasHandlers())
						super.addHandler(handler);
					else
					{
						// The handler is added before the callback is set up, so at least one
						// handler is present when frames start.
						super.addHandler(handler);
						LOG.V(TAG, "New event handler for '", this.name, "', setup preview call-back");
						CameraThread.this.setupPreviewCallback();
					}
				}
				@Override
				public boolean removeHandler(EventHandler<? super RawImageEventArgs> handler)
				{
					// Removing a handler that was never added returns false and leaves the preview
					// callback alone.
					if (!super.removeHandler(handler))
						return false;
					// The callback is cleared only when the last handler is removed, which keeps
					// it in step with addHandler above.
					if (!this.hasHandlers())
					{
						LOG.V(TAG, "No more event handlers for '", this.name, "', clear preview call-back");
						CameraThread.this.clearPreviewCallback();
					}
					return true;
				}
			};
			previewStartedEvent = Event.create(this, "CameraThread.PreviewStarted");
			previewStartFailedEvent = Event.create(this, "CameraThread.PreviewStartFailed");
			previewStartingEvent = Event.create(this, "CameraThread.PreviewStarting");
			previewStoppedEvent = Event.create(this, "CameraThread.PreviewStopped");
			previewStoppingEvent = Event.create(this, "CameraThread.PreviewStopping");
			recordingFailedEvent = Event.create(this, "CameraThread.RecordingFailed");
			// These request events use SingleHandler mode, unlike the other events created here.
			requestCloseCameraEvent = Event.create(this, "CameraThread.RequestCloseCamera", EventMode.SingleHandler);
			this.requestDeleteLatestMediaEvent = Event.create(this, "CameraThread.RequestDeleteLatestMedia", EventMode.SingleHandler);
			this.requestOpenCameraEvent = Event.create(this, "CameraThread.RequestOpenCamera", EventMode.SingleHandler);
			savingImageEvent = Event.create(this, "CameraThread.SavingImage");
			shutterEvent = Event.create(this, "CameraThread.Shutter");
			takingPictureFailedEvent = Event.create(this, "CameraThread.TakingPictureFailed");
			videoThumbnailCreatedEvent = Event.create(this, "CameraThread.VideoThumbnailCreated");
			this.firstPreviewFrameReceivedEvent = Event.create(this, "CameraThread.FirstPreviewFrameReceivedEvent");
			this.jpegImageDataCachedEvent = Event.create(this, "CameraThread.JpegImageDataCached");
			this.quickViewBufferCreatedEvent = Event.create(this, "CameraThread.QuickViewBufferCreated");
			
			// adjust some property / event logs
			isRecording.enableLogs(4);
			isVideoPauseSupported.enableLogs(4);
			takingPictureState.enableLogs(4);
			previewFrameRetrievedEvent.disableLogs(3);
			recordingState.enableLogs(4);
			isLowlight.enableLogs(4);
			isLaserChanged.enableLogs(4);

			// The thread registers itself as a handler for these events.
			cameraOpenFailedEvent.addHandler(this);
			HtcCallbackReceivedEvent.addHandler(this);
			mtkSmileCallbackEvent.addHandler(this);
			mtkMetadataCallbackEvent.addHandler(this);
			shutterEvent.addHandler(this);
			
			// create component factory and manager
			mComponentFactory = new CameraThreadComponentFactory(this);
			mComponentManager = new CameraThreadComponentManager(this);
			
			// create & run basic components
			if(mCameraActivity.waitSynchronizedState(UILaunchState.SettingsManagerInitialized))
			{
				// Launch_Before_Grant_Permission components are created before Launch components,
				// and both come before auto-initialization is turned on.
				mComponentFactory.createComponents(ComponentCategory.Launch_Before_Grant_Permission);
				mComponentFactory.createComponents(ComponentCategory.Launch);
				mComponentManager.enableAutoInitialization(true);
				// Without a settings manager run() returns here, so the looper never starts.
				mSettingsManager = mComponentManager.getComponent(ISettingsManager.class);
				if(mSettingsManager==null)
				{
					LOG.E("CameraThread", "[Fatal] No ISettingsManager interface");
					return;
				}
				// create & run realtime components
				mComponentManager.enableAutoInitialization(false);
				mComponentFactory.createComponents(ComponentCategory.Realtime);
				mComponentManager.enableAutoInitialization(true);
				if(!linkToRequiredServiceComponents())
				{
					LOG.E("CameraThread", "[Fatal] Some required interface is missing");
					return;
				}
				// get operation timeout controller
				mTimeoutController = mComponentManager.getComponent(IOperationTimeoutController.class);
				if(mTimeoutController==null)
					LOG.W("CameraThread", "No IOperationTimeoutController interface");

				// notify UI that camera thread has successfully started
				if(mCameraActivity.waitSynchronizedState(UILaunchState.PermissionChecked))
				{
					if (mUIHandler != null)
					{
						// Put at the front of the UI queue so it is handled ahead of messages
						// already waiting there.
						if (!mUIHandler.sendMessageAtFrontOfQueue(Message.obtain(mUIHandler, 10102)))
							LOG.E("CameraThread", "Cannot notify UI that camera thread is running, because message cannot be sent");
					}
					else
					{
						LOG.E("CameraThread", "Cannot notify UI that camera thread is running, because there is no UI handler");
					}

					// open camera first
					if(mInitialCameraType != null && mOpenCameraDirectlyWhenStart)
					{
						LOG.W("CameraThread", "Open camera first CameraAPI:" + mCameraAPI + " CaptureSessionType:" + this.mCaptureSessionType);
						openCamera(mInitialCameraType, mCameraAPI, mCaptureSessionType);
					}
					
					// initialize storage slot
					initializeStorageSlot();
				}
			}
			
			// start handling message
			LOG.V("CameraThread", "Start looper");
			// Blocks and dispatches messages until this thread's looper quits; only then does the
			// finally block run.
			Looper.loop();
		}
		finally
		{
			LOG.V("CameraThread", "***** STOP *****");
			mIsRunning = false;
		}
	}

	/**
	 * Start up thread.
	 * @param cameraType Camera
	 * @param mode Camera mode
	 * @param openCameraFirst Whether open camera directly after camera thread start
	 */
	final void start(CameraType cameraType, CameraMode mode, boolean openCameraFirst, CameraAPI cameraAPI,CaptureSessionType captureSessionType)
	{
		// These fields are written before Thread.start(), so run() sees them; calling start() on a
		// thread that was already started throws IllegalThreadStateException.
		this.mInitialCameraType = cameraType;
		this.mInitialMode = mode;
		this.mCameraAPI = cameraAPI;
		this.mCaptureSessionType = captureSessionType;

		this.mOpenCameraDirectlyWhenStart = openCameraFirst;
		this.start();
	}
	
	
	/**
	 * Initialize storage slot.
	 */
	private void initializeStorageSlot() 
	{
		// Does nothing unless the storage slot is locked and a URI was requested.
		if (!this.mCameraActivity.isStorageSlotLocked()) 
			return;
		Uri requestedUri = mCameraActivity.getRequestedUri();
		if (requestedUri == null)
			return;
		LOG.V("CameraThread", "initializeStorageSlot() - Requested URI : ", requestedUri);
		String requestedPath = null;
		String scheme = requestedUri.getScheme();
		// A content URI is resolved to a file path through the "_data" column, with an opened file
		// descriptor as the fallback.
		if ("content".equals(scheme)) 
		{
			ContentProviderClient client = null;
			Cursor mediaPathCursor = null;
			try 
			{
				// When no provider matches, this can return null; the call on the next line then
				// throws and the fallback below is taken.
				client = this.mCameraActivity.getContentResolver().acquireUnstableContentProviderClient(requestedUri);
				mediaPathCursor = client.query(requestedUri, new String[] { "_data" }, null, null, null);
				// Only the first row is used; an empty result logs an error and returns without
				// setting anything.
				if (mediaPathCursor.moveToNext()) 
				{
					requestedPath = mediaPathCursor.getString(0);
				} 
				else 
				{
					LOG.E("CameraThread", "initializeStorageSlot() - No file path related to '" + requestedUri + "'");
					return;
				}
			} 
			catch (Throwable ex) 
			{
				LOG.E("CameraThread", "initializeStorageSlot() - Fail to query file path for '" + requestedUri + "'", ex);
				// fall back to opening a file descriptor for the requested URI
				try 
				{
					resetServiceModeVideoFileDescriptor();
					mServiceModeVideoFileDescriptor = this.mCameraActivity.getContentResolver().openFileDescriptor(requestedUri, "rw");
				} 
				catch (FileNotFoundException e) 
				{
					LOG.E("CameraThread", e.toString());
					resetServiceModeVideoFileDescriptor();
				}
				if (mServiceModeVideoFileDescriptor == null)
					return;
			} 
			finally 
			{
				// Runs on every path, including the return for an empty cursor, so the cursor and
				// the provider client are always released.
				if (mediaPathCursor != null)
					mediaPathCursor.close();
				if (client != null)
					client.release();
			}
		} 
		else if ("file".equals(scheme)) 
		{
			// A file URI gives its path directly, with no lookup.
			requestedPath = requestedUri.getPath();
		} 
		else 
		{
			// Any other scheme is only logged; no path and no descriptor are set.
			LOG.E("CameraThread", "initializeStorageSlot() - Unknown URI scheme : " + scheme);
			return;
		}
		LOG.V("CameraThread", "initializeStorageSlot() - Requested file path : ", requestedPath);
		// After a successful descriptor fallback, requestedPath is still null, so no Path is built
		// and the descriptor is used instead.
		if (mServiceModeVideoFileDescriptor == null) 
		{
			mRequestedFilePath = new Path(requestedPath);
		}
	}

	
	/**
	 * Returns the stored array itself, not a copy; changes made by the caller show up here.
	 */
	public byte[] getJpegData() {
		return mJpegData;
	}

	public void setJpegData(byte[] jpegData) {
		mJpegData = jpegData;
	}

	public void resetJpegData() {
		mJpegData = null;
	}
	
	public final HTCCamera getCameraActivity()
	{
		return mCameraActivity;
	}

	/**
	 * Get camera controller instance.
	 * 
	 * @return The camera controller instance.
	 */
	public CameraController getCameraController()
	{
		return mCamController;
	}

	/**
	 * Get content URI of the last media.
	 */
	public final Uri getLastContentUri()
	{
		return mLastMediaInfo.contentUri;
	}

	/**
	 * Get information of the last media.
	 */
	public final MediaInfo getLastMediaInfo()
	{
		return mLastMediaInfo;
	}

    /**
     * The mimetype is used as a regular expression against each supported type, and the whole type
     * must match. The second argument chooses encoders (true) or decoders (false). The search
     * stops at the first match.
     */
    private boolean isCodecSupported(String mimetype, boolean findEncoderOrDecoder) {
        boolean btypeSupported = false;
        boolean isEncoder = findEncoderOrDecoder;
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo codecInfo : mci) {
            if (codecInfo.isEncoder() != isEncoder) {
                continue;
            }
            for (String mime : codecInfo.getSupportedTypes()) {
                if (mime != null && mime.matches(mimetype)) {
                    btypeSupported = true;
                    LOG.V("CameraThread", "["+mimetype + "] is supported");
                    break;
                }
            }
            if (btypeSupported) {
                break;
            }
        }
        return btypeSupported;
    }

    /**
     * True for the 720p, 1080p and both 3840-wide video resolutions, including the Online
     * variants. Photo mode or a null resolution gives false.
     */
    public boolean IsEqualOrAbove720p(){
        if(mode.getValue() != CameraMode.Photo){
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if (videoResolution.equals(Resolution.Video_720p) || videoResolution.equals(Resolution.Video_720p_Online)) {
                return true;
            } else if (videoResolution.equals(Resolution.Video_1080p) || videoResolution.equals(Resolution.Video_1080p_Online)) {
                return true;
            } else if (videoResolution.equals(Resolution.Video_3840x2160) || videoResolution.equals(Resolution.Video_3840x2176)) {
                return true;
            }
        }

        return false;
    }

    public boolean Is1080p() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if (videoResolution.equals(Resolution.Video_1080p) || videoResolution.equals(Resolution.Video_1080p_Online)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both an MMS recording (MmsVideo start mode or QCIF resolution) and the isMMSneedAMRNB
     * feature flag.
     */
    private boolean NeedToApplyAMR_NB() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if ((mCameraActivity.getStartMode() == CameraStartMode.MmsVideo || videoResolution.equals(Resolution.Video_QCIF))) {
                if (FeatureConfig.isMMSneedAMRNB()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same MMS test as NeedToApplyAMR_NB, without the feature flag.
     */
    private boolean isMMSRecording() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if ((mCameraActivity.getStartMode() == CameraStartMode.MmsVideo || videoResolution.equals(Resolution.Video_QCIF))) {
                return true;
            }
        }
        return false;
    }

    // Check queue is full or not
    // @return true: queue is available
    private boolean checkMediaQueueState() {
        // With no writer the capacity is Long.MAX_VALUE, so the queue never counts as full.
        long queueMax = Long.MAX_VALUE;
        if ( mMediaFileWriter != null )
            queueMax = mMediaFileWriter.getMediaQueueCapacity();

        long queueSize = getMediaQueueSize();
        LOG.W("CameraThread", String.format(Locale.US, "checkImageQueueState() - size = %d/%d (%.2f%%)", queueSize, queueMax, queueSize * 100.0d / queueMax));

        return (queueSize < queueMax);
    }

    private void onRecordingLimitStateChanged(RecordingLimitState state)
    {
        LOG.W("CameraThread", "onRecordingLimitStateChanged("+state+")");
        // None is ignored, and so is any limit reached while recording is not Started. Every other
        // state stops the recording, and only IOBusyError shows a toast first.
        if(state == RecordingLimitState.None) {
            return;
        }

        // Check recording state.
        if (!recordingState.isValueEquals(RecordingState.Started)) {
            LOG.W("CameraThread", "onRecordingLimitStateChanged() - Current recording state is " + String.valueOf(recordingState.getValue()));
            return;
        }

        switch(state)
        {
            case IOBusyError:
                IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
                if (toastManager != null) {
                    toastManager.showToast(R.string.stop_recording_due_to_fragmentation, 5000);
                }
                break;
            default:
                break;
        }
        stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
    }

    /**
     * A non-OK or full storage is rechecked with checkSize true, which may switch to the other
     * slot. The result follows the storageState that exists after that recheck.
     */
    private boolean checkCanTakePicture() {

        boolean ret = true;


        long pendingFileSize = getPendingFileSize();
        StorageState ss = storageState.getValue();

        if (ss != StorageState.OK) {
            LOG.E("CameraThread", "storage error");
            checkStorageStateInternal(ss, true, pendingFileSize);
            if ( storageState.getValue() != StorageState.OK )
                ret = false;
        } else {
            long reaminpic = calculatePicturesRemaining(pendingFileSize);
            if (reaminpic < 1) {
                ss = StorageState.Full;
                checkStorageStateInternal(ss, true, pendingFileSize);
                if (storageState.getValue() != StorageState.OK)
                    ret = false;
            }
        }

        // ContactsPhoto always returns true, but only after the checks above have run. Any storage
        // switch and toast they caused still happens.
        if(mCameraActivity.getStartMode() == CameraStartMode.ContactsPhoto) {
            ret = true;
        }

        return ret;
    }


    private boolean checkCanTakeRecorder() {
        boolean ret = true;

        long pendingFileSize = getPendingFileSize();
        StorageState ss = storageState.getValue();
        if (ss != StorageState.OK) {
            LOG.E("CameraThread", "storage error");
            checkStorageStateInternal(ss, true, pendingFileSize);
            if ( storageState.getValue() != StorageState.OK )
                ret = false;
        } else {

            Duration remainTime = mRecordingLimitController.getRemainingRecordingDuration(pendingFileSize, 0);
            // A null duration returns false without updating storageState.
            if ( remainTime  == null )
            {
                LOG.E("CameraThread", "checkCanTakeRecorder() - remainingRecordingDuration is null");
                return false;
            }
            long nRemainTime = remainTime.getSeconds();
            if (nRemainTime < 1) {
                ss = StorageState.Full;
                checkStorageStateInternal(ss, true, pendingFileSize);
                if (storageState.getValue() != StorageState.OK)
                    ret = false;

            }
        }
        return ret;
    }

    // Calculate amount of remain photo
    // Pre-condition: JPEG Quality and Resolution must be set.
    // @return Amount of remain picture
    public long calculatePicturesRemaining() {
        return calculatePicturesRemaining( getPendingFileSize() );
    }

    public long calculatePicturesRemaining(long pendingFileSize) {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return calculatePicturesRemaining(storage, pendingFileSize);
    }

    public long calculatePicturesRemaining(IStorage storage, long pendingFileSize) {

        LOG.V("CameraThread", "calculatePicturesRemaining() - start");
        long freshot = -1;
        try {
            if (!StorageUtility.isAvailable(storage)) {
                return -1;
            }
            // Keep 1 MB of the free space in reserve.
            long realTotalAvailableSpaceForShots = -1048576L - pendingFileSize;
            // Support external SD card
            if (FeatureConfig.isCheckSdCardCapabilityAsync()) {
                CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
                if (settings != null) {
                    if (StorageUtility.getStorageType(storage).equals(StorageType.EXTERNAL)) {
                        long freeSpace;
                        // The value is the string the background task in checkSdCardStateAsync
                        // stores. -1 skips it in favour of the system property or a direct read.
                        long approximateFreeSpace = Long.parseLong(settings.getString("pref_sd_card_approximate_free_space"));
                        if (approximateFreeSpace != -1) {
                            freeSpace = approximateFreeSpace;
                        } else {
                            // A system property value of 0 counts as unset, and free space is then
                            // read from the storage itself.
                            freeSpace = StorageUtility.getSdCardFreeSpaceFromSystemProperties() != 0 ? StorageUtility.getSdCardFreeSpaceFromSystemProperties() : (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                        }
                        realTotalAvailableSpaceForShots += freeSpace;
                        LOG.V("CameraThread", "calculatePicturesRemaining() - approximateFreeSpace = " + approximateFreeSpace);
                    } else {
                        realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                    }
                } else {
                    LOG.V("CameraThread", "calculatePicturesRemaining() - CameraSetting is null, check SD card free space from I/O directly");
                    realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                }
            } else {
                realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
            }

            // The first estimator that returns a non-negative count wins. A negative result means
            // that estimator has no answer, and the loop tries the next one before falling back to
            // the size division below.
            for (IRemainingStorageEstimator estimator : mComponentManager.getComponents(IRemainingStorageEstimator.class)) {
                freshot = estimator.estimateRemainingPhotoCount(storage, realTotalAvailableSpaceForShots);
                if (freshot >= 0) {
                    break;
                }
            }
            if (freshot < 0) {
                long mFileSize = 0;
                Resolution resolution = mResolutionManager.photoResolution.getValue();
                if (resolution != null) {
                    mFileSize = resolution.getEncodedPictureSize(mJPEGQuality);
                } else {
                    LOG.E("CameraThread", "calculatePicturesRemaining() - No photo resolution");
                    mFileSize = -1;
                }
                // getEncodedPictureSize returning -1 is treated the same as having no photo
                // resolution.
                if (-1 == mFileSize) {
                    LOG.E("CameraThread", "getResolutionSize fail: " + resolution + ", " + mJPEGQuality.key + ", " + mFileSize);
                    mFileSize = 400000; // Fall back to an average JPEG file size.
                }
                // Integer division truncates, e.g. 7340032 / 400000 = 18 shots. A negative usable
                // space is clamped to 0 below.
                freshot = realTotalAvailableSpaceForShots / mFileSize;
                if (freshot < 0) {
                    freshot = 0;
                }
            }
            LOG.V("CameraThread", "return freeshot = " + freshot);

        } catch (Exception ex) {
            LOG.E("CameraThread", "catch - calculatePicturesRemaining with exception: ", ex);
            LOG.E("CameraThread", "return freeshot = -1");
            freshot = -1;
        }
        LOG.V("CameraThread", "calculatePicturesRemaining() - end");
        return freshot;
    }

    private StorageState hasStorageTest() {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return hasStorageTest(storage);
    }

    /**
     * With the async SD card check enabled, no probing is done and the result is always OK. Any
     * exception while probing reports Unknown.
     */
    private StorageState hasStorageTest(IStorage storage) {
        StorageState result = StorageState.OK;
        try {
            if (FeatureConfig.isCheckSdCardCapabilityAsync()) {
                result = StorageState.OK;
            } else {
                // If storage is not present.
                if (!StorageUtility.isAvailable(storage)) {
                    result = StorageState.NoStorage;
                } else {
                    // If the DCIM directory cannot be written.
                    if (!DCFUtility.isDcimDirectoryWritable(storage)) {
                        result = StorageState.ReadOnly;
                    } else {
                        result = StorageState.OK;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraThread", "cannot know storage state", ex);
            result = StorageState.Unknown;
        }
        return result;
    }

    private boolean hasEnoughFreeSpace(long pendingFileSize) {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return hasEnoughFreeSpace(storage, pendingFileSize);
    }

    /**
     * In async mode this starts a background refresh of the approximate free space. The count
     * below still uses the previously stored value.
     */
    private boolean hasEnoughFreeSpace(IStorage storage, long pendingFileSize) {
        if(FeatureConfig.isCheckSdCardCapabilityAsync()) {
            checkSdCardStateAsync(storage);
        }
        // Photo mode needs at least one shot. Other modes need at least one second of remaining
        // recording time.
        if (mode.getValue() == CameraMode.Photo) {
            long reaminpic = calculatePicturesRemaining(storage, pendingFileSize);
            return (reaminpic > 0);
        } else {
            Duration remainTime = mRecordingLimitController.getRemainingRecordingDuration(storage, pendingFileSize, 0);
            if ( remainTime  == null )
            {
                LOG.E("CameraThread", "remainingRecordingDuration is null");
                return false;
            }
            long nRemainTime = remainTime.getSeconds();
            return (nRemainTime > 0);
        }
    }

    /**
     * This is a no-op unless async checking is enabled and the storage is not internal. Settings
     * are captured at call time, and the free space read runs on the shared background worker.
     */
    public void checkSdCardStateAsync(final IStorage storage) {
        if(FeatureConfig.isCheckSdCardCapabilityAsync() && !StorageUtility.getStorageType(storage).equals(StorageType.INTERNAL)) {
            LOG.W("CameraThread", "checkSdCardStateAsync() - Benchmark = " + StorageUtility.getSdCardBenchmarkFromSystemProperties() + ", Freespace = " + StorageUtility.getSdCardFreeSpaceFromSystemProperties());
            final CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);

            if (mSharedBackgroundWorker == null) {
                mSharedBackgroundWorker = mComponentManager.getComponent(ISharedBackgroundWorker.class);
            }
            if (mSharedBackgroundWorker != null) {
                mSharedBackgroundWorker.enqueueTask(new Runnable() {
                    @Override
                    public void run() {
                        if (settings != null) {
                            long startTime = System.currentTimeMillis();
                            //Approximate free space
                            settings.set("pref_sd_card_approximate_free_space", String.valueOf((Object) storage.getProperty(IStorage.PROPERTY_FREE_SPACE)));
                            long endTime = System.currentTimeMillis();
                            // A free space read taking 5000 ms or more posts UI message 10704.
                            if( (endTime - startTime) >= 5000L ){
                                MessageHandler.sendEmptyMessageDelayed(mUIHandler, 10704, 0L);
                            }
                            LOG.W("CameraThread", "checkSdCardStateAsync() - Check sd card free async = " + Long.parseLong(settings.getString("pref_sd_card_approximate_free_space")) + ", spent " + (endTime - startTime) + " ms");
                        } else {
                            LOG.E("CameraThread", "checkSdCardStateAsync() - settings is null");
                        }
                    }
                });
            } else {
                LOG.E("CameraThread", "checkSdCardStateAsync() - sharedBackgroundWorker is null");
            }

            boolean performanceIsLow = false;
            // A benchmark in the range [5000, 99999) also posts message 10704. A single call can
            // therefore post it twice.
            if (StorageUtility.getSdCardBenchmarkFromSystemProperties() >= 5000 && StorageUtility.getSdCardBenchmarkFromSystemProperties() < 99999) {
                LOG.W("CameraThread", "checkSdCardStateAsync() - The performance of SD card is not good");
                performanceIsLow = true;
            }
            if (performanceIsLow) {
                MessageHandler.sendEmptyMessageDelayed(mUIHandler, 10704, 0L);
            }
        }
    }

    public void OnNotifyExternalStorageRemoved(){
        LOG.V("CameraThread","OnNotifyExternalStorageRemoved");
        int changeStorageTipResId = R.string.txt_switch_to_phone_storage_external_storage_unavailable;
        IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
        if (toastManager != null) {
            toastManager.showToast(changeStorageTipResId);
        }
    }

    /**
     * Calls made from other threads are queued onto this thread, so checkStorageStateInternal
     * always runs here. The pending file size is read when the work runs, not when it is queued.
     */
    public final void checkStorageState(final boolean checkSize){
        if ( Thread.currentThread() != this )
        {
            invokeAsync( new Runnable() { public void run() { checkStorageStateInternal(null, checkSize,  getPendingFileSize());  } } );
        }
        else
        {
            checkStorageStateInternal(null, checkSize,  getPendingFileSize());
        }
    }

    /**
     * The order matters. An INVALID storage is first replaced by internal storage, or else by the
     * first listed one. An unavailable storage is toggled before its state is tested, so the test
     * and size check run against the slot actually in use.
     */
    private void checkStorageStateInternal(StorageState initState, boolean checkSize, long pendingFileSize) {
        LOG.V("CameraThread", "checkStorageStateInternal(initState = ", initState, ", checkSize = ", checkSize, ")");

        // Need to check Storage is in status ready / available.
        IStorage storage = getProperty(PROPERTY_STORAGE);
        if ( storage == IStorage.INVALID ) {
            LOG.W("CameraThread", "checkStorageStateInternal() - Storage is '"+IStorage.INVALID+"', try to find available storage slot");
            // Find internal storage
            List<IStorage> availableStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            storage = StorageUtility.findStorage(availableStorageList, StorageType.INTERNAL);
            if ( storage != null ) {
                LOG.W("CameraThread", "checkStorageStateInternal() - Use '"+storage+"'");
                mStorageManager.setStorage(storage, 0);
            } else {
                // No internal storage? let's check if having external storage
                if ( availableStorageList != null && !availableStorageList.isEmpty() ) {
                    // Use first available storage
                    storage = availableStorageList.get(0);
                    LOG.W("CameraThread", "checkStorageStateInternal() - Use '"+storage+"'");
                    mStorageManager.setStorage(storage, 0);
                } else {
                    // No available storage
                    LOG.E("CameraThread", "checkStorageStateInternal() - Still no available storage");
                }
            }
        }

        if ( storage != null && !storage.getProperty(IStorage.PROPERTY_IS_AVAILABLE).booleanValue() ) {
            LOG.E("CameraThread", "checkStorageStateInternal() - Storage '"+storage+"' is unavailable, toggle storage");
            toggleStorageSlot();
        }

        // A caller-supplied initState skips hasStorageTest, so only the size check can still
        // change it to Full.
        StorageState state = initState;
        if( state == null ) {
            state = hasStorageTest();
        }

        if(checkSize)
        {
            if( state == StorageState.OK && !hasEnoughFreeSpace(pendingFileSize)) {
                state = StorageState.Full;
            }

            // A fallback slot is tried only when more than one storage is listed. It must pass
            // both the state test and the free space check for the same pendingFileSize.
            if (state != StorageState.OK) {
                // Check the other storage is fine or not.
                List<IStorage> availableStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
                if (availableStorageList != null && availableStorageList.size() > 1) {
                    IStorage anotherStorage = getAnotherStorageSlot();
                    StorageState anotherStorageState = hasStorageTest(anotherStorage);
                    if(anotherStorageState == StorageState.OK && hasEnoughFreeSpace(anotherStorage, pendingFileSize)) {
                        StorageState oldState = state;
                        // After a successful switch the published state is OK, but the old state
                        // still picks the toast text.
                        state = anotherStorageState;

                        // The current storage is no longer valid, change to another storage slot
                        toggleStorageSlot();

                        storage = getProperty(PROPERTY_STORAGE);
                        int changeStorageTipResId = 0;
                        if(StorageUtility.getStorageType(storage) == StorageType.INTERNAL) {
                            // Switched from external storage to phone storage
                            changeStorageTipResId = (oldState.equals(StorageState.Full)) ? R.string.txt_switch_to_phone_storage_external_storage_full : R.string.txt_switch_to_phone_storage_external_storage_unavailable;
                        } else {
                            // Switched from phone storage to external storage
                            changeStorageTipResId = (oldState.equals(StorageState.Full)) ? R.string.txt_switch_to_external_storage_phone_storage_full : R.string.txt_switch_to_external_storage_phone_storage_unavailable;
                        }
                        // Show toast option is not available for toggleStorageSlot(), because the changing of storage slot
                        // might be initiated by internal computation.
                        IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
                        if (toastManager != null) {
                            toastManager.showToast(changeStorageTipResId);
                        }
                    }
                } else {
                    LOG.E("CameraThread", "checkStorageStateInternal() - No storage to switch");
                }
            }
        }
        // The state is always published and UI message 30 is always posted, even when the state
        // did not change.
        storageState.setValue( mPropertyOwnerKey, state );
        MessageHandler.sendEmptyMessageDelayed(mUIHandler, 30, 0L);
    }

    /**
     * Writes false on any failure. A value of true needs strictly more than 1048576 bytes
     * available on /data.
     */
    private void checkInternalDataSpace()
    {
        LOG.V("CameraThread", "checkInternalDataSpace()");

        try {
            StatFs statFs = new StatFs("/data");
            long availableSpace = statFs.getAvailableBytes();

            final long LowestGeneralAvailable = 1048576; // 1MB

            LOG.V("CameraThread", "checkInternalDataSpace() - internal memory : ", availableSpace);

            hasEnoughInternalDataSpace.setValue(mPropertyOwnerKey, availableSpace > LowestGeneralAvailable);

        } catch (Exception e) {
            LOG.E("CameraThread", "checkInternalDataSpace() - Error checking internal storage", e);
            hasEnoughInternalDataSpace.setValue(mPropertyOwnerKey, false);
        }
    }

    /**
     * Internal storage switches to external, and any other type switches to internal. If the
     * target type is not listed, PROPERTY_STORAGE becomes INVALID, which the next
     * checkStorageStateInternal call resolves again. Nothing changes while the slot is locked.
     */
    private void toggleStorageSlot () {
        if ( mCameraActivity != null && mCameraActivity.isStorageSlotLocked() == true ) {
            LOG.W("CameraThread", "toggleStorageSlot() - Storage slot settings is locked");
            return;
        }
        List<IStorage> availBelePGEStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        if(StorageUtility.getStorageType(getProperty(PROPERTY_STORAGE)) == StorageType.INTERNAL){
            IStorage storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.EXTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "toggleStorageSlot() - Change to " + storage);
                mStorageManager.setStorage(storage, 0);
            } else {
                LOG.E("CameraThread", "toggleStorageSlot() - No external storage, change to "+IStorage.INVALID);
                setReadOnlyProperty(PROPERTY_STORAGE, IStorage.INVALID);
            }
        }else{
            IStorage storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.INTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "toggleStorageSlot() - Change to " + storage);
                mStorageManager.setStorage(storage, 0);
            } else {
                LOG.E("CameraThread", "toggleStorageSlot() - No internal storage, change to "+IStorage.INVALID);
                setReadOnlyProperty(PROPERTY_STORAGE, IStorage.INVALID);
            }
        }
    }

    /**
     * This uses the same choice as toggleStorageSlot but changes nothing. It returns null when the
     * slot is locked or when no storage of the other type is listed.
     */
    private IStorage getAnotherStorageSlot() {
        if ( mCameraActivity != null && mCameraActivity.isStorageSlotLocked() == true ) {
            LOG.W("CameraThread", "getAnotherStorageSlot() - Storage slot settings is locked");
            return null;
        }
        List<IStorage> availBelePGEStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        IStorage storage = null;
        if(StorageUtility.getStorageType(getProperty(PROPERTY_STORAGE)) == StorageType.INTERNAL){
            storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.EXTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "getAnotherStorageSlot() - Get " + storage);
            } else {
                storage = null;
            }
        }else{
            storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.INTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "getAnotherStorageSlot() - Get " + storage);
            } else {
                storage = null;
            }
        }
        return storage;
    }
	
	// Close camera
	public final void closeCamera(){
		// Calls from other threads are posted to the camera thread as message 10003, and the close
		// happens there.
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread" , "closeCamera() - Close camera asynchronuously");
			MessageHandler.sendEmptyMessage(mCameraHandler, 10003);
		}
		else
		{
			LOG.W("CameraThread" , "closeCamera() - Start");
			
			// Cancel video recording
			if (this.recordingState.isValueEquals(RecordingState.Starting) && mCameraHandler.hasMessages(10045))
			{
				// Cancel video recording
				LOG.W("CameraThread" , "closeCamera() - Cancel video recording");
				CaptureHandle handle = mCurrentVideoCaptureHandle;
				mCurrentVideoCaptureHandle = null;
				mCameraHandler.removeMessages(10045);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
			}
			
			// Check pending close camera
			synchronized (this)
			{
				// While the close is pending, nothing below runs. endTakePicture() clears the flag
				// and calls closeCamera() again.
				if (this.mPendingCloseCamera)
				{
					LOG.W("CameraThread" , "closeCamera() - Camera close is still pending, close camera later");
					return;
				}
				
				// Cancel taking picture
				switch (this.takingPictureState.getValue())
				{
					case Starting:
						// Cancel taking picture immediately
						LOG.W("CameraThread" , "closeCamera() - Cancel taking picture");
						
						CaptureHandle handle = mCurrentPhotoCaptureHandle;
						mCanStartPreview = true;
						this.mCurrentPhotoCaptureHandle = null;
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
						break;
						
					default:
						break;
				}
			}
			
			// Stop video recording
			if (this.recordingState.isValueEquals(RecordingState.Started)){
				// Recording is stopped before the preview stops and the device is released below.
				if (mCurrentVideoCaptureHandle != null){
					this.stopVideoRecordingInternal(this.mCurrentVideoCaptureHandle, false, true);
				}
			}
			
			stopPreview();
			resetJpegData();
			
			if (mCamController != null)
			{
				releaseMediaRecorder();
				
				// Update properties
				this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
				
				// Clear the force record parameter
				if (this.mAudioManager != null) {
					this.mAudioManager.setParameters("CAMERA_FORCE_RECORD=false");
				}
				// Raise event
				this.cameraClosingEvent.raise(this, EventArgs.empty);
				
				// Release camera
				LOG.V("CameraThread","before release");
				this.mCameraDeviceManager.closeCamera(mCamController);
				
				LOG.V("CameraThread","after release");
				mCamController = null;
				
				// Raise event
				this.cameraClosedEvent.raise(this, EventArgs.empty);
				
				LOG.W("CameraThread" , "Release Camera");
			}
			else
			{
				LOG.W("CameraThread" , "mCameraDevice == null in close_camera");
			}
			// These resets run even when no controller was open, so the next open always starts
			// with a first preview and unprepared parameters.
			this.mRawData = null;
			this.mIsFirstPreviewStartAfterOpeningCamera = true;
			this.mIsParamsPrepared = false;
			this.mCanStartPreview = true;
			LOG.W("CameraThread" , "closeCamera() - End");
		}
	}
	
	// Exit
	public final void exit()
	{
		// From other threads the exit is posted as message 10008.
		if (Thread.currentThread() != this)
		{
			LOG.W("CameraThread" , "exit() - Exit camera thread asynchronously");
			MessageHandler.sendEmptyMessage(mCameraHandler, 10008);
		}
		else
		{
			LOG.W("CameraThread" , "exit() - Start");
			
			// Check pending exit thread
			synchronized (this)
			{
				if (this.mPendingExit)
				{
					LOG.W("CameraThread" , "exit() - Thread exit is still pending, exit later");
					return;
				}
				
				// Close camera
				this.closeCamera();
				// A close that is still pending turns this exit into a pending exit.
				// endTakePicture() later sees mPendingExit and calls exit() again.
				if (this.mPendingCloseCamera)
				{
					LOG.W("CameraThread" , "exit() - Cannot close camera, exit later");
					this.mPendingExit = true;
					return;
				}
			}
			
			// Raise event
			this.exitingEvent.raise(this, EventArgs.empty);
			
			// Dispose components
			this.mComponentManager.removeComponents();
			// Components and properties are released after exitingEvent, so listeners can still
			// use them.
			this.mComponentManager.release();
			
			// Dispose properties
			Property.destroyAllProperties(this.mPropertyOwnerKey);
			
			// Dispose events
			Event.destroyAllEvents(this);
			
			// Stop monitoring this thread
			ThreadMonitor mThreadMon = mCameraActivity.getThreadMonitor();
			if (mThreadMon != null){
				mThreadMon.stopMonitorCurrentThread();
			}
			
			// Clear private properties
			this.mAudioManager = null;
			this.mAutoFocusController = null;
			this.mMediaFileWriter = null;
			
			// Stop message looper
			Looper.myLooper().quit();
			
			// Release camera handler
			this.mCameraHandler.release();
			
			LOG.W("CameraThread" , "exit() - End");
		}
	}
	
	// Check the shutter sound is needed or not
	public final boolean isShutterSoundNeeded()
	{
		CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
		// When settings are missing, the sound is needed only for an auto-capture task.
		return( (settings != null && settings.isShutterSoundEnabled.getValue().booleanValue()) || this.mCameraActivity.isAutoCaptureTask() );
	}
	
	// Play shutter sound
	public final void playShutterSound()
	{
		// With an autofocus device and a running self-timer, the sound plays here only if the
		// feature table allows it during the countdown.
		if (this.mCamController == null || this.mCamController.hasAutoFocus()
		|| this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() <= 0L
		|| FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false))
		{
			if (FeatureConfig.forceSutterSound()) {
				this.playShutterSound(true);
			} else {
				this.playShutterSound(false);
			}
		}
	}
	
	// Play shutter sound
	public final void playShutterSound(boolean audioFocus)
	{
		// Nothing is played when the controller cannot disable the system shutter sound.
		if( this.mCamController == null || this.mCamController.canDisableSystemShutterSound())
		{
			// Play shutter sound
			if (this.mAudioManager != null)
			{
				if (this.mShutterSoundHandle != null)
					this.mAudioManager.playInMemorySound(this.mShutterSoundHandle, 0, audioFocus);
				else
					LOG.E("CameraThread" , "playShutterSound() - No shutter sound ID");
			}
			else
			{
				LOG.E("CameraThread" , "playShutterSound() - No IAudioManager interface");
			}
		}
	}
	
	// Get component factory
	public final CameraThreadComponentFactory getComponentFactory()
	{
		return this.mComponentFactory;
	}
	
	// Get component manager
	public final CameraThreadComponentManager getComponentManager()
	{
		return this.mComponentManager;
	}
	
	// Get component
	public final Component getComponent(String name)
	{
		return this.mComponentManager.getComponent(name);
	}
	
	// Notify taking picture is failed
	public final void notifyTakingPictureFailed(CaptureHandle handle, CaptureFailedReason failedReason)
	{
		// Check handle
		if (handle == null)
		{
			LOG.E("CameraThread" , "notifyTakingPictureFailed() - Null handle");
			return;
		}

		// Default reason
		if (failedReason == null)
			failedReason = CaptureFailedReason.Unknown;

		// Check thread
		this.threadAccessCheck();

		LOG.W("CameraThread" , "notifyTakingPictureFailed() - Handle : " + handle + ", reason : " + failedReason);
		
		// Check current handle
		if (handle != mCurrentPhotoCaptureHandle)
		{
			LOG.E("CameraThread" , "notifyTakingPictureFailed() - Invalid handle, current handle : " + this.mCurrentPhotoCaptureHandle);
			return;
		}

		// Raise event
		this.captureFailedEvent.raise(this, new CaptureEventArgs(handle, failedReason));
	}
	
	// Notify deleted media
	public final void notifyMediaDeleted(MediaInfo mediaInfo, boolean success)
	{
		// Check thread
		this.threadAccessCheck();
		LOG.V("CameraThread" , "notifyMediaDeleted() - Success: ", success);
		
		// Create event args
		MediaEventArgs eventArgs = null;
		if(success) {
			// mediaInfo is dereferenced directly, so it must not be null.
			eventArgs = new MediaEventArgs(null, mediaInfo.contentUri, mediaInfo.filePath, null, true);
		} else {
			eventArgs = new MediaEventArgs(null, mediaInfo.contentUri, mediaInfo.filePath, null, true, MediaDeletionFailedReason.Unknown);
		}

		// Raise event
		this.mediaDeletedEvent.raise(this, eventArgs);
	}
	
	// End taking picture
	public final void endTakePicture(CaptureHandle handle)
	{
		LOG.W("CameraThread","endTakePicture() - start");
		// This UI work runs before threadAccessCheck() and before the handle checks, so auto HDR
		// is marked completed even for a null or stale handle.
		if(mIndicatoreUI == null){
			mIndicatoreUI = mCameraActivity.getComponentManager().getComponent(IndicatorsUI.class);
		}
		
		// Hide the HDR triggered indicator on the UI thread
		if(mIndicatoreUI != null && mIndicatoreUI.isHdrTriggeredIndicatorShowed()){
			// The indicator belongs to the UI, so it is hidden through the activity's invokeAsync
			// rather than on this thread.
			this.mCameraActivity.invokeAsync(new Runnable(){
				@Override
				public void run() {
					mIndicatoreUI.showHdrTriggeredIndicator(false);
				}
			});
		}
		mCameraActivity.setAutoHDRCompleted(true);
		// Check thread
		this.threadAccessCheck();

		// Check handle
		if (handle == null)
		{
			LOG.E("CameraThread" , "endTakePicture() - Null handle");
			return;
		}
				
		LOG.V("CameraThread" , "endTakePicture() - Handle : '", handle.name, "' [", handle, "]");

		// Check current handle
		if (handle != mCurrentPhotoCaptureHandle)
		{
			LOG.E("CameraThread" , "endTakePicture() - Invalid handle : " + handle.name);
			return;
		}

		// Check state
		if (!this.takingPictureState.isValueEquals(TakingPictureState.TakingPicture) && !this.takingPictureState.isValueEquals(TakingPictureState.Starting))
		{
			LOG.W("CameraThread" , "endTakePicture() - Current taking picture state is " + String.valueOf(this.takingPictureState.getValue()));
			return;
		}
		
		mTakePictureStartProfTimer = null;
		mCanStartPreview = true;
		if(this.mode.isValueEquals(CameraMode.Video) && (recordingState.equals(RecordingState.Started) || recordingState.equals(RecordingState.Paused))){
			LOG.W("CameraThread" , "endTakePicture() - Take picture during recording, restore IsPreviewing");
			this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
		}
		if(mCameraActivity != null && mCamController != null && mCameraActivity.needsActionScreen() && this.mode.equals(CameraMode.Photo))
		{
				mCamController.stopPreview();
		}
		
		// Raise event
		if (this.mIsCaptureCanceledEventNeeded)
		{
			// The flag is cleared before raising the event, so the cancel is reported at most once
			// per capture.
			this.mIsCaptureCanceledEventNeeded = false;
			this.captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Remove event handler
		if (this.mPhotoCaptureHandler != null)
			this.mPhotoCaptureHandler.removeEventHandler(IPhotoCaptureHandler.EVENT_POSTVIEW_RECEIVED, this.mPostviewReceivedHandler);
		
		// Reset handle & handler
		this.mCurrentPhotoCaptureHandle = null;
		// The postview handler was removed above while mPhotoCaptureHandler was still set.
		// Clearing the reference first would leave the handler attached.
		this.mPhotoCaptureHandler = null;
		this.mPreCaptureAFHandle = null;
		this.mPreCaptureAutoFocusHandler = null;
				
		// Update taking picture state
		this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
		
		// Raise event
		this.captureStoppedEvent.raise(this, new CaptureEventArgs(handle));
		
		// Check pending exit thread & close camera
		boolean exitThread = false;
		boolean closeCamera = false;
		synchronized (this)
		{
			// A pending exit takes priority over a pending close, because exit() closes the camera
			// itself. Both flags are cleared under the lock, and exit() or closeCamera() runs
			// after the lock is released.
			if (this.mPendingExit)
			{
				// Exit thread later
				exitThread = true;
				this.mPendingCloseCamera = false;
				this.mPendingExit = false;
			}
			else if (this.mPendingCloseCamera)
			{
				// Close camera later
				closeCamera = true;
				this.mPendingCloseCamera = false;
			}
		}
		
		// Exit thread / close camera
		if (exitThread)
			this.exit();
		else if (closeCamera)
			this.closeCamera();
		
		// Check pending mode change
		if (!exitThread && this.mPendingModeChangeHandle != null)
			this.changeModeInternal(this.mPendingModeChangeHandle);
		
		LOG.W("CameraThread","endTakePicture() - end");
	}
	
	// Save image
	public final Handle saveImage(SaveImageTask task)
	{
		Handle saveMediaHandle = null;
		// Check thread
		this.threadAccessCheck();
		
		// Check argument
		if (task == null)
		{
			Debugger.printArgumentNullLog("task");
			throw new IllegalArgumentException();
		}
		
		// Set parameters of the task
		if (task.dcfInfo == null)
			task.dcfInfo = DCFInfo.DEFAULT;
		if (task.fileFormat == null)
			task.fileFormat = FileFormat.Jpeg;
		if (task.gpsLocation == null)
			task.gpsLocation = this.mLocation;
		if (task.storage == null)
			task.storage = this.getProperty(PROPERTY_STORAGE);
		// A takenDateTime of 0 means unset and is filled from the capture handle's time.
		if (task.takenDateTime == 0 && task.captureHandle != null)
			task.takenDateTime = task.captureHandle.captureTime.getTime();
		task.isGeoTaggingEnabled = mIsGeoTaggingEnabled;
		
		// Keep the JPEG data for start modes that return the image to the caller
		CameraStartMode currentMode = null;
		if(mCameraActivity != null){
			currentMode = mCameraActivity.getStartMode();
		}
		// The JPEG bytes are kept only for start modes that hand the image back to the caller, and
		// in every other case they are dropped.
		if(mCameraActivity != null && (currentMode == CameraStartMode.SquarePhoto
									|| currentMode == CameraStartMode.ContactsPhoto
									|| currentMode == CameraStartMode.GenericServiceCamera
									|| currentMode == CameraStartMode.WatchCompanionPhoto
									|| mCameraActivity.getRequestedUri() != null)){
			this.mJpegData = task.getJpegRawData(false);
		}else{
			this.mJpegData = null;
		}
		
		// Generic service capture without a requested Uri only caches the image data
		if(currentMode == CameraStartMode.GenericServiceCamera && mCameraActivity.getRequestedUri() == null){
			this.jpegImageDataCachedEvent.raise(this, new ImageCacheEventArgs(false));
			return null;
		}
		
		// Save image
		if (this.mMediaFileWriter != null)
		{
			saveMediaHandle = this.mMediaFileWriter.saveMedia(task);
			
			if (saveMediaHandle == null)
				LOG.E("CameraThread" , "saveImage() - Cannot save image");
		}
		else
		{
			LOG.E("CameraThread" , "saveImage() - No IMediaFileWriter interface");
		}
		
		// Complete
		return saveMediaHandle;
	}
	
	// Reset zoom value
	public final void resetZoom(boolean zoomOut)
	{
		// Check thread
		if (Thread.currentThread() != this)
			MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10048, 0, 0, zoomOut);
		else
			this.resetZoomInternal(zoomOut);
	}
	
	// Reset zoom value
	private void resetZoomInternal(boolean zoomOut)
	{
		if( mCameraActivity != null)
		{
			// Get zoom range
			Range<Integer> zoomRange = this.zoomRange.getValue();
			// A null range or a maximum of 0 is treated as zoom being unavailable, and the zoom
			// value is left as it is.
			if(zoomRange == null || zoomRange.maximum.intValue() == 0)
			{
				LOG.E("CameraThread", "resetZoom() - Cannot get zoom range");
				return ;
			}
			
			// Check zoom value
			int zoomValue;
			// Zooming out or using a non-main camera always resets to the minimum. Otherwise the
			// current value is clamped into range; with 0..60, a value of 75 becomes 60.
			if(zoomOut == true || !this.cameraType.getValue().isMainCamera())
			{
				zoomValue = zoomRange.minimum.intValue();
			}
			else
			{
				zoomValue = this.zoomValue.getValue().intValue();
				if (zoomValue < zoomRange.minimum.intValue())
					zoomValue = zoomRange.minimum.intValue();
				else if (zoomValue > zoomRange.maximum.intValue())
					zoomValue = zoomRange.maximum.intValue();
			}
			// The device is updated only while the preview runs, but the property is updated in
			// every case.
			if( this.isPreviewStarted.getValue().booleanValue() && this.mCamController != null)
			{
				// Update to camera device
				this.mCamController.setZoom(zoomValue);
				// Commit to hardware
				this.mCamController.doSetCameraParameters();
			}
			// Update zoom value
			this.zoomValue.setValue(this.mPropertyOwnerKey, zoomValue);
		}
	}
	
	// Change zoom value
	public final void changeZoom(int pinchZoomVaule)
	{
		// Change zoom asynchronously
		if (Thread.currentThread() != this)
		{
			if (this.mCameraHandler != null){
				LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - start async");
				MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10070, pinchZoomVaule, 0, null);
				LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - end async");
			}
			else{
				LOG.E("CameraThread", "Cannot change zoom because there is no handler");
			}
			
			return;
		}
		
		LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - start sync");
		
		// Check value
		int oldValue = this.zoomValue.getValue();
		// An unchanged value returns early without touching the device or the audio level.
		if (oldValue == pinchZoomVaule)
			return;
		
		// With no open controller only the property is stored, and the device does not see the
		// value.
		if(this.mCamController == null) {
			this.zoomValue.setValue(this.mPropertyOwnerKey, pinchZoomVaule);
			return ;
		}
		
		// Update zoom
		this.mCamController.setZoom(pinchZoomVaule);
		this.mCamController.doSetCameraParameters();
		
		// Set audio zoom level for main camera video capture
		if (this.mAudioManager != null && this.mCaptureModeManager != null)
		{
			// Audio zoom is applied only when all of these hold: the setting is on, HD audio
			// recording is off, 3D audio is supported, the hardware reports audio_zoom as "1", and
			// the capture mode is main-camera video.
			if( (getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue().booleanValue() ) &&
				!(getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)) &&
				(mAudioManager.is3DAudioSupported()) &&
				(mAudioManager.getParameters("htc.audio.hw.audio_zoom").equals("1")))
			{
				if(mCaptureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode)
				{
					// The zoom value is scaled to a 0..256 audio level. For example, zoom 30 with
					// a maximum of 60 gives 30 / 60 * 256 = 128.
					int audioZoom = (int) Math.round(( (double) pinchZoomVaule / (double) zoomRange.getValue().maximum) * (float)256);
					
					mAudioManager.setParameters("HTC_camera_zoom_level=" + Integer.toString(audioZoom));
					LOG.V("CameraThread", "changeZoom() HTC_camera_zoom_level=" + Integer.toString(audioZoom));
				}
			}
		}
		
		// Update property
		this.zoomValue.setValue(this.mPropertyOwnerKey, pinchZoomVaule);
		
		LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - end sync");
	}

	//================================================================================
	// Public methods & properties
	//================================================================================

	/**
	 * Change current camera mode.<br>
	 * 
	 * @param mode
	 *            Target camera mode.
	 */
	public Handle changeMode(CameraMode mode, CameraAPI cameraAPI, CaptureSessionType captureSessionType)
	{
		LOG.V("CameraThread", "changeMode(", mode, "), API(", cameraAPI, ") CaptureSessionType(", captureSessionType,")  - start");
		// API and session type are stored on the calling thread before the change is queued, so
		// they apply before the camera thread runs it.
		mCameraAPI = cameraAPI;
		mCaptureSessionType = captureSessionType;
		// Create operation handle
		final ModeChangeHandle handle = new ModeChangeHandle(mode);
		LOG.V("CameraThread", "changeMode() - Create handle : ", handle);

		// Enqueue operation
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					changeModeInternal(handle);
				}
			});
		}
		else
			this.changeModeInternal(handle);

		// Complete
		return handle;
	}

	/**
	 * Change current camera mode (internal method).<br>
	 */
	private void changeModeInternal(final ModeChangeHandle handle)
	{
		// Check state
		LOG.V("CameraThread", "changeModeInternal(", handle.targetMode, ") - start");
		LOG.V("CameraThread", "changeModeInternal() - Handle : ", handle);
		// A pending change is dropped on entry. It is stored again only if a picture is still
		// being taken, and then the mode stays unchanged for now.
		mPendingModeChangeHandle = null;

		// Check mode
		if (this.mode.isValueEquals(handle.targetMode))
		{
			LOG.W("CameraThread", "changeModeInternal() - Change to same mode");
			this.modeChangedEvent.raise(this, new CameraModeChangeEventArgs(handle, handle.targetMode));
			return;
		}
		switch (handle.targetMode)
		{
			case Photo:
				{
					// Leaving video mode stops an active recording before the mode value changes.
					if (recordingState.isValueEquals(RecordingState.Started) && mCurrentVideoCaptureHandle != null)
						stopVideoRecordingInternal(mCurrentVideoCaptureHandle, false,false);
				}
				break;
			case Video:
				{
					if (isTakingPicture.getValue())
					{
						LOG.E("CameraThread", "changeModeInternal() - Waiting for taking picture");
						mPendingModeChangeHandle = handle;
						return;
					}
				}
				break;
			default:
				break;
		}

		// Update mode
		this.mode.setValue(mPropertyOwnerKey, handle.targetMode);

		// Update preview and raise mode change event
		if (isPreviewStarted.getValue())
		{
			// A running preview is restarted so the new mode's parameters apply. Without a
			// preview, the parameters are only marked invalid.
			stopPreview();
			startPreviewInternal(handle, null);
		}
		else
			invalidateCameraParameters();
		this.modeChangedEvent.raise(this, new CameraModeChangeEventArgs(handle, handle.targetMode));

		// Complete
		LOG.V("CameraThread", "changeModeInternal(", this.mode, ") - end");
	}

	/**
	 * Bind a property of other object to a property of this camera thread.
	 *
	 * @param source
	 *            Source property, which must not belong to camera thread.
	 * @param target
	 *            Target property, which must belong to camera thread.
	 */
	public final void bindProperties(Property<?> source, Property<?> target)
	{
		// Check state
		this.threadAccessCheck();
		if (source == null)
		{
			Debugger.printArgumentNullLog("source");
			throw new IllegalArgumentException();
		}
		if (target == null)
		{
			Debugger.printArgumentNullLog("target");
			throw new IllegalArgumentException();
		}
		// The source must not be owned by this thread's owner key, and the target must be owned by
		// it. Binding one CameraThread property to another is rejected.
		if (source.checkOwnerKey(mPropertyOwnerKey))
		{
			LOG.E("CameraThread", "bindProperty() - Cannot bind from CameraThread's property");
			throw new IllegalArgumentException();
		}
		if (!target.checkOwnerKey(mPropertyOwnerKey))
		{
			LOG.E("CameraThread", "bindProperty() - Can only bind to CameraThread's property");
			throw new IllegalArgumentException();
		}

		// Bind
		LOG.W("CameraThread", "Bind [" + source.name + "] to [" + target.name + "]");
		// Binding is done with the owner key, because only the owner may change these properties.
		target.bind((Property)source, mPropertyOwnerKey);
	}

	/**
	 * Only stores the values. Nothing is applied to the camera here.
	 */
	public void syncCameraState(CameraType cameraType, CameraMode cameraMode, CameraAPI cameraAPI , CaptureSessionType captureSessionType)
	{
		mInitialCameraType = cameraType;
		mInitialMode = cameraMode;
		mCameraAPI = cameraAPI;
		mCaptureSessionType = captureSessionType;
	}

	public void setFlashMode(FlashMode mode)
	{
		// Off the camera thread, the mode travels in a handler message and is applied when the
		// camera thread handles it.
		if (Thread.currentThread() != this) {
			// 10021 : set flash mode message
			MessageHandler.sendObtainMessage(mCameraHandler, 10021, 0, 0,mode);
		} else {
			setFlashModeInternal(mode);
		}
	}

	/*
	 * Delete latest saved media.
	 */
	public final void deleteLatestMedia() {
            // On the camera thread the deletion runs now. From other threads it is posted to the
            // camera thread, and it is skipped if no handler exists.
            if (Thread.currentThread() == this) {
                LOG.V("CameraThread", "deleteLatestMedia() - start sync");
                deletingLatestMediaEvent.raise(this, EventArgs.empty);
                SingleHandlerEventArgs e = new SingleHandlerEventArgs();
                this.requestDeleteLatestMediaEvent.raise(this, e);
                // If a handler of the request event marks it handled, the default content-provider
                // deletion and the file-counter restore are both skipped.
                if (e.isHandled() == false) {
                    // delete from content provider (By default)
                    LOG.V("CameraThread", "deleteLatestMedia() - Use default method to delete latest media");
                    final Context context = mCameraActivity;
                    // Taken into a final local, so a media save that replaces mLastMediaInfo later
                    // does not change which item the worker thread deletes.
                    final MediaInfo mediaInfo = mLastMediaInfo;
                    if (mediaInfo.contentUri == null) {
                        LOG.W("CameraThread", "deleteLatestMedia() - No latest content URI");
                        return;
                    }
                    // Media whose URI was requested by another application is kept.
                    if (mRequestedFilePath != null && mediaInfo.contentUri.equals(mCameraActivity.getRequestedUri())) {
                        LOG.W("CameraThread", "deleteLatestMedia() - Latest content URI is requested from other AP, ingore deletion");
                        return;
                    }
                    // Deletion runs off the camera thread. The result is posted back so
                    // notifyMediaDeleted runs on the camera thread.
                    Thread deleteMediaThread = new Thread("Default media deletion thread") {
                        public void run() {
                            if (context != null) {
                                LOG.V("CameraThread", "Deleting media '" + mediaInfo.contentUri + "'");
                                boolean successful = FileUtility.deleteFile(context, mediaInfo.contentUri);
                                if (!successful) {
                                    LOG.E("CameraThread", "Cannot delete media '" + mediaInfo.contentUri + "'");
                                }
                                // Apply changes
                                CameraThread.this.invokeAsync(new Runnable() {
                                    public void run() {
                                        CameraThread.this.notifyMediaDeleted(mediaInfo, successful);
                                    }
                                });
                            }
                        }
                    };
                    deleteMediaThread.start();
                    // Restore file counter
                    CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
                    if (settings != null)
                        switch (mode.getValue()) {
                            case Video:
                                DCFUtility.restoreFileCounter(settings, VIDEO_DCF_INFO);
                                break;
                            case Photo:
                                DCFUtility.restoreFileCounter(settings, DCFInfo.DEFAULT);
                                break;
                            default:
                                break;
                    }
                }
                LOG.V("CameraThread", "deleteLatestMedia() - end sync");
            } else if (mCameraHandler != null) {
                LOG.V("CameraThread", "deleteLatestMedia() - start async");
                this.invokeAsync(new Runnable() {
                    @Override
                    public void run() {
                        deleteLatestMedia();
                    }
                });
                LOG.V("CameraThread", "deleteLatestMedia() - end async");
            } else {
                LOG.E("CameraThread", "Cannot delete media because there is no handler");
            }
        }

	/**
	 * Throws when called from any thread other than this one.
	 */
	private final void threadAccessCheck() {
		if (Thread.currentThread() != this)
			throw new RuntimeException("cross-thread access");
	}

	/**
	 * Set one-shot preview callback used with camera API 2.
	 */
	public final void registerOneShotPreviewCallbackAPI2(OneShotPreviewCallbackAPI2 callback){
		LOG.V("CameraThread", "registerOneShotPreviewCallbackPI2()");
		mOneShotPreviewCallbackAPI2 = callback;
	}

	/**
	 * Represents one-shot preview callback handler.<br>
	 * An one-shot preview callback handler will keep receiving preview frame until getting one preview frame, then remove itself automatically.
	 */
    public interface OneShotPreviewCallback
    {
        /**
         * Called when receive one preview frame from camera hardware.
         * @param thread The camera thread.
         * @param handle The callback handle.
         * @param data The preview frame data.
         */
        void onPreviewFrameReceived(CameraThread thread, Handle handle, byte[] data);

    }

	//================================================================================
	// Private methods
	//================================================================================

	// Callback event listener
	@Override
	public void onEventReceived(Event event, Object publisher, EventArgs eventData)
	{
		// Camera open failed
		if (event == this.cameraOpenFailedEvent)
		{
			mLastCameraOpenFailedReason = ((CameraDeviceEventArgs) eventData).openFailedReason;
		}
		// HTC Callback received
		else if (event == this.HtcCallbackReceivedEvent)
		{
			// Dual lens device handcovered view
			HtcCallbackEventArgs htcEventArgs = (HtcCallbackEventArgs) eventData;
			// arg1 values other than 1 and 0 leave the hand-covered property unchanged.
			if(htcEventArgs.type == 10){
				if(htcEventArgs.arg1 == 1){
					isDualLensHandCovered.setValue(mPropertyOwnerKey, true);
				}else if(htcEventArgs.arg1 == 0){
					isDualLensHandCovered.setValue(mPropertyOwnerKey, false);
				}
			}
			// Notify preview is started
			if (htcEventArgs.type == 12)
			{
				if (CameraType.Front.id == htcEventArgs.arg1)
					LOG.W("CameraThread", "front Camera Preview started");
				else if (CameraType.Main.id == htcEventArgs.arg1)
					LOG.W("CameraThread", "Main Camera Preview started");

				// A preview-started callback that arrives while preview is marked stopped is
				// ignored. The timeout timer and the first-frame event then stay untouched.
				if (!isPreviewStarted.getValue())
				{
					LOG.W("CameraThread", "isPreviewStarted = false, ignore first preview frame Callback");
				}
				else
				{
					// The preview timeout timer is stopped and its handle cleared, so the timeout
					// does not fire after a frame has arrived.
					if (mPreviewCallbackTimerHandle != null)
					{
						mTimeoutController.stopTimer(mPreviewCallbackTimerHandle);
					}
					mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
					Profiler.checkInterval(mStartPreviewEndProfTimer, mFirstPreviewCallbackProfTimer);
					mPreviewCallbackTimerHandle = null;
					firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(null, CameraPreviewStartResult.Successful));
				}
			}
		}
		// Shutter received
		else if (event == this.shutterEvent && mCamController != null)
		{
			YuvImageBuffer yuvImageBuffer = this.mCamController.getQuickViewImageBuffer();
			if (yuvImageBuffer != null)
			{
				this.quickViewBufferCreatedEvent.raise(this, new QuickViewEventArgs(yuvImageBuffer));
			}
			else
			{
				LOG.W("CameraThread", "onEventReceived( quickViewBufferCreatedEvent ) - Quick view image buffer is null");
			}
		}
	}

	public final Handle registerOneShotPreviewCallback(OneShotPreviewCallback callback)
	{
		// Create handle

		OneShotPreviewCallbackHandle handle = null;
		// A null callback is logged and yields a null handle instead of throwing.
		if (callback == null)
		{
			Debugger.printArgumentNullLog("callback");
		}
		else
		{
			handle = new OneShotPreviewCallbackHandle(callback);
			LOG.V("CameraThread", "registerOneShotPreviewCallback() - Create handle : ", handle);

			// Register on camera thread
			if (Thread.currentThread() == this)
				this.registerOneShotPreviewCallback(handle);
			else
			{
				final OneShotPreviewCallbackHandle handle1 = handle;
				// If posting to the camera thread fails, null is returned, so the caller can tell
				// the callback was never registered.
				if (!this.invokeAsync(new Runnable()
				{
					public void run()
					{
						CameraThread.this.registerOneShotPreviewCallback(handle1);
					}
				}))
				{
					LOG.E("CameraThread", "registerOneShotPreviewCallback() - Fail to perform cross-thread operation");
					handle = null;
				}
			}
		}

		// Complete
		return handle;
	}

	private void registerOneShotPreviewCallback(OneShotPreviewCallbackHandle handle)
	{
		LOG.V("CameraThread", "registerOneShotPreviewCallback() - Handle : ", handle);
		this.mOneShotPreviewCallbackHandles.add(handle);
		// Setup runs only when the first handle joins an empty list and no buffered callback is
		// set. Later handles reuse the same callback.
		if (!this.mIsPreviewCallbackSet && this.mOneShotPreviewCallbackHandles.size() == 1)
			this.setupPreviewCallback();
	}

	/**
	 * Storage state is checked again only while preview runs.
	 */
	private void onStorageChangedByManager(IStorage oldStorage, IStorage newStorage)
	{
		LOG.V("CameraThread", "onStorageChangedByManager() - changed to " + newStorage.getProperty(IStorage.PROPERTY_DISPLAY_NAME));
		this.setReadOnlyProperty(PROPERTY_STORAGE, newStorage);
		if (this.getCameraActivity().isPreviewStarted.getValue())
			this.checkStorageState(true);
	}

	@Override
	public final boolean invokeAsync(Runnable action)
	{
		return this.invokeAsync(action, 0);
	}

	/**
	 * A delay of zero or less sends the message at once, and a positive delay schedules it. Either
	 * way the runnable travels as the message object of message 10100.
	 */
	public final boolean invokeAsync(Runnable action, long delayMillis)
	{
		// Check state
		final MainHandler cameraHandler = this.mCameraHandler;
		// Without a handler nothing can run on the camera thread, so false is returned.
		if (cameraHandler == null)
		{
			LOG.E("CameraThread", "invokeAsync() - No camera thread handler");
			return false;
		}

		// Send message (10100 : invoke action)
		Message message = Message.obtain(cameraHandler, 10100, action);
		if (delayMillis <= 0 ? !cameraHandler.sendMessage(message) : !cameraHandler.sendMessageDelayed(message, delayMillis))
		{
			LOG.E("CameraThread", "invokeAsync() - Fail to post to camera thread handler");
			return false;
		}

		// Completed
		return true;
	}

	public final MediaRecorder getMediaRecorder() {
		return mRecorder;
	}

	/**
	 * Get size of media queue of MediaFileWriter.
	 *
	 * @return Data size in byte.
	 */
	public final long getMediaQueueSize()
	{
		// Returns 0 when no media file writer exists.
		return this.mMediaFileWriter != null ? this.mMediaFileWriter.getMediaQueueSize() : 0;
	}

	/**
	 * Get total size of data which should be written to disk.
	 *
	 * @return Data size in byte.
	 */
	public final long getPendingFileSize()
	{
		return this.getMediaQueueSize();
	}

	/**
	 * Called when media is saved.<br>
	 * 
	 */
	private void onMediaSaved(MediaSaveEventArgs e)
	{
		// Update last media info
		this.mLastMediaInfo = e.mediaInfo != null ? e.mediaInfo.clone() : new MediaInfo();

		// Raise event
		this.raiseEvent(EVENT_MEDIA_SAVED, e);

		// Check is raw media saved
		if (mSaveRawMediaHandle == e.savingHandle)
		{
			this.setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO, false);
			this.mSaveRawMediaHandle = null;
			// Complete take picture
			this.endTakePicture(e.captureHandle);
			if (this.mCameraActivity != null)
			{
				this.mCameraActivity.completeTakingPicture(e.captureHandle);
			}
		}
	}

	private boolean onPreviewFrameRetrieved(final byte[] data)
	{
		// Cross-thread invocation
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					CameraThread.this.onPreviewFrameRetrieved(data);
				}
			});
			return true;
		}

		// Get current preview size
		final Size previewSize = this.previewSize.getValue();
		// Without a known preview size the expected frame length cannot be computed, so the frame
		// is dropped.
		if (previewSize == null)
		{
			return false;
		}

		// Check data (NV21 : 12 bits per pixel)
		if (data == null)
		{
			LOG.E("CameraThread", "onPreviewFrameRetrieved() - No frame data");
			return false;
		}
		// NV21 uses 12 bits per pixel, so a 1920x1080 preview must give 1920 * 1080 * 3 / 2 =
		// 3,110,400 bytes. A frame of any other length is dropped and reaches neither the event
		// nor the one-shot callbacks.
		final int expectedDataSize = previewSize.width * previewSize.height * 3 / 2;
		if (data.length != expectedDataSize)
		{
			LOG.E("CameraThread", "onPreviewFrameRetrieved() - Invalid frame data size, preview size : " + previewSize + ", expected data size : " + expectedDataSize + ", actual data size : " + data.length);
			return false;
		}

		// Raise event
		if (this.previewFrameRetrievedEvent.hasHandlers())
			this.previewFrameRetrievedEvent.raise(this, new RawImageEventArgs(data, PixelFormat.Yvu420Sp, previewSize.width, previewSize.height));

		// Raise one-shot callbacks
		this.onOneShotPreviewFrameReceived(data);

		// end
		return true;
	}

	/**
	 * Notify one-shot preview callbacks of frame received.<br>
	 */
	private void onOneShotPreviewFrameReceived(byte[] data)
	{
		// Check handler count
		int handlerCount = this.mOneShotPreviewCallbackHandles.size();
		if (handlerCount <= 0)
			return;

		// Invoke handlers
		Object[] handles = this.mOneShotPreviewCallbackHandles.toArray();
		// The list is cleared before any callback runs. A callback that registers again while it
		// runs lands in the fresh list and fires on the next frame, not this one.
		this.mOneShotPreviewCallbackHandles.clear();
		// Handles run in reverse order, so the last one registered is called first.
		for (int i = handlerCount - 1; i >= 0; --i)
		{
			OneShotPreviewCallbackHandle handle = (OneShotPreviewCallbackHandle) handles[i];
			handle.callback.onPreviewFrameReceived(this, handle, data);
		}
	}

	/**
	 * Setup preview callback of camera controller. This will enable the implementation of {@link CameraController.PreviewCallback}.
	 */
	private void setupPreviewCallback()
	{
		// Check state
		LOG.V("CameraThread", "setupPreviewCallback() - start");
		if (this.mCamController == null)
		{
			LOG.E("CameraThread", "setupPreviewCallback() - No camera device to setup preview call-back");
			return;
		}
		if (!this.mCanSetPreviewCallback)
		{
			LOG.E("CameraThread", "setupPreviewCallback() - Cannot set preview call-back due to current state");
			return;
		}
		// With neither event handlers nor one-shot handles, no callback is installed.
		if (!this.previewFrameRetrievedEvent.hasHandlers() && this.mOneShotPreviewCallbackHandles.size() == 0)
		{
			LOG.V("CameraThread", "setupPreviewCallback() - No handlers for receiving preview frame");
			return;
		}

		// Setup callback
		if (this.previewFrameRetrievedEvent.hasHandlers())
		{
			// Check preview size
			Size previewSize = this.previewSize.getValue();
			if (previewSize == null)
			{
				LOG.E("CameraThread", "setupPreviewCallback() - Cannot get preview size");
				return;
			}

			if (this.mCameraAPI.equals(CameraAPI.V1)) {
				// Allocate buffer (12 bits per pixel)
				final int stride = previewSize.width * 12 / 8;
				final int dataSize = previewSize.height * stride;
				// Buffers are only added while the controller holds none, so calling setup again
				// does not pile up extra buffers. Hyperlapse capture gets three buffers instead of
				// one.
				if (this.mCamController.getCallbackBufferSize() == 0) {
					this.mCamController.addCallbackBuffer(new byte[dataSize]);
					if (this.mCaptureModeManager != null) {
						if (this.mCaptureModeManager != null ? this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode : false) {
							this.mCamController.addCallbackBuffer(new byte[dataSize]);
							this.mCamController.addCallbackBuffer(new byte[dataSize]);
						}
					}
				}

				// Set callback
				this.mCamController.setPreviewCallbackWithBuffer(this.mPreviewCallback);
				this.mIsPreviewCallbackSet = true;
			}
			else {
				// Set callback
				this.mCamController.setPreviewCallbackWithBuffer(this.mPreviewCallback);
				this.mIsPreviewCallbackSet = true;
			}
		}
		else
		{
			this.mCamController.setOneShotPreviewCallback(this.mOneShotPreviewCallback);
		}
		LOG.V("CameraThread", "setupPreviewCallback() - end");
	}

	/**
	 * Clear preview callback of camera controller. This will disable the implementation of {@link CameraController.PreviewCallback}.
	 */
	private void clearPreviewCallback()
	{
		LOG.V("CameraThread", "clearPreviewCallback() - start");
		if (this.mCamController == null)
		{
			LOG.E("CameraThread", "No camera device to clear preview call-back");
			return;
		}
		// Both kinds of callback are removed, so no frame reaches this thread afterwards.
		this.mCamController.setOneShotPreviewCallback(null);
		this.mCamController.setPreviewCallbackWithBuffer(null);
		this.mIsPreviewCallbackSet = false;
		LOG.V("CameraThread", "clearPreviewCallback() - end");
	}

	
	/**
	 * Set flash mode to camera controller.
	 * @param flashMode Flash mode.
	 */
	private void setFlashModeInternal(FlashMode flashMode) {
		// The property is updated before the checks, so it holds the newest mode even when the
		// driver update is skipped or no controller exists.
		this.flashMode.setValue(this.mPropertyOwnerKey, flashMode);
		// skip if another set flash mode message is pending
		if (MessageHandler.hasMessages(mCameraHandler, 10021)) {
			LOG.W("CameraThread", "setFlashModeInternal() - Other set flash mode message behind, skip");
		} else if (this.mCamController == null) {
			LOG.W("CameraThread", "setFlashModeInternal() - No camera controller");
		} else {
			LOG.W("CameraThread", "setFlashModeInternal() - Set flash mode to : " + flashMode);
			this.mCamController.setFlashMode(flashMode.value);
			this.mCamController.doSetCameraParameters();
		}
	}
	
	/**
	 * Set first frame cache state, on camera thread.
	 * @param isEnabled True if first frame cache is enabled.
	 */
	public final void setFirstFrameCacheState(final boolean isEnabled)
	{
		// From another thread the change is applied later on this thread, not before this call
		// returns.
		if (Thread.currentThread() != this)
			this.invokeAsync(new Runnable(){
				public void run() {
					setFirstFrameCacheStateInternal(isEnabled);
				}
			});
		else
			this.setFirstFrameCacheStateInternal(isEnabled);
	}
	
	/**
	 * internal do setFirstFrameCacheState
	 * @param isFrameCached True if first frame cache is enabled.
	 */
	private void setFirstFrameCacheStateInternal(boolean isFrameCached)
	{
		LOG.V("CameraThread", "setFirstFrameCacheStateInternal(", isFrameCached, ")");
		// Parameters are pushed only on a real change. The field still changes on low-end devices
		// and when no controller exists.
		if (this.mIsFirstFrameCached != isFrameCached) {
			this.mIsFirstFrameCached = isFrameCached;
			if (DisplayDevice.isLowEndDevice() == false && this.mCamController != null) {
				this.mCamController.doSetCameraParameters();
			}
		}
	}
	
	/**
	 * Set capture rotation, on camera thread.
	 * @param captureRotation Capture rotation.
	 */
	public final void setCaptureRotation(UIRotation captureRotation)
	{
		if (Thread.currentThread() != this) {
			LOG.V("CameraThread", "setCaptureRotation(", captureRotation, ") - Called from another thread");
			// Off-thread calls are queued and return at once. A null rotation is passed on and
			// becomes Portrait when the message is handled.
			MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10050, 0, 0, captureRotation);
		}
		else
			this.setCaptureRotationInternal(captureRotation);
	}
	
	/**
	 * Set capture rotation property, and to MTK driver on MTK platform.
	 * @param captureRotation Capture rotation.
	 */
	private void setCaptureRotationInternal(UIRotation captureRotation) {
		LOG.V("CameraThread", "setCaptureRotationInternal(", captureRotation, ")");
		if (captureRotation == null)
			captureRotation = UIRotation.Portrait;
		if (DisplayDevice.isMTKPlatform()) {
			// The driver is updated before the property is set, so property listeners run after
			// the driver has the new rotation.
			this.setCaptureRotationToMTKDriver(captureRotation);
		}
		this.captureRotation.setValue(this.mPropertyOwnerKey, captureRotation);
	}
	
	/**
	 * Set device rotation to MTK driver.
	 * @param captureRotation Capture rotation.
	 */
	private void setCaptureRotationToMTKDriver(UIRotation captureRotation) {
		// set rotation.
		if (this.mCamController != null) {
			int degrees = captureRotation.deviceOrientation;
			if (!this.cameraType.getValue().is3DCamera()) {
				if (this.cameraType.getValue().isFrontCamera()) {
					// Front camera turns the other way. Adding 360 keeps the result non-negative,
					// since Java % can return a negative value. Example: orientation 270, device
					// 90 gives (270 - 90 + 360) % 360 = 180.
					degrees = (this.cameraType.getValue().orientation - degrees + 360) % 360;
				} else {
					// Example: orientation 90, device 90 gives 180. With both inputs in 0..359,
					// one % 360 is enough.
					degrees = (this.cameraType.getValue().orientation + degrees) % 360;
				}
			} else {
				LOG.V("CameraThread", "setCaptureRotationToMTKDriver() - Set rotation landscape while 3D photo mode");
				// 3D capture always uses 0 degrees, whatever the device orientation.
				degrees = 0;
			}
			LOG.W("CameraThread", "setCaptureRotationToMTKDriver() - Set rotation : " + degrees);
			this.mCamController.setRotation(degrees);
			this.mCamController.doSetCameraParameters();
		}
	}

	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Enable software sound effect.
	 */
	public final void enableSoundEffect() {
		LOG.V("CameraThread", "enableSoundEffect()");
		this.threadAccessCheck();
		if (this.mAudioManager != null)
			this.mAudioManager.setParameters("active_ap=Camcorder;sound_effect_enable=on");
		else
			LOG.E("CameraThread", "enableSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Disable software sound effect.
	 */
	public final void disableSoundEffect() {
		LOG.V("CameraThread", "disableSoundEffect()");
		this.threadAccessCheck();
		if (this.mAudioManager != null)
			this.mAudioManager.setParameters("active_ap=Camcorder;sound_effect_enable=off");
		else
			LOG.E("CameraThread", "disableSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Set software sound effect.
	 * @param isEnabled True if software sound effect is enabled.
	 * @param captureRotation Effective capture rotation.
	 */
	public final void setSoundEffect(boolean isEnabled, UIRotation captureRotation) {
		LOG.V("CameraThread", "setSoundEffect(hasEffect=", isEnabled, ", rotation=", captureRotation, ")");
		this.threadAccessCheck();
		if (!isEnabled) {
			this.setHWSoundEffect("Mono");
		} else {
			// A null captureRotation with isEnabled true throws NullPointerException here, because
			// Java switches on an enum cannot take null. Portrait and every other value fall to
			// the default.
			switch (captureRotation) {
				case Landscape:
					this.setHWSoundEffect("Landscape_Left");
					break;
				case InverseLandscape:
					this.setHWSoundEffect("Landscape_Right");
					break;
				default:
					this.setHWSoundEffect("Portrait");
					break;
			}
		}
	}
	
	/**
	 * Set hardware sound effect.
	 * @param soundEffect Sound effect to set.
	 */
	private void setHWSoundEffect(String soundEffect) {
		LOG.V("CameraThread", "setHWSoundEffect(", soundEffect, ")");
		if (this.mAudioManager != null) {
			// Accepts either a full parameter string or a bare value. The prefix is added when it
			// is missing, so "Mono" becomes "active_ap=Camcorder;dolby_srs_eq=Mono".
			if (soundEffect.startsWith("active_ap=Camcorder;dolby_srs_eq="))
				this.mAudioManager.setParameters(soundEffect);
			else
				this.mAudioManager.setParameters("active_ap=Camcorder;dolby_srs_eq=" + soundEffect);
		} else
			LOG.E("CameraThread", "setHWSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Disable vibration.
	 */
	public void disableVibration() {
		if (Thread.currentThread() != this) {
			// The internal method is empty, so posting it only adds a no-op to the camera thread's
			// queue.
			this.invokeAsync(new Runnable() {
				public void run() {
					disableVibrationInternal();
				}
			});
		} else
			this.disableVibrationInternal();
	}
	
	/**
	 * Internal part of disableVibration(). Does nothing.
	 */
	private void disableVibrationInternal() {
	}
	
	/**
	 * Enable vibration.
	 */
	public void enableVibration() {
		if (Thread.currentThread() != this) {
			this.invokeAsync(new Runnable() {
				public void run() {
					enableVibrationInternal();
				}
			});
		}
		else
			this.enableVibrationInternal();
	}
	
	/**
	 * Internal part of enableVibration(). Does nothing.
	 */
	private void enableVibrationInternal() {
	}
	
	/**
	 * Link to required service components.
	 * @return True if all required service components are linked successufully.
	 */
	private boolean linkToRequiredServiceComponents() {
		// Stops at the first missing required component and returns false, so components later in
		// this order stay unset. Audio manager and indicators UI may be null afterwards.
		LOG.V("CameraThread", "linkToRequiredServiceComponents()");
		// track storage changes
		if (null!=(this.mStorageManager = this.mComponentManager.getComponent(IStorageManager.class))) {
			this.mStorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new PropertyChangedCallback<IStorage>() {
				
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e) {
					CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					if(	settings!=null){
						// The free-space preference resets only when switching between internal
						// and external, in either direction. Other changes keep it, and a null
						// settings object skips the reset.
						if ( (StorageUtility.getStorageType(e.oldValue).equals(StorageType.INTERNAL)&&StorageUtility.getStorageType(e.newValue).equals(StorageType.EXTERNAL)) ||
							 (StorageUtility.getStorageType(e.oldValue).equals(StorageType.EXTERNAL)&&StorageUtility.getStorageType(e.newValue).equals(StorageType.INTERNAL)) ) {
							LOG.V("CameraThread", "storage list changed, set preference to -1");
							settings.set("pref_sd_card_approximate_free_space", "-1");
						}
					}
					onStorageChangedByManager(e.oldValue, e.newValue);
				}
			});
			// The initial storage is copied after the callback is registered, so a change in
			// between still reaches onStorageChangedByManager.
			this.setReadOnlyProperty(PROPERTY_STORAGE, this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE));
		}
		else {
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No IStorageManager interface");
			return false;
		}

		// link to camera manager
		if(null==(this.mCameraDeviceManager = this.mComponentManager.getComponent(ICameraDeviceManager.class))){
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No ICameraDeviceManager interface");
			return false;
		}

		// link to resolution manager
		if(null==(this.mResolutionManager = this.mComponentManager.getComponent(ICaptureResolutionManager.class))){
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No ICaptureResolutionManager interface");
			return false;
		}

		// link to recording limit controller
		if(null!=(this.mRecordingLimitController = this.mComponentManager.getComponent(IRecordingLimitController.class))){
			this.mRecordingLimitController.recordingLimitState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<RecordingLimitState>() {
				@Override
				public void onPropertyChanged(Property<RecordingLimitState> property, PropertyChangedEventArgs<RecordingLimitState> e) {
					onRecordingLimitStateChanged(e.newValue);
				}
			});
		}
		else {
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No IRecordingLimitController interface");
			return false;
		}

		// link to camera audio manager
		if(null==(this.mAudioManager = this.mComponentManager.getComponent(IAudioManager.class)))
			LOG.W("CameraThread", "linkToRequiredServiceComponents() - No IAudioManager interface");

		// link to display panel UI indicators
		this.mIndicatoreUI = this.mComponentManager.getComponent(IndicatorsUI.class);
		
		return true;
	}
	
	/**
	 * Link to optional service components.
	 */
	private void linkToOptionalServiceComponents() {
		LOG.V("CameraThread", "linkToOptionalServiceComponents()");
		
		
		// link to auto-focus controller
		if (null!=(this.mAutoFocusController = this.mComponentManager.getComponent(IAutoFocusController.class))) {
			this.mAutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusCanceled(e);
				}
			});
			this.mAutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusFinished(e);
				}
			});
		}
		else
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IAutoFocusController interface");
		
		// link to auto scene controller
		if (null==(this.mAutoSceneController = this.mComponentManager.getComponent(IAutoSceneController.class)))
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IAutoSceneController interface");
		
		// link to location manager
		if (null==(this.mLocationManager = this.mComponentManager.getComponent(ILocationManager.class)))
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find ILocationManager interface");
		
		// link to media file writer
		if (null!=(this.mMediaFileWriter = this.mComponentManager.getComponent(IMediaFileWriter.class))) {
			
			// raise MediaSaved event
			this.mMediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) {
					onMediaSaved(e);
				}
			});
			
			// raise MediaSaveFailed event
			this.mMediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVE_FAILED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) {
					// The failure event is raised for every failed save. The raw-capture cleanup
					// below runs only for the save held in mSaveRawMediaHandle.
					raiseEvent(EVENT_MEDIA_SAVE_FAILED, e);
					if (mSaveRawMediaHandle == e.savingHandle){
						// Order: clear the raw-capture flag and handle first, then end the
						// capture, then tell the activity, so a repeated failure for the same
						// handle does nothing.
						setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO,false);
						mSaveRawMediaHandle = null;
						endTakePicture(e.captureHandle);
						if(mCameraActivity!=null)
							mCameraActivity.completeTakingPicture(e.captureHandle);
					}
				}
			});
			
			// init WriteMediaManager
			WriteMediaManager writeMediaManager = CameraApplication.current().getWriteMediaManager();
			// The cast requires the registered IMediaFileWriter to be a MediaFileWriter, otherwise
			// a ClassCastException is thrown.
			if (writeMediaManager != null )
				writeMediaManager.initialize(this, (MediaFileWriter)this.mMediaFileWriter);
		}
		else 
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IMediaFileWriter interface");
		
		// link to photo lab UI
		this.mPhotoLabUI = this.mCameraActivity.getComponentManager().getComponent(IPhotoLabUI.class);
		if (this.mPhotoLabUI == null)
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IPhotoLabUI interface");
	}
	
	/**
	 * Raise CaptureFailed event.
	 * @param captureHandle Capture handle.
	 * @param captureFailedReason The reason of capture failure.
	 */
	private void raiseCaptureFailedEvent(CaptureHandle captureHandle, CaptureFailedReason captureFailedReason) {
		this.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, captureFailedReason));
	}
	
	/**
	 * Raise shutter event.
	 * @param captureHandle Capture handle
	 */
	public final void raiseShutterEvent(CaptureHandle captureHandle) {
		
		this.raiseShutterEvent(this, captureHandle);
		
	}
	
	/**
	 * Raise shutter event.
	 * @param sender Sender.
	 * @param captureHandle Capture handle
	 */
	public final void raiseShutterEvent(Object sender, CaptureHandle captureHandle) {
		// Only the handle of the current photo capture may raise the event. Stale handles are
		// logged and dropped, and no arguments are allocated when nothing listens.
		if (captureHandle == null)
			Debugger.printArgumentNullLog("captureHandle");
		else if (captureHandle != this.mCurrentPhotoCaptureHandle)
			LOG.E("CameraThread", "raiseShutterEvent() - Invalid capture handle");
		else if (this.shutterEvent.hasHandlers())
			this.shutterEvent.raise(sender, new CaptureEventArgs(captureHandle));
	}
	
	/**
	 * Start taking picture.
	 * @param checkStorage True to check storage before taking picture.
	 * @return The handle of the capture operation.
	 */
	public final CaptureHandle takePicture(final boolean checkStorage)
	{
		LOG.W("CameraThread", "takePicture("+checkStorage+")");
		
		// create capture handle
		final CaptureHandle handle = new CaptureHandle(CameraMode.Photo, cameraType.getValue());
		LOG.V("CameraThread", "takePicture() - Handle : '", handle.name, "' [", handle.hashCode(), "]");
		
		// start taking picture later in CameraThread
		invokeAsync(new Runnable() {
			public void run()
			{
				// take picture
				takePictureInternal(handle, checkStorage, false);
			}
		});
		
		// complete
		return handle;
		
	}
    
    /**
     * Runs in two passes. The first call (isAdvanceMatrixFocus false) needs state Ready; if
     * pre-capture focus starts, it sets Starting and returns. The auto-focus callbacks then call
     * back in with isAdvanceMatrixFocus true, which needs Starting and skips the storage, internal
     * space and queue checks. captureHandle must not be null, since it is dereferenced before any
     * check.
     */
    private void takePictureInternal(CaptureHandle captureHandle, boolean checkMediaStorage, boolean isAdvanceMatrixFocus)
    {
    	LOG.W("CameraThread", "takePictureInternal(checkStorage = "+checkMediaStorage+", isFocusLocked = "+isAdvanceMatrixFocus+") - Start");
    	LOG.V("CameraThread", "takePictureInternal() - Handle : '", captureHandle.name, "' [", Integer.valueOf(captureHandle.hashCode()), "]");
    	
    	// Check camera controller.
    	if(mCamController == null)
    	{
    		LOG.E("CameraThread", "takePictureInternal() - Camera is closed");
    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
    		return;
    	}
    	if(!isAdvanceMatrixFocus)
    	{
	    	// Check state.
	    	if(!this.takingPictureState.isValueEquals(TakingPictureState.Ready))
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - Current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
	    		return;
	    	}
    	}
    	else 
    	{
    		// Check state.
	    	if(!this.takingPictureState.isValueEquals(TakingPictureState.Starting))
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - Current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
	    		return;
	    	}
    	}
    	
    	// Check storage.
    	if(checkMediaStorage)
    	{
	    	LOG.V("CameraThread", "takePictureInternal() - Check storage");
	    	if(!checkCanTakePicture())
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - No available storage space");
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.StorageError);
	    		return;
	    	}
    	}
    	if (!isAdvanceMatrixFocus) 
    	{
			// Check internal space.
			this.checkInternalDataSpace();
			// checkInternalDataSpace refreshes the property just before it is read.
			if (!this.hasEnoughInternalDataSpace.getValue())
			{
				LOG.E("CameraThread", "takePictureInternal() - Low internal data space");
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.LowInternalDataSpace);
				return;
			}
		}
    	
    	if(!isAdvanceMatrixFocus)
			{
				// Check media queue state.
				if (!this.checkMediaQueueState()) {
					LOG.E("CameraThread", "takePictureInternal() - Image queue is full");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.ImageQueueIsFull);
            return;
        }
			}
        
        // The shutter sound is loaded once and the handle reused on later captures.
        if(this.mShutterSoundHandle == null && mAudioManager != null) {
			this.mShutterSoundHandle = this.mAudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
        }
        
        // Check video recording state.
        switch(this.recordingState.getValue())
        {
        	// Recording is not active, but the capture fails if the mode is still video.
        	case Ready:
        	case Preparing:
        	{
				if(this.mode.isValueEquals(CameraMode.Video))
				{
					LOG.E("CameraThread", "takePictureInternal() - Camera Mode is still video");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
					return;
				}
				break;
			}
			case Paused: 
			case Started: {
				// A picture while recording is paused or running needs video snapshot support.
				if(!DisplayDevice.supportVideoSnapshot())
				{
					LOG.E("CameraThread", "takePictureInternal() - Video snapshot is not supported");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
					return;
				}
			    LOG.W("CameraThread", "takePictureInternal() - Taking picture during video recording");
				break;
			}
			default:
			{	
				LOG.E("CameraThread", "takePictureInternal() - Current recording state : " + String.valueOf(this.recordingState.getValue()));
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
				return;
			}
        }
        
        
        // Start preview.
        boolean isPreviewJustStarted = false;
        if(!this.isPreviewStarted.getValue())
        {
        	LOG.W("CameraThread", "takePictureInternal() - Start preview");
        	if(this.startPreviewSilently() != CameraPreviewStartResult.Successful)
        	{
				LOG.E("CameraThread", 
						"takePictureInternal() - Cannot start preview");
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.DriverFail);
        		return;
        	}
        	this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
        	isPreviewJustStarted = true;
        }
        
        // Preview restarts stay blocked from here; in this method only the failure path re-enables
        // them.
        this.mCanStartPreview = false;
        
        // Start capturing.
        this.mCurrentPhotoCaptureHandle = captureHandle;
        // The starting event is raised only when setValue reports success, so on the re-entry,
        // where the state is already Starting, it should not fire a second time.
        if(this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Starting))
        	this.captureStartingEvent.raise(this, new CaptureEventArgs(captureHandle));
        
        // Investigate auto-focus state.
        boolean needsPreCaptureFocusing;
        // Passing isAdvanceMatrixFocus forces this false, so the re-entry from the focus callbacks
        // never starts a second focus and loops. Focus is also skipped without continuous AF,
        // while any disable handle is held, with flash on a reprocessable session, when the
        // feature is off, while the first frame is cached, or when preview was only just started
        // above.
        if(isAdvanceMatrixFocus || 
        		(!this.isContinuousAFSupported.getValue() || 
        				this.mPreCaptureAFDisableHandles.size() > 0) || 
        				(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && mCamController.IsNeedFlashLight()) ||
        				!FeatureConfig.isNeedTriggerPreCaptureFocus() || mIsFirstFrameCached||isPreviewJustStarted)
            needsPreCaptureFocusing = false;
        else
            needsPreCaptureFocusing = true;
        
        if(needsPreCaptureFocusing && this.mAutoFocusController != null)
        {
			LOG.W("CameraThread", "takePictureInternal() - Auto-focusing before taking picture");
			// Raise event for focus areas.
			FocusAreasEventArgs fe;
			if (m_LatestFocusAreas != null) 
			{
				// Get component.
				IFocusIndicator focusIndicator = this.mCameraActivity.getComponentManager().getComponent(IFocusIndicator.class);
				if (focusIndicator != null) 
				{
					// For Tap-Capture feature
					if (focusIndicator.isAdjustExposurenabled() || this.mCameraActivity.isTapCaptureEnabled()) 
					{
						RectF areaRatio = focusIndicator.getLatestFocusArea();
						int size = m_LatestFocusAreas.length;
						for (int i = 0; i < size; i++)
						{
							// With exposure adjust or tap-capture on, every focus area is replaced
							// by the single area from the focus indicator, keeping the array
							// length.
							m_LatestFocusAreas[i] = areaRatio;
						}
					}
				}
				fe = new FocusAreasEventArgs(Arrays.asList(m_LatestFocusAreas));
			} 
			else 
			{
				fe = new FocusAreasEventArgs(null);
			}
			this.raiseEvent(EVENT_FOCUS_BEFORE_CAPTURING, fe);
			// Check event processing result.
			if(fe.isHandled())
				LOG.W("CameraThread", "takePictureInternal() - EVENT_FOCUS_BEFORE_CAPTURING is handled");
			// An empty list from listeners is stored as null, so the next capture takes the
			// null-areas path.
			if(fe.focusAreas == null || fe.focusAreas.size() == 0)
				m_LatestFocusAreas = null;
			else 
			{
				RectF[] focusAreas = new RectF[fe.focusAreas.size()];
				fe.focusAreas.toArray(focusAreas);
				m_LatestFocusAreas = focusAreas;
			}
			// Find component to perform custom auto-focus process.
			final List<IPreCaptureAutoFocusHandler> precaptureAutoFocusHandlers = this.mComponentManager.getComponents(IPreCaptureAutoFocusHandler.class);
			boolean isPrecaptureAFHandled = false;
			IPreCaptureAutoFocusHandler precaptureAFhandler;
			// Handlers are tried from the last in the list to the first. The first one that
			// returns true owns pre-capture focus and the default focus is skipped.
			for(int i = precaptureAutoFocusHandlers.size() - 1 ; i >= 0 ; --i)
			{
				precaptureAFhandler = precaptureAutoFocusHandlers.get(i);
				if(precaptureAFhandler.preCaptureAutoFocus(fe.focusAreas, this.mPreCaptureAutoFocusCallback, 0))
				{
					LOG.V("CameraThread", "takePictureInternal() - Pre-Capture Auto Focus process is handled by '", ((Component) precaptureAFhandler).getName(), "'");
					isPrecaptureAFHandled = true;
					this.mPreCaptureAutoFocusHandler = precaptureAFhandler;
					break;
				}
			}
			// Default pre-capture auto-focus process.
			if(!isPrecaptureAFHandled)
			{
				LOG.V("CameraThread", "takePictureInternal() - Use default pre-capture auto focus process");
				this.mPreCaptureAFHandle = this.mAutoFocusController.autoFocus(AutoFocusMode.BeforeCapture, fe.focusAreas);
			}
			this.mAutoFocusStartProfTimer = Profiler.startTimer("CameraThread.Focus_start");
			return;
        }
        else if (mAutoFocusStartProfTimer != null) {
        	// Reached on the re-entry after focus; it measures the focus time started before the
        	// early return and then clears the start timer.
        	this.mAutoFocusEndProfTimer = Profiler.startTimer("CameraThread.Focus_End");
        	Profiler.checkInterval(mAutoFocusStartProfTimer, mAutoFocusEndProfTimer);
        	mAutoFocusStartProfTimer = null;
        }
        // From here on the preview is treated as stopped by the capture.
        this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
        
        this.mCamController.setJpegQuality(CameraProfile.getJpegEncodingQualityParameter(this.cameraType.getValue().id, CameraProfile.QUALITY_HIGH));
        // Update capture orientation
        this.mCaptureOrientation = this.captureRotation.getValue().deviceOrientation;
        // Adjust capture orientation
        if(!this.cameraType.getValue().is3DCamera())
        {
        	if (this.cameraType.getValue().isFrontCamera()) 
    		{
        		// The front camera counts the device rotation the other way. Sensor 270 and device
        		// 90 give (270 - 90 + 360) % 360 = 180. The + 360 keeps the result from going
        		// negative.
        		this.mCaptureOrientation = (this.cameraType.getValue().orientation - mCaptureOrientation + 360) % 360;
			}
        	else
        	{
        		// Sensor 90 and device 270 give (90 + 270) % 360 = 0.
        		this.mCaptureOrientation = (this.cameraType.getValue().orientation + mCaptureOrientation) % 360;
        	}
        	
        }
        else
        {
        	// 3D photo is always landscape mode
        	LOG.V("CameraThread", "takePictureInternal() - Set rotation landscape while 3D photo mode");
        	this.mCaptureOrientation = (0) % 360;
        }
        
        if(this.mCaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode)
        {
        }
        
        LOG.W("CameraThread", "takePictureInternal() - Set rotation : "+this.mCaptureOrientation);
        this.mCamController.setRotation(this.mCaptureOrientation);
        // Update GPS location settings.
        final CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
        if(this.mLocationManager != null)
        {
            this.mLocation = this.mLocationManager.location.getValue();
            // Geotagging stays off when no settings are available.
            this.mIsGeoTaggingEnabled = settings != null && settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
            this.mCamController.setLocation(this.mLocation);
        }
        else
        {
        	this.mLocation = null;
            this.mIsGeoTaggingEnabled = false;
            LOG.W("CameraThread", "takePictureInternal() - No ILocationManager interface to get current location");
        }

        List<IStorage> storageList = this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        WriteMediaManager writeMediaMgr = CameraApplication.current().getWriteMediaManager();
        if (writeMediaMgr != null) 
        {
        	// The save task takes a snapshot of the location, storage and settings for this
        	// capture.
        	SaveMediaTaskInfo task = new SaveMediaTaskInfo(this.mLocation, this.mIsGeoTaggingEnabled, this.getProperty(PROPERTY_STORAGE), settings, storageList);
            writeMediaMgr.setupSaveMediaTaskInfo(task);
		}
        
        // Review support.
        if (this.mCameraActivity.needsActionScreen()) {
			this.mCamController.enableReview();
		} else {
			this.mCamController.disableReview();
		}
        
        // Save mirror image.
        if (DisplayDevice.supportSaveMirrorImage()) {
    		boolean bIsSaveMirror;
    		if (this.cameraType.getValue().isFrontCamera() && settings != null) {
    			bIsSaveMirror = settings.isSaveMirrorImageEnabled.getValue();
			}else{
				bIsSaveMirror = false;
			}
    		
    		// Selfie panorama always turns off mirror saving, whatever the setting says.
    		if(this.mCaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode){
    			this.mCamController.setCameraParameter("save_mirror","false");
    		} else {
            switch(this.mCameraAPI){
				case V1:
					this.mCamController.setCameraParameter("save_mirror", bIsSaveMirror ? "true" : "false");
					break;
				default:
					// Under the newer API the mirror flag is only sent for a reprocessable
					// session; otherwise it is left unset.
					if (this.mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
						this.mCamController.setCamera2Parameter("front-cam-mirror-image", bIsSaveMirror ? 1 : 0, true);
					}else{
						LOG.E("CameraThread", "takePictureInternal() - Sessiontype is not ReprocessableCaptureSession, ignore set front cam mirror image");
					}
					break;
    		}
    		
        }
    		}
	      
        // Let listeners set up camera parameters.
        if(this.preparingParamsBeforeTakingPictureEvent.hasHandlers())
        {
            final CameraParamsSetupEventArgs ce = new CameraParamsSetupEventArgs(captureHandle, this.mCamController);
            this.preparingParamsBeforeTakingPictureEvent.raise(this, ce);
        }
        // Applied after the listeners, so their parameter changes go into this capture.
        this.mCamController.doSetCameraParameters();
        
        // Let capturer to take picture.
        this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.TakingPicture);
        try
        {
        	final List<IPhotoCaptureHandler> photoCaptureHandlers = this.mComponentManager.getComponents(IPhotoCaptureHandler.class);
        	boolean isPhotoCaptureHandled = false;
        	for(int i = photoCaptureHandlers.size() - 1 ; i >= 0 ; --i)
        	{
        		// While probing, the field holds each candidate in turn. Only the one that accepts
        		// keeps it, and it is cleared if none accepts.
        		this.mPhotoCaptureHandler = photoCaptureHandlers.get(i);
            	if(this.mPhotoCaptureHandler.takePicture(captureHandle, this.mCamController))
            	{
            		LOG.V("CameraThread", "takePictureInternal() - Taking picture process is handled by '", ((Component) this.mPhotoCaptureHandler).getName(), "'");
            		isPhotoCaptureHandled = true;
            		mTakePictureStartProfTimer = Profiler.startTimer("CameraThread.takePicture_Start");
            		// Postview and JPEG results come from the handler that took the capture, so
            		// the listeners are attached only to that one.
            		this.mPhotoCaptureHandler.addEventHandler(IPhotoCaptureHandler.EVENT_POSTVIEW_RECEIVED, this.mPostviewReceivedHandler);
            		this.mPhotoCaptureHandler.addEventHandler(IPhotoCaptureHandler.EVENT_JPEG_RECEIVED, this.mJpegReceivedHandler);
            		break;
            	}
        	}	
            if(!isPhotoCaptureHandled)
            {
        		LOG.V("CameraThread", "takePictureInternal() - Use default taking picture process");
            	this.mPhotoCaptureHandler = null;
            	this.takePicture(captureHandle);
            }
            
            // Fire capture started event.
            if(this.takingPictureState.checkValueEquality(TakingPictureState.TakingPicture))
            	this.captureStartedEvent.raise(this, new CaptureEventArgs(captureHandle));
            else
            {
            	LOG.W("CameraThread", "takePictureInternal() - takingPictureState is " + this.takingPictureState);
            	this.mPhotoCaptureHandler = null;
            }
        }
        catch(Throwable ex)
        {
        	LOG.E("CameraThread", "takePictureInternal() - Cannot take picture", ex);
            this.mCanStartPreview = true;
    		this.mPhotoCaptureHandler = null;
    		this.mCurrentPhotoCaptureHandle = null;
    		this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
        	this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.Unknown);
        }
        
        LOG.W("CameraThread", "takePictureInternal() - End");
    }
    
    
    /// Cancel taking picture.
    public void cancelTakingPicture() {
		LOG.V("CameraThread", "cancelTakingPicture() - start");
		// Cancelling always runs on this thread; calls from other threads are queued instead of
		// run in place.
		if (Thread.currentThread() != this) {
			this.invokeAsync(new Runnable() {
				@Override
				public void run() {
					cancelTakingPictureInternal();
				}
			});
		} else
			cancelTakingPictureInternal();
		LOG.V("CameraThread", "cancelTakingPicture() - end");
	}
    private void cancelTakingPictureInternal()
    {
    	LOG.V("CameraThread", "cancelTakingPictureInternal() - start");
    	
    	// No capture is in progress, so there is nothing to cancel.
    	if(this.mCurrentPhotoCaptureHandle == null)
    	{
    		LOG.V("CameraThread", "cancelTakingPictureInternal() - mCurrentPhotoCaptureHandle is null");
    		return;
    	}
    	
    	if(FeatureConfig.isRetinaFlashlightSupported())
    	{
    		if (mCameraActivity != null) {
				mCameraActivity.invokeAsync(new Runnable() {
					@Override
					public void run() {
						mCameraActivity.hideRetinaFlashlight();
					}
				});
			}
    	}
		// Set before the handler is asked to cancel, so the capture-canceled event is raised
		// whichever way the capture ends.
		mIsCaptureCanceledEventNeeded = true;
		// Read the volatile handler once into a local, so the whole cancel works on the same
		// handler even if the field is cleared in the meantime.
		IPhotoCaptureHandler captureHandler = this.mPhotoCaptureHandler;
		if (captureHandler != null) 
		{
			try {
				if (captureHandler.cancelTakingPicture(
						this.mCurrentPhotoCaptureHandle, this.mCamController)) {
					LOG.V("CameraThread",
							"cancelTakingPictureInternal() - cancel success");
					// Checked again because the handler's cancel may already have cleared the
					// current handle.
					if (this.mCurrentPhotoCaptureHandle != null)
						this.endTakePicture(this.mCurrentPhotoCaptureHandle);
				} else
					LOG.V("CameraThread",
							"cancelTakingPictureInternal() - without cancel");
			} catch (Throwable ex) {
				LOG.E("CameraThread",
						"cancelTakingPictureInternal() - Cannot cancel taking picture",
						ex);
			}
		} 
		else 
		{
			LOG.V("CameraThread",
						"cancelTakingPictureInternal() - CameraThread stop timer");
			if (this.mTimeoutController != null) {
				this.mTimeoutController.stopTimer(this.mJpegCallbackTimerHandle);
				this.mJpegCallbackTimerHandle = null;
			}
			if (this.mCamController != null) {
				this.mCamController.cancelTakePicture();
			}
			// With no custom handler, the timeout timer and the driver capture are stopped, then
			// the usual JPEG path runs with an empty picture and the cancel flag set, so it is
			// ended the same way as a real result.
			this.handleCommonJpegCallback(new PictureInfo(null), this.mCamController, true);
		}
		mTakePictureStartProfTimer = null;
		LOG.V("CameraThread", "cancelTakingPictureInternal() - end");
    }
    
    
    private void onAutoFocusCanceled(AutoFocusEventArgs e)
    {
    	// Pre-capture focus is never started without continuous AF, so there is nothing to resume
    	// here.
    	if(!this.isContinuousAFSupported.getValue())
    		return;
    	// Only the focus started by the default pre-capture path is matched. Focus run by a custom
    	// handler has no stored handle and never gets here.
    	if(e.handle == this.mPreCaptureAFHandle)
    	{
    		// Cleared before re-entering, so a repeated event for the same handle cannot take a
    		// second picture.
    		this.mPreCaptureAFHandle = null;
    		
    		// Take picture.
    		if(e.focusMode == AutoFocusMode.BeforeCapture && this.takingPictureState.isValueEquals(TakingPictureState.Starting) && this.mCurrentPhotoCaptureHandle != null)
    		{
				LOG.V("CameraThread", "onAutoFocusCanceled() - Take picture");
				mAutoFocusStartProfTimer = null;
    			this.takePictureInternal(this.mCurrentPhotoCaptureHandle, false, true);
    		}
    	}
    }
    
    private void onAutoFocusFinished(AutoFocusEventArgs e)
    {
    	if(!this.isContinuousAFSupported.getValue())
    		return;
    	// Every finished focus updates the latest areas, even one not started for capture, so the
    	// next capture reuses them.
    	m_LatestFocusAreas = e.focusAreas;
    	if(e.handle == this.mPreCaptureAFHandle)
    	{
    		this.mPreCaptureAFHandle = null;
    		
    		// Take picture.
    		if(e.focusMode == AutoFocusMode.BeforeCapture && this.takingPictureState.isValueEquals(TakingPictureState.Starting) && this.mCurrentPhotoCaptureHandle != null)
    		{
				LOG.V("CameraThread", "onAutoFocusFinished() - Take picture");
				
				if (mAutoFocusStartProfTimer != null) {
					this.mAutoFocusEndProfTimer = Profiler
							.startTimer("CameraThread.Focus_End");
					Profiler.checkInterval(mAutoFocusStartProfTimer,
							mAutoFocusEndProfTimer);
					mAutoFocusStartProfTimer = null;
				}

    			this.takePictureInternal(this.mCurrentPhotoCaptureHandle, false, true);
    		}
    	}
    }
	
	// Private class
	private final class ErrorListener implements MediaRecorder.OnErrorListener
	{

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {			
			// Runs on the recorder's call-back thread and needs mCameraActivity to be set.
			LOG.E("CameraThread", "MediaRecorder Error, what is " + what + ", extra is " + extra);
						
				// A missing toast manager only skips the message. Every branch still stops
				// recording with the same arguments.
				IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
				switch( what ){
				case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:{
					LOG.E("CameraThread", "MediaRecorder Error - MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						// -1017: track error reported when recording stops on a fragmented or encrypted card
						if( extra == -1017 ){
							
							final String SDCRYPTFS_PROPERTY = "persist.sys.sdcard_ecryptfs";
							// The property defaults to "false", so only an exact "true" selects
							// the encrypted-card message.
							String bSDCardEncrpyted = Util.getSystemProperty(SDCRYPTFS_PROPERTY, "false");
							LOG.E("CameraThread", "MediaRecorder Error - Check SD card encryption: "+bSDCardEncrpyted);
							if( bSDCardEncrpyted!=null && bSDCardEncrpyted.equals("true") ){
							    toastManager.showToast(R.string.stop_recording_due_to_encrypted_sdcard);
							}else{
							    toastManager.showToast(R.string.stop_recording_due_to_fragmentation);
							}
						}else{ 
						    toastManager.showToast(R.string.stop_recording_due_to_error);
						}
					}
					}break;
				case MediaRecorder.MEDIA_ERROR_SERVER_DIED:{
					LOG.E("CameraThread", "MediaRecorder Error - MediaRecorder.MEDIA_ERROR_SERVER_DIED");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						toastManager.showToast(R.string.stop_recording_due_to_error);
				}
					}break;
				default:{
					LOG.E("CameraThread", "MediaRecorder Error - Other Errors");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						toastManager.showToast(R.string.stop_recording_due_to_error);
					}
					}break;
				}
		}
		
	}
	
	private final class ErrorCallback implements CameraController.ErrorCallback
	{
		@Override
		public void onError(final int error, final CameraController cameraController) 
        {
	        // The platform can deliver this call-back on another thread, so it is re-posted to the
	        // camera thread, where the same method runs again and passes this check.
	        if(Thread.currentThread() != CameraThread.this)
	        {
	        	LOG.V("CameraThread", "onError() - ErrorCallback asynchronuously");
	        	invokeAsync(new Runnable() {

					@Override
					public void run() {
						onError(error, cameraController);
						
					}
				});
	            return;
	        }
	    
			LOG.E("CameraThread", "got ErrorCallback !!!");
			
			if(error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED){
			    LOG.E("CameraThread", "error = Camera.CAMERA_ERROR_SERVER_DIED");
			}
			else if(error == 976){
			    // stereo camera prohibited
			    LOG.E("CameraThread", "error = HtcWrapCamera.CAMERA_STEREO_PROHIBIT");
			    // For this code the handling only clears the preview-started flag and returns. The
			    // activity stays open and any capture in progress is not cancelled.
			    isPreviewStarted.setValue(mPropertyOwnerKey, false);
			    return;
			}else if(error == android.hardware.Camera.CAMERA_ERROR_UNKNOWN){
			    LOG.E("CameraThread", "error = Camera.CAMERA_ERROR_UNKNOWN");
			}else{
			    LOG.E("CameraThread", "unknown error");
			}
			  
			// Any other error finishes the activity first and then cancels an active photo
			// capture.
			if(mCameraActivity != null){
			    LOG.E("CameraThread", "got ErrorCallback, Camera app finished");
			    mCameraActivity.finish();
       	    }
			
			if (mPhotoCaptureHandler != null)
            {
			    LOG.W("CameraThread", "onError() - Cancel taking picture");
			    cancelTakingPictureInternal();
            }
			
		}
		
	}

	/**
	 * Disable pre-capture auto-focus.
	 * 
	 * @return Handle to close disabling.
	 */
	public final Handle disablePreCaptureAutoFocus()
	{
		this.threadAccessCheck();
		Handle handle = new SessionHandle("DisablePreCaptureAF");
		this.mPreCaptureAFDisableHandles.add(handle);
		LOG.V("CameraThread", "disablePreCaptureAutoFocus() - Handle : ", handle, ", handle count : ", this.mPreCaptureAFDisableHandles.size());
		return handle;
	}

	/**
	 * Enable pre-capture auto-focus.
	 * 
	 * @param handle
	 *            Handle to close disabling.
	 */
	public final void enablePreCaptureAutoFocus(Handle handle)
	{
		this.threadAccessCheck();
		if (handle == null)
		{
			LOG.W("CameraThread", "enablePreCaptureAutoFocus() - Null handle");
			return;
		}
		// Removal matches by equals and drops one entry. An unknown or already removed handle is
		// only logged, and the count is unchanged.
		if (this.mPreCaptureAFDisableHandles.remove(handle))
		{
			LOG.V("CameraThread", "enablePreCaptureAutoFocus() - Handle : ", handle, ", handle count : ", this.mPreCaptureAFDisableHandles.size());
		}
		else
		{
			LOG.W("CameraThread", "enablePreCaptureAutoFocus() - Invalid handle");
		}
	}
	
	/**
	 * Handle common call-back timeout.
	 * <p>
	 * This method should be called on camera thread.
	 * 
	 * @param callbackName
	 *            Name of the call-back which timed out.
	 */
	public final void handleCommonCallbackTimeout(String callbackName)
	{
		// check access
		this.threadAccessCheck();
		
		// log
		LOG.E("CameraThread", "handleCommonCallbackTimeout() - Call-back '" + callbackName + "' timeout");
		
		// try recover from timeout
		switch (FeatureConfig.getDriverCallbackTimeoutHandlingPolicy())
		{
			case Ignore:
				LOG.W("CameraThread", "handleCommonCallbackTimeout() - Ignore");
				break;
				
			case RecoverSilently:
				// Without a camera controller, RecoverSilently does nothing beyond breaking out.
				if(mCamController != null){
										
					// cancel taking picture
					if (this.takingPictureState.isValueEquals(TakingPictureState.TakingPicture))
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Cancel taking picture");
						CaptureHandle captureHandle = this.mCurrentPhotoCaptureHandle;
						// The state leaves TakingPicture and the capture handle is cleared before
						// captureFailedEvent is raised, so handlers already see the recovered
						// state.
						this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
						if (captureHandle != null)
						{
							// Preview may be started again after the failed capture is dropped.
							this.mCanStartPreview = true;
							this.mCurrentPhotoCaptureHandle = null;
							this.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.DriverFail));
						}
						else
							LOG.E("CameraThread", "handleCommonCallbackTimeout() - No photo capture handle");
					}
					
					// close processing dialog
					this.mCameraActivity.invokeAsync(new Runnable() {
						
						@Override
						public void run()
						{
							// This runs on the activity thread, so the dialog handle is read and
							// cleared there.
							if (mProcessingDialogHandle != null)
							{
								LOG.V("CameraThread", "handleCommonCallbackTimeout() - hide WDR processing UI.");
								IProcessingDialogManager dialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
								if (dialogManager != null)
									dialogManager.closeProcessingDialog(mProcessingDialogHandle);
								else
									LOG.E("CameraThread", "handleCommonCallbackTimeout() - No IProcessingDialogManager interface");
								mProcessingDialogHandle = null;
							}
						}
					});
					
					// close/exit camera thread
					boolean pendingExit;
					// Both pending flags are read and cleared under the lock, so exactly one of
					// exit or close camera follows, even if another thread sets a flag at the same
					// moment.
					synchronized (this)
					{
						pendingExit = this.mPendingExit;
						this.mPendingExit = false;
						this.mPendingCloseCamera = false;
					}
					if (pendingExit)
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Exit camera thread");
						this.exit();
					}
					else
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Close camera");
						this.closeCamera();
					}
				}
				break;
				
			case ThrowException:
				LOG.W("CameraThread", "handleCommonCallbackTimeout() - Throw exception to stop camera thread");
				// This ends the camera thread, because the exception is not caught in this method.
				throw new RuntimeException("Call-back '" + callbackName + "' is missing");
		}
	}
	
	/**
	 * Enabled 3D preview feature
	 */
	public final Handle enable3DPreview()
	{
		// create handle
		Handle handle = new SessionHandle("3DPreview");
		LOG.W("CameraThread", "enable3DPreview() - Create handle : " + handle);
		
		// enable on camera thread
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread", "enable3DPreview() - Called from another thread");
			final Handle _handle = handle;
			// The handle is returned before the posted call runs. It is null only when posting
			// fails, and then no 3D preview request is queued.
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					enable3DPreview(_handle);
				}
			}))
			{
				LOG.E("CameraThread", "enable3DPreview() - Fail to perform cross-thread operation");
				handle = null;
			}
		}
		else
			this.enable3DPreview(handle);
		
		// complete
		return handle;
	}
	/**
	 * (Internal) Enable 3D preview feature.
	 */
	private void enable3DPreview(Handle handle)
	{
		LOG.W("CameraThread", "enable3DPreview() - Handle : " + handle);
		this.mEnable3DPreviewHandles.add(handle);
		// Camera parameters are invalidated only when the first handle is added (count 0 to 1).
		// Further handles only add to the count.
		if (this.mEnable3DPreviewHandles.size() == 1)
			this.invalidateCameraParameters();
	}
	/**
	 * Disable 3D preview feature
	 */
	public final void disable3DPreview(final Handle handle)
	{
		if (handle == null)
		{
			LOG.W("CameraThread", "disable3DPreview() - Null handle");
			return;
		}
		LOG.W("CameraThread", "disable3DPreview() - Handle : " + handle);
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread", "disable3DPreview() - Called from another thread");
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					disable3DPreview(handle);
				}
			}))
				LOG.E("CameraThread", "disable3DPreview() - Fail to perform cross-thread operation");
		}
		else
		{
			if (this.mEnable3DPreviewHandles.remove(handle) == false)
			{
				LOG.W("CameraThread", "disable3DPreview() - Invalid handle");
			}
			else if (this.mEnable3DPreviewHandles.size() == 0)
			{
				// Parameters are invalidated again only when the last handle goes away (count 1 to
				// 0).
				this.invalidateCameraParameters();
			}
		}
	}

	public final Handle getStartPreviewEndProfTimer(){
		return mStartPreviewEndProfTimer;
	}
	public final Handle getStartProfTimer(){
		return mStartProfTimer;
	}
	/*
	 *set the value of isVideoPauseSupported property 
	 */
	public final void setIsVideoPauseSupported(final boolean supported) {
		if (Thread.currentThread() != CameraThread.this) 
		{
			LOG.V("CameraThread", "setIsVideoPauseSupported() - Called from another thread");
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					setIsVideoPauseSupported(supported);
				}
			}))
				LOG.E("CameraThread", "setIsVideoPauseSupported() - Fail to perform cross-thread operation");
		}
		else
		{
			this.isVideoPauseSupported.setValue(this.mPropertyOwnerKey, supported);
		}
	}
	
	/**
	 * Add event listener.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param handler
	 *            Event handler.
	 */
	@Override
	public <TEventArgs extends com.htc.camera2.base.EventArgs> void addEventHandler(EventKey<TEventArgs> eventKey, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
	{
		// A null proxy is reported as cross-thread access, and add, remove and set all throw.
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.addEventHandler(eventKey, handler);
	}

	/**
	 * Add property change event listener.
	 * 
	 * @param key
	 *            Key of property.
	 * @param cb
	 *            Call-back to notify the property change event.
	 */
	@Override
	public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> cb)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.addPropertyChangedCallback(key, cb);
	}

	/**
	 * Get value of property.
	 * 
	 * @param key
	 *            Key of property.
	 * @return Value of property.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// Reads do not throw. Without a proxy they return the key's default value, and only a null
		// key is rejected.
		if (this.mBaseObjectProxy == null)
		{
			if (key == null)
			{
				throw new IllegalArgumentException("No prroperty key.");
			}
			return key.defaultValue;
		}
		return this.mBaseObjectProxy.getProperty(key);
	}
	
	/**
	 * Remove event listener.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param handler
	 *            Event handler.
	 */
	@Override
	public <TEventArgs extends com.htc.camera2.base.EventArgs> void removeEventHandler(EventKey<TEventArgs> eventKey, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.removeEventHandler(eventKey, handler);
	}

	/**
	 * Remove property change event listener.
	 * 
	 * @param key
	 *            Key of property.
	 * @param cb
	 *            Call-back to notify the property change event.
	 */
	@Override
	public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> cb)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.removePropertyChangedCallback(key, cb);
	}

	/**
	 * Set property value.
	 * 
	 * @param key
	 *            Key of property.
	 * @param value
	 *            New value.
	 */
	@Override
	public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		return this.mBaseObjectProxy.setProperty(key, value);
	}

	/**
	 * Set read-only property value.
	 * 
	 * @param key
	 *            Key of property.
	 * @param value
	 *            New value.
	 * @return Whether the property value changed or not.
	 */
	private <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
	{
		// No proxy check here. Callers need a non-null proxy.
		return this.mBaseObjectProxy.setReadOnlyProperty(key, value);
	}

	/**
	 * Raise event.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param e
	 *            Event argument.
	 */
	private <TEventArgs extends com.htc.camera2.base.EventArgs> void raiseEvent(EventKey<TEventArgs> eventKey, TEventArgs e)
	{
		this.mBaseObjectProxy.raiseEvent(eventKey, e);
	}
	
	private void resetServiceModeVideoFileDescriptor()
	{
	    // A close failure is only logged, and the field is cleared either way, so repeated calls
	    // are harmless.
	    if(mServiceModeVideoFileDescriptor != null)
        {
            try {
                mServiceModeVideoFileDescriptor.close();
            } catch (IOException e) {
                LOG.E("CameraThread", "ServiceVideoFileDescriptor close error");
            }
            mServiceModeVideoFileDescriptor = null;
        }
	}
	
	public void disguardTakePictureTimer(){
	    // Dropping the timer reference makes later reads see null.
	    mTakePictureStartProfTimer = null;
    }
	
	private void sendAPI2FirstPreviewFrameReceive(){
		try{				
			// send callback to api 2
			if(m_HandleStartPreview != null){
				LOG.V("CameraThread", "sendAPI2FirstPreviewFrameReceive() first frame received");
				// raise preview stated event
					previewStartedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));

				// raise first frame received event
				firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));

				mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
				
				// Measures the time from the end of start preview to the first frame.
				Profiler.checkInterval(mStartPreviewEndProfTimer, mFirstPreviewCallbackProfTimer);
				
				if( mOneShotPreviewCallbackAPI2 != null ){
					mOneShotPreviewCallbackAPI2.onPreviewFrameReceived();
				}
				// The handle is cleared only when a reprocessable session is enabled for this
				// camera type. Otherwise each later call raises both events again.
				if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
			        m_HandleStartPreview = null;
			}else{
				LOG.W("CameraThread", "sendAPI2FirstPreviewFrameReceive() handle is null");
			}
		}catch(Exception ex){
			// A failure in any handler is logged and swallowed, and the steps after it are
			// skipped.
			LOG.E("CameraThread", "sendAPI2FirstPreviewFrameReceive() exception:", ex);
		}
	}

	/**
	 * The given Size is changed in place and the same object is returned. Only the Photo
	 * front-camera and Photo panorama cases change it.
	 */
	private Size configPreviewSize(Size previewSize, CameraMode cameraMode, CameraType cameraType, CaptureMode captureMode){
        switch (cameraMode) 
        {
            case Photo:
                if( FeatureConfig.use720PasFrontCamPreview() && cameraType.isFrontCamera() )
                {
                    // limit front camera preview size
                    if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_4x3){
                        // A size over either limit is replaced by the cap. For example, a
                        // 1600x1200 (4:3) preview becomes 1280x960.
                        if(previewSize.width>1280||previewSize.height>960){
                            previewSize.set( 1280, 960);
                        }
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_1x1){
                        //do nothing
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_16x9){
                        // For example, a 1920x1080 front preview becomes 1280x720.
                        if(previewSize.width>1280||previewSize.height>720){
                            previewSize.set( 1280, 720);
                        }
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_18x9){
                        // For example, a 2160x1080 (18:9) preview becomes 1440x720. 1:1 and other
                        // ratios are left as they are.
                        if(previewSize.width>1440||previewSize.height>720){
                            previewSize.set( 1440, 720);
                        }
                    }
                }
                else if( captureMode instanceof PanoramaCaptureMode && mCamController.getPanoramaPreviewSize() != null )
                {
                    previewSize.set( mCamController.getPanoramaPreviewSize() );
                    LOG.V("CameraThread", "setPanoramaPreviewSize() : ", mCamController.getPanoramaPreviewSize());
                }
                break;

            case Video:
                if( FeatureConfig.use720PasFrontCamPreview() && cameraType.isFrontCamera() )
                {
                }
                break;

            default:
                break;
        }

        LOG.V("CameraThread", "configPreviewSize() - " + cameraMode + " preview size: " + previewSize);

        return previewSize;
    }

    /**
     * Static so it holds no implicit reference to the outer thread; the only link is
     * m_CameraThread, which release() clears.
     */
    private static final class MainHandler extends Handler
    {
        private CameraThread m_CameraThread;
        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread, so
         * every message below runs on that thread.
         */
        public MainHandler(CameraThread thread)
        {
            m_CameraThread = thread;
        }
        /**
         * After this call, messages still in the queue are logged and dropped instead of reaching
         * the camera thread.
         */
        public void release()
        {
            m_CameraThread = null;
        }
        @Override
        public void handleMessage(Message msg)
        {
            if (m_CameraThread == null)
            {
                LOG.E("CameraThread", "handleMessage() - Handler is released");
                return;
            }
            // Unrecognised what values fall through the switch and are silently ignored.
            switch (msg.what)
            {
                // MSG_EXIT
                case 10008:
                    m_CameraThread.exit();
                    break;

                // MSG_OPEN_CAMERA
                case 10000:
                {
                    // msg.obj must be an Object[] of handle, CameraType, CameraAPI and
                    // CaptureSessionType in that order, and the open flags travel in arg1; another
                    // order fails with ClassCastException.
                    Object[] params = (Object[])msg.obj;
                    Handle openCameraHandle = (Handle)params[0];
                    CameraType cameraType = (CameraType)params[1];
                    int cameraOpenFlags = msg.arg1;
                    CameraAPI cameraAPI = (CameraAPI)params[2];
                    CaptureSessionType captureSessionType = (CaptureSessionType)params[3];

                    m_CameraThread.openCameraInternal(openCameraHandle, cameraType, cameraOpenFlags, cameraAPI, captureSessionType);
                    break;
                }
                // MSG_API2_CHECK_PREVIEW_FRAME_READY
                case 10101:
                {
                    // A null controller ends the polling loop, because no message is re-posted.
                    if(m_CameraThread.getCameraController() == null)
                    {
                        LOG.V("CameraThread", "MSG_API2_CHECK_PREVIEW_FRAME_READY CameraController is null");
                        break;
                    }
                    if(m_CameraThread.getCameraController().ReadyToCaptureAPI2())
                    {
                        m_CameraThread.sendAPI2FirstPreviewFrameReceive();
                    }
                    else
                    {
                        LOG.V("CameraThread", "MSG_API2_CHECK_PREVIEW_FRAME_READY ReadyToCaptureAPI2 is false");
                        // Polls again every 100 ms until the controller reports it is ready, and
                        // only then sends the first-preview-frame notification.
                        MessageHandler.sendUniqueEmptyMessageDelayed(m_CameraThread.mCameraHandler, 10101, 100L);
                    }
                    break;
                }

                // MSG_CLOSE_CAMERA
                case 10003:
                    m_CameraThread.closeCamera();
                    break;

                // MSG_API2_STOP_VIDEO_RECRODING
                case 10201:
                {
                    LOG.V("CameraThread", "MSG_API2_STOP_VIDEO_RECRODING video session is closed");
                    // Takes the handle from mStopVideoCaptureHandle rather than msg.obj, so that
                    // field must be set before this message is sent.
                    m_CameraThread.stopVideoRecordingInternaledV2(m_CameraThread.mStopVideoCaptureHandle);
                }
                break;

                // MSG_START_PREVIEW
                case 10001:
                {
                    Object[] params = (Object[])msg.obj;
                    Handle startPreviewHandle = (Handle)params[0];
                    CameraType cameraType = (CameraType)params[1];
                    m_CameraThread.startPreviewInternal(startPreviewHandle, cameraType);
                    break;
                }

                // MSG_START_PREVIEW_DIRECTLY
                case 10002:
                {
                    Handle startPreviewHandle = (Handle)msg.obj;
                    m_CameraThread.startPreviewDirectlyInternal(startPreviewHandle);
                    break;
                }

                // MSG_START_VIDEO_RECORDING
                case 10045:
                {
                    Object[] params = (Object[]) msg.obj;
                    // params[1] is unboxed, so a null Boolean throws NullPointerException on this
                    // thread.
                    m_CameraThread.startVideoRecordingInternal((CaptureHandle) params[0], (Boolean)params[1]);
                    break;
                }

                // MSG_STOP_VIDEO_RECORDING
                case 10046:
                {
                    Object[] params = (Object[]) msg.obj;
                    // Both flags are unboxed, so neither may be null.
                    m_CameraThread.stopVideoRecordingInternal((CaptureHandle)params[0], (Boolean)params[1], (Boolean)params[2]);
                    break;
                }

                // MSG_COMMON_SHUTTER_CALLBACK
                case 10022:
                {
                	m_CameraThread.handleCommonShutterCallback();
                    break;
                }

                // MSG_JPEG_CALLBACK_PICTURE_TAKEN
                case 10023:
                {
                    // A missing parameter object is logged and skipped rather than passed to the
                    // JPEG callback.
                    JpegPictureTakeParams Params = (JpegPictureTakeParams)msg.obj;
                    if (Params != null) {
                        m_CameraThread.mJpegCallback.onPictureTaken(Params.pictureInfo, Params.cameraController);
                    } else {
                        LOG.W("CameraThread", "MSG_JPEG_CALLBACK_PICTURE_TAKEN Params is null.");
                    }
                	break;
                }

                // MSG_CHANGE_ZOOM
                case 10070:
                {
                    // The target zoom is carried in arg1; msg.obj is not used.
                    int targetZoom = msg.arg1;
                    m_CameraThread.changeZoom(targetZoom);
                    break;
                }

                // MSG_SET_FLASH_MODE
                case 10021:
                {
                    FlashMode flashMode = (FlashMode)msg.obj;
                    m_CameraThread.setFlashModeInternal(flashMode);
                    break;
                }

                // MSG_RESET_ZOOM
                case 10048:
                {
                    Boolean toMinimum = (Boolean)msg.obj;
                    // Unboxing means the sender must supply a non-null Boolean.
                    m_CameraThread.resetZoomInternal(toMinimum.booleanValue());
                    break;
                }

                // MSG_SET_CAPTURE_ROTATION
                case 10050:
                {
                    UIRotation captureRotation = (UIRotation)msg.obj;
                    m_CameraThread.setCaptureRotationInternal(captureRotation);
                    break;
                }

                // Play video stop record shutter
                case 10044:
                {
                    m_CameraThread.playStopVideoRecordShutter();
                    break;
                }

                // Release persistent surface
                case 10204:
                {
                    m_CameraThread.releasePersistentSurface();
                    break;
                }
                // Invoke message
                case 10100:
                {
                    // Runs any posted Runnable on this handler's thread; a null obj throws
                    // NullPointerException.
                    Runnable o = (Runnable)msg.obj;
                    o.run();
                    break;
                }
            }
        }
    }
}
