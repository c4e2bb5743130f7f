/*
 * Builder named "Exposure Bar" that creates an ExposureCompensationController for the camera
 * thread passed to createComponent.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

public class ExposureCompensationControllerBuilder extends CameraThreadComponentBuilder<ExposureCompensationController> {

    protected ExposureCompensationControllerBuilder()
    {
        super("Exposure Bar");
    }

    @Override
    public ExposureCompensationController createComponent(CameraThread cameraThread)
    {
        return new ExposureCompensationController(cameraThread);
    }
}
