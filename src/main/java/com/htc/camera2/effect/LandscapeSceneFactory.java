package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * LandscapeSceneFactory provides landscape scene creation entry.
 */
public final class LandscapeSceneFactory extends SceneEffectFactory<LandscapeScene>
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new LandscapeSceneFactory instance.
	 */
	public LandscapeSceneFactory()
	{
	}
	

	//============================================================
	// Public methods
	//============================================================
	
	// Create effect instance.
	@Override
	public LandscapeScene createEffect(HTCCamera activity)
	{
		// A new scene instance is created on every call.
		return new LandscapeScene(activity);
	}
}
