package com.htc.camera2.property;

/**
 * Call-back for notifying property value is changed to get new value.
 * @param <TValue> Type of property.
 */
@SuppressWarnings("UnusedDeclaration")
public interface PropertyChangedCallback<TValue>
{
	/**
	 * Called when property is changed.
	 * @param property Property instance.
	 * @param e Event data.
	 */
	public void onPropertyChanged(Property<TValue> property, PropertyChangedEventArgs<TValue> e);
}
