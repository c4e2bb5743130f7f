/*
 * Builds the camera-thread SceneController in the realtime component category, and only when
 * DisplayDevice reports scene support.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Class to define builder of SceneController implementation.
 */
public final class SceneControllerBuilder extends CameraThreadComponentBuilder<SceneController>
{

	/**
	 * Initialize new SceneControllerBuilder instance.
	 */
    public SceneControllerBuilder()
    {
        super("Scene Controller", ComponentCategory.Realtime);
    }


    @Override
    public SceneController createComponent(CameraThread cameraThread)
    {
        return new SceneController(cameraThread);
    }


    @Override
    protected boolean isSupported(HTCCamera cameraActivity)
    {
    	// This is the same check the proxy builder uses, so the UI proxy and the camera-thread
    	// controller are enabled or disabled together.
    	return DisplayDevice.supportScene();
    }
}
