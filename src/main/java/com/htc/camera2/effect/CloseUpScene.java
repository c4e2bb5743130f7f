package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * Close up scene.
 */
public final class CloseUpScene extends SceneEffectBase implements IScene 
{
	// Constructor
	public CloseUpScene(HTCCamera cameraActivity)
	{
		super("flowers", cameraActivity);
	}
	
	
	// Get capabilities
	@Override
	public int getCapabilities()
	{
		// Clearing bit 4 makes isCameraTypeSupported(Front) false; e.g. 0x35 becomes 0x31.
		int capabilities = super.getCapabilities();
		// front camera is not supported
		return (capabilities & (~4));
	}
}
