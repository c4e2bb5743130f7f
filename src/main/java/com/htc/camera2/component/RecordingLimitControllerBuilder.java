/*
 * Registers the recording limit controller as a realtime camera-thread component, building a new
 * RecordingLimitController for the given camera thread on each createComponent call.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

final class RecordingLimitControllerBuilder extends CameraThreadComponentBuilder<RecordingLimitController>
{

	// Constructor
	RecordingLimitControllerBuilder()
	{
		super("Recording Limit Controller", ComponentCategory.Realtime);
	}


	// Create component instance
	@Override
	public RecordingLimitController createComponent(CameraThread cameraThread)
	{
		return new RecordingLimitController(cameraThread);
	}


}
