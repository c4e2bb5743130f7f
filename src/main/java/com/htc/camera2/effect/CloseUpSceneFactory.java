/*
 * Scene factory that produces CloseUpScene instances for a camera activity.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * CloseUpScene factory.
 */
public final class CloseUpSceneFactory extends SceneEffectFactory<CloseUpScene>
{
	@Override
	public CloseUpScene createEffect(HTCCamera cameraActivity) 
	{
		// Each call returns a new scene.
		return (new CloseUpScene(cameraActivity));
	}
}
