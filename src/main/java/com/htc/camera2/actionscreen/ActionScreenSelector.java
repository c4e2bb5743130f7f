package com.htc.camera2.actionscreen;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.UIComponent;

/// <summary>
/// Utility UI component used to select implemented action screen for image capturing.
/// </summary>
final class ActionScreenSelector extends UIComponent
{
	// Constructor
	ActionScreenSelector(HTCCamera context)
	{
		super("Action Screen Selector", true, context, 0);
	}
	
	
	/// <summary>
	/// Initialize the resources for UI component.
	/// </summary>
	@Override
	protected void initializeOverride()
	{
		// call base implementation
		super.initializeOverride();
		
		// get context
		final HTCCamera context = this.getCameraActivity();
		
		// check camera mode
		if(context.isServiceMode())
		{
			// create action screens
			final ActionScreen actionScreen;
			// A RequestActionScreen is created only in service mode; otherwise no action screen is
			// added.
			actionScreen = new RequestActionScreen(context);
			
			// add action screen to component manager
			this.invokeAsync(new Runnable()
			{
				public void run()
				{
					// Added through invokeAsync rather than during this initialization.
					getCameraActivity().getComponentManager().addComponent(actionScreen);
				}
			});
		}
		
		// remove me
		this.invokeAsync(new Runnable()
		{
			public void run()
			{
				// The selector only picks the screen, so it removes itself once initialized,
				// whether or not a screen was added.
				getCameraActivity().getComponentManager().removeComponent(ActionScreenSelector.this);
			}
		});
	}
}
