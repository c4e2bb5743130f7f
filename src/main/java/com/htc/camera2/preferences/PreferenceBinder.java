package com.htc.camera2.preferences;

import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.Settings;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Represents a binder which binds to a preference and property.
 * @param <TValue> Type of value.
 */
public abstract class PreferenceBinder<TValue>
{
	// Private fields.
	private boolean m_IsBinding = true;
	/**
	 * Set while the property is being written from the preference. Both handlers check it, so a
	 * load is not flushed back to the preference and does not re-enter.
	 */
	private boolean m_IsSynchronizing;

	// Event handler.
	private final EventHandler<OneValueEventArgs<String>> m_PrefValueChangedHandler = new EventHandler<OneValueEventArgs<String>>() 
	{
		@Override
		public void onEventReceived(Event<OneValueEventArgs<String>> event, Object sender, OneValueEventArgs<String> e) 
		{
			// Only changes to this binder's own preference name trigger a reload; e.value carries
			// the changed name.
			if(!m_IsSynchronizing && preferenceName.equals(e.value))
			{
				updateFromPreference();
			}
		}
		
		
		@Override
		public String toString()
		{
			return PreferenceBinder.this.toString() + "*";
		}
	};

	// Callback for property changed.
	private final PropertyChangedCallback<TValue> m_PropertyChangedCallback = new PropertyChangedCallback<TValue>() 
	{
		@Override
		public void onPropertyChanged(Property<TValue> property, PropertyChangedEventArgs<TValue> e) 
		{
			if(!m_IsSynchronizing)
			{
				// Every outside change to the property is written to the preference. Changes this
				// binder makes while synchronizing are skipped.
				flushToPreference(e.newValue);
			}
		}

		
		@Override
		public String toString()
		{
			return PreferenceBinder.this.toString() + "*";
		}
	};


	// Fields.
	protected final String TAG;
	private final TValue m_DefaultValue;
	private final Object m_PropertyOwnerKey;
	public final Settings settings;
	public final String preferenceName;
	public final Property<TValue> property;

	
	/**
	 * Initialize PreferenceBinder instance.
	 * @param settings A {@link Settings} object for binding to preference item.
	 * @param preferenceName Name of preference item.
	 * @param property Property for binding to preference item.
	 * @param propertyOwnerKey The owner with which the property will be changed.
	 * @param defaultPropertyValue Default property value.
	 */
	protected PreferenceBinder(Settings settings, String preferenceName, Property<TValue> property, Object propertyOwnerKey, TValue defaultPropertyValue)
	{
		TAG = this.getClass().getSimpleName();
		if(settings == null)
		{
			Debugger.printArgumentNullLog("settings");
			throw new IllegalArgumentException();
		}
		if(preferenceName == null)
		{
			Debugger.printArgumentNullLog("preferenceName");
			throw new IllegalArgumentException();
		}
		if(property == null)
		{
			Debugger.printArgumentNullLog("property");
			throw new IllegalArgumentException();
		}
		this.settings = settings;
		this.preferenceName = preferenceName;
		this.property = property;
		m_DefaultValue = defaultPropertyValue;
		m_PropertyOwnerKey = propertyOwnerKey;
		// Callbacks are registered before the first load. m_IsSynchronizing keeps that initial
		// property write from being flushed back.
		this.property.addChangedCallback(m_PropertyChangedCallback);
		settings.preferenceChangedEvent.addHandler(m_PrefValueChangedHandler);
		// This runs subclass overrides before subclass fields are assigned; EnumPreferenceBinder
		// relies on this.
		this.updateFromPreference();
	}


	private void flushToPreference(TValue propertyValue)
	{
		try
		{
			this.setPreferenceValue(propertyValue);
		}
		catch(Exception ex)
		{
			// Write failures are logged and swallowed, so a property change never throws out of
			// the callback.
			LOG.E(TAG, "flushToPreference() - Error updating preference '" + this.preferenceName + "'", ex);
		}
	}

	
	/**
	 * Gets default value.
	 * @return value of property.
	 */
	public TValue getDefaultValue()
	{
		TValue value = m_DefaultValue;
		// A null explicit default falls back to the default Settings holds for this name. The cast
		// is unchecked, so a value of the wrong type fails where it is used, not here.
		return (value == null) ? (TValue)this.settings.getDefaultValue(this.preferenceName) : value;
	}
	
	
	/**
	 * Gets value of binder's preference item.
	 * @return Value of preference item.
	 */
	protected abstract TValue getPreferenceValue();


	/**
	 * Sets value to binder's preference item.
	 * @param value Value of preference item.
	 */
	protected void setPreferenceValue(TValue value)
	{
		settings.set(this.preferenceName, value);
	}
	
	
	/**
	 * Unbind preference item from binder without freeing binder.
	 */
	public final void unbind()
	{
		// Calling this a second time does nothing.
		if(!m_IsBinding)
		{
			return;
		}
		//
		// unbinding
		//
		this.property.removeChangedCallback(m_PropertyChangedCallback);
		this.settings.preferenceChangedEvent.removeHandler(m_PrefValueChangedHandler);
		//
		// complete
		//
		m_IsBinding = false;
	}


	/**
	 * Updates value of binder's property from binder's preference item.
	 */
	public void updateFromPreference()
	{
		// Does nothing after unbind, or when called re-entrantly during a load.
		if(!m_IsBinding || m_IsSynchronizing)
		{
			return;
		}
		//
		// update value
		//
		m_IsSynchronizing = true;
		try
		{
			this.updateFromPreference(this.getPreferenceValue());
		}
		catch(Throwable ex)
		{
			// Any Throwable, Errors included, falls back to the default value. A failure inside
			// that fallback propagates, and finally still clears the flag.
			LOG.E(TAG, "updateFromPreference() - Error retrieving preference '" + this.preferenceName + "', use default value", ex);
			//
			// use default value on error
			//
			this.updateFromPreference(this.getDefaultValue());
		}
		finally
		{
			m_IsSynchronizing = false;
		}
	}
	
	
	private void updateFromPreference(TValue value)
	{
		this.property.setValue(m_PropertyOwnerKey, value);
	}
}
