package com.htc.camera2.ui;

import android.graphics.RectF;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.component.IComponent;

/**
 * Provide interface of focus indicator.
 */
public interface IFocusIndicator extends IComponent {

    /**
     * Specifies different state for focus indicator.
     */
    public enum FocusIndicatorState {
        /**
         * None.
         */
        NONE,
        /**
         * Focus started.
         */
        FOCUSING,
        /**
         * Focus failed.
         */
        FOCUS_FAILED,
        /**
         * Focus succeed.
         */
        FOCUS_SUCCESS,
    }

    /**
     * Unlike autoFocusStarted and autoFocusFinished, this takes no event data, so an
     * implementation can only act on state it already holds.
     */
    void onAutoFocusMovingAPI2();

    /**
     * Set state of focus indicator.
     *
     * @param focusGeneration Generation number of current focus. Use null for keeping current focus generation.
     * @param state           State of focus indicator. Set as NONE for hiding indicator.
     * @param focusMode       Current focus mode.
     * @param focusAreas      List of focus areas. Set as null if auto focus is enabled.
     * @return Generation number of new focus. Returns null if no focus will happen or focus generation does not match.
     */
    public CloseableHandle setFocusIndicatorState(CloseableHandle focusGeneration, FocusIndicatorState state, int focusMode,
                                                  RectF[] focusAreas);

    /**
     * Called while auto focus is started.
     * @param args Auto focus event data.
     */
    public void autoFocusStarted(AutoFocusEventArgs args);

    /**
     * Called while auto focus is finished.
     * @param args Auto focus finished event args.
     */
    public void autoFocusFinished(AutoFocusEventArgs args);

    /**
     * Get latest focus area which may not have focus indicator started yet.
     * @return Latest focus related area of current viewfinder.
     */
    public RectF getLatestFocusArea();

    /**
     * Enable manual exposure compensate, adjust exposure compensation value of current scene now on.
     */
    public void enableManualExposureCompensate();

    /**
     * Disable manual exposure compensate, not adjust exposure compensation value of current scene now on.
     */
    public void disableManualExposureCompensate();

    /**
     * Reset manual exposure compensation value to 0 offset.
     */
    public void resetManualExposureCompensate();

    /**
     * Finish manual adjust exposure compensation done event.
     */
    public void finishAdjustExposureCompensation();

    /**
     * Check whether focus indicator can be shown.
     */
    public boolean canShowFocusIndicator();

    /**
     * Called to update evComensation status value based on current change code to next code.
     * @param CurrentCodeValue Camera compensation value defined by camera device.
     */
    public void updateExposureCompensationValue(double CurrentCodeValue);

    /**
     * Get current camera device compensation offet value need to change value.
     * @return Compensation change offset value.
     */
    public float getEvCompensationChangeValue();

    /**
     * For adjust exposure compensation check enable status.
     * @return True for enable, false or no.
     */
    public boolean isAdjustExposurenabled();
}
