/*
 * Registers the Zoe UI as a realtime UI component built on the camera activity. isSupported
 * applies the same gate as the controller builder: not in service mode and Zoe enabled in the
 * feature configuration.
 */
package com.htc.camera2.zoe;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * The builder of {@link ZoeUI}.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ZoeUIBuilder extends UIComponentBuilder<ZoeUI>
{
    // Constructor
    public ZoeUIBuilder()
    {
        super("Zoe UI Controller", ComponentCategory.Realtime);
    }


    // Create component.
    @Override
    public ZoeUI createComponent(HTCCamera camera)
    {
        return new ZoeUI(camera);
    }


    // Check feature support state.
    @Override
    protected boolean isSupported(HTCCamera camera)
    {
        return !camera.isServiceMode() && FeatureConfig.canEnableZoe();
    }
}
