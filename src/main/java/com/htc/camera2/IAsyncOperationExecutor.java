package com.htc.camera2;

/**
 * Provide asynchronous operation invoking.
 */
public interface IAsyncOperationExecutor
{
	/**
	 * Invoke operation asynchronously.
	 * @param action Operation.
	 */
	boolean invokeAsync(Runnable action);
}
