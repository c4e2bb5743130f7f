/*
 * Checks that the app clears a color effect that earlier use of the back camera left in the
 * device's parameters: after start, the effect manager holds the none effect and the controller's
 * camera reports effect none.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;

import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NoneEffect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The effect manager's color effect reaches the camera device through the camera thread's effect controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class EffectTest
{
	@After
	public void leave()
	{
		Launcher.close();
	}

	@Test
	public void startResetsTheEffectLeftOnTheDevice() throws Exception
	{
		// another app left the back camera with the mono effect on (the host keeps a camera's parameters)
		Launcher.addCameras(RuntimeEnvironment.getApplication());
		Camera left = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		Camera.Parameters parameters = left.getParameters();
		parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
		left.setParameters(parameters);
		left.release();

		// start calls addCameras again, but it returns at once because cameras are already
		// registered, so the mono effect set above is still on the device.
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		IEffectManager effects = camera.getComponentManager().getComponent(IEffectManager.class);
		Camera device = camera.getCameraThread().getCameraController().getCamera();
		assertTrue(effects.currentEffect.getValue() instanceof NoneEffect);
		// The camera thread applies the effect after start returns, so the looper is pumped for up
		// to 5 seconds instead of checking once.
		assertTrue(Launcher.idleUntil(() -> Camera.Parameters.EFFECT_NONE.equals(device.getParameters().getColorEffect()), 5000));
	}
}
