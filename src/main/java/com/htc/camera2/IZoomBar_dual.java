package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.Property;

/**
 * Represent base class of zoom bar.
 */
public abstract class IZoomBar_dual extends ServiceCameraComponent
{
	// Fields
	/**
	 * Raised when zoom bar tracking is started or stopped.
	 */
	public final Event<EventArgs> zoomBarTrackingStartedEvent;
	public final Event<EventArgs> zoomBarTrackingStoppedEvent;
	
	/**
	 * Zoom bar state.
	 */
	public final Property<UIState> zoomBarState = new Property<UIState>("IZoomBar_dual.ZoomBarState", 3, this.propertyOwnerKey, UIState.Closed);


	
	// Constructor
	protected IZoomBar_dual(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, logEnabled);

		// Event names carry the IZoomBar_dual prefix, so they stay distinct from the single zoom
		// bar's events.
		this.zoomBarTrackingStartedEvent = new Event<EventArgs>(this, "IZoomBar_dual.ZoomBarTrackingStarted");
		this.zoomBarTrackingStoppedEvent = new Event<EventArgs>(this, "IZoomBar_dual.ZoomBarTrackingStopped");
	}
	
	
	/**
	 * Properties and events are destroyed before the base class teardown.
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

	//set RecodingTime content to second display if you use second display
	public abstract void setCurrentRecordingTime(CharSequence currentTime);
	
	//use to get the first zoom state(focus change state)
	public abstract boolean getFirstZoomState();
	/**
	 * Sets the state that getFirstZoomState reports.
	 */
	public abstract void setFirstZoomState(boolean val);
	
	public abstract void setSecondDisplayVisible(boolean val);
	/**
	 * Reports whether a second display exists; setSecondDisplayVisible and setCurrentRecordingTime
	 * act on that display.
	 */
	public abstract boolean hasSecondDisplay();
}
