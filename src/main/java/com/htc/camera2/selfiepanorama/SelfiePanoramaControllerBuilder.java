/*
 * Builds the selfie panorama controller as a Normal-category camera-thread component.
 * createComponent makes a SelfiePanoramaController on the given thread, and support is decided by
 * the controller's static isSupported check.
 */
package com.htc.camera2.selfiepanorama;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

public class SelfiePanoramaControllerBuilder extends CameraThreadComponentBuilder<SelfiePanoramaController> {

    public SelfiePanoramaControllerBuilder(){
        super("SelfiePanoramaController", ComponentCategory.Normal);
    }

    @Override
    public SelfiePanoramaController createComponent(CameraThread camera) {
        return new SelfiePanoramaController(camera);
    }
    @Override
    protected boolean isSupported(final HTCCamera camera) {
        return SelfiePanoramaController.isSupported(camera);
    }
}
