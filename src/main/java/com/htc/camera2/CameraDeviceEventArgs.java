package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Provide event data related to camera device opened/closed event.
 */
public class CameraDeviceEventArgs extends EventArgs
{

	//
	// CONSTRUCTOR
	//

	public CameraDeviceEventArgs(Handle cameraHandle, CameraType cameraType)
	{
		this(cameraHandle, cameraType, null);
	}

	/**
	 * cameraController stays null; openFailedReason is null unless a reason is passed.
	 */
	public CameraDeviceEventArgs(Handle cameraHandle, CameraType cameraType, CameraOpenFailedReason openFailedReason)
	{
		this.cameraController = null;
		this.cameraHandle = cameraHandle;
		this.cameraType = cameraType;
		this.openFailedReason = openFailedReason;
		return;
	}

	/**
	 * The type comes from the controller, so a null controller yields a null type;
	 * openFailedReason is always null here.
	 */
	public CameraDeviceEventArgs(Handle cameraHandle, CameraController cameraController)
	{
		this.cameraController = cameraController;
		this.cameraHandle = cameraHandle;
		this.cameraType = cameraController == null ? null : cameraController.getCameraType();
		this.openFailedReason = null;
		return;
	}


	//
	// FIELDS
	//

	/**
	 * Gets the corresponding {@link CameraController} instance, or <code>null</code> if there is none.
	 */
	public final CameraController cameraController;
	/**
	 * Gets the corresponding {@link Handle} for the request which triggers the event.
	 */
	public final Handle cameraHandle;
	/**
	 * Gets type of the camera, or <code>null</code> if unknown.
	 */
	public final CameraType cameraType;
	/**
	 * Get the reason of opening camera failure, or <code>null</code> if none was given.
	 */
	public final CameraOpenFailedReason openFailedReason;
}
