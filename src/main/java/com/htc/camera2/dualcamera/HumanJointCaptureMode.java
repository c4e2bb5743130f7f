package com.htc.camera2.dualcamera;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.htc.camera2.AnimationManager;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SupportState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.BindingMode;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyBindingMode;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.List;

/**
 * Capture mode for human-joint capture with dual camera.
 */
public final class HumanJointCaptureMode extends CaptureMode
{
	
	// Private class
	private static final class Settings extends CameraSettings
	{
		public Settings(HTCCamera cameraActivity, String name)
		{
			super(cameraActivity, name);
		}
		
		@Override
		protected void onResetPreferencesAfterLaunch(List<String> l_list)
		{
			
			// The main self-timer preference is taken out of the list before the base class
			// handles it. A null list is passed through unchanged.
			if (l_list != null)
			{
				l_list.remove("pref_camera_self_timer_main");
			}
			super.onResetPreferencesAfterLaunch(l_list);
		}
	}
	
	
	// Private fields
	private IDualCameraController m_DualCameraController;
	private com.htc.camera2.base.PropertyChangedCallback<Boolean> m_NormalComponentsInitializedCallback;
	private final PropertyChangedCallback<UIRotation> m_FakeRotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		
		@Override
		public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
		{
			
			// A null new value means the fake rotation was cleared, so the UI moves from the old
			// fake rotation back to the real one. Otherwise it moves from the real rotation to the
			// new fake one. Nothing happens when the two are already the same.
			if (e.newValue == null)
			{
				UIRotation fakeRotation = e.oldValue;
				UIRotation rotation = m_RotationManager.rotation.getValue();
				if (fakeRotation != rotation)
				{
					onUIRotationChanged(fakeRotation, rotation);
				}
			}
			else
			{
				UIRotation fakeRotation = e.newValue;
				UIRotation rotation = m_RotationManager.rotation.getValue();
				if (fakeRotation != rotation)
				{
					onUIRotationChanged(rotation, fakeRotation);
				}
			}
		}
	};
	private final PropertyChangedCallback<UIRotation> m_RotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		@Override
		public void onPropertyChanged(Property<UIRotation> p_Property, PropertyChangedEventArgs<UIRotation> p_Args)
		{
			
			// A set fake rotation overrides the real one, so real rotation changes reach the UI
			// only while no fake rotation is set.
			if (m_RotationManager.fakeRotation.isValueEquals(null))
				onUIRotationChanged(p_Args.oldValue, p_Args.newValue);
			
		}
	};
	private IUIRotationManager m_RotationManager;
	private final PropertyChangedCallback<UIState> m_SettingsMenuStateChangedCallback = new PropertyChangedCallback<UIState>()
	{
		@Override
		public void onPropertyChanged(Property<UIState> p_Property, PropertyChangedEventArgs<UIState> p_Args)
		{
			
			updateUIVisibility();
			
		}
	};
	private HtcIconButton m_SettingsMenuButton;
	private RelativeLayout m_HumanJointContainer;
	private final PropertyChangedCallback<Boolean> m_IsCaptureUIOpenChangedCallback = new PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Property<Boolean> p_Property, PropertyChangedEventArgs<Boolean> p_Args)
		{
			
			updateUIVisibility();
			
		}
	};
	
	
	
	/**
	 * Initialize new HumanJointCaptureMode instance.
	 * @param cameraActivity Camera activity.
	 * @param settingsName Preferred settings name.
	 */
	public HumanJointCaptureMode(HTCCamera cameraActivity, String settingsName)
	{
		
		super("Human-Joint Capture Mode", cameraActivity, settingsName);
		this.initialize(cameraActivity, null);
		
	}
	/**
	 * Initialize new HumanJointCaptureMode instance.
	 * @param sourceMode Source capture mode to share values.
	 * @param settingsName Preferred settings name.
	 */
	public HumanJointCaptureMode(HumanJointCaptureMode sourceMode, String settingsName)
	{
		
		super(sourceMode, settingsName);
		// The cloned mode shares the source's dual camera controller instead of waiting for
		// component creation.
		this.initialize(this.getCameraActivity(), sourceMode.m_DualCameraController);
		
	}
	/**
	 * Initialize new HumanJointCaptureMode instance.
	 * @param cameraActivity Camera activity.
	 */
	public HumanJointCaptureMode(HTCCamera cameraActivity)
	{
		this(cameraActivity, null);
	}
	
	
	/**
	 * Clone capture mode.
	 * @return Cloned capture mode.
	 */
	@Override
	public HumanJointCaptureMode clone(String settingsName)
	{
		return new HumanJointCaptureMode(this, settingsName);
	}
	
	
	// Enter human-joint mode.
	private boolean enterHumanJointMode(int flags)
	{
		// check controller
		if (m_DualCameraController == null)
		{
			LOG.E(TAG, "enterHumanJointMode() - No IDualCameraController interface");
			return false;
		}
		if (m_DualCameraController.getProperty(IDualCameraController.PROPERTY_HUMAN_JOINT_SUPPORT_STATE) == SupportState.NOT_SUPPORT)
		{
			LOG.E(TAG, "onEnter() - Human-joint is not supported");
			return false;
		}
		
		// initialize UI
		HTCCamera cameraActivity = this.getCameraActivity();
		// If the capture UI is not loaded yet, linking and UI setup wait until the property
		// becomes true. A change to false is ignored.
		if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
		{
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED,
					new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
						{
							if (e.newValue.booleanValue())
							{
								HumanJointCaptureMode.this.linkToCompoents();
								HumanJointCaptureMode.this.initializeUI();
							}
						}
					});
		}
		else
		{
			this.linkToCompoents();
			this.initializeUI();
		}
		
		// reset mask type
		cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_HUMAN_JOINT_MASK_TYPE, HumanJointMaskType.ORIGINAL);
		
		// set capture style
		int flagRecord = 0;
		// Only bit 0 of the caller's flags is passed to the controller on enter. All other bits
		// are dropped.
		if ((flags & 1) != 0)
			flagRecord |= 1;
		// On failure this returns before the controller is entered and before the UI callbacks are
		// registered. Linking and the mask reset above have already happened by then.
		if (!m_DualCameraController.setCaptureStyle(IDualCameraController.CaptureStyle.HumanJoint))
			return false;
		m_DualCameraController.enter(flagRecord);
		
		// register callbacks
		cameraActivity.settingsMenuState.addChangedCallback(m_SettingsMenuStateChangedCallback);
		cameraActivity.isCaptureUIOpen.addChangedCallback(m_IsCaptureUIOpenChangedCallback);
		
		// link to components again once normal components are initialized
		if (m_NormalComponentsInitializedCallback == null)
		{
			m_NormalComponentsInitializedCallback = new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
				{
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
					{
						State currentState = HumanJointCaptureMode.this.state.getValue();
						if (e.newValue.booleanValue() && (currentState == State.Entered || currentState == State.Entering))
							HumanJointCaptureMode.this.linkToCompoents();
					}
				};
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, m_NormalComponentsInitializedCallback);
		}
		
		// complete
		return true;
	}
	
	
	/**
	 * Get Human-Joint capture mode UI string.
	 * @return Capture mode string.
	 */
	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_human_joint_capture);
	}
	
	
	/**
	 * Get image resource ID of this capture type.
	 * @param usage Usage.
	 * @return Resource ID.
	 */
	@Override
	public int getImageResourceId(ImageUsage usage)
	{
		// Every usage returns 0, so this mode supplies no image resource.
		switch (usage)
		{
			default:
				return 0;
		}
	}
	
	
	// Initialize.
	private void initialize(HTCCamera cameraActivity, IDualCameraController dualCameraController)
	{
		
		// This mode always reports video as unsupported.
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		
		// A clone reuses the source's controller right away. Otherwise the controller is looked up
		// once realtime components are created, and if none exists the mode releases itself.
		if (dualCameraController != null)
			this.onDualCameraControllerFound(dualCameraController);
		else
		{
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED,
					new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
						{
							IDualCameraController dualCameraController = HumanJointCaptureMode.this.getCameraActivity().getComponentManager().getComponent(IDualCameraController.class);
							if (dualCameraController != null)
								HumanJointCaptureMode.this.onDualCameraControllerFound(dualCameraController);
							else
							{
								LOG.E(HumanJointCaptureMode.this.TAG, "onPropertyChanged() - No IDualCameraController interface");
								HumanJointCaptureMode.this.release();
							}
						}
					});
		}
	}
	
	
	// Initialize UI.
	private void initializeUI()
	{
	}
	
	
	// Link to components.
	private void linkToCompoents()
	{
		
		// get rotation manager
		if (m_RotationManager == null)
		{
			m_RotationManager = this.getCameraActivity().getComponentManager().getComponent(IUIRotationManager.class);
			if (m_RotationManager != null)
			{
				// register callback
				m_RotationManager.fakeRotation.addChangedCallback(m_FakeRotationChangedCallback);
				m_RotationManager.rotation.addChangedCallback(m_RotationChangedCallback);
				
				// update UI rotation
				if (m_HumanJointContainer != null)
				{
					// Same priority as the callbacks: a non-null fake rotation wins over the real
					// rotation.
					UIRotation rotation = (m_RotationManager.fakeRotation.getValue() != null) ? m_RotationManager.fakeRotation.getValue() : m_RotationManager.rotation.getValue();
					this.rotateView(m_SettingsMenuButton, rotation);
				}
			}
			else 
				LOG.W(TAG, "enterCaptureType() - cannot find interface IUIRotationManager");
		}
		
	}
	
	
	// Called when creating custom settings for this capture mode.
	@Override
	protected CameraSettings onCreateCustomSettings(String settingName)
	{
		// create custom settings
		final CameraSettings settings = new Settings(this.getCameraActivity(), (settingName != null ? settingName : "human-joint"));
		// Review duration, self-timer interval and tap-to-capture are kept in step between the
		// main and front cameras, in both directions.
		settings.frontReviewDuration.bind(settings.mainReviewDuration, null, null, PropertyBindingMode.TwoWay);
		BindingManager.addBinding(new PropertyBinding<>(settings, CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL, settings, CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL, BindingMode.TWO_WAY));
		BindingManager.addBinding(new PropertyBinding<>(settings, CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED, settings, CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED, BindingMode.TWO_WAY));
		
		// set default values
		settings.setDefaultValue("pref_camera_review_duration_front", Duration.fromSeconds(5));
		settings.setDefaultValue("pref_camera_review_duration_main", Duration.fromSeconds(5));
		settings.setDefaultValue("pref_camera_self_timer_main", Duration.fromSeconds(2));
		settings.setDefaultValue("pref_camera_self_timer_front", Duration.fromSeconds(2));
		settings.setDefaultValue("pref_camera_tap_capture", false);
		settings.setDefaultValue("pref_camera_tap_capture_front", false);
		
		// complete
		return settings;
	}
	
	
	// Called when dual camera controller interface has been found.
	private void onDualCameraControllerFound(IDualCameraController dualCameraController)
	{	
		// setup dual camera controller
		m_DualCameraController = dualCameraController;
		m_DualCameraController.addPropertyChangedCallback(IDualCameraController.PROPERTY_HUMAN_JOINT_SUPPORT_STATE, new com.htc.camera2.base.PropertyChangedCallback<SupportState>()
		{
			@Override
			public void onPropertyChanged(Object object, PropertyKey<SupportState> propertyKey, PropertyChangeEventArgs<SupportState> e)
			{
				onHumanJointSupportStateChanged(e.newValue);
			}
		});
		
		// enter mode if needed
		if (this.state.getValue() == State.Entered)
			this.enterHumanJointMode(0);
	}
	
	/**
	 * Called when entering the capture state.
	 * @param previousCaptureMode Previous capture mode.
	 * @param flags Flags.
	 * @return Whether entering succeeded or not.
	 */
	@Override
	protected boolean onEnter(CaptureMode previousCaptureMode, int flags)
	{
		// initialize camera
		if (!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_STARTED))
			this.getCameraActivity().disableInitialCameraOpen();
		
		// enter mode
		if (m_DualCameraController != null)
			return this.enterHumanJointMode(flags);
		else if (!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED))
		{
			LOG.W(TAG, "onEnter() - IDualCameraController interface is not ready, enter later");
			return true;
		}
		LOG.E(TAG, "onEnter() - No IDualCameraController interface");
		return false;
	}
	
	
	/**
	 * Called when leaving the capture state.
	 * @param nextCaptureMode Next capture mode.
	 * @param flags Flags.
	 */
	@Override
	protected void onExit(CaptureMode nextCaptureMode, int flags)
	{
		// hide user interface
		if (m_HumanJointContainer != null)
			this.showUI(m_HumanJointContainer, false, false);
		
		// reset IUIRotationManager
		if (m_RotationManager != null)
		{
			// Both callbacks are dropped and the manager is cleared, so the next linkToCompoents
			// fetches it again and re-registers.
			m_RotationManager.fakeRotation.removeChangedCallback(m_FakeRotationChangedCallback);
			m_RotationManager.rotation.removeChangedCallback(m_RotationChangedCallback);
			m_RotationManager = null;
		}
		
		//reset the CameraActivity
		final HTCCamera cameraActivity = this.getCameraActivity();
		// Pairs with the registrations made in enterHumanJointMode.
		cameraActivity.settingsMenuState.removeChangedCallback(m_SettingsMenuStateChangedCallback);
		cameraActivity.isCaptureUIOpen.removeChangedCallback(m_IsCaptureUIOpenChangedCallback);
		
		// exit mode
		if (m_DualCameraController != null)
		{
			int flagRecord = 0;
			// Bit 0 maps to bit 0 and bit 1 maps to 0x10000. For example, flags 3 become 0x10001.
			if ((flags & 1) != 0)
				flagRecord |= 1;
			if ((flags & 2) != 0)
				flagRecord |= 0x10000;
			m_DualCameraController.exit(flagRecord);
		}
		
	}
	
	
	// Called when human-joint support state changed.
	private void onHumanJointSupportStateChanged(SupportState supportState)
	{
		// Only NOT_SUPPORT causes a release. Any other state is ignored.
		if (supportState == SupportState.NOT_SUPPORT)
		{
			LOG.W(TAG, "onHumanJointSupportStateChanged() - Human-joint is not supported");
			this.release();
		}
	}
	
	
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		if (m_HumanJointContainer != null)
		{
			this.rotateView(m_SettingsMenuButton, rotation);
		}
		
	}
	
	
	
	// Update user interface visibility
	private void updateUIVisibility()
	{
		
		// not entered yet
		if (this.state.getValue() != State.Entered && this.state.getValue() != State.Entering)
		{
			this.showUI(m_HumanJointContainer, false, false);
			LOG.V(TAG, "updateUIVisibility() - not entered/entering yet. Hide user interface.");
		}
		// entered
		else 
		{
			HTCCamera activity = this.getCameraActivity();
			// The UI is shown only while the capture UI is open and the settings menu is closed.
			// Showing fades in, while hiding is immediate because the animation flag follows
			// isVisible.
			boolean isVisible = activity.isCaptureUIOpen.getValue();
			if (isVisible)
				isVisible = (activity.settingsMenuState.getValue() == UIState.Closed);
			
			this.showUI(m_HumanJointContainer, isVisible, isVisible);
			LOG.V(TAG, "updateUIVisibility() - isVisible = " + isVisible);
			
		}
		
	}
	
	
	
	
	/**
	 * Rotate specific view with the given 'UIRotation' object, using the default duration.
	 * 
	 * @param view The View to be rotated.
	 * @param toRotation The value of the UIRotation object indicating how much view should be rotated.
	 */
	protected final void rotateView(View view, UIRotation toRotation)
	{
		// The default rotation animation lasts 400 ms with no completion callback.
		this.rotateView(view, toRotation, 400, null);
	}
	
	
	/**
	 * Rotate specific view with the given 'UIRotation' object.
	 * 
	 * @param view The View to be rotated.
	 * @param toRotation The value of the UIRotation object indicating how much view should be rotated.
	 * @param duration The length of the animation, in milliseconds.
	 * @param completionCallback A {@link Runnable} to run when the animation ends.
	 */
	protected final void rotateView(View view, UIRotation toRotation, int duration, final Runnable completionCallback)
	{
		
		if (view != null)
		{
			// get degrees, taking the shorter direction
			float toDegree = toRotation.getSurfaceDegrees();
			float fromDegree = view.getRotation();
			// Picks the shorter way round so the view never spins more than 180 degrees. For
			// example, 350 to 0 differs by 350, so fromDegree becomes -10 and the view turns 10
			// degrees. Going from 10 to 270 differs by 260, so toDegree becomes -90 and the view
			// turns 100 degrees.
			if (Math.abs(toDegree - fromDegree) > 180.0f)
			{
				if (toDegree > fromDegree)
					toDegree -= 360.0f;
				else
					fromDegree -= 360.0f;
			}
			
			// rotate
			this.rotateView(view, fromDegree, toDegree, duration, completionCallback);
			
		}
		
	}
	
	
	/**
	 * Rotate specific view we want.
	 * <p>This method uses Android's built-in ViewPropertyAnimator class to do the animation through specific view's rotation property.</p>
	 * 
	 * @param view The View to be rotated.
	 * @param fromDegree The starting rotation value, in degrees.
	 * @param toDegree The ending rotation value, in degrees.
	 * @param duration The length of the animation, in milliseconds.
	 * @param completionCallback A {@link Runnable} to run when the animation ends.
	 */
	protected final void rotateView(View view, float fromDegree, float toDegree, int duration, final Runnable completionCallback)
	{
		if (view != null)
		{
			// rotate to target angle directly
				ViewPropertyAnimator animator = view.animate();
				view.setRotation(fromDegree);
				animator.rotation(toDegree);
				animator.setDuration(duration);
				if (completionCallback != null)
				{
					if (duration > 0)
					{
						animator.setListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animation)
							{
							}
							
							@Override
							public void onAnimationRepeat(Animator animation)
							{
							}
							
							@Override
							public void onAnimationEnd(Animator animation)
							{
								completionCallback.run();
							}
							
							@Override
							public void onAnimationCancel(Animator animation)
							{
							}
						});
						
					}
					else
					{
						view.clearAnimation();
						
					}
				}
				
				// animate
				animator.start();
			
		}
	}
	
	
	
	
	/**
	 * Show given UI element.
	 * @param view UI element.
	 * @param show True to show UI, False to hide.
	 * @param needAnimation True to have animation
	 */
	protected void showUI(final View view, boolean show, boolean needAnimation)
	{
		this.showUI(view, show, needAnimation, null);
	}
	
	/**
	 * Show given UI element, also calls a specific method at the end.
	 * @param view UI element.
	 * @param show True to show UI, False to hide.
	 * @param needAnimation True to have animation
	 * @param doAtComplete Triggers after the animation completes.
	 */
	protected void showUI(final View view, boolean show, boolean needAnimation, Runnable doAtComplete)
	{
		// Requesting an animation means a 400 ms fade (200 ms twice). Otherwise the duration is 0.
		int blackoutDuration = 200 * 2;
		this.showUI(view, show, (!needAnimation ? 0 : blackoutDuration), doAtComplete);
	}
	
	/**
	 * Show given UI element.
	 * @param view UI element.
	 * @param show True to show UI, False to hide.
	 * @param duration Animation duration.
	 * @param doAtComplete Triggers after the animation completes.
	 */
	protected void showUI(final View view, boolean show, int duration, final Runnable doAtComplete)
	{
		// check parameter
		this.threadAccessCheck();
		if (view == null)
			return;
		
		// show UI
		if (show)
		{
			// Acts only when the visibility actually changes. If the view is already in the
			// requested state, nothing runs, including doAtComplete.
			if (view.getVisibility() != View.VISIBLE)
			{
				view.setVisibility(View.VISIBLE);
				if (duration > 0)
				{
					// With a positive duration, doAtComplete runs at the end of the fade and only
					// if a listener was attached. With zero duration it runs at once.
					Animation ani = AnimationManager.showAlphaAnimation(view, 0.0f, 1.0f, 0, duration);
					if (doAtComplete != null)
					{
						ani.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								doAtComplete.run();
							}
						});
					}
				}
				else
				{
					view.clearAnimation();
					if (doAtComplete != null)
						doAtComplete.run();
				}
			}
		}
		// hide UI
		else
		{
			if (view.getVisibility() == View.VISIBLE)
			{
				// INVISIBLE keeps the view's layout space, and it is set before the fade-out
				// starts.
				view.setVisibility(View.INVISIBLE);
				if (duration > 0)
				{
					Animation ani = AnimationManager.showAlphaAnimation(view, 1.0f, 0.0f, 0, duration);
					if (doAtComplete != null)
					{
						ani.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								doAtComplete.run();
							}
						});
					}
				}
				else
				{
					view.clearAnimation();
					if (doAtComplete != null)
						doAtComplete.run();
				}
			}
		}
	}
	
	
}
