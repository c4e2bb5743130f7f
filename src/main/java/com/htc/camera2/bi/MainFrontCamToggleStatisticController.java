/*
 * Counts taps on the main/front camera switch button and stores the running total in settings as a
 * decimal string. The click handler increments mMainFrontCamToggleHistory and marks it changed.
 * Pausing writes the total and zeroes the counter, and resuming reads the stored total back in.
 * Example: with 4 stored, two taps give 6; pause saves "6" and resets the counter to 0; resume
 * restores 6.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.Locale;

public class MainFrontCamToggleStatisticController extends UIComponent {

	/**
	 * Changed Bit
	 */
	private boolean mHasChanged;

	protected int mMainFrontCamToggleHistory; // Count of clicking cam toggle
												// button

	/**
	 * Initializes a new instance of MainFrontCamToggleStatisticController class.
	 * 
	 * @param cameraActivity
	 *            HTCCamera instance.
	 */
	public MainFrontCamToggleStatisticController(HTCCamera cameraActivity) {
		super("MainFrontCamToggleStatisticController", true, cameraActivity, 0);
	}

	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		final HTCCamera activity = getCameraActivity();
		// Load data from shared preference
		this.loadFromPreference();
		IExpandableMenuUI expandableMenuUI = getCameraActivity().getComponentManager().getComponent(IExpandableMenuUI.class);
        if (expandableMenuUI != null) {
            // Without the expandable menu UI no handler is registered, so taps are not counted.
            expandableMenuUI.addEventHandler(IExpandableMenuUI.EVENT_SWITCH_CAM_BUTTON_CLICKED, new EventHandler<EventArgs>() {

				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
					mMainFrontCamToggleHistory++;
					mHasChanged  = true;
				}
            });
        }
		activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(final Property<Boolean> sender, final PropertyChangedEventArgs<Boolean> e) {
				if (e.newValue.booleanValue()) {
					// Save data
					if (MainFrontCamToggleStatisticController.this.mHasChanged) {
						MainFrontCamToggleStatisticController.this.saveToPreference();
					}
				} else {
					// Load data
					MainFrontCamToggleStatisticController.this.loadFromPreference();
				}
			}
		});
	}

	
	protected void loadFromPreference() {
		String history = getSettings().getString("pref_main_front_cam_toggle_history");
		if (history != null && history.length() > 0) {
			try {
				// A non-numeric setting is logged and leaves the counter at its current value. A
				// missing or empty setting also leaves it unchanged.
				this.mMainFrontCamToggleHistory = Integer.parseInt(history);
			} catch (Exception ex) {
				LOG.E(TAG, "loadFromPreference() - Error when parse integer", ex);
			}
		}
	}

	protected void saveToPreference() {
		String finalresult;
        // Locale.US keeps the digits ASCII, so Integer.parseInt in loadFromPreference can read
        // them back.
        finalresult = String.format(Locale.US, "%d", mMainFrontCamToggleHistory);
        // Zeroed after formatting. The reload on resume restores the saved total, so counting
        // continues from it.
        mMainFrontCamToggleHistory = 0;
        getSettings().set("pref_main_front_cam_toggle_history", finalresult);
		mHasChanged = false;
	}
}
