package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** Another app asks the camera for a video (VIDEO_CAPTURE): the recording, its limit and what goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class VideoServiceTest
{
	private HTCCamera m_Camera;

	@After
	public void close()
	{
		Launcher.close();
	}

	/** Starts the app for the caller's intent, presses the record button and waits until the recording runs. */
	private void record(Intent intent) throws Exception
	{
		m_Camera = Launcher.start(intent, 20000);
		assertTrue(m_Camera instanceof VideoServiceEntry);
		assertTrue(Launcher.idleUntil(() -> m_Camera.isPreviewStarted.getValue() && m_Camera.recordingState.getValue() == RecordingState.Ready
			&& m_Camera.isCaptureUIOpen.getValue() && !m_Camera.isCaptureUIBlocked.getValue(), 20000));
		assertEquals(CameraMode.Video, m_Camera.cameraMode.getValue());
		VideoRecordingTest.press(m_Camera, R.id.capture_bar_primary_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.recordingState.getValue() == RecordingState.Started, 10000));
	}

	/** Waits for the request screen's Done button after the recording, presses it and checks that the caller gets RESULT_OK. */
	private Intent done() throws Exception
	{
		assertTrue(Launcher.idleUntil(() -> m_Camera.findViewById(R.id.select_this) != null && m_Camera.findViewById(R.id.select_this).isShown(), 10000));
		m_Camera.findViewById(R.id.select_this).performClick();
		assertTrue(Launcher.idleUntil(m_Camera::isFinishing, 3000));
		assertEquals(Activity.RESULT_OK, shadowOf(m_Camera).getResultCode());
		return shadowOf(m_Camera).getResultIntent();
	}

	@Test
	public void recordStopAndDoneReturnTheVideosContentUri() throws Exception
	{
		record(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		assertTrue(Launcher.idleUntil(() -> m_Camera.elapsedRecordingSeconds.getValue() >= 2 && !m_Camera.isCaptureUIBlocked.getValue(), 5000));
		VideoRecordingTest.press(m_Camera, R.id.capture_bar_primary_button);
		Uri video = done().getData();
		// the media store's video row, whose file holds the recording
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(), video.getAuthority());
		try (Cursor row = m_Camera.getContentResolver().query(video, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertTrue(new File(row.getString(0)).length() > 0);
		}
	}

	@Test
	public void durationLimitStopsTheRecordingAndItsFileComesBack() throws Exception
	{
		File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "request/video.mp4");
		record(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 2));
		long started = SystemClock.uptimeMillis();
		// no press: the recording stops when the 2 seconds have passed
		assertTrue(Launcher.idleUntil(() -> m_Camera.recordingState.getValue() != RecordingState.Started, 5000));
		assertTrue(SystemClock.uptimeMillis() - started >= 1900);
		assertEquals(Uri.fromFile(output), done().getData());
		assertTrue(output.length() > 0);
	}

	@Test
	public void savingIntoTheCallersRowLeavesTheOtherVideosAlone() throws Exception
	{
		// the media store holds a video taken before and the row that a caller made for the new one
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Launcher.MediaStoreHost.class));
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/100MEDIA");
		Uri[] rows = new Uri[2];
		for (int i = 0; i < rows.length; i++)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, new File(folder, "VIDEO000" + (i + 1) + ".mp4").getPath());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
			rows[i] = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		// the recording is saved into the caller's row
		assertEquals(1, MediaProvider.updateVideo(RuntimeEnvironment.getApplication(), rows[1], new Path(new File(folder, "VIDEO0002.mp4").getPath()), null, FileFormat.Mpeg4, 1000, 2000, null));
		try (Cursor row = resolver.query(rows[0], new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(new File(folder, "VIDEO0001.mp4").getPath(), row.getString(0));
		}
	}
}
