package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * EisSceneFactory provides EIS scene creation entry.
 */
public final class EisSceneFactory extends SceneEffectFactory<EisScene> {

    @Override
    public EisScene createEffect(HTCCamera activity) {
        // A new scene instance is created on every call.
        return new EisScene(activity);
    }

}
