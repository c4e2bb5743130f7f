/*
 * Emulates a two-camera phone under Robolectric and starts the camera app on it, both for the
 * command-line run and for the other tests in this package. The nested shadows stand in for the
 * audio service, the camera1 device, the camera2 session and its JPEG reader, SurfaceView
 * surfaces, the media recorder and codec, the DNG writer, the media scanner, memory and JPEG
 * quality profiles, while MediaStoreHost backs the media store with a FakeMediaProvider. start
 * registers cameras, storage, the media store and permissions, builds the entry activity and pumps
 * the main looper until the preview runs; idleUntil pumps the same way for later conditions. The
 * started activity sits in one static field, so close should follow each start.
 */
package com.htc.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.HtcHDKCallback;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.CameraProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.htc.camera2.capturemode.ICaptureModeManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraMetadata;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The host's part of starting the app: gives Robolectric's camera stand-ins a back and a front
 * camera, starts the entry activity that the manifest gives for the intent action (system
 * property "action", the launcher's MAIN by default), runs the loopers until the preview has
 * started and prints what the app reports. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class, Launcher.Dng.class, Launcher.Scanner.class })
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
			// A list without the trailing ';' gets one, so the base shadow always receives the
			// terminated form: "a=1" becomes "a=1;".
			super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
		}

		@Implementation
		@Override
		protected String getParameters(String keys)
		{
			// The base answers null for a key it never stored; that null becomes "" so callers can
			// use the answer without a null check.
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
				// Scans every public field of type CameraCharacteristics.Key by reflection and
				// keeps a key only when this object holds a non-null value for it, so a key that
				// setDevice or addCameras never set is left out of the list.
				if (field.getType() == CameraCharacteristics.Key.class && m_Characteristics.get((CameraCharacteristics.Key<?>)field.get(null)) != null)
					keys.add((CameraCharacteristics.Key<?>)field.get(null));
			}
			return keys;
		}
	}

	/** The media codec service: makes the persistent input surface that a recorder records from. */
	@Implements(MediaCodec.class)
	public static class Codecs extends ShadowMediaCodec
	{
		@Implementation
		protected static Surface createPersistentInputSurface() throws ReflectiveOperationException
		{
			// PersistentSurface is a hidden nested class, so its no-argument constructor is looked
			// up by name and opened with setAccessible before it is called.
			java.lang.reflect.Constructor<?> surface = Class.forName("android.media.MediaCodec$PersistentSurface").getDeclaredConstructor();
			surface.setAccessible(true);
			return (Surface)surface.newInstance();
		}
	}

	/** The camera2 device's capture session: a repeating request's frame comes back as a capture result. */
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl
	{
		@RealObject
		private CameraCaptureSessionImpl m_Session;

		@Implementation
		@Override
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException
		{
			// answer only posts the callbacks, so they run on a later looper turn, after the base
			// shadow has stored the request; they fire once for this call, not once per frame.
			answer(request, callback, handler);
			return super.setRepeatingRequest(request, callback, handler);
		}

		/** A single request's frame comes back too; an auto-focus trigger's frame is focused. */
		@Implementation
		@Override
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException
		{
			answer(request, callback, handler);
			// Runs after answer has posted the result callbacks and queues a JPEG in each JPEG
			// reader that the request targets.
			Reader.capture(request);
			return super.capture(request, callback, handler);
		}

		private void answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
		{
			if (callback != null)
			{
				// Only a request carrying the auto-focus start trigger reports focused-and-locked;
				// every other frame reports auto-focus inactive. Exposure is always converged, the
				// flash is off, and the exposure is 10 ms at sensitivity 100.
				boolean focus = Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER));
				// The same timestamp goes to onCaptureStarted and to SENSOR_TIMESTAMP, so a
				// listener can match the completed result to its start.
				long time = SystemClock.elapsedRealtimeNanos();
				TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
					.set(CaptureResult.CONTROL_AF_STATE, focus ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE).set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
					.set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON).set(CaptureResult.FLASH_MODE, CaptureResult.FLASH_MODE_OFF)
					.set(CaptureResult.EDGE_MODE, CaptureResult.EDGE_MODE_FAST).set(CaptureResult.NOISE_REDUCTION_MODE, CaptureResult.NOISE_REDUCTION_MODE_FAST)
					.set(CaptureResult.SENSOR_TIMESTAMP, time).set(CaptureResult.SENSOR_EXPOSURE_TIME, 10000000L).set(CaptureResult.SENSOR_SENSITIVITY, 100).build();
				// The callbacks go to the looper of the caller's handler; without a handler they
				// go to the current thread's looper, or to the main looper that the tests pump.
				// Both calls sit in one task, so onCaptureStarted always comes before
				// onCaptureCompleted.
				new Handler(handler != null ? handler.getLooper() : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(() -> {
					callback.onCaptureStarted(m_Session, request, time, 0);
					callback.onCaptureCompleted(m_Session, request, result);
				});
			}
		}
	}

	/** The camera2 device's JPEG output: a single request that targets a JPEG reader's surface leaves a picture of the reader's size in it. */
	@Implements(ImageReader.class)
	public static class Reader extends ShadowImageReader
	{
		/**
		 * Maps each reader's surface to its shadow so capture can find the reader from a request's
		 * target surfaces; the keys are weak, so a dropped surface leaves the map, and access goes
		 * through synchronizedMap.
		 */
		private static final Map<Surface, Reader> s_Readers = Collections.synchronizedMap(new WeakHashMap<>());
		/**
		 * Pictures made by capture wait here, oldest first, until the app acquires them.
		 */
		private final Queue<Image> m_Pictures = new ConcurrentLinkedQueue<>();

		@RealObject
		private ImageReader m_Reader;

		@Implementation
		@Override
		protected Surface nativeGetSurface()
		{
			Surface surface = super.nativeGetSurface();
			// The surface is registered when the reader hands it out; a request target that came
			// from anywhere else finds no reader and is skipped.
			s_Readers.put(surface, this);
			return surface;
		}

		@Implementation
		protected Image acquireNextImage()
		{
			// poll gives null when no picture is queued, so acquiring before a capture yields
			// null.
			return m_Pictures.poll();
		}

		static void capture(CaptureRequest request)
		{
			for (Surface target : request.getTargets())
			{
				Reader reader = s_Readers.get(target);
				// Only JPEG-format readers get a picture; a YUV or other reader targeted by the
				// same request is left empty.
				if (reader == null || reader.m_Reader.getImageFormat() != ImageFormat.JPEG)
					continue;
				int width = reader.m_Reader.getWidth(), height = reader.m_Reader.getHeight();
				long time = SystemClock.elapsedRealtimeNanos();
				Image.Plane plane = new Image.Plane()
				{
					// Wraps the array that Sensor.picture caches for this size, which is shared by
					// every later shot of that size; the strides are 0, as for a compressed
					// format.
					private final ByteBuffer m_Data = ByteBuffer.wrap(Sensor.picture(width, height));
					public int getRowStride() { return 0; }
					public int getPixelStride() { return 0; }
					public ByteBuffer getBuffer() { return m_Data; }
				};
				// The picture is queued before the surface post below, so the listener that the
				// post wakes finds it on its first acquire.
				reader.m_Pictures.add(new Image()
				{
					public int getFormat() { return ImageFormat.JPEG; }
					public int getWidth() { return width; }
					public int getHeight() { return height; }
					public long getTimestamp() { return time; }
					public int getTransform() { return 0; }
					public int getScalingMode() { return 0; }
					public Plane[] getPlanes() { return new Plane[] { plane }; }
					public void close() {}
				});
				// the reader tells its listener, on the listener's looper
				target.unlockCanvasAndPost(target.lockCanvas(null));
			}
		}
	}

	/** The camera2 device's capture results: their key list names the result keys, as other metadata's does. */
	@Implements(TotalCaptureResult.class)
	public static class Result extends ShadowCameraMetadata<CaptureResult.Key<?>>
	{
	}

	/** The window system's surface of a SurfaceView. */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView
	{
		/**
		 * One holder for each SurfaceView. getHolder and getFakeSurfaceHolder hand out this same
		 * object, so the callbacks the app adds through getHolder are the ones that createSurfaces
		 * fires.
		 */
		private final FakeSurfaceHolder m_Holder = new FakeSurfaceHolder()
		{
			private Surface m_Surface;

			@Override
			public Surface getSurface()
			{
				// The surface is made on first request and then kept, so every caller sees the
				// same Surface.
				if (m_Surface == null)
					m_Surface = new Surface(new SurfaceTexture(0));
				return m_Surface;
			}

			private Size m_FixedSize;
			private boolean m_IsShown;

			/** A fixed size overrides the layout's size. */
			@Override
			public void emitSurfaceChanged(int format, int width, int height)
			{
				// Once the surface is marked shown, later setFixedSize calls report the change
				// themselves.
				m_IsShown = true;
				// Example: a view laid out at 1080x1920 after setFixedSize(1440, 1080) reports
				// 1440x1080 to the callbacks.
				super.emitSurfaceChanged(format, m_FixedSize != null ? m_FixedSize.getWidth() : width, m_FixedSize != null ? m_FixedSize.getHeight() : height);
			}

			/** The window system resizes a shown surface to the fixed size and reports the change. */
			@Override
			public void setFixedSize(int width, int height)
			{
				// The size is kept even before the surface is shown, so the first
				// emitSurfaceChanged from createSurfaces already uses it.
				m_FixedSize = new Size(width, height);
				if (m_IsShown)
					emitSurfaceChanged(getRequestedFormat(), width, height);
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

	/** The camera device: takes a JPEG of the set picture size and calls back on the caller's looper, as the device's event handler does. */
	@Implements(Camera.class)
	public static class Sensor extends ShadowCamera
	{
		/**
		 * JPEGs keyed by "WIDTHxHEIGHT", shared by every camera shadow and by the image reader;
		 * access is guarded because picture is synchronized.
		 */
		private static final Map<String, byte[]> s_Pictures = new HashMap<>();

		@RealObject
		private Camera m_Camera;

		/** The buffers that the app gives for raw frames, each filled by one picture. */
		private final Queue<byte[]> m_RawBuffers = new ConcurrentLinkedQueue<>();

		/** A JPEG of the size, made once. */
		static synchronized byte[] picture(int width, int height)
		{
			// Each size is encoded only once; later shots of the same size, from this device or
			// from the camera2 reader, get the same array back.
			byte[] picture = s_Pictures.get(width + "x" + height);
			if (picture == null)
			{
				ByteArrayOutputStream encoded = new ByteArrayOutputStream();
				try
				{
					// A new BufferedImage is all zero, so the picture is a black frame of the
					// requested size.
					ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", encoded);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
				s_Pictures.put(width + "x" + height, picture = encoded.toByteArray());
			}
			return picture;
		}

		/** A copy of the JPEG with the EXIF that the parameters ask for, as the device writes it: the gps-* values, the rotation as the orientation, the date and time. */
		static byte[] exif(byte[] picture, Camera.Parameters parameters) throws IOException
		{
			// ExifInterface saves its edits to a file, so the JPEG goes through a temporary file
			// that the finally block deletes whether or not the edit succeeds.
			File file = File.createTempFile("picture", ".jpg");
			try
			{
				Files.write(file.toPath(), picture);
				ExifInterface exif = new ExifInterface(file);
				// The local time of the shot, in EXIF's date format; all three date tags get the
				// same value.
				String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
				for (String tag : new String[] { ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED })
					exif.setAttribute(tag, now);
				String rotation = parameters.get("rotation");
				// The index is rotation / 90 mod 4: a rotation of 90 gives 1 and
				// ORIENTATION_ROTATE_90, 270 gives 3, and no rotation parameter gives
				// ORIENTATION_NORMAL.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(new int[] { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
					ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 }[rotation != null ? Integer.parseInt(rotation) / 90 % 4 : 0]));
				// Latitude and longitude are written only as a pair, so either one missing leaves
				// both out; the sign goes into the reference tag and the magnitude into the
				// rational.
				if (parameters.get("gps-latitude") != null && parameters.get("gps-longitude") != null)
				{
					double latitude = Double.parseDouble(parameters.get("gps-latitude")), longitude = Double.parseDouble(parameters.get("gps-longitude"));
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(latitude));
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(longitude));
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
				}
				if (parameters.get("gps-altitude") != null)
				{
					double altitude = Double.parseDouble(parameters.get("gps-altitude"));
					// Altitude is stored in millimetres as a rational over 1000, with ref "1"
					// below sea level: -12.3456 becomes 12346/1000 with ref 1.
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 1000) + "/1000");
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
				}
				if (parameters.get("gps-timestamp") != null)
				{
					SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
					utc.setTimeZone(TimeZone.getTimeZone("UTC"));
					// gps-timestamp is read as seconds since the epoch, multiplied to
					// milliseconds, formatted in UTC and split at the space into the date stamp
					// and the time stamp.
					String[] stamp = utc.format(new Date(Long.parseLong(parameters.get("gps-timestamp")) * 1000)).split(" ");
					exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, stamp[0]);
					exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, stamp[1]);
				}
				if (parameters.get("gps-processing-method") != null)
					exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, parameters.get("gps-processing-method"));
				// saveAttributes rewrites the temporary file, which is why the bytes are read back
				// from that file afterwards.
				exif.saveAttributes();
				return Files.readAllBytes(file.toPath());
			}
			finally
			{
				file.delete();
			}
		}

		/** Degrees as EXIF's degrees, minutes and seconds. */
		private static String degrees(double value)
		{
			// arc is the magnitude in thousandths of an arc second: 48.8584 gives 175890240, which
			// splits into 48 degrees, 51 minutes and 30240/1000 seconds, written as
			// "48/1,51/1,30240/1000".
			long arc = Math.round(Math.abs(value) * 3600000);
			return arc / 3600000 + "/1," + arc / 60000 % 60 + "/1," + arc % 60000 + "/1000";
		}

		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback)
		{
			// Focus always succeeds. The result comes on a later turn of the caller's looper, or
			// of the main looper on a thread that has none.
			new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, m_Camera));
		}

		@Implementation
		protected void addRawImageCallbackBuffer(byte[] buffer)
		{
			// Buffers queue in the order they are given, and each raw callback takes the oldest.
			m_RawBuffers.add(buffer);
		}

		/**
		 * The next raw buffer filled with a 16-bit frame of the sensor's active array (null where the app gave none);
		 * with "dng-raw" set, the camera extension gets the shot's capture result.
		 */
		private byte[] raw(long time)
		{
			// When the app has queued no buffer, poll gives null and the raw callback receives
			// null.
			byte[] buffer = m_RawBuffers.poll();
			CameraCharacteristics sensor;
			try
			{
				// Reads the camera2 characteristics of the camera that was opened last. The ids
				// line up because addCameras registers the back camera as "0" and the front camera
				// as "1", the same numbers as the camera1 facing values it opens.
				sensor = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).getCameraCharacteristics(Integer.toString(ShadowCamera.getLastOpenedCameraId()));
			}
			catch (CameraAccessException e)
			{
				throw new IllegalStateException(e);
			}
			Rect size = sensor.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			// Each sample is two bytes, low byte first. Only the high byte is set to 2, so in a
			// fresh zeroed buffer every sample reads 2 * 256. A 4000x3000 array touches 24,000,000
			// bytes.
			for (int i = 0; buffer != null && i < size.width() * size.height() * 2; i += 2)
				buffer[i + 1] = 2; // level 512
			// The extension gets a result only when the parameters ask for dng-raw and a callback
			// is attached; the result's timestamp is the one passed in, which takePicture takes
			// when the raw callback fires.
			if ("true".equals(getParameters().get("dng-raw")) && HtcHDKCallback.attached() != null)
				HtcHDKCallback.attached().onCaptureResult(sensor, TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, time).build());
			return buffer;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws IOException
		{
			// The size and the EXIF are fixed from the parameters at call time, so parameter
			// changes made after takePicture do not reach this shot.
			Camera.Size size = getParameters().getPictureSize();
			byte[] jpegData = exif(picture(size.width, size.height), getParameters());
			// the exposure takes 30 ms
			new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).postDelayed(() -> {
				if (shutter != null)
					shutter.onShutter();
				if (raw != null)
					raw.onPictureTaken(raw(SystemClock.elapsedRealtimeNanos()), m_Camera);
				if (postview != null)
					postview.onPictureTaken(null, m_Camera);
				if (jpeg != null)
					jpeg.onPictureTaken(jpegData, m_Camera);
			}, 30);
		}
	}

	/** The media recorder: tells its info listener when the duration or file size limit set on it passes, and a stopped recording leaves a short file where the app pointed the recorder. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder
	{
		@RealObject
		private MediaRecorder m_Recorder;
		/**
		 * The handler that the limit events are posted on; stop clears it of pending events.
		 */
		private Handler m_Events;

		@Implementation
		@Override
		protected void start()
		{
			super.start();
			// the events come on the recorder's thread; the file grows at the set bit rates
			m_Events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
			// Both rates are in bits per second, summed for video and audio.
			long bitRate = getVideoEncodingBitRate() + getAudioEncodingBitRate();
			if (getMaxDuration() > 0)
				m_Events.postDelayed(() -> info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED), getMaxDuration());
			if (getMaxFileSize() > 0 && bitRate > 0)
				m_Events.postDelayed(() -> info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED), getMaxFileSize() * 8000 / bitRate);
		}

		private void info(int what)
		{
			// An event that arrives after the recorder has left the recording state, or while no
			// listener is set, is dropped.
			if (getState() == STATE_RECORDING && getInfoListener() != null)
				getInfoListener().onInfo(m_Recorder, what, 0);
		}

		@Implementation
		@Override
		protected void stop()
		{
			if (m_Events != null)
				m_Events.removeCallbacksAndMessages(null);
			super.stop();
			if (getOutputPath() != null)
			{
				try (FileOutputStream file = new FileOutputStream(getOutputPath()))
				{
					// The stopped recording is 4096 zero bytes, so the file exists and is not
					// empty.
					file.write(new byte[4096]);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	/** The phone's memory: 3 GB. */
	@Implements(ActivityManager.class)
	public static class Memory extends ShadowActivityManager
	{
		@Implementation(methodName = "getMemoryInfo")
		protected void getDeviceMemory(ActivityManager.MemoryInfo info)
		{
			// 3L << 30 is 3,221,225,472 bytes, reported both as total and as available memory.
			info.totalMem = info.availMem = 3L << 30;
		}
	}

	/** The media profiles of the cameras: JPEG quality levels low, medium and high. */
	@Implements(CameraProfile.class)
	public static class Profiles
	{
		@Implementation
		protected static int native_get_num_image_encoding_quality_levels(int cameraId)
		{
			// Three levels, matching the three entries in the table below.
			return 3;
		}

		@Implementation
		protected static int native_get_image_encoding_quality_level(int cameraId, int index)
		{
			// Quality for each level index: 0 gives 70, 1 gives 85, 2 gives 95.
			return new int[] { 70, 85, 95 }[index];
		}
	}

	/** The camera service's DNG writer: a little-endian DNG of the 16-bit sensor data in one strip, with the orientation set. */
	@Implements(DngCreator.class)
	public static class Dng
	{
		/**
		 * Stays 1 until the creator sets an orientation, and is written into the orientation entry
		 * of the header.
		 */
		private int m_Orientation = 1;

		@Implementation
		protected void nativeSetOrientation(int orientation)
		{
			m_Orientation = orientation;
		}

		@Implementation
		protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer pixels, int rowStride, int pixelStride, long offset, boolean isDirect) throws IOException
		{
			// tag, type (1 byte, 3 short, 4 long), count, value
			int[][] tags = { { 254, 4, 1, 0 }, { 256, 4, 1, width }, { 257, 4, 1, height }, { 258, 3, 1, 16 }, { 259, 3, 1, 1 }, { 262, 3, 1, 32803 },
				{ 273, 4, 1, 0 }, { 274, 3, 1, m_Orientation }, { 277, 3, 1, 1 }, { 278, 4, 1, height }, { 279, 4, 1, width * height * 2 },
				{ 33421, 3, 2, 0x00020002 }, { 33422, 1, 4, 0x02010100 }, { 50706, 1, 4, 0x00000401 } };
			// The header is an 8-byte TIFF file header, 2 bytes for the entry count, 12 bytes per
			// entry and 4 bytes for the next-directory offset: 8 + 2 + 14 * 12 + 4 = 182 bytes.
			ByteBuffer header = ByteBuffer.allocate(8 + 2 + tags.length * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
			// Row 6 is the strip offset entry; it gets the header length, so the pixel data starts
			// right after the directory, at byte 182.
			tags[6][3] = header.capacity();
			// "II" marks little-endian order, 42 is the TIFF magic number, and 8 is the offset of
			// the only directory, which starts right after.
			header.put((byte)'I').put((byte)'I').putShort((short)42).putInt(8).putShort((short)tags.length);
			for (int[] tag : tags)
			{
				header.putShort((short)tag[0]).putShort((short)tag[1]).putInt(tag[2]);
				// A single short value sits in the low half of the 4-byte value field, padded with
				// a zero short. Every other entry writes tag[3] as one int, so the four 1-byte
				// values of a byte entry are packed into it little-endian.
				if (tag[1] == 3 && tag[2] == 1)
					header.putShort((short)tag[3]).putShort((short)0);
				else
					header.putInt(tag[3]);
			}
			// putInt(0) ends the directory chain with no next directory, then the whole buffer is
			// written.
			out.write(header.putInt(0).array());
			// Each row copies width * 2 bytes starting at offset + y * rowStride, so any padding
			// at the end of a source row is left out.
			byte[] row = new byte[width * 2];
			for (int y = 0; y < height; y++)
			{
				// An absolute bulk get, so the buffer's position does not move.
				pixels.get((int)offset + y * rowStride, row);
				out.write(row);
			}
		}
	}

	/** The phone's media scanner: a scanned file gets its media store row, and the caller hears of it. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner
	{
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
		{
			// Each path gets a MIME type from its file extension, for example .jpg gives
			// image/jpeg.
			for (String path : paths)
			{
				ContentValues row = new ContentValues();
				row.put(MediaStore.MediaColumns.DATA, path);
				row.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
				// Each file gets a new row in the external files table, and the listener hears of
				// that row's Uri at once, on the calling thread.
				Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
				if (callback != null)
					callback.onScanCompleted(path, uri);
			}
		}
	}

	/** The device's media store: a row keeps the file path (_data) that it is given, as Android 11 and later do, and its media type follows its MIME type. */
	public static class MediaStoreHost extends ContentProvider
	{
		/**
		 * Rows live in this in-memory provider, which onCreate attaches to the host's context.
		 */
		private final FakeMediaProvider m_Store = new FakeMediaProvider();

		@Override
		public boolean onCreate()
		{
			m_Store.attachInfo(getContext(), null);
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			String path = values.getAsString(MediaStore.MediaColumns.DATA);
			ContentValues file = new ContentValues();
			// The caller's values are copied before editing, so the caller's object is left
			// unchanged.
			values = new ContentValues(values);
			if (path != null)
			{
				values.remove(MediaStore.MediaColumns.DATA);
				// The path must lie under external storage: the substring drops that prefix and
				// the slash after it. For example, <storage>/DCIM/100MEDIA/IMAG0001.jpg gives the
				// relative path DCIM/100MEDIA/ and the name IMAG0001.jpg, and _data is written by
				// the update below.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, new File(path).getParent().substring(Environment.getExternalStorageDirectory().getPath().length() + 1) + "/");
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
				file.put(MediaStore.MediaColumns.DATA, path);
			}
			Uri row = m_Store.insert(uri, values);
			Cursor cursor = m_Store.query(row, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
			// An empty cursor gives "" and a null MIME type gives "null"; both fall through to
			// MEDIA_TYPE_NONE.
			String type = cursor.moveToFirst() ? String.valueOf(cursor.getString(0)) : "";
			cursor.close();
			file.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
				: type.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : type.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
			// A second write after the insert sets _data (when it was given) and the media type.
			m_Store.update(row, file, null, null);
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return m_Store.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return m_Store.update(uri, values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return m_Store.delete(uri, selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri)
		{
			return m_Store.getType(uri);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return m_Store.openFile(uri, mode);
		}
	}

	/** Runs the loopers until the condition holds or timeoutMillis pass; tells whether it holds. */
	static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
	{
		// The deadline is in SystemClock uptime, which idleFor moves forward 10 ms each turn
		// alongside the real 10 ms sleep, so the loop ends after about timeoutMillis / 10 turns
		// even if nothing else moves the clock.
		long end = SystemClock.uptimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end)
		{
			// Runs what is due now, then the sleep lets other threads post back, and idleFor runs
			// the tasks that fall due within the next 10 ms.
			shadowOf(Looper.getMainLooper()).idle();
			// the phone's frame draws the window: its views advance their scrolls and animations
			if (s_Started != null)
				s_Started.get().getWindow().getDecorView().draw(new android.graphics.Canvas());
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		// Checked once more after the loop, so a condition that became true on the final turn
		// still counts.
		return condition.getAsBoolean();
	}

	@Test
	public void start() throws Exception
	{
		// The action comes from the "action" system property and is ACTION_MAIN when unset.
		String action = System.getProperty("action", Intent.ACTION_MAIN);
		// "component" names the entry, as a home-screen shortcut does
		Intent intent = new Intent(action);
		if (System.getProperty("component") != null)
			intent.setClassName(RuntimeEnvironment.getApplication(), System.getProperty("component"));
		HTCCamera camera = start(intent, 20000);
		report(camera);
	}

	/** Starts the app for the action and waits up to timeoutMillis for the preview. */
	static HTCCamera start(String action, long timeoutMillis) throws Exception
	{
		return start(new Intent(action), timeoutMillis);
	}

	/** Starts the app for the intent (the caller's action and extras) and waits up to timeoutMillis for the preview. */
	static HTCCamera start(Intent intent, long timeoutMillis) throws Exception
	{
		String action = intent.getAction();
		Context context = RuntimeEnvironment.getApplication();
		// Does nothing once cameras are registered, so parameters left on a device by an earlier
		// step stay in place.
		addCameras(context);
		// the phone's storage and data partition have 4 GB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		ShadowStatFs.registerStats("/data", 1 << 20, 1 << 20, 1 << 20);
		// The media store authority now resolves to MediaStoreHost, so inserts from the app and
		// from the scanner land in one FakeMediaProvider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaStoreHost.class));
		// the user has granted what the app asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// Only MAIN gets the launcher category; other actions resolve by action alone, and the
		// package restriction below keeps resolution inside this app.
		if (Intent.ACTION_MAIN.equals(action))
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalArgumentException("No entry for " + action);
		System.out.println("Launcher: " + action + " -> " + info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> entry = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
		// setup runs the activity through create, start, resume and visible; the controller is
		// kept for idleUntil and close.
		s_Started = Robolectric.buildActivity(entry, intent).setup();
		// The entry activity must be an HTCCamera; an entry of another type fails here with
		// ClassCastException.
		HTCCamera camera = (HTCCamera)s_Started.get();
		long end = SystemClock.uptimeMillis() + timeoutMillis;
		Set<SurfaceView> surfaces = new HashSet<>();
		// Loops until isPreviewStarted is true or the time runs out, and returns the camera either
		// way without reporting a timeout.
		while (!Boolean.TRUE.equals(camera.isPreviewStarted.getValue()) && SystemClock.uptimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Each turn fires the surface callbacks of SurfaceViews that have appeared since the
			// last turn, once each, remembered in surfaces.
			createSurfaces(camera.getWindow().getDecorView(), surfaces);
			camera.getWindow().getDecorView().draw(new android.graphics.Canvas());
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		return camera;
	}

	// The controller of the last start, shared by idleUntil, which draws its window, and close;
	// null before any start and after close.
	private static ActivityController<? extends Activity> s_Started;

	/** The user leaves the app started last: it pauses, stops and is destroyed, and gives the camera back. */
	static void close()
	{
		// Pauses, stops and destroys in that order, then idles the main looper so the work these
		// steps post runs before the next test.
		if (s_Started != null)
			s_Started.pause().stop().destroy();
		s_Started = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The window system gives each shown SurfaceView its surface. */
	static void createSurfaces(View view, Set<SurfaceView> created)
	{
		// A view counts once it is both shown and attached; created.add returns false for a view
		// already handled, so its callbacks never fire twice.
		if (view instanceof SurfaceView && view.isShown() && view.isAttachedToWindow() && created.add((SurfaceView)view))
		{
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView)view).getFakeSurfaceHolder();
			// The callback list is copied, so a callback that adds or removes callbacks while
			// being told does not disturb the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
			// A view not yet laid out has size 0, so width and height are raised to at least 1; in
			// the Display holder a fixed size, if set, replaces them.
			holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				createSurfaces(((ViewGroup)view).getChildAt(i), created);
		}
	}

	static void addCameras(Context context) throws Exception
	{
		CameraManager manager = context.getSystemService(CameraManager.class);
		// an app started again in the same test finds the phone's cameras in place
		if (manager.getCameraIdList().length > 0)
			return;
		// The back camera gets id 0, a 4000x3000 sensor mounted at 90 degrees and a flash; the
		// front camera gets id 1 and a 2560x1920 sensor at 270 degrees.
		for (int facing : new int[] { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT })
		{
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
			setDevice(characteristics, facing == CameraCharacteristics.LENS_FACING_BACK ? new Size(4000, 3000) : new Size(2560, 1920));
			// The same camera is described twice, here to the camera2 manager and below to the
			// camera1 shadow, with the same facing and orientation.
			shadowOf(manager).addCamera(Integer.toString(facing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), characteristics);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraInfo.facing = facing == CameraCharacteristics.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameraInfo.orientation = facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270;
			ShadowCamera.addCameraInfo(cameraInfo.facing, cameraInfo);
			Camera camera = Camera.open(cameraInfo.facing);
			Camera.Parameters parameters = camera.getParameters();
			// Flattened parameters are ';'-separated key=value pairs, and on unflatten the
			// appended keys replace earlier ones of the same name. Only the back camera gets flash
			// modes and nonzsl-dng-raw-supported.
			parameters.unflatten(parameters.flatten() + ";preview-size-values=1920x1080,1440x1080,1280x720,960x720,640x480"
				+ ";picture-size-values=" + (facing == CameraCharacteristics.LENS_FACING_BACK ? "4000x3000,3840x2160,1920x1080,640x480" : "2560x1920,1920x1080,640x480")
				+ ";video-size-values=3840x2160,1920x1080,1280x720,640x480;preferred-preview-size-for-video=1920x1080"
				+ ";jpeg-thumbnail-width=320;jpeg-thumbnail-height=240;jpeg-thumbnail-size-values=320x240,0x0;jpeg-quality=95"
				+ ";focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight"
				+ ";zoom-supported=true;max-zoom=30;zoom=0;max-num-focus-areas=1;max-num-metering-areas=1;scene-mode=auto;scene-mode-values=auto,hdr,night,portrait,landscape"
				+ ";horizontal-view-angle=70.0;vertical-view-angle=55.4;antibanding=auto;antibanding-values=off,50hz,60hz,auto;effect=none;effect-values=none,mono" + (facing == CameraCharacteristics.LENS_FACING_BACK ? ";flash-mode=off;flash-mode-values=off,auto,on,torch;nonzsl-dng-raw-supported=true" : ""));
			// setParameters followed by release leaves these values on the camera shadow, where
			// the app's own open finds them later.
			camera.setParameters(parameters);
			camera.release();
		}
	}

	/** The keys of a camera's characteristics that the app reads. */
	static void setDevice(CameraCharacteristics characteristics, Size max)
	{
		ShadowCameraCharacteristics device = shadowOf(characteristics);
		StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
		// Sizes wider than max are skipped, so the front camera's list leaves out 3840x2160. Each
		// kept size is added three times: as HAL blob, as YUV_420_888 and through the builder's
		// one-argument overload.
		for (Size size : new Size[] { max, new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720), new Size(960, 720), new Size(640, 480) })
		{
			if (size.getWidth() > max.getWidth())
				continue;
			sizes.addOutputSize(0x21 /* HAL BLOB: JPEG */, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
		}
		device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
		device.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		device.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] { CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR });
		// The active array covers the whole max size; Sensor.raw takes the raw frame's length from
		// it.
		device.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, max.getWidth(), max.getHeight()));
		device.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, max);
		device.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
		device.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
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
		// Flash is reported only for the 4000-wide sensor, which is the back camera as addCameras
		// sets it up.
		device.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, max.getWidth() == 4000);
		device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
		device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] { 0 });
		device.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[] { new Size(0, 0), new Size(320, 240) });
	}

	static void report(HTCCamera camera)
	{
		CameraThread thread = camera.getCameraThread();
		ICaptureModeManager modes = camera.getComponentManager().getComponent(ICaptureModeManager.class);
		// A missing camera thread or controller prints false instead of failing, and a missing
		// capture-mode manager prints null below.
		System.out.println("Launcher: camera opened: " + (thread != null && thread.getCameraController() != null));
		System.out.println("Launcher: preview started: " + camera.isPreviewStarted.getValue());
		System.out.println("Launcher: camera mode: " + camera.cameraMode.getValue() + ", camera: " + camera.cameraType.getValue());
		System.out.println("Launcher: capture mode: " + (modes != null ? modes.captureMode.getValue() : null));
		System.out.println("Launcher: capture UI open: " + camera.isCaptureUIOpen.getValue());
	}
}
