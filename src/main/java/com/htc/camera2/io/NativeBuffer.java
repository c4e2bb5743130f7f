package com.htc.camera2.io;

import com.htc.camera2.CameraNativeLibrary;

/**
 * Native buffer.
 */
public final class NativeBuffer
{
	
	
	// Constructor
	private NativeBuffer()
	{
		// to prevent someone constructing this class.
	}
	
	
	// Static initializer.
	static
	{
		// Loads the native library before any native method of this class can be called. Every
		// method is synchronized on the class, so calls from different threads run one at a time.
		CameraNativeLibrary.initialize();
	}
	
	
	/**
	 * Add data to buffer.
	 * @param data Data to add.
	 * @return Buffer data ID.
	 */
	public static synchronized native long add(byte[] data);
	
	
	/**
	 * Clear all data in native buffer.
	 */
	public static synchronized native void clear();
	
	
	/**
	 * Get data from native buffer.
	 * @param id Buffer data ID.
	 * @param removeAfterReturned true to remove data after returned.
	 * @return Data of buffer.
	 */
	public static synchronized native byte[] get(long id, boolean removeAfterReturned);
	
	
	/**
	 * Get size of all data in native buffer.
	 * @return Size of all data in bytes.
	 */
	public static synchronized native long getSize();
	
	
	/**
	 * Remove data from native buffer.
	 * @param id Buffer data ID.
	 */
	public static synchronized native void remove(long id);
	
}
