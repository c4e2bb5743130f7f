package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Base class of query event arguments.
 */
public class QueryEventArgs<TResult> extends EventArgs
{
	/// PRIVATE VARIABLE ///

	private boolean m_HasResult;
	private TResult m_Result;


	/// PUBLIC METHODS ///

	/**
	 * Set result of query event.
	 * @param result Query result.
	 */
	public final void setResult(TResult result)
	{
		// set property
		m_Result = result;
		// Marks that a result was set, so a null result still counts as an answer.
		m_HasResult = true;
	}

	/**
	 * Get result of query event.
	 * @return Query result.
	 */
	public final TResult getResult()
	{
		return m_Result;
	}

	/**
	 * Check whether result of query event has been set.
	 * @return Whether a result was set.
	 */
	public final boolean hasResult()
	{
		return m_HasResult;
	}

}
