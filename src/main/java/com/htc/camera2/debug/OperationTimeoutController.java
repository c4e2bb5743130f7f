/*
 * Runs named one-shot timeouts on this component's thread. startTimer records a TimerHandle in a
 * shared set and posts MSG_TIMEOUT carrying that handle and the timeout value. When the message is
 * handled, the handle is removed from the set, and the caller's TimeoutCallback is run through its
 * executor only if the handle was still there. stopTimer and deinitialization take handles out of
 * the set, so membership in the set decides whether a timeout still fires, and every access to the
 * set locks it.
 */
package com.htc.camera2.debug;

import android.os.Message;
import android.os.SystemClock;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.LOG;

import java.util.Collection;
import java.util.HashSet;

@SuppressWarnings("unused")
final class OperationTimeoutController extends IOperationTimeoutController
{
	// Private classes
	private static class TimerHandle extends Handle
	{
		// Fields
		public final TimeoutCallback callback;
		public final IAsyncOperationExecutor callbackExecutor;
		public final long startTime;
		public final long timeout;
		public final Object userState;
		
		// Constructor
		public TimerHandle(String name, long timeout, TimeoutCallback callback, IAsyncOperationExecutor callbackExecutor, Object userState)
		{
			super(name);
			this.callback = callback;
			this.callbackExecutor = callbackExecutor;
			// The start time uses elapsedRealtime, the clock that the TimeoutCallback contract
			// names, and it is taken when the handle is built, just before its message is posted.
			this.startTime = SystemClock.elapsedRealtime();
			this.timeout = timeout;
			this.userState = userState;
		}
	}
	
	
	// Constants
	public static final int MSG_TIMEOUT = 10001;
	
	
	// Private fields
	private final Collection<TimerHandle> m_TimerHandles = new HashSet<>();
	
	
	// Constructor
	public OperationTimeoutController(CameraThread cameraThread)
	{
		super("Operation Timeout Controller", true, cameraThread, true);
	}
	
	
	// Deinitialize
	@Override
	protected void deinitializeOverride()
	{
		// clear timer handles
		synchronized(m_TimerHandles)
		{
			// After the set is cleared, any MSG_TIMEOUT still queued is dropped by
			// handleAsyncMessage and does not call back.
			m_TimerHandles.clear();
		}
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Handle async message
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_TIMEOUT:
			{
				final TimerHandle handle = (TimerHandle)msg.obj;
				synchronized(m_TimerHandles)
				{
					// A false remove means stopTimer or deinitialization already took this handle
					// out, so no callback runs; removing it here also makes each handle fire at
					// most once.
					if(!m_TimerHandles.remove(handle))
					{
						return;
					}
				}
				LOG.W(TAG, "[Timeout] Name : " + handle.name);
				LOG.W(TAG, "[Timeout] Start time : " + handle.startTime);
				LOG.W(TAG, "[Timeout] Timeout : " + handle.timeout);
				LOG.W(TAG, "[Timeout] Call-back executor : " + handle.callbackExecutor);
				// The callback runs on the caller's executor, not on this component's thread; a
				// false return is only logged, because the handle has already left the set.
				if(!handle.callbackExecutor.invokeAsync(new Runnable(){
					@Override
					public void run()
					{
						handle.callback.onTimeout(handle, handle.name, handle.startTime, handle.timeout, handle.userState);						
					}
				}))
				{
					LOG.E(TAG, "[Timeout] Cannot notify call-back by given executor");
				}
			}
			break;
			
		default:
			super.handleAsyncMessage(msg);
			break;
		}
	}
	
	
	// Start timer
	@Override
	public Handle startTimer(String name, long timeout, TimeoutCallback callback, IAsyncOperationExecutor callbackExecutor, Object userState)
	{
		// check parameter
		if(name == null)
		{
			LOG.E(TAG, "startTimer() - No name specified");
			return null;
		}
		if(callback == null)
		{
			LOG.E(TAG, "startTimer() - No call-back specified");
			return null;
		}
		if(callbackExecutor == null)
		{
			LOG.E(TAG, "startTimer() - No call-back executor specified");
			return null;
		}
		threadAccessCheck();
		
		// check state
		if(!isRunning())
		{
			LOG.E(TAG, "startTimer() - Component is not running");
			return null;
		}
		
		// create timer handle
		TimerHandle handle = new TimerHandle(name, timeout, callback, callbackExecutor, userState);
		LOG.V(TAG, "startTimer() - Handle : ", handle, ", timeout : ", timeout);
		
		// send message
		synchronized(m_TimerHandles)
		{
			m_TimerHandles.add(handle);
			// Adding and posting under the same lock keeps stopTimer from finding the handle in
			// the set before its message exists, so its removeAsyncMessages call cannot miss that
			// message.
			sendAsyncMessage(MSG_TIMEOUT, 0, 0, handle, timeout, false);
		}
		
		// complete
		return handle;
	}
	
	
	// Stop timer
	@Override
	public void stopTimer(Handle handle)
	{
		// check parameter
		if(handle == null)
		{
			LOG.W(TAG, "stopTimer() - Null handle");
			return;
		}
		LOG.V(TAG, "stopTimer() - Handle : ", handle);
		
		// remove timer
		synchronized(m_TimerHandles)
		{
			if(m_TimerHandles.remove(handle))
			{
				// Queued messages are cleared only for a handle that was still registered; a
				// handle that already fired or was never started is ignored.
				removeAsyncMessages(MSG_TIMEOUT, handle);
			}
		}
	}
}
