/*
 * Abstract camera component whose subclasses perform the shutter animation; this base only
 * forwards its construction arguments to ServiceCameraComponent and leaves playShutterAnimation
 * abstract.
 */
package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Manager to perform shutter animation.
 */
public abstract class IShutterAnimator extends ServiceCameraComponent {

    /**
     * Constructor.
     */
    protected IShutterAnimator(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled) {
        super(name, dedicatedThread, cameraActivity, logEnabled);
    }


    /**
     * Illusion shutter effect.
     */
    public abstract void playShutterAnimation();

}
