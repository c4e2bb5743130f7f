package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder of grid view UI.
 */
public final class GridViewUIBuilder extends
		UIComponentBuilder<GridViewUI>
{
	// Constructor
	protected GridViewUIBuilder()
	{
		// Category Normal. isSupported returns true unconditionally, so every device gets this
		// grid component.
		super("Grid View UI", ComponentCategory.Normal);
	}
	
	
	// Create component.
	@Override
	public GridViewUI createComponent(HTCCamera cameraActivity)
	{
		return new GridViewUI(cameraActivity);
	}
	
	
	// Check support status.
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// ALWAYS support
		return true;
	}
}
