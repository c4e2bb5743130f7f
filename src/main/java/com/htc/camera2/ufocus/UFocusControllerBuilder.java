package com.htc.camera2.ufocus;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Builder for creating UFocus controller instance.
 */
public class UFocusControllerBuilder extends CameraThreadComponentBuilder<UFocusController> {

	/**
	 * Initialize new UFocusControllerBuilder instance.
	 */
	public UFocusControllerBuilder() {
		// Registered as a Realtime component.
		super("UFocus Controller", ComponentCategory.Realtime);
	}


	// Create UFocusController instance
	@Override
	public UFocusController createComponent(CameraThread cameraThread) {
		// A new controller is created for each call and bound to the given camera thread.
		return new UFocusController(cameraThread);
	}
	
}
