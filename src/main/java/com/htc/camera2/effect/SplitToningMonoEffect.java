package com.htc.camera2.effect;

/**
 * Represents the mono effect with split toning.
 */
public final class SplitToningMonoEffect extends GpuEffectBase implements IEffect
{
	// Private fields
	private int m_ColorStrength;


	// Get applied GPU effect info
	@Override
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		// Built from the current strength each time the effect is applied, so a value stored while
		// not applied takes effect then.
		return new GpuEffectInfo("G_SplitToning_Mono", new GpuEffectParameters[] {
			this.getColorStrengthParameters(m_ColorStrength),
		});
	}


	// Get GPU effect parameters of color strength property
	private GpuEffectParameters getColorStrengthParameters(int value)
	{
		return new GpuEffectParameters("GE-param0", value, 0, 0, 0, true);
	}


	// Reset parameters
	@Override
	protected void resetParametersOverride()
	{
		// Default strength is 0. When applied, the setter sends it to the controller; otherwise
		// only the field changes.
		if (this.isApplied())
		{
			this.setColorStrength(0);
		}
		else
		{
			m_ColorStrength = 0;
		}
	}


	/**
	 * Set color strength parameter.
	 * @param value Color strength value.
	 */
	public void setColorStrength(int value)
	{
		m_ColorStrength = value;
		if (this.isApplied())
		{
			this.setGpuEffectParameters(this.getColorStrengthParameters(value));
		}
	}
}
