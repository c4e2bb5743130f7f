/*
 * A list row view that inflates a layout holding a color icon, a two-line text and a small text,
 * hides the small text, and exposes setters for the icon and the title.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.camera2.R;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;

public class AppListItem extends RelativeLayout
{
	private final HtcListItemColorIcon m_ColorIcon;
	private final HtcListItem2LineText m_TextView;
	
	public AppListItem(Context context)
	{
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);	 
		// Inflated without a parent, so the row gets its layout params from the addView call
		// below.
		View rootView = inflater.inflate(R.layout.view_app_list_item, null);
		// The row fills the width and its height fits the content.
		addView(rootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		m_ColorIcon = (HtcListItemColorIcon)rootView.findViewById(R.id.lib_ColorIcon);
		m_TextView = (HtcListItem2LineText)rootView.findViewById(R.id.lib_2LineText);
		rootView.findViewById(R.id.lib_SmallText).setVisibility(View.GONE);
	}

	/**
	 * Set drawable
	 */
	public final void setImageDrawable(Drawable drawable)
	{
		m_ColorIcon.setColorIconImageDrawable(drawable);
	}

	/**
	 * Set title text
	 */
	public final void setText(CharSequence title)
	{
		m_TextView.setPrimaryText(title);
		// Each call hides the secondary line again, so the row shows only the title.
		m_TextView.setSecondaryTextVisibility(View.GONE);
	}
}
