package com.htc.camera2;

/**
 * Kind of camera data.
 */
public enum CameraMode
{
	/**
	 * Photo data.
	 */
	Photo,
	/**
	 * Video data.
	 */
	Video,
};
