package com.htc.camera2.manualcapture;

import com.htc.camera2.Rational;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

import java.util.List;

/** Manual mode interface. Manual mode allows user to manually control the camera module. */
public interface IManualModeInterface extends IComponent
{

	// Public properties
	/** Property to access manual color temperature. Value type of property is {@link com.htc.camera2.Rational}. Set value to null to disable. */
	PropertyKey<Rational> PROPERTY_MANUAL_COLOR_TEMP = new PropertyKey<>("ColorTemperature", Rational.class, IManualModeInterface.class, 0, null);
	/** Property to access manual exposure compensation. Value type of property is {@link com.htc.camera2.Rational}. Set value to null to disable. */
	PropertyKey<Rational> PROPERTY_MANUAL_EXPOSURE_COMP = new PropertyKey<>("ExposureCompensation", Rational.class, IManualModeInterface.class, 0, null);
	/** Property to access manual focus step. Value type of property is {@link com.htc.camera2.Rational}. Set value to null to disable. */
	PropertyKey<Rational> PROPERTY_MANUAL_FOCUS_STEP = new PropertyKey<>("FocusStep", Rational.class, IManualModeInterface.class, 0, null);
	/** Property to access manual ISO speed. Value type of property is {@link com.htc.camera2.Rational}. Set value to null to disable. */
	PropertyKey<Rational> PROPERTY_MANUAL_ISO_SPEED = new PropertyKey<>("ISOSpeed", Rational.class, IManualModeInterface.class, 0, null);
	/** Property to access manual shutter speed. Value type of property is {@link com.htc.camera2.Rational}. Set value to null to disable. */
	PropertyKey<Rational> PROPERTY_MANUAL_SHUTTER_SPEED = new PropertyKey<>("ShutterSpeed", Rational.class, IManualModeInterface.class, 0, null);
	/** Property whether manual mode is enabled or not. Default value is false. */
	PropertyKey<Boolean> PROPERTY_IS_MANUAL_MODE_ENABLED = new PropertyKey<>("IsManualModeEnabled", Boolean.class, IManualModeInterface.class, false);
	/**
	 * Lists of values each manual setting accepts, one key per setting, with a default of null.
	 * These keys use the raw List class, so element types are unchecked. This key holds exposure
	 * compensation values.
	 */
	PropertyKey<List<Rational>> PROPERTY_SUPPORTED_EXPOSURE_COMPS = new PropertyKey<>("SupportedExposureCompensations", (Class)List.class, IManualModeInterface.class, 2, null);
	/**
	 * Supported colour temperatures.
	 */
	PropertyKey<List<Rational>> PROPERTY_SUPPORTED_COLOR_TEMPS = new PropertyKey<>("SupportedColorTemperature", (Class)List.class, IManualModeInterface.class, 2, null);
	/**
	 * Supported focus steps.
	 */
	PropertyKey<List<Rational>> PROPERTY_SUPPORTED_FOCUS_STEPS = new PropertyKey<>("SupportedFocusSteps", (Class)List.class, IManualModeInterface.class, 2, null);
	/**
	 * Supported ISO speeds.
	 */
	PropertyKey<List<Rational>> PROPERTY_SUPPORTED_ISO_SPEEDS = new PropertyKey<>("SupportedISOSpeeds", (Class)List.class, IManualModeInterface.class, 2, null);
	/**
	 * Supported shutter speeds.
	 */
	PropertyKey<List<Rational>> PROPERTY_SUPPORTED_SHUTTER_SPEEDS = new PropertyKey<>("SupportedShutterSpeeds", (Class)List.class, IManualModeInterface.class, 2, null);


	/**
	 * Enable manual mode.
	 * @param flags Option flags to enable manual mode.
	 * @return Whether manual mode is enabled or not.
	 */
	boolean enableManualMode(int flags);


	/**
	 * Disable manual mode.
	 * @param flags Option flags to disable manual mode.
	 */
	void disableManualMode(int flags);

}
