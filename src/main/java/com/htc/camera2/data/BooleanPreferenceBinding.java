package com.htc.camera2.data;

import com.htc.camera2.Settings;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between application preference and property of [Boolean] Type.
 */
public class BooleanPreferenceBinding extends PreferenceBinding<Boolean>
{
	/**
	 * Initialize new BooleanPreferenceBinding instance.
	 * @param settings settings instance.
	 * @param prefName Name of preference.
	 * @param target Target object.
	 * @param propertyKey Key of property in target object.
	 */
	public BooleanPreferenceBinding(Settings settings, String prefName, IPropertyOwner target, PropertyKey<Boolean> propertyKey)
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
	protected Boolean getPreferenceValue()
	{
		// A failure here is caught by updateFromPreference, which applies the default value
		// instead.
		return ((Settings)this.source).getBoolean(this.preferenceName);
	}
};
