package com.htc.camera2;

import com.htc.camera2.io.IStorage;

/**
 * Each estimate takes the other medium's expected use as input, because photos and video draw on
 * the same storage.
 */
public interface IRemainingStorageEstimator
{
	/**
	 * Estimate maximum video recording duration for given storage and photoPerHour.
	 * 
	 * @param storage
	 *            storage for video recording
	 * @param photoPerHour
	 *            photo count per hour
	 * 
	 * @return maximum recording duration in seconds
	 */
	long estimateRemainingRecordingSeconds(IStorage storage, long photoPerHour);
	
	/**
	 * Estimate maximum photo count for given storage.
	 * 
	 * @param storage
	 *            storage for photos
	 * @param recordingDurationMs
	 *            recording duration in milliseconds
	 * @return photo count
	 */
	long estimateRemainingPhotoCount(IStorage storage, long recordingDurationMs);
}
