package com.htc.camera2.data;

import com.htc.camera2.Duration;
import com.htc.camera2.Settings;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyKey;

/**
 * Binding between application preference and property of [Duration] type.
 */
public class DurarionPreferenceBinding extends PreferenceBinding<Duration>
{
	/**
	 * Initialize new DurarionPreferenceBinding instance.
	 * @param settings settings instance.
	 * @param prefName Name of preference.
	 * @param target Target object.
	 * @param propertyKey Key of property in target object.
	 */
	public DurarionPreferenceBinding(Settings settings, String prefName, IPropertyOwner target, PropertyKey<Duration> propertyKey)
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
	protected Duration getPreferenceValue()
	{
		// If reading the duration throws, updateFromPreference falls back to the preference's
		// default value.
		return ((Settings)this.source).getDuration(this.preferenceName);
	}
}
