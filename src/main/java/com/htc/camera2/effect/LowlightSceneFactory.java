package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * LowlightSceneFactory provides Low light scene creation entry.
 */
public final class LowlightSceneFactory extends SceneEffectFactory<LowlightScene> {


    @Override
    public LowlightScene createEffect(HTCCamera activity) {
        // A new scene instance is created on every call.
        return new LowlightScene(activity);
    }
}
