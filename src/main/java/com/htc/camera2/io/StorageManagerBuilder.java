/*
 * Registers the storage manager as a realtime component on the camera thread, creating a new
 * StorageManager each time createComponent is called.
 */
package com.htc.camera2.io;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Represent a builder to build StorageManager.
 */
public final class StorageManagerBuilder extends CameraThreadComponentBuilder<StorageManager>
{
	public StorageManagerBuilder() 
	{
		super("Storage Manager", ComponentCategory.Realtime);
	}

	@Override
	public StorageManager createComponent(CameraThread cameraThread)
	{
		return new StorageManager(cameraThread);
	}
}
