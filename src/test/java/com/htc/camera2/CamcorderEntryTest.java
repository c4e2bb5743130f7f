/*
 * Starts the camcorder entry activity with an intent that names only its class, and checks that it
 * opens in video mode and records one clip with the capture button. Launcher starts the app, waits
 * on it, and is closed after each test; VideoRecordingTest supplies the button press and the media
 * store lookup.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The camcorder entry started by its component, as the app starts an activity by class: it opens in video and records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class CamcorderEntryTest
{
	@After
	public void close()
	{
		Launcher.close();
	}

	@Test
	public void componentStartOpensInVideoAndRecords() throws Exception
	{
		// The intent carries no action, only the component; the second argument is the time limit
		// for the start, as in the waits below.
		HTCCamera camera = Launcher.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), CamcorderEntry.class.getName()), 20000);
		assertTrue(Launcher.idleUntil(() -> camera.isPreviewStarted.getValue() && camera.recordingState.getValue() == RecordingState.Ready
			&& camera.isCaptureUIOpen.getValue() && !camera.isCaptureUIBlocked.getValue(), 20000));
		assertEquals(CameraMode.Video, camera.cameraMode.getValue());

		// the capture button starts the recording and stops it
		VideoRecordingTest.press(camera, R.id.capture_bar_primary_button);
		// The second press waits until recording has started and the UI is unblocked, so it cannot
		// land while the recording is still starting.
		assertTrue(Launcher.idleUntil(() -> camera.recordingState.getValue() == RecordingState.Started && !camera.isCaptureUIBlocked.getValue(), 10000));
		VideoRecordingTest.press(camera, R.id.capture_bar_primary_button);
		// The first clip is expected under this name; the wait below needs both the Ready state
		// and the media store row, so the file is complete before its length is checked.
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/100MEDIA/VIDEO0001.mp4");
		assertTrue(Launcher.idleUntil(() -> camera.recordingState.getValue() == RecordingState.Ready
			&& VideoRecordingTest.row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video) != null, 10000));
		assertTrue(video.length() > 0);
	}
}
