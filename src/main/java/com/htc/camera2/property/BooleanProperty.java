package com.htc.camera2.property;

/**
 * Boolean property
 */
public class BooleanProperty extends Property<Boolean>
{
	// Constructor
	public BooleanProperty(String name, int flags, Object ownerKey, Boolean initialValue)
    {
        super(name, flags, ownerKey, initialValue);
    }
	
	/**
	 * Check whether property is null or FALSE or not.
	 * @return True if value is null or FALSE.
	 */
	public final boolean isNullOrFalse()
	{
        Boolean value = this.getValue();
		// A null value counts as false here, so isNullOrFalse() is always the opposite of
		// isTrue(), while isFalse() returns false for null.
		return (value == null || !value);
	}
	
	
	/**
	 * Check whether property is TRUE or not.
	 * @return True if value is TRUE.
	 */
	public final boolean isTrue()
	{
        Boolean value = this.getValue();
		return (value != null && value);
	}
	
	
	/**
	 * Check whether property is FALSE or not.
	 * @return True if value is FALSE.
	 */
	public final boolean isFalse()
	{
        Boolean value = this.getValue();
		return (value != null && !value);
	}
}
