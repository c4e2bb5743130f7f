/*
 * Defines how the panorama+ controller component is made: the base builder gets a display name,
 * createComponent binds each new controller to the given camera thread, and isSupported answers
 * false in service mode or without panorama+ support.
 */
package com.htc.camera2.panorama;

import com.htc.camera2.CameraThread;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;

/**
 * Builder of panorama+ controller.
 */
public final class PanoramaPlusControllerBuilder extends CameraThreadComponentBuilder<PanoramaPlusController>
{
	public PanoramaPlusControllerBuilder()
	{
		super("Panorama+ Controller");
	}

	@Override
	public PanoramaPlusController createComponent(CameraThread cameraThread)
	{
		// A fresh controller is returned on every call; nothing is cached here.
		return new PanoramaPlusController(cameraThread);
	}

	/**
	 * Built wherever PanoramaPlusUI is built.
	 */
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return !cameraActivity.isServiceMode() && FeatureConfig.supportPanoramaPlus();
	}
}
