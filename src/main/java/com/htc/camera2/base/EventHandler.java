package com.htc.camera2.base;

/**
 * Event handling callback.
 */
public interface EventHandler<TEventArgs extends EventArgs>
{
	/**
	 * Called when event received.
	 * @param source Event source.
	 * @param key Event key.
	 * @param e Event arguments.
	 */
	void onEventReceived(Object source, EventKey<TEventArgs> key, TEventArgs e);
}
