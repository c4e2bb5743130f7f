package com.htc.camera2.widget;

import android.view.View;

/**
 * Listener notified when a button of an {@link ImagePropertyItem} is clicked.
 */
public interface OnButtonClickedListener
{
	/**
	 * Called when button clicked.
	 * @param item The item which owns the button.
	 * @param buttonView The clicked button.
	 */
	void onButtonClicked(ImagePropertyItem item, View buttonView);
}
