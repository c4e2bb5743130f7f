/*
 * Scene effect that does not set a camera scene mode; instead it switches the AutoSceneUI
 * component into smart scene detection when applied and out of it when cancelled. The UI component
 * is looked up lazily and cached after the first successful lookup. It reports capability 81 only
 * when the camera controller supports smart scene detection, otherwise 0, and disables no image
 * settings.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.AutoSceneUI;

/**
 * Class for smart scene detection.
 */
public final class SmartSceneDetectorScene extends SceneEffectBase implements IScene
{

	private AutoSceneUI m_AutoSceneUI;


	/**
	 * Initialize new SmartSceneDetectorScene instance.
	 * @param cameraActivity Parent camera activity.
	 */
	public SmartSceneDetectorScene(HTCCamera cameraActivity)
	{
		super("Smart Scene", cameraActivity);
	}

	
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		if (this.linkToComponents())
			m_AutoSceneUI.enterSmartSceneDetectMode();
		else
			LOG.E(TAG, "Cannot link to SmartSceneDetector UI");
	}


	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		if (this.linkToComponents())
			m_AutoSceneUI.exitSmartSceneDetectMode();
		else
			LOG.E(TAG, "Cannot link to SmartSceneDetector UI");
	}

	
	@Override
	public int getCapabilities()
	{
		// Check support
		final CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
		// A missing camera controller counts as unsupported, so the capability is 0.
		if(cameraController == null || !(cameraController.isSmartSceneDetectSupported()))
		{
			LOG.W(TAG, "Smart scene detection is not supported.");
			return 0;
		}

		// Complete
		return 81;
	}


	@Override
	public int getDisabledImageSettings()
	{
		return 0;
	}


	// Link to components
	private boolean linkToComponents()
	{
		// This cached UI reference is not cleared by releaseCachedResources, which here only
		// clears the base scene controller.
		if (m_AutoSceneUI == null)
		{
			m_AutoSceneUI = this.getCameraActivity().getComponentManager().getComponent(AutoSceneUI.class);
			return (m_AutoSceneUI != null);
		}
		return true;
	}
}
