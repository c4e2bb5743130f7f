package com.htc.camera2.effect;

/**
 * Class to define solarize effect.
 */
public class SolarizeEffect extends ColorEffectBase implements IEffect
{
    /**
     * Create SolarizeEffect instance.
     */
    protected SolarizeEffect()
    {
        // Passes null for both the name and the activity.
        super(null, null);
    }
}
