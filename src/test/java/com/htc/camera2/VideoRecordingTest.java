package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.ui.IThumbnailImageButton;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The video jobs as the user drives them: the capture bar's video button, the record, pause and
 * picture buttons while recording, and the stops that full storage and leaving the app make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class VideoRecordingTest
{
	private HTCCamera m_Camera;

	@After
	public void close()
	{
		Launcher.close();
	}

	private void press(int id)
	{
		press(m_Camera, id);
	}

	/** The user's finger goes down and up on the view. */
	static void press(HTCCamera camera, int id)
	{
		long now = SystemClock.uptimeMillis();
		camera.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		camera.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Starts the app from the launcher and switches to the main camera's video mode with the capture bar's button. */
	private void startVideo() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		press(R.id.photo_video_mode_switch_button);
		assertTrue(ready());
		assertEquals(CameraMode.Video, m_Camera.cameraMode.getValue());
		assertSame(MainCameraVideoCaptureMode.class, m_Camera.getComponentManager().getComponent(ICaptureModeManager.class).captureMode.getValue().getClass());
	}

	/** Waits until the preview runs and the capture bar takes presses. */
	private boolean ready() throws Exception
	{
		return Launcher.idleUntil(() -> m_Camera.isPreviewStarted.getValue() && m_Camera.recordingState.getValue() == RecordingState.Ready
			&& m_Camera.isCaptureUIOpen.getValue() && !m_Camera.isCaptureUIBlocked.getValue(), 20000);
	}

	/** Presses the record button and waits until the recording runs and the capture bar takes presses again. */
	private void record() throws Exception
	{
		press(R.id.capture_bar_primary_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.recordingState.getValue() == RecordingState.Started && !m_Camera.isCaptureUIBlocked.getValue(), 10000));
	}

	/** Waits until the recording has stopped and the media store has the video. */
	private boolean stopped(File video) throws Exception
	{
		return Launcher.idleUntil(() -> m_Camera.recordingState.getValue() == RecordingState.Ready && row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video) != null, 10000);
	}

	private static File dcim(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "DCIM/100MEDIA/" + name);
	}

	/** The media store's row of the file, or null. */
	static Uri row(Uri table, File file)
	{
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { "_id" }, "_data = ?", new String[] { file.getPath() }, null))
		{
			return row.moveToFirst() ? Uri.withAppendedPath(table, row.getString(0)) : null;
		}
	}

	@Test
	public void recordButtonRecordsVideoIntoDcimAndMediaStore() throws Exception
	{
		startVideo();
		record();
		assertTrue(Launcher.idleUntil(() -> m_Camera.elapsedRecordingSeconds.getValue() >= 2, 5000));
		assertEquals("00:02", ((TextView)m_Camera.findViewById(R.id.capture_bar_recording_timer_text)).getText().toString());
		press(R.id.capture_bar_primary_button);
		File video = dcim("VIDEO0001.mp4");
		assertTrue(stopped(video));
		assertTrue(video.length() > 0);
		Uri row = row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
		// the thumbnail shows the video and opens it
		IThumbnailImageButton thumbnail = m_Camera.getComponentManager().getComponent(IThumbnailImageButton.class);
		assertTrue(Launcher.idleUntil(() -> thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO) != null
			&& thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO).contentUri != null, 10000));
		MediaInfo last = thumbnail.getProperty(IThumbnailImageButton.PROPERTY_LAST_MEDIA_INFO);
		assertEquals(row, last.contentUri);
		m_Camera.findViewById(R.id.thumbnail_button).performClick();
		assertEquals(row, shadowOf(m_Camera).getNextStartedActivity().getData());
	}

	@Test
	public void pauseResumeAndPictureWhileRecording() throws Exception
	{
		startVideo();
		record();
		// the time stands while paused
		press(R.id.capture_bar_top_secondary_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.recordingState.getValue() == RecordingState.Paused, 5000));
		long paused = m_Camera.elapsedRecordingSeconds.getValue();
		Launcher.idleUntil(() -> false, 1500);
		assertEquals(paused, (long)m_Camera.elapsedRecordingSeconds.getValue());
		press(R.id.capture_bar_top_secondary_button);
		assertTrue(Launcher.idleUntil(() -> m_Camera.recordingState.getValue() == RecordingState.Started && m_Camera.elapsedRecordingSeconds.getValue() > paused, 5000));
		// the picture button takes a photo and the recording goes on
		press(R.id.capture_bar_bottom_secondary_button);
		File picture = dcim("IMAG0001.jpg");
		assertTrue(Launcher.idleUntil(() -> m_Camera.takingPictureState.getValue() == TakingPictureState.Ready && row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture) != null, 10000));
		assertEquals(RecordingState.Started, m_Camera.recordingState.getValue());
		press(R.id.capture_bar_primary_button);
		assertTrue(stopped(dcim("VIDEO0001.mp4")));
	}

	@Test
	public void leavingOrFullStorageStopsRecording() throws Exception
	{
		// leaving the app stops and keeps the recording
		startVideo();
		record();
		Launcher.close();
		assertTrue(Launcher.idleUntil(() -> row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dcim("VIDEO0001.mp4")) != null, 10000));
		assertTrue(dcim("VIDEO0001.mp4").length() > 0);

		// the app comes back in video mode; with 40 MB free the recording stops when the storage fills, and says so
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		assertTrue(ready());
		assertEquals(CameraMode.Video, m_Camera.cameraMode.getValue());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 10240, 10240);
		record();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 6400, 6400);
		assertTrue(stopped(dcim("VIDEO0002.mp4")));
		assertTrue(dcim("VIDEO0002.mp4").length() > 0);
		ViewGroup toast = m_Camera.findViewById(R.id.bubble_toast);
		assertEquals(View.VISIBLE, toast.getVisibility());
		assertEquals(m_Camera.getString(R.string.not_enough_phone_storage), ((TextView)toast.getChildAt(0)).getText().toString());
	}
}
