/*
 * Keeps two counters as a UI component and stores them in the camera settings. Each
 * capture-mode-changed event from the capture mode manager increments mSwitchFromMenu and sets the
 * dirty flag. Both counters are stored together as one "menu,sliding" string. The string is read
 * on initialization and whenever the activity resumes, and written when the activity pauses while
 * the dirty flag is set.
 */
package com.htc.camera2.bi;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class SwipeCameraStatisticController extends UIComponent {

    /**
     * Set when mSwitchFromMenu changes and cleared by saveToPreference; the pause callback only
     * writes when it is true.
     */
    private boolean mHasChanged;
    private int mSwitchFromMenu;
    private int mSwitchFromSliding;


    public SwipeCameraStatisticController(HTCCamera cameraActivity) {
        super("SwipeCameraStatisticController", true, cameraActivity, 0);
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        HTCCamera cameraActivity = this.getCameraActivity();

        loadFromPreference();
        // If no capture mode manager is registered, no handler is added, so nothing in this class
        // increments mSwitchFromMenu.
        ICaptureModeManager cmm = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
        if (cmm != null) {
            cmm.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new EventHandler<CaptureModeChangeEventArgs>() {
                @Override
                public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> eventKey, CaptureModeChangeEventArgs e) {
                    mSwitchFromMenu++;
                    LOG.V(TAG, mSwitchFromMenu);
                    mHasChanged = true;
                }
            });
        }

        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // True means the activity has just paused; false means it has resumed, so the
                // stored values are read back into the counters.
                if (e.newValue) {
                    if(mHasChanged) {
                        saveToPreference();
                    }
                }
                else {
                    loadFromPreference();
                }
            }
        });
    }

    protected void loadFromPreference() {
        String history = this.getSettings().getString("pref_bi_swipe_camera_history");
        try {
            // A missing, empty or comma-less value leaves both counters unchanged; for example,
            // "3,5" gives menu 3 and sliding 5. A non-number throws, and the exception is caught
            // below after any earlier field was already assigned.
            if (history != null && history.length() > 0) {
                if (history.contains(",")) {
                    String[] swipCamera = history.split(",");
                    mSwitchFromMenu = Integer.parseInt(swipCamera[0]);
                    mSwitchFromSliding = Integer.parseInt(swipCamera[1]);
                }
            }
        } catch (Exception er) {
            LOG.E(TAG, "loadFromPreference() - Error when parse integer", er);
        }
    }

    protected void saveToPreference() {
        // Written as menu count, a comma, then sliding count, which is the format
        // loadFromPreference splits.
        String finalresult = mSwitchFromMenu + "," + mSwitchFromSliding;
        CameraSettings settings = this.getSettings();
        settings.set("pref_bi_swipe_camera_history", finalresult);
        mHasChanged = false;
    }
}
