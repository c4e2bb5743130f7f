package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

/**
 * Base class of color effect.
 */
public abstract class ColorEffectBase extends EffectBase 
{
	// Private fields
	private final String m_ColorEffect;
	
	
	// Constructor
	protected ColorEffectBase(String effectName, HTCCamera cameraActivity) 
	{
		// The effect name doubles as the color effect name.
		this(effectName, cameraActivity, effectName);
	}
	
	
	// Constructor with separate color effect name
	protected ColorEffectBase(String effectName, HTCCamera cameraActivity, String colorEffect)
	{
		super(effectName, cameraActivity);
		
		this.m_ColorEffect = colorEffect;
	}


	// Apply effect.
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		// get effect controller
		IEffectController controller = this.getEffectController();
		if(controller == null)
		{
			LOG.E(TAG, "Cannot find effect controller");
			// apply() still marks the effect applied after this early return.
			return;
		}
		
		// determine whether it is necessary to reset GPU or not
		if(prevEffect == null)
			controller.setGpuEffect(null);
		
		// apply color effect
		controller.setColorEffect(this.m_ColorEffect);
	}


	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect) 
	{
	}
	
	
	// Get capabilities.
	@Override
	public int getCapabilities()
	{
		// No capability bits, so every camera mode and camera type check fails unless a subclass
		// overrides this.
		return 0;
	}
}
