/*
 * Implements the Zoe capture mode. Each constructor sets the mode's properties, subscribes to
 * camera events and makes sure an intro UI object exists. onEnter links to the IZoeController
 * component on demand, enters Zoe through it with convergence flags, and switches the camera to
 * main-camera photo mode when needed; if that switch fails, it exits the controller again. onExit
 * leaves Zoe unless the next mode is also a Zoe mode. When the controller is not yet available,
 * onEnter stores its arguments, and a callback on the normal-components-initialized property
 * replays the call later.
 */
package com.htc.camera2.zoe;

import android.view.View;
import android.view.ViewStub;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SupportState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;

/**
 * CaptureMode implemented Zoe feature.
 */
public final class ZoeCaptureMode extends CaptureMode
{
    /**
     * The inflated intro layout, cached so its ViewStub is inflated only once.
     */
    private View mLayoutView;
    /**
     * Constructor
     * 
     * @param camera : {@link HTCCamera} instance to be associated with.
     * @param preferredSettingsName : Preferred settings name.
     */
    public ZoeCaptureMode(HTCCamera camera, String preferredSettingsName)
    {
        super("Zoe Capture Mode", camera, preferredSettingsName);
        
        // initialize
        this.initialize(camera);

        // An intro is created only when the base class has not already set one.
        if(mCaptureModeIntroduction == null) {
            mCaptureModeIntroduction = new ZoeCaptureIntroUI(this);
        }
    }
    

    /**
     * Constructor
     * 
     * @param captureMode : The original {@link CaptureMode} to be cloned.
     * @param preferredSettingsName : Preferred settings name.
     */
    public ZoeCaptureMode(ZoeCaptureMode captureMode, String preferredSettingsName)
    {
        super(captureMode, preferredSettingsName);
        if(mCaptureModeIntroduction == null) {
            mCaptureModeIntroduction = new ZoeCaptureIntroUI(this);
        }
        // initialize
        this.initialize(this.getCameraActivity());
    }

    /**
     * Constructor
     * 
     * @param camera : {@link HTCCamera} instance to be associated with.
     */
    public ZoeCaptureMode(HTCCamera camera) {
        this(camera, null);
        if(mCaptureModeIntroduction == null) {
            mCaptureModeIntroduction = new ZoeCaptureIntroUI(this);
        }
    }


    /**
     * Returns false only when there is no camera controller yet. Otherwise it returns true even
     * when Zoe is unsupported, after releasing this mode, because true signals that the check was
     * done.
     */
    public boolean checkZoeSupportState(){
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController == null) {
            return false;
        }
        SupportState supportState = cameraController.isZoeSupported();
        // Any state other than SUPPORT releases the mode.
        if(supportState != SupportState.SUPPORT){
            LOG.W(TAG, "checkZoeSupportState() - Support state : " + supportState);
            this.release();
        }
        return true;
    }

    /**
     * Clone this object.
     * 
     * @param preferredSettingsName : Preferred name of associated {@link CameraSettings}.
     * @return New instance of {@link ZoeCaptureMode}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ZoeCaptureMode clone(String preferredSettingsName)
    {
        return new ZoeCaptureMode(this, preferredSettingsName);
    }
    
    
    /**
     * Get display name of this CaptureMode.
     * 
     * @return Display name.
     */
    @Override
    public String getDisplayName() {
        return this.getCameraActivity().getString(R.string.default_capture_mode_zoe);
    }
    /**
     * Get capital display name of this CaptureMode.
     * 
     * @return Capital display name.
     */
    @Override
    public String getCaptialDisplayName() {
        return this.getCameraActivity().getString(R.string.default_capture_mode_zoe_capital);
    }
    
    /**
     * Gets resource id of image.
     * 
     * @param usage : The {@link ImageUsage} value.
     * @return The resource id of image. Zero if not exists.
     */
    @Override
    public int getImageResourceId(ImageUsage usage)
    {
        // Both menu usages share the stroke base image and both banner usages get the Zoe icon;
        // any other usage returns 0, meaning no image.
        switch(usage)
        {
            case CAMERA_MENU:
            case CAROUSEL_MENU:
            	return R.drawable.camera_btn_base_stroke;
            case BANNER_SLIDEMENU_ICON:
            case BANNER_SLIDEMENU_VIDEO_ICON:
                return R.drawable.camera_icon_btn_zoe;
                
            default:
                return 0;
        }
    }
    
    
    // Initialize.
    private void initialize(HTCCamera camera)
    {
        // initialize
        this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
        // Neighbouring modes read this flag in onEnter and onExit to keep Zoe running when
        // switching between Zoe modes.
        this.isZoeMode.setValue(this.propertyOwnerKey, true);
        // A mode leaving toward this one reads this flag in its onExit to decide whether to add
        // the restart bit.
        this.needRestartPreviewAfterEntering.setValue(this.propertyOwnerKey, true);

        // Waits for the preview to start before checking support; the callback removes itself
        // after a completed check.
        camera.isPreviewStarted.addChangedCallback(this.m_IsPreviewStartedChangedCallback);
        
        camera.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {

            @Override
            public void onPropertyChanged(Object sender,
                    PropertyKey<Boolean> key,
                    PropertyChangeEventArgs<Boolean> e) {
                // Replays an onEnter that was put off because the controller was missing. The flag
                // is cleared before the call, so a replay that fails to link again can set it once
                // more.
                if (e.newValue && m_Retry) {
                    m_Retry = false;
                    onEnter(m_PrevMode, m_flags);
                }
            }
        });
        
        camera.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>(){

            @Override
            public void onPropertyChanged(
                    Property<Boolean> property,
                    PropertyChangedEventArgs<Boolean> e) {
                // When a reset to defaults starts, an intro is created again if none exists;
                // createIntroUI also registers it with the component manager.
                if(e.newValue)
                {
                    createIntroUI();
                }
                
            }
            
        });
    }
    
    
    // Link to controller.
    private boolean linkToController()
    {
        // The controller is looked up and initialized only once, then reused.
        if (this.m_ZoeController != null)
        {
            return true;
        }

        this.m_ZoeController = this.getCameraActivity().getComponentManager().getComponent(IZoeController.class);
        if (this.m_ZoeController != null)
        {
            this.m_ZoeController.initialize();
            return true;
        }
        
        LOG.E(this.TAG, "linkToController() - No IZoeController interface");
        return false;
    }


    // Called on create custom settings.
    @Override
    protected CameraSettings onCreateCustomSettings(String preferredName)
    {
        // Settings fall back to the name "zoe" when no preferred name is given.
        return new CameraSettings(this.getCameraActivity(), (preferredName == null) ? "zoe" : preferredName);
    }
    
    
    // Called on enter CaptureMode.
    @Override
    protected boolean onEnter(CaptureMode prevMode, int flags)
    {
        // Returning true lets the mode change go ahead while entry is put off; the
        // normal-components callback calls onEnter again later with the stored arguments.
        if(!linkToController())
        {
            // retry once the normal components are initialized
            m_Retry = true;
            m_PrevMode = prevMode;
            m_flags = flags;
            return true;
        }
        
        // check state
        if (this.m_ZoeController.isZoeActive.getValue())
        {
            return true;
        }
        
        // Coming from another Zoe mode keeps the controller as it is, which pairs with onExit
        // skipping exit when the next mode is a Zoe mode.
        if (prevMode != null && prevMode.isZoeMode.getValue())
        {
            return true;
        }
        
        // switch to photo mode
        HTCCamera camera = this.getCameraActivity();
        // A switch is needed unless the camera is already on the main camera in photo mode.
        boolean switchMode = !camera.cameraType.equals(CameraType.Main) || !camera.cameraMode.equals(CameraMode.Photo);
        // With the API2 pro-mode feature enabled, leaving the raw photo mode always forces a
        // switch.
        if(FeatureConfig.isEnabledCameraAPI2ForProMode() && prevMode instanceof RawPhotoCaptureMode)
        {
            switchMode = true;
        }
        
        // Bits 1 and 2 are always set, and bit 4 only when there is no switch and bit 1 of flags
        // is clear: no switch with flags 0 gives 7, flags 1 gives 3, and any switch gives 3.
        int convergenceFlags = 0;
        if (!switchMode && (flags & 1) == 0)
        {
            convergenceFlags |= 4;
        }
        convergenceFlags |= 3;

        if (!this.m_ZoeController.enter(convergenceFlags))
        {
            LOG.E(this.TAG, "onEnter() - Fail to enter Zoe mode");
            return false;
        }
        
        if (switchMode)
        {
            // Bit 1 of the incoming flags suppresses the preview restart during the switch.
            boolean restartPreview = (flags & 1) == 0;
            if (!camera.switchMode(CameraType.Main, CameraMode.Photo, restartPreview))
            {
                LOG.E(this.TAG, "onEnter() - Fail to switch mode");
                // Undoes the controller entry with the same flags, so a failed switch does not
                // leave Zoe active.
                this.m_ZoeController.exit(convergenceFlags);
                return false;
            }
        }
        
        return true;
    }
    
    
    // Called on exit CaptureMode.
    @Override
    protected void onExit(CaptureMode nextMode, int flags)
    {
        // check state
        if (!this.linkToController())
        {
            return;
        }
        
        if (nextMode != null && nextMode.isZoeMode.getValue())
        {
            return;
        }
        
        // exit
        int convergenceFlags = 0;
        // Bit 4 is set when bit 1 of flags is set, or when the next mode asks for a preview
        // restart; otherwise exit is called with 0.
        if ((flags & 1) != 0)
        {
            convergenceFlags |= 4;
        }
        else if (nextMode != null && nextMode.needRestartPreviewAfterEntering.getValue())
        {
            convergenceFlags |= 4;
        }
        
        // exit
        this.m_ZoeController.exit(convergenceFlags);
    }
    
    
    // Prepare EffectContext for Zoe mode.
    @Override
    protected void prepareEffectContext(EffectContext effectCtx)
    {
        // set flags
        effectCtx.setFlags(10);
    }


    // on is preview started changed.
    private final PropertyChangedCallback<Boolean> m_IsPreviewStartedChangedCallback = new PropertyChangedCallback<Boolean>() {
        @Override
        public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
            // Once a check has finished, the callback unregisters itself; if no camera controller
            // existed yet, it stays registered and tries again at the next preview start.
            if (e.newValue) {
                if(checkZoeSupportState()){
                    getCameraActivity().isPreviewStarted.removeChangedCallback(m_IsPreviewStartedChangedCallback);

                }
            }
        }
    };
    /**
     * Arguments saved by a put-off onEnter, replayed once normal components are initialized.
     */
    private CaptureMode m_PrevMode;
    private boolean m_Retry = false;
    private int m_flags;
    /**
     * Creates and registers an intro only when none exists, so repeated resets do not add
     * duplicate components.
     */
    private void createIntroUI() {
        if (mCaptureModeIntroduction == null) {
            mCaptureModeIntroduction = new ZoeCaptureIntroUI(this);
            getCameraActivity().getComponentManager().addComponent(mCaptureModeIntroduction);
        }
    }
    
    @Override
    public View getIntroUIBaseView()
    {
        if (mLayoutView == null) {
            // The view found under this id is cast to ViewStub and inflated; the result is cached,
            // so the stub is never looked up again.
            mLayoutView = getCameraActivity().findViewById(R.id.zoe_info_view);
            if(mLayoutView != null)
                mLayoutView = ((ViewStub)mLayoutView).inflate();
            // Returns null when the view is missing, and configUI then throws.
            if(mLayoutView == null) {
                LOG.W(TAG, "Can not get base layout");
                return null;
            }
            
        }
        return mLayoutView;
    }
    /**
     * Set by linkToController and reused by onEnter and onExit.
     */
    private IZoeController m_ZoeController;
}
