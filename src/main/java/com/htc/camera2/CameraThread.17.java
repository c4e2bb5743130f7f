package com.htc.camera2;
import android.graphics.RectF;
import android.location.Location;
import android.media.CameraProfile;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.SaveMediaTaskInfo;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.ui.IFocusIndicator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Camera controlling thread.
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Camera properties.
	/// [Property][ReadOnly] Whether preview started or not.
	public Property<Boolean> isPreviewStarted;
	/// [Property||ReadOnly] Camera mode.
	public Property<CameraMode> mode;
	/// [Property||ReadOnly] Type of current camera.
	public Property<CameraType> cameraType;
	/// [Property||ReadOnly] Whether continuous auto-focus is supported or not.
	public Property<Boolean> isContinuousAFSupported;
	/// [Property][ReadOnly] Whether has enough internal data space or not.
	public Property<Boolean> hasEnoughInternalDataSpace;
	/// [Property||ReadOnly] Recording state.
	public Property<RecordingState> recordingState;
	/// [Property||ReadOnly] State of taking picture.
	public Property<TakingPictureState> takingPictureState;
	/// [Property||ReadOnly] Rotation of capture.
	public Property<UIRotation> captureRotation;
	
	// Properties.
	/// [Property||ReadOnly] Working storage.
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);
	
	// Events.
	/// [Event] Called when capturing is starting.
	public Event<CaptureEventArgs> captureStartingEvent;
	/// [Event] Called when capturing started.
	public Event<CaptureEventArgs> captureStartedEvent;
	/// [Event] Called to setup native camera parameters before taking picture.
	public Event<CameraParamsSetupEventArgs> preparingParamsBeforeTakingPictureEvent;
	/// [Event] Called before capturing to inform focus areas.
	public static final EventKey<FocusAreasEventArgs> EVENT_FOCUS_BEFORE_CAPTURING = new EventKey<FocusAreasEventArgs>("FocusBeforeCapturing", FocusAreasEventArgs.class, CameraThread.class);
	
	
	// Constants.
	public static final int DEFAULT_SHUTTER_SOUND = (FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound()) ? R.raw.camera_click_5_plus : R.raw.camera_click;
	
	// Private fields.
	private volatile Handle mAutoFocusEndProfTimer;
	private volatile Handle mAutoFocusStartProfTimer;
	private volatile Handle mTakePictureStartProfTimer;
	
	private IAutoFocusController mAutoFocusController;
	private IStorageManager mStorageManager;
	private ISettingsManager mSettingsManager;
	private ICaptureModeManager mCaptureModeManager;
	private CameraThreadComponentManager mComponentManager;
	private ILocationManager mLocationManager;
	private IAudioManager mAudioManager;
	private IOperationTimeoutController mTimeoutController;
	
	private Handle mJpegCallbackTimerHandle;
	
	private boolean mIsGeoTaggingEnabled;
	private Location mLocation;
	
	private volatile CaptureHandle          mCurrentPhotoCaptureHandle;
	private boolean mIsCaptureCanceledEventNeeded;
	private volatile IPreCaptureAutoFocusHandler mPreCaptureAutoFocusHandler;
	
	private volatile IPhotoCaptureHandler          mPhotoCaptureHandler;
	
    private final Object mPropertyOwnerKey = new Object();
    /**
     * Handle of the default pre-capture focus; the focus callbacks compare against it to resume
     * the capture.
     */
    private Handle mPreCaptureAFHandle;
    private int mCaptureOrientation;
    private CameraAPI mCameraAPI = CameraAPI.V1;
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
	
    /**
     * While true, pre-capture focus is skipped.
     */
    private boolean mIsFirstFrameCached = true;
    private RectF[] m_LatestFocusAreas = null;
    /**
     * While any handle is held, pre-capture focus is skipped.
     */
    private final ArrayList<Handle> mPreCaptureAFDisableHandles = new ArrayList<>();
    private HTCCamera mCameraActivity = null;
    private boolean mCanStartPreview = true;
    private final com.htc.camera2.base.EventHandler<DriverCallBackEventArgs> mJpegReceivedHandler;
    private final com.htc.camera2.base.EventHandler<ImageEventArgs> mPostviewReceivedHandler;
    private CameraController mCamController;
    private final IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback mPreCaptureAutoFocusCallback;
    
    private Handle mShutterSoundHandle;
    
    /**
     * Runs in two passes. The first call (isAdvanceMatrixFocus false) needs state Ready; if
     * pre-capture focus starts, it sets Starting and returns. The auto-focus callbacks then call
     * back in with isAdvanceMatrixFocus true, which needs Starting and skips the storage, internal
     * space and queue checks. captureHandle must not be null, since it is dereferenced before any
     * check.
     */
    private void takePictureInternal(CaptureHandle captureHandle, boolean checkMediaStorage, boolean isAdvanceMatrixFocus)
    {
    	LOG.W("CameraThread", "takePictureInternal(checkStorage = "+checkMediaStorage+", isFocusLocked = "+isAdvanceMatrixFocus+") - Start");
    	LOG.V("CameraThread", "takePictureInternal() - Handle : '", captureHandle.name, "' [", Integer.valueOf(captureHandle.hashCode()), "]");
    	
    	// Check camera controller.
    	if(mCamController == null)
    	{
    		LOG.E("CameraThread", "takePictureInternal() - Camera is closed");
    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
    		return;
    	}
    	if(!isAdvanceMatrixFocus)
    	{
	    	// Check state.
	    	if(!this.takingPictureState.isValueEquals(TakingPictureState.Ready))
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - Current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
	    		return;
	    	}
    	}
    	else 
    	{
    		// Check state.
	    	if(!this.takingPictureState.isValueEquals(TakingPictureState.Starting))
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - Current taking picture state : " + String.valueOf(this.takingPictureState.getValue()));
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
	    		return;
	    	}
    	}
    	
    	// Check storage.
    	if(checkMediaStorage)
    	{
	    	LOG.V("CameraThread", "takePictureInternal() - Check storage");
	    	if(!checkCanTakePicture())
	    	{
	    		LOG.E("CameraThread", "takePictureInternal() - No available storage space");
	    		this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.StorageError);
	    		return;
	    	}
    	}
    	if (!isAdvanceMatrixFocus) 
    	{
			// Check internal space.
			this.checkInternalDataSpace();
			// checkInternalDataSpace refreshes the property just before it is read.
			if (!this.hasEnoughInternalDataSpace.getValue())
			{
				LOG.E("CameraThread", "takePictureInternal() - Low internal data space");
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.LowInternalDataSpace);
				return;
			}
		}
    	
    	if(!isAdvanceMatrixFocus)
			{
				// Check media queue state.
				if (!this.checkMediaQueueState()) {
					LOG.E("CameraThread", "takePictureInternal() - Image queue is full");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.ImageQueueIsFull);
            return;
        }
			}
        
        // The shutter sound is loaded once and the handle reused on later captures.
        if(this.mShutterSoundHandle == null && mAudioManager != null) {
			this.mShutterSoundHandle = this.mAudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
        }
        
        // Check video recording state.
        switch(this.recordingState.getValue())
        {
        	// Recording is not active, but the capture fails if the mode is still video.
        	case Ready:
        	case Preparing:
        	{
				if(this.mode.isValueEquals(CameraMode.Video))
				{
					LOG.E("CameraThread", "takePictureInternal() - Camera Mode is still video");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
					return;
				}
				break;
			}
			case Paused: 
			case Started: {
				// A picture while recording is paused or running needs video snapshot support.
				if(!DisplayDevice.supportVideoSnapshot())
				{
					LOG.E("CameraThread", "takePictureInternal() - Video snapshot is not supported");
					this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
					return;
				}
			    LOG.W("CameraThread", "takePictureInternal() - Taking picture during video recording");
				break;
			}
			default:
			{	
				LOG.E("CameraThread", "takePictureInternal() - Current recording state : " + String.valueOf(this.recordingState.getValue()));
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.InvalidState);
				return;
			}
        }
        
        
        // Start preview.
        boolean isPreviewJustStarted = false;
        if(!this.isPreviewStarted.getValue())
        {
        	LOG.W("CameraThread", "takePictureInternal() - Start preview");
        	if(this.startPreviewSilently() != CameraPreviewStartResult.Successful)
        	{
				LOG.E("CameraThread", 
						"takePictureInternal() - Cannot start preview");
				this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.DriverFail);
        		return;
        	}
        	this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
        	isPreviewJustStarted = true;
        }
        
        // Preview restarts stay blocked from here; in this method only the failure path re-enables
        // them.
        this.mCanStartPreview = false;
        
        // Start capturing.
        this.mCurrentPhotoCaptureHandle = captureHandle;
        // The starting event is raised only when setValue reports success, so on the re-entry,
        // where the state is already Starting, it should not fire a second time.
        if(this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Starting))
        	this.captureStartingEvent.raise(this, new CaptureEventArgs(captureHandle));
        
        // Investigate auto-focus state.
        boolean needsPreCaptureFocusing;
        // Passing isAdvanceMatrixFocus forces this false, so the re-entry from the focus callbacks
        // never starts a second focus and loops. Focus is also skipped without continuous AF,
        // while any disable handle is held, with flash on a reprocessable session, when the
        // feature is off, while the first frame is cached, or when preview was only just started
        // above.
        if(isAdvanceMatrixFocus || 
        		(!this.isContinuousAFSupported.getValue() || 
        				this.mPreCaptureAFDisableHandles.size() > 0) || 
        				(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && mCamController.IsNeedFlashLight()) ||
        				!FeatureConfig.isNeedTriggerPreCaptureFocus() || mIsFirstFrameCached||isPreviewJustStarted)
            needsPreCaptureFocusing = false;
        else
            needsPreCaptureFocusing = true;
        
        if(needsPreCaptureFocusing && this.mAutoFocusController != null)
        {
			LOG.W("CameraThread", "takePictureInternal() - Auto-focusing before taking picture");
			// Raise event for focus areas.
			FocusAreasEventArgs fe;
			if (m_LatestFocusAreas != null) 
			{
				// Get component.
				IFocusIndicator focusIndicator = this.mCameraActivity.getComponentManager().getComponent(IFocusIndicator.class);
				if (focusIndicator != null) 
				{
					// For Tap-Capture feature
					if (focusIndicator.isAdjustExposurenabled() || this.mCameraActivity.isTapCaptureEnabled()) 
					{
						RectF areaRatio = focusIndicator.getLatestFocusArea();
						int size = m_LatestFocusAreas.length;
						for (int i = 0; i < size; i++)
						{
							// With exposure adjust or tap-capture on, every focus area is replaced
							// by the single area from the focus indicator, keeping the array
							// length.
							m_LatestFocusAreas[i] = areaRatio;
						}
					}
				}
				fe = new FocusAreasEventArgs(Arrays.asList(m_LatestFocusAreas));
			} 
			else 
			{
				fe = new FocusAreasEventArgs(null);
			}
			this.raiseEvent(EVENT_FOCUS_BEFORE_CAPTURING, fe);
			// Check event processing result.
			if(fe.isHandled())
				LOG.W("CameraThread", "takePictureInternal() - EVENT_FOCUS_BEFORE_CAPTURING is handled");
			// An empty list from listeners is stored as null, so the next capture takes the
			// null-areas path.
			if(fe.focusAreas == null || fe.focusAreas.size() == 0)
				m_LatestFocusAreas = null;
			else 
			{
				RectF[] focusAreas = new RectF[fe.focusAreas.size()];
				fe.focusAreas.toArray(focusAreas);
				m_LatestFocusAreas = focusAreas;
			}
			// Find component to perform custom auto-focus process.
			final List<IPreCaptureAutoFocusHandler> precaptureAutoFocusHandlers = this.mComponentManager.getComponents(IPreCaptureAutoFocusHandler.class);
			boolean isPrecaptureAFHandled = false;
			IPreCaptureAutoFocusHandler precaptureAFhandler;
			// Handlers are tried from the last in the list to the first. The first one that
			// returns true owns pre-capture focus and the default focus is skipped.
			for(int i = precaptureAutoFocusHandlers.size() - 1 ; i >= 0 ; --i)
			{
				precaptureAFhandler = precaptureAutoFocusHandlers.get(i);
				if(precaptureAFhandler.preCaptureAutoFocus(fe.focusAreas, this.mPreCaptureAutoFocusCallback, 0))
				{
					LOG.V("CameraThread", "takePictureInternal() - Pre-Capture Auto Focus process is handled by '", ((Component) precaptureAFhandler).getName(), "'");
					isPrecaptureAFHandled = true;
					this.mPreCaptureAutoFocusHandler = precaptureAFhandler;
					break;
				}
			}
			// Default pre-capture auto-focus process.
			if(!isPrecaptureAFHandled)
			{
				LOG.V("CameraThread", "takePictureInternal() - Use default pre-capture auto focus process");
				this.mPreCaptureAFHandle = this.mAutoFocusController.autoFocus(AutoFocusMode.BeforeCapture, fe.focusAreas);
			}
			this.mAutoFocusStartProfTimer = Profiler.startTimer("CameraThread.Focus_start");
			return;
        }
        else if (mAutoFocusStartProfTimer != null) {
        	// Reached on the re-entry after focus; it measures the focus time started before the
        	// early return and then clears the start timer.
        	this.mAutoFocusEndProfTimer = Profiler.startTimer("CameraThread.Focus_End");
        	Profiler.checkInterval(mAutoFocusStartProfTimer, mAutoFocusEndProfTimer);
        	mAutoFocusStartProfTimer = null;
        }
        // From here on the preview is treated as stopped by the capture.
        this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
        
        this.mCamController.setJpegQuality(CameraProfile.getJpegEncodingQualityParameter(this.cameraType.getValue().id, CameraProfile.QUALITY_HIGH));
        // Update capture orientation
        this.mCaptureOrientation = this.captureRotation.getValue().deviceOrientation;
        // Adjust capture orientation
        if(!this.cameraType.getValue().is3DCamera())
        {
        	if (this.cameraType.getValue().isFrontCamera()) 
    		{
        		// The front camera counts the device rotation the other way. Sensor 270 and device
        		// 90 give (270 - 90 + 360) % 360 = 180. The + 360 keeps the result from going
        		// negative.
        		this.mCaptureOrientation = (this.cameraType.getValue().orientation - mCaptureOrientation + 360) % 360;
			}
        	else
        	{
        		// Sensor 90 and device 270 give (90 + 270) % 360 = 0.
        		this.mCaptureOrientation = (this.cameraType.getValue().orientation + mCaptureOrientation) % 360;
        	}
        	
        }
        else
        {
        	// 3D photo is always landscape mode
        	LOG.V("CameraThread", "takePictureInternal() - Set rotation landscape while 3D photo mode");
        	this.mCaptureOrientation = (0) % 360;
        }
        
        if(this.mCaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode)
        {
        }
        
        LOG.W("CameraThread", "takePictureInternal() - Set rotation : "+this.mCaptureOrientation);
        this.mCamController.setRotation(this.mCaptureOrientation);
        // Update GPS location settings.
        final CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
        if(this.mLocationManager != null)
        {
            this.mLocation = this.mLocationManager.location.getValue();
            // Geotagging stays off when no settings are available.
            this.mIsGeoTaggingEnabled = settings != null && settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
            this.mCamController.setLocation(this.mLocation);
        }
        else
        {
        	this.mLocation = null;
            this.mIsGeoTaggingEnabled = false;
            LOG.W("CameraThread", "takePictureInternal() - No ILocationManager interface to get current location");
        }

        List<IStorage> storageList = this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        WriteMediaManager writeMediaMgr = CameraApplication.current().getWriteMediaManager();
        if (writeMediaMgr != null) 
        {
        	// The save task takes a snapshot of the location, storage and settings for this
        	// capture.
        	SaveMediaTaskInfo task = new SaveMediaTaskInfo(this.mLocation, this.mIsGeoTaggingEnabled, this.getProperty(PROPERTY_STORAGE), settings, storageList);
            writeMediaMgr.setupSaveMediaTaskInfo(task);
		}
        
        // Review support.
        if (this.mCameraActivity.needsActionScreen()) {
			this.mCamController.enableReview();
		} else {
			this.mCamController.disableReview();
		}
        
        // Save mirror image.
        if (DisplayDevice.supportSaveMirrorImage()) {
    		boolean bIsSaveMirror;
    		if (this.cameraType.getValue().isFrontCamera() && settings != null) {
    			bIsSaveMirror = settings.isSaveMirrorImageEnabled.getValue();
			}else{
				bIsSaveMirror = false;
			}
    		
    		// Selfie panorama always turns off mirror saving, whatever the setting says.
    		if(this.mCaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode){
    			this.mCamController.setCameraParameter("save_mirror","false");
    		} else {
            switch(this.mCameraAPI){
				case V1:
					this.mCamController.setCameraParameter("save_mirror", bIsSaveMirror ? "true" : "false");
					break;
				default:
					// Under the newer API the mirror flag is only sent for a reprocessable
					// session; otherwise it is left unset.
					if (this.mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
						this.mCamController.setCamera2Parameter("front-cam-mirror-image", bIsSaveMirror ? 1 : 0, true);
					}else{
						LOG.E("CameraThread", "takePictureInternal() - Sessiontype is not ReprocessableCaptureSession, ignore set front cam mirror image");
					}
					break;
    		}
    		
        }
    		}
	      
        // Let listeners set up camera parameters.
        if(this.preparingParamsBeforeTakingPictureEvent.hasHandlers())
        {
            final CameraParamsSetupEventArgs ce = new CameraParamsSetupEventArgs(captureHandle, this.mCamController);
            this.preparingParamsBeforeTakingPictureEvent.raise(this, ce);
        }
        // Applied after the listeners, so their parameter changes go into this capture.
        this.mCamController.doSetCameraParameters();
        
        // Let capturer to take picture.
        this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.TakingPicture);
        try
        {
        	final List<IPhotoCaptureHandler> photoCaptureHandlers = this.mComponentManager.getComponents(IPhotoCaptureHandler.class);
        	boolean isPhotoCaptureHandled = false;
        	for(int i = photoCaptureHandlers.size() - 1 ; i >= 0 ; --i)
        	{
        		// While probing, the field holds each candidate in turn. Only the one that accepts
        		// keeps it, and it is cleared if none accepts.
        		this.mPhotoCaptureHandler = photoCaptureHandlers.get(i);
            	if(this.mPhotoCaptureHandler.takePicture(captureHandle, this.mCamController))
            	{
            		LOG.V("CameraThread", "takePictureInternal() - Taking picture process is handled by '", ((Component) this.mPhotoCaptureHandler).getName(), "'");
            		isPhotoCaptureHandled = true;
            		mTakePictureStartProfTimer = Profiler.startTimer("CameraThread.takePicture_Start");
            		// Postview and JPEG results come from the handler that took the capture, so
            		// the listeners are attached only to that one.
            		this.mPhotoCaptureHandler.addEventHandler(IPhotoCaptureHandler.EVENT_POSTVIEW_RECEIVED, this.mPostviewReceivedHandler);
            		this.mPhotoCaptureHandler.addEventHandler(IPhotoCaptureHandler.EVENT_JPEG_RECEIVED, this.mJpegReceivedHandler);
            		break;
            	}
        	}	
            if(!isPhotoCaptureHandled)
            {
        		LOG.V("CameraThread", "takePictureInternal() - Use default taking picture process");
            	this.mPhotoCaptureHandler = null;
            	this.takePicture(captureHandle);
            }
            
            // Fire capture started event.
            if(this.takingPictureState.checkValueEquality(TakingPictureState.TakingPicture))
            	this.captureStartedEvent.raise(this, new CaptureEventArgs(captureHandle));
            else
            {
            	LOG.W("CameraThread", "takePictureInternal() - takingPictureState is " + this.takingPictureState);
            	this.mPhotoCaptureHandler = null;
            }
        }
        catch(Throwable ex)
        {
        	LOG.E("CameraThread", "takePictureInternal() - Cannot take picture", ex);
            this.mCanStartPreview = true;
    		this.mPhotoCaptureHandler = null;
    		this.mCurrentPhotoCaptureHandle = null;
    		this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
        	this.raiseCaptureFailedEvent(captureHandle, CaptureFailedReason.Unknown);
        }
        
        LOG.W("CameraThread", "takePictureInternal() - End");
    }
    
    
    /// Cancel taking picture.
    public void cancelTakingPicture() {
		LOG.V("CameraThread", "cancelTakingPicture() - start");
		// Cancelling always runs on this thread; calls from other threads are queued instead of
		// run in place.
		if (Thread.currentThread() != this) {
			this.invokeAsync(new Runnable() {
				@Override
				public void run() {
					cancelTakingPictureInternal();
				}
			});
		} else
			cancelTakingPictureInternal();
		LOG.V("CameraThread", "cancelTakingPicture() - end");
	}
    private void cancelTakingPictureInternal()
    {
    	LOG.V("CameraThread", "cancelTakingPictureInternal() - start");
    	
    	// No capture is in progress, so there is nothing to cancel.
    	if(this.mCurrentPhotoCaptureHandle == null)
    	{
    		LOG.V("CameraThread", "cancelTakingPictureInternal() - mCurrentPhotoCaptureHandle is null");
    		return;
    	}
    	
    	if(FeatureConfig.isRetinaFlashlightSupported())
    	{
    		if (mCameraActivity != null) {
				mCameraActivity.invokeAsync(new Runnable() {
					@Override
					public void run() {
						mCameraActivity.hideRetinaFlashlight();
					}
				});
			}
    	}
		// Set before the handler is asked to cancel, so the capture-canceled event is raised
		// whichever way the capture ends.
		mIsCaptureCanceledEventNeeded = true;
		// Read the volatile handler once into a local, so the whole cancel works on the same
		// handler even if the field is cleared in the meantime.
		IPhotoCaptureHandler captureHandler = this.mPhotoCaptureHandler;
		if (captureHandler != null) 
		{
			try {
				if (captureHandler.cancelTakingPicture(
						this.mCurrentPhotoCaptureHandle, this.mCamController)) {
					LOG.V("CameraThread",
							"cancelTakingPictureInternal() - cancel success");
					// Checked again because the handler's cancel may already have cleared the
					// current handle.
					if (this.mCurrentPhotoCaptureHandle != null)
						this.endTakePicture(this.mCurrentPhotoCaptureHandle);
				} else
					LOG.V("CameraThread",
							"cancelTakingPictureInternal() - without cancel");
			} catch (Throwable ex) {
				LOG.E("CameraThread",
						"cancelTakingPictureInternal() - Cannot cancel taking picture",
						ex);
			}
		} 
		else 
		{
			LOG.V("CameraThread",
						"cancelTakingPictureInternal() - CameraThread stop timer");
			if (this.mTimeoutController != null) {
				this.mTimeoutController.stopTimer(this.mJpegCallbackTimerHandle);
				this.mJpegCallbackTimerHandle = null;
			}
			if (this.mCamController != null) {
				this.mCamController.cancelTakePicture();
			}
			// With no custom handler, the timeout timer and the driver capture are stopped, then
			// the usual JPEG path runs with an empty picture and the cancel flag set, so it is
			// ended the same way as a real result.
			this.handleCommonJpegCallback(new PictureInfo(null), this.mCamController, true);
		}
		mTakePictureStartProfTimer = null;
		LOG.V("CameraThread", "cancelTakingPictureInternal() - end");
    }
    
    
    private void onAutoFocusCanceled(AutoFocusEventArgs e)
    {
    	// Pre-capture focus is never started without continuous AF, so there is nothing to resume
    	// here.
    	if(!this.isContinuousAFSupported.getValue())
    		return;
    	// Only the focus started by the default pre-capture path is matched. Focus run by a custom
    	// handler has no stored handle and never gets here.
    	if(e.handle == this.mPreCaptureAFHandle)
    	{
    		// Cleared before re-entering, so a repeated event for the same handle cannot take a
    		// second picture.
    		this.mPreCaptureAFHandle = null;
    		
    		// Take picture.
    		if(e.focusMode == AutoFocusMode.BeforeCapture && this.takingPictureState.isValueEquals(TakingPictureState.Starting) && this.mCurrentPhotoCaptureHandle != null)
    		{
				LOG.V("CameraThread", "onAutoFocusCanceled() - Take picture");
				mAutoFocusStartProfTimer = null;
    			this.takePictureInternal(this.mCurrentPhotoCaptureHandle, false, true);
    		}
    	}
    }
    
    private void onAutoFocusFinished(AutoFocusEventArgs e)
    {
    	if(!this.isContinuousAFSupported.getValue())
    		return;
    	// Every finished focus updates the latest areas, even one not started for capture, so the
    	// next capture reuses them.
    	m_LatestFocusAreas = e.focusAreas;
    	if(e.handle == this.mPreCaptureAFHandle)
    	{
    		this.mPreCaptureAFHandle = null;
    		
    		// Take picture.
    		if(e.focusMode == AutoFocusMode.BeforeCapture && this.takingPictureState.isValueEquals(TakingPictureState.Starting) && this.mCurrentPhotoCaptureHandle != null)
    		{
				LOG.V("CameraThread", "onAutoFocusFinished() - Take picture");
				
				if (mAutoFocusStartProfTimer != null) {
					this.mAutoFocusEndProfTimer = Profiler
							.startTimer("CameraThread.Focus_End");
					Profiler.checkInterval(mAutoFocusStartProfTimer,
							mAutoFocusEndProfTimer);
					mAutoFocusStartProfTimer = null;
				}

    			this.takePictureInternal(this.mCurrentPhotoCaptureHandle, false, true);
    		}
    	}
    }
}
