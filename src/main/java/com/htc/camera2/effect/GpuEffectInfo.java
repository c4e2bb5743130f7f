package com.htc.camera2.effect;

/**
 * Holds no fields; instances are only passed to IEffectController.setGpuEffect.
 */
final public class GpuEffectInfo
{
}
