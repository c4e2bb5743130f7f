/*
 * Builds the make-up controller for a given camera thread, under a display name and in the
 * realtime component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

final class MakeUpControllerBuilder extends CameraThreadComponentBuilder<MakeUpController>
{
    MakeUpControllerBuilder()
    {
        super("Make-Up Controller", ComponentCategory.Realtime);
    }

    @Override
    public MakeUpController createComponent(CameraThread cameraThread)
    {
        return new MakeUpController(cameraThread);
    }
}
