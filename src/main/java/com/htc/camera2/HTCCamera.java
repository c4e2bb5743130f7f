package com.htc.camera2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.actionscreen.ActionScreenCloseReason;
import com.htc.camera2.autotest.AutoTestCSRController;
import com.htc.camera2.autotest.AutoTestISRSpy;
import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IBatteryTemperatureManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.ICountDownTimer;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.data.PropertySetter;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.sina.GifModeController;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.viewer.Viewer;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * HTC camera application.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Private class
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
	public static int SCREEN_DELAY_SIGHTSEEING = 30 * 1000;

	/** Property: Camera preview state */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	/** Property: Configuration orientation. */
	public static final PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION = new PropertyKey<Integer>("ConfigurationOrientation", Integer.class, HTCCamera.class, Configuration.ORIENTATION_UNDEFINED);
	/** Property: HAS_SELF_TIMER. */
	public static final PropertyKey<Boolean> PROPERTY_HAS_SELF_TIMER = new PropertyKey<Boolean>("HasSelfTimer", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: Initial camera open policy */
	public static final PropertyKey<InitialCameraOpenPolicy> PROPERTY_INITIAL_CAMERA_OPEN_POLICY = new PropertyKey<>("InitialCameraOpenPolicy", InitialCameraOpenPolicy.class, HTCCamera.class, 1, InitialCameraOpenPolicy.DIRECT);
	/** Property: IsCameraOpen. */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_OPEN = new PropertyKey<Boolean>("IsCameraOpen", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsCameraThreadRunning. */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<Boolean>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsCameraThreadStarted. */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_STARTED = new PropertyKey<Boolean>("IsCameraThreadStarted", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Propoerty: Is capture UI loaded */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURE_UI_LOADED = new PropertyKey<Boolean>("IsCaptureUILoaded", Boolean.class, HTCCamera.class, false);
	/** Property: IsNormalComponentsInitialized. */
	public static final PropertyKey<Boolean> PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED = new PropertyKey<Boolean>("IsNormalComponentsInitialized", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsRealtimeComponentsCreated. */
	public static final PropertyKey<Boolean> PROPERTY_IS_REALTIME_COMPONENTS_CREATED = new PropertyKey<Boolean>("IsRealtimeComponentsCreated", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsUIReady. */
	public static final PropertyKey<Boolean> PROPERTY_IS_UIREADY = new PropertyKey<Boolean>("IsUIReady", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsLazyComponentsInitialized. */
	public static final PropertyKey<Boolean> PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED = new PropertyKey<Boolean>("IsLazyComponentsInitialized", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: IsTouchOnScreen */
	public static final PropertyKey<Boolean> PROPERTY_IS_TOUCH_ON_SCREEN = new PropertyKey<Boolean>("IsTouchOnScreen", Boolean.class, HTCCamera.class, Boolean.FALSE);
	/** Property: SELF_TIMER_INTERVAL */
	public static final PropertyKey<Duration> PROPERTY_SELF_TIMER_INTERVAL = new PropertyKey<Duration>("SelfTimerInterval", Duration.class, HTCCamera.class, Duration.ZERO);
	/** Property: Settings. */
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
	/** Property: Storage. */
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, HTCCamera.class, IStorage.INVALID);
	/** Property: Is screen off. */
	public static final PropertyKey<Boolean> PROPERTY_IS_SCREEN_OFF = new PropertyKey<Boolean>("PROPERTY_IS_SCREEN_OFF", Boolean.class, HTCCamera.class, Boolean.FALSE);

	//Event
	/** Event: Activated. */
	public static final EventKey<EventArgs> EVENT_ACTIVATED = new EventKey<>("Activated", EventArgs.class, HTCCamera.class);
	/** Event: AutoFocusStarting.*/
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
	public static final EventKey<EventArgs> EVENT_PAUSING = new EventKey<EventArgs>("Pausing", EventArgs.class, HTCCamera.class);
	/** Event: Resuming. */
	public static final EventKey<EventArgs> EVENT_RESUMING = new EventKey<EventArgs>("Resuming", EventArgs.class, HTCCamera.class);
	/** Event: SelfFinishing. */
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);
	/** Event: Stopping. */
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
	public static boolean bFocusFromPress = false;
	/**
	 * Static, so a handle stored here outlives the activity instance that stored it until
	 * something replaces or clears it.
	 */
	public static Handle m_HdrProcessingDialogHandle = null;
	/**
	 * Static and package-visible: shared by every instance and not reset when the activity is
	 * recreated.
	 */
	static boolean mIsThemeChanged = false;
	boolean mActionPerformedOnPreviewSurfaceCreated;
	private ActionScreen mActionScreen;
	private int mActionScreenDisableCounter;
	private IAudioManager mAudioManager;
	private IAutoFocusController mAutoFocusController;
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
	private boolean mCanDoubleTwistSensorEnabled;
	private boolean mCanGSensorEnabled;
	private ICountDownTimer mCountDownTimer;
	private Handle mContiAFDisableHandle;
	private Handle mCountDownEndSoundHandle;
	private Handle mCountDownSoundHandle;
	private Handle mCountDownSoundMiddleHandle;
	private Handle mCountDownTimerHandle;
	private Handle mCountDownZeroSoundHandle;
	private Handle mCurrentFocusHandle;
	private CaptureHandle mCurrentPhotoCaptureHandle;
	private CaptureHandle mCurrentVideoCaptureHandle;
	private UIComponentFactory mComponentFactory;
	private UIComponentManager mComponentManager;
	private IEffectManager mEffectManager;
	private GestureDetector mGestureDetector;
	private HandleList<FocusBoundsHandle> mFocusBoundsHandles;
	private Handle mFocusingSoundHandle;
	private ViewGroup mFullScreenCaptureUiContainer;
	private int mGSensorUsageCounter;
	private GifModeController mGifModeController;
	private boolean mHasAudioFocusForSelfTimer;
	private boolean mHasAudioFocusForVideo;
	private float mInitSpan;
	private Intent mIntentBackup;
	private boolean mIsCaptureUIInflated;
	private boolean mIsCaptureUiInitialized;
	private boolean mIsFirstInstance;
	private boolean mIsOnResumeCompleted;
	private boolean mIsRecordingInPhotoMode;
	private boolean mIsStorageSlotLocked;
	private boolean mIsTouchFaceFocus;
	private boolean mIsTouchingNavigationBarStub;
	private long mLastTouchDownTime;
	private LaunchPerformanceInfo mLaunchPerformanceInfo;
	private LocationPermissionAction mLocationPermissionAction;
	private Thread mMainThread;
	private IManualCaptureController mManualCaptureController;
	private MediaProviderPermissionAction mMediaProviderPermissionAction;
	private ViewGroup mNavigationBarStub;
	private Intent mNewIntent;
	/**
	 * Volatile makes a write on one thread visible to reads on other threads. A read followed by a
	 * clear is still two steps and is not atomic.
	 */
	private volatile Handle mOnCreateProfTimer;
	private volatile Handle mOnNewIntentProfTimer;
	private volatile Handle mOnPreviewSurfaceCreatedProfTimer;
	private IObjectTracker mObjectTracker;
	private IPanoramaPlusController mPanoramaPlusController;
	private Handle mPauseVideoBubbleToastHandle;
	/**
	 * A boxed Long, so it can hold null. Unboxing it while null throws NullPointerException, so
	 * check it before any arithmetic.
	 */
	private Long mPendingTakingPictureStartTime;
	private Handle mPermissionBlockUIHandle;
	private PreLoader mPreLoader;
	private SessionHandle mPreparedActionScreenSessionHandle;
	private Handle mRecordingBlockHandle;
	private Handle mRecordingLockHandle;
	private View mRootLayout;
	private IRotateDialogManager mRotateDialogManager;
	private IUIRotationManager mRotationManager;
	private ScaleGestureDetector mScaleDetector;
	private int mSelfTimerDisableCounter;
	private int mSensorFocusDisabledCounter;
	private SensorManager mSensorManager;
	private ISettingsManager mSettingsManager;
	private ISharedBackgroundWorker mSharedBackgroundWorker;
	private ISlideableMenuUI mSlideableMenuUI;
	private CameraStartMode mStartMode;
	private Handle mStartingPreviewBlockHandle;
	private int mStartingPreviewFailureCount;
	private Handle mStartingPreviewHandle;
	private IStorageManager mStorageManager;
	private Handle mSwitchingModeBlockHandle;
	/**
	 * Volatile for cross-thread visibility only, as with the other profiling timers. A
	 * check-then-set on these fields is not atomic.
	 */
	private volatile Handle mTakePictureEndProfTimer;
	private volatile Handle mTakePictureStartProfTimer;
	private Handle mTakingPictureBlockHandle;
	private Handle mTakingPictureLockHandle;
	private IThumbnailImagePool mThumbnailImagePool;
	private PointF mTouchDownPoint;
	private int mTouchFocusDisabledCounter;
	private IUFocusController mUFocusController;
	/**
	 * Volatile for cross-thread visibility only. A check-then-set on these fields is not atomic.
	 */
	private volatile Handle mUIReadyEndProfTimer;
	private volatile Handle mUIReadyStartProfTimer;
	private Viewer mViewer;
	private IViewfinder mViewfinder;
	private IZoeController mZoeController;
	private int mZoomLockCounter;

	private Handle m_AecLockHandle;
	private Handle m_FocusLockHandle;
	private DynamicPropertyChangedListener<Duration> m_FrontSelfTimerIntervalListener;
	private DynamicPropertyChangedListener<Duration> m_MainSelfTimerIntervalListener;
	private boolean m_NeedTapCapture;
	private PointF m_TouchCaptureFingerDownPoint;

	private boolean mHTCCameraHasAllPermission = false;
	private boolean mCheckingPermission = false;
	private boolean mCheckingPermissionAgain = false;
	private boolean mCheckingMMPermission = false;
	private boolean mReceiveNewIntent = false;
	/**
	 * Both locks work by object identity. Every block that synchronizes on one of them must see
	 * the same object, so neither field may be reassigned.
	 */
	private Object mPermissionCheckLock = new Object();
	private Object mMMPPermissionCheckLock = new Object();
	/**
	 * Not synchronized by itself. Every access must stay on one thread or share a lock.
	 */
	private ArrayList<PermissionAction> mPermissionActionList = new ArrayList<>();
	private boolean mIsHtcGalleryEnabled = true;
	/**
	 * Copied from IntentManager.SCREEN_DELAY when the instance is constructed. A later change to
	 * that value does not reach an existing activity, and this public field can also be changed
	 * per instance.
	 */
	public int SCREEN_DELAY = IntentManager.SCREEN_DELAY;
	/**
	 * 1 * 1000 = 1000.
	 */
	private long mUpdateCountDuration = 1 * 1000;
	private boolean mIsInitialCameraOpenEnabled = true;
	private CameraThread mCameraThread = null;
	/**
	 * Blank finals: every constructor must assign each of these three exactly once, and they
	 * cannot change afterwards.
	 */
	private final String FLAG_LOCAL_GUIDE_RESULT;
	private final int FLAG_LOCAL_GUIDE_RESULT_CODE;
	private final String OK_GOOGLE_SEARCH;
	private boolean mCanGoogleVoiceCapture;
	private final PropertySetter<?> mReadOnlyPropertySetter;
	private boolean mIsLaunching;
	private boolean mIsFirstPreviewStarted;
	private boolean mIsLaunchedByCameraService;
	private boolean mIsTouchFocus;
	private boolean m_ReTriggerCaptureAgain;
	private SessionHandle mSessionHandle;
	/**
	 * Blank final, fixed for the activity's lifetime once a constructor assigns it.
	 */
	private final Object mPropertyOwnerKey;
	private LensApi mLensApi;
	/**
	 * Each Runnable is created once per activity and never replaced, so a posted instance stays
	 * the same object when it is later removed or posted again.
	 */
	private final Runnable mCloseActionScreenRunnable;
	private final Runnable mResetForceHideNavigationRunnable;
	private final Runnable mStartAccelerometerRunnable;
	private final Runnable mStopAccelerometerRunnable;
	private final Runnable mStartDoubleTwistRunnable;
	private final Runnable mStopDoubleTwistRunnable;
	private final Runnable mUpdateRecordingTimeRunnable;
	// Self-defined unhandled exception handler.
	private final EventHandler<ExceptionEventArgs> mUnhandledExceptionHandler;
	private final EventHandler<EventArgs> mUpdateThemeIDHandler;
	private final double TOUCH_CAPTURE_CANCEL_MOVEMENT_RATIO;
	/**
	 * ArrayList contents are not synchronized. Adds and removes must stay on one thread or share a
	 * lock.
	 */
	private List<Handle> mDisableFastShotToShotHandles;
	private View mScreensave;
	private TextView mScreensaveText;
	private RotateRelativeLayout mScreensaveTextContainer;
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
	private boolean mIsUIReady;
	//set focus result
	public int mFocusingState;
	private boolean mIsTouchScreen;
	/**
	 * The reference is final but Point is mutable. The last touch point is updated in place, and
	 * any code holding this object sees later changes.
	 */
	private final Point mLastTouchFocusPoint;
	//intent event manager
	private IntentManager mIntentManager;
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

	private boolean mHasToClearThumbnail;
	private boolean mIsAutoHDRCompleted;
	private StopWatch mRecordingTimer;
	private float mHtcFontscale;
	private boolean mIsPermissionRequested;
	private String m_strTakePictureSource;

	private SynchronizedManager<UILaunchState> mSynchronizedManager;
	/**
	 * SensorManager matches listeners by instance, so unregistering needs the same objects that
	 * were registered. Keeping them final keeps that pairing intact.
	 */
	private final SensorEventListener mGSensorListener;
	private final SensorEventListener mDoubleTwistSensorListener;
	HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver;
	Dialog m_MultiuWindowAlertDialog;
	private LensApi.LensAvailabilityCallback mLensAvailabilityCallback;
	private final Runnable mInitializeCaptureUIRunnable;
	/**
	 * Final so that the same receiver instance can later be given to unregisterReceiver. Android
	 * throws IllegalArgumentException when asked to unregister a receiver that is not registered,
	 * so registration state has to be known before unregistering.
	 */
	private final BroadcastReceiver mScreenReceiver;
	private final BroadcastReceiver mDotMatrixReceiver;
	private final BroadcastReceiver mPartitonReceiver;
	private final BroadcastReceiver mControlIntentReceiver;
	private final BroadcastReceiver mHomeKeyPressedReceiver;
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
	private Runnable runnable;
	private ThreadMonitor mThreadMonitor;
	private final BaseObjectProxy mBaseObjectProxy;

	/**
	 * Public and final. The Property objects themselves are never replaced, so references kept by
	 * other components stay current for the activity's lifetime.
	 */
	public final Property<float[]> accelerometerValues;
	public final Property<ActionScreenCloseReason> actionScreenCloseReason;
	public final Property<UIState> actionScreenState;
	public final Property<AutoDetectedScene> autoDetectedScene;
	public final Property<CameraMode> cameraMode;
	public final Property<CameraType> cameraType;
	public final Property<CameraAPI> cameraAPI;
	public final Property<CaptureSessionType> captureSessionType;
	public final Property<EffectBase> currentEffect;
	public final Property<EffectBase> currentScene;
	public final Property<Integer> deviceOrientation;
	public final Property<UIState> effectPanelState;
	public final Property<Long> elapsedRecordingSeconds;
	public final Property<AutoFocusMode> focusMode;
	public final Property<Boolean> hasAutoFocus;
	public final Property<Boolean> hasDialog;
	public final Property<Boolean> hasPopupBubble;
	public final Property<Boolean> isAccelerometerStarted;
	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> isActivityPausing;
	public final Property<Boolean> isAutoFocusing;
	@Deprecated
	public final Property<Boolean> isCameraThreadRunning;
	public final Property<Boolean> isCaptureDisabled;
	public final Property<Boolean> isCaptureUIBlocked;
	public final Property<Boolean> isCaptureUIOpen;
	public final Property<Boolean> isCoverClosed;
	public final Property<Boolean> isLaunching;
	public final Property<Boolean> isPhotoCaptureButtonPressed;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	public final Property<Boolean> isFirstPreviewFrameReceived;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	public final Property<Boolean> isQuickLaunchState;
	public final Property<Boolean> isRemainingCounterVisible;
	public final Property<Boolean> isResettingToDefault;
	public final Property<Boolean> isRotationLocked;
	public final Property<Boolean> isSelfTimerDisabled;
	public final Property<Boolean> isSelfTimerStarted;
	public final Property<Boolean> isSuspendInSightSeeing;
	public final Property<Boolean> isSwitchingCamera;
	public final Property<Boolean> isSwitchingCameraMode;
	public final Property<Boolean> isVideoCaptureButtonPressed;
	public final Property<Boolean> isVideoPauseSupported;
	public final Property<Boolean> isZoomLocked;
}
