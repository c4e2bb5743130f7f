package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * AutoSceneController builder class
 */
final class AutoSceneControllerBuilder extends CameraThreadComponentBuilder<AutoSceneController>
{
	/**
	 * Create AutoSceneControllerBuilder instance
	 */
	AutoSceneControllerBuilder()
	{
		// Must match the name AutoSceneController passes to its own super constructor.
		super("Auto-Scene Controller");
	}

	/**
	 * Create component
	 * 
	 * @param cameraThread
	 *            Camera thread
	 * @return Component
	 */
	@Override
	public AutoSceneController createComponent(CameraThread cameraThread)
	{
		return new AutoSceneController(cameraThread);
	}
}
