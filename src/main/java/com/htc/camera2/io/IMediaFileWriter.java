package com.htc.camera2.io;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.IComponent;

/**
 * Media file writer component interface.
 */
public interface IMediaFileWriter extends IComponent
{
	// Events
	EventKey<MediaSaveEventArgs> EVENT_MEDIA_FILE_SAVED = new EventKey<MediaSaveEventArgs>("MediaFileSaved", MediaSaveEventArgs.class, IMediaFileWriter.class);
	/**
	 * All five keys use MediaSaveEventArgs, so one handler type can serve saving, saved, cancelled
	 * and failed notifications.
	 */
	EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_CANCELLED = new EventKey<MediaSaveEventArgs>("MediaSaveCancelled", MediaSaveEventArgs.class, IMediaFileWriter.class);
	EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED = new EventKey<MediaSaveEventArgs>("MediaSaveFailed", MediaSaveEventArgs.class, IMediaFileWriter.class);
	EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>("MediaSaved", MediaSaveEventArgs.class, IMediaFileWriter.class);
	/**
	 * The saveMedia handle is null on failure. The handle from suspendUpdatingMediaStore must be
	 * closed before media store updates resume.
	 */
	EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVING = new EventKey<MediaSaveEventArgs>("MediaSaving", MediaSaveEventArgs.class, IMediaFileWriter.class);


	/**
	 * Get the max capacity of media saving queue.
	 * @return Max capacity of media saving queue.
	 */
	long getMediaQueueCapacity();
	
	/**
	 * Get size of media queue.
	 * @return Size of media queue.
	 */
	long getMediaQueueSize();
	
	/**
	 * Save media.
	 * @param task Task to indicate parameters.
	 * @return Closeable handle to save media this time. NULL if failed.
	 */
	CloseableHandle saveMedia(SaveMediaTask task);

	/**
	 * Suspend updating media store.
	 * @return Handle of this operation. Need to be closed to resume updating media store.
	 */
	CloseableHandle suspendUpdatingMediaStore();
}
