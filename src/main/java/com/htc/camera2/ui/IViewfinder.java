package com.htc.camera2.ui;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Provide interface of camera viewfinder.
 */
public interface IViewfinder extends IComponent {
    /**
     * True if preview content cover is visible, false otherwise.<br/>
     * Type: Boolean<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    PropertyKey<Boolean> PROPERTY_IS_PREVIEW_COVER_VISIBLE = new PropertyKey<>("IsPreviewCoverVisible", Boolean.class, IViewfinder.class, false);
	/**
	 * Flag to indicate if preview resource is ready or not.<br/>
	 * Could only be modified from camera thread.<br/>
	 * Type: Boolean<br/>
	 * Changed Event: EVENT_PROPERTY_CHANGED
	 */
    PropertyKey<Boolean> PROPERTY_IS_PREVIEW_RESOURCE_READY = new PropertyKey<>("IsPreviewResourceReady", Boolean.class, IViewfinder.class, false);
    /**
     * Get bounds of preview content to view finder.
     * Note that the range of preview bounds will not always equal to the size of view finder content.
     * (For example, preview bounds will be set as a narrow rectangle if  preview content displays in 16:9 screen)<br/>
     * Type: Rect<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    PropertyKey<Rect> PROPERTY_PREVIEW_BOUNDS = new PropertyKey<>("PreviewBounds", Rect.class, IViewfinder.class, new Rect());

	/**
	 * Convert specific preview position info to relative preview coordinate.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param result Point object for the result.
	 * @param sourceRotation Rotation of source position.
	 * @return Whether conversion was success or not.
	 */
    boolean convertFromRelativePreviewPosition(float x, float y, Point result, int sourceRotation);

	/**
	 * Convert specific preview position info from relative preview coordinate.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param result PointF object for the result.
	 * @param destRotation Rotation of output position.
	 * @return Whether conversion was success or not.
	 */
    boolean convertToRelativePreviewPosition(float x, float y, PointF result, int destRotation);

	/**
	 * Get lock object for synchronizing preview resource management with camera thread.
	 * @return Lock object for synchronizing preview resource management.
	 */
    Object getPreviewResourceLock();

	/**
	 * Gets the view finder bounds,could only be called in UI thread.
	 * @return Rectangle of view finder bounds.
	 */
    Rect getViewFinderBounds();

    /**
     * Show preview cover. (If not shown already)
     *
     * @param owner Who requested to show cover.
     * @return Handle for hiding preview cover.
     */
    CloseableHandle showPreviewCover(int owner);
}
