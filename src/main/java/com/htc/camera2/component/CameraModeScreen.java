/*
 * Shows a camera mode icon whenever the camera mode changes, and hides it along with the initial
 * mode image once preview starts, or hides it when the activity stops. initializeOverride looks up
 * the managers and views and registers the listeners, so it must run before any of them can fire.
 * The listeners share m_IsChangingCaptureMode: the capture-mode-changing event sets it to suppress
 * icon updates from mode changes, and preview start clears it. The rotation overrides keep a
 * visible icon turned to match the UI.
 */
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
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import android.view.animation.AlphaAnimation;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.effect.HdrVideoScene;

final class CameraModeScreen extends UIComponent
{
	// Fields
	private ICaptureModeManager m_CaptureModeManager;
	private IDualCameraController m_DualCameraController;
	IEffectManager m_EffectManager;
	ImageView m_InitialModeImageView;
	/**
	 * True from a capture-mode-changing event until preview next starts; while true, mode changes
	 * do not redraw the icon.
	 */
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
		this.m_DualCameraController = this.getUIComponent(IDualCameraController.class);
		this.m_EffectManager = this.getUIComponent(IEffectManager.class);

		// setup view
		HTCCamera cameraActivity = this.getCameraActivity();
		this.m_InitialModeImageView = (ImageView)cameraActivity.findViewById(R.id.initialModeImage);
		this.m_ModeImageView = (ImageView)cameraActivity.findViewById(R.id.modeIcon);

		// setup listeners
		cameraActivity.cameraMode.addChangedCallback(new ModeChangedListener(this));	
		// Without a capture mode manager the flag is never set, so mode changes show the icon
		// whenever the activity is not paused.
		if(m_CaptureModeManager != null){
			this.m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new CaptureModeChangingListener(this));
		}
		
		cameraActivity.isPreviewStarted.addChangedCallback(new PreviewStartedListener(this));
		cameraActivity.addEventHandler(HTCCamera.EVENT_STOPPING, new StoppingListener(this));
	}
	
	
	
	/**
	 * Holds the icon at the start rotation while the simulated rotation runs; the exit override
	 * below moves it to the end rotation.
	 */
	@Override
	 protected void onEnteringFakeUIRotation(UIRotation startRotation, UIRotation endRotation){
		// A hidden icon is left unrotated here; showModeIcon sets the rotation itself before
		// showing it again.
		if (this.m_ModeImageView != null && this.m_ModeImageView.getVisibility() == View.VISIBLE) {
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
		if (this.m_ModeImageView != null && this.m_ModeImageView.getVisibility() == View.VISIBLE) {
			this.m_ModeImageView.setRotation(newRotation.getSurfaceDegrees());
		}
	}


	/**
	 * Show camera mode icon.
	 * @param cameraMode Camera mode.
	 */
	final void showModeIcon(final CameraMode cameraMode){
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

	static class ModeChangedListener implements com.htc.camera2.property.PropertyChangedCallback<CameraMode> {

	    final CameraModeScreen owner;

		ModeChangedListener(final CameraModeScreen owner) {
			this.owner = owner;
		}

		@Override
		public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {

			// get mode
			CameraMode mode = e.newValue; 

			// check state and change mode icon
			if(this.owner.m_IsChangingCaptureMode == false && this.owner.getCameraActivity().isActivityPaused.getValue() == false){			
				this.owner.showModeIcon(mode);
			}
		}
	}

	static class CaptureModeChangingListener implements com.htc.camera2.base.EventHandler<EventArgs> {

	    final CameraModeScreen owner;

	    CaptureModeChangingListener(final CameraModeScreen owner) {
			this.owner = owner;
		}

		@Override
		public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
			// Only PreviewStartedListener clears this again, on the next preview start.
			this.owner.m_IsChangingCaptureMode = true;
		}
	}

	static class PreviewStartedListener implements com.htc.camera2.property.PropertyChangedCallback<Boolean> {

	    final CameraModeScreen owner;

	    PreviewStartedListener(final CameraModeScreen owner) {
			this.owner = owner;
		}

		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {

			// handle preview status
			if(e.newValue){
				// hide initial mode image
				if (this.owner.m_InitialModeImageView != null){				
					View splashImageParent = (View)this.owner.m_InitialModeImageView.getParent();
					this.owner.showUI(splashImageParent, false, false);		
				}

				// hide mode icon after capture mode changed
				if (this.owner.m_ModeImageView != null)
				{
					// HDR video gets a delayed fade instead of an immediate hide.
					if (this.owner.getCameraMode() == CameraMode.Video &&
						this.owner.m_EffectManager != null &&
						(this.owner.m_EffectManager.currentVideoScene.getValue() instanceof HdrVideoScene))  // hide video icon for HDR
					{
						// fade out with view alpha animation
						ImageView view = this.owner.m_ModeImageView;
						View parentView = (View)view.getParent();
						if(parentView.getVisibility() == View.VISIBLE){										
							AlphaAnimation fade = new AlphaAnimation(1, 0);
							// Starts fading 800 ms after preview begins and finishes 700 ms later,
							// about 1.5 s in all.
							fade.setStartOffset(800);
							fade.setDuration(700);							
							// Marking the parent INVISIBLE before animating keeps it hidden once
							// the fade ends; clearAnimation drops any earlier animation first.
							parentView.setVisibility(View.INVISIBLE);
							parentView.clearAnimation();
							parentView.startAnimation(fade);
						}
					}
					else if (FeatureConfig.isCMCC())
					{
						this.owner.showUI((View)this.owner.m_ModeImageView.getParent(), false, false);
					}
					else
					{				
						this.owner.showUI((View)this.owner.m_ModeImageView.getParent(), false, true);
					}
				}

				// change state
				this.owner.m_IsChangingCaptureMode = false;

			}
		}
	}

	static class StoppingListener implements com.htc.camera2.base.EventHandler<EventArgs> {

		final CameraModeScreen owner;

	    StoppingListener(final CameraModeScreen owner) {
			this.owner = owner;
		}

		@Override
		public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {

			// hide mode icon
			if (this.owner.m_ModeImageView != null)
			{
				// Hides only the icon's container; the initial mode image is not touched here.
				View modeIconContainer = (View)this.owner.m_ModeImageView.getParent();
				this.owner.showUI(modeIconContainer, false, false);
			}		
		}
	}
}
