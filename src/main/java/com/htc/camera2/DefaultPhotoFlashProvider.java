package com.htc.camera2;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of photo mode flash provider.
 */
public class DefaultPhotoFlashProvider extends FlashProvider
{
	/**
	 * Initialize new DefaultPhotoFlashProvider instance.
	 * @param cameraActivity {@link com.htc.camera2.HTCCamera} instance.
	 */
	public DefaultPhotoFlashProvider(HTCCamera cameraActivity)
	{
		// The callback is registered for the provider's whole lifetime; the isActive check below
		// keeps an inactive provider from remapping the flash mode.
		super(cameraActivity);
		
		// attach to cameraType property
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// Only the active provider reacts to a camera switch, so the shared flash mode is
				// remapped once and not by every registered provider.
				if(isActive())
					onCameraTypeChanged(e);
			}
		});
	}
	
	
	// Get list of all supported flash modes.
	@Override
	public List<FlashMode> getAllSupportedFlashMode()
	{
		// A new list is built on each call, so a caller may modify it without affecting later
		// calls.
		List<FlashMode> supportedModeList = new ArrayList<FlashMode>();
		supportedModeList.add(FlashMode.Off);
		supportedModeList.add(FlashMode.Auto);
		supportedModeList.add(FlashMode.On);
		return supportedModeList;
	}

	
	// Get next available flash mode of current flash mode.
	@Override
	public FlashMode getNextFlashMode()
	{
		FlashMode flashMode;
		
		// get next flash mode
		CameraType cameraType = this.getCameraActivity().cameraType.getValue();
		// Both helpers currently yield the same cycle: Auto to On, On to Off, and anything else to
		// Auto.
		if(cameraType.isMainCamera())
			flashMode = this.getMainCameraNextFlashMode();
		else
			flashMode = this.getFrontCameraNextFlashMode();
		
		// return result
		return flashMode;
	}
	
	
	// Get next available flash mode of current flash mode for main camera.
	private FlashMode getMainCameraNextFlashMode()
	{
		FlashMode flashMode;
		
		// get next flash mode
		switch (this.getProperty(PROPERTY_FLASH_MODE))
		{
			case Auto:
				flashMode = FlashMode.On;
				break;
			case On:
				flashMode = FlashMode.Off;
				break;
			// Off, Torch or any other mode restarts the cycle at Auto.
			default:
				flashMode = FlashMode.Auto;
				break;
		}
		
		// return result
		return flashMode;
	}
	
	
	// Get next available flash mode of current flash mode for front camera.
	private FlashMode getFrontCameraNextFlashMode()
	{
		FlashMode flashMode;
		
		// get next flash mode
		switch (this.getProperty(PROPERTY_FLASH_MODE))
		{
			case Auto:
				flashMode = FlashMode.On;
				break;
			case On:
				flashMode = FlashMode.Off;
				break;
			default:
				flashMode = FlashMode.Auto;
				break;
		}
		
		// return result
		return flashMode;
	}
	
	
	// Called when camera type changed.
	protected void onCameraTypeChanged(PropertyChangedEventArgs<CameraType> e)
	{
		// map to valid flash mode in new camera
		FlashMode oldFlashMode = this.getProperty(PROPERTY_FLASH_MODE);
		FlashMode newFlashMode = this.toValidFlashMode(oldFlashMode);
		if(this.setReadOnlyProperty(PROPERTY_FLASH_MODE, newFlashMode))
			LOG.V(TAG, "onCameraTypeChanged() - Map to new flash mode: ", newFlashMode);
	}
	
	
	// Convert flash mode to valid flash mode supported by current camera.
	@Override
	protected FlashMode toValidFlashMode(FlashMode flashMode)
	{
		FlashMode validFlashMode = flashMode;
		
		// check camera type
		CameraType cameraType = this.getCameraActivity().cameraType.getValue();
		switch(cameraType)
		{
			case Main:
				// Torch is not offered in photo mode, so on the main camera it becomes On; other
				// camera types pass every mode through unchanged.
				if(validFlashMode == FlashMode.Torch)
					validFlashMode = FlashMode.On;
				break;
			default:
				break;
		}
		
		// return result
		return validFlashMode;
	}
}
