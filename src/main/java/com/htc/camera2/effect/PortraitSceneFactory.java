package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * PortraitSceneFactory provides Portrait scene creation entry.
 */
public final class PortraitSceneFactory extends SceneEffectFactory<PortraitScene>
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new PortraitSceneFactory instance.
	 */
	public PortraitSceneFactory()
	{
	}
	

	//============================================================
	// Public methods
	//============================================================
	
	// Create effect instance.
	@Override
	public PortraitScene createEffect(HTCCamera activity)
	{
		// A new scene instance is created on every call.
		return new PortraitScene(activity);
	}
}
