/*
 * Shows the face beautifier level as one custom scale-meter row, with the numeric level as the
 * summary. The single child item is not selectable. It builds or reuses a MakeUpScaleMeterItem
 * view and registers itself as that view's button and level listener. A level change calls the
 * outer updateContent, which reads the active camera's stored beautifier level and shows it as a
 * whole number. A button click is passed on as a content click of the outer item.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.widget.MakeUpScaleMeterItem;
import com.htc.camera2.widget.ScaleMeterItem;

import java.util.Locale;

/**
 * Special scale meter menu item for MakeUp.
 */
public class MakeUpMenuItem extends MenuItem
{
	private class MakeUpScaleMeterMenuItem extends MenuItem implements ScaleMeterItem.OnButtonClickedListener, ScaleMeterItem.OnLevelChangedListener 
	{
        
		// Private fields
		// Scale meter item.
		private MakeUpScaleMeterItem m_ScaleMeterItem;
		
		// Constructor
		public MakeUpScaleMeterMenuItem(HTCCamera camera)
		{
			super(camera);
			this.setSelectable(false);
		}
		
		//CustomView override
		@Override
		protected View getViewOverride(Context context, LayoutInflater inflater, int positionInParent, View convertView)
		{
			
	        // A recycled meter view is reused and refreshed so it shows the current level; any
	        // other convertView is ignored and a new meter is built.
	        if (!(convertView instanceof MakeUpScaleMeterItem))
	        	this.m_ScaleMeterItem = new MakeUpScaleMeterItem((HTCCamera)this.getContext());
	        else
	        {
	        	this.m_ScaleMeterItem = (MakeUpScaleMeterItem)convertView;
	        	m_ScaleMeterItem.refreshLevel();
	        }
	        
			LOG.W("MakeUpScaleMeterMenuItem", "initialize() - getView : initialize");

	        // Listeners are set on every bind, because the view may be new or recycled.
	        this.m_ScaleMeterItem.setOnButtonClickedListener(this);
	        this.m_ScaleMeterItem.setOnLevelChangedListener(this);
	        
	        return this.m_ScaleMeterItem;
		}
		
		@Override
		public boolean isCustomView()
		{
			return true;
		}
		
		//On button click
		@Override
		public void onButtonClicked(ScaleMeterItem propertyItem, View button)
		{
			MakeUpMenuItem.this.notifyItemContentClicked();
		}
		
		//On value changed
		@Override
		public void onLevelChanged(ScaleMeterItem propertyItem, int newValue) {
			MakeUpMenuItem.this.updateContent();
		}
	}
	
	
	// Private fields
	private final MakeUpScaleMeterMenuItem[] m_Items;
	
	// Constructor
	public MakeUpMenuItem(HTCCamera camera, int titleId)
	{
		super(camera, titleId, 0);
		// A one-element array holds the meter row as the only child.
		this.m_Items = new MakeUpScaleMeterMenuItem[1];
		this.m_Items[0] = new MakeUpScaleMeterMenuItem(camera);
		this.setItems(this.m_Items);
	}
	
	@Override
	public void updateContent()
	{
		// get active camera
		HTCCamera camera = (HTCCamera)this.getContext();
		float MakeUpInterval = 0.0f;
		
		// Main and front cameras keep separate beautifier levels, so the summary follows whichever
		// camera is active.
		if(camera.cameraType.getValue().isMainCamera())
			MakeUpInterval = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL).floatValue();
		else
			MakeUpInterval = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).floatValue();

		// mapToLevel turns the stored float into an int level; Locale.US keeps the digits in ASCII
		// on any device locale.
		String currentValue = String.format(Locale.US, "%d", MakeUpScaleMeterItem.mapToLevel(MakeUpInterval));
		
		// apply
		this.setSummary(currentValue);
	}
		
}
