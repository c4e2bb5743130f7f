/*
 * Builds a CaptureResolutionManager for a given camera thread and registers it as "Capture
 * Resolution Manager" in the Realtime category.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Capture resolution manager builder.
 */
final class CaptureResolutionManagerBuilder extends CameraThreadComponentBuilder<CaptureResolutionManager>
{

	// Constructor
	CaptureResolutionManagerBuilder()
	{
		super("Capture Resolution Manager", ComponentCategory.Realtime);
	}
	

	// Create component
	@Override
	public CaptureResolutionManager createComponent(CameraThread cameraThread)
	{
		return new CaptureResolutionManager(cameraThread);
	}
}
