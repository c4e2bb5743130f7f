/*
 * Identifies a storage by type and index and round-trips through strings of the form "TYPE#index"
 * for settings. Keys order first by StorageType enum order and then by index. Equality and hashing
 * use both fields.
 */
package com.htc.camera2.io;

import com.htc.camera2.ISettingValue;
import com.htc.camera2.LOG;

/**
 * Represent key of storage type
 */
public class StorageKey implements ISettingValue, Comparable<StorageKey>
{
	/**
	 * Invalid key
	 */
	public static final StorageKey INVALID = new StorageKey(null, 0);
	
	
	/**
	 * Storage type
	 */
	public final StorageType type;
	
	/**
	 * Storage index
	 */
	public final int index;
	
	
	// Constructor
	public StorageKey(StorageType type, int index) 
	{
		// A null type becomes StorageType.INVALID so that compareTo and hashCode never see a null
		// type; the INVALID constant is built through this path.
		this.type = (type != null) ? type : StorageType.INVALID;
		this.index = index;
	}
	
	
	// Compare key
	@Override
    public int compareTo(StorageKey key)
    {
    	// null key
    	if(key == null)
    		return 1;
    	
    	// compare type
    	int result = this.type.compareTo(key.type);
    	if(result != 0)
    		return result;
    	
    	// compare index
    	return this.index - key.index;
    }
	
	// Deserialize
	public static StorageKey deserialize(String string)
	{
    	if(string != null)
    	{
    		int dot = string.indexOf('#');
    		// Requiring dot > 0 means there must be a non-empty type name before '#'. For example,
    		// "EXTERNAL#1" gives EXTERNAL and 1, while "#1" or "EXTERNAL" gives INVALID.
    		if(dot > 0)
    		{
				try
				{
					// An unknown type name or a non-numeric index throws here. The exception is
					// swallowed, and the method falls through to log and return INVALID.
					StorageType type = Enum.valueOf(StorageType.class, string.substring(0, dot));
					int index = Integer.parseInt(string.substring(dot + 1));
					return new StorageKey(type, index);
				}
				catch(Throwable ex)
				{
					/* nothing to do */
				}
    		}
    	}
		LOG.E("StorageKey", "deserialize() - Invalid string : " + string);
		return INVALID;
	}
	
	// Equality
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof StorageKey)
		{
			StorageKey key = (StorageKey)obj;
			return this.type == key.type && this.index == key.index;
		}
		return false;
	}
	
	// Hash code
	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal keys share a hash.
		return this.type.hashCode() * 31 + this.index;
	}
	
	// Serialize to string
	@Override
	public String serializeToString()
	{
		return this.toString();
	}
	
	// Get string description
	@Override
    public String toString()
	{
		return this.type + "#" + this.index;
	}
}
