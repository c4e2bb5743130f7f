package com.htc.camera2.preferences;

import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of {@link Float}.
 */
public class FloatPreferenceBinder extends PreferenceBinder<Float>
{

	/**
	 * Initialize new FloatPreferenceBinder instance.
	 * @param settings A {@link Settings} object for binding to preference item.
	 * @param preferenceName Name of preference item.
	 * @param property Property for binding to preference item.
	 * @param propertyOwnerKey The owner with which the property will be changed.
	 */
	public FloatPreferenceBinder(Settings settings, String preferenceName, Property<Float> property, Object propertyOwnerKey)
	{
		// Null default: the default Settings holds for this name is used when reading the
		// preference fails.
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}
	
	@Override
	protected Float getPreferenceValue()
	{
		// No fallback is passed, so Settings.getFloat decides what a missing entry yields.
		return settings.getFloat(this.preferenceName);
	}
}
