package com.htc.camera2;
import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.ui.IViewfinder;
import java.util.Locale;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {
    /// <summary>
    /// Property to describe whether the camera UI is ready.
    /// </summary>
    public static final PropertyKey<Boolean> PROPERTY_IS_UIREADY = new PropertyKey<Boolean>("IsUIReady", Boolean.class, HTCCamera.class, false);

    /// <summary>Handle of block for capture UI.</summary>
    private Handle mTakingPictureBlockHandle;
    /// <summary>Handle of lock for rotation.</summary>
    private Handle mTakingPictureLockHandle;
    private volatile Handle mUIReadyStartProfTimer;
    private boolean mIsFirstPreviewStarted;
    private Handle mRecordingBlockHandle;
    private Handle mRecordingLockHandle;
    /// <summary>Handle of block for continuous focus.</summary>
    private Handle mContiAFDisableHandle;
    private MainHandler mUIHandler;
    private IStorageManager mStorageManager;
    /**
     * Every property write in this class passes this key as the owner.
     */
    private final Object mPropertyOwnerKey;
    /**
     * <P>
     * Stop-watch for recording time counting.
     * </P>
     * <P>
     * (Use 'stop-watch' instead of 'Timer' for compare with system
     * 'Timer' object which is used for scheduling tasks.)
     * </P>
     */
    private StopWatch mRecordingTimer;
    private final Runnable mUpdateRecordingTimeRunnable;
    /**
     * Handle of pause video recording bubble toast
     */
    private Handle mPauseVideoBubbleToastHandle;
    private IBubbleToastManager mBubbleToastManager;
    /**
     * audio manager for audio focus
     */
    private IAudioManager mAudioManager;
    private IAutoFocusController mAutoFocusController;
    private boolean mCanGSensorEnabled;
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private UIComponentManager mComponentManager;
    private int mGSensorUsageCounter;
    private IUIRotationManager mRotationManager;
    private CameraThread mCameraThread = null;
    private boolean mIsPermissionRequested;
    private Runnable runnable;
    public int mFocusingState;
    /**
     * To indicate if in photo mode but actually recording
     */
    private boolean mIsRecordingInPhotoMode;
    /**
     * To indicate if mAudioManager has request audio focus for video
     */
    private boolean mHasAudioFocusForVideo;
    /**
     * handler to record current processing photo capture
     */
    private CaptureHandle mCurrentPhotoCaptureHandle;
    /**
     * handler to record current recording (video capture)
     */
    private CaptureHandle mCurrentVideoCaptureHandle;
    /**
     * To record long shot time when starting process takePicture() when last
     * time camera.takePicture() not callback yet
     */
    private Long mPendingTakingPictureStartTime;
    /**
     * profiler timers for launch time duration
     */
    private volatile Handle mOnCreateProfTimer;
    private volatile Handle mOnNewIntentProfTimer;
    private volatile Handle mUIReadyEndProfTimer;
    private LaunchPerformanceInfo mLaunchPerformanceInfo;
    /// <summary>Property to indicate whether taking picture is on going or not.</summary>
    public final Property<TakingPictureState> takingPictureState;
    /// Gets or sets value of video recording state.
    public final Property<RecordingState> recordingState;
    /// <summary>Property to indicate whether auto-focusing (on-going or successful) is on going or not. If true, focus is on going.</summary>
    public final Property<Boolean> isAutoFocusing;
    /// Gets value of camera mode.
    public final Property<CameraMode> cameraMode;
    /// Gets value of current status for viewfinder preview.
    @Deprecated
    public final Property<Boolean> isPreviewStarted;
    /// Gets or sets value of elapsed recording time.
    public final Property<Long> elapsedRecordingSeconds;
    /// <summary> Gets or sets trigger source of last taking picture.</summary>
    public final Property<String> lastTakingPictureTriggerSource;
    /// <summary> Gets Whether first preview frame is received. </summary>
    public final Property<Boolean> isFirstPreviewFrameReceived;
    /// <summary> Gets or set current app launch state.</summary>
    public final Property<Boolean> isQuickLaunchState;
    public final Property<Boolean> isActivityPaused;
    public final Property<Boolean> MediaProviderPermisionGranted;
    /// Whether the local guide is enabled.
    public final Property<Boolean> isLocalGuide;

    private IViewfinder mViewfinder;
    private boolean mIsLaunching;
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
}
