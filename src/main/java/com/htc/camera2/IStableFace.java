/*
 * Abstract camera component that exposes an isStableFace boolean property, starting false, and
 * four public event fields for face and voice capturing and captured; subclasses supply the
 * detection that drives them.
 */
package com.htc.camera2;

import android.util.Log;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.Property;

/**
 * Represent base class of manager to get stable face.
 */
public abstract class IStableFace extends ServiceCameraComponent
{
	/**
	 * Whether is stable face or not.
	 */
	public final Property<Boolean> isStableFace = new Property<Boolean>("IStableFace.IsStableFace", 3, this.propertyOwnerKey, false);
	
	public Event<EventArgs> faceCapturedEvent,faceCapturingEvent,voiceCapturedEvent,voiceCapturingEvent;
	
	// Constructor
	protected IStableFace(String name, boolean dedicatedThread, HTCCamera cameraActivity, CameraThread cameraThread, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, cameraThread, logEnabled);

		// Enables logging of this property at Log.INFO priority, so changes of the stable-face
		// flag appear in the log.
		this.isStableFace.enableLogs(Log.INFO);
	}
	
}
