package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

public class ImageCacheEventArgs extends EventArgs
{
	// Fields
	/**
	 * Whether media save is needed or not.
	 */
	public final boolean isMediaSaveNeeded;
	
	
	// Constructor
	public ImageCacheEventArgs(boolean isMediaSaveNeeded)
	{
		super();
		// The flag is final and fixed at construction.
		this.isMediaSaveNeeded = isMediaSaveNeeded;
	}
}
