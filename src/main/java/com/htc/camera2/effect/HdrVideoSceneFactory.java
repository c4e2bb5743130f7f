/*
 * Factory that creates the HDR video scene for an activity.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

public class HdrVideoSceneFactory extends VideoSceneFactory<HdrVideoScene>
{

	@Override
	public HdrVideoScene createEffect(HTCCamera activity)
	{
		return new HdrVideoScene(activity);
	}

	/**
	 * Always true; the scene's getCapabilities does the hardware check.
	 */
	@Override
	public boolean isSupported(HTCCamera activity)
	{
		return true;
	}

}
