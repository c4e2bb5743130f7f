/*
 * Registers RotateDialogManager under its display name in the Normal category and creates a new
 * one for a given camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class RotateDialogManagerBuilder extends UIComponentBuilder<RotateDialogManager>
{
	/**
	 * Initialize RotateDialogManagerBuilder.
	 */
	RotateDialogManagerBuilder()
	{
		super("Rotate Dialog Manager", ComponentCategory.Normal);
	}
	
	
	@Override
	public RotateDialogManager createComponent(HTCCamera cameraActivity)
	{
		return new RotateDialogManager(cameraActivity);
	}
}
