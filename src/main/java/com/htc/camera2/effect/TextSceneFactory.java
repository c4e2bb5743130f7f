package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * Class to define factory for text scene.
 */
public class TextSceneFactory extends SceneEffectFactory<TextScene>
{
    @Override
    public TextScene createEffect(HTCCamera cameraActivity)
    {
        // Support comes from the inherited SceneEffectFactory check.
        return new TextScene(cameraActivity);
    }
}
