/*
 * Thumbnail click handler. While split capture is active and the capture state is Swiping,
 * WaitingNextSwiping or NextImageProcessing, it marks the click event as handled.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.ui.ThumbnailImageEventArgs;

class SplitPhotoUI$8$1 implements com.htc.camera2.base.b<ThumbnailImageEventArgs> {

	public void onEventReceived(Object obj, EventKey<ThumbnailImageEventArgs> eventkey, ThumbnailImageEventArgs thumbnailimageeventargs) {
		if (outer.owner.isSplitCaptureActive.getValue().booleanValue())
			switch (outer.owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE)) {
			case Swiping:
			case WaitingNextSwiping:
			case NextImageProcessing:
				thumbnailimageeventargs.setHandled();
				break;

			// Every other state, and an inactive split capture, leaves the event unchanged.
			default:
				break;
			}
	}

	final SplitPhotoUI$8 outer;

	SplitPhotoUI$8$1(SplitPhotoUI$8 splitphotoui$8) {
		outer = splitphotoui$8;
	}
}
