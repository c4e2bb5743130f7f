package com.htc.camera2.base;

import java.util.Hashtable;
import java.util.List;

/**
 * Key of event.
 */
public final class EventKey<TEventArgs extends EventArgs>
{
	/**
	 * Arguments class of this event.
	 */
	public final Class<TEventArgs> argumentsClass;
	/**
	 * Flags.
	 */
	public final int flags;
	/**
	 * Unique id of event.
	 */
	public final int id;
	/**
	 * Name of event.
	 */
	public final String name;
	/**
	 * Owner class of this event.
	 */
	public final Class<?> ownerClass;
	
	private static final Hashtable<Class<?>, List<EventKey<?>>> m_KnownEventKeys = new Hashtable<Class<?>, List<EventKey<?>>>();
	/**
	 * Ids start at 1 and increase by one per key, so they are unique until the counter wraps after
	 * Integer.MAX_VALUE keys.
	 */
	private static volatile int m_NextId = 1;

	
	/**
	 * Initialize new EventKey instance.
	 * @param name Name of event.
	 * @param argumentsClass Arguments class.
	 * @param ownerClass Owner class.
	 */
	public EventKey(String name, Class<TEventArgs> argumentsClass, Class<?> ownerClass)
	{
		this(name, argumentsClass, ownerClass, 0);
	}

	/**
	 * Initialize new EventKey instance.
	 * @param name Name of event.
	 * @param argumentsClass Arguments class.
	 * @param ownerClass Owner class.
	 * @param flags Initial flags.
	 */
	public EventKey(String name, Class<TEventArgs> argumentsClass, Class<?> ownerClass, int flags)
	{
		// check parameters
		if(name == null)
			throw new IllegalArgumentException("No event name.");
		if(argumentsClass == null)
			throw new IllegalArgumentException("No event arguments class.");
		if(ownerClass == null)
			throw new IllegalArgumentException("No event owner class.");
		
		// initialize
		this.name = name;
		// The id depends only on creation order, never on the name, so two keys with equal names
		// still get different ids.
		this.id = generateId();
		this.argumentsClass = argumentsClass;
		this.ownerClass = ownerClass;
		this.flags = flags;
	}
	
	
	// Generate ID.
	private synchronized static int generateId()
	{
		// Synchronized so that two keys created at the same time never receive the same id.
		final int id = m_NextId;
		m_NextId = id + 1;
		return id;
	}
	
	
	@Override
	public String toString()
	{
		// For example, a key named "Pausing" with id 7 gives "Pausing [7]".
		return (this.name + " [" + this.id + "]");
	}
}
