package com.htc.camera2;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.ICountDownTimer;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoUI;

public abstract class HTCCamera extends Activity implements
        IAsyncOperationExecutor,
        IBaseObject, 
        PropertyChangedCallback, 
        IComponentOwner,
        com.htc.camera2.property.PropertyChangedCallback
{
    public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);

    public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);

    public final Event<KeyEventArgs> keyDownEvent;

    public final Event<KeyEventArgs> keyUpEvent;
   
    /**
     * Handle of the recording in progress, passed back to stopVideoRecording.
     */
    private CaptureHandle mCurrentVideoCaptureHandle;
    /**
     * A null handle means the matching timer, block or lock is not held.
     */
    private Handle mCountDownTimerHandle;
    private Handle mRecordingBlockHandle;
    private Handle mRecordingLockHandle;
    private Handle mTakingPictureBlockHandle;
    
    private IAutoFocusController mAutoFocusController;
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private ICountDownTimer mCountDownTimer;
    private UIComponentManager mComponentManager;
    private IUIRotationManager mRotationManager;
    private ISlideableMenuUI mSlideableMenuUI;
    private Handle mContiAFDisableHandle;
    private CameraThread mCameraThread = null;
    private IAudioManager mAudioManager;
    /**
     * Set when a trigger was refused because the settings menu was not closed.
     */
    private boolean m_ReTriggerCaptureAgain = false;
    
    private boolean mHasAudioFocusForVideo;
    private boolean mHasAudioFocusForSelfTimer;
    
    private View mScreensave;
    private boolean mIdle;
    private boolean mIsSipExist;
    
    public Cam2CacheImageManager mCacheImageManager;
    public Cam2CacheImageManager mCacheImageManager_Front;

    // 1 while focusing, 3 when capture was pressed during focusing
    public int mFocusingState;
    
    private MainHandler mUIHandler;
  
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
                    mAudioManager.requestAudioFocus(1);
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
    
    /**
     * Owner key passed to setValue for the properties this class changes.
     */
    private final Object mPropertyOwnerKey;
    
    private boolean mIsRecordingInPhotoMode;
    
    public final Property<CameraMode> cameraMode;
    
    public final Property<Boolean> hasDialog;
    public final Property<Boolean> hasPopupBubble;
    public final Property<Boolean> isActivityPaused;
    public final Property<Boolean> isCaptureDisabled;
    public final Property<Boolean> isCaptureUIBlocked;
    public final Property<Boolean> isSelfTimerStarted;
                             
    public final Property<UIState> settingsMenuState;
   
    public final Property<RecordingState> recordingState;

    public final Property<StorageState> storageState;

    public final Property<Boolean> isContinuousAFSupported;

    public final Property<TakingPictureState> takingPictureState;


    private final Runnable mUpdateRecordingTimeRunnable;   
    private boolean mCanDoubleTwistSensorEnabled;
    private boolean mCanGSensorEnabled;
    private int mGSensorUsageCounter;
    private boolean mIsBackQuit;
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
   
}
