package com.htc.camera2.base;

/**
 * Arguments of event.
 */
public class EventArgs
{
	private boolean m_IsHandled;
	
	/**
	 * Empty arguments.
	 */
	public static final EventArgs EMPTY = new EventArgs();
	
	
	/**
	 * Check whether event is handled or not.
	 * @return Handled or not.
	 */
	public boolean isHandled()
	{
		return m_IsHandled;
	}
	
	/**
	 * Mark event was handled.
	 */
	public void setHandled()
	{
		// Never reset once set. Calling this on the shared EMPTY marks it as handled for every
		// later user.
		m_IsHandled = true;
	}
}
