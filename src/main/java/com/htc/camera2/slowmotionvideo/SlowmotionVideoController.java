/*
 * Runs slow-motion video capture. On enter it reads the slow-motion resolution and speed from the
 * camera, installs a fixed video resolution provider and subscribes to the pre-preview parameter
 * event. On exit it resets those camera parameters and releases the provider. For each recording,
 * setupMediaRecorder builds the recorder settings from the stored resolution and speed. When the
 * capture-session path is enabled, startVideoRecording then resizes the preview surface if needed
 * and starts the recorder once the surface reports the change. m_RecordingState is written by
 * enter, start and stop, and the deferred start reads it, so a stop that arrives first keeps the
 * recorder from starting.
 */
package com.htc.camera2.slowmotionvideo;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Message;
import android.view.SurfaceHolder;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraThreadBlockReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FixedVideoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRecorderSetupHandler;
import com.htc.camera2.IVideoCaptureHandler;
import com.htc.camera2.IVideoResolutionProvider;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaRecorderParameters;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.Path;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib3.media.HtcMediaRecorderUtils;

/**
 * Acts as both the recorder setup handler (setupMediaRecorder) and the capture handler (start,
 * stop, pause and resume) for slow-motion recording.
 */
public class SlowmotionVideoController extends ISlowmotionVideoController implements IRecorderSetupHandler, IVideoCaptureHandler
{
    /**
     * Rebuilt at the end of each updateSlowMotionResolution run that reaches its end, wrapping
     * whatever m_SlowMotionResolution holds at that moment. It is installed by
     * setupResolutionProvider only while slow motion is active.
     */
    private IVideoResolutionProvider SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER = null;
    /**
     * The provider installed last, or null. setupResolutionProvider compares it by reference, so a
     * freshly rebuilt provider object always counts as a change.
     */
    private IVideoResolutionProvider m_CurrentResolutionProvider = null;
    private ICaptureResolutionManager m_ResolutionManager = null;
    /**
     * Handle returned when a provider is installed. It is needed to restore the manager's previous
     * provider and is null while none is installed by this class.
     */
    private Handle m_ResolutionProviderHandle;
    /**
     * Ready after enter, Started at the beginning of startVideoRecording, Stopped at the beginning
     * of stopVideoRecording. The deferred start in the surface callbacks reads it.
     */
    private SlowmotionVideoRecordingState m_RecordingState;
    private SlowmotionVideoUI m_UI;
    /**
     * Null until updateSlowMotionResolution assigns it. setupMediaRecorder throws if it is still
     * null, and the non-V1 preview setup dereferences it.
     */
    private Resolution m_SlowMotionResolution;
    private HTCCamera mCameraActivity = null;
    private StopWatch mRecordingTimer = new StopWatch();
    /**
     * Preview surface size required before a capture-session recording may start.
     * startVideoRecording compares the viewfinder's current size with it and forces the surface to
     * this size when they differ.
     */
    private Size mSlowMotionSurfaceViewSize = new Size(1280, 720);

    /**
     * Package-private, so only code in this package can create the controller. It must run on the
     * given camera thread.
     */
    SlowmotionVideoController(CameraThread thread)
    {
        super("SlowmotionVideoController", true, thread, false);
        disableMessageLogs();
    }

    /**
     * Slow-motion recordings cannot be paused; pauseVideoRecording and resumeVideoRecording also
     * decline by returning false.
     */
    @Override
    public Boolean canPause()
    {
        return false;
    }

    /**
     * userState must be the HTCCamera activity, because it is cast without a check. A timeout is
     * reported as the camera thread being blocked inside the media recorder.
     */
    private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
    {
        @Override
        public void onTimeout(Handle timerHandle, String debugMessage, long operationId, long timeoutValue, Object userState)
        {
            ((HTCCamera)userState).notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInMediaRecorder);
        }
    };

    /**
     * Sets the state to Started before any check, so the state changes even when this method
     * returns false. It returns false when the capture-session feature is off or slow motion is
     * inactive. Otherwise it returns true, including when no surface-holder viewfinder exists and
     * nothing is started here.
     */
    @Override
    public boolean startVideoRecording(final CaptureHandle captureHandle, final MediaRecorder mediaRecorder) throws Throwable
    {
        m_RecordingState = SlowmotionVideoRecordingState.Started;
        if (FeatureConfig.isEnableCaptureSessionForSlowMotion() == false || (isSlowmotionVideoActive == null || isSlowmotionVideoActive.getValue() == false)) {
            return false;
        }
        final IViewfinder viewfinder = mCameraActivity.getComponentManager().getComponent(IViewfinder.class);
        if (viewfinder != null && viewfinder instanceof ISurfaceHolderViewfinder)
        {
            Size surfaceViewSize = ((ISurfaceHolderViewfinder)viewfinder).getSurfaceViewSize();
            // When the sizes differ, the start is deferred. On the activity's invokeAsync, a
            // listener is installed first and the fixed size is set afterwards, so the
            // surfaceChanged caused by the resize is caught and turned into the recording start.
            if (!surfaceViewSize.equals(mSlowMotionSurfaceViewSize)) {
                mCameraActivity.invokeAsync(new Runnable()
                {
                    @Override
                    @Deprecated
                    public void run() {
                        ((ISurfaceHolderViewfinder)viewfinder).setSurfaceHolderListener(new ISurfaceHolderViewfinder.SurfaceHolderListener()
                        {
                            @Override
                            public void surfaceCreated()
                            {
                                LOG.V(TAG, "SurfaceHolderListener - surfaceCreated()");
                            }

                            @Override
                            public void surfaceChanged(int format, int width, int height)
                            {
                                LOG.V(TAG, String.format("SurfaceHolderListener - surfaceChanged(), format: %d, width: %d, height: %d", format, width, height));
                                // A stop that arrived between the resize and this callback has
                                // already set Stopped, so the recorder is not started.
                                if (m_RecordingState == SlowmotionVideoRecordingState.Started)
                                {
                                    CameraThread cameraThread = getCameraThread();
                                    // The start is moved onto the camera thread, and the state is
                                    // checked again there because it may change while the task
                                    // waits in the queue.
                                    cameraThread.invokeAsync(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraController cameraController = getCameraController();
                                            if (cameraController != null && m_RecordingState == SlowmotionVideoRecordingState.Started) {
                                                // The recording session is triggered with the
                                                // recorder before start() is called on it, in the
                                                // same order as the immediate path below.
                                                cameraController.triggerSlowMotionVideoRecordingSession(mediaRecorder);
                                                mediaRecorder.start();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void surfaceDestroyed()
                            {
                                LOG.V(TAG, "SurfaceHolderListener - surfaceDestroyed()");
                            }
                        });

                        // Setting a fixed size different from the current one makes the surface
                        // report surfaceChanged, which the listener above handles.
                        SurfaceHolder surfaceHolder = ((ISurfaceHolderViewfinder)viewfinder).getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_SURFACE_HOLDER);
                        surfaceHolder.setFixedSize(mSlowMotionSurfaceViewSize.width, mSlowMotionSurfaceViewSize.height);
                    }
                });
            }
            else {
                // The surface already has the slow-motion size, so the session is triggered and
                // the recorder started right away on the calling thread.
                CameraController cameraController = getCameraController();
                if (cameraController != null) {
                    cameraController.triggerSlowMotionVideoRecordingSession(mediaRecorder);
                    mediaRecorder.start();
                }
            }
        }
        LOG.V(TAG, "startVideoRecording()");
        return true;
    }

    @Override
    public boolean stopVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable
    {
        // Setting Stopped first also cancels any deferred start still pending in the surface
        // callbacks. The method returns false on every path.
        m_RecordingState = SlowmotionVideoRecordingState.Stopped;
        if (FeatureConfig.isEnableCaptureSessionForSlowMotion() == false || (isSlowmotionVideoActive == null || isSlowmotionVideoActive.getValue() == false)) {
            return false;
        }
        CameraController cameraController = getCameraController();
        if (cameraController != null) {
            // Tears down the video preview session that triggerSlowMotionVideoRecordingSession set
            // up for recording.
            cameraController.clearVideoPreviewSession();
            LOG.V(TAG, "stopVideoRecording()");
        }
        return false;
    }

    /**
     * Pausing is never performed here; canPause also reports false.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean pauseVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable
    {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean resumeVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable
    {
        return false;
    }

    /**
     * The flag must be set before updating and installing the provider: setupResolutionProvider
     * picks the slow-motion provider only while the flag is true, and the V1 parameter setup does
     * nothing while it is false. The event handler reapplies the parameters on each later preview
     * start. Without the capture-session feature the parameters are also applied immediately. The
     * arg value is not used.
     */
    @Override
    public void enter(int arg) {
        this.isSlowmotionVideoActive.setValue(this.mPropertyOwnerKey, true);
        updateSlowMotionInfomation();
        getCameraThread().preparingParamsBeforePreviewStartEvent.addHandler(this.mCameraParamsSetupEventHandler);
        if (FeatureConfig.isEnableCaptureSessionForSlowMotion() == false) {
            CameraController cameraController = getCameraController();
            if (cameraController != null) {
                setupParamsBeforeStartingPreview(cameraController);
            }
        }
        // Flag bit 0 becomes resolution-manager flag 2 inside setupResolutionProvider.
        setupResolutionProvider(1);
        // Ready lets a later surfaceChanged be ignored until startVideoRecording sets Started.
        m_RecordingState = SlowmotionVideoRecordingState.Ready;
        LOG.V(this.TAG,"enter, set isSlowmotionVideoActive as true");
    }

    /**
     * Clearing the flag first makes setupResolutionProvider choose null and restore the manager's
     * previous provider. The three parameters are set to their non-slow-motion values and
     * committed together by doSetCameraParameters.
     */
    @Override
    public void exit(int arg) {
        this.isSlowmotionVideoActive.setValue(this.mPropertyOwnerKey, false);
        getCameraThread().preparingParamsBeforePreviewStartEvent.removeHandler(this.mCameraParamsSetupEventHandler);
        CameraController cameraController = getCameraController();
        if (cameraController != null) {
            cameraController.setCameraParameter("video-hfr","0");
            cameraController.setCameraParameter("video-hdr","false");
            cameraController.setCameraParameter("video-mode","0");
            cameraController.doSetCameraParameters();
            LOG.V(this.TAG,"set video-hfr:0 , video-hdr:false , video-mode:0");
        }
        setupResolutionProvider(1);
        LOG.V(this.TAG,"exit, set isSlowmotionVideoActive as false");
    }

    /**
     * Caches the UI component, resolution manager and activity for later use. Slow-motion
     * information is read only when a camera controller already exists; otherwise enter reads it.
     */
    @Override
    protected void initializeOverride()
    {
        m_UI = getUIComponent(SlowmotionVideoUI.class);
        m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
        mCameraActivity = getCameraActivity();
        getCameraThread();
        if(getCameraController()!=null) {
            updateSlowMotionInfomation();
        }
    }

    /**
     * With camera API V1, slow-motion camera parameters are written only while the flag is set;
     * when it is clear, the method only logs. With the other API, the preview size and the surface
     * holder's fixed size are set to m_SlowMotionResolution, which must be non-null.
     */
    private void setupParamsBeforeStartingPreview(CameraController cameraController) {
        if (getCameraActivity().cameraAPI.equals(CameraAPI.V1)) {
            if (this.isSlowmotionVideoActive.getValue() == false) {
                LOG.V(this.TAG,"setupParamsBeforeStartingPreview(), isSlowmotionVideoActive:"+this.isSlowmotionVideoActive.getValue());
            }
            else {
                LOG.V(this.TAG,"setupParamsBeforeStartingPreview(),isSlowmotionVideoActive:"+this.isSlowmotionVideoActive.getValue());
                LOG.V(this.TAG,"SLOW_MOTION_VIDEO");
                cameraController.setCameraParameter("video-hdr", "false");
                // HDR and stabilization are switched off, and the high-frame-rate parameter is set
                // to 120.
                cameraController.setCameraParameter("video-hfr", 120);
                cameraController.setVideoStabilization(false);
                LOG.W(this.TAG,"setupParamsBeforeStartingPreview() - Enable slow motion mode");
                // The new slow-motion scheme needs only video-mode 3. The older scheme uses
                // video-mode 1 together with version and cam-mode parameters.
                if(FeatureConfig.canEnableNewSlowmotion()) {
                    cameraController.setCameraParameter("video-mode", "3");
                } else {
                    // enable slow motion mode
                    cameraController.setCameraParameter("video-mode", "1");
                    cameraController.setCameraParameter("slow-motion-version",2);
                    cameraController.setCameraParameter("cam-mode",2);
                }
            }
        }
        else {
            cameraController.setPreviewSizeParameter(m_SlowMotionResolution.getWidth(), m_SlowMotionResolution.getHeight());
            mCameraActivity.invokeAsync(new Runnable()
            {
                @Override
                @Deprecated
                public void run()
                {
                    // The viewfinder is fetched on the activity's invokeAsync because it belongs
                    // to the activity. The cast below requires it to be an
                    // ISurfaceHolderViewfinder.
                    IViewfinder viewfinder = mCameraActivity.getComponentManager().getComponent(IViewfinder.class);
                    if (viewfinder != null) {
                        SurfaceHolder surfaceHolder = ((ISurfaceHolderViewfinder)viewfinder).getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_SURFACE_HOLDER);
                        surfaceHolder.setFixedSize(m_SlowMotionResolution.getWidth(), m_SlowMotionResolution.getHeight());
                    }
                }
            });
        }
    }

    @Override
    protected void handleMessage(Message msg)
    {
        // 10000 replaces the UI component with msg.obj, which must be a SlowmotionVideoUI. 10001
        // and 10002 forward arg1 to enter and exit. Any other code is ignored.
        switch (msg.what) {
            case 10000:
                m_UI = (SlowmotionVideoUI) msg.obj;
                break;
            case 10001:
                enter(msg.arg1);
                break;
            case 10002:
                exit(msg.arg1);
                break;
        }
    }

    /**
     * Runs before each preview start while registered by enter. Slow-motion parameters are applied
     * only in Video mode with slow motion active; otherwise HDR and video mode are forced off.
     * notifyParameterChanged is called on both paths.
     */
    private EventHandler<CameraParamsSetupEventArgs> mCameraParamsSetupEventHandler = new EventHandler<CameraParamsSetupEventArgs>(){
        @Override
        public void onEventReceived(Event<CameraParamsSetupEventArgs> ev, Object sender, CameraParamsSetupEventArgs e)
        {
            LOG.V(TAG, "Receive CameraParamsSetupEvent - "+getCameraMode());
            if (isSlowmotionVideoActive.getValue() && getCameraMode() == CameraMode.Video) {

                setupParamsBeforeStartingPreview(e.cameraController);
            } else {
                e.cameraController.setCameraParameter("video-hdr","false");
                e.cameraController.setCameraParameter("video-mode","0");
            }
            e.notifyParameterChanged();
        }
    };

    /**
     * Returns false, leaving the recorder untouched, when slow motion is inactive or no resolution
     * manager exists. It throws a RuntimeException when m_SlowMotionResolution is null, after the
     * audio source, video source, output format and file are already set. Failures while setting
     * bit rate, duration or file size are logged and skipped.
     */
    @Override
    public boolean setupMediaRecorder(MediaRecorderParameters mediaRecorder, Path outputFilePath)
    {
        if (isSlowmotionVideoActive.getValue() == false) {
            return false;
        }

        if (m_ResolutionManager == null) {
            LOG.E(TAG, "setupMediaRecorder() - No ICaptureResolutionManager interface");
            return false;
        }

        // Back camera: device orientation plus sensor orientation. Other cameras: sensor minus
        // device. For example, a front sensor at 90 with the device at 270 gives -180, normalized
        // to 180. A back sensor at 90 with the device at 270 gives 360, normalized to 0.
        int rotation;
        CameraThread cameraThread = getCameraThread();
        rotation = cameraThread.captureRotation.getValue().deviceOrientation;
        int _sensor_orientation = cameraThread.cameraType.getValue().orientation;

        if (cameraThread.cameraType.getValue().isMainCamera())
        {
            rotation += _sensor_orientation;
        }
        else
        {
            rotation = _sensor_orientation - rotation;
        }
        rotation = (rotation + 360) % 360;

        // Set rotation
        LOG.W(TAG, "setupMediaRecorder() - set rotation, mCaptureRotation = " + rotation);
        if (DisplayDevice.supportCamcorderRotate())
        {
            mediaRecorder.setOrientationHint(rotation);
        }

        // Stereo needs device support, and also the user's setting when that setting is offered.
        // Audio is always recorded unless the device offers the record-with-audio choice and the
        // user turned it off.
        boolean stereoRecording = DisplayDevice.supportStereoRecord() && (!FeatureConfig.canSelectStereoAudioRecording() || getSettings().isStereoRecordingEnabled.getValue());
        boolean recordingWithAudio = !FeatureConfig.canSelectRecordWithAudio() || getSettings().getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO);
        if (recordingWithAudio) {
            // Since stereoRecording already requires device support, the sound effect is set to
            // stereo only in the first branch; the other two branches both use mono.
            if (DisplayDevice.supportStereoRecord()) {
                if (stereoRecording) {
                    cameraThread.setSoundEffect(true, cameraThread.captureRotation.getValue());
                    cameraThread.enableSoundEffect();
                    LOG.V(TAG, "startVideoRecording() - Enable stereo recording");
                } else {
                    cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
                    cameraThread.enableSoundEffect();
                    LOG.V(TAG, "startVideoRecording() - Disable stereo recording");
                }
            } else {
                cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
                cameraThread.enableSoundEffect();
                LOG.V(TAG, "startVideoRecording() - Disable stereo recording");
            }

            // 5 is MediaRecorder.AudioSource.CAMCORDER.
            mediaRecorder.setAudioSource(5);
        }

        // On the capture-session path the camera session feeds the recorder through its input
        // surface; otherwise the recorder takes frames from the camera directly.
        if (FeatureConfig.isEnableCaptureSessionForSlowMotion()) {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        } else {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        }

        // The new scheme always uses plain MPEG-4 without pause. Otherwise the pausable HTC format
        // is used when its library constant holds a value other than Integer.MIN_VALUE. The camera
        // thread is told whether pausing is possible to match the chosen format.
        if(FeatureConfig.canEnableNewSlowmotion()) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            cameraThread.setIsVideoPauseSupported(false);
        } else if (HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE != Integer.MIN_VALUE) {
            mediaRecorder.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MPEG_4_PAUSEABLE);
            cameraThread.setIsVideoPauseSupported(true);
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            cameraThread.setIsVideoPauseSupported(false);
        }
        LOG.V(TAG, "setOutputFile :" + outputFilePath.getFullPath());
        mediaRecorder.setOutputFile(outputFilePath.getFullPath());

        if (m_SlowMotionResolution == null) {
            LOG.E(TAG, "setupMediaRecorder() - No video resolution");
            throw new RuntimeException("setupMediaRecorder, get slowmotion resolution fail");
        } else {
            mediaRecorder.setVideoSize(new Size(m_SlowMotionResolution.getWidth(), m_SlowMotionResolution.getHeight()));
            LOG.V(TAG, "setupMediaRecorder() - setVideoSize: width = " + m_SlowMotionResolution.getWidth() + ", height = " + m_SlowMotionResolution.getHeight());
        }

        // Set bit rate
        try
        {
            int bitRate;
            {
                if(FeatureConfig.canEnableNewSlowmotion()) {
                    // New scheme: 10.5 Mbps for exactly 1920x1080 and 6 Mbps for any other size.
                    // Older scheme: the resolution manager's current bit rate.
                    bitRate = (m_SlowMotionResolution.getWidth() == 1920 && m_SlowMotionResolution.getHeight() == 1080) ? 10500000 : 6000000;
                } else {
                    bitRate = (int)m_ResolutionManager.videoBitRate.getValue();
                }

                LOG.W(TAG, "setupMediaRecorder() - Video bit rate : " + bitRate);
                mediaRecorder.setVideoEncodingBitRate(bitRate);           
            }            
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "setupMediaRecorder() - Cannot set video bit rate", ex);
        }

        // Set maximum duration
        try
        {
            Duration maximumDuration = m_ResolutionManager.maxVideoDuration.getValue();
            LOG.W(TAG, "setupMediaRecorder() - Maximum video duration : " + maximumDuration);
            // An infinite duration sets no limit. A finite one is passed in milliseconds, narrowed
            // to int.
            if (maximumDuration.isInfinite() == false)
            {
                mediaRecorder.setMaxDuration((int)maximumDuration.getMilliseconds());
            }
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "setupMediaRecorder() - Cannot set maximum video file size", ex);
        }

        // Set maximum file size
        try
        {
            long maximumFileSize = (long)m_ResolutionManager.maxVideoFileSize.getValue();
            LOG.W(TAG, "setupMediaRecorder() - Maximum video file size : " + maximumFileSize);
            mediaRecorder.setMaxFileSize(maximumFileSize);
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "setupMediaRecorder() - Cannot set maximum video file size", ex);
        }

        // Getting slow motion base frame rate
        int baseFrameRate;
        try {
            // Any failure, including a missing camera controller, falls back to 30 fps.
            baseFrameRate = getCameraController().getIntCameraParameter("slow-motion-video-base-frame-rate");
        } catch (Throwable ex) {
            LOG.E(TAG, "setupMediaRecorder() - Cannot get slow motion video base frame rate", ex);
            baseFrameRate =30;
        }

        // Set frame rate
        mediaRecorder.setVideoFrameRate(baseFrameRate);
        LOG.V(TAG, "setupMediaRecorder() - setVideoFrameRate:" + baseFrameRate);

        if(FeatureConfig.canEnableNewSlowmotion()) {
            // Capture rate is the base rate times the speed. For example, 30 fps at speed 4.0
            // captures 120 frames per second, which are encoded for 30 fps playback and so play
            // four times slower.
            mediaRecorder.setCaptureRate(baseFrameRate  * slowMotionSpeed.getValue());
            LOG.V(TAG, "setupMediaRecorder() - setCaptureRate: " + baseFrameRate  * slowMotionSpeed.getValue());
        }

        //Set video encoder
        int videoEncoder = 2;
        mediaRecorder.setVideoEncoder(videoEncoder);
        LOG.V(TAG, "setupMediaRecorder() - Video encoder : ", videoEncoder);

        //Set Audio Encode, sample rate, channel
        if (recordingWithAudio) {
            int audioDesiredChannelCount = !stereoRecording ? 1 : 2;
            // At 720p and above: 192 kbps audio, and background data is turned off. Below 720p: 96
            // kbps for the QHD or WVGA video resolutions and 64 kbps otherwise. The sampling rate
            // is 48 kHz where the device requires it and 44.1 kHz otherwise.
            if (cameraThread.IsEqualOrAbove720p())
            {
                mediaRecorder.setAudioEncodingBitRate(192000);
                if (DisplayDevice.needForce48KAudioSamplingRate())
                {
                    mediaRecorder.setAudioSamplingRate(48000);
                }
                else
                {
                    mediaRecorder.setAudioSamplingRate(44100);
                }
                cameraThread.getCameraActivity().setBackgroundDataSetting(false);
            }
            else
            {
                if (m_SlowMotionResolution.equals(Resolution.Video_QHD) || m_SlowMotionResolution.equals(Resolution.Video_WVGA)) {
                    mediaRecorder.setAudioEncodingBitRate(96000);
                } else {
                    mediaRecorder.setAudioEncodingBitRate(64000);
                }

                if (DisplayDevice.needForce48KAudioSamplingRate())
                {
                    mediaRecorder.setAudioSamplingRate(48000);
                }
                else
                {
                    mediaRecorder.setAudioSamplingRate(44100);
                }
            }

            LOG.I(TAG, "AAC");
            if (audioDesiredChannelCount == 2)
            {
                mediaRecorder.setAudioChannels(2);
            }
            else
            {
                mediaRecorder.setAudioChannels(1);
            }

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        return true;
    }
    /**
     * Parses the camera's slow-motion-x parameter as a float; for example "4" gives 4.0. Any
     * failure, such as a null controller or a null or non-numeric string, falls back to 4.0. The
     * value is published through the slowMotionSpeed property.
     */
    private void updateSlowMotionSpeed()
    {
        float slowMotionSpeed;
        try {
            String slowMotionSpeedStr = getCameraController().getStringCameraParameter("slow-motion-x");
            slowMotionSpeed = Float.parseFloat(slowMotionSpeedStr);
            LOG.V(this.TAG, "getSlowMotionSpeed() - slow motion speed:" + slowMotionSpeedStr);
        }catch(java.lang.Exception ex) {
            LOG.E(this.TAG, "getSlowMotionSpeed() - Failed to get speed, use default speed");
            slowMotionSpeed = 4.0f;
        }
        this.slowMotionSpeed.setValue(this.propertyOwnerKey, slowMotionSpeed);
    }

    private void updateSlowMotionResolution() {
        // With API V1, "WxH" is parsed from slow-motion-res. For example, "1280x720" has the x at
        // index 4, giving 1280 and 720, and the resource name
        // resolution_slow_motion_1280x720_description. A string without x returns early, keeping
        // the previous resolution and provider. A null or empty string, or any parse failure,
        // falls back to the 768x432 resolution.
        if (getCameraActivity().cameraAPI.equals(CameraAPI.V1)) {
            try {
                String slowMotionResolutionStr = getCameraController().getStringCameraParameter("slow-motion-res");
                LOG.V(this.TAG,"updateSlowMotionResolution() - slow motion resolution:"+slowMotionResolutionStr);
                if(slowMotionResolutionStr != null && !slowMotionResolutionStr.isEmpty()) {
                    int index_x = slowMotionResolutionStr.indexOf('x',0);
                    if(index_x < 0) {
                        LOG.E(this.TAG,"updateSlowMotionResolution() - slow motion resolution is invalid");
                        return;
                    }
                    int size_x = Integer.parseInt(slowMotionResolutionStr.substring(0,index_x));
                    int size_y = Integer.parseInt(slowMotionResolutionStr.substring(index_x+1,slowMotionResolutionStr.length()));
                    StringBuffer resoDescName = new StringBuffer("resolution_slow_motion_");
                    resoDescName.append(size_x).append('x').append(size_y).append("_description");
                    LOG.V(this.TAG,"updateSlowMotionResolution() - slow motion resolution description name is "+resoDescName);
                    int resoDescID = 0;
                    try {
                        // The string resource is looked up by name through reflection. When no
                        // field has that name, the description id stays 0.
                        resoDescID = R.string.class.getField(resoDescName.toString()).getInt(null);
                    } catch(Throwable th) {
                        LOG.W(this.TAG,"updateSlowMotionResolution() - The description name cannot be found. Reset descriptionId.");
                    }
                    m_SlowMotionResolution = new Resolution(size_x,size_y,0,resoDescID,"SlowMotion_"+size_x+"x"+size_y,CameraMode.Video);
                } else {
                    LOG.E(this.TAG,"updateSlowMotionResolution() - slow motion resolution is null or empty");
                    m_SlowMotionResolution = Resolution.Video_SlowMotion_768_432;
                }
            } catch (java.lang.Exception ex) {
                LOG.E(this.TAG, "updateSlowMotionResolution() - failed to get slow motion information");
                m_SlowMotionResolution = Resolution.Video_SlowMotion_768_432;
            }
        } else {
            Size slowMotionVideoSize = null;
            CameraManager camerManager = (CameraManager) mCameraActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIdList = camerManager.getCameraIdList();
                // The first listed camera id is used, or "0" when the list is empty or null.
                String mCameraId = null;
                if (cameraIdList == null || cameraIdList.length == 0) {
                    LOG.W(TAG, "Camera id list is not defined, set camera id to main camera for slowmotion mode!");
                    mCameraId = new String("0");
                } else {
                    mCameraId = cameraIdList[0];
                }
                CameraCharacteristics mCameraCharacteristics = camerManager.getCameraCharacteristics(mCameraId);
                if (mCameraCharacteristics != null) {
                    // Assumes the stream configuration map is present; a null map throws and is
                    // not caught by the CameraAccessException handler.
                    android.util.Size[] size = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getHighSpeedVideoSizes();
                    int selectedWidth = 0, selectedindex = 0;
                    // The widest 16:9 high-speed size is chosen. If no entry is 16:9,
                    // selectedindex stays 0 and the first entry is used. With no entry, the
                    // default size is used.
                    for (int i = 0; i < size.length; i++) {
                        // Example: for 1280x720, 1920x1080 and 640x480, index 0 is taken first,
                        // then index 1 (wider 16:9), and 640x480 is skipped as not 16:9, so
                        // 1920x1080 is chosen.
                        if (AspectRatio.getAspectRatio(size[i].getWidth(), size[i].getHeight()).equals(AspectRatio.Ratio_16x9) && size[i].getWidth() > selectedWidth) {
                            selectedWidth = size[i].getWidth();
                            selectedindex = i;
                        }
                    }
                    if (size.length > 0) {
                        slowMotionVideoSize = new Size(size[selectedindex].getWidth(), size[selectedindex].getHeight());
                    } else if (FeatureConfig.IsSlowmotionDefaultResolutionSize1080p()) {
                        slowMotionVideoSize = new Size(1920,1080);
                    } else {
                        slowMotionVideoSize = new Size(1280,720);
                    }
                    LOG.V(TAG, "updateSlowMotionResolution() - API2: Resolution = " + slowMotionVideoSize);
                } else {
                    LOG.W("TAG", "Camera characteristics is null, set slow motion defalut video resolution!");
                    if(FeatureConfig.IsSlowmotionDefaultResolutionSize1080p()) {
                        slowMotionVideoSize = new Size(1920,1080);
                    }else {
                        slowMotionVideoSize = new Size(1280,720);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                LOG.E(TAG, "updateSlowMotionResolution() - CameraAccessException.", e);
            }
            // After a CameraAccessException the size stays null, so the previous resolution is
            // kept.
            if (slowMotionVideoSize != null) {
                m_SlowMotionResolution = new Resolution(slowMotionVideoSize.width, slowMotionVideoSize.height, 0, 0,
                        "SlowMotion_" + slowMotionVideoSize.width + "x" + slowMotionVideoSize.height, CameraMode.Video);
            } else {
                LOG.W(TAG, "updateSlowMotionResolution() - not set slowmotion resolution");
            }
        }

        // Reached on every path except the early return for a string without x. It wraps the
        // current resolution, which may still be null.
        this.SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER = new FixedVideoResolutionProvider(m_SlowMotionResolution);
    }

    /**
     * Only bit 0 of flags is read; it maps to resolution-manager flag 2, and the same flag value
     * is used both when installing and when restoring. The provider is chosen from the active
     * flag, and the manager is touched only when that provider differs by reference from the
     * current one. Installing stores the new handle. Switching to null restores only when a handle
     * is held, then clears it.
     */
    private void setupResolutionProvider(int flags)
    {
        if (m_ResolutionManager != null)
        {
            int resoFlags = 0;
            if ((flags & 0x01) != 0)
            {
                resoFlags |= 2;
            }

            IVideoResolutionProvider resoProvider = null;

            if (isSlowmotionVideoActive.getValue()) {
                resoProvider = SLOW_MOTION_VIDEO_RESOLUTION_PROVIDER;
            }
            else {
                resoProvider = null;
            }

            if (m_CurrentResolutionProvider != resoProvider)
            {
                if (resoProvider != null)
                {
                    LOG.V(TAG, "setupResolutionProvider() - Change resolution provider to " + resoProvider);
                    m_ResolutionProviderHandle = m_ResolutionManager.setVideoResolutionProvider(resoProvider, resoFlags);
                }
                else
                {
                    if (m_ResolutionProviderHandle != null)
                    {
                        LOG.V(TAG, "setupResolutionProvider() - Reset resolution provider");
                        m_ResolutionManager.restoreVideoResolutionProvider(m_ResolutionProviderHandle, resoFlags);
                        m_ResolutionProviderHandle = null;
                    }
                }
                m_CurrentResolutionProvider = resoProvider;
            }
        }
        else
        {
            LOG.E(TAG, "seupResolutionProvider() - No ICaptureResolutionManager interface");
        }
    }

    /**
     * Called from enter and, when a controller exists, from initializeOverride. The resolution is
     * read first, and that step also rebuilds the provider that setupResolutionProvider installs
     * afterwards.
     */
    private void updateSlowMotionInfomation() {
        updateSlowMotionResolution();
        updateSlowMotionSpeed();
    }

}
