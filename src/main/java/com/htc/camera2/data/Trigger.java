package com.htc.camera2.data;

import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;

/**
 * Trigger to check state of object property. Keep entered state when state of given object property is equal to given value.
 * @param <TValue> Type of object property.
 */
public class Trigger<TValue> extends TriggerBase
{
	/**
	 * Initialize new Trigger instance.
	 * @param object Object which property to check to.
	 * @param propertyKey Key of object property to check to.
	 * @param value Value of object property to check to.
	 */
	public Trigger(IPropertyOwner object, PropertyKey<TValue> propertyKey, TValue value)
	{
		// check owner
		if(object == null)
			throw new IllegalArgumentException("No property owner.");

		// check property key
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");

		// save property
		m_PropertyOwner = object;
		m_PropertyKey = propertyKey;
		// The value is not checked, so null is accepted as the target value. The callback is
		// registered before the initial check, so the trigger enters at once if the property
		// already matches.
		m_TargetValue = value;

		// add property changed callback
		object.addPropertyChangedCallback(propertyKey, m_PropertyChangedCallback);

		// check initial state
		checkState(object.getProperty(propertyKey));
	}


	/**
	 * Check entering state with given property value.
	 * @param propertyValue Given property value.
	 */
	private void checkState(TValue propertyValue)
	{
		// State changes only on a transition. A matching value while already entered leaves the
		// state as it is.
		if(this.isEntered())
		{
			if(!this.checkEquality(m_TargetValue, propertyValue))
				exit();
		}
		else if(this.checkEquality(m_TargetValue, propertyValue))
			enter();
	}


	/**
	 * Release trigger.
	 */
	@Override
	public void release()
	{
		// remove property changed callback
		m_PropertyOwner.removePropertyChangedCallback(m_PropertyKey, m_PropertyChangedCallback);

		// The callback is removed first, so no property change reaches checkState after the base
		// release.
		super.release();
	}


	// Private fields
	private final PropertyKey<TValue> m_PropertyKey;
	/**
	 * Field initializers run before the constructor body, so this callback exists when the
	 * constructor registers it.
	 */
	private final PropertyChangedCallback<TValue> m_PropertyChangedCallback = new PropertyChangedCallback<TValue>()
	{
		@Override
		public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
		{
			Trigger.this.checkState(e.newValue);
		}
		
		@Override
		public String toString()
		{
			return Trigger.this.toString() + "*";
		}
	};
	private final IPropertyOwner m_PropertyOwner;
	private final TValue m_TargetValue;
};
