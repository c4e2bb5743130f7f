/*
 * Builds the EffectManager component: the constructor registers it with the base builder under a
 * fixed name and the Launch category, and createComponent produces the manager for a camera
 * activity.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of EffectManager. 
 */
public final class EffectManagerBuilder extends UIComponentBuilder<EffectManager>
{
	
	//============================================================
	// Constructor
	//============================================================

	/**
	 * Initialize new EffectManagerBuilder instance.
	 */
	public EffectManagerBuilder()
	{
		super("Effect Manager", ComponentCategory.Launch);
	}
	
	
	//============================================================
	// Public methods
	//============================================================
	
	// Create component.
	@Override
	public EffectManager createComponent(HTCCamera cameraActivity)
	{
		// Each call creates a new manager bound to the given activity; nothing is cached here.
		return new EffectManager(cameraActivity);
	}
}
