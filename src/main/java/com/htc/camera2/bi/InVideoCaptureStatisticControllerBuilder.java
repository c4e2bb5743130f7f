/*
 * Builder that places the in-video capture statistic component in the Lazy category and returns a
 * new InVideoCaptureStatisticController for the given camera activity.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class InVideoCaptureStatisticControllerBuilder extends UIComponentBuilder<InVideoCaptureStatisticController> {
	public InVideoCaptureStatisticControllerBuilder() {
		super("In Video Capture Statistic Controller", ComponentCategory.Lazy);
	}

	@Override
	public InVideoCaptureStatisticController createComponent(HTCCamera cameraActivity) {
		return new InVideoCaptureStatisticController(cameraActivity);
	}
}
