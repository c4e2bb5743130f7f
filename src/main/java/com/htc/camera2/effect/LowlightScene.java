package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * LowlightScene provides Low light scene for shot mode.
 */
public final class LowlightScene extends SceneEffectBase implements IScene {

    /**
     * Initialize new LowlightScene instance.
     * @param activity Target CameraActivity instance.
     */
    public LowlightScene(HTCCamera activity)
    {
        // Registered under the scene name "night", not "lowlight".
        super("night", activity);
    }

    @Override
    public boolean isFlashSupported() {
        // Flash is never offered in this scene.
        return false;
    }

}
