package com.htc.camera2.component;

import android.os.Handler;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.WorkerThread;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.ThreadMonitor;

/**
 * Base class of camera components which provide services with an optional worker thread.
 */
public abstract class ServiceCameraComponent extends CameraComponent
{
	/**
	 * Holds its owner in a volatile field so release() on another thread detaches it; after that,
	 * queued messages are logged and skipped instead of reaching the component.
	 */
	private static final class InternalWorkerThread extends WorkerThread
	{
		// Private members.
		private volatile ServiceCameraComponent m_Owner;
		private volatile ThreadMonitor m_ThreadMonitor;
		
		// Constructor.
		public InternalWorkerThread(ServiceCameraComponent owner)
		{
			super(owner.getName() + " Worker Thread");
			m_Owner = owner;
			m_ThreadMonitor = owner.getCameraActivity().getThreadMonitor();
		}
		
		// Called when message is received.
		@Override
		protected void handleMessage(Message msg) 
		{
			// process message
			ServiceCameraComponent owner = m_Owner;
			// Owner is null once release() has run, so a message still queued is dropped, but
			// super.handleMessage() is still called.
			if(owner != null)
			{
				String tag = owner.TAG;
				boolean printMessageLogs = owner.isMessageLogsEnabled();
				String msgName = null;
				if(printMessageLogs)
				{
					// The message name is looked up only when message logs are enabled, so the
					// lookup costs nothing otherwise.
					msgName = Debugger.getMessageName(owner.getClass(), msg.what);
					LOG.V(tag, "Message (Async) : " + msgName + " - start");
				}
				owner.handleAsyncMessage(msg);
				if(printMessageLogs)
					LOG.V(tag, "Message (Async) : " + msgName + " - end");
			}
			else
				LOG.W(TAG, "No owner, skip message");
			
			// call super
			super.handleMessage(msg);
		}
		
		// Called before quitting of thread.
		@Override
		protected void onExit() 
		{
			// stop monitoring
			if(m_ThreadMonitor != null)
			{
				// Both onExit() and onUnhandledExceptionOccurred() stop monitoring and clear the
				// field, so whichever runs first stops it and the other skips it.
				m_ThreadMonitor.stopMonitorCurrentThread();
				m_ThreadMonitor = null;
			}
			
			// super
			super.onExit();
		}
		
		// Called when entering of thread.
		@Override
		protected void onEnter() 
		{
			// start tracking thread
			if(m_ThreadMonitor != null)
				m_ThreadMonitor.startMonitorCurrentThread();
			
			// notify owner that worker thread is started
			final ServiceCameraComponent owner = m_Owner;
			if(owner != null)
			{
				// The owner's notification is posted through its invokeAsync() rather than called
				// on this thread; a failed post is only logged, and onWorkerThreadRunning() is
				// then never called.
				if(!owner.invokeAsync(new Runnable(){
					@Override
					public void run() 
					{
						owner.notifyWorkerThreadRunning();
					}
				}))
					LOG.E(owner.TAG, "Cannot notify owner that worker thread is started");
			}
		}
		
		// Called when unhandled exception occurs.
		@Override
		protected void onUnhandledExceptionOccurred(Throwable ex) 
		{
			// stop tracking thread
			if(m_ThreadMonitor != null)
			{
				m_ThreadMonitor.stopMonitorCurrentThread();
				m_ThreadMonitor = null;
			}
			
			// call super
			super.onUnhandledExceptionOccurred(ex);
		}
		
		// Release thread.
		public void release()
		{
			// The owner is cleared before exit() so that messages still in the queue are not
			// delivered to a component being deinitialized.
			m_Owner = null;
			this.exit();
		}
	}
	
	
	// Private members.
	private InternalWorkerThread m_WorkerThread;
	/**
	 * Fixed at construction; a worker thread exists only when this is true, otherwise every async
	 * helper returns false or does nothing.
	 */
	private final boolean m_HasWorkerThread;
	
	
	// Constructor.
	protected ServiceCameraComponent(String name, boolean isDependencyThreadRequired, HTCCamera cameraActivity, boolean hasWorkerThread)
	{
		this(name, isDependencyThreadRequired, cameraActivity, cameraActivity.getCameraThread(), hasWorkerThread);
	}
	protected ServiceCameraComponent(String name, boolean isDependencyThreadRequired, CameraThread cameraThread, boolean hasWorkerThread)
	{
		this(name, isDependencyThreadRequired, cameraThread.getCameraActivity(), cameraThread, hasWorkerThread);
	}
	protected ServiceCameraComponent(String name, boolean isDependencyThreadRequired, HTCCamera cameraActivity, CameraThread cameraThread, boolean hasWorkerThread)
	{
		super(name, isDependencyThreadRequired, cameraActivity, cameraThread);
		m_HasWorkerThread = hasWorkerThread;
	}
	
	
	// Called before deinitializing.
	@Override
	protected void deinitializeOverride()
	{
		// release worker thread
		if(m_WorkerThread != null)
		{
			// Nulling the field makes isWorkerThreadRunning() false and lets a later
			// initializeOverride() create a fresh thread.
			m_WorkerThread.release();
			m_WorkerThread = null;
		}
		
		// super
		super.deinitializeOverride();
	}
	
	
	/**
	 * Get worker thread.
	 * @return Worker thread instance.
	 */
	protected final WorkerThread getWorkerThread()
	{
		// Null when the component has no worker thread, before initialization, and after
		// deinitialization.
		return m_WorkerThread;
	}
	
	
	// Handle message for asynchronous operations.
	protected void handleAsyncMessage(Message msg)
	{}


	/**
	 * Check whether specific operation is pending or not.
	 * @param msgId Operation identifier.
	 * @return Whether specific operation is pending or not.
	 */
	protected final boolean hasAsyncMessages(int msgId) 
	{
		// False when there is no worker thread or its handler is not available yet.
		if(m_WorkerThread != null)
		{
			Handler handler = m_WorkerThread.getHandler();
			if(handler != null)
				return handler.hasMessages(msgId);
		}
		return false;
	}


	// Called before initializing.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// create working thread
		if(m_HasWorkerThread && m_WorkerThread == null)
		{
			// Created only once per initialization; the null check keeps a repeated call from
			// starting a second thread.
			m_WorkerThread = new InternalWorkerThread(this);
			m_WorkerThread.start();
		}
	}
	
	
	/**
	 * Check whether worker thread is running or not.
	 * @return Whether worker thread is running or not.
	 */
	protected final boolean isWorkerThreadRunning()
	{
		return (m_WorkerThread != null && m_WorkerThread.isRunning());
	}
	
	
	// Called when worker thread is running.
	private void notifyWorkerThreadRunning()
	{
		// The thread may be released between the post and this call, so the subclass callback is
		// skipped in that case.
		if(m_WorkerThread != null)
			onWorkerThreadRunning();
	}
	
	
	// Called when worker thread is running.
	protected void onWorkerThreadRunning()
	{}
	
	
	/**
	 * Remove all pending asynchronous operations with given identifier.
	 * @param msgId Operation identifier.
	 */
	protected final void removeAsyncMessages(int msgId)
	{
		if(m_WorkerThread != null)
		{
			Handler handler = m_WorkerThread.getHandler();
			if(handler != null)
				handler.removeMessages(msgId);
		}
	}
	
	
	/**
	 * Remove all pending asynchronous operations with given identifier and object.
	 * @param msgId Operation identifier.
	 * @param obj Object associated to operation.
	 */
	protected final void removeAsyncMessages(int msgId, Object obj)
	{
		if(m_WorkerThread != null)
		{
			Handler handler = m_WorkerThread.getHandler();
			if(handler != null)
				handler.removeMessages(msgId, obj);
		}
	}
	
	
	/**
	 * Send message to worker thread.
	 * @param what User-defined message code so that the recipient can identify what this message is about.
	 * @return Whether message is sent sucessfully or not.
	 */
	protected final boolean sendAsyncMessage(int what)
	{
		return this.sendAsyncMessage(what, 0, 0, null, 0, false);
	}
	
	
	/**
	 * Send message to worker thread.
	 * @param what User-defined message code so that the recipient can identify what this message is about.
	 * @param dealyTime Delay time in milliseconds.
	 * @return Whether message is sent sucessfully or not.
	 */
	protected final boolean sendAsyncMessage(int what, long dealyTime)
	{
		return this.sendAsyncMessage(what, 0, 0, null, dealyTime, false);
	}
	
	
	/**
	 * Send unique message to worker thread.
	 * @param what User-defined message code so that the recipient can identify what this message is about.
	 * @param unique Whether the message should be unique in the queue or not.
	 * @return Whether message is sent sucessfully or not.
	 */
	protected final boolean sendAsyncMessage(int what, boolean unique)
	{
		return this.sendAsyncMessage(what, 0, 0, null, 0, unique);
	}
	
	
	/**
	 * Send message to worker thread.
	 * @param what User-defined message code so that the recipient can identify what this message is about.
	 * @param arg1 Arbitrary arguments.
	 * @param arg2 Arbitrary arguments.
	 * @param obj User defined object containing the message data.
	 * @return Whether message is sent sucessfully or not.
	 */
	protected final boolean sendAsyncMessage(int what, int arg1, int arg2, Object obj)
	{
		return this.sendAsyncMessage(what, arg1, arg2, obj, 0, false);
	}
	
	
	/**
	 * Send message to worker thread.
	 * @param what User-defined message code so that the recipient can identify what this message is about.
	 * @param arg1 Arbitrary arguments.
	 * @param arg2 Arbitrary arguments.
	 * @param obj User defined object containing the message data.
	 * @param dealyTime Delay time in milliseconds.
	 * @param unique Whether the message should be unique in the queue or not.
	 * @return Whether message is sent sucessfully or not.
	 */
	protected final boolean sendAsyncMessage(int what, int arg1, int arg2, Object obj, long dealyTime, boolean unique)
	{
		// Returns false without queueing when there is no worker thread or handler yet; such a
		// message is lost, not deferred. A delay of zero or less sends at once.
		if(m_WorkerThread != null)
		{
			// get handler
			Handler handler = m_WorkerThread.getHandler();
			if(handler == null)
				return false;
			
			// initialize message
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			// Unique removes every pending message with the same code, whatever its args or obj;
			// for example, two queued code-5 messages with different objects are both dropped
			// before the new one is sent.
			if(unique)
				handler.removeMessages(what);
			
			// send message
			return (dealyTime <= 0 ? handler.sendMessage(msg) : handler.sendMessageDelayed(msg, dealyTime));
		}
		return false;
	}
}
