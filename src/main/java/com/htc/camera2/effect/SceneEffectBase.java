/*
 * Shared behavior for photo scene effects whose effect name is also the scene-mode string.
 * Applying asks the ISceneController, found lazily and cached until releaseCachedResources, to set
 * that name. Cancelling does nothing, so the next effect is left to set its own scene.
 * Capabilities depend on whether the current camera controller lists the name among its supported
 * scene modes, with different bits cleared for main and front cameras, and 0 returned when the
 * controller or its list is missing.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;

import java.util.List;

/**
 * Base class of scene effect.
 */
public abstract class SceneEffectBase extends EffectBase
{
	// Private fields
	private ISceneController m_SceneController;

	/**
	 * Static lists shared by all scene effects; each getCapabilities call overwrites the one for
	 * the current camera side.
	 */
	private static List<String> m_FrontCameraSceneSupportedList = null;
	private static List<String> m_MainCameraSceneSupportedList = null;
	
	// Constructor
	protected SceneEffectBase(String name, HTCCamera cameraActivity)
	{
		super(name, cameraActivity);
	}

	
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		if(this.linkToSceneController())
			m_SceneController.setScene(this.getName());
		else
			LOG.E(TAG, "Cannot find scene controller");
	}

	
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		// Nothing
	}

	
	@Override
	public int getCapabilities()
	{
		boolean isFrontCamera = getCameraActivity().cameraType.getValue().isFrontCamera();
		if (!isFrontCamera) {
			CameraController cameraController = getCameraActivity().getCameraThread().getCameraController();
			if(cameraController == null)
			{
				LOG.E(TAG, "getCapabilities() - Cannot get camera controller");
				return 0;
			}
			m_MainCameraSceneSupportedList = cameraController.getSupportedSceneModes();
			if (m_MainCameraSceneSupportedList == null)
			{
				LOG.E(TAG, "getCapabilities() - Cannot get scene supported list");
				return 0;
			}
			// Supported gives all bits; unsupported on the main camera clears 0x70 and 3, giving
			// 0x7FFFFFFF & ~0x73 = 0x7FFFFF8C.
			return (m_MainCameraSceneSupportedList.contains(this.getName()) ? Integer.MAX_VALUE : Integer.MAX_VALUE & ~0x70 & ~3);
		} else {
			CameraController cameraController = getCameraActivity().getCameraThread().getCameraController();
			if(cameraController == null)
			{
				LOG.E(TAG, "getCapabilities() - Cannot get camera controller");
				return 0;
			}
			m_FrontCameraSceneSupportedList = cameraController.getSupportedSceneModes();
			if (m_FrontCameraSceneSupportedList == null)
			{
				LOG.E(TAG, "getCapabilities() - Cannot get scene supported list");
				return 0;
			}
			// Unsupported on the front camera clears 0x70 and 0xC, giving 0x7FFFFFFF & ~0x7C =
			// 0x7FFFFF83.
			if (!m_FrontCameraSceneSupportedList.contains(this.getName())) {
				int capabilities = Integer.MAX_VALUE;
				capabilities = capabilities & ~0x70;
				capabilities = capabilities & ~0xc;
				return capabilities;
			} else {
				int capabilities = Integer.MAX_VALUE;
				// When cameras do not share features, every supported front-camera scene except
				// "hdr" loses bit 4.
				if(!FeatureConfig.supportSameFeaturesForAllCameras()) {
					if(!"hdr".equals(this.getName())) {
						capabilities = capabilities & ~4;
					}
				}
				return capabilities;
			}
		}
	}

	
	@Override
	public int getDisabledImageSettings()
	{
		return ImageSettings.SETTING_IMAGE_PROPERTIES | 4 | 0x20;
	}

	
	/**
	 * Get scene controller.
	 * @return Scene controller.
	 */
	protected final ISceneController getSceneController()
	{
		return m_SceneController;
	}
	
	
	/**
	 * Link to scene controller.
	 * @return Whether controller was linked successfully or not.
	 */
	protected final boolean linkToSceneController()
	{
		// Looks the controller up only while nothing is cached; once cached, it returns true
		// without checking again.
		if(m_SceneController == null)
		{
			m_SceneController = this.getCameraActivity().getComponentManager().getComponent(ISceneController.class);
			return (m_SceneController != null);
		}
		return true;
	}
	
	
	@Override
	public void releaseCachedResources()
	{
		// Clearing the cache makes the next apply look the controller up again.
		m_SceneController = null;
		super.releaseCachedResources();
	}
}
