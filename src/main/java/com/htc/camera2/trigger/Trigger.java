package com.htc.camera2.trigger;

import com.htc.camera2.debug.Debugger;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.lang.ref.WeakReference;

/**
 * Activates based on property value. 
 */
public class Trigger extends TriggerBase {


	// Private class
	private static class ChangedCallback implements PropertyChangedCallback {

		// Private members
		private final WeakReference<Trigger> m_Trigger;


		// Constructor
		public ChangedCallback(Trigger trigger) {
			// Held weakly so that registering with the property does not by itself keep the
			// trigger reachable.
			m_Trigger = new WeakReference<Trigger>(trigger);
		}


		// Called when property changed
		@Override
		public void onPropertyChanged(Property property, PropertyChangedEventArgs e) {
			// The trigger may already have been collected; in that case the change is ignored.
			Trigger trigger = m_Trigger.get();
			if (trigger != null) {
				// Same match rule as the constructor: equal by equals(), or both null.
				if ((trigger.value != null && trigger.value.equals(e.newValue))
					|| (trigger.value == null && e.newValue == null)) {
					trigger.activate();
				}
				else {
					trigger.deactivate();
				}
			}
		}


		// Get string representation
		@Override
		public String toString() {
			Trigger trigger = m_Trigger.get();
			// The "*" suffix marks the callback apart from its trigger; once the trigger is gone
			// the default object text is used.
			return trigger != null ? trigger.toString() + "*" : super.toString();
		}
		
	}


	// Private members
	private ChangedCallback m_ChangedCallback;
	
	
	/**
	 * Target property
	 */
	public final Property property;

	
	/**
	 * Value which will activate trigger.
	 */
	public final Object value;
	

	/**
	 * Initialize new Trigger instance.
	 * @param property Target property.
	 * @param value Value of target property which activates the trigger.
	 */
	public Trigger(Property property, Object value) {
		// check parameter
		if (property == null) {
			Debugger.printArgumentNullLog("property");
			throw new IllegalArgumentException();
		}

		// setup properties
		this.property = property;
		this.value = value;

		// setup callback
		m_ChangedCallback = new ChangedCallback(this);
		// The callback is registered before the current value is read, so the trigger also sees
		// changes made after construction.
		property.addChangedCallback(m_ChangedCallback);

		// activate
		Object currentValue = property.getValue();
		// Starts active if the property already holds the value. onEnter() can therefore run
		// before a subclass constructor has finished.
		if ((value != null && value.equals(currentValue)) || (value == null && currentValue == null))
			this.activate();
	}


	@Override
	public void destroy() {
		// remove callback
		if (m_ChangedCallback != null) {
			// Clearing the field makes a second destroy() skip the removal.
			this.property.removeChangedCallback(m_ChangedCallback);
			m_ChangedCallback = null;
		}

		// super
		super.destroy();
	}
	
}
