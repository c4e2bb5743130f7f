package com.htc.camera2.component;

/**
 * Arguments of component event.
 */
public class ComponentEventArgs extends com.htc.camera2.base.EventArgs
{
	/**
	 * Component instance associated with this event.
	 */
	public final Component component;
	/**
	 * Initialize new ComponentEventArgs instance.
	 * @param component Component instance associated with this event.
	 */
	public ComponentEventArgs(Component component)
	{
		// The reference is stored as given, with no null check.
		this.component = component;
	}
}
