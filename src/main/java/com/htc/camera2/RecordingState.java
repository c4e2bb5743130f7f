package com.htc.camera2;

/**
 * Enumeration defines all states of video recording.
 */
public enum RecordingState
{
	/**
	 * Preparing
	 */
	Preparing,
	
	/**
	 * Ready to record.
	 */
	Ready,
	
	/**
	 * Starting to record.
	 */
	Starting,
	
	/**
	 * Started to record (recording now).
	 */
	Started,
	
	/**
	 * Pausing recording.
	 */
	Pausing,
	
	/**
	 * Paused recording.
	 */
	Paused,

	/**
	 * Resuming recording.
	 */
	Resuming,
	
	/**
	 * Stopping recording.
	 */
	Stopping,
	
	/**
	 * Reviewing recorded video.
	 */
	Reviewing,
}
