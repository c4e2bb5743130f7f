/*
 * Stands in for a missing storage: it reports a fixed display name and invalid key, defers other
 * properties to the base object, and sorts before every other non-null storage.
 */
package com.htc.camera2.io;

import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.PropertyKey;

/**
 * Invalid storage.
 */
class InvalidStorage extends BaseObject implements IStorage
{
	// Get property
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		if (key == PROPERTY_DISPLAY_NAME)
			return (TValue)"Invalid";
		if (key == PROPERTY_KEY)
			return (TValue)StorageKey.INVALID;
		return super.getProperty(key);
	}
	

	// Compare to another storage.
	@Override
	public int compareTo(IStorage storage)
	{
		if (storage == this)
			return 0;
		// Any other non-null storage yields -1, so this one orders first; null yields 1.
		return (storage != null ? -1 : 1);
	}
	
	
	// To string.
	@Override
	public String toString()
	{
		return "(Invalid Storage)";
	}
}
