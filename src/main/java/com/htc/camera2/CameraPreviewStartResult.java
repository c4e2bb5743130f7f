package com.htc.camera2;

/**
 * Describe result of preview starting operation.
 */
public enum CameraPreviewStartResult
{
	/**
	 * Camera preview has started successfully.
	 */
	Successful,
	/**
	 * Operation has canceled.
	 */
	Canceled,
	/**
	 * Unknown reason.
	 */
	UnknownError,
	/**
	 * No camera token to preview.
	 */
	NoCameraToken,
	/**
	 * Invalid camera state to preview.
	 */
	InvalidState,
	/**
	 * Failed to open camera.
	 */
	CameraOpenFailed,
	/**
	 * Failed to setup camera because of low battery.
	 */
	LowPower,
	/**
	 * Failed to setup camera because of low battery.
	 */	
	LowPowerRestrict3D, 
	
	/**
	 * Failed to setup camera because of low battery.
	 */	
	LowPowerDualModeCalling,
    /**
     * Failed to open camera due to camera resource occupy.
     */
    CameraResourceOccupy,
    /**
     * Failed to open camera due to camera in no memory.
     */
    CameraInNoMem,
    /**
     * Failed to open camera due to camera hardware open fail.
     */
    CameraHWOpenFail,
	/**
	 * Failed to open camera due to camera policy disabled.
	 */
	CameraPolicyDisabled,
}
