package com.htc.camera2.effect;

import android.graphics.PointF;

/**
 * Represents the distortion effect.
 */
public final class DistortionEffect extends GpuEffectBase implements IEffect
{
	// Private fields
	private PointF m_Center = new PointF(0.5f, 0.5f);
	private int m_Distortion;
	
	
	// Get applied GPU effect info
	@Override
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		// Built from the current fields each time the effect is applied, so values set before
		// applying are used then.
		return new GpuEffectInfo("3_distortion", new GpuEffectParameters[] {
			this.getDistortionParameters(m_Distortion),
			this.getCenterParameters(m_Center),
		});
	}
	
	
	// Get GPU effect parameters of center property
	private GpuEffectParameters getCenterParameters(PointF center)
	{
		// Center is scaled from unit coordinates to preview pixels; (0.25, 0.5) on 1280x720 gives
		// (320, 360). The last two values are always 0.
		return new GpuEffectParameters("GE-param1",
			(int)(this.getCameraActivity().previewSize.getValue().width * center.x),
			(int)(this.getCameraActivity().previewSize.getValue().height * center.y),
			0, 0, true);
	}
	
	
	// Get GPU effect parameters of distortion property
	private GpuEffectParameters getDistortionParameters(int value)
	{
		return new GpuEffectParameters("GE-param0", value, 0, 0, 0, true);
	}
	
	
	// Reset parameters
	@Override
	protected void resetParametersOverride()
	{
		// When applied, each setter sends its own entry to the controller. Otherwise only the
		// fields change, because setGpuEffectParameters() fails while not applied.
		if(this.isApplied())
		{
			this.setCenter(new PointF(0.5f, 0.5f));
			this.setDistortion(0);
		}
		else
		{
			m_Center = new PointF(0.5f, 0.5f);
			m_Distortion = 0;
		}
	}

	
	// Set center position
	/**
	 * Set center point.
	 * @param value The point represents the center. Both X and Y are unit based. '(0, 0)' is top-left corner of screen, '(1, 1)' is bottom-right corner of the screen.
	 */
	public void setCenter(PointF value)
	{
		m_Center.set(value);
		// Only the center entry is resent, and the distortion entry stays as it was.
		if(this.isApplied())
			this.setGpuEffectParameters(this.getCenterParameters(value));
	}
	
	
	// Set distortion parameter
	/**
	 * Set distortion.
	 * @param value Distortion level.
	 */
	public void setDistortion(int value)
	{
		m_Distortion = value;
		if(this.isApplied())
			this.setGpuEffectParameters(this.getDistortionParameters(value));
	}
}
