package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Represents zoom bar component builder.
 */
public final class ZoomBarBuilder extends UIComponentBuilder<ZoomBar>
{
	// Constructor
	protected ZoomBarBuilder()
	{
		// Lazy category: the component is created only when it is first needed.
		super("Zoom Bar", ComponentCategory.Lazy);
	}


	// Called when creating component
	@Override
	public ZoomBar createComponent(HTCCamera activity)
	{
		return new ZoomBar(activity);
	}
}
