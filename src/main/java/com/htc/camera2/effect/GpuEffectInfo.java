package com.htc.camera2.effect;

/**
 * Represents a GPU effect and its parameters; passed to IEffectController.setGpuEffect.
 */
final public class GpuEffectInfo
{
	/**
	 * Name of the effect.
	 */
	public final String name;
	/**
	 * Parameters of the effect.
	 */
	public final GpuEffectParameters[] parameters;
	
	
	/**
	 * Initialize a new instance of <c>GpuEffectInfo</c> class.
	 */
	public GpuEffectInfo(String name, GpuEffectParameters[] parameters)
	{
		this.name = name;
		this.parameters = parameters;
	}
}
