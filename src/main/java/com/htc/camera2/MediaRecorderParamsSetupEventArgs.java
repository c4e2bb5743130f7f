package com.htc.camera2;

import android.media.MediaRecorder;

import com.htc.camera2.event.EventArgs;

/**
 * Event arguments for MediaRecorderParamsSetup event.
 */
public class MediaRecorderParamsSetupEventArgs extends EventArgs
{
    /** Capture handle of the current capturing session. */
    public final Handle captureHandle;
    /** MediaRecorder instance to record video. */
    public final MediaRecorder mediaRecorder;
    /** Options to start video recording. */
    public final MediaRecorderParameters mediaRecorderParameters;

    /**
     * Stores the given references unchanged, so handlers work on the same recorder and parameter
     * objects as the caller.
     */
    public MediaRecorderParamsSetupEventArgs(Handle handle, MediaRecorder recorder, MediaRecorderParameters parameters){
        this.captureHandle = handle;
        this.mediaRecorder = recorder;
        this.mediaRecorderParameters = parameters;
    }
}
