/*
 * Recomputes the split-preview geometry when a Size property changes while split capture is active
 * and a viewfinder exists.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$19 implements com.htc.camera2.property.c<Size>
{
    SplitPhotoUI$19(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onPropertyChanged(Property<Size> property, PropertyChangedEventArgs<Size> propertychangedeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && owner.m_Viewfinder != null)
        {
            CloseableHandle handle = null;
            // Rendering of the default surface is suspended only when an OpenGL context exists;
            // the finally block closes the handle even if an update throws.
            if (owner.m_OpenGLContext != null)
                handle = owner.m_OpenGLContext.suspendRenderingDefaultSurface(0);
            try
            {
                // The preview source rect for the current camera type is updated first, then the
                // viewfinder bounds, grip rectangles, mask vertices and visible bounds, in that
                // order.
                owner.updatePreviewSourceRect(owner.getCameraType());
                owner.m_Viewfinder.invalidatePreviewBounds();
                owner.updateGripRectangleBounds();
                owner.updatePreviewMaskModelVertices();
                owner.updatePreviewVisibleBounds();
            }
            finally
            {
                CloseableHandle.close(handle);
            }
        }
    }

    final SplitPhotoUI owner;
}
