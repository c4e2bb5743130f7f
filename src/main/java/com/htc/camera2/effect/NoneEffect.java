package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * NoneEffect provides None effect.
 */
public class NoneEffect extends ColorEffectBase implements IEffect
{
    
    //============================================================
    // Constructor
    //============================================================
    
    /**
     * Initialize new NoneEffect instance.
     */
    public NoneEffect(HTCCamera activity)
    {
        // "none" is the effect name that setCurrentEffect(String) resolves.
        super("none", activity);
    }
    
    
    //============================================================
    // Public methods
    //============================================================

    /**
     * Get capabilities of effect.
     * @return Capabilities of effect.
     */
    @Override
    public int getCapabilities()
    {
        // Equals Integer.MAX_VALUE, with every bit except the sign set, so any positive single-bit
        // capability test passes.
        return 0x7FFFFFFF;
    }
    

    /**
     * Get image settings ID which should be disabled when effect has been applied.
     * @return IDs of image settings.
     */
    @Override
    public int getDisabledImageSettings()
    {
        // Zero means no image setting is disabled while this effect is applied.
        return 0;
    }
}
