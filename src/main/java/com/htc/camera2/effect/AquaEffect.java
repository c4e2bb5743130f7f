/*
 * Color effect subclass whose protected constructor passes no name or activity.
 */
package com.htc.camera2.effect;

/**
 * Aqua effect.
 */
public class AquaEffect extends ColorEffectBase implements IEffect
{
	// Constructor
	protected AquaEffect()
	{
		// Hands null for both name and activity to ColorEffectBase.
		super(null, null);
	}
}
