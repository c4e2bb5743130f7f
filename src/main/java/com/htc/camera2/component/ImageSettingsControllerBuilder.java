/*
 * Builds the image settings controller for a given camera thread, under a display name and in the
 * realtime component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

final class ImageSettingsControllerBuilder extends CameraThreadComponentBuilder<ImageSettingsController>
{
    ImageSettingsControllerBuilder()
    {
        super("Image Settings Controller", ComponentCategory.Realtime);
    }

    @Override
    public ImageSettingsController createComponent(CameraThread cameraThread)
    {
        return new ImageSettingsController(cameraThread);
    }
}
