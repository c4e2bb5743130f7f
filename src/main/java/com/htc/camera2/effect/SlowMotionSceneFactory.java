package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * Class to define factory for slow motion scene.
 */
public class SlowMotionSceneFactory extends VideoSceneFactory<SlowMotionScene>
{

	@Override
	public SlowMotionScene createEffect(HTCCamera cameraActivity)
	{
		return new SlowMotionScene(cameraActivity);
	}

	@Override
	public boolean isSupported(HTCCamera cameraActivity) {
		// Always offered; real support is decided by getCapabilities returning 0.
		return true;
	}
}
