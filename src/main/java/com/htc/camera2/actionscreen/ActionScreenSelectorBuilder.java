package com.htc.camera2.actionscreen;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/// <summary>
/// Provide builder for ActionScreenSelector.
/// </summary>
public final class ActionScreenSelectorBuilder extends UIComponentBuilder<ActionScreenSelector>
{
	// Constructor
	public ActionScreenSelectorBuilder()
	{
		// Registered under the same name the selector gives itself, in the Lazy category.
		super("Action Screen Selector", ComponentCategory.Lazy);
	}
	
	
	/// <summary>
	/// Create component.
	/// </summary>
	/// <param name="context">Context.</param>
	@Override
	public ActionScreenSelector createComponent(HTCCamera context)
	{
		// Each call creates a new selector.
		return new ActionScreenSelector(context);
	}
}
