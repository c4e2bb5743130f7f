package com.htc.camera2.burst;

/**
 * Unavailable unless a controller exists in Photo mode on the Main camera.
 */
public enum BurstCameraState
{
	/// Unavailable.
	Unavailable,
	/// Ready to take one shot.
	Ready,
	/// Taking one shot.
	TakingOneShot,
	/// Taking burst shots.
	TakingBurstShots,
	/// Stopping burst shots.
	StoppingBurstShots,
}
