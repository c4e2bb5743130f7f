package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.htc.camera2.HTCCamera;
import com.htc.lib1.cc.widget.HtcListItemSeparator;

/// <summary>
/// Represents an item which draws a separator line.
/// </summary>
public class SeparatorMenuItem extends MenuItem
{

	// Private fields.
	private int m_stringResId;
	
	// Constructor.
	public SeparatorMenuItem(HTCCamera cameraActivity, int stringResId)
	{
		super(cameraActivity);
		m_stringResId = stringResId;
	}
	
	// Get custom view.
	@Override
	protected View getViewOverride(Context context, LayoutInflater layoutInflator, int preset, View convertView)
	{
		// create view
		if (convertView == null)
		{
			// The separator view is created only once. A recycled convertView must already be an
			// HtcListItemSeparator, or the cast below fails.
			HtcListItemSeparator view = new HtcListItemSeparator(context);
			
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);
			view.setBackgroundStyle(0);
			
			// Consumes every touch so the separator can never be pressed or selected like a normal
			// row.
			view.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// always consume all event.
					return true;
				}
			});
			
			convertView = view;
		}
		
		// update
		((HtcListItemSeparator)convertView).setText(0, this.m_stringResId);
		
		// complete
		return convertView;
	}
	
	// Indicates that the current menu item contains a custom view.
	@Override
	public boolean isCustomView()
	{
		return true;
	}
}
