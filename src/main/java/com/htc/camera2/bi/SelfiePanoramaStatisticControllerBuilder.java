/*
 * Builder that registers the Selfie Panorama statistic controller under a display name in the Lazy
 * category; createComponent creates a new controller for the given camera activity on each call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * SelfiePanoramaStatisticControllerBuilder
 */
public class SelfiePanoramaStatisticControllerBuilder extends UIComponentBuilder<SelfiePanoramaStatisticController>
{
	/**
	 * Initializes a new instance of SelfiePanoramaStatisticControllerBuilder class. 
	 */
	public SelfiePanoramaStatisticControllerBuilder()
	{
		super("Selfie Panorama Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public SelfiePanoramaStatisticController createComponent(HTCCamera camera)
	{
		return new SelfiePanoramaStatisticController(camera);
	}
}
