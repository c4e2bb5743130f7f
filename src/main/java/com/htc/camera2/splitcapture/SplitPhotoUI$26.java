/*
 * Menu click handler that starts a retake of the panel whose index in the owner's panel list is j.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;

class SplitPhotoUI$26 implements com.htc.camera2.menu.a {

	public void onItemClicked(MenuListView menulistview, MenuItem menuitem, int i, int j) {
		// From Reviewing, message 10015 is sent to the controller first, and the capture state
		// then becomes Preparing in every case.
		if (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.Reviewing)
			owner.sendMessage(owner.m_Controller, 10015);
		owner.setReadOnlyProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE, ISplitPhotoController$SplitPhotoState.Preparing);
		owner.prepareNextCapture((SplitPhotoUI$SplitPanelInfo)owner.m_SplitPanelInfos.get(j));
		// The retake counter grows by one on each click.
		owner.m_RetakeCounter++;
		// The handle is null once the dialog is dismissed, so only an open dialog is hidden.
		if (owner.m_RetakeDialogHandle != null)
			owner.m_RotateDialogManager.hideDialog(owner.m_RetakeDialogHandle);
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$26(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
