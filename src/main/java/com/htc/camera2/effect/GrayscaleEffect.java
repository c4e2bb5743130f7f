package com.htc.camera2.effect;

/**
 * GrayscaleEffect provides gray-scale effect.
 */
public final class GrayscaleEffect extends ColorEffectBase implements IEffect
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new GrayscaleEffect instance.
	 */
	protected GrayscaleEffect()
	{
		// The constructor is protected in a final class, so only code in this package can create
		// instances.
		super(null, null);
	}
}
