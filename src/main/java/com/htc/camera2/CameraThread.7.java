package com.htc.camera2;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.effect.IVideoSceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ThumbnailEventArgs;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveVideoTask;
import com.htc.camera2.property.Property;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Represents a thread for camera operation.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler {
	
	//Property
	/**
	 * Property definition for RecordingState.
	 */
	public Property<RecordingState> recordingState;
	public Property<CameraType> cameraType;
	public Property<CameraMode> mode;
	public Property<TakingPictureState> takingPictureState;
	public Property<Boolean> isRecording;
	public Property<Boolean> isPreviewStarted;
	
	// Event
	/**
	 * Event is raised to notify that capture request has been canceled.
	 */
	public Event<CaptureEventArgs> captureCanceledEvent;
	/**
	 * Event is raised to notify that capture is completed.
	 */
	public Event<CaptureEventArgs> captureStoppedEvent;
	/**
	 * Event is raised to notify that a video thumbnail was created.
	 */
	public Event<ThumbnailEventArgs> videoThumbnailCreatedEvent;

	// Private fields
	private final Object mPropertyOwnerKey = new Object();
	private CameraController mCamController;
	private MainHandler mCameraHandler;
	private ISettingsManager mSettingsManager;
	//============= [Video recording] ===================
	/** CameraAPI type */
	private CameraAPI mCameraAPI = CameraAPI.V1;
	private MediaRecorder mRecorder;
	/**video capture session type*/
	private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
	private long mRecordingStartTime;
	private CaptureHandle mStopVideoCaptureHandle;
	private boolean mIsVideoRecordingStarted;
	private final Semaphore m_SemaphoreRecording;
	private volatile CaptureHandle mCurrentPhotoCaptureHandle;
	private volatile CaptureHandle mCurrentVideoCaptureHandle;
	/** Component which may take over the video recording process */
	private volatile IVideoCaptureHandler mVideoCaptureHandler;
	/** CameraActivity */
	private HTCCamera mCameraActivity = null;
	/** Video recording duration timer */
	private StopWatch mRecordingTimer = new StopWatch();
	/** The path of video file being recorded */
	private Path mRecordingVideoFilePath;
	/** Requested path of input URI */
	private Path mRequestedFilePath;
	/** Audio manager */
	private IAudioManager mAudioManager;
	/** Sound handle of video recording end */
	private Handle mRecordingStopSoundHandle;
	/** Component Manager */
	private CameraThreadComponentManager mComponentManager;
	/** True if it is preparing MediaRecorder now */
	private boolean isMediaRecorderPrepare;
	private boolean mPendingExit;
	private boolean mPendingCloseCamera;
	
	private void stopVideoRecordingInternal(CaptureHandle handle, boolean playShutterSound, boolean isClosingCamera) {
		// Only the API2 video capture session uses the V2 stop path. A null or stale handle stops
		// nothing in either path.
		if (FeatureConfig.enableVideoAPI2() && mCaptureSessionType == CaptureSessionType.CaptureSession_Video ) {
			this.stopVideoRecordingInternalV2(handle, playShutterSound, isClosingCamera);
		} else {
		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "stopVideoRecordingInternal() - Null handle");
			return;
		}
		if (this.mCurrentVideoCaptureHandle != handle) {
			LOG.E("CameraThread", "stopVideoRecordingInternal() - Invalid handle, current handle : '"
						+ ((this.mCurrentVideoCaptureHandle != null) ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
			return;
		}
		
		// Handle stop recording before recording started
		if (!mIsVideoRecordingStarted) {
			// A stop before recording started is accepted only in the Starting state. It cancels
			// the capture and then continues through the normal stop sequence.
			if (!this.recordingState.isValueEquals(RecordingState.Starting)) {
				LOG.E("CameraThread", "stopVideoRecordingInternal() - Invalid state : " + this.recordingState.getValue());
				return;
			}
			LOG.W("CameraThread", "stopVideoRecordingInternal() - stop video recording before recording started");
			mCameraHandler.removeMessages(10045);
			captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Stop video recording
		LOG.V("CameraThread", "stopVideoRecordingInternal() - Handle : '", handle.name, "'");
		
		// Handle video recording too short
		if (mIsVideoRecordingStarted) {
			// Recordings are never stopped before 1200 ms have elapsed. For example, a stop 500 ms
			// after start gives delayTime 700, and the same arguments are re-sent as message
			// 10046.
			long duraion = SystemClock.elapsedRealtime() - this.mRecordingStartTime;
			if (duraion < 1200L) {
				long delayTime = 1200L - duraion;
				LOG.W("CameraThread", "stopVideoRecordingInternal() - Recording duration is too short, stop recording " + delayTime + " ms later");
				
				// Stop later
				Message msg = Message.obtain(mCameraHandler, 10046, new Object[]{handle, playShutterSound, isClosingCamera});
				// The stop is deferred through the handler only when the camera is not closing and
				// the message was queued. Otherwise the unqueued message is recycled, and this
				// thread blocks for delayTime so the stop still completes in this call.
				if (!isClosingCamera 
						&& (mCameraHandler != null)
						&& mCameraHandler.sendMessageDelayed(msg, delayTime)) {
					return;
				} else {
					msg.recycle();
					try {
						Thread.sleep(delayTime);						
					} catch (InterruptedException ex) {
						LOG.W("CameraThread", "stopVideoRecordingInternal() - Error occurs while trying to sleep");
					}
				}
			}
		}
		
		// Clear current video capture handle
		this.mCurrentVideoCaptureHandle = null;
		
		// Change state
		this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
		this.mStopVideoCaptureHandle = handle;
		
		if(DisplayDevice.supportStereoRecord()){
			CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
			// On stereo-record devices, sound effects are turned off when audio selection is not
			// offered, settings are missing, or record-with-audio is on.
			boolean isNeedToDisableSoundEffect =   ( !FeatureConfig.canSelectRecordWithAudio() ||  ( cameraSettings == null || cameraSettings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO) == true ) );
			if (isNeedToDisableSoundEffect) {
				this.disableSoundEffect();
			}
		}
		
		boolean isStopVideoRecordingSuccess = true;
		
		// Cancel taking picture if need
		if (this.mCurrentPhotoCaptureHandle != null) {
			LOG.W("CameraThread", "stopVideoRecordingInternal() - Cancel taking picture");
			this.cancelTakingPicture();
		}
		
		// Stop timer
		if (this.mRecordingTimer.isStarted()) {
			this.mRecordingTimer.stop();
		}
		
		// Get the capture duration
		long captureDuration = getVideoCaptureDuration();
		
		// When the component handler returns true, it owns the stop. The default stop,
		// saveVideoInformation and endCaptureVideo below are then skipped for the V1 path.
		boolean isStopCapturingHandled = false;
		// Stop
		if (this.mRecorder != null) {
			try {
				// Handle recording finishing by component
				if (this.mVideoCaptureHandler != null 
						&& this.mVideoCaptureHandler.stopVideoRecording(handle, this.mRecorder)) {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					isStopCapturingHandled = true;
				}
				
				// Finish recording by default way
				if (!isStopCapturingHandled) {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - Use default stop recording process");
					// For 1080p with stabilization on the main camera, the stop waits 1000 ms
					// first.
					if (Is1080p()
							&& FeatureConfig.Enable1080pVideoStabilization()
							&& this.cameraType.getValue().isMainCamera()) {
						SystemClock.sleep(1000);
					}
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.mRecorder.stop();
					}
	                resetServiceModeVideoFileDescriptor();
				}								
			} catch (RuntimeException ex) {
				LOG.E("CameraThread", "mRecorder.stop() - Runtime exception caught", ex);
				// Any exception from the stop path marks the stop as failed. This result decides
				// below whether the file is kept.
				isStopVideoRecordingSuccess = false;
			} catch (Throwable t) {
				LOG.E("CameraThread", "mRecorder.stop() - Throwable caught", t);
				isStopVideoRecordingSuccess = false;
			}
		}
		
		// Reconnect and stopPreview run only when recording had started. Their failures are logged
		// and do not abort the stop.
		if (mIsVideoRecordingStarted) {
			try {
				this.mCamController.reconnect();
				LOG.V("CameraThread","stop video recording : reconnect camera device");
			} catch (IOException e) {
				LOG.E("CameraThread", "camera reconnect exception.",e);
			}
			
			try {
				this.mCamController.stopPreview();
			} catch (Exception ex) {
				LOG.E("CameraThread", "stop preview exception." + ex);
			}
		}

		// Restore setting for data connection
		this.mCameraActivity.restoreBackgrounddataSetting();

		if (mCameraAPI.equals(CameraAPI.V1)) {
			this.releaseMediaRecorder();
		}
		
		// Stop sound
		if (mCameraAPI.equals(CameraAPI.V1)) {
			this.sendStopVideoShutterSound(playShutterSound);
		}
		
		// Check duration, create thumbnail or remove file
		if (mIsVideoRecordingStarted) {
			if (!isStopVideoRecordingSuccess) {
				// A failed stop of a recording of at most 5000 ms deletes the file and reports
				// DurationTooShort. A failed stop of a longer recording keeps the file. For
				// example, a 4000 ms failure is discarded, while a 6000 ms failure is still
				// thumbnailed and saved.
				if ( captureDuration <= 5000L) {			
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.stopVideoRecordingFail( handle );
					}
				} else {
					LOG.V("CameraThread", "stopVideoRecordingInternal() - RunTimeException happened, but its duration is more than 5 seconds, keep video");
					if (mCameraAPI.equals(CameraAPI.V1)) {
						this.createVideoThumbnail();
					}
					if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
						this.saveVideoInformation(handle, captureDuration);
					}
				} 
			} else {
				if (mCameraAPI.equals(CameraAPI.V1)) {
					this.createVideoThumbnail();
				}
				if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
					this.saveVideoInformation(handle, captureDuration);
				}
			}
			
			
		}
		
		// V1 End capture video
		if (mCameraAPI.equals(CameraAPI.V1) && !isStopCapturingHandled) {
			this.endCaptureVideo(handle);
		}
		
		}
	}
	
	/**
	 * This is the V2 counterpart. Stop errors are only logged, and the file is always thumbnailed
	 * and saved once recording had started. mRecorder.stop() runs regardless of mCameraAPI, and
	 * the 1 s wait is skipped when 1080p 60 fps is enabled.
	 */
	private void stopVideoRecordingInternalV2(CaptureHandle handle, boolean playShutterSound, boolean isClosingCamera) {
		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Null handle");
			return;
		}
		if (this.mCurrentVideoCaptureHandle != handle) {
			LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Invalid handle, current handle : '"
						+ ((this.mCurrentVideoCaptureHandle != null) ? this.mCurrentVideoCaptureHandle.name : "null") + "'");
			return;
		}
		
		// Handle stop recording before recording started
		if (!mIsVideoRecordingStarted) {
			if (!this.recordingState.isValueEquals(RecordingState.Starting)) {
				LOG.E("CameraThread", "stopVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				return;
			}
			LOG.W("CameraThread", "stopVideoRecordingInternalV2() - stop video recording before recording started");
			mCameraHandler.removeMessages(10045);
			captureCanceledEvent.raise(this, new CaptureEventArgs(handle));
		}
		
		// Stop video recording
		LOG.V("CameraThread", "stopVideoRecordingInternalV2() - Handle : '", handle.name, "'");
		
		// Handle video recording too short
		if (mIsVideoRecordingStarted) {
			// Same 1200 ms minimum as the V1 path. For example, a stop 200 ms after start waits
			// 1000 ms, either through message 10046 or by blocking.
			long duraion = SystemClock.elapsedRealtime() - this.mRecordingStartTime;
			if (duraion < 1200L) {
				long delayTime = 1200L - duraion;
				LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Recording duration is too short, stop recording " + delayTime + " ms later");
				
				// Stop later
				Message msg = Message.obtain(mCameraHandler, 10046, new Object[]{handle, playShutterSound, isClosingCamera});
				if (!isClosingCamera 
						&& (mCameraHandler != null)
						&& mCameraHandler.sendMessageDelayed(msg, delayTime)) {
					return;
				} else {
					msg.recycle();
					try {
						Thread.sleep(delayTime);						
					} catch (InterruptedException ex) {
						LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Error occurs while trying to sleep");
					}
				}
			}
		}
		
		// Clear current video capture handle
		this.mCurrentVideoCaptureHandle = null;
		
		// Change state
		this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Stopping);
		this.mStopVideoCaptureHandle = handle;
		
		if(DisplayDevice.supportStereoRecord()){
			CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
			boolean isNeedToDisableSoundEffect =   ( !FeatureConfig.canSelectRecordWithAudio() ||  ( cameraSettings == null || cameraSettings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO) == true ) );
			if (isNeedToDisableSoundEffect) {
				this.disableSoundEffect();
			}
		}
		
		
		// Cancel taking picture if need
		if (this.mCurrentPhotoCaptureHandle != null) {
			LOG.W("CameraThread", "stopVideoRecordingInternalV2() - Cancel taking picture");
			this.cancelTakingPicture();
		}
		
		// Stop timer
		if (this.mRecordingTimer.isStarted()) {
			this.mRecordingTimer.stop();
		}
		
		boolean isStopCapturingHandled = false;
		// Stop
		if (this.mRecorder != null) {
			try {
				// Handle recording finishing by component
				if (this.mVideoCaptureHandler != null 
						&& this.mVideoCaptureHandler.stopVideoRecording(handle, this.mRecorder)) {
					LOG.V("CameraThread", "stopVideoRecordingInternalV2() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					isStopCapturingHandled = true;
				}
				
				// Finish recording by default way
				if (!isStopCapturingHandled) {
					if (Is1080p()
							&& FeatureConfig.Enable1080pVideoStabilization()
							&& this.cameraType.getValue().isMainCamera()
							&& !this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()) {
						SystemClock.sleep(1000);
						LOG.V("CameraThread", "stopVideoRecordingInternalV2() - delay 1000ms" );
					}
					this.mRecorder.stop();
					resetServiceModeVideoFileDescriptor();
				}								
			} catch (RuntimeException ex) {
				LOG.E("CameraThread", "mRecorder.stop() - Runtime exception caught", ex);
			} catch (Throwable t) {
				LOG.E("CameraThread", "mRecorder.stop() - Throwable caught", t);
			}
		}
		
		if (mIsVideoRecordingStarted) {
			try {
				this.mCamController.reconnect();
				LOG.V("CameraThread","stop video recording : reconnect camera device");
			} catch (IOException e) {
				LOG.E("CameraThread", "camera reconnect exception.",e);
			}
			
			try {
				this.mCamController.stopPreview();
			} catch (Exception ex) {
				LOG.E("CameraThread", "stop preview exception." + ex);
			}
		}

		// Restore setting for data connection
		this.mCameraActivity.restoreBackgrounddataSetting();

		this.releaseMediaRecorder();
		
		// Stop sound
		this.sendStopVideoShutterSound(playShutterSound);
		
		// Create thumbnail and save video
		if (mIsVideoRecordingStarted) {					
			this.createVideoThumbnail();
			long captureDuration = getVideoCaptureDuration();
			this.saveVideoInformation(handle, captureDuration);
		}
		this.endCaptureVideo(handle);
		LOG.V("CameraThread", "stopVideoRecordingInternalV2() - end");
	}
	public void stopVideoRecordingInternalV2Message() {
		MessageHandler.sendEmptyMessage(mCameraHandler, 10201);
	}
	/**
	 * This runs only the finishing steps, with no handle or state checks. It releases the
	 * recorder, plays the sound, saves the file if recording started, and ends capture.
	 */
	private void stopVideoRecordingInternaledV2(CaptureHandle handle){
		LOG.V("CameraThread", "stopVideoRecordingInternalV2 - start");
		this.releaseMediaRecorder();
		this.sendStopVideoShutterSound(isShutterSoundNeeded());
		if (mIsVideoRecordingStarted) {					
			this.createVideoThumbnail();
			long captureDuration = getVideoCaptureDuration();
			this.saveVideoInformation(handle, captureDuration);
		}
		this.endCaptureVideo(handle);
		LOG.V("CameraThread", "stopVideoRecordingInternalV2 - end");
	}
	
	/**
	 * Send stop video shutter sound by delay time.
	 * 
	 * @param playShutterSound True for play shutter sound, otherwise false.
	 */
	private void sendStopVideoShutterSound(boolean playShutterSound) {
		// The stop sound is sent only when both the caller and isShutterSoundNeeded() agree. It is
		// sent as message 10044, 150 ms later, and is dropped when there is no audio manager.
		if (playShutterSound && this.isShutterSoundNeeded()) {
			if (this.mAudioManager != null) {
				Message msg = Message.obtain(mCameraHandler, 10044, null);
				long delayTime = 150L;
				LOG.V("CameraThread", "sendStopVideoShutterSound() - delayTime: ", delayTime);
				mCameraHandler.sendMessageDelayed(msg, delayTime);
			}
		}
	}
	
	/**
	 * Create video thumbnail.
	 */
	private void createVideoThumbnail() {
		Bitmap thumb;
		try {
			// With a null path this call throws, and the catch leaves thumb null. No event is
			// raised in that case.
			thumb = ThumbnailUtility.createThumbnailImage(this.mRecordingVideoFilePath.getFullPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_VIDEO);
			LOG.W("CameraThread", "thumbnail");
		} catch (Throwable ex) {
			thumb = null;
			if( this.mRecordingVideoFilePath != null){
			LOG.E("CameraThread", "Cannot create video thumbnail for '" + this.mRecordingVideoFilePath.getFullPath() + "'", ex);
			}
		}
		// Notify with file path and thumbnail
		if( this.mRecordingVideoFilePath != null){
			// The bitmap is recycled right after the event is raised. Listeners must copy it if
			// they need it after the raise call returns.
			this.videoThumbnailCreatedEvent.raise(this, new ThumbnailEventArgs(null, this.mRecordingVideoFilePath, thumb));
		}
		if (thumb != null) {
			thumb.recycle();
		}
	}
	
	/**
	 * Get the recording duration of the captured video
	 * 
	 * @return The recording duration of the captured video, in milliseconds
	 */
	private long getVideoCaptureDuration() {
		//get Duration from recording
		long captureDuration = this.mRecordingTimer.getElapsedMilliSeconds();
		LOG.V("CameraThread", "getRecordingCaptureDuration() - CaptureDuration:" + captureDuration);
		
		//get mComponentManager's IVideoSceneController
		IVideoSceneController vsceneController = this.mComponentManager.getComponent(IVideoSceneController.class);
		ISlowmotionVideoController slowmotionVideoController = this.mComponentManager.getComponent(ISlowmotionVideoController.class);
		
		// With new slow motion, only the video scene controller's flag triggers scaling. Otherwise
		// either slow-motion flag does, and both use the scene controller's speed.
		if (FeatureConfig.canEnableNewSlowmotion()) {
			if (vsceneController != null && vsceneController.isSlowMotionEnable.getValue()) {
				// Duration is scaled by the slow-motion speed factor. For example, 3000 ms at a
				// speed of 4.0 gives 12000 ms.
				captureDuration = (long)(vsceneController.slowMotionSpeed.getValue()*captureDuration);
			}
		} else {
			if((slowmotionVideoController!=null && slowmotionVideoController.isSlowmotionVideoActive.getValue()) || (vsceneController!=null && vsceneController.isSlowMotionEnable.getValue())){//if slow motion record || vscenc slow motion record 
				float durationFloat = captureDuration;
				captureDuration = (long) (vsceneController.slowMotionSpeed.getValue()*durationFloat);	
			}
		}	
		return captureDuration;
	}
	
	/**
	 * Save video information to URI
	 * 
	 * @param handle
	 * @param captureDuration [in] The capture length of the video
	 */
	private void saveVideoInformation(CaptureHandle handle, long captureDuration) {
		//get mComponentManager's IVideoSceneController
		IVideoSceneController vsceneController = this.mComponentManager.getComponent(IVideoSceneController.class);
		ISlowmotionVideoController slowmotionVideoController = this.mComponentManager.getComponent(ISlowmotionVideoController.class);
		
		//===== Save video and thumbnail to storage =====
		SaveVideoTask saveTask = new SaveVideoTask(this);
		saveTask.captureHandle = handle;
		saveTask.duration = captureDuration;
		if (slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue() ) {
			saveTask.isSlowMotion = true;
		}else {
			saveTask.isSlowMotion = (vsceneController != null ? vsceneController.isSlowMotionEnable.getValue() : false);
		}
		// An existing content URI is reused only when recording went to the requested path and the
		// requested URI has the content scheme.
		if (this.mRequestedFilePath != null && this.mRequestedFilePath.equals(this.mRecordingVideoFilePath)){
			Uri requestedUri = this.mCameraActivity.getRequestedUri();
			if ("content".equals(requestedUri.getScheme())) {
				saveTask.existentContentUri = requestedUri;
			}
		}
		this.saveVideo(saveTask);
	}
	
	/**
	 * Handle case while video recording end for invalid capture duration.
	 * 
	 * @param handle Handle of stop video recording.
	 */
	private void stopVideoRecordingFail(final CaptureHandle handle) {
		// Try to delete video file in background
		ISharedBackgroundWorker bgWorkerComp = this.mComponentManager.getComponent(ISharedBackgroundWorker.class);
		// The file is deleted on a background worker. Without that worker the file is left on
		// storage, but the failure event is still raised.
		if (bgWorkerComp != null) {
			final String videoPath = (this.mRecordingVideoFilePath == null) ? null : this.mRecordingVideoFilePath.getFullPath();
			final Handle taskHandle = bgWorkerComp.enqueueTask(new Runnable() {
				@Override
				public void run() {
					if (videoPath != null) {
						if (FileUtility.deleteFile(videoPath)) {
							LOG.W("CameraThread", "stopVideoRecordingFail() - delete failed video file");
						} else {
							LOG.W("CameraThread", "stopVideoRecordingFail() - delete failed video file fail");
						}
					} else {
						LOG.E("CameraThread", "stopVideoRecordingFail() - delete failed video file but its path is null");
					}
					LOG.W("CameraThread", "stopVideoRecordingFail() - Not to Save Video file due to it is too short");
				}
			});
			if (taskHandle == null) {
				LOG.E("CameraThread", "stopVideoRecordingFail() - Cannot delete failed video file in background thread");
			}
		} else {
			LOG.E("CameraThread", "stopVideoRecordingFail() - No ISharedBackgroundWorker interface");
		}
		
		// Notify capture failed
		this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DurationTooShort);
	}
	
	/**
	 * Play stop video record shutter
	 */
	private void playStopVideoRecordShutter() {
		// The stop sound is loaded once and then reused from memory.
		if (mRecordingStopSoundHandle == null) {
			mRecordingStopSoundHandle = mAudioManager.loadSoundToMemory(R.raw.recend);
		}
		mAudioManager.playInMemorySound(mRecordingStopSoundHandle, 0, false);
	}

	/**
	 * Mark completion of video recording.
	 * @param handle Video capture handle.
	 */
	public final void endCaptureVideo(CaptureHandle handle) {
		LOG.W("CameraThread", "endCaptureVideo() - start");
		
		final String tag = "endCaptureVideo()";

		// Check handle
		if (handle == null) {
			LOG.E("CameraThread", "endCaptureVideo() - Null handle");
			return;
		}
		
		// Set state
		this.recordingState.setValue(this.mPropertyOwnerKey, (this.mode.isValueEquals(CameraMode.Video)) ? RecordingState.Ready : RecordingState.Preparing);
		
		// Notify capture stopped
		this.captureStoppedEvent.raise(this, new CaptureEventArgs(handle));

		// Mark is-recording property
		this.isRecording.setValue(this.mPropertyOwnerKey, false);
		
		// Release record semaphore
		if (this.mIsVideoRecordingStarted) {
			LOG.V("CameraThread", tag, " - Unlock semaphore");
			this.m_SemaphoreRecording.release();
		}
		
		// Enable vibration
		this.enableVibration();
		
		// Update property
		this.isPreviewStarted.setValue(this.mPropertyOwnerKey, !this.mIsVideoRecordingStarted);
		this.mIsVideoRecordingStarted = false;
		this.isMediaRecorderPrepare = false;
		
		boolean exitThread = false;
		boolean closeCamera = false;
		
		// Touch taking picture state
		synchronized (this) {
			switch (this.takingPictureState.getValue()) {
				case Preparing:
				case Ready:
					if (this.mPendingExit) {
						this.mPendingExit = false;
						this.mPendingCloseCamera = false;
						exitThread = true;
					} else {
						if (this.mPendingCloseCamera) {
							this.mPendingCloseCamera = false;
							closeCamera = true;
						}
					}
					break;
				default:
					break;
			}
		}
		
		// Exit thread
		if (exitThread) {
			this.exit();
		} else if (closeCamera) {
			this.closeCamera();
		}
		
		LOG.W("CameraThread", "endCaptureVideo() - end");
	}
	public final Path getRecordingVideoFilePath(){	
		return mRecordingVideoFilePath;
	}
	/**
	 * Start video recording.
	 * @return Handle of this video capture. Returns null if not able to start video recording.
	 */
	public final CaptureHandle startVideoRecording() {
		LOG.W("CameraThread", "startVideoRecording()");
		
		// Prepare parameter
		CaptureHandle handle = new CaptureHandle(CameraMode.Video, this.cameraType.getValue());
		LOG.V("CameraThread", "startVideoRecording() - Create handle : '", handle.name, "'");
		
		// Accept handle
		if (Thread.currentThread() != this) {
			if (this.mCameraHandler != null) {
				final CaptureHandle asyncHandle = handle;
				this.invokeAsync(new Runnable() {
					@Override
					public void run() {
					CameraThread.this.startVideoRecordingInternal(asyncHandle, false);
				}});
			} else {
				LOG.E("CameraThread", "startVideoRecording() - No camera handler");
				handle = null;
			}
		} else {
			this.startVideoRecordingInternal(handle, false);
		}
		
		// Complete
		return handle;
	}
}
