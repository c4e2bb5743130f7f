/*
 * Scene subclass whose protected constructor passes no name or activity to SceneEffectBase.
 */
package com.htc.camera2.effect;

/**
 * Backlight scene.
 */
public final class BacklightScene extends SceneEffectBase implements IScene
{
	// Constructor
	protected BacklightScene()
	{
		// Hands null for both name and activity to the base.
		super(null, null);
	}
}
