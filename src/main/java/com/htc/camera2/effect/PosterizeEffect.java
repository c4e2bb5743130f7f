package com.htc.camera2.effect;

/**
 * PosterizeEffect provides posterize effect.
 */
public final class PosterizeEffect extends ColorEffectBase implements IEffect {

    /**
     * Initialize new PosterizeEffect instance.
     */
    protected PosterizeEffect()
    {
        // The constructor is protected in a final class, so only code in this package can create
        // instances.
        super(null, null);
    }
}
