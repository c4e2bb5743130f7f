package com.htc.camera2;

/**
 * Setting value.
 */
public interface ISettingValue
{
	/**
	 * Serialize the setting value to string for preference.
	 */
	String serializeToString();
}
