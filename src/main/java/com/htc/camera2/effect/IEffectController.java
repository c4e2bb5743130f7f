package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;

/**
 * IEffectController provides methods to change camera effect.
 */
abstract public class IEffectController extends ServiceCameraComponent
{
	
	//============================================================
	// Private constructor
	//============================================================
	
	/**
	 * Initializes a new IEffectController instance.
	 * @param name Name of the component.
	 * @param immediateInitialization Whether initializes immediately or not.
	 * @param activity Target CameraActivity instance.
	 * @param requireInDedicatedThread True to required dedicated thread; otherwise, False.
	 */
	protected IEffectController(String name, boolean immediateInitialization, HTCCamera activity, boolean requireInDedicatedThread)
	{
		// Name, initialization mode and thread requirement are passed through to
		// ServiceCameraComponent unchanged.
		super(name, immediateInitialization, activity, requireInDedicatedThread);
	}
	
	
	//============================================================
	// Public methods
	//============================================================

	/**
	 * Set color effect.
	 * @param colorEffect Effect ID.
	 * @param flushPreviousRequest Flush previous request or not.
	 */
	abstract public void setColorEffect(String colorEffect, boolean flushPreviousRequest);

	/**
	 * Set color effect.
	 * @param colorEffect Effect ID.
	 */
	final public void setColorEffect(String colorEffect)
	{
		// The one-argument form always flushes previous requests; use the two-argument form to
		// keep them queued.
		setColorEffect(colorEffect, true);
	}

	/**
	 * Set gpu effect.
	 * @param  gpuEffectInfo GPU effect info instance.
	 * @param  flushPreviousRequest Whether flush previous request or not.
	 */
	abstract public void setGpuEffect(GpuEffectInfo gpuEffectInfo, boolean flushPreviousRequest);

	/**
	 * Set gpu effect.
	 * @param  gpuEffectInfo GPU effect info instance.
	 */
	final public void setGpuEffect(GpuEffectInfo gpuEffectInfo)
	{
		// Same as the color variant: always flushes previous requests.
		this.setGpuEffect(gpuEffectInfo, true);
	}

	/**
	 * Set parameters of current gpu effect.
	 * @param  parameters GPU effect parameters.
	 */
	abstract public void setGpuEffectParameters(GpuEffectParameters parameters);
}
