package com.htc.camera2.effect;

import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;

import java.util.Hashtable;

/**
 * EisScene provides EIS scene for shot mode.
 */
public final class EisScene extends SceneEffectBase implements IScene {

    /**
     * Initialize EisScene class.
     *
     * @param activity Target CameraActivity instance.
     */
    public EisScene(HTCCamera activity) {
        // "steadyphoto" is the scene name this scene is registered and looked up by.
        super("steadyphoto", activity);
    }

    /**
     * Fast shot-to-shot and flash are both turned off while this scene is active.
     */
    @Override
    public boolean isFastShotToShotMode() {
        return false;
    }

    @Override
    public boolean isFlashSupported() {
        return false;
    }

    private static final Hashtable<CameraType, Boolean> m_SupportTable = new Hashtable<CameraType, Boolean>();
}
