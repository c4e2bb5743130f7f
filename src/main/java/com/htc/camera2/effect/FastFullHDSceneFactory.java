/*
 * Factory that creates the 1080p 60 fps video scene for an activity.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

public class FastFullHDSceneFactory extends VideoSceneFactory<FastFullHDScene>
{

	@Override
	public FastFullHDScene createEffect(HTCCamera activity)
	{
		return new FastFullHDScene(activity);
	}

	/**
	 * Reports support unconditionally; the camera check happens in the scene's getCapabilities.
	 */
	@Override
	public boolean isSupported(HTCCamera activity)
	{
		return true;
	}

}
