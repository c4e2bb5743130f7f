package com.htc.camera2.burst;

import com.htc.camera2.CameraThread;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.JpegEventArgs;
import com.htc.camera2.property.IntegerProperty;
import com.htc.camera2.property.Property;

/**
 * Camera component which supports capturing burst-shots.
 */
public abstract class IBurstCamera extends ServiceCameraComponent
{
	//////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	//////////////////////////////////////////////////////
	
	/// [PUBLIC] [R] [Property] State of this camera component.
	public final Property<BurstCameraState> burstCameraState = new Property<BurstCameraState>("IBurstCamera.BurstCameraState", 3, propertyOwnerKey, BurstCameraState.Unavailable);
	
	/// [PUBLIC] [R] [Property] Number of JPEG data received from low-layer code.
	public final IntegerProperty numberOfReceivedJpegs = new IntegerProperty("IBurstCamera.NumberOfReceivedJpegs", 3, propertyOwnerKey, 0);
	
	/// [PUBLIC] [R] [Property] Number of shutter received from low-layer code.
	public final IntegerProperty numberOfReceivedShutters = new IntegerProperty("IBurstCamera.NumberOfReceivedShutters", 3, propertyOwnerKey, 0);
	
	/// [PUBLIC] [R] [Property] Number of taken pictures.
	public final IntegerProperty numberOfTakenPictures = new IntegerProperty("IBurstCamera.NumberOfTakenPictures", 3, propertyOwnerKey, 0);
	
	
	//////////////////////////////////////////////////////
	//
	// EVENTS
	//
	//////////////////////////////////////////////////////
	
	/// [PUBLIC] [R] [Event] Raised by sub-class when JPEG data is received from low-layer code.
	public final Event<JpegEventArgs> jpegReceivedEvent = new Event<JpegEventArgs>(this, "IBurstCamera.JpegReceived");
	
	/// [PUBLIC] [R] [Event] Raised by sub-class when waiting for JPEG data times out.
	public final Event<OneValueEventArgs<Integer>> jpegTimeoutEvent = new Event<OneValueEventArgs<Integer>>(this, "IBurstCamera.JpegTimeout");
	
	/// [PUBLIC] [R] [Event] Raised by sub-class when shutter is received from low-layer code.
	public final Event<OneValueEventArgs<Integer>> shutterReceivedEvent = new Event<OneValueEventArgs<Integer>>(this, "IBurstCamera.ShutterReceived");
	
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new burst-camera component.
	 * @param name Name of burst-camera.
	 * @param hasHandler Whether this component has a handler.
	 * @param cameraThread Camera thread.
	 * @param hasWorkerThread Whether this component has a worker thread.
	 */
	protected IBurstCamera(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread)
	{
		// Handler and worker-thread flags are passed through unchanged; ClassicBurstCameraBase,
		// for example, asks for a handler and no worker thread.
		super(name, hasHandler, cameraThread, hasWorkerThread);
	}
	
	
	//////////////////////////////////////////////////////
	//
	// OPERATION METHODS
	//
	//////////////////////////////////////////////////////

	/**
	 * Destroy all properties and events, then deinitialize.
	 */
	@Override 
	protected void deinitializeOverride() 
	{
		// destroy properties and events
		Property.destroyAllProperties(propertyOwnerKey);
		// Properties are removed by the owner key they were created with, events by their owning
		// instance. The base deinitialization runs only after both are gone, so no property or
		// event of this component outlives it.
		Event.destroyAllEvents(this);
		
		// call super
		super.deinitializeOverride();
	}
	
	
	/**
	 * Reset to initial state.
	 */
	public abstract void reset();
	
	
	/** 
	 * Start capturing burst-shots.
	 * @return True if burst capturing has been started successfully, false otherwise.
	 */
	public abstract boolean startBurstShots();
	
	
	/**
	 * Stop capturing burst-shots.
	 */
	public abstract void stopBurstShots();
	
	
	/**
	 * Take one-shot picture.
	 * @return True if one-shot is taken successfully, false otherwise.
	 */
	public abstract boolean takeOneShot();
}
