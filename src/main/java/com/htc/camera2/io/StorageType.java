package com.htc.camera2.io;

/**
 * Storage Location.
 */
public enum StorageType 
{
	/**
	 * It's an invalid Storage.
	 */
	INVALID, 
	/**
	 * Internal storage.
	 */
	INTERNAL, 
	/**
	 * External storage.
	 */
	EXTERNAL, 
}
