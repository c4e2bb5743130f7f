package com.htc.camera2.event;

import android.os.SystemClock;
import android.util.Log;

import com.htc.camera2.ThreadDependencyObject;
import com.htc.camera2.debug.Debugger;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;

/**
 * Base class for event.
 * @param <TEventArgs> Type for event arguments.
 */
public class Event<TEventArgs extends EventArgs>
		extends
		ThreadDependencyObject
{
	
	/**
	 * Log flag enables log message for logging start and end of raising.
	 */
	private static final int LOG_RAISING_LIFETIME = 1;
	
	/**
	 * Log flag enables log message for logging add handler and calling.
	 */
	private static final int LOG_CALL_HANDLER = 2;
	
	// Private constants
	private static final boolean PROFILE_HANDLERS = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	

	// Private static fields
	private static int m_DefaultLogFlags;


	// Private fields
	private ArrayList<EventHandler<TEventArgs>> m_AddingHandlers;
	/**
	 * While raising, additions and removals are queued and applied after the outermost raise, so
	 * the handler list raise() walks never changes mid-loop.
	 */
	private ArrayList<EventHandler<TEventArgs>> m_RemovingHandlers;
	private boolean m_CanIgnoreHandlerException;
	private boolean m_IsDestroyed;
	private final ArrayList<EventHandler<TEventArgs>> m_Handlers = new ArrayList<EventHandler<TEventArgs>>();
	/**
	 * The static block has already run here, so every new event logs raise start and end by
	 * default.
	 */
	private int m_LogFlags = m_DefaultLogFlags;
	/**
	 * Nesting depth of raise() on this event; above zero means handler-list edits are deferred.
	 */
	private int m_RaisingCounter;
	private ArrayList<Event<TEventArgs>> m_BindingTargets;


	// Public fields
	public final EventMode mode;
	public final String name;
	public final Object owner;


	// Static constructor
	static
	{
		// Only raise start/end logging is on by default; handler-level logging is off.
		m_DefaultLogFlags |= LOG_RAISING_LIFETIME;
	}


	/**
	 * Initialize new Event instance.
	 * @param owner Owner of the event.
	 * @param name Name of the event.
	 */
	public Event(Object owner, String name)
	{
		this(owner, name, EventMode.Normal);
	}
	
	/**
	 * Initialize new Event instance.
	 * @param owner Owner of the event.
	 * @param name Name of the event.
	 * @param mode Mode flag of the event.
	 */
	public Event(Object owner, String name, EventMode mode)
	{
		if (owner == null)
		{
			Debugger.printArgumentNullLog("owner");
			throw new IllegalArgumentException();
		}
		if (name == null)
		{
			Debugger.printArgumentNullLog("name");
			throw new IllegalArgumentException();
		}
		if (mode == null)
		{
			Debugger.printArgumentNullLog("mode");
			throw new IllegalArgumentException();
		}
		this.mode = mode;
		this.name = name;
		this.owner = owner;
	}


	/**
	 * Add handler.
	 * @param handler The handler.
	 */
	public void addHandler(EventHandler<? super TEventArgs> handler)
	{
		// check parameter
		if (handler == null)
		{
			Debugger.printArgumentNullLog("handler");
			throw new IllegalArgumentException();
		}

		// check thread
		this.threadAccessCheck();

		//
		if (m_IsDestroyed)
		{
			// Adding to a destroyed event is logged and ignored.
			Log.e(TAG, "Event '" + this.name + "' is destroyed, cannot add handler");
			return;
		}

		//
		if ((m_LogFlags & LOG_CALL_HANDLER) != 0)
		{
			Log.d(TAG, "[" + this.name + "] add handler '" + handler + "' (index = " + m_Handlers.size() + ")");
		}

		//
		if (m_RaisingCounter <= 0)
		{
			m_Handlers.add((EventHandler<TEventArgs>)handler);
		}
		else
		{
			// An add during raising first cancels a pending removal of the same handler instead of
			// queuing it. Otherwise the add is queued.
			if (m_RemovingHandlers == null || !m_RemovingHandlers.remove(handler))
			{
				if (m_AddingHandlers == null)
				{
					m_AddingHandlers = new ArrayList<EventHandler<TEventArgs>>();
				}
				m_AddingHandlers.add((EventHandler<TEventArgs>)handler);
			}
		}
	}


	/**
	 * Create new event.
	 * @param owner Owner object.
	 * @param name Name of event.
	 * @return New event.
	 */
	public static <TEventArgs extends EventArgs> Event<TEventArgs> create(Object owner, String name)
	{
		return create(owner, name, EventMode.Normal);
	}
	
	/**
	 * Create new event.
	 * @param owner Owner object.
	 * @param name Name of event.
	 * @param mode Event Mode flag.
	 * @return New event.
	 */
	public static <TEventArgs extends EventArgs> Event<TEventArgs> create(Object owner, String name, EventMode mode)
	{
		return new Event<TEventArgs>(owner, name, mode);
	}


	/**
	 * Destroy all events of specified owner.
	 * @param owner Owner to destroy all events.
	 */
	public static void destroyAllEvents(Object owner)
	{
		// TODO: Destroy all event if necessary
	}


	/**
	 * Disable log message by specified flags.
	 * @param logFlags Flags to disable log message.
	 */
	public final void disableLogs(int logFlags)
	{
		// Clears only the given bits, e.g. flags 1 with disableLogs(1) become 0.
		m_LogFlags &= ~logFlags;
	}
	
	
	/**
	 * Check whether there are handlers attached to the event or not.
	 * @return True if there are handlers attached to the event, false otherwise.
	 */
	public final boolean hasHandlers()
	{
		return m_Handlers.size() > 0;
	}


	/**
	 * Raise event.
	 * @param sender Event sender.
	 * @param e Event arguments.
	 */
	public final void raise(Object sender, TEventArgs e)
	{
		// check thread
		this.threadAccessCheck();

		//
		++m_RaisingCounter;
		try
		{
			if ((m_LogFlags & LOG_RAISING_LIFETIME) != 0)
			{
				Log.d(TAG, "[" + this.name + "] rasing");
			}

			//
			int i = 0;
			long lastTime;
			EventHandler<TEventArgs> handler;
			// Count is fixed at entry, which holds because list edits are deferred while raising.
			for	(final int handlerCount = m_Handlers.size() ; i < handlerCount ; ++i)
			{
				// check status
				if (m_IsDestroyed)
				{
					Log.w(TAG, "[" + this.name + "] is destroyed while calling handlers");
					break;
				}

				// get handler
				handler = m_Handlers.get(i);

				//
				if ((m_LogFlags & LOG_CALL_HANDLER) != 0)
				{
					Log.d(TAG, "[" + this.name + "] call handler[" + i + "] '" + handler + "'");
				}

				// call handler
				lastTime = (PROFILE_HANDLERS ? SystemClock.elapsedRealtime() : 0);
				// Without the ignore flag, a handler exception leaves raise(). Later handlers,
				// bound events and queued edits are skipped for this call.
				if (!m_CanIgnoreHandlerException)
				{
					handler.onEventReceived(this, sender, e);
				}
				else
				{
					try
					{
						handler.onEventReceived(this, sender, e);
					}
					catch (Throwable ex)
					{
						Log.e(TAG, "[" + this.name + "] Unhandled exception occurred while calling handler '" + handler + "'", ex);
					}
				}

				//
				if (PROFILE_HANDLERS)
				{
					lastTime = SystemClock.elapsedRealtime() - lastTime;
					// Reports handlers slower than 10 ms, only when PROFILE_HANDLERS is set.
					if (lastTime > 10)
					{
						Log.w(TAG, "[" + this.name + "] Take " + lastTime + " ms to call handler[" + i + "] '" + handler + "'");
					}
				}

				//
				if (this.mode == EventMode.SingleHandler && e instanceof ISingleHandlerEventArgs)
				{
					//
					if (((ISingleHandlerEventArgs)e).isHandled())
					{
						if ((m_LogFlags & LOG_CALL_HANDLER) != 0)
						{
							if (i < handlerCount - 1)
							{
								Log.d(TAG, "[" + this.name + "] interrupted");
							}
						}
						// In SingleHandler mode, the first handler that marks the args handled
						// stops the rest. Args not implementing ISingleHandlerEventArgs never stop
						// the loop.
						break;
					}
				}
			} // for

			//
			if (m_RaisingCounter <= 1)
			{
				// 
				if (m_RemovingHandlers != null && m_RemovingHandlers.size() > 0)
				{
					for (i = m_RemovingHandlers.size() - 1 ; i >= 0 ; --i)
					{
						m_Handlers.remove(m_RemovingHandlers.get(i));
					}
					m_RemovingHandlers.clear();
				}

				//
				if (m_AddingHandlers != null && m_AddingHandlers.size() > 0)
				{
					final int addingCount = m_AddingHandlers.size();
					for (i = 0 ; i < addingCount ; ++i)
					{
						m_Handlers.add(m_AddingHandlers.get(i));
					}
					m_AddingHandlers.clear();
				}
			}

			// notify bound events
			if (m_BindingTargets != null)
			{
				// Walks backwards so removing a destroyed target at index i does not skip the next
				// one.
				for (i = m_BindingTargets.size() - 1 ; i >= 0 ; --i)
				{
					if (m_IsDestroyed)
					{
						Log.w(TAG, "[" + this.name + "] is destroyed while raising bound events");
						break;
					}

					final Event<TEventArgs> targetEvent = m_BindingTargets.get(i);
					if (!targetEvent.m_IsDestroyed)
					{
						// Bound events get the same sender and args, after this event's own
						// handlers and queue flush.
						targetEvent.raise(sender, e);
					}
					else
					{
						m_BindingTargets.remove(i);
					}
				}
			}

			if ((m_LogFlags & LOG_RAISING_LIFETIME) != 0)
			{
				Log.d(TAG, "[" + this.name + "] raised");
			}
		}
		finally
		{
			// Decremented in finally so a throwing handler cannot leave the event stuck in
			// deferred-edit mode.
			--m_RaisingCounter;
		}
	}


	/**
	 * Remove handler.
	 * @param handler The handler.
	 * @return True if the handler has been removed successfully, false otherwise.
	 */
	public boolean removeHandler(EventHandler<? super TEventArgs> handler)
	{
		// check parameter
		if (handler == null)
		{
			Debugger.printArgumentNullLog("handler");
			throw new IllegalArgumentException();
		}

		// check thread
		this.threadAccessCheck();

		//
		if (m_IsDestroyed)
		{
			return false;
		}

		//
		boolean handlerRemoved = false;
		if (m_RaisingCounter <= 0)
		{
			EventHandler<TEventArgs> candHandler; 
			// Matches by identity and removes only the last-added copy when a handler was added
			// twice.
			for (int i = m_Handlers.size() - 1 ; i >= 0 ; --i)
			{
				candHandler = m_Handlers.get(i);
				if (candHandler == handler)
				{
					m_Handlers.remove(i);
					handlerRemoved = true;
					break;
				}
			}
		}
		else
		{
			// While raising, a queued add is cancelled first. Otherwise removal is queued only if
			// the list contains the handler, matched with equals().
			if (m_AddingHandlers != null && m_AddingHandlers.remove(handler))
			{
				handlerRemoved = true;
			}
			else if (m_Handlers.contains((EventHandler<TEventArgs>)handler))
			{
				if (m_RemovingHandlers == null)
				{
					m_RemovingHandlers = new ArrayList<EventHandler<TEventArgs>>();
				}
				m_RemovingHandlers.add((EventHandler<TEventArgs>)handler);
				handlerRemoved = true;
			}
		}

		//
		if (handlerRemoved && (m_LogFlags & LOG_CALL_HANDLER) != 0)
		{
			Log.d(TAG, "[" + this.name + "] remove handler '" + handler + "'");
		}

		//
		return handlerRemoved;
	}

}
