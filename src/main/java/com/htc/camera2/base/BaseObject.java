package com.htc.camera2.base;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.htc.camera2.ThreadDependencyObject;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Provide basic utility functions for class, which support event and property.
 */
public abstract class BaseObject extends ThreadDependencyObject implements IBaseObject
{
	/**
	 * Constant for event logging control, used by {@link #enableEventLogs(EventKey, int)}.
	 */
	public static final int LOG_EVENT_HANDLERS = 8;

	/**
	 * Constant for event logging control, used by {@link #enableEventLogs(EventKey, int)}.
	 */
	public static final int LOG_EVENT_RAISE = 4;

	/**
	 * Constant for property logging control, used by {@link #enablePropertyLogs(PropertyKey, int)}.
	 */
	public static final int LOG_PROPERTY_CALLBACKS = 2;

	/**
	 * Constant for property logging control, used by {@link #enablePropertyLogs(PropertyKey, int)}.
	 */
	public static final int LOG_PROPERTY_VALUE_CHANGE = 1;
	
	// Threshold time (ms) for profiling event handlers.
	private static final long PROFILE_EVENT_HANDLERS_THRESHOLD = 10;

	
	// Threshold time (ms) for profiling property-changed call-backs.
	private static final long PROFILE_PROPERTY_CHANGE_CALLBACKS_THRESHOLD = 10;

	
	// Recently used event count.
	private static final int RECENTLY_USED_EVENTS_COUNT = 4;


	// Recently used property count.
	private static final int RECENTLY_USED_PROPERTIES_COUNT = 4;


	// Use events cache
	private static final boolean USE_EVENT_CACHE = false;


	// Use properties cache
	private static final boolean USE_PROPERTY_CACHE = false;


	// Whether to profile property-changed call-backs or not.
	private static final boolean PROFILE_PROPERTY_CHANGE_CALLBACKS = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;


	// Whether to profile event handlers or not.
	private static final boolean PROFILE_EVENT_HANDLERS = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;


	// Recently used events.
	private final EventInfo m_RecentlyUsedEvents[] = null;
	
	
	// Event key / Event info pair.
	private SparseArray<EventInfo> m_Events;
	
	
	// Indicates whether object has been released or not.
	private boolean m_IsReleased;
	
	
	// Has auto property field bindings.
	private final boolean m_HasAutoPropertyFieldBindings;
	
	
	// Recent used event array index.
	private int m_RecentlyUsedEventIndex;
	
	
	// Recent used property array index.
	private int m_RecentlyUsedPropertyIndex;

	// Recently used properties.
	private final PropertyInfo m_RecentlyUsedProperties[] = null;
	
	
	// Property key / Property info pair.
	private SparseArray<PropertyInfo> m_Properties;
	
	
	// Property name / Property field pair.
	private Hashtable<String, Field> m_PropertyFields;
	
	
	// Construct.
	protected BaseObject()
	{
		// check auto property field bindings
		Class<?> classObj = getClass();
		// This is checked once per instance on the runtime class. It decides whether property
		// values are kept in PropertyInfo or in annotated fields.
		if(classObj.getAnnotation(AutoPropertyFieldBindings.class) != null)
			m_HasAutoPropertyFieldBindings = true;
		else
			m_HasAutoPropertyFieldBindings = false;
	}
	
	
	/**
	 * Add event handler.
	 * @param eventKey Key of event. Cannot be null.
	 * @param handler The event handler.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> eventKey, EventHandler<? super TEventArgs> handler)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		if(handler == null)
			throw new IllegalArgumentException("No handler.");
		threadAccessCheck();
		
		// get event info
		EventInfo eventInfo = getEventInfo(eventKey, true);
		
		// add to handlers directly
		if(eventInfo.raisingCounter == 0)
			addEventHandlerInternal(eventKey, eventInfo, handler);
		
		// remove from removing list
		else if(eventInfo.removingHandlers != null && eventInfo.removingHandlers.remove(handler))
		{
			if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
				Log.d(TAG, "[Event] " + eventKey.name + " : Remove [Pending-Remove] " + handler);
		}
		
		// add to adding list
		else
		{
			if(eventInfo.addingHandlers == null)
				eventInfo.addingHandlers = new ArrayList<EventHandler<?>>();
			if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
				Log.d(TAG, "[Event] " + eventKey.name + " : Add [Pending] " + handler);
			eventInfo.addingHandlers.add(handler);
		}
	}
	
	
	// Internal method of adding event.
	@SuppressWarnings("unchecked")
	private <TEventArgs extends EventArgs> void addEventHandlerInternal(EventKey<TEventArgs> eventKey, EventInfo eventInfo, EventHandler<? super TEventArgs> handler)
	{
		// check state
		if(eventInfo == null)
			eventInfo = getEventInfo(eventKey, true);
		
		// add to list directly
		if(eventInfo.handlers == null)
			eventInfo.handlers = new ArrayList<EventHandler<?>>();
		if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
			Log.d(TAG, "[Event] " + eventKey.name + " : Add [" + eventInfo.handlers.size() + "] " + handler);
		eventInfo.handlers.add(handler);
	}


	/**
	 * Add property-changed call-back.
	 * @param propertyKey Key of property. Cannot be null.
	 * @param callback The property-changed call-back.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> propertyKey, PropertyChangedCallback<? super TValue> callback)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		if(callback == null)
			throw new IllegalArgumentException("No call-back.");
		threadAccessCheck();
		
		// get property info
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, false, true);
		
		// add to call-back list directly
		if(propertyInfo.valueChangingCounter == 0)
			addPropertyChangedCallbackInternal(propertyKey, propertyInfo, callback);
		
		// remove from removing list
		else if(propertyInfo.removingChangedCallbacks != null && propertyInfo.removingChangedCallbacks.remove(callback))
		{
			if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
				Log.d(TAG, "[Property] " + propertyKey.name + " : Remove [Pending-Remove] " + callback);
		}
		
		// add to adding list
		else
		{
			if(propertyInfo.addingChangedCallbacks == null)
				propertyInfo.addingChangedCallbacks = new ArrayList<PropertyChangedCallback<?>>();
			if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
				Log.d(TAG, "[Property] " + propertyKey.name + " : Add [Pending] " + callback);
			propertyInfo.addingChangedCallbacks.add(callback);
		}
	}
	
	
	// Internal method of adding property-changed call-back.
	@SuppressWarnings("unchecked")
	private <TValue> void addPropertyChangedCallbackInternal(PropertyKey<TValue> propertyKey, PropertyInfo propertyInfo, PropertyChangedCallback<? super TValue> callback)
	{
		// check state
		if(propertyInfo == null)
			propertyInfo = m_Properties.get(propertyKey.id);
		if(propertyInfo == null)
		{
			propertyInfo = new PropertyInfo(propertyKey);
			m_Properties.append(propertyKey.id, propertyInfo);
		}
		
		// add to list directly
		if(propertyInfo.changedCallbacks == null)
			propertyInfo.changedCallbacks = new ArrayList<PropertyChangedCallback<?>>();
		if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
			Log.d(TAG, "[Property] " + propertyKey.name + " : Add [" + propertyInfo.changedCallbacks.size() + "] " + callback);
		propertyInfo.changedCallbacks.add(callback);
	}


	/**
	 * Call an event handler.
	 * @param sender Where the event is originated from.
	 * @param eventKey Key of event.
	 * @param args Event arguments.
	 * @param handler Event handler to call.
	 */
	protected <TEventArgs extends EventArgs> void callEventHandler(Object sender, EventKey<TEventArgs> eventKey, TEventArgs args, EventHandler<? super TEventArgs> handler)
	{
		((EventHandler)handler).onEventReceived(sender, eventKey, args);
	}
	

	/**
	 * Call property-changed call-back.
	 * @param sender Who sends the property change event.
	 * @param propertyKey Key of property.
	 * @param args Property change event arguments.
	 * @param callback Property-changed call-back to call.
	 */
	protected <TValue> void callPropertyChangedCallback(Object sender, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> args, PropertyChangedCallback<? super TValue> callback)
	{
		((PropertyChangedCallback)callback).onPropertyChanged(sender, propertyKey, args);
	}
	

	// Check whether 2 objects are equal or not.
	protected boolean checkEquality(Object x, Object y)
	{
		// Null-safe equality: two nulls are equal, otherwise the equals of the non-null side
		// decides.
		if(x != null)
			return x.equals(y);
		if(y != null)
			return y.equals(x);
		return true;
	}
	
	
	/**
	 * Disable logs of event.
	 * @param eventKey Key of event.
	 * @param logFlags Logs to disable. (Values of LOG_ prefix)
	 */
	public void disableEventLogs(EventKey<?> eventKey, int logFlags)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		// Creating the event info here keeps log settings even before any handler is added.
		threadAccessCheck();
		
		// disable logging
		EventInfo eventInfo = getEventInfo(eventKey, true);
		// Only the given bits are cleared. Example: with LOG_EVENT_RAISE | LOG_EVENT_HANDLERS =
		// 12, disabling LOG_EVENT_RAISE leaves 8.
		eventInfo.logFlags &= (~logFlags);
	}
	
	
	/**
	 * Disable logs of property-changed.
	 * @param propertyKey Key of property.
	 * @param logFlags Logs to disable. (Values of LOG_ prefix)
	 */
	public void disablePropertyLogs(PropertyKey<?> propertyKey, int logFlags)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		threadAccessCheck();
		
		// disable logging
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, false, true);
		propertyInfo.logFlags &= (~logFlags);
	}


	/**
	 * Enable logs of event.
	 * @param eventKey Key of event.
	 * @param logFlags Logs to enable. (Values of LOG_ prefix)
	 */
	public void enableEventLogs(EventKey<?> eventKey, int logFlags)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		threadAccessCheck();
		
		// enable logging
		EventInfo eventInfo = getEventInfo(eventKey, true);
		// Bits are ORed in, so enabling a flag that is already set changes nothing.
		eventInfo.logFlags |= logFlags;
	}
	
	
	/**
	 * Enable logs of property-changed.
	 * @param propertyKey Key of property.
	 * @param logFlags Logs to enable. (Values of LOG_ prefix)
	 */
	public void enablePropertyLogs(PropertyKey<?> propertyKey, int logFlags)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		threadAccessCheck();
		
		// enable logging
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, false, true);
		propertyInfo.logFlags |= logFlags;
	}
	
	
	// Get event info by event key.
	private EventInfo getEventInfo(EventKey<?> eventKey, boolean createNew)
	{
		// get directly
		EventInfo eventInfo = null;
		if(m_Events != null)
			eventInfo = m_Events.get(eventKey.id);
		
		// create new
		if(eventInfo == null && createNew)
		{
			// This is reached only when createNew is true; otherwise the caller gets null for an
			// unknown event.
			eventInfo = new EventInfo(eventKey);
			if(m_Events == null)
				m_Events = new SparseArray<>();
			m_Events.append(eventKey.id, eventInfo);
		}
		
		// complete
		return eventInfo;
	}


	/**
	 * Get value of property.
	 * @param propertyKey Key of property.
	 * @return Current value.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TValue> TValue getProperty(PropertyKey<TValue> propertyKey)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		
		// get value
		TValue value;
		// The released state lives in m_IsReleased, not in a PropertyInfo, so it is always
		// answered from that flag.
		if(propertyKey == PROPERTY_IS_RELEASED)
			value = (TValue)(Object)m_IsReleased;
		else
		{
			// With field bindings, reading creates the property info so the value comes from the
			// annotated field. Without them, an unknown property returns the key's default value
			// and allocates nothing.
			PropertyInfo propertyInfo = getPropertyInfo(propertyKey, true, m_HasAutoPropertyFieldBindings);
			if(propertyInfo != null)
				value = (TValue)propertyInfo.getPropertyValue();
			else
				value = propertyKey.defaultValue;
		}
		return value;
	}
	
	
	// Get property info by property key.
	private PropertyInfo getPropertyInfo(PropertyKey<?> propertyKey, boolean canUseCache, boolean createNew)
	{
		PropertyInfo propertyInfo = null;
		
		// get by key directly
		if(m_Properties != null)
		{
			do
			{
				propertyInfo = m_Properties.get(propertyKey.id);
			}
			while(propertyInfo != null && propertyInfo.propertyKey != propertyKey);
		}
		
		// create new
		if(propertyInfo == null && createNew)
		{
			// get property fields
			if(m_HasAutoPropertyFieldBindings && m_PropertyFields == null)
			{
				// create map
				m_PropertyFields = new Hashtable<String, Field>();
				
				// collect all annotated fields
				Class<?> classObj = getClass();
				// getDeclaredFields returns only fields declared by the runtime class itself, not
				// by superclasses. The scan runs once per instance, when the first property info
				// is created.
				Field allFields[] = classObj.getDeclaredFields();
				// The map is keyed by the annotation value and matched against the key name. If
				// two fields carry the same value, the field at the lower array index is put last
				// and wins.
				for(int i = allFields.length - 1 ; i >= 0 ; --i)
				{
					Field field = allFields[i];
					PropertyField propertyField = field.getAnnotation(PropertyField.class);
					if(propertyField != null)
						m_PropertyFields.put(propertyField.value(), field);
				}
			}
			
			// create property info
			if(m_Properties == null)
				m_Properties = new SparseArray<>();
			propertyInfo = new PropertyInfo(propertyKey);
			
			// check property field
			if(m_HasAutoPropertyFieldBindings)
			{
				propertyInfo.propertyField = m_PropertyFields.get(propertyKey.name);
				// This lets reflection read and write private fields. Without it, get and set fail
				// and the property accessors throw.
				if(propertyInfo.propertyField != null)
					propertyInfo.propertyField.setAccessible(true);
			}
			m_Properties.append(propertyKey.id, propertyInfo);
		}
		
		// complete
		return propertyInfo;
	}


	/**
	 * Notify property is changed.
	 * @param propertyKey Key of property.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 */
	protected <TValue> void notifyPropertyChanged(PropertyKey<TValue> propertyKey, TValue oldValue, TValue newValue)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		threadAccessCheck();
		
		// get property info
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, true, false);
		if(propertyInfo != null)
			notifyPropertyChanged(propertyKey, propertyInfo, oldValue, newValue);
	}
	
	
	// Notify specific property is changed.
	private boolean notifyPropertyChanged(PropertyKey<?> propertyKey, PropertyInfo propertyInfo, Object oldValue, Object newValue)
	{
		// update counter
		++(propertyInfo.valueChangingCounter);
		
		// The finally block rebalances the counter and applies queued call-back changes even if a
		// call-back throws.
		try
		{
			// logging
			if((propertyInfo.logFlags & LOG_PROPERTY_VALUE_CHANGE) != 0)
				Log.d(TAG, "[Property] " + propertyKey.name + " : " + oldValue + " -> " + newValue);

			// call callbacks
			propertyInfo.isRecursiveValueChange = false;
			onPropertyChanged(propertyInfo, oldValue, newValue);

			// check recursive property change
			if(propertyInfo.isRecursiveValueChange)
			{
				if(checkEquality(getProperty(propertyKey), newValue))
					return false;
				propertyInfo.isRecursiveValueChange = false;
			}
			return true;
		}
		finally
		{
			// update counter
			--(propertyInfo.valueChangingCounter);
			// Once this level exits, the flag stays true only if an outer notification for the
			// same property is still running. That outer loop in onPropertyChanged checks the flag
			// after each call-back and stops, because the nested change has already told the
			// call-backs about a newer value. At top level the flag always ends false.
			propertyInfo.isRecursiveValueChange = (propertyInfo.valueChangingCounter > 0);
			
			// apply adding / removing list while exit changing
			if(propertyInfo.valueChangingCounter == 0)
			{
				List<PropertyChangedCallback<?>> addingChangedCallbacks = propertyInfo.addingChangedCallbacks;
				if(addingChangedCallbacks != null && addingChangedCallbacks.size() > 0)
				{
					int callbackCount = addingChangedCallbacks.size();
					for(int i = 0 ; i < callbackCount ; ++i)
					{
						PropertyChangedCallback<?> callback = addingChangedCallbacks.get(i);
						addPropertyChangedCallbackInternal(propertyKey, propertyInfo, (PropertyChangedCallback)callback);
					}
					// The queues are cleared after being applied, so the next notification starts
					// with nothing pending.
					propertyInfo.addingChangedCallbacks = null;
				}
				
				List<PropertyChangedCallback<?>> removingChangedCallbacks = propertyInfo.removingChangedCallbacks;
				if(removingChangedCallbacks != null && removingChangedCallbacks.size() > 0)
				{
					int callbackCount = removingChangedCallbacks.size();
					for(int i = 0 ; i < callbackCount ; ++i)
					{
						PropertyChangedCallback<?> callback = removingChangedCallbacks.get(i);
						removePropertyChangedCallbackInternal(propertyKey, propertyInfo, (PropertyChangedCallback)callback);
					}
					propertyInfo.removingChangedCallbacks = null;
				}
			}
		}
	}
	
	
	// on property changed.
	@SuppressWarnings("unchecked")
	private void onPropertyChanged(PropertyInfo propertyInfo, Object oldValue, Object newValue)
	{
		List<PropertyChangedCallback<?>> changedCallbacks = propertyInfo.changedCallbacks;
		int logFlags = propertyInfo.logFlags;
		if(changedCallbacks == null)
			return;
		
		int callbackCount = changedCallbacks.size();
		if(callbackCount <= 0)
			return;
		
		if((logFlags & LOG_PROPERTY_CALLBACKS) != 0)
			Log.d(TAG, "[Property] " + propertyInfo.propertyKey.name + " : Call-back count : " + callbackCount);

		// One argument object is shared by all call-backs of this notification.
		PropertyChangeEventArgs eventArgs = new PropertyChangeEventArgs(propertyInfo.propertyKey, oldValue, newValue);

		for(int i = 0 ; i < callbackCount ; ++i)
		{
			// get call-back
			PropertyChangedCallback<?> callback = changedCallbacks.get(i);
			
			// logging
			if((logFlags & LOG_PROPERTY_CALLBACKS) != 0)
				Log.d(TAG, "[Property] " + propertyInfo.propertyKey.name + " : Call [" + i + "] " + callback);
			
			// call
			long profileTime = (PROFILE_PROPERTY_CHANGE_CALLBACKS ? SystemClock.elapsedRealtime() : 0);
			// Timing is measured only when the debug flag is set. A call-back taking more than 10
			// ms is reported as a warning.
			callPropertyChangedCallback(this, propertyInfo.propertyKey, eventArgs, (PropertyChangedCallback)callback);
			if(PROFILE_PROPERTY_CHANGE_CALLBACKS)
			{
				profileTime = (SystemClock.elapsedRealtime() - profileTime);
				if(profileTime > PROFILE_PROPERTY_CHANGE_CALLBACKS_THRESHOLD)
					Log.w(TAG, "[Property] " + propertyInfo.propertyKey.name + " : Take " + profileTime + " ms to call [" + i + "] " + callback);
			}
			// A call-back changed this same property again. The nested notification has already
			// reached the call-backs with the newer value, so the rest of this loop would report a
			// stale old/new pair and is skipped.
			if(propertyInfo.isRecursiveValueChange)
			{
				if((logFlags & LOG_PROPERTY_VALUE_CHANGE) != 0)
					Log.d(TAG, "[Property] " + propertyInfo.propertyKey.name + " : Recursive property change, break at call-back [" + i + "]");
				break;
			}
		}
	}


	/**
	 * Raise event to registered event handlers.
	 * @param eventKey Key of event.
	 * @param args Event arguments.
	 */
	protected <TEventArgs extends EventArgs> void raiseEvent(EventKey<TEventArgs> eventKey, TEventArgs args)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		threadAccessCheck();
		
		// get event info
		EventInfo eventInfo = getEventInfo(eventKey, false);
		// No event info means no handler or log setting was ever registered for this event, so
		// nothing is called and nothing is logged.
		if(eventInfo != null)
			raiseEventInternal(eventInfo, eventKey, (List)eventInfo.handlers, args);
	}


	/**
	 * Raise event to specific event handlers.
	 * @param eventKey Key of event.
	 * @param handlers Event handlers to receive the event.
	 * @param args Event arguments.
	 */
	protected <TEventArgs extends EventArgs> void raiseEvent(EventKey<TEventArgs> eventKey, List<EventHandler<? super TEventArgs>> handlers, TEventArgs args)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		threadAccessCheck();
		
		// raise directly
		EventInfo eventInfo = getEventInfo(eventKey, true);
		raiseEventInternal(eventInfo, eventKey, handlers, args);
	}


	// Internal method for raising event.
	@SuppressWarnings("unchecked")
	private <TEventArgs extends EventArgs> void raiseEventInternal(EventInfo eventInfo, EventKey<TEventArgs> eventKey, List<EventHandler<? super TEventArgs>> handlers, TEventArgs args)
	{
		// check arguments
		if(args != null && !eventKey.argumentsClass.isAssignableFrom(args.getClass()))
			throw new IllegalArgumentException("Invalid event arguments type.");
		
		// update counter
		++(eventInfo.raisingCounter);
		
		// logging
		boolean writeRaiseLog = ((eventInfo.logFlags & LOG_EVENT_RAISE) != 0);
		try
		{
			if(writeRaiseLog)
				Log.d(TAG, "[Event] " + eventKey.name + " : Start");
			
			// check handlers
			if(handlers != null)
			{
				int handlerCount = handlers.size();
				if(handlerCount > 0)
				{
					// check whether a handled event stops the remaining handlers
					boolean canInterrupt = ((eventKey.flags & 1) != 0);
					boolean writeHandlerLogs = ((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0);
					if(writeHandlerLogs)
						Log.d(TAG, "[Event] " + eventKey.name + " : Handler count : " + handlerCount);
					
					// call handlers one by one
					for(int i = 0 ; i < handlerCount ; ++i)
					{				
						// get call-back
						EventHandler<?> handler = handlers.get(i);
				
						// logging
						if(writeHandlerLogs)
							Log.d(TAG, "[Event] " + eventKey.name + " : Call [" + i + "] " + handler);
						
						// call
						long profileTime = (PROFILE_EVENT_HANDLERS ? SystemClock.elapsedRealtime() : 0);
						// Timing is measured only when the debug flag is set. A handler taking
						// more than 10 ms is reported as a warning.
						callEventHandler(this, eventKey, args, (EventHandler<TEventArgs>)handler);
						if(PROFILE_EVENT_HANDLERS)
						{
							profileTime = (SystemClock.elapsedRealtime() - profileTime);
							if(profileTime > PROFILE_EVENT_HANDLERS_THRESHOLD)
								Log.w(TAG, "[Event] " + eventKey.name + " : Take " + profileTime + " ms to call [" + i + "] " + handler);
						}
						
						// check event state
						if(canInterrupt && args != null && args.isHandled())
						{
							if(writeHandlerLogs)
								Log.d(TAG, "[Event] " + eventKey.name + " : Interrupted");
							break;
						}
					}
				}
			}
		}
		finally
		{
			// update counter
			--(eventInfo.raisingCounter);
			
			// apply adding / removing list while exit raising
			if(eventInfo.raisingCounter == 0)
			{
				List<EventHandler<?>> addingHandlers = eventInfo.addingHandlers;
				if(addingHandlers != null && addingHandlers.size() > 0)
				{
					int callbackCount = addingHandlers.size();
					for(int i = 0 ; i < callbackCount ; ++i)
					{
						EventHandler<?> handler = addingHandlers.get(i);
						addEventHandlerInternal(eventKey, eventInfo, (EventHandler<TEventArgs>)handler);
					}
					eventInfo.addingHandlers = null;
				}
				
				List<EventHandler<?>> removingHandlers = eventInfo.removingHandlers;
				if(removingHandlers != null)
				{
					// Each queued entry removes only the first matching handler found by indexOf,
					// so a handler added twice needs two removals.
					for(int i = removingHandlers.size() - 1 ; i >= 0 ; --i)
					{
						EventHandler<?> handler = removingHandlers.get(i);
						removeEventHandlerInternal(eventKey, eventInfo, (EventHandler<TEventArgs>)handler);
					}
					eventInfo.removingHandlers = null;
				}
			}
			
			if(writeRaiseLog)
				Log.d(TAG, "[Event] " + eventKey.name + " : End");
		}
	}


	/**
	 * Release object.
	 */
	public void release()
	{
		threadAccessCheck();
		if(!m_IsReleased)
		{
			// The flag is set before notifying, so call-backs calling
			// getProperty(PROPERTY_IS_RELEASED) already read true. The surrounding check makes the
			// notification fire at most once.
			m_IsReleased = true;
			notifyPropertyChanged(PROPERTY_IS_RELEASED, false, true);
		}
	}
	
	
	/**
	 * Remove event handler.
	 * @param eventKey Key of event.
	 * @param handler The event handler.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> eventKey, EventHandler<? super TEventArgs> handler)
	{
		// check state
		if(eventKey == null)
			throw new IllegalArgumentException("No event key.");
		if(handler == null)
			throw new IllegalArgumentException("No handler.");
		threadAccessCheck();
		
		// get event info
		EventInfo eventInfo = getEventInfo(eventKey, false);
		if(eventInfo != null)
		{
			// remove from handlers directly
			if(eventInfo.raisingCounter == 0)
				removeEventHandlerInternal(eventKey, eventInfo, handler);

			// remove from adding list
			else if(eventInfo.addingHandlers != null && eventInfo.addingHandlers.remove(handler))
			{
				if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
					Log.d(TAG, "[Event] " + eventKey.name + " : Remove [Pending-Add] " + handler);
			}

			// add to removing list
			else
			{
				if(eventInfo.removingHandlers == null)
					eventInfo.removingHandlers = new ArrayList<EventHandler<?>>();
				if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
					Log.d(TAG, "[Event] " + eventKey.name + " : Remove [Pending] " + handler);
				eventInfo.removingHandlers.add(handler);
			}
		}
	}
	
	
	// Internal method for removing event handler.
	private <TEventArgs extends EventArgs> void removeEventHandlerInternal(EventKey<TEventArgs> eventKey, EventInfo eventInfo, EventHandler<? super TEventArgs> handler)
	{
		// prepare
		if(eventInfo == null)
			eventInfo = getEventInfo(eventKey, false);
		if(eventInfo == null)
			return;

		// check handler list
		List<EventHandler<?>> handlers = eventInfo.handlers;
		if(handlers == null)
			return;

		// remove from list
		int handlerIndex = handlers.indexOf(handler);
		if(handlerIndex >= 0)
		{
			if((eventInfo.logFlags & LOG_EVENT_HANDLERS) != 0)
				Log.d(TAG, "[Event] " + eventKey.name + " : Remove [" + handlerIndex + "] " + handler);
			handlers.remove(handlerIndex);
		}
	}

	
	/**
	 * Remove property-changed call-back.
	 * @param propertyKey Key of property.
	 * @param callback The property-changed call-back.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> propertyKey, PropertyChangedCallback<? super TValue> callback)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		if(callback == null)
			throw new IllegalArgumentException("No call-back.");
		threadAccessCheck();
		
		// get property info
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, true, false);
		if(propertyInfo != null)
		{
			// remove from call-back list directly
			if(propertyInfo.valueChangingCounter == 0)
				removePropertyChangedCallbackInternal(propertyKey, propertyInfo, callback);
			
			// remove from adding list
			else if(propertyInfo.addingChangedCallbacks != null && propertyInfo.addingChangedCallbacks.remove(callback))
			{
				if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
					Log.d(TAG, "[Property] " + propertyKey.name + " : Remove [Pending-Add] " + callback);
			}
			
			// add to removing list
			else
			{
				if(propertyInfo.removingChangedCallbacks == null)
					propertyInfo.removingChangedCallbacks = new ArrayList<PropertyChangedCallback<?>>();
				if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
					Log.d(TAG, "[Property] " + propertyKey.name + " : Remove [Pending] " + callback);
				propertyInfo.removingChangedCallbacks.add(callback);
			}
		}
	}
	
	
	// Internal method for removing property-changed call-back.
	@SuppressWarnings("unchecked")
	private <TValue> boolean removePropertyChangedCallbackInternal(PropertyKey<TValue> propertyKey, PropertyInfo propertyInfo, PropertyChangedCallback<? super TValue> callback)
	{
		// prepare
		if(propertyInfo == null)
			propertyInfo = m_Properties.get(propertyKey.id);
		if(propertyInfo == null)
			return false;

		// check call-back list
		List<PropertyChangedCallback<?>> callbacks = propertyInfo.changedCallbacks;
		if(callbacks == null)
			return false;

		// remove from list
		int callbackIndex = callbacks.indexOf(callback);
		if(callbackIndex >= 0)
		{
			if((propertyInfo.logFlags & LOG_PROPERTY_CALLBACKS) != 0)
				Log.d(TAG, "[Property] " + propertyKey.name + " : Remove [" + callbackIndex + "] " + callback);
			callbacks.remove(callbackIndex);
			return true;
		}

		// not found
		return false;
	}
	
	
	/**
	 * Reset property value to default.
	 * @param propertyKey Key of property.
	 * @return Whether value is changed or not.
	 */
	protected <TValue> boolean resetProperty(PropertyKey<TValue> propertyKey)
	{
		if (propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		// The read-only check is skipped, so read-only properties can be reset as well.
		return setPropertyInternal(propertyKey, propertyKey.defaultValue, false);
	}


	/**
	 * Set property value.
	 * @param propertyKey Key of property.
	 * @param value New value.
	 * @return Whether value is changed or not.
	 */
	@Override
	public <TValue> boolean setProperty(PropertyKey<TValue> propertyKey, TValue value)
	{
		return setPropertyInternal(propertyKey, value, true);
	}
	
	
	// Internal method for updating property value.
	private <TValue> boolean setPropertyInternal(PropertyKey<TValue> propertyKey, TValue value, boolean checkReadOnly)
	{
		// check state
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");
		// Checks run in this order: calling thread, read-only flag (bit 2), value type, then
		// non-null flag (bit 1). Only resetProperty and setReadOnlyProperty skip the read-only
		// check.
		threadAccessCheck();
		// flag 2: read-only property
		if(checkReadOnly && (propertyKey.flags & 2) != 0)
			throw new IllegalAccessError("Read-only property.");
		if(value != null)
		{
			if(!propertyKey.valueClass.isAssignableFrom(value.getClass()))
				throw new IllegalArgumentException("Value '" + value + "' cannot be cast to " + propertyKey.valueClass);
		}
		else
		{
			// flag 1: value cannot be null
			if((propertyKey.flags & 1) != 0)
				throw new IllegalArgumentException("Value cannot be null.");
		}
		
		// check value
		TValue oldValue = getProperty(propertyKey);
		// The old value is read through getProperty, so bound fields are compared too. An equal
		// value, including both null, returns false without creating info or notifying anyone.
		if(checkEquality(oldValue, value))
			return false;
		
		// prepare property info
		PropertyInfo propertyInfo = getPropertyInfo(propertyKey, true, true);
		// The value is stored before notifying, so call-backs that read the property see the new
		// value.
		propertyInfo.setPropertyValue(value);
		
		// notify
		return notifyPropertyChanged(propertyKey, propertyInfo, oldValue, value);
	}
	
	
	/**
	 * Set value of read-only property.
	 * @param propertyKey Key of property.
	 * @param value New value.
	 * @return Whether value is changed or not.
	 */
	protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> propertyKey, TValue value)
	{
		// The released state may only change through release(), which sets m_IsReleased and sends
		// the notification together.
		if(propertyKey == PROPERTY_IS_RELEASED)
			throw new IllegalArgumentException("Cannot set value to " + PROPERTY_IS_RELEASED);
		return setPropertyInternal(propertyKey, value, false);
	}
	
	
	/**
	 * Throw exception if object has been released, with calling thread check.
	 */
	protected final void throwIfReleased()
	{
		throwIfReleased(true);
	}
	
	
	/**
	 * Throw exception if object has been released.
	 * @param checkCallingThread Whether to check calling thread or not.
	 */
	protected final void throwIfReleased(boolean checkCallingThread)
	{
		// Passing false skips only the thread check; the released check always runs.
		if(checkCallingThread)
			threadAccessCheck();
		if(m_IsReleased)
			throw new RuntimeException("Camera has been released");
	}
	
	
	// Information of an event.
	private static final class EventInfo
	{
		// List of adding handlers which will be added after quit raising event.
		public List<EventHandler<?>> addingHandlers;
		
		// List of event handlers.
		public List<EventHandler<?>> handlers;
		
		// Key of event.
		public final EventKey<?> eventKey;
		
		// Flags of logging.
		public int logFlags = LOG_EVENT_RAISE;
		
		// Counter of current raising event.
		public int raisingCounter;
		
		// List of removing handlers which will be removed after quit raising event.
		public List<EventHandler<?>> removingHandlers;
		
		// Initialize new EventInfo instance.
		public EventInfo(EventKey<?> eventKey)
		{
			// A new event info logs raise start and end by default (LOG_EVENT_RAISE). A property
			// info starts with no log flags.
			this.eventKey = eventKey;
		}
	}


	// Information of a property.
	private final class PropertyInfo
	{
		// List of adding call-backs which will be added after quit changing value.
		public List<PropertyChangedCallback<?>> addingChangedCallbacks;
		
		// List of call-backs of specific property value change.
		public List<PropertyChangedCallback<?>> changedCallbacks;
		
		// Property key.
		public final PropertyKey<?> propertyKey;
		
		// Property field.
		public Field propertyField;
		
		// Flags of logging.
		public int logFlags;
		
		// List of removing call-backs which will be removed after quit changing value.
		public List<PropertyChangedCallback<?>> removingChangedCallbacks;
		
		// Property value.
		private Object m_PropertyValue;
		
		// Counter of changing property value.
		public int valueChangingCounter;
		
		// Whether property value is changed during notifying event or not.
		public boolean isRecursiveValueChange;
		
		// Initialize new property info.
		public PropertyInfo(PropertyKey<?> propertyKey)
		{
			// A new property info starts at the key's default value. For bound properties this
			// stored value is not used, because reads and writes go to the field.
			this(propertyKey, propertyKey.defaultValue);
		}
		
		// Initialize new property info.
		public PropertyInfo(PropertyKey<?> propertyKey, Object value)
		{
			this.propertyKey = propertyKey;
			this.m_PropertyValue = value;
		}
		
		// Get property value, from field if bound.
		public final Object getPropertyValue()
		{
			if(propertyField == null)
				return m_PropertyValue;
			try
			{
				// PropertyInfo is an inner class so it can reach the bound field on the owning
				// object. Reflection failures are wrapped in a RuntimeException.
				return propertyField.get(BaseObject.this);
			}
			catch(Throwable ex)
			{
				throw new RuntimeException("Fail to get property from field '" + propertyField.getName() + "'", ex);
			}
		}
		
		// Set property value, to field if bound.
		public final void setPropertyValue(Object value)
		{
			if(propertyField == null)
				m_PropertyValue = value;
			else
			{
				try
				{
					propertyField.set(BaseObject.this, value);
				}
				catch(Throwable ex)
				{
					throw new RuntimeException("Fail to set property to field '" + propertyField.getName() + "'", ex);
				}
			}
		}
	}
}
