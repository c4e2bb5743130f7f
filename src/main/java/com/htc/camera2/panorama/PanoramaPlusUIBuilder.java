/*
 * Defines how the panorama+ UI component is made: it is registered under PanoramaPlusUI.NAME in
 * the Normal category, createComponent builds one UI per call from the activity, and isSupported
 * applies the controller builder's test.
 */
package com.htc.camera2.panorama;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builds a PanoramaPlusUI instance.
 */
public final class PanoramaPlusUIBuilder extends UIComponentBuilder<PanoramaPlusUI>
{
	public PanoramaPlusUIBuilder()
	{
		super(PanoramaPlusUI.NAME, ComponentCategory.Normal);
	}

	@Override
	public PanoramaPlusUI createComponent(HTCCamera cameraActivity)
	{
		return new PanoramaPlusUI(cameraActivity);
	}

	/**
	 * Panorama capture mode is not offered in service mode.
	 */
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Because && short-circuits, FeatureConfig is consulted only outside service mode.
		return !cameraActivity.isServiceMode() && FeatureConfig.supportPanoramaPlus();
	}
}
