/*
 * Resets the owner's retake dialog handle when that dialog is dismissed, so the retake handler
 * does not try to hide it again.
 */
package com.htc.camera2.splitcapture;

import android.content.DialogInterface;

class SplitPhotoUI$27 implements DialogInterface.OnDismissListener {

	public void onDismiss(DialogInterface dialoginterface) {
		owner.m_RetakeDialogHandle = null;
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$27(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
