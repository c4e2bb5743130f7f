/*
 * Factory that creates the 720p 60 fps video scene for an activity.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

public class FastHDSceneFactory extends VideoSceneFactory<FastHDScene>
{

	@Override
	public FastHDScene createEffect(HTCCamera activity)
	{
		return new FastHDScene(activity);
	}

	/**
	 * Always true; availability is decided by the scene's getCapabilities.
	 */
	@Override
	public boolean isSupported(HTCCamera activity)
	{
		return true;
	}

}
