package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.HdrUI;

/**
 * HdrScene provides HDR scene for shot mode.
 */
public final class HdrScene extends SceneEffectBase implements IScene
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new HdrScene instance.
	 * @param activity Target CameraActivity instance.
	 */
	public HdrScene(HTCCamera activity)
	{
		// "hdr" is the scene name this scene is registered and looked up by.
		super("hdr", activity);
	}


	//============================================================
	// Private methods
	//============================================================


	// Apply effect.
	@Override
	protected void applyEffect(EffectBase previousEffect)
	{
		// If the HDR UI component cannot be found, the apply only logs and HDR mode is not
		// entered.
		if(!linkToComponents())
			LOG.E(TAG, "Cannot link to HDR UI");
		else
			m_HdrUI.enterHdrMode(0);
	}
	
	
	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		// A failed link on cancel leaves HDR mode as it is and only logs.
		if(!linkToComponents())
			LOG.E(TAG, "Cannot link to HDR UI");
		else
		{
			// no restart needed when the next effect restarts preview by itself
			boolean restartPreviewWhenExit = (nextEffect == null || !nextEffect.willRestartPreviewAfterApplying());
			// Passes 0 when preview should restart and 1 otherwise; a null next effect counts as
			// needing a restart, e.g. PanoramaScene decides this through FeatureConfig.
			m_HdrUI.exitHdrMode(restartPreviewWhenExit ? 0 : 1);
		}
	}
	
	
	// Link to HdrUI.
	private boolean linkToComponents()
	{
		// link to HDR UI
		if(m_HdrUI == null)
		{
			// Looked up by the component name "HDR UI" and cached once found; a failed lookup is
			// not cached, so later calls retry.
			m_HdrUI = (HdrUI)this.getCameraActivity().getComponentManager().getComponent("HDR UI");
			if(m_HdrUI == null)
				return false;
		}
		
		// complete
		return true;
	}
	
	
	//============================================================
	// Public methods
	//============================================================
	
	/**
	 * Check whether shot-to-shot mode supported or not.
	 * @return Whether shot-to-shot mode supported or not.
	 */
	@Override
	public boolean isFastShotToShotMode()
	{
		// Unlike EisScene and LowlightScene, HDR keeps flash available but disables fast
		// shot-to-shot.
		return false;
	}
	
	/**
	 * Check whether flash is supported or not.
	 * @return Whether flash is supported or not.
	 */
	@Override
	public boolean isFlashSupported()
	{
		return true;
	}
	
	
	//============================================================
	// Fields
	//============================================================
	
	private HdrUI m_HdrUI;
}
