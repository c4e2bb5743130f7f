/*
 * Supplies the component framework with an OperationTimeoutController built on the given camera
 * thread, registered as "Operation Timeout Controller" in the Realtime category.
 */
package com.htc.camera2.debug;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

/**
 * Builder class to build instance of IOperationTimeoutController
 */
public final class OperationTimeoutControllerBuilder extends CameraThreadComponentBuilder<OperationTimeoutController>
{
	// Constructor
	public OperationTimeoutControllerBuilder()
	{
		super("Operation Timeout Controller", ComponentCategory.Realtime);
	}
	
	
	// Create component
	@Override
	public OperationTimeoutController createComponent(CameraThread cameraThread)
	{
		return new OperationTimeoutController(cameraThread);
	}
}
