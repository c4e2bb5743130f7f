package com.htc.camera2.data;

import com.htc.camera2.Settings;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between application preference and property of enumeration type.
 * @param <TEnum> Type of enumeration.
 */
public class EnumPreferenceBinding<TEnum extends Enum<TEnum>> extends PreferenceBinding<TEnum>
{
	/**
	 * Initialize new EnumPreferenceBinding instance.
	 * @param settings settings instance.
	 * @param prefName Name of preference.
	 * @param enumClass Enumeration class.
	 * @param target Target object.
	 * @param propertyKey Key of property in target object.
	 */
	public EnumPreferenceBinding(Settings settings, String prefName, Class<TEnum> enumClass, IPropertyOwner target, PropertyKey<TEnum> propertyKey)
	{
		// With no custom setter, the target property is set directly through setProperty.
		this(settings, prefName, enumClass, target, propertyKey, null);
	}


	/**
	 * Initialize new EnumPreferenceBinding instance.
	 * @param settings settings instance.
	 * @param prefName Name of preference.
	 * @param enumClass Enumeration class.
	 * @param target Target object.
	 * @param propertyKey Key of property in target object.
	 * @param propertySetter Custom property setter.
	 */
	public EnumPreferenceBinding(Settings settings, String prefName, Class<TEnum> enumClass, IPropertyOwner target, PropertyKey<TEnum> propertyKey, PropertySetter<TEnum> propertySetter)
	{
		super(settings, prefName, target, propertyKey, propertySetter);
		// This check runs after super, so the settings, name, target and key are validated before
		// the enum class is.
		if(enumClass == null)
			throw new IllegalArgumentException("No enumeration class.");
		m_Class = enumClass;
	}
	
	
	/**
	 * Get current preference value.
	 * @return Current preference value.
	 */
	@Override
	protected TEnum getPreferenceValue()
	{
		// The stored class lets Settings return a value typed as this enum. Read failures fall
		// back to the default value in updateFromPreference.
		return ((Settings)this.source).getEnum(this.preferenceName, m_Class);
	}


	// Fields
	private final Class<TEnum> m_Class;
}
