package com.htc.camera2;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveVideoTask;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import java.util.concurrent.Semaphore;

/// <summary>
/// Camera thread to access hardware camera device.
/// </summary>
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Public fields
	/// <summary>
	/// Camera storage.
	/// </summary>
	
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);
	/// DCF configuration for video file in 'DCIM' directory
    public static final DCFInfo VIDEO_DCF_INFO = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100, Integer.MAX_VALUE);
    /// Default shutter sound resource
    public static final int DEFAULT_SHUTTER_SOUND = (FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound() ? R.raw.camera_click_5_plus : R.raw.camera_click);
    /// Current camera type.
    public Property<CameraType> cameraType;
    public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;
	public Property<Boolean> isPreviewStarted;
    public Property<CameraMode> mode;
    public Property<Object> previewOutputTarget;
    public Event<CameraPreviewEventArgs> previewStartFailedEvent;
	public Event<CameraPreviewEventArgs> previewStartedEvent;
    public Event<CameraPreviewEventArgs> previewStartingEvent;
    public Event<EventArgs> previewStoppedEvent;
    public Event<EventArgs> previewStoppingEvent;
    public Property<RecordingState> recordingState;
    public Property<StorageState> storageState;
    public Property<TakingPictureState> takingPictureState;
	
	// Private fields
    private CameraAPI mCameraAPI = CameraAPI.V1;
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None; 
    // Components
    private CameraThreadComponentFactory mComponentFactory;
    private CameraThreadComponentManager mComponentManager;
    // IO interface
    private IMediaFileWriter mMediaFileWriter;
    private volatile Handle mOpenCameraEndProfTimer;
    // To calculate the duration of recording
    private StopWatch mRecordingTimer = new StopWatch();
    // Recording video file format
    private FileFormat mRecordingVideoFileFormat;
    // Recording video file path only for MediaRecorder
    private Path mRecordingVideoFilePath;
    // Shutter sound handle
    private Handle mShutterSoundHandle;
    
    private volatile Handle mStartPreviewStartProfTimer;
    private volatile Handle mStartPreviewEndProfTimer;
    private volatile Handle mFirstPreviewCallbackProfTimer;
    private boolean mCanStartPreview = true;
    private boolean mCanSetPreviewCallback;
    /**
     * The preview callback is installed only while this is zero or less.
     */
    private int mPreviewCallbackDisableCounter;
    private Surface mPersistentSurface;
    private IAudioManager mAudioManager;
    // Camera device controller
    private CameraController mCamController;    
    private Handle           mPreviewCallbackTimerHandle;
    private IOperationTimeoutController mTimeoutController;
    private MainHandler mCameraHandler;	
    private final IOperationTimeoutController.TimeoutCallback mStartPreviewCallbackTimeoutCallback;
    
    /**
     * Owner key passed to every setValue on the public properties.
     */
    private final Object mPropertyOwnerKey = new Object();  
	Handle m_HandleStartPreview;

	private boolean isMediaRecorderPrepare;
	
	private boolean mIsFirstTimeToStartPreview = true;
	private boolean mIsFirstPreviewStartAfterOpeningCamera = true;
	private HTCCamera mCameraActivity = null;
	/**
	 * stopVideoRecording waits on this when a caller asks to block until recording stops.
	 */
	private final Semaphore m_SemaphoreRecording;
	
	@SuppressWarnings("unused")
	private CameraPreviewStartResult startPreviewDirectlyInternal(Handle handle, boolean bCalledFromRestartPreview)
    {
        LOG.V("CameraThread", "startPreviewDirectlyInternal() - start");
        LOG.V("CameraThread", "startPreviewDirectlyInternal() - Handle : ", handle);
        // Changed only on the paths below; an exception keeps UnknownError.
        CameraPreviewStartResult result = CameraPreviewStartResult.UnknownError;

        // Check camera
        if (this.mCamController == null)
        {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - No camera");
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle,
                    CameraPreviewStartResult.InvalidState));
            return CameraPreviewStartResult.InvalidState;
        }
        else if(!this.mCanStartPreview)
        {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - Cannot start preview, CanStartPreview = False");
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle,
                    CameraPreviewStartResult.InvalidState));
            return CameraPreviewStartResult.InvalidState;
        }
        else if (this.isPreviewStarted.getValue().booleanValue())
        {
            LOG.V("CameraThread", "startPreviewDirectlyInternal() - Already previewing");
        	this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	// When a driver-callback timer is still pending, the first-frame event is not raised
        	// here.
        	if(this.mPreviewCallbackTimerHandle == null)
            	this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	
            return CameraPreviewStartResult.Successful;
        }

        // Clear storage full state
        if (this.storageState.getValue() == StorageState.Full)
            this.storageState.setValue(this.mPropertyOwnerKey, StorageState.OK);

        // Raise preview starting event
        this.previewStartingEvent.raise(this, new CameraPreviewEventArgs(handle, null));
        // Stop here and return successful if already previewing 
        // after preview starting event handling
        if (this.isPreviewStarted.getValue().booleanValue())
        {
            LOG.V("CameraThread", "startPreviewDirectlyInternal() - Already previewing in previewStarting event");
        	this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
        	if(this.mPreviewCallbackTimerHandle == null)
        		this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));

            return CameraPreviewStartResult.Successful;
        }

        // Start preview
        boolean skipPreviewStartedEventCallbackByResourceLock = false;
        try {
            // The activity's preview-resource lock is held for the whole surface wait and start,
            // up to about 5 s. startPreviewSilently uses the same lock.
            synchronized(this.mCameraActivity.getPreviewResourceLock()) {

                // Wait until UI preview adapter is available
                boolean isPreviewAdapterAvailable = true;
                Object previewOutputTarget = this.previewOutputTarget.getValue();
                if (previewOutputTarget instanceof ExternalOESTexture) {
                    isPreviewAdapterAvailable = ((ExternalOESTexture) previewOutputTarget).isAvailable();
                }
                else if (previewOutputTarget instanceof SurfaceHolder) {
                    SurfaceHolder surfaceHolder = (SurfaceHolder) previewOutputTarget;
                    // The surface is polled every 10 ms for up to 5000 ms. If it never becomes
                    // valid, the flag stays false and the result is InvalidState. Any other target
                    // type, including null, counts as available.
                    final long maxWaitTimeoutMs = 5000;
                    final long waitTimeSliceMs = 10;
                    final long startTime = SystemClock.elapsedRealtime();
                    isPreviewAdapterAvailable = surfaceHolder.getSurface().isValid();
                    while (!isPreviewAdapterAvailable) {
                        if (SystemClock.elapsedRealtime() - startTime >= maxWaitTimeoutMs) {
                            LOG.E("CameraThread", "startPreviewDirectlyInternal() - SurfaceHolder is not ready in 5 secs");
                            break;
                        }
                        try {
                            // An interrupt is ignored and polling goes on until the surface is
                            // valid or the time runs out.
                            Thread.sleep(waitTimeSliceMs);
                        }
                        catch (InterruptedException ex) {
                            // Do nothing
                        }
                        isPreviewAdapterAvailable = surfaceHolder.getSurface().isValid();
                    }
                }

                if (this.mCameraActivity.isPreviewResourceReady() && isPreviewAdapterAvailable) {

                    Trace.beginSection("CameraThread.StartPreview");
                    this.mStartPreviewStartProfTimer = Profiler.startTimer("CameraThread.StartPreview.Start");
                    if (this.mIsFirstTimeToStartPreview) {
                        Profiler.checkInterval(this.mCameraActivity.getOnCreateProfTimer(), this.mStartPreviewStartProfTimer);
                    }
                    // Cleared only when the start actually reaches the camera, so a failed
                    // resource check keeps it for the next attempt.
                    if (this.mIsFirstPreviewStartAfterOpeningCamera) {
                        this.mIsFirstPreviewStartAfterOpeningCamera = false;
                        Profiler.checkInterval(this.mOpenCameraEndProfTimer, this.mStartPreviewStartProfTimer);
                        Profiler.checkInterval(this.mCameraActivity.getOnPreviewSurfaceCreatedProfTimer(), this.mStartPreviewStartProfTimer);
                    }

                    // The driver-callback timer (5000 ms) is only armed for API V1 on HTC, non-MTK
                    // devices whose driver preview is not yet running. In every other case the
                    // started and first-frame events are raised by this method below.
                    if (this.mTimeoutController != null &&    !this.mCamController.isDriverPreviewStarted() && DisplayDevice.isHtcDevice() && !DisplayDevice.isMTKPlatform() && this.mCamController.getCameraAPI() != CameraAPI.V2) {
                        this.mPreviewCallbackTimerHandle = this.mTimeoutController.startTimer("startPreview driver callback", 5000L, this.mStartPreviewCallbackTimeoutCallback, this, handle);
                    }
                    else {
                        skipPreviewStartedEventCallbackByResourceLock = true;
                    }
                    // In a V2 video session, the media recorder surface is handed to the
                    // controller before startPreview, and only when the recorder is not yet
                    // prepared.
                    if (FeatureConfig.enableVideoAPI2() && this.mCaptureSessionType == CaptureSessionType.CaptureSession_Video && !this.isMediaRecorderPrepare){
                    	this.createMediaRecorder(false, true, true);
                    	this.mCamController.setMediaRecorderSurface(this.mPersistentSurface);
                    }
                    
                    LOG.V("CameraThread", "startPreviewDirectlyInternal() - mCameraDevice.startPreview() - start");
                    this.mCamController.startPreview();
                    LOG.V("CameraThread", "startPreviewDirectlyInternal() - mCameraDevice.startPreview() - end");
                    this.mStartPreviewEndProfTimer = Profiler.startTimer("CameraThread.StartPreview.End");
                    Trace.endSection();
                    Profiler.checkInterval(this.mStartPreviewStartProfTimer, this.mStartPreviewEndProfTimer);

                    this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
                    result = CameraPreviewStartResult.Successful;
                }
                else {
                    LOG.E("CameraThread", "startPreviewDirectlyInternal() - Preview resource is unavailable");
                    result = CameraPreviewStartResult.InvalidState;
                }
            }
        }
        catch (Throwable ex) {
            LOG.E("CameraThread", "startPreviewDirectlyInternal() - Start preview failed", ex);
            result = CameraPreviewStartResult.UnknownError;
            // Clearing the timer handle makes later "already previewing" paths treat no driver
            // callback as pending.
            if (this.mPreviewCallbackTimerHandle != null) {
                this.mTimeoutController.stopTimer(this.mPreviewCallbackTimerHandle);
            }
            this.mPreviewCallbackTimerHandle = null;
        }

        // Runs once after the first attempt, whether it succeeded or failed. Normal components are
        // created with auto-initialization off, and it is switched back on afterwards.
        if (this.mIsFirstTimeToStartPreview){
        	this.mIsFirstTimeToStartPreview = false;
        	this.mComponentManager.enableAutoInitialization(false);
            this.mComponentFactory.createComponents(ComponentCategory.Normal);
            this.mComponentManager.enableAutoInitialization(true);
            this.linkToOptionalServiceComponents();
        }	        

        if (this.isPreviewStarted.getValue().booleanValue()){                      
            // Raise preview started event
            boolean bNeedDelayPreviewStartedEvent = false;
            // With V2 the started event is not raised here but deferred; with V1 it is raised
            // immediately.
            if(this.mCameraAPI == CameraAPI.V2){
            	bNeedDelayPreviewStartedEvent = true;
            }	            
            if(!bNeedDelayPreviewStartedEvent)
	            this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle,
	                    CameraPreviewStartResult.Successful));
        	// The timer condition above excludes V2, so with V2 this flag is always true and the
        	// delayed path is always used.
        	if(skipPreviewStartedEventCallbackByResourceLock){
        		        		
        		if(bNeedDelayPreviewStartedEvent)
        		{
	        		// Raise preview started event later from the camera handler
	        		m_HandleStartPreview = handle;
	                // The handle is kept in m_HandleStartPreview for the delayed message, which is
	                // sent 100 ms later.
	                MessageHandler.sendUniqueEmptyMessageDelayed(this.mCameraHandler, 10101, 100);        			
        		}
        		else
        		{
        			this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));            	
        			this.mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
                    Profiler.checkInterval(this.mStartPreviewEndProfTimer, this.mFirstPreviewCallbackProfTimer);        			
        		}
           	}

        	
            // Change preview and recording state
            this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);

            // The recording state goes back to Ready only in video mode; the taking-picture state
            // always does.
            if (this.mode.isValueEquals(CameraMode.Video)) // Reset to Ready for video
                this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Ready);
        }
        else {
            // Raise preview start failed event
            this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, result));
        }
        // Set preview callback
        if (this.isPreviewStarted.getValue().booleanValue()){
        	// The preview callback is only installed when no message 10003 is pending. The flag is
        	// still set when the counter blocks it, so the callback can be installed later.
        	if(!this.mCameraHandler.hasMessages(10003))
        	{
	        	this.mCanSetPreviewCallback = true;
        		// A positive disable counter holds the callback back.
        		if(this.mPreviewCallbackDisableCounter <= 0)
        			this.setupPreviewCallback();
        	}
        }

        // The shutter sound is loaded once and then reused.
        if (this.mShutterSoundHandle == null && this.mAudioManager != null)
            this.mShutterSoundHandle = this.mAudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
        
        // Analytic events
		if (this.mode.getValue() == CameraMode.Photo) {
			LOG.I("[ANALYTIC_com.htc.camera2]", "[camera_preview]complete");
		} else {
			LOG.I("[ANALYTIC_com.htc.camera2]", "[camcorder_preview]complete");
		}
		
		LOG.V("CameraThread", "startPreviewDirectlyInternal() - end");
        return result;
    }	
    
    
    /// <summary>
    /// Start preview silently.
    /// </summary>
    /// <returns>Operation result.</returns>
    public final CameraPreviewStartResult startPreviewSilently()
    {
        return this.startPreviewSilently(false);
    }


    /// <summary>
    /// Start preview silently.
    /// </summary>
    /// <param name="stopPreviewFirst">True to stop preview before starting it.</param>
    /// <returns>Operation result.</returns>
    public final CameraPreviewStartResult startPreviewSilently(boolean stopPreviewFirst)
    {
        // Unlike the full start, this raises no events and leaves isPreviewStarted and the other
        // states untouched.
        this.threadAccessCheck();

        // Check state
        if (this.mCamController == null)
        {
            LOG.E("CameraThread", "startPreviewSilently() - Camera is not open");
            return CameraPreviewStartResult.InvalidState;
        }

        // Start preview
        synchronized(this.mCameraActivity.getPreviewResourceLock())
        {
        	// Returns before touching the camera if the activity reports its preview resource is
        	// not ready.
        	if (!this.mCameraActivity.isPreviewResourceReady())
            {
                LOG.E("CameraThread", "startPreviewSilently() - Preview resource is unavailable");
                return CameraPreviewStartResult.InvalidState;
            }
	        try
	        {
	        	// A stop failure is reported as UnknownError, the same as a start failure.
	        	if(stopPreviewFirst)
	        		this.mCamController.stopPreview();
	            LOG.V("CameraThread", "startPreviewSilently() - mCameraDevice.startPreview() - Start");
	            this.mCamController.startPreview();
	            LOG.V("CameraThread", "startPreviewSilently() - mCameraDevice.startPreview() - End");
	        }
	        catch (Throwable ex)
	        {
	            LOG.E("CameraThread", "startPreviewSilently() - Start preview failed", ex);
	            return CameraPreviewStartResult.UnknownError;
	        }
        }

        // All done
        return CameraPreviewStartResult.Successful;
    }
    
    /// <summary>
    /// Cancel the scheduled operations that are waiting to execute for starting preview.
    /// </summary>
    public final void cancelStartingPreview()
    {
    	 // Only removes messages still waiting in the queue; a start that is already running goes
    	 // on.
    	 MessageHandler.removeMessages(this.mCameraHandler, 0x2711);
         MessageHandler.removeMessages(this.mCameraHandler, 0x2712);
    }       
    
    /// <summary>
    /// Restart preview asynchronously.
    /// </summary>
    /// <param name="cameraType">Type of camera.</param>
    /// <returns>Operation handle.</returns>
    public final Handle restartPreview(final CameraType cameraType)
    {
        // The handle is created before dispatch, so the caller gets it at once even when the work
        // runs later.
        final Handle handle = new SessionHandle("RestartPreview");
        LOG.V("CameraThread", "restartPreview() - Create handle : ", handle);

        if (Thread.currentThread() != this)
        {
            LOG.V("CameraThread", "restartPreview() - Called from another thread");
            // Stop and start run back to back inside one task on the camera thread.
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    CameraThread.this.stopPreview();
                    CameraThread.this.startPreviewInternal(handle, cameraType, true);
                }
            });
        }
        else
        {
        	// On the camera thread stopPreview() runs inline, so preview is stopped before the
        	// start begins.
        	this.stopPreview();
            this.startPreviewInternal(handle, cameraType, true);
        }

        return handle;
    }           
    
    /// <summary>
    /// Save video file.
    /// </summary>
    /// <param name="task">Task information.</param>
    public final void saveVideo(SaveVideoTask task)
    {
        // Only fields the task leaves unset are filled in, and the task object itself is changed.
        this.threadAccessCheck();

        // Check parameter
        if (task == null)
        {
            Debugger.printArgumentNullLog("task");
            throw new IllegalArgumentException();
        }

        // Create media object
        if (this.mMediaFileWriter != null)
        {
        	if(task.filePath == null)
        		task.filePath = this.mRecordingVideoFilePath;
            if (task.dcfInfo == null)
                task.dcfInfo = VIDEO_DCF_INFO;
            // A duration of zero or less is replaced by the elapsed time of the recording timer.
            if (task.duration <= 0)
                task.duration = this.mRecordingTimer.getElapsedMilliSeconds();
            if (task.fileFormat == null)
                task.fileFormat = this.mRecordingVideoFileFormat;
            if (task.storage == null)
                task.storage = this.getProperty(PROPERTY_STORAGE);
            // A null result is only logged; the caller is not told.
            if (this.mMediaFileWriter.saveMedia(task) == null)
                LOG.E("CameraThread", "saveVideo() - Cannot save video information");
        }
        else
            LOG.E("CameraThread", "saveVideo() - No IMediaFileWriter interface");
    }
    
	/// <summary>
    /// Stop preview asynchronously.
    /// </summary>
    public final void stopPreview()
    {
        this.stopPreview(false);
    }
    
    
    /// <summary>
    /// Stop preview.
    /// </summary>
    /// <param name="isSynchronous">True to stop preview synchronuously. Default is False</param>
    public final void stopPreview(boolean isSynchronous)
    {
        // Each synchronous call gets its own new lock object; null selects the asynchronous path.
        this.stopPreview(isSynchronous ? new Object() : null);
    }
    
    
    /// <summary>
    /// Stop preview.
    /// </summary>
    /// <param name="syncLock">Synchronous lock. Null means asynchronous.</param>
    private final void stopPreview(final Object syncLock)
    {
        // On the camera thread the stop always runs inline, even when called as asynchronous.
        if (Thread.currentThread() == this)
        {
        	LOG.V("CameraThread", "stopPreview() - start sync");
            if (syncLock == null)
                this.stopPreviewInternal();
            else
            {
                synchronized (syncLock)
                {
                    this.stopPreviewInternal();
                    syncLock.notifyAll();
                }
            }
            LOG.V("CameraThread", "stopPreview() - end sync");
        }
        else if (this.mCameraHandler != null)
        {
            if (syncLock == null)
            {
            	LOG.V("CameraThread", "stopPreview() - start async");
                this.invokeAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CameraThread.this.stopPreviewInternal();
                    }
                });
                LOG.V("CameraThread", "stopPreview() - end async");
            }
            else
            {                
                // syncLock is held while the task is posted and until wait() releases it. The
                // camera thread's synchronized(syncLock) and notifyAll therefore cannot run before
                // this thread is waiting, so the notification cannot be lost.
                synchronized (syncLock)
                {
                	LOG.V("CameraThread", "stopPreview() - start sync (cross-thread)");
                    this.invokeAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs again on the camera thread, where it takes the inline branch
                            // and notifies the waiter.
                            CameraThread.this.stopPreview(syncLock);
                        }
                    });
                    try
                    {
                        syncLock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // On interrupt the caller returns without knowing whether preview has
                        // stopped.
                        LOG.E("CameraThread", "stopPreview() - Interrupted", ex);
                    }
                    LOG.V("CameraThread", "stopPreview() - end sync (cross-thread)");
                }
            }
        }
        else
        {
            // Off the camera thread with no handler, nothing is stopped and a synchronous caller
            // returns at once.
            LOG.E("CameraThread", "Cannot stop preview because there is no handler for camera thread");
        }        
    }
    
    
    /// <summary>
    /// Stop preview internally.
    /// </summary>
    private void stopPreviewInternal()
    {
        // Does nothing when preview is not started.
        if (this.isPreviewStarted.getValue().booleanValue())
        {
        	// The flag is cleared before the callback is removed, so the start path will not
        	// install it again until preview restarts.
        	this.mCanSetPreviewCallback = false;
        	this.clearPreviewCallback();
        	this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
        	this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
            this.previewStoppingEvent.raise(this, EventArgs.empty);
  	    	// The driver-callback timer is stopped so it cannot fire after preview has stopped.
  	    	if (this.mPreviewCallbackTimerHandle != null)
            {
                this.mTimeoutController.stopTimer(this.mPreviewCallbackTimerHandle);
            	this.mPreviewCallbackTimerHandle = null;
            }
            // Stop preview
            LOG.V("CameraThread", "before stopPreview");
            this.mCamController.stopPreview();
            LOG.V("CameraThread", "after stopPreview");
            // With V2 and a reprocessable session, stopping still raises the started event for the
            // last deferred handle, so a pending start handle gets its result.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && this.mCameraAPI == CameraAPI.V2) {
	            if(m_HandleStartPreview != null){
	            	LOG.V("CameraThread", "stoppreview() previewStartedEvent");
		            this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));
	            }
            }
            // Raise preview stopped event
            this.previewStoppedEvent.raise(this, EventArgs.empty);            

            // Change state
            this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
            // The output target is cleared, so a new one must be set before the next start.
            this.previewOutputTarget.setValue(this.mPropertyOwnerKey, null);
        }
    }    
    
    /// <summary>
    /// Stop video recording.
    /// </summary>
    public final void stopVideoRecording(final CaptureHandle handle, final boolean playShutterSound, boolean wait)
    {
        // Check state
        if (handle == null)
        {
            LOG.E("CameraThread", "stopVideoRecording() - Null handle");
            return;
        }
        
        LOG.V("CameraThread", "stopVideoRecording() - Handle : '", handle.name, "'");

        // Perform stop recording
        final Semaphore localSemaphore = new Semaphore(0);
        boolean isCameraThread = (Thread.currentThread() == this);
        if (!isCameraThread)
        {
            if (this.mCameraHandler != null)
            {
                LOG.V("CameraThread", "stopVideoRecording() - Stop recording asynchronuously");
                this.invokeAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The release comes before the stop call. The waiting caller wakes when
                        // this task starts, not when it finishes; the full wait comes from
                        // m_SemaphoreRecording.
                        localSemaphore.release();
                        CameraThread.this.stopVideoRecordingInternal(handle, playShutterSound, false);
                    }
                });
            }
            else
            {
                LOG.E("CameraThread", "stopVideoRecording() - No camera thread handler");
                // Released even when there is no handler, so a caller that asked to wait is not
                // blocked forever.
                localSemaphore.release();
            }
        }
        else
        {
            localSemaphore.release();
            this.stopVideoRecordingInternal(handle, playShutterSound, false);
        }

        // Wait for recording stop
        if (wait && !isCameraThread)
        {
            LOG.W("CameraThread", "stopVideoRecording() - Wait for recording stop - start");
            try
            {
                localSemaphore.acquire();
                this.m_SemaphoreRecording.acquire();
                this.m_SemaphoreRecording.release();
            }
            catch (InterruptedException ex)
            {
                LOG.E("CameraThread", "stopVideoRecording() - Wait for recording stop - interrupted", ex);
            }
            LOG.W("CameraThread", "stopVideoRecording() - Wait for recording stop - end");
        }
    }    
    
}
