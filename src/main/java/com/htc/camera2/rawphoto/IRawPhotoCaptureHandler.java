/*
 * Marker interface for capture handlers of raw photos; it adds nothing to IPhotoCaptureHandler.
 */
package com.htc.camera2.rawphoto;

import com.htc.camera2.IPhotoCaptureHandler;

public interface IRawPhotoCaptureHandler extends IPhotoCaptureHandler {
    
}
