/*
 * Holds the default effect, photo scene and video scene classes that EffectContext copies.
 */
package com.htc.camera2.effect;

/**
 * Represents default effects configuration.
 */
public class DefaultEffects
{
	public Class<? extends EffectBase> defaultEffectClass;
	public Class<? extends EffectBase> defaultSceneClass;
	public Class<? extends EffectBase> defaultVideoSceneClass;
}
