/*
 * Builds a DualLensCalibrateUI for a camera activity, using the same support check as
 * DualLensCalibrateController, so the UI is not built where that check fails.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class DualLensCalibrateUIBuilder extends UIComponentBuilder<DualLensCalibrateUI> {
    /**
     * Initialize DualLensCalibrateUIBuilder object.
     */
    DualLensCalibrateUIBuilder() {
        super("DualLensCalibrate UI", ComponentCategory.Normal);
    }

    @Override
    public DualLensCalibrateUI createComponent(HTCCamera cameraActivity) {
        // Each call creates a new instance and the builder keeps no reference to it.
        return new DualLensCalibrateUI(cameraActivity);
    }

    @Override
    protected boolean isSupported(HTCCamera cameraActivity) {
        // Built wherever its controller is built.
        return DualLensCalibrateController.isSupported(cameraActivity);
    }
}
