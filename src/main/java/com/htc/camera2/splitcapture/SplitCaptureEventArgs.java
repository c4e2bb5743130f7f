package com.htc.camera2.splitcapture;

import com.htc.camera2.base.EventArgs;

/**
 * Event arguments used in split-capture.
 *
 * @param <TValue> Type of parameter.
 */
public class SplitCaptureEventArgs<TValue> extends EventArgs {

    /**
     * Parameter of the event.
     */
    public final TValue value;

    /**
     * Initialize new SplitCaptureEventArgs instance.
     * @param value Parameter of the event.
     */
    public SplitCaptureEventArgs(TValue value) {
        this.value = value;
    }
}
