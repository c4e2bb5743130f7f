package com.htc.camera2.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Utilities for storage.
 */
public final class StorageUtility 
{
	/**
	 * Find storage object from specified storage list with certain key.
	 * @param storageList Storage list.
	 * @param key Key to find.
	 * @return Found storage, or null if there is no such storage from specified storage list with certain key.
	 */
	public static IStorage findStorage(List<IStorage> storageList, StorageKey key)
	{
		// check list
		if(storageList == null || key == null || key == StorageKey.INVALID)
		{
			// A null list, a null key or StorageKey.INVALID all give null, never IStorage.INVALID.
			return null;
		}
		
		// find storage
		for(int i = storageList.size() - 1 ; i >= 0 ; --i)
		{
			// Scans from the end, so when several entries share a key the last one wins.
			IStorage storage = storageList.get(i);
			if(storage != null)
			{
				// Null entries are skipped. Keys are compared with equals.
				if(key.equals(storage.getProperty(IStorage.PROPERTY_KEY)))
				{
					return storage;
				}
			}
		}
		
		// no such storage
		return null;
	}
	
	
	/**
	 * Find storage object from specified storage manager with certain key.
	 * @param storageManager Storage manager.
	 * @param key Key to find.
	 * @return Found storage, or null if there is no such storage from specified storage manager with certain key.
	 */
	public static IStorage findStorage(IStorageManager storageManager, StorageKey key)
	{
		// A null manager gives null.
		return (storageManager != null ? findStorage(storageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST), key) : null);
	}
	
	
	/**
	 * Find storage object from specified storage list with certain type.
	 * @param storageList Storage list.
	 * @param type Storage type to find.
	 * @return Found storage, or null if there is no such storage from specified storage list with certain type.
	 */
	public static IStorage findStorage(List<IStorage> storageList, StorageType type)
	{
		// check storage list
		if(storageList == null)
		{
			return null;
		}
		
		// find storage
		int size = storageList.size();
		// Scans from the start, so the first storage of that type wins, unlike the key lookup.
		for(int i=0; i <size; i++)
		{
			IStorage storage = storageList.get(i);
			if(storage != null)
			{
				StorageKey key = storage.getProperty(IStorage.PROPERTY_KEY);
				// Entries without a key never match.
				if(key != null && key.type == type)
				{
					return storage;
				}
			}
		}
		
		// no such storage
		return null;
	}
	
	
	/**
	 * Find storage object from specified storage manager with certain type.
	 * @param storageManager Storage manager.
	 * @param type Storage type to find.
	 * @return Found storage, or null if there is no such storage from specified storage manager with certain type.
	 */
	public static IStorage findStorage(IStorageManager storageManager, StorageType type)
	{
		return (storageManager != null ? findStorage(storageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST), type) : null);
	}
	
	
	/**
	 * Find storage to store file from specified storage list with certain path.
	 * @param storageList Storage list.
	 * @param path Path of file.
	 * @return Found storage, or null if there is no such storage from specified storage list with certain path.
	 */
	public static IStorage findStorage(List<IStorage> storageList, Path path)
	{
		// check list
		if(storageList == null || path == null)
		{
			return null;
		}
		
		// find storage
		for(int i = storageList.size() - 1 ; i >= 0 ; --i)
		{
			IStorage storage = storageList.get(i);
			if(storage != null)
			{
				String storageDirPath = storage.getProperty(IStorage.PROPERTY_DIRECTORY);
				// Matches the directory itself or anything below it. The "/" keeps "/sdcard" from
				// matching "/sdcard2/DCIM".
				if(path.directoryPath.equals(storageDirPath) || path.directoryPath.startsWith(storageDirPath + "/"))
				{
					return storage;
				}
			}
		}
		
		// no such storage
		return null;
	}
	
	
	/**
	 * Get type of specified storage.
	 * @param storage Storage.
	 * @return Type of specified storage, or {@link StorageType#INVALID} if storage is null or invalid.
	 */
	public static StorageType getStorageType(IStorage storage)
	{
		// A null storage or a missing key gives INVALID.
		if(storage == null)
		{
			return StorageType.INVALID;
		}
		StorageKey key = storage.getProperty(IStorage.PROPERTY_KEY);
		return (key != null ? key.type : StorageType.INVALID);
	}
	
	
	/**
	 * Check whether a storage is available or not.
	 * @param storage Storage to check.
	 * @return Available or not.
	 */
	public static boolean isAvailable(IStorage storage)
	{
		return (storage != null && storage.getProperty(IStorage.PROPERTY_IS_AVAILABLE));
	}
	
	
	/**
	 * Get benchmark value of SD card from System Properties.
	 * @return an integer value of benchmark value of SD card from System Properties.
	 */
	public static int getSdCardBenchmarkFromSystemProperties() {
		try
		{
			// SystemProperties is reached through reflection. Any reflection failure returns 0.
			final Class<?> clazz = Class.forName("android.os.SystemProperties");
			final Method method = clazz.getMethod("getInt", new Class[] { String.class, int.class });
			// 0 is the default when the property is not set.
			return (Integer) method.invoke(null, "vold.sd.benchmarktime", 0);
		}
		catch (final NoSuchMethodException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final ClassNotFoundException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final IllegalAccessException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final InvocationTargetException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Get free space of SD card from System Properties.
	 * @return a long value of free space of SD card from System Properties.
	 */
	public static long getSdCardFreeSpaceFromSystemProperties() {
		try
		{
			final Class<?> clazz = Class.forName("android.os.SystemProperties");
			final Method method = clazz.getMethod("getLong", new Class[] { String.class, long.class });
			// The literal 0 is boxed as Integer. invoke unwraps it and widens it to the long
			// parameter.
			return (Long) method.invoke(null, "vold.sd.freespace", 0);
		}
		catch (final NoSuchMethodException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final ClassNotFoundException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final IllegalAccessException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch (final InvocationTargetException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
}
