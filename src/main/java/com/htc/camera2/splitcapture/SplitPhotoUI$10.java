/*
 * Finishes split capture when a Boolean property turns true while split capture is active, unless
 * the capture state is FirstImageProcessing.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$10 implements com.htc.camera2.property.c<Boolean>
{
    SplitPhotoUI$10(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertychangedeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue())
        {
            if (propertychangedeventargs.newValue.booleanValue())
            {
                if (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) != ISplitPhotoController$SplitPhotoState.FirstImageProcessing)
                {
                    // If message 10025 is pending, it is removed and processFinalImage runs at
                    // once, so the final image is processed before the capture is torn down.
                    if (owner.hasMessages(10025))
                    {
                        owner.removeMessages(10025);
                        owner.processFinalImage();
                    }
                    // The teardown stops the GL animation, ends next-image processing and the
                    // split photo, then hides the processing dialog.
                    owner.setGLAnimationState(SplitPhotoUI$AnimationState.NotDraw);
                    owner.endNextImageProcessing();
                    owner.endTakingSplitPhoto();
                    owner.hideProcessingDialog();
                    return;
                }
            }
        }
    }

    final SplitPhotoUI owner;
}
