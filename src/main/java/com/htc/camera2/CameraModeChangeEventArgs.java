package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Provide event data related to camera mode changed event.
 */
public class CameraModeChangeEventArgs extends EventArgs
{

	//
	// FIELDS
	//

	/**
	 * Camera handle.
	 */
	public final Handle handle;
	/**
	 * Target camera mode.
	 */
	public final CameraMode targetMode;


	//
	// CONSTRUCTOR
	//

	public CameraModeChangeEventArgs(Handle handle, CameraMode targetMode)
	{
		// Both values are stored as given; neither is checked for null.
		this.handle = handle;
		this.targetMode = targetMode;
		return;
	}
}
