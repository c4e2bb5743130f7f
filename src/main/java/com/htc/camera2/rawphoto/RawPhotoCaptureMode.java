/*
 * Capture mode for pro (raw) photos: it switches the main camera to photo mode and hands capture
 * to the IRawPhotoController component. The chosen ProPhotoType is kept both in the proCaptureType
 * property and in the mode's custom settings under "pro-capture-pattern". If onEnter runs before
 * the activity's normal components are initialized, it saves its arguments and reports success.
 * The PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED callback then replays onEnter through
 * onNormalComponentsInitialized. Likewise prepareEffectContext defers when no camera controller
 * exists yet, and the preview-state callback refreshes the effect context once preview has
 * started.
 */
package com.htc.camera2.rawphoto;

import android.view.View;
import android.view.ViewStub;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Settings;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.manualcapture.ManualCaptureScene;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Raw photo capture mode
 * 
 */
public class RawPhotoCaptureMode extends CaptureMode
{
	
	// Static
	static
	{
		// Registers the "pro-capture-pattern" key with Settings once per class load, before any
		// instance reads or writes the chosen type under it.
		Settings.addPrivateKey("pro-capture-pattern");
	}
	
	// Private members
	private boolean m_NeedToRefreshEffectContext;
	/**
	 * Set when onEnter ran before normal components were initialized; m_PrevMode and m_Flags hold
	 * that call's arguments for the replay and are cleared after it.
	 */
	private boolean m_NeedToRetry;
	private CaptureMode m_PrevMode;
	private int m_Flags;
	/**
	 * Looked up lazily from the component manager in onEnter or onExit and cached once found, so a
	 * missing component is retried on each later call.
	 */
	private IRawPhotoController m_RawPhotoController;
	
	// UI member
	private View mLayoutView;
	
	/**
	 * Initialize new RawPhotoCaptureMode instance.
	 * 
	 * @param cameraActivity
	 *            HTCCamera instance.
	 */
	public RawPhotoCaptureMode(HTCCamera cameraActivity)
	{
		super("Raw Photo Mode", cameraActivity, null);
		// With the Camera2 flag on, the mode declares API V2 with a capture session, matching the
		// API that onEnter picks when it switches the camera.
		if( FeatureConfig.isEnabledCameraAPI2ForProMode() ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession);
		}
		// The intro UI made here is not added to the component manager; only createIntroUI
		// registers the one it creates.
		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new ProPhotoIntroUI(this);
		}
		// Runs after the API fields are set; it reads the saved type and registers the activity
		// callbacks for this instance.
		initialize(cameraActivity);
	}
	
	/**
	 * Initialize new RawPhotoCaptureMode instance.
	 * 
	 * @param cameraActivity
	 *            HTCCamera instance.
	 * @param preferredSettingsName
	 *            Name of preferred settings.
	 */
	public RawPhotoCaptureMode(HTCCamera cameraActivity, String preferredSettingsName)
	{
		// Same setup as the first constructor, but settings are looked up under the given
		// preferred name.
		super("Raw Photo Mode", cameraActivity, preferredSettingsName);
		if( FeatureConfig.isEnabledCameraAPI2ForProMode() ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession);
		}
		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new ProPhotoIntroUI(this);
		}
		initialize(cameraActivity);
	}
	
	/**
	 * Initialize new RawPhotoCaptureMode instance.
	 * 
	 * @param captureMode
	 *            Original capture mode.
	 * @param preferredSettingsName
	 *            Name of preferred settings.
	 */
	public RawPhotoCaptureMode(CaptureMode captureMode, String preferredSettingsName)
	{
		// Used by clone; the activity comes from the copied mode, so initialize gets it through
		// getCameraActivity.
		super(captureMode, preferredSettingsName);
		if( FeatureConfig.isEnabledCameraAPI2ForProMode() ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession);
		}
		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new ProPhotoIntroUI(this);
		}
		initialize(this.getCameraActivity());
	}
	
	/**
	 * Clone capture mode.
	 * 
	 * @param preferredSettingsName
	 *            Name of preferred settings.
	 * @return Cloned capture mode.
	 */
	@Override
	public RawPhotoCaptureMode clone(String preferredSettingsName)
	{
		// The copy repeats the API setup and registers its own activity callbacks in initialize,
		// independent of this instance's.
		return new RawPhotoCaptureMode(this, preferredSettingsName);
	}
	
	/**
	 * Get display name.
	 * 
	 * @return Capture mode name.
	 */
	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_pro_photo);
	}
	
	@Override
	public String getCaptialDisplayName() {
		return this.getCameraActivity().getString(R.string.default_capture_mode_pro_photo_capital);
	}

	/**
	 * Get resource identifier for UI.
	 * 
	 * @param imageUsage
	 *            Usage.
	 * @return Resource ID.
	 */
	@Override
	public int getImageResourceId(CaptureMode.ImageUsage imageUsage)
	{
		// Menu and primary-button usages share the generic stroke drawable, only the two banner
		// slide-menu usages get the pro-photo icon, and any other usage returns 0.
		switch(imageUsage)
		{
			case CAMERA_MENU:
			case CAROUSEL_MENU:
			case PRIMARY_CAPTURE_BUTTON:
				return R.drawable.camera_btn_base_stroke;
			case BANNER_SLIDEMENU_ICON:
			case BANNER_SLIDEMENU_VIDEO_ICON:
				return R.drawable.camera_icon_btn_pro_photo;
			default:
				return 0;
		}
	}
	
	/**
	 * Initialize
	 * 
	 * @param cameraActivity
	 *            HTCCamera instance.
	 */
	private void initialize(HTCCamera cameraActivity)
	{
		// update state
		this.m_EffectContextUpdateMode = EffectContextUpdateMode.SET_ON_ENTERED;
		// Video is reported unsupported for this mode, set under this mode's owner key.
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		
		// Initial ProPhotoType from settings
		ProPhotoType prefValue = this.getCustomSettings() .getEnum("pro-capture-pattern", ProPhotoType .class, IRawPhotoController.defaultRawPhotoType);
		
		// Seeds the property from saved settings, with rawplusjpeg
		// (IRawPhotoController.defaultRawPhotoType) as the default passed to getEnum.
		this.proCaptureType.setValue(propertyOwnerKey, prefValue);
		
		// add callbacks
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new PropertyChangedCallback<Boolean>() {

            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
            {
                // The callback stays registered for the activity's lifetime, so the state check
                // limits the replay to while this mode is entering or entered.
                if (state.equals(CaptureMode.State.Entering) || state.equals(CaptureMode.State.Entered)) {
                    onNormalComponentsInitialized();
                }
            }
        });
		
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new PropertyChangedCallback<CameraPreviewState>() {

            @Override
            public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e) {
                // Refreshes only after a deferral: prepareEffectContext sets the flag when there
                // was no camera controller, and it is cleared here after one refresh on preview
                // start.
                if (e.newValue == CameraPreviewState.STARTED && (state.equals(CaptureMode.State.Entering) || state.equals(CaptureMode.State.Entered))
                        && m_NeedToRefreshEffectContext )
                {
                    refreshEffectContext();
                    m_NeedToRefreshEffectContext = false;
                }
            }
        });
        cameraActivity.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {

            @Override
            public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                // Only the change to true acts; setCaptureType then stores the default type in the
                // property and the settings, and createIntroUI rebuilds the intro UI only if none
                // exists.
                if( e.newValue ) {
                        setCaptureType(IRawPhotoController.defaultRawPhotoType);
                        createIntroUI();
                }
            }
        });
	}
	
	//Check Non-ZSL support state 
	private boolean isRawPhotoNonZSLSupported(CameraController cameraController)
	{
	    // A null controller yields false; with the Camera2 flag on, the result is true without
	    // reading parameters.
	    if( cameraController != null ) { 
    	    if( FeatureConfig.isEnabledCameraAPI2ForProMode()) {
                LOG.V("RawPhotoCaptureMode", "isRawPhotoNonZSLSupported() - always enabled by camera2 API");
                return true;
            }
    	    String isNonZSLSupported = cameraController.getStringCameraParameter("nonzsl-dng-raw-supported");
            LOG.V("RawPhotoCaptureMode", "isRawPhotoNonZSLSupported() -:", isNonZSLSupported);
    	    // Only the exact string "true" counts; a null or any other value of
    	    // "nonzsl-dng-raw-supported" reports no support.
    	    if ("true".equals(isNonZSLSupported)) {
    	        LOG.V("RawPhotoCaptureMode", "isRawPhotoNonZSLSupported() - Support nonZSL");
    	        return true;
    	    } else {
    	        LOG.V("RawPhotoCaptureMode", "isRawPhotoNonZSLSupported() - Not support nonZSL");
                return false;
    	    }
	    }
	    return false;
	}
	
	/**
	 * Set raw photo type
	 * 
	 * @param type
	 */
	public void setCaptureType(ProPhotoType type)
	{
		// Must be called from the thread threadAccessCheck expects, as must the property write
		// below.
		this.threadAccessCheck();
		
		// Requests on a releasing or released mode are logged and ignored, leaving property and
		// settings untouched.
		if (this.state.equals(CaptureMode.State.Releasing) || this.state.equals(CaptureMode.State.Released)) {
            LOG.E("RawPhotoCaptureMode", "setCaptureType() - Capture mode is released");
        } else {
            if( type != null ) {
            	// An unchanged type is a no-op, so settings are written only on a real change.
            	if( this.proCaptureType.getValue().equals(type) )
                	LOG.V("RawPhotoCaptureMode", "setCaptureType() - Change to same type");
                else {
                	LOG.V("RawPhotoCaptureMode", "setCaptureType(", type, ")");
                	this.proCaptureType.setValue(this.propertyOwnerKey, type);
                	// Persisting the type matters because onEnter and initialize read it back from
                	// settings rather than from the property.
                	this.getCustomSettings().set("pro-capture-pattern", type);
                }
            }else {
                LOG.E("RawPhotoCaptureMode", "setCaptureType() - No capture type");
            }
        }
	}
	
	/**
	 * Create custom settings for this capture mode when first time its created by user.
	 * 
	 * @param preferredName
	 *            Name of preferred settings.
	 * @return Settings instance.
	 */
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// A null preferred name falls back to the settings name "rawphoto".
		CameraSettings defaultSettings =
				new CameraSettings(getCameraActivity(), preferredName != null ? preferredName : "rawphoto");
		return defaultSettings;
	}
	
	/**
	 * Called when entering this capture mode.
	 * 
	 * @param prevMode
	 *            Previous capture mode.
	 * @param flags
	 *            Flags of entering.
	 * @return Whether done occurred.
	 */
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
	    LOG.V("RawPhotoCaptureMode", "onEnter() - Prev mode: ", prevMode, ", flags: ", flags);
		boolean enterSucceeded = false;
		HTCCamera cameraActivity = getCameraActivity();
		
		// switch to photo mode
		final boolean reopenCamera = (flags & 1) == 0;
	    CameraAPI cameraAPI = ( FeatureConfig.isEnabledCameraAPI2ForProMode() ) ? CameraAPI.V2 : CameraAPI.V1;
	    LOG.V("RawPhotoCaptureMode", "onEnter() - open camera by:", cameraAPI);
		// If switchMode fails, enterSucceeded stays false and the controller is never entered.
		if (cameraActivity.switchMode(CameraType.Main, CameraMode.Photo, reopenCamera, cameraAPI, CaptureSessionType.CaptureSession))
		{
			// Before normal components exist, the arguments are saved and success is reported; the
			// real controller entry happens when the initialized callback replays onEnter.
			if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED))
			{
				LOG.V("RawPhotoCaptureMode", "onEnter() - Wait normal components initialized");
				this.m_PrevMode = prevMode;
				this.m_Flags = flags;
				this.m_NeedToRetry = true;
				enterSucceeded = true;
			}
			else{
				// Settings are the source of truth on entry: the property is synced to the saved
				// type before the controller is entered with it.
				ProPhotoType prefValue = this.getCustomSettings().getEnum("pro-capture-pattern", ProPhotoType.class, IRawPhotoController.defaultRawPhotoType);
				LOG.V("RawPhotoCaptureMode", "onEnter !!! pref ProPhotoType is"+prefValue);
				if (m_RawPhotoController == null)
	                this.m_RawPhotoController = cameraActivity.getComponentManager().getComponent(IRawPhotoController.class);
				if (m_RawPhotoController!=null)
				{
				    ProPhotoType imagePhotoType = this.proCaptureType.getValue();
				    // When the property holds none, the controller is not entered and onEnter
				    // returns false.
				    if (!imagePhotoType.equals(ProPhotoType.none))
				    {
		                if (!imagePhotoType.equals(prefValue))
		                    this.proCaptureType.setValue(this.propertyOwnerKey, prefValue);
				        // The mode's result is whatever the controller's enter returns for these
				        // flags and the saved type.
				        enterSucceeded = this.m_RawPhotoController.enter(flags, prefValue);
				    }
				}
				else
				{
					LOG.W("RawPhotoCaptureMode", "onEnter() - No RawPhotoController");
				}
			}
		}
		
		return enterSucceeded;
	}
	
	/**
	 * Called when exiting this capture mode.
	 * 
	 * @param nextMode
	 *            Next capture mode.
	 * @param flags
	 *            Flags of exiting.
	 */
	@Override
	protected void onExit(CaptureMode nextMode, int flags)
	{
	    LOG.V("RawPhotoCaptureMode", "onExit() - Next mode: ", nextMode, ", flags: ", flags);
        HTCCamera cameraActivity = this.getCameraActivity();
        // The lookup is repeated here because onEnter may have returned before caching the
        // controller, for example during the deferred entry.
        if (m_RawPhotoController == null)
            this.m_RawPhotoController = cameraActivity.getComponentManager().getComponent(IRawPhotoController.class);
        if (m_RawPhotoController!=null)
        {
            this.m_RawPhotoController.exit(flags);
        }
        else
        {
        	LOG.W("RawPhotoCaptureMode", "onExit() - No RawPhotoController");
        }
	}
	
	/**
	 * Called when all normal components have been initialized.
	 */
	private void onNormalComponentsInitialized()
	{
		// Replays the deferred onEnter with the saved arguments, then clears the saved state so
		// later initialized events do nothing.
		if(this.m_NeedToRetry)
		{
			LOG.V("RawPhotoCaptureMode", "onNormalComponentsInitialized() - Re-enter");
			this.onEnter(this.m_PrevMode, this.m_Flags);
			this.m_PrevMode = null;
			this.m_Flags = 0;
			this.m_NeedToRetry = false;
		}
	}
	
	/**
	 * Prepare effect context for entering this capture mode.
	 * 
	 * @param effectContext
	 *            Effect context.
	 */
	@Override
	protected void prepareEffectContext(EffectContext effectContext)
	{
		// With no camera controller yet, the context is left unchanged and a refresh is flagged
		// for when preview starts.
		CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
		if(cameraController == null)
			this.m_NeedToRefreshEffectContext = true;
		else
		{
			// ManualCaptureScene becomes the default scene only when non-ZSL raw is supported; the
			// flags value 10 is set in either case.
			if( isRawPhotoNonZSLSupported(cameraController)) {
				effectContext.defaultSceneClass = ManualCaptureScene.class;
			}
			effectContext.setFlags(10);
		}
	}
	
    /**
     * Creates and registers an intro UI only when none is assigned; an existing one is kept as is.
     */
    private void createIntroUI() {
        if(mCaptureModeIntroduction == null){
            mCaptureModeIntroduction = new ProPhotoIntroUI(this);
            getCameraActivity().getComponentManager().addComponent(mCaptureModeIntroduction);
        }
    }
    
    @Override
    public View getIntroUIBaseView() {
        // The ViewStub pro_photo_info_view is inflated once and the inflated view is cached; if
        // the view is not found, null is returned and a later call tries again.
        if(mLayoutView == null){
            mLayoutView = getCameraActivity().findViewById(R.id.pro_photo_info_view);
            if (mLayoutView != null) {
                mLayoutView = ((ViewStub) mLayoutView).inflate();
            }
            if (mLayoutView == null) {
                LOG.W("RawPhotoCaptureMode", "Can not get base layout");
                return null;
            }
        }
        return mLayoutView;
    }
	
}
