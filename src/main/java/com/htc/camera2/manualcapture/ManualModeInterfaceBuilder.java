/*
 * Builds the camera-thread component that serves manual mode, picking one of two interface
 * implementations from configuration and platform.
 */
package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.Component;

/**
 * Component builder for ManualModeInterface.
 */
public class ManualModeInterfaceBuilder extends CameraThreadComponentBuilder
{
	/// Constructor
	/**
	 * Initialize ManualModeInterfaceBuilder instance.
	 */
	public ManualModeInterfaceBuilder()
	{
		super("Manual Mode Interface");
	}
	
	
	// Create component
	@Override
	public Component createComponent(CameraThread cameraThread)
	{
		Component manualModeIf;
		// The MTK implementation is used only when Camera API2 for pro mode is off and the
		// platform check passes; otherwise, including that platform with API2 on, the HTC one is
		// used.
		if(!FeatureConfig.isEnabledCameraAPI2ForProMode() && DisplayDevice.isMTKPlatform())
			manualModeIf = new MTKManualModeInterface("MTK Manual Mode Interface", cameraThread);
		else
			manualModeIf = new HTCManualModeInterface("HTC Manual Mode Interface", cameraThread);
		return manualModeIf;
	}
}
