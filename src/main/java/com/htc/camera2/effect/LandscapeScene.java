package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * LandscapeScene provides Landscape scene for shot mode.
 */
public final class LandscapeScene extends SceneEffectBase implements IScene
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new LandscapeScene instance.
	 * @param activity Target CameraActivity instance.
	 */
	public LandscapeScene(HTCCamera activity)
	{
		// "landscape" is the scene name this scene is registered and looked up by.
		super("landscape", activity);
	}
	
	
	//============================================================
	// Public methods
	//============================================================
	
	/**
	 * Get capabilities of effect.
	 * @return Capabilities of effect.
	 */
	@Override
	public int getCapabilities()
	{
		// Clears only bit 4 of the base capabilities, e.g. base 53 becomes 49 and base 49 stays
		// 49.
		return (super.getCapabilities() & (~4));
	}
}
