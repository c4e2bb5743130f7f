/*
 * Builds the ISO choices for the active camera and applies the one the user picks. The ISO lists
 * for both cameras are read once, when the class loads. updateContent rebuilds radio items from
 * the active camera's list. It treats the first entry as auto and labels each later entry by its
 * raw value minus the first three characters. It checks the entry equal to the saved setting. A
 * click on an item calls onIsoSelected, which applies the value, may switch a smart scene to the
 * auto scene, saves the value and moves the check mark.
 */
package com.htc.camera2.menu;

import com.htc.camera2.CameraConfigFileReader;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IToastManager;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SmartSceneDetectorScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents ISO menu item.
 */
public class CameraIsoMenuItem extends MenuItem
{
	
	// Private classes
	private class SubMenuItem extends RadioButtonMenuItem
	{
		// Public fields
		public final String isoDescription;
		public final String isoValue;
		
		// Constructor
		public SubMenuItem(HTCCamera camera, String isoValue, String description)
		{
			super(camera, description);
			this.isoValue = isoValue;
			this.isoDescription = description;
		}
		
		// Clicked
		@Override
		protected boolean onClicked()
		{
			onIsoSelected(this);
			return false;
		}
	}
	
	// Private fields
	private static List<String> m_MainIsoValues = CameraConfigFileReader.getSupportedIsoValues(CameraType.Main);
	
	/**
	 * Static, so every instance and the static isIsoAvailable read the same lists; index 0 of each
	 * list is the auto choice.
	 */
	private static List<String> m_FrontIsoValues = CameraConfigFileReader.getSupportedIsoValues(CameraType.Front);
	
	private IEffectManager m_EffectManager;
	
	private ImageSettings m_ImageSettings;
	
	private ArrayList<MenuItem> m_Items = new ArrayList<MenuItem>();
	
	// Called when item value was selected
	private void onIsoSelected(SubMenuItem menuItem)
	{
		HTCCamera camera = (HTCCamera)this.getContext();

		// The active camera decides both the ImageSettings field and the preference key that
		// receive the value.
		boolean isMainCamera = camera.cameraType.getValue().isMainCamera();
		
		// set to image settings
		m_ImageSettings = new ImageSettings(camera);
		m_EffectManager = camera.getComponentManager().getComponent(IEffectManager.class);
		// A fresh ImageSettings is built on each pick, and only the active camera's ISO field is
		// set before it is applied.
		if (isMainCamera)
			m_ImageSettings.isoMain = menuItem.isoValue;
		else
			m_ImageSettings.isoFront = menuItem.isoValue;
		
		// apply ISO
		IImageSettingsController isc = camera.getComponentManager().getComponent(IImageSettingsController.class);
		// Without a controller the apply step is skipped, but the scene check, the save and the
		// check-mark update below still run.
		if (isc != null)
			isc.applyImageSettings(m_ImageSettings, true);
		
		// IF current scene is smart scene AND iso value != "auto"
		if(!menuItem.isoValue.equals("auto") && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof SmartSceneDetectorScene)
		{
			// set to AutoScene
			m_EffectManager.setCurrentScene(AutoScene.class);
			// show toast
			IToastManager tm = camera.getComponentManager().getComponent(IToastManager.class);
			// The switch to AutoScene has already happened here; a missing toast manager only
			// drops the notice and logs a warning.
			if(tm != null)
				tm.showToast(R.string.smart_scene_to_normal_scene);
			else
				LOG.W("CameraIsoMenuItem", "onIsoSelected() - No IToastManager interface");
		}
		
		
		// save to settings
		if(isMainCamera)
			camera.getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_camera_iso", menuItem.isoValue);
		else
			camera.getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_camera_iso_2nd", menuItem.isoValue);
		
		if(m_Items != null)
		{
			// Checks only the item that is the clicked instance (reference equality) and clears
			// all others, so exactly one radio stays checked.
			for(int count = m_Items.size()-1; count >=0; count--)
			{
				m_Items.get(count).setChecked(m_Items.get(count) == menuItem);
			}
		}
		
		// update description
		this.setSummary(menuItem.isoDescription);
		
	}
	
	@Override
	public void updateContent()
	{
		// clear
		m_Items.clear();
		
		// get active camera
		HTCCamera camera = (HTCCamera)this.getContext();

		boolean isMainCamera = camera.cameraType.getValue().isMainCamera();
		String SettingIsoValue = "";
		if (isMainCamera)
			SettingIsoValue = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_ISO);
		else
			SettingIsoValue = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_ISO);
		
		
		List<String> isoValues = null;
		SubMenuItem subMenuItem = null;
		
		// get iso of camera
		if (isMainCamera)
			isoValues = m_MainIsoValues;
		else
			isoValues = m_FrontIsoValues;
		String currentValue = "";
		
		// A null or empty list leaves m_Items empty and the summary blank.
		if (isoValues != null && isoValues.size() > 0)
		{
			
			// auto iso
			subMenuItem = new SubMenuItem(camera, isoValues.get(0), camera.getResources().getString(R.string.auto));
			// The first entry always gets the localized auto label, whatever its raw string; it is
			// checked only if that raw string equals the saved setting.
			if (SettingIsoValue.equals(subMenuItem.isoValue))
			{
				subMenuItem.setChecked(true);
				currentValue = subMenuItem.isoDescription;
			}
			m_Items.add(subMenuItem);
			
			// other iso
			String strIso;
			for(int i = 1; i < isoValues.size(); i++)
			{
				strIso = isoValues.get(i);
				
				// The label is the raw value without its first three characters, e.g. "abc400"
				// shows "400"; an entry shorter than three characters makes substring throw.
				subMenuItem = new SubMenuItem(camera, isoValues.get(i), strIso.substring(3));
				if (SettingIsoValue.equals(subMenuItem.isoValue))
				{
					subMenuItem.setChecked(true);
					currentValue = subMenuItem.isoDescription;
				}
				m_Items.add(subMenuItem);
			}
		}
		
		// apply
		this.setItems(m_Items);
		this.setSummary(currentValue);
	}

	
	public static boolean isIsoAvailable(CameraType type)
	{
		
		List<String> isoValues = null;
		
		boolean isMainCamera = type.isMainCamera();
		
		if (isMainCamera)
			isoValues = m_MainIsoValues;
		else
			isoValues = m_FrontIsoValues;
		
		// A list holding only the auto entry counts as unavailable, e.g. a one-element list gives
		// false.
		boolean isIsoAvailable = isoValues != null && isoValues.size() > 1;
		
		return isIsoAvailable;
	}
	
	// Constructor
	protected CameraIsoMenuItem()
	{
		super(null);
	}
}
