/*
 * Registers the second panorama UI as a Normal-category component named "Panorama UI2" and creates
 * a PanoramaUI2 for an activity once isSupported passes.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builds a PanoramaUI Instance.
 * @see PanoramaUI2
 */
public final class PanoramaUI2Builder extends UIComponentBuilder<PanoramaUI2>
{
    /**
     * Internal constructor.
     */
    protected PanoramaUI2Builder()
    {
        super("Panorama UI2", ComponentCategory.Normal);
    }

    @Override
    public PanoramaUI2 createComponent(HTCCamera cameraActivity)
    {
        return new PanoramaUI2(cameraActivity);
    }

    /**
     * Support requires a non-null activity that is not in service mode and for which
     * PanoramaController2 reports support; any failed check returns false.
     */
    @Override
    protected boolean isSupported(HTCCamera cameraActivity)
    {
        // check Activity
        if(cameraActivity == null)
            return false;

        // service mode
        if(cameraActivity.isServiceMode())
            return false;

        // check PanoramaController
        if(!PanoramaController2.isSupported(cameraActivity))
            return false;

        // supported
        return true;
    }
}
