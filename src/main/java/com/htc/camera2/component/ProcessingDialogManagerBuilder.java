/*
 * Registers ProcessingDialogManager as a Normal-category UI component, creating a new manager for
 * the given camera activity on each createComponent call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class ProcessingDialogManagerBuilder extends UIComponentBuilder<ProcessingDialogManager>
{
	
	/**
	 * Initialize new ProcessingDialogManagerBuilder instance.
	 */
	ProcessingDialogManagerBuilder()
	{
		super("Processing Dialog Manager", ComponentCategory.Normal);
	}
	
	
	// Create component instance.
	@Override
	public ProcessingDialogManager createComponent(HTCCamera cameraActivity) 
	{
		return new ProcessingDialogManager(cameraActivity);
	}
	
}
