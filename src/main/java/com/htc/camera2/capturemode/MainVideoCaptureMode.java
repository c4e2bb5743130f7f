/*
 * Main-camera video capture mode whose camera API and capture session follow
 * FeatureConfig.enableVideoAPI2: V2 with CaptureSession_Video when enabled, V1 with None
 * otherwise. Both constructors apply this pair, and onEnter requests the same pair from the
 * activity after the base enter succeeds. onExit hides m_TextureView only under video API 2.
 * Custom settings are named "main-video" unless a preferred name is given.
 */
package com.htc.camera2.capturemode;

import android.view.TextureView;
import android.view.View;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;

public class MainVideoCaptureMode extends SimpleCaptureMode
{
	/**
	 * Read only in onExit, which hides it when video API 2 is on and it is non-null; when it is
	 * null, onExit only logs.
	 */
	private TextureView m_TextureView = null;

	// Constructor
	MainVideoCaptureMode(HTCCamera cameraActivity)
	{
		super("Main Camera (Video) Mode", cameraActivity, CameraType.Main, CameraMode.Video);

		// Use camera API 2 with a video capture session when video API 2 is enabled.
		if (FeatureConfig.enableVideoAPI2())
		{
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
		}
		else
		{
			this.cameraAPI.setValue(CameraAPI.V1);
			this.captureSessionType.setValue(CaptureSessionType.None);
		}

	}
	/**
	 * The clone path re-reads the feature flag instead of copying the template's API and session
	 * values.
	 */
	MainVideoCaptureMode(MainVideoCaptureMode templateMode, String preferredSettingsName)
	{
		super(templateMode, preferredSettingsName);
		// Use camera API 2 with a video capture session when video API 2 is enabled.
		if (FeatureConfig.enableVideoAPI2())
		{
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
		}
		else
		{
			this.cameraAPI.setValue(CameraAPI.V1);
			this.captureSessionType.setValue(CaptureSessionType.None);
		}
	}

	@Override
	protected boolean onEnter(CaptureMode from, int flags)
	{
		// A failed base enter returns false before any camera switch is requested.
		if (!super.onEnter(from, flags))
			return false;

		// Once the base enter succeeds, the result comes from switchMode, which uses the same API and
		// session pairing the constructors set.
		if (FeatureConfig.enableVideoAPI2())
			return this.getCameraActivity().switchMode(CameraMode.Video, CameraAPI.V2, CaptureSessionType.CaptureSession_Video);
		else
			return this.getCameraActivity().switchMode(CameraMode.Video, CameraAPI.V1, CaptureSessionType.None);
	}

	@Override
	protected void onExit(CaptureMode to, int flags)
	{
		super.onExit(to, flags);
		// Under video API 1 the texture view is left untouched on exit.
		if (FeatureConfig.enableVideoAPI2())
		{
			if(m_TextureView!=null){
				LOG.V(TAG, "onExit() - Hide Texture view");
				m_TextureView.setVisibility(View.INVISIBLE);
			}else {
				LOG.V(TAG, "onExit() - m_TextureView is null");
			}
		}
	}

	@Override
	public MainVideoCaptureMode clone(String preferredSettingsName)
	{
		return new MainVideoCaptureMode(this, preferredSettingsName);
	}


	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_video);
	}


	@Override
	public String getCaptialDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_video_capital);
	}


	@Override
	public int getImageResourceId(ImageUsage usage)
	{
		switch (usage)
		{
			// Unlike the photo mode, BANNER_ICON also maps to the record button here; any unlisted
			// usage yields 0.
			case BANNER_ICON:
			case CAMERA_MENU:
			case CAROUSEL_MENU:
			{
				return R.drawable.camera_btn_record_on;
			}
			case BANNER_SLIDEMENU_ICON:
			case BANNER_SLIDEMENU_VIDEO_ICON:
			{
				return R.drawable.camera_icon_btn_camcorder_l;
			}
		}

		return 0;
	}


	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// A null preferred name falls back to "main-video"; any other name is used as given.
		return new CameraSettings(this.getCameraActivity(), (preferredName == null ? "main-video" : preferredName));
	}


}
