package com.htc.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;

import com.htc.camera2.capturemode.ICaptureModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part of starting the app: gives Robolectric's camera stand-ins a back and a front
 * camera, starts the entry activity that the manifest gives for the intent action (system
 * property "action", the launcher's MAIN by default), runs the loopers until the preview has
 * started and prints what the app reports. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		String action = System.getProperty("action", Intent.ACTION_MAIN);
		HTCCamera camera = start(action, 20000);
		report(camera);
	}

	/** Starts the app for the action and waits up to timeoutMillis for the preview. */
	static HTCCamera start(String action, long timeoutMillis) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		addCameras(context);
		Intent intent = new Intent(action);
		if (Intent.ACTION_MAIN.equals(action))
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalArgumentException("No entry for " + action);
		System.out.println("Launcher: " + action + " -> " + info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> entry = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
		HTCCamera camera = (HTCCamera)Robolectric.buildActivity(entry, intent).setup().get();
		long end = SystemClock.uptimeMillis() + timeoutMillis;
		while (!Boolean.TRUE.equals(camera.isPreviewStarted.getValue()) && SystemClock.uptimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		return camera;
	}

	static void addCameras(Context context)
	{
		CameraManager manager = context.getSystemService(CameraManager.class);
		for (int facing : new int[] { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT })
		{
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
			shadowOf(manager).addCamera(Integer.toString(facing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), characteristics);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraInfo.facing = facing == CameraCharacteristics.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameraInfo.orientation = facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270;
			ShadowCamera.addCameraInfo(cameraInfo.facing, cameraInfo);
		}
	}

	static void report(HTCCamera camera)
	{
		CameraThread thread = camera.getCameraThread();
		ICaptureModeManager modes = camera.getComponentManager().getComponent(ICaptureModeManager.class);
		System.out.println("Launcher: camera opened: " + (thread != null && thread.getCameraController() != null));
		System.out.println("Launcher: preview started: " + camera.isPreviewStarted.getValue());
		System.out.println("Launcher: camera mode: " + camera.cameraMode.getValue() + ", camera: " + camera.cameraType.getValue());
		System.out.println("Launcher: capture mode: " + (modes != null ? modes.captureMode.getValue() : null));
		System.out.println("Launcher: capture UI open: " + camera.isCaptureUIOpen.getValue());
	}
}
