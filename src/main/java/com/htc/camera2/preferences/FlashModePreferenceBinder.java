/*
 * Binds a FlashMode property to a preference that is stored as the mode's string value. Reads
 * parse that string back with fromValue, writes store the string, and a null mode removes the key.
 */
package com.htc.camera2.preferences;

import com.htc.camera2.FlashMode;
import com.htc.camera2.Settings;
import com.htc.camera2.property.Property;

/**
 * Represents a binder which binds to a preference with type of FlashMode.
 */
public final class FlashModePreferenceBinder extends PreferenceBinder<FlashMode> 
{
	// Public constructors.
	
	public FlashModePreferenceBinder(Settings settings, String preferenceName, Property<FlashMode> property, Object propertyOwnerKey) 
	{
		super(settings, preferenceName, property, propertyOwnerKey, null);
	}
	
	
	// Public methods.
	@Override
	public FlashMode getDefaultValue()
	{
		Object rawValue = settings.getDefaultValue(this.preferenceName);
		// The settings default may be held either as a FlashMode or as its string, so both forms
		// are reduced to the string before parsing.
		String value = (rawValue instanceof FlashMode) ? ((FlashMode)rawValue).value : (String)rawValue;
		return (value != null) ? FlashMode.fromValue(value) : null;
	}

	
	@Override
	protected FlashMode getPreferenceValue() 
	{
		FlashMode defaultValue = this.getDefaultValue();
		// The default's string is passed as the fallback for a key that has not been stored.
		String value = settings.getString(this.preferenceName, (defaultValue != null) ? defaultValue.value.toString() : null);
		return (value != null) ? FlashMode.fromValue(value) : null;
	}


	@Override
	protected void setPreferenceValue(FlashMode value) 
	{
		if(value != null)
			settings.set(this.preferenceName, value.value);
		else
			settings.remove(this.preferenceName);
	}
}
