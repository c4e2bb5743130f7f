/*
 * Keeps the camera's top menu bar in step with camera state: it finds the flash, settings, HDR and
 * Google Lens buttons and their background panels in the capture UI, sizes them and widens their
 * touch areas, then shows, hides, enables and re-icons them as properties change.
 * initializeOverride fetches the components, lays out the views and registers callbacks on
 * activity, effect, flash, capture-mode and other controller properties, and most of those
 * callbacks end in updateButtonStates. HDR and flash clicks change the effect manager's scene or
 * the flash controller's mode. The last user-chosen flash mode and photo scene per camera are kept
 * in fields and settings keys so that turning one back off can restore the other.
 */
package com.htc.camera2.mainbar;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IFlashController;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.SupportState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.HdrUI;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NormalVideoScene;
import com.htc.camera2.effect.ZoeScene;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.hyperlapsevideo.IHyperlapseVideoController;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.List;

/**
 * 默认底部操作栏的展开/折叠功能，含头部的设置和HDR操作，以及底部FLASH按钮的图标变更
 */
public class ExpandableMenuUI extends IExpandableMenuUI {

    /**
     * Read once when the class loads. When true, initializeOverride looks up the settings and HDR
     * buttons, the HDR and Google Lens containers and background panels 0 to 3, and wires their
     * sizes and listeners; otherwise those fields stay null. updateFlashIcon applies its extra
     * panorama and Zoe hiding rules only when this is true.
     */
    private final static boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();

    /**
     * Value of Message.what that handleMessage treats as a request to close the CloseableHandle
     * carried in msg.obj; HighlightIconHandle.onClose removes any still-pending messages with this
     * value.
     */
    private static final int MSG_RESTORE_ICON = 65552;

    /**
     * Components fetched in initializeOverride; any of them may be null there, so the effect
     * manager, capture-mode manager and flash controller are fetched again on demand before later
     * use.
     */
    private ICaptureModeManager m_CaptureModeManager = null;
    private IEffectManager m_EffectManager = null;
    private IUFocusController m_UFocusController = null;
    private IPanoramaController m_PanoramaController = null;
    private IPanoramaPlusController m_PanoramaPlusController = null;
    private ISelfiePanoramaController m_SelfiePanoramaController = null;
    private IZoeController m_ZoeController = null;
    private IFlashController m_FlashController = null;
    private IDualCameraController m_DualCameraController = null;
    private IShoppingCameraController m_ShoppingCameraController = null;
    private IHyperlapseVideoController m_HyperlapseVideoController = null;

    /**
     * Views come from the capture UI container. The ones looked up only inside the
     * m_SimpleCameraFlag branch stay null when that flag is false, which is why most uses below
     * test them first.
     */
    private RelativeLayout m_MenuBar = null;
    private HdrUI m_HdrUI = null;
    private RelativeLayout m_MenuButtonContainer = null;
    /**
     * Background panels behind the buttons, each copying its button's visibility: panel 1 follows
     * flash, 2 follows settings, 3 follows HDR and 4 follows Google Lens, while the unnumbered
     * panel follows the whole menu bar through canShowMenuBar.
     */
    private RelativeLayout m_menu_bar_background = null;
    private RelativeLayout m_menu_bar_background_1 = null;
    private RelativeLayout m_menu_bar_background_2 = null;
    private RelativeLayout m_menu_bar_background_3 = null;
    private RelativeLayout m_menu_bar_background_4 = null;
    private RelativeLayout m_MenuBarFlashContainer = null;
    private RelativeLayout m_MenuBarGoogleLensContauner = null;

    /**
     * Assigned only once lazy components are initialized; until then the settings button's touch
     * listener has nothing to forward events to.
     */
    private ISlideableMenuUI m_SlideableMenuUI;

    private HtcIconButton m_FlashButton = null;
    private HtcIconButton m_SettingsButton = null;
    private HtcIconButton m_HdrButton = null;
    private HtcIconButton m_GoogleLensButton = null;
    /**
     * HDR icons taken from the preloader in simple-camera mode; updatePhotoSceneButton picks one
     * according to whether the current scene is HdrScene, AutoHdrScene or anything else.
     */
    private Drawable m_HdrDrawable = null;
    private Drawable m_AutoHdrDrawable = null;
    private Drawable m_AutoHdrOnDrawable = null;
    private Drawable m_NonHdrDrawable = null;
    private Drawable m_GoogleLensDrawable = null;
    /**
     * While this handle reports isShowing, updatePhotoSceneButton leaves the auto-HDR icon
     * untouched. An HDR click closes and clears it first, which puts the handle's stored normal
     * icon back before the scene changes.
     */
    private HighlightIconHandle m_AutoHdrIconHandle = null;
    private RelativeLayout m_MenuBarHdrContainer = null;

    private final boolean m_showPhotoSceneButton = true;
    private final boolean m_showSelfTimerButton = false;

    /**
     * Cached answer from the camera controller for the autohdr scene mode. It is refreshed on each
     * HDR click and when a front-camera HdrScene is selected, and keeps its old value whenever no
     * controller is available.
     */
    private boolean m_IsAutoHdrSupported;
    /**
     * True when either the taking-picture state or the recording state is not Ready; recomputed by
     * every updateButtonStates call.
     */
    private boolean m_IsMainBarItemsDisabled;
    /**
     * Last flash mode and photo scene the user picked, kept separately for the main and front
     * camera. They are loaded from settings when preview starts, updated by flash and HDR clicks,
     * and set back to null when the camera type or capture mode changes or settings are reset;
     * while null, no automatic restore happens.
     */
    private FlashMode m_FlashStateByUserSelected_mainCam = null;
    private EffectBase m_PhotoSceneStateByUserSelected_mainCam = null;
    private FlashMode m_FlashStateByUserSelected_frontCam = null;
    private EffectBase m_PhotoSceneStateByUserSelected_frontCam = null;
    private ExpandableMenuUI m_expandableMenuUI = null;

    private boolean mSupportZoe = false;

    /**
     * Opens the slideable menu when that component is found. The capture-mode and Zoe-scene tests
     * below each lead to the same openSlideableMenu call, so they decide only which branch runs.
     * The capture-mode manager is fetched first if it is still missing.
     */
    private View.OnClickListener m_SettingsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOG.V(TAG, "onClick() - settings menu button clicked");
            ISlideableMenuUI slideablePanel = getCameraActivity().getComponentManager().getComponent(ISlideableMenuUI.class);
            if (slideablePanel != null) {
                if (m_CaptureModeManager == null) {
                    m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                }
                if (m_CaptureModeManager != null &&
                        (m_CaptureModeManager.captureMode.getValue() instanceof PanoramaCaptureMode ||
                         m_CaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode ||
                         m_CaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode ||
                         (!FeatureConfig.isPreferZoeScene() && m_CaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode))) {
                    slideablePanel.openSlideableMenu();
                } else if (FeatureConfig.isPreferZoeScene() && Util.isMainCameraMode(m_CaptureModeManager.captureMode.getValue()) &&
                        m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof ZoeScene) {
                    slideablePanel.openSlideableMenu();
                } else {
                    slideablePanel.openSlideableMenu();
                }
            }
        }
    };

    /**
     * Creates a LensApi bound to the activity and asks it to start the Lens activity. Any
     * exception is logged with its stack trace and otherwise swallowed, so a failed launch leaves
     * the camera UI as it was.
     */
    private View.OnClickListener m_GoogleLensButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                LensApi lensApi = new LensApi(getCameraActivity());
                lensApi.launchLensActivity(getCameraActivity());
            } catch (Exception e) {
                LOG.I(TAG, "Don't worry about the exception, log output, ExpandableMenuUI m_GoogleLensButtonClickListener->onClick() call launchLensActivity error! more exception log is:");
                e.printStackTrace();
            }
        }
    };

    /**
     * Cycles the photo scene on each click. With autohdr supported on the main camera the order is
     * any non-HDR scene, then AutoHdrScene, then HdrScene, then AutoScene; on the front camera
     * AutoHdrScene goes straight back to AutoScene. Without autohdr it toggles between HdrScene
     * and AutoScene. The video scene is reset every time, and the resulting photo scene may be
     * saved as the user's choice for the current camera.
     */
    private View.OnClickListener m_HdrButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOG.V(TAG, "onClick() - HDR button clicked");
            // Closing the highlight handle restores its stored icon and drops its pending restore
            // message, so the icon set for the new scene is not replaced later by a timed restore.
            if (m_AutoHdrIconHandle != null) {
                CloseableHandle.close(m_AutoHdrIconHandle);
            }
            m_AutoHdrIconHandle = null;
            if (m_EffectManager == null) {
                m_EffectManager = getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
            }
            // The HDR UI component must be reachable through the current scene's activity; if it
            // is not, the scene is left unchanged and an error is logged.
            if (m_EffectManager != null && getUIComponent(ExpandableMenuUI.class).linkToHdrUI()) {
                // Writes pref_zoe_enable as false before any HDR scene is chosen.
                reserveZoeState(false);
                CameraController cameraController = getCameraThread().getCameraController();
                if (cameraController != null) {
                    // Re-queried on each click because the answer depends on the camera currently
                    // open; with no controller the previous cached value decides the cycle.
                    m_IsAutoHdrSupported = cameraController.isSceneModeSupported("autohdr");
                }
                // cycle through the HDR scenes
                if (m_EffectManager.currentScene.getValue() instanceof HdrScene) {
                    m_EffectManager.setCurrentScene(AutoScene.class);
                    LOG.V(TAG, "m_HdrButtonClickListener() -  setCurrentScene(AutoScene.class)");
                } else if (m_IsAutoHdrSupported) {
                    if (m_EffectManager.currentScene.getValue() instanceof AutoHdrScene) {
                        if (getCameraType().isMainCamera()) {
                            m_EffectManager.setCurrentScene(HdrScene.class);
                        } else {
                            m_EffectManager.setCurrentScene(AutoScene.class);
                        }
                    } else {
                        m_EffectManager.setCurrentScene(AutoHdrScene.class);
                        LOG.V(TAG, "m_HdrButtonClickListener - setCurrentScene(AutoHdrScene.class)");
                    }
                } else {
                    m_EffectManager.setCurrentScene(HdrScene.class);
                    LOG.V(TAG, "m_HdrButtonClickListener - setCurrentScene(HdrScene.class)");
                }
                // Every HDR click also sets the video scene to NormalVideoScene, whichever photo
                // scene was chosen.
                m_EffectManager.setCurrentVideoScene(NormalVideoScene.class);

                // HDR and flash are kept apart only on the front camera or when the main camera
                // has no reprocessable capture session. When the click lands on AutoScene there,
                // the user's earlier flash mode may come back, and the stored live make-up state
                // is restored unless HDR and make-up may be on together.
                if (getCameraType().isFrontCamera() || !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main)) {
                    boolean isCurrentSceneEqualAutoScene = m_EffectManager.currentScene.getValue() instanceof AutoScene;
                    checkCustomFlashState(isCurrentSceneEqualAutoScene);
                    if (!FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously()) {
                        checkCustomLiveMakeUpState(isCurrentSceneEqualAutoScene);
                    }
                }

                // Photo scene change so save as custom settings
                if (m_CaptureModeManager == null) {
                    m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                }
                // Saving is limited to the plain main or front capture modes in Photo mode outside
                // service mode, so scene changes made in other modes never overwrite the stored
                // choice.
                CaptureMode currentCaptureMode = m_CaptureModeManager.captureMode.getValue();
                CameraMode currentCameraMode = getCameraActivity().cameraMode.getValue();
                if ((Util.isMainCameraMode(currentCaptureMode) || Util.isFrontCameraMode(currentCaptureMode)) &&
                        currentCameraMode == CameraMode.Photo && !getCameraActivity().isServiceMode()) {
                    if (getCameraType().isMainCamera()) {
                        // The scene is stored by its name; the preview-start callback turns that
                        // name back into an effect with findEffectClass and findEffect.
                        getSettings().set("maincam-custom-photoscene", m_EffectManager.currentScene.getValue().getName());
                        m_PhotoSceneStateByUserSelected_mainCam = m_EffectManager.currentScene.getValue();
                    } else {
                        getSettings().set("frontcam-custom-photoscene", m_EffectManager.currentScene.getValue().getName());
                        m_PhotoSceneStateByUserSelected_frontCam = m_EffectManager.currentScene.getValue();
                    }
                }
            } else {
                LOG.E(TAG, "m_HdrButtonClickListener() - Cannot link to component");
            }
        }
    };

    /**
     * Passes the component name and fixed arguments to the base class and keeps a reference to
     * this instance in m_expandableMenuUI.
     */
    protected ExpandableMenuUI(HTCCamera cameraActivity) {
        super("Expandable Menu UI", true, cameraActivity, 0);
        m_expandableMenuUI = this;
    }

    /**
     * Persisted state of the expandable menu, stored by name in settings. Only Opened counts as
     * open. Closed means the user closed it and is never reopened by getNewExpandableMenuUIStatus,
     * while AutoClosed may become Opened again when settings differ from defaults.
     */
    private enum ExpandableMenuUIStatus {
        Closed(false),
        AutoClosed(false),
        Opened(true);

        public boolean isOpened;

        ExpandableMenuUIStatus(boolean isOpened) {
            this.isOpened = isOpened;
        }
    }

    /**
     * Last computed menu state; null until closeExpandableMenu or updateUIOpenStatus runs, and
     * updateUIOpenStatus is called at the end of initializeOverride.
     */
    private ExpandableMenuUIStatus m_ExpandableMenuStatus;

    /**
     * Restore-icon messages close the handle they carry, which puts the original icon back; every
     * other message goes to the base class.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RESTORE_ICON:
                LOG.V(TAG, "handleMessage() - MSG_RESTORE_ICON !!!");
                CloseableHandle handle = (CloseableHandle) msg.obj;
                CloseableHandle.close(handle);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * When flash is supported and the scene has just become AutoScene, puts back the flash mode
     * the user chose for the current camera. This happens only if a stored choice exists, flash is
     * currently Off, the capture mode is the plain one for that camera, the camera mode is Photo
     * and the activity is not in service mode; the front camera also needs front MFNR to be
     * unsupported. Example: user picked flash Auto, HDR forced it Off, leaving HDR restores Auto.
     */
    private void checkCustomFlashState(boolean isAutoScene) {
        if (m_FlashController != null && m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_SUPPORT_STATE) == SupportState.SUPPORT) {
            if (isAutoScene) { // check if PhotoScene become AutoScene
                if (m_CaptureModeManager == null) {
                    m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                }
                CaptureMode currentCaptureMode = m_CaptureModeManager.captureMode.getValue();
                CameraMode currentCameraMode = getCameraActivity().cameraMode.getValue();
                if (getCameraType().isMainCamera()) {
                    if (m_FlashStateByUserSelected_mainCam != null && m_FlashController != null && m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE) == FlashMode.Off &&
                            Util.isMainCameraMode(currentCaptureMode) && currentCameraMode == CameraMode.Photo && !getCameraActivity().isServiceMode()) {
                        m_FlashController.setFlashMode(m_FlashStateByUserSelected_mainCam); // change flash to previous user-selected mode
                        LOG.V(TAG, "PhotoScene = AutoScene, change flash to previous user-selected mode = " + m_FlashStateByUserSelected_mainCam);
                    }
                } else { // front camera
                    if (m_FlashStateByUserSelected_frontCam != null && m_FlashController != null && m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE) == FlashMode.Off &&
                            Util.isFrontCameraMode(currentCaptureMode) && currentCameraMode == CameraMode.Photo && !getCameraActivity().isServiceMode() && !FeatureConfig.isFrontCameraMFNRSupported()) {
                        m_FlashController.setFlashMode(m_FlashStateByUserSelected_frontCam); // change flash to previous user-selected mode
                        LOG.V(TAG, "PhotoScene = AutoScene, change flash to previous user-selected mode = " + m_FlashStateByUserSelected_frontCam);
                    }
                }
            }
        }

    }

    /**
     * Restores the live face-beautifier preference when the scene is AutoScene, the front camera
     * supports face beauty, the mode allows it and the activity is not in service mode. The value
     * comes from pref_live_face_beautifier_current_status, falling back to the current
     * pref_live_face_beautifier value, and listeners are told through liveMakeUpStateChangedEvent.
     * Without settings it returns with nothing changed.
     */
    private void checkCustomLiveMakeUpState(boolean isAutoScene) {
        if (isAutoScene && getCameraThread().getCameraController() != null && getCameraThread().getCameraController().isFaceBeautySupported() &&
                (getCameraMode() != CameraMode.Video || FeatureConfig.canEnableLiveFaceBeautyInVideoMode()) &&
                getCameraType().isFrontCamera() && !getCameraActivity().isServiceMode()) {
            CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
            if (settings == null) {
                return;
            }

            // Checked again here because the caller's isAutoScene flag may be true while the
            // camera mode is Video, where no restore is wanted.
            if (m_EffectManager != null && getCameraMode() == CameraMode.Photo &&  m_EffectManager.currentScene.getValue() instanceof AutoScene) {
                Boolean prefValue = settings.getBoolean("pref_live_face_beautifier_current_status",
                        settings.getBoolean("pref_live_face_beautifier"));
                settings.set("pref_live_face_beautifier", prefValue);
                getCameraActivity().liveMakeUpStateChangedEvent.raise(this, EventArgs.empty);
            }

        }
    }

    /**
     * While the capture UI is closed, the bar may show only during an active recording, from
     * Started through Stopping; any other recording state returns false at once. With the capture
     * UI open, recording state is not checked by the switch.
     */
    private boolean canShowMenuBar() {
        HTCCamera cameraActivity = getCameraActivity();
        if (!cameraActivity.isCaptureUIOpen.getValue().booleanValue()) {
            switch (cameraActivity.recordingState.getValue()) {
                case Started:
                case Pausing:
                case Paused:
                case Resuming:
                case Stopping:
                    break;

                default:
                    return false;
            }
        }

        return !cameraActivity.recordingState.equals(RecordingState.Reviewing);
    }

    /**
     * Acts only when the menu is expanded. A user close is stored as Closed, which later updates
     * never reopen; an automatic close is stored as AutoClosed, which may reopen. Both the
     * isMenuExpanded property and the pref_expandable_menu_expanded setting are updated together
     * so they match after a restart.
     */
    @Override
    public void closeExpandableMenu(boolean fromUser) {
        if (isMenuExpanded.getValue()) {
            if (fromUser) {
                m_ExpandableMenuStatus = ExpandableMenuUIStatus.Closed;
            } else {
                m_ExpandableMenuStatus = ExpandableMenuUIStatus.AutoClosed;
            }

            isMenuExpanded.setValue(propertyOwnerKey, m_ExpandableMenuStatus.isOpened);
            getSettings().set("pref_expandable_menu_expanded", m_ExpandableMenuStatus.name());
        }
    }


    /**
     * Drops the reference to the highlight handle without closing it, then lets the base class
     * finish deinitialization.
     */
    @Override
    protected void deinitializeOverride() {
        m_AutoHdrIconHandle = null;
        super.deinitializeOverride();
    }

    /**
     * Transition table for the menu state. Closed always stays Closed, and AutoClosed becomes
     * Opened only when isChanged, on both paths. Opened differs: at launch it becomes AutoClosed
     * unless isChanged, otherwise it stays Opened. Via updateUIOpenStatus isChanged is always
     * false, because isCurrentItemsUseDefaultValues returns true, so for example a stored Opened
     * at launch turns into AutoClosed.
     */
    private ExpandableMenuUIStatus getNewExpandableMenuUIStatus(ExpandableMenuUIStatus oldState, boolean isChanged, boolean isLaunching) {
        ExpandableMenuUIStatus result = oldState;
        if (isLaunching ) {
            switch (oldState) {
                case Closed:
                    result = ExpandableMenuUIStatus.Closed;
                    break;
                case AutoClosed:
                    if (isChanged) {
                        result = ExpandableMenuUIStatus.Opened;
                    } else {
                        result = ExpandableMenuUIStatus.AutoClosed;
                    }
                    break;
                case Opened:
                    if (isChanged) {
                        result = ExpandableMenuUIStatus.Opened;
                    } else {
                        result = ExpandableMenuUIStatus.AutoClosed;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (oldState) {
                case Closed:
                    result = ExpandableMenuUIStatus.Closed;
                    break;
                case AutoClosed:
                    if (isChanged) {
                        result = ExpandableMenuUIStatus.Opened;
                    } else {
                        result = ExpandableMenuUIStatus.AutoClosed;
                    }
                    break;
                case Opened:
                    result = ExpandableMenuUIStatus.Opened;
                    break;
                default:
                    break;
            }
        }

        LOG.V(TAG, "getNewExpandableMenuUIStatus() - result = " + result.name() +
                ", oldState = " + oldState.name() + ", isChanged = " + isChanged + ", isLaunching = " + isLaunching);
        return result;
    }


    /**
     * 检测当前设置是否均为默认值
     * @return 始终为TRUE
     */
    boolean isCurrentItemsUseDefaultValues() {
        return true;
    }

    /**
     * Runs in a fixed order: fetch components, find and size the views, set the first button
     * states, register the property and event callbacks, and finally compute the menu open state.
     * Button updates made before a callback is registered are not repeated automatically, so
     * anything that depends on later state relies on the callbacks firing.
     */
    @Override
    protected void initializeOverride() {
        super.initializeOverride();

        HTCCamera cameraActivity = getCameraActivity();

        m_EffectManager = getComponent(IEffectManager.class);
        m_CaptureModeManager = getComponent(ICaptureModeManager.class);

        // Get some components to make sure they are initialized.
        m_PanoramaPlusController = getComponent(IPanoramaPlusController.class);
        m_PanoramaController = getComponent(IPanoramaController.class);
        m_SelfiePanoramaController = getComponent(ISelfiePanoramaController.class);

        m_ZoeController = getComponent(IZoeController.class);
        m_FlashController = getComponent(IFlashController.class);
        m_DualCameraController = getComponent(IDualCameraController.class);
        m_ShoppingCameraController = getComponent(IShoppingCameraController.class);
        m_UFocusController = getComponent(IUFocusController.class);
        m_HyperlapseVideoController = getComponent(IHyperlapseVideoController.class);

        // All menu views are found inside the capture UI container, so that container must already
        // be inflated when this runs.
        View baseLayout = cameraActivity.getCaptureUiContainer();
        m_MenuBar = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar);
        m_FlashButton = (HtcIconButton)baseLayout.findViewById(R.id.function_bar_item_flash);
        m_MenuBarFlashContainer = (RelativeLayout)baseLayout.findViewById(R.id.function_bar_item_flash_container);
        m_MenuButtonContainer = (RelativeLayout)baseLayout.findViewById(R.id.menu_button_container);
        // In simple-camera mode the settings, HDR and Google Lens pieces and background panels 0
        // to 3 are looked up; otherwise they remain null and later code skips them.
        if (m_SimpleCameraFlag){
            m_SettingsButton = (HtcIconButton)baseLayout.findViewById(R.id.settings_button);
            m_MenuBarHdrContainer = (RelativeLayout)baseLayout.findViewById(R.id.function_bar_item_hdr_container);
            m_MenuBarGoogleLensContauner = (RelativeLayout)baseLayout.findViewById(R.id.function_bar_item_google_lens_container);
            m_HdrButton = (HtcIconButton)baseLayout.findViewById(R.id.hdr_button);
            m_menu_bar_background = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar_background);
            m_menu_bar_background_1 = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar_background_1);
            m_menu_bar_background_2 = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar_background_2);
            m_menu_bar_background_3 = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar_background_3);
        }

        // The Google Lens drawable, button and its background panel are set up whatever the flag
        // is; the button starts invisible until updateGoogleLensButton decides otherwise.
        m_GoogleLensDrawable = cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_google_lens);
        m_menu_bar_background_4 = (RelativeLayout)baseLayout.findViewById(R.id.menu_bar_background_4);
        m_GoogleLensButton = (HtcIconButton)baseLayout.findViewById(R.id.google_lens_button);
        m_GoogleLensButton.setVisibility(View.INVISIBLE);

        // On 18:9 screens every container gets a zero top margin; other aspect ratios center each
        // icon in a slot as wide as the menu icon plus twice margin_xs.
        boolean isWideScreen = (com.htc.camera2.ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9)? true : false;
        // Example: a 96px menu icon with margin_xs 8 gives 112; with a 72px HDR icon the HDR
        // container's top margin becomes (112 - 72) / 2 = 20.
        int previewPadding = getDrawable(R.drawable.camera_icon_btn_menu).getIntrinsicWidth() + getDimension(R.dimen.margin_xs) * 2;
        if (m_MenuButtonContainer != null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_MenuButtonContainer.getLayoutParams();
            int margin = isWideScreen? 0 : getDimension(R.dimen.margin_xs);
            // Margins are applied only when non-negative and different from the current value, so
            // an icon wider than the slot keeps its layout margin and unchanged params cause no
            // extra layout request.
            if (margin >=0 && params != null && params.topMargin!= margin) {
                params.topMargin = margin;
                m_MenuButtonContainer.setLayoutParams(params);
            }
        }
        if (m_MenuBarHdrContainer != null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_MenuBarHdrContainer.getLayoutParams();
            int margin = isWideScreen ? 0 : (previewPadding - getDrawable(R.drawable.camera_icon_btn_hdr_auto).getIntrinsicWidth()) / 2;
            if (margin >=0 && params != null && params.topMargin!= margin) {
                params.topMargin = margin;
                m_MenuBarHdrContainer.setLayoutParams(params);
            }
        }
        if (m_MenuBarGoogleLensContauner != null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_MenuBarGoogleLensContauner.getLayoutParams();
            // The Google Lens container is offset with the auto-HDR icon's width, so it lines up
            // with the HDR container.
            int margin = isWideScreen ? 0 : (previewPadding - getDrawable(R.drawable.camera_icon_btn_hdr_auto).getIntrinsicWidth()) / 2;
            if (margin >=0 && params != null && params.topMargin!= margin) {
                params.topMargin = margin;
                m_MenuBarGoogleLensContauner.setLayoutParams(params);
            }
        }
        if (m_MenuBarFlashContainer != null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_MenuBarFlashContainer.getLayoutParams();
            int margin = isWideScreen ? 0 : (previewPadding - getDrawable(R.drawable.camera_icon_btn_flash_auto).getIntrinsicWidth()) / 2;
            if (margin >=0 && params != null && params.topMargin!= margin) {
                params.topMargin = margin;
                m_MenuBarFlashContainer.setLayoutParams(params);
            }
        }

        // Flash starts hidden and its background panel copies that; updateButtonStates later shows
        // it if the flash controller allows.
        m_FlashButton.setVisibility(View.INVISIBLE);
        if ( m_menu_bar_background_1 != null){
            m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
        }

        // Loaded through the resources here rather than the preloader; only its intrinsic size and
        // the settings button's icon use it.
        Drawable settingsMenuDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_icon_btn_menu);

        if (m_SimpleCameraFlag){
            int iconheight = settingsMenuDrawable.getIntrinsicHeight();
            int iconwidth  = settingsMenuDrawable.getIntrinsicWidth();

            int screenheight = DisplayDevice.SCREEN_HEIGHT;
            int buffer = this.getResources().getDimensionPixelSize(R.dimen.margin_m_2);
            int buffer1 = buffer;
            int interpolationheights = (screenheight - buffer - buffer1) / 5 ;

            // The settings button starts highlighted only if the settings menu is already Opened,
            // and is rotated to the landscape surface angle.
            m_SettingsButton.stayInPress(false);
            m_SettingsButton.setColorOn(cameraActivity.settingsMenuState.getValue().equals(UIState.Opened));
            m_SettingsButton.setIconDrawable(settingsMenuDrawable);
            m_SettingsButton.setRotation(UIRotation.Landscape.getSurfaceDegrees());
            m_SettingsButton.setOnClickListener(m_SettingsButtonClickListener);
            m_SettingsButton.setContentDescription(getResources().getText(R.string.talkback_expandable_menu));
            m_HdrDrawable = cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_hdr_on);
            m_NonHdrDrawable = cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_hdr_off);
            m_AutoHdrDrawable = cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_hdr_auto);
            m_AutoHdrOnDrawable = cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_hdr_auto_on);
            m_HdrButton.setOnClickListener(m_HdrButtonClickListener);

            m_GoogleLensButton.setOnClickListener(m_GoogleLensButtonClickListener);

            // Panels use the icon width plus twice margin_s as their height and the icon width
            // plus margin_m_2 as their width; for example a 96px icon with margin_s 12 and
            // margin_m_2 24 gives 120 by 120.
            int nBackgroundWidth = iconwidth + getResources().getDimensionPixelSize(R.dimen.margin_s) * 2;
            if (m_menu_bar_background_1 != null) {
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_menu_bar_background_1.getLayoutParams();
                // Panel 1 sits at the left edge, panel 3 to its right, panel 4 to the right of 3,
                // and panel 2 at the right edge.
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params1.width = iconwidth + buffer1;
                params1.height = nBackgroundWidth;
                if (m_FlashButton != null) {
                    // Touches on the panel around the button are routed to the button, widening
                    // its tap area by buffer1 on three sides.
                    expandTouchArea(m_menu_bar_background_1, m_FlashButton,buffer1);
                    m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
            } else {
                    m_menu_bar_background_1.setVisibility(View.INVISIBLE);
                }
            }

            if (m_menu_bar_background_2 != null) {
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_menu_bar_background_2.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.width = iconwidth + buffer1;
                params2.height =nBackgroundWidth;
                if (m_SettingsButton != null) {
                    expandTouchArea(m_menu_bar_background_2, m_SettingsButton,buffer1);
                    m_menu_bar_background_2.setVisibility(m_SettingsButton.getVisibility());
            } else {
                    m_menu_bar_background_2.setVisibility(View.INVISIBLE);
                }

                // Forwards every touch on the settings button to the slideable menu once it is
                // available, and returns false so the button still handles the click itself.
                m_SettingsButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (m_SlideableMenuUI != null){
                            m_SlideableMenuUI.notifyTouchEvent(event);
                        }
                        return false;
                    }
                });
            }

            if (m_menu_bar_background_3 != null) {
                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) m_menu_bar_background_3.getLayoutParams();
                params3.width = iconwidth + buffer1;
                params3.height = nBackgroundWidth;
                params3.addRule(RelativeLayout.RIGHT_OF,R.id.menu_bar_background_1);
                if (m_HdrButton != null) {
                    expandTouchArea(m_menu_bar_background_3, m_HdrButton,buffer1);
                    m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
            } else {
                    m_menu_bar_background_3.setVisibility(View.INVISIBLE);
                }
            }

            if (m_menu_bar_background_4 != null) {
                RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) m_menu_bar_background_4.getLayoutParams();
                params4.width = iconwidth + buffer1;
                params4.height = nBackgroundWidth;
                params4.addRule(RelativeLayout.RIGHT_OF,R.id.menu_bar_background_3);
                if (m_GoogleLensButton != null) {
                    expandTouchArea(m_menu_bar_background_4, m_GoogleLensButton,buffer1);
                    m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                } else {
                    m_menu_bar_background_4.setVisibility(View.INVISIBLE);
                }
            }

        }

        // First refresh of all buttons, done before the flash listeners and property callbacks
        // below are attached.
        updateButtonStates();

        // A flash tap first raises flashButtonClickedEvent and then advances the flash mode
        // through switchFlashMode.
        m_FlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LOG.V(TAG, "onClick() - FlashButton clicked");
                getCameraActivity().flashButtonClickedEvent.raise(ExpandableMenuUI.this, EventArgs.empty);
                switchFlashMode();
            }
        });

        // Redraws the flash icon when the flash mode, its support state or its disabled flag
        // changes.
        PropertyChangedCallback flashStateChangedCallback = new PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey key, PropertyChangeEventArgs e) {
                updateFlashIcon();
            }
        };

        // When flash turns On or Auto on the front camera, or on a main camera without a
        // reprocessable session, an HDR or auto-HDR scene is dropped to AutoScene and the video
        // scene reset, unless front MFNR is supported. The scene callback further down does the
        // reverse, forcing flash Off for HDR, so the two never stay on together.
        PropertyChangedCallback flashStateChangedSetHdrCallback = new PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey key, PropertyChangeEventArgs e) {
                if (getCameraType().isFrontCamera() || !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main)) {
                    if (e.newValue == FlashMode.On) {
                        if ((m_EffectManager.currentScene.getValue() instanceof AutoHdrScene || m_EffectManager.currentScene.getValue() instanceof HdrScene) && !FeatureConfig.isFrontCameraMFNRSupported()) {
                            m_EffectManager.setCurrentScene(AutoScene.class);
                            m_EffectManager.setCurrentVideoScene(NormalVideoScene.class);
                            LOG.V(TAG, "Flash = On, change Hdr mode to Off");
                        }
                    } else if (e.newValue == FlashMode.Auto) {
                        if ((m_EffectManager.currentScene.getValue() instanceof AutoHdrScene || m_EffectManager.currentScene.getValue() instanceof HdrScene) && !FeatureConfig.isFrontCameraMFNRSupported()) {
                            m_EffectManager.setCurrentScene(AutoScene.class);
                            m_EffectManager.setCurrentVideoScene(NormalVideoScene.class);
                            LOG.V(TAG, "Flash = Auto, change Hdr mode to Off");
                        }
                    }
                }
            }
        };

        // Both callbacks watch the flash mode, the icon callback being registered first; support
        // state and the disabled flag only refresh the icon.
        if (m_FlashController != null) {
            m_FlashController.addPropertyChangedCallback(IFlashController.PROPERTY_FLASH_MODE, flashStateChangedCallback);
            m_FlashController.addPropertyChangedCallback(IFlashController.PROPERTY_FLASH_SUPPORT_STATE, flashStateChangedCallback);
            m_FlashController.addPropertyChangedCallback(IFlashController.PROPERTY_IS_FLASH_DISABLED, flashStateChangedCallback);
            m_FlashController.addPropertyChangedCallback(IFlashController.PROPERTY_FLASH_MODE, flashStateChangedSetHdrCallback);
        }

        legacyTriggers.add(new Trigger(cameraActivity.hasDialog, true) {
            @Override
            protected void onEnter() {
            }
        });

        // Once the activity is no longer paused, any running animation on the flash button and
        // menu container is cleared.
        legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, false) {
            @Override
            protected void onEnter() {
                if (m_FlashButton != null)
                    m_FlashButton.clearAnimation();
                if (m_MenuButtonContainer != null)
                    m_MenuButtonContainer.clearAnimation();
            }

            @Override
            protected void onExit() {
            }
        });

        // Any change of the Google Lens status value re-evaluates that button alone.
        cameraActivity.googleLensStatus.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Integer>() {
            @Override
            public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e) {
                updateGoogleLensButton();
            }
        });

        cameraActivity.cameraMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e) {
                updateButtonStates();
            }
        });

        // Switching camera drops every stored user choice, since they belong to the previous
        // camera; the preview-start callback reloads them from settings.
        cameraActivity.cameraType.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e) {
                m_FlashStateByUserSelected_frontCam = null;
                m_FlashStateByUserSelected_mainCam = null;
                m_PhotoSceneStateByUserSelected_mainCam = null;
                m_PhotoSceneStateByUserSelected_frontCam = null;
                updateButtonStates();
            }
        });

        cameraActivity.takingPictureState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) {

                updateButtonStates();
            }
        });

        // Every change, open or close, shows the menu button container and its background; the bar
        // itself follows canShowMenuBar. Opening also recomputes the menu state as a non-launch
        // update before the buttons are refreshed.
        cameraActivity.isCaptureUIOpen.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                    showUI(m_MenuButtonContainer, true, true);
                    if (m_menu_bar_background_2 != null){
                        m_menu_bar_background_2.setVisibility(View.VISIBLE);
                    }

                boolean isVisible = canShowMenuBar();
                showUI(m_MenuBar, isVisible, isVisible);
                if (m_menu_bar_background != null){
                    m_menu_bar_background.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
                }

                if (e.newValue) {
                    updateUIOpenStatus(false);
                }
                updateButtonStates();
            }
        });

        // Each time preview starts, the menu state is recomputed and, in Photo mode with a plain
        // main or front capture mode, the stored per-camera flash and scene choices are loaded
        // into the fields.
        cameraActivity.isPreviewStarted.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (e.newValue) {
                    updateUIOpenStatus(false);

                    if (m_CaptureModeManager == null) {
                        m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                    }
                    if (m_EffectManager == null) {
                        m_EffectManager = getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
                    }

                    // Refresh custom settings in photo mode of the main or front camera capture mode
                    if ((getCameraMode() == CameraMode.Photo) &&
                            (Util.isMainCameraMode(m_CaptureModeManager.captureMode.getValue()) ||
                              Util.isFrontCameraMode(m_CaptureModeManager.captureMode.getValue()))) {

                        // First use on the main camera: an empty maincam-custom-photoscene is
                        // copied from maincam-current-photoscene; if that is empty too, the
                        // current scene is stored by name. Otherwise the stored name is turned
                        // back into an effect.
                        if (getCameraType().isMainCamera()) {
                            /// photo scene --------------------------------------------------
                            String prefHdrValue = getSettings().getString("maincam-custom-photoscene");

                            // initialize main camera custom settings
                            if (prefHdrValue == null || prefHdrValue.isEmpty()) {
                                getSettings().set("maincam-custom-photoscene", getSettings().getString("maincam-current-photoscene"));
                            }

                            prefHdrValue = getSettings().getString("maincam-custom-photoscene");
                            if (prefHdrValue == null || prefHdrValue.isEmpty()) {
                                // treat as first time use
                                m_PhotoSceneStateByUserSelected_mainCam = m_EffectManager.currentScene.getValue();
                                getSettings().set("maincam-custom-photoscene", m_EffectManager.currentScene.getValue().getName());
                            } else {
                                // check prev user-selected state
                                m_PhotoSceneStateByUserSelected_mainCam = m_EffectManager.findEffect(m_EffectManager.findEffectClass(prefHdrValue));
                            }

                            /// flash -------------------------------------------------------
                            String prefFlashValue = getSettings().getString("maincam-custom-flash");
                            // An empty stored flash choice is filled from the current settings
                            // flash mode by its value; otherwise the stored value is parsed with
                            // FlashMode.fromValue.
                            if (prefFlashValue == null || prefFlashValue.isEmpty()) {
                                // treat as first time use
                                m_FlashStateByUserSelected_mainCam = getSettings().flashMode.getValue();
                                getSettings().set("maincam-custom-flash", getSettings().flashMode.getValue().value);
                            } else {
                                // check prev user-selected state
                                m_FlashStateByUserSelected_mainCam = FlashMode.fromValue(prefFlashValue);
                            }


                        } else { // front camera
                            /// photo scene --------------------------------------------------
                            String prefHdrValue = getSettings().getString("frontcam-custom-photoscene");

                            // initialize front camera custom settings
                            if (prefHdrValue == null || prefHdrValue.isEmpty()) {
                                getSettings().set("frontcam-custom-photoscene", getSettings().getString("frontcam-current-photoscene"));
                            }

                            prefHdrValue = getSettings().getString("frontcam-custom-photoscene");
                            if (prefHdrValue == null || prefHdrValue.isEmpty()) {
                                // treat as first time use
                                m_PhotoSceneStateByUserSelected_frontCam = m_EffectManager.currentScene.getValue();
                                getSettings().set("frontcam-custom-photoscene", m_EffectManager.currentScene.getValue().getName());
                            } else {
                                // check prev user-selected state
                                m_PhotoSceneStateByUserSelected_frontCam = m_EffectManager.findEffect(m_EffectManager.findEffectClass(prefHdrValue));
                            }

                            /// flash -------------------------------------------------------
                            String prefFlashValue = getSettings().getString("frontcam-custom-flash");
                            if (prefFlashValue == null || prefFlashValue.isEmpty()) {
                                // treat as first time use
                                m_FlashStateByUserSelected_frontCam = getSettings().flashMode.getValue();
                                getSettings().set("frontcam-custom-flash", getSettings().flashMode.getValue().value);
                            } else {
                                // check prev user-selected state
                                m_FlashStateByUserSelected_frontCam = FlashMode.fromValue(prefFlashValue);
                            }
                        }
                    }
                    LOG.V(TAG, "Preview Started: MainCam - custom_Flash: " + m_FlashStateByUserSelected_mainCam +
                                        ", custom_PhotoScene: " + m_PhotoSceneStateByUserSelected_mainCam);
                    LOG.V(TAG, "Preview Started: FrontCam - custom_Flash: " + m_FlashStateByUserSelected_frontCam +
                            ", custom_PhotoScene: " + m_PhotoSceneStateByUserSelected_frontCam);
                }

                // Buttons are refreshed whether preview has just started or stopped.
                updateButtonStates();
            }

        });
        // Only the start of a reset matters; a change back to false is ignored.
        cameraActivity.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (e.newValue) {
                    onResettingToDefault();
                }
            }
        });

        // A new intent is handled as a launch, so a stored Opened menu drops to AutoClosed as long
        // as isChanged stays false.
        cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<com.htc.camera2.base.EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs e) {
                if (!updateUIOpenStatus(true)) {
                    LOG.V(TAG, "onEventReceived(newIntentEvent) - current items are using default settings, so close expandable menu");
                }
            }
        });

        // Decides whether the flash button plays click sounds: enabled in Paused, Preparing, Ready
        // and Reviewing, disabled in Starting, Started, Resuming, Pausing, Stopping and any other
        // state. Some states also change which parts of the bar are shown.
        cameraActivity.recordingState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<RecordingState>() {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
                boolean sE = false;
                switch (e.newValue) {
                    case Paused:
                    case Preparing:
                        sE = true;
                        break;

                    // While recording starts the menu button container and its background are
                    // hidden and the flash icon is redrawn.
                    case Starting:
                        updateFlashIcon();
                        showUI(m_MenuButtonContainer, false, false);
                        if (m_menu_bar_background_2 != null){
                            m_menu_bar_background_2.setVisibility(View.INVISIBLE);
                        }
                        sE = false;
                        break;

                    case Started:
                        updateFlashIcon();
                        showUI(m_MenuButtonContainer, false, false);
                        if (m_menu_bar_background_2 != null){
                            m_menu_bar_background_2.setVisibility(View.INVISIBLE);
                        }

                        // When recording has started, canShowMenuBar allows the bar even with the
                        // capture UI closed.
                        boolean isVisible = canShowMenuBar();
                        showUI(m_MenuBar, isVisible, isVisible);
                        if (m_menu_bar_background != null){
                            m_menu_bar_background.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
                        }
                        sE = false;
                        break;

                    // Back to Ready, the menu button container and its background come back.
                    case Ready:
                        updateFlashIcon();
                        showUI(m_MenuButtonContainer, true, true);
                        if (m_menu_bar_background_2 != null){
                            m_menu_bar_background_2.setVisibility(View.VISIBLE);
                        }
                        sE = true;
                        break;

                    // Reviewing hides the whole bar and its background.
                    case Reviewing:
                        showUI(m_MenuBar, false, false);
                        if (m_menu_bar_background != null){
                            m_menu_bar_background.setVisibility(View.INVISIBLE);
                        }
                        sE = true;
                        break;

                    case Resuming:
                    case Pausing:
                    case Stopping:
                        sE = false;
                        break;

                    default:
                        break;
                }
                if (m_FlashButton != null) {
                    m_FlashButton.setSoundEffectsEnabled(sE);
                }
                updateButtonStates();
            }
        });
        // Settings panel changes decide the settings button highlight and which bar buttons are
        // shown.
        cameraActivity.settingsMenuState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<UIState>() {
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) {
                onSettingsPanelStateChanged(e.newValue);
            }
        });
        // When the activity stops, the settings button loses its highlight.
        cameraActivity.addEventHandler(HTCCamera.EVENT_STOPPING, new EventHandler<com.htc.camera2.base.EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs e) {
                m_SettingsButton.setColorOn(false);
            }
        });

        // Enforces the HDR-flash rule from the scene side. A front-camera HdrScene is replaced by
        // AutoScene when autohdr is supported; that nested change fires this callback again, but
        // the rest of this call still treats the new value as HdrScene. HDR and auto-HDR force
        // flash Off under the same exclusivity condition as elsewhere, unless front MFNR is
        // supported. Buttons and live make-up state are refreshed afterwards.
        if (m_EffectManager != null) {
            m_EffectManager.currentScene.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<EffectBase>() {
                @Override
                public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
                    if (m_FlashController != null) {
                        FlashMode currentFlash = m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE);
                        if (e.newValue instanceof HdrScene) {
                            if (getCameraType().isFrontCamera()) {
                                CameraController cameraController = getCameraThread().getCameraController();
                                if (cameraController != null) {
                                    m_IsAutoHdrSupported = cameraController.isSceneModeSupported("autohdr");
                                }
                                if (m_IsAutoHdrSupported) {
                                    LOG.E(TAG, "FrontCam should not have HDR if autoHDR is supported");
                                    m_EffectManager.setCurrentScene(AutoScene.class);
                                }
                            }

                            if (getCameraType().isFrontCamera() || !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main)) {
                                if (!FeatureConfig.isFrontCameraMFNRSupported() && currentFlash != FlashMode.Off) {
                                    m_FlashController.setFlashMode(FlashMode.Off);
                                    LOG.V(TAG, "Hdr = On, change flash mode to off");
                                }
                            }
                        } else if (e.newValue instanceof AutoHdrScene) {
                            if ((getCameraType().isFrontCamera() || !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main)) && !FeatureConfig.isFrontCameraMFNRSupported() && currentFlash != FlashMode.Off) {
                                m_FlashController.setFlashMode(FlashMode.Off);
                                LOG.V(TAG, "Hdr = Auto, change flash mode to off");
                            }
                        }
                    } else {
                        LOG.E(TAG, "No flash controller");
                    }
                    updateButtonStates();
                    updateLiveMakeUpState();
                }
            });
        }

        // Shared visibility callback for the bar, attached to Zoe activity, capture mode,
        // dual-camera enabling and capture style changes.
        com.htc.camera2.property.PropertyChangedCallback callback = new com.htc.camera2.property.PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e) {
                boolean isVisible = canShowMenuBar();
                showUI(m_MenuBar, isVisible, isVisible);
                if (m_menu_bar_background != null){
                    m_menu_bar_background.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
                }
            }
        };
        if (m_ZoeController != null) {
            m_ZoeController.isZoeActive.addChangedCallback(callback);
        }

        if (m_CaptureModeManager != null) {
            m_CaptureModeManager.captureMode.addChangedCallback(callback);
            // A capture-mode change forgets all stored user choices; they are loaded again on the
            // next preview start.
            m_CaptureModeManager.captureMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CaptureMode>() {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
                    m_FlashStateByUserSelected_frontCam = null;
                    m_FlashStateByUserSelected_mainCam = null;
                    m_PhotoSceneStateByUserSelected_mainCam = null;
                    m_PhotoSceneStateByUserSelected_frontCam = null;
                }
            });
        }
        if (m_DualCameraController != null) {
            m_DualCameraController.isDualCameraEnabled.addChangedCallback(callback);

            m_DualCameraController.captureStyle.addChangedCallback(callback);
        }

        // 有些组件需要LazyInitialize才能拿到的，这里捕获一下
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                if (e.newValue) {
                    m_SlideableMenuUI = getComponent(ISlideableMenuUI.class);
                }
            }
        });

        // Initial state is computed as a launch, so a stored Opened menu drops to AutoClosed.
        if (!updateUIOpenStatus(true)) {
            LOG.V(TAG, "initializeOverride() - current items are using default settings, so close expandable menu");
        }
    }

    /**
     * Views are rotated at once to the fake rotation, with no previous rotation passed; leaving
     * the fake rotation only runs the base class logic.
     */
    @Override
    protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation realRotation) {
        super.onEnteringFakeUIRotation(fakeRotation, realRotation);
        onUIRotationChanged(null, fakeRotation); // rotate views immediately
    }

    @Override
    protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation realRotation) {
        super.onExitingFakeUIRotation(fakeRotation, realRotation);
    }

    /**
     * Clearing the four keys to empty strings makes the next preview start treat each camera as
     * first use and reseed them from the current values.
     */
    private void onResettingToDefault() {
        getSettings().set("maincam-custom-flash", "");
        getSettings().set("maincam-custom-photoscene", "");
        getSettings().set("frontcam-custom-flash", "");
        getSettings().set("frontcam-custom-photoscene", "");

        m_FlashStateByUserSelected_frontCam = null;
        m_FlashStateByUserSelected_mainCam = null;
        m_PhotoSceneStateByUserSelected_mainCam = null;
        m_PhotoSceneStateByUserSelected_frontCam = null;
        m_SettingsButton.setColorOn(false);
    }

    /**
     * The flash icon is refreshed only once preview has started. The settings button is shown only
     * when preview has started and the panel is Closed, and it stays highlighted whenever the
     * panel is not Closed. The HDR and Google Lens buttons are then updated.
     */
    private void onSettingsPanelStateChanged(UIState newState) {
        HTCCamera cameraActivity = getCameraActivity();
        boolean isMenuClosed = (newState == UIState.Closed);
        LOG.V(TAG, "onSettingsPanelStateChanged() - isMenuClosed = " + isMenuClosed);
        if (cameraActivity.isPreviewStarted.getValue()) {
            updateFlashIcon();
        }
        boolean showSetting = cameraActivity.isPreviewStarted.getValue() && isMenuClosed;
        if (m_SettingsButton != null) {
            showUI(m_SettingsButton, showSetting, showSetting);
            if (m_menu_bar_background_2 != null){
                m_menu_bar_background_2.setVisibility(showSetting?View.VISIBLE:View.INVISIBLE);
            }

            m_SettingsButton.setColorOn(!isMenuClosed);
        }

        updatePhotoSceneButton();
        if (m_GoogleLensButton != null) {
            updateGoogleLensButton();
        }
        if (newState == UIState.Closed){
        }
    }


    /**
     * Flash and Google Lens are rotated only while visible, whereas HDR is always rotated; hidden
     * buttons get their rotation later through setButtonVisibility when shown.
     */
    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation newRotation) {
        if (m_FlashButton != null && m_FlashButton.getVisibility() == View.VISIBLE) {
            rotateView(m_FlashButton, newRotation);
        }
        rotateView(m_HdrButton, newRotation);
        if (m_GoogleLensButton != null && m_GoogleLensButton.getVisibility() == View.VISIBLE) {
            rotateView(m_GoogleLensButton, newRotation);
        }
    }

    /**
     * Rotates the view to the current UI rotation only when it changes from not visible to
     * visible; hiding needs no rotation. A null view is ignored.
     */
    private void setButtonVisibility(View buttonView, boolean visible) {
        if (buttonView != null) {
            if (visible) {
                if (buttonView.getVisibility() != View.VISIBLE) {
                    showUI(buttonView, true, true);
                    rotateView(buttonView, getUIRotation(), 0);
                }
            } else {
                showUI(buttonView, false, false);
            }
        }
    }

    /**
     * 更新Google Lens图标
     */
    private void updateGoogleLensButton() {
        // The button is hidden in Video mode, while the settings panel is not Closed, for any
        // capture mode other than the plain main or front one, and in service mode. Background
        // panel 4 copies the button's visibility on each of those paths.
        if (m_GoogleLensButton != null) {
            if (getCameraMode() == CameraMode.Video) {
                m_GoogleLensButton.setVisibility(View.INVISIBLE);
                if( m_menu_bar_background_4 != null){
                    m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                }
            } else {
                boolean shouldSettingButton = shouldSettingsButtonShow();
                if (!shouldSettingButton) {
                    m_GoogleLensButton.setVisibility(View.INVISIBLE);
                    if( m_menu_bar_background_4 != null){
                        m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                    }
                }else{
                    // Only a status of 0 leads to showing the button; any other value leaves its
                    // visibility and enabled state as they were.
                    int status = getCameraActivity().googleLensStatus.getValue();
                    if ( status == 0){
                        CaptureMode captureMode = null;
                        if (m_CaptureModeManager == null) {
                            m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
                        }
                        if (m_CaptureModeManager != null) {
                            captureMode = m_CaptureModeManager.captureMode.getValue();
                        }
                        LOG.V(TAG, "updateGoogleLensButton() - Capture mode : ", captureMode);
                        boolean isDefaultCaptureMode = Util.isMainCameraMode(captureMode) || Util.isFrontCameraMode(captureMode);
                        if (!isDefaultCaptureMode) {
                            m_GoogleLensButton.setVisibility(View.INVISIBLE);
                            if( m_menu_bar_background_4 != null){
                                m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                            }
                        }else{
                            boolean isServiceMode = getCameraActivity().isServiceMode();
                            if (isServiceMode) {
                                m_GoogleLensButton.setVisibility(View.INVISIBLE);
                                if( m_menu_bar_background_4 != null){
                                    m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                                }
                            }else {
                                if (getCameraActivity().settingsMenuState.getValue() != UIState.Closed) {
                                    setButtonVisibility(m_GoogleLensButton, false);
                                    if( m_menu_bar_background_4 != null){
                                        m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                                    }
                                }else {
                                    setButtonVisibility(m_GoogleLensButton, true);
                                    // While a picture is being taken the button is shown but
                                    // disabled, and the method returns right after disabling it.
                                    boolean isSettingsEnable = getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Ready);
                                    if (!isSettingsEnable) {
                                        m_GoogleLensButton.setEnabled(false);
                                        return;
                                    }else{
                                        m_GoogleLensButton.setIconDrawable(m_GoogleLensDrawable);
                                        if( m_menu_bar_background_4 != null){
                                            m_menu_bar_background_4.setVisibility(m_GoogleLensButton.getVisibility());
                                        }
                                        m_GoogleLensButton.setEnabled(true);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新PhotoScene底图图标
     */
    private void updatePhotoSceneButton() {
        // Decides the HDR button. Outside the plain capture modes or in service mode it is hidden.
        // Otherwise the checks run in order: settings panel open hides it, Video mode hides it, a
        // preferred Zoe scene shows the HDR-off icon, and otherwise it is shown only when the
        // scene list holds an HdrScene and the HDR UI is reachable.
        CaptureMode captureMode = null;
        if (m_CaptureModeManager == null) {
            m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
        }
        if (m_CaptureModeManager != null) {
            captureMode = m_CaptureModeManager.captureMode.getValue();
        }
        LOG.V(TAG, "updatePhotoSceneButton() - Capture mode : ", captureMode);

        boolean isDefaultCaptureMode = Util.isMainCameraMode(captureMode) || Util.isFrontCameraMode(captureMode);
        boolean isServiceMode = getCameraActivity().isServiceMode();
        if (isDefaultCaptureMode && !isServiceMode) {
            HTCCamera cameraActivity = getCameraActivity();

            if (cameraActivity.settingsMenuState.getValue() != UIState.Closed) {
                setButtonVisibility(m_HdrButton, false);
                if( m_menu_bar_background_3 != null){
                    m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
                }
            } else if (getCameraMode() == CameraMode.Video) {
                //hide scene items in Video
                m_HdrButton.setVisibility(View.INVISIBLE);
                if( m_menu_bar_background_3 != null){
                    m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
                }
            } else if (FeatureConfig.isPreferZoeScene() && m_SimpleCameraFlag && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof ZoeScene) {
                // Holds only when the capture mode supports photos, or there is no capture mode,
                // and the HDR button exists; in the Zoe scene the button always shows the off
                // icon.
                boolean hasHdrScenes = !((captureMode != null && !captureMode.isPhotoModeSupported.getValue()) || (m_HdrButton == null));
                if (hasHdrScenes) {
                    m_HdrButton.setIconDrawable(m_NonHdrDrawable);
                    m_HdrButton.setContentDescription(getResources().getText(R.string.talkback_hdr_off));
                    setButtonVisibility(m_HdrButton, true);
                    if( m_menu_bar_background_3 != null){
                        m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
                    }
                    boolean isSettingsEnable = getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Ready);
                    if (!isSettingsEnable) {
                        m_HdrButton.setEnabled(false);
                    } else {
                        m_HdrButton.setEnabled(true);
                    }
                }
            }else if (m_EffectManager != null) {
                // False only when a capture mode exists that doesn't support photos; then nothing
                // in this branch changes the button.
                boolean hasPhotoScenes = !(captureMode != null && !captureMode.isPhotoModeSupported.getValue());
                boolean supportHdrScene = false;
                if (hasPhotoScenes) {
                    List<EffectBase> photoScenes = m_EffectManager.sceneList.getValue();
                    if(!linkToHdrUI()){
                        LOG.V(TAG, "updatePhotoSceneButton() - Cannot link to HdrUI component.");
                    }else if (photoScenes != null) {
                        // The first HdrScene in the list is enough to mark HDR as supported.
                        for (EffectBase scene : photoScenes) {
                            if (scene instanceof HdrScene){
                                LOG.V(TAG, "updatePhotoSceneButton() - support Hdr");
                                supportHdrScene = true;
                                break;
                            }
                        }
                        if (m_HdrButton != null && supportHdrScene) {
                            m_HdrButton.setOnClickListener(m_HdrButtonClickListener);
                            setButtonVisibility(m_HdrButton, true);
                            if( m_menu_bar_background_3 != null){
                                m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
                            }
                            boolean isSettingsEnable = getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Ready);
                            // During capture the button stays visible but disabled, keeping its
                            // previous icon.
                            if (!isSettingsEnable) {
                                m_HdrButton.setEnabled(false);
                            } else {
                                LOG.V(TAG, "m_EffectManager.currentScene.getValue() = "+ m_EffectManager.currentScene.getValue());
                                if (m_EffectManager.currentScene.getValue() instanceof HdrScene) {
                                    m_HdrButton.setIconDrawable(m_HdrDrawable);
                                    m_HdrButton.setContentDescription(getResources().getText(R.string.talkback_hdr_on));
                                } else if (m_EffectManager.currentScene.getValue() instanceof AutoHdrScene) {
                                    // A highlight that is still showing keeps its icon until the
                                    // handle closes; only the talkback text switches to auto.
                                    if (m_AutoHdrIconHandle != null && m_AutoHdrIconHandle.isShowing) {
                                        LOG.V(TAG, "wait for autoHdr icon auto restore !");
                                    } else {
                                        m_HdrButton.setIconDrawable(m_AutoHdrDrawable);
                                    }
                                    m_HdrButton.setContentDescription(getResources().getText(R.string.talkback_hdr_auto));
                                } else {
                                    m_HdrButton.setIconDrawable(m_NonHdrDrawable);
                                    m_HdrButton.setContentDescription(getResources().getText(R.string.talkback_hdr_off));
                                }
                                m_HdrButton.setEnabled(true);
                            }
                        } else if (m_HdrButton != null) {
                            LOG.W(TAG, "updatePhotoSceneButton - Hdr not support!");
                            m_HdrButton.setVisibility(View.INVISIBLE);
                            if( m_menu_bar_background_3 != null){
                                m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
                            }
                        } else {
                            LOG.E(TAG, "m_HdrButton is Null?!");
                        }
                        LOG.V(TAG, "updateAvailableSceneItems() - Add photo scenes, list size : ",
                                (photoScenes != null ? photoScenes.size() : 0));
                    }
                }
            }
        } else {
            // Also hides the button's background panel so the bar has no empty slot.
            m_HdrButton.setVisibility(View.INVISIBLE);
            if( m_menu_bar_background_3 != null){
                m_menu_bar_background_3.setVisibility(m_HdrButton.getVisibility());
            }
            return;
        }
    }

    /**
     * 切换FlashMode标示
     */
    private void switchFlashMode() {
        // Flash changes only when the controller exists, flash is supported and not disabled.
        // nextFlashMode moves to the next mode and its result is used as the new mode. On cameras
        // where HDR and flash exclude each other, a new mode of Off may bring back the saved HDR
        // scene, and outside service mode the new mode is stored as the current camera's choice.
        if (m_FlashController == null) {
            m_FlashController = getUIComponent(IFlashController.class);
        }

        if (m_FlashController != null) {
            SupportState supportState = m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_SUPPORT_STATE);
            boolean isFlashDisabled = m_FlashController.getProperty(IFlashController.PROPERTY_IS_FLASH_DISABLED);

            if (supportState == SupportState.SUPPORT && !isFlashDisabled) {

                FlashMode flashMode = m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE);
                LOG.V(TAG, "switchFlashMode() - Current flash mode is ", flashMode);

                flashMode = m_FlashController.nextFlashMode();
                if (getCameraType().isFrontCamera() || !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main)) {
                    checkCustomHdrState(flashMode);
                }

                // Flash mode change so save as custom settings
                if (!getCameraActivity().isServiceMode()) {
                    if (getCameraType().isMainCamera()) {
                        m_FlashStateByUserSelected_mainCam = flashMode;
                        // Stored by the mode's value string, which the preview-start callback
                        // parses back with FlashMode.fromValue.
                        getSettings().set("maincam-custom-flash", flashMode.value);
                    } else {
                        m_FlashStateByUserSelected_frontCam = flashMode;
                        getSettings().set("frontcam-custom-flash", flashMode.value);
                    }
                }
            } else {
                LOG.E(TAG, "switchFlashMode() - FlashSupportState = " + supportState);
                LOG.E(TAG, "switchFlashMode() - IsFlashDisabled = " + isFlashDisabled);
            }
        } else {
            LOG.W(TAG, "switchFlashMode() - No flash controller");
        }
    }


    /**
     * When flash turns Off while the HDR button is visible, restores the scene class the user
     * chose earlier, if the current scene is AutoScene and the plain capture mode, Photo mode and
     * no service mode hold. The front camera also needs the live beautifier off, unless HDR and
     * make-up may coexist, and front MFNR unsupported. Example: user chose HDR, flash Auto dropped
     * it to AutoScene, cycling flash to Off brings HdrScene back.
     */
    private void checkCustomHdrState(FlashMode newFlashMode) {
        if (m_HdrButton != null && m_HdrButton.getVisibility() == View.VISIBLE && newFlashMode == FlashMode.Off) {

            if (m_CaptureModeManager == null) {
                m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
            }
            CaptureMode currentCaptureMode = m_CaptureModeManager.captureMode.getValue();
            CameraMode currentCameraMode = getCameraActivity().cameraMode.getValue();

            if (getCameraType().isMainCamera()) {
                if (m_PhotoSceneStateByUserSelected_mainCam != null && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof AutoScene &&
                        Util.isMainCameraMode(currentCaptureMode) && currentCameraMode == CameraMode.Photo && !getCameraActivity().isServiceMode()) {
                    m_EffectManager.setCurrentScene(m_PhotoSceneStateByUserSelected_mainCam.getClass());
                    LOG.V(TAG, "Flash = Off, change photoScene to previous user-selected mode = " + m_PhotoSceneStateByUserSelected_mainCam);
                }
            } else {
                if (m_PhotoSceneStateByUserSelected_frontCam != null && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof AutoScene &&
                        Util.isFrontCameraMode(currentCaptureMode) && currentCameraMode == CameraMode.Photo && !getCameraActivity().isServiceMode() &&
                        (FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously() || !getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean("pref_live_face_beautifier")) && !FeatureConfig.isFrontCameraMFNRSupported()) {
                    m_EffectManager.setCurrentScene(m_PhotoSceneStateByUserSelected_frontCam.getClass());
                    LOG.V(TAG, "Flash = Off, change photoScene to previous user-selected mode = " + m_PhotoSceneStateByUserSelected_frontCam);
                }
            }
        }

    }

    private boolean shouldSettingsButtonShow() {
        // The settings button, and the Google Lens button with it, count as showable only while
        // the settings panel is Closed.
        return getCameraActivity().settingsMenuState.getValue() == UIState.Closed;
    }

    private void updateButtonStates() {
        // Settings are enabled only when both the taking-picture and recording states are Ready.
        // Settings button visibility is changed only after preview has started. Then the HDR,
        // Google Lens and flash buttons are refreshed in that order.
        HTCCamera cameraActivity = getCameraActivity();
        LOG.V(TAG, "updateButtonStates() - takingPictureState = " + cameraActivity.takingPictureState.getValue().name());
        boolean isSettingsEnable = cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready);
        if (isSettingsEnable) {
            isSettingsEnable = cameraActivity.recordingState.isValueEquals(RecordingState.Ready);
        }
        m_IsMainBarItemsDisabled = !isSettingsEnable;

        if (m_SettingsButton != null) {
            m_SettingsButton.setEnabled(isSettingsEnable);
            if (cameraActivity.isPreviewStarted.getValue()) {
                m_SettingsButton.setVisibility(shouldSettingsButtonShow() ? View.VISIBLE : View.INVISIBLE);
            }

        }

        updatePhotoSceneButton();
        updateGoogleLensButton();
        updateFlashIcon();
    }

    private void updateFlashIcon() {
        // Hides the flash button when flash is unsupported, the settings panel is not Closed, a
        // video is starting or stopping or the front camera records video, shopping camera is
        // active, a simple-camera panorama or Zoe case applies, or dual-lens UFocus is active.
        // Otherwise the button is shown, enabled only when flash is not disabled and the
        // taking-picture state is Ready. Without a flash controller it returns with nothing
        // changed.
        if (m_FlashButton != null) {
            if (m_FlashController == null) {
                m_FlashController = getUIComponent(IFlashController.class);
                if (m_FlashController == null) {
                    LOG.W(TAG, "updateFlashIcon() - No IFlashController");
                    return;
                }
            }

            HTCCamera cameraActivity = getCameraActivity();
            SupportState supportState = m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_SUPPORT_STATE);
            if (supportState != SupportState.SUPPORT) {
                setButtonVisibility(m_FlashButton, false);
                if( m_menu_bar_background_1 != null){
                    m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                }
            } else {
                if (cameraActivity.settingsMenuState.getValue() != UIState.Closed) {
                    setButtonVisibility(m_FlashButton, false);
                    if( m_menu_bar_background_1 != null){
                        m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                    }
                } else if (getCameraMode() == CameraMode.Video && (cameraActivity.recordingState.getValue() == RecordingState.Starting
                        || cameraActivity.recordingState.getValue() == RecordingState.Stopping || getCameraType().isFrontCamera())) {
                    setButtonVisibility(m_FlashButton, false);
                    if( m_menu_bar_background_1 != null){
                        m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                    }
                } else if (m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue()) {
                    setButtonVisibility(m_FlashButton, false);
                    if( m_menu_bar_background_1 != null){
                        m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                    }

                } else if (m_SimpleCameraFlag &&
                        ((m_PanoramaController != null && m_PanoramaController.isPanoramaActive.getValue()) ||
                                (m_PanoramaPlusController != null && m_PanoramaPlusController.isPanoramaPlusActive.getValue()) ||
                                (m_SelfiePanoramaController != null && m_SelfiePanoramaController.isSelfiePanoramaActive.getValue()))) {

                    setButtonVisibility(m_FlashButton, false);
                    if( m_menu_bar_background_1 != null){
                        m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                    }

                } else {
                    if (m_SimpleCameraFlag) {
                        // The Zoe cases return straight away, which also skips the UFocus test and
                        // the icon update below.
                        if (FeatureConfig.isPreferZoeScene() && m_EffectManager != null && m_EffectManager.currentScene.getValue() instanceof ZoeScene) {
                            setButtonVisibility(m_FlashButton, false);
                            if( m_menu_bar_background_1 != null){
                                m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                            }
                            return;
                        }
                        if (m_CaptureModeManager == null) {
                            m_CaptureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                        }
                        if (m_CaptureModeManager != null && !FeatureConfig.isPreferZoeScene() &&
                                m_CaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode) {
                            setButtonVisibility(m_FlashButton, false);
                            if( m_menu_bar_background_1 != null){
                                m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                            }
                            return;
                        }
                    }
                    if (m_UFocusController != null && m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE) &&
                            m_UFocusController.getProperty(IUFocusController.PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens) {
                        setButtonVisibility(m_FlashButton, false);
                        if( m_menu_bar_background_1 != null){
                            m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                        }
                    } else {
                        // Flash is shown but disabled when it is turned off by the controller or a
                        // picture is in progress; a disabled flash also shows the off icon.
                        boolean isSettingsEnable = cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready);
                        boolean isFlashDisabled = m_FlashController.getProperty(IFlashController.PROPERTY_IS_FLASH_DISABLED);
                        if (!isFlashDisabled && isSettingsEnable) {
                            FlashMode flashMode = m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE);
                            LOG.V(TAG, "updateFlashIcon() - " + flashMode.value);

                            // Auto is the default, so any mode not listed keeps the auto icon;
                            // Torch and On share the on icon and talkback text.
                            int flashIconID = R.drawable.camera_icon_btn_flash_auto;
                            CharSequence strContentDescription = getResources().getText(R.string.talkback_flashlight_auto);

                            switch (flashMode) {
                                case Auto:
                                    flashIconID = R.drawable.camera_icon_btn_flash_auto;
                                    strContentDescription = getResources().getText(R.string.talkback_flashlight_auto);
                                    break;

                                case Off:
                                    flashIconID = R.drawable.camera_icon_btn_flash_off;
                                    strContentDescription = getResources().getText(R.string.talkback_flashlight_off);
                                    break;

                                case Torch:
                                    flashIconID = R.drawable.camera_icon_btn_flash_on;
                                    strContentDescription = getResources().getText(R.string.talkback_flashlight_on);
                                    break;

                                case On:
                                    flashIconID = R.drawable.camera_icon_btn_flash_on;
                                    strContentDescription = getResources().getText(R.string.talkback_flashlight_on);
                                    break;

                                default:
                                    break;
                            }

                            m_FlashButton.setIconDrawable(cameraActivity.getPreLoader().takeDrawable(flashIconID));
                            m_FlashButton.setContentDescription(strContentDescription);

                            m_FlashButton.setEnabled(true);
                            setButtonVisibility(m_FlashButton, true);
                            if( m_menu_bar_background_1 != null){
                                m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                            }
                        } else {
                            if (isFlashDisabled) {
                                m_FlashButton.setIconDrawable(cameraActivity.getPreLoader().takeDrawable(R.drawable.camera_icon_btn_flash_off));
                            }
                            m_FlashButton.setEnabled(false);
                            m_FlashButton.setContentDescription(getResources().getText(R.string.talkback_flashlight));
                            setButtonVisibility(m_FlashButton, true);
                            if( m_menu_bar_background_1 != null){
                                m_menu_bar_background_1.setVisibility(m_FlashButton.getVisibility());
                            }
                            LOG.V(TAG, "updateFlashIcon() - disable flash icon. (isSettingsEnable: " +
                                    isSettingsEnable + ", isFlashDisabled: " + isFlashDisabled + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据当前是否为初始设置状态切换展开状态
     */
    private boolean updateUIOpenStatus(boolean isLaunching) {
        // A missing setting counts as Closed, and a stored name that does not match an enum
        // constant makes valueOf throw, which also falls back to Closed. The new state is written
        // back to both the property and settings, and true is returned only for Opened. Example: a
        // stored value of Opened at launch gives AutoClosed and returns false.
        String uiStatus = getSettings().getString("pref_expandable_menu_expanded", ExpandableMenuUIStatus.Closed.name());

        try {
            m_ExpandableMenuStatus = getNewExpandableMenuUIStatus(ExpandableMenuUIStatus.valueOf(uiStatus),
                                         !isCurrentItemsUseDefaultValues(), isLaunching);
        } catch (Exception e) {
            LOG.E(TAG, "updateUIOpenStatus() - Error occurred. Use Closed as default UI status");
            m_ExpandableMenuStatus = ExpandableMenuUIStatus.Closed;
        }

        isMenuExpanded.setValue(propertyOwnerKey, m_ExpandableMenuStatus.isOpened);
        getSettings().set("pref_expandable_menu_expanded", m_ExpandableMenuStatus.name());

        return m_ExpandableMenuStatus.isOpened;
    }

    /**
     * Posted to the big view so it runs after layout, once the small view's hit rectangle is
     * known. The rectangle is grown by extraPadding at the top, left and bottom only; for example
     * (100, 20, 196, 116) with 16 becomes (84, 4, 196, 132). The big view can hold one touch
     * delegate, so a second call replaces the first.
     */
    public static void expandTouchArea(final View bigView, final View smallView, final int extraPadding) {
        if (bigView != null && smallView != null) {
            bigView.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    smallView.getHitRect(bounds);

                    bounds.top    -= extraPadding;
                    bounds.left   -= extraPadding;
                    bounds.bottom += extraPadding;

                    bigView.setTouchDelegate(new TouchDelegate(bounds, smallView));
                }
            });
        }
    }

    /**
     * Stores the Zoe flag as the strings "true" or "false" in the activity's settings.
     */
    private void reserveZoeState(boolean state) {
        if (state) {  //to zoe mode
            getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_zoe_enable", "true");
        } else {  //to normal mode
            getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_zoe_enable", "false");
        }
    }

    /**
     * Looks up the component registered as "HDR UI" through the current scene's activity and keeps
     * it in m_HdrUI; the effect manager and its current scene must both be present for this to
     * run.
     */
    private boolean linkToHdrUI() {
        if (m_EffectManager == null) {
            m_EffectManager = getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
        }
        m_HdrUI = (HdrUI) m_EffectManager.currentScene.getValue().getCameraActivity().getComponentManager().getComponent("HDR UI");
        return m_HdrUI != null;
    }

    /**
     * Keeps live make-up and HDR apart on a front camera with face beauty, unless both may be on
     * at once: an HDR or auto-HDR photo scene turns the beautifier off and notifies listeners, and
     * a return to AutoScene restores the stored state through checkCustomLiveMakeUpState.
     */
    private void updateLiveMakeUpState() {
        if (getCameraThread().getCameraController() != null &&
                getCameraThread().getCameraController().isFaceBeautySupported() &&
                (getCameraMode() != CameraMode.Video || FeatureConfig.canEnableLiveFaceBeautyInVideoMode()) &&
                getCameraType().isFrontCamera()) {
            CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
            if (settings == null) {
                return;
            }

            if (!FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously()) {
                if (m_EffectManager != null && getCameraMode() == CameraMode.Photo) {
                    if (m_EffectManager.currentScene.getValue() instanceof AutoHdrScene || m_EffectManager.currentScene.getValue() instanceof HdrScene) {
                        settings.set("pref_live_face_beautifier", false);
                        getCameraActivity().liveMakeUpStateChangedEvent.raise(this, EventArgs.empty);
                    }  else if (m_EffectManager.currentScene.getValue() instanceof AutoScene) {
                        // restore the stored live make-up state
                        checkCustomLiveMakeUpState(true);
                    }
                }
            }
        }
    }

    /**
     * Holds a button and the icon to put back on it. Closing restores that icon, clears isShowing
     * and removes pending restore messages through the enclosing component, since this is an inner
     * class.
     */
    public class HighlightIconHandle extends CloseableHandle {
        public HtcIconButton content;
        private Drawable normalIcon;
        public boolean isShowing;

        protected HighlightIconHandle() {
            super(null);
        }
        @Override
        protected void onClose(int flags) {
            content.setIconDrawable(normalIcon);
            isShowing = false;
            removeMessages(MSG_RESTORE_ICON);
        }
    }

}
