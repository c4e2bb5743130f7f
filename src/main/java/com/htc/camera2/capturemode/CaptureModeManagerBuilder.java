/*
 * Registers the capture mode manager as a UI component named "Capture Mode Manager" in the Launch
 * category. Each createComponent call builds a new CaptureModeManager bound to the given camera
 * activity, and that manager is the object the introductions look up as ICaptureModeManager.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class CaptureModeManagerBuilder extends UIComponentBuilder<CaptureModeManager>
{
	// ========================================================================
	// Constructor
	// ========================================================================
	/**
	 * Initialize new CaptureModeManagerBuilder instance.
	 */
	public CaptureModeManagerBuilder()
	{
		super("Capture Mode Manager", ComponentCategory.Launch);
	}
	
	
	// ========================================================================
	// Methods
	// ========================================================================
	/**
	 * Create component instance.
	 * @param context Context.
	 * @return New component instance.
	 */
	@Override
	public CaptureModeManager createComponent(HTCCamera context)
	{
		// A new instance is made on every call, so any single-instance rule must come from the
		// caller.
		return new CaptureModeManager(context);
	}
}
