package com.htc.camera2.effect;

import com.htc.camera2.ImageSettings;

/**
 * Represents the vignette effect.
 */
public final class VignetteEffect extends GpuEffectBase implements IEffect
{
	// Private fields
	private int m_Radius;
	
	
	// Get image settings applied by effect
	@Override
	public ImageSettings getAppliedImageSettings()
	{
		ImageSettings settings = super.getAppliedImageSettings();
		// These fixed values override the base settings every time the effect is applied.
		settings.brightness = 0.167f;
		settings.contrast = 0.4f;
		settings.saturation = 0.6f;
		return settings;
	}

	
	// Get applied GPU effect info
	@Override
	protected GpuEffectInfo getAppliedGpuEffectInfo()
	{
		return new GpuEffectInfo("4_spotlight", new GpuEffectParameters[] {
			new GpuEffectParameters("GE-param0", 70, 0, 0, 0, true),
			this.getRadiusParameters(m_Radius),
		});
	}
	
	
	// Get GPU effect parameters of radius property
	private GpuEffectParameters getRadiusParameters(int value)
	{
		// The first point is the preview center, and the second is radius pixels to its right;
		// 1280x720 with radius 407 gives (640, 360) and (1047, 360).
		return new GpuEffectParameters("GE-param1",
			this.getCameraActivity().previewSize.getValue().width / 2,
			this.getCameraActivity().previewSize.getValue().height / 2,
			(this.getCameraActivity().previewSize.getValue().width / 2) + value,
			this.getCameraActivity().previewSize.getValue().height / 2, true);
	}
	
	
	// Reset parameters
	@Override
	protected void resetParametersOverride()
	{
		if(this.isApplied())
		{
			// Default radius is width / 2.2 * 0.7, truncated; width 1280 gives 407.
			this.setRadius((int)((this.getCameraActivity().previewSize.getValue().width / 2.2) * 0.7));
		}
		else
		{
			m_Radius = (int)((this.getCameraActivity().previewSize.getValue().width / 2.2) * 0.7);
		}
	}

	
	// Set radius parameter
	/**
	 * Set radius of the effect area.
	 * @param value Radius value.
	 */
	public void setRadius(int value)
	{
		m_Radius = value;
		if(this.isApplied())
			this.setGpuEffectParameters(this.getRadiusParameters(value));
	}
}
