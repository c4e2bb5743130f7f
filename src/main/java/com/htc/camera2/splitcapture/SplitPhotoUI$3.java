/*
 * Runnable that makes the owner recompute its grip rectangle bounds.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$3 implements Runnable {

	public void run() {
		owner.updateGripRectangleBounds();
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$3(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
