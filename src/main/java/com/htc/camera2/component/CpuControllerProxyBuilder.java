/*
 * Creates CpuControllerProxy instances for a camera thread under the realtime component category.
 * isSupported ignores its activity argument and returns only the result of
 * DisplayDevice.isHtcDevice.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;

class CpuControllerProxyBuilder extends CameraThreadComponentBuilder<CpuControllerProxy>
{
	CpuControllerProxyBuilder()
	{
		super("CPU Controller (Proxy)", ComponentCategory.Realtime);
	} 
	
	@Override
	public CpuControllerProxy createComponent(CameraThread cameraThread)
	{
		return new CpuControllerProxy(cameraThread);
	}
	
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		return (DisplayDevice.isHtcDevice());
	}
}
