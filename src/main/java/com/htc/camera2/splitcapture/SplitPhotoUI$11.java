/*
 * Calls onCameraThreadRunning on the owner when a Boolean property changes while split capture is
 * active and the capture state is WaitingForController; the new value is not checked, so a change
 * to either true or false triggers it.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.base.e;

class SplitPhotoUI$11 implements e<Boolean>
{
    SplitPhotoUI$11(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public  void onPropertyChanged(Object obj, PropertyKey<Boolean> propertykey, PropertyChangeEventArgs<Boolean> propertychangeeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.WaitingForController)
            owner.onCameraThreadRunning();
    }

    final SplitPhotoUI owner;
}
