/*
 * Chooses the burst implementation from the controller's conti-burst support mode and
 * DisplayDevice platform checks. Take mode always yields a classic camera. Otherwise the result is
 * an auto-burst camera, except on the platform that also yields the classic variant under Take.
 */
package com.htc.camera2.burst;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.component.CameraThreadComponentBuilder;

/**
 * Burst camera builder.
 */
public final class BurstCameraBuilder extends CameraThreadComponentBuilder<IBurstCamera>
{
/**
 * Initialize builder.
 */
public BurstCameraBuilder()
{
	super("Burst Camera");
}


@Override
public IBurstCamera createComponent(CameraThread cameraThread)
{
	// Auto is the fallback when the thread has no controller yet, so a non-classic path is chosen
	// unless the platform forces classic.
	CameraController.ContiBurstSupportMode contiBurstSupportMode = CameraController.ContiBurstSupportMode.Auto;
	CameraController cameraController = cameraThread.getCameraController();
	if(cameraController != null)
		contiBurstSupportMode = cameraController.getContiBurstSupportMode();
	return (contiBurstSupportMode == CameraController.ContiBurstSupportMode.Take) ?
				DisplayDevice.isNvidiaPlatform()? new NvClassicBurstCamera(cameraThread) : new QctClassicBurstCamera(cameraThread):
				DisplayDevice.isMTKPlatform() ? new MtkAutoBurstCamera(cameraThread) : DisplayDevice.isNvidiaPlatform()? new NvClassicBurstCamera(cameraThread) :
				new QctAutoBurstCamera(cameraThread);
}
}
