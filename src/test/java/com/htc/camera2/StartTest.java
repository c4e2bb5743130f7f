package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app starts from its entries to a running preview: the launcher's in photo mode (API1 camera),
 * the video entry in video mode (the camera opened first with API1 is reopened for the API2 video session).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class StartTest
{
	@After
	public void leave()
	{
		Launcher.close();
	}

	@Test
	public void launcherStartsPhotoPreview() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		assertTrue(camera.isPreviewStarted.getValue());
		assertTrue(Launcher.idleUntil(() -> camera.isCaptureUIOpen.getValue(), 5000));
		assertEquals(CameraMode.Photo, camera.cameraMode.getValue());
	}

	@Test
	public void videoEntryStartsVideoPreview() throws Exception
	{
		HTCCamera camera = Launcher.start(MediaStore.INTENT_ACTION_VIDEO_CAMERA, 20000);
		assertTrue(camera.isPreviewStarted.getValue());
		assertEquals(CameraMode.Video, camera.cameraMode.getValue());
		assertEquals(CameraAPI.V2, camera.getCameraThread().getCameraController().getCameraAPI());
	}
}
