/*
 * Passes preview bounds calculation to the owner with the same params and rect, and returns the
 * owner's boolean result unchanged.
 */
package com.htc.camera2.splitcapture;

import android.graphics.Rect;

import com.htc.camera2.ui.IOpenGLViewfinder$PreviewBoundsCalculationParams;

class SplitPhotoUI$6 implements com.htc.camera2.ui.b {

	public boolean onCalculatePreviewBounds(IOpenGLViewfinder$PreviewBoundsCalculationParams previewboundscalculationparams, Rect rect) {
		return owner.onCalculatePreviewBounds(previewboundscalculationparams, rect);
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$6(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
