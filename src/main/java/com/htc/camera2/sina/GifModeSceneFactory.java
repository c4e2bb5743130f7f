/*
 * Builds GIF mode scenes for the camera activity and reports support by deferring to
 * GifModeController's check.
 */
package com.htc.camera2.sina;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.effect.EffectFactory;

/**
 * Gif mode scene factory.
 */
public final class GifModeSceneFactory extends EffectFactory<GifModeScene> {
	
	@Override
	public GifModeScene createEffect(HTCCamera cameraActivity) {
		return new GifModeScene(cameraActivity);
	}

	@Override
	public boolean isSupported(HTCCamera cameraActivity) {
		return GifModeController.isSupported(cameraActivity);
	}

}
