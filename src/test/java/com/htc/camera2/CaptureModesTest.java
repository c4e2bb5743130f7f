package com.htc.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * The capture modes of this device, entered as the user does: the menu button opens the slideable
 * menu and a tap on a row of its list switches the mode; each starts its preview and captures
 * through its own path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class CaptureModesTest
{
	private HTCCamera m_Camera;
	private ICaptureModeManager m_Modes;
	private final List<MediaSaveEventArgs> m_Saved = new ArrayList<>();

	@Before
	public void start() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		m_Modes = m_Camera.getComponentManager().getComponent(ICaptureModeManager.class);
		m_Camera.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, (sender, key, e) -> m_Saved.add(e));
	}

	@After
	public void leave()
	{
		Launcher.close();
	}

	/** Opens the menu with its button and taps the row of its list that shows the name. */
	static void choose(HTCCamera camera, String name) throws Exception
	{
		assertTrue(camera.findViewById(R.id.settings_button).performClick());
		assertTrue(Launcher.idleUntil(() -> camera.settingsMenuState.getValue() == UIState.Opened, 5000));
		ListView list = camera.findViewById(R.id.listview_test);
		ArrayList<View> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount() && texts.isEmpty(); i++)
		{
			list.getChildAt(i).findViewsWithText(texts, name, View.FIND_VIEWS_WITH_TEXT);
			texts.removeIf(text -> !name.contentEquals(((TextView)text).getText()));
			if (!texts.isEmpty())
				assertTrue(list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0));
		}
		assertFalse(name, texts.isEmpty());
	}

	/** Chooses the mode's row in the menu; waits until the menu has closed and the mode's preview runs. */
	private void enter(String name, Class<? extends CaptureMode> mode) throws Exception
	{
		choose(m_Camera, name);
		assertTrue(Launcher.idleUntil(() -> m_Camera.settingsMenuState.getValue() == UIState.Closed && m_Camera.isPreviewStarted.getValue()
			&& m_Camera.takingPictureState.getValue() == TakingPictureState.Ready, 20000));
		assertSame(mode, m_Modes.captureMode.getValue().getClass());
	}

	/** The camera device hands a preview frame of a textured scene, moved by shift pixels, to the thread that opened it. */
	private void preview(int shift) throws Exception
	{
		CameraThread thread = m_Camera.getCameraThread();
		Size size = thread.previewSize.getValue();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte)(((x + shift) / 24 * 73856093 ^ (y + shift) / 24 * 19349663) >>> 8);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte)128);
		thread.invokeAsync(() -> shadowOf(thread.getCameraController().getCamera()).invokePreviewCallback(frame));
		Launcher.idleUntil(() -> false, 100);
	}

	/** Waits for the one picture that the capture saves; gives its width and height. */
	private int[] savedPicture() throws Exception
	{
		assertTrue(Launcher.idleUntil(() -> !m_Saved.isEmpty(), 10000));
		assertEquals(1, m_Saved.size());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(m_Saved.get(0).mediaInfo.filePath.toString(), bounds);
		assertTrue(Launcher.idleUntil(() -> m_Camera.takingPictureState.getValue() == TakingPictureState.Ready, 10000));
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	@Test
	public void listsTheModesOfThisDeviceAndStartsInTheLastOne() throws Exception
	{
		// simple camera; no gyroscope, so no Panorama+; no Zoe recorder format, so Zoe leaves the list
		assertTrue(Launcher.idleUntil(() -> m_Modes.captureModeList.getValue().size() == 6, 5000));
		List<Class<?>> modes = new ArrayList<>();
		for (CaptureMode mode : m_Modes.captureModeList.getValue())
			modes.add(mode.getClass());
		assertEquals(Arrays.asList(FrontCameraCaptureMode.class, FrontCameraVideoCaptureMode.class, MainCameraCaptureMode.class,
			MainCameraVideoCaptureMode.class, PanoramaCaptureMode.class, SelfiePanoramaCaptureMode.class), modes);
		assertTrue(m_Modes.hiddenCaptureModeList.getValue().isEmpty());

		enter("Panorama", PanoramaCaptureMode.class);
		Launcher.close();
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		assertTrue(m_Camera.isPreviewStarted.getValue());
		assertSame(PanoramaCaptureMode.class, m_Camera.getComponentManager().getComponent(ICaptureModeManager.class).captureMode.getValue().getClass());
	}

	@Test
	public void selfieModeTakesFrontCameraPhotos() throws Exception
	{
		enter("Selfie", FrontCameraCaptureMode.class);
		assertEquals(CameraType.Front, m_Camera.cameraType.getValue());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		VideoRecordingTest.press(m_Camera, R.id.capture_bar_primary_button);
		int[] size = savedPicture();
		// the front sensor's full size (the back one takes 4000 x 3000)
		assertArrayEquals(new int[] { 2560, 1920 }, size);

		enter("Photo", MainCameraCaptureMode.class);
		assertEquals(CameraType.Main, m_Camera.cameraType.getValue());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void sweepPanoramaJoinsThePreviewFrames() throws Exception
	{
		enter("Panorama", PanoramaCaptureMode.class);
		VideoRecordingTest.press(m_Camera, R.id.panorama_shutter_btn);
		// the phone turns to the right until the panorama is full
		for (int i = 0; i < 20 && m_Saved.isEmpty(); i++)
			preview(i * 100);
		Size frame = m_Camera.getCameraThread().previewSize.getValue();
		int[] size = savedPicture();
		assertTrue(Arrays.toString(size), Math.max(size[0], size[1]) > Math.max(frame.width, frame.height));
	}

	@Test
	public void selfiePanoramaTakesTheMiddleLeftAndRightShots() throws Exception
	{
		enter("Selfie panorama", SelfiePanoramaCaptureMode.class);
		assertEquals(CameraType.Front, m_Camera.cameraType.getValue());
		m_Camera.getComponentManager().getComponent(SelfiePanoramaUI.class).onCaptureButtonPressed();
		// the phone turns left and back to the right; the wide sweep ends by itself after three shots
		for (int i = 0; i < 40 && m_Saved.isEmpty(); i++)
			preview(400 - Math.abs(400 - i * 40));
		int[] size = savedPicture();
		// one shot is a 3:4 portrait; the shots beside it widen the picture
		assertTrue(Arrays.toString(size), size[0] * 4 > size[1] * 3);
	}

	@Test
	public void hdrButtonSwitchesTheDeviceToHdrScene() throws Exception
	{
		IEffectManager effects = m_Camera.getComponentManager().getComponent(IEffectManager.class);
		Camera device = m_Camera.getCameraThread().getCameraController().getCamera();
		assertTrue(m_Camera.findViewById(R.id.hdr_button).performClick());
		assertTrue(Launcher.idleUntil(() -> effects.currentScene.getValue() instanceof HdrScene && m_Camera.isPreviewStarted.getValue(), 10000));
		assertEquals("hdr", device.getParameters().getSceneMode());
		assertTrue(m_Camera.takePicture("test"));
		savedPicture();

		assertTrue(m_Camera.findViewById(R.id.hdr_button).performClick());
		assertTrue(Launcher.idleUntil(() -> effects.currentScene.getValue() instanceof AutoScene, 10000));
		assertEquals("auto", device.getParameters().getSceneMode());
	}
}
