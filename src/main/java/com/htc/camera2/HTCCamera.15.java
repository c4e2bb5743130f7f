package com.htc.camera2;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;

/**
 * Main camera activity.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Event
	public static final EventKey<EventArgs> EVENT_ACTIVATED = new EventKey<EventArgs>("Activated", EventArgs.class, HTCCamera.class);
	public static final EventKey<EventArgs> EVENT_DEACTIVATED = new EventKey<EventArgs>("Deactivated", EventArgs.class, HTCCamera.class);

	// Property
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<Boolean>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_TOUCH_ON_SCREEN = new PropertyKey<Boolean>("IsTouchOnScreen", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
	
	// Private static fields
	
	private static boolean mIsSelfPortraitTask = false;
	
	// Private fields
	private int mActionScreenDisableCounter;
	private boolean mCanDoubleTwistSensorEnabled;
	private boolean mCanGSensorEnabled;
	private CameraThread mCameraThread = null;
	private IEffectManager mEffectManager;
	private boolean mIdle;					
	private boolean mIsTouchingNavigationBarStub;
	private Long mPendingTakingPictureStartTime;
	private final Object mPropertyOwnerKey;
	private RotateRelativeLayout mScreensaveTextContainer;
	private SessionHandle mSessionHandle;
	private ISharedBackgroundWorker mSharedBackgroundWorker;
	private CameraStartMode mStartMode;
	private IViewfinder mViewfinder;
	private final Runnable mStartAccelerometerRunnable;		
	private final Runnable mStopAccelerometerRunnable;		
	private final Runnable mStartDoubleTwistRunnable;		
	private final Runnable mStopDoubleTwistRunnable;		
	private boolean mIsLaunching;
	private View mScreensave;
	private TextView mScreensaveText;
	private boolean mActivityOnPause;
	private boolean mIsTouchScreen;
	private MainHandler mUIHandler;
	private boolean mFocused;
	private boolean mHideKeyguardWhenEnterAlbum;
	private boolean mResume;
	private boolean m_NeedTapCapture;
	
	// Public properties
	public final Property<float[]> accelerometerValues;
	public final Property<CameraMode> cameraMode;
	public final Property<CameraType> cameraType;
	public final Property<AutoFocusMode> focusMode;
	public final Property<TakingPictureState> takingPictureState;
	public final Property<RecordingState> recordingState;
	public final Property<Boolean> isAccelerometerStarted;
	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> isActivityPausing;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	public final Property<Boolean> isQuickLaunchState;
	public final Property<UIRotation> rotation;
	
	// Public fields
	public final Event<MotionEventArgs> touchPreviewEvent;
	
	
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
		boolean temp = this.mIsTouchingNavigationBarStub;
		
		boolean result = super.dispatchTouchEvent(event); 
		
		if(!temp)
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
	
}
