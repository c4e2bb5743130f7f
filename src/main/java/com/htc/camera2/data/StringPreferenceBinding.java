package com.htc.camera2.data;

import com.htc.camera2.Settings;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between application preference and property of [String] type.
 */
public class StringPreferenceBinding extends PreferenceBinding<String>
{
	/**
	 * Initialize new StringPreferenceBinding instance.
	 * @param settings settings instance.
	 * @param prefName Name of preference.
	 * @param target Target object.
	 * @param propertyKey Key of property in target object.
	 */
	public StringPreferenceBinding(Settings settings, String prefName, IPropertyOwner target, PropertyKey<String> propertyKey)
	{
		// The binding is always two-way, with the Settings as source and no custom property
		// setter.
		super(settings, prefName, target, propertyKey);
	}
	
	
	/**
	 * Get current preference value.
	 * @return Current preference value.
	 */
	@Override
	protected String getPreferenceValue()
	{
		// If reading the string throws, updateFromPreference falls back to the preference's
		// default value.
		return ((Settings)this.source).getString(this.preferenceName);
	}
}
