package com.htc.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Trace;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.actionscreen.ActionScreenCloseReason;
import com.htc.camera2.autotest.AutoTestCSRController;
import com.htc.camera2.autotest.AutoTestISREntry;
import com.htc.camera2.autotest.AutoTestISRSpy;
import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.AutoBacklightIntentSender;
import com.htc.camera2.component.CameraTelephonyManager;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IBatteryTemperatureManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.ICountDownTimer;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.data.PropertySetter;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventMode;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.mainbar.ResolutionIconMenuButtonItem;
import com.htc.camera2.mainbar.SelfTimerIconMenuButtonItem;
import com.htc.camera2.mainbar.SlideableMenuUI;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.permission.PermissionUtil;
import com.htc.camera2.photopattern.SelfTimerEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.sina.AlbumGifStarter;
import com.htc.camera2.sina.GifGenerator;
import com.htc.camera2.sina.GifModeController;
import com.htc.camera2.sina.GifModeScene;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoUI;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.viewer.ImageViewer;
import com.htc.camera2.viewer.Viewer;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;
import com.htc.guide.PreferenceUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.lib3.windowapi.HtcWrapWindowManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * HTC camera application.
 * <p>
 * A base class of all of camera activity.
 * <p>
 * Declares the observable properties and events that the camera activity exposes.
 * <p>
 * Activity base for the camera UI; owns the read-only properties and events created in the
 * constructor and the sensor, screen, cover and control receivers declared here.
 * <p>
 * Abstract Activity base for the camera screens. It implements both the base and the
 * property-package PropertyChangedCallback interfaces, so callbacks from both property systems can
 * be routed to it.
 * <p>
 * Abstract base activity for the camera UI. It owns the camera thread, the UI components and the
 * state properties, and tears them down across onPause, onStop and onDestroy.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Private class
	/**
	 * Handle of available focus bounds.
	 */
	private final class FocusBoundsHandle extends CloseableHandle
	{
		/**
		 * Public and mutable, so any holder of the handle can change these bounds before the
		 * handle is closed.
		 */
		public Rect bounds;

		// Protected methods

		@Override
		protected void onClose(int flags)
		{
			// call restore
			// Closing the handle restores the focus bounds that were in effect before
			// this handle narrowed them.
			restoreAvailableFocusBounds(this);
		}

		/**
		 * An inner (non-static) class, so every handle keeps a reference to the HTCCamera that
		 * created it. Closing the handle passes it back to restoreAvailableFocusBounds, so a
		 * handle that is never closed never reaches that call.
		 */
		protected FocusBoundsHandle()
		{
			super(null);
		}
	}

	// Class members
	private static Integer NAVIGATION_BAR_TRANSIENT;
	/**
	 * 30 * 1000 = 30000. Public, static and not final, so one write changes it for every instance
	 * in the process.
	 */
	/**
	 * Static and not final, so a change here affects every instance.
	 */
	public static int SCREEN_DELAY_SIGHTSEEING = 30 * 1000;

	/** Property: Camera preview state */
	/** Camera preview state. */
	/**
	 * The property for current camera preview state.
	 */
	/**
	 * Property represents current state of camera preview.
	 */
	/**
	 * Read-only property for state of camera preview. (Default value: {@link CameraPreviewState#STOPPED})
	 */
	/**
	 * Camera preview state property.
	 */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	/** Property: Configuration orientation. */
	/** Configuration orientation (integer). */
	/**
	 * Read-only property holding the current configuration orientation.
	 */
	/**
	 * Configuration orientation property info key.
	 */
	public static final PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION = new PropertyKey<Integer>("ConfigurationOrientation", Integer.class, HTCCamera.class, Configuration.ORIENTATION_UNDEFINED);
	/** Property: HAS_SELF_TIMER. */
	public static final PropertyKey<Boolean> PROPERTY_HAS_SELF_TIMER = new PropertyKey<Boolean>("HasSelfTimer", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: Initial camera open policy */
	/**
	 * Initial camera open policy.
	 */
	public static final PropertyKey<InitialCameraOpenPolicy> PROPERTY_INITIAL_CAMERA_OPEN_POLICY = new PropertyKey<>("InitialCameraOpenPolicy", InitialCameraOpenPolicy.class, HTCCamera.class, 1, InitialCameraOpenPolicy.DIRECT);
	/** Property: IsCameraOpen. */
	/**
	 * Read-only property for whether camera is open or not. (Default value: false)
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_OPEN = new PropertyKey<Boolean>("IsCameraOpen", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsCameraThreadRunning. */
	/**
	 * The key of read-write property "IsCameraThreadRunning".
	 */
	/**
	 * Read-only property for whether camera thread is running or not. (Default value: false)
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<Boolean>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsCameraThreadStarted. */
	/**
	 * Read-only property to notify activity whether camera thread has been started.
	 */
	/**
	 * Check whether the camera thread started or not.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_STARTED = new PropertyKey<Boolean>("IsCameraThreadStarted", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Propoerty: Is capture UI loaded */
	/**
	 * A Boolean read-only property indicates the capture UI has been loaded or not.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURE_UI_LOADED = new PropertyKey<Boolean>("IsCaptureUILoaded", Boolean.class, HTCCamera.class, false);
	/** Property: IsNormalComponentsInitialized. */
	/**
	 * A Boolean read-only property indicates whether the normal components are initialized or not.
	 */
	/**
	 * Starts false. onPreviewStarted waits for it to turn true before treating the capture UI as
	 * ready.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED = new PropertyKey<Boolean>("IsNormalComponentsInitialized", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsRealtimeComponentsCreated. */
	/**
	 * The property that indicated whether realtime components are created or not.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_REALTIME_COMPONENTS_CREATED = new PropertyKey<Boolean>("IsRealtimeComponentsCreated", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsUIReady. */
	/// <summary>
	/// Property to describe whether the camera UI is ready.
	/// </summary>
	public static final PropertyKey<Boolean> PROPERTY_IS_UIREADY = new PropertyKey<Boolean>("IsUIReady", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsLazyComponentsInitialized. */
	/**
	 * A Boolean read-only property indicates whether the lazy components are initialized or not.
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED = new PropertyKey<Boolean>("IsLazyComponentsInitialized", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsTouchOnScreen */
	public static final PropertyKey<Boolean> PROPERTY_IS_TOUCH_ON_SCREEN = new PropertyKey<Boolean>("IsTouchOnScreen", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: SELF_TIMER_INTERVAL */
	/**
	 * Self-timer interval; the default Duration.ZERO means no countdown.
	 */
	public static final PropertyKey<Duration> PROPERTY_SELF_TIMER_INTERVAL = new PropertyKey<Duration>("SelfTimerInterval", Duration.class, HTCCamera.class, Duration.ZERO);
	/** Property: Settings. */
	/**
	 * Read-only property holding the camera settings.
	 */
	/**
	 * The property for the property of CameraSettings.
	 */
	// Specifies the key for camera settings property.
	/**
	 * Camera settings property.
	 */
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
	/** Property: Storage. */
	/**
	 * A read-only property indicates current storage for captured media save.
	 */
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, HTCCamera.class, IStorage.INVALID);
	/** Property: Is screen off. */
	/** Whether the screen is off. */
	public static final PropertyKey<Boolean> PROPERTY_IS_SCREEN_OFF = new PropertyKey<Boolean>("PROPERTY_IS_SCREEN_OFF", Boolean.class, HTCCamera.class, Boolean.FALSE);

	//Event
	/** Event: Activated. */
	public static final EventKey<EventArgs> EVENT_ACTIVATED = new EventKey<>("Activated", EventArgs.class, HTCCamera.class);
	/** Event: AutoFocusStarting.*/
	// Specifies event key which is triggered when starting to auto-focus.
	public static final EventKey<FocusEventArgs> EVENT_AUTO_FOCUS_STARTING = new EventKey<>("AutoFocusStarting", FocusEventArgs.class, HTCCamera.class);
	/** Event: Deactivated. */
	public static final EventKey<EventArgs> EVENT_DEACTIVATED = new EventKey<>("Deactivated", EventArgs.class, HTCCamera.class);
	/** Event: MediaSaveFailed. */
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED = new EventKey<MediaSaveEventArgs>("MediaSaveFailed", MediaSaveEventArgs.class, HTCCamera.class);
	/** Event: MediaSaved. */
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>("MediaSaved", MediaSaveEventArgs.class, HTCCamera.class);
	/** Event: NewIntent */
	public static final EventKey<IntentEventArgs> EVENT_NEW_INTENT = new EventKey<IntentEventArgs>("NewIntent", IntentEventArgs.class, HTCCamera.class);
	/** Event: Pausing. */
	/**
	 * Event raised when HTCCamera is pausing.
	 */
	public static final EventKey<EventArgs> EVENT_PAUSING = new EventKey<EventArgs>("Pausing", EventArgs.class, HTCCamera.class);
	/** Event: Resuming. */
	public static final EventKey<EventArgs> EVENT_RESUMING = new EventKey<EventArgs>("Resuming", EventArgs.class, HTCCamera.class);
	/** Event: SelfFinishing. */
	/** Raised when self finishing. */
	/**
	 * Event raised when activity is going to finish itself.
	 */
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);
	/** Event: Stopping. */
	/**
	 * Event raised when HTCCamera is stopping.
	 */
	public static final EventKey<EventArgs> EVENT_STOPPING = new EventKey<EventArgs>("Stopping", EventArgs.class, HTCCamera.class);

	/**
	 * Straight-line diagonal of the screen by Pythagoras, in the same units as
	 * DisplayDevice.SCREEN_WIDTH and SCREEN_HEIGHT. For 1080 by 1920 it is sqrt(1166400 +
	 * 3686400), about 2202.9. It is computed once when the class loads, so later changes to those
	 * two values are not reflected here.
	 */
	private static final double SCREEN_DIAGONAL_LENGTH =
		Math.sqrt((DisplayDevice.SCREEN_WIDTH * DisplayDevice.SCREEN_WIDTH) + (DisplayDevice.SCREEN_HEIGHT * DisplayDevice.SCREEN_HEIGHT));

	/**
	 * Static, so it is shared by all instances in the process. The initializer runs only at class
	 * load, so the value is not reset when the activity is recreated.
	 */
	private static boolean mIsSelfPortraitTask = false;
	/**
	 * Public and static: one value for every instance, writable from any class, and kept across
	 * activity recreation.
	 */
	/**
	 * Static, so it is shared by every instance of the activity. onPause clears it.
	 */
	/**
	 * Static, so it is shared by every instance. cancelAutoFocus() clears it.
	 */
	/**
	 * Whether focusing was triggered by a press.
	 */
	/**
	 * Static, so every instance shares it. Cleared whenever focus actions complete.
	 */
	public static boolean bFocusFromPress = false;
	/**
	 * Static, so a handle stored here outlives the activity instance that stored it until
	 * something replaces or clears it.
	 */
	/**
	 * Static, so all instances of the activity share one toast handle.
	 */
	public static Handle m_HdrProcessingDialogHandle = null;
	/**
	 * Static and package-visible: shared by every instance and not reset when the activity is
	 * recreated.
	 */
	/** changed theme flag.  */
	static boolean mIsThemeChanged = false;
	boolean mActionPerformedOnPreviewSurfaceCreated;
	private ActionScreen mActionScreen;
	private int mActionScreenDisableCounter;
	/**
	 * audio manager for audio focus
	 */
	private IAudioManager mAudioManager;
	// Auto-focus controller.
	private IAutoFocusController mAutoFocusController;
	/**
	 * Capture UI block taken by autoFocus(). It is set to null when cancelAutoFocus() or the
	 * failure path releases it.
	 */
	private Handle mAutoFocusingBlockHandle;
	public AutoTestCSRController mAutoTestCSRController;
	public AutoTestISRSpy mAutoTestISRSpy;
	private BroadcastReceiver mAutoTestReceive;
	private int mBaseZoom;
	private BasicPermissionAction mBasicPermissionAction;
	private IBatteryTemperatureManager mBatteryTempManager;
	private IBubbleToastManager mBubbleToastManager;
	public Cam2CacheImageManager mCacheImageManager;
	public Cam2CacheImageManager mCacheImageManager_Front;
	public Cam2CacheImageManager mCacheImageManager_Sub;
	private ICaptureModeManager mCaptureModeManager;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private ViewGroup mCaptureUiContainer;
	private Handle mChangingModeHandle;
	/**
	 * Stays false until the ready step in onCaptureUiReady runs, which then starts double-twist
	 * detection.
	 */
	private boolean mCanDoubleTwistSensorEnabled;
	/**
	 * Set true only by the ready step in onCaptureUiReady. The accelerometer is started there only
	 * if mGSensorUsageCounter is above zero.
	 */
	private boolean mCanGSensorEnabled;
	private ICountDownTimer mCountDownTimer;
	/// <summary>Handle of block for continuous focus.</summary>
	private Handle mContiAFDisableHandle;
	private Handle mCountDownEndSoundHandle;
	private Handle mCountDownSoundHandle;
	private Handle mCountDownSoundMiddleHandle;
	/**
	 * A null handle means the matching timer, block or lock is not held.
	 */
	private Handle mCountDownTimerHandle;
	private Handle mCountDownZeroSoundHandle;
	// Handle of current auto-focus operation.
	private Handle mCurrentFocusHandle;
	/**
	 * handler to record current processing photo capture
	 */
	private CaptureHandle mCurrentPhotoCaptureHandle;
	/**
	 * Handle of the recording in progress, passed back to stopVideoRecording.
	 */
	/**
	 * handler to record current recording (video capture)
	 */
	private CaptureHandle mCurrentVideoCaptureHandle;
	private UIComponentFactory mComponentFactory;
	private UIComponentManager mComponentManager;
	private IEffectManager mEffectManager;
	private GestureDetector mGestureDetector;
	/**
	 * Specifies handles for current focus bounds.
	 */
	private HandleList<FocusBoundsHandle> mFocusBoundsHandles;
	private Handle mFocusingSoundHandle;
	private ViewGroup mFullScreenCaptureUiContainer;
	/** Number of callbacks registered on the accelerometer values. */
	/**
	 * Counts current users of the accelerometer. Any value above zero starts it once the UI is
	 * ready.
	 */
	private int mGSensorUsageCounter;
	private GifModeController mGifModeController;
	private boolean mHasAudioFocusForSelfTimer;
	/**
	 * To indicate if mAudioManager has request audio focus for video
	 */
	private boolean mHasAudioFocusForVideo;
	/**
	 * A value of 0 means no pinch baseline has been captured yet.
	 */
	private float mInitSpan;
	/**
	 * Holds an intent received while permissions were pending. It is replayed through
	 * onNewIntent_l once they are granted.
	 */
	private Intent mIntentBackup;
	private boolean mIsCaptureUIInflated;
	private boolean mIsCaptureUiInitialized;
	private boolean mIsFirstInstance;
	private boolean mIsOnResumeCompleted;
	/**
	 * To indicate if in photo mode but actually recording
	 */
	/**
	 * Set when a recording started from photo mode, so a failure switches back to Photo.
	 */
	private boolean mIsRecordingInPhotoMode;
	private boolean mIsStorageSlotLocked;
	// Whether touch face focus or not.
	/**
	 * If this variable is true, it means the target of the focus operation is touch face.
	 */
	private boolean mIsTouchFaceFocus;
	private boolean mIsTouchingNavigationBarStub;
	private long mLastTouchDownTime;
	private LaunchPerformanceInfo mLaunchPerformanceInfo;
	private LocationPermissionAction mLocationPermissionAction;
	/**
	 * onRequestPermissionsResult takes null to mean the launch sequence has not run yet.
	 */
	private Thread mMainThread;
	// Manual capture controller.
	private IManualCaptureController mManualCaptureController;
	private MediaProviderPermissionAction mMediaProviderPermissionAction;
	private ViewGroup mNavigationBarStub;
	private Intent mNewIntent; // Stores the last requested new intent.
	/**
	 * Volatile makes a write on one thread visible to reads on other threads. A read followed by a
	 * clear is still two steps and is not atomic.
	 */
	/**
	 * profiler timers for launch time duration
	 */
	private volatile Handle mOnCreateProfTimer; // ONCREATE performance timer
	private volatile Handle mOnNewIntentProfTimer; // ONNEWINTENT performance timer
	private volatile Handle mOnPreviewSurfaceCreatedProfTimer;
	// Object tracker.
	private IObjectTracker mObjectTracker;
	private IPanoramaPlusController mPanoramaPlusController;
	/**
	 * Handle of pause video recording bubble toast
	 */
	private Handle mPauseVideoBubbleToastHandle;
	/**
	 * A boxed Long, so it can hold null. Unboxing it while null throws NullPointerException, so
	 * check it before any arithmetic.
	 */
	/**
	 * Elapsed-realtime start of a queued fast shot-to-shot capture; null when none is queued.
	 */
	/**
	 * Elapsed realtime, in ms, of a picture request made while the previous capture was
	 * completing. Null when none is pending.
	 */
	/**
	 * To record long shot time when starting process takePicture() when last
	 * time camera.takePicture() not callback yet
	 */
	private Long mPendingTakingPictureStartTime;
	private Handle mPermissionBlockUIHandle;
	private PreLoader mPreLoader;
	/**
	 * Session that was current when the action screen was last prepared.
	 */
	private SessionHandle mPreparedActionScreenSessionHandle;
	/**
	 * Non-null while recording keeps the capture UI blocked; nulled once released.
	 */
	private Handle mRecordingBlockHandle;
	private Handle mRecordingLockHandle;
	// Root layout
	private View mRootLayout;
	private IRotateDialogManager mRotateDialogManager;
	private IUIRotationManager mRotationManager;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Nesting depth of disableSelfTimer() calls. The self-timer counts as disabled while this is
	 * above zero.
	 */
	private int mSelfTimerDisableCounter;
	private int mSensorFocusDisabledCounter;
	private SensorManager mSensorManager;
	// Settings property binding
	private ISettingsManager mSettingsManager;
	private ISharedBackgroundWorker mSharedBackgroundWorker;
	private ISlideableMenuUI mSlideableMenuUI;
	private CameraStartMode mStartMode;
	private Handle mStartingPreviewBlockHandle;
	/**
	 * Counts consecutive failed preview starts. It is reset to 0 when a preview starts, so each
	 * successful start allows up to 10 more retries.
	 */
	private int mStartingPreviewFailureCount;
	/**
	 * Identifies the start request in flight. Start results carrying any other handle are ignored
	 * as stale.
	 */
	private Handle mStartingPreviewHandle;
	private IStorageManager mStorageManager;
	private Handle mSwitchingModeBlockHandle;
	/**
	 * Volatile for cross-thread visibility only, as with the other profiling timers. A
	 * check-then-set on these fields is not atomic.
	 */
	private volatile Handle mTakePictureEndProfTimer;
	private volatile Handle mTakePictureStartProfTimer;
	/// <summary>Handle of block for capture UI.</summary>
	private Handle mTakingPictureBlockHandle;
	/// <summary>Handle of lock for rotation.</summary>
	private Handle mTakingPictureLockHandle;
	private IThumbnailImagePool mThumbnailImagePool;
	private PointF mTouchDownPoint;
	// Whether touch focus disabled or not.
	/**
	 * Touch focus is suppressed while this count is above 0, so nested disable requests can each
	 * be undone separately.
	 */
	private int mTouchFocusDisabledCounter;
	private IUFocusController mUFocusController;
	/**
	 * Volatile for cross-thread visibility only. A check-then-set on these fields is not atomic.
	 */
	private volatile Handle mUIReadyEndProfTimer;
	private volatile Handle mUIReadyStartProfTimer;
	private Viewer mViewer;
	// View-finder.
	private IViewfinder mViewfinder;
	private IZoeController mZoeController;
	/**
	 * Number of outstanding lockZoom calls. Zoom is locked while this is above 0.
	 */
	private int mZoomLockCounter;

	private Handle m_AecLockHandle;
	private Handle m_FocusLockHandle;
	private DynamicPropertyChangedListener<Duration> m_FrontSelfTimerIntervalListener;
	private DynamicPropertyChangedListener<Duration> m_MainSelfTimerIntervalListener;
	private boolean m_NeedTapCapture;
	private PointF m_TouchCaptureFingerDownPoint;

	private boolean mHTCCameraHasAllPermission = false;
	/**
	 * Written under mPermissionCheckLock.
	 */
	private boolean mCheckingPermission = false;
	private boolean mCheckingPermissionAgain = false;
	/**
	 * Guarded by mMMPPermissionCheckLock. It is set back to false once the MediaProvider
	 * permission is granted.
	 */
	private boolean mCheckingMMPermission = false;
	private boolean mReceiveNewIntent = false;
	/**
	 * Both locks work by object identity. Every block that synchronizes on one of them must see
	 * the same object, so neither field may be reassigned.
	 */
	private Object mPermissionCheckLock = new Object();
	/**
	 * Guards mCheckingMMPermission, which is read here while blocking the capture UI.
	 */
	private Object mMMPPermissionCheckLock = new Object();
	/**
	 * Not synchronized by itself. Every access must stay on one thread or share a lock.
	 */
	/**
	 * Pending permission actions in request order. The head matches the outstanding request.
	 */
	private ArrayList<PermissionAction> mPermissionActionList = new ArrayList<>();
	private boolean mIsHtcGalleryEnabled = true;
	/**
	 * Copied from IntentManager.SCREEN_DELAY when the instance is constructed. A later change to
	 * that value does not reach an existing activity, and this public field can also be changed
	 * per instance.
	 */
	/**
	 * Per-instance copy of the IntentManager default, so each activity can adjust its own delay.
	 */
	public int SCREEN_DELAY = IntentManager.SCREEN_DELAY;
	/**
	 * 1 * 1000 = 1000.
	 */
	/**
	 * Delay in ms before the next recording-time update, kept within 800..1000 by
	 * updateRecordingTime().
	 */
	private long mUpdateCountDuration = 1 * 1000;
	/**
	 * When false, onCreate starts the camera thread without a camera type.
	 */
	/**
	 * Whether initial camera open is enabled or not.
	 */
	private boolean mIsInitialCameraOpenEnabled = true;
	// Camera thread
	/**
	 * The camera thread.
	 */
	private CameraThread mCameraThread = null;
	/**
	 * Finals: each of these three is assigned exactly once, at its declaration, and they
	 * cannot change afterwards.
	 */
	private final String FLAG_LOCAL_GUIDE_RESULT = "update";
	private final int FLAG_LOCAL_GUIDE_RESULT_CODE = 336;
	private final String OK_GOOGLE_SEARCH = "android-app://com.google.android.googlequicksearchbox/https/www.google.com";
	private boolean mCanGoogleVoiceCapture;
	/**
	 * The public properties are written only with mPropertyOwnerKey, which keeps them read-only to
	 * other classes.
	 */
	private final PropertySetter mReadOnlyPropertySetter = new PropertySetter() {
		@Override
		public boolean setProperty(IPropertyOwner owner, PropertyKey key, Object value) {
			// Writes through the base object proxy, so a key that the proxy rejects reports false
			// to the caller instead of throwing.
			return HTCCamera.this.mBaseObjectProxy.setReadOnlyProperty(key, value);
		}
	};
	private boolean mIsLaunching = true;
	/** Whether is it first preview from onCreate process. */
	private boolean mIsFirstPreviewStarted = true;
	/** Whether the camera is launched by the camera service. */
	private boolean mIsLaunchedByCameraService;
	/** Touch Focus or Continuous AF. */
	private boolean mIsTouchFocus = true;
	/** Re-trigger capture again. */
	/**
	 * Set when a trigger was refused because the settings menu was not closed.
	 */
	private boolean m_ReTriggerCaptureAgain;
	/** Session handle. */
	private SessionHandle mSessionHandle = new SessionHandle();
	/**
	 * Final, fixed for the activity's lifetime once assigned at its declaration.
	 */
	/** Owner key for property. */
	/**
	 * Owner key passed to every bind() and setValue() below. Writes to these properties go through
	 * this key.
	 */
	/**
	 * Owner key for every writable Property here. It also serves as the key that destroys them all
	 * in doOnDestory.
	 */
	/**
	 * Owner key passed to every setValue call on this class's properties.
	 */
	/**
	 * Owner key passed to setValue for the properties this class changes.
	 */
	/**
	 * Passed to setValue() on this class's own properties when changing them.
	 */
	/**
	 * Every property write in this class passes this key as the owner.
	 */
	/**
	 * Owner key used when setting property values.
	 */
	private final Object mPropertyOwnerKey = new Object(); // reference object for internal properties
	/** Lens API. */
	private LensApi mLensApi;
	/**
	 * Each Runnable is created once per activity and never replaced, so a posted instance stays
	 * the same object when it is later removed or posted again.
	 */
	private final Runnable mCloseActionScreenRunnable = new Runnable()
	{
		@Override
		public void run() {
			HTCCamera.this.closeActionScreen();
		}
	};
	private final Runnable mResetForceHideNavigationRunnable = new Runnable() {
		@Override
		public void run() {
			Window window = getWindow();
			View view = (window != null) ? window.getDecorView() : null;
			if (view != null) {
				// Clears only the NAVIGATION_BAR_TRANSIENT bits and keeps every other system UI
				// visibility flag as it is.
				view.setSystemUiVisibility(view.getSystemUiVisibility() & ~NAVIGATION_BAR_TRANSIENT);
			}
		}
	};
	/** Start accelerometer. */
	private final Runnable mStartAccelerometerRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// The runnable can run after a pause has begun; registering then would leave the
			// listener attached while paused, so it is skipped.
			if (!isActivityPaused.getValue()) {
				final SensorManager sensorManager = mSensorManager;
				if (sensorManager != null) {
					// -1 is Sensor.TYPE_ALL; only the first accelerometer in the list is
					// registered, and the loop breaks after it.
					for (final Sensor sensor : sensorManager.getSensorList(-1)) {
						if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
							if (sensorManager.registerListener(mGSensorListener, sensor, SensorManager.SENSOR_DELAY_UI)) {
								LOG.V("HTCCamera", "registerSensor() - Sensor registered");
							} else {
								LOG.E("HTCCamera", "registerSensor() - Cannot register sensor");
							}
							break;
						}
					}
				}
			}
		}
	};
	/** Stop accelerometer. */
	private final Runnable mStopAccelerometerRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// This has no pause check, so a stop always unregisters the first accelerometer found,
			// whatever the pause state.
			final SensorManager sensorManager = mSensorManager;
			if (sensorManager != null) {
				for (final Sensor sensor : sensorManager.getSensorList(-1)) {
					if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						sensorManager.unregisterListener(mGSensorListener, sensor);
						LOG.V("HTCCamera", "unregisterSensor() - Sensor unregistered");
						break;
					}
				}
			}
		}
	};
	/** Start double twist sensor for switch main and front camera. */
	private final Runnable mStartDoubleTwistRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// A setting value of 0, or a missing setting, disables the twist sensor, and nothing
			// is registered.
			int value = android.provider.Settings.Secure.getInt(getContentResolver(), "camera_double_twist_to_flip_enabled", 0);
			if(value == 0){
				LOG.W("HTCCamera", " registerSensor() - value " + value);
				return;
			}
			if (!isActivityPaused.getValue()) {
				final SensorManager sensorManager = mSensorManager;
				if (sensorManager != null) {
					for (final Sensor sensor : sensorManager.getSensorList(-1)) {
						// Matched by name and vendor strings, not by sensor type; only the first
						// match is registered.
						if ("Double Twist".equals(sensor.getName()) && "Cywee".equals(sensor.getVendor())) {
							if (sensorManager.registerListener(mDoubleTwistSensorListener, sensor, SensorManager.SENSOR_DELAY_UI)) {
								LOG.V("HTCCamera", "registerSensor() - DoubleTwist Sensor registered");
							} else {
								LOG.E("HTCCamera", "registerSensor() - Cannot register DoubleTwist sensor");
							}
							break;
						}
					}
				}
			}
		}
	};
	/** Stop double twist sensor. */
	private final Runnable mStopDoubleTwistRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Stop reads the same setting and returns early when it is 0, just as start does.
			int value = android.provider.Settings.Secure.getInt(getContentResolver(), "camera_double_twist_to_flip_enabled", 0);
			if(value == 0){
				LOG.W("HTCCamera", " registerSensor() - value " + value);
				return;
			}
			final SensorManager sensorManager = mSensorManager;
			if (sensorManager != null) {
				for (final Sensor sensor : sensorManager.getSensorList(-1)) {
					if ("Double Twist".equals(sensor.getName()) && "Cywee".equals(sensor.getVendor())) {
						sensorManager.unregisterListener(mDoubleTwistSensorListener, sensor);
						LOG.V("HTCCamera", "unregisterSensor() - DoubleTwist Sensor unregistered");
						break;
					}
				}
			}
		}
	};
	private final Runnable mUpdateRecordingTimeRunnable = new Runnable() {
		@Override
		public void run() {
			updateRecordingTime();
		}
	};
	// Self-defined unhandled exception handler.
	private final EventHandler<ExceptionEventArgs> mUnhandledExceptionHandler = new EventHandler<ExceptionEventArgs>(){
		@Override
		public void onEventReceived(Object sender, EventKey<ExceptionEventArgs> key, ExceptionEventArgs e) {
			onUnhandledException(e.exception);
		}
	};
	private final EventHandler<EventArgs> mUpdateThemeIDHandler = new EventHandler<EventArgs>(){
		@Override
		public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
			// Theme updates are forwarded to the UI thread as message 10600 instead of being
			// handled on the sender's thread.
			MessageHandler.sendUniqueEmptyMessage(mUIHandler, 10600);
		}
	};
	private final double TOUCH_CAPTURE_CANCEL_MOVEMENT_RATIO = 0.07;
	/**
	 * ArrayList contents are not synchronized. Adds and removes must stay on one thread or share a
	 * lock.
	 */
	/** List of handle for fast shot to shot disabling. */
	private List<Handle> mDisableFastShotToShotHandles = new ArrayList<Handle>();
	private View mScreensave;
	private TextView mScreensaveText;
	private RotateRelativeLayout mScreensaveTextContainer;
	// Whether activity is idle or not.
	private boolean mIdle;
	private boolean mIsPinchZoomed;
	private boolean mAlbumStartedSuccess;
	private boolean mCanTriggerEvAdjustment;
	private boolean mIsSipExist;
	private boolean mEnableSensorFocus;
	private boolean mCloseTouchEvent;
	private boolean mNeed_doOnResume;
	private boolean mNeed_unregisterReceiver;
	private boolean mActivityOnPause;
	/**
	 * UI Ready state.
	 * <p>Indicate If current Camera UI layout component is ready or not.</p>
	 */
	private boolean mIsUIReady;
	//set focus result
	/**
	 * Values used here: 1 while focusing, 3 after capture is pressed during focusing, 4 after
	 * record is pressed during focusing. 2 is accepted like 3 when the picture state is Starting.
	 */
	// 1 while focusing, 3 when capture was pressed during focusing
	/**
	 * 0 means no focus is in progress and 1 means a cancellable focus. isAutoFocusing() treats any
	 * non-zero value as focusing.
	 */
	/**
	 * When 0, onAutoFocusStarting plays no focusing sound.
	 */
	public int mFocusingState = 1;
	private boolean mIsTouchScreen;
	/**
	 * The reference is final but Point is mutable. The last touch point is updated in place, and
	 * any code holding this object sees later changes.
	 */
	// Last touch focus point on screen.
	private final Point mLastTouchFocusPoint = new Point();
	//intent event manager
	private IntentManager mIntentManager;
	// Main UI handler.
	// UI thread handler
	private MainHandler mUIHandler;
	private boolean mIsBackQuit;
	private boolean mBlockPowerWarning;
	private boolean mIsPowerWarning;
	boolean m_CancelFocusFromTouch;
	boolean m_NeedTriggerRecord;
	private boolean mStart;
	private boolean mFocused;
	private boolean mResume;
	private boolean mForceHideKeyguard;

	private boolean mHideKeyguardWhenEnterAlbum;

	/** the flag to indicate whether the thumbnail has to be cleared. */
	private boolean mHasToClearThumbnail = true;
	private boolean mIsAutoHDRCompleted;
	/**
	 * <P>
	 * Stop-watch for recording time counting.
	 * </P>
	 * <P>
	 * (Use 'stop-watch' instead of 'Timer' for compare with system
	 * 'Timer' object which is used for scheduling tasks.)
	 * </P>
	 */
	private StopWatch mRecordingTimer = new StopWatch();
	private float mHtcFontscale;
	private boolean mIsPermissionRequested;
	private String m_strTakePictureSource;

	private SynchronizedManager<UILaunchState> mSynchronizedManager = new SynchronizedManager<UILaunchState>(UILaunchState.class);
	/**
	 * SensorManager matches listeners by instance, so unregistering needs the same objects that
	 * were registered. Keeping them final keeps that pairing intact.
	 */
	/** G sensor listener. */
	private final SensorEventListener mGSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Copied because the sensor framework may reuse the event's values array for later
			// events; the property keeps its own snapshot.
			accelerometerValues.setValue(mPropertyOwnerKey, event.values.clone());
		}
	};
	/** Double Twist sensor listener. */
	private final SensorEventListener mDoubleTwistSensorListener = new SensorEventListener() {
        @Override
		public void onSensorChanged(final SensorEvent sensorEvent) {
        	LOG.W("HTCCamera", "SensorEventListener() ");
			// Every twist event toggles between main and front camera, so two events switch back.
			final ICaptureBar captureBar = mComponentManager.getComponent(ICaptureBar.class);
			if (captureBar != null) {
				captureBar.switchMainFrontCamera();
			} else {
				LOG.W("HTCCamera", "SensorEventListener() - Cannot find ICaptureBar interface");
			}
		}

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int i) {
        	LOG.W("HTCCamera", "onAccuracyChanged() ");
		}
   };
	HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
		@Override
		public void onThemeChange(int themeType) {
			// Only theme types 0 and 1 set the flag; other types are ignored. The flag is static,
			// so it is shared by every instance.
			if ((themeType == 0) || (themeType == 1)) {
				mIsThemeChanged = true;
			}
		}
	};
	Dialog m_MultiuWindowAlertDialog;
	/** Forwards the fetched Lens availability status to the UI handler. */
	private LensApi.LensAvailabilityCallback mLensAvailabilityCallback = new LensApi.LensAvailabilityCallback() {
		@Override
		public void onAvailabilityStatusFetched(int status) {
			// Status is boxed into msg.obj for the UI handler.
			Message msg = new Message();
			msg.what = 10705;
			msg.obj = status;
			// Any pending status is removed before posting, so only the last status fetched within
			// 1000 ms reaches the handler.
			mUIHandler.removeMessages(10705);
			mUIHandler.sendMessageDelayed(msg, 1000L);
		}
	};
	private final Runnable mInitializeCaptureUIRunnable = new Runnable() {
		@Override
		public void run() {
			initializeCaptureUI();
		}
	};
	/**
	 * Final so that the same receiver instance can later be given to unregisterReceiver. Android
	 * throws IllegalArgumentException when asked to unregister a receiver that is not registered,
	 * so registration state has to be known before unregistering.
	 */
	// Broadcast receivers
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent != null) {
				// Screen off also clears the keyguard-on-album flag and forces the thumbnail to be
				// cleared on the next chance.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					LOG.V("HTCCamera", "ACTION_SCREEN_OFF");
					mHideKeyguardWhenEnterAlbum = false;
					mHasToClearThumbnail = true;
					setReadOnlyProperty(PROPERTY_IS_SCREEN_OFF, true);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					LOG.V("HTCCamera", "ACTION_SCREEN_ON");
					setReadOnlyProperty(PROPERTY_IS_SCREEN_OFF, false);
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					LOG.V("HTCCamera", "ACTION_USER_PRESENT");
					// Unlocking finishes the activity only when it was started as a secure camera;
					// normal launches keep running.
					if (mIntentManager != null && mIntentManager.isSecureCamera()) {
						finish();
					}
				}
			}
		}
	};
	private final BroadcastReceiver mDotMatrixReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();

				if ("com.htc.cover.closed".equals(action)) {
					final String COVER_POLE_NORTH = "north";
					// When the "north" extra is missing this defaults to true, and the ice view
					// cover state is then forced to false.
					boolean isFlipCase = intent.getBooleanExtra(COVER_POLE_NORTH, true);

					if(!isFlipCase){
						isIceViewCoverClosed.setValue(mPropertyOwnerKey, intent.getBooleanExtra("state", false));
					}else {
						isIceViewCoverClosed.setValue(mPropertyOwnerKey, false);
					}

					// The general cover state is always taken from "state", whatever the pole
					// extra says.
					isCoverClosed.setValue(mPropertyOwnerKey, intent.getBooleanExtra("state", false));
					// The bypass state is rechecked from the new cover value before any
					// reactivation.
					checkByPassState();
					// Reactivation happens only when the cover opens; a close event updates the
					// properties and stops here.
					if(!isCoverClosed.getValue()){
						LOG.V("HTCCamera", "mDotMatrixReceiver activate");
						activate();
					}
				}
			}
		}
	};
	private final BroadcastReceiver mPartitonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Only logs the action and changes no state.
			final String action = intent.getAction();
			LOG.V("HTCCamera", "################ mPartitonReceiver: " + action);
		}
	};
	/** Receiver for control intents. */
	private final BroadcastReceiver mControlIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			LOG.V("HTCCamera", "onReceive() - Control intent received : ", action);
			if ("com.htc.camera2.intent.action.CLOSE_CAMERA".equals(action)) {
				// The close request is dropped while the UI is blocked or capture or recording is
				// not Ready, so an ongoing shot or recording is never cut off by this intent.
				if (isCaptureUIBlocked.getValue()) {
					LOG.W("HTCCamera", "onReceive() - UI blocked");
				} else if (!takingPictureState.equals(TakingPictureState.Ready)) {
					LOG.W("HTCCamera", "onReceive() - Taking picture state is " + takingPictureState);
				} else if (!recordingState.equals(RecordingState.Ready)) {
					LOG.W("HTCCamera", "onReceive() - Recording state is " + recordingState);
				} else {
					LOG.W("HTCCamera", "onReceive() - Finish activity");
					// Listeners get EVENT_SELF_FINISHING before finish() is called.
					raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
					finish();
				}
			}
		}
	};
	/** Receives HOME button presses. */
	private final BroadcastReceiver mHomeKeyPressedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent becomes "", so it falls into the mismatch branch instead of throwing.
			String action = (intent == null) ? "" : intent.getAction();
			if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				LOG.W("HTCCamera", "HomeKeyPressedReceiver - Action mismatch: " + action);
			} else {
				if (intent != null && intent.hasExtra("reason")) {
					String reason = intent.getStringExtra("reason");
					boolean locked = isKeyguardLocked();
					boolean paused = isActivityPaused.getValue();
					LOG.V("HTCCamera", "HomeKeyPressedReceiver - reason: " + reason + " locked: " + locked + " paused: " + paused);
					// FLAG_SECURE is added only for a HOME press while the keyguard is locked and
					// the activity is not paused. Other reasons, or the same reason while
					// unlocked, leave the window flags unchanged.
					if ("homekey".equals(reason) && locked && !paused) {
						try {
							HTCCamera.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
						} catch (Exception ex) {
							LOG.E("HTCCamera", "HomeKeyPressedReceiver - Add Secure Flag failed", ex);
						}
					}
				} else {
					LOG.W("HTCCamera", "HomeKeyPressedReceiver - No reason.");
				}
			}
		}
	};
	/**
	 * The lists are final but their contents still change. ArrayList is not synchronized, so every
	 * add and remove must happen on one thread or under a common lock.
	 */
	private final ArrayList<Handle> mShowNavigationBarHandles;
	private final ArrayList<Handle> mShowStatusBarHandles;
	private final ArrayList<Handle> mCaptureDisableHandles;
	private boolean m_bSupportSetNavRotation;
	private boolean m_bEnableNavBarRotate;
	private boolean mManualEvHasAdjusted;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			final ICaptureBar captureBar = mComponentManager.getComponent(ICaptureBar.class);
			if (captureBar != null) {
				// The button is always updated with the fixed value 3 here.
				captureBar.updateLocalGuideButton(3);
			} else {
				LOG.W("HTCCamera", "runnable() - Cannot find ICaptureBar interface");
			}
		}
	};
	/** The thread monitor. */
	private ThreadMonitor mThreadMonitor;
	private final BaseObjectProxy mBaseObjectProxy;

	/**
	 * Public and final. The Property objects themselves are never replaced, so references kept by
	 * other components stay current for the activity's lifetime.
	 */
	public final Property<float[]> accelerometerValues;
	public final Property<ActionScreenCloseReason> actionScreenCloseReason;
	/**
	 * Get UI state of action screen.
	 */
	public final Property<UIState> actionScreenState;
	public final Property<AutoDetectedScene> autoDetectedScene;
	// Camera mode
	/**
	 * The Camera Mode.
	 */
	/**
	 * Property of {@link CameraMode}, current capturing mode of camera application.
	 */
	/**
	 * Property represents current camera mode
	 */
	/**
	 * Camera mode in use.
	 */
	/// Gets value of camera mode.
	public final Property<CameraMode> cameraMode;
	/** Camera Type */
	/**
	 * Camera type property
	 */
	/**
	 * Property represents current camera type (i.e. front or back).<br/>
	 * Property is read-only in public scope.
	 * Use {@link #switchMode(CameraType, CameraMode)} to switch camera type.
	 */
	/**
	 * Camera type in use.
	 */
	/** Property of current camera type. */
	public final Property<CameraType> cameraType;
	/**
	 * Get camera kind
	 */
	/**
	 * Property represents which system camera API is using.<br/>
	 * Property is read-only in public scope.
	 * Use {@link #switchMode(CameraType, CameraMode, CameraAPI, CaptureSessionType)} to update.
	 */
	/**
	 * Camera API used currently.
	 */
	public final Property<CameraAPI> cameraAPI;
	/** Capture Session Type */
	/**
	 * Capture session type used currently.
	 */
	public final Property<CaptureSessionType> captureSessionType;
	/**
	 * Current effect property
	 */
	public final Property<EffectBase> currentEffect;
	/**
	 * Current scene property
	 */
	public final Property<EffectBase> currentScene;
	/**
	 * Device orientation
	 */
	public final Property<Integer> deviceOrientation;
	/**
	 * Get UI state of effect panel.
	 */
	public final Property<UIState> effectPanelState;
	/// Gets or sets value of elapsed recording time.
	public final Property<Long> elapsedRecordingSeconds;
	// Focus mode
	public final Property<AutoFocusMode> focusMode;
	/**
	 * Has auto-focus
	 */
	/**
	 * Property of boolean to indicate whether the camera supports auto focus.
	 */
	// Whether device has auto-focus.
	public final Property<Boolean> hasAutoFocus;
	/**
	 * Has dialog property
	 */
	/**
	 * Property of boolean to indicate whether camera application has dialog window.
	 */
	public final Property<Boolean> hasDialog;
	/**
	 * Property of boolean to indicate whether camera application has pop-up bubble on the screen.
	 */
	public final Property<Boolean> hasPopupBubble;
	public final Property<Boolean> isAccelerometerStarted;
	/**
	 * A read-only property indicates the activity is paused or not.
	 */
	/**
	 * Property of boolean to indicate whether camera application is paused.
	 */
	// Check whether activity is paused or not.
	/**
	 * Indicate activity paused or not
	 */
	/**
	 * Whether activity is paused or not.
	 */
	/**
	 * To keep track if activity paused.
	 */
	public final Property<Boolean> isActivityPaused;
	/**
	 * Property of boolean to indicate whether camera application is being paused.
	 */
	/**
	 * Whether activity is pausing or not.
	 */
	public final Property<Boolean> isActivityPausing;
	// Whether auto focusing or not.
	/// <summary>Property to indicate whether auto-focusing (on-going or successful) is on going or not. If true, focus is on going.</summary>
	public final Property<Boolean> isAutoFocusing;
	/**
	 * Whether camera thread is running or not.
	 */
	@Deprecated
	public final Property<Boolean> isCameraThreadRunning;
	/**
	 * Property of boolean value to indicate whether capture is disabled.
	 */
	public final Property<Boolean> isCaptureDisabled;
	/**
	 * Property of boolean value to indicate whether capture UI is blocked.
	 */
	public final Property<Boolean> isCaptureUIBlocked;
	/**
	 * Property of boolean value to indicate whether capture UI is opened.
	 */
	public final Property<Boolean> isCaptureUIOpen;
	public final Property<Boolean> isCoverClosed;
	public final Property<Boolean> isLaunching;
	/**
	 * Whether photo capture button is pressed or not
	 */
	public final Property<Boolean> isPhotoCaptureButtonPressed;
	/**
	 * Whether preview is started
	 */
	/// Gets value of current status for viewfinder preview.
	/** IsPreviewStarted Property. */
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	/// <summary> Gets Whether first preview frame is received. </summary>
	public final Property<Boolean> isFirstPreviewFrameReceived;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	/// <summary> Gets or set current app launch state.</summary>
	public final Property<Boolean> isQuickLaunchState;
	public final Property<Boolean> isRemainingCounterVisible;
	public final Property<Boolean> isResettingToDefault;
	/**
	 * Is rotation locked
	 */
	public final Property<Boolean> isRotationLocked;
	public final Property<Boolean> isSelfTimerDisabled;
	/**
	 * Is self-timer started
	 */
	/**
	 * Property of boolean value to indicate whether self-timer has been started.
	 */
	/**
	 * Whether self-timer is started or not.
	 */
	// Self-timer
	public final Property<Boolean> isSelfTimerStarted;
	public final Property<Boolean> isSuspendInSightSeeing;
	public final Property<Boolean> isSwitchingCamera;
	public final Property<Boolean> isSwitchingCameraMode;
	/**
	 * Whether video capture button is pressed or not
	 */
	public final Property<Boolean> isVideoCaptureButtonPressed;
	public final Property<Boolean> isVideoPauseSupported;
	/**
	 * Property represents whether zoom is locked or not.
	 * Use {@link #lockZoom()} and {@link #unlockZoom()} to lock/unlock zoom.
	 */
	public final Property<Boolean> isZoomLocked;
	// Properties
	/**
	 * Property represents source of last triggered taking picture.
	 */
	/// <summary> Gets or sets trigger source of last taking picture.</summary>
	public final Property<String> lastTakingPictureTriggerSource;
	/**
	 * Being public and final, each property and event field must be assigned exactly once in every
	 * constructor, and callers can never swap the object held by the field.
	 */
	public final Property<Size> previewSize;
	/**
	 * Get recording state.
	 */
	/**
	 * Property of {@link RecordingState}.
	 */
	// Recording state.
	/**
	 * Property represents recording state.
	 */
	/// Gets or sets value of video recording state.
	/** Property of recording state. */
	public final Property<RecordingState> recordingState;
	/**
	 * Get UI rotation.
	 */
	/**
	 * Current rotation of UI
	 */
	/**
	 * Rotation.
	 */
	public final Property<UIRotation> rotation;
	/**
	 * Get UI state of settings menu.
	 */
	public final Property<UIState> settingsMenuState;
	/**
	 * Property of {@link StorageState}, the storage state for current location of camera application.
	 */
	public final Property<StorageState> storageState;
	/**
	 * Property of boolean to indicate whether the camera supports continuous AF for pictures.
	 */
	public final Property<Boolean> isContinuousAFSupported;
	/**
	 * Get taking picture state.
	 */
	/**
	 * Taking picture state
	 */
	/**
	 * Property of {@link TakingPictureState}, the current taking picture state.
	 */
	/**
	 * Property represents taking picture state.
	 */
	/// <summary>Property to indicate whether taking picture is on going or not.</summary>
	public final Property<TakingPictureState> takingPictureState;
	/**
	 * Property represents range of zoom value.
	 * If null, zoom range is not available.
	 */
	public final Property<Range<Integer>> zoomRange;
	/**
	 * Property represents current zoom value.
	 */
	public final Property<Integer> zoomValue;
	/**
	 * Whether MediaProvider permission is granted or not.
	 */
	public final Property<Boolean> MediaProviderPermisionGranted;
	public final Property<Boolean> isLowlight;
	/**
	 * Whether the activity is really ready, includes preview resource state and other provider state.
	 */
	public final Property<Boolean> isActivityReallyReady;
	public final Property<Boolean> isIceViewCoverClosed;
	/**
	 * Whether does user launches video editor or not.
	 */
	public final Property<Boolean> isLaunchingVideoEditor;
	public final Property<Boolean> isLaserChanged;
	/// Whether the local guide is enabled.
	public final Property<Boolean> isLocalGuide;
	public final Property<Integer> googleLensStatus;


	// Events
	/**
	 * Auto-focus canceled event
	 */
	public final Event<com.htc.camera2.event.EventArgs> autoFocusCanceledEvent;
	/**
	 * Events with no payload share the base EventArgs type, so a handler learns what happened only
	 * from the event it subscribed to.
	 */
	public final Event<com.htc.camera2.event.EventArgs> deletingLatestMediaEvent;
	public final Event<ExternalCommandEventArgs> externalCommendReceivedEvent;
	public final Event<com.htc.camera2.event.EventArgs> flashButtonClickedEvent;
	public final Event<KeyEventArgs> keyDownEvent;
	public final Event<KeyEventArgs> keyUpEvent;
	public final Event<com.htc.camera2.event.EventArgs> liveMakeUpStateChangedEvent;
	public final Event<MediaEventArgs> mediaDeletedEvent;
	public final Event<com.htc.camera2.event.EventArgs> mediaScannerFinishedEvent;
	public final Event<com.htc.camera2.event.EventArgs> mediaScannerStartedEvent;
	public final Event<com.htc.camera2.event.EventArgs> popupOpeningEvent;
	public final Event<MotionEventArgs> popupOutsideTouchEvent;
	/**
	 * The query events differ only by payload type: String here, and List<MediaInfo> for the next
	 * two.
	 */
	public final Event<QueryEventArgs<String>> queryConfirmDeletingMediaMessageEvent;
	public final Event<QueryEventArgs<List<MediaInfo>>> queryMediaToSetAsEvent;
	public final Event<QueryEventArgs<List<MediaInfo>>> queryMediaToShareEvent;
	public final Event<OneValueEventArgs<Resolution>> resolutionSelectedEvent;
	public final Event<com.htc.camera2.event.EventArgs> restartingCameraEvent;
	/**
	 * This uses the same OneValueEventArgs<CameraType> payload as switchingCameraEvent, so
	 * handlers tell the two apart only by which event they subscribed to.
	 */
	public final Event<OneValueEventArgs<CameraType>> saveLastPreviewFrameWhileCameraTypeChangingEvent;
	/**
	 * Self-timer count-down digit changed event
	 */
	public final Event<OneValueEventArgs<Integer>> selfTimerCountDownEvent;
	public final Event<CaptureEventArgs> shutterEvent;
	public final Event<OneValueEventArgs<CameraType>> switchingCameraEvent;
	// Mode Event
	public final Event<OneValueEventArgs<CameraMode>> switchingCameraModeEvent;
	public final Event<com.htc.camera2.event.EventArgs> switchingCameraSlidingEvent;
	/**
	 * Taps and double taps on the preview, and touches outside a popup, all carry MotionEventArgs.
	 */
	public final Event<MotionEventArgs> touchPreviewEvent;
	public final Event<MotionEventArgs> doubleTapPreviewEvent;
	
	
	public HTCCamera() {
		mShowNavigationBarHandles = new ArrayList<>();
		mShowStatusBarHandles = new ArrayList<>();
		mCaptureDisableHandles = new ArrayList<>();
		m_bSupportSetNavRotation = true;
		m_bEnableNavBarRotate = false;
		mManualEvHasAdjusted = false;
		LOG.W("HTCCamera", "Constructor() - start");
		// Update CameraType supported and check sensor
		LOG.W("HTCCamera", "Constructor() - Check sensor+");
		// The support flags are read before checkUnsupportedSensor() runs, so any change that the
		// check makes can be detected afterwards.
		boolean bMainCamSupported = CameraType.Main.isSupported;
		boolean bFrontCamSupported = CameraType.Front.isSupported;
		CameraType.Main.checkUnsupportedSensor();
		CameraType.Front.checkUnsupportedSensor();
		
		// Sensor-related feature properties are cleaned only when either camera's support flag
		// changed.
		if (CameraType.Main.isSupported != bMainCamSupported || CameraType.Front.isSupported != bFrontCamSupported) {
			LOG.W("HTCCamera", "Constructor() - sensor changed");
			FeatureConfig.cleanSensorRelatedProperty();
		}
		LOG.W("HTCCamera", "Constructor() - Check sensor-");
		
		// Create properties
		long t;
		// The thread monitor and the proxy must exist before any property is created, because the
		// read-only setter writes through mBaseObjectProxy.
		mThreadMonitor = new ThreadMonitor();
		mBaseObjectProxy = new BaseObjectProxy(this, "HTCCamera");
		t = SystemClock.elapsedRealtime();

		// The accelerometer is reference counted by change callbacks: the first add starts it and
		// the last successful remove stops it. Reading the value without a callback does not start
		// the sensor.
		this.accelerometerValues = new Property<float[]>("HTCCamera.AccelerometerValues", 3, this.mPropertyOwnerKey, new float[3]) {
			@Override
			public void addChangedCallback(com.htc.camera2.property.PropertyChangedCallback<? super float[]> callback) {
				super.addChangedCallback(callback);
				// Incremented on every add, so each add needs exactly one matching successful
				// remove to keep the count balanced.
				++mGSensorUsageCounter;
				if (mGSensorUsageCounter == 1) {
					startAccelerometer();
				}
			}
			@Override
			public boolean removeChangedCallback(com.htc.camera2.property.PropertyChangedCallback<? super float[]> callback) {
				// A callback that was never added leaves the counter unchanged, so an unknown
				// remove cannot stop the sensor for other users.
				if (!super.removeChangedCallback(callback)) {
					return false;
				}
				--mGSensorUsageCounter;
				// Tested with <= 0, not == 0, so an unbalanced count still stops the sensor
				// instead of leaving it running.
				if (mGSensorUsageCounter <= 0) {
					stopAccelerometer();
				}
				return true;
			}
		};
		this.actionScreenCloseReason = Property.createAsReadOnly("HTCCamera.ActionScreenCloseReason", mPropertyOwnerKey, ActionScreenCloseReason.Unknown);
		this.actionScreenState = Property.createAsReadOnly("HTCCamera.ActionScreenState", this.mPropertyOwnerKey, UIState.Closed);
		this.autoDetectedScene = Property.createAsReadOnly("HTCCamera.AutoDetectedScene", this.mPropertyOwnerKey, AutoDetectedScene.None);
		this.cameraMode = Property.createAsReadOnly("HTCCamera.CameraMode", this.mPropertyOwnerKey, CameraMode.Photo);
		// The default camera is Main; Front is used only when Main is not supported.
		if(CameraType.Main.isSupported){
			this.cameraType = Property.createAsReadOnly("HTCCamera.CameraType", this.mPropertyOwnerKey, CameraType.Main);
		}else{
			this.cameraType = Property.createAsReadOnly("HTCCamera.CameraType", this.mPropertyOwnerKey, CameraType.Front);
		}
		// Depends on cameraType, so it must be created after it; V2 is chosen only when the
		// selected camera allows a reprocessable capture session.
		this.cameraAPI = Property.createAsReadOnly("HTCCamera.CameraAPI", this.mPropertyOwnerKey,
				FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) ? CameraAPI.V2 : CameraAPI.V1);
		this.captureSessionType = Property.createAsReadOnly("HTCCamera.CaptureSessionType", this.mPropertyOwnerKey, CaptureSessionType.ReprocessableCaptureSession);
		this.currentEffect = Property.create("HTCCamera.CurrentEffect", 1, this.mPropertyOwnerKey, null);
		this.currentScene = Property.create("HTCCamera.CurrentScene", 1, this.mPropertyOwnerKey, null);
		this.deviceOrientation = Property.createAsReadOnly("HTCCamera.DeviceOrientation", this.mPropertyOwnerKey, -1);
		this.effectPanelState = Property.createAsReadOnly("HTCCamera.EffectPanelState", this.mPropertyOwnerKey, UIState.Closed);
		// -1 is the value before any recording has counted seconds.
		this.elapsedRecordingSeconds = Property.createAsReadOnly("HTCCamera.ElapsedRecordingSeconds", this.mPropertyOwnerKey, -1L);
		this.focusMode = Property.createAsReadOnly("HTCCamera.AutoFocusMode", this.mPropertyOwnerKey, AutoFocusMode.Sensor);
		this.hasAutoFocus = Property.createAsReadOnlyBoolean("HTCCamera.HasFocus", this.mPropertyOwnerKey);
		this.hasDialog = Property.createAsReadOnlyBoolean("HTCCamera.HasDialog", this.mPropertyOwnerKey);
		this.hasPopupBubble = Property.createAsReadOnlyBoolean("HTCCamera.HasPopupBubble", this.mPropertyOwnerKey);
		this.isAccelerometerStarted = Property.createAsReadOnlyBoolean("HTCCamera.IsAccelerometerStarted", this.mPropertyOwnerKey);
		// Starts as true, so the sensor start runnables do nothing until the activity has resumed.
		this.isActivityPaused = Property.createAsReadOnlyBoolean("HTCCamera.IsActivityPaused", this.mPropertyOwnerKey, true);
		this.isActivityPausing = Property.createAsReadOnlyBoolean("HTCCamera.IsActivityPausing", this.mPropertyOwnerKey);
		this.isAutoFocusing = Property.createAsReadOnlyBoolean("HTCCamera.IsAutoFocusing", this.mPropertyOwnerKey);
		this.isCameraThreadRunning = Property.createAsReadOnlyBoolean("HTCCamera.IsCameraThreadRunning", this.mPropertyOwnerKey);
		this.isCaptureDisabled = Property.createAsReadOnlyBoolean("HTCCamera.IsCaptureDisabled", this.mPropertyOwnerKey);
		this.isCaptureUIBlocked = Property.createAsReadOnlyBoolean("HTCCamera.IsCaptureUIBlocked", this.mPropertyOwnerKey);
		this.isCaptureUIOpen = Property.createAsReadOnlyBoolean("HTCCamera.IsCaptureUIOpen", this.mPropertyOwnerKey);
		this.isCoverClosed = Property.createAsReadOnlyBoolean("HTCCamera.IsCoverClosed", this.mPropertyOwnerKey);
		// Launching and quick launch both start as true and are cleared later in the launch.
		this.isLaunching = Property.createAsReadOnlyBoolean("HTCCamera.IsLaunching", this.mPropertyOwnerKey, true);
		this.isPhotoCaptureButtonPressed = Property.createAsReadOnlyBoolean("HTCCamera.IsPhotoCaptureButtonPressed", this.mPropertyOwnerKey);
		this.isPreviewStarted = Property.createAsReadOnlyBoolean("HTCCamera.IsPreviewStarted", this.mPropertyOwnerKey);
		this.isFirstPreviewFrameReceived = Property.createAsReadOnlyBoolean("HTCCamera.isFirstPreviewFrameReceived", this.mPropertyOwnerKey);
		this.isPreviewStarting = Property.createAsReadOnlyBoolean("HTCCamera.IsPreviewStarting", this.mPropertyOwnerKey);
		this.isQuickLaunchState = Property.createAsReadOnlyBoolean("HTCCamera.IsQuickLaunchState", this.mPropertyOwnerKey, true);
		this.isRemainingCounterVisible = Property.createAsReadOnlyBoolean("HTCCamera.IsRemainingCounterVisible", this.mPropertyOwnerKey);
		this.isResettingToDefault = Property.createAsReadOnlyBoolean("HTCCamera.IsResettingToDefault", this.mPropertyOwnerKey);
		this.isRotationLocked = Property.createAsReadOnlyBoolean("HTCCamera.IsRotationLocked", this.mPropertyOwnerKey);
		this.isSelfTimerDisabled = Property.createAsReadOnlyBoolean("HTCCamera.IsSelfTimerDisabled", this.mPropertyOwnerKey);
		this.isSelfTimerStarted = Property.createAsReadOnlyBoolean("HTCCamera.IsSelfTimerStarted", this.mPropertyOwnerKey);
		this.isSuspendInSightSeeing = Property.createAsReadOnlyBoolean("HTCCamera.IsSuspendInSightSeeing", this.mPropertyOwnerKey,
				false);
		this.isSwitchingCamera = Property.createAsReadOnlyBoolean("HTCCamera.IsSwitchingCamera", this.mPropertyOwnerKey);
		this.isSwitchingCameraMode = Property.createAsReadOnlyBoolean("HTCCamera.IsSwitchingCameraMode", this.mPropertyOwnerKey);
		this.isVideoCaptureButtonPressed = Property.createAsReadOnlyBoolean("HTCCamera.IsVideoCaptureButtonPressed", this.mPropertyOwnerKey);
		this.isVideoPauseSupported = Property.createAsReadOnlyBoolean("HTCCamera.IsVideoPauseSupported", this.mPropertyOwnerKey, true);
		this.isZoomLocked = Property.createAsReadOnlyBoolean("HTCCamera.IsZoomLocked", this.mPropertyOwnerKey);
		this.lastTakingPictureTriggerSource = Property.create("HTCCamera.LastTakingPictureTriggerSource", 1,
				this.mPropertyOwnerKey, null);
		this.previewSize = Property.create("HTCCamera.PreviewSize", 1, this.mPropertyOwnerKey, null);
		// Recording and taking-picture states start as Preparing, not Ready, so the close-camera
		// intent is ignored until both become Ready.
		this.recordingState = Property.createAsReadOnly("HTCCamera.RecordingState", this.mPropertyOwnerKey, RecordingState.Preparing);
		this.rotation = Property.createAsReadOnly("HTCCamera.Rotation", this.mPropertyOwnerKey, UIRotation.SCREEN_ROTATION);
		this.settingsMenuState = Property.createAsReadOnly("HTCCamera.SettingsMenuState", this.mPropertyOwnerKey, UIState.Closed);
		this.storageState = Property.createAsReadOnly("HTCCamera.StorageState", this.mPropertyOwnerKey, StorageState.OK);
		this.isContinuousAFSupported = Property.createAsReadOnlyBoolean("HTCCamera.SupportCAF", this.mPropertyOwnerKey);
		this.takingPictureState = Property.createAsReadOnly("HTCCamera.TakingPictureState", this.mPropertyOwnerKey,
				TakingPictureState.Preparing);
		this.zoomRange = Property.create("HTCCamera.ZoomRange", 1, this.mPropertyOwnerKey, null);
		this.zoomValue = Property.createAsReadOnly("HTCCamera.ZoomValue", this.mPropertyOwnerKey, 0);
		this.MediaProviderPermisionGranted = Property.createAsReadOnlyBoolean("HTCCamera.MediaProviderPermisionGranted", this.mPropertyOwnerKey);
		this.isLowlight = Property.createAsReadOnlyBoolean("HTCCamera.IsLowlight", this.mPropertyOwnerKey);
		this.isActivityReallyReady = Property.createAsReadOnlyBoolean("HTCCamera.isActivityReallyReady", this.mPropertyOwnerKey, false);
		this.isIceViewCoverClosed = Property.createAsReadOnlyBoolean("HTCCamera.IsIceViewCoverClosed", this.mPropertyOwnerKey);
		this.isLaunchingVideoEditor = Property.createAsReadOnlyBoolean("HTCCamera.isLaunchingVideoEditor", this.mPropertyOwnerKey, false);
		this.isLaserChanged = Property.createAsReadOnlyBoolean("HTCCamera.isLaserChanged", this.mPropertyOwnerKey);
		this.isLocalGuide = Property.createAsReadOnlyBoolean("HTCCamera.isLocalGuide", this.mPropertyOwnerKey, false);
		this.googleLensStatus = Property.createAsReadOnly("HTCCamera.googleLensStatus", this.mPropertyOwnerKey, 1);
		// Elapsed time in ms spent creating all properties; a property created after this line is
		// not counted.
		t = SystemClock.elapsedRealtime() - t;
		LOG.V("HTCCamera", "Constructor() - Create properties : " + t + " ms");

		// Create events
		t = SystemClock.elapsedRealtime();
		this.autoFocusCanceledEvent = Event.create(this, "HTCCamera.AutoFocusCanceled");
		this.deletingLatestMediaEvent = Event.create(this, "HTCCamera.DeletingLatestMedia");

		// SingleHandler mode is used for external commands and key down/up; the other events use
		// the default mode of Event.create.
		this.externalCommendReceivedEvent = Event.create(this, "HTCCamera.ExternalCommentReceived", EventMode.SingleHandler);
		this.flashButtonClickedEvent = Event.create(this, "HTCCamera.FlashButtonClicked");
		this.keyDownEvent = Event.create(this, "HTCCamera.KeyDown", EventMode.SingleHandler);
		this.keyUpEvent = Event.create(this, "HTCCamera.KeyUp", EventMode.SingleHandler);
		this.liveMakeUpStateChangedEvent = Event.create(this, "HTCCamera.LiveMakeUpStateChanged");
		this.mediaDeletedEvent = new Event<>(this, "HTCCamera.MediaDeleted");
		this.mediaScannerFinishedEvent = Event.create(this, "HTCCamera.MediaScannerFinished");
		this.mediaScannerStartedEvent = Event.create(this, "HTCCamera.MediaScannerStarted");
		this.popupOpeningEvent = Event.create(this, "HTCCamera.PopupOpening");
		this.popupOutsideTouchEvent = Event.create(this, "HTCCamera.PopupOutsideTouched");
		this.queryConfirmDeletingMediaMessageEvent = Event.create(this, "HTCCamera.QueryConfirmDeletingMediaMessage");
		this.queryMediaToSetAsEvent = Event.create(this, "HTCCamera.QueryMediaToSetAs");
		this.queryMediaToShareEvent = Event.create(this, "HTCCamera.QueryMediaToShare");
		this.resolutionSelectedEvent = Event.create(this, "HTCCamera.ResolutionSelected");
		this.restartingCameraEvent = Event.create(this, "HTCCamera.RestartingCamera");
		this.saveLastPreviewFrameWhileCameraTypeChangingEvent = Event.create(this, "HTCCamera.SaveLastPreviewFrameWhileCameraTypeChanging");
		this.selfTimerCountDownEvent = Event.create(this, "HTCCamera.SelfTimerCountDown");
		this.shutterEvent = Event.create(this, "HTCCamera.Shutter");
		this.switchingCameraEvent = Event.create(this, "HTCCamera.SwitchingCamera");
		this.switchingCameraModeEvent = Event.create(this, "HTCCamera.SwitchingCameraMode");
		this.switchingCameraSlidingEvent = Event.create(this, "HTCCamera.SwitchingCameraSliding");
		this.touchPreviewEvent = Event.create(this, "HTCCamera.TouchPreview");
		this.doubleTapPreviewEvent = Event.create(this, "HTCCamera.DoubleTapPreview");
		t = SystemClock.elapsedRealtime() - t;
		LOG.V("HTCCamera", "Constructor() - Create events : " + t + " ms");

		// Level 1 logging for the static property keys and level 4 for the listed instance
		// properties.
		mBaseObjectProxy.enablePropertyLogs(PROPERTY_CAMERA_PREVIEW_STATE, 1);
		mBaseObjectProxy.enablePropertyLogs(PROPERTY_CONFIGURATION_ORIENTATION, 1);
		mBaseObjectProxy.enablePropertyLogs(PROPERTY_INITIAL_CAMERA_OPEN_POLICY, 1);
		this.cameraMode.enableLogs(4);
		this.elapsedRecordingSeconds.enableLogs(4);
		this.isActivityPaused.enableLogs(4);
		this.isCaptureDisabled.enableLogs(4);
		this.isCaptureUIBlocked.enableLogs(4);
		this.isCaptureUIOpen.enableLogs(4);
		this.isCoverClosed.enableLogs(4);
		this.isPreviewStarted.enableLogs(4);
		this.isFirstPreviewFrameReceived.enableLogs(4);
		this.isPreviewStarting.enableLogs(4);
		this.isVideoPauseSupported.enableLogs(4);
		this.recordingState.enableLogs(4);
		this.rotation.enableLogs(4);
		this.takingPictureState.enableLogs(4);
		this.isSuspendInSightSeeing.enableLogs(4);
		this.MediaProviderPermisionGranted.enableLogs(4);
		this.isIceViewCoverClosed.enableLogs(4);
		// Touch preview fires often, so its logs are turned off.
		this.touchPreviewEvent.disableLogs(3);
		LOG.W("HTCCamera", "Constructor() - end");
	}

    public boolean isAutoHDRCompleted() {
        return mIsAutoHDRCompleted;
    }

    public void setAutoHDRCompleted(boolean mIsAutoHDRCompleted) {
        this.mIsAutoHDRCompleted = mIsAutoHDRCompleted;
    }
    public PreLoader getPreLoader()
    {
        return this.mPreLoader;
    }

    /**
     * Request showing the HDR processing busy dialog.
     */
    public void showHdrProcessBusyDialog() {
        // Posted as a unique message, so repeated calls queue only one. If the UI handler is not
        // yet created, the request is dropped.
        LOG.W("HTCCamera", "showHdrProgressBusyDialog()");
        if (mUIHandler != null) {
            MessageHandler.sendUniqueObtainMessage(mUIHandler, 10702, 1, 0, null);
        } else {
            LOG.W("HTCCamera", "showHdrProgressBusyDialog() mUIHandler is null. Ignore.");
        }
    }

    /**
     * Shows or cancels the HDR processing toast. It does nothing until the component manager, UI
     * handler and toast manager all exist.
     */
    private void showHideHdrProcessingToast(boolean bShow) {
        LOG.W("HTCCamera", "showHideHdrProcessingToast() show:" + bShow);
        if (getComponentManager() == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() getComponentManager is null. Ignore");
            return;
        }
        if (mUIHandler == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() mUIHandler is null. Ignore");
            return;
        }
        IToastManager toastManager = getComponentManager().getComponent(IToastManager.class);
        if (toastManager == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() toastManager is null. Ignore");
            return;
        }

        // Make sure not to send messages repeatedly
        if (MessageHandler.hasMessages(mUIHandler, 10702))
            MessageHandler.removeMessages(mUIHandler, 10702);
        if (MessageHandler.hasMessages(mUIHandler, 10703))
            MessageHandler.removeMessages(mUIHandler, 10703);

        if (bShow) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() - send msg");
            // The handle is kept so a later hide call can cancel this toast before its 10000 ms
            // run ends.
            m_HdrProcessingDialogHandle = toastManager.showToast(R.string.hdr_plus_processing_toast, 10000);

            // Message 10703 follows the toast after 50 ms. It was removed above, so only one is
            // ever pending.
            MessageHandler.sendUniqueEmptyMessageDelayed(mUIHandler, 10703, 50L);
        } else {

            LOG.W("HTCCamera", "showHideHdrProcessingToast() - cancelToast");
            // Hiding with no stored handle only logs, so repeated hide calls are harmless.
            if (m_HdrProcessingDialogHandle!=null) {
                toastManager.cancelToast(m_HdrProcessingDialogHandle);
                m_HdrProcessingDialogHandle = null;
            }else
            {
                LOG.W("HTCCamera", "showHideHdrProcessingToast() - m_HdrProcessingDialogHandle is null");
            }
        }
    }
    private void showOpenCameraFailedToast(final int nErrCode) {
        LOG.W("HTCCamera", "showOpenCameraFailedToast()");

        int nId = R.string.unable_launch_camera;
        if (0 != nId) {
            Toast.makeText(this, nId, Toast.LENGTH_LONG).show();
        }

        LOG.W("HTCCamera", "showOpenCameraFailedToast() - Finish activity");
        // Pausing is set before SelfFinishing is raised, so handlers already see the activity as
        // pausing.
        isActivityPausing.setValue(mPropertyOwnerKey, true);
        raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
        finish();
    }

    /**
     * Handles the answers for request codes 1 and 2; any other code goes to the platform.
     * mPermissionActionList is a queue whose head is the action that asked for the permissions
     * just answered, so the head is always removed before the next action runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LOG.V("HTCCamera", "onRequestPermissionsResult");
        mIsPermissionRequested = true;
        switch (requestCode) {
            case 1:
            case 2: {
                boolean isPermissionGranted = true;
                // One denied entry marks the whole request denied. An empty grantResults array
                // leaves isPermissionGranted true.
                for (int grantResult : grantResults) {
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        isPermissionGranted = false;
                        break;
                    }
                }
                LOG.V("HTCCamera", "onRequestPermissionsResult : requestCode = "+requestCode+" , granted = "+isPermissionGranted);
                // An empty queue means no action owns this result, so it is passed to the platform
                // and nothing is launched.
                if (mPermissionActionList.size() == 0) {
                    LOG.E("HTCCamera", "onRequestPermissionsResult : mPermissionActionList.size() should not be zero!");
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                if (isPermissionGranted) {//if permission granted, go to next permission check.
                    PermissionAction pa = mPermissionActionList.get(0);
                    mPermissionActionList.remove(0);
                    pa.onPermissionGranted();
                    excuteAllPermissionActions();
                    // Launch continues only once the queue is drained, and only on the first full
                    // grant or while a re-check started elsewhere is pending. This keeps a late
                    // result from running the launch sequence twice.
                    if (0 == mPermissionActionList.size() && (!mHTCCameraHasAllPermission || mCheckingPermission == true)) {
                        mHTCCameraHasAllPermission = true;
                        if (mMainThread == null) {// main thread not set yet, run the full launch sequence
                            onCreate_l();
                            onStart();
                            onResume();
                        } else {
                            // The flag is cleared under mPermissionCheckLock before the saved
                            // intent is replayed and the activity resumed.
                            synchronized (mPermissionCheckLock) { mCheckingPermission = false; }
                            // An intent that arrived while permissions were pending is delivered
                            // once and then dropped.
                            if (mIntentBackup != null) {
                                onNewIntent_l(mIntentBackup);
                                mIntentBackup = null;
                            }

                            onResume_l();
                        }
                    }
                } else {//permission is denied.
                    if (mPermissionActionList.size() > 0) {
                        PermissionAction pa = mPermissionActionList.get(0);
                        mPermissionActionList.remove(0);
                        pa.onPermissionDenied();
                        // Only a denied optional permission lets the rest of the queue run. A
                        // denied mandatory permission stops the launch here.
                        if (!pa.isMandatoryPermission() && excuteAllPermissionActions()) {
                            // Here the full launch is chosen by mHTCCameraHasAllPermission, not by
                            // mMainThread as in the granted branch.
                            if (!mHTCCameraHasAllPermission) {
                                mHTCCameraHasAllPermission = true;
                                onCreate_l();
                                onStart();
                                onResume();
                            } else {
                                synchronized (mPermissionCheckLock) { mCheckingPermission = false; }
                                if (mIntentBackup != null) {
                                    onNewIntent_l(mIntentBackup);
                                    mIntentBackup = null;
                                }

                                onResume_l();
                            }
                        }
                    }
                }


                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG.W("HTCCamera","onCreate() - Start");

        // Alloc cache image manager
        // Main
        if(FeatureConfig.isEnableForegroundService()){
            // With the foreground service enabled, the cache managers live on the application and
            // are reused by later activity instances. Otherwise each activity owns its own.
            if (CameraApplication.current().mCacheImageManager == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager");
                CameraApplication.current().mCacheImageManager = new Cam2CacheImageManager("Main");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
            }
        }else {
            if (mCacheImageManager == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager");
                mCacheImageManager = new Cam2CacheImageManager("Main");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
            }
        }


        // Front
        if(FeatureConfig.isEnableForegroundService()){
            if (CameraApplication.current().mCacheImageManager_Front == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front");
                CameraApplication.current().mCacheImageManager_Front = new Cam2CacheImageManager("Front");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front is exist");
            }
        }else {
            if (mCacheImageManager_Front == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front");
                mCacheImageManager_Front = new Cam2CacheImageManager("Front");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front is exist");
            }
        }


        // Main Sub
        if(FeatureConfig.isEnableForegroundService()){
            if(FeatureConfig.isEnableDualCam(CameraType.Main)) {
                if (CameraApplication.current().mCacheImageManager_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Sub");
                    CameraApplication.current().mCacheImageManager_Sub = new Cam2CacheImageManager("MainSub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Sub is exist");
                }
            }
        }else {
            if(FeatureConfig.isEnableDualCam(null)) {
                if (mCacheImageManager_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Sub");
                    mCacheImageManager_Sub = new Cam2CacheImageManager("Sub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
                }
            }
        }

        // Front Sub
        if(FeatureConfig.isEnableForegroundService()) {
            // The front sub-camera cache is only created in foreground-service mode.
            if(FeatureConfig.isEnableDualCam(CameraType.Front)){
                if (CameraApplication.current().mCacheImageManager_Front_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front_Sub");
                    CameraApplication.current().mCacheImageManager_Front_Sub = new Cam2CacheImageManager("FrontSub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front_Sub is exist");
                }
            }
        }
        // Create pre-loader
        mPreLoader = new PreLoader(this);

        // Create google lens instance
        mLensApi = new LensApi(this);
        mOnCreateProfTimer = Profiler.startTimer("HTCCamera.OnCreate");

        // Initialize launch performance information.
        mLaunchPerformanceInfo = new LaunchPerformanceInfo();

        // Update app shortcuts if needed
        ShortcutHelper.getInstance(this).updateShortcutsIfNeeded();

        // Notify application about our instance
        CameraApplication currentApplication = CameraApplication.current();
        // Only the first instance records the interval from the application's onCreate end to this
        // timer.
        mIsFirstInstance = currentApplication.notifyInstanceCreated(this);
        if (mIsFirstInstance) {
            Profiler.checkInterval(currentApplication.getOnCreateEndProfTimer(), mOnCreateProfTimer);
        }

        // Subscribe event
        currentApplication.addEventHandler(CameraApplication.EVENT_THEME_ID_UPDATED, this.mUpdateThemeIDHandler);
        currentApplication.addEventHandler(CameraApplication.EVENT_UNHANDLED_EXCEPTION, this.mUnhandledExceptionHandler);

        // Config prelaunch state
        this.configPrelaunchState();

        // Update initial property data.
        this.setReadOnlyProperty(PROPERTY_CONFIGURATION_ORIENTATION, getResources().getConfiguration().orientation);
        HtcWrapConfiguration.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        // Call super method
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs later in this
        // method.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create UI handler
        mUIHandler = new MainHandler(this);

        // Prepare intent manager
        mIntentManager = new IntentManager(this, mCameraThread);
        mIntentManager.initManager(getIntent());

        Intent intent = getIntent();
        checkStartMode(intent);
        mCanGoogleVoiceCapture = isCanGoogleVoiceCapture(intent);

        // Storage slot is locked when a save URI is given and the start mode supports video mode
        mIsStorageSlotLocked = mIntentManager.getSaveUri() != null && mStartMode.supportsVideoMode;

        // Camera mode always starts as photo
        cameraMode.setValue(mPropertyOwnerKey, CameraMode.Photo);

        // Start camera thread
        mCameraThread = new CameraThread(this, mUIHandler);

        CameraType cameraType = null;
        // When initial open is disabled, or the property holds no type, the camera thread starts
        // with a null camera type.
        if (mIsInitialCameraOpenEnabled) {
            cameraType = this.cameraType.getValue();
        }
        if (cameraType == null) {
            LOG.W("HTCCamera", "onCreate() - Initial camera open has been disabled");
        }
        LOG.W("HTCCamera", "onCreate() - Start camera thread with camera " + cameraType);
        // With the V1 API the capture session type is forced to None before the thread starts, so
        // the thread never receives a session type.
        if(this.cameraAPI.getValue().equals(CameraAPI.V1))
        {
            this.captureSessionType.setValue(mPropertyOwnerKey, CaptureSessionType.None);
        }

        // Service mode never opens the camera directly. Otherwise the camera is opened directly
        // only when the policy is DIRECT.
        mCameraThread.start(cameraType, this.cameraMode.getValue(), isServiceMode() ? false : (getProperty(PROPERTY_INITIAL_CAMERA_OPEN_POLICY) == InitialCameraOpenPolicy.DIRECT),
                this.cameraAPI.getValue(), this.captureSessionType.getValue());
        
        // Update camera thread started property
        setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_STARTED, true);

        // Create component manager
        mComponentFactory = new UIComponentFactory(this);
        mComponentManager = new UIComponentManager(this);

        // Load settings manager and start resource loading
        Trace.beginSection("Create Settings component");
        LOG.V("HTCCamera", "onCreate() - Create Settings component [Start]");
        // These components are created before any permission check, so they must not depend on
        // granted permissions.
        mComponentFactory.createComponents(ComponentCategory.Launch_Before_Grant_Permission);
        LOG.V("HTCCamera", "onCreate() - Create Settings component [End]");
        Trace.endSection();
        notifySynchronizedState(UILaunchState.SettingsManagerInitialized);

        // Get settings manager and apply settings to property
        mSettingsManager = mComponentManager.getComponent(ISettingsManager.class);
        // Settings are required for launch. Without the settings manager, onCreate throws instead
        // of continuing.
        if (mSettingsManager == null) {
            LOG.E("HTCCamera", "[FATAL] No ISettingsManager interface");
            throw new RuntimeException("No ISettingsManager interface");
        }
        // Settings to PROPERTY_SETTINGS
        BindingManager.addBinding(new PropertyBinding<>(mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, HTCCamera.this, PROPERTY_SETTINGS, mReadOnlyPropertySetter));

        // Theme
        HtcCommonUtil.initTheme(this, 3);
        // The same observer is registered for both change types.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

        // In multi-window, the content view, permission actions and Lens check are all skipped.
        if (!closeCameraIfInMultiWindows()) {

            LOG.V("HTCCamera", "onCreate() - Set content view [Start]");
            setContentView(R.layout.main_camera);
            LOG.V("HTCCamera", "onCreate() - Set content view [End]");
            // Root layout
            mRootLayout = findViewById(R.id.camera_layout);
            mIsHtcGalleryEnabled = Util.isHtcGalleryEnabled(this, true);
            mBasicPermissionAction = new BasicPermissionAction(this);
            mLocationPermissionAction = new LocationPermissionAction(this);
            // The media provider permission is only queued when HTC Gallery is enabled.
            if (mIsHtcGalleryEnabled) {
                mMediaProviderPermissionAction = new MediaProviderPermissionAction(this);
            }

            // A launch by the camera service cannot prompt for permissions. If any permission is
            // missing, the activity finishes instead.
            if (mIsLaunchedByCameraService) {
                if (isAnyLostPermission()) {
                    finish();
                    LOG.W("HTCCamera", "[InstantLaunch] finish due to permission grant needed");
                } else {
                    checkPermissions();
                }
            } else {
                checkPermissions();
            }

            // Check google lens status
            checkGoogleLensStatus();
        }

    }
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration value) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, value);
        // The alert is cancelled only when leaving multi-window, not when entering it.
        if (!isInMultiWindowMode && m_MultiuWindowAlertDialog != null) {
            m_MultiuWindowAlertDialog.cancel();
        }
    }

    /**
     * Publish the Google Lens availability status to the googleLensStatus property.
     * @param status Lens availability status.
     */
    public void sendGoogleLensProperty(int status) {
        // Each case publishes the status named in its log line. Status 4 and any unlisted value
        // leave googleLensStatus unchanged.
        switch (status) {
            case 0:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_READY[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 0);
                break;
            case 1:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 1);
                break;
            case 2:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_LOCALE_NOT_SUPPORTED[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 2);
                break;
            case 3:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_DEVICE_INCOMPATIBLE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 3);
                break;
            case 5:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_DEVICE_LOCKED[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 5);
                break;
            case 6:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_UNKNOWN_ERROR_CODE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 6);
                break;
            default:
                break;
        }
    }

    // Check lens availability off the main thread
    private void checkGoogleLensStatus() {
        // Each call starts a new thread, so the availability check never blocks the caller.
        new Thread() {
            @Override
            public void run() {
                mLensApi.checkLensAvailability(mLensAvailabilityCallback);
            }
        }.start();
    }

    /**
     * Body of activity creation, skipped entirely when the camera is closed for multi-window.
     * Order: preload resources, Launch components, capture mode sync, window setup, receivers,
     * Realtime components, camera open, service links, callbacks.
     */
    private void onCreate_l()
    {
        if (closeCameraIfInMultiWindows() == false)
        {
            // PermissionChecked is sent exactly once per create. The conditions here and below are
            // complements, so for the default capture mode without a specified mode it is sent
            // before any component exists, and otherwise only after the capture mode state has
            // been synced.
            if (isDefaultCaptureMode() && !isSpecifiedCaptureMode())
            {
                LOG.V("HTCCamera", "onCreate() - Notify PermissionChecked state for default capture mode");
                notifySynchronizedState(UILaunchState.PermissionChecked);
            }            
            
            // Records the thread that runs creation.
            this.mMainThread = Thread.currentThread();

            // Allocate resources
            this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Preload layouts
            this.getPreLoader().loadStubLayout((ViewStub) this.findViewById(R.id.fullscreen_capture_ui_container));
            this.getPreLoader().loadStubLayout((ViewStub) this.findViewById(R.id.capture_ui_container));

            // Preload drawables
            int drawableIds[] = 
            {
                R.drawable.switch_photo_to_video_animation,
                R.drawable.switch_video_to_photo_animation,
                R.drawable.camera_shutter_focus_animation,
                R.drawable.camera_shutter_focus_fade_in_animation,
                R.drawable.camera_shutter_focus_fade_out_animation,
                R.drawable.camera_icon_btn_flash_off,
                R.drawable.camera_icon_btn_flash_on,
                R.drawable.camera_icon_btn_flash_auto,
                R.drawable.camera_icon_btn_hdr_on,
                R.drawable.camera_icon_btn_hdr_off,
                R.drawable.camera_icon_btn_hdr_auto,
                R.drawable.camera_icon_btn_hdr_auto_on,
                R.drawable.camera_icon_btn_camcorder,
                R.drawable.camera_icon_btn_camcorder_small,
                R.drawable.camera_icon_btn_pause_small,
                R.drawable.camera_icon_btn_camera,
                R.drawable.camera_btn_base_stroke,
                R.drawable.camera_btn_base_stroke_small
            };
            this.getPreLoader().loadDrawables(drawableIds);

            // Create components in the Launch category
            Trace.beginSection("Create Launch components");
            LOG.V("HTCCamera", "onCreate() - Create Launch components [Start]");
            // Launch components must exist before auto-initialization is enabled below.
            this.mComponentFactory.createComponents(ComponentCategory.Launch);
            LOG.V("HTCCamera", "onCreate() - Create Launch components [End]");
            Trace.endSection();

            // Initialize Launch components
            Trace.beginSection("Initialize Launch components");
            LOG.V("HTCCamera", "onCreate() - Initialize Launch components [Start]");
            this.mComponentManager.enableAutoInitialization(true);
            LOG.V("HTCCamera", "onCreate() - Initialize Launch components [End]");
            Trace.endSection();

            // Check state before starting up capture mode.
            this.mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
            if (this.mCaptureModeManager == null || this.mCaptureModeManager.captureMode == null)
            {
                LOG.E("HTCCamera", "onCreate_l() mCaptureModeManager is not ready");
                this.finish();
            }

            // With reprocessable sessions the camera API comes from the current capture mode and
            // is stored in the property. Otherwise the existing cameraAPI value is kept and only
            // the session type is copied. Both paths hand the same values to syncCameraState that
            // they store.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
            {
                this.cameraAPI.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue());
                this.captureSessionType.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
                this.mCameraThread.syncCameraState(cameraType.getValue(), cameraMode.getValue(), this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
            } else {
                this.captureSessionType.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
                this.mCameraThread.syncCameraState(cameraType.getValue(), cameraMode.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
            }

            if (!isDefaultCaptureMode() || isSpecifiedCaptureMode())
            {
                LOG.V("HTCCamera", "onCreate() - Notify PermissionChecked state for non default capture mode");
                notifySynchronizedState(UILaunchState.PermissionChecked);
            }
            // Preload capture mode resources
            if (this.mCaptureModeManager != null)
            {
                // Get all capture modes
                ArrayList<CaptureMode> captureModes = (ArrayList<CaptureMode>) this.mCaptureModeManager.captureModeList.getValue();

                // Get all image usages to be preloaded
                CaptureMode.ImageUsage[] imageUsages = new CaptureMode.ImageUsage[] { 
                        CaptureMode.ImageUsage.BANNER_SLIDEMENU_ICON,
                        CaptureMode.ImageUsage.BANNER_SLIDEMENU_VIDEO_ICON, };

                // Preload mode resources
                HashSet<Integer> modeResourceIdSet = new HashSet<Integer>();
                // The set drops resource IDs shared between modes and usages. An ID of zero or
                // below means the mode has no image for that usage and is skipped.
                for (CaptureMode c : captureModes)
                {
                    // Get all image resource IDs
                    int resID;
                    for (CaptureMode.ImageUsage u : imageUsages)
                    {
                        resID = c.getImageResourceId(u);
                        if (resID > 0)
                            modeResourceIdSet.add(resID);
                    } // for (ImageUsage)
                } // for (CaptureMode)

                // Create array of resource IDs
                int[] modeResourceIds = new int[modeResourceIdSet.size()];
                int modeResourceIdCount = 0;
                // The array is sized from the set, so the index stays in range. The order is
                // whatever the HashSet yields, which does not matter for preloading.
                for (Integer id : modeResourceIdSet)
                    modeResourceIds[modeResourceIdCount++] = id;

                // Preload drawables for capture modes
                this.getPreLoader().loadDrawables(modeResourceIds);

                int layoutResId = SlideableMenuUI.getItemLayoutResId(this.rotation.getValue());
                this.getPreLoader().loadLayout(layoutResId, 1);
            } //if (null != this.mCaptureModeManager)

            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (FeatureConfig.allowSystemRotate()) {
                try {
                    LOG.V("HTCCamera", "onCreate() Fix window ");

                    if (mRootLayout == null) {
                        LOG.E("HTCCamera", "onCreate() Fix window error: mRootLayout is null");
                    } else {
                        // Portrait is forced so the window never rotates; landscape content comes
                        // from rotating mRootLayout below.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        Point realSize = new Point();
                        final Display currDisplay = getWindowManager().getDefaultDisplay();
                        if (currDisplay == null) {
                            LOG.E("HTCCamera", "onCreate() Fix window error: currDisplay is null");
                        } else {
                            currDisplay.getRealSize(realSize);

                            WindowManager.LayoutParams p = getWindow().getAttributes();
                            // Any reflection failure is only printed; window sizing and root
                            // rotation still go ahead without the flag.
                            try {
                                // CUSTOM_FLAG_NO_ROTATION is hidden, so it is set through reflection.
                                WindowManager.LayoutParams.class.getField("customFlags").set(p,
                                    WindowManager.LayoutParams.class.getField("CUSTOM_FLAG_NO_ROTATION").get(null));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            p.width = realSize.x;
                            p.height = realSize.y;
                            getWindow().setAttributes(p);

                            // The root is laid out landscape-sized and rotated 90 degrees about
                            // its centre, the default pivot, so it fills the portrait window. For
                            // a 1080x1920 display the root is 1920 wide and 1080 tall, both
                            // translations are (1080-1920)/2 = -420 and (1920-1080)/2 = 420, and
                            // the centre moves from (960,540) to (540,960). Integer division drops
                            // half a pixel when the difference is odd.
                            mRootLayout.setTranslationX((realSize.x - realSize.y) / 2);
                            mRootLayout.setTranslationY((realSize.y - realSize.x) / 2);
                            mRootLayout.setRotation(90);

                            ViewGroup.LayoutParams layoutParams = mRootLayout.getLayoutParams();
                            if (layoutParams == null) {
                                LOG.E("HTCCamera", "onCreate() Fix window error: rootlayout params is null");
                            } else {
                                // Width and height are swapped against the window size because the
                                // view is drawn rotated by 90 degrees.
                                layoutParams.width = realSize.y;
                                layoutParams.height = realSize.x;
                                mRootLayout.setLayoutParams(layoutParams);
                            }
                        }
                    }
                } catch (Exception err) {
                    LOG.E("HTCCamera", "onCreate() Fix window Exception:", err);
                }
            }
            // The listener only logs the new bottom and right edges.
            mRootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mRootLayout.findViewById(R.id.full_screen_black);
                    LOG.V("HTCCamera", "bottom: " + bottom + ", right: " + right);
                }
            });

            //register screenOffFilter screen off,user present action
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Each receiver is registered in its own try block, so one failed registration does
            // not stop the others or the rest of creation.
            try {
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenFilter.addAction(Intent.ACTION_USER_PRESENT);
                registerReceiver(mScreenReceiver, screenFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "screenFilter registerReceiver failed!!" ,e);
            }

            //register DOTMATRIX
            IntentFilter dotmatrixFilter = new IntentFilter("com.htc.cover.closed");
            try {
                registerReceiver(mDotMatrixReceiver, dotmatrixFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "DOTMATRIX registerReceiver failed!!" ,e);
            }

            // CLOSE_SYSTEM_DIALOGS is what mHomeKeyPressedReceiver listens to.
            IntentFilter homeKeyPressedFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            try {
                registerReceiver(mHomeKeyPressedReceiver, homeKeyPressedFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "Close system dialogs registerReceiver failed!!" ,e);
            }

            if (ScreenResolution.CURRENT.hasNavigationBar) {
                mRootLayout.setSystemUiVisibility(mRootLayout.getSystemUiVisibility() | 0x200); //SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } //if (ScreenResolution.CURRENT.hasNavigationBar)

            // Applied whether or not there is a navigation bar. The OR keeps the bits set above.
            mRootLayout.setSystemUiVisibility(mRootLayout.getSystemUiVisibility() | 0x400); //SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            AutoTestISREntry entryView = (AutoTestISREntry) this.findViewById(R.id.isr_entry_view);
            entryView.setActivity(this);
            mAutoTestCSRController = (AutoTestCSRController) entryView.getSRController();
            mAutoTestISRSpy = (AutoTestISRSpy) mAutoTestCSRController.getSpy();

            // Create auto test receiver
            mAutoTestReceive = new AutoTestBroadcastReceive(this);

            this.mThreadMonitor.startMonitorCurrentThread();

            // Setup self-timer interval listeners
            this.m_MainSelfTimerIntervalListener = new DynamicPropertyChangedListener<Duration>(
                    this.mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL)
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Duration> propertyKey,
                        PropertyChangeEventArgs<Duration> e)
                {
                    updateSelfTimerInterval();
                }
            };
            this.m_FrontSelfTimerIntervalListener = new DynamicPropertyChangedListener<Duration>(
                    this.mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL)
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Duration> propertyKey,
                        PropertyChangeEventArgs<Duration> e)
                {
                    updateSelfTimerInterval();
                }
            };
            // Applies the interval once now, since the listeners only fire on later changes.
            this.updateSelfTimerInterval();

            Window w = getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            

            // Makes the next checkByPassState add FLAG_SHOW_WHEN_LOCKED even if
            // needToAddShowWhenLocked is false, unless keyguard features are disabled.
            mForceHideKeyguard = true;

            // HTC Custom Flag
            WindowManager.LayoutParams p = this.getWindow().getAttributes();
            // NoSuchFieldException means the device lacks these custom flags. setAttributes is
            // then skipped, and creation goes on.
            try
            {
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR);
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION);
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION);

                this.getWindow().setAttributes(p);
            } catch (NoSuchFieldException e)
            {
                LOG.W("HTCCamera", "Custom window flag not supported.");
            }

            // Create components in the Realtime category
            this.mComponentManager.enableAutoInitialization(false);
            Trace.beginSection("Create Realtime components");
            LOG.V("HTCCamera", "onCreate() - Create Realtime components [Start]");
            this.mComponentFactory.createComponents(ComponentCategory.Realtime);
            LOG.V("HTCCamera", "onCreate() - Create Realtime components [End]");

            Trace.endSection();
            // Set only after the Realtime components exist, so listeners never see true while they
            // are missing.
            this.setReadOnlyProperty(PROPERTY_IS_REALTIME_COMPONENTS_CREATED, true);

            // The capture mode manager is looked up again after the Realtime components are
            // created. The camera is opened with the capture mode's API and session type in the
            // reprocessable case, and otherwise with the property values set earlier in this
            // method.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
            {
                this.mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
                if (this.mCaptureModeManager == null || this.mCaptureModeManager.captureMode == null)
                {
                    LOG.E("HTCCamera", "onCreate() mCaptureModeManager is not ready");
                    this.finish();
                }

                mCameraThread.openCamera(cameraType.getValue(), this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
            }
            else
            {
                mCameraThread.openCamera(cameraType.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
            }
            
            // Link to required service components
            if (!this.linkToRequiredServiceComponents())
            {
                LOG.E("HTCCamera", "onCreate() - [Fatal] Some required interface is missing");
                this.finish();
            } 


            // Listen to necessary properties
            this.addPropertyChangedCallback(PROPERTY_CAMERA_PREVIEW_STATE, this);
            this.actionScreenState.addChangedCallback(this);
            this.effectPanelState.addChangedCallback(this);
            this.hasPopupBubble.addChangedCallback(this);
            this.takingPictureState.addChangedCallback(this);
            this.recordingState.addChangedCallback(this);
            this.settingsMenuState.addChangedCallback(this);
            // Setup event handlers
            this.setupEventHandlers();

            MessageHandler.sendEmptyMessageDelayed(this.mUIHandler, 56, 5000L);

            // InstantLaunch
            if(this.mIsLaunchedByCameraService){
                // Inflate capture UI
                this.inflateCaptureUI();

                try{
                    // Create components in the Normal category
                    this.mComponentFactory.createComponents(ComponentCategory.Normal);

                    // Initialize Normal components
                    this.mComponentManager.enableAutoInitialization(true);
                }
                catch(Exception ex){
                    LOG.W("HTCCamera", "[InstantLaunch] Create/Initialize Normal Component exception:" + ex);
                }

                // Finish Launching
                this.finish();
                LOG.W("HTCCamera", "[InstantLaunch] finish");
            }

            LOG.W("HTCCamera", "onCreate() - End");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus changes are ignored until all permissions are held, so mFocused keeps its old
        // value until then.
        if (mHTCCameraHasAllPermission)
        {
            mFocused = hasFocus;

            // Removing before sending keeps at most one pending 10401 and restarts its one-second
            // delay on every focus change.
            mUIHandler.removeMessages(10401);
            mUIHandler.sendEmptyMessageDelayed(10401, 1000L);
            LOG.V("HTCCamera", "onWindowFocusChanged mFocused:" + mFocused + ",mIdle:" + mIdle );
            // Activation needs both window focus and the idle state.
            if (mFocused && mIdle)
            {   
                activate();
            }          
        }
    }

    /**
     * Reads the current cover state from the sticky "com.htc.cover.closed" broadcast.
     */
    private boolean isDotMatrixCovered()
    {
        // A null receiver only reads the current sticky intent for the action; nothing stays
        // registered. When no such broadcast exists the result is null and the cover counts as
        // open.
        IntentFilter filter = new IntentFilter("com.htc.cover.closed"); 
        Intent intent = registerReceiver(null, filter);
        boolean isDotMatrixCovered = false;
        if ( intent != null ) 
        {
            // A missing "state" extra also counts as not covered.
            isDotMatrixCovered = intent.getBooleanExtra("state", false);
        }
        else
        {
            LOG.V("HTCCamera", "isDotMatrixCovered xxxxx");
        }
        return isDotMatrixCovered;
    }

    /**
     * Adds FLAG_SHOW_WHEN_LOCKED once on the forced path and then clears the force flag. The 10401
     * message is rescheduled 500 ms out either way.
     */
    public void checkByPassState()
    {
        if (!isKeyguardDisableFeatures() && (mForceHideKeyguard || needToAddShowWhenLocked()))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            LOG.V("HTCCamera", "add FLAG_SHOW_WHEN_LOCKED IN checkByPassState() - mHideKeyguardWhenEnterAlbum:"
                  ,Boolean.valueOf(mHideKeyguardWhenEnterAlbum));
            mForceHideKeyguard = false;
        }else{
            LOG.V("HTCCamera", "checkByPassState() isKeyguardDisableFeatures:", Boolean.valueOf(isKeyguardDisableFeatures()));
        }
        mUIHandler.removeMessages(10401);
        mUIHandler.sendEmptyMessageDelayed(10401, 500L);
    }

    /**
     * Reconciles keyguard-related window flags with the current state. Does nothing to the flags
     * when keyguard features are disabled.
     */
    public void updateWindowFlag()
    {
        LOG.V("HTCCamera", "updateWindowFlag mFocused:"+mFocused+
                   " mStart:"+mStart+
                   " mResume:"+mResume+
                   " mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum);

        if (!isKeyguardDisableFeatures())
        {
            if (needToAddShowWhenLocked())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                LOG.V("HTCCamera", "add FLAG_SHOW_WHEN_LOCKED" );
                mForceHideKeyguard = false;
            }
            else if (needToClearShowWhenLocked())
            {
                // Only clears the flag when the window actually has it set.
                boolean isSetFlagShowWhenLocked = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
                if (isSetFlagShowWhenLocked)
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    LOG.V("HTCCamera", "clear FLAG_SHOW_WHEN_LOCKED" );
                } else {
                    LOG.V("HTCCamera", "FLAG_SHOW_WHEN_LOCKED already exists" );
                }
            }
            // Checked independently of the show-when-locked branch above. A 10402 message follows
            // 300 ms after the flag is added.
            if (needToDismissKeyguard())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                LOG.V("HTCCamera", "add FLAG_DISMISS_KEYGUARD");
                mUIHandler.sendEmptyMessageDelayed(10402, 300L);
            }
        }

        // While resumed isSuspendInSightSeeing is left untouched; otherwise it mirrors window
        // focus.
        if (!mResume)
        {
            if (mFocused)
                isSuspendInSightSeeing.setValue(this.mPropertyOwnerKey, true);
            else
                isSuspendInSightSeeing.setValue(this.mPropertyOwnerKey, false);
        }
    }

    /**
     * True only when the default display is in STATE_DOZE; off, on and other states return false.
     */
    public boolean updateIsCoveredWithDozeMode()
    {
        final Display currDisplay = getWindowManager().getDefaultDisplay();
        return currDisplay.getState() == Display.STATE_DOZE;
    }

	// Private class
	/**
	 * One step of a chained initialization; the next step is scheduled after this one unless it controls that itself.
	 */
	private abstract class InitializationStep implements Runnable
	{
		// Constructor
		InitializationStep(String name) {
			this.name = name;
		}

		// Initialize component(s) in this step.
		@Override
		public void run() {
			// The trace section only wraps init(), so the scheduling of the next step is
			// not counted in it.
			Trace.beginSection("InitStep-"+name);
			init();
			Trace.endSection();
			// Start next initialize step.
			// Each link is queued separately with a delay of interval, so a chain of steps never
			// runs in a single call.
			// A step marked selfControl must start its successor itself. Otherwise the
			// next step is queued through invokeAsync with this step's interval as the
			// delay.
			if (next != null && !selfControl) {
				invokeAsync(next, interval);
			}
		}

		// To initialize component(s) and code for this step must be peformed in this method by derived class.
		abstract void init();
		// Fields
		long interval = 10;
		final String name;
		InitializationStep next;
		boolean selfControl;
	}


    private void configPrelaunchState()
    {
        // A camera-service pre-launch is ignored once the boot-completed broadcast has been
        // received. Only launches that are not pre-launched lock the screen to portrait here.
        mIsLaunchedByCameraService = getIntent().getBooleanExtra("com.htc.camera2.extra.INSTANT_LAUNCH_PRELAUNCH", false);

        CameraApplication cameraApp =CameraApplication.current();

        // Whether intent receiver get ACTION_BOOT_COMPLETED or not.
        if ((cameraApp.isBootCompletedIntentReceived())) {
            mIsLaunchedByCameraService = false;
        }

        if (mIsLaunchedByCameraService)
        {
            cameraApp.setPrelaunched();
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This reads application-wide state, which may have been set by an earlier launch and not
        // only by this one.
        if (cameraApp.isPrelaunched()) {
            LOG.W("HTCCamera", "[PROFILE] HTCCamera activity was pre-launched");
        }
    }


    // Inflate capture UI container.
    private void inflateCaptureUI()
    {
        if (mIsCaptureUIInflated)
            return;
        // The flag is set before inflating, so the stubs are taken at most once, even if inflation
        // fails partway.
        mIsCaptureUIInflated = true;

        LOG.W("HTCCamera", "inflateCaptureUI() - Start");

        // Inflate capture UI container
        LOG.V("HTCCamera", "inflateCaptureUI() - Inflate capture UI container [Start]");
        mFullScreenCaptureUiContainer = (ViewGroup)getPreLoader().takeStubLayout(R.id.fullscreen_capture_ui_container, getWindow().getDecorView());
        mCaptureUiContainer = (ViewGroup)getPreLoader().takeStubLayout(R.id.capture_ui_container, getWindow().getDecorView());
        LOG.V("HTCCamera", "inflateCaptureUI() - Inflate capture UI container [End]");

        // Inflate slideable menu.
        ViewStub stub = (ViewStub) mFullScreenCaptureUiContainer.findViewById(R.id.slideable_menu);
        getPreLoader().loadStubLayout(stub);

        // Inflate navigationBar container.
        if (ScreenResolution.CURRENT.hasNavigationBar){
            if(UIRotation.SCREEN_ROTATION.isLandscape()){
                ViewUtil.setMargin(mCaptureUiContainer, 0, 0, ScreenResolution.CURRENT.navigationBarHeight, 0);
            }else{
                ViewUtil.setMargin(mCaptureUiContainer, 0, 0, 0, ScreenResolution.CURRENT.navigationBarHeight);
            }
            ViewStub stub4NavigationBar = (ViewStub) findViewById(R.id.navigation_bar);
            mNavigationBarStub = (ViewGroup) stub4NavigationBar.inflate();
        }

        // Update property
        this.setReadOnlyProperty(PROPERTY_IS_CAPTURE_UI_LOADED, true);

        LOG.W("HTCCamera", "inflateCaptureUI() - End");
    }
    
    // Initialize capture UI step by step.
    private void initializeCaptureUI()
    {
        if(mIsCaptureUiInitialized){
            LOG.W("HTCCamera", "initializeCaptureUI initialized.");
            return;
        }
        // The flag is set before any step runs, so a second call while the chain is still running
        // returns at once.
        mIsCaptureUiInitialized = true;

        LOG.V("HTCCamera", "initializeCaptureUiStepByByStep() - Start");

        // Prepare steps
        InitializationStep inflateCaptureUI = new InitializationStep("InflateCaptureUI")
        {
            @Override
            void init()
            {
                HTCCamera.this.inflateCaptureUI();
            }
        };
        InitializationStep updateProperty = new InitializationStep("UpdateCaptureUiProperty")
        {
            @Override
            void init()
            {
                HTCCamera.this.setReadOnlyProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, true);
            }
        };
        InitializationStep createNormalComponents = new InitializationStep("CreateNormalComponents")
        {
            @Override
            void init()
            {
                // The component factory runs "next" once the normal components are created.
                // Without this flag, OpenCaptureUI would also be queued right away, before
                // creation ends, and would run twice.
                selfControl = true;
                HTCCamera.this.initializeCaptureUI_CreateNormalComponents(next);
            }
        };
        InitializationStep openCaptureUI = new InitializationStep("OpenCaptureUI")
        {
            @Override
            void init()
            {
                HTCCamera.this.initializeCaptureUI_OpenCaptureUI();
            }
        };

        // Link steps
        inflateCaptureUI.next = updateProperty;
        updateProperty.next = createNormalComponents;
        createNormalComponents.next = openCaptureUI;

        // Run first step
        inflateCaptureUI.run();
    }

    // Step - Create normal UI components.
    private void initializeCaptureUI_CreateNormalComponents(Runnable nextStep)
    {
        // Profile
        final Handle createNormalComponentsProfTimer = Profiler.startTimer("HTCCamera.CreateNormalComponents");
        // The interval is measured only after the first preview has started. It counts from the
        // onNewIntent timer when one exists, and from the onCreate timer otherwise.
        if (mIsFirstPreviewStarted)
        {
            if (mOnNewIntentProfTimer == null)
                Profiler.checkInterval(mOnCreateProfTimer, createNormalComponentsProfTimer);
            else
                Profiler.checkInterval(mOnNewIntentProfTimer, createNormalComponentsProfTimer);
        }

        // Create normal components.
        LOG.V("HTCCamera", "initializeCaptureUI() - Create Normal components");
        mComponentFactory.createComponentsWithInterval(ComponentCategory.Normal, getMainHandler(), nextStep);
    }

    // Step - Open the appearance of capture UI.
    private void initializeCaptureUI_OpenCaptureUI()
    {
        // The activity may have paused while the earlier steps were queued. In that case it
        // finishes instead of opening the capture UI.
        if(isActivityPaused.getValue()){
            LOG.E("HTCCamera", "initializeCaptureUI_OpenCaptureUI - Paused already, self finish.");
            this.finish();
            return;
        }

        // Prepare runnable at post-initialize step.
        Runnable openCaptureUI = new Runnable() {
            @Override
            public void run()
            {
                // Checked again because this runnable runs only after every normal component has
                // been initialized, which can take several posted intervals.
                if(isActivityPaused.getValue()){
                    LOG.E("HTCCamera", "Runnable openCaptureUI - Paused already, self finish.");
                    HTCCamera.this.finish();
                    return;
                }

                Trace.beginSection("Normal components initialized");

                // Update property for initialized components;
                HTCCamera.this.setReadOnlyProperty(PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, true);
                Trace.endSection();

                Trace.beginSection("Prepare to open CaptureUI");
                // Link to optional service components.
                HTCCamera.this.linkToOptionalServiceComponents();

                // Request audio focus for video mode;
                if (cameraMode.getValue() == CameraMode.Video && FeatureConfig.requestAudioFocusInVideoMode() && mAudioManager != null && !mHasAudioFocusForVideo){
                    mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                    mHasAudioFocusForVideo = true;
                    LOG.V("HTCCamera", "initializeCaptureUI() - Request audio focus for video");
                }

                // Open capture UI.
                HTCCamera.this.openCaptureUI();

                LOG.V("HTCCamera", "initializeCaptureUI() - End");
                Trace.endSection();
            }
        };

        // Initialize normal components.
        LOG.V("HTCCamera", "initializeCaptureUI() - Initialize Normal components");
        // openCaptureUI runs after the "Normal" components finish initializing on the main
        // handler.
        mComponentManager.enableAutoInitializationWithInterval("Normal", getMainHandler(), openCaptureUI);

        // Preload the drawables of icon-menu items.
        ResolutionIconMenuButtonItem.preloadDrawables(this);
        SelfTimerIconMenuButtonItem.preloadDrawables(this);
    }

    // Do necessary initialization after capture UI is ready.
    private void initializeAfterUIReady()
    {
        if(isActivityPaused.getValue()){
            LOG.W("HTCCamera","initializeAfterUIReady() - Already paused, ignore.");
            this.finish();
            return;
        }

        // Turns off general auto-initialization before the lazy chain starts its own
        // interval-based "Lazy" initialization.
        mComponentManager.enableAutoInitialization(false);

        // Prepare steps
        InitializationStep createLazyComponent = new InitializationStep("CreateLazyComponents")
        {
            @Override
            void init()
            {
                LOG.V("HTCCamera", "onPreviewStarted() - Create Lazy components");
                selfControl = true;
                // The factory runs "next" (UpdateLazyCompProperty) after the lazy components are
                // created, so this step does not queue it itself.
                mComponentFactory.createComponentsWithInterval(ComponentCategory.Lazy, getMainHandler(), next);
            }
        };
        InitializationStep updateProperty = new InitializationStep("UpdateLazyCompProperty")
        {
            @Override
            void init()
            {
                if(isActivityPaused.getValue()){
                    LOG.E("HTCCamera", "UpdateLazyCompProperty - Paused already.");
                    HTCCamera.this.finish();
                    return;
                }
                HTCCamera.this.setReadOnlyProperty(PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, true);
            }
        };
        InitializationStep initLazyComponents = new InitializationStep("InitLazyComponents")
        {
            @Override
            void init()
            {
                // The last step of the lazy chain. The slideable menu may be absent, in which case
                // mSlideableMenuUI stays null. The pre-loader is shut down only after every lazy
                // component is initialized.
                Runnable onComplete = new Runnable() {
                    @Override
                    public void run()
                    {
                        LOG.V("HTCCamera", "onPreviewStarted() - Initialize Lazy components [End]");
                        mSlideableMenuUI = mComponentManager.getComponent(ISlideableMenuUI.class);
                        if (mSlideableMenuUI == null)
                            LOG.W("HTCCamera", "initializeAfterUIReady2() - Cannot find ISlideableMenuUI");
                        HTCCamera.this.getPreLoader().shutdown();
                    }
                };
                LOG.V("HTCCamera", "onPreviewStarted() - Initialize Lazy components [Start]");
                mComponentManager.enableAutoInitializationWithInterval("Lazy", getMainHandler(), onComplete);
            }
        };

        // Link steps
        createLazyComponent.next = updateProperty;
        updateProperty.next = initLazyComponents;

        // Run first step
        createLazyComponent.run();
    }

    // Link to required service components
    private boolean linkToRequiredServiceComponents()
    {
        // ICaptureUIBlockManager
        mCaptureUIBlockManager = mComponentManager.getComponent(ICaptureUIBlockManager.class);
        if (mCaptureUIBlockManager == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No ICaptureUIBlockManager interface");
            return false;
        }

        // IViewfinder
        mViewfinder = mComponentManager.getComponent(IViewfinder.class);
        if (mViewfinder == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No IViewfinder interface");
            return false;
        }
        // Reports preview-resource creation and destruction to this activity. The listener is
        // registered before the storage check, so it stays registered even when this method
        // returns false.
        mViewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
            {
                if (e.newValue)
                    HTCCamera.this.onPreviewResourcesCreated();
                else
                    HTCCamera.this.onPreviewResourcesDestroyed();
            }
        });

        // IStorageManager
        mStorageManager = mComponentManager.getComponent(IStorageManager.class);
        if (mStorageManager == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No IStorageManager interface");
            return false;
        }
        // Mirrors the storage manager's current storage into this activity's read-only
        // PROPERTY_STORAGE, which starts as IStorage.INVALID.
        BindingManager.addBinding(new PropertyBinding<>(mStorageManager, IStorageManager.PROPERTY_STORAGE, this, PROPERTY_STORAGE, mReadOnlyPropertySetter));

        return true;
    }

	// Private methods
	/**
	 * Link to optional service components.
	 */
	private void linkToOptionalServiceComponents(){
		// Link to audio manager
		mAudioManager = mComponentManager.getComponent(IAudioManager.class);
		// Every component linked here is optional. A missing one is only logged and its field
		// stays null, so all later uses must null-check it.
		if(mAudioManager == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IAudioManager interface");
		// Runs whether or not an IAudioManager was found.
		this.updateSelfTimerInterval();
		// Link to auto-focus controller
		mAutoFocusController = mComponentManager.getComponent(IAutoFocusController.class);
		if(mAutoFocusController != null){
			mAutoFocusController.autoFocusCanceledEvent.addHandler(new com.htc.camera2.event.EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusCanceled(e);
				}
			});
			mAutoFocusController.autoFocusFinishedEvent.addHandler(new com.htc.camera2.event.EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusFinished(e);
				}
			});
			mAutoFocusController.autoFocusStartingEvent.addHandler(new com.htc.camera2.event.EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusStarting(e);
				}
			});
		}
		else
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IAutoFocusController interface");
		// Link to capture bar
		ICaptureBar captureBar = mComponentManager.getComponent(ICaptureBar.class);
		if(captureBar != null){
			this.isPhotoCaptureButtonPressed.bind(captureBar.isPhotoCaptureButtonPressed, mPropertyOwnerKey);
			this.isVideoCaptureButtonPressed.bind(captureBar.isVideoCaptureButtonPressed, mPropertyOwnerKey);
		}
		else
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find ICaptureBar interface");
		// Link to effect manager
		mEffectManager = mComponentManager.getComponent(IEffectManager.class);
		if(mEffectManager != null){
			this.currentEffect.bind(mEffectManager.currentEffect, mPropertyOwnerKey);
			this.currentScene.bind(mEffectManager.currentScene, mPropertyOwnerKey);
		}
		else
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IEffectManager interface");
		// Link to rotate dialog manager
		mRotateDialogManager = mComponentManager.getComponent(IRotateDialogManager.class);
		if(mRotateDialogManager != null)
			this.hasDialog.bind(mRotateDialogManager.hasDialog, mPropertyOwnerKey);
		else
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IRotateDialogManager interface");
		// Link to object tracker
		if(mObjectTracker == null){
			mObjectTracker = mComponentManager.getComponent(IObjectTracker.class);
			if(mObjectTracker == null)
				LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IObjectTracker interface");
		}
		// Link to rotation manager
		mRotationManager = mComponentManager.getComponent(IUIRotationManager.class);
		if(mRotationManager != null){
			mRotationManager.rotation.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<UIRotation>() {
				@Override
				public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e) {
					onRotationChanged(e.newValue);
				}
			});
			this.deviceOrientation.bind(mRotationManager.deviceOrientation, mPropertyOwnerKey);
			this.isRotationLocked.bind(mRotationManager.isRotationLocked, mPropertyOwnerKey);
			this.rotation.bind(mRotationManager.rotation, mPropertyOwnerKey);
		}
		else
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IUIRotationManager interface");
		// Link to shared background worker
		mSharedBackgroundWorker = mComponentManager.getComponent(ISharedBackgroundWorker.class);
		if(mSharedBackgroundWorker == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find ISharedBackgroundWorker interface");
		// Link to Panorama+ controller
		mPanoramaPlusController = mComponentManager.getComponent(IPanoramaPlusController.class);
		if(mPanoramaPlusController == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IPanoramaPlusController interface");
		// Link to uFocus controller
		mUFocusController = mComponentManager.getComponent(IUFocusController.class);
		if(mUFocusController == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IUFocusController interface");
		// Link to zoe controller
		mZoeController = mComponentManager.getComponent(IZoeController.class);
		if(mZoeController == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IZoeController interface");
		//link to capture mode manager
		mCaptureModeManager =  mComponentManager.getComponent(ICaptureModeManager.class);
		if(mCaptureModeManager == null)
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find ICaptureModeManager interface");
		else
			mCaptureModeManager.captureMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CaptureMode>() {
				@Override
				public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
					unlock2A();
				}
			});
		// Link to manual capture controller
		mManualCaptureController = mComponentManager.getComponent(IManualCaptureController.class);
		if(mManualCaptureController == null){
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IManualCaptureController interface");
		}
		// Link to battery temperature manager
		mBatteryTempManager = mComponentManager.getComponent(IBatteryTemperatureManager.class);
		if (mBatteryTempManager == null) {
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find IVideo4K2KTemperatureManager interface");
		} else {
			mBatteryTempManager.addPropertyChangedCallback(IBatteryTemperatureManager.PROPERTY_BATTERY_ISOVERHEAT_INVIDEO4K, new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
					// Acts only while a video capture handle exists and the overheat flag turns
					// true. A change back to false does nothing.
					if (mCurrentVideoCaptureHandle != null && e.newValue) {
						mCameraThread.stopVideoRecording(mCurrentVideoCaptureHandle, false, true);
						mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
						// Cleared after unblocking so this handle is not used again.
						mRecordingBlockHandle = null;
						IToastManager toastManager = mComponentManager.getComponent(IToastManager.class);
						if(toastManager != null){
							toastManager.showToast(R.string.stop_recording_due_to_overheating);
						}
						else{
							LOG.W("HTCCamera", "triggerRecord() -canTrigger4K2KRecord() is false - No IToastManager interface");
						}
					}
				}
			});
			// Stop recording when overheating in Full HD video
			mBatteryTempManager.addPropertyChangedCallback(IBatteryTemperatureManager.PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD, new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
					if (mCurrentVideoCaptureHandle != null && e.newValue) {
						mCameraThread.stopVideoRecording(mCurrentVideoCaptureHandle, false, true);
						mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
						mRecordingBlockHandle = null;
						IToastManager toastManager = mComponentManager.getComponent(IToastManager.class);
						if(toastManager != null){
							toastManager.showToast(R.string.stop_recording_due_to_overheating);
						}
						else{
							LOG.W("HTCCamera", "triggerRecord() -canTriggerFullHDRecord() is false - No IToastManager interface");
						}
					}
				}
			});
		}
		// Link to count-down timer
		mCountDownTimer = mComponentManager.getComponent(ICountDownTimer.class);
		if (mCountDownTimer == null) {
			LOG.W("HTCCamera", "linkToOptionalServiceComponents() - Cannot find ICountDownTimer interface");
		} else {
			// Mirrors the timer's started state onto this activity's property.
			this.isSelfTimerStarted.bind(mCountDownTimer.isSelfTimerStarted, mPropertyOwnerKey);
			mCountDownTimer.timerTickEvent.addHandler(new com.htc.camera2.event.EventHandler<SelfTimerEventArgs>() {
				@Override
				public void onEventReceived(Event<SelfTimerEventArgs> event, Object sender, SelfTimerEventArgs e) {
					// Check time
					if (e.mName.compareTo("HTCCamera takePicture") == 0) {
						// Unblock Capture UI
						if (e.mRemainingTime == e.mTotalTime) {
							mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
							mTakingPictureBlockHandle = null;

							// Request Audio focus for force shutter sound
							if (mCameraThread.isShutterSoundNeeded()
									&& FeatureConfig.forceSutterSound() && mAudioManager != null) {
								mAudioManager.requestAudioFocus();
								// Records that focus was requested here, so the finish handler
								// abandons only focus this class took.
								mHasAudioFocusForSelfTimer = true;
							}
						}
						// Raise count-down event
						selfTimerCountDownEvent.raise(this, new OneValueEventArgs<Integer>((int) e.mRemainingTime));
						// Play sound
						if (mCameraThread.isShutterSoundNeeded() && mAudioManager != null) {
							// The tick with 1 second left plays the middle sound and every earlier
							// tick plays the regular one. For a 3-second timer, ticks 3 and 2 play
							// the regular sound, 1 plays the middle one, and zero is handled by
							// the finish handler.
							if (e.mRemainingTime == 1) {
								mAudioManager.playInMemorySound(mCountDownSoundMiddleHandle, 0, false);
							} else {
								mAudioManager.playInMemorySound(mCountDownSoundHandle, 0, false);
							}
						}
					}
				}
			});
			mCountDownTimer.timerFinishedEvent.addHandler(new com.htc.camera2.event.EventHandler<SelfTimerEventArgs>() {
				@Override
				public void onEventReceived(Event<SelfTimerEventArgs> event, Object sender, SelfTimerEventArgs e) {
					// Check time
					if (e.mName.compareTo("HTCCamera takePicture") == 0) {
						// Block Capture UI
						mTakingPictureBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Taking picture", 1);
						// Play sound before take picture
						if (mCameraThread.isShutterSoundNeeded() && mAudioManager != null) {

							CameraController cameraController = mCameraThread.getCameraController();
							// && binds tighter than ||, so the feature flag alone selects the zero
							// sound, even when no camera controller exists.
							if (cameraController != null && cameraController.hasAutoFocus() || FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false)) {
								mAudioManager.playInMemorySound(mCountDownZeroSoundHandle, 0, false);
							} else {
								mAudioManager.playInMemorySound(mCountDownEndSoundHandle, 0, false);
							}
						}
						// Release audio focus for force shutter sound
						if (mAudioManager != null && mHasAudioFocusForSelfTimer) {
							mAudioManager.abandonAudioFocus();
							mHasAudioFocusForSelfTimer = false;
						}
						// Lock rotation
						if (mRotationManager != null)
							mTakingPictureLockHandle = mRotationManager.lockRotation("Taking picture", null);
						// Reset preview state
						resetPreviewState();
						// Stop preview UI
						isPreviewStarted.setValue(mPropertyOwnerKey, false);
						// Take picture
						takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.TakingPicture);
						// The preview is reset and marked stopped, and the state is set to
						// TakingPicture, before takePicture(). Observers therefore see the new
						// state before the capture handle is stored.
						LOG.V("HTCCamera", "countDownSelfTimer() - Take picture");
						mCurrentPhotoCaptureHandle = mCameraThread.takePicture(true);

						//Open Capture UI for multiple shot mode
						if(FeatureConfig.IsShowGrayOutUIForHDRCapturing() && isGrayOutCaptureUIMode()) {
							// In gray-out capture mode the capture UI is reopened right after the
							// picture is requested.
							openCaptureUI();
						}
					}
				}
			});
			// A canceled self-timer is matched by name but needs no action.
			mCountDownTimer.timerCanceledEvent.addHandler(new com.htc.camera2.event.EventHandler<SelfTimerEventArgs>() {
				@Override
				public void onEventReceived(Event<SelfTimerEventArgs> event, Object sender, SelfTimerEventArgs e) {
					// Check time ID
					if (e.mName.compareTo("HTCCamera takePicture") == 0) {
					}
				}
			});
		}
		// Link to thumbnail image pool
		mThumbnailImagePool = mComponentManager.getComponent(IThumbnailImagePool.class);
	}

	/**
	 * A missing capture_mode entry counts as the default mode. Without a settings manager the
	 * result is always false.
	 */
	private boolean isDefaultCaptureMode() {
		if (mSettingsManager != null) {
			String captureMode =mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getString("capture_mode");
			if (captureMode == null || captureMode.equals("Main Camera Photo Capture Mode")) {
				return true;
			}
		}
		return false;
	}

	private boolean isSpecifiedCaptureMode() {
		// Any value of the extra counts, an empty string included.
		String requestModeName = this.getIntent().getStringExtra("initial-capture-mode");
		if (requestModeName != null) {
			return true;
		}
		return false;
	}

	/**
	 * True only for an intent whose referrer extra equals the search-app referrer exactly and
	 * whose action is STILL_IMAGE_CAMERA, on API 26 or later (SDK_INT > 25). A null intent or null
	 * extras gives false.
	 */
	public boolean isCanGoogleVoiceCapture(Intent intent) {
		if (intent != null) {
			if (intent.getExtras() != null) {
				Object Referrer_Name =intent.getExtras().get("android.intent.extra.REFERRER_NAME");
				if (Referrer_Name != null) {
					if(Referrer_Name.equals("android-app://com.google.android.googlequicksearchbox/https/www.google.com")
							&& intent.getAction().equals("android.media.action.STILL_IMAGE_CAMERA") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Check start mode
	 * @param intent Received intent
	 */
	private void checkStartMode(Intent intent){
		// Determine basic mode
		if (this instanceof CameraServiceEntry)
			mStartMode = CameraStartMode.GenericServiceCamera;
		else if (this instanceof VideoServiceEntry)
			mStartMode = CameraStartMode.GenericServiceCamcorder;
        else
			mStartMode = CameraStartMode.Generic;
		// Determine real mode from RequestedFrom
		String requester = intent.getStringExtra("RequestedFrom");
		// The base mode comes from the subclass type, and RequestedFrom refines it. album,
		// captureSquare and contacts override any base mode. mail changes the mode only from
		// GenericServiceCamera. mms, notes and WatchCompanion give the photo variant from
		// GenericServiceCamera and the video variant from any other base, Generic included. An
		// unknown requester keeps the base mode. The intent must not be null.
		if (requester != null) {
			if (requester.equals("album"))
				mStartMode = CameraStartMode.Album;
			else if (requester.equals("captureSquare"))
				mStartMode = CameraStartMode.SquarePhoto;
			else if (requester.equals("contacts"))
				mStartMode = CameraStartMode.ContactsPhoto;
			else if (requester.equals("mail")) {
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					mStartMode = CameraStartMode.MailPhoto;
			} else if (requester.equals("mms")) {
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					mStartMode = CameraStartMode.MmsPhoto;
				else
					mStartMode = CameraStartMode.MmsVideo;
			} else if (requester.equals("notes")) {
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					mStartMode = CameraStartMode.NotesPhoto;
				else
					mStartMode = CameraStartMode.NotesVideo;
			} else if (requester.equals("WatchCompanion")) {
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					mStartMode = CameraStartMode.WatchCompanionPhoto;
				else
					mStartMode = CameraStartMode.WatchCompanionVideo;
			} else
				LOG.W("HTCCamera", "checkStartMode() - Unknown service requester : " + requester);
		}

		// Dump result
		LOG.V("HTCCamera", "checkStartMode() - Start mode is " + mStartMode);
	}

	// Public methods
	/**
	 * Get start mode
	 */
	public final CameraStartMode getStartMode() {
		// Only holds a value after checkStartMode() has run.
		return mStartMode;
	}

	/**
	 * Switch mode with current camera type
	 * @param newMode                    New mode
	 */
	public final boolean switchMode(CameraMode newMode) {
		// Only this overload returns false when no camera thread exists. It keeps the current
		// camera type.
		return mCameraThread != null ? switchMode(this.cameraType.getValue(), newMode, true, CameraAPI.V1, CaptureSessionType.None) : false;
	}

	public final boolean switchMode(CameraType newCameraType, CameraMode newCameraMode) {
		// Defaults to opening the camera first, CameraAPI.V1 and no capture session.
		return this.switchMode(newCameraType, newCameraMode, true, CameraAPI.V1, CaptureSessionType.None);
	}

	/**
	 * Always passes true for openCameraFirst; only startPreview is taken from the caller.
	 */
	public final boolean switchMode(CameraType newCameraType, CameraMode newCameraMode, boolean startPreview) {
		return this.switchMode(newCameraType, newCameraMode, true, startPreview, CameraAPI.V1, CaptureSessionType.None);
	}

	public final boolean switchMode(CameraType newCameraType, CameraMode newCameraMode, boolean openCameraFirst, boolean startPreview) {
		return this.switchMode(newCameraType, newCameraMode, true, startPreview, CameraAPI.V1, CaptureSessionType.None);
	}
	public final boolean switchMode(CameraMode cameraMode, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		if (mCameraThread != null)
			return switchMode(this.cameraType.getValue(), cameraMode, true, cameraAPI, captureSessionType);
		else
			return false;
	}
	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		return switchMode(cameraType, cameraMode, true, cameraAPI, captureSessionType);
	}

	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, boolean startPreviewImmediately, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		return switchMode(cameraType, cameraMode, true, startPreviewImmediately, cameraAPI, captureSessionType);
	}

	/**
	 * Null cameraType, cameraMode or cameraAPI keeps the current value. captureSessionType has no
	 * null fallback and is stored as given.
	 */
	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, boolean openCameraFirst, boolean startPreviewImmediately, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		final String TAG = "HTCCamera";
		LOG.V(TAG, "switchMode(", cameraType, ", ", cameraMode, ", ", openCameraFirst, ", ", startPreviewImmediately, ", ", cameraAPI, ", ", captureSessionType, ")");
		
		showHideHdrProcessingToast(false);
		
		// While focusing state is 1, the switch is refused if focus cannot be cancelled. Otherwise
		// the focus is cancelled or its UI block released first.
		if (mFocusingState == 1) {
			if (!DisplayDevice.canCancelFocus()) {
				LOG.W(TAG, "switchMode() - change camera mode when focusing, but device can't cancel focus");
				return false;
			}
			
			// Focus is cancelled only on API V1 or when the target camera has no reprocessable
			// capture session.
			if ( (cameraAPI == CameraAPI.V1) || (!FeatureConfig.isEnableReprocessableCaptureSession(cameraType))) {	
				LOG.W(TAG, "switchMode() - change camera mode when focusing, cancel focus");
				cancelAutoFocus();
				LOG.W(TAG, "switchMode() - UnBlock Capture UI - change camera mode and cancel focus");
			}
			
			// Releases the autofocus block so the blocked-UI check below does not abort this
			// switch.
			if ((cameraAPI == CameraAPI.V2) && (isCaptureUIBlocked.getValue()) && (mCaptureUIBlockManager != null)) {
				LOG.V(TAG, "switchMode() - change camera mode V1 to V2 in focusing");
				mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
				mAutoFocusingBlockHandle = null;
				LOG.V(TAG, "switchMode() - UnBlock Capture UI for below switchMode flow");
			}
		}
		
		// Every break out of this block makes the method return false.
		checkSwitchMode: {
			if (mCameraThread == null) {
				LOG.E(TAG, "switchMode() - No camera thread");
				break checkSwitchMode;
			}
			// Switching is allowed only while taking-picture state is Preparing or Ready. Any
			// other state reaches the default case below.
			switch (this.takingPictureState.getValue()) {
			case Preparing:
			case Ready:
				// Recording state Starting is allowed only when focusing state is 4. Otherwise it
				// falls through to the default case and is rejected.
				switch (this.recordingState.getValue()) {
				case Preparing:
				case Ready:
					break;
				case Starting:
					if (mFocusingState == 4) {
						break;
					}
				default:
					LOG.E(TAG, "switchMode() - Recording");
					break checkSwitchMode;
				}
				
				boolean needSwitchCamera, needSwitchMode, needSwitchCameraAPI;
				
				if (cameraAPI == null) {
					cameraAPI = this.cameraAPI.getValue();
					needSwitchCameraAPI = false;
				}
				else {
					if (cameraAPI != this.cameraAPI.getValue()) {
						needSwitchCameraAPI = true;
					}
					else
						needSwitchCameraAPI = false;
					// A session type change counts as an API change only when reprocessable
					// sessions are enabled for the target camera.
					if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType)) {
						needSwitchCameraAPI |= (captureSessionType != this.captureSessionType.getValue());
					}
				}
				
				if (cameraType == null) {
					cameraType = this.cameraType.getValue();
					needSwitchCamera = false;
				}
				else {
					if (!cameraType.isSupported) {
						LOG.E(TAG, "switchMode() - Camera '" + cameraType + "' is not supported");
						break checkSwitchMode;
					}
					if (this.cameraType.getValue() != cameraType) {
						needSwitchCamera = true;
					}
					else
						needSwitchCamera = false;
				}
				
				if (cameraMode == null) {
					cameraMode = this.cameraMode.getValue();
					needSwitchMode = false;
				}
				else if (cameraMode != this.cameraMode.getValue()) {
					needSwitchMode = true;
				}
				else
					needSwitchMode = false;
				
				// A changed camera API or session type requires reopening the camera and resetting the mode
				if (needSwitchCameraAPI) {
					needSwitchCamera = true;
					needSwitchMode = true;
				}

				// A request that changes nothing succeeds here, before the blocked-UI check, so it
				// returns true even while capture UI is blocked.
				if (!needSwitchCamera && !needSwitchMode &&!needSwitchCameraAPI) {
					return true;
				}
				
				// Read before resetPreviewState() below, so a camera change can restart preview if
				// it was running.
				boolean wasPreviewStarted;
				switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
				case STARTING:
				case STARTED:
					wasPreviewStarted = true;
					break;
				default:
					wasPreviewStarted = false;
					break;
				}

				if (this.isCaptureUIBlocked.getValue()) {
					LOG.E(TAG, "switchMode() - Capture UI is blocked");
					break checkSwitchMode;
				}
				
				if (mCaptureUIBlockManager != null) {
					// Capture UI stays blocked for the rest of the switch and is released just
					// before returning true.
					mSwitchingModeBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Switching camera mode", 0);
				}
				
				if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
					leaveQuickLaunchState();
				}

				// Runs for every real switch, including a mode-only change.
				resetFocusMode();
				
				// The old camera is closed before the zoom reset and before the new type is
				// stored.
				if (needSwitchCamera) {
					LOG.printPerformanceStartLog((cameraType.isMainCamera()) ? "SWITCH_TO_MAIN_CAMERA" : "SWITCH_TO_FRONT_CAMERA");
					this.isSwitchingCamera.setValue(this.mPropertyOwnerKey, true);
					this.switchingCameraEvent.raise(this, new OneValueEventArgs<>(cameraType));
					
					this.resetPreviewState();
					this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
					
					
					// A camera that the thread opened first, before it runs, is closed as well.
					if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_STARTED)) {
						mCameraThread.closeCamera();
						
					}

					mCameraThread.resetZoom(true);
				}

				// The mode change calls take no camera arguments, so the new type, API and session
				// must be stored first.
				this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);
				this.cameraAPI.setValue(this.mPropertyOwnerKey, cameraAPI);
				this.captureSessionType.setValue(this.mPropertyOwnerKey, captureSessionType);

				if (needSwitchMode) {
					switch (cameraMode) {
					case Photo:
						changetoCameraMode(false, startPreviewImmediately);
						break;
					case Video:
						changetoVideoMode(false, startPreviewImmediately);
						break;
					default:
						LOG.E(TAG, "switchMode() - Try switching to unknown mode : " + cameraMode);
						
						// No mode change runs for an unknown mode, so preview on the new camera is
						// started here.
						if (needSwitchCamera && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
							startPreview(cameraType);
						}
						
						break;
					}



					unlock2A();

					// When preview is deferred, the new camera is still opened now because the
					// mode change did not do it.
					if (needSwitchCamera && this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING) && (!startPreviewImmediately)) {
						LOG.V(TAG, "switchMode() - Switch mode and camera without restarting preview, open camera first");
						mCameraThread.openCamera(cameraType, cameraAPI, captureSessionType);
					}
				}
				else if (needSwitchCamera) {
					if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
						LOG.V(TAG, "switchMode() - Open new camera");
						// openCameraFirst true passes 0 and false passes 1.
						mCameraThread.openCamera(cameraType, openCameraFirst ? 0 : 1, cameraAPI, captureSessionType);
						
						// Preview that was running before the switch is restarted even if the
						// caller did not ask for it.
						if (!startPreviewImmediately)
							startPreviewImmediately = wasPreviewStarted;
						if (startPreviewImmediately) {
							LOG.V(TAG, "switchMode() - Start preview for camera change");
							this.startPreview(cameraType);
						}
					}
				}

				updateSelfTimerInterval();

				checkCameraFocusType();
			
				if (mCaptureUIBlockManager != null) {
					mCaptureUIBlockManager.unblockCaptureUI(mSwitchingModeBlockHandle);
					mSwitchingModeBlockHandle = null;
				}

				return true;
			
			default:
				LOG.E(TAG, "switchMode() - Taking picture");
				break checkSwitchMode;
			}
		}
		return false;
	}

	private void onRotationChanged(UIRotation rotation) {
	}

	
	@Override
	public void onStart() {
		// Without permissions, only the framework callback runs and by-pass state is not checked.
		if(!mHTCCameraHasAllPermission)
		{
			LOG.W("HTCCamera", "onStart() - no permission granted!");
			super.onStart();
			return;
		}
		super.onStart();
		LOG.W("HTCCamera", "onStart() - start");
        mStart=true;
        checkByPassState();
        LOG.W("HTCCamera", "onStart() - end");
	}
	
	@Override
	public void onRestart() {
		LOG.W("HTCCamera", "onRestart() - start");
		super.onRestart();
		
		// Permissions are re-checked on restart unless the restart came with a new intent. That
		// intent flag is cleared on every restart.
		if(mCheckingPermissionAgain && !mReceiveNewIntent) {
			mCheckingPermissionAgain = false;
			checkPermissions();
		}
		
		mReceiveNewIntent = false;
		LOG.W("HTCCamera", "onRestart() - end");
	}
	
	@Override
	@SuppressLint("HtcSynchronizedInUI")
	public void onResume() {
		// A null main thread is treated as missing permissions, and resume work is skipped.
		if(mMainThread == null)
		{
			LOG.W("HTCCamera", "onResume() - no permission granted!");
			super.onResume();
			return;
		}
		
		super.onResume();
		
		// Resume work is skipped while a permission check is in progress.
		synchronized (mPermissionCheckLock) {
			if(!mCheckingPermission) {
				onResume_l();
			}
		}
		
		// Lens is resumed even when resume work was skipped.
		if(mLensApi != null) {
			mLensApi.onResume();
		}	
	}
	
	private void onResume_l() {
		LOG.W("HTCCamera", "onResume() - start");
		
		if (FeatureConfig.isEnableForegroundService()) {
			if (CameraApplication.current().mCacheImageManager != null) {
				LOG.W("HTCCamera", "onResume() - mCacheImageManager resetDropFrameCount");
				CameraApplication.current().mCacheImageManager.resetDropFrameCount(0);
			}
			if (CameraApplication.current().mCacheImageManager_Front != null) {
				LOG.W("HTCCamera", "onResume() - mCacheImageManager_Front resetDropFrameCount");
				CameraApplication.current().mCacheImageManager_Front.resetDropFrameCount(0);
			}
		}
		
		setNavBarAutoRotate(true, 0);
		
		LOG.V("HTCCamera", "onResume() - start mFocused:"+ mFocused+ " mForceHideKeyguard:"+mForceHideKeyguard+" mResume:"+mResume+" mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum+" mHasToClearThumbnail:"+mHasToClearThumbnail);

		this.mAlbumStartedSuccess = false;
		this.mResume = true;

		checkByPassState();
		
		CameraApplication app = CameraApplication.current();
		
		// The flag is static, so a theme change seen by any instance is handled by the next resume
		// and then cleared. The update is posted to the next animation frame.
		if (mIsThemeChanged) {
			
			getWindow().getDecorView().postOnAnimation(new Runnable() {
				
				@Override
				public void run() {
					HtcCommonUtil.notifyChange(HTCCamera.this, 4);
					app.updateTheme();

				}
			});
			
			mIsThemeChanged = false;
		}
		
		// A changed font scale recreates the activity on the next animation frame.
		if (HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale)) {
			
			getWindow().getDecorView().postOnAnimation(new Runnable() {

				@Override
				public void run() {
					HTCCamera.this.recreate();
				}

			});
		}
		
		// Zero resources disable the transition animation.
		this.overridePendingTransition(0, 0);
		
		Intent i = new Intent("com.htc.eas.intent.pauseSync");
		i.putExtra("com.htc.eas.extra.tag", "com.android.camera.HTCCamera");
		this.sendBroadcast(i);
		
		this.broadcastStopVoiceRecording();
        if (this.cameraMode.getValue() == CameraMode.Video) {
        	broadcastStopFM();
			// Audio focus is requested only once until mHasAudioFocusForVideo is cleared.
			if (FeatureConfig.requestAudioFocusInVideoMode() && (mAudioManager != null) && (!mHasAudioFocusForVideo)) {
				mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
				mHasAudioFocusForVideo = true;
				LOG.V("HTCCamera", "onResume() - Request audio focus for video");
			}
			stopNotesRecording();
        } else if (DisplayDevice.isHalfPCB()) {
        	broadcastStopFM();
        }
		

		this.suspendBackgroundEncoding();

		this.setMaxBrightness();
		
		this.mIsSipExist = false;
		LOG.W("HTCCamera", "onResume() - mFocusingState = NO_FOCUSING");
		// Focusing state resets to 0 on each resume, so switchMode() no longer sees an in-progress
		// focus.
		mFocusingState = 0;
		this.raiseEvent(HTCCamera.EVENT_RESUMING, EventArgs.EMPTY);
		this.isActivityPaused.setValue(this.mPropertyOwnerKey, false);
		this.mActivityOnPause = false;
		// Lets doOnResume_after_preview() run once for this resume.
		this.mNeed_doOnResume = true;
		
		LOG.W("HTCCamera", "onResume() - mIdle = "+mIdle);
		
		// When not idle, the screen is kept on. When idle, the viewfinder is activated directly.
		if (!mIdle) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			resetScreenSaveTimer();
		} else {
			LOG.V("HTCCamera", "Start viewfinder directly, Activate, mFocused:" + mFocused);
			// A still-image launch on API 26 or later activates even without window focus.
			if(mNewIntent != null && mNewIntent.getAction()!= null && mNewIntent.getAction().equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				LOG.V("HTCCamera", "onResume() - activate for 2nd launch from lock screen in Android O");
				activate();
			}
			else if (mFocused) {
				activate();
			}
		}
		
		updateStatusBarState();

		this.launchingVideoEditor(false);

		if (mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
			this.notifyIceViewCameraReady(true);
			this.performActionsOnPreviewSurfaceCreated();
		}
		
		mIsBackQuit = false;
		
		final DevicePolicyManager dpm = ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE));			
		// When the device policy disables the camera, a toast is shown and the activity finishes
		// asynchronously. mIsOnResumeCompleted then stays false.
		if(dpm.getCameraDisabled(null)) {
			LOG.V("HTCCamera", "Camera is disabled by DevicePolicyManager");
			Toast mtoast = Toast.makeText(this, R.string.forbidden_camera, Toast.LENGTH_LONG);
			mtoast.show();
			invokeAsync(new Runnable() {
				@Override
				public void run() {
					finish();
				}				
			}, 1L);
		} else {
			this.mIsOnResumeCompleted = true;
			LOG.V("HTCCamera", "onResume() - end mFocused:" + mFocused + " mForceHideKeyguard:"+mForceHideKeyguard+" mResume:"+mResume+" mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum+" mHasToClearThumbnail:"+mHasToClearThumbnail);
			LOG.W("HTCCamera", "onResume() - end");
		}
		
	}
	
	/**
	 * Runs once per resume. The flag set in onResume_l() is cleared on the first call.
	 */
	private void doOnResume_after_preview() {
		LOG.W("HTCCamera", "doOnResume_after_preview() - start");
		
		if (this.mNeed_doOnResume == false) {
			LOG.W("HTCCamera", "doOnResume_after_preview() - not need to do");
			return;
		}

		this.mNeed_doOnResume = false;

		this.mIntentManager.resetLaunchedby();
		
	    IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
	    filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);

	    IntentFilter filter2 = new IntentFilter("com.htc.camera2.intent.action.CLOSE_CAMERA");

	    IntentFilter filter_autotest = new IntentFilter();
	    filter_autotest.addAction("com.htc.arale.runner.intent.action.DOACTION");
	    filter_autotest.addAction("com.htc.arale.runner.intent.action.GETVALUE");

		// All three registrations share one try, so if one throws, those after it are skipped.
		try {
			this.registerReceiver(this.mPartitonReceiver, filter);
			// Only senders holding the given permission can deliver these broadcasts.
			this.registerReceiver(this.mControlIntentReceiver, filter2, "com.htc.camera2.permission.CONTROL", null);
			this.registerReceiver(mAutoTestReceive, filter_autotest, "htc.permission.AUTOTEST_INTENT", null);
			} catch (Exception e) {
			LOG.E("HTCCamera", "registerReceiver failed!!", e);
		}


		this.mEnableSensorFocus = false;

		this.closeActionScreen();
		this.openCaptureUI();

		LOG.W("HTCCamera", "doOnResume_after_preview() - end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

    /**
     * Pause the activity.
     */
    @SuppressLint("HtcSynchronizedInUI")
    @Override
    protected void onPause() {
        // This runs before the permission guard, so Lens is paused even when setup never
        // completed.
        if(mLensApi != null) {
            mLensApi.onPause();
        }
        // A null mMainThread means setup never ran (the log reports missing permission). Only the
        // Lens pause, the ice-view notification and super.onPause run in that case. Android
        // requires super.onPause on every path.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onPause() - no permission granted!");
            notifyIceViewCameraReady( false );
        	super.onPause();
            return;
        }
        LOG.W("HTCCamera", "onPause() - start");
        // Hide HDR processing toast
        showHideHdrProcessingToast(false);
        if(FeatureConfig.isEnableForegroundService()) {
            LOG.W("HTCCamera", "onPause() - startCheckEncodeCompletedTimer");
            CameraApplication.current().startCheckEncodeCompletedTimer();
        }
        // Enable phone dialer
        final CameraTelephonyManager cameraTelephonyManager = (CameraTelephonyManager) this.getComponentManager().getComponent(ICameraTelephonyManager.class);
        if (cameraTelephonyManager != null) {
            LOG.V("HTCCamera", "onPause() - enable phone dialer");
            cameraTelephonyManager.enablePhoneDialer();
        }

        // Stop recording anyway.
        LOG.V("HTCCamera", "onPause() - Stop recording");
        // Recording is stopped here, while the camera is still open; the camera is closed further
        // down. The recording block on the capture UI is released with it.
        if ( mCurrentVideoCaptureHandle != null){
            mCameraThread.stopVideoRecording(mCurrentVideoCaptureHandle, false, true);
            mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
            mRecordingBlockHandle = null;
        }
        // Window
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Pause
        mResume = false;
        checkByPassState();

        // Pausing is set before EVENT_PAUSING is raised and cleared only after isActivityPaused is
        // true. Observers therefore always see one of the two flags set during the transition.
        this.isActivityPausing.setValue(this.mPropertyOwnerKey, true);

        overridePendingTransition(0, 0);

        // Raise event
        this.raiseEvent(EVENT_PAUSING, EventArgs.EMPTY);

        // Update preview state

        this.resetPreviewState();
        this.isPreviewStarting.setValue(this.mPropertyOwnerKey, false);
        this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);

        // Update flags
        this.isActivityPaused.setValue(this.mPropertyOwnerKey, true);
        this.isActivityPausing.setValue(this.mPropertyOwnerKey, false);

        // Update state of taking picture if necessary
        switch (this.takingPictureState.getValue()) {
            case Ready:
            case Starting:
                this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
                break;

            case TakingPicture:
                LOG.V("HTCCamera", "rollback TakingPictureState to TakingPictureState.Preparing for without capture fail notification case");
                this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);

                // Unblock capture UI
                if(mTakingPictureBlockHandle != null) {
                    mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
                    mTakingPictureBlockHandle = null;
                }

                // Unlock UI rotation
                if (mRotationManager != null) {
                    mRotationManager.unlockRotation(mTakingPictureLockHandle);
                    mTakingPictureLockHandle = null;
                }
                break;

            default:
                break;
        }

        this.isQuickLaunchState.setValue(this.mPropertyOwnerKey, true);
        this.isResettingToDefault.setValue(this.mPropertyOwnerKey, false);


        // Clear pending UI message
        this.mUIHandler.removeMessages(10107);

        //Update flags
        mIsOnResumeCompleted = false;
        mActivityOnPause = true;
        mIsUIReady = false;
        m_NeedTriggerRecord = false;
        this.mPendingTakingPictureStartTime = null;
        this.mChangingModeHandle = null;
        m_NeedTapCapture = false;
        mIsPinchZoomed = false;
        mIsLaunching = false;

        this.isSwitchingCamera.setValue(this.mPropertyOwnerKey, false);
        this.isSwitchingCameraMode.setValue(this.mPropertyOwnerKey, false);

        //Update handle
        mStartingPreviewHandle = null;
        // Reset so the next start of preview counts failures from zero.
        mStartingPreviewFailureCount = 0;

        // Clear focus state
        if(this.isAutoFocusing.getValue()) {
            LOG.W("HTCCamera","onPause() - Clear focus state");
            mFocusingState = 1;
            this.cancelAutoFocus();
        }
        this.resetFocusMode();
        mIsTouchFaceFocus = false;

        LOG.W("HTCCamera","onPause() - mIsUIReady = false");

        // Restore brightness
        setOldBrightness();
        // Restore audio stream volume
        if(mAudioManager != null){
            mAudioManager.restoreAudioStreamVolume();
        }

        // Enable vibration again
        mCameraThread.enableVibration();

        // Abandon audio focus
        if(mAudioManager != null && mHasAudioFocusForVideo){
            mAudioManager.abandonAudioFocus();
            mHasAudioFocusForVideo = false;
        }

        // Clear message handler
        MessageHandler.removeCallbacks(mUIHandler, mUpdateRecordingTimeRunnable);
        MessageHandler.removeMessages(mUIHandler, 30);

        bFocusFromPress = false;

        // Only Ready and Starting go back to Preparing. Other recording states are kept.
        switch (this.recordingState.getValue()) {
            case Ready:
            case Starting:
                this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
                break;

            default:
                break;
        }

        // When not idle, the action screen is closed and the activity marked idle. Otherwise only
        // the screensave view is hidden.
        if (!mIdle){
            LOG.W("HTCCamera","onPause mIdle is false");
            closeActionScreen();
            mIdle = true;
        } else {
            LOG.W("HTCCamera", "onPause mIdle is true");
            if( mScreensave != null )
                mScreensave.setVisibility(View.GONE);
        }
        MessageHandler.removeMessages(mUIHandler, 36);

        // This must be computed before doOnPause, which reads mNeed_unregisterReceiver. Receivers
        // are kept registered only when a resume is pending and there is no power warning.
        if (mNeed_doOnResume && !isPowerWarning()) {
            mNeed_unregisterReceiver = false;
        } else {
            mNeed_unregisterReceiver = true;
        }
        LOG.W("HTCCamera", "OnPause - Freeze UI !!!");
        final Intent intent = new Intent("com.htc.eas.intent.resumeSync");
        intent.putExtra("com.htc.eas.extra.tag", "com.android.camera.HTCCamera");
        this.sendBroadcast(intent);
        this.doOnPause();

        // Stop preview
        if (mCameraThread != null) {
            // Cancel taking picture if necessary
            mCameraThread.cancelTakingPicture();

            final CameraController cameraController = mCameraThread.getCameraController();

            if (cameraController != null) {
                try {
                    {
                        LOG.W("HTCCamera","onPause +++stopPreview()");
                        // API V1 stops preview on the Camera object. Any other API stops the
                        // repeating request through the static CameraController call.
                        if (cameraController.getCameraAPI() == CameraAPI.V1) {
                            cameraController.getCamera().stopPreview();
                        } else {
                            CameraController.stopAPI2PreviewRepeating();
                        }
                        LOG.W("HTCCamera","onPause ---stopPreview()");
                    }
                }
                catch(final Throwable ex) {
                    LOG.E("HTCCamera", "onPause() - Cannot stop preview", ex);
                }
            }
            else {
                LOG.W("HTCCamera", "onPause() - No open camera, no need to stop preview");
            }

            // Pending preview start and camera open are cancelled before closeCamera.
            notifyIceViewCameraReady( false );
            mCameraThread.cancelStartingPreview();
            mCameraThread.cancelOpeningCamera();
            mCameraThread.closeCamera();
        }

        // Clear pending message
        MessageHandler.removeMessages(mUIHandler, 85);

        GifGenerator.getInst(this).setState(GifGenerator.GifGenerator_State.Undo);
        this.resumeBackgroundEncoding();
        try{
            // A failure to clear FLAG_SECURE is logged and pause continues.
            this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE);
        }catch (Exception e)
        {
            LOG.E("HTCCamera","onPause - Remove Secure Flag failed",e);
        }
        super.onPause();
        mSessionHandle = new SessionHandle();
        mOnCreateProfTimer = null;
        mOnNewIntentProfTimer = null;
        setNavBarAutoRotate( false, 0 ); // default no rotation when HTCCamera is NOT active
        // Set only on a full pause. The early no-permission return above leaves it unchanged.
        mCheckingPermissionAgain = true;
        Util.clearHtcGalleryEnabledState();
        Util.clearAIClientEnabledState();
        LOG.W("HTCCamera", "onPause() - end");
    }

    /**
     * Stops the G-sensor and double-twist listeners and closes the self-timer. It unregisters
     * three receivers only when the activity was not launched by the camera service, onPause asked
     * for it, and there is no power warning.
     */
    public void doOnPause() {
        LOG.W("HTCCamera", "doOnPause() - start");
        mCanGSensorEnabled = false;
        stopAccelerometer();
        mCanDoubleTwistSensorEnabled = false;
        stopDoubleTwist();

        // Close self-timer
        if (this.isSelfTimerStarted.getValue())
            this.closeSelfTimer();

        LOG.W("HTCCamera", "OnPause - hide UI, set mMainLayout invisible");

        if (!mIsLaunchedByCameraService && mNeed_unregisterReceiver) {
            // One try covers all three calls, so an exception on one skips the ones after it.
            try {
            	if (!isPowerWarning()) {
                    this.unregisterReceiver(mPartitonReceiver);
                    this.unregisterReceiver(mControlIntentReceiver);
                    this.unregisterReceiver(mAutoTestReceive);
                }
        	}
            catch (Exception e) {
            	LOG.E("HTCCamera","unregisterReceiver failed!!", e);
            }
        }
        LOG.W("HTCCamera", "doOnPause() - end");
    }

    /**
     * Stop the activity.
     */
    @Override
    public void onStop() {
        // Same guard as onPause: without setup, only super.onStop runs.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onStop() - no permission granted!");
            super.onStop();
            return;
        }
        LOG.W("HTCCamera", "onStop() - start");
        super.onStop();

        notifyIceViewCameraReady( false );

        mStart = false;
        checkByPassState();

        // Raise event
        this.raiseEvent(EVENT_STOPPING, EventArgs.EMPTY);
        // Switches back to photo mode only in Video mode with both capture and recording idle, and
        // only if recording started from photo mode. The flag is cleared only on a successful
        // switch, so a failed switch is tried again on the next stop.
        if (    cameraMode.checkValueEquality(CameraMode.Video)
                && takingPictureState.checkValueEquality(TakingPictureState.Preparing)
                && recordingState.checkValueEquality(RecordingState.Preparing)) {
            if (mIsRecordingInPhotoMode) {
                LOG.V("HTCCamera", "onStop() - Switch back to photo mode");
                if (this.switchMode(CameraMode.Photo)) {
                    mIsRecordingInPhotoMode = false;
                } else {
                    LOG.E("HTCCamera", "onStop() - Fail to switch back to photo mode");
                }
            }
        }
        // Only mNewIntent is cleared here. mIntentBackup keeps the last intent.
        mNewIntent = null;
        LOG.W("HTCCamera", "onStop() - end");
    }

    /**
     * Destroy the activity.
     */
    @Override
    public void onDestroy() {

        if(null != m_MultiuWindowAlertDialog )
        {
            m_MultiuWindowAlertDialog.dismiss();
        }
        // When launched by the camera service, onPause and onStop are run explicitly from
        // onDestroy.
        if(mIsLaunchedByCameraService){
            onPause();
            onStop();
        }

        // These run before the permission guard, so the preloader and component loading tasks stop
        // even when setup did not complete.
        getPreLoader().shutdown();
        mComponentManager.stopLoadingTasks();



        // Without setup, doOnDestory still runs before super.onDestroy, but the theme observers
        // and bindings below are not touched.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onDestroy() - no permission granted!");
            this.doOnDestory();
            super.onDestroy();
            return;
        }
        LOG.W("HTCCamera", "onDestroy() - start");
        LOG.I("[ANALYTIC_com.htc.camera2]", "[press_back]close");
        this.doOnDestory();

        MessageHandler.removeMessages(mUIHandler, 36);
        // Release data manager resources
        BindingManager.clearBindings(this);
        HtcCommonUtil.unregisterThemeChangeObserver(0,
                mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1,
                mThemeChangeObserver);
        super.onDestroy();
        LOG.W("HTCCamera", "onDestroy() - end");
        LOG.I("[ANALYTIC_com.htc.camera2]", "[close_camera]complete");

    }


    /**
     * Releases everything the activity owns, in order. Components are deinitialized first. The
     * camera thread exits and is joined before being released. Events and properties are destroyed
     * only after their last use. Receivers are unregistered last.
     */
    private void doOnDestory() {
        LOG.W("HTCCamera", "doOnDestroy() - start");
        // Cache image managers are closed only when the foreground service is disabled. The work
        // is done under the class lock of Cam2CacheImageManager. Each YUV reader is closed and
        // nulled before its manager.
        if(!FeatureConfig.isEnableForegroundService()) {
            //update CacheImageManager
            synchronized (Cam2CacheImageManager.class) {
                if (mCacheImageManager != null) {
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager");
                    if (mCacheImageManager.mYUVImageReader != null) {
                        LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager.mYUVImageReader");
                        mCacheImageManager.mYUVImageReader.close();
                        mCacheImageManager.mYUVImageReader = null;
                    }
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager");
                    mCacheImageManager.close();
                    mCacheImageManager = null;
                }

                if (mCacheImageManager_Front != null) {
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front");
                    if (mCacheImageManager_Front.mYUVImageReader != null) {
                        LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front.mYUVImageReader");
                        mCacheImageManager_Front.mYUVImageReader.close();
                        mCacheImageManager_Front.mYUVImageReader = null;
                    }
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front");
                    mCacheImageManager_Front.close();
                    mCacheImageManager_Front = null;
                }
            }
        }

        // Deinitialize UI components
        mComponentManager.deinitializeComponents();

        // Cancel pending UI launch synchronized state
        this.cancelSynchronizedState(UILaunchState.PermissionChecked);

        // Release camera thread
        mCameraThread.exit();

        // Waits for the camera thread to finish. On interruption, the failure is logged and
        // teardown continues.
        try {
            mCameraThread.join();
        }
        catch (InterruptedException e) {
            LOG.E("HTCCamera", "doOnDestroy() - Joining with CameraThread has been interrupted");
        }
        // Both the read-only property and the Property object are set to false.
        this.setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING, false);
        this.isCameraThreadRunning.setValue(this.mPropertyOwnerKey, false);

        // Remove components
        mComponentManager.removeComponents();
        mComponentManager.release();
        mSensorManager = null;

        // Release IntentManager
        if(mIntentManager != null){
            mIntentManager.releaseIntentManager();
            mIntentManager = null;
        }

        // Close and release ActionScreen if it is existed now
        this.closeActionScreen();
        mActionScreen = null;

        // Release CameraThread
        if(mCameraThread != null){
            mCameraThread.release();
            mCameraThread = null;
        }

        // Release audio manager
        if(mAudioManager != null){
            mAudioManager.setParameters("CAMCORDER_MODE=OFF");
            mAudioManager = null;
        }

        // Destroy event and property
        LOG.V("HTCCamera", "Destroy events");
        Event.destroyAllEvents(this);
        LOG.V("HTCCamera", "Destroy properties");
        // From here on, the Property objects owned by mPropertyOwnerKey are gone. No setValue call
        // may follow.
        Property.destroyAllProperties(this.mPropertyOwnerKey);

        mUIHandler.release();

        if(mThreadMonitor != null){
            mThreadMonitor.abort();
            mThreadMonitor = null;
        }
        // Remove CameraApplication event handler

        final CameraApplication app = CameraApplication.current();
        app.removeEventHandler(CameraApplication.EVENT_THEME_ID_UPDATED, mUpdateThemeIDHandler);
        app.removeEventHandler(CameraApplication.EVENT_UNHANDLED_EXCEPTION, mUnhandledExceptionHandler);
        // The application is told this instance is gone only after both of its handlers have been
        // removed.
        app.notifyInstanceDestroyed(this);

        // Unregister receivers only when the main thread has been set up

        if (mMainThread != null) {

            // Each receiver has its own try, so one failed unregister does not skip the others.
            try {
                unregisterReceiver(mScreenReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver mScreenReceiver failed!!", e);
            }
            try {
                unregisterReceiver(mDotMatrixReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver failed!!", e);
            }
            try {
                unregisterReceiver(mHomeKeyPressedReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver HomeKeyPressedReceiver failed!!", e);
            }
        }

        LOG.W("HTCCamera", "doOnDestroy() - end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LOG.V("HTCCamera", "onNewIntent()");
        // Without all permissions, the intent is passed to super only and not stored.
        if( !mHTCCameraHasAllPermission ){
            LOG.W("HTCCamera","onNewIntent() - no permission granted!");
        	super.onNewIntent(intent);
            return;
        }
        super.onNewIntent(intent);
        mNewIntent = intent;

        // Update flag
        mReceiveNewIntent = true;
        // Written under mPermissionCheckLock.
        synchronized (mPermissionCheckLock){
            mCheckingPermission = true;
        }
        // The intent is stored twice: mNewIntent is cleared on stop, mIntentBackup is not.
        mIntentBackup = intent;
        checkPermissions();
    }

	//
	// override
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOG.W("HTCCamera", "onActivityResult: " + resultCode);
		if(requestCode == FLAG_LOCAL_GUIDE_RESULT_CODE && resultCode == Activity.RESULT_OK)
		{
	        LOG.V("HTCCamera", "onActivityResult:update");
	        
	        ICaptureBar captureBar;
	        if((captureBar = mComponentManager.getComponent(ICaptureBar.class)) != null)
	        	captureBar.updateLocalGuideButton(data.getIntExtra("update",-1));
	        else
	        	LOG.W("HTCCamera", "onActivityResult() - Cannot find ICaptureBar interface");
		}
		else if(requestCode == 100)
		{
			LOG.W("HTCCamera", "onActivityResult: requestCode = AlbumGifStarter.ALBUM_REQUEST_CODE");
			AlbumGifStarter.getInst(this).handleOnActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == 101 && resultCode == Activity.RESULT_OK)
		{
	        LOG.W("HTCCamera", "onActivityResult: requestCode = CommonActionScreen.SHAREVIA_REQUEST_CODE");
	        // The share target chose the intent, so it may start only another app's screen.
	        ComponentName target = (data != null ? data.resolveActivity(getPackageManager()) : null);
	        if(target != null && !getPackageName().equals(target.getPackageName()))
	        	startActivity(data);
		}
		else
		{
			if(requestCode == 102 && resultCode == Activity.RESULT_OK)
			{
		        LOG.W("HTCCamera", "onActivityResult: requestCode = ShoppingCameraUI.GO_NETWORK_SETTING");
			}
			if(requestCode == 103 && resultCode == Activity.RESULT_OK)
			{
		        LOG.W("HTCCamera", "onActivityResult: requestCode = HyperlapseVideoUI.LAUNCH_VIDEO_EDITOR");
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				switch(Global.REQUEST_CODE.values()[requestCode])
				{
					case INTENT_ALBUM_RESULT:
					{
						//capture becomes default mode
						openCaptureUI();
						break;
					}
					case REQUEST_CODE_CROP_MSG:
					{
						setResult(Activity.RESULT_OK, data);
						finish();
						break;
					}
					default:
					{
						LOG.W("HTCCamera", "onActivityResult Unsupported REQUEST_CODE"+Global.REQUEST_CODE.values()[requestCode]);
						break;
					}
				}
			}
		}
	}

	
	//
	// private methods
	//
	
	private void onNewIntent_l(Intent intent)
	{
		// Begin
		LOG.W("HTCCamera", "onNewIntent: " + intent.getComponent().getClassName());
		mOnNewIntentProfTimer = Profiler.startTimer("HTCCamera.OnNewIntent");
		
		mIsLaunching = true;
		mIsFirstPreviewStarted = true;
		// [Camera] Force hide keyguard when new intent.
		mForceHideKeyguard = true;
        LOG.W("HTCCamera", "onNewIntent: mHasToClearThumbnail=true,mHideKeyguardWhenEnterAlbum=false");
		mHasToClearThumbnail = true;
		mHideKeyguardWhenEnterAlbum = false;

		checkByPassState();

		// Initialize IntentManager
		mIntentManager.initManager(intent);
		mCanGoogleVoiceCapture = isCanGoogleVoiceCapture(intent);

		// Set new mode to camera thread
		if(mCameraThread != null)
		{
			mCameraThread.changeMode(cameraMode.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
			mCameraThread.resetZoom(true);
		}

		// Raise event
		raiseEvent(EVENT_NEW_INTENT, new IntentEventArgs(intent));
		updateSelfTimerInterval();
		// Open camera
		if(mCameraThread != null)
		{
			mCameraThread.openCamera(cameraType.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
		}

		// End
		LOG.W("HTCCamera", "onNewIntent: " + intent.getComponent().getClassName());
	}

	private void changetoCameraMode(boolean isUiOnly, boolean bStartPreview)
	{
		LOG.V("HTCCamera", "Change mode to Camera, isUiOnly = " + isUiOnly);
		if (cameraMode.getValue() == CameraMode.Photo)
		{
			LOG.E("HTCCamera", "Change mode to Camera - but current mode is Camera !!");
			return;
		}
		isSwitchingCameraMode.setValue(mPropertyOwnerKey, true);
		switchingCameraModeEvent.raise(HTCCamera.this, new OneValueEventArgs<CameraMode>(CameraMode.Photo));
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			mChangingModeHandle = mCameraThread.changeMode(CameraMode.Photo, cameraAPI.getValue(), captureSessionType.getValue());
			// Replace the secondary preview handle.
			mStartingPreviewHandle = mChangingModeHandle;
			LOG.V("HTCCamera", "changetoCameraMode() - Handle : ", mChangingModeHandle);
		}
		LOG.W("HTCCamera", "changetoCameraMode() - set mWaitResetSettings to true");
		// [Camera] Start preview
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			if(getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				if(bStartPreview)
					this.startPreview(null);
			}
			else
			{
				mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);
				setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
				isPreviewStarting.setValue(mPropertyOwnerKey, true);
				isPreviewStarted.setValue(mPropertyOwnerKey, false);
				isFirstPreviewFrameReceived.setValue(mPropertyOwnerKey, false);
			}
		}
		cameraMode.setValue(mPropertyOwnerKey, CameraMode.Photo);
		if (mAudioManager != null && mHasAudioFocusForVideo)
		{
			mAudioManager.abandonAudioFocus();
			mHasAudioFocusForVideo = false;
			LOG.V("HTCCamera", "changetoCameraMode() - Abandon audio focus for video");
		}
		if(isActivityPaused.getValue())
			isSwitchingCameraMode.setValue(mPropertyOwnerKey, false);
	}

	private void changetoVideoMode(boolean isUiOnly, boolean bStartPreview)
	{
		LOG.V("HTCCamera", "Change mode to Video, isUiOnly = " + isUiOnly);
		if (cameraMode.getValue() == CameraMode.Video)
		{
			LOG.E("HTCCamera", "Change mode to Video - but current mode is Video !!");
			return;
		}
		isSwitchingCameraMode.setValue(mPropertyOwnerKey, true);
		switchingCameraModeEvent.raise(HTCCamera.this, new OneValueEventArgs<CameraMode>(CameraMode.Video));
		broadcastStopFM();
		broadcastStopMusic();
		stopNotesRecording();
		if (FeatureConfig.requestAudioFocusInVideoMode() && mAudioManager != null && !mHasAudioFocusForVideo)
		{
			mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
			mHasAudioFocusForVideo = true;
			LOG.V("HTCCamera", "changetoVideoMode() - Request audio focus for video");
		}
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			mChangingModeHandle = mCameraThread.changeMode(CameraMode.Video, cameraAPI.getValue(), captureSessionType.getValue());
			// Replace the secondary preview handle.
			mStartingPreviewHandle = mChangingModeHandle;
			LOG.V("HTCCamera", "changetoVideoMode() - Handle : ", mChangingModeHandle);
		}
		LOG.W("HTCCamera", "changetoVideoMode() - set mWaitResetSettings to true");
		// [Camera] Start preview
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			if(getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				if(bStartPreview)
					this.startPreview(null);
			}
			else
			{
				mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);
				setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
				isPreviewStarting.setValue(mPropertyOwnerKey, true);
				isPreviewStarted.setValue(mPropertyOwnerKey, false);
				isFirstPreviewFrameReceived.setValue(mPropertyOwnerKey, false);
			}
		}
		cameraMode.setValue(mPropertyOwnerKey, CameraMode.Video);
		if(isActivityPaused.getValue())
			isSwitchingCameraMode.setValue(mPropertyOwnerKey, false);

	}
	
    private void setMaxBrightness()
    {
    }
	

	private void setOldBrightness()
	{
	}

	//
	// public methods
	//
	
	
	public void resetAutoCaptureTask()
	{
		mIsSelfPortraitTask = false;
	}
	
	public boolean isAutoCaptureTask()
	{
		return mIsSelfPortraitTask;
	}
	
	public Handler getMainHandler()
	{
		return mUIHandler;
	}

	public final Thread getMainThread()
	{
		return mMainThread;
	}

	public final boolean isActionScreenOpen()
	{
		UIState state = actionScreenState.getValue();
		return state == UIState.Opened || state == UIState.Opening;
	}
	
	/**
	 * Called when a media is saved.
	 * @param e Media save event arguments.
	 */
	public void onMediaSaved(MediaSaveEventArgs e)
	{
		LOG.V("HTCCamera", "onMediaSaved() - start");
		// Fire event
		raiseEvent(EVENT_MEDIA_SAVED, e);
		LOG.V("HTCCamera", "onMediaSaved() - end");
	}

	
	public final void returnRequestedMedia()
	{
		// Return requested media to caller in service mode.
		if (!isServiceMode())
		{
			LOG.W("HTCCamera", "Returning media from non-service mode");
			return;
		}
		if (mCameraThread == null)
			return;

		
		Uri requestedSaveUri = mIntentManager != null ? mIntentManager.getSaveUri() : null;
		String requestedCropValue = mIntentManager != null ? mIntentManager.getCropValue() : null;
		
		// Return to caller
		if (requestedCropValue!=null)
		{
			LOG.V("HTCCamera", "Has Crop Extras , pass to CropImage Activity");
			Bundle myExtras = getIntent().getExtras();
			if (myExtras!= null) 
			{
				if (requestedSaveUri!= null)
					myExtras.putParcelable(MediaStore.EXTRA_OUTPUT, requestedSaveUri);
				else
					myExtras.putBoolean("return-data", true);
			}
			
			// send to crop image activity
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");

			Uri uri;
			if (Util.isHtcGalleryEnabled(this))
				uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
			else
				uri = mCameraThread.getLastContentUri();
			intent.setData(uri);
			
			int flag=0;
	        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
			intent.setFlags(flag);
			
	        if (myExtras != null)
	        	intent.putExtras(myExtras);
			startActivityForResult(intent, Global.REQUEST_CODE.REQUEST_CODE_CROP_MSG.ordinal());
		} 
		else
		{	// return jpeg data or uri.
			byte[] jpegData = null;
			if(mCameraThread != null)
				jpegData = mCameraThread.getJpegData();
			Intent intent = new Intent();
			switch (mStartMode)
			{
			case ContactsPhoto:
			{
				if(jpegData == null)
				{
					LOG.W("HTCCamera", "contacts - jpeg data is null !!");
					break;
				}
				if(requestedSaveUri != null)
					this.writeDataToUri(requestedSaveUri, jpegData);
				// [Resolution] Get contact resolution
				if (DisplayDevice.captrueFullSize())
				{
					ICaptureResolutionManager resManager = mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
					Resolution photoRes = resManager != null ? resManager.photoResolution.getValue() : null;
					Resolution contactRes = resManager != null ? resManager.contactPhotoResolution.getValue() : null;
					Bitmap cropBitmap = null; 
					if(photoRes != null && contactRes != null)
						cropBitmap = Util.cropSquareImg(jpegData, photoRes != null ? photoRes.getWidth() : 0, photoRes != null ? photoRes.getHeight() : 0,
							Math.min(Math.min(photoRes.getWidth(), photoRes.getHeight()), contactRes.getWidth()));
					else
						LOG.E("HTCCamera", "returnRequestedMedia() - Cannot get photo resolution");
					if (cropBitmap != null)
						intent.setAction("inline-data").putExtra("data", cropBitmap);
					else
						LOG.E("HTCCamera", "return jpeg decode error!!");
				}
				else
					intent.putExtra("jpeg_data", jpegData);
				break;
			}
			case SquarePhoto:
			{
				if(jpegData == null)
				{
					LOG.W("HTCCamera", "square - jpeg data is null !!");
					break;
				}
				if(DisplayDevice.captrueFullSize())
				{
					ICaptureResolutionManager resManager = mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
					Resolution photoRes = resManager != null ? resManager.photoResolution.getValue() : null;
					Bitmap cropBitmap = null;
					if(photoRes != null)
					{
						cropBitmap = Util.cropSquareImg(jpegData, photoRes != null ? photoRes.getWidth() : 0, photoRes != null ? photoRes.getHeight() : 0,
								this.mIntentManager != null ? this.mIntentManager.getSquarePictureSize() : DisplayDevice.DEFAULT_SQUARE_PICTURE_SIZE);
					}
					else
						LOG.E("HTCCamera", "returnRequestedMedia() - Cannot get photo resolution");
					if (cropBitmap != null)
						intent.setAction("inline-data").putExtra("data", cropBitmap);
					else
						LOG.E("HTCCamera", "return jpeg decode error!!");
				}
				else
				{
					Uri uri;
					if (Util.isHtcGalleryEnabled(this))
						uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
					else
						uri = mCameraThread.getLastContentUri();
					intent.setData(uri);

					int flag=0;
			        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
					intent.setFlags(flag);
					LOG.W("HTCCamera", "return request:" + uri); 
				}
				break;
			}
			default:
			{
				if (requestedSaveUri!= null)
				{
					if(cameraMode.getValue() == CameraMode.Photo)
					{
						setResult(Activity.RESULT_OK);

						// For write to URI
						saveAndFinish(requestedSaveUri, jpegData);
						return;
					}
					else 
					{       
						intent.setData(requestedSaveUri);

						int flag=0;
				        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						intent.setFlags(flag);	
						LOG.V("HTCCamera","return video request uri");
					}
				}
				else
				{
					Uri uri;
					if (Util.isHtcGalleryEnabled(this))
						uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
					else
						uri = mCameraThread.getLastContentUri();
					if (uri != null)
					{
						intent.setData(uri);

						int flag = 0;
						flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						intent.setFlags(flag);
					}
					LOG.W("HTCCamera", "return request:" + uri);
				}
				
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					if(mCameraThread != null && cameraMode.getValue() == CameraMode.Photo)
					{
						if(jpegData != null)
						{
							Bitmap bmp = Util.makeBitmap(jpegData, -1, 1024*100, android.graphics.Bitmap.Config.ARGB_8888);
							if (bmp != null)
							{
								intent.setAction("inline-data").putExtra("data", bmp);
								LOG.V("HTCCamera", String.format("action = inline-data, data: %d x %d, size: %d", 
									bmp.getWidth(),
									bmp.getHeight(),
									bmp.getByteCount()));
							}
							else
								LOG.E("HTCCamera", "return jpeg decode error!!");
						}
						else
							LOG.W("HTCCamera", "inline-data - jpeg data is null !!");
					}
				break;
			}
			}
			// clean the jpeg
			if(mCameraThread != null)
				mCameraThread.resetJpegData();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	private void saveAndFinish(Uri contentUri, byte[] data)
	{
		if(contentUri != null)
		{
			LOG.W("HTCCamera", "saveAndFinish() - contentUri = '" + contentUri + "'");
			if(data != null)
				this.writeDataToUri(contentUri, data);
			else
				LOG.E("HTCCamera", "saveAndFinish() - data = NULL");
		}
		else
		{
			LOG.E("HTCCamera", "saveAndFinish() - contentUri = NULL");
		}
		this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
		this.finish();
	}
	
	
	private void writeDataToUri(Uri contentUri, byte[] data)
	{
		if(contentUri == null || data == null)
			return;
		OutputStream outputStream = null;
		if("file".equals(contentUri.getScheme()))
		{
			// Make sure the target directory exists for file URIs.
			LOG.V("HTCCamera", "saveAndFinish() file - Check directory path");
			String dirPath = Path.getDirectoryPath(contentUri.getPath());
			FileUtility.createDirectories(dirPath);
		}
		try
		{
			// File output
			LOG.V("HTCCamera", "saveAndFinish() - Opening file");
			outputStream = this.getContentResolver().openOutputStream(contentUri);
			LOG.V("HTCCamera", "saveAndFinish() - Writing data");
			outputStream.write(data);
			LOG.V("HTCCamera", "saveAndFinish() - Writing completed");
		}
		catch(Throwable ex)
		{
			LOG.E("HTCCamera", "saveAndFinish() - Cannot save data to '" + contentUri + "'", ex);
		}
		finally
		{
			LOG.V("HTCCamera", "saveAndFinish() - Closing file");
			FileUtility.closeSilently(outputStream);
			LOG.V("HTCCamera", "saveAndFinish() - File closed");
		}
	}
	
	
	public final Duration getRequestedDurationLimit()
	{
		return this.mIntentManager != null ? this.mIntentManager.getDurationLimit() : null;
	}
	
	/**
	 * Check if higher quality should be requested.
	 * @return 1 if high video quality is requested, 0 if not, and -1 if mIntentManager is null or the request is neither Notes nor Unknown_Service
	 */
	public int RequestVideoQualityLevel() {
		int iRet = -1;
		
		if(mIntentManager == null) {
			LOG.E("HTCCamera", "isRequestHighQualityVideo() - mIntentManager == null");
		} else if(mIntentManager.mRequestName.equals(IntentManager.RequestName.Notes) || mIntentManager.mRequestName.equals(IntentManager.RequestName.Unknown_Service)) {
			iRet = (mIntentManager.IsHighVideoQuality() ? 1 : 0);
		}
		
		return iRet;
	}
	    
	/**
	 * Take picture.
	 * @param strTriggerSource The name of trigger source. (It will keep with the last returned value of HTCCamera.lastTakingPictureTriggerSource)
	 * @return True if capture starts or is pending, false if capture failed.
	 */
	public final boolean takePicture(String strTriggerSource)
	{
		LOG.V("HTCCamera", "takePicture('", strTriggerSource, "')");
		if(strTriggerSource == null){
			LOG.E("HTCCamera", "takePicture() - parameter is invalid");
			return false;
		}
		
		if(mCameraThread==null){
			LOG.E("HTCCamera", "takePicture() - No camera thread");
			return false;
		}
		
		// The handle is static, so an HDR processing dialog held through any instance blocks
		// capture here.
		if(m_HdrProcessingDialogHandle!=null){
			LOG.E("HTCCamera", "takePicture() - m_HdrProcessingDialogHandle is noy null. Reject capture");
			return false;
		}
		
		LOG.V("HTCCamera", "takePicture() - set isSuspendInSightSeeing to false");
		// These two steps run before the disabled, pausing and paused checks. Even a press that is
		// then rejected ends sightseeing suspension and resets the screen-save timer.
		this.isSuspendInSightSeeing.setValue(mPropertyOwnerKey,false);
		this.resetScreenSaveTimer();
		
		// Capture is disabled
		if (this.isCaptureDisabled.getValue()){
			LOG.W("HTCCamera", "takePicture() - Capture is disabled");
			return false;
		}
		
		// Activity is pausing
		if (this.isActivityPausing.getValue()){
			LOG.E("HTCCamera", "takePicture() - Activity is pausing");
			return false;
		}
		
		// Activity is paused
		if (this.isActivityPaused.getValue()){
			LOG.E("HTCCamera", "takePicture() - Activity is paused");
			return false;
		}
		// Any settings menu state other than Closed defers the capture. An open menu is asked to
		// close, the trigger source is kept in m_strTakePictureSource, m_ReTriggerCaptureAgain is
		// set, and false is returned, so the caller sees no capture yet.
		if(!settingsMenuState.getValue().equals(UIState.Closed)){
			if(settingsMenuState.getValue().equals(UIState.Opened) && (mSlideableMenuUI!=null)){
				mSlideableMenuUI.closeSlideableMenu();
			}
			LOG.W("HTCCamera", "takePicture() - settingsMenuState is not ready, current state is:"+settingsMenuState + " retrigger capture after ready!");
			m_strTakePictureSource = strTriggerSource;
			m_ReTriggerCaptureAgain = true;
			return false;
		}
		// The menu is Closed here, so the deferred-capture flag is cleared. It stays set only
		// while a request is waiting on the menu.
		m_ReTriggerCaptureAgain = false;
		
		if (this.mIdle){
			LOG.E("HTCCamera", "takePicture() - Screen-save mode");
			return false;
		}
		
		//check if one of sina camera features
		if(this.sinaCamera_IsGifMode()){
			this.mGifModeController = (GifModeController) this.mCameraThread.getComponent("Gif Mode Controller");
			if(this.mGifModeController == null) {
				LOG.E("HTCCamera", "takePicture() - mGifModeController not found");
				return false;
			}
			
			if(this.mGifModeController.getTempFileSavingPath(this) == null) {
				// show toast
	             IToastManager tm = this.mComponentManager.getComponent(IToastManager.class);
	             if(tm != null) {
	                 tm.showToast(R.string.not_enough_space);
	             }
	             else {
	                 LOG.W("HTCCamera", "takePicture() - No IToastManager interface");
	             }
				return false;
			}
		}

		if (this.cameraMode.getValue() == CameraMode.Video){
			// Video snapshot needs device support and a recording that is Started or Paused. &&
			// binds before ||, so this reads unsupported OR (not Started AND not Paused).
			if ((DisplayDevice.supportVideoSnapshot() == false) ||
					(this.recordingState.equals(RecordingState.Started) == false) && (this.recordingState.equals(RecordingState.Paused) == false)){
				LOG.E("HTCCamera", "takePicture() - Cannot take picture in video mode, recording state is "+recordingState);
				return false;
			}

			{
				EffectBase effectScene = null;
				if(this.mEffectManager!=null){
					effectScene = this.mEffectManager.currentVideoScene.getValue();
				}
				if(effectScene != null && effectScene instanceof SlowMotionScene){
					LOG.E("HTCCamera", "takePicture() - Cannot take picture in slow motion mode");
					return false;
				}

				// check resolution.
				ICaptureResolutionManager captureResolution = this.mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
				if(captureResolution == null){
					LOG.E("HTCCamera", "takePicture() - No ICaptureResolutionManager interface");
					return false;
				}
				Resolution videoResolution = captureResolution.videoResolution.getValue();
				if(videoResolution.isMmsVideo()){
					LOG.E("HTCCamera", "takePicture() - Cannot take picture in MMS video recording");
					return false;
				}
				if(videoResolution.is4K2KVideo()){
					LOG.E("HTCCamera", "takePicture() - Cannot take picture in 4K2K video recording");
					return false;
				}

				LOG.W("HTCCamera", "takePicture() - Take picture during video recording");
			}
		}

		
		// Only start modes supporting photo capture can use this function
		if (mStartMode.supportsPhotoMode == false){
			LOG.E("HTCCamera", "takePicture() - Cannot take picture in current start mode (" + mStartMode + ")");
			return false;
		}
		
		// Check dialog
		if (this.hasDialog.getValue()){
			LOG.E("HTCCamera", "takePicture() - There is still a visible dialog");
			return false;
		}
		
		// Check pop-up bubble
		if (this.hasPopupBubble.getValue()){
			LOG.E("HTCCamera", "takePicture() - There is still a visible pop-up bubble");
			return false;
		}
		
		CameraController cameraController = mCameraThread.getCameraController();
		if(cameraController != null){
			boolean bCanTakePic = true;
			// Only Camera API V2 has a readiness check; other APIs always count as ready.
			if(cameraController.getCameraAPI() == CameraAPI.V2){
				if(!cameraController.ReadyToCaptureAPI2()){
					bCanTakePic = false;
				}
			}
			
			if(!bCanTakePic){
				LOG.W("HTCCamera", "takePicture() - CameraController is not ready to capture. API2");
				return true;
			}
		}else{			
			LOG.E("HTCCamera", "takePicture() - CameraController is null.");
			return true;
		}
		
		// Capture while focusing
		if(mFocusingState == 1){
			// This branch runs while focus is in progress (mFocusingState 1). The press is only
			// recorded: mFocusingState becomes 3 and the picture state Starting, and no capture is
			// issued here. The self-timer, storage, UI-block and picture-state checks of the other
			// branch are all skipped. A press while the state is not Ready is rejected.
			if(takingPictureState.equals(TakingPictureState.Ready)){
				LOG.W("HTCCamera", "takePicture() - Taking picture when focusing - mFocusingState = FOCUSING_PRESS_CAPTURE");
				mFocusingState = 3;
				if (this.cameraMode.isValueEquals(CameraMode.Photo) && (this.isFastShotToShotMode() == false) && (this.isGrayOutCaptureUIMode() == false)){
					this.closeCaptureUI();
				}
				this.lastTakingPictureTriggerSource.setValue(mPropertyOwnerKey,strTriggerSource);
				this.takingPictureState.setValue(mPropertyOwnerKey,TakingPictureState.Starting);
			}else{
				LOG.E("HTCCamera", "takePicture() - Taking picture when focusing, but taking picture state is " + takingPictureState);
				return false;
			}
		}else{
			// Cancel timer
			if (this.isSelfTimerStarted.getValue()){
				// A press while the self-timer runs cancels it and does not capture.
				this.closeSelfTimer();
				return false;
			}
			
			// Check taking picture state
			switch (this.takingPictureState.getValue()){
				// A press during an ongoing capture is queued only in fast shot-to-shot photo mode
				// without an action screen. Just one request is kept: the start time is
				// overwritten, so repeated presses collapse into the newest one. True is returned
				// although nothing starts now.
				case TakingPicture:
				case Preparing:
					if (this.cameraMode.isValueEquals(CameraMode.Photo) && this.isFastShotToShotMode()  && (this.needsActionScreen() == false)){
						LOG.W("HTCCamera", "takePicture() - Take picture immediately after previous picture is completed");
						if (this.mPendingTakingPictureStartTime != null){
							LOG.W("HTCCamera", "takePicture() - Cancel previous pending taking picture");
						}
						this.mPendingTakingPictureStartTime = SystemClock.elapsedRealtime();
						this.lastTakingPictureTriggerSource.setValue(mPropertyOwnerKey,strTriggerSource);
						return true;
					}
					LOG.E("HTCCamera", "takePicture() - Cannot take picture immediately after previous picture is completed");
					return false;

				case Ready:
					break;
	
				// Starting is accepted only when mFocusingState is 3 or 2, as left by a press
				// during focusing; any other Starting is rejected.
				case Starting:
					if ((mFocusingState != 3) && (mFocusingState != 2)){
						LOG.E("HTCCamera", "takePicture() - Cannot take picture due to current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
						return false;
					}
					break;

				default:
					LOG.E("HTCCamera", "takePicture() - Cannot take picture due to current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
					return false;
			}
			
			// Capture UI is blocked
			if (this.isCaptureUIBlocked.getValue()){
				LOG.E("HTCCamera", "takePicture() - Captutre UI is blocked");
				return false;
			}
			
			// Start taking picture
			this.mPendingTakingPictureStartTime = null;
			// Any queued fast shot-to-shot request is dropped, because this press starts a capture
			// itself.
			this.mTakePictureStartProfTimer = Profiler.startTimer("HTCCamera.takePicture.start");
			
			// For contacts photo, storage data is not needed
			if ((mStartMode != CameraStartMode.ContactsPhoto) && (storageState.getValue() != StorageState.OK)){
				// Contacts photo mode skips the storage check; every other mode fails through
				// onTakingPictureFailed with StorageError. The capture UI has not been blocked yet
				// at this point, so no block handle is left behind.
				onTakingPictureFailed(new CaptureEventArgs(null,CaptureFailedReason.StorageError));
				return false;
			}
			if (FeatureConfig.isEnableForegroundService()) {
				LOG.W("HTCCamera", "takePicture() - start foreground service");
				CameraApplication.current().setCameraForegroundService(true);
			}
			
			
			// Block Capture UI
			LOG.W("HTCCamera", "takePicture() - Block Capture UI");
			// The capture UI is blocked before the self-timer and immediate paths split, so both
			// paths run with it held. The handle is kept in mTakingPictureBlockHandle.
			mTakingPictureBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Taking picture", 1);
			
			int captureDelay = 0;
			
			// Check selftimer
			boolean isPhotoMode = this.cameraMode.isValueEquals(CameraMode.Photo);
			if (isPhotoMode) {
				// The self-timer applies only in photo mode, so video snapshots never wait. The
				// interval is cast to int, and its default is Duration.ZERO, so there is no delay
				// unless the property is set.
				captureDelay = (int)this.getProperty(PROPERTY_SELF_TIMER_INTERVAL).getSeconds();
			}
			// Face-triggered and selfie panorama captures ignore the self-timer. The trigger
			// sources are matched as exact strings, so a caller that passes a different string
			// gets the delay.
			if ((captureDelay > 0) && strTriggerSource.equals("Auto face Capture")) {
				LOG.W("HTCCamera", "takePicture() - Trigger by FACE_TAKEPICTURE, Ignore SelfTimer");
				captureDelay = 0;
			}
			
			if ((captureDelay > 0) && (strTriggerSource.equals("Trigger selfie panorama take picture [1]") || strTriggerSource.equals("Trigger selfie panorama take picture [2]"))) {
				LOG.W("HTCCamera", "takePicture() - Trigger by Selfie panorama, Ignore SelfTimer");
				captureDelay = 0;
			}
			
			// Gray-out replaces closing the capture UI only for captures without a delay. A
			// self-timer capture in photo mode still closes the UI.
			boolean bNeedGrayOutCaptureUI = ( (captureDelay <= 0) && isGrayOutCaptureUIMode()); 
			if(bNeedGrayOutCaptureUI){
				LOG.V("HTCCamera", "takePicture() Grayout!, not closeCaptureUI");
			}
			
			// Close capture UI
			if (isPhotoMode && (mFocusingState != 3) && (this.isFastShotToShotMode() == false) && (bNeedGrayOutCaptureUI == false)){
				// Skipped when mFocusingState is 3 (the press during focusing already handled the
				// UI), in fast shot-to-shot mode, or when the UI is grayed out.
				this.closeCaptureUI();
			}
			
			// The source and the Starting state are set before the branch, so during a countdown
			// the picture state stays Starting.
			this.lastTakingPictureTriggerSource.setValue(mPropertyOwnerKey,strTriggerSource);
			
			// Update taking picture state
			this.takingPictureState.setValue(mPropertyOwnerKey,TakingPictureState.Starting);
			
			// A delay of zero or less shoots at once: rotation is locked, the photo preview is
			// marked stopped, the state moves to TakingPicture, and the camera thread returns the
			// capture handle.
			if (captureDelay <= 0){
				// Lock rotation
				if (mRotationManager != null){
					mTakingPictureLockHandle = mRotationManager.lockRotation("Taking picture", null);
				}
				
				// Reset preview state and stop preview for photo mode
				if(isPhotoMode){
					this.resetPreviewState();
					this.isPreviewStarted.setValue(mPropertyOwnerKey, false);
				}
				
				// Take picture
				this.takingPictureState.setValue(mPropertyOwnerKey,TakingPictureState.TakingPicture);
				LOG.V("HTCCamera", "takePicture() - Take picture");
				this.mCurrentPhotoCaptureHandle = this.mCameraThread.takePicture(true);
	
			} else {
				// Start self-timer
				if(this.mAudioManager != null && this.mCountDownSoundHandle == null){
	                  // The four countdown sounds are loaded together, the first time only. A
	                  // non-null mCountDownSoundHandle stands for all four.
	                  this.mCountDownSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.rccountdown);
	                  this.mCountDownSoundMiddleHandle = this.mAudioManager.loadSoundToMemory(R.raw.rccountdownm);
	                  this.mCountDownEndSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.rccountdownend);
	                  this.mCountDownZeroSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.rccountdownzero);
				}

				// mCameraThread is asked to check storage state before the countdown begins.
				this.mCameraThread.checkStorageState(true);
				this.mCountDownTimerHandle = this.mCountDownTimer.startCountDown("HTCCamera takePicture", captureDelay, null, null);
			}
		}
		
		return true;
	}
	
	/**
	 * Prepare video recording (If the current state is unable to record, this method will return false)
	 * @return True if video recording is prepared.
	 */
	public final boolean prepareRecording()
	{
		if (this.isCaptureDisabled.getValue()){
			LOG.W("HTCCamera", "prepareRecording() - Capture is disabled");
			return false;
		}
		
		// Activity is pausing
		if (this.isActivityPausing.getValue()){
			LOG.E("HTCCamera", "prepareRecording() - Activity is pausing");
			return false;
		}
		
		// Activity is paused
		if (this.isActivityPaused.getValue()){
			LOG.E("HTCCamera", "prepareRecording() - Activity is paused");
			return false;
		}
		
		// Check taking picture state
		switch (this.takingPictureState.getValue()){
			// Recording can be prepared only while the picture state is Ready or Preparing.
			case Ready:
			case Preparing:
				break;
			
			default:
				LOG.E("HTCCamera", "prepareRecording() - Taking picture state is " + String.valueOf(this.takingPictureState.getValue()));
				return false;
		}
		
		// Check recording state
		switch (this.recordingState.getValue()){
			// Started and Paused are accepted, so this also passes during an ongoing recording.
			case Ready:
			case Started:
			case Paused:
				break;

			default:
				LOG.E("HTCCamera", "prepareRecording() - Recording state is " + String.valueOf(this.recordingState.getValue()));
				return false;
		}
		
		// Only start modes supporting video recording can use this function
		if (mStartMode.supportsVideoMode == false){
			LOG.E("HTCCamera", "prepareRecording() - Cannot record video in current start mode (" + mStartMode + ")");
			return false;
		}
		
		// Check for 4K2k video recording
		{
			// The 4K2K limit is checked before FullHD, and only the first failing limit shows its
			// toast.
			if(!canTrigger4K2KRecord()){					
				LOG.E("HTCCamera", "prepareRecording() - Cannot Trigger 4K2K video record due to Battery Temperature too high ");

				IToastManager tm = this.mComponentManager.getComponent(IToastManager.class);
				if(tm != null)
					tm.showToast(R.string.unable_to_record_at_4K_because_your_phone_is_overheating);
				else{
					LOG.W("HTCCamera", "triggerRecord() -canTrigger4K2KRecord() is false - No IToastManager interface");
				}
		            return false;					
			}else if(!canTriggerFullHDRecord()){
				 LOG.W("HTCCamera", "prepareRecording() - Cannot Trigger FullHD video record due to Battery Temperature too high ");
				
				 IToastManager tm = this.mComponentManager.getComponent(IToastManager.class);
					if(tm != null)
						tm.showToast(R.string.unable_to_recprd_at_FullHD_because_your_phone_is_overheating);
					else{
						LOG.W("HTCCamera", "triggerRecord() -canTriggerFullHDRecord() is false - No IToastManager interface");
					}
					return false;
			}
		}
		
		// Record pressed while focusing. During a Started or Paused recording where focus can be
		// cancelled, focus is cancelled and true is returned. In split capture mode, focus is
		// cancelled if possible and true is returned either way. Otherwise the request is deferred
		// with mFocusingState 4 and RecordingState Starting, and false is returned.
		if(mFocusingState == 1){
			if(DisplayDevice.canCancelFocus() && (recordingState.equals(RecordingState.Started) || recordingState.equals(RecordingState.Paused) )){
				cancelAutoFocus();
				LOG.W("HTCCamera", "UnBlock Capture UI - stop recorder and cancel focus");
			}else if(this.mCaptureModeManager != null && (this.mCaptureModeManager.captureMode.getValue() instanceof SplitCaptureMode)){
				if(DisplayDevice.canCancelFocus()){
					this.cancelAutoFocus();
				}
				LOG.W("HTCCamera", "UnBlock Capture UI - stop recorder and cancel focus");
			}else{			
				{
					LOG.W("HTCCamera", "Press Capture when focusing - mFocusingState = FOCUSING_PRESS_RECORD");
					mFocusingState = 4;
					this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting);
					this.closeCaptureUI();
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Open capture UI.
	 */
	public void openCaptureUI()
	{
		LOG.V("HTCCamera", "openCaptureUI()");
		
		if (this.isCaptureUIOpen.setValue(mPropertyOwnerKey,true)){
		}
	}
	
	/**
	 * Close capture UI.
	 */
	public void closeCaptureUI()
	{
		LOG.V("HTCCamera", "closeCaptureUI()");
		
		if (this.isCaptureUIOpen.setValue(mPropertyOwnerKey, false)){
		}
	}
		
	/**
	 * Both properties become false when there is no camera thread or no controller.
	 */
	private void checkCameraFocusType(){
		boolean bAFcall = false;
		boolean bCAFcall = false;
		if(mCameraThread!=null){
			CameraController controller = this.mCameraThread.getCameraController();
			if(controller!=null){
				if(controller.hasAutoFocus()){
					bAFcall = true;
				}
				if(controller.isPictureCAFSupported()){
					bCAFcall =true;
				}
			}
		}
		hasAutoFocus.setValue(mPropertyOwnerKey, bAFcall);
		isContinuousAFSupported.setValue(mPropertyOwnerKey, bCAFcall);
	}
  
    /**
     * No-op unless the self timer is running. Stops the count down, resets the picture state,
     * reopens the capture UI and releases the self-timer audio focus and UI block.
     */
    public final void closeSelfTimer()
    {
        LOG.V("HTCCamera", "closeSelfTimer() - start");
        if (!isSelfTimerStarted.getValue())
        {
            LOG.W("HTCCamera", "Self timer is not started");
            return;
        }
        mCountDownTimer.stopCountDown(mCountDownTimerHandle);
        
        // Reset the taking picture state, then open Capture UI 
        if (takingPictureState.getValue() == TakingPictureState.Starting)
        {
            // A paused activity goes back to Preparing rather than Ready.
            if(!isActivityPaused.getValue()) {
                takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.Ready);
            }
            else{
                takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.Preparing);
            }
        }
        openCaptureUI();
        resetAutoCaptureTask();
        
        // Release Audio Focus for SelfTimer
        if (mAudioManager != null && mHasAudioFocusForSelfTimer)
        {
            mAudioManager.abandonAudioFocus();
            mHasAudioFocusForSelfTimer = false;
        }
        LOG.W("HTCCamera", "UnBlock Capture UI - close self timer");
        mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
        // Cleared so that no stale handle is passed to the block manager later.
        mTakingPictureBlockHandle = null;
        LOG.V("HTCCamera", "closeSelfTimer() - end");
    }
   
    private void stopRecordingIndicator()
    {
        LOG.V("HTCCamera", "stopRecordingIndicator()");
        
        if (mUIHandler != null)
        {
            mUIHandler.removeCallbacks(this.mUpdateRecordingTimeRunnable);
        }
       
    }
    
    public final boolean triggerRecord()
    {
        return triggerRecord(true);
    }
    
    /**
     * Toggles recording: Ready or Starting starts it, Started or Paused stops it. Returns false
     * whenever a guard refuses or the start is deferred. ifPlaysound is passed only to the stop
     * path.
     */
    public final boolean triggerRecord(boolean ifPlaysound)
    {
        LOG.V("HTCCamera", "triggerRecord() - start");
        if (isCaptureUIBlocked.getValue()) {
            LOG.W("HTCCamera", "triggerRecord() - end, UI Block !!!");
            return false;
        }
        
        if(isActionScreenOpen())
        {
            LOG.W("HTCCamera", "triggerRecord() - end, action screen open !!!");
            return false;
        }
        if (cameraMode.equals(CameraMode.Photo))
        {
            LOG.W("HTCCamera", "triggerRecord() - end, cannot triggerRecord in photo mode !!!");
            return false;
        }
        if (!canTrigger4K2KRecord())
        {
            LOG.W("HTCCamera", "triggerRecord() - end, battery overheat for 4K2K video");
        	IToastManager mToastManager = mComponentManager.getComponent(IToastManager.class);
        	if (mToastManager != null){
        		mToastManager.showToast(R.string.unable_to_record_at_4K_because_your_phone_is_overheating);
        	} else {
        		LOG.W("HTCCamera", "triggerRecord() -canTrigger4K2KRecord() is false - No IToastManager interface");
        	}        	
            return false;
        }    
        if (!canTriggerFullHDRecord())
        {
            LOG.W("HTCCamera", "triggerRecord() - end, battery overheat for FULLHD video");
        	IToastManager mToastManager = mComponentManager.getComponent(IToastManager.class);
        	if (mToastManager != null){
        		mToastManager.showToast(R.string.unable_to_recprd_at_FullHD_because_your_phone_is_overheating);
        	} else {
        		LOG.W("HTCCamera", "triggerRecord() -canTriggerFullHDRecord() is false - No IToastManager interface");
        	} 	
            return false;
        }
        
        // Recording is refused while the settings menu is anywhere but Closed. An open menu is
        // closed, and m_ReTriggerCaptureAgain records that the trigger should be repeated once the
        // menu is ready. Any call that gets past this check clears the flag.
        if (settingsMenuState.getValue().equals(UIState.Closed)==false)
        {
            if (settingsMenuState.getValue().equals(UIState.Opened)&&mSlideableMenuUI!=null){
                mSlideableMenuUI.closeSlideableMenu();
            }
            LOG.W("HTCCamera", "triggerRecord() - settingsMenuState is not ready, current state is:"+
            settingsMenuState+" retrigger capture after ready!");
            m_ReTriggerCaptureAgain = true;
            return false;
        }
        
        m_ReTriggerCaptureAgain = false;
        switch (recordingState.getValue())
        {
            case Ready:
                if (isCaptureDisabled.getValue())
                {
                    LOG.W("HTCCamera", "triggerRecord() - Capture is disabled");
                    return false;
                }
                // pass through to the following section in case of
                // (recordingState == RecordingState.Starting)
            case Starting:
                SlowmotionVideoUI mSlowmotionUI = mComponentManager.getComponent(SlowmotionVideoUI.class);
                CameraController cameraController = mCameraThread.getCameraController();
                // On MTK platforms, "auto" focus is switched to "continuous-video" when focus is
                // locked for video or slow motion is active.
                if (DisplayDevice.isMTKPlatform() && cameraController != null) {
                    if ((getProperty(PROPERTY_SETTINGS).lockFocusInVideo.getValue() || mSlowmotionUI.isSlowmotionVideoActive.getValue()) && "auto".equals(cameraController.getFocusMode()))
                        cameraController.setFocusMode("continuous-video");
                }
                
                // A non-null handle means the rotation lock is already held, so the lock is taken
                // once per recording. The lock target is Landscape when there is no resolution
                // manager or icons cannot rotate, otherwise null.
                if (mRecordingLockHandle == null)
                {
                    LOG.W("HTCCamera", "triggerRecord() - Lock rotation");
                    if (mRotationManager != null)
                    {
                        UIRotation mLockRotation = null;
                        ICaptureResolutionManager mCaptureResolutionManager = mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
                        if (mCaptureResolutionManager!=null){
                        	Resolution mResolution = mCaptureResolutionManager.videoResolution.getValue();
                        }
                        if (mCaptureResolutionManager ==null) { 
                            mLockRotation = UIRotation.Landscape;
                        }else if (DisplayDevice.supportIconRotate() == false) {
                            mLockRotation = UIRotation.Landscape;
                        }
                        mRecordingLockHandle = mRotationManager.lockRotation("Recording", mLockRotation);
                    }
                }
                // mHasAudioFocusForVideo keeps focus from being requested twice when this case
                // runs again.
                if (FeatureConfig.requestAudioFocusWhileRecording() && mHasAudioFocusForVideo == false && mAudioManager != null)
                {
                    mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                    mHasAudioFocusForVideo = true;
                    LOG.V("HTCCamera", "triggerRecord() - Request audio focus for video");
                }
                if (!cameraMode.isValueEquals(CameraMode.Video))
                {
                    LOG.W("HTCCamera", "triggerRecord() - Switch to video mode");
                    if (switchMode(CameraMode.Video) == false)
                    {
                        if (mHasAudioFocusForVideo && FeatureConfig.requestAudioFocusInVideoMode() == false)
                        {
                            if (mAudioManager != null)
                            {
                                mAudioManager.abandonAudioFocus();
                            }
                            mHasAudioFocusForVideo = false;
                            LOG.W("HTCCamera", "triggerRecord() - Abandon audio focus for video");
                        }
                        onRecordingFailed(new CaptureEventArgs(null, CaptureFailedReason.Unknown));
                        return false;
                    }
                    mIsRecordingInPhotoMode = true;
                    recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting);                    
                    return false;
                }
                LOG.I("[ANALYTIC_com.htc.camera2]","[press_jogball]recording");
                if (hasDialog.getValue() || hasPopupBubble.getValue())
                {
                    onRecordingFailed(new CaptureEventArgs(null, CaptureFailedReason.HasPopupOrDialog));
                    return false;
                }
                if (storageState.getValue() != StorageState.OK)
                {
                    onRecordingFailed(new CaptureEventArgs(null, CaptureFailedReason.StorageError));
                    return false;
                }
                if (isPowerWarning()) 
                {
                    LOG.W("HTCCamera", "triggerRecord() - end, PowerWarning !!!");
                    return false;
                }
                setBlockPowerWarning(true);
                
                LOG.W("HTCCamera", "Block Capture UI - Start Recorder");
                blockCaptureUIForRecording("Start recording");
                recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting);
                
                // Disable continuous auto-focus for recording
                if ((isContinuousAFSupported.getValue() && getProperty(PROPERTY_SETTINGS).lockFocusInVideo.getValue()) || mSlowmotionUI.isSlowmotionVideoActive.getValue()  ){//  if slowmotion ,lock focus
                    LOG.W("HTCCamera", "triggerRecord() - Disable continuous auto-focus for recording");
                    if (mAutoFocusController != null)
                    {
                    	// A disable handle still held from an earlier recording is released first,
                    	// so at most one continuous-AF disable is outstanding.
                    	if(mContiAFDisableHandle != null){
                    		mAutoFocusController.enableContinuousAutoFocus(mContiAFDisableHandle);
                    	}
                        mContiAFDisableHandle = mAutoFocusController.disableContinuousAutoFocus();
                    }
                }
                
                // Kept so the stop path can hand the same handle to stopVideoRecording.
                mCurrentVideoCaptureHandle = mCameraThread.startVideoRecording();
                closeCaptureUI();
                // The G sensor and double twist are turned off for the recording. The stop path
                // below turns only the G sensor back on.
                mCanGSensorEnabled = false;
                stopAccelerometer();
                mCanDoubleTwistSensorEnabled = false;
                stopDoubleTwist();
                break;
            case Paused:
            case Started:
                if (isCaptureDisabled.getValue())
                {
                    LOG.W("HTCCamera", "triggerRecord() - Capture is disabled");
                    return false;
                }
                LOG.I("[ANALYTIC_com.htc.camera2]","[press_jogball]stop_record");
                // The state moves to Stopping before the UI is blocked and the recorder is
                // stopped.
                recordingState.setValue(mPropertyOwnerKey, RecordingState.Stopping);

                LOG.W("HTCCamera", "Block Capture UI - Stop Recorder");
                blockCaptureUIForRecording("Stop recording");
                
                // Stop recorder
                mCameraThread.stopVideoRecording(mCurrentVideoCaptureHandle, ifPlaysound, false);
                
                // Stop recording indicator - timer
                stopRecordingIndicator();
                
                // Enable G sensor
                mCanGSensorEnabled = true;
                // The accelerometer restarts only if something still counts on it.
                if (mGSensorUsageCounter > 0)
                {
                    startAccelerometer();
                }
                break;
            // Other states, such as Pausing, Resuming or Stopping, are only logged, yet the method
            // still returns true.
            default: // Unknown state
                LOG.W("HTCCamera", "triggerRecord() - current state is " + recordingState.getValue());
                break;
        }
        LOG.V("HTCCamera", "triggerRecord() - end");
        return true;
    }
    
    /**
     * Allowed only from Started and while the UI is not blocked. The state and the UI block change
     * even when the camera thread is null.
     */
    public final void pauseVideoRecord()
    {
        if (!recordingState.equals(RecordingState.Started)) 
        {
            LOG.W("HTCCamera", "pauseVideoRecord() - recordingState is not Started");
            return;
        }
        if (isCaptureUIBlocked.getValue()) 
        {
            LOG.W("HTCCamera", "pauseVideoRecord() - CaptureUI is Blocked");
            return;
        }
        
        recordingState.setValue(mPropertyOwnerKey, RecordingState.Pausing);
        
        if (mCameraThread != null)
        {
            mCameraThread.pauseVideoRecording();
        }
        
        blockCaptureUIForRecording("Pausing recording");
    }
    
    /**
     * Allowed only from Paused and while the UI is not blocked. The state and the UI block change
     * even when the camera thread is null.
     */
    public final void resumeVideoRecord()
    {
        if (!recordingState.equals(RecordingState.Paused))
        {
            LOG.W("HTCCamera", "resumeVideoRecord() - recordingState is not Paused");
            return;
        }
        if (isCaptureUIBlocked.getValue())
        {
            LOG.W("HTCCamera", "pauseVideoRecord() - CaptureUI is Blocked");
            return;
        }
        
        recordingState.setValue(mPropertyOwnerKey, RecordingState.Resuming);
        
        if (mCameraThread != null)
        {
            mCameraThread.resumeVideoRecording();
        }
        
        blockCaptureUIForRecording("Resuming recording");
    }

    /**
     * At most one recording block is held at a time, and the first caller's reason is kept. Later
     * calls do nothing until unblockCaptureUIForRecording releases it.
     */
    private void blockCaptureUIForRecording(String reason)
    {
        if (mRecordingBlockHandle == null)
        {
            // Block Capture UI
            mRecordingBlockHandle = mCaptureUIBlockManager.blockCaptureUI(reason, 1);
        }
    }

    /**
     * Does nothing when no recording block is held.
     */
    private void unblockCaptureUIForRecording()
    {
        if (mRecordingBlockHandle != null)
        {
            // Unblock Capture UI
            mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
            mRecordingBlockHandle = null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        
        // While the cover is in doze mode, keys are reported as not handled, so neither listeners
        // nor the handling below see them.
        if ((updateIsCoveredWithDozeMode() == true))
        {
            //when cover enter doze mode, disable key trigger
            return false;
        }

        KeyEventArgs e = new KeyEventArgs(event);
        // Listeners get the key first, and marking it handled consumes it.
        keyDownEvent.raise(this, e);
        if (e.isHandled()) { return true; }
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA || event.getKeyCode() == KeyEvent.KEYCODE_F1) { return true; }
        // While focusing (state 1), the back key cancels focus only on its first press and only
        // where the device allows it. Its break then continues to the general handling below.
        if (mFocusingState == 1)
        {
            // focusing
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_BACK:
                if (DisplayDevice.canCancelFocus()) {
                    if (event.getRepeatCount() < 1) {
                        cancelAutoFocus();
                        LOG.W("HTCCamera", "UnBlock Capture UI - press back key and cancel focus");
                    }
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_F1:
                if (event.getRepeatCount() > 0) { return true; }
            case KeyEvent.KEYCODE_DPAD_CENTER: // JogBall
            case KeyEvent.KEYCODE_ENTER: // JogBall
                if (DisplayDevice.canCancelFocus()) {
                    if(recordingState.getValue() == RecordingState.Started)
                    {
                        cancelAutoFocus();
                        LOG.W("HTCCamera", "UnBlock Capture UI - stop recorder and cancel focus");
                        
                        break;
                    }
                }
                // Capture keys pressed during focusing are consumed and state 3 is set. The
                // exception is a recording in progress with cancellable focus: focus is cancelled
                // and the key falls through to normal handling.
                LOG.W("HTCCamera", "Press Capture when focusing - mFocusingState = FOCUSING_PRESS_CAPTURE");
                mFocusingState = 3;
                closeCaptureUI();
                return true; // ignore capture key events when focusing
            }
        }

        // While the capture UI is blocked, every key left unhandled above is consumed.
        if (isCaptureUIBlocked.getValue()) {
            LOG.W("HTCCamera", "onKeyDown - UI Block !!!" + keyCode);
            return true;
        }

        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:
            // During a recording, back stops the recording instead of leaving the activity.
            if (recordingState.equals(RecordingState.Started) || recordingState.equals(RecordingState.Paused))
            {
                LOG.V("HTCCamera", "Press back key to stop video recording");
                triggerRecord();
                return true;
            }
            
            // Press Self timer, close self timer, unblock capture UI first 
            if (isSelfTimerStarted.getValue())
            {
                closeSelfTimer();
                return true;
            }

            // With the foreground service enabled, back is consumed while either cache image
            // manager is not ready to close.
            if (FeatureConfig.isEnableForegroundService()) {
                if (mCacheImageManager != null && mCacheImageManager.isReadyToClose(true) == false) {
                    LOG.V("HTCCamera", "Press back KeyUp. Ignore for cacheImageManager");
                    return true;
                }
                if (mCacheImageManager_Front != null && mCacheImageManager_Front.isReadyToClose(true) == false) {
                    LOG.V("HTCCamera", "Press back KeyUp. Ignore for mCacheImageManager_Front");
                    return true;
                }
            }
            
            // The quit flag is set only on the first, non-repeated back press outside service
            // mode. onKeyUp turns it into EVENT_SELF_FINISHING.
            if (event.getRepeatCount() < 1) {
                if (!isServiceMode()) {
                    mIsBackQuit = true;
                }
            }
            break;
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_F1:
            if (event.getRepeatCount() > 0) {
                return true;
            }
        case KeyEvent.KEYCODE_DPAD_CENTER: // JogBall
        case KeyEvent.KEYCODE_ENTER: // JogBall
            // While idle, capture keys only wake a visible screensaver, and the key is always
            // consumed.
            if (mIdle) {
                if (mScreensave != null && mScreensave.getVisibility() == View.VISIBLE) {
                    LOG.V("HTCCamera", "screen save mode -- action key pressed so activate camera");
                    activate();
                }
                LOG.W("HTCCamera", "save screen - block capture key");
                return true;
            }
            if (isSelfTimerStarted.getValue())
            {
                closeSelfTimer();
                return true;
            }
            if (mIsSipExist)
            {
                LOG.I("HTCCamera", "SIP is shown, not handle center button");
                return true;
            }
            // In photo mode the key is only logged and consumed here.
            if (cameraMode.getValue() == CameraMode.Photo) {
                LOG.V("HTCCamera", "Press center button to take picture");
            } else {
                LOG.V("HTCCamera", "Press center button to start video recording");
                triggerRecord();
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume keys are consumed when any volume key control type other than None is set;
            // otherwise normal volume handling applies.
            if (getProperty(PROPERTY_SETTINGS).volumeKeyControlType.equals(VolumeKeyType.None) == false) {
                return true;
            }
            break;

        // Every branch consumes the menu key.
        case KeyEvent.KEYCODE_MENU:
            if (event.getRepeatCount() > 0) {
                return true;
            }
            if (mCameraThread == null) {
                LOG.W("HTCCamera", "!! Menu Key block !! - mCameraThread = null");
                return true;
            } else if (!isCaptureUIBlocked.getValue() && recordingState.getValue() == RecordingState.Ready && !mIdle && !isActionScreenOpen()) {
                return true;
            } else {
                LOG.W("HTCCamera", "!! Menu Key block !!");
                return true;
            }

        case KeyEvent.KEYCODE_SEARCH:
            return true;

        default:
            // Nothing
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if ((updateIsCoveredWithDozeMode() == true))
        {
            //when cover enter doze mode, disable key trigger
            return false;
        }        
        KeyEventArgs e = new KeyEventArgs(event);
        keyUpEvent.raise(this, e);
        if (e.isHandled())
        {
            LOG.V("HTCCamera", "KeyUp event is handled by event handler");
            return true;
        }
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() < 1) {
                // Self-finishing is raised only for the first back release that followed a flagged
                // back press and was not cancelled.
                if (mIsBackQuit == true && event.isCanceled() == false) {
                    raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
                }
                mIsBackQuit = false;
                return super.onKeyUp(keyCode, event);
            } else if (FeatureConfig.isEnableForegroundService() == false) {
                if (mCacheImageManager != null && mCacheImageManager.isReadyToClose(true) == false) {
                    LOG.V("HTCCamera", "Press back KeyUp. Ignore for cacheImageManager");
                    return true;
                }
                if (mCacheImageManager_Front != null && mCacheImageManager_Front.isReadyToClose(true) == false) {
                    LOG.V("HTCCamera", "Press back KeyUp. Ignore for mCacheImageManager_Front");
                    return true;
                }
            }
        }
        // Any other key release clears the quit flag, so a back press is not turned into a quit
        // after another key is released.
        mIsBackQuit = false;

        if (isCaptureUIBlocked.getValue()) {
            LOG.W("HTCCamera", "onKeyUp - UI Block !!!" + keyCode);
            return true;
        }

        switch (keyCode) {

        // Menu key releases are consumed, like presses in onKeyDown.
        case KeyEvent.KEYCODE_MENU:
            // Block the event:KEYCODE_MENU+ACTION_UP
            return true;
        default:
            // Nothing
            break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * If the default back handling throws, the activity is still finished.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception ex) {
            LOG.W("HTCCamera", ex+" onBackPressed - direct call finish()!");
            finish();
        }
    }

	/**
	 * Releases the locks taken by lock2A. The focus handle is passed even when null. Both handles
	 * are cleared even if no controller is reachable, so no stale handle outlives the call.
	 */
	private void unlock2A()
	{
		LOG.V("HTCCamera", "unlock2A()");
		MessageHandler.removeMessages(mUIHandler, 10108);
		if (this.mAutoFocusController != null)
		{
			this.mAutoFocusController.unlockAutoFocus(this.m_FocusLockHandle);
		}
		this.m_FocusLockHandle = null;

		if (this.m_AecLockHandle != null)
		{
			IImageSettingsController imageSettingsController = this.mCameraThread != null ? this.mCameraThread.getComponentManager().getComponent(IImageSettingsController.class) : null;
			if (imageSettingsController != null)
			{
				imageSettingsController.unlockAutoExposure(this.m_AecLockHandle);
			}
			this.m_AecLockHandle = null;
		}
	}

	/**
	 * Keeps both lock handles for unlock2A. AE is locked only while the camera thread and its
	 * image settings component exist.
	 */
	private void lock2A()
	{
		LOG.V("HTCCamera", "lock2A()");
		if (this.mAutoFocusController != null)
		{
			this.m_FocusLockHandle = this.mAutoFocusController.lockAutoFocus("Long touch Focus");
		}

		IImageSettingsController imageSettingsController = this.mCameraThread != null ? this.mCameraThread.getComponentManager().getComponent(IImageSettingsController.class) : null;
		if (imageSettingsController != null)
		{
			this.m_AecLockHandle = imageSettingsController.lockAutoExposure("Long touch Focus");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Until all permissions are granted, touches get only the Activity's default handling.
		if(!mHTCCameraHasAllPermission) {
			return super.onTouchEvent(event);
		} 
		else {
			return handleTouchEvent(event);
		}
	}
	
	public final boolean handleTouchEvent(MotionEvent event) {
		// Cancel focusing if touch down during focusing
		if (DisplayDevice.canCancelFocus() && getFocusingState() == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			// The flag is true only for the duration of cancelAutoFocus(), so only that call sees
			// the cancel as touch-driven.
			m_CancelFocusFromTouch = true;
			cancelAutoFocus();
			m_CancelFocusFromTouch = false;
			LOG.W("HTCCamera", "handleTouchEvent() - UnBlock Capture UI, touch down and cancel focus");
		}

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Whether this gesture may adjust EV is fixed at touch down from the blocked state.
			if(isCaptureUIBlocked.getValue()) {
				mCanTriggerEvAdjustment = false;
			}
			else {
				mCanTriggerEvAdjustment = true;
			}
		}

		boolean isZoeMode = false;
		// Zoe counts only in Zoe capture mode while its controller reports recording mode. Only
		// then may touches pass a blocked UI.
		if(mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode && mZoeController != null) {
			isZoeMode = mZoeController.isRecordingMode.getValue();
		}
		// if UI blocked, don't try to focus or take picture
		if (isCaptureUIBlocked.getValue() && !m_NeedTapCapture && !isZoeMode){
			LOG.W("HTCCamera", "handleTouchEvent() - UI Block !!!");
			if(mTouchDownPoint == null)
				mTouchDownPoint = new PointF(event.getX(), event.getY());

			if(event.getAction() != MotionEvent.ACTION_MOVE) {
				MessageHandler.removeMessages(mUIHandler, 10108);
				MessageHandler.removeMessages(mUIHandler, 10300);
				MessageHandler.removeMessages(mUIHandler, 10112);
			}

			return true;

		}else if (mIsSipExist){
			LOG.I("HTCCamera", "handleTouchEvent() - SIP is shown, UI Block !!!");
			if(mTouchDownPoint != null)
				mTouchDownPoint = null;

			return true;
		} else if (isActionScreenOpen()) {
			LOG.W("HTCCamera", "handleTouchEvent() - Action screen is opened");
			if(mTouchDownPoint != null)
				mTouchDownPoint = null;
			return true;
		}

		// Multi-finger input goes to pinch zoom only on the main camera with no self timer
		// running. Pending touch focus is dropped so a pinch does not also focus.
		if ((event.getPointerCount() != 1) && !isSelfTimerStarted.getValue() && cameraType.getValue().isMainCamera() && mScaleDetector != null)
		{
			if (MessageHandler.hasMessages(mUIHandler, 10300))
			{
				LOG.V("HTCCamera", "handleTouchEvent() - Remove MSG_TOUCH_FOCUS");
				MessageHandler.removeMessages(mUIHandler, 10300);
			}

			// Reset span before the first pinch
			if (!mScaleDetector.isInProgress())
			{
				LOG.V("HTCCamera", "handleTouchEvent() - set mInitSpan to 0 ");
				mInitSpan = 0;
				mBaseZoom = 0;
			}
			mScaleDetector.onTouchEvent(event);
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A down point recorded while the UI was blocked is kept, not replaced.
				if(mTouchDownPoint == null) {
					mTouchDownPoint = new PointF(event.getX(), event.getY());
				}
				// This check also closes a settings menu that is open or opening, so a tap while
				// the menu is up dismisses it and never focuses.
				mIsTouchFocus = isTouchRegionCanTriggerTouchFocus(event);
				if (!isTouchRegionCanTriggerTouchFocus(event))
				{
					LOG.V("HTCCamera", "handleTouchEvent() - touch upon menubar, skip touch-focus");
					break;
				}

				mCloseTouchEvent = false;
				mLastTouchDownTime = SystemClock.elapsedRealtime();
				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN");

				if(getCameraThread()!=null && getCameraThread().getCameraController()!=null) getCameraThread().getCameraController().setCaptureTime_TouchDeviceStart(SystemClock.elapsedRealtimeNanos()); //time stamp

				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN - send MSG_TOUCH_FOCUS");

				if (!isActionScreenOpen())
				{
					mManualEvHasAdjusted = false;
					if (!isAdjustExposurenabled())
					{
						LOG.V("HTCCamera", "handleTouchEvent() ACTION_DOWN isAdjustExposurenabled = false");
						// 10112 fires after 100 ms and 10300 (touch focus, with { x, y }) after
						// 300 ms. ACTION_UP consumes whichever is still pending and runs it at
						// once, so a quick tap still unlocks and focuses.
						MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10112, 0, 0, null, 100L);
						// touch position is passed as { x, y }
						MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10300, 0, 0, new Object[]{(int) event.getX(), (int) event.getY()}, 300L);
					}
					else
					{
						LOG.V("HTCCamera", "handleTouchEvent() ACTION_DOWN isAdjustExposurenabled = true");
						if (event.getMetaState() != 1)
						{
							// 10701 fires after 1000 ms unless ACTION_UP or a manual EV adjustment
							// on move removes it first.
							MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10701, 0, 0, event, 1000L);
						}
					}
				}

				// tap to capture
				if (isTapCaptureEnabled())
				{
					// Tap capture is armed only while focusing or with touch focus pending.
					// Otherwise the break also skips the raw photo notification below.
					if (!isAutoFocusing() && cameraType.getValue().isMainCamera() && !MessageHandler.hasMessages(mUIHandler, 10300))
					{
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - isAutoFocusing() is false.");
						break;
					}
					// A second down while already armed keeps the first finger-down point.
					if (m_NeedTapCapture)
					{
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - m_NeedTapCapture is already set to true.");
						break;
					}
					LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN - set m_NeedTapCapture to true.");
					m_NeedTapCapture = true;
					m_TouchCaptureFingerDownPoint = new PointF(event.getX(), event.getY());
				}

				// notify ManualCaptureUI of the touch down in raw photo mode
				if (mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)
				{
					ManualCaptureUI manualCaptureUI = getComponentManager().getComponent(ManualCaptureUI.class);
					if (manualCaptureUI != null)
						MessageHandler.sendObtainMessage(manualCaptureUI.getHandler(), 1039, 0, 0, null);
					else
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - ManualCaptureUI is null.");
				}

				break;
			case MotionEvent.ACTION_UP:
				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP");

				if(getCameraThread()!=null && getCameraThread().getCameraController()!=null) getCameraThread().getCameraController().setCaptureTime_TouchDeviceEnd(SystemClock.elapsedRealtimeNanos()); //time stamp

				this.finishAdjustExposureCompensation();

				// Released within 100 ms: 10112 is still queued, so manual EV is reset and
				// disabled before unlock2A runs below.
				if(MessageHandler.hasMessages(mUIHandler, 10112)) {
					resetManualExposureCompensate();
					disableManualExposureCompensate();
				}

				// mCloseTouchEvent is cleared only on a down inside the focus region. While it is
				// set, ACTION_UP leaves messages, tap state and the down point untouched.
				if (!mCloseTouchEvent)
				{

					MessageHandler.removeMessages(mUIHandler, 10108);

					if (MessageHandler.hasMessages(mUIHandler, 10112))
					{
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - There is pending unlock2A, trigger it now");
						MessageHandler.removeMessages(mUIHandler, 10112);
						unlock2A();
					}
					MessageHandler.removeMessages(mUIHandler, 10701);

					// manualEV
					if (!isTapCaptureEnabled())
					{
						// Manual EV is toggled on release only when tap capture is off, so one tap
						// never does both.
						if (!isAdjustExposurenabled() && !mIsPinchZoomed)
						{
							if (isAllowToEnableManualEV(event.getX(), event.getY()))
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToEnableManualEV = true");
								this.resetManualExposureCompensate();
								this.disableManualExposureCompensate();
								this.enableManualExposureCompensate();
							}
							else
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToEnableManualEV = false");
							}
						}
						else if (isAdjustExposurenabled())
						{
							if (isAllowToDisableManualEV(event.getX(), event.getY()))
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToDisableManualEV = true");
								this.resetManualExposureCompensate();
								this.disableManualExposureCompensate();
								reTouchScreen(null, false);
							}
							else
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToDisableManualEV = false");
							}
						}
					}

					// Touch Focus
					if (MessageHandler.hasMessages(mUIHandler, 10300))
					{
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - There is pending touch focus, trigger it now");
						MessageHandler.removeMessages(mUIHandler, 10300);

						// The pending message is consumed even when a positive disable counter
						// suppresses focus.
						if (mTouchFocusDisabledCounter <= 0){
							takeFocus((int) event.getX(), (int) event.getY());
						}else {
							LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - Will not take focus due to Touch Focus is disabled.");
						}
					}
					
					// tap to capture
					if (isTapCaptureEnabled())
					{
						if (!mIsPinchZoomed)
						{
							// A running self timer also triggers capture on release. A pinch
							// during the gesture suppresses both.
							if (m_NeedTapCapture || isSelfTimerStarted.getValue())
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - m_NeedTapCapture is true || isSelfTimerStarted, take picture.");
								this.takePicture("Tap Capture");
							}
						}
						else
						{
							LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - ,isPinchZoomed is " + this.mIsPinchZoomed);
						}
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - set m_NeedTapCapture to false.");
						// Tap state is always cleared on release, so the next gesture starts
						// unarmed.
						m_NeedTapCapture = false;
						m_TouchCaptureFingerDownPoint = null;
					}

					mTouchDownPoint = null;
					mIsPinchZoomed = false;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (this.isAdjustExposurenabled()){
					this.cancelTouchFocusIfNecessary(event);
				}

				if (!mIsPinchZoomed && isAllowToAdjustManualEV(event.getX(), event.getY()))
				{
					MessageHandler.removeMessages(mUIHandler, 10701);
					this.adjustExposureCompensationIfPossible(event);
				}

				if (!mCloseTouchEvent && m_NeedTapCapture)
				{
					// Tap capture is cancelled once the finger drifts at least 7% of the screen
					// diagonal from where it went down. On a 1080 x 1920 screen the diagonal is
					// about 2203 px, so the limit is about 154 px.
					double distance = Util.distanceBetweenP2P(m_TouchCaptureFingerDownPoint, new PointF(event.getX(), event.getY()));
					double ratio = distance / SCREEN_DIAGONAL_LENGTH;
					if (ratio >= TOUCH_CAPTURE_CANCEL_MOVEMENT_RATIO)
					{
						m_NeedTapCapture = false;
					}
				}

				break;
		}

		// Handled touches still reach the Activity's default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * The main setting applies to the main camera, or to any camera when camera options live in
	 * global settings. The front setting applies only to the front camera and only otherwise.
	 * Photo mode is required, and an active selfie panorama turns it off.
	 */
	public boolean isTapCaptureEnabled()
	{
		CameraSettings settings = this.getProperty(PROPERTY_SETTINGS);

		ISelfiePanoramaController SelfiePanoramaController = this.getComponentManager().getComponent(ISelfiePanoramaController.class);
		boolean isSelfiePanoramaActive = (SelfiePanoramaController!=null && SelfiePanoramaController.isSelfiePanoramaActive.getValue())?true:false;
		boolean canTapCapture = !isSelfiePanoramaActive;

		LOG.V("HTCCamera", "isTapCaptureEnabled()");

		return (settings.getProperty(CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED) && (this.cameraType.getValue().isMainCamera() || FeatureConfig.isCameraOptionInGlobalSettings()) ||
				!FeatureConfig.isCameraOptionInGlobalSettings() && settings.getProperty(CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED) && this.cameraType.getValue().isFrontCamera())
				&& this.cameraMode.isValueEquals(com.htc.camera2.CameraMode.Photo)
				&& canTapCapture;
	}

	/**
	 * Bounds are in raw screen coordinates with edges excluded. Null bounds reject every touch,
	 * while a missing viewfinder skips the bounds test.
	 */
	private boolean isTouchRegionCanTriggerTouchFocus(MotionEvent motionEvent)
	{
		boolean isTouchRegionCanTriggerTouchFocus = true;
		if (mViewfinder != null)
		{
			Rect viewfinderBounds = mViewfinder.getViewFinderBounds();
			if (viewfinderBounds == null || (motionEvent.getRawX() <= viewfinderBounds.left || motionEvent.getRawX() >= viewfinderBounds.right)
					|| (motionEvent.getRawY() <= viewfinderBounds.top || motionEvent.getRawY() >= viewfinderBounds.bottom))
			{
				isTouchRegionCanTriggerTouchFocus = false;
			}
		}

		UIState state = settingsMenuState.getValue();
		// Closing also rejects the touch but leaves the menu alone.
		if (!state.equals(UIState.Closed))
		{
			if(mSlideableMenuUI != null && (state.equals(UIState.Opened) || state.equals(UIState.Opening))) {
				mSlideableMenuUI.closeSlideableMenu();
			}
			return false;
		}

		return isTouchRegionCanTriggerTouchFocus;
	}

	/**
	 * Check if camera is allowed to capture burst shot due to battery temperature
	 * @return true: burstshot able to take pictures; false: burstshot is disabled
	 */
	public boolean canTriggerBurstshot()
	{
		// No battery temperature manager means no temperature limit.
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDoBurstShot();
		}else {
			return true;
		}
	}

	/**
	 * Check if camera is allowed to capture 4k2k video due to battery temperature
	 * @return true: 4k2k able to take video; false: 4k2k video is disabled
	 */
	public boolean canTrigger4K2KRecord(){
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDo4K2KVideo();
		}else {
			return true;
		}
	}

	public boolean canTriggerFullHDRecord(){
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDoFULLHDVideo();
		}else {
			return true;
		}
	}

	/**
	 * Checks whether triggering focus is allowed.
	 * @return True means allowed to trigger focus, otherwise not.
	 */
	public boolean canTriggerFocus()
	{
		// Focus needs a running camera thread. The checks run in order and the first failure
		// returns false.
		if (this.mCameraThread == null || !this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			return false;
		}

		// Zoe recording bypasses the UI-block, picture-state and preview-state checks
		boolean isZoeRecording = mZoeController != null && mZoeController.isRecordingMode.getValue();

		if (isCaptureUIBlocked.getValue() && !isZoeRecording)
		{
			return false;
		}
		else if (!mCameraThread.takingPictureState.isValueEquals(TakingPictureState.Ready) && !isZoeRecording)
		{
			return false;
		}
		else if (isSelfTimerStarted.getValue())
		{
			return false;
		}
		else if (mIdle || isActionScreenOpen() || hasPopupBubble.getValue() || hasDialog.getValue() || mIsSipExist)
		{
			return false;
		}
		else if (!mIsUIReady)
		{
			return false;
		}
		else if (this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED && !isZoeRecording)
		{
			return false;
		}
		return true;
	}
	
	public boolean canSensorFocus()
	{
		if (this.mCameraThread == null)
		{
			return false;
		}
		else if (this.mSensorFocusDisabledCounter > 0)
		{
			return false;
		}
		else if (!this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED))
		{
			return false;
		}
		else if (!this.canTriggerFocus())
		{
			return false;
		}
		// Sensor focus must be enabled, and no touch may be in progress.
		return this.mEnableSensorFocus && !this.mIsTouchScreen;
	}
	
	public boolean canFaceFocus()
	{
		// Face focus is refused in Touch focus mode.
		return this.canSensorFocus() && !this.focusMode.isValueEquals(AutoFocusMode.Touch);
	}

	public int getFocusingState()
	{
		return this.mFocusingState;
	}


    /**
     * Cancel auto focus operation.
     */
    public boolean cancelAutoFocus()
    {
        LOG.V("HTCCamera", "cancelAutoFocus() - start");

        // remove pending focus related messages
        MessageHandler.removeMessages(this.mUIHandler, 10300);
        MessageHandler.removeMessages(this.mUIHandler, 10108);
        MessageHandler.removeMessages(this.mUIHandler, 10112);

        // Pending messages are removed even when nothing is focusing, so a queued focus step
        // cannot fire after this returns.
        if (this.mFocusingState == 0)
        {
            LOG.V("HTCCamera", "cancelAutoFocus() - No focusing");
            return true;
        }
        // Nothing being focused counts as success. A device that cannot cancel, or any state other
        // than 1, reports failure and leaves the state unchanged.
        if (!DisplayDevice.canCancelFocus())
        {
            LOG.W("HTCCamera", "cancelAutoFocus() return - DisplayDevice.canCancelFocus() = false");
            return false;
        }
        if (this.mFocusingState != 1)
        {
            LOG.W("HTCCamera", "cancelAutoFocus() return - mFocusingState != FOCUSING_NO_ACTION");
            return false;
        }

        // cancel auto-focus
        bFocusFromPress = false;
        // The controller receives the handle before it is cleared below.
        if (mAutoFocusController != null)
            mAutoFocusController.cancelAutoFocus(this.mCurrentFocusHandle);

        // update state
        this.mCurrentFocusHandle = null;
        // Resetting to 0 lets autoFocus() start a new request without another cancel.
        this.mFocusingState = 0;
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, false);

        // unblock capture UI
        if (this.mCaptureUIBlockManager != null)
        {
            this.mCaptureUIBlockManager.unblockCaptureUI(this.mAutoFocusingBlockHandle);
            this.mAutoFocusingBlockHandle = null;
        }

        // complete
        LOG.V("HTCCamera", "cancelAutoFocus() - end");
        return true;
    }


    /**
     * Trigger sensor focus at the center of preview.
     *
     * @return True if auto-focus is triggered.
     */
    public boolean handleSensorFocus()
    {
        PointF point = null;
        if (point == null)
        {
            point = new PointF(0.5f, 0.5f);
        }
        // The point is always the preview centre. The result comes from autoFocus() alone, and the
        // screen mapping below only feeds the log.
        boolean result = this.autoFocus(AutoFocusMode.Sensor, point);
        final Point screenPoint = new Point();
        if (this.mViewfinder != null && this.mViewfinder.convertFromRelativePreviewPosition(point.x, point.y, screenPoint, 0))
        {
            LOG.V("HTCCamera", "handleSensorFocus(", Integer.valueOf(screenPoint.x), ",", Integer.valueOf(screenPoint.y), ") - end");
        }
        else
        {
            LOG.E("HTCCamera", "handleSensorFocus() - Fail to map to screen position");
        }
        return result;
    }


    /**
     * Disable touch focus for temporarily use.
     */
    public final void disableTouchFocus()
    {
        // A counter rather than a flag, so nested disables need the same number of
        // enableTouchFocus() calls before focus is taken again.
        ++this.mTouchFocusDisabledCounter;
    }


    /**
     * Enable touch focus.
     *
     * @param takeEffects True to take focus at screen center once touch focus is enabled again.
     */
    public final void enableTouchFocus(boolean takeEffects)
    {
        // The counter is not clamped, so an unmatched enable makes it negative and the <= 0 test
        // below still passes.
        --this.mTouchFocusDisabledCounter;

        if (this.mTouchFocusDisabledCounter <= 0 && takeEffects)
        {
            // calculate center position
            int centerX;
            int centerY;
            // In portrait, SCREEN_HEIGHT feeds x and SCREEN_WIDTH feeds y. Example: with
            // SCREEN_WIDTH 1920 and SCREEN_HEIGHT 1080, portrait gives (540, 960) and landscape
            // gives (960, 540).
            if (UIRotation.SCREEN_ROTATION == UIRotation.Portrait)
            {
                centerX = DisplayDevice.SCREEN_HEIGHT / 2;
                centerY = DisplayDevice.SCREEN_WIDTH / 2;
            }
            else
            {
                centerX = DisplayDevice.SCREEN_WIDTH / 2;
                centerY = DisplayDevice.SCREEN_HEIGHT / 2;
            }

            // take focus
            this.takeFocus(centerX, centerY);
        }
    }


    // Take focus
    public final void takeFocus(int x, int y)
    {
        // Does nothing when focus cannot be triggered, and the result of handleTouchFocus() is
        // dropped.
        if (this.canTriggerFocus())
            this.handleTouchFocus(x, y);
    }


    /**
     * Notice the host to do auto-focus at given position.
     *
     * @param focusMode  Focus mode.
     * @param focusPoint Position of point which the un-normalized coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, PointF focusPoint)
    {
        // check parameter
        if (focusPoint == null)
        {
            // A null point is refused before being wrapped in an array, so the array overloads
            // never see a null element from here.
            Debugger.printArgumentNullLog("focusPoint");
            return false;
        }

        // call internal method
        return this.autoFocus(focusMode, new PointF[]{focusPoint});
    }


    /**
     * Notice the host to do auto-focus at given position.
     *
     * @param focusMode   Focus mode.
     * @param focusPoints Collection of point which the un-normalized coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, PointF[] focusPoints)
    {
        // The cast to Object is required. Without it this call resolves to this same PointF[]
        // overload and recurses forever. With it, the private Object overload is chosen.
        return this.autoFocus(focusMode, (Object) focusPoints);
    }


    /**
     * Set auto-focus by given RectF areas.
     *
     * @param focusMode          Focus mode.
     * @param focusAreas         Collection of un-normalized area which the coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @param needFocusingSound  Whether the sound of auto-focus is enabled.
     * @param needFocusAnimation Whether the focus animation is needed.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, RectF[] focusAreas, boolean needFocusingSound, boolean needFocusAnimation)
    {
        // The same areas serve for both focus and metering.
        return this.autoFocus(focusMode, focusAreas, focusAreas, needFocusingSound, needFocusAnimation);
    }


    /**
     * Notice the host to do auto-focus at given focus points / areas.
     *
     * @param focusMode   Focus mode.
     * @param targetAreas Interested target areas. Point will convert to RectF with fixed size.
     * @return True if success.
     */
    private final boolean autoFocus(AutoFocusMode focusMode, Object targetAreas)
    {
        // The targets are used for metering too, with sound and animation always on.
        return this.autoFocus(focusMode, targetAreas, targetAreas, true, true);
    }


    /**
     * Notice the host to do auto-focus at given focus and metering areas.
     *
     * @param focusMode     Focus mode.
     * @param focusAreas    Focus target areas.
     * @param meteringAreas Metering target areas.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, RectF[] focusAreas, RectF[] meteringAreas)
    {
        return this.autoFocus(focusMode, focusAreas, meteringAreas, true, true);
    }


    /**
     * Notice the host to do auto-focus at given focus points / areas.
     *
     * @param focusMode          Focus mode.
     * @param targetAreas        Interested target areas. Point will convert to RectF with fixed size.
     * @param meteringAreas      Metering target area. Point will convert to RectF with fixed size.
     * @param needFocusingSound  Whether the sound of auto-focus is enabled.
     * @param needFocusAnimation Whether the focus animation is needed.
     * @return True if success.
     */
    private boolean autoFocus(AutoFocusMode focusMode, Object targetAreas, Object meteringAreas, boolean needFocusingSound, boolean needFocusAnimation)
    {
        // Prerequisites
        if (!this.hasAutoFocus.getValue())
        {
            LOG.W("HTCCamera", "autoFocus() - Ignore focus for no AF sensor");
            return false;
        }
        // Up to the cancel step below, a false return leaves a running focus untouched. After that
        // step, the previous focus is already cancelled.
        if (focusMode == null)
        {
            Debugger.printArgumentNullLog("focusMode");
            return false;
        }
        if (targetAreas == null)
        {
            Debugger.printArgumentNullLog("focusPoints");
            return false;
        }
        if (meteringAreas == null)
        {
            Debugger.printArgumentNullLog("meteringPoints");
            return false;
        }
        if (this.mCameraThread == null)
        {
            LOG.E("HTCCamera", "autoFocus() - No camera thread");
            return false;
        }
        if (this.isActivityPaused.getValue() || this.mIdle)
        {
            LOG.E("HTCCamera", "autoFocus() - Activity is paused or idle");
            return false;
        }

        // Cancel current auto-focus
        if (this.mFocusingState != 0 && (!DisplayDevice.canCancelFocus() || !this.cancelAutoFocus()))
        {
            // Reached when a focus is in progress and either the device cannot cancel it or
            // cancelAutoFocus() refuses, which happens for any state other than 0 or 1.
            LOG.E("HTCCamera", "autoFocus() - Cannot cancel auto-focus");
            return false;
        }

        // Check focus mode
        if (!this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED) && focusMode == AutoFocusMode.Sensor)
        {
            // Only Sensor mode is refused when auto focus is off in settings. Touch and other
            // modes still proceed.
            LOG.W("HTCCamera", "autoFocus() - Focus mode is sensor, but canAutoFocus is false");
            return false;
        }

        // check auto focus capability
        if (!this.canTriggerFocus())
        {
            LOG.W("HTCCamera", "autoFocus() - Cannot trigger focus");
            return false;
        }

        // log
        LOG.V("HTCCamera", "autoFocus() - Focus mode = " + focusMode);

        // log un-normalized point
        if (targetAreas instanceof PointF[])
        {
            PointF[] focusPoints = (PointF[]) targetAreas;
            if (focusPoints.length == 1)
                LOG.V("HTCCamera", "autoFocus() - Focus point = (" + focusPoints[0].x + " , " + focusPoints[0].y + ")");
            else
            {
                if (LOG.DEBUG)
                {
                    StringBuffer pointsText = new StringBuffer();
                    pointsText.append("autoFocus() - Focus point = {");
                    for (int i = 0; i < focusPoints.length; i++)
                    {
                        if (i != 0)
                            pointsText.append(',');
                        pointsText.append(" (" + focusPoints[i].x + " , " + focusPoints[i].y + ") ");
                    }
                    pointsText.append("}");
                    LOG.V("HTCCamera", pointsText.toString());
                }
            }
        }

        // convert focus points to focus areas
        ArrayList<RectF> focusAreas = new ArrayList<RectF>();
        ArrayList<RectF> meteringAreaList = new ArrayList<RectF>();

        // create focus area
        if (targetAreas instanceof PointF[])
        {
            PointF[] focusPoints = (PointF[]) targetAreas;
            for (int i = 0; i < focusPoints.length; i++)
            {
                PointF focusPoint = focusPoints[i];
                // Each point becomes a square with half-size 1/8 in preview-relative units.
                // Example: (0.5, 0.5) gives (0.375, 0.375, 0.625, 0.625). The rectangle is not
                // clamped to 0..1, so (0.05, 0.5) gives a left edge of -0.075.
                RectF focusRect = new RectF(focusPoint.x - 1f / 8f, focusPoint.y - 1f / 8f, focusPoint.x + 1f / 8f, focusPoint.y + 1f / 8f);
                // Touch mode narrows one axis to half-size 3/40. In landscape, (0.5, 0.5) gives
                // (0.425, 0.375, 0.575, 0.625). In other orientations it gives (0.375, 0.425,
                // 0.625, 0.575).
                if (focusMode == AutoFocusMode.Touch)
                {
                    // use a narrower touch area along the short side of the screen
                    if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        focusRect.set(focusPoint.x - 3f / 40f, focusPoint.y - 1f / 8f, focusPoint.x + 3f / 40f, focusPoint.y + 1f / 8f);
                    else
                        focusRect.set(focusPoint.x - 1f / 8f, focusPoint.y - 3f / 40f, focusPoint.x + 1f / 8f, focusPoint.y + 3f / 40f);
                }
                focusAreas.add(focusRect);
            }
        }
        else if (targetAreas instanceof RectF[])
        {
            // An object that is neither PointF[] nor RectF[] leaves focusAreas empty. The request
            // still goes on, and the bounds check below is skipped.
            RectF[] focusRects = (RectF[]) targetAreas;
            for (int i = 0; i < focusRects.length; i++)
                focusAreas.add(focusRects[i]);
        }

        // create metering area
        if (!FeatureConfig.isTouchAutoExposureDisabled() && this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED))
        {
            // Only PointF[] and RectF[] are understood here. When touch exposure is off, the
            // metering list stays empty.
            if (meteringAreas instanceof PointF[])
            {
                PointF[] m_FocusPoints = (PointF[]) meteringAreas;
                for (int i = 0; i < m_FocusPoints.length; i++)
                {
                    PointF focusPoint = m_FocusPoints[i];
                    // Metering rectangles always use the 1/8 square, even in Touch mode, so focus
                    // and metering areas can differ for the same point.
                    RectF focusRect = new RectF(focusPoint.x - 1f / 8f, focusPoint.y - 1f / 8f, focusPoint.x + 1f / 8f, focusPoint.y + 1f / 8f);
                    meteringAreaList.add(focusRect);
                }
            }
            else if (meteringAreas instanceof RectF[])
            {
                RectF[] focusRects = (RectF[]) meteringAreas;
                for (int i = 0; i < focusRects.length; i++)
                    meteringAreaList.add(focusRects[i]);
            }
        }
        else
        {
            LOG.V("HTCCamera", "autoFocus() - Touch AE is disabled.");
        }

        // restrict auto-focus to available focus bounds
        if (this.mFocusBoundsHandles != null && !this.mFocusBoundsHandles.isEmpty() && //
                focusAreas != null && !focusAreas.isEmpty() && this.mViewfinder != null)
        {
            // Only the most recently added bounds handle applies. Older handles take effect again
            // once the later ones are closed.
            final FocusBoundsHandle latestHandle = this.mFocusBoundsHandles.getLast();
            final PointF minNormalizedPoint = new PointF();
            final PointF maxNormalizedPoint = new PointF();
            this.mViewfinder.convertToRelativePreviewPosition(latestHandle.bounds.left, latestHandle.bounds.top, minNormalizedPoint, 1);
            this.mViewfinder.convertToRelativePreviewPosition(latestHandle.bounds.right, latestHandle.bounds.bottom, maxNormalizedPoint, 1);

            // find out of focus bounds
            for (int i = focusAreas.size() - 1; i >= 0; i--)
            {
                RectF area = focusAreas.get(i);
                float x = area.centerX();
                float y = area.centerY();
                // Only the centre of each area is tested, so an area may reach past the bounds.
                // One area outside rejects the whole request, and any focus cancelled above stays
                // cancelled.
                if (x < minNormalizedPoint.x || x > maxNormalizedPoint.x || y < minNormalizedPoint.y || y > maxNormalizedPoint.y)
                {
                    LOG.E("HTCCamera", "autoFocus() - Out of available focus bounds : " + latestHandle.bounds);
                    return false;
                }
            }
        }

        // raise auto-focusing event
        final FocusEventArgs focusStartingEventArgs = new FocusEventArgs(focusMode, focusAreas, meteringAreaList, true);
        // A handler can veto the focus by marking the event handled. This happens before the
        // capture UI is blocked, so nothing needs undoing on that path.
        this.raiseEvent(EVENT_AUTO_FOCUS_STARTING, focusStartingEventArgs);
        if (focusStartingEventArgs.isHandled())
            return false;

        // block capture UI
        LOG.V("HTCCamera", "autoFocus() - Block capture UI");
        // Released by cancelAutoFocus() or by the no-controller path at the end of this method.
        this.mAutoFocusingBlockHandle = this.mCaptureUIBlockManager.blockCaptureUI("Auto focusing", 0);

        // update state
        this.focusMode.setValue(this.mPropertyOwnerKey, focusMode);
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, true);
        // 1 is the only non-zero state that cancelAutoFocus() will cancel.
        if (this.mFocusingState == 0)
            this.mFocusingState = 1;

        // auto-focus
        if (this.mAutoFocusController != null)
        {
            // True is returned whenever a controller exists, even if it hands back no handle. A
            // later cancelAutoFocus() then passes that null handle to the controller.
            this.mCurrentFocusHandle = this.mAutoFocusController.autoFocus(focusMode, focusAreas, meteringAreaList, needFocusingSound, needFocusAnimation);
            if (this.mCurrentFocusHandle != null)
                LOG.V("HTCCamera", "autoFocus() - Handle : '", this.mCurrentFocusHandle.name, "'");
            else
                LOG.E("HTCCamera", "autoFocus() - No focus handle");
            return true;
        }

        // cannot auto-focus
        LOG.E("HTCCamera", "autoFocus() - No IAutoFocusController interface");

        // unblock capture UI
        this.mCaptureUIBlockManager.unblockCaptureUI(this.mAutoFocusingBlockHandle);
        // Undo in reverse order: release the UI block, then clear the state so isAutoFocusing()
        // reports false.
        this.mAutoFocusingBlockHandle = null;

        // update state
        this.mFocusingState = 0;
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, false);

        // fail
        return false;
    }


    /**
     * Normalize given screen position(pixel unit) into relative preview position.
     *
     * @param screenX Screen X.
     * @param screenY Screen Y.
     * @param bForce  True to force point into screen region; otherwise, this method will fail if given screen position is not in screen region.
     * @return Successful point if parameters are valid.
     */
    public final PointF screenPointToNormalizedPoint(int screenX, int screenY, boolean bForce)
    {
        PointF target = new PointF();
        // Null when the point lies outside the preview and bForce is false, or when no viewfinder
        // can map it.
        if (this.screenPointToNormalizedPoint(screenX, screenY, bForce, target))
            return target;
        return null;
    }


    /**
     * Normalize given screen position(pixel unit) into relative preview position.
     *
     * @param screenX Screen X.
     * @param screenY Screen Y.
     * @param force   True to force point into screen region; otherwise, this method will fail if given screen position is not in screen region.
     * @param target  Point to receive coordinates.
     * @return True if success; otherwise, false.
     */
    public final boolean screenPointToNormalizedPoint(int screenX, int screenY, boolean force, PointF target)
    {
        // check parameter
        if (target == null)
            return false;

        // get valid region
        Rect validRegion = this.getPreviewSurfaceHitRect();

        // check whether given screen point inside valid rectangle or not
        if (!validRegion.contains(screenX, screenY))
        {
            // fail to given non-valid touch point
            if (!force)
                return false;

            // bring input point to valid range
            if (screenX < validRegion.left)
                screenX = validRegion.left;
            else if (screenX > validRegion.right)
                screenX = validRegion.right;
            // X is clamped above and Y here, each on its own, so a point past a corner lands on
            // that corner. Example: with region (0,0)-(1080,1920), (1200,-50) becomes (1080,0).
            // Rect.contains() excludes the right and bottom edges, so a clamped edge value is
            // still handed to the viewfinder.
            if (screenY < validRegion.top)
                screenY = validRegion.top;
            else if (screenY > validRegion.bottom)
                screenY = validRegion.bottom;
        }

        // make normalized point
        return (this.mViewfinder != null && this.mViewfinder.convertToRelativePreviewPosition(screenX, screenY, target, 0));
    }


    /**
     * Check whether auto-focused operation still in progress or not.
     *
     * @return True if still auto-focusing, otherwise, false.
     */
    public final boolean isAutoFocusing()
    {
        return this.mFocusingState != 0;
    }


    // Remove available focus bounds.
    private void restoreAvailableFocusBounds(FocusBoundsHandle handle)
    {
        // Called from FocusBoundsHandle.onClose(), so the most recent remaining handle becomes the
        // active bounds again.
        threadAccessCheck();
        if (this.mFocusBoundsHandles != null)
            this.mFocusBoundsHandles.remove(handle);
    }


    /**
     * Set focus point/mark.
     *
     * @param posX X
     * @param posY Y
     * @return True if success.
     */
    public boolean handleTouchFocus(int posX, int posY)
    {
        // log
        LOG.V("HTCCamera", "handleTouchFocus() - X: " + posX + ", Y: " + posY);

        // no AF sensor
        if (!this.hasAutoFocus.getValue())
        {
            LOG.W("HTCCamera", "handleTouchFocus() - Ignore touch focus for no AF sensor");
            return false;
        }

        // check manual focus and exposure
        if (this.mManualCaptureController != null && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED) && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_FOCUS) && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_EXPOSURE))
        {
            // Touch focus is refused only when manual capture, manual focus and manual exposure
            // are all on. Manual focus alone still allows it.
            LOG.W("HTCCamera", "handleTouchFocus() - Ignore touch focus for manual focus and exposure");
            return false;
        }

        // get touch focus point
        PointF focusPoint = this.screenPointToNormalizedPoint(posX, posY, false);
        // Touches outside the preview hit rect are rejected here rather than clamped.
        if (focusPoint == null)
        {
            LOG.W("HTCCamera", "handleTouchFocus() - touch point not in mSurfaceView");
            return false;
        }
        final PointF targetPoint;
        // The x coordinate is mirrored for the front camera, so 0.2 becomes 0.8 while y is kept.
        // Face bounds and autoFocus() both receive the flipped point.
        if (this.cameraType.getValue().isFrontCamera())
            targetPoint = new PointF(1 - focusPoint.x, focusPoint.y);
        else
            targetPoint = focusPoint;

        // handle face focus
        if (this.mObjectTracker != null)
        {
            // Face focus is only tried while the recording state is Ready.
            if (this.recordingState.checkValueEquality(RecordingState.Ready))
            {
                // find face at given position
                List<ObjectTrackingInfo> trackingObjects = this.mObjectTracker.detectedObjects.getValue();
                ObjectTrackingInfo faceObject = null;
                // Scanning from the end means that, when faces overlap, the last face in the list
                // containing the point wins.
                for (int i = trackingObjects.size() - 1; i >= 0; --i)
                {
                    faceObject = trackingObjects.get(i);
                    if (faceObject != null && faceObject.type == ObjectTrackingInfoType.Face && faceObject.bounds.contains(targetPoint.x, targetPoint.y))
                        break;
                    faceObject = null;
                }

                // focus at face
                if (faceObject != null)
                {
                    // If face focus fails, control falls through to an ordinary touch focus at the
                    // same point.
                    LOG.V("HTCCamera", "handleTouchFocus() - Touch on face, use face focus");
                    if (this.mObjectTracker.focusOnObject(faceObject))
                    {
                        this.mIsTouchFaceFocus = true;

                        // complete
                        return true;
                    }
                    else
                        LOG.E("HTCCamera", "handleTouchFocus() - Fail to trigger face focus, do touch focus");
                }
            }
        }

        // do AF at given position
        this.mIsTouchFaceFocus = false;
        // The raw screen position is stored, not the flipped normalized point.
        this.mLastTouchFocusPoint.set(posX, posY);
        return this.autoFocus(AutoFocusMode.Touch, targetPoint);
    }


    /**
     * Reset auto focus mode to sensor focus at once.
     */
    public void resetFocusMode()
    {
        this.focusMode.setValue(this.mPropertyOwnerKey, AutoFocusMode.Sensor);
    }


    /**
     * Disable initial camera open. Only takes effect before the camera thread is started.
     */
    public final void disableInitialCameraOpen()
    {
        // Once the thread has started, the flag is left as it is and only a warning is logged.
        if (!this.getProperty(PROPERTY_IS_CAMERA_THREAD_STARTED))
        {
            LOG.W("HTCCamera", "disableInitialCameraOpen()");
            this.mIsInitialCameraOpenEnabled = false;
        }
        else
            LOG.W("HTCCamera", "disableInitialCameraOpen() - Camera thread is already started");
    }
	
	
	// Activate
	public void activate()
	{
		LOG.W("HTCCamera", "activate!!!!");
		// Each guard returns without changing state, so calling activate() while already active,
		// pausing or paused does nothing.
		if (this.mCameraThread == null || !this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			LOG.E("HTCCamera", "activate - mCameraThread = null");
			return;
		}
		if (this.mUIHandler == null)
		{
			LOG.E("HTCCamera", "activate - mUIHandler = null");
			return;
		}
		if (!this.mIdle)
		{
			LOG.E("HTCCamera", "activate in mIdle == false");
			return;
		}
		if (this.isActivityPausing.getValue())
		{
			LOG.E("HTCCamera", "activate() - Activity is pausing");
			return;
		}
		if (this.isActivityPaused.getValue())
		{
			LOG.E("HTCCamera", "activate() - Activity is paused");
			return;
		}
			
		// Update state
		this.mIdle = false;

		// Hide screen save
		if (this.mScreensave != null)
			this.mScreensave.setVisibility(View.GONE);
		
		this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Start 
		LOG.W("HTCCamera", "activate() - Block Capture UI - activate!!!!");
		// The first-frame cache follows the quick-launch state at the moment of activation.
		this.mCameraThread.setFirstFrameCacheState(this.isQuickLaunchState.getValue());
		boolean isStartPreviewCalled = false;
		if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			// Preview starts here only when the capture states and the viewfinder's preview
			// resources allow it; otherwise it is left for later.
			if (!this.takingPictureState.isValueEquals(TakingPictureState.Preparing) || !this.recordingState.isValueEquals(RecordingState.Preparing))
				LOG.W("HTCCamera", "activate() - Current taking picture state = " + this.takingPictureState + ", recording state = " + this.recordingState + ". Start preview later");
			else if (!this.mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY))
				LOG.W("HTCCamera", "activate() - Preview resources are not ready yet, start preview later");
			else
			{
				isStartPreviewCalled = true;
				this.startPreview((CameraType)null);
			}
		}
		else
			LOG.W("HTCCamera", "activate() - Camera thread is not running, start preview later");
		
		// When preview was not started here, the launch performance log is printed now and
		// mIsLaunching is cleared so it prints only once.
		if (isStartPreviewCalled == false)
		{
			if (this.mIsLaunching)
			{
				this.printDataReadyPerformanceLog();
				this.mIsLaunching = false;
			}
		}
		
		// Reset timer
		this.resetScreenSaveTimer();

		this.setMaxBrightness();
		
		// Raise event
		this.raiseEvent(EVENT_ACTIVATED, EventArgs.EMPTY);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		this.resetScreenSaveTimer();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Reset timer
		this.resetScreenSaveTimer();

		// Only ACTION_UP and ACTION_CANCEL end the touch; every other action, including MOVE and a
		// secondary pointer going up, counts as still touching.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			this.mIsTouchScreen = false;
		else
			this.mIsTouchScreen = true;
		
		this.setReadOnlyProperty(PROPERTY_IS_TOUCH_ON_SCREEN, this.mIsTouchScreen);
		
		this.touchPreviewEvent.raise(this, new MotionEventArgs(event));
		
		// Dispatch event
		boolean wasTouchingNavigationBarStub = this.mIsTouchingNavigationBarStub;
		
		boolean result = super.dispatchTouchEvent(event); 
		
		if(!wasTouchingNavigationBarStub)
		    MessageHandler.sendEmptyMessageDelayed(this.mUIHandler, 10500, 300);
		
		return result;


	}

	
	
	// Deactivate
	public void deactivate()
	{
		LOG.W("HTCCamera", "deactivate!!!!");
		
		// Check state
		if (this.mCameraThread == null || !this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			LOG.E("HTCCamera", "deactivate - mCameraThread = null"); 
			return;
		}
		if (this.mUIHandler == null)
		{
			LOG.E("HTCCamera", "deactivate - mUIHandler = null"); 
			return;
		}
		// Mirror of activate(): deactivating only works from the active state and with the camera
		// thread running.
		if (this.mIdle)
		{
			LOG.E("HTCCamera", "deactivate in mIdle = true");
			return;
		}
		if (this.isActivityPausing.getValue())
		{
			LOG.E("HTCCamera", "deactivate() - Activity is pausing");
			return;
		}
		if (this.isActivityPaused.getValue())
		{
			LOG.E("HTCCamera", "deactivate() - Activity is paused");
			return;
		}
		// The second display is hidden while idle and shown again when the screensave is clicked.
		final IZoomBar_dual zoomBarIDual = this.getComponentManager().getComponent(IZoomBar_dual.class);
		if (zoomBarIDual!= null && zoomBarIDual.hasSecondDisplay()) {
			zoomBarIDual.setSecondDisplayVisible(false);
		}

		// Update state
		this.mIdle = true;
		this.m_NeedTapCapture=false;
		this.closeActionScreen();
		this.cancelAutoFocus();
		
		if(this.recordingState.getValue().equals(RecordingState.Paused))
			this.triggerRecord();

		// Initialize ScreenSave
		if (this.mScreensave == null)
		{
			// A ViewStub can be inflated only once, so the screensave is created on first use and
			// reused afterwards.
			ViewStub stub = (ViewStub) findViewById(R.id.screen_save);
	
			this.mScreensave = stub.inflate();
			this.mScreensave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LOG.V("HTCCamera", "onClick: activate ");
					activate();
					activate();
					if (zoomBarIDual != null && zoomBarIDual.hasSecondDisplay()) {
						zoomBarIDual.setSecondDisplayVisible(true);
					}
				}
			});
			this.mScreensaveTextContainer = (RotateRelativeLayout)mScreensave.findViewById(R.id.screensave_text_container);
			this.mScreensaveText = (TextView)this.mScreensaveTextContainer.findViewById(R.id.screensave_text);
			
				// The text is offset by the navigation bar height, on a different side in
				// landscape than in portrait.
				if (ScreenResolution.CURRENT.hasNavigationBar)
				{
					if (UIRotation.SCREEN_ROTATION.isLandscape())
							ViewUtil.setMargin(this.mScreensaveTextContainer, 0, 0, ScreenResolution.CURRENT.navigationBarHeight, 0);
					else
							ViewUtil.setMargin(this.mScreensaveTextContainer, 0, 0, 0, ScreenResolution.CURRENT.navigationBarHeight);
			}
		}

		// Display screen save
		if (this.cameraMode.getValue() == CameraMode.Video)
			this.mScreensaveText.setText(R.string.screensave_msg_camcorder);
		else
			this.mScreensaveText.setText(R.string.screensave_msg);
		// Matches the text to the current UI rotation each time the screensave is shown.
		this.mScreensaveTextContainer.setRotation(this.rotation.getValue());
		this.mScreensave.setVisibility(View.VISIBLE);
		
		// Undoes FLAG_KEEP_SCREEN_ON from activate() so the display may turn off while idle.
		this.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.focusMode.setValue(mPropertyOwnerKey, AutoFocusMode.Sensor);
		
		// Stop preview
		this.stopPreview(true, false);
		// The deprecated preview flags are still cleared here so readers of them see the stopped
		// preview.
		this.isPreviewStarted.setValue(mPropertyOwnerKey, false);
		this.isPreviewStarting.setValue(mPropertyOwnerKey, false);
		
		// Close camera
		this.mCameraThread.cancelOpeningCamera();
		this.mCameraThread.closeCamera();
		
		// Pairs with setMaxBrightness() in activate().
		this.setOldBrightness();
		
		this.leaveQuickLaunchState();
		
		// A fresh handle on every deactivate lets work tied to the previous session be told apart
		// from the new one.
		this.mSessionHandle = new SessionHandle();
		
		// Raise event
		this.raiseEvent(EVENT_DEACTIVATED, EventArgs.EMPTY);
	}
    
	private void startAccelerometer()
	{
		LOG.V("HTCCamera", "startAccelerometer() - start");
		if (!this.mCanGSensorEnabled)
			LOG.W("HTCCamera", "startAccelerometer() - CanGSensorEnabled = false");
		else if (this.isAccelerometerStarted.getValue())
			LOG.W("HTCCamera", "startAccelerometer() - isAccelerometerStarted = true");
		else
		{	
			// Runs on the shared background worker when there is one, otherwise synchronously on
			// the calling thread; the started flag is set right away, before a queued task has
			// run.
			if (this.mSharedBackgroundWorker != null)
				this.mSharedBackgroundWorker.enqueueTask(this.mStartAccelerometerRunnable);
			else
				this.mStartAccelerometerRunnable.run();
			this.isAccelerometerStarted.setValue(mPropertyOwnerKey, true);
			LOG.V("HTCCamera", "startAccelerometer() - end");
		}
	}
	
	private void stopAccelerometer()
	{	
		LOG.V("HTCCamera", "stopAccelerometer() - start");
		if (!this.isAccelerometerStarted.getValue())
			LOG.W("HTCCamera", "stopAccelerometer() - isAccelerometerStarted = false");
		else
		{	
			if (this.mSharedBackgroundWorker != null)
				this.mSharedBackgroundWorker.enqueueTask(this.mStopAccelerometerRunnable);
			else
				this.mStopAccelerometerRunnable.run();
			this.isAccelerometerStarted.setValue(mPropertyOwnerKey, false);
			// Readings are reset to a zero vector of three floats once the sensor is stopped.
			this.accelerometerValues.setValue(mPropertyOwnerKey, new float[3]);
			LOG.V("HTCCamera", "stopAccelerometer() - end");
		}
	}
	
	private void startDoubleTwist()
	{
		LOG.V("HTCCamera", "startDoubleTwist() - start");
		// Unlike the accelerometer, no started flag is kept, so repeated calls enqueue the start
		// task again.
		if (!this.mCanDoubleTwistSensorEnabled)
			LOG.W("HTCCamera", "startDoubleTwist() - mCanDoubleTwistSensorEnabled = false");
		else
		{
			if (this.mSharedBackgroundWorker != null)
				this.mSharedBackgroundWorker.enqueueTask(this.mStartDoubleTwistRunnable);
			else
				this.mStartDoubleTwistRunnable.run();
			LOG.V("HTCCamera", "startDoubleTwist() - end");
		}
	}
	
	private void stopDoubleTwist()
	{
		LOG.V("HTCCamera", "stopDoubleTwist() - start");
		if (this.mSharedBackgroundWorker != null)
			this.mSharedBackgroundWorker.enqueueTask(this.mStopDoubleTwistRunnable);
		else
			this.mStopDoubleTwistRunnable.run();
		LOG.V("HTCCamera", "stopDoubleTwist() - end");
	}	
	
	private void broadcastStopVoiceRecording()
	{
		LOG.W("HTCCamera", "!!!! @@@@ broadcastStopVoiceRecording() - start");
		Intent intent = new Intent("com.htc.soundrecorder.recordingservicecommand");
		intent.putExtra("command", "stoprecord");
		sendBroadcast(intent);
		LOG.W("HTCCamera", "!!!! @@@@ broadcastStopVoiceRecording() - end");
	}	

	private void broadcastStopMusic()
	{
	}
	
	private void broadcastStopFM()
	{
	}	
	
	
	public void setBackgroundDataSetting(boolean newvalue)
	{
	}
	
	public void restoreBackgrounddataSetting()
	{
	}

	/**
	 * Whether Camera is in slow-motion video recording mode or not
	 * @return boolean
	 */
	public final boolean isSlowMotionMode()
    {
    	// A null effect manager means no scene, so the result is false.
    	EffectBase scene = this.mEffectManager != null? this.mEffectManager.currentVideoScene.getValue() : null;
    	return scene instanceof SlowMotionScene && this.cameraType.isValueEquals(CameraType.Main) && !this.mStartMode.isServiceMode && this.mStartMode.supportsVideoMode;
    }


	/**
	 * Check whether action screen (review) is needed to show.
	 * 
	 * @return True for enabling action screen.
	 */
	public final boolean needsActionScreen()
	{
		// Service mode always needs the action screen
		if (this.isServiceMode())
			return true;

		if(FeatureConfig.isSimpleCamera())
			return false;

		if (mIsSelfPortraitTask)
			return true;
		
		if (this.mActionScreenDisableCounter > 0)
			return false;

		// PROPERTY_SETTINGS defaults to null, so it must be set before this is reached.
		CameraSettings settings = this.getProperty(PROPERTY_SETTINGS);
		// The review duration of the camera in use decides; a duration of 0 seconds means no
		// action screen.
		Duration reviewTimeout = this.cameraType.getValue().isFrontCamera() ? settings.frontReviewDuration.getValue() : settings.mainReviewDuration.getValue();
			return reviewTimeout.getSeconds() > 0;
	}
		
	private boolean needToAddShowWhenLocked()
	{
		return (this.mFocused && this.mResume) || this.mHideKeyguardWhenEnterAlbum;
	}
	
	private boolean needToClearShowWhenLocked()
	{
		boolean covered = this.isDotMatrixCovered();
		LOG.V("HTCCamera", "needToClearShowWhenLocked() - covered:" + covered);
		boolean isOOnward = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		LOG.V("HTCCamera", "needToClearShowWhenLocked() - Android O Onward: " + isOOnward);
		// Clears only when nothing holds the flag; from Android O onward it is never cleared.
		return !(covered || this.mResume || this.mFocused || this.mHideKeyguardWhenEnterAlbum || isOOnward);
	}
	
	private boolean needToDismissKeyguard()
	{
		boolean isOOnward = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		// Never dismisses the keyguard on Android O or later.
		return !isOOnward && ((this.mResume && this.mFocused) || this.mHideKeyguardWhenEnterAlbum);
	}
	
	/**
	 * Check if camera is in idle state or not.
	 * 
	 * @return True as camera is in idle, otherwise false.
	 */
	public final boolean isIdle()
	{
		return this.mIdle;
	}
	
	public final boolean isIdleOrPaused()
	{
		// True while paused even if not idle.
		return this.mActivityOnPause || this.mIdle;
	}
	
	public final void enableActionScreen()
	{
		// The counter never goes below zero; an unmatched enable is logged with a stack trace and
		// ignored.
		if (this.mActionScreenDisableCounter == 0)
		{
			LOG.W("HTCCamera", "Try to enable action screen, but counter is 0");
			Debugger.printStackTrace("enableActionScreen()");
		}
		else
			this.mActionScreenDisableCounter--;
	}
	
	public final void disableActionScreen()
	{
		// Each call must be paired with enableActionScreen(); any count above zero disables the
		// action screen.
		this.mActionScreenDisableCounter++;
	}
	
	public final boolean isActionScreenEnabled()
	{
		return this.mActionScreenDisableCounter == 0;
	}

	/**
	 * Cancel pending (queued) capture request.
	 */
	public final void cancelPendingCapture()
	{
		// Must be called on the owner thread; a null start time means no capture is pending.
		this.threadAccessCheck();
		this.mPendingTakingPictureStartTime = null;
	}

	/**
	 * Complete taking picture flow.
	 */
	public final void completeTakingPicture(CaptureHandle captureHandle)
	{
		this.completeCapture(captureHandle, 0);
	}
	
	/**
	 * Complete recording flow.
	 */
	public final void completeRecording(CaptureHandle captureHandle)
	{
		// Picture and recording completion share completeCapture with the same argument 0.
		this.completeCapture(captureHandle, 0);
	}


	// Complete current capture
	private void completeCapture(CaptureHandle captureHandle, long actionScreenDelay) {
		// check handle
		if (null == captureHandle) {
			LOG.E("HTCCamera", "completeCapture() - Null capture handle");
			return;
		} else {
			LOG.V("HTCCamera", "completeCapture() - Handle : ", captureHandle, ", camera mode : ", captureHandle.cameraMode);
		}

		// complete capture in UI thread
		if (Thread.currentThread() != mMainThread) {
			// Capture completion touches UI state, so a call from another thread is reposted to
			// the UI handler with the same handle and delay, and this call stops here. Without a
			// handler the completion is dropped.
			if (this.mUIHandler != null) {
				LOG.V("HTCCamera", "completeCapture() - Called from another thread");
				MessageHandler.sendObtainMessage(this.mUIHandler, 10106, 0, 0,
						new Object[] { captureHandle, actionScreenDelay });
			} else {
				LOG.E("HTCCamera", "completeCapture() - Cannot show action screen because there is no handler");
			}
			return;
		}

		// check whether handle is the current one
		switch (captureHandle.cameraMode) {
		case Photo:
			// A completion for a handle that is no longer current is ignored. onActionScreenClosed
			// clears the current handle, so a late or repeated completion for a finished capture
			// ends here.
			if (mCurrentPhotoCaptureHandle != captureHandle) {
				LOG.E("HTCCamera", "completeCapture() - Invalid photo capture handle");
				LOG.E("HTCCamera", "completeCapture() - Current photo capture handle : " + mCurrentPhotoCaptureHandle);
				return;
			}
			break;
		case Video:
			if (mCurrentVideoCaptureHandle != captureHandle) {
				LOG.E("HTCCamera", "completeCapture() - Invalid video capture handle");
				LOG.E("HTCCamera", "completeCapture() - Current video capture handle : " + mCurrentVideoCaptureHandle);
				return;
			}
			break;
		default:
			break;
		}

		// check is pending to take picture immediately or not
		boolean isPendingToTakePictureImmediately = (mPendingTakingPictureStartTime != null && (SystemClock.elapsedRealtime()
				- mPendingTakingPictureStartTime) <= 800);

		// check whether action screen needs to to be displayed
		if (cameraMode.isValueEquals(captureHandle.cameraMode) && needsActionScreen() && !isPendingToTakePictureImmediately
				&& mPreparedActionScreenSessionHandle == mSessionHandle) {
			// open action screen later
			if (actionScreenDelay > 0) {
				// The repost carries a delay of 0, so when the message returns it opens the action
				// screen instead of waiting again.
				MessageHandler.sendObtainMessageDelayed(this.mUIHandler, 10106, 0, 0, new Object[] {
						captureHandle, 0L }, actionScreenDelay);
				return;
			}

			// unblock UI
			switch (captureHandle.cameraMode) {
			case Photo:
				// The block handle is nulled after unblocking so a later pass does not unblock the
				// same handle twice.
				mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
				mTakingPictureBlockHandle = null;
				break;
			case Video:
				mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
				mRecordingBlockHandle = null;
				break;
			default:
				break;
			}

			// keep state
			if (mCameraThread != null) {
				// Reviewing is chosen from the current camera mode, not from the handle's mode,
				// and only while a camera thread exists.
				if (cameraMode.getValue() == CameraMode.Photo){
					takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.Reviewing);
				}else {
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Reviewing);
				}
			}

			// open
			if (this.mActionScreen != null) {
				this.mActionScreen.open();
				// open() may not reach Opening or Opened. In that case the code falls through to
				// onActionScreenClosed, so rotation locks and current handles are still released.
				if (this.mActionScreen.state.getValue() == UIState.Opening || this.mActionScreen.state.getValue() == UIState.Opened)
					return;
				LOG.V("HTCCamera", "Action Screen is not open");
			} else {
				LOG.E("HTCCamera", "completeCapture() - No action screen to open");
			}
			onActionScreenClosed(captureHandle);
			return;
		}

		// unblock UI
		switch (captureHandle.cameraMode) {
		case Photo:
			mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
			mTakingPictureBlockHandle = null;
			break;
		case Video:
			mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
			mRecordingBlockHandle = null;
			break;
		default:
			break;
		}
		//Reset the start timing and set the end timing to complete.
		if (!isPendingToTakePictureImmediately) {
			// A pending picture request is kept only inside the 800 ms window, so
			// onActionScreenClosed can take the next picture straight away. For example, a request
			// made 500 ms ago survives, while one made 900 ms ago is cleared.
			mPendingTakingPictureStartTime = null;
		}

		// The end profiling timer is taken only when a start timer exists.
		if (mTakePictureStartProfTimer != null) {
			mTakePictureEndProfTimer = Profiler.startTimer("HtcCamera.takePicture.End");
			Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
		}

		// use default action
		onActionScreenClosed(captureHandle);
	}

	/**
	 * Close action screen
	 */
	public final void closeActionScreen() {
		// close action screen
		if (Thread.currentThread() == mMainThread) {
			if (this.mActionScreen == null) {
				LOG.V("HTCCamera", "No action screen to close");
				return;
			}
			// On the main thread the action screen is closed directly. Other threads hand the
			// close to the UI handler.
			this.mActionScreen.close(false);
		} else if (this.mUIHandler != null) {
			// close action screen in UI thread
			this.invokeAsync(mCloseActionScreenRunnable);
		} else {
			LOG.E("HTCCamera", "Cannot close action screen because there is no handler");
		}
	}

	// Callback when capture started
	private void onCaptureStarted(CaptureEventArgs e) {
		LOG.V("HTCCamera", "onCaptureStarted() - Capture handle : '", e.captureHandle.name, "'");
		LOG.V("HTCCamera", "onCaptureStarted() - Camera mode : ", e.cameraMode);

		// check handle
		boolean isVideoSnapshot = false;
		if (e.cameraMode == CameraMode.Photo) {
			if (e.captureHandle != mCurrentPhotoCaptureHandle) {
				LOG.E("HTCCamera", "onCaptureStarted() - Invalid handle");
				LOG.E("HTCCamera", "onCaptureStarted() - Current capture handle : "
						+ ((mCurrentPhotoCaptureHandle != null) ? mCurrentPhotoCaptureHandle.name : "null") + "'");
				return;
			}
			// A photo capture while the camera is in Video mode is a video snapshot. It skips
			// action screen and viewer preparation, so the recording UI stays in place.
			if (cameraMode.isValueEquals(CameraMode.Video)) {
				LOG.W("HTCCamera", "onCaptureStarted() - Video snapshot");
				isVideoSnapshot = true;
			}
		} else {
			if (e.captureHandle != mCurrentVideoCaptureHandle) {
				LOG.E("HTCCamera", "onCaptureStarted() - Invalid handle");
				LOG.E("HTCCamera", "onCaptureStarted() - Current capture handle : "
						+ ((mCurrentVideoCaptureHandle != null) ? mCurrentVideoCaptureHandle.name : "null") + "'");
				return;
			}
		}

		// prepare action screen
		if (!isVideoSnapshot) {
			this.prepareActionScreen(e.captureHandle);
		}

		// prepare viewer
		if (!isVideoSnapshot) {
			this.prepareViewer(e.captureHandle);
		}

		// notify recording started
		if (e.cameraMode == CameraMode.Video) {
			// The recording-started notice is sent only for video captures that passed the handle
			// check.
			this.onRecordingStarted(e.captureHandle);
		}
	}

	// Callback when capture stopped
	private void onCaptureStopped(CaptureEventArgs e) {
		if (e.cameraMode == CameraMode.Video) {
			this.onRecordingStopped(e.captureHandle);
		}
	}

	// Callback when capture failed
	private void onCaptureFailed(CaptureEventArgs e) {
		// Only this callback accepts null event arguments. A null is logged and ignored.
		if (e == null) {
			LOG.E("HTCCamera", "onCaptureFailed() - No event arguments");
		} else if (e.cameraMode == CameraMode.Photo) {
			this.onTakingPictureFailed(e);
		} else {
			this.onRecordingFailed(e);
		}
	}

	/**
	 * Prepare action screen model to be used to display captured picture/video.
	 *
	 * @param captureHandle
	 *            Capture operation handle
	 */
	public final void prepareActionScreen(final CaptureHandle captureHandle) {
		// On the main thread, the current session is recorded before any early return.
		// completeCapture shows the action screen only when this matches mSessionHandle, and
		// onActionScreenClosed restarts the preview when it differs.
		if (Thread.currentThread() == mMainThread) {
			// update prepared action screen session handle
			this.mPreparedActionScreenSessionHandle = this.mSessionHandle;

			// check needs action screen or not
			if (!this.needsActionScreen() || this.mIdle) {
				LOG.V("HTCCamera", "prepareActionScreen() - Action screen is not needed");
				return;
			}

			// check activity state
			if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "prepareActionScreen() - Activity is paused");
				return;
			}

			// get component
			if (this.mActionScreen == null) {
				this.mActionScreen = this.mComponentManager.getComponent(ActionScreen.class);
			}
			if (this.mActionScreen != null) {
				this.mActionScreen.prepare(captureHandle);
			} else {
				LOG.E("HTCCamera", "No available action screen, re-invoke preparing action screen.");
				// The component manager returned no action screen, so preparation runs again after
				// 50 ms. It keeps retrying until a component is returned.
				invokeAsync(new Runnable() {
					public void run() {
						prepareActionScreen(captureHandle);
					}
				}, 50);
			}
		} else if (this.mUIHandler != null) {
			// prepare action screen in UI thread
			this.invokeAsync(new Runnable() {
				public void run() {
					prepareActionScreen(captureHandle);
				}
			});
		} else {
			LOG.E("HTCCamera", "Cannot prepare action screen because there is no handler");
		}
	}


	/**
	 * Callback when action screen start open.
	 */
	private void onActionScreenOpening() {
		// close capture-mode-specific UI
		this.closeCaptureUI();
	}

	// Callback when action screen closed
	private void onActionScreenClosed(CaptureHandle captureHandle) {
		LOG.V("HTCCamera", "onActionScreenClosed() - Start");
		LOG.V("HTCCamera", "onActionScreenClosed() - Capture handle : '", captureHandle.name, "'");
		LOG.V("HTCCamera", "onActionScreenClosed() - Camera mode : ", captureHandle.cameraMode);
		LOG.V("HTCCamera", "onActionScreenClosed() - Current mode is " + cameraMode.getValue());
		// unlock rotation
		if (this.mRotationManager != null) {
			switch (captureHandle.cameraMode) {
			case Photo:
				// Clearing the current handle here invalidates it for completeCapture and
				// onCaptureStarted. This happens only when a rotation manager exists.
				this.mRotationManager.unlockRotation(this.mTakingPictureLockHandle);
				this.mTakingPictureLockHandle = null;
				this.mCurrentPhotoCaptureHandle = null;
				break;
			case Video:
				this.mRotationManager.unlockRotation(this.mRecordingLockHandle);
				this.mRecordingLockHandle = null;
				this.mCurrentVideoCaptureHandle = null;
				break;
			default:
				break;
			}
		}

		// switch back to normal capture UI
		if (cameraMode.isValueEquals(CameraMode.Video) && captureHandle.cameraMode == CameraMode.Photo) {
			// A video snapshot has finished. Only the picture state goes back to Ready, and the
			// preview and capture UI are left untouched.
			LOG.V("HTCCamera", "onActionScreenClosed() - Complete video snapshot");
			takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
			this.mPendingTakingPictureStartTime = null;
		}
		else {
			// While the preview is not STARTED, both picture and recording states are held at
			// Preparing.
			if(this.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED) {
				takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
				recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
			}
			// check power / activity state
			if (isPowerWarning()) {
				// On a power warning the method returns before openCaptureUI, and the pending
				// picture request is dropped.
				LOG.W("HTCCamera", "onActionScreenClosed() - Power warning");
				this.mPendingTakingPictureStartTime = null;
				return;
			} else if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "onActionScreenClosed() - Activity is paused");
				// While paused, a finished video still restores continuous auto-focus and, when
				// recording began in photo mode, returns to Photo. The capture UI is not reopened.
				if (cameraMode.isValueEquals(CameraMode.Video)&&captureHandle.cameraMode == CameraMode.Video) {
					// enable continuous auto focus
					if (this.mContiAFDisableHandle != null && this.mAutoFocusController != null) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Enable continuous auto-focus");
						this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
						this.mContiAFDisableHandle = null;
					}
					// switch back to photo mode
					if (this.mIsRecordingInPhotoMode) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Switch back to photo mode");
						// The flag is cleared only when the switch succeeds, so a later close
						// tries the switch again.
						if (this.switchMode(null, CameraMode.Photo)) {
							this.mIsRecordingInPhotoMode = false;
						} else {
							LOG.W("HTCCamera", "onActionScreenClosed() - Fail to switch back to photo mode");
						}
					}
				}
				return;
			} else if (!this.mIdle && (
					(this.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED) ||
					cameraMode.getValue() == CameraMode.Video)) {
				// need take picture immediately, don't start preview.
				if (this.mPendingTakingPictureStartTime != null && cameraMode.isValueEquals(CameraMode.Photo) ) {
					// resume preview and take picture
					LOG.W("HTCCamera", "onActionScreenClosed() - Take picture immediately");
					// The pending request is cleared before takePicture so it is used only once.
					// If takePicture fails, execution falls through to restart the preview.
					mPendingTakingPictureStartTime = null;
					takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
					if (takePicture(this.lastTakingPictureTriggerSource.getValue())) {
						return;
					}
					LOG.E("HTCCamera", "onActionScreenClosed() - Cannot take picture");
				}
				if (cameraMode.isValueEquals(CameraMode.Video)) {
					// enable continuous auto focus
					if (this.mContiAFDisableHandle != null && this.mAutoFocusController != null) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Enable continuous auto-focus");
						this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
						this.mContiAFDisableHandle = null;
					}
					// switch back to photo mode
					if (this.mIsRecordingInPhotoMode) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Switch back to photo mode");
						if (this.switchMode(null, CameraMode.Photo)) {
							this.mIsRecordingInPhotoMode = false;
						} else {
							LOG.W("HTCCamera", "onActionScreenClosed() - Fail to switch back to photo mode");
						}
					}
				}
				// The preview restart depends on state. A changed session or slow-motion capture
				// mode restarts the preview with (false, current type). A reprocessable V2 session
				// passes whether an action screen is not needed. Otherwise a plain resume is used.
				if (this.mPreparedActionScreenSessionHandle != null && this.mPreparedActionScreenSessionHandle != this.mSessionHandle) {
					// session changed, restart preview
					startPreview(false, cameraType.getValue());
				} else if (FeatureConfig.isEnableCaptureSessionForSlowMotion() && mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode){
					startPreview(false, cameraType.getValue());
				} else if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue()) && this.cameraAPI.getValue() == CameraAPI.V2) {
					startPreview(! needsActionScreen());
				} else {
					// resume preview
					startPreview();
				}
			}
			// open capture UI
			this.openCaptureUI();
			LOG.V("HTCCamera", "onActionScreenClosed() - End");
		}
	}

	/**
	 * Prepare viewer model to be used to display captured picture/video.
	 *
	 * @param captureHandle
	 *            Capture operation handle
	 */
	public final void prepareViewer(final CaptureHandle captureHandle) {
		if (Thread.currentThread() == mMainThread) {
			// check IsViewerSupported or not
			if (!this.IsViewerSupported() || this.mIdle) {
				LOG.V("HTCCamera", "prepareViewer() - Viewer is not needed");
				return;
			}

			// check activity state
			if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "prepareViewer() - Activity is paused");
				return;
			}

			// get component
			if (this.mViewer == null) {
				this.mViewer = this.mComponentManager.getComponent(ImageViewer.class);
			}
			if (this.mViewer != null) {
				this.mViewer.prepare(captureHandle);
			} else {
				LOG.E("HTCCamera", "No available viewer");
			}
		} else if (this.mUIHandler != null) {
			// prepare viewer in UI thread
			this.invokeAsync(new Runnable() {
				public void run() {
					prepareViewer(captureHandle);
				}
			});
		} else {
			LOG.E("HTCCamera", "Cannot prepare viewer because there is no handler");
		}
	}


	public boolean IsViewerSupported() {
		return true;
	}

	public final boolean isServiceMode() {
		return mStartMode.isServiceMode;
	}


	public final Uri getRequestedUri() {
		return (mIntentManager != null) ? mIntentManager.getSaveUri() : null;
	}

	// Whether a camcorder entry or action started the activity
	public final boolean isCamcorder() {
		return (mIntentManager != null) ? mIntentManager.isCamcorder() : false;
	}

	/**
	 * Returns 0 without an intent manager, while the MMS limit returns -1.
	 */
	public long getVideoMaximumSizeFromRequester() {
		return (mIntentManager != null) ? mIntentManager.getVideoMaximum_Size() : 0L;
	}

	// Get MMS maximum size from camera requester
	public long getMmsMaximumSizeFromRequester() {
		// check intent manager
		return (mIntentManager != null) ? mIntentManager.getMMS_MaximumSize() : -1;
	}

	// Check whether quality of video has been set by requester
	public boolean hasVideoQuality() {
		// check intent manager
		return (mIntentManager != null) ? mIntentManager.hasVideoQuality() : false;
	}

	public final String getRequestVideoResolution() {
		return  (mIntentManager != null) ? mIntentManager.getRequestVideoResolution() : null;
	}

	public final boolean isStorageSlotLocked() {
		return this.mIsStorageSlotLocked;
	}

	public final void changeZoom(int newLevel) {
		// Throws when called off the main thread.
		threadAccessCheck();
		// check state
		if (this.isZoomLocked.getValue())	{
			LOG.W("HTCCamera", "changeZoom() - Zoom is locked");
			return;
		} else if (mCameraThread == null) {
			LOG.W("HTCCamera", "changeZoom() - There is no camera thread");
			return;
		}

		// check value
		Range<Integer> range = this.zoomRange.getValue();
		if (range != null) {
			// The requested level is clamped to the zoom range. With a range of 0 to 60, 75
			// becomes 60 and -3 becomes 0. With no range, the value passes through unclamped.
			if (newLevel < range.minimum) {
				newLevel = range.minimum;
			} else if (newLevel > range.maximum) {
				newLevel = range.maximum;
			}
		}else{
			LOG.W("HTCCamera", "changeZoom() - zoomRange is null");
		}

		// The property is updated before the camera thread applies the level.
		this.zoomValue.setValue(this.mPropertyOwnerKey, newLevel);

		// apply zoom in camera thread
		mCameraThread.changeZoom(newLevel);
	}


	/**
	 * Lock zoom.<br/>
	 * Calling {@link #changeZoom(int)} has no effect when zoom is locked.
	 */
	public final void lockZoom() {
		LOG.V("HTCCamera", "lockZoom() - start");
		threadAccessCheck();
		// Zoom locks nest. Only the first lock resets zoom and publishes the locked state.
		// zoomValue becomes the range minimum, or 0 when no range is set.
		this.mZoomLockCounter++;
		if (this.mZoomLockCounter > 1) {
			return;
		}
		if (mCameraThread != null) {
			this.mCameraThread.resetZoom(true);
		} else {
			LOG.W("HTCCamera", "lockZoom() - There is no camera thread");
		}
		this.isZoomLocked.setValue(this.mPropertyOwnerKey, true);
		this.zoomValue.setValue(this.mPropertyOwnerKey, this.zoomRange.isNull()?0:this.zoomRange.getValue().minimum);
		LOG.V("HTCCamera", "lockZoom() - end");
	}

	/**
	 * Unlock zoom.<br/>
	 * See {@link #lockZoom()} for more information.
	 */
	public final void unlockZoom() {
		LOG.V("HTCCamera", "unlockZoom() - start");
		threadAccessCheck();
		// An unlock without a matching lock is logged with a stack trace, and the counter never
		// goes below 0.
		if (mZoomLockCounter == 0) {
			LOG.W("HTCCamera", "unlockZoom() - Counter is 0");
			Debugger.printStackTrace("unlockZoom()");
			return;
		}
		this.mZoomLockCounter--;
		// Only the last outstanding unlock clears the locked state.
		if (this.mZoomLockCounter > 0) {
			return;
		}
		this.isZoomLocked.setValue(this.mPropertyOwnerKey, false);
		LOG.V("HTCCamera", "unlockZoom() - end");
	}

	/**
	 * Every caller must be on the main thread, otherwise a RuntimeException is thrown.
	 */
	private void threadAccessCheck() {
		if (Thread.currentThread() != mMainThread)
			throw new RuntimeException("cross-thread access");
	}

	/**
	 * Get camera thread.
	 *
	 * @return CameraThread instance associated with this HTCCamera, or null if there is none.
	 */
	public final CameraThread getCameraThread() {
		return mCameraThread;
	}

	@Override
	public final UIComponentFactory getComponentFactory() {
		return this.mComponentFactory;
	}

	@Override
	public final UIComponentManager getComponentManager() {
		return this.mComponentManager;
	}

	public final boolean startAlbum(MediaInfo mediaInfo) {
		return startAlbum(new Intent(), mediaInfo);
	}

	public final boolean startAlbum(MediaInfo mediaInfo, LinkedList<Long> uriNumber) {
		return startAlbum(new Intent(), mediaInfo, uriNumber);
	}


	/**
	 * This passes an empty list, so the secure and bypass paths are never taken.
	 */
	public final boolean startAlbum(Intent intent, MediaInfo mediaInfo)
	{
		LinkedList<Long> uriNumber = new LinkedList<Long>();
		return startAlbum(intent, mediaInfo, uriNumber);
	}

	public final boolean startAlbum(Intent intent, MediaInfo mediaInfo, LinkedList<Long> uriNumber)
	{
		// uriNumber must not be null, because it is dereferenced here before any check. An empty
		// list means no secure or bypass handling.
		LOG.V("HTCCamera", "uriNumber size:" + uriNumber.size());
		LOG.V("HTCCamera", "isKeyguardLocked():" + isKeyguardLocked());
		// Check Intent instance
		if (intent == null)
		{
			LOG.E("HTCCamera", "startAlbum() - No intent specified");
			return false;
		}
		// Check thread
		this.threadAccessCheck();
		
		// The capture UI stays blocked for the whole start. This method releases the handle only
		// in the catch block and where mediaInfo has no content URI; every other path returns with
		// it still held.
		Handle blockHandle = this.mCaptureUIBlockManager.blockCaptureUI("Starting album", 0);
		try
		{
		
		if(!Util.isHtcGalleryEnabled(this)){
			LOG.V("HTCCamera", "Google Photos path");
			if(mediaInfo != null && mediaInfo.contentUri != null)
			{
				// A non-empty id list opens the album in secure mode over the keyguard, limited to
				// these ids. It also keeps the thumbnail from being cleared.
				if(uriNumber != null && uriNumber.size()>0){
					mHideKeyguardWhenEnterAlbum = true;
					mHasToClearThumbnail = false;
					LOG.V("HTCCamera", "mHideKeyguardWhenEnterAlbum=true,mHasToClearThumbnail=false");
					
					int size = uriNumber.size();
					long[] uris = new long[size];
					for (int i = 0; i < size; i++)
					{
						uris[i] = uriNumber.get(i);
						LOG.V("HTCCamera", "uri:"+uris[i]);
					}
					
					intent.putExtra("com.google.android.apps.photos.api.secure_mode", true);
					intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", uris);
				}
				
				LOG.V("HTCCamera", "startAlbum() - mediaInfo.contentUri:" + mediaInfo.contentUri);
				intent.setData(mediaInfo.contentUri);
				intent.setAction("com.android.camera.action.REVIEW");
			}else{
				// When mediaInfo is null, the generic images collection is opened instead of one
				// item.
				if (mediaInfo != null) 
				{
					LOG.W("HTCCamera", "startAlbum() - mediaInfo.contentUri:null");
					mCaptureUIBlockManager.unblockCaptureUI(blockHandle);
				}
				else
				{
					LOG.W("HTCCamera", "startAlbum() - No media information");
				}

				intent.setAction("android.intent.action.VIEW");
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			// This is set before startActivity, so a launch failure is reset to false in the
			// catch.
			mAlbumStartedSuccess = true;
			intent.setPackage("com.google.android.apps.photos");
			startActivity(intent);
		}
		else 
		{
			LOG.V("HTCCamera", "hTC Gallery path");
			// Add mediaInfo information into intent
			String action = intent.getAction();
			// Returning to the album happens only when the camera was started from it and the
			// intent carried no action. Any caller-supplied action clears it (see the else branch
			// below).
			boolean returnToAlbum = ( mStartMode == CameraStartMode.Album );
			LOG.V("HTCCamera", "action name:" + action);
			if(uriNumber != null && uriNumber.size()>0){
				// Among the bypass actions, only the selfie and continuous-shot ones are kept as
				// given. Any other action, or none, becomes the photo bypass action.
				if (action == null ||
			            (!action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE") && 
			                    !action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE") ))
			        action = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE";
			     mHideKeyguardWhenEnterAlbum = true;
			     mHasToClearThumbnail = false;
			     LOG.V("HTCCamera", "mHideKeyguardWhenEnterAlbum=true,mHasToClearThumbnail=false");
			     LOG.V("HTCCamera", "action name:" + action);
			     intent.setAction(action);
			}else if (action == null || action.length() == 0)
			{
				action = returnToAlbum ? "FROM_CAMERA" : "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA";
				LOG.V("HTCCamera", "action name:" + action);
				LOG.V("HTCCamera", "action name:" + action);
				intent.setAction(action);
			}else{	returnToAlbum = false; LOG.V("HTCCamera", "action name:" + action);		}
	
			// capture_mode is only added for Photo and Video; other modes add nothing.
			if (!returnToAlbum)
			{
				switch (cameraMode.getValue())
				{
					case Photo:
						intent.putExtra("capture_mode", "camera");
						break;
					case Video:
						intent.putExtra("capture_mode", "comcorder");
						break;
				}
			}
			intent.putExtra("preview_mode", "filmstrip");
			intent.putExtra("camera_orientation", this.rotation.getValue().deviceOrientation);
			
			// The action is never null here, because every branch above assigns one when it was
			// missing. A caller-supplied bypass action with an empty uriNumber yields an empty
			// media_id_list.
			if (action.equals("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE") ||
					action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE") ||
					action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE")) 
			{
				int size = uriNumber.size();
				long[] uris = new long[size];
				for (int i = 0; i < size; i++) {
					uris[i] = uriNumber.get(i);
				}
				intent.putExtra("media_id_list", uris);
			}
			
			if (mediaInfo != null)
			{
				// Set data URI and MIME type
				String mimeType;
				if (mediaInfo.fileFormat != null)
					mimeType = mediaInfo.fileFormat.mimeType;
				else
					mimeType = FileFormat.Jpeg.mimeType;
				// Without a content URI, the JPEG MIME type is used whatever the file format is.
				if (mediaInfo.contentUri == null)
					mimeType = FileFormat.Jpeg.mimeType;
				intent.setDataAndType(mediaInfo.contentUri, mimeType);
				
				// Add file path
				LOG.V("HTCCamera", "startAlbum() - File path = '", mediaInfo.filePath, "'");
				intent.putExtra("camera_last_file_path", mediaInfo.getFullPath());
				
				// Add MIME type
				LOG.V("HTCCamera", "startAlbum() - MIME type = '", mimeType, "'");
				intent.putExtra("camera_last_file_mime", mimeType);
				
				// Add orientation
				if (!mediaInfo.isVideo()) 
				{
					LOG.V("HTCCamera", "startAlbum() - Photo orientation = '", mediaInfo.orientation, "'");
					intent.putExtra("quick_view_orientation", mediaInfo.orientation);
				}
				
				// Add image size
				if (mediaInfo instanceof ImageMediaInfo)
				{
					Size pixelSize = ((ImageMediaInfo)mediaInfo).pixelSize;
					if (pixelSize != null && !pixelSize.isEmpty()) 
					{
						LOG.V("HTCCamera", "startAlbum() - Image pixel size : ", pixelSize);
						intent.putExtra("bitmap_srcW", pixelSize.width);
						intent.putExtra("bitmap_srcH", pixelSize.height);
					} 
					else
						LOG.V("HTCCamera", "startAlbum() - No image pixel size");
				}
				
				// Add thumbnail image
				Bitmap thumb = (this.mThumbnailImagePool!=null ? this.mThumbnailImagePool.getThumbnailImage(mediaInfo.filePath, 2) : null);
				if (thumb != null) 
				{
					if(mediaInfo.orientation!= 0){
						Matrix m = new Matrix();
						m.postRotate(-mediaInfo.orientation);
						thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), m, true);
					}
					LOG.V("HTCCamera", "startAlbum() - Thumbnail image size : ", thumb.getWidth(), " x ", thumb.getHeight());
					intent.putExtra("bitmap_data", thumb);
				}
				else
					LOG.V("HTCCamera", "startAlbum() - No thumbnail image");
			}
			else
			{
				// No media information
				LOG.W("HTCCamera", "startAlbum() - No media information");
				intent.setDataAndType(null, FileFormat.Jpeg.mimeType);
			}
			mAlbumStartedSuccess = true;
			LOG.V("HTCCamera", "action name :" + intent.getAction());
			// A non-empty uriNumber always opens the album as a new activity, even when
			// returnToAlbum is still true.
			if(uriNumber != null && uriNumber.size()>0){
				LOG.V("HTCCamera", "startAlbum() - Going to album - BypassPincode");
				startActivity(intent);
			} else if (returnToAlbum)
			{
				// Return to album
				LOG.V("HTCCamera", "startAlbum() - Returning to album");
				// The intent goes back to the album as the result. The event is raised after
				// finish() has been requested.
				setResult(RESULT_OK, intent);
				finish();
				this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
			}
			else
			{
				// Go to album
				LOG.V("HTCCamera", "startAlbum() - Going to album");
				startActivity(intent);
			}
		}
		
		// Every successful path marks the activity as pausing, since another activity is about to
		// cover it or it is finishing.
		isActivityPausing.setValue(mPropertyOwnerKey, true );
		return true;
		}
		catch (Throwable ex)
		{
			LOG.E("HTCCamera", "startAlbum() - Cannot start album", ex);
			mAlbumStartedSuccess = false;
			mCaptureUIBlockManager.unblockCaptureUI(blockHandle);
			//Start other album app
			Intent intent_to_other_gallery = new Intent(android.content.Intent.ACTION_VIEW);  
		    Uri thumbUri = null;
		   	if(mediaInfo != null  && mediaInfo.getFullPath()!=null)
		    {
		   		if(mediaInfo != null)
		   		{
		   			thumbUri = Uri.fromFile(new File(mediaInfo.getFullPath()));
		   		}
		   		String mimeType;
		   		if(mediaInfo != null && mediaInfo.fileFormat != null)
		   			mimeType = mediaInfo.fileFormat.mimeType;
		   		else
		   			mimeType = FileFormat.Jpeg.mimeType;
				intent_to_other_gallery.setDataAndType(thumbUri,mimeType); 
				try
				{
					// The flag is set before starting so that it is true if the fallback launches.
					// Only ActivityNotFoundException resets it; other exceptions leave it true.
					mAlbumStartedSuccess = true;
					startActivity(intent_to_other_gallery); 
					isActivityPausing.setValue(mPropertyOwnerKey, true );  
				}
				catch(ActivityNotFoundException ame)
				{
					mAlbumStartedSuccess = false;
					LOG.W("HTCCamera", "Cannot start other album app: "+ame);
				}
				catch(Exception e)
				{
					LOG.W("HTCCamera", "startAlbum() startActivity exception: "+e);
				}
		   	}
			return false;
		}
	}
	/**
	 * This returns true even when the viewer or viewfinder is not initialized, in which case
	 * nothing is opened.
	 */
	public final boolean startViewer(long viewerId, Bitmap thumb, QuickViewImageType quickViewType )
	{
		// Check thread
		this.threadAccessCheck();
		
		if(mViewer==null||mViewfinder==null)
			return true; // viewer has not been initialized
		mViewer.open( viewerId, thumb, quickViewType );
		return true ;
	}
	public void stopNotesRecording(){
		 Intent i= new Intent("com.htc.notes.notesrecordingstopped");
		 i.putExtra("command", "stoprecord");
		 this.sendBroadcast(i);
	}  

	/**
	 * 2A is unlocked before the open flag is cleared.
	 */
	private void onCameraClosed(com.htc.camera2.event.EventArgs e)
	{
		LOG.V("HTCCamera", "onCameraClosed");
		this.unlock2A();
		// Update flag
		this.setReadOnlyProperty(PROPERTY_IS_CAMERA_OPEN, false);
	}
	
	/**
	 * Showing a popup bubble cancels a running self-timer.
	 */
	private void onPopupBubbleShown() {
		if (isSelfTimerStarted.getValue())
			closeSelfTimer();
	}
	
	private void onCameraThreadRunning()
	{
		LOG.V("HTCCamera", "onCameraThreadRunning() - Start");
		
		// Check camera thread
		if (this.mCameraThread == null)
		{
			LOG.E("HTCCamera", "onCameraThreadRunning() - No camera thread");
			return;
		}
		// With reprocessable sessions, the API and session type come from the current capture
		// mode, not from this activity's properties. A missing capture mode manager or capture
		// mode finishes the activity.
		if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue()))
		{
			mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
			if (mCaptureModeManager == null || mCaptureModeManager.captureMode == null)
			{
				LOG.E("HTCCamera", "onCameraThreadRunning() mCaptureModeManager is not ready");
				finish();
				return;
			}
			
			this.mCameraThread.changeMode(this.cameraMode.getValue(), 
				                          this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), 
				                          this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
		}
		else
		{
			// Change camera mode
			this.mCameraThread.changeMode(this.cameraMode.getValue(), this.cameraAPI.getValue(), this.captureSessionType.getValue());
		}
		
		// Close camera if activity is paused
		if (this.isActivityPaused.getValue())
		{
			LOG.W("HTCCamera", "onCameraThreadRunning() - Activity is paused, close camera");
			this.mCameraThread.closeCamera();
		}
		
		// Link to camera thread
		if(!this.mCameraThread.invokeAsync(new Runnable() {
				@Override
				public void run() {
					HTCCamera.this.linkToCameraThread();
				}
			})
		)
		{
			LOG.E("HTCCamera", "onCameraThreadRunning() - Cannot link to camera thread");
		}
		
		// Update flag
		this.setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING, true); 
		this.isCameraThreadRunning.setValue(mPropertyOwnerKey, true);
		
		// Start preview if preview resource is ready
		if (this.mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY) 
			&& this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING 
			&& this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
		{
			// Start preview
			if (!this.isActivityPaused.getValue())
			{
				LOG.W("HTCCamera", "onCameraThreadRunning() - Start preview");
				this.startPreview(false, cameraType.getValue());
			}
			else
				LOG.W("HTCCamera", "onCameraThreadRunning() - Activity is paused, ignore preview starting");
			
			// Setup some components after preview surface created
			this.performActionsOnPreviewSurfaceCreated();
		}
		
		LOG.V("HTCCamera", "onCameraThreadRunning() - End");
	}


	/**
	 * Restarts the screen-save countdown (message 36), but only while the activity is neither
	 * paused nor idle. Sightseeing suspend uses the longer SCREEN_DELAY_SIGHTSEEING delay.
	 */
	public final void resetScreenSaveTimer() {
		if (!mActivityOnPause && !mIdle) {
			// 36: screen save timer message
			MessageHandler.sendUniqueEmptyMessageDelayed(mUIHandler, 36, (isSuspendInSightSeeing.getValue()) ? SCREEN_DELAY_SIGHTSEEING : SCREEN_DELAY);
		}
	}

	public void setBlockPowerWarning(boolean block){
		LOG.W("HTCCamera", "setBlockPowerWarning " + block);
		mBlockPowerWarning = block;
	}

	public boolean isPowerWarning(){
		return mIsPowerWarning;
	}


	/**
	 * Enable self-timer temporarily.
	 * Each 'enableSelfTimer()' MUST be corresponding to one 'disableSelfTimer()'.
	 * When 'disableSelfTimer()' is called, self-timer is disabled only for first time.
	 */
	public final void enableSelfTimer()
	{
		// check thread
		threadAccessCheck();

		// change count
		if(mSelfTimerDisableCounter > 0) {
			// decrease counter
			--mSelfTimerDisableCounter;
			// Only the last matching enable re-enables the timer. The interval is then read again
			// from settings, because disabling set it to zero.
			if(mSelfTimerDisableCounter <= 0) {
				isSelfTimerDisabled.setValue(mPropertyOwnerKey, false);
				updateSelfTimerInterval();
			}
		}
	}


	/**
	 * Disable self-timer temporarily.
	 * Each 'enableSelfTimer()' MUST be corresponding to one 'disableSelfTimer()'.
	 * When 'disableSelfTimer()' is called, self-timer is disabled only for first time.
	 */
	public final void disableSelfTimer()
	{
		// check thread
		threadAccessCheck();

		// change count
		++mSelfTimerDisableCounter;
		// Only the first of several nested disables changes the properties. Later calls just
		// deepen the count.
		if(mSelfTimerDisableCounter == 1) {
			// disable self-timer
			isSelfTimerDisabled.setValue(mPropertyOwnerKey, true);
			// Zeroing both properties hides the timer from observers until
			// updateSelfTimerInterval() runs again after the counter returns to zero.
			this.setReadOnlyProperty(PROPERTY_SELF_TIMER_INTERVAL, Duration.ZERO);
			this.setReadOnlyProperty(PROPERTY_HAS_SELF_TIMER, false);

		}
	}


	// Update self-timer interval
	private void updateSelfTimerInterval()
	{
		// disabled ?
		if(mSelfTimerDisableCounter > 0)
			return;

		// update property
		Duration selfTimerInterval;

		// Main and front cameras keep separate interval settings.
		if(cameraType.getValue().isMainCamera()){
			selfTimerInterval = getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL);
		}else{
			selfTimerInterval = getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL);
		}

		this.setReadOnlyProperty(PROPERTY_SELF_TIMER_INTERVAL, selfTimerInterval);
		// The timer counts as present only when the interval has at least one whole second.
		this.setReadOnlyProperty(PROPERTY_HAS_SELF_TIMER, selfTimerInterval.getSeconds() > 0);

		// load sound
		if(mAudioManager != null && mCountDownSoundHandle == null && selfTimerInterval.getSeconds() > 0){
			// The four count-down sounds are loaded together, once. They are skipped when there is
			// no audio manager or no timer, and a non-null first handle stops a second load.
			mCountDownSoundHandle = mAudioManager.loadSoundToMemory(R.raw.rccountdown);
			mCountDownSoundMiddleHandle = mAudioManager.loadSoundToMemory(R.raw.rccountdownm);
			mCountDownEndSoundHandle = mAudioManager.loadSoundToMemory(R.raw.rccountdownend);
			mCountDownZeroSoundHandle = mAudioManager.loadSoundToMemory(R.raw.rccountdownzero);
		}
	}

	// Register handlers for own events
	private void setupEventHandlers()
	{
		// Commands raised on this activity's own event are routed to onExternalCommandReceived().
		externalCommendReceivedEvent.addHandler(new com.htc.camera2.event.EventHandler<ExternalCommandEventArgs>()
		{
			@Override
			public void onEventReceived(Event<ExternalCommandEventArgs> event, Object sender, ExternalCommandEventArgs e)
			{
				HTCCamera.this.onExternalCommandReceived(e);
			}
		});
	}

	//
	private void linkToCameraThread()
	{
		LOG.V("HTCCamera", "linkToCameraThread() - Start");

		// check camera thread
		CameraThread cameraThread = mCameraThread;
		// With no camera thread, nothing is registered and the UI is not brought up to date.
		if(cameraThread == null) {
			LOG.E("HTCCamera", "linkToCameraThread() - No camera thread");
			return;
		}

		// create event handler for camera thread
		com.htc.camera2.event.EventHandler oldEventHandler = new com.htc.camera2.event.EventHandler()
		{

			@Override
			public void onEventReceived(final Event event, final Object sender, final com.htc.camera2.event.EventArgs e)
			{
				// Camera thread events are not handled on the raising thread. They are handed to
				// invokeAsync() and dispatched to onCameraThreadEventReceived() from there.
				HTCCamera.this.invokeAsync(new Runnable() {
					@Override
					public void run() {
						HTCCamera.this.onCameraThreadEventReceived(event, sender, e);
					}
				});
			}
		};
		// Media save events use the key-based event API. The other camera thread events use Event
		// objects, so two handler kinds are needed.
		EventHandler<EventArgs> eventHandler = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, final EventKey<EventArgs> eventKey, final EventArgs e)
			{
				HTCCamera.this.invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						HTCCamera.this.onCameraThreadEventReceived(eventKey, e);
					}
				});
			}
		};


		// setup event handler
		cameraThread.cameraClosedEvent.addHandler(oldEventHandler);
		cameraThread.cameraOpenEvent.addHandler(oldEventHandler);
		cameraThread.captureFailedEvent.addHandler(oldEventHandler);
		cameraThread.captureStartedEvent.addHandler(oldEventHandler);
		cameraThread.captureStoppedEvent.addHandler(oldEventHandler);
		cameraThread.mediaDeletedEvent.addHandler(oldEventHandler);
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVE_FAILED, eventHandler);
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVED, eventHandler);
		cameraThread.modeChangedEvent.addHandler(oldEventHandler);
		cameraThread.modeChangeFailedEvent.addHandler(oldEventHandler);
		cameraThread.previewStartedEvent.addHandler(oldEventHandler);
		cameraThread.firstPreviewFrameReceivedEvent.addHandler(oldEventHandler);
		cameraThread.previewStartFailedEvent.addHandler(oldEventHandler);
		cameraThread.shutterEvent.addHandler(oldEventHandler);

		// create property change callback
		com.htc.camera2.property.PropertyChangedCallback callback =
			new com.htc.camera2.property.PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(final Property property, final PropertyChangedEventArgs e)
			{
				HTCCamera.this.invokeAsync(new Runnable() {
					@Override
					public void run() {
						HTCCamera.this.onCameraThreadPropertyChanged(property, e);
					}
				});
			}
		};
		com.htc.camera2.property.PropertyChangedCallback<RecordingLimitState> recLimitStateChangedCallback =
			new com.htc.camera2.property.PropertyChangedCallback<RecordingLimitState>() {
			@Override
			public void onPropertyChanged(final Property<RecordingLimitState> property, final PropertyChangedEventArgs<RecordingLimitState> e)
			{
				HTCCamera.this.invokeAsync(new Runnable() {
					@Override
					public void run() {
						HTCCamera.this.onRecordingLimitStateChanged(e.newValue);
					}
				});
			}
		};	
		// setup property change callback
		cameraThread.previewSize.addChangedCallback(callback);
		cameraThread.recordingState.addChangedCallback(callback);
		cameraThread.storageState.addChangedCallback(callback);
		cameraThread.zoomValue.addChangedCallback(callback);
		cameraThread.zoomRange.addChangedCallback(callback);
		cameraThread.isVideoPauseSupported.addChangedCallback(callback);
		cameraThread.isLowlight.addChangedCallback(callback);
		cameraThread.isLaserChanged.addChangedCallback(callback);

		// The recording limit controller is optional. Without it, recording limit state changes
		// are never forwarded, and only an error is logged.
		IRecordingLimitController recordingLimitController = cameraThread.getComponentManager().getComponent(IRecordingLimitController.class);	
		if (recordingLimitController != null) {
			recordingLimitController.recordingLimitState.addChangedCallback(recLimitStateChangedCallback);
		}
		else {
			LOG.E("HTCCamera", "linkToCameraThread() - No IRecordingLimitController interface");
		}

		// push current camera thread state to UI
		final boolean isCameraOpen = cameraThread.getCameraController() != null;
		// State is read after all callbacks are registered. A change made after this snapshot
		// still arrives through a callback, and the runnable applies the snapshot.
		final Size previewSize = cameraThread.previewSize.getValue();
		final Integer zoomvalue = cameraThread.zoomValue.getValue();
		final Range<Integer> zoomRange = cameraThread.zoomRange.getValue();
		invokeAsync(new Runnable()
		{@Override
			public void run() 
			{
				// set property and event again
				if (previewSize != null)
					onPreviewSizeChanged(previewSize);
				onZoomValueChanged(zoomvalue);
				setReadOnlyProperty(PROPERTY_IS_CAMERA_OPEN, isCameraOpen);
				HTCCamera.this.zoomRange.setValue(mPropertyOwnerKey, zoomRange);
				// Reads the controller again when the runnable runs, since the camera may have
				// opened or closed since the snapshot.
				if (mCameraThread.getCameraController() != null)
	                mCameraThread.getCameraController().resetZoom();

				notifyIceViewCameraReady(true);
			}
		});

		LOG.V("HTCCamera", "linkToCameraThread() - End");
	}

	@Override 
	public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
	{

		if (property == actionScreenState) {
			switch ((UIState) e.newValue) {
				case Opening:
					onActionScreenOpening();
					break;
				case Closed:
					// With no action screen, a null capture handle is passed.
					onActionScreenClosed(mActionScreen !=null ? mActionScreen.getTargetCaptureHandle() : null);
					break;
			}

		} else if (property == effectPanelState) {
			onEffectPanelStateChanged((UIState) e.newValue);

		} else if (property == hasPopupBubble) {
			// Only the bubble being shown is handled. Hiding it triggers nothing.
			if ((boolean) e.newValue)
				onPopupBubbleShown();

		} else if (property == takingPictureState) {
			onTakingPictureStateChanged((TakingPictureState) e.newValue);
			
		} else if (property == recordingState) {
			// stopping right after starting is not handled as a stop
			if (e.newValue != RecordingState.Starting
					&& (e.oldValue != RecordingState.Starting || e.newValue == RecordingState.Started)
					&& e.newValue == RecordingState.Stopping) {
				// Reached only when the new state is Stopping and the old one is not Starting.
				onRecordingStopping();
			}
			// Broadcast on every recording state change, including Starting and the ignored stop.
			broadcastVideoRecordingStateIntent((RecordingState) e.newValue);
			
		} else if (property == settingsMenuState){
			// A capture held back while the settings menu was open is replayed once the menu is
			// Closed. Photo mode takes a picture with the stored source, or a default label if
			// none is stored. Any other mode records.
			if (m_ReTriggerCaptureAgain && settingsMenuState.getValue().equals(UIState.Closed))  {
				LOG.V("HTCCamera", "Trigger takePicture() from settingsMenuState change");
				if (cameraMode.getValue().equals(CameraMode.Photo)) 
				{
					if ( m_strTakePictureSource != null)
						takePicture(m_strTakePictureSource);
					else 
						takePicture("settingsMenuState ready");
				}
				else 
				{
					triggerRecord();
				}
				
			}
		}
	}

	@Override 
	public void onPropertyChanged(Object object, PropertyKey propertyKey, PropertyChangeEventArgs e){
		// Only a change to STOPPED is handled. Other preview states pass through.
		if (propertyKey == PROPERTY_CAMERA_PREVIEW_STATE && e.newValue == CameraPreviewState.STOPPED) {
			onPreviewStopped();
		}

	}
	
	// Called when event of camera thread is received
	private void onCameraThreadEventReceived(Event event, Object sender, final com.htc.camera2.event.EventArgs e)
	{
		// Events arrive later through invokeAsync(), so the camera thread may already be detached.
		// Events are compared by identity with the current thread's events, so ones from another
		// thread object match nothing.
		if(mCameraThread == null)
			return;
		// event
		if(event == mCameraThread.cameraClosedEvent)
			this.onCameraClosed(e);
		else if(event == mCameraThread.cameraOpenEvent) {
			setReadOnlyProperty(PROPERTY_IS_CAMERA_OPEN, true);			
			notifyIceViewCameraReady(true);
		} else if(event == mCameraThread.captureFailedEvent)
			this.onCaptureFailed((CaptureEventArgs)e);
		else if(event == mCameraThread.captureStartedEvent)
			this.onCaptureStarted((CaptureEventArgs)e);
		else if(event == mCameraThread.captureStoppedEvent)
			this.onCaptureStopped((CaptureEventArgs)e);
		else if(event == mCameraThread.mediaDeletedEvent)
			this.mediaDeletedEvent.raise(this, (MediaEventArgs)e);
		else if(event == mCameraThread.modeChangedEvent)
			this.onCameraModeChanged((CameraModeChangeEventArgs)e);
		else if(event == mCameraThread.modeChangeFailedEvent)
			this.onCameraModeChangeFailed((CameraModeChangeEventArgs)e);
		else if(event == mCameraThread.previewStartedEvent)
			this.onPreviewStarted((CameraPreviewEventArgs)e);
		else if(event == mCameraThread.previewStartFailedEvent)
			this.onPreviewStartFailed((CameraPreviewEventArgs)e);
		else if(event == mCameraThread.shutterEvent)
			this.shutterEvent.raise(this, (CaptureEventArgs)e);	
		else if (event == mCameraThread.firstPreviewFrameReceivedEvent && getProperty(PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED)
			this.isFirstPreviewFrameReceived.setValue(mPropertyOwnerKey, true);
	}

	// Called when event of camera thread is received
	private void onCameraThreadEventReceived(EventKey<?> eventKey, final EventArgs e) {
		
		if (eventKey == CameraThread.EVENT_MEDIA_SAVE_FAILED)
			raiseEvent(EVENT_MEDIA_SAVE_FAILED,  (MediaSaveEventArgs)e);
		else if (eventKey == CameraThread.EVENT_MEDIA_SAVED) {
			onMediaSaved((MediaSaveEventArgs) e);
		}
	} 
	


	// Called when property of camera thread is changed
	private void onCameraThreadPropertyChanged(Property property, PropertyChangedEventArgs e)
	{
		if(mCameraThread == null)
			return;
		// property
		if(property == mCameraThread.previewSize) {
			// A null preview size is ignored, so the last known size is kept.
			if(e.newValue != null)
				this.onPreviewSizeChanged((Size)e.newValue);
		} else if(property == mCameraThread.recordingState)
			this.onCameraThreadRecordingStateChanged((RecordingState)e.newValue);
		else if(property == mCameraThread.storageState)
			this.onStorageStateChanged((StorageState)e.newValue);
		else if(property == mCameraThread.zoomValue)
			this.onZoomValueChanged((Integer)e.newValue);
		else if(property == mCameraThread.zoomRange)
			this.zoomRange.setValue(mPropertyOwnerKey, (Range<Integer>)e.newValue);	
		else if(property == mCameraThread.isVideoPauseSupported)
			this.isVideoPauseSupported.setValue(mPropertyOwnerKey, (Boolean)e.newValue);
		else if(property == mCameraThread.isLowlight)
			this.isLowlight.setValue(mPropertyOwnerKey, (Boolean)e.newValue);
		else if(property == mCameraThread.isLaserChanged)
			this.isLaserChanged.setValue(mPropertyOwnerKey, (Boolean)e.newValue);
	}

	// Called when preview resources are created
	private void onPreviewResourcesCreated()
	{
		// check activity status
		if (isActivityPaused.getValue())
		{
			// Preview is not started while paused. It starts when the resources are created again.
			LOG.W("HTCCamera", "onPreviewResourcesCreated() - Activity is paused");
			return;
		}
		// When system rotation is not allowed, preview waits until the configuration orientation
		// is portrait. The default is ORIENTATION_UNDEFINED, so this also waits before the first
		// orientation arrives.
		if (!FeatureConfig.allowSystemRotate() && this.getProperty(PROPERTY_CONFIGURATION_ORIENTATION) != android.content.res.Configuration.ORIENTATION_PORTRAIT){
			LOG.W("HTCCamera", "onPreviewResourcesCreated() - Activity is not portrait, start preview later");
			return;
		}

		LOG.W("HTCCamera", "onPreviewResourcesCreated()");

		// check prof
		mOnPreviewSurfaceCreatedProfTimer = Profiler.startTimer("HTCCamera.PreviewSurfaceCreated");
		// The surface-created time is measured from onCreate during launch, otherwise from
		// onNewIntent if that timer exists.
		if (isLaunching.getValue())
			Profiler.checkInterval(mOnCreateProfTimer, mOnPreviewSurfaceCreatedProfTimer);
		else if (mOnNewIntentProfTimer != null)
			Profiler.checkInterval(mOnNewIntentProfTimer, mOnPreviewSurfaceCreatedProfTimer);

		// check camera thread
		if(mCameraThread == null || (!mIsOnResumeCompleted) || mIdle)
		{
			// The surface can be ready before onResume completes. mIdle marks preview as deferred.
			LOG.W("HTCCamera", "onPreviewResourcesCreated() - SurfaceCreated before onResume, set mIdle = true");
			mIdle = true;
		}
		else
		{
			// First frame caching follows the quick launch state.
			mCameraThread.setFirstFrameCacheState(isQuickLaunchState.getValue());

			// start preview only while neither taking picture nor recording is in progress
			if ((!takingPictureState.isValueEquals(TakingPictureState.Preparing)) || !recordingState.isValueEquals(RecordingState.Preparing)) {
				LOG.W("HTCCamera", "onPreviewResourcesCreated() - Start preview later, taking picture state = " + takingPictureState.getValue() + ", recording state = " + recordingState.getValue());
				if (mIsLaunching) {
					// For calculate perf
					printDataReadyPerformanceLog();
					// Cleared so the data-ready performance log is printed only once per launch.
					mIsLaunching = false;
				}
			}
			else if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
				LOG.W("HTCCamera", "onPreviewResourcesCreated() - Start preview");
				// Preview starts only while the camera thread is running. Otherwise only the
				// capture UI is inflated, and preview starts later.
				startPreview(cameraType.getValue());
			}
			else {
				LOG.W("HTCCamera", "onPreviewResourcesCreated() - Camera thread is not running, start preview later");
				
				inflateCaptureUI();          
			}
		}
		// Runs whenever the camera thread is running, including the deferred idle path. It is
		// skipped only by the paused and non-portrait early returns.
		if(this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
			this.performActionsOnPreviewSurfaceCreated();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// A double tap before preview starts is still consumed, but no event is raised.
			if (isPreviewStarted.getValue()) {
				doubleTapPreviewEvent.raise(this, new MotionEventArgs(event));
			}
			// Returns true even when no preview is running, so the double tap is consumed without
			// raising the event.
			return true;
		}
	}


	private void onPreviewResourcesDestroyed()
	{
		LOG.W("HTCCamera", "onPreviewResourcesDestroyed()");
		// Lets the next surface creation run performActionsOnPreviewSurfaceCreated again.
		mActionPerformedOnPreviewSurfaceCreated = false;
	}

	private void performActionsOnPreviewSurfaceCreated()
	{
		// Runs at most once per preview surface. The flag is cleared in
		// onPreviewResourcesDestroyed.
		if (mActionPerformedOnPreviewSurfaceCreated)
			return;
		mActionPerformedOnPreviewSurfaceCreated = true;
		LOG.V("HTCCamera", "performActionsOnPreviewSurfaceCreated() - Start");
		// On low-end devices the capture UI is never scheduled from here.
		if (!DisplayDevice.isLowEndDevice()) {
			if (FeatureConfig.allowSystemRotate()) {
				LOG.W("HTCCamera", "performActionsOnPreviewSurfaceCreated() - Schedule to initialize capture UI");
				invokeAsync(mInitializeCaptureUIRunnable);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				LOG.W("HTCCamera", "performActionsOnPreviewSurfaceCreated() - Schedule to initialize capture UI");
				invokeAsync(mInitializeCaptureUIRunnable);
			} else {
				// Without system rotation, a landscape start waits for onConfigurationChanged to
				// report portrait.
				LOG.W("HTCCamera", "performActionsOnPreviewSurfaceCreated() - Activity is not portrait, initialize capture UI later");
			}
		}
		LOG.V("HTCCamera", "performActionsOnPreviewSurfaceCreated() - End");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		HtcWrapConfiguration.applyHtcFontscale(this);
		// Stored before the permission check, so the orientation stays current even before
		// permissions are granted.
		setReadOnlyProperty(PROPERTY_CONFIGURATION_ORIENTATION, newConfig.orientation);

		// main thread is only set once permissions have been granted
		if (mMainThread == null) {
			LOG.W("HTCCamera", "onConfigurationChanged() - no permission granted!");
		} else if (FeatureConfig.allowSystemRotate()) {
			// Acts only once the viewfinder reports its preview resources ready. Otherwise the
			// later surface callbacks handle it.
			if (mViewfinder != null && mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
				if (!mIsCaptureUiInitialized) {
					LOG.W("HTCCamera", "onConfigurationChanged() - Activity has been changed to landscape, schedule to initialize capture UI");
					invokeAsync(mInitializeCaptureUIRunnable);
				}
				LOG.W("HTCCamera", "onConfigurationChanged() - Activity has been changed to landscape, schedule to start preview");
				// Called on every qualifying change, even when the capture UI is already
				// initialized.
				onPreviewResourcesCreated();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mViewfinder != null && mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
				if (!mIsCaptureUiInitialized) {
					LOG.W("HTCCamera", "onConfigurationChanged() - Activity has been changed to portrait, schedule to initialize capture UI");
					invokeAsync(mInitializeCaptureUIRunnable);
				}
				LOG.W("HTCCamera", "onConfigurationChanged() - Activity has been changed to portrait, schedule to start preview");
				onPreviewResourcesCreated();
			}
		} else {
			LOG.W("HTCCamera", "onConfigurationChanged() - Activity has been changed to non-portrait, stop preview");
			// Without system rotation, preview runs only in portrait.
			stopPreview(true, false);
		}
	}

	private void onPreviewSizeChanged(Size previewSize)
	{
		this.previewSize.setValue(mPropertyOwnerKey, previewSize);
	}

	private void onPreviewStartFailed(CameraPreviewEventArgs e)
	{
		LOG.W("HTCCamera", "onPreviewStartFailed() - Result : " + (e.startResult != null ? e.startResult : null));
		if (mCameraThread == null) {
			LOG.E("HTCCamera", "onPreviewStartFailed() - No camera thread");
		} else if (isActivityPausing.getValue()) {
			LOG.W("HTCCamera", "onPreviewStartFailed() - Activity is pausing");
		} else if (isActivityPaused.getValue()) {
			LOG.W("HTCCamera", "onPreviewStartFailed() - Activity is paused");
		} else if (mStartingPreviewHandle != e.handle) {
			LOG.W("HTCCamera", "onPreviewStartFailed() - Invalid handle");
			LOG.V("HTCCamera", "onPreviewStartFailed() - Handle : ", e.handle);
			LOG.V("HTCCamera", "onPreviewStartFailed() - Current handle : ", mStartingPreviewHandle);
		} else if (e.startResult == CameraPreviewStartResult.NoCameraToken) {
			// A missing token is retried right away and does not add to
			// mStartingPreviewFailureCount.
			LOG.W("HTCCamera", "onPreviewStartFailed() - No camera token, start preview again");
			mStartingPreviewHandle = mCameraThread.startPreview(cameraType.getValue());
		} else {
			mStartingPreviewFailureCount++;
			LOG.W("HTCCamera", "onPreviewStartFailed() - FailureCount : " + mStartingPreviewFailureCount);

			// retry unless failed too often or the failure cannot be recovered by retrying
			if (mStartingPreviewFailureCount < 10
					&& e.startResult != CameraPreviewStartResult.CameraOpenFailed
					&& e.startResult != CameraPreviewStartResult.CameraPolicyDisabled) {
				LOG.W("HTCCamera", "onPreviewStartFailed() - Start preview again");
				mStartingPreviewHandle = mCameraThread.startPreview(cameraType.getValue());
			} else {
				int stringId;
				switch (e.startResult) {
					case CameraOpenFailed:
						stringId = R.string.unable_launch_camera;
						break;
					case LowPowerRestrict3D:
						stringId = R.string.power_warning_msg;
						break;
					case LowPowerDualModeCalling:
						stringId = R.string.not_launch_camera_while_phonecall_and_lowpower;
						break;
					case CameraResourceOccupy:
						stringId = R.string.other_usage_camera_close_other;
						break;
					case CameraInNoMem:
						stringId = R.string.mem_low_cloase_camera;
						break;
					case CameraHWOpenFail:
						stringId = R.string.camera_hw_open_fail;
						break;
					case CameraPolicyDisabled:
						if (FeatureConfig.isSprintForbiddenCameraMsg()) {
							stringId = R.string.forbidden_camera_sprint;
							break;
						}
						stringId = R.string.forbidden_camera;
						break;
					default:
						// Results without a message here finish the activity with no toast.
						stringId = 0;
						break;
				}
				if (stringId != 0)
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				if (mCameraThread != null)
					mCameraThread.cancelStartingPreview();
				LOG.W("HTCCamera", "onPreviewStartFailed() - Finish activity");
				// Marked pausing before the event and finish(), so handlers of
				// EVENT_SELF_FINISHING and later start results see a pausing activity.
				isActivityPausing.setValue(mPropertyOwnerKey, true);
				raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
				finish();
			}
		}
	}

	private void onPreviewStarted(CameraPreviewEventArgs e)
	{
		LOG.V("HTCCamera", "onPreviewStarted() - start");
		if (e != null)
			LOG.V("HTCCamera", "onPreviewStarted() - Handle : ", e.handle);
		else
			LOG.W("HTCCamera", "onPreviewStarted() - No preview starting information");

		// Only the handle of the current request may complete the start; without information
		// (after a failed mode change) the start completes.
		if (e != null && mStartingPreviewHandle != e.handle) {
			LOG.W("HTCCamera", "onPreviewStarted() - Invalid handle");
			LOG.V("HTCCamera", "onPreviewStarted() - Current handle : ", mStartingPreviewHandle);
			return;
		}

		Trace.beginSection("HTCCamera.UIReady");
		mUIReadyStartProfTimer = Profiler.startTimer("HTCCamera.UIReady.Start");
		if (isLaunching.getValue())
			Profiler.checkInterval(mCameraThread.getStartProfTimer(), mUIReadyStartProfTimer);
		Profiler.checkInterval(mCameraThread.getStartPreviewEndProfTimer(), mUIReadyStartProfTimer);

		// Read before the flags below are reset, to know whether a starting block must be
		// released.
		boolean isPreviewStarting = (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTING);
		this.isPreviewStarting.setValue(mPropertyOwnerKey, false);
		isLaunching.setValue(mPropertyOwnerKey, false);
		// Clearing the handle makes any later result for this start count as stale.
		mStartingPreviewHandle = null;
		mStartingPreviewFailureCount = 0;

		// The state above is reset even when paused, but no UI work is done.
		if (isActivityPaused.getValue()) {
			LOG.W("HTCCamera", "onPreviewStarted() - isActivityPaused = true");
			return;
		}

		if (isPreviewStarting) {
			mCaptureUIBlockManager.unblockCaptureUI(mStartingPreviewBlockHandle);
			mStartingPreviewBlockHandle = null;
			LOG.W("HTCCamera", "onPreviewStarted() - UnBlock Capture UI - after start preview");
		}

		// keep capture UI blocked while the gallery permission check is still running
		if (Util.isHtcGalleryEnabled(this)) {
			synchronized (mMMPPermissionCheckLock) {
				if (mCheckingMMPermission)
					mPermissionBlockUIHandle = mCaptureUIBlockManager.blockCaptureUI("HTCCamera", 1);
			}
		}

		// The switch-finish log is written only when setValue returns true.
		if (isSwitchingCamera.setValue(mPropertyOwnerKey, false)) {
			LOG.printPerformanceFinishLog(cameraType.getValue().isMainCamera() ? "SWITCH_TO_MAIN_CAMERA" : "SWITCH_TO_FRONT_CAMERA");
		}
		isSwitchingCameraMode.setValue(mPropertyOwnerKey, false);
		checkCameraFocusType();

		// capture UI becomes ready once normal components have been initialized
		boolean componentsReady = getProperty(PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED);
		if (!componentsReady) {
			// One-shot listener that removes itself when the flag first becomes true.
			PropertyChangedCallback<Boolean> callback = new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
					if (e.newValue) {
						removePropertyChangedCallback(PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, this);
						onCaptureUiReady();
					}
				}
			};
			// Registered before initializeCaptureUI(), so a change to true during that call is not
			// missed. The value read earlier decides whether onCaptureUiReady runs here or from
			// the listener.
			addPropertyChangedCallback(PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, callback);
		}
		initializeCaptureUI();
		if (componentsReady)
			onCaptureUiReady();
		checkGoogleLensStatus();
		Trace.endSection();
	}

	private void onCaptureUiReady()
	{
		if (isActivityPaused.getValue()) {
			LOG.W("HTCCamera", "onCaptureUiReady() - isActivityPaused = true for onPreviewStarted");
			return;
		}

		// Checked here as well as in onPreviewStarted, because this can also run later from the
		// property listener.
		doOnResume_after_preview();
		zoomValue.setValue(mPropertyOwnerKey, mCameraThread.zoomValue.getValue());
		// Created once and reused across later preview starts.
		if (mScaleDetector == null)
			mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		if (mGestureDetector == null)
			mGestureDetector = new GestureDetector(this, new GestureListener());
		setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTED);

		// reset first so that observers always see a change to true
		if (isPreviewStarted.getValue())
			isPreviewStarted.setValue(mPropertyOwnerKey, false);
		isPreviewStarted.setValue(mPropertyOwnerKey, true);

		InitializationStep updateState = new InitializationStep("PicRecState-Ready") {
			@Override
			void init() {
				// This step runs asynchronously, so the pause state is checked again.
				if (isActivityPaused.getValue()) {
					LOG.W("HTCCamera", "updateState.init() - isActivityPaused = true for onPreviewStarted");
					return;
				}
				mCanGSensorEnabled = true;
				if (mGSensorUsageCounter > 0)
					startAccelerometer();
				LOG.V("HTCCamera", "updateState.init() - startDoubleTwist");
				mCanDoubleTwistSensorEnabled = true;
				startDoubleTwist();
				resetAutoCaptureTask();
				mIsUIReady = true;
				LOG.W("HTCCamera", "onPreviewStarted() - mIsUIReady = true");
				// Only a Preparing state moves to Ready. Other capture or recording states are
				// left as they are.
				if (takingPictureState.getValue() == TakingPictureState.Preparing)
					takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.Ready);
				if (recordingState.getValue() == RecordingState.Preparing)
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				notifyIceViewCameraReady(true);
			}
		};
		InitializationStep captureUiReady = new InitializationStep("CaptureUiReadyEnd") {
			@Override
			void init() {
				onCaptureUiReadyEnd();
			}
		};
		// onCaptureUiReadyEnd runs only after updateState has set mIsUIReady and the ready states.
		updateState.next = captureUiReady;
		invokeAsync(updateState);
	}
    /* ------------- Private Methods ------------- */

    private void onPreviewStopped() {
        LOG.V("HTCCamera", "onPreviewStopped() - start");

        // Reset taking picture state
        if (this.takingPictureState.isValueEquals(TakingPictureState.Ready))
            this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
        if (this.recordingState.isValueEquals(RecordingState.Ready))
            this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);

        // reset property set by onPreviewStarted()
        this.isFirstPreviewFrameReceived.setValue(this.mPropertyOwnerKey, false);

        LOG.V("HTCCamera", "onPreviewStopped() - end");
    }

    /**
     * Runs only while the activity is not paused. It releases the capture blocks and rotation
     * locks once a state is back at Ready, then replays requests made while preview was down.
     */
    private void onCaptureUiReadyEnd() {
        if (this.isActivityPaused.getValue()) {
            LOG.W("HTCCamera", "onCaptureUiReadyEnd() - isActivityPaused = true for onPreviewStarted");
        } else {
            LOG.V("HTCCamera", "onPreviewStarted() - Unblock UI to prevent unexpected behavior");

            if (this.takingPictureState.isValueEquals(TakingPictureState.Ready)) {
                this.mCaptureUIBlockManager.unblockCaptureUI(this.mTakingPictureBlockHandle);
                // Handles are nulled after release so this path releases each one only once.
                this.mTakingPictureBlockHandle = null;
                if (this.mRotationManager != null) {
                    this.mRotationManager.unlockRotation(this.mTakingPictureLockHandle);
                }
                this.mTakingPictureLockHandle = null;
            }
            if (this.recordingState.isValueEquals(RecordingState.Ready)) {
                this.mCaptureUIBlockManager.unblockCaptureUI(this.mRecordingBlockHandle);
                this.mRecordingBlockHandle = null;
                if (this.mRotationManager != null) {
                    this.mRotationManager.unlockRotation(this.mRecordingLockHandle);
                }
                this.mRecordingLockHandle = null;
            }

            if (this.mContiAFDisableHandle != null && this.recordingState.equals(RecordingState.Ready)) { //In case unexpected situation, reset mContiAFDisableHandle
                LOG.V("HTCCamera", "onPreviewStarted() - Remove unexpected CAF disable handle");
                this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
                this.mContiAFDisableHandle = null;
            }

            // abandon audio focus if recording is stop
            if (this.recordingState.equals(RecordingState.Ready) &&
                    this.mHasAudioFocusForVideo &&
                    (this.cameraMode.equals(CameraMode.Photo) || !FeatureConfig.requestAudioFocusInVideoMode())) {
                if (this.mAudioManager != null) {
                    this.mAudioManager.abandonAudioFocus();
                }
                this.mHasAudioFocusForVideo = false;
                LOG.V("HTCCamera", "onPreviewStarted() - Abandon audio focus for video");
            }

            // ========== Handle trigger event during ready & preview stopped
            if (this.cameraMode.isValueEquals(CameraMode.Video)) {
                // A recording requested while preview was down is started now.
                if (this.recordingState.isValueEquals(RecordingState.Starting)) {
                    // Start recording
                    LOG.W("HTCCamera", "onPreviewStarted() - Start recording");
                    triggerRecord();
                } else if (this.mIsRecordingInPhotoMode) {
                    // Switch back to photo mode if now is in recording-photo-mode
                    LOG.W("HTCCamera", "onPreviewStarted() - Switch back to photo mode");
                    this.mIsRecordingInPhotoMode = false;
                    this.switchMode(CameraMode.Photo);
                }
            } else if (this.cameraMode.equals(CameraMode.Photo)) {
                if (this.mPendingTakingPictureStartTime != null) {
                    // ### Take the pending picture if it was requested within 300 ms
                    if (SystemClock.elapsedRealtime() - this.mPendingTakingPictureStartTime <= 300L)
                    {
                        // ### Perform taking photo
                        LOG.W("HTCCamera", "onPreviewStarted() - Take picture immediately");
                        this.mPendingTakingPictureStartTime = null;
                        this.takePicture(this.lastTakingPictureTriggerSource.getValue());
                    } else {
                        // ### Reset pending start time
                        this.mPendingTakingPictureStartTime = null;
                    }
                }
            }
            // quick launch: post message 10107 after 0.3 sec
            if (this.isQuickLaunchState.getValue()
                    && !this.mUIHandler.hasMessages(10107)) {
                this.mUIHandler.sendEmptyMessageDelayed(
                        10107, 300L);
            }
            this.mUIReadyEndProfTimer = Profiler.startTimer("HTCCamera.UIReady.End");
            // display local guide
            if (FeatureConfig.isLocalGuideSupported() && Util.isAIClientEnabled(HTCCamera.this)) {
                if(!Util.isChinaRegion()) {
                    this.isLocalGuide.setValue(this.mPropertyOwnerKey, true);
                } else {
                    this.isLocalGuide.setValue(this.mPropertyOwnerKey, false);
                }
                if(this.mUIHandler != null) {
                    this.mUIHandler.post(runnable);
                } else {
                    LOG.E("HTCCamera", "mUIHandler is null");
                }
            } else {
                this.isLocalGuide.setValue(this.mPropertyOwnerKey, false);
            }
            // The callback is registered before the property is set asynchronously below, so it
            // sees the change. initializeAfterUIReady runs only on a true value.
            this.addPropertyChangedCallback(PROPERTY_IS_UIREADY,
                    new PropertyChangedCallback<Boolean>() {
                        @Override
                        public void onPropertyChanged(Object sender,
                                PropertyKey<Boolean> key,
                                PropertyChangeEventArgs<Boolean> e) {
                            if (e.newValue) {
                                initializeAfterUIReady();
                            }
                        }
                    });
            this.invokeAsync(new Runnable() {
                @Override
                public void run()
                {
                    LOG.V("HTCCamera", "set property: PROPERTY_IS_UIREADY");
                    setReadOnlyProperty(PROPERTY_IS_UIREADY, true);
                }
            });
            if (this.mIsLaunching) {
                this.printDataReadyPerformanceLog();
                // Cleared so the data-ready performance log prints once per launch.
                this.mIsLaunching = false;
            }
            // Launch intervals are measured only for the first preview. A null new-intent timer
            // means the launch came through onCreate.
            if (this.mIsFirstPreviewStarted) {
                this.mIsFirstPreviewStarted = false;
                if (this.mOnNewIntentProfTimer == null) {
                    // Launched through onCreate
                    Profiler.checkInterval(this.mOnCreateProfTimer, this.mUIReadyEndProfTimer);
                    // launchTimeDuration is recorded only when no permission was requested during
                    // this launch.
                    if (!this.mIsPermissionRequested) {
                        this.mLaunchPerformanceInfo.launchTimeDuration = Profiler.getInterval(this.mOnCreateProfTimer, this.mUIReadyEndProfTimer);
                    }
                } else {
                    // Launched through a new intent
                    Profiler.checkInterval(this.mOnNewIntentProfTimer, this.mUIReadyEndProfTimer);
                }
            }
            Profiler.checkInterval(this.mUIReadyStartProfTimer, this.mUIReadyEndProfTimer);
            // Check media provider permission for HTC Gallery
            if (Util.isHtcGalleryEnabled(HTCCamera.this)) {
                this.MediaProviderPermisionGranted.setValue(this.mPropertyOwnerKey, this.isMediaProviderPermisionGranted());
            }
            LOG.V("HTCCamera", "onPreviewStarted() - end");
        }
    }

    /**
     * Get preview rect.
     * @return Visible preview surface rect.
     */
    public final Rect getPreviewSurfaceHitRect() {
        // Returns a new empty Rect instead of querying when there is no viewfinder.
        return (this.mViewfinder != null) ? this.mViewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS) : new Rect();
    }

    /// <summary>
    /// Notify the recording is started.
    /// </summary>
    /// <param name="captureHandle">Handle of capture which is associated with recording.</param>
    private void onRecordingStarted(CaptureHandle captureHandle) {
        // Check parameter
        LOG.V("HTCCamera", "onRecordingStarted() - Start");
        // captureHandle must be non-null because it is dereferenced before the handle check.
        LOG.V("HTCCamera", "onRecordingStarted() - Capture handle : '", captureHandle.name, "'");

        // Check handle
        if (this.mCurrentVideoCaptureHandle != captureHandle) {
            LOG.E("HTCCamera", "onRecordingStarted() - Invalid handle, current handle : '" + (this.mCurrentVideoCaptureHandle != null ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
            return;
        }

        // Check state
        if (this.recordingState.getValue() != RecordingState.Starting) {
            LOG.W("HTCCamera", "onRecordingStarted() - current state is " + this.recordingState.getValue());
            return;
        }
        // Change state
        this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);

        // The stopwatch restarts from zero and the elapsed time is pushed at once, so the display
        // starts at the beginning.
        this.mRecordingTimer.restart();
        this.updateRecordingTime();

        // The MMS size-limit toast is skipped in slow-motion mode.
        if(!this.isSlowMotionMode()) {
            ICaptureResolutionManager itfCaptureResMgr = mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
            if (itfCaptureResMgr != null) {
                Resolution currentResolution = itfCaptureResMgr.videoResolution.getValue();
                if ((currentResolution != null) && currentResolution.isMmsVideo()) {

                    IToastManager toastManager = this.mComponentManager.getComponent(IToastManager.class);
                    if (null != toastManager) {
                        // Dividing by 1024 truncates, e.g. 307 200 gives "300". Locale.US keeps
                        // the digits ASCII whatever the device locale.
                        String fileSize = String.format(Locale.US, "%d %s", (itfCaptureResMgr.maxVideoFileSize.getValue() / 1024), getString(R.string.limit_size_unit));
                        fileSize = String.format(Locale.US, getString(R.string.mms_recording_limit_size),fileSize);
                        toastManager.showToast(fileSize);
                    } else {
                        LOG.E("HTCCamera", "onRecordingStarted() - No IToastManager interface");
                    }
                }
            } else {
                LOG.E("HTCCamera", "onRecordingStarted() - No ICaptureResolutionManager interface");
            }
        }
        LOG.V("HTCCamera", "onRecordingStarted() - End");
    }

    /**
     * Called when CameraThread.Property#recordingState value changed.
     */
    private void onCameraThreadRecordingStateChanged(RecordingState newState) {
        LOG.V("HTCCamera", "onCameraThreadRecordingStateChanged() - Start");
        LOG.V("HTCCamera", "onCameraThreadRecordingStateChanged() - RecordingState  : '", newState, "'");
        // Stopping is applied only from Started or Starting. No branch below matches Stopping, so
        // the state set here stays.
        if((newState.equals(RecordingState.Stopping))) {
            switch (this.recordingState.getValue()) {
                case Started:
                case Starting:
                    this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
                    break;
                default:
                    break;
            }
        }
        // The camera thread reported Started while a pause was pending, so the pause did not
        // happen. The UI returns to Started and the capture UI is unblocked.
        if(newState.equals(RecordingState.Started) &&
           this.recordingState.getValue().equals(RecordingState.Pausing)) {
           this.unblockCaptureUIForRecording();
           this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
        } else if(newState.equals(RecordingState.Paused) &&
                  this.recordingState.getValue().equals(RecordingState.Pausing)) {
           this.onVideoRecordingPaused();
        } else if(newState.equals(RecordingState.Started) &&
                this.recordingState.getValue().equals(RecordingState.Resuming)) {
           this.onVideoRecordingResumed();
        } else if(newState.equals(RecordingState.Paused) &&
                  this.recordingState.getValue().equals(RecordingState.Resuming)) {
           this.unblockCaptureUIForRecording();
           this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);
        }
        LOG.V("HTCCamera", "onCameraThreadRecordingStateChanged() - end");
    }

    /**
     * State becomes Paused first. Then the pending time update is removed and the stopwatch
     * stopped so the seconds freeze during the pause.
     */
    private void onVideoRecordingPaused() {
        this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);
        // show bubble toast
        if (this.mBubbleToastManager == null) {
            this.mBubbleToastManager = this.getComponentManager().getComponent(IBubbleToastManager.class);
        }
        if (this.mBubbleToastManager != null) {
            this.mPauseVideoBubbleToastHandle = this.mBubbleToastManager.showBubbleToast(R.string.Video_Recording_Paused);
        }
        // Stop timer
        if (this.mRecordingTimer != null) {
            if(this.mUIHandler != null) {
                MessageHandler.removeCallbacks(this.mUIHandler, mUpdateRecordingTimeRunnable);
            }
            this.mRecordingTimer.stop();
        }
        
        this.unblockCaptureUIForRecording();

        // enable g-sensor polling if it needs
        this.mCanGSensorEnabled = true;
        // The accelerometer restarts only if some user still holds the usage counter.
        if (this.mGSensorUsageCounter > 0) {
            this.startAccelerometer();
        }
    }

    private void onVideoRecordingResumed() {
        // close bubble toast
        if (this.mPauseVideoBubbleToastHandle != null) {
            this.mBubbleToastManager.closeBubbleToast(this.mPauseVideoBubbleToastHandle);
        }
        this.mPauseVideoBubbleToastHandle = null;
        this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
        // Start timer
        if (this.mRecordingTimer != null) {
            // schedule the next update at the next full recording second
            long remainTimeToNextSecond = (this.elapsedRecordingSeconds.getValue() + 1L) * 1000L - this.mRecordingTimer.getElapsedMilliSeconds();
            if (remainTimeToNextSecond < 0) {
                remainTimeToNextSecond = 0;
            }
            this.invokeAsync(this.mUpdateRecordingTimeRunnable, remainTimeToNextSecond);
            // The delay is computed from the paused stopwatch reading, and the stopwatch restarts
            // right after the post, so the tick lands close to the second boundary.
            this.mRecordingTimer.start();
        }
        
        this.unblockCaptureUIForRecording();

        // disable g-sensor polling
        this.mCanGSensorEnabled = false;
        this.stopAccelerometer();
    }
    
    /**
     * Stops the stopwatch and closes the pause bubble; recordingState is not changed here.
     */
    private void onRecordingStopping() {
        LOG.V("HTCCamera", "onRecordingStopping()");
        // Stop timer
        if (this.mRecordingTimer != null) {
            this.mRecordingTimer.stop();
        }
        // close bubble
        if (this.mPauseVideoBubbleToastHandle != null) {
            this.mBubbleToastManager.closeBubbleToast(this.mPauseVideoBubbleToastHandle);
            this.mPauseVideoBubbleToastHandle = null;
        }

    }

    /// <summary>
    /// Notify the recording is stopped.
    /// </summary>
    /// <param name="captureHandle">Handle of capture which is associated with recording.</param>
    private void onRecordingStopped(CaptureHandle captureHandle) {
        // Check parameter
        LOG.V("HTCCamera", "onRecordingStopped() - Start");
        LOG.V("HTCCamera", "onRecordingStopped() - Capture handle : '", captureHandle.name, "'");

        // Check handle
        if (this.mCurrentVideoCaptureHandle != captureHandle) {
            LOG.E("HTCCamera", "onRecordingStopped() - Invalid handle, current handle : '" + (this.mCurrentVideoCaptureHandle != null ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
            return;
        }
        
        // The pending time update is removed before the state changes so no tick arrives after the
        // stop.
        if (this.mUIHandler != null) {
             this.mUIHandler.removeCallbacks(this.mUpdateRecordingTimeRunnable);
        }

        // Change state
        switch (this.recordingState.getValue()) {
        case Started:
        case Starting:
            this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
            break;
        default:
            break;
        }

        // Reset focus state
        if (this.isAutoFocusing.getValue()) {
            LOG.W("HTCCamera", "onRecordingStopped() - Clear focus state");
            this.mFocusingState = 1;
            this.cancelAutoFocus();
        }

        // Reset taking picture state
        boolean isTakingPictureCanceled = false;
        if (this.takingPictureState.isValueEquals(TakingPictureState.Starting)) {
            isTakingPictureCanceled = true;
            this.onTakingPictureFailed(new CaptureEventArgs(this.mCurrentPhotoCaptureHandle, CaptureFailedReason.InvalidState));
        }

        // Unblock capture UI
        this.mCaptureUIBlockManager.unblockCaptureUI(this.mRecordingBlockHandle);
        this.mRecordingBlockHandle = null;

        // Reset properties
        this.elapsedRecordingSeconds.setValue(this.mPropertyOwnerKey, -1L);

        // Reset screen saver timer
        this.resetScreenSaveTimer();

        // Reset preview state
        this.resetPreviewState();
        // resetPreviewState runs first, then isPreviewStarted is cleared.
        this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
        // Close capture UI after recording is stopped
        if (this.needsActionScreen()) {
            this.closeCaptureUI();
        }

        // Complete recording
        if (!isTakingPictureCanceled) {
            this.completeRecording(captureHandle);
        }

        LOG.V("HTCCamera", "onRecordingStopped() - End");
    }

    /// <summary>
    /// Called when Property.recordingLimitState value changed.
    /// </summary>
    private void onRecordingLimitStateChanged(RecordingLimitState state) {
        // show error toast
        LOG.V("HTCCamera", "onRecordingLimitStateChanged(", state, ")");
        int messageStrId;
        switch (state) {
        case FileSystemLimitReached:
            // show fs_max_file_err
            messageStrId = R.string.mass_storage_fs_max_file_reach;
            break;
        case StorageSpaceLimitReached:
            // show sdcard_full/phone_storage_full
            if (StorageUtility.getStorageType(this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE)) == StorageType.INTERNAL) {
                messageStrId = R.string.not_enough_phone_storage;
            } else {
                messageStrId = R.string.not_enough_space;
            }
            break;
        default:
            return;
        }
        IToastManager toastManager = this.mComponentManager.getComponent(IToastManager.class);
        if (toastManager != null) {
            toastManager.showToast(messageStrId);
        } else {
            LOG.W("HTCCamera", "onRecordingLimitStateChanged() - No IToastManager interface");
        }
    }

	private void updateRecordingTime() {

	    LOG.V("HTCCamera", "updateRecordingTime() - start");
	    // Returning here does not reschedule, so the periodic update stops until something posts
	    // the runnable again.
	    if (!mIsUIReady) {
	        LOG.V("HTCCamera", "updateRecordingTime() - mIsUIReady = false");
	        return;
	    }
	    // Pausing still counts as recording, so the timer keeps ticking while a pause is in
	    // progress.
	    final boolean isRecording = recordingState.getValue() == RecordingState.Started || recordingState.getValue() == RecordingState.Pausing;
	    if (!isRecording) {
	        LOG.V("HTCCamera", "updateRecordingTime() - isRecording = false");
	        return;
	    }

	    // Delay until the next tick aims at the next whole second of recording time, clamped to
	    // 800..1000 ms. For example, at 3250 ms the remainder is 250, so the delay is 750 and is
	    // raised to 800; at 3050 ms it is 950.
	    long recordingDuration = mRecordingTimer.getElapsedMilliSeconds();
	    long recordingDurationSeconds = recordingDuration / 1000;
	    long mCurrentRecordTime_System = recordingDuration;
	    mUpdateCountDuration = 1000;
	    mUpdateCountDuration = mUpdateCountDuration - (mCurrentRecordTime_System - (1000 * recordingDurationSeconds));
	    if (mUpdateCountDuration < 800)
	        mUpdateCountDuration = 800;
	    else if (mUpdateCountDuration > 1000)
	        mUpdateCountDuration = 1000;
	    // The recording block handle is released once; it is nulled afterwards so later ticks skip
	    // this. With FHD stabilization the release waits until the 2-second tick.
	    if (recordingDurationSeconds >= 1 && mRecordingBlockHandle != null) {
	        // With FHD video stabilization, keep the capture UI blocked until 2 seconds have elapsed.
	        if (FeatureConfig.Enable1080pVideoStabilization() && mCameraThread.Is1080p() && recordingDurationSeconds < 2) {
	            LOG.W("HTCCamera", "UnBlock Capture UI - FHD video recording with video stabilization, postpone unblocking capture UI for 2 seconds!!");
	        } else {
	            LOG.W("HTCCamera", "UnBlock Capture UI - start recorder, unblock time = " + recordingDurationSeconds);
	            mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
	            mRecordingBlockHandle = null;
	        }
	    }
	    this.elapsedRecordingSeconds.setValue(this.mPropertyOwnerKey, recordingDurationSeconds);

	    // Check if time out
	    MessageHandler.removeMessages(this.mUIHandler, 36);
	    final ICaptureResolutionManager CaptureResolutionManager = this.mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
	    final Duration MaxVideoDuration = (CaptureResolutionManager != null) ? CaptureResolutionManager.maxVideoDuration.getValue() : Duration.INFINITE;
	    // An infinite maximum maps to Long.MAX_VALUE, so the timeout branch can never fire.
	    final long RemaingTime = MaxVideoDuration.isInfinite() ? Long.MAX_VALUE : (MaxVideoDuration.getSeconds() - recordingDurationSeconds);
	    // The zero-second tick never times out, even if the maximum duration is zero. The timeout
	    // branch does not reschedule, so updates stop here.
	    if (recordingDurationSeconds != 0 && RemaingTime <= 0) {
	        if (FeatureConfig.isEnabledMKVHandle() && this.mCameraThread.isMKVFormat.getValue()) {

	            LOG.V("HTCCamera", "updateRecordingTime() - max duration reached");
	            final IRecordingLimitController RecordingLimitController = this.mCameraThread.getComponentManager().getComponent(IRecordingLimitController.class);
	            if (RecordingLimitController != null)
	                RecordingLimitController.invokeAsync(new Runnable() {
	                    @Override
	                    public void run() {
	                        final IRecordingLimitController RecordingLimitController = mCameraThread.getComponentManager().getComponent(IRecordingLimitController.class);
	                        RecordingLimitController.setRecordingLimitState(RecordingLimitState.DurationLimitReached);
	                    }
	                });
	            else
	                LOG.E("HTCCamera", "updateRecordingTime() - No IRecordingLimitController interface");
	        }

	        LOG.W("HTCCamera", "updateRecordingTime() - Timeout");
	    } else {

	        // Update to screen
	        if (mUIHandler != null) {
	            // Remove any pending tick before posting, so only one update is ever queued.
	            MessageHandler.removeCallbacks(mUIHandler, mUpdateRecordingTimeRunnable);
	        }

	        invokeAsync(mUpdateRecordingTimeRunnable, mUpdateCountDuration);
	    }
	    LOG.V("HTCCamera", "updateRecordingTime() - end");
	}

	private void onTakingPictureStateChanged(TakingPictureState NewState) {
	    // Check what state is changed to
	    switch (NewState) {
	        case Ready:
	            // If take picture using Google Now, take the picture immediately
	            if (mCanGoogleVoiceCapture) {
	                if (!takePicture("Ok Google Take a Picture")) {
	                    LOG.V("HTCCamera", "OK Google take a picture failed");
	                }

	                // Cleared whether or not the capture succeeded, so one voice request yields at
	                // most one capture attempt.
	                mCanGoogleVoiceCapture = false;
	            }
	            break;

	        case TakingPicture:
	            // Open capture UI if fast shot-to-shot mode is on
	            if (this.isFastShotToShotMode())
	                this.openCaptureUI();
	            break;

	        case Processing:
	            closeCaptureUI();
	            break;

	        default:
	            break;
	    }
	}

	private void onTakingPictureFailed(CaptureEventArgs e) {
	    LOG.W("HTCCamera", "onTakingPictureFailed() - Start");
	    LOG.W("HTCCamera", "onTakingPictureFailed() - Handle : '" + (e.captureHandle != null ? e.captureHandle.name : "null") + "'");
	    LOG.W("HTCCamera", "onTakingPictureFailed() - Reason : " + e.failedReason);

	    // Check state
	    boolean isRecording = (this.recordingState.isValueEquals(RecordingState.Started)) || (this.recordingState.isValueEquals(RecordingState.Stopping))
	        || (this.recordingState.isValueEquals(RecordingState.Reviewing));
	    boolean isLastVideoSnapshot = (this.recordingState.isValueEquals(RecordingState.Stopping))
	        || (this.recordingState.isValueEquals(RecordingState.Reviewing));

	    // Check handle
	    if (this.mCurrentPhotoCaptureHandle != e.captureHandle) {

	        LOG.E("HTCCamera", "onTakingPictureFailed() - Invalid handle");
	        LOG.E("HTCCamera", "onTakingPictureFailed() - Current handle : '" + (this.mCurrentPhotoCaptureHandle != null ? this.mCurrentPhotoCaptureHandle.name : "null")
	            + "'");
	        return;
	    }
	    // The handle is cleared only after it matches, so failures from an earlier capture are
	    // ignored without touching state.
	    this.mCurrentPhotoCaptureHandle = null;

	    // Check isActivityPaused
	    if (this.isActivityPaused.getValue()) {
	        // If the failed snapshot was the last one before stopping, recording is completed even
	        // while paused.
	        if (recordingState.isValueEquals(RecordingState.Stopping)) {
	            completeRecording(this.mCurrentVideoCaptureHandle);
	        }
	        LOG.W("HTCCamera", "onTakingPictureFailed() - isActivityPaused = true");
	        takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
	        return;
	    }

	    // Restart preview for next picture
	    boolean isRestartPreview = !isRecording && restartPreview();
	    // restartPreview() is only attempted when not recording. If it succeeds, both states go
	    // back to Preparing; otherwise picture taking is Ready again.
	    if (isRestartPreview) {
	        this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
	        this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
	    } else
	        this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);

	    // Show message for failed reason
	    Integer messageID = null;
	    // StorageError shows its own toast and leaves messageID null, so the generic toast below
	    // is skipped.
	    switch (e.failedReason) {
	        case ImageQueueIsFull:
	            messageID = R.string.image_queue_is_full;
	            break;

	        case StorageError:
	            showStorageToast();
	            break;

	        case LowInternalDataSpace:
	            messageID = Resources.getSystem().getIdentifier("low_internal_storage_view_text", "string", "android");
	            break;

	        default:
	            break;
	    }

	    if (messageID != null) {
	        final IToastManager ToastManager = this.mComponentManager.getComponent(IToastManager.class);
	        if (ToastManager != null)
	            ToastManager.showToast(messageID);
	        else
	            LOG.W("HTCCamera", "onTakingPictureFailed() - No IToastManager interface");
	    }

	    // Unblock Capture UI
	    mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
	    // Null the handle after unblocking so it is never released twice.
	    this.mTakingPictureBlockHandle = null;

	    // Unlock rotation
	    if (mRotationManager != null) {
	        mRotationManager.unlockRotation(mTakingPictureLockHandle);
	        this.mTakingPictureLockHandle = null;
	    }

	    // Open capture UI, or complete recording after the last video snapshot
	    if (!isRecording)
	        this.openCaptureUI();
	    else if (isLastVideoSnapshot) {
	        // After the last video snapshot, preview state is reset before the recording is
	        // completed.
	        resetPreviewState();
	        isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
	        completeRecording(this.mCurrentVideoCaptureHandle);
	    }
	    resetAutoCaptureTask();
	    LOG.W("HTCCamera", "onTakingPictureFailed() - End");
	}

	private void onRecordingFailed(CaptureEventArgs e) {
	    LOG.W("HTCCamera", "onRecordingFailed() - Start");

	    // Log event
	    LOG.W("HTCCamera", "onRecordingFailed() - Handle : '" + (e.captureHandle != null ? e.captureHandle.name : "null") + "'");
	    LOG.W("HTCCamera", "onRecordingFailed() - Reason : " + e.failedReason);

	    // Check handle
	    if (this.mCurrentVideoCaptureHandle != e.captureHandle) {

	        LOG.E("HTCCamera", "onRecordingFailed() - Invalid handle");
	        LOG.E("HTCCamera", "onRecordingFailed() - Current handle : '" + (this.mCurrentVideoCaptureHandle != null ? this.mCurrentVideoCaptureHandle.name : "null")
	            + "'");
	        return;
	    }
	    // Same stale-handle rule as for photo failures: only the current video handle is
	    // processed.
	    this.mCurrentVideoCaptureHandle = null;
	    // -1 is written as the elapsed time after a failed recording.
	    this.elapsedRecordingSeconds.setValue(this.mPropertyOwnerKey, -1L);
	    // Stop the recording-time tick so it does not repost itself.
	    if (this.mUIHandler != null)
	        this.mUIHandler.removeCallbacks(this.mUpdateRecordingTimeRunnable);

	    // Check isActivityPaused
	    if (this.isActivityPaused.getValue()) {
	        LOG.W("HTCCamera", "onRecordingFailed() - isActivityPaused = true");
	        // While paused, only the state is reset; toasts, unblocking, rotation and focus
	        // handles are left for later.
	        recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
	    } else {
	        // Show message for failed reason
	        switch (e.failedReason) {
	            case StorageError:
	                showStorageToast();
	                break;

	            case LowInternalDataSpace:
	                final IToastManager ToastManager = this.mComponentManager.getComponent(IToastManager.class);
	                if (ToastManager != null)
	                    ToastManager.showToast(Resources.getSystem().getIdentifier("low_internal_storage_view_text", "string", "android"));
	                else
	                    LOG.W("HTCCamera", "onRecordingFailed() - No IToastManager interface");
	                break;

	            case DurationTooShort:
	                final IToastManager ToastManager1 = this.mComponentManager.getComponent(IToastManager.class);
	                if (ToastManager1 != null)
	                    ToastManager1.showToast(R.string.saveing_video_failed_invalid_content);
	                else
	                    LOG.W("HTCCamera", "onRecordingFailed() - No IToastManager interface");
	                break;

	            default:
	                break;
	        }

	        // Reset preview state
	        if (this.recordingState.equals(RecordingState.Started) || this.recordingState.equals(RecordingState.Stopping)) {
	            LOG.W("HTCCamera", "onRecordingFailed() - failed to stop recording after recording started, reset preview related properties");
	            this.resetPreviewState();
	            this.isPreviewStarting.setValue(this.mPropertyOwnerKey, false);
	            this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
	        }

	        // Reset state
	        this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
	        this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Ready);

	        // Unblock Capture UI
	        mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
	        this.mRecordingBlockHandle = null;

	        // Unlock rotation
	        if (this.mRotationManager != null) {
	            this.mRotationManager.unlockRotation(this.mRecordingLockHandle);
	            this.mRecordingLockHandle = null;
	        }

	        // Open capture UI
	        this.openCaptureUI();

	        // Enable continuous auto-focus
	        if (this.mContiAFDisableHandle != null && this.mAutoFocusController != null) {
	            LOG.W("HTCCamera", "onRecordingFailed() - Enable continuous auto-focus");
	            this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
	            this.mContiAFDisableHandle = null;
	        }

	        // Switch back to previous mode
	        if (this.cameraMode.equals(CameraMode.Video)) {
	            if (mIsRecordingInPhotoMode) {
	                LOG.W("HTCCamera", "onRecordingFailed() - Switch back to photo mode");
	                // Cleared before switching, so a failed switch is not retried by a later
	                // failure.
	                mIsRecordingInPhotoMode = false;
	                if (switchMode(null, CameraMode.Photo)) {
	                    startPreview(null);
	                } else {
	                    LOG.E("HTCCamera", "onRecordingFailed() - Fail to switch mode");
	                }
	            } else {
	                LOG.W("HTCCamera", "onRecordingFailed() - Switch back to video mode");
	                this.startPreview(null);
	            }
	        }

	        LOG.W("HTCCamera", "onRecordingFailed() - end");
	    }
	}

	/**
	 * Notify camera that taken pictures are being processed.
	 */
	public final void notifyProcessingTakenPictures() {
	    // Must be called on the owning thread.
	    this.threadAccessCheck();
	    // Only TakingPicture moves to Processing; any other state is logged and left unchanged.
	    if (this.takingPictureState.getValue() != TakingPictureState.TakingPicture) {
	        LOG.E("HTCCamera", "notifyProcessingTakenPictures() - current state : " + String.valueOf(this.takingPictureState.getValue()));
	        return;
	    }
	    this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Processing);
	}

	private void onStorageStateChanged(StorageState newState) {
	    LOG.W("HTCCamera", "onStorageStateChanged(" + newState + ")");

	    // Update property
	    if (this.storageState.setValue(this.mPropertyOwnerKey, newState)) {
	        // Prepare for storage state changed
	        switch (newState) {
	            // Without usable storage, the action screen is closed.
	            case Unknown:
	            case NoStorage:
	                // Close related UI
	                LOG.W("HTCCamera", "onStorageStateChanged() - Close action screen");
	                this.closeActionScreen();
	                break;

	            default:
	                break;
	        }

	        // Popup notification
	        showStorageToast();

	        // Close self-timer if needed
	        if ((newState != StorageState.OK) && (this.mStartMode != CameraStartMode.ContactsPhoto)) {
	            // Any state other than OK closes the self-timer, except when started for a
	            // contacts photo.
	            LOG.W("HTCCamera", "onStorageStateChanged() - Close self-timer");
	            this.closeSelfTimer();
	        }
	    }
	}

	private void onZoomValueChanged(Integer newValue) {
	}

	private void showStorageToast() {
	    // Skip on interface no longer ready or incorrect camera start mode.
	    if (this.mCameraThread == null || this.isActivityPaused.getValue() || this.mStartMode == CameraStartMode.ContactsPhoto)
	        return;

	    // Check component
	    final IToastManager toastManager = this.mComponentManager.getComponent(IToastManager.class);
	    if (toastManager == null) {
	        LOG.W("HTCCamera", "showStorageToast() - No IToastManager interface");
	        return;
	    }

	    // Show toast
	    int resID;
	    // OK shows nothing. Unknown falls to default, which logs and shows no toast.
	    switch (this.storageState.getValue()) {
	        case NoStorage:
	            resID = R.string.camera_string_no_SD_card;
	            break;

	        case OK:
	            return;

	        case Full:
	            // Full and Shared pick their message by whether the current storage is internal.
	            if (StorageUtility.getStorageType(this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE)) == StorageType.INTERNAL)
	                resID = R.string.not_enough_phone_storage;
	            else
	                resID = R.string.not_enough_space;
	            break;
	        case ReadOnly:
	            resID = R.string.not_write_storage;
	            break;
	        case Shared:
	            if (StorageUtility.getStorageType(this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE)) == StorageType.INTERNAL) {
	                // For Shared storage, Photo mode gets the camera text; any other mode gets the
	                // camcorder text.
	                if (this.cameraMode.getValue() == CameraMode.Photo)
	                    resID = R.string.mass_storage_phone_camera;
	                else
	                    resID = R.string.mass_storage_phone_camcorder;
	            } else {
	                if (this.cameraMode.getValue() == CameraMode.Photo)
	                    resID = R.string.mass_storage_camera;
	                else
	                    resID = R.string.mass_storage_camcorder;
	            }
	            break;

	        default:
	            LOG.E("HTCCamera", "Unknown storage state : " + String.valueOf(this.storageState.getValue()));
	            return;
	    }
	    toastManager.showToast(resID);
	}

	/**
	 * Get the thread monitor.
	 * @return The thread monitor.
	 */
	public final ThreadMonitor getThreadMonitor() {
	    return this.mThreadMonitor;
	}

	/**
	 * Called when camera mode changed
	 * @param e Event arguments.
	 */
	private void onCameraModeChanged(CameraModeChangeEventArgs e) {
	    LOG.V("HTCCamera", "onCameraModeChanged() - Handle : ", e.handle);
	    // With no mode change pending, any handle is accepted. A mismatched handle returns early
	    // and keeps the pending handle.
	    if (this.mChangingModeHandle != null && this.mChangingModeHandle != e.handle) {
	        LOG.E("HTCCamera", "onCameraModeChanged() - Invalid handle, current handle : " + this.mChangingModeHandle);
	        return;
	    }
	    this.mChangingModeHandle = null;
	}

	/**
	 * Called when camera mode change failed
	 * @param e Event args
	 */
	private void onCameraModeChangeFailed(CameraModeChangeEventArgs e) {
	    LOG.W("HTCCamera", "Failed to switching mode to " + e.targetMode);
	    CameraMode targetMode;
	    // Fall back to the mode opposite the one that failed to load.
	    if (e.targetMode == CameraMode.Photo)
	        targetMode = CameraMode.Video;
	    else
	        targetMode = CameraMode.Photo;
	    switch (targetMode) {
	        case Photo:
	            // The current isPreviewStarting value is passed through to the mode change.
	            changetoCameraMode(true, isPreviewStarting.getValue());
	            break;

	        case Video:
	            changetoVideoMode(true, isPreviewStarting.getValue());
	            break;

	        default:
	            break;
	    }
	    // A recording still starting is cancelled only when the failed target was Video.
	    if (e.targetMode == CameraMode.Video) {
	        if (this.recordingState.isValueEquals(RecordingState.Starting)) {
	            LOG.W("HTCCamera", "onCameraModeChangeFailed() - Cancel video recording");
	            this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
	        }
	    }
	    // Always called with null after a failed mode change, whichever fallback ran.
	    this.onPreviewStarted(null);
	}

	/**
	 * Plays the focusing sound for the current focus operation. mIsTouchFaceFocus is cleared on
	 * every path past the handle check, so it covers one focus start only.
	 */
	private void onAutoFocusStarting(AutoFocusEventArgs e) {

	    // Only handle the current focus operation
	    if (mCurrentFocusHandle != e.handle)
	        return;

	    // Check events
	    if (isActivityPaused.getValue() || mFocusingState == 0
	        || this.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED || e.focusMode == AutoFocusMode.BeforeCapture) {
	        mIsTouchFaceFocus = false;
	        return; // No need to focusing sound
	    }

	    // Check focus sound playing
	    if (this.mCameraThread != null && this.mAudioManager != null && !FeatureConfig.isMuteFocusSound() && this.mCameraThread.isShutterSoundNeeded() && e.needFocusingSound) {
	        // The sound is loaded into memory once and reused by later focus starts.
	        if (this.mFocusingSoundHandle == null) { this.mFocusingSoundHandle = this.mAudioManager.loadSoundToMemory(false, R.raw.focusing); }

	        // Play focusing sound according to mode
	        if (this.recordingState.getValue() == RecordingState.Ready && (this.focusMode.getValue() == AutoFocusMode.Touch || bFocusFromPress)) {
	            LOG.V("HTCCamera", "Play Focusing Sound");
	            this.mAudioManager.playInMemorySound(this.mFocusingSoundHandle, 0, false);
	        } else if (isAutoCaptureTask()) {
	            LOG.V("HTCCamera", "Play Focusing Sound");
	            this.mAudioManager.playInMemorySound(this.mFocusingSoundHandle, 0, false);
	        } else if ((e.focusMode == AutoFocusMode.Face || e.focusMode == AutoFocusMode.Facetouch) && mIsTouchFaceFocus) {
	            LOG.V("HTCCamera", "Play Focusing Sound");
	            this.mAudioManager.playInMemorySound(this.mFocusingSoundHandle, 0, false);
	            mIsTouchFaceFocus = false;
	        }
	    }
	    mIsTouchFaceFocus = false;
	}

    
    
    /**
     * Called when focusing ended.
     * 
     * @param e
     *            Arguments.
     */
    private void onAutoFocusFinished(AutoFocusEventArgs e) {
        LOG.V("HTCCamera", "onAutoFocusFinished() - Handle : '", e.handle.name, "'");
        // Results for any handle other than the current request are dropped, so a late callback
        // from an earlier focus cannot clear the state of the current one.
        if (mCurrentFocusHandle != e.handle) {
            LOG.W("HTCCamera", "onAutoFocusFinished() - Invalid handle");
            LOG.V("HTCCamera", "onAutoFocusFinished() - Current handle : '", mCurrentFocusHandle != null ? mCurrentFocusHandle.name : "null", "'");
            return;
        }
        mCurrentFocusHandle = null;

        // Update property
        isAutoFocusing.setValue(mPropertyOwnerKey, false);
        
        // After a touch focus, post message 10108 no earlier than one second after the last touch down
        if (hasAutoFocus.getValue() && mIsTouchScreen&&(mFocusingState != 3)
            &&(e.focusMode == AutoFocusMode.Touch || e.focusMode == AutoFocusMode.Facetouch)) {
            // Delay so that message 10108 fires no earlier than one second after the last touch
            // down. If the touch was 300 ms ago the delay is 700 ms, and after 1000 ms or more it
            // is clamped to 0.
            long timeToAllow = Math.max(0, 1000 - (SystemClock.elapsedRealtime() - mLastTouchDownTime));
            // Only one 10108 message stays pending, so a new focus result restarts the delay
            // instead of queuing a second message.
            mUIHandler.removeMessages(10108);
            mUIHandler.sendEmptyMessageDelayed(10108, timeToAllow);
        }
        
        performActionsAfterAutoFocus();
    }

    private void performActionsAfterAutoFocus() {
        LOG.V("HTCCamera", "performActionsAfterAutoFocus() - start");
        // Returning here leaves mFocusingState and bFocusFromPress untouched, so the pending
        // action is neither run nor cleared.
        if (!mIsUIReady) {
            LOG.V("HTCCamera", "performActionsAfterAutoFocus() - mIsUIReady = false");
            return;
        }
        // State 0 means nothing is pending. The states are 1 (focus only), 2 (focus then shoot,
        // Photo mode only), 3 (shoot after focus) and 4 (record after focus).
        if (mFocusingState == 0) {
            LOG.W("HTCCamera", "Enter this state only when interrupt focus !!!");
            LOG.V("HTCCamera", "performActionsAfterAutoFocus() - mFocusingState = NO_FOCUSING");
            return;
        }
        switch (mFocusingState) {
        case 1: {
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - take focus end");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            break;
        }
        case 2: {
            
            // Outside Photo mode, state 2 neither unblocks the capture UI nor takes a picture, but
            // the state is still reset below.
            if (cameraMode.getValue() == CameraMode.Photo) {
                LOG.W("HTCCamera", "performActionsAfterAutoFocus() - take focus end, and then take picture");
                
                mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
                mAutoFocusingBlockHandle = null;

                LOG.W("HTCCamera", "performActionsAfterAutoFocus() - Freeze UI - take focus end, and then take picture");

                takePicture(lastTakingPictureTriggerSource.getValue());
            }
            break;
        }
        case 3: {
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - take picture after focusing");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            takePicture(lastTakingPictureTriggerSource.getValue());

            break;
        }
        case 4: {
            
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - record after focusing");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            triggerRecord();

            break;
        }
        default:
            LOG.E("HTCCamera", "performActionsAfterAutoFocus() - unknown focus state !!!");
            break;
        }

        LOG.W("HTCCamera", "Finish Focus - mFocusingState = NO_FOCUSING");
        // Every handled state, including unknown ones, ends back at 0.
        mFocusingState = 0;
        bFocusFromPress = false;
        LOG.V("HTCCamera", "performActionsAfterAutoFocus() - end");
    }

    /**
     * Called when camera focusing was canceled.
     * 
     * @param e
     *            Arguments.
     */
    private void onAutoFocusCanceled(AutoFocusEventArgs e) {
        LOG.V("HTCCamera", "onAutoFocusCanceled() - Handle : '", e.handle.name, "'");
        if (mCurrentFocusHandle != e.handle) {
            LOG.W("HTCCamera", "onAutoFocusCanceled() - Invalid handle");
            LOG.V("HTCCamera", "onAutoFocusCanceled() - Current handle : '", mCurrentFocusHandle != null ? mCurrentFocusHandle.name : "null", "'");
            return;
        }

        // This runs before the focus state is reset, so a cancel still performs the pending action
        // (take picture or record) for states 2 to 4. It is also a no-op when the UI is not ready,
        // which is why the state is cleared again below.
        performActionsAfterAutoFocus();

        mIsTouchFaceFocus = false;

        mCurrentFocusHandle = null;
        mFocusingState = 0;
        // Update property
        isAutoFocusing.setValue(mPropertyOwnerKey, false);
        // Unblock Capture UI
        mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
        mAutoFocusingBlockHandle = null;
        // Raise notify
        autoFocusCanceledEvent.raise(this, com.htc.camera2.event.EventArgs.empty);
    }

    /**
     * Disable Fast ShotToShot with given handle name.
     * 
     * @param handleName
     *            Handle name.
     * @return Handle to restore Fast ShotToShot.
     */
    public final Handle disableFastShotToShot(String handleName) {
        // Each call creates its own handle, so several callers can disable Fast ShotToShot
        // independently. Each one must restore its own handle.
        Handle handle = new Handle(handleName);
        mDisableFastShotToShotHandles.add(handle);
        LOG.V("HTCCamera", "disableFastShotToShot() - Add disable handle: ", handleName);
        return handle;
    }

    /**
     * Restore Fast ShotToShot.
     * 
     * @param disableFastShotToShotHandle
     *            Handle for restoring Fast ShotToShot,
     */
    public final void restoreFastShotToShot(Handle disableFastShotToShotHandle) {
        // The handle must not be null, because the log line reads its name.
        mDisableFastShotToShotHandles.remove(disableFastShotToShotHandle);
        LOG.V("HTCCamera", "restoreFastShotToShot() - Remove handle: ", disableFastShotToShotHandle.name,
            ", remaining handles size: ", mDisableFastShotToShotHandles.size());
    }

   /**
    * Check if in Fast ShotToShot mode.
    * [FastShotToShot disable conditions]
    * (1) Activity paused, camera deactivated or not Photo mode
    * (2) Action screen needed, unless the auto detected scene is a continuous burst
    * (3) Timer is set
    * (4) UFocus is active
    * (5) Service mode is on
    * (6) Temp disable
    * The GIF mode scene always uses Fast ShotToShot in Photo mode.
    */
    public final boolean isFastShotToShotMode() {
        boolean bRet = false;

        // The checks are ordered. Because the GIF scene test comes right after the pause, idle and
        // mode test, GIF mode skips the timer, action screen, service mode, UFocus and
        // disable-handle checks.
        if (isActivityPaused.getValue() || mIdle || !cameraMode.isValueEquals(CameraMode.Photo)) {
            bRet = false;
        }

        else if (currentScene.getValue() instanceof GifModeScene) {
            bRet = true;
        }

        else if (getProperty(PROPERTY_SELF_TIMER_INTERVAL).getSeconds() > 0) {
            bRet = false;
        }
        else if (needsActionScreen() && !autoDetectedScene.equals(AutoDetectedScene.ContinuousBurst) &&
                !autoDetectedScene.equals(AutoDetectedScene.AutoHdrContinuousBurst)) {
            bRet = false;
        }
        else if (isServiceMode()) {
            bRet = false;
        }
        else if (mUFocusController != null && mUFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)) {
            bRet = false;
        }
        else {
            // Fast ShotToShot stays off while at least one handle from disableFastShotToShot() has
            // not been restored.
            bRet = (mDisableFastShotToShotHandles.size() == 0);
        }
        return bRet;
    }

    /**
     * Check if gray out capture UI mode is enabled.
     * It is used when capturing with the HDR scene.
     * @return true : should enable gray out capture UI when capturing
     *         false : don't enable gray out capture UI when capturing
     *
     */
    public final boolean isGrayOutCaptureUIMode() {
       boolean bRet = false;
       EffectBase qcomScene = null;
       if (FeatureConfig.IsShowGrayOutUIForHDRCapturing()) {
           // This reads the effect manager's scene, not this activity's currentScene. A null
           // manager yields false.
           qcomScene = mEffectManager != null ? mEffectManager.currentScene.getValue() : null;
           if ( qcomScene instanceof HdrScene ) {
               bRet = true;
           }
       }
       LOG.V("HTCCamera", "isGrayOutCaptureUIMode() : ", bRet);
       return bRet;
    }

    /**
     * Binds one property with another one.<br/>
     * The source property must not belong to HTCCamera, the target property must belong to HTCCamera.
     * 
     * @param source
     *            The source property to be bind.
     * @param target
     *            The target property which will be bound to the other one.
     */
    public final void bindProperties(Property<?> source, Property<?> target) {
        // Must be called on the owning thread.
        threadAccessCheck();
        if (source == null) {
            Debugger.printArgumentNullLog("source");
            throw new IllegalArgumentException();
        }
        if (target == null) {
            Debugger.printArgumentNullLog("target");
            throw new IllegalArgumentException();
        }
        // Only a foreign property can be the source and only one of this activity's properties can
        // be the target, so this activity never binds one of its own properties to another of its
        // own.
        if (source.checkOwnerKey(mPropertyOwnerKey)) {
            LOG.E("HTCCamera", "bindProperty() - Cannot bind from HTCCamera's property");
            throw new IllegalArgumentException();
        }
        if (!target.checkOwnerKey(mPropertyOwnerKey)) {
            LOG.E("HTCCamera", "bindProperty() - Can only bind to HTCCamera's property");
            throw new IllegalArgumentException();
        }
        LOG.W("HTCCamera", "Bind [" + source.name + "] to [" + target.name + "]");
        target.bind((Property)source, mPropertyOwnerKey);
    }

    // -------------------------------------------------- Effect panel --------------------------------------------

    /**
     * Called when the effect panel state changes.
     */
    private void onEffectPanelStateChanged(UIState newState) {

        switch (newState) {
        case Opening:
            LOG.V("HTCCamera", "Effect Panel is opening");
            // Cancel Focus
            if (mFocusingState == 1) {
                if (DisplayDevice.canCancelFocus()) {
                    LOG.W("HTCCamera", "onEffectPanelOpening when focusing, cancel focus");
                    cancelAutoFocus();
                    LOG.W("HTCCamera", "UnBlock Capture UI - onEffectPanelOpening and cancel focus");
                } else {
                    LOG.E("HTCCamera", "onPanelMove when focusing, but device can't cancel focus");
                }
            }
            break;
        }

    }

    public final void resetToDefault() {
        LOG.W("HTCCamera", "resetToDefault() - start");
        threadAccessCheck();
        // Reset only proceeds when both the picture and recording states are Preparing or Ready.
        // Otherwise it returns without touching the preview.
        switch (takingPictureState.getValue()) {
        case Preparing:
        case Ready:
            switch (recordingState.getValue()) {
            case Preparing:
            case Ready:
                stopPreview();
                break;
            default:
                LOG.E("HTCCamera", "resetToDefault() - Recording picture state is " + recordingState);
                return;
            }
            break;
        default:
            LOG.E("HTCCamera", "resetToDefault() - Taking picture state is " + takingPictureState);
            return;
        }
        if (mCameraThread != null) {
            mCameraThread.closeCamera();
        }
        // Observers see isResettingToDefault as true for the whole time the zoom and local guide
        // are being reset.
        isResettingToDefault.setValue(mPropertyOwnerKey, true);
        if (mCameraThread != null) {
            mCameraThread.resetZoom(true);
        }
        resetLocalGuide();
        isResettingToDefault.setValue(mPropertyOwnerKey, false);
        // The preview restarts through the camera thread with the current camera type, not
        // directly.
        startPreview(false, null);
        LOG.W("HTCCamera", "resetToDefault() - end");
    }
 
    /**
     * Start camera preview directly.
     * 
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview() {
        return startPreview(true, null);
    }
    
    /**
     * Start preview of the given camera type.
     * @param cameraType
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview(CameraType cameraType) {
        return startPreview(false, cameraType);
    }

    /**
     * Start camera preview.
     * 
     * @param directly
     *            TRUE to start preview directly.
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview(boolean directly) {
        return startPreview(directly, null);
    }
    
    /**
     * Start preview, either directly or for the given camera type.
     * @param directly
     *            TRUE to start preview directly.
     * @param cameraType
     *            Camera type to start, or null for the current camera type.
     * @return the preview status
     * <ul>
     * <li>TRUE : Camera preview is starting or already started.</li>
     * <li>FALSE : Camera preview failed to start.</li>
     * </ul>
     */
    private boolean startPreview(boolean directly, CameraType cameraType) {
        LOG.V("HTCCamera", "startPreview(", directly, ", ", cameraType,")");
        // STARTING rejects the request and STARTED reports success without restarting. STOPPING
        // and STOPPED go on to start.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "startPreview() - Preview is already starting");
            Debugger.printStackTrace("startPreview()");
            return false;
        }

        case STARTED: {
            LOG.V("HTCCamera", "startPreview() - Preview is already started");
            return true;
        }

        default:
            break;
        }

        if (isActivityPausing.getValue()) {
            LOG.E("HTCCamera", "startPreview() - Activity is pausing");
            return false;
        }
        if (isActivityPaused.getValue()) {
            LOG.E("HTCCamera", "startPreview() - Activity is paused");
            return false;
        }
        if (mIdle) {
            LOG.E("HTCCamera", "startPreview() - Camera is deactivated");
            return false;
        }
        if (mCameraThread == null) {
            LOG.E("HTCCamera", "startPreview() - No camera thread");
            return false;
        }
        if (!mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
            LOG.E("HTCCamera", "startPreview() - Preview resource is not ready");
            Debugger.printStackTrace("startPreview()");
            return false;
        }
        
        if( cameraType == null ) {
            cameraType = this.cameraType.getValue();
        }
        
        // start preview
        setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
        // A listener notified by the state change may stop the preview synchronously, so the state
        // is read again before any camera work starts.
        if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING) {
            LOG.W("HTCCamera", "startPreview() - Stop preview while starting preview");
            return false;
        }
        
        // Each accepted start request begins with a fresh failure count.
        mStartingPreviewFailureCount = 0;

        // This block handle is released in stopPreview().
        mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);

        isPreviewStarting.setValue(mPropertyOwnerKey, true);
        
        if (directly) {
            mStartingPreviewHandle = mCameraThread.startPreviewDirectly();
        }
        else {
            mStartingPreviewHandle = mCameraThread.startPreview(cameraType);
        }
        
        LOG.V("HTCCamera", "startPreview() - Handle : ", mStartingPreviewHandle);
        return true;
    }

    /**
     * Restart camera preview.
     * 
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean restartPreview() {
        LOG.V("HTCCamera", "restartPreview()");
        // Unlike startPreview(), a STARTED preview is restarted here. STOPPING deliberately falls
        // through and proceeds.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "restartPreview() - Preview is already starting");
            return false;
        }

        case STOPPING: {
            LOG.W("HTCCamera", "restartPreview() - Start preview while stopping preview");
        }
        default:
            break;
        }

        if (isActivityPausing.getValue()) {
            LOG.E("HTCCamera", "restartPreview() - Activity is pausing");
            return false;
        }
        if (isActivityPaused.getValue()) {
            LOG.E("HTCCamera", "restartPreview() - Activity is paused");
            return false;
        }
        if (mIdle) {
            LOG.E("HTCCamera", "restartPreview() - Camera is deactivated");
            return false;
        }
        if (mCameraThread == null) {
            LOG.E("HTCCamera", "restartPreview() - No camera thread");
            return false;
        }
        if (!mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
            LOG.E("HTCCamera", "restartPreview() - Preview resource is not ready");
            Debugger.printStackTrace("restartPreview()");
            return false;
        }

        // restart preview
        setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
        if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING) {
            LOG.W("HTCCamera", "restartPreview() - Stop preview while starting preview");
            return false;
        }

        mStartingPreviewFailureCount = 0;

        mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);

        isPreviewStarting.setValue(mPropertyOwnerKey, true);
        // Always restarts with the current camera type.
        mStartingPreviewHandle = mCameraThread.restartPreview(cameraType.getValue());
        LOG.V("HTCCamera", "restartPreview() - Handle : ", mStartingPreviewHandle);
        return true;
    }

    /**
     * Stop camera preview.
     */
    public final void stopPreview() {
        stopPreview(false, false);
    }

    /**
     * Stop camera preview.
     * 
     * @param block
     *            force stop preview even if the preview state was changed while stopping.
     * @param isStopPreviewOnUiThread
     *            passed to the camera thread when stopping preview.
     */
    private void stopPreview(boolean block, boolean isStopPreviewOnUiThread) {
        LOG.W("HTCCamera", "stopPreview(" + block + ")");
        threadAccessCheck();
        // STARTING deliberately falls through into default, so a preview that is starting or
        // started is stopped the same way.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "stopPreview() - Stop preview while starting preview");
        }
        default: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPING);
            if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STOPPING) {
                LOG.W("HTCCamera", "stopPreview() - Start preview while stopping preview");
                // With block false, a state change made by a listener during the switch to
                // STOPPING wins and nothing else is torn down. With block true, teardown continues
                // and the state is forced to STOPPED.
                if (!block) {
                    break;
                }
            }
            // Update properties
            isPreviewStarting.setValue(mPropertyOwnerKey, false);
            isPreviewStarted.setValue(mPropertyOwnerKey, false);

            // Cancel starting preview
            if (mCameraThread != null) {
                // The pending start is cancelled before the stop so that it cannot complete after
                // the preview has been stopped.
                mCameraThread.cancelStartingPreview();
                mCameraThread.stopPreview(isStopPreviewOnUiThread);
            }
            else {
                LOG.E("HTCCamera", "stopPreview() - No camera thread");
            }
            if (mStartingPreviewBlockHandle != null) {
                mCaptureUIBlockManager.unblockCaptureUI(mStartingPreviewBlockHandle);
                mStartingPreviewBlockHandle = null;
            }
            mStartingPreviewHandle = null;
            mChangingModeHandle = null;
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPED);
        }
            break;
        case STOPPING: {
            LOG.W("HTCCamera", "stopPreview() - Preview is slready stopping");
        }
            break;
        case STOPPED: {
            LOG.W("HTCCamera", "stopPreview() - Preview is not started yet");
        }
            break;
        }
    }

    /**
     * Reset all preview state
     */
    private void resetPreviewState() {
        // The fall-throughs are deliberate: STARTING and STARTED pass through STOPPING to STOPPED,
        // so observers see both transitions. Only the property changes, and the camera thread and
        // UI blocks are left alone.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING:
        case STARTED: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPING);
        }
        case STOPPING: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPED);
        }
        default: {
            break;
        }
        }
    }

    /**
     * Called when external command received.
     */
    private void onExternalCommandReceived(ExternalCommandEventArgs e) {
        String command = e.command;
        if (command.equals("activate")) {
            activate();
        }
        else if (command.equals("deactivate")) {
            deactivate();
        }
        else if (command.equals("help")) {
            e.response("HTCCamera", "activate");
            e.response("HTCCamera", "deactivate");
            e.response("HTCCamera", "switch_camera CAMERA_TYPE(Main/Main3D/Front/Front3D)");
            e.response("HTCCamera", "take_picture");
            // help and unknown commands return without marking the event handled.
            return;
        }
        else if (command.equals("switch_camera")) {
            if (e.arguments.length > 0) {
                try {
                    // The match is case-sensitive on the enum constant name. An unknown name
                    // throws and is reported as an unknown camera. Any failure thrown inside
                    // switchMode() is also caught here.
                    CameraType type = Enum.valueOf(CameraType.class, e.arguments[0]);
                    if (!switchMode(type, null)) {
                        e.response("HTCCamera", "Cannot switch camera to '" + e.arguments[0] + "'");
                    }
                }
                catch (Throwable throwable) {
                    LOG.W("HTCCamera", "onExternalCommandReceived() - Unknow camera argument from external command");
                    e.response("HTCCamera", "Unknown camera '" + e.arguments[0] + "'");
                }
            }
            else {
                e.response("HTCCamera", "No camera specified");
            }
        }
        else if (command.equals("take_picture")) {
            if (takePicture("External Command")) {
                e.response("HTCCamera", "Take one picture");
            } else {
                e.response("HTCCamera", "Cannot take picture");
            }
        } else {
            return;
        }
        e.setHandled();
    }

    public final ViewGroup getCaptureUiContainer() {
        return mCaptureUiContainer;
    }
	
	/**
	 * Runs the queued permission actions in order and returns true once the list is empty; an
	 * empty list returns true at once.
	 */
	private boolean excuteAllPermissionActions() {
		
		if (mPermissionActionList.size() == 0) {
			return true;
		}
		
		// Always looks at index 0 because each granted action is removed, which shifts the next
		// one forward. The first action that returns a non-null request stops the loop, and it
		// stays at the head with the later actions behind it. The next call resumes from there.
		for (int i = 0, size = mPermissionActionList.size(); i < size; i++) {
			if (mPermissionActionList.get(0).requestPermission() != null) {
				
				return false;
			} else {
				mPermissionActionList.remove(0);
			}
		}
		
		return true;
	} 

	public final ViewGroup getFullScreenCaptureUiContainer() {
		return mFullScreenCaptureUiContainer;
	}

	public final boolean isRecordingFromPhotoMode() {
		return mIsRecordingInPhotoMode;
	}
	
	@Override
	public final boolean invokeAsync(Runnable action) {
		
		return invokeAsync(action, 0);
	}
	
	public final boolean invokeAsync(Runnable action, long delay) {
		
		boolean result = true;
		if (mUIHandler != null) {
			// 10200: invoke-async message handled by MainHandler
			Message msg = Message.obtain(mUIHandler, 10200, action);
			// A delay of zero or less posts right away. If the handler refuses the message, it is
			// recycled here because nothing else owns it.
			if (delay > 0 ? !mUIHandler.sendMessageDelayed(msg, delay) : !mUIHandler.sendMessage(msg)) {
				msg.recycle();
				LOG.E("HTCCamera", "invokeAsync() - Fail to post to UI thread handler");
				result = false;
			}
		} else {
			LOG.E("HTCCamera", "invokeAsync() - No UI thread handler");
			result = false;
		}
		return result;
	}
	
    private void leaveQuickLaunchState() {
    	
    	LOG.V("HTCCamera", "leaveQuickLaunchState()");
    	// Leaves the quick-launch state only while the activity is not paused, so the first-frame
    	// cache flag stays as it is during a pause.
    	if (isQuickLaunchState.getValue() && !isActivityPaused.getValue()) {
    		if (mCameraThread != null) {
        		mCameraThread.setFirstFrameCacheState(false);
        	}
    		isQuickLaunchState.setValue(mPropertyOwnerKey, false);
    	}
    }

    public final void notifyCameraThreadBlocked(final CameraThreadBlockReason blockReason) {
    	LOG.W("HTCCamera", "notifyCameraThreadBlocked(" + blockReason + ")");
    	// On the main thread the handling runs inline. From any other thread it is posted, so
    	// onCameraThreadBlocked always runs on the UI thread.
    	if (Thread.currentThread() == mMainThread) {
    		onCameraThreadBlocked(blockReason);
    	} else if (!invokeAsync(new Runnable() {
    		@Override
    		public void run() {
    			onCameraThreadBlocked(blockReason);
    		}
    	})) {
    		LOG.E("HTCCamera", "notifyCameraThreadBlocked() - Cannot notify UI thread");
    	}
    }

    private void onCameraThreadBlocked(CameraThreadBlockReason blockReason) {
    	LOG.W("HTCCamera", "onCameraThreadBlocked(" + blockReason + ")");
    	// Pausing is marked before the event is raised so that SelfFinishing handlers already see
    	// the activity as pausing.
    	isActivityPausing.setValue(mPropertyOwnerKey, true);
    	raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
    	finish();
    }

    private void printDataReadyPerformanceLog() {
    	LOG.printPerformanceLog(304, "LAUNCH_TIME", "LAUNCH", "DATA_READY");
    }

    private void suspendBackgroundEncoding() {
    	LOG.V("HTCCamera", "suspendBackgroundEncoding()");
    	Intent intent = new Intent("com.htc.intent.action.PAUSE_BACKGROUND_ENCODING");
    	intent.putExtra("requested_from", "com.htc.camera2");
    	sendBroadcast(intent);
    }

    private void resumeBackgroundEncoding() {
    	LOG.V("HTCCamera", "resumeBackgroundEncoding()");
    	Intent intent = new Intent("com.htc.intent.action.RESUME_BACKGROUND_ENCODING");
    	intent.putExtra("requested_from", "com.htc.camera2");
    	sendBroadcast(intent);
    }

    private void onUnhandledException(Throwable ex) {
    	if (mThreadMonitor != null) {
    		mThreadMonitor.stopMonitorCurrentThread();
    	}
    }

    public final Handle showNavigationBar() {
    	this.threadAccessCheck();
    	Handle handle = new Handle("ShowNavigationBar");
    	this.mShowNavigationBarHandles.add(handle);
    	LOG.V("HTCCamera", "showSystemBar() - Handle : ", handle);
    	return handle;
    }

    public final void hideNavigationBar(Handle handle) {
    	this.threadAccessCheck();
    	// A null handle, or one not in the list, is only logged.
    	if (handle == null) {
    		LOG.W("HTCCamera", "hideSystemBar() - Null handle");
    	} else if (!this.mShowNavigationBarHandles.remove(handle)) {
    		LOG.W("HTCCamera", "hideSystemBar() - Invalid handle");
    	} else {
    		LOG.V("HTCCamera", "hideSystemBar() - Handle : ", handle);
    	}
    }

    public final void hideStatusBar(Handle handle) {
    	this.threadAccessCheck();
    	if (handle == null) {
    		LOG.W("HTCCamera", "hideStatusBar() - Null handle");
    	} else if (!this.mShowStatusBarHandles.remove(handle)) {
    		LOG.W("HTCCamera", "hideStatusBar() - Invalid handle");
    	} else {
    		LOG.V("HTCCamera", "hideStatusBar() - Handle : ", handle);
    		this.updateStatusBarState();
    	}
    }

    private void updateStatusBarState() {
    	// Without the root layout nothing is changed; the state is applied on a later call.
    	if (mRootLayout == null) {
    		LOG.W("HTCCamera", "updateStatusBarState() - No capture UI, update status bar later");
    		return;
    	}
    	// The status bar stays visible while at least one show handle is held, and goes full
    	// screen when none are left.
    	boolean isVisible = (mShowStatusBarHandles.size() > 0);
    	if (isVisible) {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }
    public boolean isLaunchedByCameraService() {
    	
    	return mIsLaunchedByCameraService;
    }

    /**
     * Counts any exception as a lost permission, so a failed check is treated the same as a
     * revoked one.
     */
    private boolean isAnyLostPermission() {
    	
    	boolean rc = false;
    	try {
    		String[] permi = mBasicPermissionAction.checkPermissions();
    		if (permi != null) {
        		
        		return true;
        	}
    		
    		CameraSettings settings = getProperty(PROPERTY_SETTINGS);
    		boolean enableGeoTag = settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
    		
        	// The location permission matters only while geo-tagging is on.
        	if (enableGeoTag) {
        		permi = mLocationPermissionAction.checkPermissions();
        		if (permi != null) {
    				
            		return true;
            	}
        	}
        		
        	// The media provider permission is checked only when the gallery flag is set;
        	// otherwise it never counts as lost.
        	rc = mIsHtcGalleryEnabled ? (mMediaProviderPermissionAction.checkPermissions() != null) : false;
        	
		} catch (Exception ex) {
			LOG.E("HTCCamera", "isAnyLostPermission exception:", ex);
			rc = true;
		}
    	
    	return rc;
    }

    /**
     * Rebuilds the action queue from the current settings. Basic comes first, then location only
     * when geo-tagging is on, and actions left over from an earlier run stay ahead of them.
     */
    private void checkPermissions() {
    	
    	LOG.V("HTCCamera", "checkPermissions");

    	mIsPermissionRequested = false;

    	// While the gallery is enabled, media provider access is marked not granted until its own
    	// request finishes, and mCheckingMMPermission is set under the lock. Without the gallery
    	// it is marked granted straight away.
    	if (Util.isHtcGalleryEnabled(this, true)) {
    		synchronized (mMMPPermissionCheckLock) {
        		
        		mCheckingMMPermission = true;
        		MediaProviderPermisionGranted.setValue(mPropertyOwnerKey, false);
        	}
    	} else {
        	MediaProviderPermisionGranted.setValue(mPropertyOwnerKey, true);
    	}
    		
		CameraSettings settings = getProperty(PROPERTY_SETTINGS);
		boolean enableGeoTag = settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);

    	// add all needed permission actions into list
    	mPermissionActionList.add(mBasicPermissionAction);
		if (enableGeoTag) {
    		mPermissionActionList.add(mLocationPermissionAction);
    	}
    	/*check permissions*/
    	if (excuteAllPermissionActions()) {
    		
    		// The media provider request is made whether or not the other actions are all granted.
    		if (mMediaProviderPermissionAction != null) {
    			mMediaProviderPermissionAction.requestPermission();
    		}
    		
    		// The first full grant runs the deferred onCreate_l once. Later grants only replay the
    		// backed-up intent when a resume-time check was pending, and then clear the backup.
    		if (!mHTCCameraHasAllPermission) {
    			LOG.V("HTCCamera", "Launch: all permissions granted");
    			mHTCCameraHasAllPermission = true;
    			
    			onCreate_l();
    			
    		} else if (mCheckingPermission) {
    			LOG.W("HTCCamera", "Resume: all permissions granted");
    			
    			mCheckingPermission = false;
				onNewIntent_l(mIntentBackup);
    			mIntentBackup = null;
    		}
    		
    	} else {
    		if (mMediaProviderPermissionAction != null) {
    			mMediaProviderPermissionAction.requestPermission();
    		}
    	}
    }


    /**
     * Each caller gets its own handle. Capture stays disabled until every handle has been passed
     * back to enableCapture.
     */
    public final Handle disableCapture(String tag) {
        this.threadAccessCheck();
        LOG.W("HTCCamera", "disableCapture() - Name : " + tag);

        // Add handle
        Handle handle = new SessionHandle(tag);
        this.mCaptureDisableHandles.add(handle);
        LOG.W("HTCCamera", "disableCapture() - Handle : " + handle + ", handle count : " + this.mCaptureDisableHandles.size());

        // Disable capture
        this.isCaptureDisabled.setValue(this.mPropertyOwnerKey, true);

        // Close self-timer
        if (this.isSelfTimerStarted.getValue()) {
            this.closeSelfTimer();
        }

        // Complete
        return handle;
    }
    
    public final void enableCapture(Handle handle){
        this.threadAccessCheck();
        LOG.W("HTCCamera", "enableCapture() - Handle : " + handle);
        // A null or unknown handle is only logged and leaves the disabled state as it is.
        if (handle == null) {
            LOG.W("HTCCamera", "enableCapture() - Null handle");
            return;
        }

        // Remove handle
        if (!this.mCaptureDisableHandles.remove(handle)) {
            LOG.W("HTCCamera", "enableCapture() - Invalid handle");
            return;
        }
        LOG.W("HTCCamera", "enableCapture() - Handle count : " + this.mCaptureDisableHandles.size());

        // Capture is re-enabled only when the last outstanding handle is removed.
        if(this.mCaptureDisableHandles.size() == 0)
            this.isCaptureDisabled.setValue(this.mPropertyOwnerKey, false);
    }
    
    @Override
    public void finish() {
    	LOG.W("HTCCamera", "finish()");
    	super.finish();
    }
    
    public final void finish(boolean selfFinishing) {
    	// The event is raised before finish() so handlers run while the activity is still alive.
    	if (selfFinishing) {
    		this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
    	}
    	this.finish();
    }

    public final Handle getOnCreateProfTimer() {
        return this.mOnCreateProfTimer;
    }

    public final Handle getOnPreviewSurfaceCreatedProfTimer() {
        return this.mOnPreviewSurfaceCreatedProfTimer;
    }

    public final void cancelTakePictureProfTimer() {
    	
    	LOG.V("HTCCamera", "cancelTakepictureProfTimer");
    	mTakePictureStartProfTimer = null;
	}
	public void broadcastVideoRecordingStateIntent(RecordingState videoRecordingState) {
        Intent intent = new Intent("com.htc.camera2.intent.action.VIDEO_RECORDING_STATE_CHANGED");
        intent.putExtra("RecordingState", videoRecordingState.toString());
    }
	
	public final Object getPreviewResourceLock() {
        // With no viewfinder the activity itself is returned, so callers always get a non-null
        // object to lock on.
        return (mViewfinder != null) ? mViewfinder.getPreviewResourceLock() : this;
    }

    public final boolean isPreviewResourceReady() {
        return (mViewfinder != null) ? mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY) : false;
    }
    
    @Override
	public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler) {
        this.mBaseObjectProxy.addEventHandler(key, handler);
    }
    
	@Override
	public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler) {
        this.mBaseObjectProxy.removeEventHandler(key, handler);
    }
	
	@Override
	public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback) {
        this.mBaseObjectProxy.addPropertyChangedCallback(key, callback);
    }
	
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key) {
        // Settings come from the settings manager. Before it exists, the key default of null is
        // returned.
        return key == PROPERTY_SETTINGS ? (this.mSettingsManager != null ? (TValue)this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS) : key.defaultValue) : this.mBaseObjectProxy.getProperty(key);
    }
	
	@Override
	public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback) {
        this.mBaseObjectProxy.removePropertyChangedCallback(key, callback);
    }

    @Override
    public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value) {
    	// Changing the open policy after the camera thread has started is only logged; the value
    	// is still stored.
    	if (key == PROPERTY_INITIAL_CAMERA_OPEN_POLICY && getProperty(PROPERTY_IS_CAMERA_THREAD_STARTED)) {
    		LOG.W("HTCCamera", "Camera thread is already started.");
    	}
    	return this.mBaseObjectProxy.setProperty(key, value);
    }

    private <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value) {
        return this.mBaseObjectProxy.setReadOnlyProperty(key, value);
    }

	private <TEventArgs extends EventArgs> void raiseEvent(EventKey<TEventArgs> key, TEventArgs args) {
        this.mBaseObjectProxy.raiseEvent(key, args);
    } 
    
	/**
	 * Wait until the given launch state is done.
	 */
	public boolean waitSynchronizedState(UILaunchState step) {
		
		return mSynchronizedManager.waitToken(step);
	}
	
	/**
	 * Notify that a launch state has completed.
	 */
	public boolean notifySynchronizedState(UILaunchState step) {
		
		return mSynchronizedManager.notifyToken(step, SynchronizedManager.TokenState.Completed);
	}
	
    /**
     * Cancel current state.
     */
    public void cancelSynchronizedState(UILaunchState step) {

        // Cancels only a token that is not already set, so a completed state is never turned into
        // a cancelled one.
        boolean value  = mSynchronizedManager.getTokenValue(step);
        if (!value) {
            mSynchronizedManager.notifyToken(step, SynchronizedManager.TokenState.Cancel);
        }
    }
	public final boolean hasToClearThumbnail() {
		
		return mHasToClearThumbnail;
	}

	public final boolean isKeyguardDisableFeatures()
    {
		boolean bRet = false;
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm != null) {
			// A null admin asks for the combined flags of all active admins.
			int nDisableFlag = dpm.getKeyguardDisabledFeatures(null);
			if ((nDisableFlag & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA) != 0) {
				bRet = true;
			} else {
				bRet = false;
			}
			LOG.V("HTCCamera", "isKeyguardDisableFeatures() flag:", nDisableFlag, "camera:", bRet);

		} else {
			LOG.E("HTCCamera", "DevicePolicyManager is null");
		}
		return bRet;
    }

    public final boolean isKeyguardLocked() {
    	
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    public final boolean isKeyguardSecure() {
    	
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }
    
    public final boolean isSecureCamera() {
        boolean isSecurityCamera = false;
        if (mIntentManager != null)
            isSecurityCamera = mIntentManager.isSecureCamera();
        return isSecurityCamera;
    }
    public boolean sinaCamera_IsGifMode() {
    	return false;
    }
	public void setNavBarAutoRotate(boolean bEnable,int nDegreeOrientation)
	{ // Only applicable to control nav bar auto-rotation
	    try
	    {
	        LOG.V("HTCCamera", "setNavBarAutoRotate: ", bEnable, "Rotation: ", nDegreeOrientation);

	        // Once a reflection call has failed, support stays off and every later call returns
	        // here.
	        if (!m_bSupportSetNavRotation)
	        {
	            LOG.V("HTCCamera", "setNavBarAutoRotate is not support");
	            return;
	        }

	        Object service = getSystemService("statusbar");
	        if (service == null)
	        {
	            LOG.V("HTCCamera", "setNavBarAutoRotate service is null");
	            return;
	        }

	        Class<?> clazz = Class.forName("android.app.StatusBarManager");
	        if (bEnable)
	        {
	            // The first enable call only turns rotation on. Later enable calls turn it on
	            // again and also set the angle.
	            if (!m_bEnableNavBarRotate)
	            {
	                /* enable navigation bar rotation */
	                LOG.V("HTCCamera", "setNavBarAutoRotate enable");
	                Method method = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	                method.invoke(service, true);
	            }else{
	                /* keep nav bar rotation enabled, then set its rotation */
	                LOG.V("HTCCamera", "setNavBarAutoRotate enable before rotate");
	                Method method1 = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	                method1.invoke(service, true);

	                LOG.V("HTCCamera", "setNavBarAutoRotate set orientation");
	                // Maps the degree value to a nav rotation index: 90 gives 3, 180 gives 2, 270
	                // gives 1, and any other value gives 0.
	                int nNavRotation = 0;
	                if (nDegreeOrientation == 90)
	                    nNavRotation = 3;
	                else if (nDegreeOrientation == 270)
	                    nNavRotation = 1;
	                else if (nDegreeOrientation == 180)
	                    nNavRotation = 2;
	                Method method = clazz.getDeclaredMethod("setNavRotate", int.class);
	                method.invoke(service, nNavRotation);
	            }
	        }else{
	            /* disable navigation bar rotation */
	            LOG.V("HTCCamera", "setNavBarAutoRotate disable");
	            Method method = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	            method.invoke(service, false);
	        }

	        // Updated only after the reflective calls succeed, so a failed enable leaves the
	        // earlier state in place.
	        m_bEnableNavBarRotate = bEnable;
	    } catch (Exception e) {
	        // Any failure, such as the class or method being absent, turns off further attempts.
	        m_bSupportSetNavRotation = false;
	        LOG.V("HTCCamera", "setNavBarAutoRotate Exception: ", e);
	    }
	}
	
	private void buildPermissionDialog() {
		
		DialogInterface.OnClickListener listener4Setting = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// This flag is set before leaving for the settings screen.
				mCheckingPermissionAgain = true;
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
				startActivity(intent); //open the app details settings
			}
		};
			
		// Closing the dialog and cancelling it both finish the activity.
		DialogInterface.OnClickListener listener4Close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			    finish();
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		};
		
		Dialog dialog = new HtcAlertDialog.Builder(this).setTitle(R.string.Permission_dlg_app_title).setMessage(R.string.Permission_dlg_app_message)
				.setPositiveButton(R.string.Permission_dlg_settings, listener4Setting).setNegativeButton(R.string.Permission_dlg_close, listener4Close)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}


	public void triggerPermissionsCheck(PermissionAction action)
	{
		mPermissionActionList.add(action);
		// The request always goes to the oldest queued action at index 0, not to the one just
		// added. A new action only runs here when the list was empty before it was added.
		mPermissionActionList.get(0).requestPermission();
	}

	/**
	 * When the HTC gallery is not enabled this is always true. Otherwise the property is read
	 * under the permission-check lock.
	 */
	public boolean isMediaProviderPermisionGranted()
	{
		if (Util.isHtcGalleryEnabled(this, true))
		{
			synchronized (mMMPPermissionCheckLock)
			{
				return MediaProviderPermisionGranted.getValue();
			}
		}
		else
		{
			return true;
		}
	}

	public Handle getOnCreateProfileHandle()
	{
		return mOnCreateProfTimer;
	}

	public Handle getOnNewIntentProfileHandle()
	{
		return mOnNewIntentProfTimer;
	}
	
	public android.content.Intent getNewIntent()
	{
		return mNewIntent;
	}
	
	public boolean isAlbumStarted()
	{
		return mAlbumStartedSuccess;
	}

	public boolean isGetAllPermission()
	{
		return mHTCCameraHasAllPermission;

	}

	/**
	 * The activity counts as really ready only when the camera and the preview resource are both
	 * ready. A not-ready report while already not ready still broadcasts a pause if permissions
	 * are missing.
	 */
	private void notifyIceViewCameraReady(boolean isCameraReady)
	{
		if (isCameraReady)
		{
			if (!isActivityReallyReady.getValue() && this.isPreviewResourceReady())
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, true);
			}
		}
		else
		{
			if (isActivityReallyReady.getValue())
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, false);

			}
			else if (!mHTCCameraHasAllPermission)
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, false);
				sendActivityPausedIntent(true);

			}
		}
	}
	
	
	/**
	 * If there is no touch-down point, this returns true. Otherwise it needs touch focus and a
	 * move of at most 50 px from the touch-down point. For example, dx=30 and dy=40 give 50, which
	 * is allowed.
	 */
	private boolean isAllowToEnableManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToEnableManualEV() mTouchDownPoint is null.");
		}
		else if(!mIsTouchFocus)
		{
			LOG.W("HTCCamera", "isAllowToEnableManualEV() is false");
			bRet = false;
		}
		else
		{
			if((Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) <= 50.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}
	
	/**
	 * If there is no touch-down point, this returns true. Once the EV has been adjusted it returns
	 * false. Otherwise the limit is 80 px, which is the same radius isAllowToAdjustManualEV uses
	 * from the other side.
	 */
	private boolean isAllowToDisableManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToDisableManualEV() mTouchDownPoint is null.");
		}
		else if(mManualEvHasAdjusted)
		{
			bRet = false;
			LOG.W("HTCCamera", "isAllowToDisableManualEV() ManualEV has changed.");			
		}			
		else
		{
			LOG.W("HTCCamera", "isAllowToDisableManualEV() distance = "+ Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY));
			if( (Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) <= 80.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}	

	/**
	 * This returns true when there is no touch-down point, when the EV has already been adjusted,
	 * or when the move exceeds 80 px. For example, dx=60 and dy=80 give 100, which allows the
	 * adjustment.
	 */
	private boolean isAllowToAdjustManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToAdjustManualEV() mTouchDownPoint is null.");
		}
		else if (mManualEvHasAdjusted)
		{
			LOG.W("HTCCamera", "isAllowToAdjustManualEV() mManualEvHasAdjusted is true.");
		}
		else
		{
			if( (Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) > 80.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}

	/**    
	* Check whether touch on screen  
	* @return true(boolean): The touch on screen, 
	*                  false(boolean): The touch not on screen 
	*/	
	private boolean isTouchOnScreen()
	{
		return mIsTouchScreen;
		
	}
	
	/**
	 * A null touchPoint falls back to the stored touch-down point. With bRetouchUpDown, UP is sent
	 * before DOWN, so the sequence ends with the finger down. Events go through the base Activity
	 * dispatch. Failures are only logged.
	 */
	private void reTouchScreen(PointF touchPoint, boolean bRetouchUpDown)
	{
		LOG.W("HTCCamera", "reTouchScreen()");
		try
		{
		    if(touchPoint == null)
            {
                if(mTouchDownPoint == null)
                {
                    LOG.W("HTCCamera", "reTouchScreen() touchPoint = null");
                    return;
                }
                LOG.W("HTCCamera", "reTouchScreen() use mTouchDownPoint");
                touchPoint = mTouchDownPoint;
            }
			if (bRetouchUpDown)
			{
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchPoint.x, touchPoint.y, 0));
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, touchPoint.x, touchPoint.y, 1));
			}
			else
			{
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, touchPoint.x, touchPoint.y, 0));
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchPoint.x, touchPoint.y, 0));				
			}
		}
		catch(Exception ex)
		{
			LOG.W("HTCCamera", "reTouchScreen() exception:" + ex);
		}
	}
		
	private void enableManualExposureCompensate()
	{
		LOG.W("HTCCamera", "enableManualExposureCompensate()");
		// Nothing happens unless EV adjustment may be triggered. Only the failure is logged.
		if(mCanTriggerEvAdjustment)
		{
			IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
			if(focusIndicator != null)
				focusIndicator.enableManualExposureCompensate();
		}
		else
		{
			LOG.W("HTCCamera", "enableManualExposureCompensate failed.");
		}
		
	}

	private void disableManualExposureCompensate()
	{
		LOG.W("HTCCamera", "disableManualExposureCompensate()");			
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.disableManualExposureCompensate();
	}

	private void resetManualExposureCompensate()
	{	
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.resetManualExposureCompensate();		
	}	
	
	/**
	 * Reads as false when no focus indicator component exists.
	 */
	private boolean isAdjustExposurenabled()
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		return (focusIndicator != null) ? focusIndicator.isAdjustExposurenabled():false;
	}
	
	private void updateExposureCompensationValue(double distance)
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.updateExposureCompensationValue(distance);
	}
	
	private void finishAdjustExposureCompensation()
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.finishAdjustExposureCompensation();
	}

	/**
	 * Moves the EV along the axis that points "up" in the current UI rotation, relative to the
	 * requested orientation. The change applies only when the drag is steep against the cross
	 * axis. For example, in landscape/Landscape, dx=10 and dy=-40 give atan(4)≈76°, which is at
	 * least 60, so the delta is +40.
	 */
	private void adjustExposureCompensationIfPossible(MotionEvent event)
	{
		if(isAdjustExposurenabled() && mTouchDownPoint != null)
		{
			double dgree = 0;
			double EVChangeDelta = 0;
			double height;
			double width;
			IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
			
			// angle of the drag against the axis along which the EV is changed, in degrees (90 when there is no cross movement)
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				if(rotation.getValue() == UIRotation.Landscape)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getY() - mTouchDownPoint.y));
				}
				else if(rotation.getValue() == UIRotation.InverseLandscape)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
				}
				else if(rotation.getValue() == UIRotation.Portrait)
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getX() - mTouchDownPoint.x));
				}	
				else
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
				}
			}
			else
			{
				if(rotation.getValue() == UIRotation.Portrait)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getY() - mTouchDownPoint.y));
				}
				else if(rotation.getValue() == UIRotation.InversePortrait)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
				}
				else if(rotation.getValue() == UIRotation.Landscape)
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
				}	
				else
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double) -(event.getX() - mTouchDownPoint.x);
				}
			}	

			double evDelta = EVChangeDelta;
			double evDistance = EVChangeDelta >= 0 ? evDelta:-evDelta;
			// Any movement at all along the EV axis drops a pending 10112 message.
			if (evDistance != 0 && MessageHandler.hasMessages(mUIHandler, 10112))
			{
				MessageHandler.removeMessages(mUIHandler, 10112);
			}
			// This is the absolute drag distance. A drag of 15 px or more, or an EV change already
			// made on the indicator, drops any pending 10300 message.
			evDistance = evDelta >=0 ? evDelta : -evDelta;
			if(evDistance >= 15 || focusIndicator.getEvCompensationChangeValue() != 0)
			{
				if (MessageHandler.hasMessages(mUIHandler, 10300))
				{
					MessageHandler.removeMessages(mUIHandler, 10300);
				}
			}
			// Drags closer than 60° to the cross axis are ignored, so a sideways drag never
			// changes the EV.
			if(60.0 <= dgree)
			{
				updateExposureCompensationValue(EVChangeDelta);
				mManualEvHasAdjusted = true;
			}				
			
		}
	}
	
	public void launchingVideoEditor(boolean isLaunching)
	{
		isLaunchingVideoEditor.setValue(mPropertyOwnerKey, isLaunching);
	}	
	
	public LaunchPerformanceInfo getmLaunchPerformanceInfo()
	{
		return mLaunchPerformanceInfo;
	}
	
	/**
	 * Pending 10112/10300 messages are dropped once the drag along the rotation's axis reaches 60
	 * px. For an unmatched rotation the delta stays 0, so nothing is removed.
	 */
	private void cancelTouchFocusIfNecessary(MotionEvent event)
	{
		if(mTouchDownPoint != null)
		{
			double EVChangeDelta = 0;
			
			if (rotation.getValue() == UIRotation.Portrait)
			{
				EVChangeDelta = (double)(mTouchDownPoint.x - event.getX());
			}
			else if(rotation.getValue() == UIRotation.InversePortrait)
			{
				EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
			}
			else if(rotation.getValue() == UIRotation.Landscape)
			{
				EVChangeDelta = (double)(mTouchDownPoint.y - event.getY());
			}	
			else if(rotation.getValue() == UIRotation.InverseLandscape)
			{
				EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
			}
			
			if ((EVChangeDelta >= 0 ? EVChangeDelta: -EVChangeDelta) >= 60.0)
			{
				if (MessageHandler.hasMessages(mUIHandler, 10112))
				{
					MessageHandler.removeMessages(mUIHandler, 10112);
				}
				if (MessageHandler.hasMessages(mUIHandler, 10300))
				{
					MessageHandler.removeMessages(mUIHandler, 10300);
				}
			}
		}
		
	}

	/**
	 * IsActivate is the inverse of pause. The open-case flag is set while the album or video
	 * editor is starting, or while permissions are missing. Only receivers holding the named
	 * permission get the broadcast, and a send failure is only logged.
	 */
	public void sendActivityPausedIntent(boolean pause)
	{
		Intent intent = new Intent("com.htc.camera2.intent.action.CAMERA_ACTIVATE");
		Bundle data = new Bundle();		
		boolean isNeedShowOpenCase = false;		

		if (isAlbumStarted())
		{
			isNeedShowOpenCase = true;
		}
		else if (isLaunchingVideoEditor.getValue())
		{
			isNeedShowOpenCase = true;
		}
		else if (!isGetAllPermission())
		{
			isNeedShowOpenCase = true;
		}

		data.putBoolean("IsActivate", !pause);
		data.putBoolean("IsNeedShowOpenCase", isNeedShowOpenCase);

		intent.putExtras(data);
		try
		{			
			sendBroadcast(intent, "com.htc.camera2.permission.RECEIVE_STATE_CHANGE");
		}
		catch (Throwable e)
		{
			LOG.E("HTCCamera", "sendBroadcast() - Fail to send broadcast", e);
		}
	}

	public void SetPowerSavingMode(boolean enable)
	{
		LOG.W("HTCCamera", "SetPowerSavingMode() + enable:" + enable);
		// The cover and the backlight message change only when the root layout, the cover view and
		// the backlight sender all exist. Otherwise this only logs.
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "SetPowerSavingMode() mRootLayout is null");
		}
		else
		{
			View viewPowerSaving = mRootLayout.findViewById(R.id.power_saving_cover);
			if (viewPowerSaving == null)
			{
				LOG.W("HTCCamera", "SetPowerSavingMode() viewPowerSaving is null");
			}
			else
			{
				AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
				if (backlightSender == null)
				{
					LOG.W("HTCCamera", "SetPowerSavingMode() backlightSender is null");
				}
				else
				{
					if (enable)
					{
						// The listener consumes every event, so while the cover is shown no touch
						// reaches the views under it. Only ACTION_DOWN is logged, to avoid one log
						// line per move.
						viewPowerSaving.setOnTouchListener(new View.OnTouchListener()
						{

							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								if (event.getAction() == MotionEvent.ACTION_DOWN)
								{
									LOG.W("HTCCamera", "SetPowerSavingMode() PowerSavingMode filter touch event");
								}

								return true;
							}
						});
						viewPowerSaving.setVisibility(View.VISIBLE);

						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10002, 0L);
					}
					else
					{
						viewPowerSaving.setVisibility(View.INVISIBLE);

						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10003, 0L);

					}
				}
			}

		}
		LOG.W("HTCCamera", "SetPowerSavingMode() -");

	}
	
	private void resetLocalGuide()
	{
		if (FeatureConfig.isLocalGuideSupported())
		{
			PreferenceUtil.resetToDefault(this);
		}
		else
		{
			LOG.W("HTCCamera", "resetLocalGuide() - isLocalGuideSupported is false");
		}
		
	}
		
	/**
	 * This overload never sends the backlight message.
	 */
	public void showRetinaFlashlight(int flashlightColor)
	{
		this.showRetinaFlashlight(flashlightColor, /*isBacklightSupported*/false);
	}
	
	/**
	 * Brings the view of retina flashlight to the front.
	 */
	public void showRetinaFlashlight(int flashlightColor, boolean isBacklightSupported)
	{
		LOG.W("HTCCamera", "showRetinaFlashlight() - color:" + String.format("0x%02X", flashlightColor));
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "showRetinaFlashlight() - mRootLayout is null");
			return;
		}
		else
		{
			View retinaFlashlightView = mRootLayout.findViewById(R.id.retina_flashlight_view);
			if (retinaFlashlightView == null)
			{
				LOG.W("HTCCamera", "showRetinaFlashlight() - retinaFlashlightView is null");
				return;
			}
			
			retinaFlashlightView.setBackgroundColor(this.convertRetinaFlashlightColor(flashlightColor));
			retinaFlashlightView.setVisibility(View.VISIBLE);
			
			// Without backlight support only the view is shown.
			if (!isBacklightSupported)
			{
				return;
			}
			
			AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
			if (backlightSender == null)
			{
				LOG.W("HTCCamera", "showRetinaFlashlight() - backlightSender is null");
			}
			else
			{
				MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10004, 0L);
			}
		}
	}
	
	public void hideRetinaFlashlight()
	{
		this.hideRetinaFlashlight(/*isBacklightSupported*/false);
	}
	
	/**
	 * Hide the view of retina flashlight.
	 */
	public void hideRetinaFlashlight(boolean isBacklightSupported)
	{
		LOG.W("HTCCamera", "hideRetinaFlashlight()");
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "hideRetinaFlashlight() - mRootLayout is null");
		}
		else
		{
			View retinaFlashlightView = mRootLayout.findViewById(R.id.retina_flashlight_view);
			if (retinaFlashlightView == null)
			{
				LOG.W("HTCCamera", "hideRetinaFlashlight() - retinaFlashlightView is null");
			}
			else
			{
				retinaFlashlightView.setVisibility(View.INVISIBLE);
				if (isBacklightSupported)
				{
					AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
					if (backlightSender == null)
					{
						LOG.W("HTCCamera", "hideRetinaFlashlight() - backlightSender is null");
					}
					else
					{
						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10003, 0L);
					}
				}
			}
		}
	}
	
	// Swaps the red and blue channels of an ABGR color to get an ARGB color
	private int convertRetinaFlashlightColor(int abgr)
	{
		int a = abgr & 0xff000000;
		// The mask clears the top byte first, so the signed shift brings in no sign bits.
		int b = (abgr & 0x00ff0000) >> 16;
		int g = (abgr & 0x0000ff00) >> 8;
		int r = abgr & 0x000000ff;
		return a | (r << 16) | (g << 8) | b;
	}
	
	private boolean closeCameraIfInMultiWindows()
	{
		// isInMultiWindowMode exists only from API 24, so older platforms skip this check and
		// return false.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.M))
			if (isInMultiWindowMode())
		{
			// OK, dismiss and cancel all finish the activity. Pressing OK also dismisses the
			// dialog, so finish can be called twice.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog positiveListener");
				}
			};

			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog dismissListener");
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog onCancelListener");

				}
			};

			m_MultiuWindowAlertDialog = new AlertDialog.Builder(HTCCamera.this).setMessage(R.string.app_not_support_multi_window).setPositiveButton(android.R.string.ok, positiveListener).setOnDismissListener(dismissListener).setOnCancelListener(onCancelListener).create();

			m_MultiuWindowAlertDialog.show();
			// True means the dialog is shown and the activity will close. The caller should not
			// continue starting up.
			return true;
		}
		return false;
	}
    
      // Private class
      private final class LocationPermissionAction extends PermissionAction
      {
              LocationPermissionAction(HTCCamera activity)
              {
                      super(activity);
              }
              @Override
              protected String[] checkPermissions()
              {
                      LOG.V("HTCCamera", "Request permissions : check location permission");
                      String[] rList = PermissionUtil.getLostPermissions(mActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
                      LOG.V("HTCCamera", "Request permissions : check location permission done");
                      return rList;
              }
      
              @Override
              protected boolean shouldShowRequestPermissionRationale(String[] permissions)
              {
                      return true;
              }

              @Override
              protected void requestPermissionImp(String[] permissions)
              {
                      LOG.V("HTCCamera", "Request permissions : request location permission");
                      // Request code 2 marks the location request. It must stay distinct from the
                      // basic request's code 1.
                      requestPermissions(permissions, 2);
                      LOG.V("HTCCamera", "Request permissions : request location permission done");
              }

              @Override
              public void onPermissionGranted()
              {
                      LOG.V("HTCCamera", "Request permissions : Location permission granted");
                      // Granting location turns geotagging on in the camera settings. Denying it
                      // turns geotagging off.
                      CameraSettings settings = mActivity.getProperty(PROPERTY_SETTINGS);
                      settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
              }

              @Override
              public void onPermissionDenied()
              {
                      LOG.V("HTCCamera", "Request permissions : Location permission denied");
                      CameraSettings settings = mActivity.getProperty(PROPERTY_SETTINGS);
                      settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
              }
              @Override
              public boolean isMandatoryPermission()
              {
                      // Location is optional: a refusal only disables geotagging and never closes
                      // the activity.
                      return false;
              }      
      };

      private final class BasicPermissionAction extends PermissionAction
      {
              private boolean mShouldShowRequestPermissionRationale = true;

              BasicPermissionAction(HTCCamera activity)
              {
                      super(activity);
              }

              @Override
              protected String[] checkPermissions()
              {
                      LOG.V("HTCCamera", "Request permissions : check basic permission");
                      String[] rList = PermissionUtil.getLostPermissions(mActivity, PermissionUtil.BASIC_PERMISSIONS_LIST);
                      LOG.V("HTCCamera", "Request permissions : check basic permission done");
                      return rList;
              }

              @Override
              protected boolean shouldShowRequestPermissionRationale(String[] permissions)
              {
                      // remember the rationale state before the request is made
                      mShouldShowRequestPermissionRationale = PermissionUtil.shouldShowRequestPermissionRationale(mActivity, permissions);
                      // The result is recorded for onPermissionDenied, and true is always returned
                      // so that the request still proceeds.
                      return true;
              }

              @Override
              protected void requestPermissionImp(String[] permissions)
              {
                      LOG.V("HTCCamera", "Request permissions : request basic permission");
                      requestPermissions(permissions, 1);
                      LOG.V("HTCCamera", "Request permissions : request basic permission done");
              }

              @Override
              public void onPermissionGranted()
              {
                      LOG.V("HTCCamera", "Request permissions : Basic permissions granted");
              }

              @Override
              public void onPermissionDenied()
              {
                      LOG.V("HTCCamera", "Request permissions : Basic permissions denied");
                      // The user refused but can still be asked again, so the activity closes
                      // instead of opening settings.
                      if (PermissionUtil.shouldShowRequestPermissionRationale(mActivity, mLostPermissions))
                      {
                              mActivity.finish();
                      }
                      else if (mShouldShowRequestPermissionRationale)
                      {
                              mActivity.finish();
                      }
                      else
                      {
                              // no rationale before or after the request: let the user go to settings
                              mActivity.buildPermissionDialog();
                      }
              }
      };
      
    private final class MediaProviderPermissionAction extends PermissionAction
    {
            MediaProviderPermissionAction(HTCCamera activity)
            {
                    super(activity);
                    // Async mode makes requestPermission run checkPermissions on a new thread. The
                    // outcome then arrives only through messages 10800/10801 on the UI handler.
                    mAsyncAction = true;
            }

            @Override
            protected String[] checkPermissions()
            {
                    String[] rList;                
                    try
                    {
                        LOG.V("HTCCamera", "Request permissions : check MediaProvider permission");
                        rList = MediaManager.getLostPermissions(getApplicationContext());
                        LOG.V("HTCCamera", "Request permissions : check MediaProvider permission done");
                    }
                    catch (Exception e)
                    {
                            LOG.E("HTCCamera", "checkMediaManagerPermission got Exception = " + e);
                            // A null list is treated by requestPermission as nothing missing, so a
                            // failing check ends in the granted path.
                            rList = null;
                    }
                    return rList;
            }

            @Override
            protected boolean shouldShowRequestPermissionRationale(String[] permissions)
            {
                    return true;
            }

            @Override
            protected void requestPermissionImp(String[] permissions)
            {
                try
                {
                        LOG.V("HTCCamera", "Request permissions : request MediaProvider permission");
                        MediaManager.grantPermissions(getApplicationContext(), permissions, new MediaManager.onGrantPermissionListener()
                        {
                            @Override
                            public void onGrantPermissionResult(String[] permission, int[] result)
                            {
                                    // Counts the leading results that equal 0, the platform's
                                    // granted value, and stops at the first refusal or at a
                                    // missing result. Only a full run counts as granted. For
                                    // example, three permissions with results {0, 0, -1} give
                                    // granted = 2 and post the denied message. A result array
                                    // shorter than the permission array also ends as denied.
                                    int granted = 0;
                                    for (int i = 0; i < permission.length; i++)
                                    {
                                            if (i >= result.length || result[i] != 0)
                                            {
                                                    break;
                                            }
                                            granted++;
                                    }
                                    // An empty permission array gives 0 == 0 and is reported as
                                    // granted. Both outcomes are posted to the UI handler, so
                                    // onPermissionGranted/onPermissionDenied run on the main
                                    // thread and not on the listener's thread.
                                    if (granted == permission.length)
                                    {
                                            MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                                    }
                                    else
                                    {
                                            MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10801, 0, 0, null);
                                    }
                            }
                        });
                }
                catch (Exception e)
                {
                        LOG.E("HTCCamera", "checkMediaManagerPermission got Exception = " + e);
                        // If the request itself throws, the flow continues as granted. The
                        // activity is not finished and the capture UI block is not left in place.
                        MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                }
                LOG.V("HTCCamera", "Request permissions : request MediaProvider permission done");
            }

            @Override
            public void onPermissionGranted()
            {
                LOG.V("HTCCamera", "Request permissions : MediaProvider permission granted");
                // The checking flag and the capture UI block handle are changed under the same
                // lock that guards mCheckingMMPermission. Clearing the handle after unblocking
                // keeps the same handle from being unblocked twice.
                synchronized (mActivity.mMMPPermissionCheckLock)
                {
                   mActivity.mCheckingMMPermission = false;
                   if (mActivity.mPermissionBlockUIHandle != null)
                   {
                      // Unblock capture UI if blocked.
                   mActivity.mCaptureUIBlockManager.unblockCaptureUI(mActivity.mPermissionBlockUIHandle);
                   mActivity.mPermissionBlockUIHandle = null;                 
                   }
                   // The permission property is only set to true after the UI is unblocked, so
                   // listeners see capture already available.
                   mActivity.MediaProviderPermisionGranted.setValue(mActivity.mPropertyOwnerKey, true);
                }
            }

            @Override
            public void onPermissionDenied()
            {
                    LOG.V("HTCCamera", "Request permissions : MediaProvider permission denied");
                    // The MediaProvider permission is mandatory, so a refusal closes the activity.
                    mActivity.finish();
            }
    };
      
      private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
      {
          @Override
          public boolean onScale(ScaleGestureDetector detector)
          {
              // Pinch zoom applies while recording is Preparing or Ready. During other states it
              // applies only if zooming during video recording is enabled.
              if (FeatureConfig.enableZoomingDuringVideRecording() || recordingState.getValue() == RecordingState.Preparing || recordingState.getValue() == RecordingState.Ready)
              {
                  mIsPinchZoomed = true;
                  // A span of 0 marks that the gesture baseline is not captured yet. The first
                  // scale event records the starting span and the zoom at that moment, and every
                  // later event in the gesture is measured against them.
                  if (0 == mInitSpan)
                  {
                      LOG.V("HTCCamera", "onScale() - initialize value of span & zoom");
                      mInitSpan = detector.getCurrentSpan();
                      mBaseZoom = zoomValue.getValue();
                  }
                  
                  float fCurrentSpan = detector.getCurrentSpan();
                  float fChangedSpan = fCurrentSpan-mInitSpan;
                  // Integer division converts the span change into zoom steps, 10 pixels of span
                  // per step, and truncates toward zero. For example, a span grown by 127.4 rounds
                  // to 127 and gives +12 steps, while a span shrunk by 35 gives -3. The target is
                  // always relative to mBaseZoom, not to the previous scale event.
                  int nChangedZoom = Math.round(fChangedSpan)/10;
                  changeZoom(mBaseZoom+nChangedZoom);
              }
              return true;
          }      
      }
   
      public abstract static class PermissionAction
      {
              protected HTCCamera mActivity;
              protected String[] mLostPermissions;
              protected boolean mAsyncAction = false;
              /**
               * In synchronous mode this returns the missing permissions that were just requested.
               * It returns null when nothing is missing or when the request was refused before
               * asking. In async mode it always returns null, because the result is delivered
               * later by message.
               */
              public final String[] requestPermission()
              {
                      String[] rList = null;
                      if (!mAsyncAction)
                      {
                              mLostPermissions = checkPermissions();
                              if (mLostPermissions != null)
                              {
                                      // This method acts as a gate: returning false treats the
                                      // permissions as denied without asking the user. All actions
                                      // here return true, so the request is always made.
                                      if (!shouldShowRequestPermissionRationale(mLostPermissions))
                                      {
                                              onPermissionDenied();
                                              return null;
                                      }
                                      requestPermissionImp(mLostPermissions);
                                      rList = mLostPermissions;
                              }
                              else
                              {
                                      // permission already granted
                                      onPermissionGranted();
                                      rList = mLostPermissions;
                              }
                      }
                      else
                      {
                              Thread permissionThread = new Thread()
                              {
                                      @Override
                                      public void run()
                                      {
                                              mLostPermissions = checkPermissions();

                                              if (mLostPermissions != null)
                                              {
                                                      if (!shouldShowRequestPermissionRationale(mLostPermissions))
                                                      {
                                                              // Same message as a denial in the listener, so the
                                                              // async path also reports on the UI thread.
                                                              MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10801, 0, 0, null);
                                                              return;
                                                      }
                                                      requestPermissionImp(mLostPermissions);
                                              }
                                              else
                                              {
                                                      // permission already granted
                                                      MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                                              }
                                      }
                              };
                              permissionThread.start();
                      }
                      return rList;
              }
              public boolean isMandatoryPermission()
              {
                      return true;
              }
              protected abstract String[]	checkPermissions();
              //
              // request permission
              //
              protected abstract boolean	shouldShowRequestPermissionRationale(String[] permissions);
              protected abstract void		requestPermissionImp(String[] permissions);
              //
              // process result
              //
              public abstract void 		onPermissionGranted();
              public abstract void 		onPermissionDenied();
              public PermissionAction(HTCCamera activity)
              {
                      mActivity = activity;
              }
      }
      
      private static class MainHandler extends Handler
      {
              private HTCCamera mCameraActivity;
              public MainHandler(HTCCamera activity)
              {
                      mCameraActivity = activity;
              }
              public final void release()
              {
                      mCameraActivity = null;
              }
              @Override
              public void handleMessage(Message msg)
              {
                      // After release() every queued or late message is dropped, so no handler
                      // case runs against a finished activity.
                      if (mCameraActivity == null)
                      {
                              LOG.W("HTCCamera", "Main handler is released, drop message " + msg.what);
                              return;
                      }
                      switch (msg.what)
                      {
                              // open camera failed
                              case 10900: {                                
                                      mCameraActivity.showOpenCameraFailedToast(0);
                              break;
                              }
                                                  	
                              case 10600: {                              	
                            	LOG.V("HTCCamera", "MSG_RECREATE_ACTIVITY - recreate activity");
                            	// Recreation is deferred to the next animation frame. The activity
                            	// is checked again inside the runnable because release() may run
                            	// before that frame.
                            	mCameraActivity.getWindow().getDecorView().postOnAnimation( new Runnable() {
                            		 @Override
								public void run() {
                            			 // The field is re-read here rather than captured, so a
                            			 // release in the meantime is seen.
                            			 if (mCameraActivity != null) {
                            				 mCameraActivity.recreate();
                            			 } else
                            			 {
                            				 LOG.V("HTCCamera", "MSG_RECREATE_ACTIVITY - no camera activity");
                            			 }                            			 
								}
                            	});                            	
                              break;
                              }
                              case 30:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_SENSOR_FOCUS start");
                                      mCameraActivity.mEnableSensorFocus = true;
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_SENSOR_FOCUS end");
                              break;
                              }
                              case 10401:
                              {
                                      mCameraActivity.updateWindowFlag();
                              break;
                              }
                              case 10402: {
                                      mCameraActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                      LOG.V("HTCCamera", "clear FLAG_DISMISS_KEYGUARD");                            
                              break;
                              }
                              // UI interaction events processing
                              case 10300:
                              {
                                      LOG.V("HTCCamera", "MSG_TOUCH_FOCUS - trigger focus");
                                      // msg.obj is an Object[] {Integer x, Integer y}. Focus is
                                      // skipped while any disable request is outstanding, that is,
                                      // while the counter is above 0.
                                      Object[] params = (Object[])msg.obj;
                                      // only if touch focus is not disabled
                                      if(params != null && mCameraActivity.mTouchFocusDisabledCounter <= 0)
                                      {
                                              mCameraActivity.takeFocus((Integer)params[0],(Integer)params[1]);
                                      }
                                      else
                                      {
                                              LOG.W("HTCCamera", "MSG_TOUCH_FOCUS - Will not take focus due to Touch Focus is disabled.");
                                      }
                              break;
                              }
                              // media manager permission denied
                              case 10801:
                              {
                                      if (mCameraActivity.mMediaProviderPermissionAction != null)
                                      {
                                              mCameraActivity.mMediaProviderPermissionAction.onPermissionDenied();
                                      }
                              break;
                             }

                           case 10110:
                           {
                              LOG.V("HTCCamera", "MSG_KILLED_OCCUPIED_AUDIO_PROCESS - killed occupied audio proces");
                              IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                              if(null != toastManager)
                              toastManager.showToast(R.string.kill_occupied_audio_resource_process);
                              else
                              LOG.W("HTCCamera", "MSG_KILLED_OCCUPIED_AUDIO_PROCESS() - No IToastManager interface");
                          break;
                           }                        
                           case 10700:
                {
                  IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                                if(null != toastManager) {
                                        // The busy count in arg1 is only shown in debug builds.
                                        if(LOG.DEBUG) {
                      toastManager.showToast("HDR processing is busy"+ " (" + msg.arg1 + ")");
                                        }
                    else {
                      toastManager.showToast("HDR processing is busy");
                    }
                }
                                else {
                  LOG.W("HTCCamera", "MSG_AUTO_HDR_BUSY() - No IToastManager interface");
                }                                  
                break;
              }                              
                                case 10702:
              {                              
                                        LOG.W("HTCCamera", "MSG_AUTO_HDR_PROCESS_BUSY");
                mCameraActivity.showHideHdrProcessingToast(true);
                              break;
              }
                              // frame drop: SD card too slow
                              case 10704:
              {                  
                                      IBubbleToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IBubbleToastManager.class);
                                      if(null != toastManager)
                                      {
                    String Message = mCameraActivity.getString(R.string.sd_card_performance_not_good_enough);
                    toastManager.showBubbleToast(Message, BubbleToastPriority.Normal, Toast.LENGTH_LONG);
                }
                                      else {
                  // Until the bubble toast component exists, the message is re-posted every 100.
                  // Since it is unique, repeated frame drops keep only one pending retry.
                  MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10704, 0, 0, null,100 );                            
                }
                                            break;
                                }
              case 10701:
                              {                                    
                                      LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION");
                                      if(null == mCameraActivity) {
                   LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION mCameraActivity is null");
                }
                                      else if(!mCameraActivity.isTouchOnScreen()) {
                  LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION not touch on screen");
                }
                                      else if(null == msg.obj)
                                      {
                    LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION msg.obj is null");
                  }
                                      else
                                      {
                                              MotionEvent event = (MotionEvent) msg.obj;
                                              if(null != event) {
                                                      // Re-touching the screen is followed by the 2A
                                                      // unlock after 100 and a focus at the same point
                                                      // after 300. The point is truncated to int pixels
                                                      // for message 10300.
                                                      mCameraActivity.reTouchScreen(new PointF(event.getX(), event.getY()),true);
                                                      MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10112, 0, 0,null,100);
                                                      MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10300, 0, 0, new Object[]{(int) event.getX(), (int) event.getY() },300);
                                                      }
                                      else
                                      {
                                          LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION MotionEvent is null") ;
                                      }
                                      }                  
                                      break;
                              }                              
                              case 10703:
                {
                  if(null == mCameraActivity) {
                    LOG.W("HTCCamera", "MSG_CHECK_AUTO_HDR_PROCESS_BUSY - mCameraActivity is null");
                  }
                  IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                  boolean HasCache = true;
                  // The main camera checks the main cache manager. Every other camera type checks
                  // the front cache manager.
                  if(!mCameraActivity.cameraType.getValue().isMainCamera())
                    {
                        if(!CameraApplication.current().mCacheImageManager_Front.HasImageUsed()) {
                            HasCache = false;
                        }
                    }
                    else {
                        if(!CameraApplication.current().mCacheImageManager.HasImageUsed()) {
                            HasCache = false;
                        }
                    }
                    if (HasCache == false ) {
                        mCameraActivity.showHideHdrProcessingToast(false);
                    }
                    else {
                        // poll again until the cached images are released
                        MessageHandler.sendUniqueEmptyMessageDelayed(this, 10703, 50);
                    }                        
                    break;
              }
                         // complete capture sequence
                         case 10106:
                         {
                            // msg.obj must be Object[] {CaptureHandle, Long exposure time in
                            // nanoseconds}. Anything else fails the casts.
                            Object[] completeCaptureSeqeunceParams = (Object[])msg.obj;
                            CaptureHandle captureHandle = (CaptureHandle)completeCaptureSeqeunceParams[0];
                            long exposureTimeNs = (Long)completeCaptureSeqeunceParams[1];
                            
                            mCameraActivity.completeCapture(captureHandle, exposureTimeNs);
                            break;
                         }

                        // media manager permission granted
                        case 10800:
                        {
                        if (mCameraActivity.mMediaProviderPermissionAction != null) {
                          mCameraActivity.mMediaProviderPermissionAction.onPermissionGranted();
                        }                            
                        break;
                        }
                      	        case 10107: {
                      	        	mCameraActivity.leaveQuickLaunchState();
                      	        break;
                      	        }                              
                // camera thread running
                case 10102:
                {
                  mCameraActivity.onCameraThreadRunning();
                  break;
                }
     
      case 10108: {
        // Manual exposure compensation is reset and disabled before the 2A lock, so the locked
        // values do not carry a manual offset. Message 10112 undoes the lock.
        mCameraActivity.resetManualExposureCompensate();
        mCameraActivity.disableManualExposureCompensate();
        mCameraActivity.lock2A();
        break ;
      }
      case 10112: {
        mCameraActivity.unlock2A();
        break;
      }
     
                              case 56:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_GARBAGE_COLLECTION start");
                                     LOG.V("HTCCamera", "UIHandler Message - ENABLE_GARBAGE_COLLECTION end");
                              break;
                              }
                              case 36:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - SCREEN_SAVE start");
                                      mCameraActivity.deactivate();
                                      LOG.V("HTCCamera", "UIHandler Message - SCREEN_SAVE end");
                              break;
                              }
                              // run posted runnable
                              case 10200:
   	        		{
                      	        	((Runnable) msg.obj).run();
                                      break;
   	        		}

                      case 10705:   {
                if (msg.obj != null) {
                    // msg.obj carries an Integer status. A null payload is ignored.
                    int callbackStatus = (Integer) msg.obj;
                    mCameraActivity.sendGoogleLensProperty(callbackStatus);
                }
                break;
            }    
                              default:
                                      break;
                      }                              
              }
      }
}
