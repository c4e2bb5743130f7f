package com.htc.camera2.event;

/**
 * Base class for event arguments.
 */
public class EventArgs 
{
	/**
	 * Shared instance for events without arguments; the base class holds no state.
	 */
	public static final EventArgs empty = new EventArgs();
}
