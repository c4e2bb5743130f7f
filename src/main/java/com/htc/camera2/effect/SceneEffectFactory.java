package com.htc.camera2.effect;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;

/**
 * Base class of scene effect factory implementation.
 */
public abstract class SceneEffectFactory<TEffect extends SceneEffectBase> extends EffectFactory<TEffect>
{

	@Override
	public boolean isSupported(HTCCamera cameraActivity)
	{
		// Scene effects are offered only when the device supports scenes.
		return DisplayDevice.supportScene();
	}
}
