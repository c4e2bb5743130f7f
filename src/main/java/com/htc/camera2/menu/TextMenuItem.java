/*
 * Builds a menu row that shows only its title, using the specific_description_layout. A passed-in
 * view is reused only when its tag is this class's ItemViewInfo; otherwise a new view is inflated
 * and tagged. The background then follows the list preset.
 */
package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;

public class TextMenuItem extends MenuItem
{

	// Constructor
	public TextMenuItem(HTCCamera cameraActivity ,int titleResId)
	{
		super(cameraActivity, titleResId, 0);
		
	}
	
	@Override
	protected View getViewOverride(Context context, LayoutInflater inflator, int preset, View view) 
	{
		ItemViewInfo viewInfo = null;
		if(view != null)
		{
			Object tag = view.getTag();
			// A recycled view from another item type carries a different tag, so it is dropped and
			// a fresh layout is inflated instead.
			if(tag instanceof ItemViewInfo)
				viewInfo = (ItemViewInfo)tag;
			else
				view = null;
		}
		
		if(view == null)
		{
			// create view
			view = inflator.inflate(R.layout.specific_description_layout, null);
			
			// setup view info
			viewInfo = new ItemViewInfo();
			viewInfo.textView = (TextView)view.findViewById(R.id.text_description);
			
			// update tag
			view.setTag(viewInfo);
		}
		
		viewInfo.textView.setVisibility(View.VISIBLE);
		
		// set background
		this.setBackgroundForView(view, preset);
		
		// set text
		this.setText(viewInfo.textView, this.getTitle());
		
		// complete
		return view;
	}

	@Override
	public boolean isCustomView() {
		return true;
	}

	/**
	 * A holder stored as the view tag, so a reused row can reach its text view without calling
	 * findViewById again.
	 */
	protected static class ItemViewInfo
	{
		
		public TextView textView;
		
	}
	
}
