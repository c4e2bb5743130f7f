package com.htc.camera2.base;

/**
 * Interface for base object.
 */
public interface IBaseObject extends IEventOwner, IPropertyOwner
{
	/**
	 * Indicates whether this object is released or not.
	 */
	final PropertyKey<Boolean> PROPERTY_IS_RELEASED = new PropertyKey<Boolean>("IsReleased", Boolean.class, IBaseObject.class, false);
}
