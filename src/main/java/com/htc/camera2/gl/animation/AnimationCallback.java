package com.htc.camera2.gl.animation;

/**
 * Callback for {@link Animation} running.
 */
public interface AnimationCallback {
	/**
	 * Called when specific animation has been cancelled.
	 * @param animation {@link Animation} object.
	 */
	void onCancelled(Animation animation);
	/**
	 * Called when specific animation completed.
	 * @param animation {@link Animation} object.
	 */
	void onCompleted(Animation animation);
	/**
	 * Called when specific animation has been started.
	 * @param animation {@link Animation} object.
	 */
	void onStarted(Animation animation);
}
