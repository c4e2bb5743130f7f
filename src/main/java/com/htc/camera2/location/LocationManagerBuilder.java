/*
 * Builds the UI-side LocationManager for a camera activity, registered as "Location Manager" in
 * the Normal category.
 */
package com.htc.camera2.location;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of {@link LocationManager}.
 */
public final class LocationManagerBuilder extends UIComponentBuilder<LocationManager>
{
	/**
	 * Initialize new LocationManagerBuilder instance.
	 */
	public LocationManagerBuilder()
	{
		super("Location Manager", ComponentCategory.Normal);
	}
	
	
	// Create component
	@Override
	public LocationManager createComponent(HTCCamera cameraActivity)
	{
		return new LocationManager(cameraActivity);
	}
}
