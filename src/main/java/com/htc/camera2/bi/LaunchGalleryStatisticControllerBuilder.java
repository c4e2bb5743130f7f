/*
 * Builder that registers the gallery launch statistic component in the Lazy category and creates a
 * new LaunchGalleryStatisticController for the given camera activity on each createComponent call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class LaunchGalleryStatisticControllerBuilder extends UIComponentBuilder<LaunchGalleryStatisticController> 
{
	public LaunchGalleryStatisticControllerBuilder()
	{
		super("Continuous Burst snap Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public LaunchGalleryStatisticController createComponent(
			HTCCamera cameraActivity) {
		return new LaunchGalleryStatisticController(cameraActivity);
	}
}
