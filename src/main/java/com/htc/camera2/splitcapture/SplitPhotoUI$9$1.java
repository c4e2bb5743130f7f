/*
 * Retake action that long-presses panel 0 on the owner, but only if the capture state is still
 * Reviewing when it runs.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$9$1 implements Runnable {

	public void run() {
		if (outer.owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.Reviewing) {
			outer.owner.onPanelLongPressed(0);
		}
	}

	final SplitPhotoUI$9 outer;

	SplitPhotoUI$9$1(SplitPhotoUI$9 splitphotoui$9) {
		outer = splitphotoui$9;
	}
}
