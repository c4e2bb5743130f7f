/*
 * Binds a check box menu item to a boolean in the activity's PROPERTY_SETTINGS, stored under the
 * given preference key. updateContent loads the stored value into the checked state. A click
 * toggles it through the parent and writes the new value back. The row's summary shows one of two
 * string resources, chosen by that state.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;

public class CheckBoxPreferenceMenuItem extends CheckBoxMenuItem
{
	// Private fields
	private final String m_PreferenceKey;
	/**
	 * A summary id of 0 hides the two-line text view for that state, title included, instead of
	 * showing an empty summary.
	 */
	private final int m_SummaryOn;
	private final int m_SummaryOff;

	// Constructor
	public CheckBoxPreferenceMenuItem(HTCCamera cameraActivity, String preferenceKey, int titleResId)
	{
		this(cameraActivity, preferenceKey, titleResId, R.string.on_capital, R.string.off_capital);
	}
	
	// Constructor
	public CheckBoxPreferenceMenuItem(HTCCamera cameraActivity, String preferenceKey, int titleResId, int summaryOnId, int summaryOffId)
	{
		// The summary passed up is 0 because getViewOverride replaces it with the on or off text.
		super(cameraActivity, titleResId, 0);
		m_PreferenceKey = preferenceKey;
		m_SummaryOn = summaryOnId;
		m_SummaryOff = summaryOffId;
	}
	
	@Override
	protected View getViewOverride(Context context, LayoutInflater inflater, int depth, View convertView)
	{
		View itemView = super.getViewOverride(context, inflater, depth, convertView);

		ItemViewInfo vi = (ItemViewInfo)itemView.getTag();
		if (vi.textViews != null)
		{
			int summaryResId = this.isChecked() ? m_SummaryOn : m_SummaryOff;
			if(summaryResId != 0)
			{
				super.setText(vi.textViews, getTitle(), summaryResId);
			}
			else
			{
				vi.textViews.setVisibility(View.GONE);
			}
		}
		return itemView;
	}

	@Override
	protected boolean onClicked()
	{
		// The parent toggles first, so the value written is the new checked state.
		super.onClicked();
		((HTCCamera)this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PreferenceKey, this.isChecked());
		return false;
	}
	
	@Override
	public void updateContent()
	{
		this.setChecked(((HTCCamera)this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_PreferenceKey));
		super.updateContent();
	}
}
