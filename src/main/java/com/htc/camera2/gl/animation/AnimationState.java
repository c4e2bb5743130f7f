package com.htc.camera2.gl.animation;

/**
 * State for {@link Animation} object.
 */
public enum AnimationState {
	/**
	 * The idle state before start() and after completion or cancel.
	 */
	PREPARING,
	READY,
	STARTED,
}
