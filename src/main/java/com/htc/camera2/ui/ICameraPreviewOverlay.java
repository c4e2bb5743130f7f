package com.htc.camera2.ui;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.IComponent;

/**
 * Provide interface for overlay user interface between camera preview components.
 */
public interface ICameraPreviewOverlay extends IComponent
{
	/**
	 * Raise when invalidating preview overlay to draw.<br/>
	 * Type: DrawCameraPreviewOverlayEventArgs
	 */
	public static final EventKey<DrawCameraPreviewOverlayEventArgs> EVENT_DRAW_OVERLAY = new EventKey<>("DrawOverlay", DrawCameraPreviewOverlayEventArgs.class, ICameraPreviewOverlay.class);
	
	/**
	 * Invalidate overlay to request drawing using Canvas.<br/>
	 * Must be called from main thread.
	 */
	public void invalidateOverlay();
}
