package com.htc.camera2.effect;

/**
 * Marker interface for video scenes.
 */
public interface IVideoScene {
}
