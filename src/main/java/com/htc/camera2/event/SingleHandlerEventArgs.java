package com.htc.camera2.event;

/**
 * Base class of event arguments for single handler event.
 */
public class SingleHandlerEventArgs extends EventArgs implements ISingleHandlerEventArgs
{
	
	// Private fields
	private boolean m_IsHandled;
	
	
	@Override
	public final boolean isHandled()
	{
		return m_IsHandled;
	}


	/**
	 * Call this to let the proxy interrupt handler calling.
	 */
	public final void setHandled()
	{
		// Never reset, so reusing this object in a later SingleHandler raise stops after the first
		// handler.
		m_IsHandled = true;
	}

}
