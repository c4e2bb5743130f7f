package com.htc.camera2;

/**
 * Cloneable object interface.
 *
 */
public interface ICloneable
{

    /**
     * Public, declares no checked exception, and returns Object, so callers must cast.
     */
    public Object clone();

}
