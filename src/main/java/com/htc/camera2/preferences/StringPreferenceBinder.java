package com.htc.camera2.preferences;

import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of {@link String}.
 */
public class StringPreferenceBinder extends PreferenceBinder<String>
{

	/**
	 * Initialize new StringPreferenceBinder instance.
	 * @param settings A {@link Settings} object for binding to preference item.
	 * @param preferenceName Name of preference item.
	 * @param property Property for binding to preference item.
	 * @param propertyOwnerKey The owner with which the property will be changed.
	 */
	public StringPreferenceBinder(Settings settings, String preferenceName, Property<String> property, Object propertyOwnerKey)
	{
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}

	@Override
	protected String getPreferenceValue()
	{
		// With the null default given at construction, the fallback for a missing entry is the
		// default Settings holds for this name.
		return settings.getString(this.preferenceName, this.getDefaultValue());
	}
}
