/*
 * Once the thumbnail button component is obtained, adds a click handler to it that reaches the
 * split photo UI through this object's owner field.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.component.z;
import com.htc.camera2.ui.IThumbnailImageButton;

class SplitPhotoUI$8 implements z<IThumbnailImageButton> {

	public void onComponentGot(IThumbnailImageButton ithumbnailimagebutton, Object obj) {
		ithumbnailimagebutton.addEventHandler(IThumbnailImageButton.EVENT_BUTTON_CLICKED, new SplitPhotoUI$8$1(this));
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$8(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
