/*
 * Preview state callback that lets CameraMenuUI finish closing its menu once the camera preview
 * has started. Only the new state is read; any other state, or a menu not in CLOSING, leaves the
 * menu alone. The close message is sent with false, while CameraMenuUIMenuStateListener sends
 * true.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;

class CameraMenuUIPreviewStateListener implements PropertyChangedCallback<CameraPreviewState>
{
    CameraMenuUIPreviewStateListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onPropertyChanged(Object sender,
                                  PropertyKey<CameraPreviewState> key,
                                  PropertyChangeEventArgs<CameraPreviewState> e) {
        final CameraPreviewState state = e.newValue;

        if(state == CameraPreviewState.STARTED && cameraMenuUI.mMenuState == CameraMenuUI.MenuState.CLOSING)
        {
            // Preview started while the menu is closing: finish closing the menu
            cameraMenuUI.sendCloseMenuMessage(false);
        }
    }

    private final CameraMenuUI cameraMenuUI;
}
