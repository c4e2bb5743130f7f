package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * Factory class to create video scene.
 * @param <TEffect> Type of effect to be created.
 */
public abstract class VideoSceneFactory<TEffect extends VideoSceneBase> extends EffectFactory<TEffect>
{

	/**
	 * Video scenes always report themselves as supported, whatever the camera activity.
	 */
	@Override
	public boolean isSupported(HTCCamera cameraActivity)
	{
		return true;
	}
	
}
