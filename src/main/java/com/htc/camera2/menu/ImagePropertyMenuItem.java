package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SmartSceneDetectorScene;
import com.htc.camera2.property.Property;
import com.htc.camera2.widget.ImagePropertyItem;
import com.htc.camera2.widget.OnButtonClickedListener;
import com.htc.camera2.widget.OnLevelChangedListener;

/// Menu item for Contrast/Saturation/Sharpness
class ImagePropertyMenuItem extends MenuItem implements OnButtonClickedListener, OnLevelChangedListener
{
	// Public members
	public final int index; // CONTRAST = 0, SATURATION = 1, SHARPNESS = 2, -1 => brightness
	public final Property<Float> valueProperty;
	// Private members
	private IEffectManager m_EffectManager;
	private ImagePropertyItem m_PropertyItem;
	final ImageAdjustmentMenuItem owner;

	/// Initialize ImagePropertyMenuItem instance.
	/// @parma context HTCCamera instance.
	public ImagePropertyMenuItem(ImageAdjustmentMenuItem owner, HTCCamera context, int index)
	{
		super(context);
		this.owner = owner;
		this.setSelectable(false);
		// save index
		this.index = index;
		
		// get value property
		CameraSettings cameraSettings = context.getProperty(HTCCamera.PROPERTY_SETTINGS);
		// Any index outside 0..2 leaves valueProperty null. isDefaultLevel then reads brightness
		// for -1 and returns false for anything else.
		switch(index)
		{
			case 0:  valueProperty = cameraSettings.contrast; break;
			case 1:  
				valueProperty = cameraSettings.saturation; 
				// Requires the IImageSettingsController component to be present, since it is used
				// without a null check.
				IImageSettingsController imageSettingsController = context.getComponentManager().getComponent(IImageSettingsController.class);
				if (!imageSettingsController.isSaturationSupported.getValue()){
					this.setVisibility(false);
				}
				break;
			case 2:  valueProperty = cameraSettings.sharpness; break;
			case -1: valueProperty = null; break; // Brightness
			default: valueProperty = null; break;
		}
		
		// get effect manager
		m_EffectManager = context.getComponentManager().getComponent(IEffectManager.class);
	}
	
	/// Get custom view for item.
	@Override
	protected View getViewOverride(Context context, LayoutInflater inflater, int position, View convertView)
	{
		// reuse ImagePropertyItem if possible
		ImagePropertyItem item = (convertView instanceof ImagePropertyItem) ? (ImagePropertyItem)convertView : new ImagePropertyItem((HTCCamera)this.getContext());
		// A recycled convertView may have been built for another sub-item, so it is re-initialized
		// with this index every time.
		item.initialize(this.index, this.owner.m_CameraThread);
		item.setOnButtonClickedListener(this);
		item.setOnLevelChangedListener(this);
		// Keeps the view most recently handed out.
		return (m_PropertyItem = item);
	}
	
	/// Check whether this item requires custom view or not.
	/// @return Always true.
	@Override public boolean isCustomView() { return true; }
	
	/// Check whether current level is default or not.
	/// @return True if current level is default.
	public final boolean isDefaultLevel()
	{
		if(this.valueProperty == null)
		{
			if(this.index != -1)
			{
				LOG.W("ImageAdjustmentMenuItem", "isDefaultLevel() - valueProperty is null");
				return false;
			}
			else
				return ((HTCCamera)this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_BRIGHTNESS) == 0f;
		}
		// Zero is the default level for every property, brightness included.
		return valueProperty.isValueEquals(0f);
	}
	
	/// Called when button of image adjustment item clicked.
	@Override
	public void onButtonClicked(ImagePropertyItem item, View button)
	{
		// Button clicks are handled by the owning menu item, not by this sub-item.
		this.owner.notifyItemContentClicked();
	}
	
	/// Called when image adjustment level has been changed.
	@Override
	public void onLevelChanged(ImagePropertyItem item, int level)
	{
		// update summary
		this.owner.updateContent();
		
		// switch to auto scene when Smart Scene is selected
		if(m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof SmartSceneDetectorScene)
		{
			// change to auto scene
			m_EffectManager.setCurrentScene(AutoScene.class);
			// show toast
			IToastManager toastManager = ((HTCCamera)this.getContext()).getComponentManager().getComponent(IToastManager.class);
			if(toastManager != null)
				toastManager.showToast(2131296849);
			else
				LOG.W("ImageAdjustmentMenuItem", "onLevelChanged() - No IToastManager interface");
		}
	}
}
