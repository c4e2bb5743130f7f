package com.htc.camera2.media;

import android.net.Uri;
import android.util.Log;

import com.htc.camera2.Duration;
import com.htc.camera2.ICloneable;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;

/**
 * Information of media from the underlying storage system.
 */
public class MediaInfo implements ICloneable, Cloneable
{
	/**
	 * TAG for logging.
	 */
	protected final String TAG = "MediaInfo";
	/**
	 * Uri to access the content represented by this media information through content provider of the underlying storage system.
	 */
	public volatile Uri contentUri;
	/**
	 * File duration.
	 */
	public volatile Duration duration;
	/**
	 * File format.
	 */
	public volatile FileFormat fileFormat = FileFormat.Unknown;
	/**
	 * Path of file representing by this media.
	 */
	public volatile Path filePath;
	/**
	 * Whether captured image is an dual-lens image or not.
	 */
	public volatile Boolean isDualLens;
	/**
	 * Media orientation.
	 */
	public volatile int orientation;
	/**
	 * Taken time.
	 */
	public volatile long takenTime;
	/**
	 * Media tag id (-1 by default).
	 */
	public volatile long tagId = -1;


	/**
	 * Initialize new MediaInfo instance.
	 */
	public MediaInfo()
	{
		// nothing to do
	}


	/**
	 * Initialize new MediaInfo instance.
	 * @param uri Content url.
	 * @param path File path.
	 * @param fileFormat File format.
	 * @param takenTime Taken time.
	 */
	public MediaInfo(Uri uri, Path path, FileFormat fileFormat, long takenTime)
	{
		// Values are stored as given, with no null checks. The tag id is always reset to -1 here.
		this.contentUri = uri;
		this.filePath = path;
		this.fileFormat = fileFormat;
		this.takenTime = takenTime;
		this.tagId = -1;
	}


	/**
	 * Initialize new MediaInfo instance.
	 * @param uri Content url.
	 * @param fileFormat File format.
	 */
	public MediaInfo(Uri uri, FileFormat fileFormat)
	{
		this(uri, null, fileFormat);
	}


	/**
	 * Initialize new MediaInfo instance.
	 * @param uri Content url.
	 * @param path File path.
	 * @param fileFormat File format.
	 */
	public MediaInfo(Uri uri, Path path, FileFormat fileFormat)
	{
		this(uri, path, fileFormat, -1);
	}


	/**
	 * Clear media information.
	 */
	public void clear()
	{
		this.contentUri = null;
		this.duration  = null;
		this.fileFormat = FileFormat.Unknown;
		this.filePath = null;
		this.isDualLens = null;
		this.orientation = 0;
		// After clear(), takenTime is -1, whereas a default-constructed instance keeps 0.
		this.takenTime = -1;
		this.tagId = -1;
	}


	/**
	 * Create a copy of current value.
	 * @return A new copy of current value.
	 */
	public MediaInfo clone()
	{
		MediaInfo clonedInfo = null;
		try
		{
			// This is a shallow copy: uri, path, duration and dual-lens references are shared with
			// the original.
			clonedInfo = (MediaInfo)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			Log.e(TAG, "clone() - Clone not supported");
			// The fallback keeps only uri, path and format. Taken time becomes -1, orientation 0,
			// and duration and dual-lens are null.
			clonedInfo = new MediaInfo(this.contentUri, this.filePath, this.fileFormat);
		}
		return clonedInfo;
	}


	/**
	 * Copy new value from given media information.
	 * @param info The media information to copy value.
	 */
	public void copyFrom(MediaInfo info)
	{
		// A null source is ignored and every field keeps its value. Otherwise references are
		// shared, not duplicated.
		if(info != null)
		{
			// copy value
			this.contentUri = info.contentUri;
			this.duration = info.duration;
			this.fileFormat = info.fileFormat;
			this.filePath = info.filePath;
			this.isDualLens = info.isDualLens;
			this.orientation = info.orientation;
			this.takenTime = info.takenTime;
			this.tagId = info.tagId;
		}
	}


	/**
	 * Check whether this information is equals to specific information or not.
	 * @param obj The specific object.
	 * @return True if this information is equals to specific information, otherwise false.
	 */
	public boolean equals(Object obj)
	{
		boolean isEquals = false;
		if(obj instanceof MediaInfo)
		{
			MediaInfo info = (MediaInfo)obj;
			// Reference fields are compared null-safely, so two nulls count as equal.
			isEquals = (this.contentUri != null ? this.contentUri.equals(info.contentUri) : (this.contentUri == info.contentUri));
			isEquals = isEquals && (this.filePath != null ? this.filePath.equals(info.filePath) : (this.filePath == info.filePath));
			isEquals = isEquals && (this.fileFormat == info.fileFormat);
			isEquals = isEquals && (this.isDualLens != null ? this.isDualLens.equals(info.isDualLens) : (this.isDualLens == info.isDualLens));
			isEquals = isEquals && (this.duration != null ? this.duration.equals(info.duration) : (this.duration == info.duration));
			isEquals = isEquals && (this.orientation == info.orientation);
			isEquals = isEquals && (this.takenTime == info.takenTime);
			isEquals = isEquals && (this.tagId == info.tagId);
		}
		return isEquals;
	}


	/**
	 * Get full path.
	 * @return Full path, or null if underlying file is unknown.
	 */
	public String getFullPath()
	{
		return (this.filePath != null ? this.filePath.getFullPath() : null);
	}


	/**
	 * Generates a hash code for current information.
	 * @return Hash code of current information.
	 */
	public int hashCode()
	{
		int hashCode1 = (this.contentUri != null ? this.contentUri.hashCode() : 0);
		int hashCode2 = (this.filePath != null ? this.filePath.hashCode() : 0);
		// The low 16 bits of the uri hash fill the high half, and the low 16 bits of the path hash
		// fill the low half. For example, 0x00012345 and 0x0000ABCD give 0x2345ABCD. Only uri and
		// path feed the hash, so equal objects always hash alike.
		return (hashCode1 << 16) | (hashCode2 & 0xffff);
	}


	/**
	 * Check whether underlying file is image or not.
	 * @return Whether underlying file is image or not.
	 */
	public final boolean isImage()
	{
		// A null format counts as neither image nor video.
		return (this.fileFormat != null ? this.fileFormat.isImage() : false);
	}


	/**
	 * Check whether underlying file is video or not.
	 * @return Whether underlying file is video or not.
	 */
	public final boolean isVideo()
	{
		return (this.fileFormat != null ? this.fileFormat.isVideo() : false);
	}


	/**
	 * Convert media information to string.
	 * @return Media information in string.
	 */
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();

		Object obj = this.contentUri;
		// Missing values print as placeholders, so the output always has the "uri, path" shape.
		strBuilder.append(obj != null ? obj : "(No content URI)");

		strBuilder.append(", ");

		obj = this.filePath;
		strBuilder.append(obj != null ? obj : "(No file path)");

		return strBuilder.toString();
	}
}
