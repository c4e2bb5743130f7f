/*
 * Counts clicks on the thumbnail image button and stores the running total as a decimal string in
 * the setting "pref_bi_launch_gallery_history". The total is loaded on initialization and on
 * resume, and each EVENT_BUTTON_CLICKED event increments it. It is written when the activity
 * pauses with a pending change.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.ui.IThumbnailImageButton;
import com.htc.camera2.ui.ThumbnailImageEventArgs;

import java.util.Locale;

public class LaunchGalleryStatisticController extends UIComponent {
	protected int mLaunchGalleryHistory;
	private boolean mHasChanged;
	
	public LaunchGalleryStatisticController(HTCCamera cameraActivity)
	{
		super("LaunchGalleryStatisticController", true, cameraActivity, 0);
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		final HTCCamera activity = this.getCameraActivity();
		
		this.loadFromPreference();

		// Without a thumbnail button component no clicks are counted, but the pause and resume
		// handling still runs.
		IThumbnailImageButton thumbButton = this.getComponent(IThumbnailImageButton.class);
		if(thumbButton != null) {
			thumbButton.addEventHandler(IThumbnailImageButton.EVENT_BUTTON_CLICKED, new EventHandler<ThumbnailImageEventArgs>() {

				@Override
				public void onEventReceived(Object sender,
						EventKey<ThumbnailImageEventArgs> eventKey,
						ThumbnailImageEventArgs e) {
					mLaunchGalleryHistory++;
					mHasChanged = true;
				}
			});
		
		}
		
		activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {

			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e) {

				if(e.newValue) {
					if(mHasChanged) {
						saveToPreference();
					}
				} else {
					loadFromPreference();
				}
			}
		});
	}
	
	protected void loadFromPreference() {
		String history = this.getSettings().getString("pref_bi_launch_gallery_history");
		if(history != null && history.length() > 0) {
			try {
				// A non-numeric value is logged and leaves the current total as it is. A null or
				// empty setting is ignored too.
				mLaunchGalleryHistory = Integer.parseInt(history);
			}catch (Exception e) {
				LOG.E(TAG, "loadFromPreference() - Error when parse integer", e);
			}
		}
	}
	
	protected void saveToPreference() {
		String finalresult = String.format(Locale.US,"%d", mLaunchGalleryHistory);
		// The total is zeroed after formatting and restored from the setting on the next resume.
		// For example, saving 5 writes "5" and leaves 0 in memory.
		mLaunchGalleryHistory = 0;
		this.getSettings().set("pref_bi_launch_gallery_history", finalresult);
		mHasChanged = false;
	}
}
