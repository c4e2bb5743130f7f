package com.htc.camera2.effect;

/**
 * Represents the nash effect.
 */
public final class NashEffect extends GpuEffectBase implements IEffect
{
}
