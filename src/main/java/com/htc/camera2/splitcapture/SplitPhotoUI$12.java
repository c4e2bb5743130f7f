/*
 * Calls onNormalComponentsInitialized on the owner whenever a Boolean property changes while split
 * capture is active; the new value is ignored, so any change triggers the call.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.base.e;

class SplitPhotoUI$12 implements e<Boolean>
{
    SplitPhotoUI$12(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public  void onPropertyChanged(Object obj, PropertyKey<Boolean> propertykey, PropertyChangeEventArgs<Boolean> propertychangeeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue())
            owner.onNormalComponentsInitialized();
    }

    final SplitPhotoUI owner;
}
