/*
 * Runnable that sets the owner's GL animation state to the state given at construction when it
 * runs.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$23 implements Runnable {

	public void run() {
		owner.m_GLAnimationState = state;
	}

	final SplitPhotoUI owner;
	final SplitPhotoUI$AnimationState state;

	SplitPhotoUI$23(SplitPhotoUI splitphotoui, SplitPhotoUI$AnimationState animationstate) {
		owner = splitphotoui;
		state = animationstate;
	}
}
