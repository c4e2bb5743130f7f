/*
 * Camera component whose initialize and deinitialize overrides add nothing to the base class
 * except calling stopSensors before base deinitialization.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

class PowerSavingManager extends CameraComponent
{
	// Constructor
	PowerSavingManager(HTCCamera cameraActivity)
	{
		super("Power Saving Manager", true, cameraActivity);
		
	}

	@Override
	protected void deinitializeOverride()
	{
		this.stopSensors();
		this.getCameraActivity();
		super.deinitializeOverride();
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		this.getCameraActivity();
	}
	
	private void stopSensors()
	{
	}

}
