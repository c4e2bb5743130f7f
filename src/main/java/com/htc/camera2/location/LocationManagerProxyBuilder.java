/*
 * Builds the camera-thread LocationManagerProxy, the component that LocationManager finds through
 * linkToProxy and sends location messages to.
 */
package com.htc.camera2.location;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;

/**
 * Builder of {@link LocationManagerProxy}.
 */
public final class LocationManagerProxyBuilder extends CameraThreadComponentBuilder<LocationManagerProxy>
{
	/**
	 * Initialize new LocationManagerProxyBuilder instance.
	 */
	public LocationManagerProxyBuilder()
	{
		super("Location Manager Proxy (Camera Thread)");
	}
	
	
	// Create component
	@Override
	public LocationManagerProxy createComponent(CameraThread cameraThread)
	{
		return new LocationManagerProxy(cameraThread);
	}
}
