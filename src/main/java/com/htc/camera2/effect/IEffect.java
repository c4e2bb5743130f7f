package com.htc.camera2.effect;

/**
 * Marker interface for color effects.
 */
public interface IEffect {
}
