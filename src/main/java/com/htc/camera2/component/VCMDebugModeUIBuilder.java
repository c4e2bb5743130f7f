/*
 * Registers VCMDebugModeUI as a lazy component named "VCM Debug UI". isSupported returns
 * HtcWrapHtcDebugFlag.Htc_DEBUG_flag, so the component is supported only when that flag is true.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public class VCMDebugModeUIBuilder extends UIComponentBuilder<VCMDebugModeUI> {

    protected VCMDebugModeUIBuilder() {
        super("VCM Debug UI", ComponentCategory.Lazy);
    }

    @Override
    public VCMDebugModeUI createComponent(HTCCamera cameraActivity) {
        return new VCMDebugModeUI(cameraActivity);
    }


    @Override
    protected boolean isSupported(HTCCamera cameraActivity) {
        return HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
    }
}
