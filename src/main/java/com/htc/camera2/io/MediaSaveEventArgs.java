package com.htc.camera2.io;

import com.htc.camera2.Handle;
import com.htc.camera2.media.MediaEventArgs;

/**
 * Event arguments for media saving.
 */
public class MediaSaveEventArgs extends MediaEventArgs
{
	
	/// Result
	public final FileSaveResult result;
	
	/// Media saving handle
	public final Handle savingHandle;
	
	
	/**
	 * Initialize {@link MediaSaveEventArgs} instance.
	 * @param savingHandle Handle of media saving.
	 * @param saveMediaTask Save media task.
	 * @param result Media saving result.
	 */
	public MediaSaveEventArgs(Handle savingHandle, SaveMediaTask saveMediaTask, FileSaveResult result)
	{
		// call super
		super(saveMediaTask != null ? saveMediaTask.captureHandle : null, saveMediaTask != null ? saveMediaTask.getSavedMediaInfo() : null, saveMediaTask != null ? saveMediaTask.isLastMedia : true);
		
		// save properties
		this.savingHandle = savingHandle;
		// With a null task, the base gets no capture handle and no media info, and isLastMedia
		// defaults to true.
		this.result = result;
	}

}
