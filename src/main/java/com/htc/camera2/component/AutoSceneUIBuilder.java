/*
 * Creates the AutoSceneUI component, registered as "Auto-Scene UI" in the Normal component
 * category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

// AutoSceneUIBuilder
final class AutoSceneUIBuilder extends UIComponentBuilder<AutoSceneUI>
{
	// Constructor
	AutoSceneUIBuilder()
	{
		super("Auto-Scene UI", ComponentCategory.Normal);
	}
	
	
	// Create component
	@Override
	public AutoSceneUI createComponent(HTCCamera cameraActivity)
	{
		return new AutoSceneUI(cameraActivity);
	}
}
