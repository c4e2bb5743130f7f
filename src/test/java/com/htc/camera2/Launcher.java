package com.htc.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.capturemode.ICaptureModeManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part of starting the app: gives Robolectric's camera stand-ins a back and a front
 * camera, starts the entry activity that the manifest gives for the intent action (system
 * property "action", the launcher's MAIN by default), runs the loopers until the preview has
 * started and prints what the app reports. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class })
public class Launcher
{
	/** The device's audio service: takes "key=value" lists with or without the closing ';', answers "" for unknown keys. */
	@Implements(AudioManager.class)
	public static class AudioService extends ShadowAudioManager
	{
		@Implementation
		@Override
		protected void setParameters(String keyValuePairs)
		{
			super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
		}

		@Implementation
		@Override
		protected String getParameters(String keys)
		{
			String value = super.getParameters(keys);
			return value != null ? value : "";
		}
	}

	/** The camera service's characteristics: their key list names the keys that the device reports. */
	@Implements(CameraCharacteristics.class)
	public static class Characteristics extends ShadowCameraCharacteristics
	{
		@RealObject
		private CameraCharacteristics m_Characteristics;

		@Implementation
		protected List<CameraCharacteristics.Key<?>> getKeys() throws IllegalAccessException
		{
			List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
			for (Field field : CameraCharacteristics.class.getFields())
			{
				if (field.getType() == CameraCharacteristics.Key.class && m_Characteristics.get((CameraCharacteristics.Key<?>)field.get(null)) != null)
					keys.add((CameraCharacteristics.Key<?>)field.get(null));
			}
			return keys;
		}
	}

	/** The window system's surface of a SurfaceView. */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView
	{
		private final FakeSurfaceHolder m_Holder = new FakeSurfaceHolder()
		{
			private Surface m_Surface;

			@Override
			public Surface getSurface()
			{
				if (m_Surface == null)
					m_Surface = new Surface(new SurfaceTexture(0));
				return m_Surface;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			return m_Holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder()
		{
			return m_Holder;
		}
	}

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
		// the user has granted what the app asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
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
		Set<SurfaceView> surfaces = new HashSet<>();
		while (!Boolean.TRUE.equals(camera.isPreviewStarted.getValue()) && SystemClock.uptimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			createSurfaces(camera.getWindow().getDecorView(), surfaces);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		return camera;
	}

	/** The window system gives each shown SurfaceView its surface. */
	static void createSurfaces(View view, Set<SurfaceView> created)
	{
		if (view instanceof SurfaceView && view.isShown() && view.isAttachedToWindow() && created.add((SurfaceView)view))
		{
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView)view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				createSurfaces(((ViewGroup)view).getChildAt(i), created);
		}
	}

	static void addCameras(Context context)
	{
		CameraManager manager = context.getSystemService(CameraManager.class);
		for (int facing : new int[] { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT })
		{
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
			setDevice(characteristics, facing == CameraCharacteristics.LENS_FACING_BACK ? new Size(4000, 3000) : new Size(2560, 1920));
			shadowOf(manager).addCamera(Integer.toString(facing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), characteristics);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraInfo.facing = facing == CameraCharacteristics.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameraInfo.orientation = facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270;
			ShadowCamera.addCameraInfo(cameraInfo.facing, cameraInfo);
			Camera camera = Camera.open(cameraInfo.facing);
			Camera.Parameters parameters = camera.getParameters();
			parameters.unflatten(parameters.flatten() + ";preview-size-values=1920x1080,1440x1080,1280x720,960x720,640x480"
				+ ";picture-size-values=" + (facing == CameraCharacteristics.LENS_FACING_BACK ? "4000x3000,3840x2160,1920x1080,640x480" : "2560x1920,1920x1080,640x480")
				+ ";video-size-values=3840x2160,1920x1080,1280x720,640x480;preferred-preview-size-for-video=1920x1080"
				+ ";jpeg-thumbnail-width=320;jpeg-thumbnail-height=240;jpeg-thumbnail-size-values=320x240,0x0;jpeg-quality=95"
				+ ";focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight"
				+ ";zoom-supported=true;max-zoom=30;zoom=0;max-num-focus-areas=1;max-num-metering-areas=1;scene-mode=auto;scene-mode-values=auto,hdr,night,portrait,landscape"
				+ ";antibanding=auto;antibanding-values=off,50hz,60hz,auto;effect=none;effect-values=none,mono" + (facing == CameraCharacteristics.LENS_FACING_BACK ? ";flash-mode=off;flash-mode-values=off,auto,on,torch" : ""));
			camera.setParameters(parameters);
			camera.release();
		}
	}

	/** The keys of a camera's characteristics that the app reads. */
	static void setDevice(CameraCharacteristics characteristics, Size max)
	{
		ShadowCameraCharacteristics device = shadowOf(characteristics);
		StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
		for (Size size : new Size[] { max, new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720), new Size(960, 720), new Size(640, 480) })
		{
			if (size.getWidth() > max.getWidth())
				continue;
			sizes.addOutputSize(0x21 /* HAL BLOB: JPEG */, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
		}
		device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
		device.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		device.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] { CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR });
		device.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, max.getWidth(), max.getHeight()));
		device.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, max);
		device.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
		device.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
		device.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
		device.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
		device.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
		device.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
		device.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { 0, 1, 3, 4 });
		device.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { 1, 2, 3, 5, 6 });
		device.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] { 0 });
		device.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] { 0, 1 });
		device.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] { 0, 3 });
		device.set(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 100));
		device.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] { 0, 1 });
		device.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		device.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, max.getWidth() == 4000);
		device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
		device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] { 0 });
		device.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[] { new Size(0, 0), new Size(320, 240) });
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
