/*
 * Builder that registers the photo-mode snap statistic controller under a display name in the Lazy
 * category; createComponent creates a new controller bound to the given camera activity on each
 * call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * PhotoModeSnapStatisticControllerBuilder
 */
public class PhotoModeSnapStatisticControllerBuilder extends UIComponentBuilder<PhotoModeSnapStatisticController>
{
	/**
	 * Initializes a new instance of PhotoModeSnapStatisticControllerBuilder class. 
	 */
	public PhotoModeSnapStatisticControllerBuilder()
	{
		super("PhotoMode Snap Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public PhotoModeSnapStatisticController createComponent(HTCCamera camera)
	{
		return new PhotoModeSnapStatisticController(camera);
	}
}
