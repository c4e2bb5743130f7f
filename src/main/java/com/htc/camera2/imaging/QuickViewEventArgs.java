package com.htc.camera2.imaging;

import com.htc.camera2.event.EventArgs;

/**
 * Argument of quick view
 */
public class QuickViewEventArgs extends EventArgs
{
    /**
     * Initialize QuickViewEventArgs instance.
     * @param buffer YUV image buffer instance.
     */
    public QuickViewEventArgs(YuvImageBuffer buffer)
    {
        super();
        // The buffer is stored by reference, so handlers see the same instance the sender holds.
        this.imageBuffer = buffer;
    }

    /// YUV image buffer instance.
    final public YuvImageBuffer imageBuffer;
}
