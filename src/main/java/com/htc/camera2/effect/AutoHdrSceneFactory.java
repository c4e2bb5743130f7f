package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * AutoHdrScene factory.
 */
public final class AutoHdrSceneFactory extends EffectFactory<AutoHdrScene>
{
	/**
	 * Create effect.
	 * 
	 * @param cameraActivity The camera activity to apply effect.
	 * @return Newly created effect.
	 */
	@Override
	public AutoHdrScene createEffect(HTCCamera cameraActivity) 
	{
		// Each call builds a new scene; instances are not shared between calls.
		return (new AutoHdrScene(cameraActivity));
	}
	

	/**
	 * Check whether specified effect is supported or not.
	 * 
	 * @param cameraActivity The camera activity to apply effect.
	 * @return Whether the effect is supported or not.
	 */
	@Override
	public boolean isSupported(HTCCamera cameraActivity) 
	{
		// Reported as supported on every device, without looking at the activity.
		return true;
	}
}
