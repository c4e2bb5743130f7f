/*
 * Builder named "Face Detection UI" in the Normal component category that creates a
 * FaceDetectionUI for the given camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

// Builder for FaceDetectionUI class.
final class FaceDetectionUIBuilder extends UIComponentBuilder<FaceDetectionUI>
{
    // Initialize.
    FaceDetectionUIBuilder()
    {
        super("Face Detection UI", ComponentCategory.Normal);
    }


    // Create FaceDetectionUI instance.
    @Override
    public FaceDetectionUI createComponent(HTCCamera cameraActivity)
    {
        return new FaceDetectionUI(cameraActivity);
    }
}
