package com.htc.camera2;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.io.IOException;

public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    /**
     * The SDK level is read once and used to gate the Android N output-format branch.
     */
    private static final int BUILD_SDK_INT = android.os.Build.VERSION.SDK_INT;

    public Property<CameraType> cameraType;

    private Path mRecordingVideoFilePath;
    private HTCCamera mCameraActivity = null;

    private ICaptureResolutionManager mResolutionManager;
    private IAudioManager mAudioManager;
    private Surface mPersistentSurface;
    private ICaptureModeManager mCaptureModeManager;
    private CameraThreadComponentManager mComponentManager;
    private CameraController mCamController;
    /**
     * The owner key passed with every setValue call on the properties this thread updates.
     */
    private final Object mPropertyOwnerKey = new Object();

    public Property<Boolean> isMKVFormat;
    private ISettingsManager mSettingsManager;
    private boolean isMediaRecorderPrepare;
    public Property<UIRotation> captureRotation;
    public Property<Boolean> isVideoPauseSupported;

    //This is for Service recording
    ParcelFileDescriptor mServiceModeVideoFileDescriptor;
    private MediaRecorder mRecorder;

    /**
     * Builds the recording parameters in mrp, applies them to recorder and prepares it. If there
     * is no video resolution it returns before the encoders are set or prepare() is called, and
     * isMediaRecorderPrepare is left unchanged.
     */
    private void setMediaRecorder(MediaRecorderParameters mrp, MediaRecorder recorder, boolean isLowLight,
                                  boolean isTempSegment, boolean isTempSegmentMP4)
    {
        // A temporary segment is written to a fixed name in the app's files directory, so every
        // temporary segment uses the same path.
        if (isTempSegment)
            mRecordingVideoFilePath = new Path(this.getCameraActivity().getFilesDir().getPath() + "/file");
        else
            getVideoFilePath();
        ISlowmotionVideoController slowmotionVideoController = mComponentManager.getComponent(ISlowmotionVideoController.class);
        LOG.V("CameraThread", "setMediaRecorder() - Use default prepare mediaRecorder process");
        int iValRotation = captureRotation.getValue().deviceOrientation;
        int displayOrientation = cameraType.getValue().orientation;
        if (cameraType.getValue().isMainCamera())
        {
            // The main camera adds the device rotation and the other cameras subtract it. For
            // example, a sensor orientation of 90 with a device rotation of 270 gives 360 for the
            // main camera, which becomes 0 below.
            iValRotation = displayOrientation + iValRotation;
        }
        else
        {
            iValRotation = displayOrientation - iValRotation;
        }

        if (cameraType.getValue().is3DCamera())
        {
            LOG.V("CameraThread", "setMediaRecorder() - set rotation landscape while 3D video mode");
            // Set before the modulo, so 3D recording always uses a 0 hint whatever the camera or
            // device orientation.
            iValRotation = 0;
        }
        // Java's % keeps the sign of the left operand, so a subtracted angle can stay negative
        // here. For example, 90 - 270 = -180 gives -180 % 360 = -180, and adding 360 makes it 180.
        // The hint always ends up in 0..359.
        iValRotation = iValRotation % 360;
        if (iValRotation < 0)
            iValRotation = iValRotation + 360;

        if (DisplayDevice.supportCamcorderRotate())
        {
            mrp.setOrientationHint(iValRotation);
            LOG.V("CameraThread", "setMediaRecorder() - set rotation = " + iValRotation);
        }

        boolean enable_stereo_record = false;
        boolean is_record_audio = true;
        CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);

        if(DisplayDevice.supportStereoRecord())
        {
            // Stereo is on when the user cannot choose it, when no settings are loaded, or when
            // the setting is enabled.
            enable_stereo_record = !FeatureConfig.canSelectStereoAudioRecording() || settings == null || settings.isStereoRecordingEnabled.getValue();
        }

        if (FeatureConfig.canSelectRecordWithAudio() && settings != null)
        {
            is_record_audio = settings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO);
        }

        if (is_record_audio)
        {
            if (DisplayDevice.supportStereoRecord())
            {
                if (enable_stereo_record)
                {
                    setSoundEffect(true, captureRotation.getValue());
                    enableSoundEffect();
                    LOG.V("CameraThread", "setMediaRecorder() - Enable stereo recording");
                }
                else
                {
                    setSoundEffect(false, captureRotation.getValue());
                    enableSoundEffect();
                    LOG.V("CameraThread", "setMediaRecorder() - Disable stereo recording");
                }
            }
            else
            {
                setSoundEffect(false, captureRotation.getValue());
                enableSoundEffect();
                LOG.V("CameraThread", "setMediaRecorder() - Disable stereo recording");
            }
            mrp.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            LOG.V("CameraThread", "setMediaRecorder() - set setAudioSource CAMCORDER");
        }

        mrp.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        LOG.V("CameraThread", "setMediaRecorder() - set setVideoSource SURFACE");
        if(FeatureConfig.isEnabledMKVHandle())
        {
            // Cleared before the output format is picked, so it only ends up true when an MKV
            // format is chosen below.
            isMKVFormat.setValue(mPropertyOwnerKey, false);
        }

        if (isTempSegmentMP4)
        {
            mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4 for temp format");
        }
        else if (DisplayDevice.supportOnlyMP4VideoFormat())
        {
            // This HD-audio condition also appears before the 96000 sampling rate and the FLAC
            // encoder. Keep all three in step so the container, rate and encoder always match.
            if (IsEqualOrAbove720p() && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                    .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                    && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
            {
                if(cameraType.getValue().isMainCamera() && Is1080p() &&
                        FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                {
                    if(isLowLight)
                    {
                        mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE_LOW);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV_V_STABILIZE_LOW");
                    }
                    else
                    {
                        mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV_V_STABILIZE);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV_V_STABILIZE");
                    }
                }
                else
                {
                    mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.MKV);
                    LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MKV");
                }
                // Pause is reported as supported only on the Android N and later branch below. The
                // MKV, pre-N and THREE_GPP paths all clear it.
                isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
                if(FeatureConfig.isEnabledMKVHandle())
                {
                    isMKVFormat.setValue(mPropertyOwnerKey, true);
                }
            }
            else if (BUILD_SDK_INT >= Build.VERSION_CODES.N)
            {
                if(mAudioManager.is3DAudioSupported() && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    // If the device rejects these formats the error is only logged, and this
                    // method sets no output format for the recording.
                    try
                    {
                        if(cameraType.getValue().isMainCamera() && Is1080p() && FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                        {
                            if(isLowLight)
                            {
                                mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE_LOW);
                                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SS_V_STABILIZE_LOW");
                            }
                            else
                            {
                                mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SS_V_STABILIZE);
                                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SS_V_STABILIZE");
                            }
                        }
                        else
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.SURROUND_SOUND);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat SURROUND_SOUND");
                        }
                    }
                    catch(Throwable e)
                    {
                        LOG.E("CameraThread", "setMediaRecorder startVideoRecordingInternal() - Cannot set file format", e);
                    }
                }
                else
                {
                    if(cameraType.getValue().isMainCamera() && Is1080p() &&
                            FeatureConfig.Enable1080pVideoStabilization() && !mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
                    {
                        if(isLowLight)
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE_LOW);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat V_STABILIZE_LOW");
                        }
                        else
                        {
                            mrp.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.V_STABILIZE);
                            LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat V_STABILIZE");
                        }
                    }
                    else
                    {
                        mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4");
                    }
                }
                isVideoPauseSupported.setValue(mPropertyOwnerKey, true);
            }
            else
            {
                mrp.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                LOG.V("CameraThread", "setMediaRecorder() - set OutputFormat MPEG_4");
                isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
            }
        }
        else
        {
            mrp.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            LOG.W("CameraThread", "setMediaRecorder() - set OutputFormat THREE_GPP");
            isVideoPauseSupported.setValue(mPropertyOwnerKey, false);
        }

        if (mRecordingVideoFilePath != null)
        {
            mrp.setOutputFile(mRecordingVideoFilePath.getFullPath());
            LOG.V("CameraThread", "setMediaRecorder() - setOutputFile full path" + mRecordingVideoFilePath.getFullPath());
        }

        try
        {
            int videoBitRate = mResolutionManager.videoBitRate.getValue();
            // This is the same 1080p60 test as the frame-rate choice below. The two must agree so
            // a 60 fps stream gets the 30000000 bit rate.
            if(cameraType.getValue().isMainCamera() && Is1080p() && mCamController.isVideoAPI21080p60fpsSupported(cameraType.getValue()) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
            {
                videoBitRate = 30000000;
            }
            mrp.setVideoEncodingBitRate(videoBitRate);
            LOG.V("CameraThread", "setMediaRecorder() - Video bit rate : " + videoBitRate);
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set video bit rate", e);
        }

        try
        {
            Duration maxDuration = mResolutionManager.maxVideoDuration.getValue();
            // An infinite duration sets no limit. The int cast wraps for limits above
            // Integer.MAX_VALUE milliseconds, about 24.8 days.
            if (!maxDuration.isInfinite())
            {
                mrp.setMaxDuration((int) maxDuration.getMilliseconds());
                LOG.V("CameraThread", "setMediaRecorder() - Maximum video duration : " + maxDuration);
            }
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set maximum video file size", e);
        }

        try
        {
            long maxFileSize = mResolutionManager.maxVideoFileSize.getValue();
            mrp.setMaxFileSize(maxFileSize);
            LOG.V("CameraThread", "setMediaRecorder() - Maximum video file size : " + maxFileSize);
        }
        catch (Throwable e)
        {
            LOG.E("CameraThread", "setMediaRecorder() - Cannot set maximum video file size", e);
        }
        // The default is 30 fps. The 1080p60 setting takes precedence over the MMS frame rate.
        int videoFrameRate = 30;
        if(cameraType.getValue().isMainCamera() && Is1080p() && mCamController.isVideoAPI21080p60fpsSupported(cameraType.getValue()) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
        {
            videoFrameRate = 60;
        }else if (isMMSRecording()) {
            videoFrameRate = FeatureConfig.getMMSVideoFrameRate();
        }
        mrp.setVideoFrameRate(videoFrameRate);
        LOG.V("CameraThread", "setMediaRecorder() - setVideoFrameRate:" + videoFrameRate);

        Resolution videoResolution = mResolutionManager.videoResolution.getValue();
        // Returning here skips the size, encoders, audio and prepare(), so the recorder is never
        // prepared for this call.
        if (videoResolution == null)
        {
            LOG.E("CameraThread", "setMediaRecorder() - No video resolution");
            return;
        }

        mrp.setVideoSize(new Size(videoResolution.getWidth(), videoResolution.getHeight()));
        LOG.V("CameraThread", "setMediaRecorder() - setVideoSize: width = " + videoResolution.getWidth() + ", height = " + videoResolution.getHeight());

        int videoEncoder = getVideoEncoder(videoResolution);
        mrp.setVideoEncoder(videoEncoder);
        LOG.V("CameraThread", "setMediaRecorder() - Video encoder : ", videoEncoder);

        if (is_record_audio)
        {
            if (IsEqualOrAbove720p())
            {
                if (mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                        .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
                        && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    mrp.setAudioSamplingRate(96000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 96000");
                }
                else
                {
                    // The non-HD path for 720p and above uses a 192000 bit/s audio bit rate. The
                    // sampling rate is 48000 where the device requires it, otherwise 44100.
                    mrp.setAudioEncodingBitRate(192000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 192000");
                    if(DisplayDevice.needForce48KAudioSamplingRate())
                    {
                        mrp.setAudioSamplingRate(48000);
                        LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 48000");
                    }
                    else
                    {
                        mrp.setAudioSamplingRate(44100);
                        LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 44100");
                    }
                }
                // Background data is turned off only for audio recordings at 720p or above.
                mCameraActivity.setBackgroundDataSetting(false);
            }
            else if(!NeedToApplyAMR_NB())
            {
                // QHD and WVGA get 96000 bit/s audio and other sub-720p sizes get 64000.
                if (videoResolution.equals(Resolution.Video_QHD) || videoResolution.equals(Resolution.Video_WVGA))
                {
                    mrp.setAudioEncodingBitRate(96000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 96000_");
                }
                else
                {
                    mrp.setAudioEncodingBitRate(64000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 64000");
                }

                if(DisplayDevice.needForce48KAudioSamplingRate())
                {
                    mrp.setAudioSamplingRate(48000);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 48000");
                }
                else
                {
                    mrp.setAudioSamplingRate(44100);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioSamplingRate 44100");
                }
            }

            // For AMR_NB this method sets no bit rate, sampling rate or channel count. Only the
            // encoder is chosen.
            if(NeedToApplyAMR_NB())
            {
                LOG.I("CameraThread", "AMR_NB");
                mrp.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            else
            {
                // Two channels only when stereo was enabled above. This is independent of the
                // sound effect set earlier.
                if (enable_stereo_record)
                {
                    mrp.setAudioChannels(2);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioChannels 2");
                }
                else
                {
                    mrp.setAudioChannels(1);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioChannels 1");
                }
                if(IsEqualOrAbove720p() && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS)
                        .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) && !(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode)
                        && (slowmotionVideoController == null || !slowmotionVideoController.isSlowmotionVideoActive.getValue()))
                {
                    LOG.I("CameraThread", "FLAC");
                    mrp.setAudioEncoder(HtcMediaRecorderUtils.AudioEncoder.FLAC);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioEncoder FLAC");
                }
                else
                {
                    LOG.I("CameraThread", "AAC");
                    mrp.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    LOG.V("CameraThread", "setMediaRecorder() - setAudioEncoder AAC");
                }
            }
        }

        if (recorder != null)
        {
            // With a file path and no descriptor, the parameters are applied here. If neither is
            // present, prepare() still runs without them being applied.
            if(mServiceModeVideoFileDescriptor == null && mRecordingVideoFilePath != null)
            {
                mrp.doSetMediaRecorderParameters(recorder);
                LOG.V("CameraThread", "setMediaRecorder() - doSetMediaRecorderParameters");
            }
            // In service mode the descriptor is set as the output after the parameters are
            // applied, so it replaces any path given in mrp.
            if(mServiceModeVideoFileDescriptor != null)
            {
                mrp.doSetMediaRecorderParameters(recorder);
                mRecorder.setOutputFile(mServiceModeVideoFileDescriptor.getFileDescriptor());
                LOG.V("CameraThread", "setMediaRecorder() - setOutputFile File Descriptor " + mServiceModeVideoFileDescriptor.getFileDescriptor());
            }
            try
            {
                // The persistent surface is created once and kept in the field. Later recordings
                // reuse the same input surface.
                if (mPersistentSurface == null) {
                    mPersistentSurface = MediaCodec.createPersistentInputSurface();
                    LOG.W("CameraThread", "setMediaRecorder() - createPersistentInputSurface");
                }
                recorder.setInputSurface(mPersistentSurface);
                LOG.W("CameraThread", "setMediaRecorder() - setInputSurface");
                recorder.prepare();
                isMediaRecorderPrepare = true;
                LOG.V("CameraThread", "setMediaRecorder() is prepare");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // After a failed prepare a temporary segment is still marked prepared, while any
                // other recording leaves the flag unchanged. Exceptions other than IOException
                // propagate to the caller.
                if(isTempSegment)
                {
                    isMediaRecorderPrepare = true;
                }
            }
        }
        else
        {
            LOG.W("CameraThread", "setMediaRecorder() - recorder is null");
        }
    }
}
