package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

import java.util.List;

/**
 * Object tracker/detector interface.
 */
public abstract class IObjectTracker extends ServiceCameraComponent
{
    /**
     * Objects that have been detected.
     */
    public final Property<List<ObjectTrackingInfo>> detectedObjects = new Property<List<ObjectTrackingInfo>>("IObjectTracker.DetectedObjects", 1, this.propertyOwnerKey, null);


    /**
     * Currently focused object.
     */
    public final Property<ObjectTrackingInfo> focusedObject = new Property<ObjectTrackingInfo>("IObjectTracker.FocusedObject", 9, this.propertyOwnerKey, null);


    /**
     * Get whether object detection is disabled temporarily or not.
     */
    public final Property<Boolean> isObjectDetectionDisabledTemporarily = new Property<Boolean>("IObjectTracker.IsObjectDetectionDisabledTemporarily", 3, this.propertyOwnerKey, false);


    /**
     * Get whether object detection is enabled or not.
     */
    public final Property<Boolean> isObjectDetectionEnabled = new Property<Boolean>("IObjectTracker.IsObjectDetectionEnabled", 3, this.propertyOwnerKey, false);


    /**
     * Get number of faces been detected.
     */
    public final Property<Integer> numberOfDetectedFaces = new Property<Integer>("IObjectTracker.NumberOfDetectedFaces", 3, this.propertyOwnerKey, 0);


    // Constructor
    protected IObjectTracker(String name, boolean isDependencyResolver, HTCCamera cameraActivity, CameraThread accessThread, boolean isLogEnabled)
    {
        // The tracking properties are created after this returns. detectedObjects and
        // focusedObject start null rather than empty, both detection flags start false, and
        // numberOfDetectedFaces starts 0. focusOnObject() reports the object actually chosen
        // through focusedObject.
        super(name, isDependencyResolver, cameraActivity, accessThread, isLogEnabled);
    }

    /**
     * Disable object detection temporarily.
     * @return Object detection disabling handle.
     */
    public abstract Handle disableObjectDetection();

    /**
     * Enable object detection.
     * @param handle The handle returned by disableObjectDetection().
     */
    public abstract void enableObjectDetection(Handle handle);

    /**
     * Focus on specific object.
     * @param objectInfo Information of the object.
     * @return True if able to focus on specific object, false otherwise. Use {@link #focusedObject} to check which object be focused.
     */
    public abstract boolean focusOnObject(ObjectTrackingInfo objectInfo);
}
