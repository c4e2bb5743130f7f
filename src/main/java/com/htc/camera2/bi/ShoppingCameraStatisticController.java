/*
 * Keeps a running count of how often the shopping page has been shown, stored as a decimal string
 * in a preference. The count is loaded at initialization and on each resume, and each page-shown
 * event adds one. On pause it is written back only if it changed, so the stored value accumulates
 * across sessions.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;

import java.util.Locale;

/**
 * ShoppingCameraStatisticController
 * 
 * Statistic controller for Shopping Camera.
 *
 */
public class ShoppingCameraStatisticController extends UIComponent
{	
	private boolean mHasChanged;
	/**
	 * Holds the total loaded from the preference plus the page views since then; a missing, empty
	 * or non-numeric preference leaves it unchanged.
	 */
	protected int mShoppingHistory;
	
	public ShoppingCameraStatisticController(HTCCamera cameraActivity) 
	{
		super("ShoppingCameraStatisticController", true, cameraActivity, 0);
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		HTCCamera activity = this.getCameraActivity();
		
		this.loadFromPreference();
		IShoppingCameraController shoppingCameraController = this.getCameraActivity().getComponentManager().getComponent(IShoppingCameraController.class);
		if(shoppingCameraController != null)
		{
			shoppingCameraController.addEventHandler(IShoppingCameraController.EVENT_SHOPPING_PAGE_SHOWN, new EventHandler<EventArgs>() {
				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs args)
				{
					// Each shown page adds one and marks the count for saving on the next pause.
					mShoppingHistory++;
					mHasChanged = true;
				}
			});
		}

		activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged (Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) 
			{
				if(e.newValue) 
				{
					if(mHasChanged)
						saveToPreference();
				}
				else
				{
					loadFromPreference();
				}
			}
		});
	}	
	
	protected void loadFromPreference()
	{
		// The stored string is the total written by saveToPreference; for example, "7" followed by
		// three page views saves "10".
		String RawData = this.getSettings().getString("pref_shopping_camera_history");
		if(RawData != null && RawData.length() > 0)
		{
			try
			{
				mShoppingHistory= Integer.parseInt(RawData);
			}
			catch(Exception e)
			{
				LOG.E(TAG, "loadFromPreference() - Error when parse integer", e);
			}
		}
	}

	protected void saveToPreference()
	{
		String finalresult = String.format(Locale.US, "%d", this.mShoppingHistory);
		// Zeroed after formatting, so the count holds no value until the resume load replaces it
		// with the saved total.
		this.mShoppingHistory = 0;
		this.getSettings().set("pref_shopping_camera_history", finalresult);
		this.mHasChanged = false;
	}
}
