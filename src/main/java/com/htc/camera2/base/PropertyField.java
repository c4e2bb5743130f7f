/*
 * Marks a field with a property name and keeps the annotation at runtime, so reflection can read
 * the name from the field.
 */
package com.htc.camera2.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PropertyField
{
	/**
	 * Get property name.
	 * @return Property name.
	 */
	String value();
}
