/*
 * Creates a UIRotationManager for a camera activity, registered under the same name in the normal
 * component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class UIRotationManagerBuilder extends UIComponentBuilder<UIRotationManager>
{
	// Constructor
	UIRotationManagerBuilder()
	{
		super("UI Rotation Manager", ComponentCategory.Normal);
	}
	
	
	// Methods
	@Override
	public UIRotationManager createComponent(HTCCamera camera)
	{
		return new UIRotationManager(camera);
	}
}
