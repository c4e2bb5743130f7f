/*
 * Tracks how many user-defined capture modes exist and stores that number as a decimal string in
 * the setting "pref_bi_customized_camera_count". On initialization it loads the stored count,
 * recounts the user-defined modes in the capture mode manager's list, and marks a change if the
 * two differ. The manager's create and delete events then keep the count in step, adjusting it
 * only for user-defined modes. The count is written when the activity pauses with a pending change
 * and reloaded when it resumes.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.List;
import java.util.Locale;

public class CustomizedCameraModeStatisticController extends UIComponent {
	protected int mCustomizedCameraModeCount;
	private boolean mHasChanged;
	
	public CustomizedCameraModeStatisticController(HTCCamera cameraActivity)
	{
		super("CustomizedCameraModeStatisticController", true, cameraActivity, 0);
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		final HTCCamera activity = this.getCameraActivity();
		
		this.loadFromPreference();

		// If no capture mode manager is present, the count stays as loaded and no create or delete
		// events are watched.
		ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
		if(captureModeManager != null) {
			int customizedCameraModeCount = 0;
			List<CaptureMode> captureModeList = captureModeManager.captureModeList.getValue();
			int captureModeListSize = captureModeList.size();
			for(int i = 0 ; i < captureModeListSize ; ++i) {
				if(captureModeList.get(i).isUserDefined()) {
					customizedCameraModeCount++;
				}
			}
			// The loaded value is replaced only when the live count differs. For example, a stored
			// 2 and 3 user-defined modes found gives 3 and a pending save.
			if(mCustomizedCameraModeCount != customizedCameraModeCount) {
				mCustomizedCameraModeCount = customizedCameraModeCount;
				mHasChanged = true;
			}
			
			captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CREATED, new EventHandler<CaptureModeEventArgs>() {

				@Override
				public void onEventReceived(Object sender,
						EventKey<CaptureModeEventArgs> eventKey,
						CaptureModeEventArgs e) {
					if(e.captureMode.isUserDefined()) {
						mCustomizedCameraModeCount++;
						mHasChanged = true;
					}
				}
			});
			captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_DELETED,  new EventHandler<CaptureModeEventArgs>() {

				@Override
				public void onEventReceived(Object sender,
						EventKey<CaptureModeEventArgs> eventKey,
						CaptureModeEventArgs e) {
					if(e.captureMode.isUserDefined()) {
						mCustomizedCameraModeCount--;
						mHasChanged = true;
					}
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
		String history = this.getSettings().getString("pref_bi_customized_camera_count");
		if(history != null && history.length() > 0) {
			try {
				// A value that does not parse is logged and the current in-memory count is kept. A
				// null or empty setting also leaves it unchanged.
				mCustomizedCameraModeCount = Integer.parseInt(history);
			}catch (Exception e) {
				LOG.E(TAG, "loadFromPreference() - Error when parse integer", e);
			}
		}
	}
	
	protected void saveToPreference() {
		String finalresult = String.format(Locale.US, "%d", mCustomizedCameraModeCount);
		// The in-memory count is zeroed after formatting, and the next resume reloads it from the
		// setting just written.
		mCustomizedCameraModeCount = 0;
		this.getSettings().set("pref_bi_customized_camera_count", finalresult);
		mHasChanged = false;
	}
}
