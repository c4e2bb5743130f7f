package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Interface of shared background worker.
 */
public abstract class ISharedBackgroundWorker extends ServiceCameraComponent
{

	// Constructor
	protected ISharedBackgroundWorker(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		// One constructor binds the worker to the camera activity, and the other binds it directly
		// to a camera thread.
		super(name, dedicatedThread, cameraActivity, logEnabled);
	}
	protected ISharedBackgroundWorker(String name, boolean dedicatedThread, CameraThread cameraThread, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraThread, logEnabled);
	}
	
	
	/**
	 * Cancel task.
	 * @param handle Event handle returned from enqueueTask.
	 * @return Whether task has been canceled or not.
	 */
	public abstract boolean cancelTask(Handle handle);
	
	/**
	 * Enqueue task.
	 * @param task Task to execute.
	 * @return Event handle.
	 */
	public abstract Handle enqueueTask(Runnable task);
	
}
