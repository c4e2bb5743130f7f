/*
 * Builds PanoramaController2 components under the name "Panorama Controller2";
 * PanoramaController2.isSupported decides availability for the camera activity, and
 * createComponent constructs a new controller bound to the given camera thread.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

// Builder of panorama controller2.
final class PanoramaController2Builder extends CameraThreadComponentBuilder<PanoramaController2>
{
	PanoramaController2Builder()
	{ super("Panorama Controller2"); }
	@Override public PanoramaController2 createComponent(CameraThread cameraThread)
	{ return new PanoramaController2(cameraThread); }
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{ return PanoramaController2.isSupported(cameraActivity); }
}
