package com.htc.camera2.rawphoto;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;

/**
 * Builder of {@link RawPhotoController}.
 */
public class RawPhotoControllerBuilder extends CameraThreadComponentBuilder<RawPhotoController> {
    
    // Constructor
    public RawPhotoControllerBuilder() {
        super("Raw Photo Controller");
    }
    
    
    @Override
    public RawPhotoController createComponent(CameraThread cameraThread) {
        // Each controller is created for the camera thread it runs on.
        return new RawPhotoController(cameraThread);
    }
    
    @Override
    protected boolean isSupported(HTCCamera camera) {
        // Always reports support, so the controller is built on every device.
        return true;
    }
}
