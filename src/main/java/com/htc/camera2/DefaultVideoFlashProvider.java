/*
 * Flash provider for video mode that offers only Off and Torch and toggles between them. It turns
 * any requested mode into one of those two: On or Torch becomes Torch, anything else becomes Off.
 * On activation with the front camera it forces Off. Otherwise it remembers the settings flash
 * mode when that mode is Auto, and on deactivation writes Auto back to settings unless a mode was
 * chosen explicitly in between. A recordingState callback also forces Off when a recording started
 * from photo mode reaches Stopping.
 */
package com.htc.camera2;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of video mode flash provider.
 */
public class DefaultVideoFlashProvider extends FlashProvider
{
	// Private members.
	private FlashMode m_OriginalFlashMode;
	
	
	/**
	 * Initialize new DefaultVideoFlashProvider instance.
	 * @param cameraActivity {@link com.htc.camera2.HTCCamera} instance.
	 */
	public DefaultVideoFlashProvider(HTCCamera cameraActivity)
	{
		super(cameraActivity);
		// attach to recordingState property
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
			// Reacts only to the Stopping transition, and only when the recording began in photo
			// mode.
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
				// turn flash off when a recording started from photo mode is stopping
				if (e.newValue.equals(RecordingState.Stopping)) {
						if (cameraActivity.isRecordingFromPhotoMode()) {
							setReadOnlyProperty(FlashProvider.PROPERTY_FLASH_MODE, FlashMode.Off);
						}
				} 
			}
		});
	}
	
	/**
	 * Keeps only Auto; any other mode leaves the field as it was, so a later restore writes back
	 * Auto or nothing.
	 */
	private void backupOriginalFlashMode(FlashMode flashMode)
	{
		if (flashMode == FlashMode.Auto)
			this.m_OriginalFlashMode = flashMode;
	}
	
	@Override
	public List<FlashMode> getAllSupportedFlashMode()
	{
		List<FlashMode> supportedModeList = new ArrayList<FlashMode>();
		supportedModeList.add(FlashMode.Off);
		supportedModeList.add(FlashMode.Torch);
		return supportedModeList;
	}
	
	@Override
	public FlashMode getNextFlashMode()
	{
		// Off goes to Torch, while Torch or any other value goes back to Off.
		if (this.getProperty(PROPERTY_FLASH_MODE) == FlashMode.Off)
		{
			return FlashMode.Torch;
		}
		return FlashMode.Off;
	}
	
	@Override
	protected boolean onActivated(FlashProvider prevProvider) 
	{
		// Returns early for the front camera, skipping both the backup and super.onActivated.
		if (this.getCameraActivity().cameraType.isValueEquals(CameraType.Front))
		{
			this.setReadOnlyProperty(PROPERTY_FLASH_MODE, FlashMode.Off);
			LOG.V(TAG, "onActivated() - disable flash mode in front video mode");
			return true;
		}
		// The settings value is backed up before the base activation runs.
		CameraSettings settings = this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
		FlashMode currentMode = settings.flashMode.getValue();
		this.backupOriginalFlashMode(currentMode);
		return super.onActivated(prevProvider);
	}
	
	@Override
	protected void onDeactivated()
	{
		// Restore must run before reset, because reset clears the value that restore writes to
		// settings.
		this.restoreOriginalFlashMode();
		this.resetOriginalFlashMode();
		super.onDeactivated();
	}
	
	@Override
	protected boolean onSetFlashMode(FlashMode mode) 
	{
		// An explicit choice drops the Auto backup, so deactivation does not overwrite the new
		// choice in settings.
		this.resetOriginalFlashMode();
		return super.onSetFlashMode(mode);
	}
	
	private void resetOriginalFlashMode()
	{
		if (this.m_OriginalFlashMode != null) 
		{
			LOG.V(TAG, "resetOriginalFlashMode()");
			this.m_OriginalFlashMode = null;
		}
	}
	
	private void restoreOriginalFlashMode()
	{
		if (this.m_OriginalFlashMode != null)
		{
			LOG.V(TAG, "restoreOriginalFlashMode()");
			CameraSettings settings = this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
			settings.flashMode.setValue(this.m_OriginalFlashMode);
		}
	}

	// Convert flash mode to valid flash mode supported by current camera.
	@Override
	protected FlashMode toValidFlashMode(FlashMode flashMode) 
	{
		// For example, On maps to Torch and Auto maps to Off.
		return (flashMode == FlashMode.On || flashMode == FlashMode.Torch) ? FlashMode.Torch : FlashMode.Off;
	}
}
