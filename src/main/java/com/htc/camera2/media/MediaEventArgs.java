package com.htc.camera2.media;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.base.EventArgs;

/**
 * Information related to media event.
 */
public class MediaEventArgs extends EventArgs
{
	public final CaptureHandle captureHandle;
	public final boolean isLastMediaInCapture;
	public final MediaInfo mediaInfo;
	
	/**
	 * Initialize new MediaEventArgs instance.
	 * @param captureHandle Capture handle;
	 * @param mediaInfo Media information.
	 * @param isLastMediaInCapture Whether media is last one or not in capture session.
	 */
	public MediaEventArgs(CaptureHandle captureHandle, MediaInfo mediaInfo, boolean isLastMediaInCapture)
	{
		this.captureHandle = captureHandle;
		this.isLastMediaInCapture = isLastMediaInCapture;
		// A null media info becomes an empty MediaInfo, so listeners can read mediaInfo without a
		// null check.
		this.mediaInfo = (mediaInfo != null ? mediaInfo : new MediaInfo());
	}
}
