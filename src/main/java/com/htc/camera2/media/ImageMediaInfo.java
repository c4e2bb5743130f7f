package com.htc.camera2.media;

import android.net.Uri;
import android.util.Log;

import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;

/**
 * Information of image media from the underlying storage system.
 */
public class ImageMediaInfo extends MediaInfo
{
	// Pixel size
	public volatile Size pixelSize;
	
	/**
	 * Initialize new ImageMediaInfo instance.
	 */
	public ImageMediaInfo()
	{
		// nothing to do
	}
	
	
	/**
	 * Initialize new ImageMediaInfo instance.
	 * @param uri Content url.
	 * @param path File path.
	 * @param fileFormat File format.
	 */
	public ImageMediaInfo(Uri uri, Path path, FileFormat fileFormat)
	{
		// Taken time starts unknown, as -1.
		super(uri, path, fileFormat, -1);
	}
	
	
	/**
	 * Clear media information.
	 */
	@Override
	public void clear()
	{
		super.clear();
		
		pixelSize = null;
	}
	
	
	/**
	 * Create a copy of current value.
	 * @return A new copy of current value.
	 */
	@Override
	public ImageMediaInfo clone()
	{
		ImageMediaInfo clonedInfo = null;
		try
		{
			clonedInfo = (ImageMediaInfo)super.clone();
			// A new Size is created so the clone and the original never share one pixel size
			// object.
			clonedInfo.pixelSize = (this.pixelSize != null ? new Size(this.pixelSize) : null);
		}
		catch(ClassCastException ex)
		{
			Log.e(TAG, "clone() - Clone not supported");
			clonedInfo = new ImageMediaInfo(this.contentUri, this.filePath, this.fileFormat);
		}
		return clonedInfo;
	}
	
	
	/**
	 * Copy new value from given media information.
	 * @param info The media information to copy value.
	 */
	@Override
	public void copyFrom(MediaInfo info)
	{
		super.copyFrom(info);
		
		// copy value
		if(info instanceof ImageMediaInfo)
		{
			ImageMediaInfo imageInfo = (ImageMediaInfo)info;
			// pixelSize is replaced only when the source is an ImageMediaInfo. Copying from a
			// plain MediaInfo leaves the current value in place.
			this.pixelSize = (imageInfo.pixelSize != null ? new Size(imageInfo.pixelSize) : null);
		}
	}
	
	
	/**
	 * Check whether this information is equals to specific information or not.
	 * @param obj The specific object.
	 * @return True if this information is equals to specific information, otherwise false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean isEquals = false;
		if(super.equals(obj) && (obj instanceof ImageMediaInfo))
		{
			ImageMediaInfo anotherInfo = (ImageMediaInfo)obj;
			// Both objects must pass the base comparison and be ImageMediaInfo. A null pixel size
			// matches only another null.
			isEquals = (this.pixelSize != null ? this.pixelSize.equals(anotherInfo.pixelSize) : (anotherInfo.pixelSize == null));
		}
		return isEquals;
	}
}
