package com.htc.camera2.io;

import android.net.Uri;

import com.htc.camera2.ISettingValue;

/**
 * Define physical distinction for different local devices.
 */
public abstract class StorageSlot implements ISettingValue 
{
	/**
	 * Directory path of this device.
	 */
	public final String directoryPath;
	/**
	 * Image content Uri.
	 */
	public final Uri imageContentUri;
	/**
	 * Log tag.
	 */
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Video content Uri.
	 */
	public final Uri videoContentUri;
	
	/**
	 * Invalid Storage.
	 */
	public static final StorageSlot INVALID = new InvalidStorageSlot();
	/**
	 * Storage Card.
	 */
	public static final StorageSlot STORAGE_CARD = new StorageCardSlot();
	/***
	 * Phone Storage.
	 */
	public static final StorageSlot PHONE_STORAGE = new PhoneStorageSlot();
	/**
	 * Tablet Storage
	 */
	public static final StorageSlot TABLET_STORAGE = new TabletStorageSlot();
	/**
	 * Internal small storage.
	 */
	public static final StorageSlot INTERNAL_SMALL_STORAGE = new InternalSmallStorageSlot();
	
	
	// Initialize StorageSlot.
	protected StorageSlot(String directoryPath, Uri imageContentUri, Uri videoContentUri)
	{
		// Values are stored as given. Each subclass supplies its own directory and content URIs,
		// and TAG uses the runtime class name.
		this.directoryPath = directoryPath;
		this.imageContentUri = imageContentUri;
		this.videoContentUri = videoContentUri;
	}
	/**
	 * Get serial string.
	 * @return String type.
	 */
	public String getSerial()
	{
		// Slots have no serial unless a subclass overrides this.
		return null;
	}
}
