/*
 * Starts HTCCamera through Launcher, plays user input on its views, then checks the JPEG files
 * under the DCIM folders, the media store rows, the camera parameters and the activity's state
 * values. Taps are MotionEvents dispatched straight to a view, and headset keys arrive as media
 * button broadcasts. A pinch goes through the activity's own touch dispatch. Launcher.idleUntil
 * waits for a condition up to a limit in milliseconds; given a condition that never holds, it
 * becomes a plain pause.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.camera2.io.StorageState;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.ui.IThumbnailImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

/** The photo jobs as the user drives them: shutter button, camera switch, flash button, pinch and long press. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class PhotoCaptureTest
{
	// Set by each test from Launcher.start and read by the helper methods, so the helpers work
	// only after it is set.
	private HTCCamera m_Camera;

	@After
	public void close()
	{
		Launcher.close();
	}

	private void touch(int id, int action)
	{
		long now = SystemClock.uptimeMillis();
		// One single-pointer event at view coordinates (1, 1), with the same down time and event
		// time.
		m_Camera.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private void press(int id)
	{
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
	}

	/** The JPEG files in the DCIM folders. */
	private List<File> pictures()
	{
		List<File> files = new ArrayList<>();
		File[] folders = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
		// A missing DCIM folder makes listFiles return null, which counts as no pictures.
		for (File folder : folders != null ? folders : new File[0])
		{
			for (File file : folder.listFiles((dir, name) -> name.endsWith(".jpg")))
				files.add(file);
		}
		return files;
	}

	private boolean pictureTaken() throws InterruptedException
	{
		// True only when the capture state is back to Ready, a JPEG exists and the first JPEG
		// already has a media store row, all within 15 seconds.
		return Launcher.idleUntil(() -> m_Camera.takingPictureState.getValue() == TakingPictureState.Ready && !pictures().isEmpty() && VideoRecordingTest.row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures().get(0)) != null, 15000);
	}

	private static int width(File picture)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is decoded, so outWidth is set without loading the whole bitmap.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getPath(), bounds);
		return bounds.outWidth;
	}

	private Camera.Parameters device()
	{
		// Fetched anew on each call, so a changed flash mode or zoom becomes visible.
		return m_Camera.getCameraThread().getCameraController().getCamera().getParameters();
	}

	@Test
	public void backCameraPicture() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		press(R.id.capture_bar_primary_button);
		assertTrue(pictureTaken());
		File picture = pictures().get(0);
		// The first picture is numbered 0001, and the back camera writes it 4000 pixels wide.
		assertEquals("IMAG0001.jpg", picture.getName());
		assertEquals(4000, width(picture));
		// the media store has the picture; the thumbnail shows it and opens it
		Cursor row = m_Camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data = ?", new String[] { picture.getPath() }, null);
		assertTrue(row.moveToFirst());
		IThumbnailImageButton thumbnail = m_Camera.getComponentManager().getComponent(IThumbnailImageButton.class);
		assertTrue(Launcher.idleUntil(() -> thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO) != null
			&& thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO).contentUri != null, 10000));
		MediaInfo last = thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO);
		// The thumbnail's content URI is the media store collection URI with the row's _id
		// appended.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + row.getLong(0), String.valueOf(last.contentUri));
		m_Camera.findViewById(R.id.thumbnail_button).performClick();
		// Clicking the thumbnail starts an activity whose data is that same URI.
		assertEquals(last.contentUri, shadowOf(m_Camera).getNextStartedActivity().getData());
	}

	@Test
	public void frontCameraSelfTimerPicture() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		press(R.id.camera_sensor_switch_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.cameraType.getValue() == CameraType.Front && m_Camera.isPreviewStarted.getValue(), 15000));
		// The switch reopens the camera with the front-facing id.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// the front camera counts 2 seconds down, then takes the picture
		press(R.id.capture_bar_primary_button);
		Launcher.idleUntil(() -> false, 500);
		assertTrue(m_Camera.isSelfTimerStarted.getValue());
		// Half a second after the press the countdown is running and no file is written yet.
		assertTrue(pictures().isEmpty());
		assertTrue(pictureTaken());
		assertEquals(2560, width(pictures().get(0)));
		// a press during the countdown stops it without a picture
		press(R.id.capture_bar_primary_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.isSelfTimerStarted.getValue(), 5000));
		press(R.id.capture_bar_primary_button);
		// Three seconds is longer than the 2-second countdown, so a picture would exist by now had
		// the second press not stopped it.
		Launcher.idleUntil(() -> false, 3000);
		assertFalse(m_Camera.isSelfTimerStarted.getValue());
		assertEquals(1, pictures().size());
	}

	@Test
	public void flashAndZoomReachCamera() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, device().getFlashMode());
		// One click on the flash button moves the device's flash mode from off to auto.
		m_Camera.findViewById(R.id.function_bar_item_flash).performClick();
		assertTrue(Launcher.idleUntil(() -> Camera.Parameters.FLASH_MODE_AUTO.equals(device().getFlashMode()), 5000));
		// two fingers spread on the viewfinder
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		long down = SystemClock.uptimeMillis();
		// The fingers start 100 pixels apart at x 500 and 600, and each step moves each one 30
		// pixels outward, ending at 200 and 900, 700 pixels apart.
		for (int step = 0; step <= 10; step++)
		{
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 500 - step * 30;
			at[1].x = 600 + step * 30;
			at[0].y = at[1].y = 500;
			// On step 0, pointer 0 goes down alone, with a pointer count of 1, before the second
			// finger comes down.
			if (step == 0)
				m_Camera.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN : step == 10 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
			// On steps 0 and 10 the action carries pointer index 1, so POINTER_DOWN and POINTER_UP
			// refer to the second finger. The events are 20 ms apart.
			m_Camera.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action | (step % 10 == 0 ? 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertTrue(Launcher.idleUntil(() -> device().getZoom() > 0, 5000));
		// The device's zoom index equals the app's zoomValue cast to int.
		assertEquals((int)m_Camera.zoomValue.getValue(), device().getZoom());
	}

	@Test
	public void burstWhileHeld() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		touch(R.id.capture_bar_primary_button, MotionEvent.ACTION_DOWN);
		// Holding the shutter keeps the burst running until at least three files exist.
		assertTrue(Launcher.idleUntil(() -> pictures().size() >= 3, 10000));
		touch(R.id.capture_bar_primary_button, MotionEvent.ACTION_UP);
		assertTrue(Launcher.idleUntil(() -> m_Camera.takingPictureState.getValue() == TakingPictureState.Ready, 15000));
		Launcher.idleUntil(() -> false, 1000);
		// the release ends the burst before its limit of 100 pictures
		assertTrue(pictures().size() < 50);
		for (File picture : pictures())
			assertTrue(picture.getName(), picture.getName().startsWith("IMAG0001_BURST"));
	}

	@Test
	public void headsetButtonTakesPicture() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			m_Camera.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
		assertTrue(pictureTaken());
		assertEquals(1, pictures().size());
	}

	@Test
	public void busyOrFullTakesNoPicture() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		// a second press while the first picture is taken starts no capture of its own
		press(R.id.capture_bar_primary_button);
		press(R.id.capture_bar_primary_button);
		assertTrue(pictureTaken());
		// The extra second gives a late second capture time to write its file before the count.
		Launcher.idleUntil(() -> false, 1000);
		assertEquals(1, pictures().size());
		// with the phone storage full, which the app finds when the preview starts again, a press takes no picture and says so
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		press(R.id.camera_sensor_switch_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.storageState.getValue() == StorageState.Full && m_Camera.isPreviewStarted.getValue(), 15000));
		press(R.id.capture_bar_primary_button);
		// A short pause lets the press be handled. The capture state then reads Ready and no file
		// is added.
		Launcher.idleUntil(() -> false, 300);
		assertEquals(TakingPictureState.Ready, m_Camera.takingPictureState.getValue());
		assertEquals(1, pictures().size());
		ViewGroup toast = m_Camera.findViewById(R.id.bubble_toast);
		assertEquals(View.VISIBLE, toast.getVisibility());
		assertEquals(m_Camera.getString(R.string.not_enough_phone_storage), ((TextView)toast.getChildAt(0)).getText().toString());
	}
}
