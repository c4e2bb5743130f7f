/*
 * Registers VideoDurationStatisticController under a display name in the Lazy component category.
 * createComponent returns a new controller bound to the given camera activity on every call.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * The component builder for the Video Duration Statistic Controller.
 */
public class VideoDurationStatisticControllerBuilder extends UIComponentBuilder<VideoDurationStatisticController> {

    /**
     * Initialize VideoDurationStatisticControllerBuilder instance.
     */
    public VideoDurationStatisticControllerBuilder() {
        super("Video Duration Statistic Controller", ComponentCategory.Lazy);
    }

    @Override
    public VideoDurationStatisticController createComponent(HTCCamera cameraActivity) {
        return new VideoDurationStatisticController(cameraActivity);
    }
}
