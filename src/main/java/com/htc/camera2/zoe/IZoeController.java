package com.htc.camera2.zoe;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

/**
 * Base class of ZOE controller.
 */
public abstract class IZoeController extends ServiceCameraComponent
{
    /// Indicates whether the camera mode will be recording mode or not.
    public final BooleanProperty isRecordingMode = new BooleanProperty("IZoeController.IsRecordingMode", 3, this.propertyOwnerKey, false);
    
    /**
     * Indicates whether the camera mode is single-shot mode or not.
     */
    public final BooleanProperty isSingleShotMode = new BooleanProperty("IZoeController.IsSingleShotMode", 1, this.propertyOwnerKey, null);

    /// Indicates whether this session is ZOE video or not.
    public final BooleanProperty isZoeActive = new BooleanProperty("IZoeController.IsZoeActive", 3, this.propertyOwnerKey, false);

    /**
     * Current recording state.
     */
    public final Property<RecordingState> recordingState = new Property<RecordingState>("IZoeController.RecordingState", 3, this.propertyOwnerKey, RecordingState.Preparing);
    /**
     * Current video-snapshot state.
     */
    public final Property<TakingPictureState> videoSnapshotState = new Property<TakingPictureState>("IZoeController.VideoSnapshotState", 3, this.propertyOwnerKey, TakingPictureState.Preparing);


    /**
     * Initialize new IZoeController instance.
     */
    protected IZoeController(String name, boolean hasHandler, HTCCamera camera, boolean hasWorkerThread)
    {
        // Field initializers above run after this super call returns, so base-class state such as
        // propertyOwnerKey is in place when the properties are built.
        super(name, hasHandler, camera, hasWorkerThread);

        this.recordingState.enableLogs(4);
        this.videoSnapshotState.enableLogs(4);
    }


    /**
     * Initialize new IZoeController instance.
     */
    protected IZoeController(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread)
    {
        super(name, hasHandler, cameraThread, hasWorkerThread);

        // Keep log setup identical in both constructors.
        this.recordingState.enableLogs(4);
        this.videoSnapshotState.enableLogs(4);
    }


    /**
     * Enter ZOE controller.
     * @param stage Entering stage.
     */
    public abstract boolean enter(int stage);


    /**
     * Exit ZOE controller.
     * @param stage Exiting stage.
     */
    public abstract void exit(int stage);


    /**
     * Every property owned by this propertyOwnerKey is destroyed before base deinitialization, so
     * none may be used afterwards.
     */
    @Override
    protected void deinitializeOverride()
    {
        // destroy all properties
        Property.destroyAllProperties(this.propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }
}
