/*
 * Models the phone's main storage as a storage slot whose root is Android's external storage
 * directory, paired with the media store's external image and video content URIs.
 */
package com.htc.camera2.io;

import android.os.Environment;

import com.htc.lib1.mediamanager.MediaManagerStore;

/**
 * implement phone storage slot.
 */
class PhoneStorageSlot extends StorageSlot
{	
	/**
	 * Constructor.
	 */
	PhoneStorageSlot()
	{
		super(getDirectoryPath(), MediaManagerStore.Images.EXTERNAL_CONTENT_URI, MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
	}
	
	
	@SuppressWarnings("deprecation")
	private static String getDirectoryPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	
	@Override
	public String serializeToString() 
	{
		// Fixed serialization token, separate from the display name returned by toString.
		return "main_memory";
	}
	
	
	@Override
	public String toString() 
	{
		return "Phone Storage";
	}
}
