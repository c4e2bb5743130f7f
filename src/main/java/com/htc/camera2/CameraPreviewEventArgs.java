package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Provide event data related to camera preview started/stopped event.
 */
public class CameraPreviewEventArgs extends EventArgs
{

	//
	// CONSTRUCTOR
	//

	public CameraPreviewEventArgs(Handle handle, CameraPreviewStartResult startResult)
	{
		// Both values are stored as given; startResult tells whether and why preview started.
		this.handle = handle;
		this.startResult = startResult;
		return;
	}


	/**
	 * Camera data.
	 */
	public final Handle handle;
	/**
	 * Get the result of preview starting operation.
	 */
	public final CameraPreviewStartResult startResult;
}
