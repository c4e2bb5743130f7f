/*
 * Binds an enum-typed property to a preference. The stored value is read through the settings
 * together with the enum class so it can be turned into a constant, and an optional default value
 * is used when reading fails.
 */
package com.htc.camera2.preferences;

import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with an enum type.
 */
public class EnumPreferenceBinder<TEnum extends Enum<TEnum>> extends PreferenceBinder<TEnum>
{
	// Private fields.
	private final Class<TEnum> m_EnumClass;
	
	
	// Public constructors.
	public EnumPreferenceBinder(Settings settings, String preferenceName, Property<TEnum> property, Object propertyOwnerKey, Class<TEnum> enumClass)
	{
		this(settings, preferenceName, property, propertyOwnerKey, enumClass, null);
	}
	public EnumPreferenceBinder(Settings settings, String preferenceName, Property<TEnum> property, Object propertyOwnerKey, Class<TEnum> enumClass, TEnum defaultPropertyValue)
	{
		super(settings, preferenceName, property, propertyOwnerKey, defaultPropertyValue);
		if(enumClass == null)
			throw new IllegalArgumentException();
		m_EnumClass = enumClass;
		// The base constructor's refresh ran before the enum class was assigned, and the override
		// below skipped it, so the property is first loaded here.
		this.updateFromPreference();
	}

	
	@Override
	protected TEnum getPreferenceValue()
	{
		return settings.getEnum(preferenceName, m_EnumClass);
	}
	
	
	@Override
	public void updateFromPreference()
	{
		// This guard makes the refresh a no-op while the base constructor is still running.
		if(m_EnumClass != null)
			super.updateFromPreference();
	}
}
