/*
 * Main-camera photo capture mode that picks its camera API and capture session from whether
 * FeatureConfig enables a reprocessable session for the main camera: V2 with
 * ReprocessableCaptureSession when enabled, V1 otherwise. A successful onEnter registers a
 * preview-state callback on the activity, and onExit removes it. prepareEffectContext sets
 * AutoScene as the default scene when a camera controller exists; when none exists it only raises
 * m_NeedToRefreshEffectContext. The callback then calls refreshEffectContext once, the next time
 * the preview reaches STARTED while the mode is entering or entered.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectContext;

public final class MainPhotoCaptureMode extends SimpleCaptureMode
{
	// Private members
	private final PropertyChangedCallback<CameraPreviewState> m_CameraPreviewStatePropertyChangedCallback = new PropertyChangedCallback<CameraPreviewState>()
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e)
		{
			// refresh effect context if needed
			if (e.newValue.equals(CameraPreviewState.STARTED))
			{
				// Entering is accepted as well as Entered, so a preview start that arrives while
				// the enter is still in progress also triggers the pending refresh.
				if (MainPhotoCaptureMode.this.state.equals(State.Entering) || MainPhotoCaptureMode.this.state.equals(State.Entered))
				{
					if(MainPhotoCaptureMode.this.m_NeedToRefreshEffectContext)
					{
						MainPhotoCaptureMode.this.refreshEffectContext();
						MainPhotoCaptureMode.this.m_NeedToRefreshEffectContext = false;
					}
				}
			}
		}
	};
	/**
	 * Raised by prepareEffectContext when no camera controller exists yet; cleared by the
	 * preview-state callback after it refreshes.
	 */
	private boolean 					m_NeedToRefreshEffectContext;
	/**
	 * True only between a successful onEnter and the next onExit.
	 */
	private boolean						m_IsEntered					= false;


	// Constructor
	MainPhotoCaptureMode(HTCCamera cameraActivity)
	{
		// API and session type are chosen as a pair: V2 with ReprocessableCaptureSession, or V1
		// with None.
		super("Main Camera (Photo) Mode", cameraActivity, CameraType.Main, CameraMode.Photo, null,
				(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ? CameraAPI.V2 : CameraAPI.V1),
				(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ? CaptureSessionType.ReprocessableCaptureSession : CaptureSessionType.None));

		if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main))
		{
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
		}
		else
		{
			this.cameraAPI.setValue(CameraAPI.V1);
		}
	}
	/**
	 * The template constructor re-runs the feature check instead of relying on the values held by
	 * the template.
	 */
	MainPhotoCaptureMode(MainPhotoCaptureMode templateMode, String preferredSettingsName)
	{
		super(templateMode, preferredSettingsName);
		if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main))
		{
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
		}
		else
		{
			this.cameraAPI.setValue(CameraAPI.V1);
		}
	}


	@Override
	public MainPhotoCaptureMode clone(String preferredSettingsName)
	{
		return new MainPhotoCaptureMode(this, preferredSettingsName);
	}


	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo);
	}


	@Override
	public String getCaptialDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo_capital);
	}


	@Override
	public int getImageResourceId(ImageUsage usage)
	{
		switch(usage)
		{
			case CAMERA_MENU:
			case CAROUSEL_MENU:
			{
				return R.drawable.camera_btn_base_stroke;
			}
			case BANNER_SLIDEMENU_ICON:
			case BANNER_SLIDEMENU_VIDEO_ICON:
			{
				return R.drawable.camera_icon_btn_camera_l;
			}
		}

		// Any other usage, for example BANNER_ICON, gets 0.
		return 0;
	}


	/*
	 * Enter this mode.
	 */
	@Override
	protected boolean onEnter(CaptureMode from, int flags)
	{
		boolean hasExtraSwitchMode = false;
		// Bit 8 is stripped so the base enter never sees it. Example: flags 9 reaches
		// super.onEnter as 1, and once the base succeeds an explicit switchMode to main-camera
		// photo follows, whose result replaces res.
		if ((flags & 8) != 0)
		{
			flags &= ~8;
			hasExtraSwitchMode = true;
		}
		boolean res = super.onEnter(from, flags);

		if(res && hasExtraSwitchMode)
		{
			if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main))
				res = this.getCameraActivity().switchMode(CameraType.Main, CameraMode.Photo, CameraAPI.V2, CaptureSessionType.ReprocessableCaptureSession);
			else
				res = this.getCameraActivity().switchMode(CameraType.Main, CameraMode.Photo, CameraAPI.V1, CaptureSessionType.None);
		}

		// The callback is added only on success, so a failed enter leaves none registered.
		if (res)
		{
			//create callback
			setupCallbacks();
		}

		this.m_IsEntered = res;
		return res;
	}


	/*
	 * Exit from this mode.
	 */
	@Override
	protected void onExit(CaptureMode to, int flags)
	{
		// The base exit runs first; the entered marker and the preview-state callback are cleared
		// after it.
		super.onExit(to, flags);
		this.m_IsEntered = false;

		//remove callback
		this.getCameraActivity().removePropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
	}

	/*
	 * Setup callbacks
	 */
	private void setupCallbacks()
	{
		this.getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
	}

	/*
	 * Prepare effect context, or mark it for refresh when no camera controller is available yet.
	 */
	@Override
	protected void prepareEffectContext(EffectContext effectContext)
	{
		// With a controller present the default scene is set right away; without one the request
		// is deferred to the preview-state callback, and the context is left unchanged.
		CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
		if(cameraController != null)
		{
			LOG.V(TAG, "prepareEffectContext() - defaultSceneClass = AutoScene");
			effectContext.defaultSceneClass = AutoScene.class;
		}
		else
		{
			LOG.V(TAG, "prepareEffectContext() - m_NeedToRefreshEffectContext = true");
			this.m_NeedToRefreshEffectContext = true;
		}
	}
}
