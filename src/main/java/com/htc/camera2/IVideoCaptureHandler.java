package com.htc.camera2;

import android.media.MediaRecorder;

/**
 * Interface of video capture handler.
 */
public interface IVideoCaptureHandler
{
	
	// Methods
	/**
	 * Whether can pause or resume video recording or not.
	 * @return Whether video recording can be paused or not.
	 */
	Boolean canPause();
	
	/**
	 * Pause video recording.
	 * @param captureHandle Capture handle.
	 * @param mediaRecorder Media recorder.
	 * @return Whether video recording paused successfully or not.
	 * @throws Throwable
	 */
	boolean pauseVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable;

	/**
	 * Resume video recording.
	 * @param captureHandle Capture handle.
	 * @param mediaRecorder Media recorder.
	 * @return Whether video recording resumed successfully or not.
	 * @throws Throwable
	 */
	boolean resumeVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable;

	/**
	 * Start video recording.
	 * @param captureHandle Capture handle.
	 * @param mediaRecorder Media recorder.
	 * @return Whether video recording starts successfully or not.
	 * @throws Throwable
	 */
	boolean startVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable;

	/**
	 * Stop video recording.
	 * @param captureHandle Capture handle.
	 * @param mediaRecorder Media recorder.
	 * @return Whether video recording stopped successfully or not.
	 * @throws Throwable
	 */
	boolean stopVideoRecording(CaptureHandle captureHandle, MediaRecorder mediaRecorder) throws Throwable;

}
