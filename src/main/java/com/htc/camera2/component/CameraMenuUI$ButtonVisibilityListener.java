/*
 * Reacts to each property change it receives by asking the owning CameraMenuUI to recompute its
 * menu button visibility; the changed value itself is ignored.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraMenuUI$ButtonVisibilityListener implements com.htc.camera2.property.c<Boolean> {

    final CameraMenuUI owner;
    
	CameraMenuUI$ButtonVisibilityListener(final CameraMenuUI owner) {
		this.owner = owner;
	}

	@Override
	public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
		this.owner.updateCameraMenuButtonVisibility();
	}
};
