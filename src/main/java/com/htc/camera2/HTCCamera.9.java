package com.htc.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraTelephonyManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;
import com.htc.camera2.sina.GifGenerator;
import com.htc.lib1.cc.util.HtcCommonUtil;

/**
 * Abstract base activity for the camera UI. It owns the camera thread, the UI components and the
 * state properties, and tears them down across onPause, onStop and onDestroy.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject,
        PropertyChangedCallback, IComponentOwner,
        com.htc.camera2.property.PropertyChangedCallback {

    // Key
    /**
     * The key of read-write property "IsCameraThreadRunning".
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<Boolean>(
            "IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);

    /**
     * Event raised when HTCCamera is pausing.
     */
    public static final EventKey<EventArgs> EVENT_PAUSING = new EventKey<EventArgs>(
            "Pausing", EventArgs.class, HTCCamera.class);

    /**
     * Event raised when HTCCamera is stopping.
     */
    public static final EventKey<EventArgs> EVENT_STOPPING = new EventKey<EventArgs>(
            "Stopping", EventArgs.class, HTCCamera.class);

    private boolean mHTCCameraHasAllPermission = false;
    private boolean mCheckingPermission = false;
    private boolean mCheckingPermissionAgain = false;
    private boolean mReceiveNewIntent = false;
    private Object mPermissionCheckLock = new Object();

    // Private properties
    private Intent mNewIntent;
    private CaptureHandle mCurrentVideoCaptureHandle;
    private volatile Handle mOnCreateProfTimer;
    private volatile Handle mOnNewIntentProfTimer;
    Dialog m_MultiuWindowAlertDialog;
    public Cam2CacheImageManager mCacheImageManager;
    public Cam2CacheImageManager mCacheImageManager_Front;

    private Thread mMainThread;
    private SensorManager mSensorManager;
    private IUIRotationManager mRotationManager;
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private UIComponentManager mComponentManager;
    private CameraThread mCameraThread = null;
    private IntentManager mIntentManager;
    private ActionScreen mActionScreen;
    private MainHandler mUIHandler;
    private View mScreensave;
    private Intent mIntentBackup;
    public int mFocusingState;
    private IAudioManager mAudioManager;
    private BroadcastReceiver mAutoTestReceive;

    private SessionHandle mSessionHandle;
    /**
     * Owner key for every writable Property here. It also serves as the key that destroys them all
     * in doOnDestory.
     */
    private final Object mPropertyOwnerKey;
    private boolean mIsRecordingInPhotoMode;
    private Handle mRecordingBlockHandle;
    private Handle mTakingPictureBlockHandle;
    private Handle mTakingPictureLockHandle;
    private Handle mStartingPreviewHandle;
    private boolean mIsUIReady;
    private boolean mStart;
    private boolean mResume;
    private boolean mIsTouchFaceFocus;
    private boolean mIsOnResumeCompleted;
    private boolean mActivityOnPause;
    private int mStartingPreviewFailureCount;
    private boolean mHasAudioFocusForVideo;
    private boolean mIsLaunching = false;
    private boolean mIsLaunchedByCameraService = false;
    private boolean mIsPinchZoomed;
    private Handle mChangingModeHandle;
    /**
     * Static, so it is shared by every instance of the activity. onPause clears it.
     */
    public static boolean bFocusFromPress = false;
    private boolean mNeed_unregisterReceiver = false;

    private boolean mCanGSensorEnabled = false;
    private boolean mCanDoubleTwistSensorEnabled = false;
    private boolean mIdle;
    private boolean mNeed_doOnResume = false;
    private boolean m_NeedTapCapture = false;
    private Long mPendingTakingPictureStartTime;
    private ThreadMonitor mThreadMonitor;
    private LensApi mLensApi;

    private final Runnable mUpdateRecordingTimeRunnable;
    private final EventHandler<ExceptionEventArgs> mUnhandledExceptionHandler;
    private final EventHandler<EventArgs> mUpdateThemeIDHandler;

    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver;

    boolean m_NeedTriggerRecord;

    // Broadcast receivers
    private final BroadcastReceiver mScreenReceiver;
    private final BroadcastReceiver mDotMatrixReceiver;
    private final BroadcastReceiver mPartitonReceiver;
    private final BroadcastReceiver mControlIntentReceiver;
    private final BroadcastReceiver mHomeKeyPressedReceiver;

    // Properties
    public final Property<CameraMode> cameraMode;
    public final Property<Boolean> isActivityPaused;
    public final Property<Boolean> isActivityPausing;
    public final Property<Boolean> isAutoFocusing;
    @Deprecated
    public final Property<Boolean> isCameraThreadRunning;
    @Deprecated
    public final Property<Boolean> isPreviewStarted;
    @Deprecated
    public final Property<Boolean> isPreviewStarting;
    public final Property<Boolean> isQuickLaunchState;
    public final Property<Boolean> isResettingToDefault;
    public final Property<Boolean> isSelfTimerStarted;
    public final Property<Boolean> isSwitchingCamera;
    public final Property<Boolean> isSwitchingCameraMode;
    public final Property<RecordingState> recordingState;
    public final Property<TakingPictureState> takingPictureState;

    /**
     * Pause the activity.
     */
    @SuppressLint("HtcSynchronizedInUI")
    @Override
    protected void onPause() {
        // This runs before the permission guard, so Lens is paused even when setup never
        // completed.
        if(mLensApi != null) {
            mLensApi.onPause();
        }
        // A null mMainThread means setup never ran (the log reports missing permission). Only the
        // Lens pause, the ice-view notification and super.onPause run in that case. Android
        // requires super.onPause on every path.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onPause() - no permission granted!");
            notifyIceViewCameraReady( false );
        	super.onPause();
            return;
        }
        LOG.W("HTCCamera", "onPause() - start");
        // Hide HDR processing toast
        showHideHdrProcessingToast(false);
        if(FeatureConfig.isEnableForegroundService()) {
            LOG.W("HTCCamera", "onPause() - startCheckEncodeCompletedTimer");
            CameraApplication.current().startCheckEncodeCompletedTimer();
        }
        // Enable phone dialer
        final CameraTelephonyManager cameraTelephonyManager = (CameraTelephonyManager) this.getComponentManager().getComponent(ICameraTelephonyManager.class);
        if (cameraTelephonyManager != null) {
            LOG.V("HTCCamera", "onPause() - enable phone dialer");
            cameraTelephonyManager.enablePhoneDialer();
        }

        // Stop recording anyway.
        LOG.V("HTCCamera", "onPause() - Stop recording");
        // Recording is stopped here, while the camera is still open; the camera is closed further
        // down. The recording block on the capture UI is released with it.
        if ( mCurrentVideoCaptureHandle != null){
            mCameraThread.stopVideoRecording(mCurrentVideoCaptureHandle, false, true);
            mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
            mRecordingBlockHandle = null;
        }
        // Window
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Pause
        mResume = false;
        checkByPassState();

        // Pausing is set before EVENT_PAUSING is raised and cleared only after isActivityPaused is
        // true. Observers therefore always see one of the two flags set during the transition.
        this.isActivityPausing.setValue(this.mPropertyOwnerKey, true);

        overridePendingTransition(0, 0);

        // Raise event
        this.raiseEvent(EVENT_PAUSING, EventArgs.EMPTY);

        // Update preview state

        this.resetPreviewState();
        this.isPreviewStarting.setValue(this.mPropertyOwnerKey, false);
        this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);

        // Update flags
        this.isActivityPaused.setValue(this.mPropertyOwnerKey, true);
        this.isActivityPausing.setValue(this.mPropertyOwnerKey, false);

        // Update state of taking picture if necessary
        switch (this.takingPictureState.getValue()) {
            case Ready:
            case Starting:
                this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
                break;

            case TakingPicture:
                LOG.V("HTCCamera", "rollback TakingPictureState to TakingPictureState.Preparing for without capture fail notification case");
                this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);

                // Unblock capture UI
                if(mTakingPictureBlockHandle != null) {
                    mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
                    mTakingPictureBlockHandle = null;
                }

                // Unlock UI rotation
                if (mRotationManager != null) {
                    mRotationManager.unlockRotation(mTakingPictureLockHandle);
                    mTakingPictureLockHandle = null;
                }
                break;

            default:
                break;
        }

        this.isQuickLaunchState.setValue(this.mPropertyOwnerKey, true);
        this.isResettingToDefault.setValue(this.mPropertyOwnerKey, false);


        // Clear pending UI message
        this.mUIHandler.removeMessages(10107);

        //Update flags
        mIsOnResumeCompleted = false;
        mActivityOnPause = true;
        mIsUIReady = false;
        m_NeedTriggerRecord = false;
        this.mPendingTakingPictureStartTime = null;
        this.mChangingModeHandle = null;
        m_NeedTapCapture = false;
        mIsPinchZoomed = false;
        mIsLaunching = false;

        this.isSwitchingCamera.setValue(this.mPropertyOwnerKey, false);
        this.isSwitchingCameraMode.setValue(this.mPropertyOwnerKey, false);

        //Update handle
        mStartingPreviewHandle = null;
        // Reset so the next start of preview counts failures from zero.
        mStartingPreviewFailureCount = 0;

        // Clear focus state
        if(this.isAutoFocusing.getValue()) {
            LOG.W("HTCCamera","onPause() - Clear focus state");
            mFocusingState = 1;
            this.cancelAutoFocus();
        }
        this.resetFocusMode();
        mIsTouchFaceFocus = false;

        LOG.W("HTCCamera","onPause() - mIsUIReady = false");

        // Restore brightness
        setOldBrightness();
        // Restore audio stream volume
        if(mAudioManager != null){
            mAudioManager.restoreAudioStreamVolume();
        }

        // Enable vibration again
        mCameraThread.enableVibration();

        // Abandon audio focus
        if(mAudioManager != null && mHasAudioFocusForVideo){
            mAudioManager.abandonAudioFocus();
            mHasAudioFocusForVideo = false;
        }

        // Clear message handler
        MessageHandler.removeCallbacks(mUIHandler, mUpdateRecordingTimeRunnable);
        MessageHandler.removeMessages(mUIHandler, 30);

        bFocusFromPress = false;

        // Only Ready and Starting go back to Preparing. Other recording states are kept.
        switch (this.recordingState.getValue()) {
            case Ready:
            case Starting:
                this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
                break;

            default:
                break;
        }

        // When not idle, the action screen is closed and the activity marked idle. Otherwise only
        // the screensave view is hidden.
        if (!mIdle){
            LOG.W("HTCCamera","onPause mIdle is false");
            closeActionScreen();
            mIdle = true;
        } else {
            LOG.W("HTCCamera", "onPause mIdle is true");
            if( mScreensave != null )
                mScreensave.setVisibility(View.GONE);
        }
        MessageHandler.removeMessages(mUIHandler, 36);

        // This must be computed before doOnPause, which reads mNeed_unregisterReceiver. Receivers
        // are kept registered only when a resume is pending and there is no power warning.
        if (mNeed_doOnResume && !isPowerWarning()) {
            mNeed_unregisterReceiver = false;
        } else {
            mNeed_unregisterReceiver = true;
        }
        LOG.W("HTCCamera", "OnPause - Freeze UI !!!");
        final Intent intent = new Intent("com.htc.eas.intent.resumeSync");
        intent.putExtra("com.htc.eas.extra.tag", "com.android.camera.HTCCamera");
        this.sendBroadcast(intent);
        this.doOnPause();

        // Stop preview
        if (mCameraThread != null) {
            // Cancel taking picture if necessary
            mCameraThread.cancelTakingPicture();

            final CameraController cameraController = mCameraThread.getCameraController();

            if (cameraController != null) {
                try {
                    {
                        LOG.W("HTCCamera","onPause +++stopPreview()");
                        // API V1 stops preview on the Camera object. Any other API stops the
                        // repeating request through the static CameraController call.
                        if (cameraController.getCameraAPI() == CameraAPI.V1) {
                            cameraController.getCamera().stopPreview();
                        } else {
                            CameraController.stopAPI2PreviewRepeating();
                        }
                        LOG.W("HTCCamera","onPause ---stopPreview()");
                    }
                }
                catch(final Throwable ex) {
                    LOG.E("HTCCamera", "onPause() - Cannot stop preview", ex);
                }
            }
            else {
                LOG.W("HTCCamera", "onPause() - No open camera, no need to stop preview");
            }

            // Pending preview start and camera open are cancelled before closeCamera.
            notifyIceViewCameraReady( false );
            mCameraThread.cancelStartingPreview();
            mCameraThread.cancelOpeningCamera();
            mCameraThread.closeCamera();
        }

        // Clear pending message
        MessageHandler.removeMessages(mUIHandler, 85);

        GifGenerator.getInst(this).setState(GifGenerator.GifGenerator_State.Undo);
        this.resumeBackgroundEncoding();
        try{
            // A failure to clear FLAG_SECURE is logged and pause continues.
            this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE);
        }catch (Exception e)
        {
            LOG.E("HTCCamera","onPause - Remove Secure Flag failed",e);
        }
        super.onPause();
        mSessionHandle = new SessionHandle();
        mOnCreateProfTimer = null;
        mOnNewIntentProfTimer = null;
        setNavBarAutoRotate( false, 0 ); // default no rotation when HTCCamera is NOT active
        // Set only on a full pause. The early no-permission return above leaves it unchanged.
        mCheckingPermissionAgain = true;
        Util.clearHtcGalleryEnabledState();
        Util.clearAIClientEnabledState();
        LOG.W("HTCCamera", "onPause() - end");
    }

    /**
     * Stops the G-sensor and double-twist listeners and closes the self-timer. It unregisters
     * three receivers only when the activity was not launched by the camera service, onPause asked
     * for it, and there is no power warning.
     */
    public void doOnPause() {
        LOG.W("HTCCamera", "doOnPause() - start");
        mCanGSensorEnabled = false;
        stopAccelerometer();
        mCanDoubleTwistSensorEnabled = false;
        stopDoubleTwist();

        // Close self-timer
        if (this.isSelfTimerStarted.getValue())
            this.closeSelfTimer();

        LOG.W("HTCCamera", "OnPause - hide UI, set mMainLayout invisible");

        if (!mIsLaunchedByCameraService && mNeed_unregisterReceiver) {
            // One try covers all three calls, so an exception on one skips the ones after it.
            try {
            	if (!isPowerWarning()) {
                    this.unregisterReceiver(mPartitonReceiver);
                    this.unregisterReceiver(mControlIntentReceiver);
                    this.unregisterReceiver(mAutoTestReceive);
                }
        	}
            catch (Exception e) {
            	LOG.E("HTCCamera","unregisterReceiver failed!!", e);
            }
        }
        LOG.W("HTCCamera", "doOnPause() - end");
    }

    /**
     * Stop the activity.
     */
    @Override
    public void onStop() {
        // Same guard as onPause: without setup, only super.onStop runs.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onStop() - no permission granted!");
            super.onStop();
            return;
        }
        LOG.W("HTCCamera", "onStop() - start");
        super.onStop();

        notifyIceViewCameraReady( false );

        mStart = false;
        checkByPassState();

        // Raise event
        this.raiseEvent(EVENT_STOPPING, EventArgs.EMPTY);
        // Switches back to photo mode only in Video mode with both capture and recording idle, and
        // only if recording started from photo mode. The flag is cleared only on a successful
        // switch, so a failed switch is tried again on the next stop.
        if (    cameraMode.checkValueEquality(CameraMode.Video)
                && takingPictureState.checkValueEquality(TakingPictureState.Preparing)
                && recordingState.checkValueEquality(RecordingState.Preparing)) {
            if (mIsRecordingInPhotoMode) {
                LOG.V("HTCCamera", "onStop() - Switch back to photo mode");
                if (this.switchMode(CameraMode.Photo)) {
                    mIsRecordingInPhotoMode = false;
                } else {
                    LOG.E("HTCCamera", "onStop() - Fail to switch back to photo mode");
                }
            }
        }
        // Only mNewIntent is cleared here. mIntentBackup keeps the last intent.
        mNewIntent = null;
        LOG.W("HTCCamera", "onStop() - end");
    }

    /**
     * Destroy the activity.
     */
    @Override
    public void onDestroy() {

        if(null != m_MultiuWindowAlertDialog )
        {
            m_MultiuWindowAlertDialog.dismiss();
        }
        // When launched by the camera service, onPause and onStop are run explicitly from
        // onDestroy.
        if(mIsLaunchedByCameraService){
            onPause();
            onStop();
        }

        // These run before the permission guard, so the preloader and component loading tasks stop
        // even when setup did not complete.
        getPreLoader().shutdown();
        mComponentManager.stopLoadingTasks();



        // Without setup, doOnDestory still runs before super.onDestroy, but the theme observers
        // and bindings below are not touched.
        if (mMainThread == null) {
            LOG.W("HTCCamera","onDestroy() - no permission granted!");
            this.doOnDestory();
            super.onDestroy();
            return;
        }
        LOG.W("HTCCamera", "onDestroy() - start");
        LOG.I("[ANALYTIC_com.htc.camera2]", "[press_back]close");
        this.doOnDestory();

        MessageHandler.removeMessages(mUIHandler, 36);
        // Release data manager resources
        BindingManager.clearBindings(this);
        HtcCommonUtil.unregisterThemeChangeObserver(0,
                mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1,
                mThemeChangeObserver);
        super.onDestroy();
        LOG.W("HTCCamera", "onDestroy() - end");
        LOG.I("[ANALYTIC_com.htc.camera2]", "[close_camera]complete");

    }


    /**
     * Releases everything the activity owns, in order. Components are deinitialized first. The
     * camera thread exits and is joined before being released. Events and properties are destroyed
     * only after their last use. Receivers are unregistered last.
     */
    private void doOnDestory() {
        LOG.W("HTCCamera", "doOnDestroy() - start");
        // Cache image managers are closed only when the foreground service is disabled. The work
        // is done under the class lock of Cam2CacheImageManager. Each YUV reader is closed and
        // nulled before its manager.
        if(!FeatureConfig.isEnableForegroundService()) {
            //update CacheImageManager
            synchronized (Cam2CacheImageManager.class) {
                if (mCacheImageManager != null) {
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager");
                    if (mCacheImageManager.mYUVImageReader != null) {
                        LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager.mYUVImageReader");
                        mCacheImageManager.mYUVImageReader.close();
                        mCacheImageManager.mYUVImageReader = null;
                    }
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager");
                    mCacheImageManager.close();
                    mCacheImageManager = null;
                }

                if (mCacheImageManager_Front != null) {
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front");
                    if (mCacheImageManager_Front.mYUVImageReader != null) {
                        LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front.mYUVImageReader");
                        mCacheImageManager_Front.mYUVImageReader.close();
                        mCacheImageManager_Front.mYUVImageReader = null;
                    }
                    LOG.W("HTCCamera", "doOnDestroy() - close mCacheImageManager_Front");
                    mCacheImageManager_Front.close();
                    mCacheImageManager_Front = null;
                }
            }
        }

        // Deinitialize UI components
        mComponentManager.deinitializeComponents();

        // Cancel pending UI launch synchronized state
        this.cancelSynchronizedState(UILaunchState.PermissionChecked);

        // Release camera thread
        mCameraThread.exit();

        // Waits for the camera thread to finish. On interruption, the failure is logged and
        // teardown continues.
        try {
            mCameraThread.join();
        }
        catch (InterruptedException e) {
            LOG.E("HTCCamera", "doOnDestroy() - Joining with CameraThread has been interrupted");
        }
        // Both the read-only property and the Property object are set to false.
        this.setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING, false);
        this.isCameraThreadRunning.setValue(this.mPropertyOwnerKey, false);

        // Remove components
        mComponentManager.removeComponents();
        mComponentManager.release();
        mSensorManager = null;

        // Release IntentManager
        if(mIntentManager != null){
            mIntentManager.releaseIntentManager();
            mIntentManager = null;
        }

        // Close and release ActionScreen if it is existed now
        this.closeActionScreen();
        mActionScreen = null;

        // Release CameraThread
        if(mCameraThread != null){
            mCameraThread.release();
            mCameraThread = null;
        }

        // Release audio manager
        if(mAudioManager != null){
            mAudioManager.setParameters("CAMCORDER_MODE=OFF");
            mAudioManager = null;
        }

        // Destroy event and property
        LOG.V("HTCCamera", "Destroy events");
        Event.destroyAllEvents(this);
        LOG.V("HTCCamera", "Destroy properties");
        // From here on, the Property objects owned by mPropertyOwnerKey are gone. No setValue call
        // may follow.
        Property.destroyAllProperties(this.mPropertyOwnerKey);

        mUIHandler.release();

        if(mThreadMonitor != null){
            mThreadMonitor.abort();
            mThreadMonitor = null;
        }
        // Remove CameraApplication event handler

        final CameraApplication app = CameraApplication.current();
        app.removeEventHandler(CameraApplication.EVENT_THEME_ID_UPDATED, mUpdateThemeIDHandler);
        app.removeEventHandler(CameraApplication.EVENT_UNHANDLED_EXCEPTION, mUnhandledExceptionHandler);
        // The application is told this instance is gone only after both of its handlers have been
        // removed.
        app.notifyInstanceDestroyed(this);

        // Unregister receivers only when the main thread has been set up

        if (mMainThread != null) {

            // Each receiver has its own try, so one failed unregister does not skip the others.
            try {
                unregisterReceiver(mScreenReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver mScreenReceiver failed!!", e);
            }
            try {
                unregisterReceiver(mDotMatrixReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver failed!!", e);
            }
            try {
                unregisterReceiver(mHomeKeyPressedReceiver);
            } catch (Exception e) {
                LOG.E("HTCCamera", "doOnDestory unregisterReceiver HomeKeyPressedReceiver failed!!", e);
            }
        }

        LOG.W("HTCCamera", "doOnDestroy() - end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LOG.V("HTCCamera", "onNewIntent()");
        // Without all permissions, the intent is passed to super only and not stored.
        if( !mHTCCameraHasAllPermission ){
            LOG.W("HTCCamera","onNewIntent() - no permission granted!");
        	super.onNewIntent(intent);
            return;
        }
        super.onNewIntent(intent);
        mNewIntent = intent;

        // Update flag
        mReceiveNewIntent = true;
        // Written under mPermissionCheckLock.
        synchronized (mPermissionCheckLock){
            mCheckingPermission = true;
        }
        // The intent is stored twice: mNewIntent is cleared on stop, mIntentBackup is not.
        mIntentBackup = intent;
        checkPermissions();
    }
}
