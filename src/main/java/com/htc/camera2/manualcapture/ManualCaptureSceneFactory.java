/*
 * Creates ManualCaptureScene instances; it reports support for every activity, so availability
 * rests on the scene's own capability flags.
 */
package com.htc.camera2.manualcapture;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.effect.EffectFactory;

public final class ManualCaptureSceneFactory extends EffectFactory<ManualCaptureScene>
{
	/// Constructor
	/**
	 * Initialize ManualCaptureSceneFactory.
	 */
	public ManualCaptureSceneFactory()
	{
		super();
	}


	@Override
	public ManualCaptureScene createEffect(HTCCamera activity)
	{
		return new ManualCaptureScene(activity);
	}


	@Override
	public boolean isSupported(HTCCamera activity)
	{
		// Gating happens in ManualCaptureScene.getCapabilities.
		return true;
	}
}
