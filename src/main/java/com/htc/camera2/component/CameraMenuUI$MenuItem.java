/*
 * One camera menu entry: a lookup name, icon resource id and label, plus the image and text views
 * a page binds to it.
 */
package com.htc.camera2.component;

import android.widget.ImageView;
import android.widget.TextView;

class CameraMenuUI$MenuItem {
	public String mItemName;
	public int mIconResourceId;
	public String mDisplayName;
	public ImageView mImageView;
	public TextView mTextView;
	
	public CameraMenuUI$MenuItem(String name, int imageResourceId, String displayName) {
		mItemName = name;
		mIconResourceId = imageResourceId;
		mDisplayName = displayName;
	}

	public CameraMenuUI$MenuItem() {
		
	}
}
