/*
 * Calls onTakingPicture on the owner when the taking-picture state changes to TakingPicture while
 * split capture is active; changes to any other state are ignored.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.TakingPictureState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$15 implements com.htc.camera2.property.c<TakingPictureState>
{
    SplitPhotoUI$15(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> propertychangedeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && propertychangedeventargs.newValue == TakingPictureState.TakingPicture)
            owner.onTakingPicture();
    }

    final SplitPhotoUI owner;
}
