/*
 * Counts the photos saved in each capture and keeps a comma-separated history of those counts, one
 * per multi-photo capture, in the setting "pref_bi_continuousburst_history". Every
 * EVENT_MEDIA_SAVED event raises a running counter, and the event flagged isLastMediaInCapture
 * closes the capture. The history buffer mirrors the setting: it is reloaded on resume, and on
 * pause it is written and then emptied when changes are pending.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class ContinuousBurstStatisticController extends UIComponent 
{
	/**
	 * Photos saved in the current capture. It is reset to 0 at every last-media event, whether or
	 * not the count was recorded.
	 */
	private int mPhotoTaken;
	private boolean mHasChanged;
	protected StringBuilder mContinuousHistory;
	
	public ContinuousBurstStatisticController(HTCCamera cameraActivity)
	{
		super("ContinuousBurstStaticController", true, cameraActivity, 0);
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		mContinuousHistory = new StringBuilder();
		final HTCCamera activity = this.getCameraActivity();
		
		this.loadFromPreference();
		activity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>() {
			
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> eventKey,
					MediaSaveEventArgs e) {
				mPhotoTaken++;
				
				if(e.isLastMediaInCapture) {
					// A capture of one photo is not recorded. For example, three saves ending with
					// the last-media flag append "3", turning "2" into "2,3".
					if(mPhotoTaken > 1) {
						// While paused, the buffer was emptied by the last save, so it is refilled
						// before appending and saved again right after.
						if(activity.isActivityPaused.getValue()) {
							loadFromPreference();
						}
						if(mContinuousHistory.length() != 0) {
							mContinuousHistory.append(",");
						}
						mContinuousHistory.append(mPhotoTaken);
						mHasChanged = true;
						
						if(activity.isActivityPaused.getValue()) {
							saveToPreference();
						}
					}
					mPhotoTaken = 0;
				}
			}
		});
		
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
		mContinuousHistory.delete(0, mContinuousHistory.length());
		String history = this.getSettings().getString("pref_bi_continuousburst_history");
		if(history != null) {
			mContinuousHistory.append(history);
		}
	}
	
	protected void saveToPreference() {
		String finalresult = mContinuousHistory.toString();
		mContinuousHistory.delete(0, mContinuousHistory.length());
		this.getSettings().set("pref_bi_continuousburst_history", finalresult);
		mHasChanged = false;
	}
}
