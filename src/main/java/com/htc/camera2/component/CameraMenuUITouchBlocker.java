/*
 * Touch listener that consumes every touch event by returning true, so the view's own touch
 * handling never runs.
 */
package com.htc.camera2.component;

import android.view.MotionEvent;
import android.view.View;

class CameraMenuUITouchBlocker implements View.OnTouchListener
{
    CameraMenuUITouchBlocker(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume all the touch events
        return true;
    }

    private final CameraMenuUI cameraMenuUI;
}
