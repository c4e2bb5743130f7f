package com.htc.camera2;
import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;
import com.htc.camera2.sina.GifModeScene;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.IViewfinder;
import java.util.List;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {

    
    // Property keys
    public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<>("CameraPreviewState",
            CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
    public static final PropertyKey<Duration> PROPERTY_SELF_TIMER_INTERVAL = new PropertyKey<>("SelfTimerInterval",
            Duration.class, HTCCamera.class, Duration.ZERO);

    /**
     * Static, so every instance shares it. Cleared whenever focus actions complete.
     */
    public static boolean bFocusFromPress = false;

    
    // Events
    public final Event<com.htc.camera2.event.EventArgs> autoFocusCanceledEvent;

    
    // Properties
    public final Property<AutoDetectedScene> autoDetectedScene;
    public final Property<CameraMode> cameraMode;
    public final Property<CameraType> cameraType;
    public final Property<EffectBase> currentScene;
    public final Property<Boolean> hasAutoFocus;
    public final Property<Boolean> isActivityPaused;
    public final Property<Boolean> isActivityPausing;
    public final Property<Boolean> isAutoFocusing;
    @Deprecated
    public final Property<Boolean> isPreviewStarted;
    @Deprecated
    public final Property<Boolean> isPreviewStarting;
    public final Property<Boolean> isResettingToDefault;
    public final Property<String> lastTakingPictureTriggerSource;
    public final Property<RecordingState> recordingState;
    public final Property<TakingPictureState> takingPictureState;

    
    // Private handle
    private Handle mAutoFocusingBlockHandle;
    private Handle mChangingModeHandle;
    private Handle mCurrentFocusHandle;
    private Handle mStartingPreviewBlockHandle;
    private Handle mStartingPreviewHandle;

    
    // Private variables
    private CameraThread mCameraThread = null;
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private ViewGroup mCaptureUiContainer;
    private List<Handle> mDisableFastShotToShotHandles;
    private IEffectManager mEffectManager;
    public int mFocusingState;
    private boolean mIdle;
    private boolean mIsTouchFaceFocus;
    private boolean mIsTouchScreen;
    private boolean mIsUIReady;
    private long mLastTouchDownTime;
    private final Object mPropertyOwnerKey;
    private int mStartingPreviewFailureCount;
    private MainHandler mUIHandler;
    private IUFocusController mUFocusController;
    private IViewfinder mViewfinder;

    
    
    /**
     * Called when focusing ended.
     * 
     * @param e
     *            Arguments.
     */
    private void onAutoFocusFinished(AutoFocusEventArgs e) {
        LOG.V("HTCCamera", "onAutoFocusFinished() - Handle : '", e.handle.name, "'");
        // Results for any handle other than the current request are dropped, so a late callback
        // from an earlier focus cannot clear the state of the current one.
        if (mCurrentFocusHandle != e.handle) {
            LOG.W("HTCCamera", "onAutoFocusFinished() - Invalid handle");
            LOG.V("HTCCamera", "onAutoFocusFinished() - Current handle : '", mCurrentFocusHandle != null ? mCurrentFocusHandle.name : "null", "'");
            return;
        }
        mCurrentFocusHandle = null;

        // Update property
        isAutoFocusing.setValue(mPropertyOwnerKey, false);
        
        // After a touch focus, post message 10108 no earlier than one second after the last touch down
        if (hasAutoFocus.getValue() && mIsTouchScreen&&(mFocusingState != 3)
            &&(e.focusMode == AutoFocusMode.Touch || e.focusMode == AutoFocusMode.Facetouch)) {
            // Delay so that message 10108 fires no earlier than one second after the last touch
            // down. If the touch was 300 ms ago the delay is 700 ms, and after 1000 ms or more it
            // is clamped to 0.
            long timeToAllow = Math.max(0, 1000 - (SystemClock.elapsedRealtime() - mLastTouchDownTime));
            // Only one 10108 message stays pending, so a new focus result restarts the delay
            // instead of queuing a second message.
            mUIHandler.removeMessages(10108);
            mUIHandler.sendEmptyMessageDelayed(10108, timeToAllow);
        }
        
        performActionsAfterAutoFocus();
    }

    private void performActionsAfterAutoFocus() {
        LOG.V("HTCCamera", "performActionsAfterAutoFocus() - start");
        // Returning here leaves mFocusingState and bFocusFromPress untouched, so the pending
        // action is neither run nor cleared.
        if (!mIsUIReady) {
            LOG.V("HTCCamera", "performActionsAfterAutoFocus() - mIsUIReady = false");
            return;
        }
        // State 0 means nothing is pending. The states are 1 (focus only), 2 (focus then shoot,
        // Photo mode only), 3 (shoot after focus) and 4 (record after focus).
        if (mFocusingState == 0) {
            LOG.W("HTCCamera", "Enter this state only when interrupt focus !!!");
            LOG.V("HTCCamera", "performActionsAfterAutoFocus() - mFocusingState = NO_FOCUSING");
            return;
        }
        switch (mFocusingState) {
        case 1: {
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - take focus end");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            break;
        }
        case 2: {
            
            // Outside Photo mode, state 2 neither unblocks the capture UI nor takes a picture, but
            // the state is still reset below.
            if (cameraMode.getValue() == CameraMode.Photo) {
                LOG.W("HTCCamera", "performActionsAfterAutoFocus() - take focus end, and then take picture");
                
                mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
                mAutoFocusingBlockHandle = null;

                LOG.W("HTCCamera", "performActionsAfterAutoFocus() - Freeze UI - take focus end, and then take picture");

                takePicture(lastTakingPictureTriggerSource.getValue());
            }
            break;
        }
        case 3: {
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - take picture after focusing");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            takePicture(lastTakingPictureTriggerSource.getValue());

            break;
        }
        case 4: {
            
            LOG.W("HTCCamera", "performActionsAfterAutoFocus() - UnBlock Capture UI - record after focusing");
            mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
            mAutoFocusingBlockHandle = null;
            triggerRecord();

            break;
        }
        default:
            LOG.E("HTCCamera", "performActionsAfterAutoFocus() - unknown focus state !!!");
            break;
        }

        LOG.W("HTCCamera", "Finish Focus - mFocusingState = NO_FOCUSING");
        // Every handled state, including unknown ones, ends back at 0.
        mFocusingState = 0;
        bFocusFromPress = false;
        LOG.V("HTCCamera", "performActionsAfterAutoFocus() - end");
    }

    /**
     * Called when camera focusing was canceled.
     * 
     * @param e
     *            Arguments.
     */
    private void onAutoFocusCanceled(AutoFocusEventArgs e) {
        LOG.V("HTCCamera", "onAutoFocusCanceled() - Handle : '", e.handle.name, "'");
        if (mCurrentFocusHandle != e.handle) {
            LOG.W("HTCCamera", "onAutoFocusCanceled() - Invalid handle");
            LOG.V("HTCCamera", "onAutoFocusCanceled() - Current handle : '", mCurrentFocusHandle != null ? mCurrentFocusHandle.name : "null", "'");
            return;
        }

        // This runs before the focus state is reset, so a cancel still performs the pending action
        // (take picture or record) for states 2 to 4. It is also a no-op when the UI is not ready,
        // which is why the state is cleared again below.
        performActionsAfterAutoFocus();

        mIsTouchFaceFocus = false;

        mCurrentFocusHandle = null;
        mFocusingState = 0;
        // Update property
        isAutoFocusing.setValue(mPropertyOwnerKey, false);
        // Unblock Capture UI
        mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
        mAutoFocusingBlockHandle = null;
        // Raise notify
        autoFocusCanceledEvent.raise(this, com.htc.camera2.event.EventArgs.empty);
    }

    /**
     * Disable Fast ShotToShot with given handle name.
     * 
     * @param handleName
     *            Handle name.
     * @return Handle to restore Fast ShotToShot.
     */
    public final Handle disableFastShotToShot(String handleName) {
        // Each call creates its own handle, so several callers can disable Fast ShotToShot
        // independently. Each one must restore its own handle.
        Handle handle = new Handle(handleName);
        mDisableFastShotToShotHandles.add(handle);
        LOG.V("HTCCamera", "disableFastShotToShot() - Add disable handle: ", handleName);
        return handle;
    }

    /**
     * Restore Fast ShotToShot.
     * 
     * @param disableFastShotToShotHandle
     *            Handle for restoring Fast ShotToShot,
     */
    public final void restoreFastShotToShot(Handle disableFastShotToShotHandle) {
        // The handle must not be null, because the log line reads its name.
        mDisableFastShotToShotHandles.remove(disableFastShotToShotHandle);
        LOG.V("HTCCamera", "restoreFastShotToShot() - Remove handle: ", disableFastShotToShotHandle.name,
            ", remaining handles size: ", mDisableFastShotToShotHandles.size());
    }

   /**
    * Check if in Fast ShotToShot mode.
    * [FastShotToShot disable conditions]
    * (1) Activity paused, camera deactivated or not Photo mode
    * (2) Action screen needed, unless the auto detected scene is a continuous burst
    * (3) Timer is set
    * (4) UFocus is active
    * (5) Service mode is on
    * (6) Temp disable
    * The GIF mode scene always uses Fast ShotToShot in Photo mode.
    */
    public final boolean isFastShotToShotMode() {
        boolean bRet = false;

        // The checks are ordered. Because the GIF scene test comes right after the pause, idle and
        // mode test, GIF mode skips the timer, action screen, service mode, UFocus and
        // disable-handle checks.
        if (isActivityPaused.getValue() || mIdle || !cameraMode.isValueEquals(CameraMode.Photo)) {
            bRet = false;
        }

        else if (currentScene.getValue() instanceof GifModeScene) {
            bRet = true;
        }

        else if (getProperty(PROPERTY_SELF_TIMER_INTERVAL).getSeconds() > 0) {
            bRet = false;
        }
        else if (needsActionScreen() && !autoDetectedScene.equals(AutoDetectedScene.ContinuousBurst) &&
                !autoDetectedScene.equals(AutoDetectedScene.AutoHdrContinuousBurst)) {
            bRet = false;
        }
        else if (isServiceMode()) {
            bRet = false;
        }
        else if (mUFocusController != null && mUFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)) {
            bRet = false;
        }
        else {
            // Fast ShotToShot stays off while at least one handle from disableFastShotToShot() has
            // not been restored.
            bRet = (mDisableFastShotToShotHandles.size() == 0);
        }
        return bRet;
    }

    /**
     * Check if gray out capture UI mode is enabled.
     * It is used when capturing with the HDR scene.
     * @return true : should enable gray out capture UI when capturing
     *         false : don't enable gray out capture UI when capturing
     *
     */
    public final boolean isGrayOutCaptureUIMode() {
       boolean bRet = false;
       EffectBase qcomScene = null;
       if (FeatureConfig.IsShowGrayOutUIForHDRCapturing()) {
           // This reads the effect manager's scene, not this activity's currentScene. A null
           // manager yields false.
           qcomScene = mEffectManager != null ? mEffectManager.currentScene.getValue() : null;
           if ( qcomScene instanceof HdrScene ) {
               bRet = true;
           }
       }
       LOG.V("HTCCamera", "isGrayOutCaptureUIMode() : ", bRet);
       return bRet;
    }

    /**
     * Binds one property with another one.<br/>
     * The source property must not belong to HTCCamera, the target property must belong to HTCCamera.
     * 
     * @param source
     *            The source property to be bind.
     * @param target
     *            The target property which will be bound to the other one.
     */
    public final void bindProperties(Property<?> source, Property<?> target) {
        // Must be called on the owning thread.
        threadAccessCheck();
        if (source == null) {
            Debugger.printArgumentNullLog("source");
            throw new IllegalArgumentException();
        }
        if (target == null) {
            Debugger.printArgumentNullLog("target");
            throw new IllegalArgumentException();
        }
        // Only a foreign property can be the source and only one of this activity's properties can
        // be the target, so this activity never binds one of its own properties to another of its
        // own.
        if (source.checkOwnerKey(mPropertyOwnerKey)) {
            LOG.E("HTCCamera", "bindProperty() - Cannot bind from HTCCamera's property");
            throw new IllegalArgumentException();
        }
        if (!target.checkOwnerKey(mPropertyOwnerKey)) {
            LOG.E("HTCCamera", "bindProperty() - Can only bind to HTCCamera's property");
            throw new IllegalArgumentException();
        }
        LOG.W("HTCCamera", "Bind [" + source.name + "] to [" + target.name + "]");
        target.bind(source, mPropertyOwnerKey);
    }

    // -------------------------------------------------- Effect panel --------------------------------------------

    /**
     * Called when the effect panel state changes.
     */
    private void onEffectPanelStateChanged(UIState newState) {

        switch (newState) {
        case Opening:
            LOG.V("HTCCamera", "Effect Panel is opening");
            // Cancel Focus
            if (mFocusingState == 1) {
                if (DisplayDevice.canCancelFocus()) {
                    LOG.W("HTCCamera", "onEffectPanelOpening when focusing, cancel focus");
                    cancelAutoFocus();
                    LOG.W("HTCCamera", "UnBlock Capture UI - onEffectPanelOpening and cancel focus");
                } else {
                    LOG.E("HTCCamera", "onPanelMove when focusing, but device can't cancel focus");
                }
            }
            break;
        }

    }

    public final void resetToDefault() {
        LOG.W("HTCCamera", "resetToDefault() - start");
        threadAccessCheck();
        // Reset only proceeds when both the picture and recording states are Preparing or Ready.
        // Otherwise it returns without touching the preview.
        switch (takingPictureState.getValue()) {
        case Preparing:
        case Ready:
            switch (recordingState.getValue()) {
            case Preparing:
            case Ready:
                stopPreview();
                break;
            default:
                LOG.E("HTCCamera", "resetToDefault() - Recording picture state is " + recordingState);
                return;
            }
            break;
        default:
            LOG.E("HTCCamera", "resetToDefault() - Taking picture state is " + takingPictureState);
            return;
        }
        if (mCameraThread != null) {
            mCameraThread.closeCamera();
        }
        // Observers see isResettingToDefault as true for the whole time the zoom and local guide
        // are being reset.
        isResettingToDefault.setValue(mPropertyOwnerKey, true);
        if (mCameraThread != null) {
            mCameraThread.resetZoom(true);
        }
        resetLocalGuide();
        isResettingToDefault.setValue(mPropertyOwnerKey, false);
        // The preview restarts through the camera thread with the current camera type, not
        // directly.
        startPreview(false, null);
        LOG.W("HTCCamera", "resetToDefault() - end");
    }
 
    /**
     * Start camera preview directly.
     * 
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview() {
        return startPreview(true, null);
    }
    
    /**
     * Start preview of the given camera type.
     * @param cameraType
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview(CameraType cameraType) {
        return startPreview(false, cameraType);
    }

    /**
     * Start camera preview.
     * 
     * @param directly
     *            TRUE to start preview directly.
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean startPreview(boolean directly) {
        return startPreview(directly, null);
    }
    
    /**
     * Start preview, either directly or for the given camera type.
     * @param directly
     *            TRUE to start preview directly.
     * @param cameraType
     *            Camera type to start, or null for the current camera type.
     * @return the preview status
     * <ul>
     * <li>TRUE : Camera preview is starting or already started.</li>
     * <li>FALSE : Camera preview failed to start.</li>
     * </ul>
     */
    private boolean startPreview(boolean directly, CameraType cameraType) {
        LOG.V("HTCCamera", "startPreview(", directly, ", ", cameraType,")");
        // STARTING rejects the request and STARTED reports success without restarting. STOPPING
        // and STOPPED go on to start.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "startPreview() - Preview is already starting");
            Debugger.printStackTrace("startPreview()");
            return false;
        }

        case STARTED: {
            LOG.V("HTCCamera", "startPreview() - Preview is already started");
            return true;
        }

        default:
            break;
        }

        if (isActivityPausing.getValue()) {
            LOG.E("HTCCamera", "startPreview() - Activity is pausing");
            return false;
        }
        if (isActivityPaused.getValue()) {
            LOG.E("HTCCamera", "startPreview() - Activity is paused");
            return false;
        }
        if (mIdle) {
            LOG.E("HTCCamera", "startPreview() - Camera is deactivated");
            return false;
        }
        if (mCameraThread == null) {
            LOG.E("HTCCamera", "startPreview() - No camera thread");
            return false;
        }
        if (!mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
            LOG.E("HTCCamera", "startPreview() - Preview resource is not ready");
            Debugger.printStackTrace("startPreview()");
            return false;
        }
        
        if( cameraType == null ) {
            cameraType = this.cameraType.getValue();
        }
        
        // start preview
        setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
        // A listener notified by the state change may stop the preview synchronously, so the state
        // is read again before any camera work starts.
        if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING) {
            LOG.W("HTCCamera", "startPreview() - Stop preview while starting preview");
            return false;
        }
        
        // Each accepted start request begins with a fresh failure count.
        mStartingPreviewFailureCount = 0;

        // This block handle is released in stopPreview().
        mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);

        isPreviewStarting.setValue(mPropertyOwnerKey, true);
        
        if (directly) {
            mStartingPreviewHandle = mCameraThread.startPreviewDirectly();
        }
        else {
            mStartingPreviewHandle = mCameraThread.startPreview(cameraType);
        }
        
        LOG.V("HTCCamera", "startPreview() - Handle : ", mStartingPreviewHandle);
        return true;
    }

    /**
     * Restart camera preview.
     * 
     * @return TRUE if preview starting request is accepted. FALSE, otherwise.
     */
    public final boolean restartPreview() {
        LOG.V("HTCCamera", "restartPreview()");
        // Unlike startPreview(), a STARTED preview is restarted here. STOPPING deliberately falls
        // through and proceeds.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "restartPreview() - Preview is already starting");
            return false;
        }

        case STOPPING: {
            LOG.W("HTCCamera", "restartPreview() - Start preview while stopping preview");
        }
        default:
            break;
        }

        if (isActivityPausing.getValue()) {
            LOG.E("HTCCamera", "restartPreview() - Activity is pausing");
            return false;
        }
        if (isActivityPaused.getValue()) {
            LOG.E("HTCCamera", "restartPreview() - Activity is paused");
            return false;
        }
        if (mIdle) {
            LOG.E("HTCCamera", "restartPreview() - Camera is deactivated");
            return false;
        }
        if (mCameraThread == null) {
            LOG.E("HTCCamera", "restartPreview() - No camera thread");
            return false;
        }
        if (!mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
            LOG.E("HTCCamera", "restartPreview() - Preview resource is not ready");
            Debugger.printStackTrace("restartPreview()");
            return false;
        }

        // restart preview
        setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
        if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING) {
            LOG.W("HTCCamera", "restartPreview() - Stop preview while starting preview");
            return false;
        }

        mStartingPreviewFailureCount = 0;

        mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);

        isPreviewStarting.setValue(mPropertyOwnerKey, true);
        // Always restarts with the current camera type.
        mStartingPreviewHandle = mCameraThread.restartPreview(cameraType.getValue());
        LOG.V("HTCCamera", "restartPreview() - Handle : ", mStartingPreviewHandle);
        return true;
    }

    /**
     * Stop camera preview.
     */
    public final void stopPreview() {
        stopPreview(false, false);
    }

    /**
     * Stop camera preview.
     * 
     * @param block
     *            force stop preview even if the preview state was changed while stopping.
     * @param isStopPreviewOnUiThread
     *            passed to the camera thread when stopping preview.
     */
    private void stopPreview(boolean block, boolean isStopPreviewOnUiThread) {
        LOG.W("HTCCamera", "stopPreview(" + block + ")");
        threadAccessCheck();
        // STARTING deliberately falls through into default, so a preview that is starting or
        // started is stopped the same way.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING: {
            LOG.W("HTCCamera", "stopPreview() - Stop preview while starting preview");
        }
        default: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPING);
            if (getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STOPPING) {
                LOG.W("HTCCamera", "stopPreview() - Start preview while stopping preview");
                // With block false, a state change made by a listener during the switch to
                // STOPPING wins and nothing else is torn down. With block true, teardown continues
                // and the state is forced to STOPPED.
                if (!block) {
                    break;
                }
            }
            // Update properties
            isPreviewStarting.setValue(mPropertyOwnerKey, false);
            isPreviewStarted.setValue(mPropertyOwnerKey, false);

            // Cancel starting preview
            if (mCameraThread != null) {
                // The pending start is cancelled before the stop so that it cannot complete after
                // the preview has been stopped.
                mCameraThread.cancelStartingPreview();
                mCameraThread.stopPreview(isStopPreviewOnUiThread);
            }
            else {
                LOG.E("HTCCamera", "stopPreview() - No camera thread");
            }
            if (mStartingPreviewBlockHandle != null) {
                mCaptureUIBlockManager.unblockCaptureUI(mStartingPreviewBlockHandle);
                mStartingPreviewBlockHandle = null;
            }
            mStartingPreviewHandle = null;
            mChangingModeHandle = null;
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPED);
        }
            break;
        case STOPPING: {
            LOG.W("HTCCamera", "stopPreview() - Preview is slready stopping");
        }
            break;
        case STOPPED: {
            LOG.W("HTCCamera", "stopPreview() - Preview is not started yet");
        }
            break;
        }
    }

    /**
     * Reset all preview state
     */
    private void resetPreviewState() {
        // The fall-throughs are deliberate: STARTING and STARTED pass through STOPPING to STOPPED,
        // so observers see both transitions. Only the property changes, and the camera thread and
        // UI blocks are left alone.
        switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
        case STARTING:
        case STARTED: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPING);
        }
        case STOPPING: {
            setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STOPPED);
        }
        default: {
            break;
        }
        }
    }

    /**
     * Called when external command received.
     */
    private void onExternalCommandReceived(ExternalCommandEventArgs e) {
        String command = e.command;
        if (command.equals("activate")) {
            activate();
        }
        else if (command.equals("deactivate")) {
            deactivate();
        }
        else if (command.equals("help")) {
            e.response("HTCCamera", "activate");
            e.response("HTCCamera", "deactivate");
            e.response("HTCCamera", "switch_camera CAMERA_TYPE(Main/Main3D/Front/Front3D)");
            e.response("HTCCamera", "take_picture");
            // help and unknown commands return without marking the event handled.
            return;
        }
        else if (command.equals("switch_camera")) {
            if (e.arguments.length > 0) {
                try {
                    // The match is case-sensitive on the enum constant name. An unknown name
                    // throws and is reported as an unknown camera. Any failure thrown inside
                    // switchMode() is also caught here.
                    CameraType type = Enum.valueOf(CameraType.class, e.arguments[0]);
                    if (!switchMode(type, null)) {
                        e.response("HTCCamera", "Cannot switch camera to '" + e.arguments[0] + "'");
                    }
                }
                catch (Throwable throwable) {
                    LOG.W("HTCCamera", "onExternalCommandReceived() - Unknow camera argument from external command");
                    e.response("HTCCamera", "Unknown camera '" + e.arguments[0] + "'");
                }
            }
            else {
                e.response("HTCCamera", "No camera specified");
            }
        }
        else if (command.equals("take_picture")) {
            if (takePicture("External Command")) {
                e.response("HTCCamera", "Take one picture");
            } else {
                e.response("HTCCamera", "Cannot take picture");
            }
        } else {
            return;
        }
        e.setHandled();
    }

    public final ViewGroup getCaptureUiContainer() {
        return mCaptureUiContainer;
    }

}
