/*
 * Registers the launch-performance statistics controller under the Lazy component category with a
 * display name, and builds a new controller for the given camera activity each time
 * createComponent is called.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class LaunchPerformanceStatisticControllerBuilder extends UIComponentBuilder<LaunchPerformanceStatisticController> {

	/**
	 * Constructor
	 */
	public LaunchPerformanceStatisticControllerBuilder() {
		super("Launch Performance Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public LaunchPerformanceStatisticController createComponent(
			HTCCamera cameraActivity) {
		return new LaunchPerformanceStatisticController(cameraActivity);
	}

}
