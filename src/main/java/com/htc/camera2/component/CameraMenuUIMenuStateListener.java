/*
 * Property callback that asks CameraMenuUI to send its close-menu message with argument true when
 * the watched Boolean becomes true while the menu is CLOSING; a change to false, or any other menu
 * state, does nothing.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;

class CameraMenuUIMenuStateListener implements PropertyChangedCallback<Boolean>
{
    CameraMenuUIMenuStateListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onPropertyChanged(Property<Boolean> property,
                                  PropertyChangedEventArgs<Boolean> args) {

        if(args.newValue && cameraMenuUI.mMenuState == CameraMenuUI.MenuState.CLOSING)
        {
            cameraMenuUI.sendCloseMenuMessage(true);
        }
    }

    private final CameraMenuUI cameraMenuUI;
}
