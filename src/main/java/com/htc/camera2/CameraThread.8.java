package com.htc.camera2;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Build SDK Version
	private static final int BUILD_SDK_INT = Build.VERSION.SDK_INT;
	public static final PropertyKey<IStorage>  				PROPERTY_STORAGE 							= new PropertyKey<IStorage>("Storage",IStorage.class, CameraThread.class, IStorage.INVALID);
	public static final DCFInfo          					VIDEO_DCF_INFO                               = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100, Integer.MAX_VALUE);

	public Property<CameraType>                        		cameraType;
	public Property<UIRotation>                        		captureRotation;
	public Event<CaptureEventArgs>                     		captureStartedEvent;
	public Event<CaptureEventArgs>                     		captureStartingEvent;
	public Property<Boolean>                           		hasEnoughInternalDataSpace;
	public Property<Boolean>                           		isMKVFormat;
	public Property<Boolean>                           		isRecording;
	public Property<Boolean>                           		isVideoPauseSupported;
	public Event<MediaRecorderParamsSetupEventArgs>    		preparingParamsBeforeRecording;
	public Property<RecordingState>             				recordingState;

	private IAudioManager                              		mAudioManager;
	private ICaptureModeManager                        		mCaptureModeManager;
	private ICaptureResolutionManager                  		mResolutionManager;
	private ISettingsManager                           		mSettingsManager;
	private IOperationTimeoutController                		mTimeoutController;
	private CameraThreadComponentManager               		mComponentManager;
	private final Object                               		mPropertyOwnerKey                            = new Object();
	private CameraController                           		mCamController;
	Handler                                            		mUIHandler;
	private MainHandler                                		mCameraHandler;
	private MediaRecorder                              		mRecorder;
	private ErrorListener                              		mErrorListener;
	private CaptureSessionType                         		mCaptureSessionType                          = CaptureSessionType.None;
	private FileFormat                                 		mRecordingVideoFileFormat;
	private Path                                       		mRecordingVideoFilePath;
	private Path                                       		mRequestedFilePath;
	private Handle                                     		mRecordingStartSoundHandle;

	private HTCCamera                                  		mCameraActivity                              = null;

	private long                    						mRecordingStartTime;
	private StopWatch                               		mRecordingTimer                             = new StopWatch();
	private volatile IVideoCaptureHandler            		mVideoCaptureHandler;
	private boolean                   						mIsVideoRecordingStarted;
	private volatile CaptureHandle                     		mCurrentVideoCaptureHandle;
	private boolean                                 		mCanSetPreviewCallback;

	private InfoListener                              		mInfoListener;

	private final Semaphore                            		m_SemaphoreRecording;
	ParcelFileDescriptor                       	    		mServiceModeVideoFileDescriptor;
	private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback;


	/**
	 * Starts recording in two passes. The first pass (isShutterSoundPlayed false) validates state
	 * and storage, moves to Starting, plays the start sound and queues a rerun of this method. The
	 * rerun passes true, skips the checks already done and builds and starts the MediaRecorder.
	 * When no sound is needed, a single first pass goes straight through.
	 */
	private void startVideoRecordingInternal(final CaptureHandle handle, boolean isShutterSoundPlayed)
	{
		// With the API2 video feature enabled and a video capture session active, the whole start
		// is handed to the V2 path and nothing below runs.
		if(FeatureConfig.enableVideoAPI2() && mCaptureSessionType == CaptureSessionType.CaptureSession_Video)
		{
			startVideoRecordingInternalV2(handle, isShutterSoundPlayed);
			return;
		}

		LOG.V("CameraThread","startVideoRecordingInternal() - Start");
		LOG.V("CameraThread","startVideoRecordingInternal() - Handle : '", handle.name, ("'"));

		// Check state
		if(isShutterSoundPlayed)
		{
			// The rerun expects Starting because the first pass set it. Any other state means the
			// attempt was cancelled or superseded in between.
			if(!recordingState.isValueEquals(RecordingState.Starting))
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Invalid state : " + String.valueOf(recordingState.getValue()));
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}
		else
		{
			if(!recordingState.isValueEquals(RecordingState.Ready))
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Invalid state : " + String.valueOf(recordingState.getValue()));
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
				return;
			}
		}

		// Check storage state
		if(!isShutterSoundPlayed && !this.checkCanTakeRecorder())
		{
			LOG.E("CameraThread","startVideoRecordingInternal() - Storage error");
			this.raiseCaptureFailedEvent(handle, CaptureFailedReason.StorageError);
			return;
		}
		// Check internal data space
		if(!isShutterSoundPlayed)
		{
			this.checkInternalDataSpace();
			if(!hasEnoughInternalDataSpace.getValue())
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Low internal data space");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.LowInternalDataSpace);
				return;
			}
		}

		// Start recording
		mCurrentVideoCaptureHandle = handle;

		// Record current state
		if(recordingState.setValue(mPropertyOwnerKey, RecordingState.Starting))
		{
			captureStartingEvent.raise(this, new CaptureEventArgs(handle));
		}

		// Play recording start sound first, recording is started again after it
		if(!isShutterSoundPlayed && isShutterSoundNeeded() && mAudioManager != null)
		{
			// Load recording start sound if needed
			if(mRecordingStartSoundHandle == null)
				mRecordingStartSoundHandle = mAudioManager.loadSoundToMemory(R.raw.recstart);

			mAudioManager.playInMemorySound(mRecordingStartSoundHandle, 0, false);
			if(this.mCameraHandler != null)
			{
				long delayTime = 0;
				// Clears any queued 10044 message before queueing the rerun.
				this.mCameraHandler.removeMessages(10044);
				// The message carries the handle plus true, so the rerun enters as the second pass
				// and keeps the Starting state.
				Message msg = Message.obtain(mCameraHandler, 10045, new Object[] { handle, true });
				// Without Bluetooth A2DP the rerun has no delay. With it, the delay is 1500 ms
				// minus the camera's camcorder start offset; for example, an offset of 300 gives
				// 1200 ms.
				if(mAudioManager.isBluetoothA2dpOn())
					delayTime = (1500l - cameraType.getValue().getCamcorderStartOffset());
				LOG.V("CameraThread","startVideoRecordingInternal() - delayTime: ", delayTime);
				mCameraHandler.sendMessageDelayed(msg, delayTime);
			}
			else
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - No camera handler");
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			}
			// The first pass ends here; recording itself starts on the rerun.
			return;
		}
		else
		{
			// Reached on the rerun or when no start sound is played. If another process holds
			// audio, it must be force-released before recording can continue.
			IAudioManager.ProcessType wpt = mAudioManager.checkOwnAudioResourceProcess();
			if (IAudioManager.ProcessType.None != wpt) {
				// When the release succeeds, the UI is told with 10110 and the start goes on. When
				// it fails, the reason depends on which process holds audio, and the state goes
				// back to Ready.
				if (mAudioManager.forceReleaseAudioResource()) {
					MessageHandler.sendObtainMessage(mUIHandler, 10110, 0, 0, null);
				} else {
					if (wpt == IAudioManager.ProcessType.Kineto_SmartWifi) {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.WifiCalling);
					} else if(wpt == IAudioManager.ProcessType.Other_HightPriority_Process) {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.NoAudioResource);
					} else {
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					}
					
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					return;
				}
			}
		}

		// Only the first pass throws away a leftover recorder; the rerun keeps any existing
		// instance.
		if(!isShutterSoundPlayed && mRecorder != null)
		{
			LOG.E("CameraThread","startVideoRecordingInternal() - mRecorder != null");
			this.releaseMediaRecorder();
		}

		if(mRecorder == null)
			mRecorder = new MediaRecorder();

		if (null == mCamController) {
			LOG.E("CameraThread","startVideoRecordingInternal() - Camera is closed");
			this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
			return;
		}

		// Prepare MediaRecorder
		boolean prepareMediaRecorderFailed = false;
		try
		{
			// Set recording mode
			if(mAudioManager != null)
				mAudioManager.setParameters("CAMCORDER_MODE=ON");
			this.disableVibration();
			// Prepare MediaRecorder parameters
			MediaRecorderParameters parameters = new MediaRecorderParameters();
			ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
			CaptureMode currentCaptureMode = captureModeManager != null ? captureModeManager.captureMode.getValue() : null;
			// Hyperlapse leaves the camera off the parameters, so parameters.getCamera() is null
			// later and the camera is not unlocked or cleared of preview callbacks.
			if(currentCaptureMode instanceof HyperlapseVideoCaptureMode)  {
				LOG.V("CameraThread","Skip setCamera() for HyperlapseVideo mode");
			} else {
				parameters.setCamera(mCamController.getCamera());
			}

			// Check preview resource
			synchronized (this.mCameraActivity.getPreviewResourceLock())
			{
				if(!this.mCameraActivity.isPreviewResourceReady())
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Preview resource is unavailable");
					prepareMediaRecorderFailed = true;
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
					return;
				}
			}

			// Set video file format
			final ISlowmotionVideoController slowmotionVideoController = mComponentManager.getComponent(ISlowmotionVideoController.class);

			// This file format choice must stay in step with the output format chosen in the
			// default setup below. The MKV condition here is the same as the one used for the MKV
			// output format, so the file extension matches the container.
			if(this.cameraType.getValue().is3DCamera())
				mRecordingVideoFileFormat = FileFormat.Mpeg4For3D;
			else if(DisplayDevice.supportOnlyMP4VideoFormat() && !this.isMMSRecording())
			{
				if(IsEqualOrAbove720p()
						&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
						&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
						&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
				{
					mRecordingVideoFileFormat = FileFormat.Mkv;
				}
				else
					mRecordingVideoFileFormat = FileFormat.Mpeg4;
			}
			else
				mRecordingVideoFileFormat = FileFormat.ThreeGPP;
			FileCounter videoFileCounter = null;
			mRecordingVideoFilePath = null;

			// Check requested file path
			if(mRequestedFilePath != null)
			{
				if(!FileUtility.createDirectories(mRequestedFilePath.directoryPath))
					LOG.E("CameraThread","startVideoRecordingInternal() - Fail to create directory '" + mRequestedFilePath.directoryPath + "'");
				else
				{
					String requestedFileExtension = Path.getExtension(mRequestedFilePath.fileName).toLowerCase();
					// The requested extension is lower-cased before comparing. On a mismatch the
					// requested path is ignored and a DCF path is generated instead.
					if(requestedFileExtension.equals(mRecordingVideoFileFormat.fileNameExtension))
					{
						LOG.V("CameraThread","startVideoRecordingInternal() - Use requested file path");
						mRecordingVideoFilePath = mRequestedFilePath;
					}
					else
					{
						LOG.E("CameraThread","startVideoRecordingInternal() - Format mismatch, requested file name extension is '"
								+ requestedFileExtension + "', but actual format is " + mRecordingVideoFileFormat);
					}
				}
			}

			// Find available file location
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath == null)
			{
				// Get default directory name
				String rootDir = DCFUtility.getDcimPath(this.getProperty(PROPERTY_STORAGE));

				// Find next available directory/file counter
				Reference<Integer> directoryCounter = new Reference<Integer>();
				Reference<Integer> fileCounter = new Reference<Integer>();
				if (DCFUtility.findNextDirAndFileCounters(this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS),
						rootDir, VIDEO_DCF_INFO, this.mRecordingVideoFileFormat, directoryCounter, fileCounter) == false)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot find available video file location, please check the storage card");
					LOG.E("CameraThread","startVideoRecordingInternal() - Camera app finished");
					this.releaseMediaRecorder();
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					return;
				}
				// The counters found become the directory and file parts of the generated DCFPath,
				// and the file counter is kept for persisting once recording has started.
				FileCounter availableDirectoryCounter = new FileCounter(directoryCounter.target);
				videoFileCounter = new FileCounter(fileCounter.target);

				// Set file path
				this.mRecordingVideoFilePath = new DCFPath(
						Path.combine(rootDir, DCFUtility.getDirectoryName(VIDEO_DCF_INFO, availableDirectoryCounter)), 
						DCFUtility.getFileName(VIDEO_DCF_INFO, videoFileCounter, this.mRecordingVideoFileFormat), 
						availableDirectoryCounter, 
						videoFileCounter
						);
			}
			// Log debug message
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null)
				LOG.W("CameraThread","startVideoRecordingInternal() - Save video: default directory name = " + this.mRecordingVideoFilePath.directoryPath + ", default file name = " + this.mRecordingVideoFilePath.fileName);

			// Setup MediaRecorder by handler
			boolean mediaRecorderHandled = false;
			List<IRecorderSetupHandler> recorderSetupHandlers = this.mComponentManager.getComponents(IRecorderSetupHandler.class);
			// Setup handlers are tried from last to first. The first one that returns true wins
			// and the loop breaks. With no file path, no handler is asked and the default setup
			// runs. A throw from any handler aborts the whole start.
			for(int i = recorderSetupHandlers.size() - 1 ; i >= 0 ; --i)
			{
				IRecorderSetupHandler recorderSetupHandler = recorderSetupHandlers.get(i);
				try {
					if (mRecordingVideoFilePath == null || !recorderSetupHandler.setupMediaRecorder(parameters, mRecordingVideoFilePath))
						continue;
					LOG.V("CameraThread","prepare mediaRecorder parameter, it is handled by '", ((Component) recorderSetupHandler).getName(), "'");
					mediaRecorderHandled = true;
				}
				catch (Throwable re)	{
					LOG.E("CameraThread","prepare mediaRecorder parameter fail",re);
					prepareMediaRecorderFailed = true;
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.Unknown);
					return;
				}
				break;
			}

			// Setup MediaRecorder by default process
			if(!mediaRecorderHandled)
			{
				LOG.V("CameraThread","startVideoRecordingInternal() - Use default prepare mediaRecorder process");

				// Get rotation property
				int rotation = captureRotation.getValue().deviceOrientation;
				int orientation = cameraType.getValue().orientation;
				if (cameraType.getValue().isMainCamera()) {
					rotation = orientation + rotation;
				} else {
					rotation = orientation - rotation;
				}
				// 3D recording is always written with rotation 0.
				if (cameraType.getValue().is3DCamera()) {
					LOG.V("CameraThread","startVideoRecordingInternal() - set rotation landscape while 3D video mode");
					rotation = 0;
				}
				rotation = rotation % 360;
				if(rotation < 0)
					rotation += 360;

				LOG.W("CameraThread","startVideoRecordingInternal() - set rotation, mCaptureRotation = " + rotation);

				// The orientation hint is applied only where the device supports camcorder
				// rotation; otherwise the computed value is only logged.
				if (DisplayDevice.supportCamcorderRotate())
					parameters.setOrientationHint(rotation);

				CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				// Stereo needs device support. If the user cannot choose, or settings are null, it
				// is on; otherwise the setting decides.
				final boolean isStereoRecordEnable =
						DisplayDevice.supportStereoRecord()
						&& (!FeatureConfig.canSelectStereoAudioRecording() || settings == null
						|| settings.isStereoRecordingEnabled.getValue());

				// Audio is recorded unless the feature lets the user turn it off and the setting
				// says off. Without audio no audio source, rates or encoder are set.
				boolean isRecordWithVoice = true;
				if (FeatureConfig.canSelectRecordWithAudio() && null != settings && false == settings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO))
					isRecordWithVoice = false;

				if (isRecordWithVoice) {
					if (DisplayDevice.supportStereoRecord()) {
						if (isStereoRecordEnable) {
							setSoundEffect(true, captureRotation.getValue());
							enableSoundEffect();
							LOG.V("CameraThread","startVideoRecording() - Enable stereo recording");
						} else {
							setSoundEffect(false, captureRotation.getValue());
							enableSoundEffect();
							LOG.V("CameraThread","startVideoRecording() - Disable stereo recording");
						}
					} else {
						setSoundEffect(false, captureRotation.getValue());
						enableSoundEffect();
						LOG.V("CameraThread","startVideoRecording() - Disable stereo recording");
					}
					// Set audio source
					parameters.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				}
				parameters.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				// Set file format
				if (FeatureConfig.isEnabledMKVHandle()) {
					// The MKV flag is cleared first so it is true only when the MKV branch below
					// is taken.
					this.isMKVFormat.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
				}

				if (DisplayDevice.supportOnlyMP4VideoFormat())
				{
					if (IsEqualOrAbove720p()
							&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
							&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
							&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
					{
						if (cameraType.getValue().isMainCamera() && Is1080p()
								&& FeatureConfig.Enable1080pVideoStabilization()) {
							LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE");
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE);
						} else {
							LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.MKV");
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV);
						}
						this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
						if (FeatureConfig.isEnabledMKVHandle()) {
							this.isMKVFormat.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
						}
					}
					else if (BUILD_SDK_INT >= 24)
					{
						if (mAudioManager.is3DAudioSupported() && !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue())) {
							try {
								if (cameraType.getValue().isMainCamera() && Is1080p()
										&& FeatureConfig.Enable1080pVideoStabilization()) {
									LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE");
									parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE);
								} else {
									LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND");
									parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND);
				                }
							} catch (Throwable e) {
								LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set file format", e);
							}
						} else {
							if (cameraType.getValue().isMainCamera() && Is1080p()
									&& FeatureConfig.Enable1080pVideoStabilization()) {
								LOG.V("CameraThread","recorderParameters.setOutputFormat: HtcMediaRecorderUtils.OutputFormat.V_STABILIZE");
								parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE);
							} else {
								LOG.V("CameraThread","recorderParameters.setOutputFormat: MediaRecorder.OutputFormat.MPEG_4");
								parameters.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							}
		                }

						this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
					}
					else
					{
						// When MPEG_4_PAUSEABLE equals Integer.MIN_VALUE, plain MPEG_4 is used and
						// pause is reported unsupported.
						if(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE != Integer.MIN_VALUE)
						{
							parameters.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE);
							this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(true));
						}
						else
						{
							parameters.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
						}
					}
				}
				else
				{
					parameters.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					this.isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
				}

				// Set output file
				if(mRecordingVideoFilePath != null) {
					parameters.setOutputFile(mRecordingVideoFilePath.getFullPath());
				}

				// Setup video encoding bit rate
				try
				{
					int videoEncodingBitRate = this.mResolutionManager.videoBitRate.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Video bit rate : " + videoEncodingBitRate);
					parameters.setVideoEncodingBitRate(videoEncodingBitRate);
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set video bit rate", e);
				}

				// Setup video duration limit
				try
				{
					Duration maxVideoDuration = this.mResolutionManager.maxVideoDuration.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Maximum video duration : " + maxVideoDuration);
					// An infinite duration sets no limit. The milliseconds are cast to int, so a
					// limit must stay below 2^31-1 ms (about 24.8 days) to keep its value.
					if(!maxVideoDuration.isInfinite())
						parameters.setMaxDuration((int)maxVideoDuration.getMilliseconds());
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set maximum video file size", e);
				}

				// Setup file size limit
				try
				{
					long maxVideoFileSize = this.mResolutionManager.maxVideoFileSize.getValue();
					LOG.W("CameraThread","startVideoRecordingInternal() - Maximum video file size : " + maxVideoFileSize);
					parameters.setMaxFileSize(maxVideoFileSize);
				}
				catch(Throwable e)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Cannot set maximum video file size", e);
				}

				// Setup video frame rate
				int vfr = 30;
				if(isMMSRecording())
					vfr = FeatureConfig.getMMSVideoFrameRate();
				parameters.setVideoFrameRate(vfr);
				LOG.V("CameraThread","startVideoRecordingInternal() - setVideoFrameRate:"+vfr);

				// Setup video size
				Resolution videoResolution = this.mResolutionManager.videoResolution.getValue();
				if(videoResolution == null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - No video resolution");
					prepareMediaRecorderFailed = true;
					this.mCameraActivity.restoreBackgrounddataSetting();
					this.releaseMediaRecorder();
					mCurrentVideoCaptureHandle = null;
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
					this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
					return;
				}
				parameters.setVideoSize(new Size(videoResolution.getWidth(), videoResolution.getHeight()));
				LOG.V("CameraThread","startVideoRecordingInternal() - setVideoSize: width = "+videoResolution.getWidth()+", height = "+videoResolution.getHeight());

				// Setup video encoder
				int videoEncoder = getVideoEncoder(videoResolution);
				LOG.V("CameraThread","startVideoRecordingInternal() - Video encoder : ", videoEncoder);
				parameters.setVideoEncoder(videoEncoder);

				// Setup audio parameters
				if (isRecordWithVoice){
					// At 720p and above: HD audio gives 96 kHz (with FLAC below); otherwise 192
					// kbps at 48 or 44.1 kHz. Below 720p the rates are set only when AMR-NB is not
					// used.
					if (IsEqualOrAbove720p()) {
						if (this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
								&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue())) {
							parameters.setAudioSamplingRate(96000);
						} else {
							parameters.setAudioEncodingBitRate(192000);
							if (DisplayDevice.needForce48KAudioSamplingRate()) {
								parameters.setAudioSamplingRate(48000);
							} else {
								parameters.setAudioSamplingRate(44100);
							}
						}
						// Background data is turned off for 720p and above. The failure paths
						// after this point call restoreBackgrounddataSetting to undo it.
						mCameraActivity.setBackgroundDataSetting(false);
					} else if (!NeedToApplyAMR_NB()) {
						if (videoResolution.equals(Resolution.Video_QHD) || videoResolution.equals(Resolution.Video_WVGA))
							parameters.setAudioEncodingBitRate(96000);
						else
							parameters.setAudioEncodingBitRate(64000);
						if (DisplayDevice.needForce48KAudioSamplingRate()) {
							parameters.setAudioSamplingRate(48000);
						} else {
							parameters.setAudioSamplingRate(44100);
						}
					}

					// Set audio encoder
					if (NeedToApplyAMR_NB()) {
						LOG.I("CameraThread","AMR_NB");
						parameters.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					} else {
						if (isStereoRecordEnable)
							parameters.setAudioChannels(2);
						else
							parameters.setAudioChannels(1);
						if(IsEqualOrAbove720p()
								&& this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
								&& !(this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
								&& !(slowmotionVideoController != null && slowmotionVideoController.isSlowmotionVideoActive.getValue()))
						{
							LOG.I("CameraThread","FLAC");
							parameters.setAudioEncoder(HtcMediaRecorderUtils.AudioEncoder.FLAC);
						}
						else
						{
							LOG.I("CameraThread","AAC");
							parameters.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						}
					}
				}
			}

			// Raise event for MediaRecorder parameters setup
			try
			{
				// Listeners get the recorder and the parameters before the parameters are applied.
				// Any exception here aborts the start as a driver failure.
				this.preparingParamsBeforeRecording.raise(this, new MediaRecorderParamsSetupEventArgs(this.mCurrentVideoCaptureHandle, mRecorder, parameters));
			}
			catch(Exception ex)
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - recorder prepare failed for preparingParamsBeforeRecording : " + ex);
				prepareMediaRecorderFailed = true;
				this.mCameraActivity.restoreBackgrounddataSetting();
				this.releaseMediaRecorder();
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// Preview callbacks are stopped and the camera unlocked before the recorder takes it,
			// and only when a camera was attached.
			if(parameters.getCamera() != null)
			{
				// Stop reading camera frames
				this.mCanSetPreviewCallback = false;
				this.clearPreviewCallback();

				// Unlock camera
				this.mCamController.unlock();
				LOG.V("CameraThread","startVideoRecordingInternal() - start video recording: unlock camera");
			}
			
			// Apply parameters to MediaRecorder
			if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null) {
				parameters.doSetMediaRecorderParameters(mRecorder);
			}
			if(mServiceModeVideoFileDescriptor != null) {
				parameters.doSetMediaRecorderParameters(mRecorder);
				mRecorder.setOutputFile(this.mServiceModeVideoFileDescriptor.getFileDescriptor());
			}
			try
			{
				// Prepare MediaRecorder
				mRecorder.prepare();
			}
			catch(Exception ex)
			{
				if(mRecordingVideoFilePath != null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - recorder prepare failed for " + mRecordingVideoFilePath.getFullPath());
				}
				this.resetServiceModeVideoFileDescriptor();
				prepareMediaRecorderFailed = true;
				this.mCameraActivity.restoreBackgrounddataSetting();
				this.releaseMediaRecorder();
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// The recording timer is restarted only after prepare succeeds.
			this.mRecordingTimer.restart();

			// Start recording
			try
			{
				Handle timerHandle = null;
				boolean isStartRecordingByComponent = false;

				// Start recording by component
				List<IVideoCaptureHandler> videoCaptureHandlers = this.mComponentManager.getComponents(IVideoCaptureHandler.class);

				// Listeners are set before start so early info and error callbacks are delivered.
				mRecorder.setOnInfoListener(this.mInfoListener);
				mRecorder.setOnErrorListener(this.mErrorListener);

				// Preview is checked again under the lock because it may have gone away during
				// prepare; holding the lock keeps it stable through start.
				synchronized (this.mCameraActivity.getPreviewResourceLock())
				{
					if(!this.mCameraActivity.isPreviewResourceReady())
					{
						LOG.E("CameraThread","startVideoRecordingInternal() - Preview resource is unavailable");
						prepareMediaRecorderFailed = true;
						this.releaseMediaRecorder();
						mCurrentVideoCaptureHandle = null;
						recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
						this.raiseCaptureFailedEvent(handle, CaptureFailedReason.InvalidState);
						return;
					}

					try
					{
						// Start recording by component
						for(int i =  videoCaptureHandlers.size() - 1 ; i >= 0 ; --i)
						{
							this.mVideoCaptureHandler = videoCaptureHandlers.get(i);
							if(!this.mVideoCaptureHandler.startVideoRecording(handle, mRecorder))
								continue;

							LOG.V("CameraThread","startVideoRecordingInternal() - Video recording process is handled by '", ((Component) mVideoCaptureHandler).getName(), ("'"));
							isStartRecordingByComponent = true;
							mRecordingStartTime = SystemClock.elapsedRealtime();

							// Below Android N, a handler that cannot pause turns pause support
							// off.
							if(BUILD_SDK_INT < Build.VERSION_CODES.N)
							{
								if(!this.mVideoCaptureHandler.canPause())
									isVideoPauseSupported.setValue(mPropertyOwnerKey, Boolean.valueOf(false));
							}
							break;
						}

						// Start recording by default process
						if(!isStartRecordingByComponent)
						{
							LOG.V("CameraThread","startVideoRecordingInternal() - Use default start recording process");
							// Start 'timeout timer'
							if(mTimeoutController != null)
								timerHandle = mTimeoutController.startTimer("Start recording", 5000L, mMediaRecorderTimeoutCallback, this.mCameraActivity, this.mCameraActivity);
							else
								timerHandle = null;
							this.mVideoCaptureHandler = null;
							LOG.W("CameraThread","startVideoRecordingInternal() - MediaRecorder.start() - Start");
							
							mRecorder.start();
							mRecordingStartTime = SystemClock.elapsedRealtime();
							LOG.W("CameraThread","startVideoRecordingInternal() - MediaRecorder.start() - End");
							try {
								LOG.V("CameraThread","startVideoRecordingInternal() - setHtcParameter CamD:" + cameraType.getValue().id);
								// Failing to set the CamD parameter is logged and does not stop
								// the recording.
								HtcMediaRecorderUtils.setHtcParameter(mRecorder, "CamD", cameraType.getValue().id);
							} catch (Throwable tw) {
								LOG.E("CameraThread","startVideoRecordingInternal() - setHtcParameter CamD:" + tw);
							}
						}

						// Mute system sound
						if(mAudioManager != null)
							mAudioManager.setNotificationStreamMute(true);
					}
					finally
					{
						// Stop 'timeout timer'
						if(this.mTimeoutController != null && !isStartRecordingByComponent)
							this.mTimeoutController.stopTimer(timerHandle);
					}
				}

				// Change state
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Started);
				mIsVideoRecordingStarted = true;
				LOG.I("[ANALYTIC_com.htc.camera2]", "[record_video]complete");
				// Notify capture started
				this.captureStartedEvent.raise(this, new CaptureEventArgs(handle));
			}
			catch(Throwable ex)
			{
				if(mRecordingVideoFilePath != null)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - recorder start failed for " + mRecordingVideoFilePath.getFullPath(), ex);
				}
				this.resetServiceModeVideoFileDescriptor();
				this.mVideoCaptureHandler = null;
				prepareMediaRecorderFailed = true;
				this.releaseMediaRecorder();
				try
				{
					// Reconnect
					LOG.V("CameraThread","startVideoRecordingInternal() - Reconnect camera device");
					this.mCamController.reconnect();
				}
				catch(IOException ex2)
				{
					LOG.E("CameraThread","startVideoRecordingInternal() - Camera reconnect exception.",ex2);
				}
				mCurrentVideoCaptureHandle = null;
				recordingState.setValue(mPropertyOwnerKey, RecordingState.Ready);
				this.raiseCaptureFailedEvent(handle, CaptureFailedReason.DriverFail);
				return;
			}

			// Backup counter value
			if(videoFileCounter != null)
			{
				CameraSettings settings = this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				if(settings != null)
					settings.set("counter_video", videoFileCounter.mainCounter);
			}

			// Set recording flag and lock semaphore
			this.isRecording.setValue(mPropertyOwnerKey, true);
			try
			{
				LOG.V("CameraThread","startVideoRecordingInternal() - Lock semaphore");
				this.m_SemaphoreRecording.acquire();
			}
			catch (InterruptedException e)
			{
				LOG.E("CameraThread","startVideoRecordingInternal() - Fail to lock semaphore", e);
			}
		}
		catch (Exception ex)
		{
			LOG.E("CameraThread","Fait to start recording", ex);
		}
		finally
		{
			// Restore the environment
			if (prepareMediaRecorderFailed) {
				if(mAudioManager != null)
					mAudioManager.setNotificationStreamMute(false);
				this.enableVibration();
			}
		}

		LOG.V("CameraThread","startVideoRecordingInternal() - end");
	}

}
