package com.htc.camera2.base;

/**
 * Event arguments when property changed.
 */
public class PropertyChangeEventArgs<TValue> extends EventArgs
{
	/**
	 * Old value (before setting).
	 */
	public final TValue oldValue;
	/**
	 * New value (after setting).
	 */
	public final TValue newValue;
	/**
	 * Key of property.
	 */
	public final PropertyKey<TValue> propertyKey;


	/**
	 * Initialize new PropertyChangeEventArgs instance.
	 * @param key Property key.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 */
	public PropertyChangeEventArgs(PropertyKey<TValue> key, TValue oldValue, TValue newValue)
	{
		// initialize
		this.propertyKey = key;
		// Values are stored as given, without any check, so null values, a null key, or equal old
		// and new values are all accepted.
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
