/*
 * Scene effect that drives the DualCameraUI component. Applying it enters the dual-camera UI with
 * flags 0. Cancelling it exits that UI, passing 0x10000 when the following effect also renders its
 * preview in 3D. The component is looked up on first need and kept in m_UI; if it cannot be found,
 * both paths only log an error.
 */
package com.htc.camera2.dualcamera;

import com.htc.camera2.CameraController;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IScene;

/// <summary>
/// Implementation of scene for dual camera.
/// </summary>
public final class DualCameraScene extends EffectBase implements IScene
{

	@Override
	protected void applyEffect(EffectBase prevEffect) 
	{
		if(linkToComponent())
			m_UI.enter(0);
		else
			LOG.E(TAG, "applyEffect() - Cannot link to component");
	}

	@Override
	protected void cancelEffect(EffectBase nextEffect) 
	{
		if(!linkToComponent()) 
		 	LOG.E(TAG, "cancelEffect() - Cannot link to component");
		else {
			int nextClass = 0;
			// next scene uses 3D preview rendering
			if(nextEffect != null && nextEffect.use3DPreviewRendering())
				nextClass = 0x10000;
			
			m_UI.exit(nextClass);
		}
	}

	@Override
	public int getCapabilities() 
	{
		CameraController controller = getCameraActivity().getCameraThread().getCameraController();
		// The mask 117 is reported only when a camera controller exists and it says dual camera is
		// supported. Otherwise the result is 0.
		if (controller != null && controller.isDualCameraSupported()) {
			return 117;
		}
		LOG.W(TAG, "Dual capture is not supported.");
		return 0;
	}
	
	@Override
	public int getDisabledImageSettings() 
	{
		return 0;
	}
	
	/**
	 * Looks the component up only while m_UI is null. Once it is found it is kept, so later calls
	 * return true without another lookup.
	 */
	private boolean linkToComponent()
	{
		if(m_UI == null) {
			m_UI = getCameraActivity().getComponentManager().getComponent(DualCameraUI.class);
			return (m_UI != null);
		} else
			return true;
	}


	@Override
	public boolean use3DPreviewRendering()
	{
		return true;
	}
	
	@Override
	public boolean willRestartPreviewAfterApplying()
	{
		return true;
	}
	
	//
	// Private members
	//
	private DualCameraUI m_UI;
	
	
	//
	// Constructor
	//
	protected DualCameraScene()
	{
		super(null, null);
	}
}
