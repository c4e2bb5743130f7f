package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Base class for EventArgs object which contains only one value.
 *
 * @param <TValue> Type of value.
 */
public class OneValueEventArgs<TValue> extends EventArgs
{
    /**
     * Set once by the constructor. There is no null check, so it may be null.
     */
    public final TValue value;

    public OneValueEventArgs(TValue value){
        this.value = value;
    }
}
