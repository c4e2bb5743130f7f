package com.htc.camera2.splitcapture;

import android.graphics.RectF;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.PropertyKey;

/**
 * Interface for split-photo controller.
 */
public abstract class ISplitPhotoController extends ISplitCaptureController {

    /**
     * Constructor; the layout IDs are not used by a service component.
     */
    protected ISplitPhotoController(String name, boolean hasHandler, HTCCamera cameraActivity,
            boolean hasWorkerThread, int baseLayoutId, int contentLayoutId) {
        super(name, hasHandler, cameraActivity, hasWorkerThread);
    }

    /**
     * Enumeration of split photo capture state.
     */
    public static enum SplitPhotoState {
        /**
         * PROPERTY_CAPTURE_STATE defaults to Preparing, not to this first constant, so declaration
         * order does not give the starting state.
         */
        WaitingForController,
        /**
         * Preparing to capture first split-capture photo.
         */
        Preparing,
        /**
         * Ready to capture first split-capture photo.
         */
        FirstCaptureReady,
        /**
         * Taking a picture.
         */
        TakingPicture,
        /**
         * Swiping up to part-1 of image.
         */
        Swiping,
        WaitingNextSwiping,
        /**
         * Ready to capture next frame of photo.
         */
        NextCaptureReady,
        /**
         * Processing first image (convert to JPEG, ...).
         */
        FirstImageProcessing,
        /**
         * System in review state.
         */
        Reviewing,

        /**
         * Declared after Reviewing, so any ordinal comparison puts it last even though it is a
         * processing step.
         */
        NextImageProcessing
    }

    /**
     * Read-only property to get capture state.
     */
    public static final PropertyKey<SplitPhotoState> PROPERTY_CAPTURE_STATE = new PropertyKey<SplitPhotoState>(
			"CaptureState", SplitPhotoState.class, ISplitPhotoController.class,
			SplitPhotoState.Preparing);

    /**
     * Property to get visible bounds on preview content.
     */
    public static final PropertyKey<RectF> PROPERTY_PREVIEW_VISIBLE_BOUNDS = new PropertyKey<RectF>("PreviewVisibleBounds", RectF.class, ISplitPhotoController.class, new RectF());

}
