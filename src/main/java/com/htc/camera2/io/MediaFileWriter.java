/*
 * Writes captured media to storage on a dedicated writer thread and then inserts each saved item
 * into the media store. saveMedia queues a SaveHandle and releases one permit on a shared
 * semaphore. writerProc takes one permit per pass and tries a file save first, so database inserts
 * wait while the save queue has items. A finished save moves its handle to the media store queue,
 * which suspend handles can hold back. Progress is posted as messages to this component and raised
 * as saving, file-saved, saved or failed events. Directory and file counters are prepared on the
 * shared background worker.
 */
package com.htc.camera2.io;

import android.graphics.Bitmap;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.component.ThumbnailUI;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.MediaInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Media file writer which is responsible for writing file as well adding media into media store.
 */
public class MediaFileWriter extends CameraComponent implements IMediaFileWriter
{
	
	
	///////////////////////////////////////////////////////////////////////////
	// Constant definitions
	///////////////////////////////////////////////////////////////////////////
	
	/// Output memory limit
	private static final long OUTPUT_MEMORY_LIMIT = 32 * 1024 * 1024; // 32 MB
	
	/// Message - Media saving started
	private static final int MSG_MEDIA_SAVING = 10001;
	
	/// Message - Media file saved
	private static final int MSG_MEDIA_FILE_SAVED = 10002;
	
	/// Message - Media saved (database updated)
	private static final int MSG_MEDIA_SAVED = 10003;
	
	/// Message - Media saving failed
	private static final int MSG_MEDIA_SAVE_FAILED = 10004;
	
	///////////////////////////////////////////////////////////////////////////
	// Interface definition
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Listener for save task completed.
	 */
	public interface SaveTaskCompletedListener
	{
		/**
		 * Called when no more tasks in save task queue.
		 */
		void OnSaveTaskCompleted();
	};
	
	
	///////////////////////////////////////////////////////////////////////////
	// Internal class definitions
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Handle of saving media.
	 */
	protected class SaveHandle extends CloseableHandle
	{
		//////////////// Properties ///////////////
		
		/// Save media task
		public final SaveMediaTask saveMediaTask;
		
		/// Result
		public volatile FileSaveResult result;
		
		
		/**
		 * Initialize SaveHandle instance.
		 * @param saveMediaTask Save media task.
		 */
		public SaveHandle(SaveMediaTask saveMediaTask)
		{
			super("Save media");
			this.saveMediaTask = saveMediaTask;
		}
		
		
		@Override
		protected void onClose(int flags)
		{
			cancelSavingMedia(this);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Private fields
	///////////////////////////////////////////////////////////////////////////
	
	/// Task queue for updating media store
	private final ArrayDeque<SaveHandle> m_MediaStoreTaskQueue = new ArrayDeque<>();
	
	/// Suspend handles for media store update
	private final ArrayList<Handle> m_MediaStoreUpdateSuspendHandles = new ArrayList<>();
	
	/// Task queue for saving media
	private final ArrayDeque<SaveHandle> m_SaveTaskQueue = new ArrayDeque<>();
	
	/// Image size for decoding thumbnail image
	private final Size m_ThumbnailImageSize = new Size();
	
	/// SaveTaskCompletedListener instance
	private SaveTaskCompletedListener m_SaveTaskCompletedListener;
	
	/// Semaphore for writer thread
	private final Semaphore m_WriterSemaphore = new Semaphore(0);
	
	/// Storage manager
	private IStorageManager m_StorageManager;
	
	/// Thumbnail image manager
	private IThumbnailImageManager m_ThumbnailImageManager;
	/// Thumbnail image pool
	private volatile IThumbnailImagePool m_ThumbnailImagePool;
	
	/// ISDCardUI instance
	private ISDCardUI m_SDCardUI;
	
	/**
	 * Looked up once in initializeOverride, and only if not already set; it stays null when no
	 * such component exists, and both timer methods then do nothing.
	 */
	private IOperationTimeoutController m_TimeoutController;
	/**
	 * Touched only on the timeout controller's dependency thread, because calls from any other
	 * thread are reposted to the camera thread.
	 */
	private Handle m_SavingTimerHandle;
	
	/**
	 * Fires when a single-shot save has been running longer than the 5000 ms passed to startTimer,
	 * and forwards an SD card performance-low notice to the SD card UI.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_SavingTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
	{
		
		@Override
		public void onTimeout(Handle timeoutHandle, String name, long startTime, long timeout, Object userState)
		{
			LOG.V(TAG, "onSavingFileTimeout Handle:"+timeoutHandle+",name:"+name);
			
			// The UI component is resolved on the first timeout and cached, so later timeouts skip
			// the lookup.
			if (m_SDCardUI == null)
			{
				m_SDCardUI = getUIComponent(ISDCardUI.class);
			}
			
			if (m_SDCardUI != null)
			{
				// The notice is queued through the UI component's invokeAsync, so it does not run
				// on the timer callback's thread.
				m_SDCardUI.invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						LOG.V(TAG, "onSavingFileTimeout - Notify SD card performance low: Single");
						
						m_SDCardUI.notifySDCardPerformanceLow();
					}
				});
			}
			else
			{
				LOG.W(TAG, "onSavingFileTimeout - Cannot find ISDCardUI");
			}
			
		}
	};

	
	
	/// Thread for writing media
	private Thread m_WriterThread = new Thread()
	{
		
		@Override
		public void run()
		{
			// Runs until the semaphore wait is interrupted or an idle pass finds the component
			// deinitializing or deinitialized.
			writerProc();
		}
		
	};
	
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Initialize {@link MediaFileWriter} instance.
	 * @param thread CameraThread instance.
	 */
	public MediaFileWriter(CameraThread thread)
	{
		// call super
		super("Media File Writer", true, thread);
		
		// start thread
		m_WriterThread.start();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////////////////
	
	// Cancel saving media file.
	private boolean cancelSavingMedia(Handle saveHandle)
	{
		LOG.E(TAG, "cancelSavingMedia() - Not implemented");
		return false;
	}
	
	
	@Override
	protected void deinitializeOverride()
	{
		// exit thread
		m_WriterSemaphore.release();
		// The permit released above wakes writerProc so it can reach its state check. Clearing
		// this reference does not interrupt or join the thread.
		m_WriterThread = null;
		
		// call super
		super.deinitializeOverride();
	}
	
	
	@Override
	public long getMediaQueueCapacity()
	{
		// A fixed 32 * 1024 * 1024 = 33,554,432 bytes, which fits in an int before widening to
		// long.
		return OUTPUT_MEMORY_LIMIT;
	}
	
	
	@Override
	public long getMediaQueueSize()
	{
		// Comes from a static SaveImageTask method rather than being counted from this writer's
		// queues.
		return SaveImageTask.getTotalJpegRawDataSize();
	}
	
	
	// Handle message sent to this component.
	@SuppressWarnings("unchecked")
	@Override
	protected void handleMessage(Message msg)
	{
		// Messages are posted from the writer thread with sendMessage and handled here, so the
		// events are raised from this handler rather than from the writer thread.
		switch(msg.what)
		{
		case MSG_MEDIA_SAVING:
			onMediaSaving((SaveHandle)msg.obj);
			break;
			
		case MSG_MEDIA_FILE_SAVED:
			onMediaFileSaved((SaveHandle)msg.obj);
			break;
			
		case MSG_MEDIA_SAVED:
			onMediaSaved((SaveHandle)msg.obj);
			break;
			
		case MSG_MEDIA_SAVE_FAILED:
			onMediaSaveFailed((SaveHandle)msg.obj);
			break;
			
		default:
			// Unknown message codes go to the base component.
			super.handleMessage(msg);
			break;
		}
	}
	
	
	// Perform component-specific initialization.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// find components
		m_ThumbnailImageManager = getCameraThreadComponent(IThumbnailImageManager.class);
		// Both dimensions bound the thumbnail that saveOneMedia decodes from the JPEG data.
		m_ThumbnailImageSize.width = getDimension(R.dimen.thumbnail_width);
		m_ThumbnailImageSize.height = getDimension(R.dimen.thumbnail_height);
		// Keeps a controller that was already assigned.
		if (m_TimeoutController == null)
		{
			m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);
		}
		m_StorageManager = getCameraThreadComponent(IStorageManager.class);
		m_ThumbnailImagePool = getCameraThreadComponent(IThumbnailImagePool.class);
		
		// subscribe events
		getCameraActivity().invokeAsync(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Each EVENT_RESUMING reruns prepare(null), which recomputes counters for the
				// whole storage list.
				getCameraActivity().addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>(){

					@Override
					public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
					{
						prepare(null);
					}
					
				});
			}
			
		});
		// The storage-added handler is registered on the camera thread and prepares only the
		// storage carried by the event. The call after this block prepares the full list once at
		// startup.
		if(m_StorageManager != null)
		{
			getCameraThread().invokeAsync(new Runnable()
			{	
				@Override
				public void run()
				{
					m_StorageManager.addEventHandler(IStorageManager.EVENT_STORAGE_ADDED, new EventHandler<StorageEventArgs>()
					{
						@Override
						public void onEventReceived(Object sender, EventKey<StorageEventArgs> key, StorageEventArgs e)
						{
							prepare(e.storage);
						}
					});
				}
			});
		}
		
		// prepare first
		prepare(null);
	}
	
	
	// Insert one media into media store.
	private boolean insertOneMediaIntoMediaStore()
	{
		// get save task
		final SaveHandle saveHandle;
		// The suspend check and the poll share this lock with suspendUpdatingMediaStore and
		// resumeUpdatingMediaStore, so no item is taken while any suspend handle is open.
		synchronized(m_MediaStoreTaskQueue)
		{
			if(m_MediaStoreUpdateSuspendHandles.size() > 0)
			{
				LOG.W(TAG, "insertOneMediaIntoMediaStore() - Media store update is suspended");
				// The item stays queued; writerProc falls through to its state check, and
				// resumeUpdatingMediaStore later releases a permit for each queued item.
				return false;
			}
			saveHandle = m_MediaStoreTaskQueue.pollFirst();
		}
		if(saveHandle == null)
		{
			return false;
		}
		
		// insert into media store
		LOG.V(TAG, "insertOneMediaIntoMediaStore() - Start");
		LOG.V(TAG, "insertOneMediaIntoMediaStore() - Handle : ", saveHandle);
		try
		{
			// A false result and a thrown exception are handled alike: the result is set to
			// UNKNOWN_ERROR and a failure message is posted.
			if(saveHandle.saveMediaTask.insertIntoMediaStore())
			{
				sendMessage(this, MSG_MEDIA_SAVED, 0, 0, saveHandle);
			}
			else
			{
				saveHandle.result = FileSaveResult.UNKNOWN_ERROR;
				sendMessage(this, MSG_MEDIA_SAVE_FAILED, 0, 0, saveHandle);
			}
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "insertOneMediaIntoMediaStore() - Fail to update media store", ex);
			saveHandle.result = FileSaveResult.UNKNOWN_ERROR;
			sendMessage(this, MSG_MEDIA_SAVE_FAILED, 0, 0, saveHandle);
		}
		LOG.V(TAG, "insertOneMediaIntoMediaStore() - End");
		
		// True means one queued item was consumed, whatever its outcome, so writerProc goes on to
		// its completion check.
		return true;
	}
	
	
	// Raised when media file saved.
	protected void onMediaFileSaved(SaveHandle saveHandle)
	{
		this.<MediaSaveEventArgs>raiseEvent(EVENT_MEDIA_FILE_SAVED, new MediaSaveEventArgs(saveHandle, saveHandle.saveMediaTask, FileSaveResult.SUCCEEDED));
	}
	
	
	// Raised when media saved.
	protected void onMediaSaved(SaveHandle saveHandle)
	{
		this.<MediaSaveEventArgs>raiseEvent(EVENT_MEDIA_SAVED, new MediaSaveEventArgs(saveHandle, saveHandle.saveMediaTask, FileSaveResult.SUCCEEDED));
	}
	
	
	// Raised when media saving failed.
	protected void onMediaSaveFailed(SaveHandle saveHandle)
	{
		// Only this event reports saveHandle.result. The saving, file-saved and saved events
		// always pass SUCCEEDED.
		this.<MediaSaveEventArgs>raiseEvent(EVENT_MEDIA_SAVE_FAILED, new MediaSaveEventArgs(saveHandle, saveHandle.saveMediaTask, saveHandle.result));
	}
	
	
	// Raised when media saving started.
	protected void onMediaSaving(SaveHandle saveHandle)
	{
		this.<MediaSaveEventArgs>raiseEvent(EVENT_MEDIA_SAVING, new MediaSaveEventArgs(saveHandle, saveHandle.saveMediaTask, FileSaveResult.SUCCEEDED));
	}
	
	
	// Try to get storage list and background worker.
	private void prepare(IStorage storage)
	{
	
		final List<IStorage> storageList;
		// With a storage given, only that storage is prepared. With null, the full list is read
		// from the storage manager.
		if(storage != null)
		{
			storageList = new ArrayList<IStorage>();
			storageList.add(storage);
		}
		else
		{
			if(m_StorageManager == null)
			{
				LOG.E(TAG, "prepare() - No IStorageManager interface");
				return;
			}
			storageList = m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
		}
		// The work runs on the shared background worker. If the worker is missing or enqueueTask
		// returns null, the failure is logged and nothing runs on the calling thread.
		final ISharedBackgroundWorker backgroundWorker = this.<ISharedBackgroundWorker>getCameraThreadComponent(ISharedBackgroundWorker.class);
		if(backgroundWorker != null)
		{
			
			if(backgroundWorker.enqueueTask(new Runnable()
			{
				@Override
				public void run()
				{
					prepareInternal(storageList);
				}
			
			}) == null)
			{
				LOG.E(TAG, "prepare() - Cannot do preparation in background thread");
			}
		}
		else
		{
			LOG.E(TAG, "prepare() - No ISharedBackgroundWorker interface");
		}
		
	}
	
		
	// Internal preparation.
	private void prepareInternal(List<IStorage> storageList)
	{
		// A null or empty list does nothing.
		if(storageList != null && !storageList.isEmpty())
		{
			LOG.V(TAG, "prepareInternal(", storageList, ") - Start");
			// directory and file counters
			final Reference<Integer> dirCounterRef = new Reference<Integer>();
			final Reference<Integer> fileCounterRef = new Reference<Integer>();
			for (IStorage storage : storageList)
			{
				// get directory and file counters
				LOG.V(TAG, "prepareInternal() - Get directory/file counters for ", storage);
				String dcimPath = DCFUtility.getDcimPath(storage);
				// The cached file count for the storage directory is cleared first, so the
				// counters are read from the file system.
				FileUtility.clearCachedFileCount(storage.<String>getProperty(IStorage.PROPERTY_DIRECTORY));
				if (!DCFUtility.findNextDirAndFileCounters(getSettings(), dcimPath, DCFInfo.DEFAULT,
						FileFormat.Jpeg, FileUtility.InformationSource.FileSystem, dirCounterRef, fileCounterRef))
				{
					// A failure for one storage is logged and the loop moves on to the next.
					LOG.E(TAG, "prepare() - Cannot get directory/file counters");
				}
			}
			LOG.V(TAG, "prepareInternal() - End");
		}
	}
	
	
	// Resume updating media store.
	private void resumeUpdatingMediaStore(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "resumeUpdatingMediaStore() - Null handle");
			return;
		}
		synchronized(m_MediaStoreTaskQueue)
		{
			// A handle that is not in the list, because it was never added or was already removed,
			// is logged and ignored.
			if(!m_MediaStoreUpdateSuspendHandles.remove(handle))
			{
				LOG.E(TAG, "resumeUpdatingMediaStore() - Invalid handle");
				return;
			}
			final int handleCount = m_MediaStoreUpdateSuspendHandles.size();
			LOG.V(TAG, "resumeUpdatingMediaStore() - Handle count : ", handleCount);
			if(handleCount == 0)
			{
				// Items queued while suspended got no permit in saveOneMedia, so the last handle
				// to close releases one permit per queued item. For example, three saves that
				// finished during suspension give three permits.
				m_WriterSemaphore.release(m_MediaStoreTaskQueue.size());
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public CloseableHandle saveMedia(SaveMediaTask saveMediaTask)
	{
		// A null task is logged, and null is returned instead of a handle.
		if(saveMediaTask == null)
		{
			Debugger.printArgumentNullLog("task");
			return null;
		}
		SaveHandle saveHandle = new SaveHandle(saveMediaTask);
		LOG.V(TAG, "saveMedia() - Create handle : ", saveHandle);
		synchronized(m_SaveTaskQueue)
		{
			m_SaveTaskQueue.addLast(saveHandle);
		}
		// One permit per queued save; writerProc consumes it on its next pass.
		m_WriterSemaphore.release();
		return saveHandle;
	}
	
	
	// Save one media.
	private boolean saveOneMedia()
	{
		// get save task
		final SaveHandle saveHandle;
		// saveMedia can append from other threads, so the poll needs the same lock.
		synchronized(m_SaveTaskQueue)
		{
			saveHandle = m_SaveTaskQueue.pollFirst();
		}
		if(saveHandle == null)
		{
			return false;
		}
		
		// save media
		LOG.V(TAG, "saveOneMedia() - Start");
		LOG.V(TAG, "saveOneMedia() - Handle : ", saveHandle);
		// Only single-shot tasks start the 5000 ms timer, but stopSavingTimeoutTimer runs after
		// every task.
		if(saveHandle.saveMediaTask.isSingleShot)
		{
			startSavingTimeoutTimer();
		}
		
		Bitmap thumbnailImage = null;
		try
		{
			// prepare media
			final boolean prepareResult = saveHandle.saveMediaTask.prepareSavingMedia();
			// A preview thumbnail is made only for a SaveImageTask with prepareThumbnailImage set,
			// a thumbnail manager, a known width and height, and non-null JPEG data.
			if(prepareResult)
			{
				if(saveHandle.saveMediaTask instanceof SaveImageTask)
				{
					if(saveHandle.saveMediaTask.prepareThumbnailImage)
					{
						final SaveImageTask saveImageTask = (SaveImageTask)saveHandle.saveMediaTask;
						if(m_ThumbnailImageManager != null && saveImageTask.imageWidth != null && saveImageTask.imageHeight != null)
						{
							final byte[] jpegData = saveImageTask.getJpegRawData(false);
							if(jpegData != null)
							{
								LOG.V(TAG, "saveOneMedia() - Create thumbnail image - start");
								// A missing orientation is treated as 0.
								final int orientation = (saveImageTask.orientation != null ? saveImageTask.orientation.intValue() : 0);
								thumbnailImage = ThumbnailUtility.createThumbnailImage(jpegData, saveImageTask.imageWidth, saveImageTask.imageHeight, m_ThumbnailImageSize.width, m_ThumbnailImageSize.height, orientation);
								LOG.V(TAG, "saveOneMedia() - Create thumbnail image - end");
								//update thumbnail
								final ThumbnailUI thumbnailUI = getCameraActivity().getComponentManager().getComponent(ThumbnailUI.class);
								// The UI is sent a copy of the bitmap, so the original can be
								// recycled in the finally block while the UI keeps its own.
								if (thumbnailUI != null)
								{
									LOG.V(TAG, "saveOneMedia() - update thumbnail first: thumbnail Size:",m_ThumbnailImageSize," recycle:",thumbnailImage.isRecycled());
									// message 10007 of ThumbnailUI takes tag ID and a copy of the thumbnail
									sendMessage(thumbnailUI, 10007, 0, 0, 
										new Object[]{saveImageTask.getSavedMediaInfo().tagId,thumbnailImage.copy(thumbnailImage.getConfig(), false)});
								}
								else
								{
									LOG.W(TAG, "saveOneMedia() - thumbnailUI is null");
								}
							}
						}
					}
				}
			}
            
            // Needs a successful prepare, but the saveMedia call below runs whatever prepareResult
            // is.
            if(prepareResult)
            {
            	saveHandle.saveMediaTask.createThumbnailImageBeforeSavingMedia(m_ThumbnailImagePool);
            }
			final SaveHandle finalSaveHandle = saveHandle;
			// The saving-started message is posted before the file is written.
			sendMessage(this, MSG_MEDIA_SAVING, 0, 0, finalSaveHandle);
			
			// When saveMedia returns false, neither the file-saved message nor a failure message
			// is posted, and the handle is still queued for the media store.
			if(saveHandle.saveMediaTask.saveMedia())
			{
				if(thumbnailImage != null)
				{
					final Bitmap finalThumbnailImage = thumbnailImage;
					// The bitmap is cached only with a positive taken time and a saved file path.
					// A cache error is logged and does not fail the save.
					if(saveHandle.saveMediaTask.takenDateTime > 0)
					{
						final MediaInfo mediaInfo = saveHandle.saveMediaTask.getSavedMediaInfo();
						if(mediaInfo != null && mediaInfo.filePath != null)
						{
							try
							{
								m_ThumbnailImageManager.addCachedThumbnailImage(mediaInfo.getFullPath(), saveHandle.saveMediaTask.takenDateTime , finalThumbnailImage);
							}
							catch(Throwable ex)
							{
								LOG.E(TAG, "saveOneMedia() - Error occurs while adding cached thumbnail", ex);
							}
						}
					}
				}
				sendMessage(this, MSG_MEDIA_FILE_SAVED, 0, 0, finalSaveHandle);
			}
			
			// insert into media store
			LOG.V(TAG, "saveOneMedia() - Media saved, schedule media store data insertion");
			// A permit is released only while no suspend handle exists; otherwise
			// resumeUpdatingMediaStore supplies it later.
			synchronized(m_MediaStoreTaskQueue)
			{
				m_MediaStoreTaskQueue.addLast(finalSaveHandle);
				if(m_MediaStoreUpdateSuspendHandles.size() == 0)
				{
					m_WriterSemaphore.release();
				}
				else
				{
					LOG.W(TAG, "saveOneMedia() - Media store update is suspended");
				}
			}
		}
		catch(Throwable ex)
		{
			// Any throwable from prepare, thumbnail or save marks the handle UNKNOWN_ERROR, posts
			// a failure, and skips the media store queue.
			LOG.E(TAG, "saveOneMedia() - Fail to save media", ex);
			saveHandle.result = FileSaveResult.UNKNOWN_ERROR;
			sendMessage(this, MSG_MEDIA_SAVE_FAILED, 0, 0, saveHandle);
		}
		finally
		{
			// Recycled on every path; the thumbnail UI holds its own copy.
			if(thumbnailImage != null)
			{
				thumbnailImage.recycle();
			}
		}
		
		stopSavingTimeoutTimer();
		LOG.V(TAG, "saveOneMedia() - end");
		// True means an item was taken from the save queue, whatever its outcome.
		return true;
		
	}
	
	
	private final void startSavingTimeoutTimer()
	{
		// On the controller's dependency thread, any previous timer is stopped before a new 5000
		// ms timer starts. Elsewhere the call is reposted to the camera thread if it is alive, and
		// a failed post is only logged.
		if(m_TimeoutController!=null)
		{
			if (m_TimeoutController.isDependencyThread())
			{
				if(m_SavingTimerHandle !=null)
				{
					m_TimeoutController.stopTimer(m_SavingTimerHandle);
				}
				m_SavingTimerHandle = m_TimeoutController.startTimer("Saving file timer", 5000, m_SavingTimeoutCallback, this, null);
				LOG.V(TAG, "startSavingTimeoutTimer timerHandle:"+m_SavingTimerHandle);
			}
			else if(getCameraThread().isAlive())
			{
				if(!getCameraThread().invokeAsync(new Runnable()
				{
					
					@Override
					public void run()
					{
						LOG.V(TAG, "startSavingTimeoutTimer invokeAsync");
						startSavingTimeoutTimer();
					}
					
				}))LOG.V(TAG, "startSavingTimeoutTimer no run");
				
				
			}
			else
			{
				LOG.W(TAG, "startSavingTimeoutTimer - camera thread is not alive");
			}
		}
	}
	
	private final void stopSavingTimeoutTimer()
	{
		// Works like startSavingTimeoutTimer: it acts on the dependency thread and otherwise
		// reposts itself to a live camera thread.
		if(m_TimeoutController!=null)
		{
			if (m_TimeoutController.isDependencyThread())
			{
				LOG.V(TAG, "stopSavingTimeoutTimer timerHandle:"+m_SavingTimerHandle);
				if(m_SavingTimerHandle !=null)
				{
					m_TimeoutController.stopTimer(m_SavingTimerHandle);
				}
				
			}
			else if(getCameraThread().isAlive())
			{
				if(!getCameraThread().invokeAsync(new Runnable()
				{
					
					@Override
					public void run()
					{
						LOG.V(TAG, "stopSavingTimeoutTimer invokeAsync");
						stopSavingTimeoutTimer();
					}
					
				}))LOG.V(TAG, "stopSavingTimeoutTimer no run");
				
				
			}
			else
			{
				LOG.W(TAG, "stopSavingTimeoutTimer - camera thread is not alive");
			}
		}
	}
	
	
	@Override
	public CloseableHandle suspendUpdatingMediaStore()
	{
		// Closing the returned handle calls resumeUpdatingMediaStore on it.
		CloseableHandle handle = new CloseableHandle("SuspendUpdatingDB")
		{
			
			@Override
			protected void onClose(int flag)
			{
				resumeUpdatingMediaStore(this);
			}
			
		};
		synchronized(m_MediaStoreTaskQueue)
		{
			// Each call adds its own handle. Inserts stay blocked until every open handle is
			// closed.
			m_MediaStoreUpdateSuspendHandles.add(handle);
			LOG.V(TAG, "suspendUpdatingMediaStore() - Handle count : ", m_MediaStoreUpdateSuspendHandles.size());
			return handle;
		}
	}
	
	
	// Writer procedure
	private void writerProc()
	{
		LOG.W(TAG, "writeProc() - Start");
		
		// loop
		for(;;)
		{
			// wait for task
			try
			{
				// Each permit stands for one queued save, one queued insert, or the extra wake-up
				// from deinitializeOverride.
				m_WriterSemaphore.acquire();
			}
			catch(InterruptedException ex)
			{
				LOG.E(TAG, "writeProc() - Interrupted");
				break;
			}
			
			// save media
			if(saveOneMedia())
			{
				continue;
			}
			
			// update media store
			if(insertOneMediaIntoMediaStore())
			{
				// The listener is called on this writer thread.
				if(m_SaveTaskQueue.isEmpty() && m_MediaStoreTaskQueue.isEmpty() && m_SaveTaskCompletedListener != null)
				{
					m_SaveTaskCompletedListener.OnSaveTaskCompleted();
				}
				continue;
			}
			
			// check component state
			final IComponent.State state = getProperty(PROPERTY_STATE);
			// The thread exits only on a pass that did no work while the state is deinitializing
			// or deinitialized.
			if(state == IComponent.State.DEINITIALIZING || state == IComponent.State.DEINITIALIZED)
			{
				LOG.W(TAG, "writeProc() - Component is deinitialized");
				break;
			}
		}
		
		// end
		LOG.W(TAG, "writeProc() - End");
	}

	
	/**
	 * Set the listener for save task completed.
	 * @param listener The listener to set.
	 */
	public void setSaveTaskCompletedListener(SaveTaskCompletedListener listener)
	{
		// The listener is invoked from the writer thread, not the caller's thread.
		m_SaveTaskCompletedListener = listener;
	}
	
}
