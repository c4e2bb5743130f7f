/*
 * Runnable that sets the owner's preview mask visibility flag to the constructor's value when run.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$25 implements Runnable {

	public void run() {
		owner.m_GLShowPreviewMask = visible;
	}

	final SplitPhotoUI owner;
	final boolean visible;

	SplitPhotoUI$25(SplitPhotoUI splitphotoui, boolean flag) {
		owner = splitphotoui;
		visible = flag;
	}
}
