/*
 * Capture mode that marks itself as a dual-camera mode with 3D preview rendering and drives an
 * IDualCameraController component as it is entered and exited. If the component cannot be linked
 * in onEnter, m_Retry is set. The deferred enter then runs once HTCCamera reports that normal
 * components are initialized. A preview-started callback checks support, releasing the mode when
 * split capture is supported or dual camera is not, and unregisters itself once that check finds a
 * controller. m_IsEnter and m_Retry carry the enter state between onEnter, onExit and these
 * callbacks.
 */
package com.htc.camera2.dualcamera;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class DualCaptureMode extends CaptureMode {

	public DualCaptureMode(HTCCamera cameraActivity, String preferredSettingsName) {
		super("Dual Capture Mode", cameraActivity, preferredSettingsName);

		// initialize
		initialize(cameraActivity);
	}


	/// <summary>
	/// Initialize instance of DualCaptureMode by another instance.
	/// </summary>
	/// <param name="captureMode">The instance to be cloned.</param>
	/// <param name="preferredSettingsName">Preferred settings name for new instance.</param>
	public DualCaptureMode(DualCaptureMode captureMode, String preferredSettingsName)
	{
		// The cloning path also calls initialize, so each clone sets its own properties and
		// registers its own pair of activity callbacks.
		super(captureMode, preferredSettingsName);

		// initialize
		initialize(getCameraActivity());
	}

	/**
	 * Returns false only when there is no camera controller yet. In that case the preview callback
	 * stays registered and checks again at the next preview start. In both release cases the
	 * result is still true, so the callback is removed.
	 */
	private boolean checkSupportState() {
		boolean isChecked = true;
		if (FeatureConfig.isSplitCaptureModeSupported()) {
			LOG.W(TAG, "checkSupportState() - Split-capture is supported, release dual-capture mode");
			release();
		}
		else{
            CameraController cameraController = getCameraThread().getCameraController();
			if(cameraController == null)
				isChecked = false;
			else if(!cameraController.isDualCameraSupported()) {
				LOG.W(TAG, "checkSupportState() - Dual-capture is not supported");
				release();
			}
		}
		return isChecked;
	}


	@Override
	public DualCaptureMode clone(String preferredSettingsName)
	{
		return new DualCaptureMode(this, preferredSettingsName);
	}


	@Override
	public String getDisplayName() {
		return getCameraActivity().getString(R.string.default_capture_mode_dual_capture);
	}
	
	@Override
	public int getImageResourceId(ImageUsage usage) {
		// Every usage falls to the default branch, so the result is 0.
		switch(usage) {
		default:
			return 0;
		}
	}


	private void initialize(HTCCamera cameraActivity)
	{
		// initialize properties
		isDualCameraMode.setValue(propertyOwnerKey, true);
		use3DPreviewRendering.setValue(propertyOwnerKey, true);
		
		// add property callbacks
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
				// Acts only when components have just become initialized and an earlier onEnter
				// could not link. m_Retry is cleared whether or not linking succeeds now, so there
				// is a single retry. The UI is entered only if the mode is still entered.
				if (e.newValue && m_Retry) {
					if(linkToComponent()) {
						if(m_IsEnter) {
							int currentClass = 0;
							// Sets bit 1 when preview has not started yet; onEnter passes on the
							// same bit from its entering flags.
							if(!getCameraActivity().isPreviewStarted.getValue())
								currentClass |= 1;
							m_UI.enter(currentClass);
						}
					}
					m_Retry = false;
				}
			}
		});
		cameraActivity.isPreviewStarted.addChangedCallback(m_IsPreviewStartedChangedCallback);

	}
	
	/// <summary>
	/// Customize name of settings.
	/// </summary>
	/// <param name="preferredName">Preferred settings name.</param>
	/// <returns>CameraSettings object.</returns>
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// With no preferred name, the settings are stored under "dualcapture".
		return new CameraSettings(getCameraActivity(), (preferredName != null ? preferredName : "dualcapture"));
	}
	
	private boolean linkToComponent()
	{
		if(m_UI == null) {
			m_UI = getCameraActivity().getComponentManager().getComponent(IDualCameraController.class);
			return (m_UI != null);
		} else
			return true;
	}
	
	/// <summary>
	/// This callback should be called when mode is entered.
	/// </summary>
	/// <param name="prevMode">Previous mode.</param>
	/// <param name="flags">Entering flags.</param>
	/// <returns>Whether data is changed or not.</returns>
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
		if(linkToComponent()) {
			m_UI.setCaptureStyle(IDualCameraController.CaptureStyle.Normal);
			// When the previous mode is already dual-camera, the component is left as it is
			// instead of being entered again. The capture style is reset to Normal either way.
			if(prevMode != null && prevMode.isDualCameraMode.getValue())
				LOG.V(TAG, "onEnter() - No need to enter dual-camera mode");
			else {
				int currentClass = 0;
				// Only bit 1 of the entering flags is passed on. For example, flags 3 gives
				// currentClass 1, and flags 2 gives 0.
				if((flags & 1) != 0)
					currentClass |= 1;
				m_UI.enter(currentClass);
			}
		} else {
			LOG.W(TAG, "onEnter() - Cannot link to component, link later");
			m_Retry = true;
		}
		
		// Set even when linking failed, so the deferred callback knows it still has to enter the
		// UI.
		m_IsEnter = true;
		return true;
	}
	
	/// <summary>
	/// This callback should be called when mode is exited.
	/// </summary>
	/// <param name="nextMode">Next mode.</param>
	/// <param name="flags">Exiting flags.</param>
	@Override
	protected void onExit(CaptureMode nextMode, int flags)
	{
		// Exits only when the component is linked, dual camera is currently enabled, and the next
		// mode is not itself dual-camera. This keeps the UI active across a switch between
		// dual-camera modes.
		if(m_UI != null && m_UI.isDualCameraEnabled.getValue() && !(nextMode != null && nextMode.isDualCameraMode.getValue())) {
			int nextClass = 0;
			// Bit 2 of the exiting flags becomes 0x10000. For example, flags 2 gives 0x10000 and
			// flags 1 gives 0.
			if((flags & 2) != 0)
				nextClass |= 0x10000;
			m_UI.exit(nextClass);
		} else
			LOG.V(TAG, "onExit() - No need to exit dual-camera mode");

		m_IsEnter = false;
		// Clearing the retry stops a later component-initialized event from entering the UI after
		// the mode has been left.
		m_Retry = false;
	}
	
	//
	// Private members
	//
	private IDualCameraController m_UI;
	private boolean m_Retry;
	private boolean m_IsEnter;
	private final PropertyChangedCallback<Boolean> m_IsPreviewStartedChangedCallback = new PropertyChangedCallback<Boolean>(){
		@Override
		public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
			// Unregisters only after a started preview and a check that found a controller.
			// Otherwise it runs again on the next change.
			if(e.newValue && checkSupportState()) {
				getCameraActivity().isPreviewStarted.removeChangedCallback(m_IsPreviewStartedChangedCallback);
			}
		}
	};
}
