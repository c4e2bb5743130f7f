package com.htc.camera2.preferences;

import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of {@link Boolean}.
 */
public class BooleanPreferenceBinder extends PreferenceBinder<Boolean>
{

	/**
	 * Initialize new BooleanPreferenceBinder instance.
	 * @param settings A {@link Settings} object for binding to preference item.
	 * @param preferenceName Name of preference item.
	 * @param property Property for binding to preference item.
	 * @param propertyOwnerKey The owner with which the property will be changed.
	 */
	public BooleanPreferenceBinder(Settings settings, String preferenceName, Property<Boolean> property, Object propertyOwnerKey)
	{
		// Null default: getDefaultValue() then uses the default Settings holds for this name,
		// which is also applied when reading the preference throws.
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}

	
	@Override
	protected Boolean getPreferenceValue()
	{
		return settings.getBoolean(preferenceName);
	}
}
