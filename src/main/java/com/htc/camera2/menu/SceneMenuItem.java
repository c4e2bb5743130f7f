/*
 * Builds a custom menu row for a scene effect, with a radio button, title and summary, an optional
 * vertical divider and an expand button. Clicking the row makes its scene current in the effect
 * manager, using the video-scene slot when the scene implements IVideoScene. A touch on the expand
 * button sets m_IsExpandButtonClicked, and the click that follows reads and clears that flag to
 * expand or collapse the sub-items. The constructor passes null, so m_CameraActivity and scene
 * must be assigned elsewhere before a click.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.IVideoScene;
import com.htc.lib1.cc.widget.HtcListItem;

/// <summary>
/// Menu item of scene.
/// </summary>
public class SceneMenuItem extends MenuItem
{

	// Private fields.
	protected HTCCamera m_CameraActivity;
	/**
	 * Set by the expand button's touch listener and consumed by the next onClicked, so the touch
	 * must arrive before the click.
	 */
	private boolean m_IsExpandButtonClicked;
	
	// Public fields.
	public EffectBase scene;
	
	// Get view.
	@Override
	protected View getViewOverride(Context context, LayoutInflater inflator, int preset, View view)
	{
		// get view
		view = super.getViewOverride(context, inflator, preset, view);
		// Relies on the base view binding having stored an ItemViewInfo as the view tag.
		ItemViewInfo viewInfo = (ItemViewInfo)view.getTag(); 

		if (viewInfo.leftRadioButton != null)
		{
			viewInfo.leftRadioButton.setVisibility(View.VISIBLE);
			viewInfo.leftRadioButton.setChecked(this.isChecked());
		}

		// set text
		this.setText(viewInfo.textViews, this.getTitle(), this.getSummary());
		
		// show vertical divider only when there are visible sub items
		if (preset != 2)
		{
			// Preset 2 leaves the divider as it is; otherwise the divider is shown only when there
			// are visible sub-items.
			if (this.hasVisibleItems())
			{
				((HtcListItem)view.findViewById(R.id.htcListItem)).setVerticalDividerEnabled(true);
			}
			else
			{
				HtcListItem t = ((HtcListItem)view.findViewById(R.id.htcListItem));
				t.setVerticalDividerEnabled(false);
			}
		}
		
		// update enable status for UI component
		this.setEnabled(view, this.isEnabled());
		
		// expand button
		if (viewInfo.expandButton != null)
		{
			viewInfo.expandButton.setVisibility(this.hasVisibleItems() ? View.VISIBLE : View.GONE);
			
			// Returns false so the touch is not consumed and normal click handling still runs and
			// reads the flag. A new listener is attached each time the view is bound.
			View.OnTouchListener expandButtonTouchListener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					m_IsExpandButtonClicked = true;
					
					return false;
				}
			};
			viewInfo.expandButton.setOnTouchListener(expandButtonTouchListener);
			
			// A disabled item dims its expand button to 30% opacity.
			if (this.isEnabled())
				viewInfo.expandButton.setAlpha(1.0f);
			else
				viewInfo.expandButton.setAlpha(0.3f);
		}
		
		// complete
		return view;
	}
	
	// Called para check is custom view
	@Override
	public boolean isCustomView() 
	{
		return true;
	}
	
	// Handle click event.
	@Override
	protected boolean onClicked()
	{
		// Switches the scene only when it differs by reference from the current one, so tapping
		// the already-active scene does not reselect it.
		if (this.scene != null)
		{
			IEffectManager effectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
			if (!(this.scene instanceof IVideoScene))
			{
				if(effectManager != null && effectManager.currentScene.getValue() != this.scene)
					effectManager.setCurrentScene(this.scene.getClass());
			}
			else
			{
				if(effectManager != null && effectManager.currentVideoScene.getValue() != this.scene)
					effectManager.setCurrentVideoScene(this.scene.getClass());
			}
		}
		// Scene selection has already happened above, so a tap on the expand button also selects
		// the scene before the expand or collapse runs.
		if (m_IsExpandButtonClicked)
		{
			m_IsExpandButtonClicked = false;
			if (this.isExpanded())
				this.collapse();
			else
				this.expand();
			return true;
		}
		// complete
		return false;
	}
	
	// Constructor.
	protected SceneMenuItem()
	{
		// Passes a null context to the base class.
		super(null);
	}
}
