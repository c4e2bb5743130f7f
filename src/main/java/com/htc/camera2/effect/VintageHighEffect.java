package com.htc.camera2.effect;

/**
 * Represents the vintage high-key effect.
 */
public class VintageHighEffect extends GpuEffectBase implements IEffect
{
}
