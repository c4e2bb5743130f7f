package com.htc.camera2.property;

/**
 * Property binding mode.
 * @see Property#bind(Property, Object, Object, PropertyBindingMode)
 */
public enum PropertyBindingMode 
{
	/**
	 * Target property listens to changing on source property.
	 */
	OneWay, 
	/**
	 * Source property listens to changing on target property.
	 */
	OneWayToSource,
	/**
	 * Both properties will listen to changing on each other.
	 */
	TwoWay;
}
