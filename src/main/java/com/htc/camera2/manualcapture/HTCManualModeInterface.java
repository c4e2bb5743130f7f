/*
 * Turns manual-mode values (color temperature, exposure compensation, focus step, ISO, shutter),
 * held as Rational, into camera controller calls, and builds each supported-value list from
 * controller limits or the camera config file. Every apply method goes through setCameraParameter,
 * which sends each key to its own controller setter. Parameters reach the camera through
 * doSetCameraParameters only when applyImmediately is true, so callers stage keys with false and
 * flush with the last call. Exposure steps and the driver exposure range are computed once and
 * then reused. While manual mode is enabled, a preview-start handler switches the scene to
 * "manual" and reports the parameter change.
 */
package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraConfigFileReader;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.LOG;
import com.htc.camera2.Range;
import com.htc.camera2.Rational;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Manual mode interface implementation for HTC camera. */
public class HTCManualModeInterface extends BaseManualModeInterface
{

	// Constants
	private final float[] DEFAULT_EXPOSURE_COMPS = { -2.0f, -1.7f, -1.3f, -1.0f, -0.7f, -0.3f, 0.0f, 0.3f, 0.7f, 1.0f, 1.3f, 1.7f, 2.0f };

	// Private fields
	private float m_ExposureLength;
	/**
	 * Driver exposure-level range, computed on the first exposureValueMappingToDriver call that
	 * has a controller and reused after that; null means it is not yet computed, and
	 * m_ExposureLength holds its width.
	 */
	private Range<Integer> m_ExposureRange;
	/**
	 * Set in initializeOverride and may stay null, in which case every scene switch in this class
	 * is skipped.
	 */
	private ISceneController m_SceneController;

	// Cached exposure compensation steps
	private float[] EXPOSURE_COMPS_STEPS;


	/**
	 * Initialize new HTCManualModeInterface instance.
	 * @param name Component name.
	 * @param cameraThread Camera thread.
	 */
	public HTCManualModeInterface(String name, CameraThread cameraThread)
	{
		super(name, cameraThread);
	}


	// Apply parameters to camera by calling doSetCameraParameters().
	@Override
	protected void applyCameraParameters()
	{
		this.setCameraParameter();
	}


	// Apply color temperature by camera controller.
	@Override
	protected void applyColorTemp(Rational value, boolean applyImmediately)
	{
		if (value != null)
		{
			// The temperature travels in "wb-ct", staged without a flush, while white balance
			// stays "auto" in both branches; only the second call may flush, so both keys reach
			// the camera together. A null value sends "-1".
			this.setCameraParameter("wb-ct", String.format(Locale.US, "%d", value.toInteger()), false);
			this.setCameraParameter("white-balance", "auto", applyImmediately);
		}
		else
		{
			this.setCameraParameter("wb-ct", "-1", false);
			this.setCameraParameter("white-balance", "auto", applyImmediately);
		}
	}


	// Apply exposure compensation by set "exp-comp" camera parameter.
	@Override
	protected void applyExposureComp(Rational value, boolean applyImmediately)
	{
		if (value != null)
		{
			// The EV value is converted to an integer driver level before sending; a null value
			// sends level 0.
			int driverValue = this.exposureValueMappingToDriver(value.toDouble());
			LOG.V(TAG, "applyExposureComp() - value: ", value.toDouble(), ", driverValue: ", driverValue);
			this.setCameraParameter("exp-comp", String.format(Locale.US, "%d", driverValue), applyImmediately);
		}
		else
			this.setCameraParameter("exp-comp", "0", applyImmediately);
	}


	// Apply focus steps by set "focus" camera parameter.
	@Override
	protected void applyFocusStep(Rational value, boolean applyImmediately)
	{
		// A null value sends "-1" in place of a step.
		if (value != null)
			this.setCameraParameter("focus", String.format(Locale.US, "%d", value.toInteger()), applyImmediately);
		else
			this.setCameraParameter("focus", "-1", applyImmediately);
	}


	// Apply ISO speed by set "iso-st" and "iso" camera parameters.
	@Override
	protected void applyISOSpeed(Rational value, boolean applyImmediately)
	{
		// The ISO value is staged under "iso-st" without a flush, and the following "iso" write
		// carries applyImmediately, so any flush happens after both keys are set.
		if (value != null)
			this.setCameraParameter("iso-st", String.format(Locale.US, "%d", value.toInteger()), false);
		else
			this.setCameraParameter("iso-st", "-1", false);
		this.setCameraParameter("iso", "auto", applyImmediately);
	}


	// Apply shutter speed by set "shutter" camera parameter.
	@Override
	protected void applyShutterSpeed(Rational value, boolean applyImmediately)
	{
		// Formatted with eight decimals in the US locale so the separator is always a dot, for
		// example 1/30 gives "0.03333333"; a null value sends "-1".
		if (value != null)
			this.setCameraParameter("shutter", String.format(Locale.US, "%01.8f", value.toDouble()), applyImmediately);
		else
			this.setCameraParameter("shutter", "-1", applyImmediately);
	}


	// Get exposure driver value
	private int exposureValueMappingToDriver(double value)
	{
		// Maps an EV value linearly from the span of the exposure step list onto the driver level
		// range, computing and caching that range on the first call.
		float[] exposureComps = this.createExposureSteps();
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.E(TAG, "exposureValueMappingToDriver() - No camera controller");
			return 0;
		}
		float fCameraExpCompStep = cameraController.getExposureCompensationSetp();
		// Computed once, so later changes to the controller limits are not picked up.
		if (m_ExposureRange == null)
		{
			int cameraMinExp = getCameraParameter("exp-comp-min", -12);
			int cameraMaxExp = getCameraParameter("exp-comp-max", 12);

			// Pre-calculate exposure range if we haven't got one
			if (fCameraExpCompStep != 0.0f)
			{
				// Narrows the driver limits to the levels the step list actually reaches, so the
				// ends of the list map onto the ends of the range; for example, with step 0.5,
				// first value -2 and camera minimum -12, the minimum becomes -4.
				if (exposureComps[0] / fCameraExpCompStep > (float) cameraMinExp)
					cameraMinExp = (int) (exposureComps[0] / fCameraExpCompStep);
				if (exposureComps[exposureComps.length - 1] / fCameraExpCompStep < (float) cameraMaxExp)
					cameraMaxExp = (int) (exposureComps[exposureComps.length - 1] / fCameraExpCompStep);
			}
			m_ExposureRange = new Range<>(cameraMinExp, cameraMaxExp);
			// The return formula maps the list's first value to the range minimum and its last
			// value to minimum plus this width. Example with steps -2..2 and range -12..12 (width
			// 24): value 1.0 gives -12 - (-3 * 24 / 4) = 6.
			m_ExposureLength = m_ExposureRange.maximum - m_ExposureRange.minimum;
		}
		// Get driver exposure value
		return (int) Math.round(m_ExposureRange.minimum - ((exposureComps[0] - value) * m_ExposureLength / (exposureComps[exposureComps.length - 1] - exposureComps[0])));
	}


	// Get camera parameter value
	private int getCameraParameter(String param, int def)
	{
		// The caller must be on the thread that threadAccessCheck requires. Keys with a dedicated
		// controller getter go to that getter, and every other key goes through
		// getIntCameraParameter.
		this.threadAccessCheck();
		// Check key
		if (param == null)
			return def;
		// Check camera controller
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.W(TAG, "getCameraParameter() - No camera controller");
			return def;
		}
		// Get parameter
		try
		{
			if (param.equals("exp-comp-max"))
				return cameraController.getMaxExposureCompensation();
			else if (param.equals("exp-comp-min"))
				return cameraController.getMinExposureCompensation();
			else if (param.equals("max-focus"))
				return cameraController.getMaxFocusSteps(param);
			else if (param.equals("min-focus"))
				return cameraController.getMinFocusSteps(param);
			else if (param.equals("max-wb-ct"))
				return cameraController.getMaxColorTemperature(param);
			else if (param.equals("min-wb-ct"))
				return cameraController.getMinColorTemperature(param);
			return cameraController.getIntCameraParameter(param);
		}
		catch (Throwable ex)
		{
			// Any Throwable, including a failed lookup, falls back to the caller's default, such
			// as 7500/2300 for the color temperature limits.
			LOG.W(TAG, "getCameraParameter() - Fail to get '" + param + "', use default value");
			return def;
		}
	}


	// Get supported color temperatures by camera
	@Override
	protected List<Rational> getSupportedColorTemps()
	{
		this.threadAccessCheck();
		// Example: with min 2300, max 7500 and step 10, the loop yields (7500 - 2300) / 10 + 1 =
		// 521 temperatures; "wb-ct-step" has no dedicated getter, so it is read through
		// getIntCameraParameter.
		int maxColorTemp = this.getCameraParameter("max-wb-ct", 7500);
		int minColorTemp = this.getCameraParameter("min-wb-ct", 2300);
		int stepColorTemp = this.getCameraParameter("wb-ct-step", 10);
		List<Rational> colorTemps = new ArrayList<>();
		for (int i = minColorTemp; i <= maxColorTemp; i += stepColorTemp)
			colorTemps.add(new Rational(i, 1.0));
		return colorTemps;
	}


	// Get supported exposure compensations by camera
	@Override
	protected List<Rational> getSupportedExposureComps()
	{
		this.threadAccessCheck();
		// Built from the same cached steps that exposureValueMappingToDriver uses, so any value
		// chosen from this list maps consistently to a driver level.
		float[] exps = this.createExposureSteps();
		List<Rational> exposureComps = new ArrayList<>();
		for (float exp : exps)
			exposureComps.add(new Rational(exp, 1.0));
		return exposureComps;
	}


	// Get supported focus steps
	@Override
	protected List<Rational> getSupportedFocusSteps()
	{
		this.threadAccessCheck();

		List<Rational> focusSteps = new ArrayList<Rational>();

		// Stays true unless the V2 path finds a three-entry focus config; in that case the
		// camera-parameter range is skipped.
		boolean bReadSettingsFromCameraParams = true;
		CameraController cameraController = this.getCameraController();
		if (cameraController != null && cameraController.getCameraAPI() == CameraAPI.V2)
		{
			// Expected values: min, macro, infinity
			List<String> FocusDistanceList = CameraConfigFileReader.getSupportedFocusDistanceValues();
			// Example: min 0, macro 20 and infinity 520 give fine steps 0..20 (21 entries), then
			// 30, 80, ..., 480 in steps of 50; infinity itself is included only when (infinity -
			// macro - 10) is a multiple of 50. A non-numeric entry makes Integer.valueOf throw.
			if (FocusDistanceList != null && FocusDistanceList.size() == 3)
			{
				LOG.V(TAG, "getSupportedFocusSteps() FocusDistanceList:", FocusDistanceList);
				int infinity = Integer.valueOf(FocusDistanceList.get(2));
				int macro = Integer.valueOf(FocusDistanceList.get(1));
				int min = Integer.valueOf(FocusDistanceList.get(0));

				for (int i = min; i <= macro; ++i)
					focusSteps.add(new Rational(i, 1.0));

				for (int i = macro + 10; i <= infinity; i += 50)
					focusSteps.add(new Rational(i, 1.0));

				bReadSettingsFromCameraParams = false;
			}
			else
				LOG.V(TAG, "getSupportedFocusSteps() FocusDistanceList incorrect. Read from Camera parameter");
		}

		if (bReadSettingsFromCameraParams)
		{
			// If the controller is missing or the reads fail, the defaults 0..1 give two steps.
			int maxFocusStep = this.getCameraParameter("max-focus", 1);
			int minFocusStep = this.getCameraParameter("min-focus", 0);
			for (int i = minFocusStep; i <= maxFocusStep; ++i)
				focusSteps.add(new Rational(i, 1.0));
		}

		return focusSteps;
	}


	// Get supported ISO speeds by camera
	@Override
	protected List<Rational> getSupportedISOSpeeds()
	{
		this.threadAccessCheck();

		// Returns an empty list when the config supplies no ISO values for the main camera.
		List<String> isoList = CameraConfigFileReader.getSupportedIsoRawValues(CameraType.Main);

		List<Rational> isoSpeeds = new ArrayList<>();
		if (isoList != null && isoList.size() > 0)
		{
			for (String isoStr : isoList)
				isoSpeeds.add(Rational.parseRational(isoStr));
		}
		return isoSpeeds;
	}


	// Get supported shutter speeds by camera
	@Override
	protected List<Rational> getSupportedShutterSpeeds()
	{
		this.threadAccessCheck();

		// Returns an empty list when the config has no shutter speeds; each string is converted
		// with Rational.parseRational.
		List<String> shutterList = CameraConfigFileReader.getSupportedShutterSpeedValues(CameraType.Main);

		List<Rational> shutterSpeeds = new ArrayList<>();
		if (shutterList != null)
		{
			for (String shutterStr : shutterList)
				shutterSpeeds.add(Rational.parseRational(shutterStr));
		}
		return shutterSpeeds;
	}


	/**
	 * Initialize component.
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// The scene controller is looked up here, after base initialization, because the enable
		// and preview-start paths depend on it.
		m_SceneController = this.getCameraThreadComponent(ISceneController.class);
		if (m_SceneController == null)
			LOG.E(TAG, "initializeOverride() - No ISceneController interface");

		// Register event listener
		this.getCameraThread().preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			// Runs before each preview start and acts only while manual mode is enabled; a true
			// result from onPreparingParamsBeforePreviewStartEvent makes the handler call
			// notifyParameterChanged so the event raiser knows the parameters were modified.
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// check manual mode
				if (HTCManualModeInterface.this.getProperty(PROPERTY_IS_MANUAL_MODE_ENABLED) == true)
				{
					// update camera parameters
					if (HTCManualModeInterface.this.onPreparingParamsBeforePreviewStartEvent())
						e.notifyParameterChanged();
				}
			}
		});
	}


	// Called when manual mode disabled.
	@Override
	protected void onDisableManualMode(int flags)
	{
		// reset values
		this.applyColorTemp(null, false);
		// Together with the color temperature reset, each value is staged in its automatic form
		// with no flush, and the single applyCameraParameters call below pushes them in one batch.
		this.applyExposureComp(null, false);
		this.applyFocusStep(null, false);
		this.applyISOSpeed(null, false);
		this.applyShutterSpeed(null, false);

		// apply to camera
		this.applyCameraParameters();
	}


	// Called when manual mode enabled
	@Override
	protected void onEnableManualMode(int flags)
	{
		// change scene mode
		if (m_SceneController != null)
			m_SceneController.setScene("manual", true);

		// apply current values
		this.applyExposureComp(this.getProperty(PROPERTY_MANUAL_EXPOSURE_COMP), false);
		// Only exposure compensation and ISO are re-staged here, without a flush; the scene change
		// above is the call made with true.
		this.applyISOSpeed(this.getProperty(PROPERTY_MANUAL_ISO_SPEED), false);
	}


	// Called when preparing camera parameters needed.
	protected boolean onPreparingParamsBeforePreviewStartEvent()
	{
		// Returns true only when a scene controller exists; the scene is set without applying
		// because the caller reports the change through the event.
		boolean bParamChanged = false;

		// change scene mode
		if (m_SceneController != null)
		{
			m_SceneController.setScene("manual", false);
			bParamChanged = true;
		}

		return bParamChanged;
	}


	// Set camera parameter
	private void setCameraParameter()
	{
		// A null key skips the key dispatch, so this call only flushes staged parameters through
		// doSetCameraParameters.
		this.setCameraParameter(null, null, true);
	}


	// Set camera parameter
	private void setCameraParameter(String key, String value, boolean applyImmediately)
	{
		// Without a controller, the write and any flush are dropped and only an error is logged.
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.E(TAG, "setCameraParameter() - No camera controller");
			return;
		}
		if (key != null)
		{
			LOG.V(TAG, "setCameraParameter() - Key: ", key, ", value: ", value);
			// "exp-comp" is parsed with Integer.parseInt, so its value must be an integer string;
			// keys without a dedicated setter fall through to the generic setCameraParameter.
			if (key.equals("white-balance"))
				cameraController.setWhiteBalance(value);
			else if (key.equals("wb-ct"))
				cameraController.setColorTemperature(key, value);
			else if (key.equals("exp-comp"))
				cameraController.setExposureCompensation(Integer.parseInt(value));
			else if (key.equals("focus"))
				cameraController.setFocusStep(key, value);
			else if (key.equals("shutter"))
				cameraController.setShutterSpeed(key, value);
			else if (key.equals("iso-st"))
				cameraController.setISO(key, value);
			else
				cameraController.setCameraParameter(key, value);
		}
		if (applyImmediately)
			cameraController.doSetCameraParameters();
	}


	// Create exposure compensation steps
	private float[] createExposureSteps()
	{
		// The defaults returned without a controller are not cached, so a later call made with a
		// controller still computes the real steps.
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.E(TAG, "createExposureSteps() - No camera controller");
			return (this.DEFAULT_EXPOSURE_COMPS);
		}
		if (EXPOSURE_COMPS_STEPS != null)
			return EXPOSURE_COMPS_STEPS;
		int minExposureCompensationLevel = cameraController.getMinExposureCompensation();
		int maxExposureCompensationLevel = cameraController.getMaxExposureCompensation();
		float exposureCompensationStep = cameraController.getExposureCompensationSetp();

		// Adjust min/max level
		if ((minExposureCompensationLevel * exposureCompensationStep) < -3.0f)
			minExposureCompensationLevel = (int) (-3.0f / exposureCompensationStep);
		if ((maxExposureCompensationLevel * exposureCompensationStep) > 3.0f)
			maxExposureCompensationLevel = (int) (3.0f / exposureCompensationStep);

		// Create steps
		int vCount = maxExposureCompensationLevel - minExposureCompensationLevel + 1;
		EXPOSURE_COMPS_STEPS = new float[vCount];
		for (int i = 0; i < vCount; i++)
		{
			int level = minExposureCompensationLevel + i;
			EXPOSURE_COMPS_STEPS[i] = level * exposureCompensationStep;
		}

		return EXPOSURE_COMPS_STEPS;
	}

}
