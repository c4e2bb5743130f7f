/*
 * Keeps the current video scene (normal, HD or FullHD 60fps, HDR, slow motion) and applies it at
 * three points: camera parameters before preview starts, recorder parameters before recording, and
 * the video resolution provider of the capture resolution manager. setScene stores the scene in
 * m_Scene, publishes isSlowMotionEnable and currentVideoScene, and then swaps the resolution
 * provider. When setScene is called off the dependency thread, it first reposts itself as message
 * 10001. Slow motion speed and resolution are read from camera parameters during initialization
 * when a controller exists, and again on every camera open. For the slow-motion scene,
 * setupMediaRecorder builds the whole recorder configuration itself and returns true; every other
 * scene returns false.
 */
package com.htc.camera2.effect;

import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;
import android.media.MediaRecorder.VideoEncoder;
import android.media.MediaRecorder.VideoSource;
import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FixedVideoResolutionProvider;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRecorderSetupHandler;
import com.htc.camera2.IVideoResolutionProvider;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaRecorderParameters;
import com.htc.camera2.MediaRecorderParamsSetupEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.lib3.media.HtcMediaRecorderUtils;

import java.lang.reflect.Field;

/**
 * Video scene controller.
 */
final class VideoSceneController extends IVideoSceneController implements IRecorderSetupHandler
{
	
	/**
	 * Resolution provider for HDR video.
	 */
	private static final IVideoResolutionProvider HDR_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(Resolution.Video_1080p);
	
	/**
	 * Resolution provider for HD 60fps video.
	 */
	private static final IVideoResolutionProvider HD_60FPS_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(Resolution.Video_720p);
	
	/**
	 * Resolution provider for FullHD 60fps video.
	 */
	private static final IVideoResolutionProvider FullHD_60FPS_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(Resolution.Video_1080p);
	
	/**
	 * Resolution provider for slow motion video.
	 */
	private IVideoResolutionProvider SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER;
	
	/**
	 * Current resolution provider.
	 */
	private IVideoResolutionProvider m_CurrentResolutionProvider;
	
	/**
	 * Found during initializeOverride and null before that; setupMediaRecorder and
	 * setupResolutionProvider return early when it is null.
	 */
	private ICaptureResolutionManager m_ResolutionManager;
	
	/**
	 * Handle returned by setVideoResolutionProvider, kept so the earlier provider can be restored
	 * when the scene moves to one without a fixed provider; cleared after that restore.
	 */
	private Handle m_ResolutionProviderHandle;
	
	/**
	 * Current scene, cached for setupMediaRecorder() use.
	 */
	private String m_Scene = "normal-video";
	
	/**
	 * Initialize new VideoSceneController instance.
	 * @param cameraThread Owner camera thread.
	 */
	protected VideoSceneController(CameraThread cameraThread)
	{
		super("Video Scene Controller", true, cameraThread.getCameraActivity(), cameraThread, false);
	}
	
	@Override
	protected void handleMessage(Message msg)
	{
		// Message 10001 is posted by setScene when it is called from another thread: obj carries
		// the scene in a one-element array and arg1 carries the flags.
		if (msg.what == 10001)
			setScene((String)((Object[])msg.obj)[0], msg.arg1);
		else
			super.handleMessage(msg);
	}
	
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get interface
		m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		// setup event handlers
		CameraThread cameraThread = this.getCameraThread();
		// Reads slow motion info straight away when a controller already exists, so speed and
		// provider are set without waiting for a camera open event.
		if(this.getCameraController() != null){
			this.updateSlowMotionInfomation();
		}
		// Speed and resolution come from the open camera's parameters, so they are read again on
		// every open.
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
		{			
			@Override
			public void onEventReceived(Event<EventArgs> eve, Object sender, EventArgs e)
			{
				updateSlowMotionInfomation();

			}
			
		});
		cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> eve, Object sender, EventArgs e)
			{
			}
		});
		// In Video mode with a scene set, the scene's parameters are applied; in any other mode
		// HDR is forced off and video-mode is set to 0. Both branches report the change through
		// notifyParameterChanged.
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> eve, Object sender, CameraParamsSetupEventArgs e)
			{
				if(m_Scene!=null && getCameraMode()==CameraMode.Video){
					setupParamsBeforeStartingPreview(e.cameraController);
				}else{
					e.cameraController.setCameraParameter("video-hdr", "false");
					e.cameraController.setCameraParameter("video-mode", "0");
					LOG.V(TAG,"preparingParamsBeforePreviewStartEvent in "+getCameraMode()+" mode, m_Scene:"+m_Scene);
				}
				e.notifyParameterChanged();
			}
			
		});
		
		// Only the 60fps and HDR scenes change the recorder parameters here; slow motion matches
		// no branch and normal video only logs.
		cameraThread.preparingParamsBeforeRecording.addHandler(new EventHandler<MediaRecorderParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MediaRecorderParamsSetupEventArgs> eve, Object sender, MediaRecorderParamsSetupEventArgs e)
			{
				// m_Scene starts as "normal-video", and setScene replaces null with that value, so
				// equals() is safe to call on it here.
				if(!m_Scene.equals("normal-video")){
					if(m_Scene.equals("hd_60fps_video")){
						LOG.V(TAG,"HD 60fps vide, setVideoFrameRate 60");
						e.mediaRecorderParameters.setVideoFrameRate(60);
						e.mediaRecorderParameters.setVideoSize(new Size(1280, 720));
					}else if(m_Scene.equals("fullhd_60fps_video")){
						LOG.V(TAG,"FullHD 60fps vide, setVideoFrameRate 60");
						e.mediaRecorderParameters.setVideoFrameRate(60);
						e.mediaRecorderParameters.setVideoSize(new Size(1920, 1080));
					}else if(m_Scene.equals("hdr_video")){
						// "video-hdr" is already set before preview starts
						LOG.V(TAG,"HDR video");
						e.mediaRecorderParameters.setVideoSize(new Size(1920, 1080));
					}
				}else{
					LOG.V(TAG,"preparingParamsBeforeMediaRecordPrepare, m_Scene:"+m_Scene);
				}
			}
			
		});
	
		// Providers are compared by reference, so this call only has an effect when the scene's
		// provider object differs from the installed one, for example after a camera open rebuilt
		// the slow motion provider. Flags 1 becomes manager flag 2.
		cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				setupResolutionProvider(1);
			}
		});
	}
	
	/**
	 * Reads "slow-motion-x" as a float speed and "slow-motion-res" as "WIDTHxHEIGHT" to build the
	 * slow motion provider. Any exception reaches the outer catch, including a null controller or
	 * non-numeric parts, and falls back to the 768x432 provider. A string without 'x' only logs
	 * and leaves the provider as it was.
	 */
	private void updateSlowMotionInfomation(){
		try{
		     CameraController cameraController = this.getCameraController();
			String str_scaleFactor="slow-motion-x";
			String speed = cameraController.getStringCameraParameter(str_scaleFactor);
			
			float slowMotionSpeed ;
			try {
				// Float.parseFloat throws on a null or non-numeric string, and that case uses a
				// speed of 4.
				slowMotionSpeed = Float.parseFloat(speed);
			} catch (Exception e) {
				LOG.W(TAG, "updateSlowMotionInfomation() - Failed to parse speed, use default speed");
				slowMotionSpeed = 4;
			}
			this.slowMotionSpeed.setValue(this.propertyOwnerKey, slowMotionSpeed);
			LOG.V(TAG, "updateSlowMotionInfomation() - slow motion speed:"+ speed);
			
			String str_slowMotionResolution="slow-motion-res";
			String str_slowMotionResolutionDescription = "resolution_slow_motion_";
			String slowMotionResolutionStr = cameraController.getStringCameraParameter(str_slowMotionResolution);
			LOG.V(TAG, "updateSlowMotionInfomation() - slow motion resolution:"+ slowMotionResolutionStr);
			//It will be set while slow motion resolution is not ready or empty
			if( slowMotionResolutionStr == null || slowMotionResolutionStr.isEmpty()){
				LOG.E(TAG, "updateSlowMotionInfomation() - slow motion resolution is null or empty");
				SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(Resolution.Video_SlowMotion_768_432);
			}else{
				// Example: "1280x720" gives x_index 4, width 1280 from substring(0, 4) and height
				// 720 from substring(5).
				int x_index = slowMotionResolutionStr.indexOf('x', 0);
				if(x_index < 0){
					LOG.E(TAG, "updateSlowMotionInfomation() - slow motion resolution is invalid");
				}else{
					//Parsing resolution width and height 
					int slowMotionResolutionWidth  = Integer.parseInt(slowMotionResolutionStr.substring(0, x_index));
					int slowMotionResolutionHeight = Integer.parseInt(slowMotionResolutionStr.substring(x_index+1, slowMotionResolutionStr.length() ));
					
					//Construct slow motion resolution resource name
					StringBuffer descriptionName = new StringBuffer(str_slowMotionResolutionDescription);
					// Example: 1280 and 720 give the resource field name
					// "resolution_slow_motion_1280x720_description".
					descriptionName.append(slowMotionResolutionWidth).append('x').append(slowMotionResolutionHeight).append("_description");
					LOG.V(TAG, "updateSlowMotionInfomation() - slow motion resolution description name is "+ descriptionName);
					
					//Use resource name to get id
					int descriptionId ;
					try {
						// Looks up the generated string resource id by reflection; when no field
						// has that name, descriptionId becomes 0.
						Class<R.string> stringClass = R.string.class;
						Field f = stringClass.getField(descriptionName.toString());
						descriptionId =  f.getInt(null);
					} catch ( Throwable ex ) {
						LOG.W(TAG, "updateSlowMotionInfomation() - The description name cannot be found. Reset descriptionId." );
						descriptionId = 0;
					}
					
					//Construct new slow motion resolution
					Resolution slowMotionResolution = new Resolution(slowMotionResolutionWidth, slowMotionResolutionHeight, 0, descriptionId, "SlowMotion_" + slowMotionResolutionWidth +"x"+ slowMotionResolutionHeight, CameraMode.Video);
					// Each call creates a new provider object, which setupResolutionProvider
					// treats as a change even when the scene is the same.
					SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(slowMotionResolution);			
				}
			}		
		} catch(Exception e){
			LOG.E(TAG, "updateSlowMotionInfomation() - failed to update slow motion information");
			SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(Resolution.Video_SlowMotion_768_432);
		}				
	}
	
	@Override
	public void setScene(String scene, int flags)
	{
		// get access
		if (!this.isDependencyThread())
		{
			LOG.V(TAG, "setScene() - Called from another thread");
			// handleMessage later calls setScene again on the dependency thread with the same
			// scene and flags; this call returns without changing any state.
			this.sendMessage(this, 10001, flags, 0, new Object[]{ scene }, true);
			return;
		}
		
		// check running
		if (!this.isRunning())
		{
			LOG.E(TAG, "setScene() - Component is not running");
			return;
		}
		
		// normalize scene name
		if (scene == null)
			scene = "normal-video";
		
		// set scene
		LOG.V(TAG, "setScene() - Scene : ", scene, ", flags : ", flags);
		m_Scene = scene;
		// Only "slow-motion" sets isSlowMotionEnable. Any other string, including an unknown name,
		// is still stored as the scene.
		if (scene.equals("slow-motion"))
			this.isSlowMotionEnable.setValue(propertyOwnerKey, true);
		else
			this.isSlowMotionEnable.setValue(propertyOwnerKey, false);
		// This must be set before setupResolutionProvider, because that method reads the scene
		// from currentVideoScene and not from m_Scene.
		this.currentVideoScene.setValue(propertyOwnerKey, scene);
		
		this.setupResolutionProvider(flags);
	}
	
	/**
	 * Sets video-mode, video-hdr and video-hfr for each scene: normal 0/false/off, 60fps
	 * 2/false/off, HDR 0/true/off, slow motion 1/false/120 plus slow-motion-version 2 and cam-mode
	 * 2. Every scene except normal turns stabilization off, and an unknown scene changes no
	 * parameters.
	 */
	private void setupParamsBeforeStartingPreview(CameraController controller) {
		LOG.V(TAG, "setupParamsBeforeStartingPreview()");
		
		if(getCameraMode() == CameraMode.Photo ){
			LOG.E(TAG, "setupParamsBeforeStartingPreview() - Current camera mode is "+ getCameraMode() );
			return;
		}
		
		if(m_Scene.equals("normal-video")){

			// Reset the slow motion related parameters for normal video scene.
			controller.setCameraParameter("video-mode", "0");
			controller.setCameraParameter("video-hdr", "false");
			controller.setCameraParameter("video-hfr", "off");
			
		}else if(m_Scene.equals("hd_60fps_video") || m_Scene.equals("fullhd_60fps_video")){
			controller.setCameraParameter("video-hdr","false");
			LOG.V(TAG,"HD 60fps video or FullHD 60fps, setCameraParameter, video-mode, 2");
			controller.setCameraParameter("video-mode", "2");
			controller.setCameraParameter("video-hfr", "off");	
			controller.setVideoStabilization(false); // Disable video stabilization
			
		}else if(m_Scene.equals("hdr_video")){
			LOG.V(TAG,"setCameraParameter, video-hdr, true");
			controller.setCameraParameter("video-mode", "0");
			controller.setCameraParameter("video-hdr", "true");
			controller.setCameraParameter("video-hfr", "off");
			controller.setVideoStabilization(false); // Disable video stabilization
			
		}else if(m_Scene.equals("slow-motion")) {
			LOG.V(TAG, "SLOW_MOTION_VIDEO");
			 controller.setCameraParameter("video-hdr", "false");
			
			// 120fps for slow motion mode
			controller.setCameraParameter("video-hfr", 120);
			controller.setCameraParameter("slow-motion-version", 2);
			controller.setCameraParameter("cam-mode", 2);
			controller.setVideoStabilization(false); // Disable video stabilization
			
			// Set picture size to the video resolution for slow motion mode.
			Resolution resolution = m_ResolutionManager.videoResolution.getValue();
			// Uses the manager's current video resolution, which for this scene comes from the
			// slow motion provider installed by setScene.
			controller.setPictureSizeParameter(resolution.getWidth(), resolution.getHeight());
			
			LOG.W(TAG, "setupParamsBeforeStartingPreview() - Enable slow motion mode");
			controller.setCameraParameter("video-mode", "1");
		}
	}
	
	/**
	 * Setup media recorder.
	 * @param recorderParams MediaRecorder parameters.
	 * @param outputFilePath Path to output file.
	 * @return Whether required parameters are applied.
	 */
	@Override
	public boolean setupMediaRecorder(MediaRecorderParameters recorderParams, Path outputFilePath)
	{
		// Only the slow-motion scene is configured here; returning false tells the caller to use
		// its own recorder setup.
		if(m_Scene.equals("slow-motion")) {
			// check resolution manager
			if (m_ResolutionManager == null)
			{
				LOG.E(TAG, "setupMediaRecorder() - No ICaptureResolutionManager interface");
				return false;
			}
			
			// get settings
			CameraThread cameraThread = this.getCameraThread();
			// Main camera: device orientation plus sensor orientation; front camera: sensor minus
			// device. Example: main camera with sensor 90 and device 270 gives 360, and % 360
			// turns that into 0.
			int orientation = cameraThread.captureRotation.getValue().deviceOrientation;
			int sensorOrientation = cameraThread.cameraType.getValue().orientation;
			if(this.getCameraThread().cameraType.getValue().isMainCamera())
			{
				orientation+=sensorOrientation;
		    }
			else
			{
				orientation=sensorOrientation-orientation; //front case
			}
			orientation %= 360;

			LOG.W(TAG, "setupMediaRecorder() - set rotation, mCaptureRotation = " + orientation);

			CameraController controller = this.getCameraController();
			
			
			if(DisplayDevice.supportCamcorderRotate()){
				recorderParams.setOrientationHint(
				orientation
				);
			}

			// Stereo is used only when the device supports stereo recording and, where the setting
			// can be chosen, the user has enabled it.
			boolean useStereoAudioRecording=false;
			if (DisplayDevice.supportStereoRecord())
			{
				boolean enableStereoAudioRecording = true;
				if (FeatureConfig.canSelectStereoAudioRecording())
				{
					enableStereoAudioRecording =
						this.getSettings().isStereoRecordingEnabled.getValue().booleanValue();
				}
				useStereoAudioRecording = enableStereoAudioRecording;
			}

			// Audio is on by default; the setting is read only when the feature lets the user
			// choose.
			boolean recordWithAudio = true;
			if (FeatureConfig.canSelectRecordWithAudio())
			{
				recordWithAudio = this.getSettings().getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO).booleanValue();
			}

			// With audio on, the mono or stereo sound effect is set for the capture rotation and
			// enabled before the audio source is set. With audio off, there is no audio source and
			// the audio encoding block below is skipped.
			if (recordWithAudio)
			{
				if (DisplayDevice.supportStereoRecord())
				{
					if (useStereoAudioRecording)
					{
						cameraThread.setSoundEffect(true, cameraThread.captureRotation.getValue());
						cameraThread.enableSoundEffect();
						LOG.V(TAG, "startVideoRecording() - Enable stereo recording");
					}
					else
					{
						cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
						cameraThread.enableSoundEffect();
						LOG.V(TAG, "startVideoRecording() - Disable stereo recording");
					}
				}
				else
				{
					cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
					cameraThread.enableSoundEffect();
					LOG.V(TAG, "startVideoRecording() - Disable stereo recording");
				}
				recorderParams.setAudioSource(AudioSource.CAMCORDER);
			}
			recorderParams.setVideoSource(VideoSource.CAMERA);
			
			// pauseable MPEG-4 is not available when the constant is Integer.MIN_VALUE
			if (HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE != Integer.MIN_VALUE)
			{
				recorderParams.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE);
				cameraThread.setIsVideoPauseSupported(true);
			}
			else
			{
				recorderParams.setOutputFormat(OutputFormat.MPEG_4);
				cameraThread.setIsVideoPauseSupported(false);
			}
				

			LOG.V(TAG, "setOutputFile :" + outputFilePath.getFullPath());
			recorderParams.setOutputFile(outputFilePath.getFullPath());

			// Video bit rate
			try
			{
				// Bit rate, maximum duration and maximum file size each have their own try, so a
				// failure in one only logs and the other two still apply.
				int bitRate = m_ResolutionManager.videoBitRate.getValue().intValue();
				LOG.W(TAG, "setupMediaRecorder() - Video bit rate : " + bitRate);
				recorderParams.setVideoEncodingBitRate(bitRate);
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "setupMediaRecorder() - Cannot set video bit rate", ex);
			}
			
			// Max video duration
			try
			{
				Duration duration = m_ResolutionManager.maxVideoDuration.getValue();
				LOG.W(TAG, "setupMediaRecorder() - Maximum video duration : " + duration);
				// An infinite duration sets no limit; otherwise the milliseconds are cast to int.
				if (!duration.isInfinite())
					recorderParams.setMaxDuration((int)duration.getMilliseconds());
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "setupMediaRecorder() - Cannot set maximum video file size", ex);
			}
			
			// Max video file size
			try
			{
				long maxFileSize = m_ResolutionManager.maxVideoFileSize.getValue().longValue();
				LOG.W(TAG, "setupMediaRecorder() - Maximum video file size : " + maxFileSize);
				recorderParams.setMaxFileSize(maxFileSize);
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "setupMediaRecorder() - Cannot set maximum video file size", ex);
			}
			
			// Video frame rates
			int slowMotionVideoFrameRate; 
			try
			{
				// The frame rate comes from the camera's base rate parameter, or 30 when it cannot
				// be read.
				slowMotionVideoFrameRate = controller.getIntCameraParameter("slow-motion-video-base-frame-rate");
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "setupMediaRecorder() - Cannot get slow motion video base frame rate", ex);
				slowMotionVideoFrameRate = 30;
			}
			
			recorderParams.setVideoFrameRate(slowMotionVideoFrameRate);
			LOG.V(TAG,"setupMediaRecorder() - setVideoFrameRate:"+slowMotionVideoFrameRate);
	
			//Videosize for resolution
			Resolution resolution = m_ResolutionManager.videoResolution.getValue();
			// A missing resolution throws out of setupMediaRecorder, while the other failures in
			// this method only log.
			if(resolution == null)
			{
				LOG.E(TAG, "setupMediaRecorder() - No video resolution");
				throw new RuntimeException("setupMediaRecorder, get slowmotion resolution fail");
			}
				
			recorderParams.setVideoSize(new Size(resolution.getWidth(), resolution.getHeight()));	
			LOG.V(TAG,"setupMediaRecorder() - setVideoSize: width = " + resolution.getWidth() + ", height = " + resolution.getHeight());
			
			// Video encoder
			int videoEncoder = VideoEncoder.H264;
			LOG.V(TAG, "setupMediaRecorder() - Video encoder : ", videoEncoder);
			recorderParams.setVideoEncoder(videoEncoder);
			
			if(recordWithAudio)
			{
				// audio bit-rate
				// 720p or above uses 192Kbps,
				// QHD and WVGA use 96Kbps, others use 64Kbps.
				if (cameraThread.IsEqualOrAbove720p())
				{
					recorderParams.setAudioEncodingBitRate(192000);
					// Both bit-rate branches use 48000 Hz when the device forces it and 44100 Hz
					// otherwise.
					if(DisplayDevice.needForce48KAudioSamplingRate())
					{
						recorderParams.setAudioSamplingRate(48000);
					}
					else
					{
						recorderParams.setAudioSamplingRate(44100);
					}
					// Background data is turned off only on the 720p-and-above path.
					cameraThread.getCameraActivity().setBackgroundDataSetting(false);
				}
				else
				{
					if (resolution.equals(Resolution.Video_QHD) || resolution.equals(Resolution.Video_WVGA))
						recorderParams.setAudioEncodingBitRate(96000);
					else
						recorderParams.setAudioEncodingBitRate(64000);
					
					if(DisplayDevice.needForce48KAudioSamplingRate())
					{
						recorderParams.setAudioSamplingRate(48000);
					}
					else
					{
						recorderParams.setAudioSamplingRate(44100);
					}
					
				}
			
				//AAC
				LOG.I(TAG, "AAC");
				// Two channels for stereo recording and one otherwise, both encoded with AAC.
				if (useStereoAudioRecording)
				{
					recorderParams.setAudioChannels(2);
				}
				else {
					recorderParams.setAudioChannels(1);
				}
				recorderParams.setAudioEncoder(AudioEncoder.AAC);
			}
		}else{ // if not SLOW_MOTION_VIDEO, return false to have original codes take care it.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Set video resolution provider.
	 */
	private void setupResolutionProvider(int flags)
	{
		// check resolution manager
		if (m_ResolutionManager == null)
		{
			LOG.E(TAG, "seupResolutionProvider() - No ICaptureResolutionManager interface");
			return;
		}
		
		// get resolution manager flags
		int cmFlags = 0;
		// Only bit 1 of flags is used, and it maps to manager flag 2: flags 3 gives cmFlags 2,
		// flags 0 gives 0.
		if ((flags & 1) != 0)
			cmFlags |= 2;
		
		IVideoResolutionProvider resolutionProvider = null;
		// "normal-video" and any unrecognized scene map to a null provider, which means restoring
		// the earlier one.
		String scene = this.currentVideoScene.getValue();
		if("hdr_video".equals(scene))
			resolutionProvider = HDR_VIDEO_RESOLUTION_PROVIDER;
		else if("hd_60fps_video".equals(scene))
			resolutionProvider = HD_60FPS_VIDEO_RESOLUTION_PROVIDER;
		else if("fullhd_60fps_video".equals(scene))
			resolutionProvider = FullHD_60FPS_VIDEO_RESOLUTION_PROVIDER;
		else if("slow-motion".equals(scene))
			resolutionProvider = SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER;
		
		// change current resolution provider
		if(m_CurrentResolutionProvider != resolutionProvider)
		{
			// set or reset resolution provider
			if (resolutionProvider != null)
			{
				LOG.V(TAG, "setupResolutionProvider() - Change resolution provider to ", resolutionProvider);
				// Moving from one fixed provider straight to another installs the new one without
				// restoring, and keeps only the newest handle.
				m_ResolutionProviderHandle = m_ResolutionManager.setVideoResolutionProvider(resolutionProvider, cmFlags);
			}
			else if (m_ResolutionProviderHandle != null)
			{
				LOG.V(TAG, "setupResolutionProvider() - Reset resolution provider");
				// Restoring happens only when a handle exists; clearing the handle keeps a later
				// null provider from restoring again.
				m_ResolutionManager.restoreVideoResolutionProvider(m_ResolutionProviderHandle, cmFlags);
				m_ResolutionProviderHandle = null;
			}
			// The result is recorded even when nothing was installed, so a repeat request for the
			// same provider does nothing.
			m_CurrentResolutionProvider = resolutionProvider;
		}
	}
}
