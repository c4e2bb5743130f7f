package com.htc.camera2.io;

import com.htc.camera2.base.EventArgs;

/**
 * Represent data of storage related event
 */
public class StorageEventArgs extends EventArgs
{
	/**
	 * Storage of this event
	 */
	public final IStorage storage;
	
	// Constructor
	public StorageEventArgs(IStorage storage) 
	{
		// Stored as given, with no null check.
		this.storage = storage;
	}
}
