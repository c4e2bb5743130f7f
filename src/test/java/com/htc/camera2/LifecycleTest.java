/*
 * Drives HTCCamera through Robolectric's activity callbacks and a shadowed accelerometer, then
 * checks the camera device, the preview and the rotation state that the activity exposes. Each
 * test starts the activity with Launcher.start, and tearDown closes it. Asynchronous work is
 * awaited with Launcher.idleUntil, which takes a condition and a limit in milliseconds and returns
 * a boolean that the tests assert.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.htc.camera2.rotate.UIRotation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

/** The activity's life: leaving and coming back, and turning the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class LifecycleTest
{
	@After
	public void tearDown()
	{
		// Runs after every test, even a failed one, so the next test does not inherit an open
		// activity or camera.
		Launcher.close();
	}

	@Test
	public void leavingClosesTheCameraAndComingBackOpensItWithThePreview() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		Camera device = camera.getCameraThread().getCameraController().getCamera();
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// Focus loss, pause and stop are sent in the order the system uses when the user leaves.
		// Restart, start, resume and focus gain follow below in the order for coming back.
		camera.onWindowFocusChanged(false);
		system.callActivityOnPause(camera);
		system.callActivityOnStop(camera);
		// The Camera captured before leaving is checked through its shadow, since the controller
		// no longer holds it once the activity has stopped.
		assertTrue(Launcher.idleUntil(() -> shadowOf(device).isReleased(), 3000));
		assertTrue(camera.isActivityPaused.getValue());
		assertFalse(camera.isPreviewStarted.getValue());
		assertNull(camera.getCameraThread().getCameraController());

		system.callActivityOnRestart(camera);
		system.callActivityOnStart(camera);
		system.callActivityOnResume(camera);
		camera.onWindowFocusChanged(true);
		assertTrue(Launcher.idleUntil(() -> camera.isPreviewStarted.getValue(), 5000));
		Camera reopened = camera.getCameraThread().getCameraController().getCamera();
		// Coming back opens a new Camera object instead of reusing the released one, and that new
		// one must be previewing.
		assertNotSame(device, reopened);
		assertTrue(shadowOf(reopened).isPreviewing());
	}

	/** Holds the phone turned clockwise by the angle (0: upright) until the app has taken it in. */
	private static void turn(SensorManager sensors, Sensor accelerometer, int degrees) throws InterruptedException
	{
		// Gravity is split over the x and y axes. At 270 degrees sin is -1 and cos is 0, giving
		// (9.81, 0, 0); at 0 degrees it gives (0, 9.81, 0).
		double angle = Math.toRadians(degrees);
		float[] gravity = { (float)(-9.81 * Math.sin(angle)), (float)(9.81 * Math.cos(angle)), 0 };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
		// The condition never holds, so this only lets queued work run for the full second before
		// the caller reads the rotation.
		Launcher.idleUntil(() -> false, 1000);
	}

	@Test
	public void turningThePhoneRotatesTheUiAndThePictures() throws Exception
	{
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		View button = camera.findViewById(R.id.capture_bar_primary_button);
		assertEquals(UIRotation.Portrait, camera.rotation.getValue());
		turn(sensors, accelerometer, 270);
		assertEquals(UIRotation.Landscape, camera.rotation.getValue());
		// Landscape shows on the capture button as a view rotation of 90 degrees, and Portrait
		// below returns it to 0.
		assertEquals(90f, button.getRotation(), 0);
		// the picture is turned as the phone: the back sensor sits at 90 degrees
		assertEquals(UIRotation.Landscape, camera.getCameraThread().captureRotation.getValue());
		assertTrue(camera.takePicture("Press Camera Button"));
		assertTrue(Launcher.idleUntil(() -> camera.takingPictureState.getValue() == TakingPictureState.Ready, 5000));
		// After the picture the device's rotation parameter reads 0, which matches the sensor's 90
		// degrees plus the 270-degree turn, wrapped at 360.
		assertEquals(0, camera.getCameraThread().getCameraController().getCamera().getParameters().getInt("rotation"));
		// a small turn back keeps the rotation: it changes 70 degrees away from the current one
		turn(sensors, accelerometer, 320);
		assertEquals(UIRotation.Landscape, camera.rotation.getValue());
		turn(sensors, accelerometer, 0);
		assertEquals(UIRotation.Portrait, camera.rotation.getValue());
		assertEquals(0f, button.getRotation(), 0);
	}
}
