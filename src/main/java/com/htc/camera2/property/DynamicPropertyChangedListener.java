package com.htc.camera2.property;

import java.lang.reflect.Field;

/**
 * Listen to property changes which can be dynamic change on object tree.
 * @param <TValue> Type of property.
 */
public abstract class DynamicPropertyChangedListener<TValue>
{
	// Variables
	private final String[] m_PropertyNames;
	/**
	 * One entry per dot-separated segment, so "PresentMap.CurrentPresent" gives depth 2, and index
	 * i of the two arrays belongs to segment i.
	 */
	private final int m_PropertyDepth;
	private final Property<?>[] m_Properties;
	private final PropertyChangedCallback<?>[] m_PropertyChangedCallbacks;
	private Object m_Source;
	private TValue m_OldPropertyValue;
	
	
	/**
	 * Initialize new DynamicPropertyChangedListener instance.
	 * @param source Source object.
	 * @param propertyPath Path of property 
	 * (e.g. PresentMap.CurrentPresent for "CurrentPresent" of "PresentMap" field of source object).
	 */
	protected DynamicPropertyChangedListener(Object source, String propertyPath)
	{
		// check parameter
		if (source == null)
			throw new IllegalArgumentException("Source cannot be null");
		if (propertyPath == null)
			throw new IllegalArgumentException("Property path cannot be null");
		
		// save source
		m_Source = source;
		
		// split property names
		m_PropertyNames = propertyPath.split("\\.");
		m_PropertyDepth = m_PropertyNames.length;
		m_Properties = new Property<?>[m_PropertyDepth];
		m_PropertyChangedCallbacks = new PropertyChangedCallback<?>[m_PropertyDepth];
		
		// create call-backs
		for (int i = m_PropertyDepth - 1; i >= 0; --i)
		{
			// The callback needs its own copy of the loop index because i keeps changing after the
			// callback is created.
			final int currentDepth = i;
			m_PropertyChangedCallbacks[i] = new PropertyChangedCallback<Object>()
			{
				@Override
				public void onPropertyChanged(Property<Object> property, PropertyChangedEventArgs<Object> e)
				{
					// notify in last property
					if (currentDepth == m_PropertyDepth - 1)
					{
						// A change at the leaf carries exact old and new values. Recording the new
						// one here lets later changes higher in the chain be compared against it.
						m_OldPropertyValue = (TValue)e.newValue;
						DynamicPropertyChangedListener.this.onPropertyChanged((TValue)e.oldValue, (TValue)e.newValue);
					}
					
					// property changing
					else
					{
						// change call-backs
						detachPropertyChangedCallback(currentDepth);
						// This callback is removed and added again while it is being notified.
						// Property defers the removal, and the re-add cancels that pending
						// removal, so the callback stays registered exactly once.
						attachPropertyChangedCallback(currentDepth);
						
						// check new value
						TValue newValue = getPropertyValue();
						// Old and new values are treated as equal if equals() holds in both
						// directions or both are null. In that case a change in the middle of the
						// chain is not reported.
						if ((m_OldPropertyValue == null || m_OldPropertyValue.equals(newValue)) && (newValue == null || newValue.equals(m_OldPropertyValue)))
							return;
						
						// notify for new property
						TValue oldValue = m_OldPropertyValue;
						m_OldPropertyValue = newValue;
						DynamicPropertyChangedListener.this.onPropertyChanged(oldValue, newValue);
					}
				}
				@Override
				public String toString() 
				{
					return (DynamicPropertyChangedListener.this.toString() + "*");
				}
			};
		}
		
		// start listen
		attachPropertyChangedCallback(0);
		
		// save current property value
		m_OldPropertyValue = this.getPropertyValue();
	}
	
	
	// Attach property-changed call-backs to properties
    @SuppressWarnings("unchecked")
	private void attachPropertyChangedCallback(int depth)
	{
    	// check depth
    	if (depth >= m_PropertyNames.length)
    		return;
    	
    	// get parent object
		Object parentObj;
		// At depth 0 the field is read from the source object. At deeper levels it is read from
		// the value of the property one level up.
		if (depth == 0)
			parentObj = m_Source;
		else
		{
			Property<?> prop = m_Properties[depth - 1];
	    	if (prop != null)
	    		parentObj = prop.getValue();
	    	else
	    		parentObj = null;
	    	// This level and everything below it stay unattached, so getPropertyValue() returns
	    	// null until an upper property gets a non-null value.
	    	if (parentObj == null)	// property chain is broken
	    		return;
		}
    	
		// get property by reflection
    	Property<Object> property;
    	try
    	{
    		// get property
	    	Field field = parentObj.getClass().getField(m_PropertyNames[depth]);
	    	Object obj = field.get(parentObj);
	    	if (obj != null)
	    		property = (Property<Object>)obj;
	    	else
	    		property = null;
	    	// A null is stored too, so a later detach skips this level.
	    	m_Properties[depth] = property;
    	}
    	catch (Throwable ex)
    	{
    		throw new RuntimeException("Property '" + m_PropertyNames[depth] + "' is not found", ex);
    	}
    	
    	// attach call-back
    	if (property != null)
    	{
    		property.addChangedCallback((PropertyChangedCallback<Object>)m_PropertyChangedCallbacks[depth]);
    		// Attachment continues one level deeper only after this level has a property to read
    		// from.
    		attachPropertyChangedCallback(depth + 1);
    	}
	}
	
	
	// Detach property-changed call-backs from properties
    @SuppressWarnings("unchecked")
	private void detachPropertyChangedCallback(int depth)
	{
    	// check depth
    	if (depth >= m_PropertyNames.length)
    		return;
    	
    	// detach from leaf-level
    	detachPropertyChangedCallback(depth + 1);
    	
    	// detach from property
    	if (m_Properties[depth] != null)
    	{
    		// Removal uses the same callback instance that was attached at this depth.
    		m_Properties[depth].removeChangedCallback((PropertyChangedCallback<Object>)m_PropertyChangedCallbacks[depth]);
    		m_Properties[depth] = null;
    	}
	}
	
	
    // Get value of property
    @SuppressWarnings("unchecked")
	private TValue getPropertyValue()
    {
    	// Only the last segment's property supplies the value.
    	Property<TValue> property = (Property<TValue>)m_Properties[m_PropertyDepth - 1];
    	if (property != null)
    		return property.getValue();
    	return null;
    }
	
	
    /**
     * Release all resources.
     */
    public void release()
    {
    	// check state
    	if (m_Source == null)
    		return;
    	
    	// detach call-backs
    	detachPropertyChangedCallback(0);
    	
    	// release property information
    	m_Source = null;
    	// m_Source being null marks the listener as released, so further release() calls do
    	// nothing.
    	m_OldPropertyValue = null;
    }
	
	
	/**
	 * Called when property changed.
	 * @param oldValue Old value, NULL if source or property is not available.
	 * @param newValue New value, NULL if source or property is not available.
	 */
	protected abstract void onPropertyChanged(TValue oldValue, TValue newValue);
}
