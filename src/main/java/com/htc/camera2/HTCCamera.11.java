package com.htc.camera2;
import android.app.Activity;
import android.os.SystemClock;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.ICountDownTimer;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.sina.GifModeController;
import com.htc.camera2.splitcapture.SplitCaptureMode;

/**
 * HTC camera.
 */
public abstract class HTCCamera
        extends          Activity
        implements       IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	private CameraStartMode             mStartMode;
    
    // Activity data for HTC Camera
	private boolean                     m_ReTriggerCaptureAgain;
	private String                      m_strTakePictureSource;
	
	private CameraThread                mCameraThread               = null;
    /**
     * Elapsed-realtime start of a queued fast shot-to-shot capture; null when none is queued.
     */
    private Long                        mPendingTakingPictureStartTime;
	
	private IntentManager				mIntentManager;
	private Handle 						mTakingPictureBlockHandle;
	private Handle 						mTakingPictureLockHandle;
    private ICountDownTimer             mCountDownTimer;
    
    public static Handle 				m_HdrProcessingDialogHandle = null;
    
    private CaptureHandle               mCurrentPhotoCaptureHandle;
	private boolean                     mIdle;
    private GifModeController           mGifModeController;
	private IUIRotationManager          mRotationManager;
	private UIComponentManager          mComponentManager;
	private ICaptureUIBlockManager      mCaptureUIBlockManager;
	
	private Handle                      mCountDownTimerHandle;
	private Handle                      mCountDownSoundHandle;
	private Handle                      mCountDownSoundMiddleHandle;
	private Handle                      mCountDownEndSoundHandle;
	private Handle                      mCountDownZeroSoundHandle;
	private IAudioManager               mAudioManager;
	private IEffectManager              mEffectManager;
	private ICaptureModeManager         mCaptureModeManager;
	private ISlideableMenuUI            mSlideableMenuUI;
	
	/**
	 * Owner key passed to every setValue call on this class's properties.
	 */
	private final Object                        mPropertyOwnerKey;
	
	/**
	 * Self-timer interval; the default Duration.ZERO means no countdown.
	 */
	public static final PropertyKey<Duration> PROPERTY_SELF_TIMER_INTERVAL = new PropertyKey<Duration>("SelfTimerInterval", Duration.class, HTCCamera.class, Duration.ZERO);
	
	private volatile Handle mTakePictureStartProfTimer;
	
	/**
	 * Values used here: 1 while focusing, 3 after capture is pressed during focusing, 4 after
	 * record is pressed during focusing. 2 is accepted like 3 when the picture state is Starting.
	 */
	public int mFocusingState;
	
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
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Property of boolean to indicate whether the camera supports auto focus.
     */
    public final Property<Boolean> hasAutoFocus;
    
    /**
     * Property of boolean to indicate whether camera application is being paused.
     */
    public final Property<Boolean> isActivityPausing;
    
    /**
     * Property of boolean to indicate whether camera application is paused.
     */
    public final Property<Boolean> isActivityPaused;
    
    /**
     * Property of boolean to indicate whether camera application has dialog window.
     */
    public final Property<Boolean> hasDialog;
    
    /**
     * Property of boolean to indicate whether camera application has pop-up bubble on the screen.
     */
    public final Property<Boolean> hasPopupBubble;
    
    /**
     * Property of {@link CameraMode}, current capturing mode of camera application.
     */
    public final Property<CameraMode> cameraMode;
    
    @Deprecated
    public final Property<Boolean> isPreviewStarted;
    public final Property<Boolean> isSuspendInSightSeeing;
    
    public final Property<String> lastTakingPictureTriggerSource;
    
    /**
     * Property of {@link RecordingState}.
     */
    public final Property<RecordingState> recordingState;
    
    /**
     * Property of {@link StorageState}, the storage state for current location of camera application.
     */
    public final Property<StorageState> storageState;
    
    /**
     * Property of {@link TakingPictureState}, the current taking picture state.
     */
    public final Property<TakingPictureState> takingPictureState;

    /**
     * Property of boolean value to indicate whether capture UI is blocked.
     */
    public final Property<Boolean> isCaptureUIBlocked;
    
    /**
     * Property of boolean value to indicate whether capture is disabled.
     */
    public final Property<Boolean> isCaptureDisabled;
    
    /**
     * Property of boolean value to indicate whether self-timer has been started.
     */
    public final Property<Boolean> isSelfTimerStarted;
    
    /**
     * Property of boolean value to indicate whether capture UI is opened.
     */
    public final Property<Boolean> isCaptureUIOpen;
    
    public final Property<UIState>              settingsMenuState;
    
    /**
     * Property of boolean to indicate whether the camera supports continuous AF for pictures.
     */
    public final Property<Boolean> isContinuousAFSupported;
}
