package com.htc.camera2.component;

import android.view.View;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

class CameraMenuUICameraMenuClickListener implements View.OnClickListener
{
    CameraMenuUICameraMenuClickListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onClick(View v) {
        // Cancel auto focus
        final HTCCamera cameraActivity = cameraMenuUI.getCameraActivity();
        // Auto focus is cancelled on every click, even when the capture UI is blocked and the menu
        // stays closed.
        cameraActivity.cancelAutoFocus();

        // Ignore the touch event when the capture UI is blocked
        if(!cameraActivity.isCaptureUIBlocked.getValue())
        {
            // Launch camera menu
            cameraMenuUI.openCameraMenuUI();
        }
        else
        {
            LOG.W("CameraMenuUI", "onClick() - Capture UI is blocked");
        }
    }

    private final CameraMenuUI cameraMenuUI;
}
