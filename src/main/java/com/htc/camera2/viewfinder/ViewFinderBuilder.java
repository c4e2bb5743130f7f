/*
 * Builder that passes the name "Viewfinder" and the Realtime category to its base constructor and
 * creates a GLViewFinder for the given camera activity when asked.
 */
package com.htc.camera2.viewfinder;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of viewfinder component.
 */
public final class ViewFinderBuilder extends UIComponentBuilder<CameraComponent>
{
	// Constructor
    public ViewFinderBuilder()
    {
        super("Viewfinder", ComponentCategory.Realtime);
    }
    
    
    @Override
    public CameraComponent createComponent(HTCCamera cameraActivity)
    {
        return new GLViewFinder(cameraActivity);
    }
}
