/*
 * Saves JPEG images through a StandaloneMediaFileWriter that lives on a dedicated background
 * HandlerThread, and delays teardown until outstanding save tasks finish. initialize must come
 * first: it starts the thread and posts the creation of the writer, so saveImage returns null
 * until that post has run. Callers keep mRemainingTaskCount up to date through addTaskCount and
 * removeTaskCount. When the writer reports a completed task while the count is zero, the
 * background thread notifies the all-completed listener and, if deinitialize was requested
 * earlier, releases the writer and stops the thread. saveImage fills task defaults from the most
 * recent SaveMediaTaskInfo.
 */
package com.htc.camera2.component;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.MediaFileWriter;
import com.htc.camera2.io.SaveJpegImageTask;
import com.htc.camera2.io.SaveMediaTaskInfo;
import com.htc.camera2.io.StandaloneMediaFileWriter;

public class WriteMediaManager
{
	/**
	 * Assigned on the background thread and read by saveImage callers on other threads, hence
	 * volatile.
	 */
	private volatile StandaloneMediaFileWriter mStandaloneMediaFileWriter;
	private HandlerThread mBackgroungHandlerThread;
	private Handler mBackgroundHandler;
	/**
	 * Changed only inside the synchronized add and remove methods, but read without a lock by the
	 * completion listener and by deinitialize.
	 */
	private volatile long mRemainingTaskCount;
	private SaveAllTaskCompletedListener mSaveAllTaskCompletedListener;
	private boolean mIsDeinitialized;
	/**
	 * Starts as an empty info object, so saveImage has defaults to read before
	 * setupSaveMediaTaskInfo is first called.
	 */
	private SaveMediaTaskInfo mSaveMediaTaskInfo = new SaveMediaTaskInfo();
	
	public void initialize(final CameraThread cameraThread, final MediaFileWriter mediaFileWriter)
	{
		LOG.V("WriteMediaManager", "initialize()");
		// With no camera thread nothing is created, so the handler stays null and a later
		// deinitialize posts nothing.
		if (cameraThread == null)
		{
			LOG.V("WriteMediaManager", "initialize() - cameraThread is null");
			return;
		}
		
		mIsDeinitialized = false;
		mRemainingTaskCount = 0;
		mBackgroungHandlerThread = new HandlerThread("WriteMediaManagerHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);

		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		mBackgroungHandlerThread.start();

		mBackgroundHandler = new Handler(mBackgroungHandlerThread.getLooper());

		final MediaFileWriter.SaveTaskCompletedListener saveTaskCompletedListener = new MediaFileWriter.SaveTaskCompletedListener()
		{
			@Override
			public void OnSaveTaskCompleted()
			{
				LOG.V("WriteMediaManager", "OnSaveTaskCompleted() - mRemainingTaskCount: " + mRemainingTaskCount);
				// A zero count when the writer reports completion means no caller-registered task
				// is pending, so the completion broadcast and any deferred teardown may proceed.
				if (mRemainingTaskCount == 0)
                {
					// Posted to the background thread so that the listener call and onDeinitialize
					// run in order with the writer's creation and release.
					mBackgroundHandler.post(new Runnable() {
						@Override
						public void run()
						{
							if (mSaveAllTaskCompletedListener != null)
		                    {
								mSaveAllTaskCompletedListener.OnSaveAllTaskCompleted();
		                    }
		                    if (mIsDeinitialized)
		                    {
		                    	onDeinitialize();
		                    }
						}
					});
                }
			}

		};
		

			
		// The writer is built on the background thread; until this runnable runs,
		// mStandaloneMediaFileWriter is null.
		mBackgroundHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mStandaloneMediaFileWriter = new StandaloneMediaFileWriter(cameraThread, mediaFileWriter);
                mStandaloneMediaFileWriter.setSaveTaskCompletedListener(saveTaskCompletedListener);
                mStandaloneMediaFileWriter.initialize();
                
                
			}

		});
		
		
	}
	
	public void deinitialize()
	{
		LOG.V("WriteMediaManager", "deinitialize()");
		
		mIsDeinitialized = true;
        // With pending tasks, teardown is left to the completion listener. For example, with a
        // count of 2 only the flag is set, and release happens after the count reaches 0 and the
        // writer next reports completion.
        if (mRemainingTaskCount == 0 && mBackgroundHandler != null)
        {

			mBackgroundHandler.post(new Runnable() {
				@Override
				public void run() 
				{
					onDeinitialize();
				}
			});
        }
		
	}

	public void setupSaveMediaTaskInfo(SaveMediaTaskInfo saveMediaTaskInfo)
	{
		LOG.V("WriteMediaManager", "setupSaveMediaTaskInfo()");
		// Keeps the reference, not a copy, so saveImage reads the object's fields as they are at
		// the time of each save.
		mSaveMediaTaskInfo = saveMediaTaskInfo;
	}
	
	 /**
   * Add 1 to task count.
   */
	public synchronized void addTaskCount()
	{
		mRemainingTaskCount += 1;
	    LOG.V("WriteMediaManager", "addTaskCount() mRemainingTaskCount: " + mRemainingTaskCount);
	}
	
	 /**
   * Remove 1 from task count.
   */
	public synchronized void removeTaskCount()
	{
		mRemainingTaskCount -= 1;
	    LOG.V("WriteMediaManager", "removeTaskCount() mRemainingTaskCount: " + mRemainingTaskCount);
	}
	
	   /**
     * Save JPEG image.
     * @param task Parameters of saving operation.
     * @return Handle object for saving operation.
     */
    public Handle saveImage(SaveJpegImageTask task)
    {
        
    	if(task == null)
        {
            Debugger.printArgumentNullLog("task");
            throw new IllegalArgumentException();
        }
        // Unset fields get defaults from constants or from the shared task info, while fields the
        // caller already set are kept.
        if(task.dcfInfo == null)
            task.dcfInfo = DCFInfo.DEFAULT;
        if(task.fileFormat == null)
            task.fileFormat = FileFormat.Jpeg;
        if(task.gpsLocation == null)
            task.gpsLocation = mSaveMediaTaskInfo.gpsLocation;
        if(task.storage == null)
            task.storage = mSaveMediaTaskInfo.storage;
        // A takenDateTime of 0 counts as unset, and the capture handle's capture time is used
        // instead.
        if(task.takenDateTime == 0 && task.captureHandle != null)
            task.takenDateTime = task.captureHandle.captureTime.getTime();
        
        // Geotagging, settings and the storage list always come from the shared info and overwrite
        // whatever the task carried.
        task.isGeoTaggingEnabled = mSaveMediaTaskInfo.isGeoTaggingEnabled;
        task.settings = mSaveMediaTaskInfo.settings;
        task.storageList = mSaveMediaTaskInfo.storageList;
        
        // write media
        Handle handle;
        // Reads the volatile field once, so the null check and the call use the same writer even
        // if teardown clears the field in between.
        StandaloneMediaFileWriter writer = mStandaloneMediaFileWriter;
        if (writer != null)
        {
            handle = writer.saveMedia(task);
            if (handle == null)
            {
                LOG.E("WriteMediaManager", "saveImage() - Cannot save image");
            }
        }
        else
        {
            LOG.E("WriteMediaManager", "saveImage() - No IMediaFileWriter interface");
            handle = null;
        }
            
        
        return handle;
    }
    
	public interface SaveAllTaskCompletedListener
	{
		public void OnSaveAllTaskCompleted();
	}
	
	public void setSaveAllTaskCompletedListener(SaveAllTaskCompletedListener listener)
	{
		LOG.V("WriteMediaManager", "setSaveAllTaskCompletedListener()");
		mSaveAllTaskCompletedListener = listener;
	}
	
	/**
	 * Runs on the background thread. It releases the writer, then quits the looper so the thread
	 * ends, and resets the count so a fresh initialize starts from zero.
	 */
	private void onDeinitialize()
	{
	
		if (mStandaloneMediaFileWriter != null)
	    {
	        mStandaloneMediaFileWriter.release();
	        mStandaloneMediaFileWriter = null;
	        LOG.V("WriteMediaManager", "onDeinitialize() - release mStandaloneMediaFileWriter");
	    }
		
	    if (mBackgroungHandlerThread != null)
	    {
	    	mBackgroungHandlerThread.quit();
	    	mBackgroungHandlerThread = null;
	        LOG.V("WriteMediaManager", "onDeinitialize() - mBackgroungHandlerThread quit");
	    }
	    
	    mBackgroundHandler = null;
	    mRemainingTaskCount = 0;
	}


}
