/*
 * Registers the Zoe controller as a realtime camera-thread component. createComponent builds a
 * ZoeController on the given camera thread, and isSupported allows it only outside service mode
 * and when the feature configuration enables Zoe.
 */
package com.htc.camera2.zoe;

import com.htc.camera2.CameraThread;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * The builder of {@link ZoeController}.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ZoeControllerBuilder extends CameraThreadComponentBuilder<ZoeController>
{
    // Constructor
    public ZoeControllerBuilder()
    {
        super("Zoe Controller", ComponentCategory.Realtime);
    }


    // Create component.
    @Override
    public ZoeController createComponent(CameraThread cameraThread)
    {
        return new ZoeController(cameraThread);
    }


    // Check feature support state.
    @Override
    protected boolean isSupported(HTCCamera camera)
    {
        return !camera.isServiceMode() && FeatureConfig.canEnableZoe();
    }
}
