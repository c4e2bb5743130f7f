package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Implementation of {@link CameraThreadComponent} builder for {@link MtkSmileCallbackController}.
 */
final class MtkSmileCallbackControllerBuilder extends CameraThreadComponentBuilder<MtkSmileCallbackController> {
    
    
    /**
     * Initialize new {@link MtkSmileCallbackControllerBuilder} instance.
     */
    MtkSmileCallbackControllerBuilder() {
        // Uses the same name as the controller and registers it in the Realtime category.
        super("Mtk SmileCallback Controller", ComponentCategory.Realtime);
    }
    
    
    @Override
    public MtkSmileCallbackController createComponent(CameraThread cameraThread) {
        return new MtkSmileCallbackController(cameraThread);
    }
}
