/*
 * Keeps a property of one IPropertyOwner in step with a property of another, in the direction
 * chosen by the binding mode. BindingManager activates the binding; onActivated then registers
 * change callbacks on the watched side or sides and copies the current value across at once.
 * onDeactivated removes exactly those callbacks, picked by the same final mode. Each copy goes
 * through onSourcePropertyChanged or onTargetPropertyChanged, which use a custom PropertySetter
 * when one was given and the owner's own setProperty otherwise.
 */
package com.htc.camera2.data;

import android.util.Log;

import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between generic properties.
 * @param <TValue> Type of properties.
 */
public class PropertyBinding<TValue> extends Binding
{
	// Constructor
	public PropertyBinding(IPropertyOwner source, PropertyKey<TValue> sourcePropertyKey,
		IPropertyOwner target, PropertyKey<TValue> targetPropertyKey,
		PropertySetter<TValue> targetSetter)
	{
		// Source-to-target only, so just a target setter is meaningful here.
		this(source, sourcePropertyKey, target, targetPropertyKey, null, targetSetter, BindingMode.ONE_WAY);
	}


	// Constructor
	public PropertyBinding(IPropertyOwner source, PropertyKey<TValue> sourcePropertyKey,
		IPropertyOwner target, PropertyKey<TValue> targetPropertyKey,
		BindingMode mode)
	{
		// With no custom setters, both directions write through the owners' own setProperty.
		this(source, sourcePropertyKey, target, targetPropertyKey, null, null, mode);
	}


	// Constructor
	public PropertyBinding(IPropertyOwner source, PropertyKey<TValue> sourcePropertyKey,
		IPropertyOwner target, PropertyKey<TValue> targetPropertyKey,
		PropertySetter<TValue> sourceSetter, PropertySetter<TValue> targetSetter,
		BindingMode mode)
	{
		// call super constructor
		super(source, target, mode);

		// check property key
		if(sourcePropertyKey == null)
			throw new IllegalArgumentException("No source property key.");
		if(targetPropertyKey == null)
			throw new IllegalArgumentException("No target property key.");

		// record
		this.sourcePropertyKey = sourcePropertyKey;
		this.targetPropertyKey = targetPropertyKey;
		// Null unless given; used only when a value flows into the source.
		m_SourceSetter = sourceSetter;
		m_TargetSetter = targetSetter;
	}
	

	/**
	 * Called when activation starts.
	 */
	@Override
	protected void onActivated()
	{
		// The mode decides which sides are watched and which way the first copy goes.
		switch(this.mode)
		{
			case ONE_WAY:
				// Created lazily and kept in a field, so deactivation removes the same instance
				// and a later activation reuses it.
				if(m_SourcePropertyChangedCallback == null)
				{
					m_SourcePropertyChangedCallback = new PropertyChangedCallback<TValue>()
					{
						@Override
						public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
						{
							onSourcePropertyChanged(e.newValue);
						}
						
						@Override
						public String toString()
						{
							return PropertyBinding.this.toString() + "*S";
						}
					};
				}

				((IPropertyOwner)this.source).addPropertyChangedCallback(sourcePropertyKey, m_SourcePropertyChangedCallback);
				// Pushes the current source value at once, so the target matches before any change
				// happens.
				onSourcePropertyChanged(((IPropertyOwner)this.source).getProperty(sourcePropertyKey));
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") ------> " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;

			case ONE_WAY_TO_SOURCE:
				if(m_TargetPropertyChangedCallback == null)
				{
					m_TargetPropertyChangedCallback = new PropertyChangedCallback<TValue>()
					{
						@Override
						public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
						{
							onTargetPropertyChanged(e.newValue);
						}
						
						@Override
						public String toString()
						{
							return PropertyBinding.this.toString() + "*T";
						}
					};
				}
				((IPropertyOwner)this.target).addPropertyChangedCallback(targetPropertyKey, m_TargetPropertyChangedCallback);
				// The first copy goes from target to source here, the opposite of the other two
				// modes.
				onTargetPropertyChanged(((IPropertyOwner)this.target).getProperty(targetPropertyKey));
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") <------ " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;

			case TWO_WAY:
				if(m_SourcePropertyChangedCallback == null)
				{
					m_SourcePropertyChangedCallback = new PropertyChangedCallback<TValue>()
					{
						@Override
						public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
						{
							onSourcePropertyChanged(e.newValue);
						}
						
						@Override
						public String toString()
						{
							return PropertyBinding.this.toString() + "*S";
						}
					};
				}
				if(m_TargetPropertyChangedCallback == null)
				{
					m_TargetPropertyChangedCallback = new PropertyChangedCallback<TValue>()
					{
						@Override
						public void onPropertyChanged(Object object, PropertyKey<TValue> propertyKey, PropertyChangeEventArgs<TValue> e)
						{
							onTargetPropertyChanged(e.newValue);
						}
						
						@Override
						public String toString()
						{
							return PropertyBinding.this.toString() + "*T";
						}
					};
				}
				((IPropertyOwner)this.source).addPropertyChangedCallback(sourcePropertyKey, m_SourcePropertyChangedCallback);
				((IPropertyOwner)this.target).addPropertyChangedCallback(targetPropertyKey, m_TargetPropertyChangedCallback);
				// In two-way mode the source wins the initial copy. Both callbacks are already
				// registered, so if the target raises a change for this write, its callback copies
				// the value back into the source.
				onSourcePropertyChanged(((IPropertyOwner)this.source).getProperty(sourcePropertyKey));
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") <-----> " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;
		}
	}


	/**
	 * Called when deactivation starts.
	 */
	@Override
	protected void onDeactivated()
	{
		// The mode is final, so this switch removes exactly the callbacks that onActivated added.
		switch(this.mode)
		{
			case ONE_WAY:
				((IPropertyOwner)this.source).removePropertyChangedCallback(this.sourcePropertyKey, m_SourcePropertyChangedCallback);
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") ---/--> " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;

			case ONE_WAY_TO_SOURCE:
				((IPropertyOwner)this.target).removePropertyChangedCallback(this.targetPropertyKey, m_TargetPropertyChangedCallback);
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") <--/--- " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;

			case TWO_WAY:
				((IPropertyOwner)this.source).removePropertyChangedCallback(this.sourcePropertyKey, m_SourcePropertyChangedCallback);
				((IPropertyOwner)this.target).removePropertyChangedCallback(this.targetPropertyKey, m_TargetPropertyChangedCallback);
				Log.d(TAG, this.source + " (" + this.sourcePropertyKey.name + ") <--/--> " + this.target + " (" + this.targetPropertyKey.name + ")");
				break;
		}
	}


	/**
	 * Called when source property changed.
	 * @param newValue New property value.
	 */
	@SuppressWarnings("unchecked")
	private void onSourcePropertyChanged(TValue newValue)
	{
		// A custom target setter replaces the owner's setProperty entirely.
		if(m_TargetSetter == null)
			((IPropertyOwner)this.target).setProperty(this.targetPropertyKey, newValue);
		else
			m_TargetSetter.setProperty((IPropertyOwner)this.target, this.targetPropertyKey, newValue);
	}


	/**
	 * Called when target property changed.
	 * @param newValue New property value.
	 */
	@SuppressWarnings("unchecked")
	private void onTargetPropertyChanged(TValue newValue)
	{
		// Mirrors onSourcePropertyChanged for the opposite direction, using the source setter when
		// one was given.
		if(m_SourceSetter == null)
			((IPropertyOwner)this.source).setProperty(this.sourcePropertyKey, newValue);
		else
			m_SourceSetter.setProperty((IPropertyOwner)this.source, this.sourcePropertyKey, newValue);
	}


	// Fields
	public final PropertyKey<TValue> sourcePropertyKey;
	/**
	 * Null until activation in ONE_WAY or TWO_WAY mode.
	 */
	private PropertyChangedCallback<TValue> m_SourcePropertyChangedCallback;
	private final PropertySetter<TValue> m_SourceSetter;
	public final PropertyKey<TValue> targetPropertyKey;
	/**
	 * Null until activation in ONE_WAY_TO_SOURCE or TWO_WAY mode.
	 */
	private PropertyChangedCallback<TValue> m_TargetPropertyChangedCallback;
	private final PropertySetter<TValue> m_TargetSetter;
};
