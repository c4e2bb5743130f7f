package com.htc.camera2;

/**
 * Type of capture session.
 */
public enum CaptureSessionType
{
	/**
	 * Indicate camera is not in preview, so no capture session.
	 */
	None,
	/**
	 * Normal capture session that option of recording by previewCallback is disabled.
	 */
	CaptureSession,
	/**
	 * Normal capture session that option of recording by previewCallback is enabled.
	 */
	CaptureSession_PreviewCallback,
	/**
	 * Reprocessable capture session use ImageReader as input to output data back for re-processing.
	 */
	ReprocessableCaptureSession,
	/**
	 * Normal video preview session without previewCallback and MediaRecorder surface, only use for when camera is doing recording(doRecord) and switch to preview(undoRecord).
	 */	
	VideoPreviewSession,
	/**
	 * Normal capture session including MediaRecord surface, only use for video camera.
	 */	
	CaptureSession_Video,
	/**
	 * Normal capture session including MediaRecord surface, and video camera preview session for manual record option (Record->Pause->Record) is enabled.
	 */		
	CaptureSession_VideoPreviewCallback,
}
