package com.htc.camera2.component;

import android.os.Handler;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;
import com.htc.camera2.WorkerThread;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.ThreadMonitor;

///////////////////////////////////////////////////////////////////////////////////////////////////
// [Class] AsyncCameraThreadComponent
///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Class represents root of asynchronous camera thread component.
 */
public abstract class AsyncCameraThreadComponent extends CameraThreadComponent
{
	//
	// CONSTRUCTOR
	//
	
	/**
	 * Initialize new AsyncCameraThreadComponent instance.
	 * @param name Name of base component.
	 * @param hasHandler Whether component has handler or not.
	 * @param cameraThread Camera thread.
	 */
	protected AsyncCameraThreadComponent(String name, boolean hasHandler, CameraThread cameraThread)
	{
		super(name, hasHandler, cameraThread);
	}
	
	
	
	//
	// PRIVATE ATTRIBUTES
	//
	
	/**
	 * Worker thread.
	 */
	private WorkerThread m_WorkerThread;
	
	
	
	//
	// OVERRIDED METHODS
	//
	
	/**
	 * Called when deinitializing component.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// release worker thread
		if(m_WorkerThread != null)
		{
			// Nulled after exit so the send and remove calls below find no handler and return
			// early.
			m_WorkerThread.exit();
			m_WorkerThread = null;
		}
		
		// call base
		super.deinitializeOverride();
	}
	
	
	/**
	 * Called to handle asynchronous message.
	 * Note : DO NOT touch camera thread object and direct to camera thread in this method.
	 * This method will be called in worker thread.
	 */
	protected void handleAsyncMessage(Message msg)
	{}
	
	
	/**
	 * Called when performing initialization.
	 */
	@Override
	protected void initializeOverride()
	{
		// call base
		super.initializeOverride();
		
		// create worker thread
		if(m_WorkerThread == null)
		{
			// Created only when absent, so a repeated initialize keeps the existing worker. The
			// thread name is built from the component name.
			m_WorkerThread = new WorkerThread(this.getName() + " Worker Thread")
			{
				// Private members
				private volatile ThreadMonitor m_ThreadMonitor;
				
				// Handle message from queue
				@Override
				protected void handleMessage(Message msg)
				{
					String messageName = Debugger.getMessageName(AsyncCameraThreadComponent.this.getClass(), msg.what);
					LOG.V(AsyncCameraThreadComponent.this.TAG, "Message (Async) : " + messageName + " - start");
					
					// check state
					IComponent.State state = AsyncCameraThreadComponent.this.getProperty(Component.PROPERTY_STATE);
					// Messages run only in RUNNING, INITIALIZING or NEW state. In any other state
					// they are logged and dropped, but the base handler still runs.
					if(state == IComponent.State.RUNNING || state == IComponent.State.INITIALIZING
						|| state == IComponent.State.NEW)
					{
						handleAsyncMessage(msg);
					}
					else
					{
						LOG.E(TAG, "Cannot handle asynchronous message because of current state : " + state);
					}
					
					// call base
					super.handleMessage(msg);
					
					LOG.V(AsyncCameraThreadComponent.this.TAG, "Message (Async) : " + messageName + " - end");
				}
				
				
				// Called before loop (in worker thread)
				@Override
				protected void onEnter()
				{
					// setup ThreadMonitor
					m_ThreadMonitor = getCameraActivity().getThreadMonitor();
					// The monitor may be missing; if so, this thread is simply not monitored.
					if(m_ThreadMonitor != null)
						m_ThreadMonitor.startMonitorCurrentThread();
					
					// notify component
					if(!getCameraThread().invokeAsync(new Runnable(){
						@Override
						public void run()
						{
							onWorkerThreadRunning();
						}
					}))
						LOG.E(TAG, "Cannot notify component because there is no handler");
				}
				
				
				// Called after loop (in worker thread)
				@Override
				protected void onExit()
				{
					// release ThreadMonitor
					if(m_ThreadMonitor != null)
					{
						// Cleared after stopping so the exception path below cannot stop the same
						// monitor a second time.
						m_ThreadMonitor.stopMonitorCurrentThread();
						m_ThreadMonitor = null;
					}
					
					// call base
					super.onExit();
				}
				
				
				// Called when unhandled exception occurred
				@Override
				protected void onUnhandledExceptionOccurred(Throwable ex)
				{
					// release ThreadMonitor
					if(m_ThreadMonitor != null)
					{
						m_ThreadMonitor.stopMonitorCurrentThread();
						m_ThreadMonitor = null;
					}
					
					// call base
					super.onUnhandledExceptionOccurred(ex);
				}
			};
			m_WorkerThread.start();
		}
	}
	
	
	/**
	 * Check whether worker thread is running or not.
	 * @return True if worker thread is running.
	 */
	protected final boolean isWorkerThreadRunning()
	{
		// The field is read once into a local so a concurrent deinitialize cannot null it between
		// the check and the call.
		WorkerThread workerThread = m_WorkerThread;
		return (workerThread != null && workerThread.isRunning());
	}
	
	
	/**
	 * Called in camera thread after worker thread starts running.
	 */
	protected void onWorkerThreadRunning()
	{}
	
	
	/**
	 * Remove pending asynchronous messages.
	 * @param what Type of message to remove.
	 */
	protected final void removeAsyncMessages(int what)
	{
		WorkerThread workerThread = m_WorkerThread;
		Handler handler = (workerThread != null ? workerThread.getHandler() : null);
		if(handler != null)
			handler.removeMessages(what);
	}
	
	
	/**
	 * Post asynchronous message to component to handle.
	 * @param what Type of message.
	 * @param arg1 Argument 1.
	 * @param arg2 Argument 2.
	 * @param obj Extra object.
	 * @return True if message sent successfully.
	 */
	protected final boolean sendAsyncMessage(int what, int arg1, int arg2, Object obj)
	{
		return this.sendAsyncMessage(what, arg1, arg2, obj, 0, false);
	}
	
	
	/**
	 * Post asynchronous message to component to handle.
	 * @param what Type of message.
	 * @param arg1 Argument 1.
	 * @param arg2 Argument 2.
	 * @param obj Extra object.
	 * @param delayMillis Delay time in measured in milliseconds.
	 * @param isUnique Whether to remove pending messages of the same type first.
	 * @return True if message sent successfully.
	 */
	protected final boolean sendAsyncMessage(int what, int arg1, int arg2, Object obj, long delayMillis, boolean isUnique)
	{
		WorkerThread workerThread = m_WorkerThread;
		Handler handler = (workerThread != null ? workerThread.getHandler() : null);
		if(handler == null)
		{
			// False before initialization, after deinitialization, or while the worker has no
			// handler yet.
			return false;
		}
		
		// removeMessages only clears queued messages, so the message obtained here is not affected
		// by it.
		Message msg = handler.obtainMessage(what, arg1, arg2, obj);
		if(isUnique)
			handler.removeMessages(what);
		// A delay of zero or less sends at once instead of delayed.
		return (delayMillis > 0 ? handler.sendMessageDelayed(msg, delayMillis) : handler.sendMessage(msg));
	}
}
