package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.AutoHdrServiceModeUI;

/**
 * AutoHDR scene.
 */
public final class AutoHdrScene extends SceneEffectBase implements IScene
{
	// Private fields
	private AutoHdrServiceModeUI m_AutoHdrServiceModeUI; 
	
	
	// Constructor.
	public AutoHdrScene(HTCCamera cameraActivity)
	{
		super("autohdr", cameraActivity);
	}
	
	
	// Apply effect.
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		// enter service mode
		if(this.getCameraActivity().isServiceMode() && this.linkToServiceModeComponents())
		{
			// Service mode replaces the normal scene apply; the base applyEffect is not called on
			// this path.
			this.m_AutoHdrServiceModeUI.enterAutoHdrServiceMode(0);
			LOG.V(TAG, "Enter AutoHDR service mode");
		}
		else {
			// Also taken in service mode when the service-mode UI component cannot be found.
			super.applyEffect(prevEffect);
		}
	}
	
	
	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect) 
	{
		// exit service mode
		if(this.getCameraActivity().isServiceMode() && this.linkToServiceModeComponents())
		{
			// Outside service mode, cancel does nothing; the base cancelEffect is never called
			// here.
			this.m_AutoHdrServiceModeUI.exitAutoHdrServiceMode(0);
			LOG.V(TAG, "Exit AutoHDR service mode");
		}
	}
	

	// Check whether shot-to-shot mode is fast or not.
	@Override
	public boolean isFastShotToShotMode() 
	{
		return true;
	}
	

	// Check whether flash is supported or not.
	@Override
	public boolean isFlashSupported() 
	{
		return true;
	}
	

	// Connect to components related to service mode.
	private boolean linkToServiceModeComponents()
	{
		// find component
		if(this.m_AutoHdrServiceModeUI == null)
		{
			// Looked up once and cached; a failed lookup leaves the field null, so the next call
			// tries again.
			this.m_AutoHdrServiceModeUI = (AutoHdrServiceModeUI)this.getCameraActivity().getComponentManager().getComponent("AutoHDR Service Mode UI");
			if(this.m_AutoHdrServiceModeUI == null)
				return false;
		}
		
		// success
		return true;
	}
}
