package com.htc.camera2;

/**
 * AutoFocus mode enumeration
 */
public enum AutoFocusMode
{
	/**
	 * Touch.
	 */
	Touch,
	/**
	 * Sensor.
	 */
	Sensor,
	/**
	 * Face.
	 */
	Face,
	/**
	 * Before capture.
	 */
	BeforeCapture,
	/**
	 * LockFocus
	 */
	LockFocus,
	/**
	 * FaceTouch
	 */
	Facetouch,
	
	/**
	 * Focus when focus moving.
	 */
	FocusMoving
}
