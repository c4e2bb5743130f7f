package com.htc.camera2.io;

import android.net.Uri;

import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;
import com.htc.lib1.mediamanager.MediaManagerStore;

/**
 * Storage interface.
 */
public interface IStorage extends IPropertyOwner, Comparable<IStorage>
{
	/**
	 * Property to directory.
	 */
	static final PropertyKey<String> PROPERTY_DIRECTORY = new PropertyKey<String>("Directory", String.class, IStorage.class, 2, null);
	/**
	 * Property to display name.
	 */
	static final PropertyKey<String> PROPERTY_DISPLAY_NAME = new PropertyKey<String>("DisplayName", String.class, IStorage.class, 2, null);
	/**
	 * Property to free space (bytes).
	 */
	static final PropertyKey<Long> PROPERTY_FREE_SPACE = new PropertyKey<Long>("FreeSpace", Long.class, IStorage.class, 0l);
	/**
	 * Property to image content URI.
	 */
	static final PropertyKey<Uri> PROPERTY_IMAGE_CONTENT_URI = new PropertyKey<Uri>("ImageContentUri", Uri.class, IStorage.class, MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
	/**
	 * Property to status of storage.
	 */
	static final PropertyKey<Boolean> PROPERTY_IS_AVAILABLE = new PropertyKey<Boolean>("IsAvailable", Boolean.class, IStorage.class, false);
	/**
	 * Property to storage is FAT32 partition system or not.
	 */
	static final PropertyKey<Boolean> PROPERTY_IS_FAT32 = new PropertyKey<Boolean>("IsFAT32", Boolean.class, IStorage.class, false);
	/**
	 * Property to key.
	 */
	static final PropertyKey<StorageKey> PROPERTY_KEY = new PropertyKey<StorageKey>("Key", StorageKey.class, IStorage.class, StorageKey.INVALID);
	/**
	 * Property to total space (bytes)
	 */
	static final PropertyKey<Long> PROPERTY_TOTAL_SPACE = new PropertyKey<Long>("TotalSpace", Long.class, IStorage.class, 0l);
	/**
	 * Property to video content URI.
	 */
	static final PropertyKey<Uri> PROPERTY_VIDEO_CONTENT_URI = new PropertyKey<Uri>("VideoContentUri", Uri.class, IStorage.class, MediaManagerStore.Video.EXTERNAL_CONTENT_URI);


	/**
	 * Invalid instance.
	 */
	static final IStorage INVALID = new InvalidStorage();
}
