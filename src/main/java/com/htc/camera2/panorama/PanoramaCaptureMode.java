/*
 * Runs panorama capture as a photo-only, flash-less capture mode. The constructors pick the camera
 * API and capture session type from feature flags. Entering and exiting are handed to either the
 * sweep panorama UI component or the Panorama Plus UI component, chosen by the panoramaType
 * property, and the chosen type is saved in custom settings under "panorama-type". If a UI
 * component or the capture bar is not available yet, a retry flag is set, and callbacks registered
 * in initialize() try again once the activity reports that components or the capture UI are
 * loaded. The effect scene depends on the panorama type, and it is deferred until preview starts
 * when no camera controller exists yet.
 */
package com.htc.camera2.panorama;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Settings;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.PanoramaUI2;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.effect.PanoramaScene;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class PanoramaCaptureMode extends CaptureMode
{

	// Private fields ===============================================================
	private boolean inputWithPreviewCallback = FeatureTable.current().getBoolean(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, false);
	/**
	 * Capture bar found by hideCaptureUI(). It is kept so that onExit() restores the button
	 * through the same component that issued the hide handle.
	 */
	private ICaptureBar m_CaptureBar;
	/** default panorama type */
	public static PanoramaType defaultPanoramaType = PanoramaType.SweepPanorama;
	/**
	 * Non-null only while this mode holds the capture button hidden. onExit() hands it back and
	 * clears it, and the retry callback checks it so the button is not hidden twice.
	 */
	private Handle m_HideCaptureBarHandle;
	/**
	 * Cached by linkToPanoramaPlus() on the first successful lookup and never cleared here.
	 */
	private PanoramaPlusUI m_PanoramaPlusUI;
	/**
	 * Cached by linkToSweepPanorama() on the first successful lookup and never cleared here.
	 */
	private PanoramaUI2 m_PanoramaUI; // Panorama component
	/**
	 * Set when an enter failed because the UI component was missing. The components-initialized
	 * callback then enters the current type and clears the flag, and the exit methods clear it
	 * when their component is missing.
	 */
	private boolean m_Retry;
	/**
	 * Set when hideCaptureUI() found no capture bar. The capture-UI-loaded callback consumes it,
	 * and onExit() cancels it.
	 */
	private boolean m_RetryHideCaptureBar;
	
	
	// Static initializer
	
	static
	{
		// Registered once when the class loads. The key is read in initialize() and written in
		// setPanoramaType().
		Settings.addPrivateKey("panorama-type");
	}
	
	
	/**
	 * Create panorama mode instance.
	 */
	public PanoramaCaptureMode(HTCCamera cameraActivity)
	{
		// Delegates with a null settings name, so onCreateCustomSettings() falls back to
		// "panorama". The API choice below is then applied again after initialize().
		this(cameraActivity, null);		
	    // Selection rule: if reprocessable sessions are enabled for the main camera and input does
	    // not come from the preview callback, use V2 with a reprocessable session; if they are
	    // enabled and input comes from the preview callback, use V2 with a preview-callback
	    // session; otherwise use V1 and leave the session type untouched.
	    if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && !inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.ReprocessableCaptureSession);
	    }
        else if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.CaptureSession_PreviewCallback);
        }
	    else {
	        this.cameraAPI.setValue(CameraAPI.V1);
	    }
	}
	
	
	/**
	 * Create panorama mode instance.
	 */
	public PanoramaCaptureMode(HTCCamera cameraActivity, String preferredCustomSettingsName)
	{
		// Field initializers such as inputWithPreviewCallback run after this call returns, so the
		// checks below see the FeatureTable value.
		super("Panorama Mode", cameraActivity, preferredCustomSettingsName);
		// setup properties
		if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && !inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.ReprocessableCaptureSession);
        }
        else if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.CaptureSession_PreviewCallback);
        }
        else {
            this.cameraAPI.setValue(CameraAPI.V1);
        }
		// Runs after the API choice. It loads the saved panorama type and registers this
		// instance's callbacks on the activity.
		this.initialize(cameraActivity);
	}	
    /**
     * Used by clone(). After the base copy, the API choice and initialize() are repeated so the
     * clone registers its own callbacks.
     */
    public PanoramaCaptureMode(PanoramaCaptureMode captureMode, String preferredCustomSettingsName) {
        super(captureMode, preferredCustomSettingsName);
        if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && !inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.ReprocessableCaptureSession);
        }
        else if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && inputWithPreviewCallback) {
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(com.htc.camera2.CaptureSessionType.CaptureSession_PreviewCallback);
        }
        else {
            this.cameraAPI.setValue(CameraAPI.V1);
        }
        this.initialize(this.getCameraActivity());
    }

	
	/**
	 * Clone panorama mode instance with new custom settings name.
	 * @param preferredCustomSettingsName preferred name of custom settings.
	 * @return capture mode instance.
	 */
	@Override
	public PanoramaCaptureMode clone(String preferredCustomSettingsName) 
	{
		return new PanoramaCaptureMode(this, preferredCustomSettingsName);
	}

	/**
	 * Get display name.
	 */
	@Override
	public String getDisplayName() 
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_panorama);
	}
	@Override
    public String getCaptialDisplayName() {
        return this.getCameraActivity().getString(R.string.default_capture_mode_panorama_capital);
    }
	/**
	 * Get resource ID as image resource of this capture mode.
	 * @param usage Usage of image.
	 * @return Resource ID as image resource of this capture mode.
	 */
	@Override
	public int getImageResourceId(ImageUsage usage) 
	{
		// Both menu usages share a generic stroked button base, the banner usages get the panorama
		// icon, and any other usage returns 0 for no image.
		switch (usage) 
		{
			case CAMERA_MENU :
			case CAROUSEL_MENU:
				return R.drawable.camera_btn_base_stroke;
			case BANNER_SLIDEMENU_ICON:
			case BANNER_SLIDEMENU_VIDEO_ICON:
		        return R.drawable.camera_icon_btn_panorama;
			default:
				return 0;
		}
	}	

	// This will hide capture button
	private void hideCaptureUI()
	{
		// Looked up again on each call rather than reusing m_CaptureBar.
		this.m_CaptureBar = this.getCameraActivity().getComponentManager().getComponent(ICaptureBar.class);
		// With no capture bar yet, only the retry flag is set. The capture-UI-loaded callback in
		// initialize() calls this method again.
		if (this.m_CaptureBar != null)
			this.m_HideCaptureBarHandle = this.m_CaptureBar.setCaptureButtonVisibility(false);
		else
			this.m_RetryHideCaptureBar = true;
	}
	
	
	// Initialize capture mode
	private void initialize(HTCCamera cameraActivity)
	{
		// setup properties
		this.isFlashSupported.setValue(this.propertyOwnerKey, false);
		// The static default changes for every instance and also for reset-to-default, but only
		// when classic panorama is unsupported and Panorama Plus is supported.
		if (!FeatureConfig.isPanoramaSupported() && FeatureConfig.supportPanoramaPlus()) {
			defaultPanoramaType = PanoramaType.PanoramaPlus;
		}		
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		this.use3DPreviewRendering.setValue(this.propertyOwnerKey, true);
		// The default is set first so the property holds a valid type even if reading the settings
		// fails. The next step overwrites it with the saved type, or with the default when nothing
		// is saved.
		this.panoramaType.setValue(this.propertyOwnerKey, defaultPanoramaType);
		PanoramaType lastPanoramaType = this.getCustomSettings().getEnum("panorama-type", PanoramaType.class, defaultPanoramaType);
		this.panoramaType.setValue(this.propertyOwnerKey, lastPanoramaType);
		// Set to false so a new intent does not clear the effect and scene for this mode.
		this.isNeedCleanEffectAndSceneForNewIntent.setValue(this.propertyOwnerKey, false);

		// retry entering panorama after components are initialized
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
			{
				// Retry to enter panorama
				if ((e.newValue) && (PanoramaCaptureMode.this.m_Retry))
				{
				    if(PanoramaCaptureMode.this.panoramaType.getValue()==PanoramaType.PanoramaPlus){
				        PanoramaCaptureMode.this.enterPanoramaPlus(0);
				    }
				    else if(PanoramaCaptureMode.this.panoramaType.getValue()==PanoramaType.SweepPanorama){
				        PanoramaCaptureMode.this.enterSweepPanorama(0);
				    }
					PanoramaCaptureMode.this.m_Retry = false;
				}
			}
		});
		
		// retry hiding capture button after capture UI is loaded
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
			{
				// Retry to hide capture button
				if ((e.newValue) && (m_RetryHideCaptureBar))
				{
					// Skips hiding if onEnter() already obtained a handle in the meantime.
					if (m_HideCaptureBarHandle == null)
						hideCaptureUI();
					m_RetryHideCaptureBar = false;
				}
			}
		});
		
		
		// Reset panorama type when resetting to defaults
		cameraActivity.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) 
			{
				// set default panorama type without entering it
				if (e.newValue)
					setPanoramaType(PanoramaCaptureMode.defaultPanoramaType, false);
			}
		});
		// First registration. onEnter() re-adds the callback and onExit() removes it.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
	}
	
	// Refresh effect context once preview is started, if it was deferred.
	private final PropertyChangedCallback<CameraPreviewState> m_CameraPreviewStatePropertyChangedCallback = new PropertyChangedCallback<CameraPreviewState>() 
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e) 
		{		
		    // Refreshes only once preview reaches STARTED while this mode is entering or entered,
		    // and only if prepareEffectContext() had deferred because there was no controller.
		    if (e.newValue.equals(CameraPreviewState.STARTED) && 
	                (state.equals(State.Entering) || state.equals(State.Entered)) && m_NeedToRefreshEffectContext) {
                refreshEffectContext();
		        m_NeedToRefreshEffectContext = false;
		    }
		}
	};
	
	/**
	 * Set panorama type.
	 * @param type Panorama type to be set.
	 */
	public void setPanoramaType(PanoramaType type)
	{
		this.setPanoramaType(type, true);
	}
	
	/**
	 * Set panorama type, optionally entering the new panorama type.
	 * @param type Panorama type to be set.
	 * @param isEnter true to enter the new panorama type, otherwise it is only set.
	 */
	public void setPanoramaType(PanoramaType type, boolean isEnter)
	{
		// Setting the current type again does nothing, so preview is not interrupted.
		if (this.panoramaType.getValue() == type)
			return;
		
		// check preview
		HTCCamera cameraActivity = this.getCameraActivity();
		// Records whether preview was starting or running so it can be restarted after the switch.
		// Preview is stopped before exiting the old type.
		boolean isRestartPreview = (
				(cameraActivity.isPreviewStarting.getValue()) ||
				(cameraActivity.isPreviewStarted.getValue()));
		if (isRestartPreview)
			cameraActivity.stopPreview();
		
		// exit panorama
		switch (this.panoramaType.getValue()) 
		{
		// Exit with flag 1, matching the asynchronous enter below.
		case PanoramaPlus:
			this.exitPanoramaPlus(1);
			break;
		case SweepPanorama:
			this.exitSweepPanorama(1);
			break;
		default:
			break;
		}
		
		// set panorama type
		this.panoramaType.setValue(this.propertyOwnerKey, type);
		// Saved so the next initialize() restores this type.
		this.getCustomSettings().set("panorama-type", type);
		
		// On this path preview stays stopped if it was running.
		if(!isEnter){
			LOG.V(TAG, "setPanoramaType() - Reset to default, skip enterting");
		}else{
			// enter panorama
			switch (type) 
			{
			case PanoramaPlus:
				// Flag 1 makes switchModeBeforeEnter() skip starting preview. Preview is restarted
				// below instead, and only if it was running before.
				this.enterPanoramaPlus(1);
				break;
			case SweepPanorama:
				this.enterSweepPanorama(1);
				break;
			default:
				break;
			}
			
			// restart preview
			if (isRestartPreview)
			{
				LOG.W(TAG, "setPanoramaType() - Restart preview");
				cameraActivity.startPreview(null);
			}
		}
	}
	
	// Create custom settings
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// A null name falls back to "panorama". Photo size is forced to Wide.
		CameraSettings cameraSettings = new CameraSettings(this.getCameraActivity(), (preferredName == null) ? "panorama" : preferredName);
		cameraSettings.setProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE, PhotoSizeMode.Wide);
		return cameraSettings;
	}
	
	
	// Entering
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
		// enter panorama
		if (this.panoramaType.getValue() == PanoramaType.PanoramaPlus)
			this.enterPanoramaPlus(flags);
		else if (this.panoramaType.getValue() == PanoramaType.SweepPanorama)
			this.enterSweepPanorama(flags);
		
		// hide capture UI
		this.hideCaptureUI();
		
		// register preview state handler again after a previous exit removed it
		HTCCamera cameraActivity = this.getCameraActivity();
		// Removing before adding keeps a single registration, because initialize() already added
		// this callback for the first entry.
		cameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
		
		// Entry is reported as successful even when entering is left to the retry path.
		return true;
	}
	
	
	// Exiting
	@Override
	protected void onExit(CaptureMode nextMode, int flags)
	{
		// exit panorama
		if (this.panoramaType.getValue() == PanoramaType.PanoramaPlus)
			this.exitPanoramaPlus(flags);
		else if (this.panoramaType.getValue() == PanoramaType.SweepPanorama)	
			this.exitSweepPanorama(flags);
		
		// restore capture button
		if (this.m_HideCaptureBarHandle != null)
		{
			// Restores the button through the capture bar that issued the handle, then clears the
			// handle so a later onExit() does not restore twice.
			this.m_CaptureBar.restoreCaptureButtonVisibility(this.m_HideCaptureBarHandle, 1);
			this.m_HideCaptureBarHandle = null;
		}		
		// Cancels a pending hide so a late capture-UI-loaded event cannot hide the button after
		// exit.
		this.m_RetryHideCaptureBar = false;

		// clear property changing handler
		HTCCamera cameraActivity = this.getCameraActivity();
		// Registered in initialize and again in onEnter.
		cameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
	}
	
	
	// Enter panorama; flag 1 means asynchronous, preview is started only when it is not set
	private void enterSweepPanorama(int flags)
	{
		// If the component cannot be found yet, m_Retry is set and the components-initialized
		// callback enters later with flags 0.
		if (this.linkToSweepPanorama())
		{			
			// Bit 1 clear means start preview during the mode switch. For example, onEnter() with
			// flags 0 gives startPreview true and panoramaFlags 0, while setPanoramaType() passes
			// 1, which gives false and 1.
			switchModeBeforeEnter( (flags & 1) == 0);
			// Only bit 1 is forwarded to the UI component.
			int panoramaFlags = (flags & 1) != 0 ? 1 : 0;
			this.m_PanoramaUI.enterPanoramaMode(panoramaFlags);
		}
		else
		{
			this.m_Retry = true;
			LOG.E(TAG, "enterSweepPanorama() - Panorama UI is null, enter mode later");
		}
	}
	
	private void enterPanoramaPlus(int flags)
	{
		if (this.linkToPanoramaPlus())
		{	
			// Same flag handling as the sweep path: bit 1 clear starts preview, and only bit 1 is
			// forwarded.
			switchModeBeforeEnter( (flags & 1) == 0);
			int panoramaFlags = (flags & 1) != 0 ? 1 : 0;
			this.m_PanoramaPlusUI.enter(panoramaFlags);
		}
		else
		{
			this.m_Retry = true;
			LOG.E(TAG, "enterPanoramaPlus() - Panorama Plus UI is null, enter mode later");
		}
		
	}
	
	
	// Exit panorama
	private void exitSweepPanorama(int flags)
	{
		if (this.m_PanoramaUI != null)
		{
			// Only bit 1 is forwarded. Bit 2 is ignored for sweep panorama.
			int panoramaFlags = (flags & 1) != 0 ? 1 : 0;
			this.m_PanoramaUI.exitPanoramaMode(panoramaFlags);
		}
		else
		{
			// Clears any pending retry so a failed enter is not replayed after exit.
			this.m_Retry = false;
			LOG.E(TAG, "exitSweepPanorama() - Panorama UI is null");
		}
	}
	
	private void exitPanoramaPlus(int flags)
	{
		if (this.m_PanoramaPlusUI != null)
		{
			// Translates this mode's flags into the Panorama Plus UI's flags. For example, flags 3
			// give 0x10001, and flags 2 give 0x10000.
			int panoramaFlags = 0;
			// flag 1 maps to 1, flag 2 maps to 0x10000 for the Panorama Plus UI
			if((flags & 1)!=0){
				panoramaFlags|=1;
			}
	        if((flags & 2)!=0){
	        	panoramaFlags|=0x10000;
	        }
	        
			this.m_PanoramaPlusUI.exit(panoramaFlags);
		}
		else
		{
			this.m_Retry = false;
			LOG.E(TAG, "exitPanoramaPlus() - Panorama Plus UI is null");
		}
	}
	
	
	// Link to sweep panorama
	private boolean linkToSweepPanorama()
	{
		// Lookup by the component name "Panorama UI2". When it fails, the field stays null so a
		// later call can retry.
		if (this.m_PanoramaUI == null)
		{
			this.m_PanoramaUI = (PanoramaUI2)this.getCameraActivity().getComponentManager().getComponent("Panorama UI2");
			return (this.m_PanoramaUI != null);
		}
		return true;
	}
	
	// Link to PanoramaPlus
	private boolean linkToPanoramaPlus()
	{
		if (this.m_PanoramaPlusUI == null)
		{
			// Lookup by class. When it fails, the field stays null so a later call can retry.
			this.m_PanoramaPlusUI = this.getCameraActivity().getComponentManager().getComponent(PanoramaPlusUI.class);
			return (this.m_PanoramaPlusUI != null);
		}
		return true;
	}
	/**
	 * Set by prepareEffectContext() when no camera controller exists yet, and cleared by the
	 * preview-state callback after refreshEffectContext().
	 */
	private boolean m_NeedToRefreshEffectContext;
	
	/**
	 * Switches the main camera to photo mode using the same API and session selection as the
	 * constructors. The V1 path passes CaptureSessionType.None.
	 */
	private void switchModeBeforeEnter(boolean startPreview){
		HTCCamera cameraActivity = this.getCameraActivity();
		if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && !inputWithPreviewCallback) {  
	        cameraActivity.switchMode(CameraType.Main, CameraMode.Photo, startPreview, CameraAPI.V2, CaptureSessionType.ReprocessableCaptureSession);
	    }
	    else if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && inputWithPreviewCallback) {
	        cameraActivity.switchMode(CameraType.Main, CameraMode.Photo, startPreview, CameraAPI.V2, CaptureSessionType.CaptureSession_PreviewCallback);
	    }
	    else {	    
	        cameraActivity.switchMode(CameraType.Main, CameraMode.Photo, startPreview, CameraAPI.V1, CaptureSessionType.None);
	    }
	}
	
	@Override
    protected void prepareEffectContext(EffectContext effectContext) {
	    // With no controller yet, no scene is assigned. The flag makes the preview-state callback
	    // refresh the effect context once preview starts.
	    CameraController controller = this.getCameraActivity().getCameraThread().getCameraController();
	    if (controller == null) {
	        m_NeedToRefreshEffectContext = true;
	    } else {
	        // Sweep panorama gets PanoramaScene, and every other type, including Panorama Plus,
	        // gets PanoramaPlusScene.
	        if(this.panoramaType.getValue().equals(PanoramaType.SweepPanorama)){
	            effectContext.mainCameraScene = new PanoramaScene(this.getCameraActivity());
	            LOG.V(TAG, "prepareEffectContext() - set default SweepPanoramScene");
	        }else{
	            effectContext.mainCameraScene = new PanoramaPlusScene(this.getCameraActivity());
	            LOG.V(TAG, "prepareEffectContext() - set default PanoramPlusScene");
	        }
	        
	    }
	}

}
