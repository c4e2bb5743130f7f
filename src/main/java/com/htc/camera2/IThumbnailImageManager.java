package com.htc.camera2;

import android.graphics.Bitmap;

import com.htc.camera2.component.IComponent;
import com.htc.camera2.media.MediaInfo;

/**
 * Thumbnail image manager.
 */
public interface IThumbnailImageManager extends IComponent
{

	// Methods
	/**
	 * Added cached thumbnail image.
	 * 
	 * @param mediaId
	 *            Media Id.
	 * @param dateTaken
	 *            Date Taken.
	 * @param cachedImage
	 *            Cached Image.
	 */
	boolean addCachedThumbnailImage(String mediaId, long dateTaken, Bitmap cachedImage);

	/**
	 * Add new media into thumbnail image manager.
	 * 
	 * @param mediaInfo The new media information
	 */
	void addNewMedia(MediaInfo mediaInfo);

	/**
	 * Disable auto update thumbnail.
	 * @return Handle to restore previous status.
	 */
	Handle disableAutoUpdate();
	/**
	 * Enable auto update thumbnail.
	 * @param handle Returned from disableAutoUpdate().
	 */
	void enableAutoUpdate(Handle handle);

	/**
	 * Ignore related front-media update during capture.
	 * 
	 * @param captureHandle
	 *            Capture handle.
	 * 
	 */
	void ignoreCapture(CaptureHandle captureHandle);

	/**
	 * Update thumbnail image directly after specified media info changed.
	 * 
	 * @param mediaInfo
	 *            Changed media info.
	 * @param thumbnailImage
	 *            Thumbnail image to use to update ThumbnailImage.
	 */
	boolean updateThumbnailImageDirectly(MediaInfo mediaInfo, Bitmap thumbnailImage);

}
