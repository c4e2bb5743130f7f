/*
 * Property callback that asks the owning CameraMenuUI to recompute its menu button visibility on
 * any change of the watched Boolean property, without reading the old or new value.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;

class CameraMenuUIButtonVisibilityListener implements PropertyChangedCallback<Boolean>
{
    CameraMenuUIButtonVisibilityListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onPropertyChanged(Property<Boolean> property,
                                  PropertyChangedEventArgs<Boolean> e) {
        cameraMenuUI.updateCameraMenuButtonVisibility();
    }

    private final CameraMenuUI cameraMenuUI;
}
