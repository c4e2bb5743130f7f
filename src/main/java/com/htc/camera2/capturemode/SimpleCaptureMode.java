/*
 * Serves as the base for capture modes that switch the activity to a fixed camera type and camera
 * mode. The target pair is stored at construction, and onEnter passes it to switchMode together
 * with the mode's camera API and capture session type. One callback watches the activity's
 * cameraMode and cameraType and recomputes needRestartPreviewAfterEntering, so that a restart is
 * needed only when the activity differs from the target. onRelease removes that callback from both
 * properties.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Simple capture mode.
 */
public abstract class SimpleCaptureMode extends CaptureMode
{
	private CameraMode m_TargetCameraMode;
	private CameraType m_TargetCameraType;
	
	
	protected SimpleCaptureMode(SimpleCaptureMode captureMode, String preferredSettingsName) 
	{ 
		super(captureMode, preferredSettingsName);
		// The clone takes its target type and mode from the source mode, not from the activity.
		this.initialize(this.getCameraActivity(), captureMode.m_TargetCameraType, captureMode.m_TargetCameraMode);
		
	}
	/// Create capture mode without camera API and capture session type
	protected SimpleCaptureMode(String name, HTCCamera cameraActivity, CameraType targetCameraType, CameraMode targetCameraMode, String preferredSettingsName)
	{
		super(name, cameraActivity, preferredSettingsName, targetCameraType);
		this.initialize(cameraActivity, targetCameraType, targetCameraMode);
	}
	/// Create capture mode with specified camera API and capture session type
	protected SimpleCaptureMode(String name, HTCCamera cameraActivity, CameraType targetCameraType, CameraMode targetCameraMode, String preferredSettingsName, CameraAPI cameraAPI, CaptureSessionType captureSessionType)
	{
		super(name, cameraActivity, preferredSettingsName, targetCameraType);
		// The API and session type are set before initialize, and onEnter later reads them back
		// from these properties.
		this.cameraAPI.setValue(this.propertyOwnerKey, cameraAPI);
		this.captureSessionType.setValue(this.propertyOwnerKey, captureSessionType);
		this.initialize(cameraActivity, targetCameraType, targetCameraMode);
	}
	protected SimpleCaptureMode(String name, HTCCamera cameraActivity, CameraType targetCameraType, CameraMode targetCameraMode)
	{
		this(name, cameraActivity, targetCameraType, targetCameraMode, null);
	}
	
	
	private void initialize(HTCCamera cameraActivity, CameraType targetCameraType, CameraMode targetCameraMode)
	{
		this.m_TargetCameraType = targetCameraType;
		this.m_TargetCameraMode = targetCameraMode;
		this.updatePreviewRestartState();
		
		// A Photo target enables photo scenes and disables video mode, while a Video target
		// disables photo mode and enables video scenes. Any other value leaves these properties
		// unchanged.
		switch (targetCameraMode)
		{
			case Photo:
				this.isPhotoSceneSupported.setValue(this.propertyOwnerKey, true);
				this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
				break;
				
			case Video:
				this.isPhotoModeSupported.setValue(this.propertyOwnerKey, false);
				this.isVideoSceneSupported.setValue(this.propertyOwnerKey, true);
				break;
		}
		this.needRestartPreviewAfterEntering.setValue(this.propertyOwnerKey, true);

		// The same callback instance is registered on both properties so that onRelease can remove
		// it by the same reference.
		cameraActivity.cameraMode.addChangedCallback(m_CameraModeTypeChangedCallback);
		cameraActivity.cameraType.addChangedCallback(m_CameraModeTypeChangedCallback);
	}
	
	
	@Override
	protected boolean onEnter(CaptureMode prevMode, int changeFlags)
	{
		// flag 1: do not start preview while switching mode
		boolean startPreview = (changeFlags & 1) == 0;
		// The third argument is always true, and the preview starts only when bit 1 of changeFlags
		// is clear. The result of switchMode becomes the enter result.
		return this.getCameraActivity().switchMode(this.m_TargetCameraType, this.m_TargetCameraMode, true, startPreview, 
			this.cameraAPI.getValue(), this.captureSessionType.getValue());
	}
	
	
	@Override
	protected void onExit(CaptureMode nextMode, int changeFlags) 
	{}
	
	
	@Override
	protected void onRelease() 
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.cameraMode.removeChangedCallback(m_CameraModeTypeChangedCallback);
		cameraActivity.cameraType.removeChangedCallback(m_CameraModeTypeChangedCallback);
	}
	
	
	private void updatePreviewRestartState()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		// A restart is needed if either the activity's camera mode or its camera type differs from
		// the target; for example, a Photo/Front target while the activity is in Photo/Back gives
		// true.
		boolean doRestart = !cameraActivity.cameraMode.equals(this.m_TargetCameraMode) || !cameraActivity.cameraType.equals(this.m_TargetCameraType);
		this.needRestartPreviewAfterEntering.setValue(this.propertyOwnerKey, doRestart);
	}
	
	
	/**
	 * Java runs field initializers before a constructor body, so this callback already exists when
	 * initialize registers it.
	 */
	private final PropertyChangedCallback<Object> m_CameraModeTypeChangedCallback = new PropertyChangedCallback<Object>()
	{
		@Override
		public void onPropertyChanged(Property<Object> property, PropertyChangedEventArgs<Object> e) 
		{
			updatePreviewRestartState();
		}
	};
}
