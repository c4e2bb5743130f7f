package com.htc.camera2.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents a key of a property.
 * @param <TValue> Type of property value.
 */
public final class PropertyKey<TValue>
{
	/**
	 * Name of the property.
	 */
	public final String name;

	/**
	 * ID of the property key.<br/>
	 * Each property key will have a globally unique ID.
	 */
	public final int id;

	/**
	 * Class of the property value.
	 */
	public final Class<TValue> valueClass;

	/**
	 * Class of the property owner.
	 */
	public final Class<?> ownerClass;

	/**
	 * Flags of the property.
	 */
	public final int flags;

	/**
	 * Default value of the property.<br/>
	 * Default value can be null unless flag 0x1 is set.
	 */
	public final TValue defaultValue;

	/**
	 * Initialize new {@link PropertyKey} instance with flags 0x3.
	 * @param name Name of the property.
	 * @param valueClass Class of the property value.
	 * @param ownerClass Class of the property owner.
	 * @param defaultValue The default value of the property.
	 */
	public PropertyKey(String name, Class<TValue> valueClass, Class<?> ownerClass, TValue defaultValue)
	{
		// Delegates with flags 0x3, which includes bit 0x1, so this overload always rejects a null
		// default value.
		this(name, valueClass, ownerClass, 0x3, defaultValue);
	}


	/**
	 * Initialize new {@link PropertyKey} instance.
	 * @param name Name of the property.
	 * @param valueClass Class of the property value.
	 * @param ownerClass Class of the property owner.
	 * @param flags Initial flags.
	 * @param defaultValue The default value of the property.
	 */
	public PropertyKey(String name, Class<TValue> valueClass, Class<?> ownerClass, int flags, TValue defaultValue)
	{
		if(name == null)
			throw new IllegalArgumentException("No property name.");
		if(valueClass == null)
			throw new IllegalArgumentException("No property value class.");
		if(ownerClass == null)
			throw new IllegalArgumentException("No property owner class.");
		if(defaultValue == null)
		{
			// flag 0x1 marks a non-nullable property
			if((flags & 0x1) != 0)
				throw new IllegalArgumentException("Default value cannot be null.");
		}
		else
		{
			// Checked at run time because generic erasure means the declared TValue alone cannot
			// guarantee that the default matches valueClass.
			if(valueClass.isAssignableFrom(defaultValue.getClass()) == false)
				throw new IllegalArgumentException("Default value '" + defaultValue + "' cannot be cast to " + valueClass);
		}

		// build attributes
		this.name = name;
		// Ids come from one shared counter, so every key created in the process gets a distinct
		// id, starting at 1.
		this.id = generateId();
		this.valueClass = valueClass;
		this.ownerClass = ownerClass;
		this.flags = flags;
		this.defaultValue = defaultValue;
	}


	/**
	 * Find property key of specific name from given owner object.
	 * @param owner Owner object. Cannot be null.
	 * @param propertyName Property name. Cannot be null.
	 * @return {@link PropertyKey} with given name.
	 * @throws RuntimeException If the property with given name cannot be found in given owner object.
	 */
	@SuppressWarnings("unchecked")
	public static <TValue> PropertyKey<TValue> findByName(Object owner, String propertyName)
	{
		if(owner == null)
			throw new IllegalArgumentException("No owner object.");
		if(propertyName == null)
			throw new IllegalArgumentException("No property name.");
		// getFields returns only public fields, including inherited ones.
		Field[] fields = owner.getClass().getFields();
		Field field;
		// The scan runs from last to first, and the first key with a matching name is returned.
		for(int i = fields.length - 1 ; i >= 0 ; --i)
		{
			field = fields[i];
			// Only public static final fields declared as PropertyKey match, whatever their type
			// argument.
			if((field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) == (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL) && field.getType() == PropertyKey.class)
			{
				try 
				{
					// Passing null is enough because the field is known to be static.
					PropertyKey<TValue> propertyKey = (PropertyKey<TValue>)field.get(null);
					if(propertyKey.name.equals(propertyName))
						return propertyKey;
				}
				catch(IllegalAccessException | IllegalArgumentException ex)
				{ }
			}
		}
		// Reached when no matching field holds a key with this name, including when reading a
		// field failed.
		throw new RuntimeException("Cannot find property key for '" + propertyName + "'");
	}


	/**
	 * Generate a globally unique ID of a new property.
	 * @return ID of a new property.
	 */
	private static synchronized int generateId()
	{
		// Synchronized makes the read and increment one step, which volatile alone would not. The
		// first call returns 1 and the second returns 2.
		return m_NextId++;
	}


	/**
	 * Get string presentation of the property key.
	 */
	@Override
	public String toString()
	{
		// For example, name "zoom" with id 3 gives "zoom [3]".
		return (this.name + " [" + this.id + "]");
	}


	// Private static fields.
	private static final Hashtable<Class<?>, List<PropertyKey<?>>> m_KnownPropertyKeys = new Hashtable<Class<?>, List<PropertyKey<?>>>();
	private static volatile int m_NextId = 1;
}
