package com.htc.camera2;

/**
 * Describe camera launch failure reason.
 */
public enum CameraOpenFailedReason
{
	/**
	 * No special reason.
	 */
	Unknown,
	/**
	 * No camera token.
	 */
	NoToken,
	/**
	 * Invalid camera data.
	 */
	InvalidCamera,
	/**
	 * Failed to open camera due to low battery.
	 */
	LowPower,
	/**
	 * Failed to open camera due to low battery.
	 */	
	LowPowerRestrict3D,
	/**
	 * Failed to open camera due to low battery.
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
