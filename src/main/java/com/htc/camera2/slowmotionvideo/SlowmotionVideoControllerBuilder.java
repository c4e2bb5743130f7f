/*
 * Builds the slow-motion controller as a realtime camera-thread component named
 * SlowmotionVideoController, creating a new one bound to the given camera thread on each call.
 */
package com.htc.camera2.slowmotionvideo;

import com.htc.camera2.CameraThread;
import com.htc.camera2.component.CameraThreadComponentBuilder;
import com.htc.camera2.component.ComponentCategory;

public class SlowmotionVideoControllerBuilder extends CameraThreadComponentBuilder<SlowmotionVideoController>{

	public SlowmotionVideoControllerBuilder() {
		super("SlowmotionVideoController", ComponentCategory.Realtime);
	}

	@Override
	public SlowmotionVideoController createComponent(CameraThread cameraThread)
	{
		return new SlowmotionVideoController(cameraThread);
	}
}
