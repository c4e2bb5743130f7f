/*
 * Drives a UFocus controller component in single-lens or dual-lens form for a photo-only capture
 * mode. The chosen type lives in the ufocusType property and is saved under "ufocus-type" in the
 * custom settings. onEnter picks DualLens when a sub camera exists and the default type otherwise,
 * then calls enterCaptureType. enterCaptureType defers until real-time components exist, fetches
 * the controller lazily, sets its type and enters it. Component-ready callbacks registered in
 * initialize re-enter the current type by force while the mode is Entered. setCaptureType switches
 * types on an entered mode by stopping the preview, exiting the old type, entering the new one,
 * and restarting the preview afterwards.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusCaptureState;
import com.htc.camera2.ufocus.UFocusType;

/**
 * UFocus capture mode.
 */
public class UFocusCaptureMode extends CaptureMode
{
	// Private members
	private IUFocusController m_UFocusController;
	/**
	 * This type is used when the settings hold no stored type and when onEnter finds no sub
	 * camera.
	 */
	private UFocusType m_DefaultCaptureType = UFocusType.SingleLens;
	/**
	 * Keeps the capture-UI-loaded callback from being registered more than once per instance.
	 */
	private boolean m_IsCaptureUILoadedCallbackAdded;
	
	
	/**
	 * Initialize new CaptureMode instance.
	 * @param cameraActivity CameraActivity.
	 */
	public UFocusCaptureMode(HTCCamera cameraActivity)
	{
		this(cameraActivity, null);
	}


	/**
	 * Initialize new CaptureMode instance.
	 * @param captureMode The capture mode to clone.
	 * @param preferredSettingsName Preferred settings name.
	 */
	public UFocusCaptureMode(UFocusCaptureMode captureMode, String preferredSettingsName)
	{
		super(captureMode, preferredSettingsName);
		this.initialize(this.getCameraActivity());
	}
	
	
	/**
	 * Initialize new CaptureMode instance.
	 * @param cameraActivity CameraActivity.
	 * @param preferredSettingsName Preferred settings name.
	 */
	public UFocusCaptureMode(HTCCamera cameraActivity, String preferredSettingsName)
	{
		super("UFocus Mode", cameraActivity, preferredSettingsName);
		this.initialize(cameraActivity);
	}
	
	
	@Override
	public UFocusCaptureMode clone(String name)
	{
		return new UFocusCaptureMode(this, name);
	}
	
	
	// Enter capture type.
	private boolean enterCaptureType(UFocusType prevCaptureType, UFocusType captureType, boolean forceEnter, int changeFlags)
	{
		// Returns true when the type is unchanged or when entering is deferred until real-time
		// components exist. It returns false when no controller is found or the type is unknown.
		// Otherwise it returns the controller's own enter result.
		LOG.V(TAG, "enterCaptureType(", captureType, ", ", forceEnter, ")");
		
		// check components.
		HTCCamera cameraActivity = this.getCameraActivity();
		// The capture UI check only schedules or runs linking; the method goes on to enter the
		// type either way.
		if(!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
		{
			// The callback is added only once, on the first call made while the capture UI is not loaded.
			if(!this.m_IsCaptureUILoadedCallbackAdded)
			{
			this.m_IsCaptureUILoadedCallbackAdded = true;
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
				{
					if(e.newValue)
					{
						UFocusCaptureMode.this.linkToCompoents();
						UFocusCaptureMode.this.initializeUI();
					}
				}
			});
			}
		}
		else
		{
			this.linkToCompoents();
			this.initializeUI();
		}
		
		// enter each capture type
		if(!forceEnter && prevCaptureType == captureType)
		{
			LOG.V(TAG, "enterCaptureType() - Same as previous capture type");
			return true;
		}
		switch(captureType)
		{
			case SingleLens:
			case DualLens:
				// wait for real-time components
				if(!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED))
				{
					LOG.V(TAG, "enterCaptureType() - Real-time components are not created yet, enter later");
					return true;
				}
				
				// get controller
				if(this.m_UFocusController == null)
				{
					this.m_UFocusController = this.getCameraActivity().getComponentManager().getComponent(IUFocusController.class);
					if(this.m_UFocusController == null)
					{
						LOG.E(TAG, "enterCaptureType() - No IUFocusController interface");
						return false;
					}

					// setup property event handler
					this.m_UFocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_CAPTURE_STATE, new PropertyChangedCallback<UFocusCaptureState>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<UFocusCaptureState> key, PropertyChangeEventArgs<UFocusCaptureState> e)
						{
							UFocusCaptureMode.this.onUFocusStateChanged(e);
						}
					});
				}
				
				// enter capture type
				this.m_UFocusController.setProperty(IUFocusController.PROPERTY_UFOCUS_TYPE, captureType);
				int tmpChangeFlags = 0 ;
				// Only bit 1 is forwarded; for example, changeFlags 3 becomes 1 and changeFlags 2
				// becomes 0.
				if((changeFlags & 1) != 0)
					tmpChangeFlags |= 1;
				return this.m_UFocusController.enter(tmpChangeFlags);
				
			default:
				LOG.E(TAG, "enterCaptureType() - Unknown capture type : " + captureType);
				return false;
		}
	}
	
	
	// Exit capture type.
	private void exitCaptureType(UFocusType nextCaptureType, boolean forceExit, int changeFlags)
	{
		// Exits the current ufocusType unless it equals the next type and force is off. The
		// controller is fetched if needed, but no state callback is added on this path.
		LOG.V(TAG, "exitCaptureType(", this.ufocusType, ", next=", nextCaptureType, ", ", forceExit, ")");
		
		// exit each capture type
		if(!forceExit && this.ufocusType.equals(nextCaptureType))
		{
			LOG.V(TAG, "exitCaptureType() - Same as next capture type");
			return;
		}
		switch(this.ufocusType.getValue())
		{
			case SingleLens:			
			case DualLens:			
				if( this.m_UFocusController == null )
					this.m_UFocusController = this.getCameraActivity().getComponentManager().getComponent(IUFocusController.class);
				if(this.m_UFocusController != null)
				{
					int tmpChangeFlags = 0 ;
					if((changeFlags & 1) != 0)
						tmpChangeFlags |= 1;
					// Only bit 1 of changeFlags reaches the controller here as well.
					this.m_UFocusController.exit(tmpChangeFlags);
				}
				else
					LOG.E(TAG, "enterCaptureType() - No ISplitPhotoController interface");
				break;
			default:
				LOG.E(TAG, "exitCaptureType() - Unknown capture type : " + this.ufocusType);
				break;
		}
	}

	
	@Override
	public String getDisplayName() 
	{
		// The display name uses the dual-lens string when the device reports a sub camera.
		return DisplayDevice.hasSubCamera() ? this.getCameraActivity().getString(R.string.default_capture_mode_ufocus_dual_lens_camera) : this.getCameraActivity().getString(R.string.default_capture_mode_ufocus_camera);
	}
	
	
	@Override
	public int getImageResourceId(ImageUsage usage) 
	{
		switch(usage)
		{
		
		}
		return 0;
	}
	
	
	// Initialize.
	private void initialize(HTCCamera cameraActivity)
	{
		// initialize properties
		this.ufocusType.setValue(this.propertyOwnerKey, this.m_DefaultCaptureType);
		// The stored type overrides the default that was set just before; if nothing is stored,
		// the default is kept.
		UFocusType captureType = this.getCustomSettings().getEnum("ufocus-type", UFocusType.class, this.m_DefaultCaptureType);
		this.ufocusType.setValue(this.propertyOwnerKey, captureType);
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		this.isVideoSceneSupported.setValue(this.propertyOwnerKey, false);
		
		// One callback serves both the normal-components-initialized and real-time-created
		// properties. It acts only on a change to true and, for entering, only while the mode is
		// Entered. Bit 1 is set when the preview is neither starting nor started. The call passes
		// a null previous type and force so that the current type is entered again.
		PropertyChangedCallback<Boolean>componentReadyCallback = new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
			{
				if(e.newValue)
				{
					// link to components
					UFocusCaptureMode.this.linkToCompoents();
					
					// enter capture type
					if(UFocusCaptureMode.this.state.equals(CaptureMode.State.Entered))
					{
						int changeFlags = 0 ;
						if( !UFocusCaptureMode.this.getCameraActivity().isPreviewStarting.getValue() 
								&& !UFocusCaptureMode.this.getCameraActivity().isPreviewStarted.getValue())
							changeFlags |= 1;
						UFocusCaptureMode.this.enterCaptureType(null, UFocusCaptureMode.this.ufocusType.getValue(), true, changeFlags);
					}
				}
			}
		};
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, componentReadyCallback);
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED, componentReadyCallback);
	}
	
	
	// Initialize UI.
	private void initializeUI()
	{
		
		if( this.state.getValue() == CaptureMode.State.Entered || this.state.getValue() == CaptureMode.State.Entering )
		{
			
		}
	}


	// Link to components.
	private void linkToCompoents()
	{
		
	}
	
	
	/**
	 * Create custom settings of this configuration.
	 * @param name Name of custom settings.
	 * @return CameraSettings.
	 */
	@Override
	protected CameraSettings onCreateCustomSettings(String name)
	{
		CameraSettings settings = new CameraSettings(this.getCameraActivity(), 
			name == null ? "ufocus" : name);
		
		return settings;
	}
	
	
	@Override
	protected boolean onEnter(CaptureMode prevMode, int changeFlags)
	{
		UFocusType captureType;
		// default capture type
		if(DisplayDevice.hasSubCamera())
			captureType = UFocusType.DualLens; 
		else 
			captureType = this.m_DefaultCaptureType; 
		
		// set capture type
		this.setCaptureType(captureType);

		// enter capture type
		boolean isSuccess =  this.enterCaptureType(prevMode != null ? prevMode.ufocusType.getValue() : null, this.ufocusType.getValue(), true, changeFlags);
		
		return isSuccess;
	}
	
	
	@Override
	protected void onExit(CaptureMode nextMode, int changeFlags)
	{
		// A null next mode passes a null next type, and force makes the exit happen regardless.
		this.exitCaptureType(nextMode != null ? nextMode.ufocusType.getValue() : null, true, changeFlags);
	}


	// Called when state of UFocus changed.
	private void onUFocusStateChanged(PropertyChangeEventArgs<UFocusCaptureState> e)
	{
		// check state
	
		if( !this.state.equals(CaptureMode.State.Entered))
			return;
	}

	
	/**
	 * Set UFocus capture type.
	 * @param captureType Capture type.
	 */
	public void setCaptureType(UFocusType captureType)
	{
		this.threadAccessCheck();

		// check state
		if( this.state.equals(CaptureMode.State.Releasing) || this.state.equals(CaptureMode.State.Released) ) 
		{
			LOG.E(TAG, "setCaptureType() - Capture mode is released");
			return;
		}
		
		// check capture type
		if(captureType == null)
		{
			LOG.E(TAG, "setCaptureType() - No capture type");
			return;
		}
		// Asking for the current type changes nothing, not even the stored settings.
		if(this.ufocusType.equals(captureType))
		{
			LOG.V(TAG, "setCaptureType() - Change to same type");
			return;
		}
		LOG.V(TAG, "setCaptureType(", captureType, ")");

		// switch capture type
		if(this.state.equals(CaptureMode.State.Entered))
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			// The preview is stopped only when it was starting or running, and the finally block
			// restarts it only in that case.
			boolean needToRestart = cameraActivity.isPreviewStarting.getValue() || cameraActivity.isPreviewStarted.getValue();
			if(needToRestart)
				cameraActivity.stopPreview();
			try
			{
				// exit capture type
				this.exitCaptureType(captureType, false, 2 );
				
				// enter capture type
				if(!this.enterCaptureType(this.ufocusType.getValue(), captureType, false, 0))
				{
					LOG.E(TAG, "setCaptureType() - Fail to enter capture type, enter previous capture type");
					// The fallback passes a null previous type so the old type is re-entered. The
					// early return leaves the property and the settings unchanged, and the finally
					// block still restarts the preview.
					if(!this.enterCaptureType(null, this.ufocusType.getValue(), false, 0))
					{
						LOG.E(TAG, "setCaptureType() - Fail to enter previous capture type");
					}
					return;
				}
			}
			finally
			{
				if(needToRestart)
					cameraActivity.startPreview(false);
			}
		}
		
		// update property
		this.ufocusType.setValue(this.propertyOwnerKey, captureType);
		this.getCustomSettings().set("ufocus-type", captureType);
	}
}
