package com.htc.camera2.effect;

/**
 * Class to define sepia effect.
 */
public class SepiaEffect extends ColorEffectBase implements IEffect
{
    /**
     * Create SepiaEffect instance.
     */
    protected SepiaEffect()
    {
        // Passes null for both the name and the activity.
        super(null, null);
    }
}
