/*
 * Builder that registers the shopping camera statistic controller under a display name in the Lazy
 * category; createComponent creates a new controller for the given camera activity on each call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * ShoppingCameraStatisticControllerBuilder
 */
public class ShoppingCameraStatisticControllerBuilder extends UIComponentBuilder<ShoppingCameraStatisticController>
{
	/**
	 * Initializes a new instance of ShoppingCameraStatisticControllerBuilder class. 
	 */
	public ShoppingCameraStatisticControllerBuilder()
	{
		super("Shopping Camera Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public ShoppingCameraStatisticController createComponent(HTCCamera camera)
	{
		return new ShoppingCameraStatisticController(camera);
	}
}
