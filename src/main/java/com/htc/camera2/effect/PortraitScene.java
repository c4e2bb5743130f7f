package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * PortraitScene provides Portrait scene for shot mode.
 */
public final class PortraitScene extends SceneEffectBase implements IScene
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new PortraitScene instance.
	 * @param activity Target CameraActivity instance.
	 */
	public PortraitScene(HTCCamera activity)
	{
		// "portrait" is the scene name this scene is registered and looked up by.
		super("portrait", activity);
	}
	
	
	//============================================================
	// Private methods
	//============================================================
	
	// Apply effect.
	@Override
	protected void applyEffect(EffectBase previousEffect)
	{
		// Forwards to the base with no portrait-specific steps.
		super.applyEffect(previousEffect);
	}
	
	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		super.cancelEffect(nextEffect);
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
		// Sets bit 4 on the base capabilities, e.g. base 49 becomes 53; this is the reverse of
		// LandscapeScene.
		return (super.getCapabilities() | 4);
	}
}
