package com.htc.camera2.ui;

import android.graphics.Rect;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.media.MediaInfo;

/**
 * Provide interface of thumbnail image button.
 */
public interface IThumbnailImageButton extends IComponent
{
	/**
	 * Button clicked event.<br/>
	 * Event Type: ThumbnailImageEventArgs<br/>
	 */
	public static final EventKey<ThumbnailImageEventArgs> EVENT_BUTTON_CLICKED = new EventKey<>("ButtonClicked", ThumbnailImageEventArgs.class, IThumbnailImageButton.class, 1);

	/**
     * Determine if button is enabled to listen for click event.<br/><br/>
     * Type: Boolean
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_BUTTON_ENABLED = new PropertyKey<>("IsButtonEnabled", Boolean.class, IThumbnailImageButton.class, false);
    /**
     * Get latest media info of thumbnail image.<br/>
     * Type: MediaInfo<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    public static final PropertyKey<MediaInfo> PROPERTY_LAST_MEDIA_INFO = new PropertyKey<>("LastMediaInfo", MediaInfo.class, IThumbnailImageButton.class, 2, null);

	/**
	 * Appearance of thumbnail image button.
	 */
	public static class Appearance
	{
		/** Bounds of thumbnail image. */
		public final Rect thumbnailImageBounds = new Rect();
	}
}
