/*
 * Offers white-balance choices as a list preference menu item. It hides each choice the camera
 * controller reports as unsupported. When a choice is picked, it stores the value in the image
 * settings for the main or the front camera and applies those settings through the image settings
 * controller. Picking any value other than "auto" while a Smart Scene is active switches to the
 * auto scene and shows a toast.
 */
package com.htc.camera2.menu;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IToastManager;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SmartSceneDetectorScene;

public class WhiteBalanceMenuItem extends ListPreferenceMenuItem 
{
	// Members
	private HTCCamera m_CameraActivity;
	private CameraType m_CameraType;
	private ImageSettings m_ImageSettings;
	private IEffectManager m_EffectManager;
	
	@Override
	protected boolean checkSubItemVisibility(MenuItem subItem, String value) 
	{
		// With no camera controller, support can't be checked, so every choice is hidden rather
		// than offering values that may fail.
		CameraController cameraController = m_CameraActivity.getCameraThread().getCameraController();
		if (cameraController == null) 
		{
			LOG.E("WhiteBalanceMenuItem", "checkSubItemVisibility() - No camera controller");
			return false;
		}
		return cameraController.isWhiteBalanceSupported(value);
	}
	
	@Override
	protected void onSubItemClicked(MenuItem subItem, String value) 
	{
		// The base class handling runs first; after that the value is copied into the slot for the
		// current camera.
		super.onSubItemClicked(subItem, value);
		// save image settings
		if (m_CameraType.isMainCamera())
			m_ImageSettings.whiteBalanceMain = value;
		else
			m_ImageSettings.whiteBalanceFront = value;
		// make white balance become effective
		IImageSettingsController imageSettingsController = m_CameraActivity.getComponentManager().getComponent(IImageSettingsController.class);
		// The settings are applied immediately only when the controller component exists; the
		// stored value is kept either way.
		if (imageSettingsController != null)
			imageSettingsController.applyImageSettings(m_ImageSettings, true);

		// switch to auto scene when Smart Scene is selected
		if (!value.equals("auto") && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof SmartSceneDetectorScene) 
		{
			// change to auto scene
			m_EffectManager.setCurrentScene(AutoScene.class);
			// show toast
			IToastManager toastManager = m_CameraActivity.getComponentManager().getComponent(IToastManager.class);
			if (toastManager != null)
				toastManager.showToast(2131296849);
			else
				LOG.W("WhiteBalanceMenuItem", "onSubItemClicked() - No IToastManager interface");
		}
	}

	protected WhiteBalanceMenuItem()
	{
		super(null, null, 0, 0, 0, null);
	}
}
