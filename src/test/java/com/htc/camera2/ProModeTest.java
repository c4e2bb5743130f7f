package com.htc.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.manualcapture.SoundHorizontalSeekBar;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Pro mode of a device that offers raw pictures (feature version 15000), as the user enters it from the menu and shoots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class, Launcher.Dng.class, Launcher.Scanner.class })
public class ProModeTest
{
	private HTCCamera m_Camera;

	@BeforeClass
	public static void rawDevice()
	{
		System.setProperty("customization.Camera.feature_version", "15000");
	}

	@AfterClass
	public static void plainDevice()
	{
		System.clearProperty("customization.Camera.feature_version");
	}

	@After
	public void close()
	{
		Launcher.close();
	}

	/** A finger down, along and up on the view, in its own coordinates. */
	private static void drag(View view, float fromX, float toX, float y) throws InterruptedException
	{
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, y, 0));
		Launcher.idleUntil(() -> false, 300);
	}

	private File saved(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "DCIM/100MEDIA/" + name);
	}

	/** The media store's MIME type of the file, or null without a row. */
	private String row(File file)
	{
		try (Cursor row = m_Camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.MIME_TYPE }, "_data = ?", new String[] { file.getPath() }, null))
		{
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	@Test
	public void proFromTheMenuSavesRawAndJpeg() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		// the mode menu lists Pro; the user taps it and confirms its introduction
		CaptureModesTest.choose(m_Camera, m_Camera.getString(R.string.default_capture_mode_pro_photo));
		Launcher.idleUntil(() -> false, 500);
		m_Camera.findViewById(R.id.pro_intro_button).performClick();
		ICaptureModeManager manager = m_Camera.getComponentManager().getComponent(ICaptureModeManager.class);
		assertTrue(Launcher.idleUntil(() -> manager.captureMode.getValue() instanceof RawPhotoCaptureMode && m_Camera.isPreviewStarted.getValue()
			&& m_Camera.settingsMenuState.getValue() == UIState.Closed, 10000));

		// the white balance control: a tap opens its slider, a drag sets the colour temperature
		Camera device = m_Camera.getCameraThread().getCameraController().getCamera();
		View whiteBalance = m_Camera.findViewById(R.id.wb_toggle_button);
		drag(whiteBalance, 5, 5, 5);
		SoundHorizontalSeekBar slider = SettingsMenuTest.find(whiteBalance, SoundHorizontalSeekBar.class);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(-1, slider.getProgress());
		drag(slider, slider.getWidth() / 4f, slider.getWidth() * 3 / 4f, slider.getHeight() / 2f);
		assertTrue(slider.getProgress() > 0);
		String kelvin = m_Camera.getComponentManager().getComponent(ManualCaptureUI.class).getWBString(slider.getProgress());
		// the device gets the temperature that the control shows
		assertTrue(Launcher.idleUntil(() -> kelvin.equals(device.getParameters().get("wb-ct") + "K"), 3000));

		// two shots: each saves its raw picture beside its JPEG, both in the media store
		for (int shot = 1; shot <= 2; shot++)
		{
			VideoRecordingTest.press(m_Camera, R.id.capture_bar_primary_button);
			File raw = saved(String.format("IMAG%04d.dng", shot)), jpeg = saved(String.format("IMAG%04d.jpg", shot));
			assertTrue(Launcher.idleUntil(() -> row(raw) != null && row(jpeg) != null && m_Camera.takingPictureState.getValue() == TakingPictureState.Ready, 15000));
			assertEquals("image/x-adobe-dng", row(raw));
			assertEquals("image/jpeg", row(jpeg));
			byte[] header = new byte[4];
			try (FileInputStream in = new FileInputStream(raw))
			{
				in.read(header);
			}
			assertArrayEquals(new byte[] { 'I', 'I', 42, 0 }, header);
			assertTrue(raw.length() > 4000 * 3000 * 2);
		}
	}
}
