package com.htc.camera2.debug;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Abstract class for operation timeout control.
 */
public abstract class IOperationTimeoutController extends ServiceCameraComponent
{
	/**
	 * Call-back interface for operation timeout.
	 */
	public interface TimeoutCallback
	{
		/**
		 * Called when timeout.
		 * @param timer Timer handle.
		 * @param name Name of timer.
		 * @param startTime Start time, represents the duration which <code>SystemClock.elapsedRealtime()</code> returns.
		 * @param timeout Timeout.
		 * @param userState User state object.
		 */
		void onTimeout(Handle timer, String name, long startTime, long timeout, Object userState);
	}
	
	// Constructor
	protected IOperationTimeoutController(String name, boolean usesMessageQueue, CameraThread thread, boolean wakeForAsyncMessages)
	{
		// The message-queue and wake flags are forwarded unchanged. The only shown subclass passes
		// true for both, so timeouts arrive through handleAsyncMessage.
		super(name, usesMessageQueue, thread, wakeForAsyncMessages);
	}
	
	
	/**
	 * Start timer.
	 * @param name Name of timer
	 * @param timeout Timeout in millisecond.
	 * @param callback Call-back.
	 * @param callbackExecutor Call-back executor.
	 * @param userState User state object.
	 * @return Timer handle.
	 */
	public abstract Handle startTimer(String name, long timeout, TimeoutCallback callback, IAsyncOperationExecutor callbackExecutor, Object userState);
	
	
	/**
	 * Stop timer.
	 * @param handle Timer handle.
	 */
	public abstract void stopTimer(Handle handle);
}
