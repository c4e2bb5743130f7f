package com.htc.camera2.duallens;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Dual-lens service manager.
 */
public abstract class IDualLensServiceManager extends ServiceCameraComponent
{
	//
	// CONSTRUCTOR
	//
	protected IDualLensServiceManager(String tag, boolean hasMessageQueue, CameraThread cameraThread, boolean forOnlyTargetThread)
	{
		// DualLensServiceManager passes true for hasMessageQueue because it posts bind and unbind
		// messages to itself.
		super(tag, hasMessageQueue, cameraThread, forOnlyTargetThread);
	}
	

	//
	// ABSTRACT METHODS
	//
	/**
	 * Resume dual-lens service. This method should be called from {@link CameraThread}.
	 * @param handle Token to resume service.
	 */
	public abstract void resumeDualLensService(Handle handle);

	/**
	 * Set the state of dual-lens service. This method can be called from any thread.
	 * @param operation operation name
	 */
	public abstract boolean setDualLensServiceState(String operation);

	/**
	 * Suspend dual-lens service. This method should be called from {@link CameraThread}.
	 * @return Token to resume service. See {@link #resumeDualLensService(Handle)} for details.
	 */
	public abstract Handle suspendDualLensService();
}
