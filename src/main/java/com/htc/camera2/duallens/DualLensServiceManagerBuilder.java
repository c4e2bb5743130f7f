/*
 * Registers DualLensServiceManager as a camera-thread component, created only when
 * DisplayDevice.hasSubCamera() reports a sub camera.
 */
package com.htc.camera2.duallens;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;

public final class DualLensServiceManagerBuilder extends CameraThreadComponentBuilder<DualLensServiceManager>
{
	//
	// CONSTRUCTOR
	//
	public DualLensServiceManagerBuilder()
	{
		super("Dual-lens Service Manager");
	}
	
	
	//
	// OVERRIDES
	//
	@Override
	public DualLensServiceManager createComponent(CameraThread cameraThread)
	{
		return new DualLensServiceManager(cameraThread);
	}
	
	
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return DisplayDevice.hasSubCamera();
	}
}
