/*
 * Registers the selfie panorama UI as a normal-category component named "SelfiePanoramaUI" and
 * creates one per camera.
 */
package com.htc.camera2.selfiepanorama;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * A class to build SelfiePanoramaUI instance.
 */
public class SelfiePanoramaUIBuilder extends UIComponentBuilder<SelfiePanoramaUI> {

	// Constructor
	public SelfiePanoramaUIBuilder() {
		super("SelfiePanoramaUI", ComponentCategory.Normal);
	}
	
	// Public Methods
	@Override
	public SelfiePanoramaUI createComponent(HTCCamera camera) {
		return new SelfiePanoramaUI(camera);
	}

	@Override
	protected boolean isSupported(HTCCamera camera) {
		// A null camera or service mode is unsupported; otherwise SelfiePanoramaController
		// decides.
		return (camera != null && !camera.isServiceMode()) ? SelfiePanoramaController.isSupported(camera) : false;
	}

}
