package com.htc.camera2;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Trace;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib2.configuration.HtcWrapConfiguration;

/*
 * HTC Camera main activity
 */
public abstract class HTCCamera extends Activity
		implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner,
		com.htc.camera2.property.PropertyChangedCallback
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	public final static PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	/**
	 * Configuration orientation property info key.
	 */
	public final static PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION = new PropertyKey<>("ConfigurationOrientation", Integer.class, HTCCamera.class, Configuration.ORIENTATION_UNDEFINED);
	/**
	 * Starts false. onPreviewStarted waits for it to turn true before treating the capture UI as
	 * ready.
	 */
	public final static PropertyKey<Boolean> PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED = new PropertyKey<>("IsNormalComponentsInitialized", Boolean.class, HTCCamera.class, false);
	public final static EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	boolean mActionPerformedOnPreviewSurfaceCreated;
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
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	/**
	 * Counts current users of the accelerometer. Any value above zero starts it once the UI is
	 * ready.
	 */
	private int mGSensorUsageCounter;
	private GestureDetector mGestureDetector;
	private boolean mIsCaptureUiInitialized;
	private Thread mMainThread;
	private Handle mPermissionBlockUIHandle;
	private ScaleGestureDetector mScaleDetector;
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
	private volatile Handle mUIReadyStartProfTimer;
	private IViewfinder mViewfinder;
	private boolean mCheckingMMPermission = false;
	/**
	 * Guards mCheckingMMPermission, which is read here while blocking the capture UI.
	 */
	private Object mMMPPermissionCheckLock = new Object();
	private CameraThread mCameraThread = null;
	private final Object mPropertyOwnerKey;
	private boolean mIsUIReady;
	private final Runnable mInitializeCaptureUIRunnable;
	public final Property<CameraType> cameraType;
	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> isActivityPausing;
	public final Property<Boolean> isLaunching;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	public final Property<Boolean> isSwitchingCamera;
	public final Property<Boolean> isSwitchingCameraMode;
	public final Property<Size> previewSize;
	public final Property<RecordingState> recordingState;
	public final Property<TakingPictureState> takingPictureState;
	public final Property<Integer> zoomValue;

	/**
	 * One step of a chained initialization; the next step is scheduled after this one unless it controls that itself.
	 */
	private abstract class InitializationStep implements Runnable
	{
		InitializationStep(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			Trace.beginSection("InitStep-"+name);
			init();
			Trace.endSection();
			// Each link is queued separately with a delay of interval, so a chain of steps never
			// runs in a single call.
			if (next != null && !selfControl) {
				invokeAsync(next, interval);
			}
		}

		abstract void init();
		long interval = 10;
		final String name;
		InitializationStep next;
		boolean selfControl;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent event) {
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

		// Only the handle of the current request may complete the start.
		if (mStartingPreviewHandle != e.handle) {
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
}
