package com.htc.camera2.effect;

/**
 * Represents the vintage-red effect.
 */
public class VintageRedEffect extends GpuEffectBase implements IEffect
{
}
