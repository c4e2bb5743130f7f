/*
 * Drives seek bar 0 as a face beautifier level control. It writes the bar position to the main or
 * front camera level setting and shows the bar only while a long list of mode, setting, camera and
 * UI conditions hold. The callbacks registered in initializeOverride lead to updateSeekBarUI,
 * which asks canShowSeekBar and then shows or hides the controls. The shared flag m_InitValues
 * sets the order: while it is true, showControls loads the stored level into the bar and clears
 * the flag, and onSeekBarProgressChanged writes nothing back. Camera switching, reset to default
 * and capture mode changes set the flag again, so the next show reloads the stored level.
 */
package com.htc.camera2.component;

import android.view.View;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.UIState;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffect;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.IScene;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Portrait scene UI component.
 */
public class PortraitSceneUI extends SeekBarUI
{
	/**
	 * Looked up on each saved progress change and used only to refresh the makeup toggle icon.
	 */
	private ISlideableMenuUI mSlideableMenuUI;
	private ICaptureModeManager m_CaptureModeManager;
	
	// Private Property
	private IEffectManager m_effectManager;
	/**
	 * Last effect and last scene seen by onEffectApplied; receiving the same object again does not
	 * refresh the bar.
	 */
	private EffectBase m_CurrentEffect;
	private EffectBase m_CurrentScene;
	private IDualCameraController m_DualCameraController;
	// Fields
	protected boolean m_InitValues = true;
	/**
	 * Result of the latest canShowSeekBar call, which isSeekBarVisible returns without recomputing
	 * it.
	 */
	private boolean m_IsVisible;
	// Constructor
	public PortraitSceneUI(HTCCamera cameraActivity)
	{
		super("PortraitSceneUI", true, cameraActivity);
	}
	
	// Handle effect change
	protected void onEffectApplied(EffectBase effect)
	{
		LOG.V(TAG, "onEffectApplied - "+effect);
		// An IEffect and an IScene are tracked separately. A new object refreshes the bar, while
		// the same object again only clears m_InitValues, so later drags are saved without
		// reloading the stored level. A value of neither type changes nothing.
		if (effect instanceof IEffect)
		{
			if (m_CurrentEffect != effect)
			{
				m_CurrentEffect = effect;
				updateSeekBarUI();
			}
			else 
				m_InitValues = false;
		}
		else if(effect instanceof IScene)
		{
			if (m_CurrentScene != effect)
			{
				m_CurrentScene = effect;
				updateSeekBarUI();
			}
			else
				m_InitValues = false;
		}


	}

	/**
	 * Reads the stored level as a float, from the front camera setting for the Front type and from
	 * the main camera setting for any other type; showControls scales it by the bar maximum, so
	 * 0.5 with a maximum of 100 puts the bar at 50.
	 */
	private float getInitialprogress()
	{
		CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
		float progress;
		if (getCameraActivity().cameraType.getValue().equals(CameraType.Front))
		{
			progress = settings.getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).floatValue();

		}
		else
		{
			progress = settings.getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL).floatValue();
		}
		return progress;
	}
	//Handle show controls
	@Override
	protected void showControls()
	{
		LOG.V(TAG, "showControls()");
		// Only the first show after m_InitValues is set loads the stored level, and later shows
		// reapply the bar's present position; the int cast truncates, so 0.337 times 100 gives 33.
		if (m_InitValues)
		{
			setSeekBarProgress(0, (int)(getInitialprogress()*getSeekBarMax(0)));
			m_InitValues = false;
		}
		else
			setSeekBarProgress(0, getSeekBarProgress(0));
		
		super.showControls();
	}
	
	/**
	 * Check whether terminal supports skin beautifier feature or not.
	 * @return True if terminal supports it, otherwise false.
	 */
	private boolean isSkinBeautySupported()
	{
		// check Camera Activity
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// check camera thread
		CameraController cameraController = cameraActivity.getCameraThread().getCameraController();
		// Each failed check returns false: no controller, the HTC skin beautifier feature off, a
		// non-Photo mode when live face beauty is not allowed in video, or a controller that
		// reports no face beauty support.
		if(cameraController == null)
		{
			LOG.W(TAG, "isSkinBeautySupported() - No camera controller");
			return false;
		}
		
		// check feature table
		if(!FeatureConfig.canHTCSkinBeautifer())
			return false;
		if(!FeatureConfig.canEnableLiveFaceBeautyInVideoMode() && !cameraActivity.cameraMode.isValueEquals(CameraMode.Photo))
			return false;
		
		if(!cameraController.isFaceBeautySupported())
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Check whether can show skin beauty ui on given camera
	 * @return True for supported mode
	 */
	private boolean canShowSeekBar()
	{
		// check mode
		boolean isVisible = false;
		
		// check camera controller
		CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
		// A missing controller is only logged; the conditions below treat a null controller as
		// passing the two checks that use it.
		if(cameraController == null)
		{
			LOG.W(TAG, "canShowSeekBar() - No camera controller");
		}
		
		// In Photo mode, both the live beauty property and the pref_live_face_beautifier
		// preference must be true; in Video mode, the video counterparts must be true; other modes
		// skip these four. The bar also needs skin beauty support, a started preview, an open
		// capture UI, no effect other than NoneEffect, and dual camera off. The settings menu must
		// be Closed when the controller supports live face beauty, and Opening or Opened when it
		// supports makeup levels.
		if ((getSettings().getProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED) || !getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) &&
				(getSettings().getProperty(CameraSettings.PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED) || !getCameraActivity().cameraMode.getValue().equals(CameraMode.Video)) && 
				 (getSettings().getBoolean("pref_live_face_beautifier", false) || !getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) && 
				 (getSettings().getBoolean("pref_videolive_face_beautifier", false) || !getCameraActivity().cameraMode.getValue().equals(CameraMode.Video)) && 
				 (isSkinBeautySupported()) && 
				 (getCameraActivity().isPreviewStarted.getValue()) &&
				 (getCameraActivity().isCaptureUIOpen.getValue()) &&
				 (m_effectManager == null || m_effectManager.currentEffect.getValue() instanceof NoneEffect) &&
				 (m_DualCameraController == null || !m_DualCameraController.isDualCameraEnabled.getValue()) &&
				 (cameraController == null || !cameraController.isLiveFaceBeautySupported() || (cameraController.isLiveFaceBeautySupported() && getCameraActivity().settingsMenuState.getValue().equals(UIState.Closed))) &&
				 (cameraController == null || !cameraController.isMakeUpLevelSupported() || getCameraActivity().settingsMenuState.getValue().equals(UIState.Opening) || getCameraActivity().settingsMenuState.getValue().equals(UIState.Opened))
				 )
			isVisible = true;
		
		// Where HDR and makeup cannot run together, the bar also needs the current scene to be
		// AutoScene, so a null effect manager hides it in this configuration.
		if (!FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously())
		{
			if (isVisible && m_effectManager != null && m_effectManager.currentScene.getValue() instanceof AutoScene)
				isVisible = true;
			else
				isVisible = false;
		}
		
		// Caching the result and setting visibility here give this check side effects: every
		// caller also updates the bar's visibility and the value isSeekBarVisible returns.
		// INVISIBLE keeps the bar's layout space, unlike GONE.
		m_IsVisible = isVisible;
		
		setSeekBarVisibility(0, isVisible ? View.VISIBLE : View.INVISIBLE);
		LOG.V(TAG, "canShowSeekBar() - isVisible:", isVisible);
		// Each logged flag is true when its condition blocks the bar; the settings menu conditions
		// are not logged.
		LOG.V(TAG, "canShowSeekBar() - "
								+(!(getSettings().getProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED)) && getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
								+", "+
								(!(getSettings().getProperty(CameraSettings.PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED)) && getCameraActivity().cameraMode.getValue().equals(CameraMode.Video))
								+", "+
								(!(getSettings().getBoolean("pref_live_face_beautifier", false)) && getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
								+", "+
								(!(getSettings().getBoolean("pref_videolive_face_beautifier", false)) && getCameraActivity().cameraMode.getValue().equals(CameraMode.Video))
								+", "+
								(!(isSkinBeautySupported()))
								+", "+
								(!(getCameraActivity().isPreviewStarted.getValue()))
								+", "+
								(!(getCameraActivity().isCaptureUIOpen.getValue()))
								+", "+
								(m_effectManager != null && !(m_effectManager.currentScene.getValue() instanceof AutoScene))
								+", "+
								(m_effectManager != null && !(m_effectManager.currentEffect.getValue() instanceof NoneEffect))
								+", "+
								(m_DualCameraController != null && (m_DualCameraController.isDualCameraEnabled.getValue()))
				 				);
		return isVisible;
	}
	
	// Check whether seek bar UI is visible or not.
		public boolean isSeekBarVisible()
		{
		return m_IsVisible;
		}
	
	private void updateSeekBarUI()
	{
		// canShowSeekBar decides and applies the visibility before the controls are shown or
		// hidden.
		if (canShowSeekBar())
		{
			showControls();
		}
		else
		{
			hideControls();
		}
	}
	
	// Override to initialize.
		@Override
		protected void initializeOverride()
		{
			// call super
			super.initializeOverride();
			
			// get camera activity
			HTCCamera cameraActivity = this.getCameraActivity();
			// get effect manager
			m_effectManager = this.getUIComponent(IEffectManager.class);
			// Either lookup may return null; canShowSeekBar then treats the effect and dual camera
			// checks as passed.
			m_DualCameraController = this.getUIComponent(IDualCameraController.class);
			if (m_DualCameraController == null)
			{
				LOG.W(TAG, "initializeOverride() - No IDualCameraController interface");
			}
			
			if (m_effectManager != null)
			{
				// add effect changed callback
				m_effectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {

					@Override
					public void onPropertyChanged(
							Property<EffectBase> property,
							PropertyChangedEventArgs<EffectBase> e) {
						// A scene change refreshes the bar even when onEffectApplied sees the same
						// scene, so a new scene refreshes it twice.
						onEffectApplied(e.newValue);
						updateSeekBarUI();
					}
				});
				m_effectManager.currentEffect.addChangedCallback(new PropertyChangedCallback<EffectBase>() {

					@Override
					public void onPropertyChanged(
							Property<EffectBase> property,
							PropertyChangedEventArgs<EffectBase> e) {
						// An effect change refreshes the bar only through onEffectApplied, that
						// is, only when the effect object differs from the last one.
						onEffectApplied(e.newValue);
					}
				});
			}
			// add callback
			cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
				@Override
				public void onPropertyChanged(
						Property<UIState> property,
						PropertyChangedEventArgs<UIState> e) {
					// Reevaluated on every settings menu state, because the live face beauty and
					// makeup checks depend on the menu being Closed, Opening or Opened.
					updateSeekBarUI();
					
				}
			});
			cameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e) {
					// A popup bubble hides the bar at once; the bar is reconsidered only when the
					// bubble goes away.
					if (!e.newValue)
						updateSeekBarUI();
					else
						hideControls();
				}
			});
			cameraActivity.isSwitchingCamera.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e) {
					// Only the start of a switch is handled here: the bar hides, and the next show
					// reloads the stored level for the new camera type.
					if (e.newValue)
					{
						m_InitValues = true;
						hideControls();
					}
				}
			});
			cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e) {
					// Preview start recomputes visibility, while a stopped preview hides the bar
					// without further checks.
					if (e.newValue)
						updateSeekBarUI();
					else
						hideControls();
				}
			});
			cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e) {
					// Opening the capture UI recomputes visibility, while closing it hides the bar
					// without further checks.
					if (e.newValue)
					{
						updateSeekBarUI();
					}
					else
					{
						hideControls();
					}
				}
			});
			cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e) {
					// Any change of the reset flag, to true or to false, makes the next show
					// reload the stored level.
					m_InitValues = true;
				}
			});
			cameraActivity.liveMakeUpStateChangedEvent.addHandler(new EventHandler<EventArgs>() {
            	@Override
        		public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs eventParam)
            	{
            		// Live makeup state changes can flip the makeup-related checks, so the bar is
            		// reevaluated.
            		updateSeekBarUI();
            	}
            });

			// short seek bar for photo booth patterns
			this.m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
			if (m_CaptureModeManager != null)
			{
				m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {

					@Override
					public void onPropertyChanged(Property<CaptureMode> property,
							PropertyChangedEventArgs<CaptureMode> e) 
					{
					    // Capture modes with a default photo booth pattern use a short bar; in
					    // either case the stored level is reloaded on the next show.
					    if (!e.newValue.defaultPhotoBoothPattern.isNull())
			            {
					        setIsShortSeekBar(0, true);
			            }
					    else
	                    {
                            setIsShortSeekBar(0, false);
	                    }
					    m_InitValues = true;
					}
				});
			}
			else
			{
				LOG.E(TAG, "ICaptureModeManager = null!!");
			}
		}
		
		/**
		 * Maps a bar position to a fraction of the bar maximum, for example 30 of 100 gives 0.3;
		 * because this is float division, a maximum of 0 yields Infinity or NaN instead of
		 * throwing.
		 */
		private float normalizeProgress(int progress)
		{
			int seekbarMax = getSeekBarMax(0);
			return ((float)progress/(float)seekbarMax);
		}
		
		
		// Occurs when seek bar progress is changed.
		@Override
		protected void onSeekBarProgressChanged(int index, int progress)
		{
			// check index
			if(index != 0)
				return;
			
			// No level is written while m_InitValues is true, that is, before showControls has
			// loaded the stored level.
			if (m_InitValues)
				return;
			
			HTCCamera mCamera = this.getCameraActivity();
			// handle progress changed of single-bar
			if (mCamera.cameraType.getValue().isMainCamera())
			{
				this.getSettings().setProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL, normalizeProgress(progress));
			}
			else
			{
				this.getSettings().setProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL, normalizeProgress(progress));
			}
			this.saveCurrentSeekBarProgress();
			
			CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
			// The makeup toggle icon in the slideable menu is refreshed only when makeup levels
			// are supported and the bar was visible at the last canShowSeekBar.
			if (cameraController != null && cameraController.isMakeUpLevelSupported() && isSeekBarVisible())
			{
				mSlideableMenuUI = getComponent(ISlideableMenuUI.class);
	            if (mSlideableMenuUI != null)
	            {
	            	mSlideableMenuUI.updateMakeupToggleIcon();
	            }
			}
		}
}
