/*
 * Builds a CaptureUIBlockManager for a given camera activity and registers it as "Capture-UI Block
 * Manager" in the Realtime category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Capture-UI block manager builder.
 */
final class CaptureUIBlockManagerBuilder extends UIComponentBuilder<CaptureUIBlockManager>
{

	// Constructor
	CaptureUIBlockManagerBuilder()
	{
		super("Capture-UI Block Manager", ComponentCategory.Realtime);
	}
	

	// Create component
	@Override
	public CaptureUIBlockManager createComponent(HTCCamera cameraActivity)
	{
		return new CaptureUIBlockManager(cameraActivity);
	}
}
