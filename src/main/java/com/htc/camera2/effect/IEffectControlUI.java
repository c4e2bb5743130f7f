package com.htc.camera2.effect;

import android.graphics.PointF;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.UIState;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.Property;

/**
 * Provide interface to handle operations of universal UI for effect.
 */
public abstract class IEffectControlUI extends ServiceCameraComponent
{
	// Public properties
	public Property<PointF> effectCenter;
	/**
	 * These properties and the tracking event are destroyed in deinitializeOverride(), properties
	 * first and then events, before the base class deinitializes.
	 */
	public Property<UIState> effectControlBarState;
	
	
	// Public events
	/**
	 * Occurs when effect control bar tracking started.
	 */
	public Event<EventArgs> effectControlBarTrackingStartedEvent;
	

	// Deinitialize component
	@Override
	protected void deinitializeOverride()
	{
		// destroy properties
		Property.destroyAllProperties(this.propertyOwnerKey);
		
		// destroy events
		Event.destroyAllEvents(this);

		// call super
		super.deinitializeOverride();
	}
	
	
	// Constructor
	protected IEffectControlUI()
	{
		super((String)null, false, (HTCCamera)null, false);
	}
}
