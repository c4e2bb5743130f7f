package com.htc.camera2.component;

import android.view.View;
import android.widget.ImageView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.rotate.UIRotation;

final class CameraModeScreen extends cn
{
	// Fields
	private ICaptureModeManager m_CaptureModeManager;
	private IDualCameraController m_DualCameraController;
	IEffectManager m_EffectManager;
	ImageView m_InitialModeImageView;
	boolean m_IsChangingCaptureMode;
	ImageView m_ModeImageView;


	// Constructor
	CameraModeScreen(HTCCamera cameraActivity)
	{
		super("Camera Mode Screen", false, cameraActivity, R.id.modeIcon);
	}
	
	
	/**
	 * Initialize CameraModeScreen screen.
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// get UI components
		this.m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		// Components may be absent; the capture mode and effect managers are null-checked before
		// use.
		this.m_DualCameraController = this.getUIComponent(IDualCameraController.class);
		this.m_EffectManager = this.getUIComponent(IEffectManager.class);

		// setup view
		HTCCamera cameraActivity = this.getCameraActivity();
		this.m_InitialModeImageView = (ImageView)cameraActivity.findViewById(R.id.initialModeImage);
		this.m_ModeImageView = (ImageView)cameraActivity.findViewById(R.id.modeIcon);

		// setup listeners
		cameraActivity.cameraMode.addChangedCallback(new CameraModeScreen$ModeChangedListener(this));	
		if(m_CaptureModeManager != null){
			// The changing flag set here blocks mode icon updates until the next preview start
			// clears it.
			this.m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new CameraModeScreen$CaptureModeChangingListener(this));
		}
		
		cameraActivity.isPreviewStarted.addChangedCallback(new CameraModeScreen$PreviewStartedListener(this));
		cameraActivity.addEventHandler(HTCCamera.EVENT_STOPPING, new CameraModeScreen$StoppingListener(this));
	}
	
	
	
	@Override
	 protected void onEnteringFakeUIRotation(UIRotation startRotation, UIRotation endRotation){
		// Only a visible icon is rotated; a hidden one keeps its angle until showModeIcon sets it
		// again.
		if (this.m_ModeImageView != null && this.m_ModeImageView.getVisibility() == View.VISIBLE) {
			// A fake rotation shows the start angle first; the end angle is applied on exit.
			this.m_ModeImageView.setRotation(startRotation.getSurfaceDegrees());
		}		
	}

	
	@Override
	protected void onExitingFakeUIRotation(UIRotation startRotation, UIRotation endRotation){
		if (this.m_ModeImageView != null && this.m_ModeImageView.getVisibility() == View.VISIBLE) {
			this.m_ModeImageView.setRotation(endRotation.getSurfaceDegrees());
		}				
	}

	/*
	 * Method for overriding to handle UI rotation changes. 
	 * @param prevRotation Previous UI rotation
	 * @param newRotation New UI rotation
	 */
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation newRotation)
	{		
		// Hidden icons are skipped because showModeIcon sets the current angle whenever it shows
		// them.
		if (this.m_ModeImageView != null && this.m_ModeImageView.getVisibility() == View.VISIBLE) {
			this.m_ModeImageView.setRotation(newRotation.getSurfaceDegrees());
		}
	}


	/**
	 * Show camera mode icon.
	 * @param cameraMode Camera mode.
	 */
	final void showModeIcon(final CameraMode cameraMode){
		// The current UI rotation is used so the icon is upright as soon as it appears.
		UIRotation uiRotation =	this.getUIRotation();
		// show camera mode icon with rotation.
		this.showModeIcon(uiRotation, cameraMode);
	}
	
	
	/**
	 * Show camera mode icon.
	 * @param uiRotation UI rotation.
	 * @param cameraMode Camera mode.
	 */
	private void showModeIcon(final UIRotation uiRotation, final CameraMode cameraMode)
	{
		if (this.m_ModeImageView != null)
		{
			// mode icon
			this.m_ModeImageView.setBackgroundResource((cameraMode == CameraMode.Photo) ? 
					2130837725 : 2130837527);

			// rotation
			this.m_ModeImageView.setRotation(uiRotation.getSurfaceDegrees());

			// show it
			this.showUI((View)this.m_ModeImageView.getParent(), true, false);
		}
	}
}
