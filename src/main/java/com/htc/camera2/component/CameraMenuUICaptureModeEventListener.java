/*
 * Capture mode event handler that completes a capture mode switch the menu put off. Only when
 * CameraMenuUI's mSetCaptureModeLater flag is set does it hide the menu container, show the
 * current mode's intro UI, apply the backed-up tap position and clear the flag, so later events do
 * nothing.
 */
package com.htc.camera2.component;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.capturemode.CaptureModeEventArgs;

class CameraMenuUICaptureModeEventListener implements EventHandler<CaptureModeEventArgs>
{
    CameraMenuUICaptureModeEventListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onEventReceived(Object sender,
                                EventKey<CaptureModeEventArgs> key, CaptureModeEventArgs args) {

        if(cameraMenuUI.mSetCaptureModeLater)
        {
            cameraMenuUI.showUI(cameraMenuUI.m_CameraMenuContainer, false, false);

            // Show this capture mode's UI here.
            cameraMenuUI.mShowingCaptureModeIntroUI = cameraMenuUI.mCurrentCaptureMode.showIntroUI(false);

            // The same backed-up position is applied twice, with the two Boolean arguments swapped
            // between the calls.
            cameraMenuUI.setCaptureMode(cameraMenuUI.mBackupTapPosition, true, false);
            cameraMenuUI.setCaptureMode(cameraMenuUI.mBackupTapPosition, false, true);
            cameraMenuUI.mSetCaptureModeLater = false;
        }
    }

    private final CameraMenuUI cameraMenuUI;
}
