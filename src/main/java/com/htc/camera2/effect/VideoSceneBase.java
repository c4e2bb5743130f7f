/*
 * Shared behavior for video scene effects, which push the scene to IVideoSceneController during
 * the prepare steps; apply and cancel do nothing. Preparing to apply sets this effect's name.
 * Preparing to cancel sets the next effect's name, but only when that effect is also a video
 * scene, so switching to any other effect leaves the controller alone. The controller is looked up
 * lazily and cached until releaseCachedResources. Capabilities and disabled settings default to 0,
 * and resolution is reported as fixed.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

/**
 * Class to define video scene base behavior.
 */
public abstract class VideoSceneBase extends EffectBase
{
	
	// Private fields
	private IVideoSceneController m_SceneController;
	
	
	// Constructor
	protected VideoSceneBase(String name, HTCCamera cameraActivity)
	{
		super(name, cameraActivity);
	}


	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		// Nothing
	}


	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		// Nothing
	}


	@Override
	public int getCapabilities()
	{
		return 0;
	}


	@Override
	public int getDisabledImageSettings()
	{
		return 0;
	}
	
	
	@Override
	public boolean isFixedResolution() 
	{
		return true;
	}
	
	
	/**
	 * Link to scene controller.
	 * @return Whether controller was linked successfully or not.
	 */
	protected final boolean linkToSceneController()
	{
		if(m_SceneController == null)
		{
			m_SceneController = this.getCameraActivity().getComponentManager().getComponent(IVideoSceneController.class);
			return (m_SceneController != null);
		}
		return true;
	}
	
	
	@Override
	protected void prepareApplyEffect(EffectBase prevEffect, int flags)
	{
		if (this.linkToSceneController())
		{
			// Bit 1 of flags chooses immediate application and is passed on as an int, e.g. flags
			// 3 gives 1 and flags 2 gives 0.
			final boolean applyImmediately = ((flags & 1) != 0);
			m_SceneController.setScene(this.getName(), (applyImmediately ? 1 : 0));
		}
		else
			LOG.E(TAG, "Cannot find video scene controller");
	}
	
	
	@Override
	protected void prepareCancelEffect(EffectBase nextEffect, int flags)
	{
		// Only a video-scene successor has a scene name for the controller; otherwise the current
		// scene stays set.
		if(nextEffect instanceof VideoSceneBase)
		{
			if (this.linkToSceneController())
			{
				final boolean applyImmediately = ((flags & 1) != 0);
				m_SceneController.setScene(nextEffect.getName(), (applyImmediately ? 1 : 0));
			}
			else
				LOG.E(TAG, "Cannot find video scene controller");
		}
	}
	
	
	@Override
	public void releaseCachedResources()
	{
		m_SceneController = null;
		super.releaseCachedResources();
	}
}
