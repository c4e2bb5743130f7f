/*
 * Adds a Canvas to the preview overlay event data, so that handlers can draw on it using the
 * rotation, overlay size, preview bounds and cover flag kept by the base class.
 */
package com.htc.camera2.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;

/**
 * Event used to draw on camera preview surface.
 */
public class DrawCameraPreviewOverlayEventArgs extends CameraPreviewOverlayEventArgs
{
	/**
	 * The canvas that handlers of the overlay draw event draw on.
	 */
	public final Canvas canvas;
	
	public DrawCameraPreviewOverlayEventArgs(Canvas canvas, UIRotation rotation, Size overlaySize, Rect previewBounds, boolean isPreviewCoverVisible)
	{
		super(rotation, overlaySize, previewBounds, isPreviewCoverVisible);
		this.canvas = canvas;
	}
}
