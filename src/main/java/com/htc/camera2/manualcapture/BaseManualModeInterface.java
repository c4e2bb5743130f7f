package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;
import com.htc.camera2.Rational;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraThreadComponent;

import java.util.List;

/** Base implementation of manual mode interface, subclasses apply values to camera. */
public abstract class BaseManualModeInterface extends CameraThreadComponent implements IManualModeInterface
{

	// Supported values got in camera thread, read by other threads
	private volatile List<Rational> m_SupportedColorTemps;
	private volatile List<Rational> m_SupportedExposureComps;
	private volatile List<Rational> m_SupportedFocusSteps;
	private volatile List<Rational> m_SupportedISOSpeeds;
	private volatile List<Rational> m_SupportedShutterSpeeds;


	// Applies new manual value to camera while manual mode is enabled.
	private final PropertyChangedCallback<Rational> m_ManualValueChangedCallback = new PropertyChangedCallback<Rational>()
	{
		@Override
		public void onPropertyChanged(Object source, PropertyKey<Rational> key, PropertyChangeEventArgs<Rational> e)
		{
			if (!getProperty(PROPERTY_IS_MANUAL_MODE_ENABLED))
				return;
			if (key == PROPERTY_MANUAL_COLOR_TEMP)
				applyColorTemp(e.newValue, true);
			else if (key == PROPERTY_MANUAL_EXPOSURE_COMP)
				applyExposureComp(e.newValue, true);
			else if (key == PROPERTY_MANUAL_FOCUS_STEP)
				applyFocusStep(e.newValue, true);
			else if (key == PROPERTY_MANUAL_ISO_SPEED)
				applyISOSpeed(e.newValue, true);
			else if (key == PROPERTY_MANUAL_SHUTTER_SPEED)
				applyShutterSpeed(e.newValue, true);
		}
	};


	/**
	 * Initialize new BaseManualModeInterface instance.
	 * @param name Component name.
	 * @param cameraThread Camera thread.
	 */
	protected BaseManualModeInterface(String name, CameraThread cameraThread)
	{
		super(name, false, cameraThread);
	}


	/**
	 * Apply staged parameters to camera.
	 */
	protected abstract void applyCameraParameters();


	/**
	 * Apply color temperature.
	 * @param value Color temperature, or null for automatic.
	 * @param applyImmediately True to apply to camera now, false to stage only.
	 */
	protected abstract void applyColorTemp(Rational value, boolean applyImmediately);


	/**
	 * Apply exposure compensation.
	 * @param value Exposure compensation, or null for none.
	 * @param applyImmediately True to apply to camera now, false to stage only.
	 */
	protected abstract void applyExposureComp(Rational value, boolean applyImmediately);


	/**
	 * Apply focus step.
	 * @param value Focus step, or null for automatic.
	 * @param applyImmediately True to apply to camera now, false to stage only.
	 */
	protected abstract void applyFocusStep(Rational value, boolean applyImmediately);


	/**
	 * Apply ISO speed.
	 * @param value ISO speed, or null for automatic.
	 * @param applyImmediately True to apply to camera now, false to stage only.
	 */
	protected abstract void applyISOSpeed(Rational value, boolean applyImmediately);


	/**
	 * Apply shutter speed.
	 * @param value Shutter speed in seconds, or null for automatic.
	 * @param applyImmediately True to apply to camera now, false to stage only.
	 */
	protected abstract void applyShutterSpeed(Rational value, boolean applyImmediately);


	@Override
	public void disableManualMode(int flags)
	{
		this.threadAccessCheck();
		if (!this.getProperty(PROPERTY_IS_MANUAL_MODE_ENABLED))
			return;
		LOG.V(TAG, "disableManualMode() - Flags : " + flags);
		this.setReadOnlyProperty(PROPERTY_IS_MANUAL_MODE_ENABLED, false);
		this.onDisableManualMode(flags);
	}


	@Override
	public boolean enableManualMode(int flags)
	{
		this.threadAccessCheck();
		if (this.getProperty(PROPERTY_IS_MANUAL_MODE_ENABLED))
			return true;
		if (this.getCameraController() == null)
		{
			LOG.E(TAG, "enableManualMode() - No camera controller");
			return false;
		}
		LOG.V(TAG, "enableManualMode() - Flags : " + flags);
		this.setReadOnlyProperty(PROPERTY_IS_MANUAL_MODE_ENABLED, true);
		this.onEnableManualMode(flags);

		// apply values staged by onEnableManualMode()
		this.applyCameraParameters();
		return true;
	}


	// Get property value, supported values are got from camera in camera thread.
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		boolean isCameraThread = this.isDependencyThread();
		if (key == PROPERTY_SUPPORTED_COLOR_TEMPS)
		{
			if (isCameraThread)
				m_SupportedColorTemps = this.getSupportedColorTemps();
			return (TValue)m_SupportedColorTemps;
		}
		if (key == PROPERTY_SUPPORTED_EXPOSURE_COMPS)
		{
			if (isCameraThread)
				m_SupportedExposureComps = this.getSupportedExposureComps();
			return (TValue)m_SupportedExposureComps;
		}
		if (key == PROPERTY_SUPPORTED_FOCUS_STEPS)
		{
			if (isCameraThread)
				m_SupportedFocusSteps = this.getSupportedFocusSteps();
			return (TValue)m_SupportedFocusSteps;
		}
		if (key == PROPERTY_SUPPORTED_ISO_SPEEDS)
		{
			if (isCameraThread)
				m_SupportedISOSpeeds = this.getSupportedISOSpeeds();
			return (TValue)m_SupportedISOSpeeds;
		}
		if (key == PROPERTY_SUPPORTED_SHUTTER_SPEEDS)
		{
			if (isCameraThread)
				m_SupportedShutterSpeeds = this.getSupportedShutterSpeeds();
			return (TValue)m_SupportedShutterSpeeds;
		}
		return super.getProperty(key);
	}


	/**
	 * Get color temperatures supported by camera, called in camera thread.
	 * @return Supported values.
	 */
	protected abstract List<Rational> getSupportedColorTemps();


	/**
	 * Get exposure compensations supported by camera, called in camera thread.
	 * @return Supported values.
	 */
	protected abstract List<Rational> getSupportedExposureComps();


	/**
	 * Get focus steps supported by camera, called in camera thread.
	 * @return Supported values.
	 */
	protected abstract List<Rational> getSupportedFocusSteps();


	/**
	 * Get ISO speeds supported by camera, called in camera thread.
	 * @return Supported values.
	 */
	protected abstract List<Rational> getSupportedISOSpeeds();


	/**
	 * Get shutter speeds supported by camera, called in camera thread.
	 * @return Supported values.
	 */
	protected abstract List<Rational> getSupportedShutterSpeeds();


	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// apply manual values when they change
		this.addPropertyChangedCallback(PROPERTY_MANUAL_COLOR_TEMP, m_ManualValueChangedCallback);
		this.addPropertyChangedCallback(PROPERTY_MANUAL_EXPOSURE_COMP, m_ManualValueChangedCallback);
		this.addPropertyChangedCallback(PROPERTY_MANUAL_FOCUS_STEP, m_ManualValueChangedCallback);
		this.addPropertyChangedCallback(PROPERTY_MANUAL_ISO_SPEED, m_ManualValueChangedCallback);
		this.addPropertyChangedCallback(PROPERTY_MANUAL_SHUTTER_SPEED, m_ManualValueChangedCallback);
	}


	/**
	 * Called after manual mode disabled.
	 * @param flags Flags.
	 */
	protected void onDisableManualMode(int flags)
	{}


	/**
	 * Called after manual mode enabled, before staged parameters are applied to camera.
	 * @param flags Flags.
	 */
	protected void onEnableManualMode(int flags)
	{}
}
