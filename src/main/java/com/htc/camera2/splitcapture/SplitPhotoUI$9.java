/*
 * Reacts to UI state changes, but only while split capture is active. On Opening it gets the
 * common action screen, which is cached on the owner, and installs a retake action on it. On
 * Closed during Reviewing it shows the preview cover, stops GL drawing, ends image processing and
 * the split photo, and rebuilds the panels through onPanelInfosChanged.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.LOG;
import com.htc.camera2.UIState;
import com.htc.camera2.actionscreen.CommonActionScreen;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$9 implements com.htc.camera2.property.c<UIState> {

	public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> propertychangedeventargs) {
		if (owner.isSplitCaptureActive.getValue().booleanValue() && propertychangedeventargs.newValue == UIState.Opening) {
			// The lookup runs only while the cached screen is null, so a screen that was found is
			// reused on later openings.
			if (owner.m_CommonActionScreen == null)
				owner.m_CommonActionScreen = (CommonActionScreen)owner.getUIComponent(CommonActionScreen.class);
			if (owner.m_CommonActionScreen != null)
				owner.m_CommonActionScreen.setRetakeAction(new SplitPhotoUI$9$1(this));
			else
				LOG.W(owner.TAG, "Cannot find CommonActionScreen");
		}
		// Both checks read the state afresh, so one change runs at most one of the two branches,
		// since Opening and Closed differ.
		if (owner.isSplitCaptureActive.getValue().booleanValue() && propertychangedeventargs.newValue == UIState.Closed && owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.Reviewing) {
			owner.showPreviewCover();
			owner.setGLAnimationState(SplitPhotoUI$AnimationState.NotDraw);
			owner.endNextImageProcessing();
			owner.endTakingSplitPhoto();
			owner.onPanelInfosChanged();
		}
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$9(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
