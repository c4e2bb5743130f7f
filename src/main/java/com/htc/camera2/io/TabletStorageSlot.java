package com.htc.camera2.io;

/**
 * Tablet Storage Slot
 * it's same with phone, but, has different string for debug
 */
public class TabletStorageSlot extends PhoneStorageSlot 
{

	/**
	 * Only the display text differs from PhoneStorageSlot. Paths and URIs come from it.
	 */
	@Override
	public String toString() 
	{
		return "Tablet Storage";
	}
	
}
