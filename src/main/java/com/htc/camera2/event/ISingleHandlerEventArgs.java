package com.htc.camera2.event;

/**
 * Interface for single handler event arguments.
 */
public interface ISingleHandlerEventArgs 
{
	
	/**
	 * Check whether the event has been handled.
	 * @return True if the event has been handled, false otherwise.
	 */
	boolean isHandled();
	
}
