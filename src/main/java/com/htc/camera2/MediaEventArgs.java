/*
 * Immutable event payload describing one media file: its capture handle, content URI, path,
 * format, taken time, orientation, dual-lens flag, duration and, for deletions, the failure
 * reason. The constructors chain toward two full forms, one taking a duration and one taking a
 * deletion reason. isSuccessful reports success exactly when no reason was given.
 */
package com.htc.camera2;

import android.net.Uri;

import com.htc.camera2.event.EventArgs;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;

public class MediaEventArgs extends EventArgs {

	/**
	 * Uses -1 as the taken time and 0 as the orientation when neither is supplied.
	 */
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, boolean isLastFile) {
		this(captureHandle, contentUri, filePath, format, -1, 0, isLastFile);
	}

	/**
	 * Sets the duration to zero seconds, the dual-lens flag to null and the failure reason to
	 * null, so isSuccessful returns true.
	 */
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, long takenTime, int orientation, boolean isLastFile) {
		this(captureHandle, contentUri, filePath, format, takenTime, Duration.fromSeconds(0L), orientation, null, isLastFile);
	}
	
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, long takenTime, Duration duration, int orientation, Boolean isDualLens, boolean isLastFile)
	{
		this.captureHandle = captureHandle;
		this.contentUri = contentUri;
		this.deleteFailedReason = null;
		this.format = format;
		this.filePath = filePath;
		this.isDualLens = isDualLens;
		this.isLastMedia = isLastFile;
		this.orientation = orientation;
		this.takenTime = takenTime;
		this.duration = duration;
	}
	
	/**
	 * Uses the same -1 and 0 defaults as the short form but carries a deletion reason. A non-null
	 * reason makes isSuccessful return false.
	 */
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, boolean isLastFile, MediaDeletionFailedReason deleteFailedReason) {
		this(captureHandle, contentUri, filePath, format, -1, 0, isLastFile, deleteFailedReason);
	}
	
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, long takenTime, int orientation, boolean isLastFile, MediaDeletionFailedReason deleteFailedReason) {
		this(captureHandle, contentUri, filePath, format, takenTime, orientation, null, isLastFile, deleteFailedReason);
	}
	
	/**
	 * This form has no duration parameter and always stores zero seconds.
	 */
	public MediaEventArgs(CaptureHandle captureHandle, Uri contentUri, Path filePath, FileFormat format, long takenTime, int orientation, Boolean isDualLens, boolean isLastFile, MediaDeletionFailedReason deleteFailedReason)
	{
		this.captureHandle = captureHandle;
		this.contentUri = contentUri;
		this.deleteFailedReason = deleteFailedReason;
		this.format = format;
		this.filePath = filePath;
		this.isDualLens = isDualLens;
		this.isLastMedia = isLastFile;
		this.orientation = orientation;
		this.takenTime = takenTime;
		this.duration = Duration.fromSeconds(0L);
	}
	
	/**
	 * Handle of this media
	 */
	public final CaptureHandle captureHandle;
	
	/**
	 * Content URI of this media
	 */
	public final Uri contentUri;
	
	/**
	 * Get reason if media deletion has failed.
	 */
	public final MediaDeletionFailedReason deleteFailedReason;
	
	/**
	 * Copied from the isLastFile argument of whichever constructor was used.
	 */
	public final boolean isLastMedia;
	
	/**
	 * Get the format of media
	 */
	public final FileFormat format;
	
	/**
	 * Get this media's path
	 */
	public final Path filePath;
	
	/**
	 * Get taken time of this media
	 */
	public final long takenTime;
	
	/**
	 * Get orientation of this media
	 */
	public final int orientation;
	
	/**
	 * Get if this media is dual lens
	 */
	public final Boolean isDualLens;
	
	/**
	 * Media duration
	 */
	public final Duration duration;
	
	/**
	 * Check if media deletion succeeded or not.
	 */
	public final boolean isSuccessful()
	{
		// A reason of Unknown still counts as a failure, and only null means success.
		return (this.deleteFailedReason == null);
	}
}
