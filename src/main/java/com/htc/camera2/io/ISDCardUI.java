package com.htc.camera2.io;

import android.content.DialogInterface;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ServiceCameraComponent;

/**
 * The interface of SD card ui
 */
public abstract class ISDCardUI extends ServiceCameraComponent
{
	/**
	 * Constructor.
	 * @param name The name of the component.
	 * @param requireHandler Whether the component requires handler or not.
	 * @param cameraActivity Main instance of camera.
	 * @param cameraThread Camera thread's message queue.
	 * @param runOnWorkerThread Whether the service needs be run on worker thread or not.
	 */
	protected ISDCardUI(String name, boolean requireHandler, HTCCamera cameraActivity, CameraThread cameraThread, boolean runOnWorkerThread)
	{
		// All arguments pass unchanged to ServiceCameraComponent.
		super(name, requireHandler, cameraActivity, cameraThread, runOnWorkerThread);
	}

	/**
	 * Notify that the SD card performance is low.
	 * @return Whether the dialog is showed or not.
	 */
	public boolean notifySDCardPerformanceLow()
	{
		// Passing null means no dismiss callback, so every implementation of the abstract overload
		// must accept a null listener.
		return this.notifySDCardPerformanceLow(null);
	}

	/**
	 * Notify that the SD card performance is low.
	 * @param onDismissListener Callback when the dialog is dismissed.
	 * @return Whether the dialog is showed or not.
	 */
	public abstract boolean notifySDCardPerformanceLow(DialogInterface.OnDismissListener onDismissListener);
}
