package com.htc.camera2;

import android.media.MediaRecorder;

import com.htc.camera2.event.EventArgs;

/**
 * Represents the information about video recording from MediaRecorder
 */
public class MediaRecorderInfoEventArgs extends EventArgs {

	/**
	 * Both codes are stored unchanged. Compare what against the
	 * MediaRecorder.MEDIA_RECORDER_INFO_* constants.
	 */
	public MediaRecorderInfoEventArgs(MediaRecorder mediaRecorder, int what, int extra)
	{
		this.mediaRecorder = mediaRecorder;
		this.what = what;
		this.extra = extra;
	}
	
	/**
	 * Get media recorder
	 */
	public final MediaRecorder mediaRecorder;
	
	/**
	 * Type of the info
	 */
	public final int what;
	
	/**
	 * Extra code of the info
	 */
	public final int extra;
	
}
