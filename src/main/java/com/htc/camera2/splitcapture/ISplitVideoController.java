package com.htc.camera2.splitcapture;

import com.htc.camera2.Duration;
import com.htc.camera2.property.Property;

/**
 * Interface for split-video controller.
 */
public abstract class ISplitVideoController extends ISplitCaptureController {


    /**
     * Read-only property to get split-video capture state.
     */
    public Property<SplitVideoCaptureState> captureState;


    /**
     * Set recording duration setting.
     * @param duration Video recording duration.
     */
    public abstract void setDuration(Duration duration);

}
