package com.htc.camera2.splitcapture;

/**
 * Enumeration of split video capture state.
 */
public enum SplitVideoCaptureState {
    UNAVAILABLE,
    /**
     * Ready to capture first split-capture video.
     */
    READY,

    CAPTURING_1ST,

    CAPTURED_1ST,

    RE_CAPTURING_1ST,

    RE_CAPTURED_1ST,

    CAPTURING_2ND,

    CAPTURED_2ND,

    RE_CAPTURING_2ND,

    RE_CAPTURED_2ND,


    /**
     * Reviewing captured result.
     */
    REVIEW,

    /**
     * The recapture and retake states come after REVIEW, so ordinal order no longer follows the
     * capture sequence.
     */
    PREPARE_RECAPTURE_1ST,
    READY_RECAPTURE_1ST,

    PREPARE_RECAPTURE_2ND,
    READY_RECAPTURE_2ND,
    READY_RETAKE_1ST
}
