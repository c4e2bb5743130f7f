/*
 * Builds StorageManagerUI for the camera activity and registers the builder under the name
 * "Storage Manager (UI)" in the Realtime component category.
 */
package com.htc.camera2.io;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Used for an object to build StorageManagerUI.
 */
public final class StorageManagerUIBuilder extends UIComponentBuilder<StorageManagerUI>
{
	/**
	 * Initialize StorageManagerUIBuilder.
	 */
	public StorageManagerUIBuilder()
	{
		super("Storage Manager (UI)", ComponentCategory.Realtime);
	}
	@Override
	public StorageManagerUI createComponent(HTCCamera cameraActivity)
	{
		return new StorageManagerUI(cameraActivity);
	}
}
