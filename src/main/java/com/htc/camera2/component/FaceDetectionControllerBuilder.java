/*
 * Builder named "Face Detection Controller" that creates a FaceDetectionController for the camera
 * thread passed to createComponent, a package-private constructor it can reach from here.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

// Builder for FaceDetectionController class.
final class FaceDetectionControllerBuilder extends CameraThreadComponentBuilder<FaceDetectionController>
{
    // Initialize.
    FaceDetectionControllerBuilder()
    {
        super("Face Detection Controller");
    }


    // Create FaceDetectionController instance.
    @Override
    public FaceDetectionController createComponent(CameraThread cameraThread)
    {
        return new FaceDetectionController(cameraThread);
    }
}
