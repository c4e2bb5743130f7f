package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.PanoramaController2;

/**
 * PanoramaSceneFactory provides panorama scene creation entry.
 */
public final class PanoramaSceneFactory extends EffectFactory<PanoramaScene>
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new PanoramaSceneFactory instance.
	 */
	public PanoramaSceneFactory()
	{
	}
	

	//============================================================
	// Public methods
	//============================================================
	
	// Create scene effect instance.
	@Override
	public PanoramaScene createEffect(HTCCamera activity)
	{
		return new PanoramaScene(activity);
	}
	
	
	// Check whether current environment is supported or not.
	@Override
	public boolean isSupported(HTCCamera activity)
	{
		// Support depends on PanoramaController2 for the given activity; creation itself never
		// checks it.
		return PanoramaController2.isSupported(activity);
	}
}
