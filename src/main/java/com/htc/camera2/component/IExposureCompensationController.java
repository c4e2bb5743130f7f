/*
 * Gives exposure-compensation controllers a base class whose public methods all do nothing by
 * default: the update, reset and finish calls are empty, and every query, including the level
 * range, returns 0 until a subclass overrides it.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

public abstract class IExposureCompensationController extends ServiceCameraComponent {
	protected IExposureCompensationController(String name,
			boolean hasHandle, CameraThread cameraThread,
			boolean isInWorkingThread) {
		super(name, hasHandle, cameraThread, isInWorkingThread);
	}

	@Override
	protected void deinitializeOverride() {
		super.deinitializeOverride();
	}
	
	public void updateExposureProgress(double progress){}
	public void resetExposureCompensate(){}
	public void finishUpdateExposureProgress(){}
	public double convertSwipeDistanceToEvLevel(double xDistance){return 0;}
	public int getMinExposureCompensationLevel(){return 0;};	
	public int getMaxExposureCompensationLevel(){return 0;};
	public int getExposureCompensationLevels(){return 0;};
}
