package com.htc.camera2.io;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

import java.util.List;

/**
 * Storage manager component interface.
 */
public interface IStorageManager extends IComponent
{
	// Property
	PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, IStorageManager.class, IStorage.INVALID);
	/**
	 * List.class is raw because a class literal cannot carry a type argument, so the IStorage
	 * element type is not checked at run time.
	 */
	PropertyKey<List<IStorage>> PROPERTY_STORAGE_LIST = new PropertyKey<List<IStorage>>("StorageList", (Class)List.class, IStorageManager.class, 2, null);

	// Event
	EventKey<StorageEventArgs> EVENT_STORAGE_ADDED = new EventKey<StorageEventArgs>("StorageAdded", StorageEventArgs.class, IStorageManager.class);
	/**
	 * Added and removed both use StorageEventArgs.
	 */
	EventKey<StorageEventArgs> EVENT_STORAGE_REMOVED = new EventKey<StorageEventArgs>("StorageRemoved", StorageEventArgs.class, IStorageManager.class);


	// Methods
	/**
	 * Set storage to use.
	 * @param storage Storage to use.
	 * @param flags Storage flags.
	 * @return Whether the storage was set or not.
	 */
	boolean setStorage(IStorage storage, int flags);
}
