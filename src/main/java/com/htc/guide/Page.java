package com.htc.guide;

import android.app.Activity;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * One screen of the guide, hosted by {@link LocalGuide}, which passes key and touch events and
 * device rotation changes to the page on screen.
 */
public abstract class Page extends Fragment {

    /**
     * Current device rotation as a Surface rotation index 0..3, or -1 when unknown or when the
     * page is not hosted by {@link LocalGuide}.
     */
    protected int getRotation() {
        Activity activity = getActivity();
        return (activity instanceof LocalGuide) ? ((LocalGuide) activity).getDeviceRotation() : -1;
    }

    /**
     * Called when a key is pressed while this page is on screen.
     * @return True if the key has been handled.
     */
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Called when the device rotation changes, both given as Surface rotation indexes 0..3.
     */
    protected void onRotationChange(int previousRotation, int currentRotation) {
    }

    /**
     * Called for every touch event on the guide screen, before its views get it.
     * @return True if the event has been handled.
     */
    protected boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
