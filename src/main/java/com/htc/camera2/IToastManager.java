package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Represent base class of manager to show toast <br />
 * (for correct UI rotation)
 */
public abstract class IToastManager extends ServiceCameraComponent
{
	
	
	// Constructor
	protected IToastManager(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, logEnabled);
	}
	
	
	/**
	 * Resolves the string resource through the component's resources before delegating, so
	 * implementations only ever receive text.
	 */
	public final Handle showToast(int resID, int duration){
		return this.showToast(this.getResources().getString(resID), duration);
	}
	
	// show toast for 3000 ms
	public final Handle showToast(int resID){
		// Uses a fixed 3000 ms duration; the one-argument string overload leaves the duration to
		// the implementation.
		return this.showToast(this.getResources().getString(resID), 3000);
	}
	
	/**
	 * Show Toast
	 * @param toast text to show
	 * @param duration duration of toast
	 * @return handle Handle of toast
	 */
	public abstract Handle showToast(String toast, int duration);
	
	/**
	 * show toast.
	 * @param toast text to show
	 * @return handle Handle of toast
	 */
	public abstract Handle showToast(String toast);
	
	/**
	 * Cancel to show toast.
	 * @param handle Handle of toast.
	 */
	public abstract void cancelToast(Handle handle);
	
}
