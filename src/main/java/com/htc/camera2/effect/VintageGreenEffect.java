package com.htc.camera2.effect;

/**
 * Represents the vintage-green effect.
 */
public class VintageGreenEffect extends GpuEffectBase implements IEffect
{
}
