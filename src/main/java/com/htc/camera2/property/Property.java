package com.htc.camera2.property;

import android.os.SystemClock;
import android.util.Log;

import com.htc.camera2.ICloneable;
import com.htc.camera2.debug.Debugger;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Property with event notification.
 */
@SuppressWarnings("ConstantConditions")
public class Property<TValue>
{
	// Constants
	/**
	 * Flag to print property change logs.
	 */
	public static final int LOG_PROPERTY_CHANGE = 4;
	/**
	 * Flag to print binding logs.
	 */
	public static final int LOG_BINDING = 1;
	/**
	 * Flag to print callback logs.
	 */
	public static final int LOG_CALL_BACK = 2;
	/**
	 * Callback timing is measured only when this debug flag is set.
	 */
	private static final boolean PROFILE_CHANGE_CALLBACKS = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	private static final String TAG = "Property";

	// Static variables
	private static boolean printBindingLogs = true;
	private static boolean printCallbackLogs = false;
	private static boolean printValueChangedLogs = false;
	/**
	 * Built once by the static block and copied into each instance at construction, so
	 * enableLogs() changes a single property only.
	 */
	private static int m_DefaultLogFlags;
	/**
	 * Flag for options of creating property.
	 * <br>A thread-safe property can be accessed by any thread.
	 */
	public static final int FLAG_MULTIPLE_THREAD = 4;
	/**
	 * Flag for options of creating property.
	 * <br>A property cannot be initialized as NULL. Once it was assigned as non-NULL, it will be not able to set back to NULL.
	 */
	public static final int FLAG_NOT_NULL = 2;
	/**
	 * Flag for options of creating property.
	 * <br>A secure property will clone value for reader in order to keep data safe.
	 * In that case, Clone() method of value instance will be called.
	 */
	public static final int FLAG_SECURE = 0x8;
	/**
	 * Flag for options of creating property.
	 * <br>Before creating property, current owner object need to be specified.
	 * It will avoid changing property by other object accidentally.
	 */
	public static final int FLAG_WRITABLE = 0x1;


	// Build default log flags
	static
	{
		if (printBindingLogs)
			m_DefaultLogFlags |= LOG_BINDING;
		if (printCallbackLogs)
			m_DefaultLogFlags |= LOG_CALL_BACK;
		if (printValueChangedLogs)
			m_DefaultLogFlags |= LOG_PROPERTY_CHANGE;
	}


	// Public members
	/**
	 * Name of this property.
	 */
	public final String name;
	/**
	 * Flags of this property.
	 */
	public final int flags;


	// Private members
	private ArrayList<PropertyChangedCallback<? super TValue>> m_AddingCallbacks;
	/**
	 * A property has at most one source it copies values from.
	 */
	private Property<TValue> m_BindingSource;
	/**
	 * Maps each target property to the owner key used when writing to it.
	 */
	private Hashtable<Property<TValue>, Object> m_BindingTargets;
	private ArrayList<PropertyChangedCallback<? super TValue>> m_ChangedCallbacks;
	/**
	 * Null means any thread may access the property, which applies only with FLAG_MULTIPLE_THREAD.
	 */
	private final Thread m_CreationThread;
	private boolean m_IsDestroyed;
	private final Object m_OwnerKey;
	/**
	 * While notifications run, additions and removals wait in these lists and are applied by the
	 * outermost onValueChanged().
	 */
	private ArrayList<PropertyChangedCallback<? super TValue>> m_RemovingCallbacks;
	private TValue m_Value;
	/**
	 * Nesting depth of onValueChanged() calls. While it is above 0, m_ChangedCallbacks is not
	 * modified directly, so the notify loop can index it safely.
	 */
	private volatile int m_ValueChangingCounter;
	private int m_LogFlags;


	/**
	 * Initialize new Property instance.
	 * @param name Name of this property.
	 * @param flags Flags (see FLAG_ constants).
	 * @param ownerKey Owner object.
	 * @param initialValue Initial value.
	 * @exception IllegalArgumentException <em>name</em> or <em>ownerKey</em> is NULL, or <em>initialValue</em> is NULL while FLAG_NOT_NULL was specified 
	 */
	public Property(String name, int flags, Object ownerKey, TValue initialValue)
	{
		this(Thread.currentThread(), name, flags, ownerKey, initialValue);
	}


	/**
	 * Initialize new Property instance.
	 * @param creationThread Thread which is allowed to access this property.
	 * @param name Name of this property.
	 * @param flags Flags (see FLAG_ constants).
	 * @param ownerKey Owner object.
	 * @param initialValue Initial value.
	 * @exception IllegalArgumentException <em>name</em> or <em>ownerKey</em> is NULL, or <em>initialValue</em> is NULL while FLAG_NOT_NULL was specified 
	 */
	public Property(Thread creationThread, String name, int flags, Object ownerKey, TValue initialValue)
	{
		// initialize
		m_LogFlags = m_DefaultLogFlags;
		
		// validate parameters
		if (name == null)
		{
			Debugger.printArgumentNullLog("name");
			throw new IllegalArgumentException();
		}
		else if (ownerKey == null)
		{
			Debugger.printArgumentNullLog("ownerKey");
			throw new IllegalArgumentException();
		}
		else if ((flags & FLAG_NOT_NULL) != 0 && initialValue == null)
		{
			Log.e(TAG, "FLAG_NOT_NULL flag is set, but initial value is NULL");
			throw new IllegalArgumentException();
		}
		// Without FLAG_MULTIPLE_THREAD a thread is always recorded, defaulting to the caller.
		if ((flags & FLAG_MULTIPLE_THREAD) == 0 && creationThread == null)
			creationThread = Thread.currentThread();

		// set default values
		this.name = name;
		this.flags = flags;
		// Multi-thread properties keep no thread, so threadAccessCheck() passes for any caller.
		m_CreationThread = ((flags & FLAG_MULTIPLE_THREAD) != 0 ? null : creationThread);
		m_OwnerKey = ownerKey;
		m_Value = initialValue;
	}


	/**
	 * Add binding to property.
	 * @param target Target property instance of specified source property instance's binding.
	 * @param targetOwnerKey Owner key of target property instance.
	 */
	private void addBinding(final Property<TValue> target, final Object targetOwnerKey)
	{
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
			this.addBindingInternal(target, targetOwnerKey);
		else
		{
			synchronized (this)
			{
				this.addBindingInternal(target, targetOwnerKey);
			}
		}
	}


	// Add binding to property internal
	private void addBindingInternal(final Property<TValue> target, final Object targetOwnerKey)
	{
		// create target list
		if (m_BindingTargets == null)
			m_BindingTargets = new Hashtable<>();

		// add binding
		m_BindingTargets.put(target, targetOwnerKey);

		// set current value
		target.setValue(targetOwnerKey, m_Value);
	}


	/**
	 * Add changed event call-back.
	 * @param callback call-back to add.
	 * @exception IllegalArgumentException <em>callback</em> is NULL
	 */
	public void addChangedCallback(PropertyChangedCallback<? super TValue> callback)
	{
		// check parameter
		if (callback == null)
		{
			Debugger.printArgumentNullLog("callback");
			throw new IllegalArgumentException();
		}
		else if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
		{
			this.threadAccessCheck();
			this.addChangedCallbackInternal(callback);
		}
		else
		{
			synchronized (this)
			{
				this.addChangedCallbackInternal(callback);
			}
		}
	}


	// Internal add call-back
	private void addChangedCallbackInternal(PropertyChangedCallback<? super TValue> callback)
	{
		// check state
		if (this.m_IsDestroyed)
		{
			Log.e(TAG, "Property '" + this.name + "' is destroyed, cannot add changed call-back");
			return;
		}

		// add call-back
		if (this.m_ValueChangingCounter <= 0)
		{
			if (this.m_ChangedCallbacks == null)
				this.m_ChangedCallbacks = new ArrayList<>();
			// Duplicates are allowed. A callback added twice is called twice, and each remove
			// takes out only one entry.
			this.m_ChangedCallbacks.add(callback);
		}
		else if (this.m_RemovingCallbacks == null || !this.m_RemovingCallbacks.remove(callback))
		{
			// During notification, adding a callback that is pending removal only cancels the
			// removal. Otherwise the addition is queued until notification ends.
			if (this.m_AddingCallbacks == null)
				this.m_AddingCallbacks = new ArrayList<>();
			this.m_AddingCallbacks.add(callback);
		}
		if ((this.m_LogFlags & LOG_CALL_BACK) != 0)
			Log.d(TAG, "[" + this.name + "] add call-back " + callback);
	}


	/**
	 * Bind to other property. It will setup one-way binding, target property instance will receive value changed event called by source property instance.
	 * @param source Source property to bind to property of this object.
	 * @param ownerKey Owner key of this property instance.
	 * @exception IllegalArgumentException <em>source</em> is NULL or source refers to this property instance.
	 */
	public final void bind(Property<TValue> source, Object ownerKey)
	{
		this.bind(source, null, ownerKey, PropertyBindingMode.OneWay);
	}


	/**
	 * Bind to other property, and specific binding mode.
	 * @param source Source property to bind to property of this object.
	 * @param sourceOwnerKey Owner key of source property instance.
	 * @param ownerKey Owner key of this property instance.
	 * @param bindingMode Binding mode (which property instance receive value changed event called by the other).
	 * @exception IllegalArgumentException <em>source</em> is NULL or source refers to this property instance.
	 */
	public final void bind(Property<TValue> source, Object sourceOwnerKey, Object ownerKey, PropertyBindingMode bindingMode)
	{
		// check parameter
		if (source == null)
		{
			Debugger.printArgumentNullLog("source");
			throw new IllegalArgumentException();
		}
		else if (source == this)
		{
			Log.e(TAG, "Cannot bind property to self");
			throw new IllegalArgumentException();
		}

		// source thread check
		source.threadAccessCheck();

		// bind
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
		{
			// Both the source and this property must be accessible from the calling thread.
			this.threadAccessCheck();
			this.bindInternal(source, sourceOwnerKey, ownerKey, bindingMode);
		}
		else
		{
			synchronized (this)
			{
				this.bindInternal(source, sourceOwnerKey, ownerKey, bindingMode);
			}
		}
	}
	

	// Bind internal
	private void bindInternal(Property<TValue> source, Object sourceOwnerKey, Object ownerKey, PropertyBindingMode bindingMode)
	{
		// check state
		if (this.m_IsDestroyed)
		{
			Log.e(TAG, "Property '" + this.name + "' is destroyed, cannot create binding");
			return;
		}
		
		// bind
		switch (bindingMode)
		{
			case OneWay:
				if ((m_LogFlags & Property.LOG_BINDING) != 0)
					Log.d(TAG, "Create binding : [" + source.name + "] -----> [" + this.name + "]");
				this.bindToSource(source);
				break;
			case OneWayToSource:
				if ((m_LogFlags & Property.LOG_BINDING) != 0)
					Log.d(TAG, "Create binding : [" + source.name + "] <----- [" + this.name + "]");
				// The roles are reversed: the source becomes a target of this property.
				source.bindToSource(this);
				break;
			case TwoWay:
				if ((m_LogFlags & Property.LOG_BINDING) != 0)
					Log.d(TAG, "Create binding : [" + source.name + "] <----> [" + this.name + "]");
				// This cannot loop forever. The second binding pushes this property's value, which
				// equals the source's by now, back to the source, and an equal value triggers no
				// notification.
				this.bindToSource(source);
				source.bindToSource(this);
				break;
		}
	}


	/**
	 * Bind to source.
	 * @param source Source property instance.
	 */
	private void bindToSource(Property<TValue> source)
	{
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
			this.bindToSourceInternal(source);
		else
		{
			synchronized (this)
			{
				this.bindToSourceInternal(source);
			}
		}
	}


	// Bind to source internal
	private void bindToSourceInternal(Property<TValue> source)
	{
		// remove reference to current binding source
		if (m_BindingSource != null)
		{
			if ((m_LogFlags & Property.LOG_BINDING) != 0)
				Log.d(TAG, "Remove binding : [" + m_BindingSource.name + "] --/--> [" + this.name + "]");
			// Rebinding drops the previous source first, so only one source ever feeds this
			// property.
			m_BindingSource.removeBinding(this);
			m_BindingSource = null;
		}

		// create reference to new binding source
		if (source != null)
		{
			// The target's own owner key is registered, so writes from the source pass the
			// FLAG_WRITABLE check. addBinding() also pushes the source's current value right away.
			source.addBinding(this, this.m_OwnerKey);
			this.m_BindingSource = source;
		}
	}


	/**
	 * Check whether other property's value is same as this data-model's one or not.
	 * @param value Value to check.
	 * @return True if value equals to current one.
	 */
	@SuppressWarnings("EqualsBetweenInconvertibleTypes")
	public final boolean checkValueEquality(TValue value)
	{
		// Two nulls are equal. Otherwise equals() is called on whichever value is non-null.
		TValue currentValue = this.m_Value;
		if (currentValue != null)
			return currentValue.equals(value);
		else if (value != null)
			return value.equals(currentValue);
		return true;
	}


	/**
	 * Check whether owner key is same as this property or not.
	 * @param ownerKey Owner key to compare.
	 * @return True if owner key is same as this property.
	 */
	public final boolean checkOwnerKey(Object ownerKey)
	{
		// This uses equals(), while setValue() and verifyOwnerKey() compare by identity.
		// m_OwnerKey is never null because the constructor rejects it.
		return (m_OwnerKey.equals(ownerKey));
	}


	/**
	 * Clone current value using ICloneable.clone() method when property is marked as secure.
	 * Should override this method if you want to clone your own data object when property is marked as secure.
	 * @param value Value to be cloned.
	 * @return Cloned instance or same one.
	 */
	protected TValue cloneValue(TValue value) 
	{
		// Only ICloneable values are copied. Any other value is shared as-is even with
		// FLAG_SECURE.
		if (value instanceof ICloneable)
			return (TValue)((ICloneable)value).clone();
		return value;
	}


	// Create property
	public static <TValue> Property<TValue> create(String name, int flags, Object ownerKey, TValue initialValue)
	{
		return new Property<>(name, flags, ownerKey, initialValue);
	}


	/**
	 * Create read-only property.
	 * @param name Name of this property.
	 * @param ownerKey Owner object.
	 * @param initialValue Initial value.
	 * @return Created property instance.
	 * @exception IllegalArgumentException <em>name</em> or <em>ownerKey</em> is NULL, or <em>initialValue</em> is NULL 
	 */
	public static <TValue> Property<TValue> createAsReadOnly(String name, Object ownerKey, TValue initialValue)
	{
		// Only the holder of ownerKey can write, and null is rejected both at creation and on
		// later sets.
		return Property.<TValue>create(name, FLAG_WRITABLE | FLAG_NOT_NULL, ownerKey, initialValue);
	}


	/**
	 * Create read-only property of Boolean type.
	 * @param name Name of this property.
	 * @param ownerKey Owner object.
	 * @param initialValue Initial value.
	 * @return Created property instance.
	 * @exception IllegalArgumentException <em>name</em> or <em>ownerKey</em> is NULL 
	 */
	public static Property<Boolean> createAsReadOnlyBoolean(String name, Object ownerKey, boolean initialValue)
	{
		return Property.createAsReadOnly(name, ownerKey, initialValue);
	}
	

	/**
	 * Create read-only property of Boolean type.
	 * @param name Name of this property.
	 * @param ownerKey Owner object.
	 * @return Created property instance.
	 * @exception IllegalArgumentException <em>name</em> or <em>ownerKey</em> is NULL 
	 */
	public static Property<Boolean> createAsReadOnlyBoolean(String name, Object ownerKey)
	{
		return Property.createAsReadOnlyBoolean(name, ownerKey, false);
	}


	/**
	 * Destroy all properties which have been created by specific owner instance. Currently does nothing.
	 * @param ownerKey Owner object.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void destroyAllProperties(Object ownerKey)
	{
	}


	/**
	 * Enable log flags.
	 * @param logFlags Log flags.
	 */
	public final void enableLogs(int logFlags)
	{
		m_LogFlags |= logFlags;
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) 
	{
		if (o instanceof Property<?>)
			return this.equals((Property<TValue>)o);
		// A non-Property argument is compared against this property's value.
		return this.checkValueEquality((TValue) o);
	}


	/**
	 * Check whether 2 properties are equal or not.
	 * @param property Property to compare.
	 * @return Return true if 2 properties are equal.
	 */
	public boolean equals(Property<TValue> property) 
	{
		// Only values are compared. Names, flags and owners are ignored.
		return property == null ? false : this.checkValueEquality(property.m_Value);
	}


	/**
	 * Get value. If property is marked as secure, a cloned value is returned.
	 * @return Value.
	 */
	public TValue getValue()
	{
		// With FLAG_SECURE every read produces a new clone.
		return (this.flags & FLAG_SECURE) != 0 ? this.cloneValue(this.m_Value) : this.m_Value;
	}


	/**
	 * Is NULL or not. 
	 * @return True if inner value is null.
	 */
	public final boolean isNull()
	{
		return (m_Value == null);
	}


	/**
	 * Check whether property value is equals or not .
	 * @param value Value to be checked for equality.
	 * @return True if value equals to current one.
	 */
	@SuppressWarnings("EqualsBetweenInconvertibleTypes")
	public final boolean isValueEquals(TValue value)
	{
		return (this.m_Value != null ? this.m_Value.equals(value) : (value != null ? value.equals(this.m_Value) : true));
	}


	// On value changed
	@SuppressWarnings("Convert2streamapi")
	protected void onValueChanged(TValue oldValue, TValue newValue)
	{
		// notify call-backs
		++this.m_ValueChangingCounter;
		try
		{
			if (this.m_ChangedCallbacks != null && this.m_ChangedCallbacks.size() > 0)
			{
				// create event args
				if ((this.flags & FLAG_SECURE) != 0)
					newValue = this.cloneValue(newValue);
				// One event object is shared by all callbacks. With FLAG_SECURE the cloned
				// newValue is also what gets pushed to binding targets.
				PropertyChangedEventArgs<TValue> e = new PropertyChangedEventArgs<>(this, oldValue, newValue);

				// notify
				for (int i = 0, count = this.m_ChangedCallbacks.size(); i < count; ++i)
				{
					// check state
					if (this.m_IsDestroyed)
					{
						Log.w(TAG, "[" + this.name + "] is destroyed while notifying call-backs");
						break;
					}
					// count is fixed before the loop. This is valid because additions and removals
					// are deferred while the counter is positive. A callback removed mid-loop is
					// still called in this round.
					PropertyChangedCallback<TValue> callback = (PropertyChangedCallback<TValue>)this.m_ChangedCallbacks.get(i);
					
					// notify call-back
					if ((m_LogFlags & LOG_CALL_BACK) != 0)
						Log.d(TAG, "[" + this.name + "] call-back to " + callback);
					long t = PROFILE_CHANGE_CALLBACKS ? SystemClock.elapsedRealtime() : 0;
					callback.onPropertyChanged(this, e);
					if (PROFILE_CHANGE_CALLBACKS)
					{
						t = SystemClock.elapsedRealtime() - t;
						// Only callbacks that take longer than 10 ms are logged.
						if (t > 10)
							Log.w(TAG, "[" + this.name + "]  Take " + t + " ms to call " + callback);
					}
				}
				
			}
	
			// update binding target properties
			if (this.m_BindingTargets != null)
			{
				// Each target is written with its registered owner key. Hashtable iteration order
				// is unspecified, so targets are updated in no fixed order.
				for (Map.Entry<Property<TValue>, Object> entry : this.m_BindingTargets.entrySet())
				{
					// check state
					if (this.m_IsDestroyed)
					{
						Log.w(TAG, "[" + this.name + "] is destroyed while updating bound properties");
						break;
					}
					
					// set value to binding target
					entry.getKey().setValue(entry.getValue(), newValue);
				}
			}
		}
		finally
		{
			// process pending call-backs
			if (this.m_ValueChangingCounter <= 1)
			{
				// process removing call-backs
				if (this.m_RemovingCallbacks != null && this.m_RemovingCallbacks.size() > 0)
				{
					// Pending lists are applied only by the outermost notification (counter
					// 1). Nested notifications leave them queued.
					for (int i = this.m_RemovingCallbacks.size() - 1; i >= 0; --i)
						this.m_ChangedCallbacks.remove(this.m_RemovingCallbacks.get(i));
					this.m_RemovingCallbacks.clear();
				}

				// process adding call-backs
				if (this.m_AddingCallbacks != null && this.m_AddingCallbacks.size() > 0)
				{
					if (this.m_ChangedCallbacks == null)
						this.m_ChangedCallbacks = new ArrayList<>();
					for (int i = 0, count = this.m_AddingCallbacks.size(); i < count; ++i)
						this.m_ChangedCallbacks.add(this.m_AddingCallbacks.get(i));
					this.m_AddingCallbacks.clear();
				}
			}
			// The decrement sits in finally so that an exception thrown by a callback cannot leave
			// the counter raised, which would keep deferring every later add and remove.
			--this.m_ValueChangingCounter;
		}
	}


	/**
	 * Remove binding from property.
	 * @param target Target property instance.
	 */
	private void removeBinding(Property<TValue> target)
	{
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
			this.removeBindingInternal(target);
		else
		{
			synchronized (this)
			{
				this.removeBindingInternal(target);
			}
		}
	}


	// Remove binding internal
	private void removeBindingInternal(Property<TValue> target)
	{
		if (this.m_BindingTargets != null)
		{
			// remove
			if (this.m_BindingTargets.remove(target) != null)
			{
				// check count
				if (this.m_BindingTargets.size() == 0)
					this.m_BindingTargets = null;
			}
		}
	}


	/**
	 * Remove changed call-back.
	 * @param callback Call-back to remove.
	 * @exception IllegalArgumentException <em>callback</em> is NULL
	 */
	public boolean removeChangedCallback(PropertyChangedCallback<? super TValue> callback)
	{
		// check parameter
		if (callback == null)
		{
			Debugger.printArgumentNullLog("callback");
			throw new IllegalArgumentException();
		}

		// remove call-back
		boolean result;
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
		{
			this.threadAccessCheck();
			result = this.removeChangedCallbackInternal(callback);
		}
		else
		{
			synchronized (this)
			{
				result = this.removeChangedCallbackInternal(callback);
			}
		}

		// complete
		return result;
	}
	

	// Remove changed call-back internal
	private boolean removeChangedCallbackInternal(PropertyChangedCallback<? super TValue> callback)
	{
		// check state
		if (this.m_IsDestroyed)
			return false;
		else if (this.m_ChangedCallbacks == null)
			return false;
		
		// remove call-back
		boolean result = false;
		try
		{
			// When no notification is running, the last matching entry is removed immediately,
			// matched by identity.
			if (this.m_ValueChangingCounter <= 0)
			{
				// remove call-back
				for (int i = this.m_ChangedCallbacks.size() - 1; i >= 0; --i)
				{
					// check call-back
					PropertyChangedCallback<? super TValue> candCallback = this.m_ChangedCallbacks.get(i);
					if (candCallback == callback)
					{
						this.m_ChangedCallbacks.remove(i);
						result = true;
						break;
					}
				}
			}
			else if (this.m_AddingCallbacks != null && this.m_AddingCallbacks.remove(callback))
				result = true;
			else if (this.m_ChangedCallbacks.contains(callback))		// remove later after changed event
			{
				if (this.m_RemovingCallbacks == null)
					this.m_RemovingCallbacks = new ArrayList<>();
				// The callback stays in m_ChangedCallbacks until the outermost notification ends,
				// so it may still be called during the current round.
				this.m_RemovingCallbacks.add(callback);
				result = true;
			}
			if (result && (this.m_LogFlags & LOG_CALL_BACK) != 0)
				Log.d(TAG, "[" + this.name + "] remove call-back " + callback);
		}
		finally
		{
			// clear list
			if (this.m_ChangedCallbacks.size() == 0)
				this.m_ChangedCallbacks = null;
		}

		// complete
		return result;
	}
	
	
	/**
	 * Set value.
	 * @param value New value.
	 * @return True if value has been changed, false is equal to current value.
	 * @exception IllegalArgumentException Owner key is invalid, or FLAG_NOT_NULL flag is set but value is NULL
	 */
	public boolean setValue(TValue value)
	{
		// This passes a null owner key, so it throws for FLAG_WRITABLE properties.
		return this.setValue(null, value);
	}


	/**
	 * Set value.
	 * @param ownerKey Owner key.
	 * @param value New value.
	 * @return True if value has been changed, false is equal to current value.
	 * @exception IllegalArgumentException Owner key is invalid, or FLAG_NOT_NULL flag is set but value is NULL
	 * @exception IllegalStateException The property has been created in other thread and current thread is not that thread.
	 */
	public boolean setValue(Object ownerKey, TValue value)
	{
		// check owner key
		if ((this.flags & FLAG_WRITABLE) != 0 && ownerKey != this.m_OwnerKey)
		{
			// Owner keys are compared by identity here, not with equals().
			Log.e(TAG, "Invalid owner key to set value");
			throw new IllegalArgumentException();
		}
		else if ((this.flags & FLAG_NOT_NULL) != 0 && value == null)
		{
			Log.e(TAG, "Value cannot be NULL");
			throw new IllegalArgumentException();
		}
		
		// set value
		if ((this.flags & FLAG_MULTIPLE_THREAD) == 0)
		{
			this.threadAccessCheck();
			return this.setValueInternal(value, true);
		}
		else
		{
			synchronized (this)
			{
				return this.setValueInternal(value, true);
			}
		}
	}


	/**
	 * Set value to internal storage.
	 * @param value New value.
	 * @param checkEquality Whether two NULL values are treated as equal.
	 * @return True if value has been changed, false is equal to current value.
	 */
	protected final boolean setValueInternal(TValue value, boolean checkEquality)
	{
		// set new value
		boolean changed = false;
		TValue oldValue = this.m_Value;
		// With checkEquality true, null over null is not a change. With false, setting null over
		// null still notifies.
		if (!checkEquality || oldValue != null || value != null)
		{
			if (oldValue == null || !oldValue.equals(value))
			{
				// The check runs in both directions, so equals() returning true on either side
				// counts as no change.
				if (value == null || !value.equals(oldValue))
				{
					// clone value
					if ((this.flags & FLAG_SECURE) != 0)
						value = this.cloneValue(value);
					
					// set value
					this.m_Value = value;
					// m_Value is stored before callbacks run, so getValue() inside a callback
					// already returns the new value.
					changed = true;
					
					// log
					if ((m_LogFlags & Property.LOG_PROPERTY_CHANGE) != 0)
						Log.d(TAG, "[" + this.name + "] " + oldValue + " -> " + value);
					
					// notify changed event
					this.onValueChanged(oldValue, value);
				}
			}
		}
		return changed;
	}


	/**
	 * Verify whether current calling thread is same as property's thread or not.
	 * @exception IllegalStateException The property has been created in other thread and current thread is not that thread.
	 */
	protected final void threadAccessCheck()
	{
		if (m_CreationThread != null && m_CreationThread != Thread.currentThread())
			throw new IllegalStateException();
	}
	
	
	/**
	 * Get string result from value of this property.
	 * @return Result from toString() method on value of this property, or "null" if value is NULL.
	 */
	@Override
	public String toString() 
	{
		return this.m_Value != null ? this.m_Value.toString() : "null";
	}
	
	
	/**
	 * Check owner key before accessing writable property. Raise exception if owner keys do not match.
	 * @param ownerKey Owner key to verify.
	 * @exception IllegalAccessError Specificed owner key is invalid.
	 */
	protected final void verifyOwnerKey(Object ownerKey)
	{
		// This throws IllegalAccessError, an Error, unlike setValue(), which throws
		// IllegalArgumentException for a bad key.
		if ((this.flags & FLAG_WRITABLE) != 0 && this.m_OwnerKey != ownerKey)
			throw new IllegalAccessError();
	}
}
