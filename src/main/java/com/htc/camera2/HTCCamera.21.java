package com.htc.camera2;
import android.app.Activity;
import android.content.res.Resources;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject,
    PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {
	private IAudioManager mAudioManager;
	@SuppressWarnings("FieldCanBeLocal")
	private IAutoFocusController mAutoFocusController;
	private Handle mCurrentFocusHandle;
	/**
	 * When 0, onAutoFocusStarting plays no focusing sound.
	 */
	public int mFocusingState;
	private Handle mFocusingSoundHandle;
	private final Runnable mUpdateRecordingTimeRunnable;
	private UIComponentManager mComponentManager;
	/**
	 * UI Ready state.
	 * <p>Indicate If current Camera UI layout component is ready or not.</p>
	 */
	private boolean mIsUIReady;
	public final Property<AutoFocusMode> focusMode;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	/**
	 * Camera preview state property.
	 */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	private Handle mTakingPictureLockHandle;
	private Handle mRecordingLockHandle;
	private IUIRotationManager mRotationManager;
	private Handle mTakingPictureBlockHandle;
	/**
	 * Non-null while recording keeps the capture UI blocked; nulled once released.
	 */
	private Handle mRecordingBlockHandle;
	private Handle mContiAFDisableHandle;
	@SuppressWarnings("FieldCanBeLocal")
	private IStorageManager mStorageManager;
	/**
	 * Delay in ms before the next recording-time update, kept within 800..1000 by
	 * updateRecordingTime().
	 */
	private long mUpdateCountDuration = 1000;
	private CameraStartMode mStartMode;
	/**
	 * The camera thread.
	 */
	private CameraThread mCameraThread = null;
	/**
	 * Owner key used when setting property values.
	 */
	private final Object mPropertyOwnerKey;
	public final Property<RecordingState> recordingState;
	public final Property<Long> elapsedRecordingSeconds;
	public final Property<CameraMode> cameraMode;
	public final Property<TakingPictureState> takingPictureState;
	private CaptureHandle mCurrentPhotoCaptureHandle;
	private CaptureHandle mCurrentVideoCaptureHandle;
	/**
	 * To keep track if activity paused.
	 */
	public final Property<Boolean> isActivityPaused;
	public final Property<StorageState> storageState;
	private boolean mCanGoogleVoiceCapture;
	private MainHandler mUIHandler;
	private Handle mChangingModeHandle;
	/**
	 * Set when a recording started from photo mode, so a failure switches back to Photo.
	 */
	private boolean mIsRecordingInPhotoMode;
	/**
	 * Whether focusing was triggered by a press.
	 */
	public static boolean bFocusFromPress = false;

	/**
	 * If this variable is true, it means the target of the focus operation is touch face.
	 */
	private boolean mIsTouchFaceFocus;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private StopWatch mRecordingTimer;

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
	    LOG.W("HTCCamera", "onTakingPictureFailed() - Handle : '" + (e.captureHandle != null ? ((CaptureHandle) e.captureHandle).name : "null") + "'");
	    LOG.W("HTCCamera", "onTakingPictureFailed() - Reason : " + e.failedReason);

	    // Check state
	    boolean isRecording = (this.recordingState.isValueEquals(RecordingState.Started)) || (this.recordingState.isValueEquals(RecordingState.Stopping))
	        || (this.recordingState.isValueEquals(RecordingState.Reviewing));
	    boolean isLastVideoSnapshot = (this.recordingState.isValueEquals(RecordingState.Stopping))
	        || (this.recordingState.isValueEquals(RecordingState.Reviewing));

	    // Check handle
	    if (this.mCurrentPhotoCaptureHandle != e.captureHandle) {

	        LOG.E("HTCCamera", "onTakingPictureFailed() - Invalid handle");
	        LOG.E("HTCCamera", "onTakingPictureFailed() - Current handle : '" + (this.mCurrentPhotoCaptureHandle != null ? ((CaptureHandle) this.mCurrentPhotoCaptureHandle).name : "null")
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
	    LOG.W("HTCCamera", "onRecordingFailed() - Handle : '" + (e.captureHandle != null ? ((CaptureHandle) e.captureHandle).name : "null") + "'");
	    LOG.W("HTCCamera", "onRecordingFailed() - Reason : " + e.failedReason);

	    // Check handle
	    if (this.mCurrentVideoCaptureHandle != e.captureHandle) {

	        LOG.E("HTCCamera", "onRecordingFailed() - Invalid handle");
	        LOG.E("HTCCamera", "onRecordingFailed() - Current handle : '" + (this.mCurrentVideoCaptureHandle != null ? ((CaptureHandle) this.mCurrentVideoCaptureHandle).name : "null")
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

	/** The thread monitor. */
	private ThreadMonitor mThreadMonitor;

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
}
