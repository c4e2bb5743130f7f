/*
 * Builds the ManualCustonSceneDialog UI component for the camera activity, under that name and in
 * the lazy component category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Implementation of {@link UIComponentBuilder} for
 * {@link ManualCustonSceneDialog}.
 */
public final class ManualCustomSceneDialogBuilder extends UIComponentBuilder<ManualCustonSceneDialog>
{

    // Constructor.
    protected ManualCustomSceneDialogBuilder()
    {
        super("ManualCustonSceneDialog", ComponentCategory.Lazy);
    }

    // Create component.
    @Override
    public ManualCustonSceneDialog createComponent(HTCCamera cameraActivity)
    {
        // Each call makes a new dialog bound to the given activity.
        return new ManualCustonSceneDialog(cameraActivity);
    }
}
