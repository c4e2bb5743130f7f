/*
 * Abstract base for capture modes that keep one camera instance while moving between photo and
 * video. Both constructors clear m_CameraModeFlag and run initialize. initialize marks photo and
 * video support from the activity's start mode, replaces an unsupported initial mode with the
 * other one, requires a preview restart after entering and stores the default camera mode. It
 * throws if no camera type is given, but only after those properties are written. onEnter reads
 * the flag set through setCameraModeFlag to choose the switchMode call when video API 2 is
 * enabled. onExit cancels any pending m_UpdateCameraModeRunnable on the main handler.
 */
package com.htc.camera2.capturemode;

import android.os.Handler;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

/**
 * Base capture sharing same instance of camera while switching between photo and video modes.
 */
public abstract class MultiCameraModesCaptureMode extends CaptureMode
{

	// Private members
	private int							m_CameraModeFlag;
	/**
	 * onExit removes this from the main handler, so a queued run does not happen after the mode
	 * exits.
	 */
	private final Runnable 			m_UpdateCameraModeRunnable = new Runnable() {
		@Override
		public void run() {
			updateCameraMode();
		}
	};

	protected MultiCameraModesCaptureMode(String name, HTCCamera cameraActivity, CameraType cameraType, CameraMode initMode, String preferredSettingsName)
	{
		super(name, cameraActivity, preferredSettingsName, cameraType);
		// Starting at 0 means a clone does not carry over a switch request set on its template.
		m_CameraModeFlag = 0;
		initialize(cameraActivity, cameraType, initMode);
	}
	protected MultiCameraModesCaptureMode(MultiCameraModesCaptureMode templateMode, String preferredSettingsName)
	{
		super(templateMode, preferredSettingsName);
		m_CameraModeFlag = 0;
		// The clone is initialized from the template's current default camera mode, which
		// setDefaultCameraMode may have changed since the template was built.
		initialize(this.getCameraActivity(), templateMode.cameraType.getValue(), templateMode.defaultCameraMode.getValue());
	}


	/*
	 * Initialize instance.
	 */
	private void initialize(HTCCamera cameraActivity, CameraType cameraType, CameraMode initMode)
	{
		// check arguments
		CameraStartMode cameraStartMode = cameraActivity.getStartMode();
		// Example: a start mode that supports video only turns an initial Photo into Video. If
		// neither mode is supported, Photo becomes Video and then, at the next check, Photo again.
		if (!cameraStartMode.supportsPhotoMode)
		{
			this.isPhotoModeSupported.setValue(this.propertyOwnerKey, false);
			if (initMode == CameraMode.Photo)
			{
				LOG.W(TAG, "Photo mode is not supported in this Camera instance, start mode = " + cameraStartMode);
				initMode = CameraMode.Video;
			}
		}
		if (!cameraStartMode.supportsVideoMode)
		{
			this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
			if (initMode == CameraMode.Video)
			{
				LOG.W(TAG, "Video mode is not supported in this Camera instance, start mode = " + cameraStartMode);
				initMode = CameraMode.Photo;
			}
		}
		// Scene support mirrors the start mode directly, whatever initMode ends up as.
		this.isPhotoSceneSupported.setValue(this.propertyOwnerKey, cameraStartMode.supportsPhotoMode);
		this.isVideoSceneSupported.setValue(this.propertyOwnerKey, cameraStartMode.supportsVideoMode);
		this.needRestartPreviewAfterEntering.setValue(this.propertyOwnerKey, true);

		// setup default camera mode
		this.defaultCameraMode.setValue(this.propertyOwnerKey, initMode);

		// check camera type
		if (cameraType == null)
			throw new IllegalArgumentException("No camera type.");
	}


	/*
	 * Called when entering this mode.
	 */
	@Override
	protected boolean onEnter(CaptureMode from, int flags)
	{
		// check extra switch requests
		boolean needSwitchToVideo = false;
		boolean needSwitchToPhoto = false;
		// Bit 4 is tested first, so if both 4 and 8 are set, only the video request is honoured.
		if ((m_CameraModeFlag & 4) != 0)
		{
			needSwitchToVideo = true;
		}
		else if( (m_CameraModeFlag & 8) != 0)
		{
			needSwitchToPhoto = true;
		}

		boolean res = false;

		// determine camera mode
		CameraStartMode cameraStartMode = this.getCameraActivity().getStartMode();
		CameraMode cameraMode;
		// The start mode is read again here rather than reusing defaultCameraMode, so photo is
		// chosen whenever the start mode supports it.
		if (!cameraStartMode.supportsPhotoMode)
		{
			LOG.W(TAG, "onEnter() - Photo mode is not supported in this Camera instance, start mode = " + cameraStartMode);
			cameraMode = CameraMode.Video;
		}
		else
			cameraMode = CameraMode.Photo;

		boolean startPreview = false;
		// When bit 1 of flags is set, the switch is requested without starting the preview.
		if((flags & 1) == 0)
			startPreview = true;

		// switch camera mode
		if(cameraMode == CameraMode.Photo)
		{
			if(FeatureConfig.enableVideoAPI2())
			{
				if(needSwitchToPhoto)
				{
					CaptureSessionType captureSessionType = CaptureSessionType.None;
					// A reprocessable session is requested only when the feature is enabled for
					// this camera type and the mode uses API V2; otherwise None is used.
					if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && this.cameraAPI.getValue() == CameraAPI.V2)
						captureSessionType = CaptureSessionType.ReprocessableCaptureSession;

					res = this.getCameraActivity().switchMode(this.cameraType.getValue(), cameraMode, startPreview, this.cameraAPI.getValue(), captureSessionType);
				}
				else if(needSwitchToVideo)
				{
					CaptureSessionType captureSessionType = CaptureSessionType.None;
					if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && this.cameraAPI.getValue() == CameraAPI.V2)
						captureSessionType = CaptureSessionType.CaptureSession_Video;
					// Video is requested even though cameraMode is Photo, with the mode's own
					// captureSessionType property passed as the session.
					res = this.getCameraActivity().switchMode(this.cameraType.getValue(), CameraMode.Video, startPreview, this.cameraAPI.getValue(), this.captureSessionType.getValue());
				}
			}
			else
			{
				// Without video API 2, m_CameraModeFlag is ignored and a photo switch is always
				// requested, using the same reprocessable-session rule as above.
				CaptureSessionType type = CaptureSessionType.None;
				if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()) && this.cameraAPI.getValue() == CameraAPI.V2)
					type = CaptureSessionType.ReprocessableCaptureSession;

				res = this.getCameraActivity().switchMode(this.cameraType.getValue(), cameraMode, startPreview, this.cameraAPI.getValue(), type);
			}
		}
		else
		{
			// Under video API 2 the mode's API and session properties are passed; otherwise the
			// three-argument switchMode is used.
			if(FeatureConfig.enableVideoAPI2())
				res = this.getCameraActivity().switchMode(this.cameraType.getValue(), cameraMode, startPreview, this.cameraAPI.getValue(), this.captureSessionType.getValue());
			else
				res = this.getCameraActivity().switchMode(this.cameraType.getValue(), cameraMode, startPreview);
		}

		return res;
	}


	@Override
	protected void onExit(CaptureMode to, int flags)
	{
		// cancel pending camera mode update
		Handler handler = this.getCameraActivity().getMainHandler();
		// Without a main handler nothing can be cancelled, so the exit only logs an error.
		if(handler != null)
		{
			handler.removeCallbacks(m_UpdateCameraModeRunnable);
		}
		else
		{
			LOG.E(TAG,"onExit() - No main thread handler");
		}
	}


	@Override
	public boolean setDefaultCameraMode(CameraMode cameraMode)
	{
		// The value is stored as given, and the method reports success.
		this.defaultCameraMode.setValue(this.propertyOwnerKey, cameraMode);
		return true;
	}


	/*
	 * Update camera mode; currently does nothing.
	 */
	private void updateCameraMode()
	{
	}
	///////////////////////////////////////////////////////////////////////////
	//  Public methods
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Set flags for extra camera mode switching when entering this mode.
	 * @param flag
	 * 		4 switch to video mode, 8 switch to photo mode
	 */
	public void setCameraModeFlag(int flag)
	{
		// The whole flag value is replaced rather than combined with earlier bits; onEnter reads
		// it at the next enter.
		m_CameraModeFlag = flag;
	}

}
