/*
 * Abstract camera service component that holds the current location in a Property and leaves
 * permission, settings-check and settings-launch behaviour to subclasses. Both constructors only
 * forward to the superclass, one taking the camera and the other a camera thread.
 */
package com.htc.camera2.location;

import android.location.Location;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

public abstract class ILocationManager extends ServiceCameraComponent {
	
	protected ILocationManager(String name,boolean fsmThread,HTCCamera camera,boolean isMainThreadAsyncMode){
		super(name, fsmThread, camera, isMainThreadAsyncMode);
	}
	
	protected ILocationManager(String name,boolean fsmThread,CameraThread thread,boolean isMainThreadAsyncMode){
		super(name, fsmThread, thread, isMainThreadAsyncMode);
	}

	public final Property<Location> location = new Property<>("ILocationManager.Location", 1, propertyOwnerKey, null);

	public abstract boolean hasPermission();

	public abstract void startLocationSettings();

	public abstract boolean checkLocationSettings();

}
