/*
 * Renders a menu row with a trailing check box that mirrors the item's checked state, and flips
 * that state on click. getViewOverride inflates the layout once per recycled row and keeps its
 * child views in an ItemViewInfo tag. On every call it then refreshes the check state, tints,
 * text, background, enabled state and indent.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

public class CheckBoxMenuItem extends MenuItem
{
	public CheckBoxMenuItem(HTCCamera cameraActivity, int titleResId, int summaryResId)
	{
		super(cameraActivity, titleResId, summaryResId);
	}

	
	/**
	 * Returning true makes MenuAdapter give this class its own view type, so recycled rows handed
	 * back here come from this same layout.
	 */
	@Override
	public boolean isCustomView()
    {
	    return true;
    }
	
	@Override
	protected View getViewOverride(Context context, LayoutInflater inflater, int depth, View convertView)
	{
		ItemViewInfo itemViewInfo;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.specific_common_menu_item_layout_end_of_checkbox, null);
			itemViewInfo = new ItemViewInfo();
			HtcListItem htcListItem = (HtcListItem) convertView.findViewById(R.id.htcListItem);
			htcListItem.setLastComponentAlign(true);
			itemViewInfo.leftRadioButton = (RadioButton) convertView.findViewById(R.id.leftRadioButton);
			itemViewInfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
			itemViewInfo.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(itemViewInfo);
		}
		else
		{
			// A recycled row already holds the ItemViewInfo set when it was inflated, so the view
			// lookups run only once per row.
			itemViewInfo = (ItemViewInfo) convertView.getTag();
		}
		
		if (itemViewInfo.checkBox != null)
		{
			itemViewInfo.checkBox.setVisibility(View.VISIBLE);
			itemViewInfo.checkBox.setChecked(this.isChecked());
			// The check box is not clickable, so taps reach the row instead. There onClicked
			// toggles the state, and the next getView shows the change.
			itemViewInfo.checkBox.setClickable(false);
			itemViewInfo.checkBox.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(this.getContext()));
		}

		itemViewInfo.textViews.setPrimaryTextStyle(R.style.darklist_primary_m);
		itemViewInfo.textViews.setSecondaryTextStyle(R.style.darklist_secondary_m);

		if (itemViewInfo.leftRadioButton != null)
		{
			itemViewInfo.leftRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(this.getContext()));
		}

		this.setText(itemViewInfo.textViews, this.getTitle(),this.getSummary());
		this.setBackgroundForView(convertView, depth);
		// The left indent is applied only when depth exceeds 1. MenuAdapter passes 1 for groups
		// and 2 for children, so only child rows are indented.
		this.setEnabled(convertView, this.isEnabled());

		((HtcListItem)convertView).setLeftIndent(depth > 1);

		return convertView;
	}
	
	/**
	 * Toggles the checked state when the item is clicked.
	 */
	@Override
	protected boolean onClicked()
	{
		this.setChecked(!this.isChecked());
		return false;
	}


	//inner class
	protected static class ItemViewInfo
	{
		/**
		 * checkBox and leftRadioButton are null-checked before use because findViewById returns
		 * null for an id the layout lacks.
		 */
		public RadioButton leftRadioButton;
		public HtcListItem2LineText textViews;
		public CheckBox checkBox;
	}

}
