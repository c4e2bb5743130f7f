/*
 * Mirrors the UI-side location property on the camera thread. It copies the current value during
 * initialization, then takes each update from message 10001, whose payload is the Location that
 * LocationManager publishes, null when updates stop. The settings, permission and
 * settings-activity calls throw, so callers must go to the UI component for them.
 */
package com.htc.camera2.location;

import android.location.Location;
import android.os.Message;

import com.htc.camera2.CameraThread;

/**
 * Component to proxy location manager in camera thread.
 */
final class LocationManagerProxy extends ILocationManager
{
	// Constructor
	LocationManagerProxy(CameraThread cameraThread)
	{
		super("Location Manager Proxy (Camera Thread)", true, cameraThread, false);
	}
	
	
	// Handle Message
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		// location updated
		case 10001:
			// A null payload is stored as is, clearing the mirrored location.
			this.location.setValue(propertyOwnerKey, (Location)msg.obj);
			break;
			
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get location
		LocationManager locationManager = this.getUIComponent(LocationManager.class);
		// If the UI component is not found, the value stays unset until the first 10001 message.
		if(locationManager != null)
			this.location.setValue(propertyOwnerKey, locationManager.location.getValue());
	}


	@Override
	public boolean checkLocationSettings() {
		throw new RuntimeException("called from CameraThread component, get UI Component instead");
	}


	@Override
	public void startLocationSettings() {
		throw new RuntimeException("called from CameraThread component, get UI Component instead");
	}
	
	@Override
	public boolean hasPermission(){
		throw new RuntimeException("called from CameraThread component, get UI Component instead");		
	}
}
