/*
 * Forwards IEffectController calls made on the UI side to the source IEffectController component,
 * reached through a SimpleComponentBinder built on the camera thread with this proxy as its
 * target. Each setter asks the binder to bind before forwarding; when binding fails it logs an
 * error and drops the call, so callers see no failure. The binder is released in
 * deinitializeOverride before the base cleanup runs.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.ComponentBinder;
import com.htc.camera2.component.SimpleComponentBinder;

/**
 * Implement proxy of IEffectController on UI.
 */
final class EffectControllerProxy extends IEffectController 
{
	// Private fields
	private final ComponentBinder<IEffectController, EffectControllerProxy> m_ComponentBinder;
	
	
	// Constructor
	EffectControllerProxy(HTCCamera cameraActivity) 
	{
		// Same component name that EffectControllerProxyBuilder registers.
		super("Effect Controller Proxy (UI)", true, cameraActivity, false);
		
		// setup fields
		this.m_ComponentBinder = new SimpleComponentBinder<IEffectController, EffectControllerProxy>(this.getCameraThread(), IEffectController.class, this);
	}


	// Override deinitialize, release component binder.
	@Override
	protected void deinitializeOverride() 
	{
		// release component binder
		this.m_ComponentBinder.release();
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Set color effect.
	@Override
	public void setColorEffect(String effect, boolean applyImmediately) 
	{
		// Arguments pass through unchanged; how applyImmediately is handled is up to the source
		// component.
		if(this.m_ComponentBinder.bindToSourceComponent())
			this.m_ComponentBinder.getSourceComponent().setColorEffect(effect, applyImmediately);
		else
			LOG.E(TAG, "setColorEffect() - Cannot bind to IEffectController");
	}
	
	
	// Set GPU effect.
	@Override
	public void setGpuEffect(GpuEffectInfo effectInfo, boolean applyImmediately) 
	{
		if(this.m_ComponentBinder.bindToSourceComponent())
			this.m_ComponentBinder.getSourceComponent().setGpuEffect(effectInfo, applyImmediately);
		else
			LOG.E(TAG, "setGpuEffect() - Cannot bind to IEffectController");
	}
	
	
	// Set GPU effect parameters.
	@Override
	public void setGpuEffectParameters(GpuEffectParameters parameters) 
	{
		if(this.m_ComponentBinder.bindToSourceComponent())
			this.m_ComponentBinder.getSourceComponent().setGpuEffectParameters(parameters);
		else
			LOG.E(TAG, "setGpuEffectParameters() - Cannot bind to IEffectController");
	}
}
