/*
 * Registers VolumeKeyDialogHintUI as a lazy component named "DialogHintUI". With no isSupported
 * override here, whether it is supported is decided by UIComponentBuilder.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * The builder for {@link VolumeKeyDialogHintUI}.
 */
public final class VolumeKeyDialogHintUIBuilder extends UIComponentBuilder<VolumeKeyDialogHintUI> {

    /**
     * Initialize new {@link VolumeKeyDialogHintUIBuilder} instance.
     */
    protected VolumeKeyDialogHintUIBuilder() {
        super("DialogHintUI", ComponentCategory.Lazy);
    }


    @Override
    public VolumeKeyDialogHintUI createComponent(HTCCamera cameraActivity) {
        return new VolumeKeyDialogHintUI(cameraActivity);
    }
}
