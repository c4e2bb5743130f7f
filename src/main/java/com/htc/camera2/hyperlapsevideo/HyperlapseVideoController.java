/*
 * Records hyperlapse video by feeding camera preview frames to the HyperLapseRecorder singleton
 * instead of recording through the MediaRecorder that is passed in. enter() marks the mode active,
 * hooks preview parameter setup to apply hyperlapse camera parameters, and installs a fixed 720p
 * video resolution provider; exit() undoes all three. startVideoRecording subscribes the frame
 * handler, turns off continuous autofocus and starts the recorder under a watchdog timer.
 * stopVideoRecording reverses those steps and queues a save task, whose media store callback posts
 * the content URI back to the camera thread for the UI. Both capture methods return false without
 * acting until mUI is set and the active flag is true.
 */
package com.htc.camera2.hyperlapsevideo;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraThreadBlockReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.FixedVideoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.IVideoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveVideoTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.hyperlapse.record.HyperLapseRecorder;

/**
 * The controller class for video capture to HyperLapse video.
 */
public class HyperlapseVideoController extends IHyperlapseVideoController implements IRemainingStorageEstimator, IVideoCaptureHandler {

    /**
     * HyperlapseVideoController constructor
     *
     * @param cameraThread The camera thread that this component belongs to
     */
    HyperlapseVideoController(CameraThread cameraThread) {
        // Registers under the name "HyperlapseVideoController", the same name the builder passes
        // to its base class.
        super("HyperlapseVideoController", true, cameraThread, false);
        disableMessageLogs();
    }

    // ////////////////////////////////////////////////
    // Private members
    // ////////////////////////////////////////////////
    private ICaptureResolutionManager mCaptureResolutionManager;
    /**
     * Looked up on the first enter() and stays null if the component is missing; every later use
     * checks for null or relies on a handle that only exists when this is non-null.
     */
    private IAutoFocusController m_AutoFocusController;
    private HTCCamera mCameraActivity = null;
    /**
     * Started in startVideoRecording and stopped in stopVideoRecording; isStarted() serves as the
     * recording-in-progress guard, and the elapsed time becomes the saved video duration.
     */
    private StopWatch mRecordingTimer = new StopWatch();
    /**
     * Tracks whether m_PreviewFrameReceivedHandler is subscribed, so the handler is added at most
     * once and removed at most once.
     */
    private boolean mIsPreviewCallbackReady = false;
    /**
     * Handle returned when mResolutionProvider is installed; it is non-null only between enter()
     * and exit() and is needed to restore the previous provider.
     */
    private Handle mResolutionProviderHandle;

    private IOperationTimeoutController mTimeoutController;
    private HyperlapseVideoUI mUI;
    /**
     * Watchdog limit for each recorder start or stop call; if a call runs longer, the activity is
     * told that the camera thread is blocked.
     */
    private final static int TIMEOUT_IN_MILLISEC = 5000;
    /**
     * These three values are passed unchanged to HyperLapseRecorder.start.
     */
    private final static int FRAMES_PER_SECOND = 15;
    private final static int VIDEO_BITRATE_IN_MBPS = 6;
    private final static int VIDEO_DURATION_IN_MSEC = 1003;

    /**
     * Returned when continuous autofocus is disabled at recording start; it is handed back to
     * enableContinuousAutoFocus once and then nulled, so autofocus is not re-enabled twice.
     */
    private Handle m_CAFDisabledHandle;
    private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {

        // userState is the activity that both startTimer calls pass in, which is why the cast to
        // HTCCamera holds.
        public void onTimeout(Handle timerHandle, String timerName, long timeoutInMilliSeconds, long elapsedMilliseconds, Object userState) {
            // Notify camera thread to be busy
            ((HTCCamera) userState).notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInMediaRecorder);
        }
    };
    // ////////////////////////////////////////////////
    // Video preview size
    // ////////////////////////////////////////////////
    private Size mVideoPreviewSize;
    /**
     * Runs on the camera thread after a save task has stored mLatestContentUri. It sends the URI
     * to the UI as message 10003 with a 100 ms delay unless a phone call is in progress, then
     * clears the URI and reapplies camera parameters.
     */
    private final Runnable mNotifyMotionDataAndUriIsReadyRunnable= new Runnable () {
        @Override
        public void run() { 
            // Copy to a local variable, mLatestContentUri is cleared below
            Uri contenturi = mLatestContentUri; 
            LOG.V(TAG, "notifyMotionDataAndUriisReady content uri :" +contenturi.toString());
            // If no telephony service is returned, the call-state check is skipped and the message
            // is sent anyway.
            TelephonyManager telephonyManager = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager!=null){
                 //if not under call
                if(telephonyManager.getCallState()== TelephonyManager.CALL_STATE_IDLE){
                   sendMessage(mUI, 10003 ,0,0,contenturi, 100L);
                }
                else
                    LOG.V(TAG, "Under phone call. Do not launch VideoEditor");    
            }else{
                sendMessage(mUI, 10003 ,0,0,contenturi, 100L);
            }
            
            // Cleared after use, so a later run only sees a URI set by a newer save.
            mLatestContentUri = null;
            CameraController cameraController =getCameraController();
            if (cameraController != null){
              // Pushes the current parameter set to the camera after the saved video has been
              // handed off.
              cameraController.doSetCameraParameters();
            }
        }
    };

    private EventHandler<CameraParamsSetupEventArgs> mCameraParamsSetupEventHandler= new EventHandler<CameraParamsSetupEventArgs>() {

        @Override
        public void onEventReceived(Event<CameraParamsSetupEventArgs> sender, Object connector, CameraParamsSetupEventArgs e) {
            // Hyperlapse settings apply only when the mode is active and the camera is in video
            // mode. Otherwise the two parameters this controller changes are reset, so no
            // hyperlapse settings carry over into other modes. notifyParameterChanged is called in
            // both branches.
            if (isHyperlapseVideoActive.isTrue() && getCameraMode() == CameraMode.Video){
                setupParamsBeforeStartingPreview(e.cameraController);
            } else {
                // Reset hyperlapse-specific parameters
                e.cameraController.setCameraParameter("video-hdr", "false");
                e.cameraController.setCameraParameter("video-mode", "0");
            }
            e.notifyParameterChanged();
        }
        
    };

    /**
     * Set by the save task's media store callback and consumed once by
     * mNotifyMotionDataAndUriIsReadyRunnable.
     */
    private Uri mLatestContentUri;
    private final EventHandler<RawImageEventArgs> m_PreviewFrameReceivedHandler = new EventHandler<RawImageEventArgs>() {
        @Override
        public void onEventReceived(Event<RawImageEventArgs> sender, Object connector, RawImageEventArgs e) {
            // Passes each raw preview frame to the recorder singleton; this handler is subscribed
            // only from recording start until stop or start failure.
            HyperLapseRecorder.getInstance().onPreviewFrame(e.rawImage, null);
        }
    };
    /**
     * Forces 720p video resolution while hyperlapse is active; it is installed in enter() and
     * removed in exit().
     */
    private FixedVideoResolutionProvider mResolutionProvider = new FixedVideoResolutionProvider(
            Resolution.Video_720p);


    // /////////////////////////////////////////////////////////
    // IVideoCaptureHandler implementation

    @Override
    public Boolean canPause() {
        // Hyperlapse recording has no pause, and pauseVideoRecording and resumeVideoRecording also
        // return false.
        return false;
    }
    @Override
    public boolean startVideoRecording(final CaptureHandle captureHandle, final MediaRecorder mr) throws Throwable {
        // Both guards must run before any side effect, so a refused start leaves nothing to undo.
        if (mUI == null) {
            return false;
        }
        
        if(!isHyperlapseVideoActive.getValue()){
            return false;
        }
        
        final CameraController cc = getCameraController();
        LOG.V(TAG, "startVideoRecordingInternal() - Use default start recording process");

        // Fetched fresh here instead of using mCaptureResolutionManager, so recording does not
        // depend on enter() having found the manager.
        ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
        if (resolutionManager == null) {
            LOG.E(TAG, "linkToRequiredServiceComponents() - No ICaptureResolutionManager interface");
            return false;
        }

        // The preview size is read at each recording start and passed to the recorder as the
        // output width and height.
        mVideoPreviewSize = resolutionManager.videoPreviewSize.getValue();
        
        final int DeviceOrientation = getCameraThread().captureRotation.getValue().deviceOrientation;
        // Makes the orientation relative to landscape and wraps negative results by adding 360.
        // For example, with a landscape value of 90, an orientation of 0 gives -90, which becomes
        // 270, while 180 gives 90.
        final int deviceOrientation = (DeviceOrientation-UIRotation.Landscape.deviceOrientation)<0?DeviceOrientation-UIRotation.Landscape.deviceOrientation+360:DeviceOrientation-UIRotation.Landscape.deviceOrientation;
        
        // The flag is cleared again in stopVideoRecording or when start fails, so the next start
        // subscribes again.
        if(!mIsPreviewCallbackReady){
            getCameraThread().previewFrameRetrievedEvent.addHandler(m_PreviewFrameReceivedHandler);
            mIsPreviewCallbackReady = true;
        }
        
        //set info listener
        HyperLapseRecorder.getInstance().setOnInfoListener(new HyperLapseRecorder.OnInfoListener() {
            
            @Override
            public void onInfo(int what, int extra) {
                // Code 1 is only logged with its extra value. Code 801 stops recording through the
                // camera thread with the same capture handle. All other codes are ignored.
                switch (what) {
                    case 1:
                        LOG.E(TAG, "Error code is "+extra );
                        break;
                    case 801:
                        LOG.V(TAG, "Stop record due to file size max/duration is reached!");
                        getCameraThread().stopVideoRecording(captureHandle, false, true);
                        break;
                    default:
                        break;
              
                }
            }
        });
        
        Handle timerHandle =null;
        if (mTimeoutController!= null){
            // The watchdog covers only the recorder start call; the finally block stops it whether
            // start succeeds or throws.
            timerHandle = this.mTimeoutController.startTimer("Start recording", TIMEOUT_IN_MILLISEC, mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
        }
        // Started before the recorder, so the measured duration also includes the time the start
        // call takes.
        mRecordingTimer.restart();
   
        // Continuous autofocus stays off for the whole recording and is turned back on in
        // stopVideoRecording or when start fails.
        if (m_AutoFocusController != null) {
            m_CAFDisabledHandle = m_AutoFocusController.disableContinuousAutoFocus();
        }
        
        try {
            // Writes to the camera thread's current recording path at preview resolution, using
            // the landscape-relative orientation and the camera controller's vertical view angle.
            HyperLapseRecorder.getInstance().start(
                                                   mCameraActivity,
                                                   getCameraThread().getRecordingVideoFilePath().getFullPath(),
                                                   mVideoPreviewSize.width,
                                                   mVideoPreviewSize.height,
                                                   FRAMES_PER_SECOND,
                                                   VIDEO_BITRATE_IN_MBPS,
                                                   VIDEO_DURATION_IN_MSEC,
                                                   deviceOrientation,
                                                   cc.getVerticalViewAngle());
        } catch (Exception e) {
        	LOG.E(TAG, "HyperlapseRecorder.start() failed");
            // On failure, the frame subscription, disabled autofocus and running timer are each
            // undone before rethrowing, so the next start sees the same state as the first one.
            if(mIsPreviewCallbackReady){
                getCameraThread().previewFrameRetrievedEvent.removeHandler(m_PreviewFrameReceivedHandler);
                mIsPreviewCallbackReady = false;
            }
        	// Enable continuous auto focus again
            if (m_CAFDisabledHandle != null) {
                m_AutoFocusController.enableContinuousAutoFocus(m_CAFDisabledHandle);
                m_CAFDisabledHandle = null;
            }
        	mRecordingTimer.stop();
        	// The exception reaches the caller, and the finally block still stops the watchdog.
        	throw e;
        } finally {
            // Stop timer
            if (mTimeoutController != null && timerHandle != null) {
                mTimeoutController.stopTimer(timerHandle);
            }
        }
        return true;
    }

    @Override
    public boolean stopVideoRecording(CaptureHandle captureHandle, final MediaRecorder mr) throws Throwable {
        if (mUI == null) {
            return false;
        }
        
        if(!isHyperlapseVideoActive.getValue()){
            return false;
        }
        
        // A stopped timer means no recording was started here, so stop is refused; this also keeps
        // a second stop call from saving twice.
        if (!mRecordingTimer.isStarted()) {
            return false;
        }
        mRecordingTimer.stop();
        // Wall-clock milliseconds from start to stop; this value is stored in the save task as the
        // video duration.
        long duration = mRecordingTimer.getElapsedMilliSeconds();

        // Frames stop being fed to the recorder before it is stopped.
        if(mIsPreviewCallbackReady){
            getCameraThread().previewFrameRetrievedEvent.removeHandler(m_PreviewFrameReceivedHandler);
            mIsPreviewCallbackReady = false;
        }

        Handle timerHandle = null;
        if (mTimeoutController != null) {
            timerHandle = mTimeoutController.startTimer("Stop recording", TIMEOUT_IN_MILLISEC, mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
        }
        
        try {            
            // If stop throws, autofocus is restored and the exception is rethrown, so no save task
            // is queued and endCaptureVideo is not called.
            HyperLapseRecorder.getInstance().stop();
        } catch (Exception e) {
        	LOG.E(TAG, "HyperlapseRecorder.stop() failed");
        	// Enable continuous auto focus again
            if (m_CAFDisabledHandle != null) {
                m_AutoFocusController.enableContinuousAutoFocus(m_CAFDisabledHandle);
                m_CAFDisabledHandle = null;
            }
            throw e;
        } finally {
            // Stop timer
            if (mTimeoutController != null && timerHandle != null) {
                mTimeoutController.stopTimer(timerHandle);
            }
        }

        // The task's media store hooks add the htc_type value and, once the row is inserted,
        // trigger the URI notification runnable.
        final SaveHyperlapseVideoTask task = new SaveHyperlapseVideoTask(getCameraThread());
        task.captureHandle = captureHandle;
        task.duration = duration;
        getCameraThread().saveVideo(task);
        
        // Capture ends after the save is queued and before autofocus is re-enabled.
        getCameraThread().endCaptureVideo(captureHandle);
        
        // Enable continuous auto focus again
        if (m_CAFDisabledHandle != null) {
            m_AutoFocusController.enableContinuousAutoFocus(m_CAFDisabledHandle);
            m_CAFDisabledHandle = null;
        }

        return true;
    }

    @Override
    public boolean pauseVideoRecording(CaptureHandle captureHandle, final MediaRecorder mr) throws Throwable {
    	// Don't support pause recording.
        return false;
    }

    @Override
    public boolean resumeVideoRecording(CaptureHandle captureHandle, final MediaRecorder mr) throws Throwable {
    	// Don't support resume recording.
        return false;
    }

    // ////////////////////////////////////////////////
    // CameraPlugin Implementation
    // ////////////////////////////////////////////////
    @Override
    public void enter(int flags) {
        // The flag is set first so the parameter handler and the capture methods see the mode as
        // active. handleMessage calls this with msg.arg1 as flags for message 10001.
        isHyperlapseVideoActive.setValue(this.mPropertyOwnerKey, true);
        getCameraThread().preparingParamsBeforePreviewStartEvent.addHandler(mCameraParamsSetupEventHandler);
        registerVideoResolutionProvider();
        
        // The autofocus controller is looked up once; later enters reuse the cached instance.
        if (m_AutoFocusController == null) {
            m_AutoFocusController = getCameraThreadComponent(IAutoFocusController.class);
            if (m_AutoFocusController == null) {
                LOG.E(TAG, "Cannot find IAutoFocusController interface");
            }
        }
        LOG.V(TAG, "enter, set isHyperlapseVideoActive as true");
    }

    @Override
    public void exit(int flags) {
        // After the handler is removed it no longer resets the parameters, so video-hdr and
        // video-mode are reset directly below.
        isHyperlapseVideoActive.setValue(this.mPropertyOwnerKey, false);
        getCameraThread().preparingParamsBeforePreviewStartEvent.removeHandler(mCameraParamsSetupEventHandler);
        CameraController cameraController = getCameraController();
        if (cameraController != null) {
            // Reset hyperlapse-specific parameters
            cameraController.setCameraParameter("video-hdr", "false");
            cameraController.setCameraParameter("video-mode", "0");
            cameraController.doSetCameraParameters();	//To apply parameter change
            LOG.V(TAG, "set video-hdr:false , video-mode:0");
        }
        
        // Puts back the resolution provider that enter() replaced.
        restoreVideoResolutionProvider();
        LOG.V(TAG, "exit, set isHyperlapseVideoActive as false");
    }

    // ////////////////////////////////////////////////
    // IRemainingStorageEstimator Implementation
    // ////////////////////////////////////////////////
    @Override
    public long estimateRemainingPhotoCount(IStorage storage, long totalBytes) {
    	// Don't estimate photo count.
        return -1;
    }

    /**
     * Returns -1 when inactive. Otherwise it assumes 1024 * 768 = 786,432 bytes per second, so
     * 786,432,000 free bytes give 1000 seconds; integer division drops any partial second.
     */
    @Override
    public long estimateRemainingRecordingSeconds(IStorage storage, long bytes) {
        if(!isHyperlapseVideoActive.getValue()){
            return -1;
        }

        long bytesRequiredOnOneSecond = 1024 * 768;// 0.75 mega bytes per second on Hyperlapse video
        
        return bytes / bytesRequiredOnOneSecond; // Notice: the return type of this function is seconds.
    }

    // ////////////////////////////////////////////////
    // IOperationController Implementation
    // ////////////////////////////////////////////////

    @Override
    protected void initializeOverride() {
        // Look for UI component
        this.mUI = this.getUIComponent(HyperlapseVideoUI.class);
        // The UI, activity and timeout controller may each be null. While mUI is null, both
        // capture methods return false until message 10000 supplies the UI.
        this.mCameraActivity = this.getCameraActivity();
        this.mTimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
        
        // Registered once per initialization; it forwards message 10004 to the UI only while
        // hyperlapse is active.
        registerCaptureFailedEventCallback();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Message 10000 sets the UI component, 10001 calls enter and 10002 calls exit, each with
        // arg1 as flags; other codes are ignored.
        switch (msg.what) {
        case 10000:
            this.mUI = (HyperlapseVideoUI) msg.obj;
            break;
        case 10001:
            enter(msg.arg1);
            break;
        case 10002:
            exit(msg.arg1);
            break;
        }
    }

    // ////////////////////////////////////////////////
    // Private methods
    // ////////////////////////////////////////////////

    // Setup parameters before starting preview
    private void setupParamsBeforeStartingPreview(CameraController cameraController) {

        // Called only while active in video mode. The reset paths in the event handler and in
        // exit() set video-mode back to "0", but neither resets picture-size.
        cameraController.setCameraParameter("video-mode", "10");
        cameraController.setCameraParameter("picture-size", "1280x720");
        
        
        ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
        if (resolutionManager != null) {
            Size PreviewSize = resolutionManager.videoPreviewSize.getValue();
            
            // Formats the size as width x height, so 1280 by 720 becomes "1280x720". Without a
            // resolution manager, preview-size is left unchanged.
            String strSize = Integer.toString(PreviewSize.width) + "x" + Integer.toString(PreviewSize.height);
            cameraController.setCameraParameter("preview-size", strSize);
        }
    }

    private void registerCaptureFailedEventCallback(){
        getCameraThread().captureFailedEvent.addHandler(new EventHandler<EventArgs>() {
            
            @Override
            public void onEventReceived(Event<EventArgs> sender, Object connector, EventArgs e) {
                if(isHyperlapseVideoActive.getValue()){
                    sendMessage(mUI, 10004);
                }
            }
        });
    }
    // ////////////////////////////////////////////////
    // Private inner classes
    // ////////////////////////////////////////////////
    private final class SaveHyperlapseVideoTask extends SaveVideoTask {
        /**
         * A non-static inner class, so its callbacks can reach the controller's fields and the
         * notify runnable.
         */
        public SaveHyperlapseVideoTask(CameraThread cameraThread) {
            super(cameraThread);
        }
        
        @Override
        protected ContentValues prepareMediaStoreValues(Path filePath) {
            // Returns a new ContentValues that holds only the htc_type entry for the saved file.
            ContentValues mediaInfo= new ContentValues();
            mediaInfo.put("htc_type", 2097152);
            return mediaInfo;
        }
        
        @Override
        protected void onMediaStoreDataInserted(boolean succeeded, MediaInfo mediaInfo) {
            // Notify the content URI asynchronously on the camera thread
            synchronized (this) {
                // succeeded is not checked, so the URI is stored and the runnable posted in either
                // case. The lock is held on this task instance.
                mLatestContentUri = mediaInfo.contentUri;
                getCameraThread().invokeAsync(mNotifyMotionDataAndUriIsReadyRunnable);
            }
        }
        
    }
    
    /**
     * Finds the resolution manager once and installs the fixed 720p provider with the argument 2,
     * keeping the handle for restore. If the manager is missing, nothing is installed and restore
     * later does nothing.
     */
    private void registerVideoResolutionProvider() {
        if (mCaptureResolutionManager == null) {
            mCaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
            if (mCaptureResolutionManager == null) {
                LOG.E(TAG, "linkToComponents() - Cannot find ICaptureResolutionManager interface");
            }
        }
        
        if(mCaptureResolutionManager != null){
            mResolutionProviderHandle = mCaptureResolutionManager.setVideoResolutionProvider(mResolutionProvider, 2);
        }
    }
    
    private void restoreVideoResolutionProvider() {
        if(mResolutionProviderHandle != null){
            // Uses the same argument 2 as registration; clearing the handle makes a repeated exit
            // skip the restore.
            mCaptureResolutionManager.restoreVideoResolutionProvider(mResolutionProviderHandle, 2);
            mResolutionProviderHandle = null;
        }
    } 
}
