/*
 * Wraps a native panorama stitching engine, identified by a `long` handle, in a state machine. The
 * normal path runs Initializing → `prepare` → Ready → `start` → AimingAtFirstFrame →
 * `isFirstFrameAimed` → Capturing → `stop` → Stopped. Delivery of the final JPEG resets the state
 * to Initializing so `prepare` can run again. Native code reports results through static callbacks
 * keyed by handle. These look the engine up in a shared map of weak references and repost the work
 * to the `Handler` of the thread that built the engine. `close` or `finalize` releases the handle
 * and removes the map entry; after that, `checkEngineState` rejects further calls.
 */
package com.htc.camera2.panorama;

import android.graphics.PixelFormat;
import android.os.Handler;

import com.htc.camera2.CameraNativeLibrary;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Panorama+ engine.
 */
final class PanoramaPlusEngine
{
	
	// Constants
	private static final String TAG = "PanoramaPlusEngine";
	/**
	 * Metadata keys take consecutive values from 1 (`METADATA_MAKE`) to 20
	 * (`METADATA_GPS_PROCESSING_METHOD`), each one above the previous, so inserting or reordering
	 * a key shifts every later value.
	 */
	static final int METADATA_MAKE = 1;
	static final int METADATA_MODEL = METADATA_MAKE + 1;
	static final int METADATA_DATETIME = METADATA_MODEL + 1;
	static final int METADATA_APERTURE = METADATA_DATETIME + 1;
	static final int METADATA_FOCAL_LENGTH = METADATA_APERTURE + 1;
	static final int METADATA_ISO = METADATA_FOCAL_LENGTH + 1;
	static final int METADATA_WHITE_BALANCE = METADATA_ISO + 1;
	static final int METADATA_EXPOSURE_TIME = METADATA_WHITE_BALANCE + 1;
	static final int METADATA_EXPOSURE_VALUE = METADATA_EXPOSURE_TIME + 1;
	static final int METADATA_CONTRAST_VALUE = METADATA_EXPOSURE_VALUE + 1;
	static final int METADATA_STATURATION_VALUE = METADATA_CONTRAST_VALUE + 1;
	static final int METADATA_SHARPNESS_VALUE = METADATA_STATURATION_VALUE + 1;
	static final int METADATA_GPS_ALTITUDE = METADATA_SHARPNESS_VALUE + 1;
	static final int METADATA_GPS_ALTITUDE_REF = METADATA_GPS_ALTITUDE + 1;
	static final int METADATA_GPS_LATITUDE = METADATA_GPS_ALTITUDE_REF + 1;
	static final int METADATA_GPS_LATITUDE_REF = METADATA_GPS_LATITUDE + 1;
	static final int METADATA_GPS_LONGITUDE = METADATA_GPS_LATITUDE_REF + 1;
	static final int METADATA_GPS_LONGITUDE_REF = METADATA_GPS_LONGITUDE + 1;
	static final int METADATA_GPS_TIMESTAMP = METADATA_GPS_LONGITUDE_REF + 1;
	static final int METADATA_GPS_PROCESSING_METHOD = METADATA_GPS_TIMESTAMP + 1;
	/**
	 * Native code for the format chosen in `setPreviewFormat` when Android reports `YCbCr_420_SP`.
	 */
	private static final int PREVIEW_FORMAT_NV21 = 1;
	/**
	 * Sensor type codes handed to `updateSensorValues`: gyroscope is 1 and accelerometer is 2.
	 */
	private static final int SENSOR_GYROSCOPE = 1;
	private static final int SENSOR_ACCELEROMETER = SENSOR_GYROSCOPE + 1;

	
	// Orientations
	static final int ORIENTATION_LANDSCAPE = 0;
	/**
	 * Orientation values run from 0 (landscape) to 3 (reverse portrait), each one above the
	 * previous.
	 */
	static final int ORIENTATION_REVERSE_LANDSCAPE = ORIENTATION_LANDSCAPE + 1;
	static final int ORIENTATION_PORTRAIT = ORIENTATION_REVERSE_LANDSCAPE + 1;
	static final int ORIENTATION_REVERSE_PORTRAIT = ORIENTATION_PORTRAIT + 1;
	
	
	
	// Frame level information
	public static final class FrameLevelInfo
	{
		/** Number of frames */
		public final int frameCount;
		/** Elevation angle */
		public final int elevationAngle;
		/**
		 * Built by `prepare`, which pairs entry i of the native frame-count array with entry i of
		 * the elevation-angle array.
		 */
		public FrameLevelInfo(int frameCount, int elevationAngle)
		{
			this.frameCount = frameCount;
			this.elevationAngle = elevationAngle;
		}
	};
	
	
	// State
	public enum State
	{
		/**
		 * Initializing is both the starting state and the state restored after the final JPEG is
		 * delivered; Closed is set only by `close`.
		 */
		Initializing,
		Ready,
		AimingAtFirstFrame,
		Capturing,
		Stopped,
		Closed,
	};
	
	
	// Private static members
	private static final Hashtable<Long, WeakReference<PanoramaPlusEngine>> m_NativeEngineMap = new Hashtable<Long, WeakReference<PanoramaPlusEngine>>();
	
	
	// Private members
	private PictureCallback m_FinalJpegCallback;
	/**
	 * Null until the first `prepare`; each later `prepare` replaces the array.
	 */
	private FrameLevelInfo[] m_FrameLevelInfos;
	/**
	 * Created in the constructor with the no-argument `Handler`, so it posts to the looper of the
	 * constructing thread, and every public callback runs there.
	 */
	private final Handler m_Handler;
	/**
	 * Zero means no native engine; `close` and `finalize` reset it to zero, and `checkEngineState`
	 * tests for that.
	 */
	private long m_NativeEngine;
	/**
	 * The three callbacks are set together by `stop` and cleared as their results are delivered or
	 * rejected.
	 */
	private PictureCallback m_PreviewPictureCallback;
	private ProgressCallback m_StitchingProgressCallback;
	private State m_State = State.Initializing;
	
	
	// Call-back interface for picture
	public interface PictureCallback
	{
		/**
		 * Called on the handler thread with the bytes native code produced.
		 */
		void onPictureReceived(PanoramaPlusEngine engine, byte[] data);
	};
	
	
	// Call-back interface for stitching progress
	public interface ProgressCallback
	{
		void onProgressChanged(PanoramaPlusEngine engine, int progress);
	};
	

	// Constructor
	public PanoramaPlusEngine(long stitchingHeap, int heapSize)
	{
		// create native engine
		m_NativeEngine = createNativeEngine(stitchingHeap, heapSize);
		// A zero handle from native code signals that creation failed, and the constructor aborts
		// before registering anything.
		if(m_NativeEngine == 0)
			throw new RuntimeException("Fail to create panorama+ engine");
		// Registration lets the static callbacks find this instance by handle; the weak reference
		// keeps the map from holding the engine alive, so `finalize` can still run.
		synchronized(m_NativeEngineMap)
		{
			m_NativeEngineMap.put(m_NativeEngine, new WeakReference<PanoramaPlusEngine>(PanoramaPlusEngine.this));
		}
		
		// create handler
		m_Handler = new Handler();
		
		// set default colours
		setLongLatLineColor(0, 0, 0, 0);
		// The default colours are sent to native code only after the handle exists, since both
		// setters pass it straight through.
		setMaskColor(128, 128, 128);
	}
	
	
	//  Load libraries
	static
	{
		// The camera native library is initialised before this class's native `initialize`, which
		// runs once when the class loads.
		CameraNativeLibrary.initialize();
		PanoramaPlusEngine.initialize();
	}
	
	
	// Check state
	private void checkEngineState()
	{
		// Used by most public methods so that calls after `close` fail with an exception instead
		// of passing a zero handle to native code.
		if(m_NativeEngine == 0)
			throw new RuntimeException("Panorama+ engine is closed");
	}
	
	
	// Close engine
	public void close()
	{
		// Closing twice only logs a warning.
		if(m_NativeEngine != 0)
		{
			// Every `State` value is listed explicitly, so the default branch is reached only by a
			// value not listed here.
			switch(m_State)
			{
				case Initializing:
				case Ready:
				case AimingAtFirstFrame:
				case Capturing:
				case Stopped:
				{
					LOG.V(TAG, "close()");
					// The native engine is released first, then the map entry is removed so late
					// native callbacks for this handle find nothing, and the handle is zeroed so
					// later calls fail in `checkEngineState`.
					closeNativeEngine(m_NativeEngine);
					synchronized(m_NativeEngineMap)
					{
						m_NativeEngineMap.remove(m_NativeEngine);
					}
					m_NativeEngine = 0;
					m_State = State.Closed;
					break;
				}
				case Closed:
					break;
				default:
				{
					LOG.E(TAG, "close() - Fail to close engine, current state is " + m_State);
					throw new RuntimeException("Fail to close engine, current state is " + m_State);
				}
			}
		}
		else
			LOG.W(TAG, "close() - Engine is already closed");
	}
	
	
	// Clean-up
	@Override
	protected void finalize() throws Throwable
	{
		// Releases engines that were never closed, in the same order as `close`, but leaves
		// `m_State` unchanged.
		if(m_NativeEngine != 0)
		{
			closeNativeEngine(m_NativeEngine);
			synchronized(m_NativeEngineMap)
			{
				m_NativeEngineMap.remove(m_NativeEngine);
			}
			m_NativeEngine = 0;
		}
		super.finalize();
	}
	
	
	// Final JPEG call-back
	private static void finalPictureCallback(long nativeEngine, final byte[] data)
	{
		// The map lock is shared with the constructor, `close` and `finalize`, so lookup and
		// removal cannot interleave with registration or release.
		synchronized(m_NativeEngineMap)
		{
			// get engine
			WeakReference<PanoramaPlusEngine> engineRef = m_NativeEngineMap.get(nativeEngine);
			if(engineRef != null)
			{
				// report JPEG
				final PanoramaPlusEngine engine = engineRef.get();
				// A cleared weak reference means the engine was collected, and its stale entry is
				// dropped.
				if(engine != null)
				{
					LOG.V(TAG, "finalPictureCallback() - Final JPEG call-back received, schedule call-back to original thread");
					// `post` returns false when the target looper is exiting; the picture is then
					// only logged and never delivered.
					if(!engine.m_Handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							engine.finalPictureCallback(data);		
						}
					}))
						LOG.E(TAG, "finalPictureCallback() - Fail to dispatch call-back to original thread");
				}
				else
					m_NativeEngineMap.remove(nativeEngine);
			}
		}
	}
	/**
	 * Runs on the handler thread and delivers the final JPEG only while the state is Stopped; in
	 * any other state it discards the callback without calling it.
	 */
	private void finalPictureCallback(byte[] data)
	{
		// check state
		if(m_FinalJpegCallback == null)
			LOG.W(TAG, "finalPictureCallback() - No call-back");
		else if(m_State != State.Stopped)
		{
			LOG.E(TAG, "finalPictureCallback() - Current state is " + m_State);
			m_FinalJpegCallback = null;
		}
		else
		{
			// The state is set before the callback runs, so the callback can already call
			// `prepare` again. The progress callback is also cleared, so later progress reports
			// only log "No call-back".
			m_State = State.Initializing;
			m_FinalJpegCallback.onPictureReceived(this, data);
			m_FinalJpegCallback = null;
			m_StitchingProgressCallback = null;
		}
	}
	
	
	// Get current device rotation
	public void getCurrentRotation(DeviceRotation result)
	{
		// The native call fills in the caller's `DeviceRotation` object rather than returning a
		// new one.
		checkEngineState();
		if(result == null)
		{
			Debugger.printArgumentNullLog("rotation");
			throw new IllegalArgumentException();
		}
		getCurrentRotation(m_NativeEngine, result);
	}
	
	
	// Get information of frame levels
	public FrameLevelInfo[] getFrameLevelInfos()
	{
		// Returns null if `prepare` has never run.
		return m_FrameLevelInfos;
	}
	
	
	// Get native engine handle
	public long getNativeEngine()
	{
		return m_NativeEngine;
	}
	
	
	// Get state
	public State getState()
	{
		return m_State;
	}
	
	
	// Check first frame aimed
	public boolean isFirstFrameAimed()
	{
		checkEngineState();
		// The native check is made only while aiming, and only a true result moves the state to
		// Capturing; in Capturing or any other state this returns false without asking native
		// code.
		if(m_State == State.AimingAtFirstFrame && isFirstFrameAimed(m_NativeEngine))
		{
			m_State = State.Capturing;
			return true;
		}
		return false;
	}
	
	
	// Prepare engine
	public void prepare()
	{
		// check state
		checkEngineState();
		// `prepare` accepts Initializing (first use or after the final JPEG) and Stopped (after a
		// `stop` whose final JPEG has not arrived).
		if(m_State != State.Initializing && m_State != State.Stopped)
			throw new RuntimeException("Current state is " + m_State);
		
		// prepare
		LOG.V(TAG, "prepare()");
		prepare(m_NativeEngine);
		m_State = State.Ready;
		
		// query frame level information
		int[] frameCounts = getFrameLevelCounts(m_NativeEngine);
		int[] elevationAngles = getFrameLevelElevationAngles(m_NativeEngine, frameCounts.length);
		m_FrameLevelInfos = new FrameLevelInfo[frameCounts.length];
		for(int i = m_FrameLevelInfos.length - 1 ; i >= 0 ; --i)
			m_FrameLevelInfos[i] = new FrameLevelInfo(frameCounts[i], elevationAngles[i]);
	}
	
	
	// Preview picture call-back
	private static void previewPictureCallback(long nativeEngine, final byte[] data)
	{
		synchronized(m_NativeEngineMap)
		{
			// get engine
			WeakReference<PanoramaPlusEngine> engineRef = m_NativeEngineMap.get(nativeEngine);
			if(engineRef != null)
			{
				// report picture
				final PanoramaPlusEngine engine = engineRef.get();
				if(engine != null)
				{
					LOG.V(TAG, "previewPictureCallback() - Preview call-back received, schedule call-back to original thread");
					if(!engine.m_Handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							engine.previewPictureCallback(data);		
						}
					}))
						LOG.E(TAG, "previewPictureCallback() - Fail to dispatch call-back to original thread");
				}
				else
					m_NativeEngineMap.remove(nativeEngine);
			}
		}
	}
	/**
	 * Preview pictures follow the same Stopped-only rule as the final JPEG but leave the state
	 * unchanged, so the final JPEG can still be accepted afterwards.
	 */
	private void previewPictureCallback(byte[] data)
	{
		// check state
		if(m_PreviewPictureCallback == null)
			LOG.W(TAG, "previewPictureCallback() - No call-back");
		else if(m_State != State.Stopped)
		{
			LOG.E(TAG, "previewPictureCallback() - Current state is " + m_State);
			m_PreviewPictureCallback = null;
		}
		else
		{
			m_PreviewPictureCallback.onPictureReceived(this, data);
			m_PreviewPictureCallback = null;
		}
	}
	
	
	// Set format of preview frame
	public void setPreviewFormat(int previewFormat, int previewWidth, int previewHeight, float horizonalViewAngle, float verticalViewAngle)
	{
		checkEngineState();
		switch(previewFormat)
		{
			// Only `YCbCr_420_SP` is accepted and is translated to the native NV21 code; any other
			// format throws.
			case PixelFormat.YCbCr_420_SP:
				setPreviewFormat(m_NativeEngine, PREVIEW_FORMAT_NV21, previewWidth,
						previewHeight, horizonalViewAngle, verticalViewAngle);
				break;
			default:
			{
				LOG.E(TAG, "setPreviewFormat() - Unknown format : " + previewFormat);
				throw new RuntimeException("Unknown format : " + previewFormat);
			}
		}
	}
	
	
	// Set cache directory
	public void setCacheDirectory(String cacheDirectory)
	{
		checkEngineState();
		setCacheDirectory(m_NativeEngine, cacheDirectory);
	}
	
	
	// Set prefix of final image name
	public void setImageNamePrefix(String imageNamePrefix)
	{
		checkEngineState();
		setImageNamePrefix(m_NativeEngine, imageNamePrefix);
	}
	
	
	// Start
	public void start()
	{
		checkEngineState();
		// `start` is allowed only straight after `prepare`; the engine then waits for the first
		// frame to be aimed.
		if(m_State != State.Ready)
			throw new RuntimeException("Current state is " + m_State);
		LOG.V(TAG, "start()");
		start(m_NativeEngine);
		m_State = State.AimingAtFirstFrame;
	}
	
	
	// Stitching progress call-back
	private static void stitchingProgressCallback(long nativeEngine, final int progress)
	{
		synchronized(m_NativeEngineMap)
		{
			// get engine
			WeakReference<PanoramaPlusEngine> engineRef = m_NativeEngineMap.get(nativeEngine);
			if(engineRef != null)
			{
				// report progress
				final PanoramaPlusEngine engine = engineRef.get();
				if(engine != null)
				{
					LOG.V(TAG, "stitchingProgressCallback() - Progress call-back received, schedule call-back to original thread");
					if(!engine.m_Handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							engine.stitchingProgressCallback(progress);		
						}
					}))
						LOG.E(TAG, "stitchingProgressCallback() - Fail to dispatch call-back to original thread");
				}
				else
					m_NativeEngineMap.remove(nativeEngine);
			}
		}
	}
	/**
	 * Unlike the picture callbacks, the progress callback stays set after each report, so every
	 * progress step while Stopped reaches it.
	 */
	private void stitchingProgressCallback(int progress)
	{
		// check state
		if(m_StitchingProgressCallback == null)
			LOG.W(TAG, "stitchingProgressCallback() - No call-back");
		else if(m_State != State.Stopped)
		{
			LOG.E(TAG, "stitchingProgressCallback() - Current state is " + m_State);
			m_StitchingProgressCallback = null;
		}
		else
			m_StitchingProgressCallback.onProgressChanged(this, progress);
	}
	
	
	// Stop
	public void stop(boolean stitching, ProgressCallback progressCb,
			PictureCallback previewPictureCb, PictureCallback finalPictureCb)
	{
		checkEngineState();
		// `stop` is accepted from Ready, AimingAtFirstFrame or Capturing. The callbacks are stored
		// before the native stop call so they are in place whenever its results are posted back.
		switch(m_State)
		{
			case Ready:
			case AimingAtFirstFrame:
			case Capturing:
			{
				LOG.W(TAG, "stop()");
				m_PreviewPictureCallback = previewPictureCb;
				m_FinalJpegCallback = finalPictureCb;
				m_StitchingProgressCallback = progressCb;
				stop(m_NativeEngine, stitching);
				m_State = State.Stopped;
				break;
			}
			default:
				throw new RuntimeException("Current state is " + m_State);
		}
	}
	
	
	// Update preview frame
	public boolean updatePreviewFrame(byte[] data)
	{
		// check state
		checkEngineState();
		// Frames are accepted only after `isFirstFrameAimed` has returned true; the boolean result
		// comes straight from native code.
		if(m_State != State.Capturing)
			throw new RuntimeException("Current state is " + m_State);
		if(data == null)
		{
			Debugger.printArgumentNullLog("frame");
			throw new IllegalArgumentException();
		}
		
		// update
		return updatePreviewFrame(m_NativeEngine, data);
	}
	
	
	// Update accelerometer values
	public void updateAccelerometerValues(float[] values, long timeStampInNs)
	{
		// check state
		checkEngineState();
		// Outside Ready, AimingAtFirstFrame and Capturing, sensor readings are dropped with a
		// warning instead of an exception, so sensor listeners may keep running across state
		// changes.
		switch(m_State)
		{
			case Ready:
			case AimingAtFirstFrame:
			case Capturing:
				break;
			default:
			{
				LOG.W(TAG, "updateAccelerometerValues() - Current state is " + m_State);
				return;
			}
		}
		
		// update values
		if(values == null)
		{
			Debugger.printArgumentNullLog("values");
			throw new IllegalArgumentException();
		}
		// Exactly four values are required; any other length throws before native code is called.
		if(values.length != 4)
			throw new IllegalArgumentException();
		updateSensorValues(m_NativeEngine, SENSOR_ACCELEROMETER, values);
	}
	
	
	// Update gyroscope values
	public void updateGyroscopeValues(float[] values, long timeStampInNs)
	{
		// check state
		checkEngineState();
		switch(m_State)
		{
			case Ready:
			case AimingAtFirstFrame:
			case Capturing:
				break;
			default:
			{
				LOG.W(TAG, "updateGyroscopeValues() - Current state is " + m_State);
				return;
			}
		}
		
		// update values
		if(values == null)
		{
			Debugger.printArgumentNullLog("values");
			throw new IllegalArgumentException();
		}
		if(values.length != 4)
			throw new IllegalArgumentException();
		double duration = (System.nanoTime() - timeStampInNs) / 1000000.0;
		updateSensorValues(m_NativeEngine, SENSOR_GYROSCOPE, values);
	}
	
	
	
	// Set metadata from JPEG
	public void setMetadata(byte[] jpegData)
	{
		// This setter and the ones below pass the current handle straight to native code without
		// the `checkEngineState` call the other public methods make.
		setMetadata(m_NativeEngine, jpegData);
	}
	
	
	// Set colour of frame indicator
	public void setFrameIndicatorColor(int a, int r, int g, int b)
	{
		setFrameIndicatorColor(m_NativeEngine, a, r, g, b);
	}
	
	
	// Set size of frame indicator
	public void setFrameIndicatorSize(int width, int height)
	{
		setFrameIndicatorSize(m_NativeEngine, width, height);
	}
	
	
	// Set colour of mask
	public void setMaskColor(int r, int g, int b)
	{
		setMaskColor(m_NativeEngine, r, g, b);
	}
	
	
	// Set color of long/lang line
	public void setLongLatLineColor(int a, int r, int g, int b)
	{
		setLongLatLineColor(m_NativeEngine, a, r, g, b);
	}
	
	
	// Set orientation to be correct with UI
	public void setOrientation(int orientation)
	{
		setOrientation(m_NativeEngine, orientation);
	}
	
	
	// Set smoothing parameters for the gyroscope
	public void setGyroParameters(float filterCutoff,float hyperSensitiveScale)
	{
		setGyroParameters(m_NativeEngine, filterCutoff, hyperSensitiveScale);
	}
	
	
	
	// Initialize native library
	private static native void initialize();
	
	
	// Create native engine
	private static native long createNativeEngine(long stitchingHeap, int heapSize);
	
	
	// Close native engine
	private static native void closeNativeEngine(long engine);
	
	
	// Start
	private static native void start(long engine);
	
	
	// Prepare
	private static native void prepare(long engine);
	
	
	// Query information of frame levels
	private static native int[] getFrameLevelCounts(long engine);
	/**
	 * Takes the count from `getFrameLevelCounts` so `prepare` can index both arrays together.
	 */
	private static native int[] getFrameLevelElevationAngles(long engine, int frameLevelCount);
	
	
	// Check first frame aimed
	private static native boolean isFirstFrameAimed(long engine);
	
	
	// Stop
	private static native void stop(long engine, boolean stitching);
	
	
	// Get current device rotation
	private static native void getCurrentRotation(long engine, DeviceRotation result);
	
	
	// Set metadata
	private static native void setMetadata(long engine, byte[] jpegData);
	
	
	// Set preview format
	private static native void setPreviewFormat(long engine,
			int format, int width, int height, float horizontalViewAngle, float verticalViewAngle);
	
	
	// Set cache directory
	private static native void setCacheDirectory(long engine, String cacheDirectory);
	
	
	// Set prefix of final image name
	private static native void setImageNamePrefix(long engine, String imageNamePrefix);
	
	
	// Update preview frame
	private static native boolean updatePreviewFrame(long engine, byte[] frame);
	
	
	// Updating sensor values
	private static native void updateSensorValues(long engine,
			int sensorType, float[] values);
	
	
	// Set colour of frame indicator
	private static native void setFrameIndicatorColor(long engine,
			int a, int r, int g, int b);
	
	
	// Set size of frame indicator
	private static native void setFrameIndicatorSize(long engine,
			int width, int height);
	
	
	// Set colour of mask
	private static native void setMaskColor(long engine,
			int r, int g, int b);
	
	
	// Set color of long/lang line
	private static native void setLongLatLineColor(long engine,
			int a, int r, int g, int b);
	 
	
	// Set orientation to be correct with UI
	private static native void setOrientation(long engine, int orientation);
	
	
	// Set smoothing parameters for the gyroscope
	private static native void setGyroParameters(long engine, float cutoffFrequency, float sampleTime);
}
