package com.htc.camera2;

/**
 * Capture UI block manager interface.
 *
 *
 */
public interface ICaptureUIBlockManager
{

    /**
     * Block UI for capture.
     * @param source Source of the request.
     * @param disableOption Block option.
     * @return Block handle.
     */
    Handle blockCaptureUI(String source, int disableOption);
    

    /**
     * Unblock UI for capture.
     * @param handle The handle returned by blockCaptureUI(String, int).
     * @return True if UI was unblocked, false otherwise.
     */
    boolean unblockCaptureUI(Handle handle);
}
