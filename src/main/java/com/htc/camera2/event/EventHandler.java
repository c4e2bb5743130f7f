package com.htc.camera2.event;

/**
 * Interface for event handler.
 * @param <TEventArgs> Type for event arguments.
 */
public interface EventHandler<TEventArgs extends EventArgs>
{
	
	/**
	 * Call when event received.
	 * @param event The event.
	 * @param sender Sender that raise the event.
	 * @param e Event arguments.
	 */
	void onEventReceived(Event<TEventArgs> event, Object sender, TEventArgs e);

}
