package com.htc.camera2;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.htc.camera2.imaging.Size;

/**
 * This class contains parameters to setup the media recorder for video recording.
 */
public class MediaRecorderParameters
{
    /**
     * Every setting is boxed so that null means "not set": doSetMediaRecorderParameters skips null
     * fields, and the recorder keeps its own default for them.
     */
    private Camera              mCamera;
    private Integer             mAudioChannels;
    private Integer             mAudioEncoder;
    private Integer             mAudioEncodingBitRate;
    private Integer             mAudioSamplingRate;
    private Integer             mAudioSource;
    private Integer             mMaxDuration;
    private Long                mMaxFileSize;
    private String              mOutputFile;
    private Integer             mOutputFormat;
    private Integer             mOrientation;
    private Integer             mVideoEncoder;
    private Integer             mVideoEncodingBitRate;
    private Integer             mVideoFrameRate;
    private Double              mCaptureRate;
    private Size                mVideoSize;
    private Integer             mVideoSource;

    /**
     * Set the media recorder configuration according to this class instance.
     * 
     * @param mediaRecorder Media recorder.
     */
    public void doSetMediaRecorderParameters(MediaRecorder mediaRecorder)
    {
        // The order below follows MediaRecorder's state rules. Audio and video sources must come
        // before the output format, and the file, encoders, size, rates and limits must come after
        // it. Moving a call across setOutputFormat makes MediaRecorder throw
        // IllegalStateException.
        if (mCamera != null){
            mediaRecorder.setCamera(mCamera);
        }

        // The orientation hint only has to be set before prepare, so its place ahead of the
        // sources is allowed.
        if (mOrientation != null)
            mediaRecorder.setOrientationHint(mOrientation);

        if (mAudioSource != null)
            mediaRecorder.setAudioSource(mAudioSource);

        if (mVideoSource != null)
            mediaRecorder.setVideoSource(mVideoSource);

        if (mOutputFormat != null)
            mediaRecorder.setOutputFormat(mOutputFormat);

        if (mOutputFile != null)
            mediaRecorder.setOutputFile(mOutputFile);

        if (mVideoEncodingBitRate != null)
            mediaRecorder.setVideoEncodingBitRate(mVideoEncodingBitRate);

        if (mMaxDuration != null)
            mediaRecorder.setMaxDuration(mMaxDuration);

        if (mMaxFileSize != null)
            mediaRecorder.setMaxFileSize(mMaxFileSize);

        if (mVideoFrameRate != null)
            mediaRecorder.setVideoFrameRate(mVideoFrameRate);

        if (mCaptureRate != null)
            mediaRecorder.setCaptureRate(mCaptureRate);

        if (mVideoSize != null)
            mediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);

        if (mVideoEncoder != null)
            mediaRecorder.setVideoEncoder(mVideoEncoder);

        if (mAudioEncodingBitRate != null)
            mediaRecorder.setAudioEncodingBitRate(mAudioEncodingBitRate);

        if (mAudioSamplingRate != null)
            mediaRecorder.setAudioSamplingRate(mAudioSamplingRate);

        if (mAudioEncoder != null)
            mediaRecorder.setAudioEncoder(mAudioEncoder);

        if (mAudioChannels != null)
            mediaRecorder.setAudioChannels(mAudioChannels);
    }

    public Camera getCamera(){
        return mCamera;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param numOfChannel
     *            - Number of channels of audio
     *            
     * @see MediaRecorder#setAudioChannels
     */
    public void setAudioChannels(int numOfChannel)
    {
        mAudioChannels = numOfChannel;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param encoder
     *            - Audio encoder
     * 
     * @see #setAudioSource
     * @see MediaRecorder.AudioEncoder
     *                
     * @see MediaRecorder#setAudioEncoder
     */
    public void setAudioEncoder(int encoder)
    {
        mAudioEncoder = encoder;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param bitRate
     *            - Audio encoding bit rate
     * 
     * @see #setAudioSource
     *                
     * @see MediaRecorder#setAudioEncodingBitRate
     */
    public void setAudioEncodingBitRate(int bitRate)
    {
        mAudioEncodingBitRate = bitRate;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param samplingRate
     *            - Audio sampling rate
     *            
     * @see #setAudioSource
     *                
     * @see MediaRecorder#setAudioSamplingRate
     */
    public void setAudioSamplingRate(int samplingRate)
    {
        mAudioSamplingRate = samplingRate;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param audioSource
     *            - Audio source
     *            
     * @see MediaRecorder.AudioSource
     *                
     * @see MediaRecorder#setAudioSource
     */
    public void setAudioSource(int audioSource)
    {
        mAudioSource = audioSource;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param camera
     *            - Camera
     *            
     * @see MediaRecorder#setCamera
     */
    public void setCamera(Camera camera)
    {
        mCamera = camera;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param max_duration_ms
     *            - max_duration_ms
     *            
     * @see #setOutputFormat
     *                
     * @see MediaRecorder#setMaxDuration
     */
    public void setMaxDuration(int max_duration_ms)
    {
        mMaxDuration = max_duration_ms;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param max_filesize_bytes
     *            - Max file size bytes
     * 
     * @see #setOutputFormat
     * 
     * @see MediaRecorder#setMaxFileSize
     */
    public void setMaxFileSize(long max_filesize_bytes)
    {
        mMaxFileSize = max_filesize_bytes;
    }
    
    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param degrees
     *            - Degrees of rotation
     *                
     * @see MediaRecorder#setOrientationHint
     */
    public void setOrientationHint(int degrees)
    {
        mOrientation = degrees;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param path
     *            - Path
     * 
     * @see #setOutputFormat
     * 
     * @see MediaRecorder#setOutputFile
     */
    public void setOutputFile(String path)
    {
        mOutputFile = path;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param output_format
     *            - Output format
     * 
     * @see MediaRecorder.OutputFormat
     * 
     * @see MediaRecorder#setOutputFormat
     */
    public void setOutputFormat(int output_format)
    {
        mOutputFormat = output_format;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param encoder
     *            - Video encoder
     * 
     * @see #setOutputFormat
     * 
     * @see MediaRecorder.VideoEncoder
     *               
     * @see MediaRecorder#setVideoEncoder
     */
    public void setVideoEncoder(int encoder)
    {
        mVideoEncoder = encoder;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param bratePerSec
     *            - Video encoding bit rate
     *            
     * @see #setVideoSize
     *              
     * @see #setVideoFrameRate
     * 
     * @see MediaRecorder#setVideoEncodingBitRate
     */
    public void setVideoEncodingBitRate(int bratePerSec)
    {
        mVideoEncodingBitRate = bratePerSec;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param rate
     *            - Video frame rate
     *            
     * @see #setVideoSize
     * 
     * @see MediaRecorder#setVideoFrameRate
     */
    public void setVideoFrameRate(int rate)
    {
        // Without a camera the rate is stored unchanged. To get the clamping below, set the camera
        // before calling this.
        int resetVideoFrameRate = rate;
        if (mCamera != null)
        {
            // The preview fps range is in frames per second times 1000, so the requested rate is
            // scaled up, clamped into the range, and scaled back down.
            int fpsRange[] = {-1, -1};
            mCamera.getParameters().getPreviewFpsRange(fpsRange);
            // With range {15000, 30000}: 60 gives min(60000, 30000) / 1000 = 30, and 10 gives
            // max(15000, 10000) / 1000 = 15.
            resetVideoFrameRate = Math.max(fpsRange[0], rate * 1000);
            resetVideoFrameRate = Math.min(resetVideoFrameRate, fpsRange[1]);
            resetVideoFrameRate = resetVideoFrameRate/1000;
            LOG.V("MediaRecorderParameters", "setVideoFrameRate() mVideoFrameRate:" + rate
                + ",Min:" + fpsRange[0] + ",Max:" + fpsRange[1]
                + ",resetVideoFrameRate" + resetVideoFrameRate);
        }
        mVideoFrameRate = resetVideoFrameRate;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param size
     *            - Size
     *            
     * @see #setVideoEncodingBitRate
     * 
     * @see MediaRecorder#setVideoSize
     */
    public void setVideoSize(Size size)
    {
        mVideoSize = size;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param videoSource
     *            - Video source
     * 
     * @see #setOutputFormat
     * 
     * @see MediaRecorder.VideoSource
     * 
     * @see MediaRecorder#setVideoSource
     */
    public void setVideoSource(int videoSource)
    {
        mVideoSource = videoSource;
    }

    /**
     * Set-wrapper of parameter of MediaRecorder
     * 
     * @param rate
     *            - Capture rate
     * 
     * @see #setOutputFormat
     * 
     * @see MediaRecorder#setCaptureRate
     */
    public void setCaptureRate(double rate)
    {
        mCaptureRate = rate;
    }

}
