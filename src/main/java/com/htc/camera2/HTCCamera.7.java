package com.htc.camera2;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IBatteryTemperatureManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.ICountDownTimer;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.photopattern.SelfTimerEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.zoe.IZoeController;

/**
 * Abstract Activity base for the camera screens. It implements both the base and the
 * property-package PropertyChangedCallback interfaces, so callbacks from both property systems can
 * be routed to it.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {

	// Private members
	private IAudioManager mAudioManager;
	private IAutoFocusController mAutoFocusController;
	private IBatteryTemperatureManager mBatteryTempManager;
	private ICaptureModeManager mCaptureModeManager;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private UIComponentManager mComponentManager;
	private Handle mCountDownEndSoundHandle;
	private Handle mCountDownSoundHandle;
	private Handle mCountDownSoundMiddleHandle;
	private ICountDownTimer mCountDownTimer;
	private Handle mCountDownZeroSoundHandle;
	private CaptureHandle mCurrentPhotoCaptureHandle;
	private CaptureHandle mCurrentVideoCaptureHandle;
	private IEffectManager mEffectManager;
	private boolean mHasAudioFocusForSelfTimer;
	private IManualCaptureController mManualCaptureController;
	private IObjectTracker mObjectTracker;
	private IPanoramaPlusController mPanoramaPlusController;
	private Handle mRecordingBlockHandle;
	private IRotateDialogManager mRotateDialogManager;
	private IUIRotationManager mRotationManager;
	private ISettingsManager mSettingsManager;
	private ISharedBackgroundWorker mSharedBackgroundWorker;
	private CameraStartMode mStartMode;
	private Handle mTakingPictureBlockHandle;
	private Handle mTakingPictureLockHandle;
	private IThumbnailImagePool mThumbnailImagePool;
	private IUFocusController mUFocusController;
	private IZoeController mZoeController;
	private CameraThread mCameraThread = null;
	/**
	 * Owner key passed to every bind() and setValue() below. Writes to these properties go through
	 * this key.
	 */
	private final Object mPropertyOwnerKey;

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
			mAutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusCanceled(e);
				}
			});
			mAutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusFinished(e);
				}
			});
			mAutoFocusController.autoFocusStartingEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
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
			mCountDownTimer.timerTickEvent.addHandler(new EventHandler<SelfTimerEventArgs>() {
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
			mCountDownTimer.timerFinishedEvent.addHandler(new EventHandler<SelfTimerEventArgs>() {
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
			mCountDownTimer.timerCanceledEvent.addHandler(new EventHandler<SelfTimerEventArgs>() {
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
							&& intent.getAction().equals("android.media.action.STILL_IMAGE_CAMERA") && Build.VERSION.SDK_INT > 25){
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

	// Public fields
	/**
	 * Camera type property
	 */
	public final Property<CameraType> cameraType;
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
	 * Has auto-focus
	 */
	public final Property<Boolean> hasAutoFocus;
	/**
	 * Has dialog property
	 */
	public final Property<Boolean> hasDialog;
	/**
	 * Whether photo capture button is pressed or not
	 */
	public final Property<Boolean> isPhotoCaptureButtonPressed;
	/**
	 * Whether preview is started
	 */
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	/**
	 * Is rotation locked
	 */
	public final Property<Boolean> isRotationLocked;
	/**
	 * Is self-timer started
	 */
	public final Property<Boolean> isSelfTimerStarted;
	/**
	 * Whether video capture button is pressed or not
	 */
	public final Property<Boolean> isVideoCaptureButtonPressed;
	/**
	 * Current rotation of UI
	 */
	public final Property<UIRotation> rotation;
	/**
	 * Taking picture state
	 */
	public final Property<TakingPictureState> takingPictureState;

	/**
	 * Auto-focus canceled event
	 */
	public final Event<EventArgs> autoFocusCanceledEvent;
	/**
	 * Self-timer count-down digit changed event
	 */
	public final Event<OneValueEventArgs<Integer>> selfTimerCountDownEvent;

}
