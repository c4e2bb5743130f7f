package com.htc.camera2.component;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;

/**
 * Represents component which is constructed by {@link CameraThread}.
 */
public abstract class CameraThreadComponent extends CameraComponent
{
	// Constructor
	protected CameraThreadComponent(String name, boolean enableMessageHandling, CameraThread cameraThread)
	{
		// The activity is taken from the thread, and the thread is stored so getCameraThread()
		// works.
		super(name, enableMessageHandling, cameraThread.getCameraActivity(), cameraThread);
	}
	
	
	// Get current camera mode.
	@Override
	protected final CameraMode getCameraMode()
	{
		// Mode and type come from the camera thread's own properties. Both getters are final, so
		// subclasses cannot redirect them.
		return this.getCameraThread().mode.getValue();
	}
	
	
	// Get camera type.
	@Override
	protected final CameraType getCameraType()
	{
		return this.getCameraThread().cameraType.getValue();
	}
}
