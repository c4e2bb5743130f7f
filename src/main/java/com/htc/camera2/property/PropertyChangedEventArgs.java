package com.htc.camera2.property;

import com.htc.camera2.event.EventArgs;

/**
 * Property changed event data.
 * @param <TValue> Type of property value.
 */
public class PropertyChangedEventArgs<TValue> extends EventArgs
{
	/**
	 * Property instance.
	 */
	public final Property<TValue> property;
	/**
	 * Old value.
	 */
	public final TValue oldValue; 
	/**
	 * New value.
	 */
	public final TValue newValue;

	/**
	 * Initialize new PropertyChangedEventArgs instance.
	 * @param property Property instance.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 */
	public PropertyChangedEventArgs(Property<TValue> property, TValue oldValue, TValue newValue) 
	{
		// The references are kept as given. With FLAG_SECURE, newValue is a clone, while oldValue
		// is the instance that was stored before.
		this.property = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
