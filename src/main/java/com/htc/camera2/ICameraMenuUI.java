/*
 * Abstract camera component that holds the camera menu's UI state as a property, initially Closed,
 * and leaves opening the menu and building the capture mode order string to subclasses.
 */
package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

public abstract class ICameraMenuUI extends ServiceCameraComponent 
{
	
	public final Property<UIState> cameraMenuState = new Property<>("ICameraMenuUI.CameraMenuState", 3, this.propertyOwnerKey, UIState.Closed);
	
	protected ICameraMenuUI(String TAG, boolean isPrivate, HTCCamera camera, boolean createResources) {
		super(TAG, isPrivate, camera, createResources);
		// Field initialisers run after the superclass constructor, so cameraMenuState already
		// exists when logging is enabled here.
		cameraMenuState.enableLogs(4);
	}

	/**
	 * @return a String which saves all capture mode on the UI.
	 */
	abstract public String getCaptureModeOrderString ();

	abstract public void openCameraMenuUI();
	
}
