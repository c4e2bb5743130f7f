package com.htc.camera2.splitcapture;

import com.htc.camera2.base.EventArgs;

/**
 * Event arguments used in split-capture.
 *
 * @param <TValue> Type of parameter.
 */
public class SplitCaptureEventArgs<TValue> extends EventArgs {

}
