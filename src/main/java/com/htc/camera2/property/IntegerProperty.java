package com.htc.camera2.property;

public class IntegerProperty extends Property<Integer>
{
	// Constructor
	public IntegerProperty(String name, int flags, Object ownerKey, Integer initialValue)
    {
        super(name, flags, ownerKey, initialValue);
    }
	
	/**
     * Increase value by 1.
     * @param ownerKey Owner key.
     * @return New value, {@link #getValue() null} if current value is null.
     * @exception IllegalAccessError Specificed owner key is invalid.
     * @exception IllegalStateException The property has been created in other thread and current thread is not that thread.
     */
    public final Integer increase(Object ownerKey)
    {
        // The one-argument form is just increase(ownerKey, 1).
        return this.increase(ownerKey, 1);
    }


    /**
     * Increase value.
     * @param ownerKey Owner key.
     * @param increment Increment of value to be added to old one.
     * @return New value.
     * @exception IllegalAccessError Specificed owner key is invalid.
     * @exception IllegalStateException The property has been created in other thread and current thread is not that thread.
     */
    @SuppressWarnings("UnusedDeclaration")
	public final Integer increase(Object ownerKey, int increment)
    {
        // When increment is 0 the method returns before the owner-key check, so an invalid key
        // does not throw in that case.
        Integer newValue;

        // check increment value
        if (increment == 0)
        	return getValue();

        // check owner key
        this.verifyOwnerKey(ownerKey);
        
        // get new value
        if ((flags & FLAG_MULTIPLE_THREAD) == 0)
        {
        	this.threadAccessCheck();
        	Integer value = getValue();
        	// A null value stays null. Nothing is stored and no callback runs.
        	if (value != null)
        	{
        		// This is int arithmetic, so it wraps: Integer.MAX_VALUE + 1 gives
        		// Integer.MIN_VALUE.
        		newValue = value + increment;
        		// With a non-zero increment the new value always differs from the old one, so
        		// callbacks and bound properties are always notified.
        		this.setValueInternal(newValue, false);
        	}
        	else
        		newValue = null;
        }
        else
        {
        	// The lock is the same monitor that setValue() uses, so the read-add-write cannot
        	// interleave with another writer.
        	synchronized (this)
        	{
        		Integer value = this.getValue();
        		if (value != null)
        		{
        			newValue = value + increment;
            		this.setValueInternal(newValue, false);
        		}
        		else
        			newValue = null;
        	}
        }

        // complete
        return newValue;
    }
}
