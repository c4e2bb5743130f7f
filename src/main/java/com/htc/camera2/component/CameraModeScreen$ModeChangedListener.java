package com.htc.camera2.component;

import com.htc.camera2.CameraMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraModeScreen$ModeChangedListener implements com.htc.camera2.property.c<CameraMode> {

    final CameraModeScreen owner;
    
	CameraModeScreen$ModeChangedListener(final CameraModeScreen owner) {
		this.owner = owner;
	}

	@Override
	public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {
		
		// get mode
		CameraMode mode = e.newValue; 

		// check state and change mode icon
		if(this.owner.m_IsChangingCaptureMode == false && this.owner.getCameraActivity().isActivityPaused.getValue() == false){			
			// Reached only when no capture mode change is pending and the activity is not paused;
			// starting the preview clears that flag.
			this.owner.showModeIcon(mode);
		}
	}
}
