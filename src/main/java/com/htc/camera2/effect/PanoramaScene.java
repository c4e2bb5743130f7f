package com.htc.camera2.effect;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;

/**
 * PanoramaScene provides panorama scene for shot mode.
 */
public final class PanoramaScene extends SceneEffectBase implements IScene
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new PanoramaScene instance.
	 * @param activity Target CameraActivity instance.
	 */
	public PanoramaScene(HTCCamera activity)
	{
		// "panorama" is the scene name this scene is registered and looked up by.
		super("panorama", activity);
	}
	
	
	//============================================================
	// Private methods
	//============================================================
	
	// Apply effect.
	@Override
	protected void applyEffect(EffectBase previousEffect)
	{
	}
	
	
	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
	}
	
	
	/**
	 * Get capabilities of effect.
	 * @return Capabilities of effect.
	 */
	@Override
	public int getCapabilities()
	{
		// 17 is 16 | 1, a fixed value that ignores the base class and the camera type.
		return 17;
	}
	
	
	/**
	 * Get image settings ID which should be disabled when effect has been applied.
	 * @return IDs of image settings.
	 */
	@Override
	public int getDisabledImageSettings()
	{
		// A fixed value that does not depend on the camera type.
		return 4;
	}
	

	/**
	 * Check whether shot-to-shot mode supported or not.
	 * @return Whether shot-to-shot mode supported or not.
	 */
	@Override
	public boolean isFastShotToShotMode()
	{
		// Panorama turns off fast shot-to-shot, flash and the self-timer, and fixes the
		// resolution.
		return false;
	}
	
	
	/**
	 * Check whether effect applied by resolution support or not.
	 * @return Whether effect applied by resolution support or not.
	 */
	@Override
	public boolean isFixedResolution()
	{
		// Resolution is fixed while this scene is applied.
		return true;
	}
	
	
	/**
	 * Check whether flash is supported or not.
	 * @return Whether flash is supported or not.
	 */
	@Override
	public boolean isFlashSupported()
	{
		return false;
	}
	
	
	/**
	 * Check whether self-timer is supported or not.
	 * @return Whether self-timer is supported or not.
	 */
	@Override
	public boolean isSelfTimerSupported()
	{
		return false;
	}
	
	
	// Prepare apply effect.
	@Override
	protected void prepareApplyEffect(EffectBase previousEffect, int flags)
	{
	}
	
	
	// Prepare cancel effect.
	@Override
	protected void prepareCancelEffect(EffectBase nextEffect, int flags)
	{
	}
	
	
	/**
	 * Get whether this effect will restart preview after applied or not.
	 * @return Whether preview will be restarted or not.
	 */
	@Override
	public boolean willRestartPreviewAfterApplying()
	{
		// HdrScene.cancelEffect reads this value: when it is true, HDR exits without restarting
		// preview.
		return FeatureConfig.useSpecialPanoramaResolutions();
	}
}
