package com.htc.camera2.effect;

/**
 * Marker interface for shot-mode scenes.
 */
public interface IScene {
}
