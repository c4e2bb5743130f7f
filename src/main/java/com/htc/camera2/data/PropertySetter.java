package com.htc.camera2.data;

import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;

/**
 * Interface to set property.
 * @param <TValue> Type of property.
 */
public interface PropertySetter<TValue>
{
	/**
	 * Set property.
	 * @param owner Property owner.
	 * @param key Property key.
	 * @param value New property value.
	 * @return Whether property value(s) been changed or not.
	 */
	boolean setProperty(IPropertyOwner owner, PropertyKey<TValue> key, TValue value);
};
