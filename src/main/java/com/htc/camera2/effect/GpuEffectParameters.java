package com.htc.camera2.effect;

/**
 * Represents parameters of GPU effect.
 */
public final class GpuEffectParameters
{
	/**
	 * The key of parameters.
	 */
	public final String key;
	/**
	 * First value.
	 */
	public final int n0;
	/**
	 * Second value.
	 */
	public final int n1;
	/**
	 * Third value.
	 */
	public final int n2;
	/**
	 * Fourth value.
	 */
	public final int n3;
	/**
	 * Whether effect should be enabled or not.
	 */
	public final boolean enabled;
	
	
	/**
	 * Initialize a new instance of <c>GpuEffectParameters</c> class.
	 */
	public GpuEffectParameters(String key, int n0, int n1, int n2, int n3, boolean enabled)
	{
		// set properties
		this.key = key;
		// Values are stored as given, with no checking. Their meaning depends on the key; some
		// effects pass a pair of points as (x0, y0, x1, y1).
		this.n0 = n0;
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
		this.enabled = enabled;
	}
}
