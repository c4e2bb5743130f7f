package com.htc.camera2;

import com.htc.camera2.base.EventArgs;

/**
 * Provides data for exception event.
 */
public class ExceptionEventArgs extends EventArgs
{
	/**
	 * Raised exception.
	 */
	public final Throwable exception;

	/**
	 * Initialize new ExceptionEventArgs instance.
	 * @param exception Raised exception.
	 */
	public ExceptionEventArgs(Throwable exception)
	{
		// The exception is stored as given, and null is accepted.
		this.exception = exception;
	}
}
