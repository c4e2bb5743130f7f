package com.htc.camera2.duallens;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Creates DualLensUI for each camera activity.
 */
public final class DualLensUIBuilder extends UIComponentBuilder<DualLensUI>
{
	//
	// CONSTRUCTOR
	//
	public DualLensUIBuilder()
	{
		super("Dual-lens block UI", ComponentCategory.Normal);
	}
	
	
	//
	// OVERRIDES
	//
	@Override
	public DualLensUI createComponent(HTCCamera cameraActivity)
	{
		return new DualLensUI(cameraActivity);
	}
	
	
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Created only on devices with a sub camera, like DualLensServiceManager.
		return DisplayDevice.hasSubCamera();
	}
}
