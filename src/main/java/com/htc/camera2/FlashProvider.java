package com.htc.camera2;

import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.PropertyKey;

import java.util.List;

/**
 * Provider to control the flash of camera.
 */
public abstract class FlashProvider extends BaseObject
{
	// Private members.
	private boolean m_IsActive;
	private final HTCCamera m_CameraActivity;
	
	
	/**
	 * Initialize new FlashProvider.
	 * @param cameraActivity Camera activity.
	 */
	public FlashProvider(HTCCamera cameraActivity)
	{
		if (cameraActivity == null)
			throw new IllegalArgumentException();
		m_CameraActivity = cameraActivity;
	}
	
	
	/**
	 * Check whether this provider has been activated or not.
	 * @return True if this provider has been activated, otherwise false.
	 */
	public final boolean isActive()
	{
		return m_IsActive;
	}


	/**
	 * Get camera activity.
	 * @return Camera activity.
	 */
	public final HTCCamera getCameraActivity()
	{
		return m_CameraActivity;
	}


	/**
	 * Release resources.
	 */
	@Override
	public final void release()
	{
		// Check access.
		threadAccessCheck();

		// Notify.
		onRelease();

		// Call super.
		super.release();
	}
	
	
	/**
	 * Called when releasing resources.
	 */
	protected void onRelease()
	{ }

	/**
	 * Activate provider.
	 * @param prevProvider Previous provider.
	 * @return Whether requested operation has been completed or not.
	 */
	public final boolean activate(FlashProvider prevProvider)
	{
		// Check access.
		threadAccessCheck();
		
		// Change flag.
		if (m_IsActive)
		{
			// A repeated activate reports success without calling onActivated again.
			LOG.W(TAG, "activate() - Already activate");
			return true;
		}
		// The flag is set before onActivated, so the provider stays active even if onActivated
		// returns false.
		m_IsActive = true;
		
		// Notify.
		return onActivated(prevProvider);
	}
	
	
	/**
	 * Called when provider activated.
	 * @param prevProvider Previous provider.
	 * @return Whether requested operation has been completed or not.
	 */
	protected boolean onActivated(FlashProvider prevProvider)
	{
		// The saved settings value passes through convertFromSettingsFlashMode, so subclasses can
		// map it to a supported mode.
		CameraSettings cameraSettings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		if (cameraSettings == null)
		{
			LOG.W(TAG, "onActivated() - No camera settings");
			return true;
		}
		FlashMode flashMode = convertFromSettingsFlashMode(cameraSettings.flashMode.getValue());
		setReadOnlyProperty(PROPERTY_FLASH_MODE, flashMode);
		LOG.V(TAG, "onActivated() - Flash mode from settings: ", flashMode);
		return true;
	}

	/**
	 * Deactivate provider.
	 */
	public final void deactivate()
	{
		// Check access.
		threadAccessCheck();
		
		// Change flag.
		if (!m_IsActive)
		{
			// A repeated deactivate does nothing, and onDeactivated runs only once per activation.
			LOG.W(TAG, "deactivate() - Already deactivate");
			return;
		}
		m_IsActive = false;
		
		// Notify.
		onDeactivated();
	}
	
	
	/**
	 * Called when provider deactivated.
	 */
	protected void onDeactivated()
	{
		LOG.V(TAG, "onDeactivated()");
	}

	/**
	 * Get all flash mode supported by provider.
	 * @return All flash mode supported by provider.
	 */
	public abstract List<FlashMode> getAllSupportedFlashMode();

	/**
	 * Get next flash mode of provider.
	 * @return Next flash mode.
	 */
	public abstract FlashMode getNextFlashMode();
	
	
	/**
	 * Get flash mode.
	 */
	public static final PropertyKey<FlashMode> PROPERTY_FLASH_MODE = new PropertyKey<FlashMode>("FlashMode", FlashMode.class, FlashProvider.class, FlashMode.Off);

	/**
	 * Set flash mode.
	 * @param flashMode Flash mode.
	 * @return Whether flash mode has been set successfully or not.
	 */
	public final boolean setFlashMode(FlashMode flashMode)
	{
		// Check access.
		threadAccessCheck();

		// Check state.
		if (!m_IsActive)
		{
			// While inactive, neither the property nor the settings change.
			LOG.W(TAG, "setFlashMode() - Not activate");
			return false;
		}

		// Notify.
		return onSetFlashMode(flashMode);
	}

	/**
	 * Called to set flash mode.
	 * @param flashMode Flash mode.
	 * @return Whether requested operation has been completed or not.
	 */
	protected boolean onSetFlashMode(FlashMode flashMode)
	{
		// Set property.
		FlashMode validFlashMode = toValidFlashMode(flashMode);
		LOG.V(TAG, "onSetFlashMode() - Set flash mode: ", validFlashMode);
		// The property holds the validated mode, which may differ from the requested one.
		setReadOnlyProperty(PROPERTY_FLASH_MODE, validFlashMode);

		// Update camera settings.
		CameraSettings cameraSettings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		// Without camera settings the property is still updated, but the choice is not saved.
		if (cameraSettings != null)
			cameraSettings.flashMode.setValue(convertToSettingsFlashMode(validFlashMode));
		else
			LOG.W(TAG, "onSetFlashMode() - No camera settings");

		// Complete.
		return true;
	}

	/**
	 * By default this maps through toValidFlashMode; override it to map a stored mode to a
	 * supported one.
	 */
	protected FlashMode convertFromSettingsFlashMode(FlashMode flashMode)
	{
		return toValidFlashMode(flashMode);
	}

	/**
	 * By default this is the identity; override it to store a different mode than the one in use.
	 */
	protected FlashMode convertToSettingsFlashMode(FlashMode flashMode)
	{
		return flashMode;
	}

	/**
	 * By default this is the identity; override it to replace modes the provider does not support.
	 */
	protected FlashMode toValidFlashMode(FlashMode flashMode)
	{
		return flashMode;
	}
}
