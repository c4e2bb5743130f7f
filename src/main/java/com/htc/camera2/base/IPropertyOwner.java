package com.htc.camera2.base;

/**
 * Interface of owner which holding properties.
 */
public interface IPropertyOwner
{
	/**
	 * Add property changed callback.
	 * @param key Key of property.
	 * @param callback Callback.
	 */
	<TValue> void addPropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback);
	
	/**
	 * Get property value.
	 * @param key Property key.
	 * @return Property value.
	 */
	<TValue> TValue getProperty(PropertyKey<TValue> key);
	
	/**
	 * Remove property changed callback.
	 * @param key Key of property.
	 * @param callback Callback.
	 */
	<TValue> void removePropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback);
	
	// Set property value.
	// Return whether value was changed or not.
	<TValue> boolean setProperty(PropertyKey<TValue> key, TValue value);
}
