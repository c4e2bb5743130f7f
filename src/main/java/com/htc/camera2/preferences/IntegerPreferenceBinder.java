package com.htc.camera2.preferences;

import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of {@link Integer}.
 */
public class IntegerPreferenceBinder extends PreferenceBinder<Integer>
{

	/**
	 * Initialize new IntegerPreferenceBinder instance.
	 * @param settings A {@link Settings} object for binding to preference item.
	 * @param preferenceName Name of preference item.
	 * @param property Property for binding to preference item.
	 * @param propertyOwnerKey The owner with which the property will be changed.
	 */
	public IntegerPreferenceBinder(Settings settings, String preferenceName, Property<Integer> property, Object propertyOwnerKey)
	{
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}
	
	@Override
	protected Integer getPreferenceValue()
	{
		// An available default is passed as the fallback for a missing entry; otherwise the
		// one-argument getInt decides.
		Integer defaultValue = this.getDefaultValue();
		return (defaultValue != null) ? 
				Integer.valueOf(settings.getInt(this.preferenceName, defaultValue.intValue())) : Integer.valueOf(settings.getInt(this.preferenceName));
	}
	
	@Override
	protected void setPreferenceValue(Integer value)
	{
		settings.set(this.preferenceName, value);
	}
}
