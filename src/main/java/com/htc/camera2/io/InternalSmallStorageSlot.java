package com.htc.camera2.io;

import android.util.Log;

import com.htc.lib1.mediamanager.MediaManagerStore;

/**
 * Represents internal small storage slot.
 */
class InternalSmallStorageSlot extends StorageSlot
{
	/**
	 * Constructor.
	 */
	InternalSmallStorageSlot()
	{
		// The slot uses the media store's external image and video URIs.
		super(getDirectoryPath(), MediaManagerStore.Images.EXTERNAL_CONTENT_URI, MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
	}


	// Get storage directory
	private static String getDirectoryPath()
	{
		try
		{
			return "";
		}
		catch(Exception e)
		{
			Log.e("InternalSmallStorageSlot", "getDirectoryPath", e);
			return null;
		}
	}

	// Get string for serialization.
	@Override
	public String serializeToString()
	{
		// This is a fixed token, separate from toString, so changing the display name leaves the
		// serialized form unchanged.
		return "main_memory";
	}

	// Get display name of this storage slot.
	@Override
	public String toString()
	{
		return "Internal Small Storage";
	}
}
