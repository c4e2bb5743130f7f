package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * The base class of effect factory.
 */
public abstract class EffectFactory<TEffect extends EffectBase>
{
	/**
	 * Create new effect.
	 * @param cameraActivity The camera activity to apply effect.
	 * @return Newly created effect.
	 */
	public abstract TEffect createEffect(HTCCamera cameraActivity);
	

	/**
	 * Check whether specified effect is supported or not.
	 * @param cameraActivity The camera activity to apply effect.
	 * @return Whether the effect is supported or not.
	 */
	public abstract boolean isSupported(HTCCamera cameraActivity);
}
