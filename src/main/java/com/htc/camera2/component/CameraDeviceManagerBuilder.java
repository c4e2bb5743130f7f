/*
 * Registers the camera device manager under the Realtime category and creates it bound to the
 * given camera thread when asked.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

final class CameraDeviceManagerBuilder extends CameraThreadComponentBuilder<CameraDeviceManager>
{

	// Constructor
	CameraDeviceManagerBuilder()
	{
		super("Camera Device Manager", ComponentCategory.Realtime);
	}


	// Create component
	@Override
	public CameraDeviceManager createComponent(CameraThread cameraThread)
	{
		return new CameraDeviceManager(cameraThread);
	}

}
