/*
 * Keeps a Settings preference (the binding source) and a property of an IPropertyOwner (the
 * target) in step in both directions. Activation subscribes to the preference-changed event of
 * Settings and to the property's change callback, then copies the stored preference into the
 * property. Later preference changes flow into the property through updateFromPreference, and
 * property changes flow back through flushToPreference. The m_IsSynchronizing flag is shared by
 * both directions and stops a value just read from the preference from being written straight
 * back. Subclasses supply only how a preference of their type is read.
 */
package com.htc.camera2.data;

import com.htc.camera2.LOG;
import com.htc.camera2.PreferenceEventArgs;
import com.htc.camera2.Settings;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between application preference and generic property.
 * @param <TValue> Type of property.
 */
public abstract class PreferenceBinding<TValue> extends Binding
{
	// Constructor
	protected PreferenceBinding(Settings settings, String prefName, IPropertyOwner target, PropertyKey<TValue> propertyKey)
	{
		// A null setter means values are applied through the target's own setProperty.
		this(settings, prefName, target, propertyKey, null);
	}


	// Constructor
	protected PreferenceBinding(Settings settings, String prefName, IPropertyOwner target, PropertyKey<TValue> propertyKey, PropertySetter<TValue> propertySetter)
	{
		// call super constructor
		super(settings, target, BindingMode.TWO_WAY);

		// check property name
		if(prefName == null)
			throw new IllegalArgumentException("No preference name.");
		
		// check property key
		if(propertyKey == null)
			throw new IllegalArgumentException("No property key.");

		// record
		this.preferenceName = prefName;
		this.propertyKey = propertyKey;
		// May be null; updateFromPreference checks this on every update.
		m_PropertySetter = propertySetter;
	}


	/**
	 * Set property value to preference.
	 * @param propertyValue Property value.
	 */
	private void flushToPreference(TValue propertyValue)
	{
		// A failed write is logged and swallowed, so the property change that caused it is not
		// disturbed and the preference keeps its old value.
		try
		{
			this.setPreferenceValue(propertyValue);
		}
		catch(Exception ex)
		{
			LOG.E(TAG, "flushToPreference() - Error updating preference '" + this.preferenceName + "'", ex);
		}
	}
	
	
	/**
	 * Get default value of preference. Default implementation returns @Settings.getDefaultValue method.
	 * @return Default value of preference.
	 */
	@SuppressWarnings("unchecked")
	protected TValue getDefaultValue()
	{
		// The cast to a type variable is unchecked, so a stored default of the wrong type is not
		// caught here.
		return (TValue)((Settings)this.source).getDefaultValue(this.preferenceName);
	}
	
	
	/**
	 * Called when activation starts.
	 */
	@Override
	protected void onActivated()
	{
		// setup handlers
		if(m_EventHandler == null)
		{
			// Created once and kept in a field, so the same instance can be removed in
			// onDeactivated and reused if the binding is activated again.
			m_EventHandler = new EventHandler<PreferenceEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<PreferenceEventArgs> eventKey, PreferenceEventArgs e)
				{
					if(m_IsSynchronizing)
						return;
					// Settings raises one event for any preference, so only events naming this
					// binding's preference are acted on.
					if(PreferenceBinding.this.preferenceName.equals(e.preferenceName))
						updateFromPreference();
				}
				@Override
				public String toString()
				{
					return PreferenceBinding.this.toString() + "*";
				}
			};
		}
		// Kept for the same reason as the event handler, so removal finds the registered instance.
		if(m_PropertyChangedCallback == null)
		{
			m_PropertyChangedCallback = new PropertyChangedCallback<TValue>()
			{
				@Override
				public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
				{
					// Set while updateFromPreference is writing the property; without this check
					// that write would come back here and be flushed into the preference it was
					// just read from.
					if(m_IsSynchronizing)
						return;
					flushToPreference(e.newValue);
				}
				@Override
				public String toString()
				{
					return PreferenceBinding.this.toString() + "*";
				}
			};
		}

		((Settings)this.source).addEventHandler(Settings.EVENT_PREFERENCE_CHANGED, m_EventHandler);
		((IPropertyOwner)this.target).addPropertyChangedCallback(this.propertyKey, m_PropertyChangedCallback);

		// update immediately
		updateFromPreference();
	}


	/**
	 * Called when deactivation starts.
	 */
	@Override
	protected void onDeactivated()
	{
		((Settings)this.source).removeEventHandler(Settings.EVENT_PREFERENCE_CHANGED, m_EventHandler);
		((IPropertyOwner)this.target).removePropertyChangedCallback(this.propertyKey, m_PropertyChangedCallback);
	}


	/**
	 * Get current preference value.
	 * @return Current preference value.
	 */
	protected abstract TValue getPreferenceValue();


	/**
	 * Set current preference value.
	 * @param value Current preference value.
	 */
	@SuppressWarnings("unchecked")
	protected void setPreferenceValue(TValue value)
	{
		((Settings)this.source).set(this.preferenceName, value);
	}


	/**
	 * Update property from preference.
	 */
	@SuppressWarnings("unchecked")
	protected void updateFromPreference()
	{
		// Guards against re-entry if setting the property leads back into this method.
		if(m_IsSynchronizing)
			return;
		m_IsSynchronizing = true;
		
		try
		{
			// For example, if reading the preference throws, the catch applies getDefaultValue
			// instead, so the property still gets a value.
			this.updateFromPreference(this.getPreferenceValue());
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "updateFromPreference() - Error retrieving preference '" + this.preferenceName + "', use default value", ex);
			this.updateFromPreference(this.getDefaultValue());
		}
		
		// Cleared only after the property has been set, so callbacks raised during that set are
		// all ignored.
		m_IsSynchronizing = false;
	}


	/**
	 * Update property from preference.
	 * @param preferenceValue Preference value.
	 */
	@SuppressWarnings("unchecked")
	private void updateFromPreference(TValue preferenceValue)
	{
		// A custom setter takes over the whole write, including which owner method is used.
		if(m_PropertySetter == null)
			((IPropertyOwner)this.target).setProperty(this.propertyKey, preferenceValue);
		else
			m_PropertySetter.setProperty((IPropertyOwner)this.target, this.propertyKey, preferenceValue);
	}


	// Fields
	/**
	 * Name of preference.
	 */
	public final String preferenceName;
	private final PropertySetter<TValue> m_PropertySetter;
	/**
	 * Property key.
	 */
	public final PropertyKey<TValue> propertyKey;
	private EventHandler<PreferenceEventArgs> m_EventHandler;
	private boolean m_IsSynchronizing;
	private PropertyChangedCallback<TValue> m_PropertyChangedCallback;
};
