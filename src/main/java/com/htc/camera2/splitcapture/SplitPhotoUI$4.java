/*
 * Runnable that makes the owner update its preview mask model vertices.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$4 implements Runnable {

	public void run() {
		owner.updatePreviewMaskModelVertices();
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$4(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
