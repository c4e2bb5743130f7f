/*
 * Front-camera capture mode for selfie panorama. Each constructor picks the Camera2 API with a
 * preview-callback session when the front camera supports reprocessable sessions, else the legacy
 * API with no session; initialize marks the mode flashless, photo-only, 3D-rendered and of type
 * SelfiePanorama. onEnter switches the activity to front photo mode, installs a resolution
 * provider and asks the ISelfiePanoramaController component to enter. If that component is not
 * found yet, the flags are kept and entry is retried once the camera reports its normal components
 * initialized. onExit cancels a pending retry, exits the controller, and restores the resolution
 * provider and capture button.
 */
package com.htc.camera2.selfiepanorama;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class SelfiePanoramaCaptureMode extends CaptureMode {
    /**
     * Fetched only after a successful enter; until then the reset-to-default callback does
     * nothing.
     */
    private CameraSettings                 m_Settings;
    /**
     * Looked up lazily by linkToController and cached once found.
     */
    private ISelfiePanoramaController      m_SelfiePanoramaController;
    /**
     * Non-null only while the provider is installed; restoreResolutionProvider clears it.
     */
    private Handle                         m_ResolutionProviderHandle;
    private SelfiePanoramaResolutionProvider m_ResolutionProvider;
    /**
     * Flags and retry marker of an enter that waits for the controller; onExit and a completed
     * retry reset both.
     */
    private int                            m_Flags;
    /**
     * When non-null at exit, the capture button visibility is restored through m_CaptureBar and
     * the handle is dropped.
     */
    private Handle                         m_HideCaptureBarHandle;
    private ICaptureBar                    m_CaptureBar;
    private boolean                        m_Retry = false;

    /**
     * Delegates to the two-argument constructor, which already runs initialize; the API choice is
     * then applied once more.
     */
    public SelfiePanoramaCaptureMode(HTCCamera camera) {
        this(camera, null);
        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front)){
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(CaptureSessionType.CaptureSession_PreviewCallback);
        }else{
            this.cameraAPI.setValue(CameraAPI.V1);
            this.captureSessionType.setValue(CaptureSessionType.None);
        }
    }

    public SelfiePanoramaCaptureMode(HTCCamera camera, String preferredName) {
        // Fixes this mode to the front camera.
        super("Selfie Panorama Mode", camera, preferredName, CameraType.Front);
        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front)){
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(CaptureSessionType.CaptureSession_PreviewCallback);
        }else{
            this.cameraAPI.setValue(CameraAPI.V1);
            this.captureSessionType.setValue(CaptureSessionType.None);
        }

        // initialize property
        initialize(camera);
    }
    /**
     * Copy used by clone; initialize runs again so the copy registers its own callbacks on the
     * activity.
     */
    public SelfiePanoramaCaptureMode(SelfiePanoramaCaptureMode source, String preferredName) {
        super(source, preferredName);
        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front)){
            this.cameraAPI.setValue(CameraAPI.V2);
            this.captureSessionType.setValue(CaptureSessionType.CaptureSession_PreviewCallback);
        }else{
            this.cameraAPI.setValue(CameraAPI.V1);
            this.captureSessionType.setValue(CaptureSessionType.None);
        }
        initialize(getCameraActivity());
    }

    @Override
    public CaptureMode clone(String preferredName) {
        return new SelfiePanoramaCaptureMode(this, preferredName);
    }

    /**
     * When bit 0 of flags is set, the mode switch is not enforced. Entry itself starts with flags
     * 0, so the resolution provider gets only the base flag 1. If the panorama type is not
     * SelfiePanorama, nothing is done and false is returned.
     */
    @Override
    protected boolean onEnter(CaptureMode previousMode, int flags) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - onEnter()");
        boolean ret = true;
        if (this.panoramaType.getValue() == PanoramaType.SelfiePanorama) {
            switchModeBeforeEnter((flags & 1) == 0);
            enterSelfiePanorama(0);
        } else {
            LOG.E(TAG, "Panorama type is not SelfiePanorama. Panorama type = " + this.panoramaType.getValue());
            ret = false;
        }

        return ret;
    }

    @Override
    protected void onExit(CaptureMode nextMode, int flags) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - onExit()");
        // Clearing the retry first keeps a late components-initialized callback from re-entering
        // after exit.
        m_Retry = false;
        m_Flags = 0;
        if (this.panoramaType.getValue() == PanoramaType.SelfiePanorama) {
            exitSelfiePanorama(flags);
        } else {
            LOG.E(TAG, "Panorama type is not SelfiePanorama. Panorama type = " + this.panoramaType.getValue());
        }

        if (m_HideCaptureBarHandle != null) {
            m_CaptureBar.restoreCaptureButtonVisibility(m_HideCaptureBarHandle, 1);
            m_HideCaptureBarHandle = null;
        }
    }

    /**
     * Settings are stored under preferredName, or under selfiepanorama when it is null. The
     * defaults are regular photo size and a zero front self-timer duration.
     */
    @Override
    protected CameraSettings onCreateCustomSettings(String preferredName) {
        CameraSettings settings = new CameraSettings(
                this.getCameraActivity(),
                (preferredName != null)?preferredName:"selfiepanorama");
        settings.setDefaultValue(
                "pref_photo_size_mode",
                PhotoSizeMode.Regular);
        settings.setDefaultValue(
                "pref_camera_self_timer_front",
                Duration.ZERO);

        if(this.cameraAPI.equals(CameraAPI.V2)) {
            settings.setDefaultValue("pref_live_face_beautifier", false);
        }

        return settings;
    }

    /**
     * Sets this mode's properties under its owner key and registers two callbacks on the activity;
     * each constructor path calls it once.
     */
    private void initialize(HTCCamera camera) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - initialize()");
        // initialize property
        this.isFlashSupported                          .setValue(this.propertyOwnerKey, false);
        this.isVideoModeSupported                      .setValue(this.propertyOwnerKey, false);
        this.use3DPreviewRendering                     .setValue(this.propertyOwnerKey, true);
        this.panoramaType                              .setValue(this.propertyOwnerKey, PanoramaType.SelfiePanorama);
        this.isNeedCleanEffectAndSceneForNewIntent     .setValue(this.propertyOwnerKey, false);

        // add property changed callback
        camera.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Object source, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> args) {
                // Retries a deferred enter only when the components have just become initialized,
                // a retry is pending and the controller can now be found; the stored flags are
                // replayed and then cleared.
                if (args.newValue && m_Retry && linkToController()) {
                    if (panoramaType.getValue() == PanoramaType.SelfiePanorama) {
                        LOG.V(TAG, "SelfiePanoramaCaptureMode - PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED()");
                        enterSelfiePanorama(m_Flags);
                        m_Flags = 0;
                        m_Retry = false;
                    }
                }
            }
        });

        camera.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> source, PropertyChangedEventArgs<Boolean> args) {
                // On reset to defaults, both tutorial-shown flags are cleared, but only once an
                // enter has fetched the settings.
                if (args.newValue && null != m_Settings) {
                    m_Settings.set("pref_is_selfie_panorama_tutorial_showed", false);
                    m_Settings.set("pref_is_widest_selfie_panorama_tutorial_showed", false);
                }
            }
        });
    }

    /**
     * Only bit 0 of flags is passed on. The provider is installed before the controller lookup, so
     * it is in place even when entry is deferred. On a retry this runs again, but the handle check
     * in setupResolutionProvider keeps the first installation.
     */
    private void enterSelfiePanorama(int flags) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - enterSelfiePanorama()");
        // setup resolution provider
        int enterFlags = (((flags & 1) != 0) ? 1 : 0);
        setupResolutionProvider(enterFlags);

        // enter now, or retry once the normal components are initialized
        if (linkToController()) {
            m_SelfiePanoramaController.enter(enterFlags);
            m_Settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
        } else {
            // The raw flags are kept so the retry repeats this call unchanged.
            m_Flags = flags;
            m_Retry = true;
            LOG.E(TAG, "enterSelfiePanorama() - SelfiePanoramaController is null, enter mode later");
        }
    }

    private void exitSelfiePanorama(int flags) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - exitSelfiePanorama()");
        // If the controller was never found, only the resolution provider is restored.
        if(null != m_SelfiePanoramaController) {
            int exitFlags = (((flags & 1) != 0) ? 1 : 0);
            m_SelfiePanoramaController.exit(exitFlags);
        } else {
            LOG.E(TAG, "exitSelfiePanorama() - SelfiePanoramaController is null");
        }

        // restore resolution provider
        restoreResolutionProvider(flags);
    }

    /**
     * Queries the component manager only while no controller is cached, so a failed lookup is
     * repeated on each call.
     */
    private boolean linkToController() {
        LOG.V(TAG, "linkToController()");
        if (m_SelfiePanoramaController == null) {
            m_SelfiePanoramaController = getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);
        }
        return (m_SelfiePanoramaController != null);
    }

    @Override
    public String getDisplayName(){
        return getCameraActivity().getString(R.string.default_capture_mode_selfie_panorama);
    }
    @Override
    public String getCaptialDisplayName() {
        return getCameraActivity().getString(R.string.default_capture_mode_selfie_panorama_capital);
    }
    /**
     * Usages not listed return 0.
     */
    @Override
    public int getImageResourceId(ImageUsage usage) {
        int drawableResId = 0;
        switch(usage) {
            case BANNER_SLIDEMENU_ICON:
            case BANNER_SLIDEMENU_VIDEO_ICON:
                drawableResId = R.drawable.camera_icon_btn_selfie_panorama;
                break;
            case CAMERA_MENU:
            case CAROUSEL_MENU:
                drawableResId = R.drawable.camera_btn_base_stroke;
                break;
            default:
        }
        return drawableResId;
    }

    /**
     * Uses the same API and session pair as the constructors; enforce is passed straight to
     * switchMode, whose result onEnter does not use.
     */
    private boolean switchModeBeforeEnter(final boolean enforce) {
        LOG.V(TAG, "SelfiePanoramaCaptureMode - switchModeBeforeEnter()");
        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front)) {
            return this.getCameraActivity().switchMode(
                    CameraType.Front,
                    CameraMode.Photo,
                    enforce,
                    CameraAPI.V2,
                    CaptureSessionType.CaptureSession_PreviewCallback);
        }else{
            return this.getCameraActivity().switchMode(
                    CameraType.Front,
                    CameraMode.Photo,
                    enforce,
                    CameraAPI.V1,
                    CaptureSessionType.None);
        }
    }

    /**
     * Installs the provider only when no handle is held. The flags sent are 1, plus 2 when bit 0
     * of flags is set: flags 1 gives 3 and flags 0 gives 1. A null handle is logged and leaves
     * nothing to restore.
     */
    private void setupResolutionProvider(int flags) {
        LOG.V(TAG, "setupResolutionProvider()");
        m_ResolutionProvider = new SelfiePanoramaResolutionProvider(getCameraActivity());
        if ((m_ResolutionProvider != null) && (m_ResolutionProviderHandle == null)) {
            ICaptureResolutionManager captureResltManager = this.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
            if (captureResltManager != null) {
                int resolutionProviderFlags = 1;
                if ((flags & 1) != 0) {
                    resolutionProviderFlags |= 2;
                }
                m_ResolutionProviderHandle = captureResltManager.setPhotoResolutionProvider(m_ResolutionProvider, resolutionProviderFlags);
                if (m_ResolutionProviderHandle != null) {
                    LOG.V(TAG, "setupResolutionProvider() - Resolution provider changed");
                } else {
                    LOG.E(TAG, "setupResolutionProvider() - Cannot change resolution provider");
                }
            } else {
                LOG.E(TAG, "setupResolutionProvider() - No ICaptureResolutionManager interface");
            }
        }
    }

    /**
     * The flags sent start at 2 and lose it when bit 0 is clear: flags 1 gives 2 and flags 0 gives
     * 0. The handle is dropped even when the resolution manager is missing.
     */
    private void restoreResolutionProvider(int flags) {
        LOG.V(TAG, "restoreResolutionProvider()");
        if (m_ResolutionProviderHandle != null) {
            ICaptureResolutionManager captureResltManager = this.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
            if (captureResltManager != null) {
                int resolutionProviderFlags = 2;
                if ((flags & 1) == 0) {
                    resolutionProviderFlags &= ~2;
                }
                captureResltManager.restorePhotoResolutionProvider(m_ResolutionProviderHandle, resolutionProviderFlags);
                LOG.V(TAG, "restoreResolutionProvider() - Resolution provider restored");
            } else {
                LOG.E(TAG, "restoreResolutionProvider() - No ICaptureResolutionManager interface");
            }
            m_ResolutionProviderHandle = null;
        }
    }
}
