package com.htc.camera2.splitcapture;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;

/**
 * Interface for split-caputre controller.
 */
public abstract class ISplitCaptureController extends ServiceCameraComponent {

    /**
     * Read-only property of whether split-capture is active or not.
     */
    public BooleanProperty isSplitCaptureActive;

    /**
     * Constructor.
     */
    protected ISplitCaptureController() {
        // The base component gets no name, no HTCCamera and false for both flags. This abstract
        // type carries only the event and property keys shared by the photo and video
        // split-capture controllers.
        super((String) null, false, (HTCCamera) null, false);
    }

    /**
     * Constructor for a named split-capture component.
     */
    protected ISplitCaptureController(String name, boolean hasHandler, HTCCamera cameraActivity, boolean hasWorkerThread) {
        super(name, hasHandler, cameraActivity, hasWorkerThread);
    }

    /**
     * Enter split-capture mode.
     * @param photoOrVideo capture type
     * @return true if enter process successful, otherwise false.
     */
    public abstract boolean enter(int photoOrVideo);

    /**
     * Leave split-capture mode.
     */
    public abstract void exit(int photoOrVideo);


    /**
     * Event for capture finish.
     */
    public static final EventKey<SplitCaptureEventArgs<Integer[]>> EVENT_SPLIT_CAPTRUE_FINISHED = new EventKey<SplitCaptureEventArgs<Integer[]>>("SplitCaptureFinished", (Class)SplitCaptureEventArgs.class, ISplitCaptureController.class);

    /**
     * Event for long press to retake implementation.
     */
    public static final EventKey<EventArgs> EVENT_LONG_PRESS_TO_RETAKE = new EventKey<EventArgs>("LongPressToRetake." , EventArgs.class, ISplitCaptureController.class);

    /**
     * Property for get ratio of primary photo.
     */
    @Deprecated
    public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO = new PropertyKey<>("SplitPrimaryRatio", Float.class, ISplitCaptureController.class, 0.5f);

    /**
     * Property for get ratio of top photo.
     */
    public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_TOP = new PropertyKey<>("SplitPrimaryRatioTop", Float.class, ISplitCaptureController.class, 0.5f);

    /**
     * Property for get ratio of bottom photo.
     */
    public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM = new PropertyKey<>("SplitPrimaryRatioBottom", Float.class, ISplitCaptureController.class, 0.5f);
}
