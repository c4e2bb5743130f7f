package com.htc.camera2;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.actionscreen.ActionScreenCloseReason;
import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.data.PropertySetter;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventMode;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.cc.util.HtcCommonUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity base for the camera UI; owns the read-only properties and events created in the
 * constructor and the sensor, screen, cover and control receivers declared here.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {
	private static Integer NAVIGATION_BAR_TRANSIENT;

	/** Camera preview state. */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	/** Configuration orientation (integer). */
	public static final PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION = new PropertyKey<Integer>("ConfigurationOrientation", Integer.class, HTCCamera.class, 0);
	public static final PropertyKey<InitialCameraOpenPolicy> PROPERTY_INITIAL_CAMERA_OPEN_POLICY = new PropertyKey<InitialCameraOpenPolicy>("InitialCameraOpenPolicy", InitialCameraOpenPolicy.class, HTCCamera.class, 1, InitialCameraOpenPolicy.DIRECT);
	/** Whether the screen is off. */
	public static final PropertyKey<Boolean> PROPERTY_IS_SCREEN_OFF = new PropertyKey<Boolean>("PROPERTY_IS_SCREEN_OFF", Boolean.class, HTCCamera.class, false);
	/** Raised when self finishing. */
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);
	/** changed theme flag.  */
	static boolean mIsThemeChanged=false;
	private UIComponentManager mComponentManager;
	
	private final PropertySetter<?> mReadOnlyPropertySetter = new PropertySetter() {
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
	private boolean mIsLaunchedByCameraService = false;
	/** Touch Focus or Continuous AF. */
	private boolean mIsTouchFocus = true;

	/** Re-trigger capture again. */
	private boolean m_ReTriggerCaptureAgain = false;
	/** Session handle. */
	private SessionHandle mSessionHandle = new SessionHandle();
	/** Owner key for property. */
	private final Object mPropertyOwnerKey = new Object();
	/** Lens API. */
	private LensApi mLensApi = null;

	private final String FLAG_LOCAL_GUIDE_RESULT = "update";
	private final int FLAG_LOCAL_GUIDE_RESULT_CODE = 336;
	private final String OK_GOOGLE_SEARCH = "android-app://com.google.android.googlequicksearchbox/https/www.google.com";
	private boolean mCanGoogleVoiceCapture = false;
	boolean m_CancelFocusFromTouch;
	boolean m_NeedTriggerRecord;
	private boolean mStart;
	private boolean mFocused;
	private boolean mResume;
	private boolean mForceHideKeyguard;
	private boolean mHideKeyguardWhenEnterAlbum;
	private boolean mHasToClearThumbnail = true;
	private boolean mIsAutoHDRCompleted;
	private StopWatch mRecordingTimer = new StopWatch();
	private float mHtcFontscale;
	private boolean mIsPermissionRequested;	
	private String m_strTakePictureSource = null;

	private final Runnable mCloseActionScreenRunnable = new Runnable()
	{
		@Override
		public void run() {
			HTCCamera.this.closeActionScreen();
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


	/** Number of callbacks registered on the accelerometer values. */
	private int mGSensorUsageCounter;
	private SensorManager mSensorManager;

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
	/** List of handle for fast shot to shot disabling. */
	private List<Handle> mDisableFastShotToShotHandles = new ArrayList<Handle>();

	private View mScreensave = null;
	private TextView mScreensaveText = null;
	private boolean mIdle = false;
	private boolean mIsPinchZoomed = false;
	private boolean mAlbumStartedSuccess = false;
	private boolean mCanTriggerEvAdjustment = false;
	private boolean mIsSipExist = false;
	private boolean mEnableSensorFocus = false;
	private boolean mCloseTouchEvent = false;
	private boolean mNeed_doOnResume = false;
	private boolean mNeed_unregisterReceiver = false;
	private boolean mActivityOnPause = false;
	private boolean mIsUIReady = false;
	public int mFocusingState = 1;
	private boolean mIsTouchScreen = false;
	private final Point mLastTouchFocusPoint = new Point();
	private IntentManager mIntentManager = null;
	private MainHandler mUIHandler = null;
	private boolean mIsBackQuit = false;

	private boolean mBlockPowerWarning = false;
	private boolean mIsPowerWarning = false;
	private SynchronizedManager<UILaunchState> mSynchronizedManager = new SynchronizedManager<UILaunchState>(UILaunchState.class);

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

	private final Runnable mInitializeCaptureUIRunnable = new Runnable() {
		@Override
		public void run() {
			initializeCaptureUI();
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
	
	Dialog m_MultiuWindowAlertDialog = null;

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
}
