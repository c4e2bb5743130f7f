/*
 * Counts still pictures taken while video recording runs and keeps a comma-separated history, one
 * count per recording, in the setting "pref_bi_in_video_capture_history". A picture is counted
 * when the taking-picture state becomes TakingPicture while the recording state is Started. When
 * recording moves to Stopping with at least one picture, the count is appended and reset. The
 * history buffer is reloaded on resume, and on pause it is saved and then emptied when it has
 * pending changes.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class InVideoCaptureStatisticController extends UIComponent {
	private int mPhotoTaken;
	private boolean mHasChanged;
	protected StringBuilder mInVideoCaptureHistory;
	
	public InVideoCaptureStatisticController(HTCCamera cameraActivity)
	{
		super("InVideoCaptureStatisticController", true, cameraActivity, 0);
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		mInVideoCaptureHistory = new StringBuilder();
		final HTCCamera activity = this.getCameraActivity();
		
		this.loadFromPreference();
		
		activity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {

			@Override
			public void onPropertyChanged(Property<RecordingState> property,
					PropertyChangedEventArgs<RecordingState> e) {
				// Recordings with no pictures add nothing. For example, two pictures during one
				// recording append "2", giving "1,2" if the history held "1".
				if(e.newValue == RecordingState.Stopping && mPhotoTaken > 0) {
					// If paused, the buffer was emptied by the last save, so it is reloaded first
					// and saved right away after appending.
					if(activity.isActivityPaused.getValue()) {
						loadFromPreference();
					}
					if(mInVideoCaptureHistory.length() != 0) {
						mInVideoCaptureHistory.append(",");
					}
					mInVideoCaptureHistory.append(mPhotoTaken);
					mPhotoTaken = 0;
					mHasChanged = true;
					
					if(activity.isActivityPaused.getValue()) {
						saveToPreference();
					}
				}
			}
		});
		
		activity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {

			@Override
			public void onPropertyChanged(
					Property<TakingPictureState> property,
					PropertyChangedEventArgs<TakingPictureState> e) {
				if(e.newValue == TakingPictureState.TakingPicture && activity.recordingState.getValue() == RecordingState.Started) {
					mPhotoTaken++;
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
		mInVideoCaptureHistory.delete(0, mInVideoCaptureHistory.length());
		String history = this.getSettings().getString("pref_bi_in_video_capture_history");
		if(history != null) {
			mInVideoCaptureHistory.append(history);
		}
	}
	
	protected void saveToPreference() {
		String finalresult = mInVideoCaptureHistory.toString();
		mInVideoCaptureHistory.delete(0, mInVideoCaptureHistory.length());
		this.getSettings().set("pref_bi_in_video_capture_history", finalresult);
		mHasChanged = false;
	}
}
