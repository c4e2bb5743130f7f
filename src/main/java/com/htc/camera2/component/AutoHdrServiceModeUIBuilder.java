/*
 * Builds the UI-thread AutoHdrServiceModeUI for an activity in the Normal category, using the
 * controller's static support check so the UI is offered under the same condition as its
 * controller.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Auto HDR Service Mode UI Builder class
 */
public final class AutoHdrServiceModeUIBuilder extends UIComponentBuilder<AutoHdrServiceModeUI>
{
	/**
	 * Create AutoHdrServiceModeUIBuilder instance
	 */
	protected AutoHdrServiceModeUIBuilder()
	{
		super("AutoHDR Service Mode UI", ComponentCategory.Normal);
	}

	@Override
	public AutoHdrServiceModeUI createComponent(HTCCamera activity) {
		return new AutoHdrServiceModeUI(activity);
	}
	
	@Override 
	protected boolean isSupported(HTCCamera activity) 
	{
		return AutoHdrServiceModeController.isSupported(activity);
	}
}
