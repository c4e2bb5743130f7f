package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Represents the {@link IComponentBuilder} for the {@link CameraHwKeyDialogHintUI} class.
 */
public final class CameraHwKeyDialogHintUIBuilder extends UIComponentBuilder<CameraHwKeyDialogHintUI>
{
	// Constructor.
	protected CameraHwKeyDialogHintUIBuilder()
	{
		// The name matches the one CameraHwKeyDialogHintUI passes to its own constructor.
		super("CameraHwKeyDialogHintUI", ComponentCategory.Normal);
	}

	// [Override] Create component
	@Override
	public CameraHwKeyDialogHintUI createComponent(HTCCamera cameraActivity) 
	{
		return new CameraHwKeyDialogHintUI(cameraActivity);
	}
}
