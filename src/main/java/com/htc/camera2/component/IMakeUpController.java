/*
 * An abstract camera service component that exposes whether make-up is enabled as a Boolean
 * property, which starts false and is keyed to this component's property owner key.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

public abstract class IMakeUpController extends ServiceCameraComponent
{
    public final Property<Boolean> isMakeUpEnabled = new BooleanProperty("IMakeUpController.isMakeUpEnabled", 3, this.propertyOwnerKey, false);

    protected IMakeUpController(String name, boolean hasHandler, HTCCamera cameraActivity, CameraThread cameraThread, boolean dependency)
    {
        super(name, hasHandler, cameraActivity, dependency);
    }
}
