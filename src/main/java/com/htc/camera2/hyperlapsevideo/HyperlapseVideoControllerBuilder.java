/*
 * Lets the component framework create the hyperlapse controller: it registers under the name
 * "HyperlapseVideoController" in the Realtime category, and each createComponent call returns a
 * new controller bound to the given camera thread.
 */
package com.htc.camera2.hyperlapsevideo;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Represents the builder for composing HyperlapseVideoController instances.
 */
public class HyperlapseVideoControllerBuilder extends CameraThreadComponentBuilder<HyperlapseVideoController> {

	/**
	 * Initialize HyperlapseVideoControllerBuilder instance.
	 */
	public HyperlapseVideoControllerBuilder() {
		super("HyperlapseVideoController", ComponentCategory.Realtime);
	}

	// Create component
	@Override
	public HyperlapseVideoController createComponent(CameraThread cameraThread) {
		return new HyperlapseVideoController(cameraThread);
	}

}
