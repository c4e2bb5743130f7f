/*
 * Creates RawPhotoUI instances for a camera activity, registered under the same "Raw Photo UI"
 * name in the normal category, and reports the component as supported for any camera.
 */
package com.htc.camera2.rawphoto;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class RawPhotoUIBuilder extends UIComponentBuilder<RawPhotoUI>
{
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    
    public RawPhotoUIBuilder()
    {
        super("Raw Photo UI", ComponentCategory.Normal);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public RawPhotoUI createComponent(HTCCamera camera)
    {
        return new RawPhotoUI(camera);
    }
    
    @Override
    protected boolean isSupported(HTCCamera camera)
    {
        // Support does not depend on the camera, so the component is always built.
        return true;
    }
}
