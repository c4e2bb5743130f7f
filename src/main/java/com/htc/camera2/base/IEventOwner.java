package com.htc.camera2.base;

/**
 * Interface of owner which raising events.
 */
public interface IEventOwner
{
	/**
	 * Add handler to listen to event.
	 * @param key Key of event.
	 * @param handler Event handler.
	 */
	<TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler);
	

	/**
	 * Remove event handler.
	 * @param key Key of event.
	 * @param handler Event handler.
	 */
	<TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler);
}
