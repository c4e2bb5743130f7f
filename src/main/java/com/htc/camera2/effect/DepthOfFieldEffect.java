package com.htc.camera2.effect;

import android.graphics.PointF;

/**
 * Represents the depth-of-field effect.
 */
public final class DepthOfFieldEffect extends GpuEffectBase implements IEffect
{

	// Private fields
	private final PointF m_Center = new PointF();
	private int m_Radius;
	
	
	// Get applied GPU effect info
	@Override
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		return new GpuEffectInfo("2_dof", new GpuEffectParameters[] {
			new GpuEffectParameters("GE-param0", 100, 0, 0, 0, true),
			getGpuEffectParameters(m_Center, m_Radius),
		});
	}
	
	
	// Get GPU effect parameters of the effect
	private GpuEffectParameters getGpuEffectParameters(PointF center, int radius)
	{
		// Center is unit based, so it is scaled to preview pixels and truncated; a 1280x720
		// preview with center (0.5, 0.5) gives (640, 360).
		int x = (int)(this.getCameraActivity().previewSize.getValue().width * center.x);
		int y = (int)(this.getCameraActivity().previewSize.getValue().height * center.y);
		// The second point sits radius pixels to the right of the center on the same row; center
		// (640, 360) with radius 290 gives (930, 360).
		return new GpuEffectParameters("GE-param1", x, y, (x + radius), y, true);
	}
	
	
	// Reset parameters
	@Override
	protected void resetParametersOverride()
	{
		// When applied, go through the setters so the controller gets the new values. Otherwise
		// only the fields change, because setGpuEffectParameters() would refuse and log an error.
		if(this.isApplied())
		{
			this.setCenter(new PointF(0.5f, 0.5f));
			// Default radius is width / 2.2 * 0.5, truncated; width 1280 gives 290.
			this.setRadius((int)((this.getCameraActivity().previewSize.getValue().width / 2.2) * 0.5));
		}
		else
		{
			m_Center.set(0.5f, 0.5f);
			m_Radius = (int)((this.getCameraActivity().previewSize.getValue().width / 2.2) * 0.5);
		}
	}

	
	/**
	 * Set center point.
	 * @param value The point represents the center. Both X and Y are unit based. '(0, 0)' is top-left corner of screen, '(1, 1)' is bottom-right corner of the screen.
	 */
	public void setCenter(PointF value)
	{
		m_Center.set(value);
		if(this.isApplied())
			this.setGpuEffectParameters(this.getGpuEffectParameters(value, m_Radius));
	}
	
	
	/**
	 * Set radius of sharp area.
	 * @param value Radius value.
	 */
	public void setRadius(int value)
	{
		m_Radius = value;
		if(this.isApplied())
			this.setGpuEffectParameters(this.getGpuEffectParameters(m_Center, value));
	}
}
