/*
 * When a Boolean property turns true during split capture in either ready state, sets up the GL
 * overlays and may uncover the preview. FirstCaptureReady shows both the preview mask and the
 * grips, while NextCaptureReady hides the mask.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$14 implements com.htc.camera2.property.c<Boolean>
{
    SplitPhotoUI$14(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertychangedeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && propertychangedeventargs.newValue.booleanValue())
        {
            switch (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE))
            {
            case FirstCaptureReady:
            case NextCaptureReady:
                if (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.FirstCaptureReady)
                {
                    owner.setGLPreviewMaskVisibility(true);
                    owner.setGLGripUIVisibility(true);
                } else
                if (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.NextCaptureReady)
                    owner.setGLPreviewMaskVisibility(false);
                // The cover is lifted and the handle that disables GL preview rendering is closed
                // only when the camera type already matches nextCameraType; otherwise both stay in
                // place while the camera still differs.
                if (owner.nextCameraType.equals(owner.getCameraType()))
                {
                    owner.m_DisableGLPreviewRenderingHandle = CloseableHandle.close(owner.m_DisableGLPreviewRenderingHandle);
                    owner.hidePreviewCover();
                }
                break;
            default:
                break;
            }
        }
    }

    final SplitPhotoUI owner;
}
