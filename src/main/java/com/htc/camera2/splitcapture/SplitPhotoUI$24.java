/*
 * Runnable that sets the owner's grip UI visibility flag to the constructor's value when run.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$24 implements Runnable {

	public void run() {
		owner.m_GLShowGripUI = visible;
	}

	final SplitPhotoUI owner;
	final boolean visible;

	SplitPhotoUI$24(SplitPhotoUI splitphotoui, boolean flag) {
		owner = splitphotoui;
		visible = flag;
	}
}
