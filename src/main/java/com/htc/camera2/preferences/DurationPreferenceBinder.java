package com.htc.camera2.preferences;

import com.htc.camera2.Duration;
import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of {@link Duration}.
 */
public class DurationPreferenceBinder extends PreferenceBinder<Duration>
{
	// Public constructors.
	
	public DurationPreferenceBinder(Settings settings, String preferenceName, Property<Duration> property, Object propertyOwnerKey)
	{
		// Null default: the default Settings holds for this name is used when reading the
		// preference fails.
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}

	
	@Override
	protected Duration getPreferenceValue()
	{
		return settings.getDuration(preferenceName);
	}
}
