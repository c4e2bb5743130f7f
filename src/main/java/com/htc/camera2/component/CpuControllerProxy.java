/*
 * Exposes ICpuController through the generic proxy component, built from a camera thread and that
 * thread's camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.ICpuController;

final class CpuControllerProxy extends ProxyComponent<ICpuController> implements ICpuController
{
	CpuControllerProxy(CameraThread cameraThread)
	{
		super("CPU Controller (Proxy)", cameraThread, cameraThread.getCameraActivity(), ICpuController.class);
	}
}
