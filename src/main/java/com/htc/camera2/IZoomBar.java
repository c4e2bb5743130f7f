package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.Property;

/**
 * Represent base class of zoom bar.
 */
public abstract class IZoomBar extends ServiceCameraComponent
{
	
	// Fields
	/**
	 * Raised when zoom bar tracking is started or stopped.
	 */
	public final Event<EventArgs> zoomBarTrackingStartedEvent;
	/**
	 * Start and stop are separate events; the doc above covers both.
	 */
	public final Event<EventArgs> zoomBarTrackingStoppedEvent;
	
	/**
	 * Zoom bar state.
	 */
	public final Property<UIState> zoomBarState = new Property<UIState>("IZoomBar.ZoomBarState", 3, this.propertyOwnerKey, UIState.Closed);


	
	// Constructor
	protected IZoomBar(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, logEnabled);

		// Built with the plain Event constructor and released by Event.destroyAllEvents in
		// deinitializeOverride.
		this.zoomBarTrackingStartedEvent = new Event<EventArgs>(this, "IZoomBar.ZoomBarTrackingStarted");
		this.zoomBarTrackingStoppedEvent = new Event<EventArgs>(this, "IZoomBar.ZoomBarTrackingStopped");
	}
	
	
	/**
	 * Properties and events are destroyed first, then the base class.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// remove all properties
		Property.destroyAllProperties(this.propertyOwnerKey);
		
		// events
		Event.destroyAllEvents(this);
		
		// super
		super.deinitializeOverride();
	}
	
	
}
