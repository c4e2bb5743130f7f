/*
 * Builder for the Realtime component category; createComponent makes a ShoppingCameraUI bound to
 * the given camera activity.
 */
package com.htc.camera2.shoppingcamera;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class ShoppingCameraUIBuilder extends UIComponentBuilder<ShoppingCameraUI> {
	
	// Public methods
	public ShoppingCameraUIBuilder() {
		super("Shopping-Camera UI", ComponentCategory.Realtime);
	}

	
	// Create shoppingCamera
	@Override
	public ShoppingCameraUI createComponent(HTCCamera cameraActivity) {
		return new ShoppingCameraUI(cameraActivity);
	}
}
