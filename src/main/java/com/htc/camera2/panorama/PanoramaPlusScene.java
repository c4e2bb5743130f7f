/*
 * Plugs the Panorama+ mode into the camera's effect framework by driving a `PanoramaPlusUI`
 * component. `linkToComponent` looks that component up through the activity's component manager
 * and caches it. Applying the scene enters the UI. Preparing to switch to another effect exits the
 * UI with flags derived from the switch flags and the next effect. The remaining overrides return
 * fixed answers about what the scene supports.
 */
package com.htc.camera2.panorama;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IScene;

/**
 * Scene for Panorama+
 */
public final class PanoramaPlusScene extends EffectBase implements IScene
{
	
	// Private members
	private PanoramaPlusUI m_UI;
	
	
	// Constructor
	public PanoramaPlusScene(HTCCamera cameraActivity)
	{
		// Registers this scene with the effect base under the display name "Panorama+".
		super("Panorama+", cameraActivity);
	}
	
	
	// Prepare effect
	@Override
	protected void applyEffect(EffectBase prevEffect) 
	{
		// check state
		if(this.linkToComponent())
			m_UI.enter(0);
		else
			LOG.E(TAG, "applyEffect() - No PanoramaPlusUI component");
	}
	
	
	// Cancel effect
	@Override
	protected void cancelEffect(EffectBase newEffect) 
	{
	}
	
	
	// Prepare to cancel effect
	@Override
	protected void prepareCancelEffect(EffectBase newEffect, int switchFlags)
	{
		// check state
		if(!this.linkToComponent())
		{
			LOG.E(TAG, "Cannot link to panorama UI");
			return;
		}
		// Switching to this same scene leaves the UI running.
		if(newEffect == this)
		{
			LOG.V(TAG, "prepareCancelEffect() - nextEffect is the same. Return");
			return;
		}
		
		// check flag again (0x1 = restart preview, 0x10000 = 3D rendering)
		int extraFlags = 0;
		// For example, with `switchFlags` 0 and a next effect that restarts preview and uses 3D
		// rendering, `extraFlags` becomes 0x10001.
		if((switchFlags & 1) != 0)
			extraFlags |= 1;
		else
		{
			if(newEffect != null && newEffect.willRestartPreviewAfterApplying())
				extraFlags |= 1;
		}
		if(newEffect != null && newEffect.use3DPreviewRendering())
			extraFlags |= 0x10000;
		
		// exit
		m_UI.exit(extraFlags);
	}
	

	@Override
	public int getCapabilities()
	{
		return 17;
	}


	@Override
	public int getDisabledImageSettings()
	{
		return Integer.MAX_VALUE;
	}
	
	
	@Override
	public boolean isFastShotToShotMode()
	{
		return false;
	}


	@Override
	public boolean isFixedResolution()
	{
		return true;
	}


	@Override
	public boolean isFlashSupported()
	{
		return false;
	}


	@Override
	public boolean isSelfTimerSupported()
	{
		return false;
	}
	
	
	// Link to component
	private boolean linkToComponent()
	{
		if(m_UI == null)
		{
			// The lookup is cached once it succeeds; a failed lookup leaves `m_UI` null, so the
			// next call tries again.
			m_UI = this.getCameraActivity().getComponentManager().getComponent(PanoramaPlusUI.class);
			if(m_UI == null)
				return false;
		}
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
}
