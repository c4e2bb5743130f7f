/*
 * Registers SwipeCameraStatisticController under a display name in the Lazy component category,
 * and builds a new controller for the given camera activity on each createComponent call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class SwipeCameraStatisticControllerBuilder extends UIComponentBuilder<SwipeCameraStatisticController> {
    public SwipeCameraStatisticControllerBuilder() {
        super("Swipe Camera Statistic Controller", ComponentCategory.Lazy);
    }

    @Override
    public SwipeCameraStatisticController createComponent(HTCCamera cameraActivity) {
        return new SwipeCameraStatisticController(cameraActivity);
    }
}
