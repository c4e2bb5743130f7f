package com.htc.camera2.effect;

/**
 * NegativeEffect provides negative effect.
 */
public final class NegativeEffect extends ColorEffectBase implements IEffect {

    /**
     * Initialize new NegativeEffect instance.
     */
    protected NegativeEffect()
    {
        // The constructor is protected in a final class, so only code in this package can create
        // instances.
        super(null, null);
    }
}
