package com.htc.camera2;
import android.location.Location;
import android.os.Looper;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.IndicatorsUI;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;

/**
 * The camera device is owned by this thread. Public operations called from other threads are
 * re-posted through mCameraHandler and run only on this thread.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Property and event keys
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);
	public static final EventKey<ImageEventArgs> EVENT_POSTVIEW_RECEIVED = new EventKey<>("PostviewReceived", ImageEventArgs.class, CameraThread.class);
	
	// Public events
	public Event<EventArgs> cameraClosedEvent;
	public Event<EventArgs> cameraClosingEvent;
	public Event<CaptureEventArgs> captureCanceledEvent;
	public Event<CaptureEventArgs> captureFailedEvent;
	public Event<CaptureEventArgs> captureStoppedEvent;
	public Event<EventArgs> exitingEvent;
	public Event<ImageCacheEventArgs> jpegImageDataCachedEvent;
	public Event<MediaEventArgs> mediaDeletedEvent;
	
	// Public properties
	public Property<CameraType> cameraType;
	public Property<Boolean> isPreviewStarted;
	public Property<CameraMode> mode;
	public Property<RecordingState> recordingState;
	public Property<TakingPictureState> takingPictureState;
	
	// Zoom range
	public Property<Range<Integer>> zoomRange;
	public Property<Integer> zoomValue;
	
	// Private fields
	private final Object mPropertyOwnerKey = new Object();
	private CameraController mCamController;
	private MainHandler mCameraHandler;
	private IAudioManager mAudioManager;
	private IAutoFocusController mAutoFocusController;
	private ICameraDeviceManager mCameraDeviceManager;
	private ICaptureModeManager mCaptureModeManager;
	private volatile CaptureHandle mCurrentPhotoCaptureHandle;
	private volatile CaptureHandle mCurrentVideoCaptureHandle;
	private IndicatorsUI mIndicatoreUI;
	private boolean mIsCaptureCanceledEventNeeded;
	private boolean mIsGeoTaggingEnabled;
	private boolean mIsParamsPrepared;
	private IMediaFileWriter mMediaFileWriter;
	private boolean mPendingCloseCamera;
	private boolean mPendingExit;
	private ModeChangeHandle mPendingModeChangeHandle;
	private volatile IPhotoCaptureHandler mPhotoCaptureHandler;
	private Handle mPreCaptureAFHandle;
	private volatile IPreCaptureAutoFocusHandler mPreCaptureAutoFocusHandler;
	private byte[] mRawData;
	private ISettingsManager mSettingsManager;
	private Handle mShutterSoundHandle;
	private volatile Handle mTakePictureStartProfTimer;
	private final com.htc.camera2.base.EventHandler<ImageEventArgs> mPostviewReceivedHandler;
	
	// Private properties
	private byte[] mJpegData;
	private boolean mIsFirstPreviewStartAfterOpeningCamera = true;
	private HTCCamera mCameraActivity = null;
	private boolean mCanStartPreview = true;
	
	// Private properties
	private CameraThreadComponentFactory mComponentFactory;
	private CameraThreadComponentManager mComponentManager;
	private Location mLocation;
	
	// Close camera
	public final void closeCamera(){
		// Calls from other threads are posted to the camera thread as message 10003, and the close
		// happens there.
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread" , "closeCamera() - Close camera asynchronuously");
			MessageHandler.sendEmptyMessage(mCameraHandler, 10003);
		}
		else
		{
			LOG.W("CameraThread" , "closeCamera() - Start");
			
			// Cancel video recording
			if (this.recordingState.isValueEquals(RecordingState.Starting) && mCameraHandler.hasMessages(10045))
			{
				// Cancel video recording
				LOG.W("CameraThread" , "closeCamera() - Cancel video recording");
				CaptureHandle handle = mCurrentVideoCaptureHandle;
				mCurrentVideoCaptureHandle = null;
				mCameraHandler.removeMessages(10045);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
			}
			
			// Check pending close camera
			synchronized (this)
			{
				// While the close is pending, nothing below runs. endTakePicture() clears the flag
				// and calls closeCamera() again.
				if (this.mPendingCloseCamera)
				{
					LOG.W("CameraThread" , "closeCamera() - Camera close is still pending, close camera later");
					return;
				}
				
				// Cancel taking picture
				switch (this.takingPictureState.getValue())
				{
					case Starting:
						// Cancel taking picture immediately
						LOG.W("CameraThread" , "closeCamera() - Cancel taking picture");
						
						CaptureHandle handle = mCurrentPhotoCaptureHandle;
						mCanStartPreview = true;
						this.mCurrentPhotoCaptureHandle = null;
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
						break;
						
					default:
						break;
				}
			}
			
			// Stop video recording
			if (this.recordingState.isValueEquals(RecordingState.Started)){
				// Recording is stopped before the preview stops and the device is released below.
				if (mCurrentVideoCaptureHandle != null){
					this.stopVideoRecordingInternal(this.mCurrentVideoCaptureHandle, false, true);
				}
			}
			
			stopPreview();
			resetJpegData();
			
			if (mCamController != null)
			{
				releaseMediaRecorder();
				
				// Update properties
				this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
				
				// Clear the force record parameter
				if (this.mAudioManager != null) {
					this.mAudioManager.setParameters("CAMERA_FORCE_RECORD=false");
				}
				// Raise event
				this.cameraClosingEvent.raise(this, EventArgs.empty);
				
				// Release camera
				LOG.V("CameraThread","before release");
				this.mCameraDeviceManager.closeCamera(mCamController);
				
				LOG.V("CameraThread","after release");
				mCamController = null;
				
				// Raise event
				this.cameraClosedEvent.raise(this, EventArgs.empty);
				
				LOG.W("CameraThread" , "Release Camera");
			}
			else
			{
				LOG.W("CameraThread" , "mCameraDevice == null in close_camera");
			}
			// These resets run even when no controller was open, so the next open always starts
			// with a first preview and unprepared parameters.
			this.mRawData = null;
			this.mIsFirstPreviewStartAfterOpeningCamera = true;
			this.mIsParamsPrepared = false;
			this.mCanStartPreview = true;
			LOG.W("CameraThread" , "closeCamera() - End");
		}
	}
	
	// Exit
	public final void exit()
	{
		// From other threads the exit is posted as message 10008.
		if (Thread.currentThread() != this)
		{
			LOG.W("CameraThread" , "exit() - Exit camera thread asynchronously");
			MessageHandler.sendEmptyMessage(mCameraHandler, 10008);
		}
		else
		{
			LOG.W("CameraThread" , "exit() - Start");
			
			// Check pending exit thread
			synchronized (this)
			{
				if (this.mPendingExit)
				{
					LOG.W("CameraThread" , "exit() - Thread exit is still pending, exit later");
					return;
				}
				
				// Close camera
				this.closeCamera();
				// A close that is still pending turns this exit into a pending exit.
				// endTakePicture() later sees mPendingExit and calls exit() again.
				if (this.mPendingCloseCamera)
				{
					LOG.W("CameraThread" , "exit() - Cannot close camera, exit later");
					this.mPendingExit = true;
					return;
				}
			}
			
			// Raise event
			this.exitingEvent.raise(this, EventArgs.empty);
			
			// Dispose components
			this.mComponentManager.removeComponents();
			// Components and properties are released after exitingEvent, so listeners can still
			// use them.
			this.mComponentManager.release();
			
			// Dispose properties
			Property.destroyAllProperties(this.mPropertyOwnerKey);
			
			// Dispose events
			Event.destroyAllEvents(this);
			
			// Stop monitoring this thread
			ThreadMonitor mThreadMon = mCameraActivity.getThreadMonitor();
			if (mThreadMon != null){
				mThreadMon.stopMonitorCurrentThread();
			}
			
			// Clear private properties
			this.mAudioManager = null;
			this.mAutoFocusController = null;
			this.mMediaFileWriter = null;
			
			// Stop message looper
			Looper.myLooper().quit();
			
			// Release camera handler
			this.mCameraHandler.release();
			
			LOG.W("CameraThread" , "exit() - End");
		}
	}
	
	// Check the shutter sound is needed or not
	public final boolean isShutterSoundNeeded()
	{
		CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
		// When settings are missing, the sound is needed only for an auto-capture task.
		return( (settings != null && settings.isShutterSoundEnabled.getValue().booleanValue()) || this.mCameraActivity.isAutoCaptureTask() );
	}
	
	// Play shutter sound
	public final void playShutterSound()
	{
		// With an autofocus device and a running self-timer, the sound plays here only if the
		// feature table allows it during the countdown.
		if (this.mCamController == null || this.mCamController.hasAutoFocus()
		|| this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() <= 0L
		|| FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false))
		{
			if (FeatureConfig.forceSutterSound()) {
				this.playShutterSound(true);
			} else {
				this.playShutterSound(false);
			}
		}
	}
	
	// Play shutter sound
	public final void playShutterSound(boolean audioFocus)
	{
		// Nothing is played when the controller cannot disable the system shutter sound.
		if( this.mCamController == null || this.mCamController.canDisableSystemShutterSound())
		{
			// Play shutter sound
			if (this.mAudioManager != null)
			{
				if (this.mShutterSoundHandle != null)
					this.mAudioManager.playInMemorySound(this.mShutterSoundHandle, 0, audioFocus);
				else
					LOG.E("CameraThread" , "playShutterSound() - No shutter sound ID");
			}
			else
			{
				LOG.E("CameraThread" , "playShutterSound() - No IAudioManager interface");
			}
		}
	}
	
	// Get component factory
	public final CameraThreadComponentFactory getComponentFactory()
	{
		return this.mComponentFactory;
	}
	
	// Get component manager
	public final CameraThreadComponentManager getComponentManager()
	{
		return this.mComponentManager;
	}
	
	// Get component
	public final Component getComponent(String name)
	{
		return this.mComponentManager.getComponent(name);
	}
	
	// Notify taking picture is failed
	public final void notifyTakingPictureFailed(CaptureHandle handle, CaptureFailedReason failedReason)
	{
		// Check handle
		if (handle == null)
		{
			LOG.E("CameraThread" , "notifyTakingPictureFailed() - Null handle");
			return;
		}

		// Default reason
		if (failedReason == null)
			failedReason = CaptureFailedReason.Unknown;

		// Check thread
		this.threadAccessCheck();

		LOG.W("CameraThread" , "notifyTakingPictureFailed() - Handle : " + handle + ", reason : " + failedReason);
		
		// Check current handle
		if (handle != mCurrentPhotoCaptureHandle)
		{
			LOG.E("CameraThread" , "notifyTakingPictureFailed() - Invalid handle, current handle : " + this.mCurrentPhotoCaptureHandle);
			return;
		}

		// Raise event
		this.captureFailedEvent.raise(this, new CaptureEventArgs(handle, failedReason));
	}
	
	// Notify deleted media
	public final void notifyMediaDeleted(MediaInfo mediaInfo, boolean success)
	{
		// Check thread
		this.threadAccessCheck();
		LOG.V("CameraThread" , "notifyMediaDeleted() - Success: ", success);
		
		// Create event args
		MediaEventArgs eventArgs = null;
		if(success) {
			// mediaInfo is dereferenced directly, so it must not be null.
			eventArgs = new MediaEventArgs(null, mediaInfo.contentUri, mediaInfo.filePath, null, true);
		} else {
			eventArgs = new MediaEventArgs(null, mediaInfo.contentUri, mediaInfo.filePath, null, true, MediaDeletionFailedReason.Unknown);
		}

		// Raise event
		this.mediaDeletedEvent.raise(this, eventArgs);
	}
	
	// End taking picture
	public final void endTakePicture(CaptureHandle handle)
	{
		LOG.W("CameraThread","endTakePicture() - start");
		// This UI work runs before threadAccessCheck() and before the handle checks, so auto HDR
		// is marked completed even for a null or stale handle.
		if(mIndicatoreUI == null){
			mIndicatoreUI = mCameraActivity.getComponentManager().getComponent(IndicatorsUI.class);
		}
		
		// Hide the HDR triggered indicator on the UI thread
		if(mIndicatoreUI != null && mIndicatoreUI.isHdrTriggeredIndicatorShowed()){
			// The indicator belongs to the UI, so it is hidden through the activity's invokeAsync
			// rather than on this thread.
			this.mCameraActivity.invokeAsync(new Runnable(){
				@Override
				public void run() {
					mIndicatoreUI.showHdrTriggeredIndicator(false);
				}
			});
		}
		mCameraActivity.setAutoHDRCompleted(true);
		// Check thread
		this.threadAccessCheck();

		// Check handle
		if (handle == null)
		{
			LOG.E("CameraThread" , "endTakePicture() - Null handle");
			return;
		}
				
		LOG.V("CameraThread" , "endTakePicture() - Handle : '", handle.name, "' [", handle, "]");

		// Check current handle
		if (handle != mCurrentPhotoCaptureHandle)
		{
			LOG.E("CameraThread" , "endTakePicture() - Invalid handle : " + handle.name);
			return;
		}

		// Check state
		if (!this.takingPictureState.isValueEquals(TakingPictureState.TakingPicture) && !this.takingPictureState.isValueEquals(TakingPictureState.Starting))
		{
			LOG.W("CameraThread" , "endTakePicture() - Current taking picture state is " + String.valueOf(this.takingPictureState.getValue()));
			return;
		}
		
		mTakePictureStartProfTimer = null;
		mCanStartPreview = true;
		if(this.mode.isValueEquals(CameraMode.Video) && (recordingState.equals(RecordingState.Started) || recordingState.equals(RecordingState.Paused))){
			LOG.W("CameraThread" , "endTakePicture() - Take picture during recording, restore IsPreviewing");
			this.isPreviewStarted.setValue(this.mPropertyOwnerKey, true);
		}
		if(mCameraActivity != null && mCamController != null && mCameraActivity.needsActionScreen() && this.mode.equals(CameraMode.Photo))
		{
				mCamController.stopPreview();
		}
		
		// Raise event
		if (this.mIsCaptureCanceledEventNeeded)
		{
			// The flag is cleared before raising the event, so the cancel is reported at most once
			// per capture.
			this.mIsCaptureCanceledEventNeeded = false;
			this.captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Remove event handler
		if (this.mPhotoCaptureHandler != null)
			this.mPhotoCaptureHandler.removeEventHandler(IPhotoCaptureHandler.EVENT_POSTVIEW_RECEIVED, this.mPostviewReceivedHandler);
		
		// Reset handle & handler
		this.mCurrentPhotoCaptureHandle = null;
		// The postview handler was removed above while mPhotoCaptureHandler was still set.
		// Clearing the reference first would leave the handler attached.
		this.mPhotoCaptureHandler = null;
		this.mPreCaptureAFHandle = null;
		this.mPreCaptureAutoFocusHandler = null;
				
		// Update taking picture state
		this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
		
		// Raise event
		this.captureStoppedEvent.raise(this, new CaptureEventArgs(handle));
		
		// Check pending exit thread & close camera
		boolean exitThread = false;
		boolean closeCamera = false;
		synchronized (this)
		{
			// A pending exit takes priority over a pending close, because exit() closes the camera
			// itself. Both flags are cleared under the lock, and exit() or closeCamera() runs
			// after the lock is released.
			if (this.mPendingExit)
			{
				// Exit thread later
				exitThread = true;
				this.mPendingCloseCamera = false;
				this.mPendingExit = false;
			}
			else if (this.mPendingCloseCamera)
			{
				// Close camera later
				closeCamera = true;
				this.mPendingCloseCamera = false;
			}
		}
		
		// Exit thread / close camera
		if (exitThread)
			this.exit();
		else if (closeCamera)
			this.closeCamera();
		
		// Check pending mode change
		if (!exitThread && this.mPendingModeChangeHandle != null)
			this.changeModeInternal(this.mPendingModeChangeHandle);
		
		LOG.W("CameraThread","endTakePicture() - end");
	}
	
	// Save image
	public final Handle saveImage(SaveImageTask task)
	{
		Handle saveMediaHandle = null;
		// Check thread
		this.threadAccessCheck();
		
		// Check argument
		if (task == null)
		{
			Debugger.printArgumentNullLog("task");
			throw new IllegalArgumentException();
		}
		
		// Set parameters of the task
		if (task.dcfInfo == null)
			task.dcfInfo = DCFInfo.DEFAULT;
		if (task.fileFormat == null)
			task.fileFormat = FileFormat.Jpeg;
		if (task.gpsLocation == null)
			task.gpsLocation = this.mLocation;
		if (task.storage == null)
			task.storage = this.getProperty(PROPERTY_STORAGE);
		// A takenDateTime of 0 means unset and is filled from the capture handle's time.
		if (task.takenDateTime == 0 && task.captureHandle != null)
			task.takenDateTime = task.captureHandle.captureTime.getTime();
		task.isGeoTaggingEnabled = mIsGeoTaggingEnabled;
		
		// Keep the JPEG data for start modes that return the image to the caller
		CameraStartMode currentMode = null;
		if(mCameraActivity != null){
			currentMode = mCameraActivity.getStartMode();
		}
		// The JPEG bytes are kept only for start modes that hand the image back to the caller, and
		// in every other case they are dropped.
		if(mCameraActivity != null && (currentMode == CameraStartMode.SquarePhoto
									|| currentMode == CameraStartMode.ContactsPhoto
									|| currentMode == CameraStartMode.GenericServiceCamera
									|| currentMode == CameraStartMode.WatchCompanionPhoto
									|| mCameraActivity.getRequestedUri() != null)){
			this.mJpegData = task.getJpegRawData(false);
		}else{
			this.mJpegData = null;
		}
		
		// Generic service capture without a requested Uri only caches the image data
		if(currentMode == CameraStartMode.GenericServiceCamera && mCameraActivity.getRequestedUri() == null){
			this.jpegImageDataCachedEvent.raise(this, new ImageCacheEventArgs(false));
			return null;
		}
		
		// Save image
		if (this.mMediaFileWriter != null)
		{
			saveMediaHandle = this.mMediaFileWriter.saveMedia(task);
			
			if (saveMediaHandle == null)
				LOG.E("CameraThread" , "saveImage() - Cannot save image");
		}
		else
		{
			LOG.E("CameraThread" , "saveImage() - No IMediaFileWriter interface");
		}
		
		// Complete
		return saveMediaHandle;
	}
	
	// Reset zoom value
	public final void resetZoom(boolean zoomOut)
	{
		// Check thread
		if (Thread.currentThread() != this)
			MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10048, 0, 0, zoomOut);
		else
			this.resetZoomInternal(zoomOut);
	}
	
	// Reset zoom value
	private void resetZoomInternal(boolean zoomOut)
	{
		if( mCameraActivity != null)
		{
			// Get zoom range
			Range<Integer> zoomRange = this.zoomRange.getValue();
			// A null range or a maximum of 0 is treated as zoom being unavailable, and the zoom
			// value is left as it is.
			if(zoomRange == null || zoomRange.maximum.intValue() == 0)
			{
				LOG.E("CameraThread", "resetZoom() - Cannot get zoom range");
				return ;
			}
			
			// Check zoom value
			int zoomValue;
			// Zooming out or using a non-main camera always resets to the minimum. Otherwise the
			// current value is clamped into range; with 0..60, a value of 75 becomes 60.
			if(zoomOut == true || !this.cameraType.getValue().isMainCamera())
			{
				zoomValue = zoomRange.minimum.intValue();
			}
			else
			{
				zoomValue = this.zoomValue.getValue().intValue();
				if (zoomValue < zoomRange.minimum.intValue())
					zoomValue = zoomRange.minimum.intValue();
				else if (zoomValue > zoomRange.maximum.intValue())
					zoomValue = zoomRange.maximum.intValue();
			}
			// The device is updated only while the preview runs, but the property is updated in
			// every case.
			if( this.isPreviewStarted.getValue().booleanValue() && this.mCamController != null)
			{
				// Update to camera device
				this.mCamController.setZoom(zoomValue);
				// Commit to hardware
				this.mCamController.doSetCameraParameters();
			}
			// Update zoom value
			this.zoomValue.setValue(this.mPropertyOwnerKey, zoomValue);
		}
	}
	
	// Change zoom value
	public final void changeZoom(int pinchZoomVaule)
	{
		// Change zoom asynchronously
		if (Thread.currentThread() != this)
		{
			if (this.mCameraHandler != null){
				LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - start async");
				MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10070, pinchZoomVaule, 0, null);
				LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - end async");
			}
			else{
				LOG.E("CameraThread", "Cannot change zoom because there is no handler");
			}
			
			return;
		}
		
		LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - start sync");
		
		// Check value
		int oldValue = this.zoomValue.getValue();
		// An unchanged value returns early without touching the device or the audio level.
		if (oldValue == pinchZoomVaule)
			return;
		
		// With no open controller only the property is stored, and the device does not see the
		// value.
		if(this.mCamController == null) {
			this.zoomValue.setValue(this.mPropertyOwnerKey, pinchZoomVaule);
			return ;
		}
		
		// Update zoom
		this.mCamController.setZoom(pinchZoomVaule);
		this.mCamController.doSetCameraParameters();
		
		// Set audio zoom level for main camera video capture
		if (this.mAudioManager != null && this.mCaptureModeManager != null)
		{
			// Audio zoom is applied only when all of these hold: the setting is on, HD audio
			// recording is off, 3D audio is supported, the hardware reports audio_zoom as "1", and
			// the capture mode is main-camera video.
			if( (getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue().booleanValue() ) &&
				!(getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)) &&
				(mAudioManager.is3DAudioSupported()) &&
				(mAudioManager.getParameters("htc.audio.hw.audio_zoom").equals("1")))
			{
				if(mCaptureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode)
				{
					// The zoom value is scaled to a 0..256 audio level. For example, zoom 30 with
					// a maximum of 60 gives 30 / 60 * 256 = 128.
					int audioZoom = (int) Math.round(( (double) pinchZoomVaule / (double) zoomRange.getValue().maximum) * (float)256);
					
					mAudioManager.setParameters("HTC_camera_zoom_level=" + Integer.toString(audioZoom));
					LOG.V("CameraThread", "changeZoom() HTC_camera_zoom_level=" + Integer.toString(audioZoom));
				}
			}
		}
		
		// Update property
		this.zoomValue.setValue(this.mPropertyOwnerKey, pinchZoomVaule);
		
		LOG.V("CameraThread", "changeZoom("+ pinchZoomVaule +") - end sync");
	}
	
}
