package com.htc.camera2.effect;

import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;

/**
 * Base class of effect that apply GPU image processing effect.
 */
public abstract class GpuEffectBase extends EffectBase
{
	// Private fields
	private String m_ColorEffectName;
	private GpuEffectInfo m_EffectInfo;


	// Apply effect
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		IEffectController effectController = this.getEffectController();
		if(effectController != null)
		{
			// color effect
			effectController.setColorEffect(m_ColorEffectName, false);
			
			// GPU effect
			GpuEffectInfo effectInfo = this.getAppliedGpuEffectInfo();
			// Passing null clears any GPU effect left by the previous effect. Because of this,
			// cancelEffect() has nothing to do.
			if(effectInfo != null)
			{
				effectController.setGpuEffect(effectInfo);
			}
			else
			{
				effectController.setGpuEffect(null);
			}
		}
	}


	// Cancel effect
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		// Not need to anything because it will clear effects in applyEffect()
	}
	

	// Get GPU effect to be applied
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		// Default info. Effects with adjustable values override this to build the info from their
		// current fields.
		return m_EffectInfo;
	}


	// Get users interaction capabilities
	@Override
	public int getCapabilities()
	{
		return 0;
	}


	// Prepare to apply effect.
	@Override
	protected void prepareApplyEffect(EffectBase prevEffect, int settings)
	{
		// reset to default values if needed
		if(prevEffect != this)
			this.resetParametersOverride();
	}


	// Reset parameters to default values.
	protected void resetParametersOverride()
	{
	}


	// Prepare to cancel effect.
	@Override
	protected void prepareCancelEffect(EffectBase nextEffect, int settings)
	{
		// stop applying parameters
		if(nextEffect != this && (settings & 1) != 0)
		{
			// Reached only when switching to a different effect and bit 1 of settings is set.
			IEffectController effectController = this.getEffectController();
			if(effectController != null)
				effectController.setGpuEffect(null, false);
		}
	}


	// Set parameters of GPU effect
	/**
	 * Set GPU effect parameters of the effect.
	 * @param parameters The effect parameters.
	 * @return Whether update parameters successfully or not.
	 */
	protected final boolean setGpuEffectParameters(GpuEffectParameters parameters)
	{
		// Checks run in this order: null parameters, then not applied, then no controller. Each
		// one returns false without sending anything to the controller.
		if(parameters == null)
		{
			Debugger.printArgumentNullLog("parameters");
			return false;
		}
		
		// need to apply effect first
		if(!this.isApplied())
		{
			LOG.E(TAG, "setGpuEffectParameters() - Effect is not applied");
			return false;
		}
		
		// get effect controller
		IEffectController effectController = this.getEffectController();
		if(effectController == null)
		{
			LOG.E(TAG, "setGpuEffectParameters() - No effect controller");
			return false;
		}
		
		// set parameters
		effectController.setGpuEffectParameters(parameters);
		return true;
	}


	// Constructor
	protected GpuEffectBase()
	{
		super(null, null);
	}
}
