/*
 * Provides a menu entry whose only child is a non-selectable custom scale-meter row. That row's
 * widget reports button clicks and level changes back to the outer item. The outer item then
 * rebuilds its summary text from the camera settings. The summary reads the self-timer interval of
 * the main or front camera, depending on the current camera type.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.widget.ScaleMeterItem;
import com.htc.camera2.widget.SelfTimerScaleMeterItem;

/**
 * Implementation of self-timer menu item.
 */
public class SelfTimerMenuItem extends MenuItem
{
	
	// Private class: Self-timer scale meter menu item
	private class SelfTimerScaleMeterMenuItem extends MenuItem implements ScaleMeterItem.OnButtonClickedListener, ScaleMeterItem.OnLevelChangedListener
	{

		// Public constructor 
		public SelfTimerScaleMeterMenuItem(HTCCamera camera)
		{
			super(camera);
			this.setSelectable(false);
		}
		
		
		// View override
		@Override protected View getViewOverride(Context context, LayoutInflater inflater, int level, View convertView)
		{
			// A recycled SelfTimerScaleMeterItem is reused and its level refreshed; any other
			// convertView, including null, gets a new widget built from the camera context.
			if (!(convertView instanceof SelfTimerScaleMeterItem))
			{
				m_ScaleMeterItem = new SelfTimerScaleMeterItem((HTCCamera)this.getContext());
			}
			else
			{
				m_ScaleMeterItem = (SelfTimerScaleMeterItem)convertView;
				m_ScaleMeterItem.refreshLevel();
			}
			LOG.W("SelfTimerScaleMeterMenuItem", "initialize() - getView : initialize");
			// Listeners are set on every call, so the returned widget reports to this item whether
			// it is new or reused.
			m_ScaleMeterItem.setOnButtonClickedListener(this);
			m_ScaleMeterItem.setOnLevelChangedListener(this);
			return m_ScaleMeterItem;
		}

		
		// Property override
		@Override public boolean isCustomView()
		{
			return true;
		}
		
		
		// Event handler
		@Override public void onButtonClicked(ScaleMeterItem propertyItem, View view)
		{
			SelfTimerMenuItem.this.notifyItemContentClicked();
		}
		@Override public void onLevelChanged(ScaleMeterItem propertyItem, int level)
		{
			// A meter level change re-runs updateContent, which reads the interval from the
			// settings again.
			SelfTimerMenuItem.this.updateContent();
		}
		
		
		// Private fields
		private SelfTimerScaleMeterItem m_ScaleMeterItem;
		
	}
	
	
	// Private fields
	private final SelfTimerScaleMeterMenuItem[] m_Items = new SelfTimerScaleMeterMenuItem[1];
	

	// Public constructor : Construct the menu item with specific title string resource ID
	public SelfTimerMenuItem(HTCCamera camera, int titleResId)
	{
		super(camera, titleResId, 0);
		// The single child is created once and handed over as this item's whole item array.
		m_Items[0] = new SelfTimerScaleMeterMenuItem(camera);
		this.setItems(m_Items);
	}
	
    @Override public void updateContent()
    {
    	HTCCamera camera = (HTCCamera) this.getContext();
    	Duration selfTimerInternal = null;
        if (camera.cameraType.getValue().isMainCamera() == true)
			selfTimerInternal = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL);
        else
        	selfTimerInternal = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL);
        int contentResId;
		// The interval is truncated to whole seconds; 2, 5 and 10 get their own strings, while any
		// other value, such as 0 or 3, shows the off string.
		switch ((int)selfTimerInternal.getSeconds())
		{
			case 5:
				contentResId = R.string.time_5_seconds;
				break;
			case 10:
				contentResId = R.string.time_10_seconds;
				break;
			case 2:
				contentResId = R.string.time_2_seconds;
				break;
			default:
				contentResId = R.string.off_capital;
				break;
		}
        this.setSummary(contentResId);
    }
	
}
