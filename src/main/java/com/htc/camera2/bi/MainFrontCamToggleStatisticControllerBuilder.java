/*
 * Registers the camera-toggle statistics controller under the Lazy component category with a
 * display name, and builds a new controller for the given camera activity each time
 * createComponent is called.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class MainFrontCamToggleStatisticControllerBuilder extends UIComponentBuilder<MainFrontCamToggleStatisticController> {

	/**
	 * Constructor
	 */
	public MainFrontCamToggleStatisticControllerBuilder() {
		super("Main Front Cam Toggle Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public MainFrontCamToggleStatisticController createComponent(HTCCamera cameraActivity) {
		return new MainFrontCamToggleStatisticController(cameraActivity);
	}

}
