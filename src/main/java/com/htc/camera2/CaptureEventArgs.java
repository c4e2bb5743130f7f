package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Provide event data related to camera capture events.
 */
public class CaptureEventArgs extends EventArgs
{

	//
	// CONSTRUCTOR
	//

	public CaptureEventArgs(CaptureHandle captureHandle)
	{
		this(captureHandle, null);
		return;
	}

	/**
	 * cameraMode is copied from the handle and is null when the handle is null; the one-argument
	 * form leaves failedReason null.
	 */
	public CaptureEventArgs(CaptureHandle captureHandle, CaptureFailedReason failedReason)
	{
		this.cameraMode = captureHandle == null ? null : captureHandle.cameraMode;
		this.captureHandle = captureHandle;
		this.failedReason = failedReason;
		return;
	}


	//
	// FIELDS
	//

	/**
	 * Get corresponding camera mode.
	 */
	public final CameraMode cameraMode;
	/**
	 * Get corresponding capture handle.
	 */
	public final CaptureHandle captureHandle;
	/**
	 * Get the reason of capture failure.
	 */
	public final CaptureFailedReason failedReason;
}
