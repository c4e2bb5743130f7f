package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of EffectControllerProxy.
 */
public final class EffectControllerProxyBuilder extends UIComponentBuilder<EffectControllerProxy>
{
	// Constructor
	public EffectControllerProxyBuilder()
	{
		// Created on demand, when an effect first looks up IEffectController; the name matches the
		// one the proxy passes to its base constructor.
		super("Effect Controller Proxy (UI)", EffectControllerProxy.class, ComponentCategory.OnDemand);
	}
	
	
	// Create EffectControllerProxy.
	@Override
	public EffectControllerProxy createComponent(HTCCamera cameraActivity)
	{ return new EffectControllerProxy(cameraActivity); }
}
