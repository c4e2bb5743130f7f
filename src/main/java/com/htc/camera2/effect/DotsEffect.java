package com.htc.camera2.effect;

/**
 * Represents the dots effect.
 */
public final class DotsEffect extends GpuEffectBase implements IEffect
{
	// Private fields
	private int m_DotSize;
	
	
	// Get applied GPU effect info
	@Override
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		return new GpuEffectInfo("5_dots", new GpuEffectParameters[] {
			this.getDotSizeParameters(m_DotSize)
		});
	}
	
	
	// Get GPU effect parameters of size property
	private GpuEffectParameters getDotSizeParameters(int value)
	{
		return new GpuEffectParameters("GE-param0", value, 0, 0, 0, true);
	}
	
	
	// Reset parameters
	@Override
	protected void resetParametersOverride()
	{
		// Default dot size is 50. When not applied, only the field is set, and
		// getAppliedGpuEffectInfo() picks it up on apply.
		if(this.isApplied())
		{
			this.setDotSize(50);
		}
		else
		{
			m_DotSize = 50;
		}
	}

	
	// Set dot size parameter
	/**
	 * Set size of dot.
	 * @param value Size of dot.
	 */
	public void setDotSize(int value)
	{
		m_DotSize = value;
		if(this.isApplied())
			this.setGpuEffectParameters(this.getDotSizeParameters(value));
	}
}
