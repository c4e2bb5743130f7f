/*
 * Builder for the Realtime component category; createComponent makes a ShoppingCameraController
 * bound to the given camera thread.
 */
package com.htc.camera2.shoppingcamera;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

public final class ShoppingCameraControllerBuilder extends CameraThreadComponentBuilder<ShoppingCameraController> {
	
	// Public methods
	public ShoppingCameraControllerBuilder() {
		super("Shopping-Camera Controller", ComponentCategory.Realtime);
	}

	
	// Create shoppingCameraController
	@Override
	public ShoppingCameraController createComponent(CameraThread cameraThd) {
		// The controller's constructor is package-private, so instances come from this builder.
		return new ShoppingCameraController(cameraThd);
	}
}
