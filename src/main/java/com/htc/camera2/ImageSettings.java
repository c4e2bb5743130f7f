package com.htc.camera2;

import com.htc.camera2.debug.Debugger;

/**
 * Image settings wrapper. <br />
 * The instance of this class can be used to backup the ISO, White balance, brightness, contrast, saturation, and sharpness.
 * Setting flags: 0x01 brightness, 0x02 contrast, 0x04 ISO, 0x08 saturation, 0x10 sharpness, 0x20 white balance.
 */
public final class ImageSettings
{

	// Constants
	/**
	 * Image properties: brightness, contrast, saturation and sharpness.
	 */
	public static final int SETTING_IMAGE_PROPERTIES = 27;
	
	private static final String TAG = "ImageSettings";
	
	
	// Fields
	/**
	 * Value of current brightness setting.
	 */
	public Float brightness;
	/**
	 * Value of current contrast setting.
	 */
	public Float contrast;
	/**
	 * Value of current ISO setting for front camera.
	 */
	public String isoFront;
	/**
	 * Value of current ISO setting for main camera.
	 */
	public String isoMain;
	/**
	 * Value of current saturation setting.
	 */
	public Float saturation;
	/**
	 * Value of current sharpness setting.
	 */
	public Float sharpness;
	/**
	 * Value of current white balance setting for front camera.
	 */
	public String whiteBalanceFront;
	/**
	 * Value of current white balance setting for main camera.
	 */
	public String whiteBalanceMain;
	
	
	// Fields
	/**
	 * Reference to camera activity.
	 */
	public final HTCCamera cameraActivity;
	
	
	// Constructor
	/**
	 * Initialize new ImageSettings instance.
	 * @param cameraActivity Camera activity.
	 */
	public ImageSettings(HTCCamera cameraActivity)
	{
		this.cameraActivity = cameraActivity;
	}

	/**
	 * Initialize new ImageSettings instance.
	 * @param cameraActivity Camera activity.
	 * @param template Template for initialization.
	 * @param settings What image settings to copy from template.
	 */
	public ImageSettings(HTCCamera cameraActivity, ImageSettings template, int settings)
	{
		// Copies with includeEmptyValues true, so flagged fields that are null in the template are
		// copied as null.
		this(cameraActivity);
		this.copyFrom(template, settings);
	}
	
	/**
	 * Initialize new ImageSettings instance.
	 * @param template Template for initialization.
	 */
	public ImageSettings(ImageSettings template)
	{
		
		// check parameter
		if (template == null)
		{
			// A null template logs and throws IllegalArgumentException, whereas copyFrom silently
			// ignores a null source.
			Debugger.printArgumentNullLog("template");
			throw new IllegalArgumentException();
		}

		// copy properties
		this.cameraActivity = template.cameraActivity;
		// Copies every field regardless of flags. Float and String values are immutable, so shared
		// references make a full copy.
		this.brightness = template.brightness;
		this.contrast = template.contrast;
		this.isoMain = template.isoMain;
		this.isoFront = template.isoFront;
		this.saturation = template.saturation;
		this.sharpness = template.sharpness;
		this.whiteBalanceFront = template.whiteBalanceFront;
		this.whiteBalanceMain = template.whiteBalanceMain;
	}
	
	
	/**
	 * Apply backed-up values to hardware.
	 */
	public void apply()
	{
		// Integer.MAX_VALUE sets every bit, so all six flags from 0x01 to 0x20 apply.
		// SETTING_IMAGE_PROPERTIES is 27 (0x01|0x02|0x08|0x10) and leaves out ISO and white
		// balance.
		this.apply(Integer.MAX_VALUE);
	}
	
	/**
	 * Apply backed-up values to hardware.
	 * 
	 * @param settings
	 *            What image settings to apply.
	 */
	public void apply(int settings)
	{

		IImageSettingsController imageSettingsController;
		ImageSettings temp;

		// prepare
		LOG.V(TAG, "apply image settings");
		// An empty flag set returns before the controller is looked up.
		if(settings == 0)
		{
			return;
		}
		// Fields whose flag is not set reach the controller as null rather than as this instance's
		// values.
		temp = new ImageSettings(this.cameraActivity);
		if ((settings & 0x01) != 0)
			temp.brightness = this.brightness;
		if ((settings & 0x02) != 0)
			temp.contrast = this.contrast;
		// The ISO and white balance flags each carry both the main and the front camera value.
		if ((settings & 0x04) != 0)
		{
			temp.isoFront = this.isoFront;
			temp.isoMain = this.isoMain;
		}
		if ((settings & 0x08) != 0)
			temp.saturation = this.saturation;
		if ((settings & 0x10) != 0)
			temp.sharpness = this.sharpness;
		if ((settings & 0x20) != 0)
		{
			temp.whiteBalanceFront = this.whiteBalanceFront;
			temp.whiteBalanceMain = this.whiteBalanceMain;
		}

		// apply image settings
		imageSettingsController = this.cameraActivity.getComponentManager().<IImageSettingsController>getComponent(IImageSettingsController.class);
		// Without an image settings controller the call only logs; nothing is applied and no
		// exception is thrown.
		if (imageSettingsController == null)
		{
			LOG.E(TAG, "Cannot apply image settings because there is no IImageSettingsController interface");
			return;
		}
		imageSettingsController.applyImageSettings(temp, true);
	}
	
	/**
	 * Backup current image settings.
	 * 
	 * @param cameraActivity
	 *            Camera activity.
	 * @param settings
	 *            What image settings to backup.
	 * @return Instance of image settings for backup.
	 */
	public static ImageSettings backup(HTCCamera cameraActivity, int settings)
	{
		ImageSettings imageSettings = new ImageSettings(cameraActivity);
		imageSettings.backup(settings);
		return imageSettings;
	}
	
	/**
	 * Backup current image settings.
	 * 
	 * @param settings
	 *            What image settings to backup.
	 */
	public void backup(int settings)
	{
		
		CameraSettings cameraSettings;
		CameraController cameraController;
		CameraThread cameraThread;

		// prepare
		LOG.V(TAG, "backup current image settings");
		cameraThread = this.cameraActivity.getCameraThread();
		// If there is no camera thread or controller, returns without touching any field, so
		// earlier backed-up values remain.
		if (cameraThread == null)
		{
			LOG.E(TAG, "Cannot backup image settings because there is no camera thread");
			return;
		}
		cameraController = cameraThread.getCameraController();
		if (cameraController == null)
		{
			LOG.E(TAG, "Cannot backup image settings because there is no camera controller");
			return;
		}

		// get settings
		cameraSettings = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);

		// backup values
		if ((settings & 0x01) != 0)
			this.brightness = cameraSettings.getProperty(CameraSettings.PROPERTY_BRIGHTNESS);
		if ((settings & 0x02) != 0)
			this.contrast = cameraSettings.contrast.getValue();
		if ((settings & 0x04) != 0)
		{
			this.isoFront = cameraSettings.getProperty(CameraSettings.PROPERTY_FRONT_ISO);
			this.isoMain = cameraSettings.getProperty(CameraSettings.PROPERTY_MAIN_ISO);
		}
		if ((settings & 0x08) != 0)
			this.saturation = cameraSettings.saturation.getValue();
		if ((settings & 0x10) != 0)
			this.sharpness = cameraSettings.sharpness.getValue();
		if ((settings & 0x20) != 0)
		{
			this.whiteBalanceMain = cameraSettings.getProperty(CameraSettings.PROPERTY_MAIN_WHITE_BALANCE);
			this.whiteBalanceFront = cameraSettings.getProperty(CameraSettings.PROPERTY_FRONT_WHITE_BALANCE);
		}
	}
	
	
	public void copyFrom(ImageSettings source, int imageSettingsFlags)
	{
		this.copyFrom(source, imageSettingsFlags, true);
	}
	
	/**
	 * Copy backed-up values from other ImageSettings instance.
	 * 
	 * @param source
	 *            Source instance to copy backed-up values.
	 * @param imageSettingsFlags
	 *            What image settings to copy.
	 * @param includeEmptyValues
	 *            Whether copy empty values or not.
	 */
	public void copyFrom(ImageSettings source, int imageSettingsFlags, boolean includeEmptyValues)
	{
		// A null source or an empty flag set leaves this instance unchanged.
		if (source == null || imageSettingsFlags == 0)
			return;
		// With includeEmptyValues false, a null source value never overwrites an existing one.
		// Example: flags 0x03, source brightness null and contrast 1.0 keeps this brightness and
		// sets contrast to 1.0.
		if ((imageSettingsFlags & 0x01) != 0 && (includeEmptyValues || source.brightness != null))
			this.brightness = source.brightness;
		if ((imageSettingsFlags & 0x02) != 0 && (includeEmptyValues || source.contrast != null))
			this.contrast = source.contrast;
		if ((imageSettingsFlags & 0x04) != 0)
		{
			// Main and front values are checked separately, so one can be copied while the other
			// is kept.
			if (includeEmptyValues || source.isoMain != null)
				this.isoMain = source.isoMain;
			if (includeEmptyValues || source.isoFront != null)
				this.isoFront = source.isoFront;
		}
		if ((imageSettingsFlags & 0x08) != 0 && (includeEmptyValues || source.saturation != null))
			this.saturation = source.saturation;
		if ((imageSettingsFlags & 0x10) != 0 && (includeEmptyValues || source.sharpness != null))
			this.sharpness = source.sharpness;
		if ((imageSettingsFlags & 0x20) != 0)
		{
			if (includeEmptyValues || source.whiteBalanceMain != null)
				this.whiteBalanceMain = source.whiteBalanceMain;
			if (includeEmptyValues || source.whiteBalanceFront != null)
				this.whiteBalanceFront = source.whiteBalanceFront;
		}
	}
	
	/**
	 * Get default camera settings for image view.
	 */
	public static ImageSettings getDefaultSettings(HTCCamera cameraActivity, int settings)
	{

		// prepare
		ImageSettings imageSettings = new ImageSettings(cameraActivity);
		Settings cameraSettings = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		CameraThread cameraThread = cameraActivity.getCameraThread();
		if (cameraThread == null)
		{
			LOG.E(TAG, "getDefaultSettings error because there is no camera thread");
			return imageSettings;
		}
		CameraController cameraController = cameraThread.getCameraController();
		// Without a camera controller, returns an instance whose fields are all null, even for
		// requested flags.
		if (cameraController == null)
		{
			LOG.E(TAG, "getDefaultSettings error because there is no camera controller");
			return imageSettings;
		}

		// generate settings
		if ((settings & 0x01) != 0)
			imageSettings.brightness = (Float) cameraSettings.getDefaultValue("pref_camera_brightness");
		if ((settings & 0x02) != 0)
			imageSettings.contrast = (Float) cameraSettings.getDefaultValue("pref_camera_contrast");
		if ((settings & 0x04) != 0)
		{
			// ISO and white balance defaults are the literal auto for both cameras and are not
			// read from settings.
			imageSettings.isoMain = "auto";
			imageSettings.isoFront = "auto";
		}
		if ((settings & 0x08) != 0)
			imageSettings.saturation = (Float) cameraSettings.getDefaultValue("pref_camera_saturation");
		if ((settings & 0x10) != 0)
			imageSettings.sharpness = (Float) cameraSettings.getDefaultValue("pref_camera_shaprness");
		if ((settings & 0x20) != 0)
		{
			imageSettings.whiteBalanceMain = "auto";
			imageSettings.whiteBalanceFront = "auto";
		}

		// complete
		return imageSettings;
	}
	
}
