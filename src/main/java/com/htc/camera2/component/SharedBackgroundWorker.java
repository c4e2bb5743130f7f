package com.htc.camera2.component;

import android.os.Handler;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.LOG;
import com.htc.camera2.WorkerThread;

import java.util.HashSet;

/**
 * A task runs only if it is still in m_PendingTasks when its message arrives; cancelling removes
 * it from the set, so removing the message is only best effort.
 */
final class SharedBackgroundWorker extends ISharedBackgroundWorker
{
	// Private message codes.
	private static final int MSG_EXECUTE_TASK = 10001;
	
	
	// Task handle.
	private static final class TaskHandle extends Handle 
	{
		// Fields.
		public final Runnable callback;
		
		// Constructor.
		public TaskHandle(Runnable callback) 
		{
			super("Task");
			this.callback = callback;
		}
	}
	

	// Private members.
	private final HashSet<TaskHandle> m_PendingTasks = new HashSet<>();
	
	
	// Constructor.
	public SharedBackgroundWorker(CameraThread cameraThread) 
	{
		// Always requests a worker thread.
		super("Shared Background Worker", true, cameraThread, true);
	}
	public SharedBackgroundWorker(HTCCamera cameraActivity)
	{
		super("Shared Background Worker", true, cameraActivity, true);
	}
	
	
	// Cancel task.
	@Override
	public boolean cancelTask(Handle handle) 
	{
		// check arguments
		if(handle == null)
		{
			LOG.W(TAG, "cancelTask() - Null handle");
			return false;
		}
		
		// remove internal message
		WorkerThread workerThread = this.getWorkerThread();
		Handler wkHandler = null;
		if(workerThread != null)
			wkHandler = workerThread.getHandler();
		if(wkHandler != null)
			wkHandler.removeMessages(MSG_EXECUTE_TASK, handle);
		
		// remove task from pending-set
		synchronized(m_PendingTasks)
		{
			// True only if the task had not started or already been cancelled.
			return m_PendingTasks.remove(handle);
		}
	}


	// Enqueue task.
	@Override
	public Handle enqueueTask(Runnable callback) 
	{
		// check parameter
		if(callback == null)
		{
			LOG.E(TAG, "enqueueTask() - Null callback");
			return null;
		}
		
		// create task handle
		TaskHandle handle = new TaskHandle(callback);
		LOG.V(TAG, "enqueueTask() - Create handle : ", handle);
		
		// insert to pending-queue
		synchronized(m_PendingTasks)
		{
			// add task to pending-set
			m_PendingTasks.add(handle);
			
			// send message to worker thread
			if(this.isWorkerThreadRunning())
				this.sendAsyncMessage(MSG_EXECUTE_TASK, 0, 0, handle);
		}
		
		// complete
		return handle;
	}


	// Handle message.
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_EXECUTE_TASK:
				{
					// get task handle
					TaskHandle handle = (TaskHandle)(msg.obj);
					LOG.V(TAG, "Execute task, handle : ", handle);
					
					// The task leaves the set under the lock and runs outside it, so the callback
					// can enqueue or cancel tasks. A second message for the same handle finds it
					// gone and is skipped.
					synchronized(m_PendingTasks)
					{
						// remove task from pending-set
						if(!m_PendingTasks.remove(handle))
						{
							LOG.W(TAG, "Task is canceled, handle : " + handle);
							return;
						}
					}
					
					// execute task
					handle.callback.run();
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}


	// Called when worker thread is running.
	@Override
	protected void onWorkerThreadRunning()
	{
		// Posts every task enqueued before the thread was running, since those got no message when
		// added.
		synchronized(m_PendingTasks)
		{
			for(TaskHandle handle : m_PendingTasks)
				this.sendAsyncMessage(MSG_EXECUTE_TASK, 0, 0, handle);
		}
	}
}
