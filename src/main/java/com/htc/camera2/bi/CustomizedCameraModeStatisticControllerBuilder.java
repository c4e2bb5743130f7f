/*
 * Builder that registers the customized camera mode statistic component in the Lazy category and
 * creates a new CustomizedCameraModeStatisticController bound to the given camera activity when
 * asked.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class CustomizedCameraModeStatisticControllerBuilder extends UIComponentBuilder<CustomizedCameraModeStatisticController>
{
	public CustomizedCameraModeStatisticControllerBuilder()
	{
		super("Customized Camera Mode Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public CustomizedCameraModeStatisticController createComponent(HTCCamera cameraActivity) {
		return new CustomizedCameraModeStatisticController(cameraActivity);
	}
}
