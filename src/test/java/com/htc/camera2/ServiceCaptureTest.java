package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another app asks the camera for a picture (IMAGE_CAPTURE): the request screen and what goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class ServiceCaptureTest
{
	@After
	public void tearDown()
	{
		Launcher.close();
	}

	/** Takes a picture and waits for the request screen (retake / done) to show. */
	private static void takePicture(HTCCamera camera) throws Exception
	{
		assertTrue(Launcher.idleUntil(() -> camera.takingPictureState.getValue() == TakingPictureState.Ready, 3000));
		assertTrue(camera.takePicture("Press Camera Button"));
		// the screen opens at once; its buttons show when the picture is ready
		assertTrue(Launcher.idleUntil(() -> camera.findViewById(R.id.select_this) != null && camera.findViewById(R.id.select_this).isShown(), 5000));
		assertEquals(UIState.Opened, camera.actionScreenState.getValue());
	}

	private static boolean stored(HTCCamera camera, Uri picture)
	{
		try (Cursor cursor = camera.getContentResolver().query(picture, null, null, null, null))
		{
			return cursor != null && cursor.getCount() == 1;
		}
	}

	private static void pressBack(HTCCamera camera) throws Exception
	{
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launcher.idleUntil(() -> false, 100);
	}

	@Test
	public void doneReturnsThePictureInData() throws Exception
	{
		HTCCamera camera = Launcher.start(MediaStore.ACTION_IMAGE_CAPTURE, 20000);
		assertTrue(camera.isServiceMode());
		takePicture(camera);
		camera.findViewById(R.id.select_this).performClick();
		assertTrue(Launcher.idleUntil(camera::isFinishing, 3000));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Bitmap data = shadowOf(camera).getResultIntent().getParcelableExtra("data");
		assertNotNull(data);
		// a small picture of the 4:3 photo: at most 100K pixels
		assertTrue(data.getWidth() * data.getHeight() <= 100 * 1024);
		assertEquals(4 * data.getHeight(), 3 * data.getWidth(), data.getWidth());
	}

	@Test
	public void retakeThenDoneWritesTheFileOfExtraOutput() throws Exception
	{
		File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "request/picture.jpg");
		HTCCamera camera = Launcher.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)), 20000);
		takePicture(camera);
		// with a file to write, the picture is also stored: retake waits for it
		assertTrue(Launcher.idleUntil(() -> camera.getCameraThread().getLastContentUri() != null, 3000));
		Uri taken = camera.getCameraThread().getLastContentUri();
		assertTrue(stored(camera, taken));
		// presses within 300 ms of the screen opening belong to the capture and are dropped
		Launcher.idleUntil(() -> false, 400);
		camera.findViewById(R.id.capture_new).performClick();
		assertTrue(Launcher.idleUntil(() -> camera.actionScreenState.getValue() == UIState.Closed, 3000));
		assertFalse(camera.isFinishing());
		assertFalse(output.exists());
		// the dropped picture is deleted from the media store
		assertTrue(Launcher.idleUntil(() -> !stored(camera, taken), 3000));

		takePicture(camera);
		camera.findViewById(R.id.select_this).performClick();
		assertTrue(Launcher.idleUntil(camera::isFinishing, 3000));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		byte[] jpeg = Files.readAllBytes(output.toPath());
		assertEquals((byte)0xFF, jpeg[0]);
		assertEquals((byte)0xD8, jpeg[1]);
	}

	@Test
	public void backRetakesOnTheRequestScreenAndCancelsInTheViewfinder() throws Exception
	{
		HTCCamera camera = Launcher.start(MediaStore.ACTION_IMAGE_CAPTURE, 20000);
		takePicture(camera);
		Launcher.idleUntil(() -> false, 400);
		pressBack(camera);
		assertTrue(Launcher.idleUntil(() -> camera.actionScreenState.getValue() == UIState.Closed, 3000));
		assertFalse(camera.isFinishing());
		pressBack(camera);
		assertTrue(Launcher.idleUntil(camera::isFinishing, 3000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}
}
