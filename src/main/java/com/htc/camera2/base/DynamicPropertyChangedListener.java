/*
 * Follows a chain of nested properties, such as A.B.C, from a root owner and reports changes to
 * the value at the end of the chain. Level i has a source in m_Sources and a key in
 * m_PropertyKeys, and the value of level i's property becomes the source of level i+1. Attaching
 * walks down from a level and registers one callback per level; detaching unhooks from the deepest
 * level up. When an intermediate property changes, its callback rebuilds the levels below it and
 * raises a synthetic change if the final value differs from the cached one.
 */
package com.htc.camera2.base;

/**
 * Listener for dynamic property.
 */
public abstract class DynamicPropertyChangedListener<TValue> extends BaseObject
{
	private final int m_PropertyDepth;
	/**
	 * Non-null only when the path constructor is used. In that case, keys below level 0 are looked
	 * up by name when attaching and dropped when detaching.
	 */
	private final String[] m_PropertyNames;
	private final PropertyKey<?>[] m_PropertyKeys;
	/**
	 * Owner at each depth. Index 0 is the root source; deeper entries are filled by attach and set
	 * back to null by detach.
	 */
	private final IPropertyOwner[] m_Sources;
	private final PropertyChangedCallback<?>[] m_PropertyChangedCallbacks;
	/**
	 * Last final value that was reported or read. Intermediate changes are compared against it so
	 * that no notification is raised when the final value is unchanged.
	 */
	private TValue m_OldPropertyValue;


	/**
	 * Initialize new DynamicPropertyChangedListener instance.
	 * @param source Source object, cannot be null.
	 * @param propertyPath Dot-separated path of property names.
	 */
	@Deprecated
	protected DynamicPropertyChangedListener(IPropertyOwner source, String propertyPath)
	{
		// check parameters
		if(source == null)
			throw new IllegalArgumentException("Source cannot be null");
		if(propertyPath == null)
			throw new IllegalArgumentException("Property path cannot be null");

		// initialize
		m_PropertyNames = propertyPath.split("\\.");
		// Example: the path "A.B.C" splits into three names, giving depth 3 with sources and keys
		// indexed 0 to 2.
		m_PropertyDepth = m_PropertyNames.length;
		m_Sources = new IPropertyOwner[m_PropertyDepth];
		m_Sources[0] = source;
		// All key slots start as null, so the level 0 key is also resolved by name during the
		// first attach.
		m_PropertyKeys = new PropertyKey[m_PropertyDepth];

		// create callbacks
		m_PropertyChangedCallbacks = new PropertyChangedCallback[m_PropertyDepth];
		// Each callback captures its own depth, so it can tell whether it sits at the final level
		// or at an intermediate one.
		for(int depth = m_PropertyDepth - 1 ; depth >= 0 ; -- depth)
		{
			final int currentDepth = depth;
			m_PropertyChangedCallbacks[depth] = new PropertyChangedCallback()
			{
				@SuppressWarnings("unchecked")
				public void onPropertyChanged(Object sender, PropertyKey propertyKey, PropertyChangeEventArgs e)
				{
					// At the final level the event already carries the new value, so the value is
					// cached and the event is forwarded unchanged.
					if(currentDepth == m_PropertyDepth - 1) // last nested key
					{
						m_OldPropertyValue = (TValue)e.newValue;
						DynamicPropertyChangedListener.this.onPropertyChanged(propertyKey, (PropertyChangeEventArgs<TValue>)e);
					}
					else // not the last nested key
					{
						// Records the final owner before rebuilding, so a swapped owner can be
						// detected afterwards.
						IPropertyOwner oldOwner = m_Sources[m_PropertyDepth - 1];
						// Detaches and then re-attaches from this level, which rebuilds everything
						// below it from the new property value. Example: with path A.B.C, if B
						// changes (depth 1), the C callback moves from the old B value to the new
						// one.
						detachPropertyChangedCallback(currentDepth);
						attachPropertyChangedCallback(currentDepth);
						IPropertyOwner newOwner = m_Sources[m_PropertyDepth - 1];
						TValue newValue = getPropertyValue();
						if(oldOwner != newOwner)
							DynamicPropertyChangedListener.this.onPropertyOwnerOrKeyChanged(newOwner, (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1]);
						// If the owner swap leaves the final value equal to the cached one, no
						// change is reported.
						if(!checkEquality(m_OldPropertyValue, newValue))
						{
							TValue oldValue = m_OldPropertyValue;
							m_OldPropertyValue = newValue;
							PropertyKey<TValue> key = (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1];
							// The synthetic event reports the cached value as the old value and
							// the freshly read value as the new value.
							PropertyChangeEventArgs<TValue> e1 = new PropertyChangeEventArgs<TValue>(key, oldValue, newValue);
							DynamicPropertyChangedListener.this.onPropertyChanged(key, e1);
						}
					}
				}
				@Override
				public String toString()
				{
					return DynamicPropertyChangedListener.this.toString() + "*";
				}
			};
		}

		// attach callbacks
		attachPropertyChangedCallback(0);
		// Caches the starting value so the first intermediate change has something to compare
		// against. The value is null if any level could not be resolved.
		m_OldPropertyValue = getPropertyValue();
		IPropertyOwner lastSource = m_Sources[m_PropertyDepth - 1];
		// The owner hook runs during construction only when the chain reached a source at the
		// final level.
		if(lastSource != null)
			onPropertyOwnerOrKeyChanged(lastSource, (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1]);
	}
	
	/**
	 * Initialize new DynamicPropertyChangedListener instance.
	 * @param source Source object, cannot be null.
	 * @param keys Keys of property.
	 */
	protected DynamicPropertyChangedListener(IPropertyOwner source, PropertyKey<?> ... keys)
	{
		// check parameter
		if(source == null)
			throw new IllegalArgumentException("Source cannot be null");
		// An empty key array is rejected. A null array fails on this line with a
		// NullPointerException.
		if(keys.length == 0)
			throw new IllegalArgumentException("No properties");

		// initialize
		m_PropertyNames = null;
		m_PropertyDepth = keys.length;
		m_Sources = new IPropertyOwner[m_PropertyDepth];
		m_Sources[0] = source;
		// The array is cloned, so later changes to the caller's array do not alter the chain.
		// These keys stay fixed, because detach clears keys only when names are in use.
		m_PropertyKeys = keys.clone();

		// create callbacks
		m_PropertyChangedCallbacks = new PropertyChangedCallback[m_PropertyDepth];
		for(int i = m_PropertyDepth - 1 ; i >= 0 ; -- i)
		{
			final int currentDepth = i;
			m_PropertyChangedCallbacks[i] = new PropertyChangedCallback()
			{
				@SuppressWarnings("unchecked")
				public void onPropertyChanged(Object sender, PropertyKey propertyKey, PropertyChangeEventArgs e)
				{
					if(currentDepth == m_PropertyDepth - 1) // last nested key
					{
						m_OldPropertyValue = (TValue)e.newValue;
						DynamicPropertyChangedListener.this.onPropertyChanged(propertyKey, (PropertyChangeEventArgs<TValue>)e);
					}
					else // not the last nested key
					{
						IPropertyOwner oldOwner = m_Sources[m_PropertyDepth - 1];
						detachPropertyChangedCallback(currentDepth);
						attachPropertyChangedCallback(currentDepth);
						IPropertyOwner newOwner = m_Sources[m_PropertyDepth - 1];
						TValue newValue = getPropertyValue();
						if(oldOwner != newOwner)
							DynamicPropertyChangedListener.this.onPropertyOwnerOrKeyChanged(newOwner, (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1]);
						if(!checkEquality(m_OldPropertyValue, newValue))
						{
							TValue oldValue = m_OldPropertyValue;
							m_OldPropertyValue = newValue;
							PropertyKey<TValue> key = (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1];
							PropertyChangeEventArgs<TValue> e1 = new PropertyChangeEventArgs<TValue>(key, oldValue, newValue);
							DynamicPropertyChangedListener.this.onPropertyChanged(key, e1);
						}
					}
				}
			};
		}

		// attach callbacks
		attachPropertyChangedCallback(0);
		m_OldPropertyValue = getPropertyValue();
		IPropertyOwner lastSource = m_Sources[m_PropertyDepth - 1];
		if(lastSource != null)
			onPropertyOwnerOrKeyChanged(lastSource, (PropertyKey<TValue>)m_PropertyKeys[m_PropertyDepth - 1]);
	}
	
	
	// Attach property changed callback.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void attachPropertyChangedCallback(int propertyIndex)
	{
		// Recursion stops past the final level.
		if(propertyIndex >= m_PropertyDepth)
			return;

		// get source object
		IPropertyOwner source;
		if(propertyIndex == 0)
			source = m_Sources[propertyIndex];
		else
		{
			IPropertyOwner parentSource = m_Sources[propertyIndex - 1];
			// If the parent level is unresolved, this level and every deeper level stay detached.
			if(parentSource == null)
				return;
			// The parent's property value must be an IPropertyOwner; any other non-null value
			// throws ClassCastException here.
			source = (IPropertyOwner)parentSource.getProperty(m_PropertyKeys[propertyIndex - 1]);
		}
		
		// attach
		if(source != null)
		{
			m_Sources[propertyIndex] = source;

			// get property key
			PropertyKey<?> propertyKey;
			// Once the level 0 key is known it is reused. With names, it is null only until the
			// first lookup, because detach never clears index 0.
			if(propertyIndex == 0 && m_PropertyKeys[0] != null)
				propertyKey = m_PropertyKeys[0];
			else if(m_PropertyNames != null)
			{
				try
				{
					propertyKey = PropertyKey.findByName(source, m_PropertyNames[propertyIndex]);
					m_PropertyKeys[propertyIndex] = propertyKey;
				}
				catch (Throwable ex)
				{
					// A failed name lookup stops the attach with an unchecked exception naming the
					// property. Levels already attached keep their callbacks.
					throw new RuntimeException("Property '" + m_PropertyNames[propertyIndex] + "' is not found", ex);
				}
			}
			else
				propertyKey = m_PropertyKeys[propertyIndex];
			
			// add callback
			if(propertyKey != null)
			{
				source.addPropertyChangedCallback(propertyKey, (PropertyChangedCallback)m_PropertyChangedCallbacks[propertyIndex]);
				// Descends only after this level's callback is registered. A null key ends the
				// chain at this level.
				attachPropertyChangedCallback(propertyIndex + 1);
			}
		}
	}
	
	
	// Detach property changed callback, deepest level first.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void detachPropertyChangedCallback(int propertyIndex)
	{
		if(propertyIndex >= m_PropertyDepth)
			return;

		// detach nested callbacks
		detachPropertyChangedCallback(propertyIndex + 1);

		// remove callback
		if(m_PropertyKeys[propertyIndex] != null)
		{
			if(m_Sources[propertyIndex] != null)
			{
				m_Sources[propertyIndex].removePropertyChangedCallback((PropertyKey)m_PropertyKeys[propertyIndex], (PropertyChangedCallback)m_PropertyChangedCallbacks[propertyIndex]);
				// The root source at index 0 is kept so the chain can be attached again. Deeper
				// sources are cleared and read again on the next attach.
				if(propertyIndex > 0)
					m_Sources[propertyIndex] = null;
			}
			// Name-resolved keys below the root are dropped so they are looked up again against
			// the next owner.
			if(propertyIndex > 0 && m_PropertyNames != null)
				m_PropertyKeys[propertyIndex] = null;
		}
	}
	
	
	// Get property value.
	@SuppressWarnings("unchecked")
	protected final TValue getPropertyValue()
	{
		IPropertyOwner propertySource = m_Sources[m_PropertyDepth - 1];
		PropertyKey<?> propertyKey = m_PropertyKeys[m_PropertyDepth - 1];
		// Returns null when the last level is unresolved, which looks the same as a property whose
		// value is null.
		if(propertySource == null || propertyKey == null)
			return null;
		
		return (TValue)propertySource.getProperty(propertyKey);
	}


	/**
	 * Called when property owner or property key changed.
	 * @param propertyOwner Current property owner.
	 * @param propertyKey Current property key.
	 */
	protected void onPropertyOwnerOrKeyChanged(IPropertyOwner propertyOwner, PropertyKey<TValue> propertyKey)
	{}


	/**
	 * Called when specific property changed.
	 * @param key Property key.
	 * @param e Event arguments.
	 */
	protected abstract void onPropertyChanged(PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e);
	
	
	@Override
	public void release()
	{
		// release event handlers from sources
		detachPropertyChangedCallback(0);
		// After all levels are detached, the root source and key are cleared as well, so the
		// listener no longer refers to the chain.
		m_Sources[0] = null;
		m_PropertyKeys[0] = null;
		
		// clear temporary values
		m_OldPropertyValue = null;
		
		// call super
		super.release();
	}
}
