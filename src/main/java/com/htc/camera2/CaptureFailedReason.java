package com.htc.camera2;

/**
 * Describe capture failure reason.
 */
public enum CaptureFailedReason
{
	/**
	 * No special reason.
	 */
	Unknown,
	/**
	 * Storage error occurred.
	 */
	StorageError,
	/**
	 * Failed to capture/record video due to low internal data space.
	 */
	LowInternalDataSpace,
	/**
	 * Disabled capture because of image queue is full.
	 */
	ImageQueueIsFull,
	/**
	 * Invalid state to capture.
	 */
	InvalidState,
	/**
	 * Camera driver failed.
	 */
	DriverFail,

	/**
	 * Invalid State to capture due to exist popup or dialog.
	 */	
	HasPopupOrDialog, 
	
	/**
	 * Recording duration is too short.
	 */
	DurationTooShort,
	
	/**
     * Failed to record video due to wifi-calling
     */
    WifiCalling,
    
    /**
    * Failed to record video due to audio resource without available.
    */
    NoAudioResource,
}
