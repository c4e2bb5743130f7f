package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.HdrController;

/**
 * HdrSceneFactory provides HDR scene creation entry.
 */
public final class HdrSceneFactory extends EffectFactory<HdrScene>
{
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new HdrSceneFactory instance.
	 */
	public HdrSceneFactory()
	{
	}
	
	
	//============================================================
	// Public methods
	//============================================================

	// Create scene effect instance.
	@Override
	public HdrScene createEffect(HTCCamera activity)
	{
		return new HdrScene(activity);
	}


	// Check whether current environment is supported or not.
	@Override
	public boolean isSupported(HTCCamera activity)
	{
		// Support depends entirely on HdrController for the given activity; creation itself never
		// checks it.
		return HdrController.isSupported(activity);
	}
}
