package com.htc.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Camera parameters for the camera2 path: a key-value map in the flattened "k=v;k=v" form of the
 * legacy camera parameters, read from a cached string or built from the camera characteristics.
 */
public class HTCCameraParameter
{
	private static final String TAG = "HTCCameraParameter";

	// Parameter values.
	private final HashMap<String, String> m_Map = new HashMap<String, String>();

	// Names of the camera2 effect modes, by mode value.
	static final String[] EFFECT_MODES = { "none", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua" };


	/**
	 * Initialize empty parameters, filled later by {@link #unflatten(String)}.
	 */
	public HTCCameraParameter()
	{
	}


	/**
	 * Initialize parameters from the characteristics of the camera with the facing of given type.
	 * @param cameraType Camera type.
	 */
	public HTCCameraParameter(CameraType cameraType)
	{
		int facing = (cameraType.isFrontCamera() ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
		try
		{
			CameraManager cameraManager = (CameraManager)CameraApplication.current().getSystemService(Context.CAMERA_SERVICE);
			for (String cameraId : cameraManager.getCameraIdList())
			{
				CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
				Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
				if (lensFacing == null || lensFacing != facing)
					continue;
				setup(chars);
				break;
			}
		}
		catch (CameraAccessException ex)
		{
			LOG.E(TAG, "HTCCameraParameter() - Fail to get characteristics of " + cameraType, ex);
		}
	}


	// Fill values from camera characteristics.
	private void setup(CameraCharacteristics chars)
	{
		// sizes
		StreamConfigurationMap configs = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (configs != null)
		{
			Size[] previewSizes = configs.getOutputSizes(SurfaceTexture.class);
			Size[] pictureSizes = configs.getOutputSizes(ImageFormat.JPEG);
			putSizes("preview-size", previewSizes, false);
			putSizes("picture-size", pictureSizes, true);
			putSizes("video-size", configs.getOutputSizes(MediaRecorder.class), false);
		}
		putSizes("jpeg-thumbnail-size", chars.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES), true);

		// flash
		Boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		if (hasFlash != null && hasFlash)
		{
			m_Map.put("flash-mode-values", "off,auto,on,torch");
			m_Map.put("flash-mode", "off");
		}

		// modes
		putModes("focus-mode", chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
			new String[]{ "fixed", "auto", "macro", "continuous-video", "continuous-picture", "edof" }, "auto");
		putModes("whitebalance", chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
			new String[]{ null, "auto", "incandescent", "fluorescent", "warm-fluorescent", "daylight", "cloudy-daylight", "twilight", "shade" }, "auto");
		putModes("effect", chars.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS), EFFECT_MODES, "none");
		putModes("antibanding", chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES),
			new String[]{ "off", "50hz", "60hz", "auto" }, "auto");
		putModes("scene-mode", chars.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES),
			new String[]{ "auto", null, "action", "portrait", "landscape", "night", "night-portrait", "theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks", "sports", "party", "candlelight", "barcode", null, "hdr" }, "auto");

		// exposure compensation
		Range<Integer> evRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		Rational evStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		if (evRange != null && evStep != null)
		{
			m_Map.put("min-exposure-compensation", String.valueOf(evRange.getLower()));
			m_Map.put("max-exposure-compensation", String.valueOf(evRange.getUpper()));
			m_Map.put("exposure-compensation-step", String.valueOf(evStep.floatValue()));
			m_Map.put("exposure-compensation", "0");
		}

		// zoom, in steps of 0.1x
		Float maxDigitalZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		if (maxDigitalZoom != null && maxDigitalZoom > 1f)
		{
			m_Map.put("zoom-supported", "true");
			m_Map.put("max-zoom", String.valueOf(Math.round((maxDigitalZoom - 1f) * 10)));
		}
	}


	// Put "key-values" with the sizes and "key" with the first or the largest size.
	private void putSizes(String key, Size[] sizes, boolean largest)
	{
		if (sizes == null || sizes.length == 0)
			return;
		StringBuilder values = new StringBuilder();
		Size selected = sizes[0];
		for (Size size : sizes)
		{
			if (values.length() > 0)
				values.append(',');
			values.append(size.getWidth()).append('x').append(size.getHeight());
			if (largest && (long)size.getWidth() * size.getHeight() > (long)selected.getWidth() * selected.getHeight())
				selected = size;
		}
		m_Map.put(key + "-values", values.toString());
		m_Map.put(key, selected.getWidth() + "x" + selected.getHeight());
	}


	// Put "key-values" with the names of the modes and "key" with the default one (or the first).
	private void putModes(String key, int[] modes, String[] names, String defaultMode)
	{
		if (modes == null || modes.length == 0)
			return;
		List<String> values = new ArrayList<String>();
		for (int mode : modes)
		{
			if (mode >= 0 && mode < names.length && names[mode] != null && !values.contains(names[mode]))
				values.add(names[mode]);
		}
		if (values.isEmpty())
			return;
		m_Map.put(key + "-values", join(values));
		m_Map.put(key, values.contains(defaultMode) ? defaultMode : values.get(0));
	}


	// Join values with commas.
	private static String join(List<String> values)
	{
		StringBuilder builder = new StringBuilder();
		for (String value : values)
		{
			if (builder.length() > 0)
				builder.append(',');
			builder.append(value);
		}
		return builder.toString();
	}


	/**
	 * Read parameters from the flattened "k=v;k=v" form.
	 * @param flattened Flattened parameters.
	 */
	public void unflatten(String flattened)
	{
		m_Map.clear();
		if (flattened == null)
			return;
		for (String entry : flattened.split(";"))
		{
			int index = entry.indexOf('=');
			if (index < 0)
				continue;
			m_Map.put(entry.substring(0, index), entry.substring(index + 1));
		}
	}


	/**
	 * Get parameter value, or null if it is not set.
	 */
	public String get(String key)
	{
		return m_Map.get(key);
	}


	/**
	 * Get parameter value as integer; a missing or non-numeric value throws NumberFormatException.
	 */
	public int getInt(String key)
	{
		return Integer.parseInt(m_Map.get(key));
	}


	// Get parameter value as float.
	private float getFloat(String key)
	{
		return Float.parseFloat(m_Map.get(key));
	}


	// Parse "WxH"; null if it is not a size.
	private static Size parseSize(String str)
	{
		if (str == null)
			return null;
		int index = str.indexOf('x');
		if (index < 0)
			return null;
		try
		{
			return new Size(Integer.parseInt(str.substring(0, index)), Integer.parseInt(str.substring(index + 1)));
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}


	// Parse comma-separated sizes; null if not set.
	private List<Size> getSizeList(String key)
	{
		String str = m_Map.get(key);
		if (str == null)
			return null;
		List<Size> sizes = new ArrayList<Size>();
		for (String item : str.split(","))
		{
			Size size = parseSize(item);
			if (size != null)
				sizes.add(size);
		}
		return sizes;
	}


	// Parse comma-separated strings; null if not set.
	private List<String> getStringList(String key)
	{
		String str = m_Map.get(key);
		if (str == null)
			return null;
		List<String> values = new ArrayList<String>();
		for (String item : str.split(","))
			values.add(item);
		return values;
	}


	// Size getters
	public Size getPreviewSize()
	{
		return parseSize(m_Map.get("preview-size"));
	}
	public Size getPictureSize()
	{
		return parseSize(m_Map.get("picture-size"));
	}
	public Size getJpegThumbnailSize()
	{
		return parseSize(m_Map.get("jpeg-thumbnail-size"));
	}
	public List<Size> getSupportedPreviewSizes()
	{
		return getSizeList("preview-size-values");
	}
	public List<Size> getSupportedVideoSizes()
	{
		return getSizeList("video-size-values");
	}
	public List<Size> getSupportedJpegThumbnailSizes()
	{
		return getSizeList("jpeg-thumbnail-size-values");
	}


	// Mode getters
	public String getFlashMode()
	{
		return m_Map.get("flash-mode");
	}
	public List<String> getSupportedFlashModes()
	{
		return getStringList("flash-mode-values");
	}
	public String getFocusMode()
	{
		return m_Map.get("focus-mode");
	}
	public List<String> getSupportedFocusModes()
	{
		return getStringList("focus-mode-values");
	}
	public List<String> getSupportedWhiteBalance()
	{
		return getStringList("whitebalance-values");
	}
	public List<String> getSupportedColorEffects()
	{
		return getStringList("effect-values");
	}
	public List<String> getSupportedAntibanding()
	{
		return getStringList("antibanding-values");
	}
	public List<String> getSupportedSceneModes()
	{
		return getStringList("scene-mode-values");
	}


	// Exposure compensation and zoom getters
	public int getExposureCompensation()
	{
		return getInt("exposure-compensation");
	}
	public int getMinExposureCompensation()
	{
		return getInt("min-exposure-compensation");
	}
	public int getMaxExposureCompensation()
	{
		return getInt("max-exposure-compensation");
	}
	public float getExposureCompensationStep()
	{
		return getFloat("exposure-compensation-step");
	}
	public int getMaxZoom()
	{
		return getInt("max-zoom");
	}
}
