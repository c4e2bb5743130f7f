package com.htc.camera2;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Represents the camera thread and provide APIs to execute camera operation asynchronously.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Constants
	private static final int BUILD_SDK_INT = android.os.Build.VERSION.SDK_INT;
	
	// Public properties and events
	public Property<CameraType> cameraType;
	public Event<CaptureEventArgs> captureStartedEvent;
	public Event<CaptureEventArgs> captureStartingEvent;
	public Property<Boolean> isRecording;
	public Property<Boolean> isVideoPauseSupported;
	public Property<RecordingState> recordingState;
	
	// Private fields
	private IAudioManager mAudioManager;	
	Handler mUIHandler;
	private final Semaphore m_SemaphoreRecording;
	
	
	private HTCCamera mCameraActivity = null;
	private Handle mRecordingStartSoundHandle;
	private long mRecordingStartTime;
	private StopWatch mRecordingTimer = new StopWatch();
	private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback;
	
	private InfoListener mInfoListener;
	private ErrorListener mErrorListener;												
	private boolean mIsVideoRecordingStarted; 
	private Path mRecordingVideoFilePath;
	private IOperationTimeoutController mTimeoutController;		
	private volatile IVideoCaptureHandler mVideoCaptureHandler;
	private volatile CaptureHandle mCurrentVideoCaptureHandle;
	private CameraThreadComponentManager mComponentManager;
	private ISettingsManager mSettingsManager;	
	private final Object mPropertyOwnerKey = new Object();
	private FileCounter mFileCounter;
	private MainHandler mCameraHandler;
	private CameraController mCamController;
	private MediaRecorder mRecorder;
	
	/**
	 * Start video recording in internal mode.
	 * @param handle The capture handle represents the video recording operation.
	 */
	private void startVideoRecordingInternalV2(final CaptureHandle handle, boolean afterShutterSound)
	{
		LOG.V("CameraThread", "startVideoRecordingInternalV2() - Start");
		LOG.V("CameraThread", "startVideoRecordingInternalV2() - Handle : '", handle.name, "'");
		
		// The first pass must find Ready. The pass with afterShutterSound true must find Starting,
		// because the first pass already set Starting before it scheduled the delayed message.
		if (!afterShutterSound)
		{
			if (!this.recordingState.isValueEquals(RecordingState.Ready))
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		else
		{
			if (!this.recordingState.isValueEquals(RecordingState.Starting))
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Invalid state : " + this.recordingState.getValue());
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		
		// mark as working
		mCurrentVideoCaptureHandle = handle;
		
		// update state
		if (this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting))
		{
			// Raised only when setValue returns true. On the pass after the shutter sound the
			// state is already Starting, so captureStartingEvent is not raised a second time.
			this.captureStartingEvent.raise(this, new CaptureEventArgs(handle));
		}
		LOG.V("CameraThread","startVideoRecordingInternalV2 update state");
		
		// play in-memory sound, then continue when the shutter sound message arrives
		if (!afterShutterSound && this.isShutterSoundNeeded() && this.mAudioManager != null)
		{
			if(this.mRecordingStartSoundHandle == null){				
				this.mRecordingStartSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.recstart);				
			}
			this.mAudioManager.playInMemorySound(this.mRecordingStartSoundHandle, 0, false);
			if(this.mCameraHandler != null)
			{				
				// Pending 10044 messages are dropped before the delayed continuation is posted.
				this.mCameraHandler.removeMessages(10044);
				// The payload pairs the handle with true, which matches this method's parameters
				// for the pass that skips the sound.
				Message msg = Message.obtain(mCameraHandler,
					10045,
					new Object[] {
						handle,
						true
					});

				// The recording waits so the start sound is not recorded. With Bluetooth A2DP the
				// wait is 1500 ms minus the camera type's start offset; for example, an offset of
				// 200 gives 1300 ms.
				long delayTime = 300;// delay 300ms
				if(mAudioManager.isBluetoothA2dpOn()){
					delayTime = 1500L- this.cameraType.getValue().getCamcorderStartOffset();
				}
				LOG.V("CameraThread", "startVideoRecordingInternalV2() - delayTime: ", delayTime);
				this.mCameraHandler.sendMessageDelayed(msg,delayTime);
			}else{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - No camera handler");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			}	
		}
		else
		{
			IAudioManager.ProcessType processType = mAudioManager.checkOwnAudioResourceProcess();
			if (processType != IAudioManager.ProcessType.None)
			{
				// If the audio resource cannot be taken from its owner, the owning process type
				// selects the failure reason, and the state goes back to Ready.
				if (!mAudioManager.forceReleaseAudioResource())
				{
					// If can't release audio resource, notification user by event.
					if(processType == IAudioManager.ProcessType.Kineto_SmartWifi){
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.WifiCalling);					
					}
					else if(processType == IAudioManager.ProcessType.Other_HightPriority_Process){
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.NoAudioResource);											
					}
					else{
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);															
					}
					this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Ready);				
					return;
				}else{
					MessageHandler.sendObtainMessage(this.mUIHandler,
							10110,0,0,null);	
				}
			}
			// Create media recorder
			if (this.mCamController == null)
			{
				LOG.E("CameraThread", "startVideoRecordingInternalV2() - Camera is closed");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
			boolean isExceptionOccurred = false;
			try
			{
				if (mAudioManager != null)
				{
					mAudioManager.setParameters("CAMCORDER_MODE=ON");
					
				}					
				
				// The 1080p 60 fps mode always uses the normal recorder. Otherwise a preview rate
				// of 23 fps or less counts as low light; for example, 15 fps does.
				if(((CameraSettings)this.mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS)).isVideo1080P60FPSEnabled.getValue()){
					createMediaRecorder(false,false,false);
				}	
				else{
					if(this.mCamController.getPreviewFpsWithExposureTime()<=23)					
						createMediaRecorder(true,false,false);
					else
						createMediaRecorder(false,false,false);
				}
				// Restarted before start so the elapsed time covers only this recording. Pause
				// stops the timer and resume starts it again.
				mRecordingTimer.restart();
				
				// Start recording
				try
				{	
					boolean isCaptureHandled = false;
					Handle timeoutHandle = null;
					final List<IVideoCaptureHandler> captureHandlers = this.mComponentManager.getComponents(IVideoCaptureHandler.class);					
					mRecorder.setOnInfoListener(mInfoListener);
					mRecorder.setOnErrorListener(mErrorListener);
					// The preview resource lock is held for the whole start, so the preview
					// resource cannot change between the readiness check and the start.
					synchronized (this.mCameraActivity.getPreviewResourceLock())
					{
						if(!this.mCameraActivity.isPreviewResourceReady()){
							LOG.E("CameraThread", "startVideoRecordingInternalV2() - Preview resource is unavailable");
							// Send back to Ready
							isExceptionOccurred = true;           		
							this.releaseMediaRecorder();	
							mCurrentVideoCaptureHandle = null;
							this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
							this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
							return;
						}
						// try to use custom capture handler
						try
						{
							// Handlers are tried from last to first, and the first one that
							// returns true owns the recording. It stays in mVideoCaptureHandler so
							// that pause and resume go to the same handler.
							for (int i = (captureHandlers.size() - 1); i >= 0; --i)
							{
								this.mVideoCaptureHandler = captureHandlers.get(i);
								if (this.mVideoCaptureHandler.startVideoRecording(handle, this.mRecorder))
								{
									LOG.V("CameraThread", "startVideoRecordingInternalV2() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
									isCaptureHandled = true;
									this.mRecordingStartTime = SystemClock.elapsedRealtime();
									// Below Android N the platform MediaRecorder has no pause, so
									// a handler that cannot pause turns off pause support.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
									{
										if (this.mVideoCaptureHandler != null &&
											!this.mVideoCaptureHandler.canPause())
										{
											this.isVideoPauseSupported.setValue(this.mPropertyOwnerKey, false);
										}
									}
									break;
								}
							}	
							// start timeout controller
							if (!isCaptureHandled)
							{		
								LOG.V("CameraThread", "startVideoRecordingInternalV2() - Use default start recording process");
								// The 5000 ms timer covers only the default start. The finally
								// stops it, so it can only fire if start blocks for longer than
								// that.
								if (mTimeoutController != null)
								{
									timeoutHandle = mTimeoutController.startTimer("Start recording", 5000L,
											this.mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
								}
								// Cleared so that pause and resume use the default MediaRecorder
								// path.
								this.mVideoCaptureHandler = null;
								this.mRecorder.start();		
								LOG.V("CameraThread", "startVideoRecordingInternalV2() start video");
								this.mRecordingStartTime = SystemClock.elapsedRealtime();	
								try
								{									
									LOG.V("CameraThread", "startVideoRecordingInternalV2() - setHtcParameter CamD:" + this.cameraType.getValue().id);
									// A failure here is only logged and does not abort a recording
									// that has already started.
									HtcMediaRecorderUtils.setHtcParameter(this.mRecorder, "CamD", this.cameraType.getValue().id);
								}
								catch (Throwable hg)
								{
									LOG.E("CameraThread", "startVideoRecordingInternalV2() - setHtcParameter CamD:" + hg);
								}			
								
							}
							if( this.mAudioManager!=null)								
							{			
								// The notification stream stays muted while recording. The finally
								// below unmutes it only when the start failed.
								this.mAudioManager.setNotificationStreamMute(true);								
							}
						}
						finally
						{
							// stop timeout controller
							if (this.mTimeoutController != null && !isCaptureHandled)
							{
								this.mTimeoutController.stopTimer(timeoutHandle);
							}
						}
					}
					this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
					this.mIsVideoRecordingStarted = true;
					LOG.I("[ANALYTIC_com.htc.camera2]", "[record_video]complete");
					this.captureStartedEvent.raise(this, new CaptureEventArgs(handle));
					
				}
				catch (Throwable ex)
				{
					// Any failure while starting releases the recorder and reconnects the camera.
					// The state returns to Ready and DriverFail is reported. A reconnect
					// IOException is only logged.
					if (mRecordingVideoFilePath != null)
					{
						LOG.E("CameraThread", "startVideoRecordingInternalV2() - recorder start failed for " + mRecordingVideoFilePath.getFullPath(), ex);
					}
					this.resetServiceModeVideoFileDescriptor();
					this.mVideoCaptureHandler = null;
					isExceptionOccurred = true;
					this.releaseMediaRecorder();						
					try{
						LOG.V("CameraThread", "startVideoRecordingInternalV2() - Reconnect camera device");
						this.mCamController.reconnect();
					}
					catch (IOException iex){
						LOG.E("CameraThread", "startVideoRecordingInternalV2() - Camera reconnect exception.",iex);
					}
					this.mCurrentVideoCaptureHandle = null;													
					this.recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);					
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);	
					return;
				}
				if (this.mFileCounter != null)
				{
					CameraSettings cameraSettings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					if(cameraSettings != null){
						cameraSettings.set("counter_video", this.mFileCounter.mainCounter);
					}
				}
				this.isRecording.setValue(mPropertyOwnerKey, true);
				// try to lock semaphore for video recording
				try
				{
					LOG.V("CameraThread", "startVideoRecordingInternalV2() - Lock semaphore");
					// Acquire blocks this thread until a permit is free. An interrupt is only
					// logged, and the recording still counts as started.
					this.m_SemaphoreRecording.acquire();
				}
				catch (InterruptedException ex)
				{
					LOG.E("CameraThread", "startVideoRecordingInternalV2() - Fail to lock semaphore", ex);
				}
			}
			catch (Exception ex)
			{
				// Exceptions reaching this point are only logged. The cleanup in finally runs only
				// if isExceptionOccurred was set.
				LOG.E("CameraThread", "Fait to start recording", ex);
			}
			finally
			{
				if (isExceptionOccurred)
				{
					if (this.mAudioManager != null)
					{
						this.mAudioManager.setNotificationStreamMute(false);
					}				
					this.enableVibration();					
				}
			}
			LOG.V("CameraThread", "startVideoRecordingInternalV2() - end");
		}
	}
	
	/*
	------------------------------------------------------------------------
		Pause video recording
	-------------------------------------------------------------------------
	*/
	/**
	 * Pause video capture.
	 */
	public final void pauseVideoRecording()
	{
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					pauseVideoRecordingInternal();
				}
			});
		}
		else
		{
			this.pauseVideoRecordingInternal();
		}
	}

	/**
	 * Pause video recording in internal mode.
	 */
	private final void pauseVideoRecordingInternal()
	{
		if(this.recordingState.equals(RecordingState.Started)){
			boolean ret = false;
			this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Pausing);
			try{
				// The handler that started the recording gets the first chance to pause it. The
				// default path runs only if that handler declines or is absent.
				if(this.mVideoCaptureHandler != null && this.mVideoCaptureHandler.pauseVideoRecording(this.mCurrentVideoCaptureHandle, this.mRecorder))
				{
					LOG.V("CameraThread", "pauseVideoRecordingInternal() - Video recording process is handled by '",((Component)this.mVideoCaptureHandler).getName(), "'");
					ret = true;
				}
				if(!ret)
				{
					LOG.V("CameraThread", "pauseVideoRecordingInternal() - Use default pause recording process");
					// MediaRecorder.pause exists only from Android N (API 24). Older releases go
					// through HtcMediaRecorderUtils.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{		
						this.mRecorder.pause();
						LOG.V("CameraThread", "pauseVideoRecordingInternal() - mRecorder.pause()");
					}
					else
					{
						HtcMediaRecorderUtils.pauseEx(this.mRecorder);
					}
				}
				this.mRecordingTimer.stop();				
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);				
			}catch(Throwable e){
				// On failure the state goes back to Started. The timer keeps running because
				// stop() comes after the pause call that threw.
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);
				LOG.V("CameraThread", "pauseVideoRecordingInternal() - video recording paused fail:"+e.getMessage());
			}
			LOG.V("CameraThread", "pauseVideoRecordingInternal()");		
			
		}else{
			LOG.V("CameraThread", "pauseVideoRecordingInternal() - video recording is not in Started state");
		}
	}
	/*
	------------------------------------------------------------------------
		Resume video recording
	-------------------------------------------------------------------------
	*/
	/**
	 * Resume video capture.
	 */
	public final void resumeVideoRecording()
	{
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
					@Override
					public void run()
					{
						resumeVideoRecordingInternal();
					}
			});
		}
		else
		{
			this.resumeVideoRecordingInternal();
		}
	}

	/**
	 * Resume video recording in internal mode.
	 */
	private final void resumeVideoRecordingInternal()
	{
		if(this.recordingState.equals(RecordingState.Paused)){
			boolean ret = false;
			this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Resuming);
			try{
				if(this.mVideoCaptureHandler != null && this.mVideoCaptureHandler.resumeVideoRecording(this.mCurrentVideoCaptureHandle, this.mRecorder))
				{
					LOG.V("CameraThread", "resumeVideoRecordingInternal() - Video recording process is handled by '", ((Component)this.mVideoCaptureHandler).getName(), "'");
					ret = true;
				}
				if(!ret)
				{
					LOG.V("CameraThread", "resumeVideoRecordingInternal() - Use default resume recording process");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						this.mRecorder.resume();		
						LOG.V("CameraThread", "resumeVideoRecordingInternal() - mRecorder.resume()");
					}
					else
					{
						HtcMediaRecorderUtils.resumeEx(this.mRecorder);
					}
				}
				// The timer restarts only after a successful resume. On failure the state returns
				// to Paused.
				this.mRecordingTimer.start();
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Started);		
			}catch(Throwable e){
				this.recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Paused);
				LOG.V("CameraThread", "resumeVideoRecordingInternal() - video recording resume failed:"+e.getMessage());
			}
			LOG.V("CameraThread", "resumeVideoRecordingInternal()");
		}else{
			LOG.V("CameraThread", "resumeVideoRecordingInternal() - video recording is not in Paused state");
		}
	}
	
	/**
	 * Get video encoder.
	 */
	private int getVideoEncoder(Resolution vdoRes)
	{
		int videoEncoder = MediaRecorder.VideoEncoder.H264;
		if (vdoRes.equals(Resolution.Video_QCIF) || vdoRes.equals(Resolution.Video_QCIF_Service))
		{
			// For QCIF the configured MMS encoder chooses H263. Any other value gives H264.
			videoEncoder = ("H263".equals(FeatureConfig.getMMSVideoEncoder())) ? MediaRecorder.VideoEncoder.H263 : MediaRecorder.VideoEncoder.H264;
		}
		else if (vdoRes.equals(Resolution.Video_720p) || vdoRes.equals(Resolution.Video_720p_Online))
		{
			// 720p always uses H264 and never reaches the MPEG-4 SP fallback below.
			videoEncoder = MediaRecorder.VideoEncoder.H264;
		}
		else if (vdoRes.equals(Resolution.Video_3840x2176) && DisplayDevice.isMTKPlatform()
				&& isCodecSupported("video/hevc", true))
		{			
			// platform-specific HEVC encoder id
			videoEncoder = 102;
		}
		else
		{
			if (DisplayDevice.notSupportH264())
			{
				// The MPEG-4 SP fallback applies only to resolutions not matched above, on devices
				// without H264.
				videoEncoder = MediaRecorder.VideoEncoder.MPEG_4_SP;
			}
		}
		return videoEncoder;
	}
	
	/**
	 * Create media recorder
	 */
	private void createMediaRecorder (boolean isLowLight,boolean isCreateTempFile,boolean isCreateTempFormat)
	{
		LOG.V("CameraThread", "createMediaRecorder - start"); 
		LOG.V("CameraThread", "createMediaRecorder - isLowLight: " + isLowLight + " ,isCreateTempFile: "+ 
			isCreateTempFile+ " ,isCreateTempFormat: "+ isCreateTempFormat);
		
		// Any earlier recorder is released first, so only one MediaRecorder is held at a time.
		if (this.mRecorder != null)
		{
			this.releaseMediaRecorder();			
		}
		
		this.mRecorder = new MediaRecorder();
		if (this.mRecorder != null)
		{
			MediaRecorderParameters mediaRecorderParameters = new MediaRecorderParameters();
			// A fresh parameters object is filled for each recorder, so no settings carry over
			// from the previous one.
			this.setMediaRecorder(mediaRecorderParameters, this.mRecorder, isLowLight ,isCreateTempFile ,isCreateTempFormat);				
		}		
		LOG.V("CameraThread", "createMediaRecorder - end"); 
	}
}
