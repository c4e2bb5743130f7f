/*
 * Creates the dual-lens calibration controller on a given camera thread and defers the support
 * check to DualLensCalibrateController.isSupported, which only requires a non-null activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

final class DualLensCalibrateControllerBuilder extends CameraThreadComponentBuilder<DualLensCalibrateController> {
    /**
     * Initialize DualLensCalibrateControllerBuilder object.
     */
    DualLensCalibrateControllerBuilder() {
        super("DualLensCalibrate Controller");
    }

    @Override
    public DualLensCalibrateController createComponent(CameraThread cameraThread) {
        return new DualLensCalibrateController(cameraThread);
    }

    @Override
    protected boolean isSupported(HTCCamera cameraActivity) {
        return DualLensCalibrateController.isSupported(cameraActivity);
    }
}
