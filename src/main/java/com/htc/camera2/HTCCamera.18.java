package com.htc.camera2;

import android.app.Activity;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Base class of camera.
 */
public abstract class HTCCamera extends Activity
		implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback

{

	/**
	 * Static and not final, so a change here affects every instance.
	 */
	public static int SCREEN_DELAY_SIGHTSEEING = 30000;
	/**
	 * Per-instance copy of the IntentManager default, so each activity can adjust its own delay.
	 */
	public int SCREEN_DELAY=IntentManager.SCREEN_DELAY;

	// Static fields
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE               = new PropertyKey<>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	public static final PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION         			= new PropertyKey<>("ConfigurationOrientation", Integer.class, HTCCamera.class, android.content.res.Configuration.ORIENTATION_UNDEFINED);
	public static final PropertyKey<Boolean> PROPERTY_HAS_SELF_TIMER               					= new PropertyKey<>("HasSelfTimer", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_OPEN                				= new PropertyKey<>("IsCameraOpen", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING      				= new PropertyKey<>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<Duration> PROPERTY_SELF_TIMER_INTERVAL             				= new PropertyKey<>("SelfTimerInterval", Duration.class, HTCCamera.class, Duration.ZERO);
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS								= new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED 				= new EventKey<>("MediaSaveFailed", MediaSaveEventArgs.class, HTCCamera.class);
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED                              = new EventKey<>("MediaSaved", MediaSaveEventArgs.class, HTCCamera.class);

	// Private fields
	private ActionScreen mActionScreen;
	private IAudioManager mAudioManager;
	private Handle mCountDownEndSoundHandle;
	private Handle mCountDownSoundHandle;
	private Handle mCountDownSoundMiddleHandle;
	private Handle mCountDownZeroSoundHandle;
	private boolean mIsOnResumeCompleted;
	private volatile Handle mOnCreateProfTimer;
	private volatile Handle mOnNewIntentProfTimer;
	private volatile Handle mOnPreviewSurfaceCreatedProfTimer;
	/**
	 * Nesting depth of disableSelfTimer() calls. The self-timer counts as disabled while this is
	 * above zero.
	 */
	private int mSelfTimerDisableCounter;

	private CameraThread mCameraThread;
	private boolean mIsLaunching, m_ReTriggerCaptureAgain;
	/**
	 * Passed to setValue() on this class's own properties when changing them.
	 */
	private final Object mPropertyOwnerKey;
	private boolean mIdle;
	private boolean mActivityOnPause;

	private MainHandler mUIHandler;
	private boolean mBlockPowerWarning;
	private boolean mIsPowerWarning;
	
	private String m_strTakePictureSource ;



	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> hasPopupBubble;
	public final Property<Boolean> isFirstPreviewFrameReceived;
	public final Property<Boolean> isLaunching;
	public final Property<Boolean> isQuickLaunchState;
	public final Property<Boolean> isSelfTimerDisabled;
	public final Property<Boolean> isSuspendInSightSeeing;
	public final Property<Boolean> isVideoPauseSupported;
	public final Property<Boolean> isLowlight;
	public final Property<Boolean> isLaserChanged;
	public final Property<CameraMode> cameraMode;
	public final Property<CameraType> cameraType;
	public final Property<Size> previewSize;
	public final Property<Range<Integer>> zoomRange;
	public final Property<Integer> zoomValue;
	public final Property<RecordingState> recordingState;
	public final Property<TakingPictureState> takingPictureState;
	public final Property<StorageState> storageState;
	public final Property<UIState> actionScreenState;
	public final Property<UIState> settingsMenuState;
	public final Property<UIState> effectPanelState;	
	
	public final Event<MediaEventArgs> mediaDeletedEvent;	
	public final Event<CaptureEventArgs> shutterEvent;	
	public final Event<ExternalCommandEventArgs> externalCommendReceivedEvent;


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
		EventHandler<?> eventHandler = new EventHandler<EventArgs>()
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

}
