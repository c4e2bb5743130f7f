package com.htc.camera2.base;

/**
 * Property changed callback.
 */
public interface PropertyChangedCallback<TValue>
{
	/**
	 * Called when property changed.
	 * @param source Source object.
	 * @param key Property key.
	 * @param e Event arguments.
	 */
	void onPropertyChanged(Object source, PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e);
}
