/*
 * Registers the expandable menu UI as a normal-category component and creates an instance for a
 * given camera activity.
 */
package com.htc.camera2.mainbar;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * UI builder for expandable menu UI.
 */
public class ExpandableMenuUIBuilder extends UIComponentBuilder<ExpandableMenuUI>
{

    // Initializer.
	public ExpandableMenuUIBuilder()
	{
		// Passes the display name and category to the base builder.
		super("Expandable Menu UI", ComponentCategory.Normal);
	}


	// Create UI component.
	@Override
	public ExpandableMenuUI createComponent(HTCCamera cameraActivity)
	{
		return new ExpandableMenuUI(cameraActivity);
	}
}
