package com.htc.camera2;

/**
 * Provide event data related to camera parameters setup.
 */
public class CameraParamsSetupEventArgs extends CameraDeviceEventArgs
{

	//
	// CONSTRUCTOR
	//

	public CameraParamsSetupEventArgs(Handle cameraHandle, CameraController cameraController)
	{
		super(cameraHandle, cameraController);
		return;
	}


	//
	// FIELDS
	//

	/**
	 * Indicate whether {@link #notifyParameterChanged()} has been called or not.
	 */
	private boolean m_IsParameterChanged;


	//
	// PUBLIC METHODS
	//

	/**
	 * Call when camera parameters are modified.
	 */
	public final void notifyParameterChanged()
	{
		// Only ever set to true; nothing shown resets it for this object's lifetime.
		m_IsParameterChanged = true;
	}


}
