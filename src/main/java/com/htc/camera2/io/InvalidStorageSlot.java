package com.htc.camera2.io;

/**
 * Represents invalid storage slot.
 */
final class InvalidStorageSlot extends StorageSlot
{
	// Constructor
	InvalidStorageSlot()
	{
		// The slot has no image or video content URIs.
		super("", null, null);
	}

	// Get string for serialization.
	@Override
	public String serializeToString()
	{
		// The invalid slot has no serialized form and yields null.
		return null;
	}

	// Get display name of this storage slot.
	@Override
	public String toString()
	{
		return "Invalid";
	}
}
