/*
 * Registers the grid-view launch-mode statistics controller under the Lazy component category with
 * a display name, and builds a new controller for the given camera activity each time
 * createComponent is called.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class LaunchModeFromGridViewStatisticControllerBuilder extends UIComponentBuilder<LaunchModeFromGridViewStatisticController> {

    /**
     * Constructor
     */
    public LaunchModeFromGridViewStatisticControllerBuilder() {
        super("LaunchMode From GridView Statistic Controller", ComponentCategory.Lazy);
    }


    @Override
    public LaunchModeFromGridViewStatisticController createComponent(HTCCamera cameraActivity) {
        return new LaunchModeFromGridViewStatisticController(cameraActivity);
    }

}
