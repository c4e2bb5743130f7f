/*
 * Builder that names the bubble toast manager component, puts it in the Normal category and
 * creates it for a given camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class BubbleToastManagerBuilder extends UIComponentBuilder<BubbleToastManager>
{

	// Constructor
	BubbleToastManagerBuilder()
	{
		super("Bubble Toast Manager", ComponentCategory.Normal);
	}


	// Create component
	@Override
	public BubbleToastManager createComponent(HTCCamera cameraActivity)
	{
		return new BubbleToastManager(cameraActivity);
	}

}
