/*
 * Touch listener that forwards every touch to the switch-camera carousel component, looking it up
 * on CameraMenuUI on first use and again on each touch while none is found. It returns false so
 * the view's own touch handling still runs.
 */
package com.htc.camera2.component;

import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.ui.ISwitchCameraCarouselUI;

class CameraMenuUISwitchCarouselTouchListener implements View.OnTouchListener
{
    CameraMenuUISwitchCarouselTouchListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(cameraMenuUI.m_SwitchCameraCarouselUI == null) {
            cameraMenuUI.m_SwitchCameraCarouselUI = cameraMenuUI.getComponent(ISwitchCameraCarouselUI.class);
        }

        if(cameraMenuUI.m_SwitchCameraCarouselUI != null)
        {
            cameraMenuUI.m_SwitchCameraCarouselUI.notifyTouchEvent(event);
        }

        return false;
    }

    private final CameraMenuUI cameraMenuUI;
}
