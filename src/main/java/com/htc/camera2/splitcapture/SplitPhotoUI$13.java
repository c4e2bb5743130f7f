/*
 * Reacts to camera preview state changes while split capture is active. When the preview reaches
 * STARTED, it either switches the activity to the camera type wanted for the next shot or, in
 * Preparing, prepares the next capture. Any other new preview state hides the grip UI.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.base.e;

class SplitPhotoUI$13 implements e<CameraPreviewState>
{
    SplitPhotoUI$13(SplitPhotoUI splitphotoui, HTCCamera htccamera)
    {
        super();
        owner = splitphotoui;
        cameraActivity = htccamera;
    }

    public  void onPropertyChanged(Object obj, PropertyKey<CameraPreviewState> propertykey, PropertyChangeEventArgs<CameraPreviewState> propertychangeeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue())
        {
            if (propertychangeeventargs.newValue == CameraPreviewState.STARTED)
            {
                switch (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE))
                {
                case FirstCaptureReady:
                case NextCaptureReady:
                    // In the two ready states the preview must come from nextCameraType: if the
                    // current type differs, the activity switches to that type in Photo mode, and
                    // no switch is made when they already match.
                    if (!owner.nextCameraType.equals(owner.getCameraType()))
                        cameraActivity.switchMode((CameraType)owner.nextCameraType.getValue(), CameraMode.Photo);
                    break;
                case Preparing:
                    owner.prepareNextCapture();
                    break;
                default:
                    break;
                }
            } else
            {
                owner.setGLGripUIVisibility(false);
            }
        }
    }

    final SplitPhotoUI owner;
    final HTCCamera cameraActivity;
}
