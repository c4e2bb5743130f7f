package com.htc.camera2.ui;

import android.graphics.Rect;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;

/**
 * Indicates camera preview overlay event data.
 */
public class CameraPreviewOverlayEventArgs extends EventArgs
{
	/**
	 * The Rect and Size arguments are stored by reference, not copied, so a caller that changes
	 * previewBounds or overlaySize after raising the event changes what every handler sees.
	 */
	public final boolean isPreviewCoverVisible;
	public final Rect previewBounds;
	public final UIRotation rotation;
	public final Size overlaySize;
	
	/**
	 * Initialize new CameraPreviewOverlayEventArgs instance.
	 * @param rotation Current UI rotation.
	 * @param overlaySize Size of overlay drawing area.
	 * @param previewBounds Current preview bounds.
	 * @param isPreviewCoverVisible Flag to indicate whether preview cover is visible.
	 */
	public CameraPreviewOverlayEventArgs(UIRotation rotation, Size overlaySize, Rect previewBounds, boolean isPreviewCoverVisible)
	{
		this.isPreviewCoverVisible = isPreviewCoverVisible;
		this.previewBounds = previewBounds;
		this.rotation = rotation;
		this.overlaySize = overlaySize;
	}
}
