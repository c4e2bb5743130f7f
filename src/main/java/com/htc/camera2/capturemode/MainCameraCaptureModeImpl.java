/*
 * Main-camera capture mode that can run a UFocus duo-camera sub-mode on top of the normal photo or
 * video pipeline. onEnter reads the shared settings and restores or records the UFocus state,
 * registers callbacks on activity properties, then switches the activity to video or photo as the
 * enter flags or the mode flag ask, restoring the recorded photo scene. The callbacks track
 * picture, recording, preview and rotation state, persist the current photo scene, probe video-HDR
 * support once, and react to reset-to-default. activateUFocus and deactivateUFocus both stop the
 * preview, show a cover, enter or exit the sub-mode, swap the capture-bar icon, restart the
 * preview and persist "is-ufocus-active". onExit turns UFocus off without saving, removes the
 * callbacks it tracks, and clears m_IsCaptureModeEntered before the base exit runs.
 */
package com.htc.camera2.capturemode;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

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
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.HdrVideoScene;
import com.htc.camera2.effect.SceneEffectBase;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.List;

/**
 * Main-camera mode whose behaviour depends on m_CameraModeFlag, where bit 4 marks video and bit 8
 * marks photo. The constructors use those bits to pick the camera API and session type, and
 * onEnter uses them to pick which camera mode to switch to.
 */
public class MainCameraCaptureModeImpl extends MultiCameraModesCaptureMode implements IDuoCameraEmbeddedCaptureMode
{

    /**
     * Drawable placed on the capture bar's Photo button while UFocus is active; the handle this
     * returns is kept in m_CaptureBarIconHandle.
     */
    private static final int DUO_CAMERA_SWITCH_BUTTON_ICON_RSID = R.drawable.camera_icon_btn_camera;

    // [Property]
    private IBubbleToastManager m_BubbleToastManager;
    /**
     * Found lazily in linkComponents; until it is found, activateUFocus and deactivateUFocus only
     * log and skip the icon change, and linkComponents brings the icon into line with
     * m_IsUFocusActive once the bar appears.
     */
    private ICaptureBar m_CaptureBar;
    /**
     * Non-null exactly while the duo-camera icon set through setCaptureIcon is shown; it is handed
     * back to restoreCaptureIcon and then cleared, so the icon is restored once per swap.
     */
    private Handle m_CaptureBarIconHandle;
    /**
     * Rotated on UI rotation changes and given the click listener only while the mode is entered;
     * every use checks it for null first.
     */
    private HtcIconButton m_DuoCameraSwitchButton;

    // [Private static] initialization
    static
    {
        // register private setting keys
        CameraSettings.addPrivateKeys(new String[] { "is-ufocus-active", "is-maincam-support-video-hdr", "one-time-notification-showed", "maincam-current-photoscene" });
        // set global values
        CameraSettings.setGlobalDefaultValue("is-ufocus-active", false);
    }

    /**
     * Set by activateUFocus and deactivateUFocus from their argument, and cleared once both the
     * taking-picture and recording states are Ready.
     */
    private boolean m_IsSwitchingDuoCamera = false;
    /**
     * True while a picture is anywhere from Starting to Reviewing; it returns to false only when
     * recording is also Ready.
     */
    private boolean m_IsTakingDuoCameraPicture = false;
    /**
     * While entered, this says whether the UFocus sub-mode is really active. Before entry,
     * activateDuoCamera and deactivateDuoCamera store the requested state here for onEnter to
     * apply.
     */
    private boolean m_IsUFocusActive = false;
    /**
     * One-shot marker: when set, onEnter writes m_IsUFocusActive into the settings instead of
     * reading the saved value, then clears the marker.
     */
    private boolean m_IsUFocusActiveInit = false;
    /**
     * Keeps initializeUI to a single run per instance, because onCaptureUILoaded can be reached
     * both from onEnter and from the UI-loaded callback.
     */
    private boolean m_IsUIInitialized = false;
    /**
     * Holds the result of super.onEnter; most callbacks check it so they do nothing while the mode
     * is not entered.
     */
    private boolean m_IsCaptureModeEntered = false;

    /**
     * Looked up in linkComponents. onExit removes both rotation callbacks and sets this to null,
     * so the next linkComponents looks it up again and registers the callbacks once more.
     */
    private IUIRotationManager m_RotationManager;
    /**
     * Fetched from the activity on each onEnter, so it stays null until the first entry. The
     * reset, scene and HDR paths log or skip when it is null.
     */
    private CameraSettings m_Settings;
    /**
     * Looked up only in activateUFocus; deactivateUFocus shows the preview cover only if an
     * earlier activation already found it.
     */
    private IViewfinder m_ViewFinder;
    /**
     * Sub-mode owned by this instance. It is entered in activateUFocus, exited in
     * deactivateUFocus, and released in onRelease.
     */
    private final UFocusCaptureMode m_UfocusCaptureMode;
    /**
     * Set when prepareEffectContext has no camera controller or the mode is not Photo. The next
     * started preview then calls refreshEffectContext, and the flag is cleared only if the mode is
     * Photo at that point.
     */
    private boolean m_NeedToRefreshEffectContext;
    /**
     * Follows whether the current photo scene is an HdrScene; only the scene callback writes it.
     */
    private boolean m_IsHdrEnabled = false;
    /**
     * Replaced by the constructor argument. The default 8 is the photo bit.
     */
    private int m_CameraModeFlag = 8;

    // [Callback]
    /** Detect the rotation is fake or actually was changed **/
    private final PropertyChangedCallback<UIRotation> m_FakeRotationChangedCallback = new PropertyChangedCallback<UIRotation>()
    {
        // A null new value means the fake rotation was cleared, so the view turns from the old
        // fake rotation back to the real one. A non-null value means a fake rotation was set, so
        // the view turns from the real rotation to it. When the two already match, nothing moves.
        @Override
        public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
        {
            if (e.newValue == null)
            {
                UIRotation fakeRotation = e.oldValue;
                UIRotation uiRotation = m_RotationManager.rotation.getValue();
                if (fakeRotation != uiRotation)
                    onUIRotationChanged(fakeRotation, uiRotation);
                else
                    return;
            }
            else
            {
                UIRotation fakeRotation = e.newValue;
                UIRotation uiRotation = m_RotationManager.rotation.getValue();
                if (fakeRotation != uiRotation)
                    onUIRotationChanged(uiRotation, fakeRotation);
                else
                    return;
            }
        }
    };

    /**
     * Real rotation changes are applied only while no fake rotation is set; while one is set, the
     * fake-rotation callback decides the view's orientation instead.
     */
    private final PropertyChangedCallback<UIRotation> m_RotationChangedCallback = new PropertyChangedCallback<UIRotation>()
    {
        @Override
        public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
        {
            if (m_RotationManager.fakeRotation.isValueEquals(null))
                onUIRotationChanged(e.oldValue, e.newValue);
        }
    };

    /**
     * On each preview-state change the switch button is updated. Only a change to STARTED while
     * entered goes on to the effect-context refresh and the HDR probe.
     */
    private final com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState> m_CameraPreviewStatePropertyChangedCallback = new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>()
    {
        @Override
        public void onPropertyChanged(Object owner, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e)
        {
            updateDuoCameraSwitchButton();
            if (m_IsCaptureModeEntered && e.newValue.equals(CameraPreviewState.STARTED))
            {
                LOG.V(TAG, "m_CameraPreviewStatePropertyChangedCallback - " + state);
                // The refresh runs only while the mode is entering or entered and a refresh is
                // pending. In Video mode the pending flag is not cleared, so every later preview
                // start refreshes the context again.
                if ((state.equals(CaptureMode.State.Entering) || state.equals(CaptureMode.State.Entered)) && m_NeedToRefreshEffectContext)
                {
                    refreshEffectContext();
                    if (getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
                        m_NeedToRefreshEffectContext = false;
                }
                // Runs on every started preview, but it probes only while
                // "is-maincam-support-video-hdr" is still unset, so the scan happens once and the
                // result stays in the settings.
                checkSupportVideoHDR();
            }
        }
    };

    /**
     * Covers a UI that finishes loading after entry; onEnter itself calls onCaptureUILoaded when
     * the UI is already loaded.
     */
    private final com.htc.camera2.base.PropertyChangedCallback<Boolean> m_IsCaptureUILoadedPropertyChangedCallback = new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
    {
        @Override
        public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
        {
            if (m_IsCaptureModeEntered)
                MainCameraCaptureModeImpl.this.onCaptureUILoaded();
        }
    };

    /**
     * linkComponents looks up only the components that are still null, so repeated initialization
     * events re-link without registering the rotation callbacks twice.
     */
    private final com.htc.camera2.base.PropertyChangedCallback<Boolean> m_IsNoramlComponentInitializedPropertyChangedCallback = new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
    {
        @Override
        public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
        {
            if (m_IsCaptureModeEntered)
                linkComponents();
        }
    };

    /**
     * The switching flag is cleared whether or not the mode is entered; the picture-busy flag
     * changes only while entered.
     */
    private final PropertyChangedCallback<TakingPictureState> m_TakingPictureStatePropetyChangedCallback = new PropertyChangedCallback<TakingPictureState>()
    {
        @Override
        public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
        {
            if (e.newValue == TakingPictureState.Ready && getCameraActivity().recordingState.getValue() == RecordingState.Ready)
                m_IsSwitchingDuoCamera = false;
            if (m_IsCaptureModeEntered)
            {
                // For example, a move to Processing sets the busy flag. A move to Ready while
                // recording is not Ready leaves it true until the recording callback sees both
                // states Ready.
                switch (e.newValue)
                {
                case Starting:
                case TakingPicture:
                case Processing:
                case Reviewing:
                    m_IsTakingDuoCameraPicture = true;
                    break;

                default:
                    if (getCameraActivity().recordingState.getValue() == RecordingState.Ready)
                        m_IsTakingDuoCameraPicture = false;
                    break;
                }
                updateDuoCameraSwitchButton();
            }
        }
    };

    /**
     * Mirrors the taking-picture callback: once both states are Ready, it clears the switching
     * flag and, while entered, the picture-busy flag.
     */
    private final PropertyChangedCallback<RecordingState> m_RecordingStatePropertyChangedCallback = new PropertyChangedCallback<RecordingState>()
    {
        @Override
        public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
        {
            if (getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready && e.newValue == RecordingState.Ready)
            {
                m_IsSwitchingDuoCamera = false;
                if (m_IsCaptureModeEntered)
                {
                    m_IsTakingDuoCameraPicture = false;
                }
            }
            updateDuoCameraSwitchButton();
        }
    };

    /**
     * Updates the switch button whenever the capture UI opens or closes.
     */
    private final PropertyChangedCallback<Boolean> m_IsCaptureUIOpenPropertyChangedCallback = new PropertyChangedCallback<Boolean>()
    {
        @Override
        public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
        {
            updateDuoCameraSwitchButton();
        }
    };

    /**
     * Acts only when a reset starts, that is, when the new value is true.
     */
    private final PropertyChangedCallback<Boolean> m_IsResettingToDefaultPropertyCallback = new PropertyChangedCallback<Boolean>()
    {
        @Override
        public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
        {
            if (e.newValue.booleanValue())
            {// Reset
                if (m_IsCaptureModeEntered)
                {
                    // While entered, brings UFocus in line with the default duo-camera property,
                    // passing true so the change is saved to the settings.
                    if (getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA).booleanValue())
                    {
                        if (!m_IsUFocusActive)
                            activateUFocus(true);
                    }
                    else
                    {
                        if (m_IsUFocusActive)
                            deactivateUFocus(true, true);
                    }
                }

                // Clears the notification marker and the recorded scene. The empty scene name then
                // fails the isEmpty checks in onEnter and prepareEffectContext, so no scene is
                // restored afterwards. This part also runs when the mode is not entered.
                if (m_Settings != null)
                {
                    m_Settings.set("one-time-notification-showed", "false");
                    m_Settings.set("maincam-current-photoscene", "");
                }
                else
                {
                    LOG.E(TAG, "IsResettingToDefault - m_Settings == null");
                }
            }
        }
    };

    /**
     * Sends clicks on the duo-camera switch button to onDuoCameraSwitchButtonClicked, which
     * toggles UFocus.
     */
    private final View.OnClickListener m_OnDuoCameraSwitchButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onDuoCameraSwitchButtonClicked();
        }
    };

    /**
     * Refreshes the switch button on settings-menu changes, but only when the feature config
     * supports the switch button.
     */
    private final PropertyChangedCallback<UIState> m_SettingsMenuStatePropertyChangedCallback = new PropertyChangedCallback<UIState>()
    {

        @Override
        public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
        {
            if (FeatureConfig.isDuoCameraSwitchButtonSupported())
            {
                updateDuoCameraSwitchButton();
            }
        }
    };

    // [Callback to record current scene]
    private final PropertyChangedCallback<EffectBase> m_photoEffectPropertyChangedCallback = new PropertyChangedCallback<EffectBase>()
    {
        // Acts only in Photo mode while entered. Video scene changes are neither recorded nor
        // counted toward m_IsHdrEnabled.
        @Override
        public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e)
        {
            if (m_IsCaptureModeEntered && getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
            {
                if (e.newValue instanceof HdrScene)
                {
                    m_IsHdrEnabled = true;
                }
                else
                {
                    m_IsHdrEnabled = false;
                }
                // The scene name is stored only for non-service launches. onEnter and
                // prepareEffectContext map it back to a class with findEffectClass.
                if (m_Settings != null && !getCameraActivity().getStartMode().isServiceMode)
                {
                    m_Settings.set("maincam-current-photoscene", ((SceneEffectBase) e.newValue).getName());
                    LOG.V(TAG, "save current Scene - " + e.newValue);
                }
            }
        }
    };

    /**
     * Initialize a new {@link MainCameraCaptureModeImpl} instance.
     * 
     * @param prototype
     *            Prototype instance.
     * @param settingsName
     *            Settings name.
     */
    public MainCameraCaptureModeImpl(MainCameraCaptureModeImpl prototype, String settingsName, int cameraModeFlag)
    {
        // Copy path used by clone. It builds a new UFocus sub-mode on the prototype's activity
        // instead of sharing the prototype's one.
        super(prototype, settingsName);
        m_UfocusCaptureMode = new UFocusCaptureMode(prototype.getCameraActivity(), null);
        isVideoModeSupported.enableLogs(4);
        m_CameraModeFlag = cameraModeFlag;

        // Photo bit with a reprocessable session enabled gives V2 with a reprocessable session.
        // Failing that, the video bit with video API2 gives V2 with a video session. Otherwise V1
        // is used and the session type is not set here. Example: flag 12 with both features on
        // picks the reprocessable photo session, although onEnter lets video win for 12 and then
        // resets both values.
        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && (m_CameraModeFlag&8)!=0)
        {
            cameraAPI.setValue(CameraAPI.V2);
            captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
        }
        else
        if(FeatureConfig.enableVideoAPI2() && ((m_CameraModeFlag&4)!=0))
        {
            cameraAPI.setValue(CameraAPI.V2);
            captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
        } else {
            cameraAPI.setValue(CameraAPI.V1);
        }

        // Passes the flag on to the base class as well as keeping it in m_CameraModeFlag.
        setCameraModeFlag(m_CameraModeFlag);
    }

    /**
     * Initialize new {@link MainCameraCaptureModeImpl} instance.
     * 
     * @param name
     *            Name.
     * @param cameraActivity
     *            Camera activity.
     * @param initialMode
     *            Initial camera mode.
     * @param settingsName
     *            Settings name.
     */
    public MainCameraCaptureModeImpl(String name, HTCCamera cameraActivity, CameraMode initialMode, String settingsName, int cameraModeFlag)
    {
        // Same API and session choice as the copy constructor, for a mode built from a name and an
        // activity.
        super(name, cameraActivity, CameraType.Main, initialMode, settingsName);
        m_UfocusCaptureMode = new UFocusCaptureMode(cameraActivity, null);
        isVideoModeSupported.enableLogs(4);
        m_CameraModeFlag = cameraModeFlag;

        if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) && (m_CameraModeFlag&8)!=0)
        {
            cameraAPI.setValue(CameraAPI.V2);
            captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
        }
        else
        if(FeatureConfig.enableVideoAPI2() && ((m_CameraModeFlag&4)!=0))
        {
            cameraAPI.setValue(CameraAPI.V2);
            captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
        } else {
            cameraAPI.setValue(CameraAPI.V1);
        }

        setCameraModeFlag(m_CameraModeFlag);
    }

    /**
     * While entered, UFocus is switched on at once, with the change treated as a user switch and
     * saved. Before entry, only the request is stored; the init marker makes onEnter persist it
     * and then start UFocus.
     */
    @Override
    public void activateDuoCamera()
    {
        if (m_IsCaptureModeEntered)
        {
            if (!m_IsUFocusActive)
                activateUFocus(true);
        }
        else
            m_IsUFocusActive = true;
        m_IsUFocusActiveInit = true;
    }

    /**
     * The clone keeps this mode's flag, so it chooses the same API and session.
     */
    @Override
    public MainCameraCaptureModeImpl clone(String preferredSettingsName)
    {
        return new MainCameraCaptureModeImpl(this, preferredSettingsName,m_CameraModeFlag);
    }

    /**
     * Counterpart of activateDuoCamera. While entered it turns UFocus off and saves that;
     * otherwise it records an inactive request for onEnter.
     */
    @Override
    public void deactivateDuoCamera()
    {
        if (m_IsCaptureModeEntered)
        {
            if (m_IsUFocusActive)
                deactivateUFocus(true, true);
        }
        else
            m_IsUFocusActive = false;
        m_IsUFocusActiveInit = true;
    }

    /**
     * The name depends on the activity's current camera mode; any mode other than Photo gets the
     * video string.
     */
    @Override
    public String getDisplayName()
    {
        return (getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) ? getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo) : getCameraActivity().getString(R.string.default_capture_mode_main_camera_video);
    }

    @Override
    public String getDisplayName(CameraMode cameraMode)
    {
        return (cameraMode.equals(CameraMode.Photo)) ? getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo) : getCameraActivity().getString(R.string.default_capture_mode_main_camera_video);
    }

    @Override 
    public String getCaptialDisplayName()
    {
        return (getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) ? getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo_capital) : getCameraActivity().getString(R.string.default_capture_mode_main_camera_video_capital);
    }
    /**
     * Usages not listed in the switch return 0.
     */
    @Override
    public int getImageResourceId(CaptureMode.ImageUsage usage)
    {
        int imageResourceId = 0;

        switch(usage)
        {
            case CAMERA_MENU:
            case CAROUSEL_MENU:
            case BANNER_ICON:
               imageResourceId = R.drawable.camera_btn_base_stroke;
               break;
            case BANNER_SLIDEMENU_ICON:
               imageResourceId = R.drawable.camera_icon_btn_camera_l;
               break;
            case BANNER_SLIDEMENU_VIDEO_ICON:
               imageResourceId = R.drawable.camera_icon_btn_camcorder_l;
               break;
           }

        return imageResourceId;
    }

    @Override
    protected boolean onEnter(CaptureMode prevMode, int flags)
    {
        boolean switchToVideoMode = false;
        boolean switchToPhotoMode = false;
        // Bit 4 (video) is tested before bit 8 (photo), so video wins when both are set. The enter
        // flags ask for a camera mode first; without either bit the mode's own flag decides.
        int cameraModeFlag = ((flags & 12) != 0 ? flags : m_CameraModeFlag);
        // Example: flags 12 selects video. Flags 0 with a mode flag of 8 selects photo. If neither
        // bit ends up set, no camera-mode switch happens below.
        if((cameraModeFlag&4)!=0)
        {
            switchToVideoMode = true;
        } else
        if((cameraModeFlag&8)!=0)
        {
            switchToPhotoMode = true;
        }


        // Runs the base entry first. Its result decides whether the callbacks are registered, but
        // the camera-mode switch further down runs either way.
        boolean result = super.onEnter(prevMode, flags);
        final HTCCamera cameraActivity = getCameraActivity();

        // Re-read on every entry so that later saves go to the activity's current settings object.
        m_Settings = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);

        if (m_Settings != null)
        {
            // set is-ufocus-active property
            if (m_IsUFocusActiveInit)
            {
                // A request made through activateDuoCamera or deactivateDuoCamera before entry
                // overrides the saved state and is written back to the settings. Without one, the
                // saved value is restored.
                m_Settings.set("is-ufocus-active", m_IsUFocusActive);
            }
            else
            {
                m_IsUFocusActive = m_Settings.getBoolean("is-ufocus-active");
            }
            m_IsUFocusActiveInit = false;

            if (m_IsUFocusActive)
            {
                // Cleared before the deferred activation so that activateUFocus starts from the
                // inactive state and sets the flag itself, and only if the sub-mode enters.
                m_IsUFocusActive = false;

                // Activation is posted to the activity instead of running inline, so it happens
                // after onEnter has finished the switch below.
                cameraActivity.invokeAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // activat Duocam at runtime
                        LOG.V(TAG, "Duo cam was activated before, re-activat it now");
                        activateUFocus(false);
                    }
                });
            }
            else
                LOG.E(TAG, "onEnter() - settings is null, cannot restore previous setting");
        }
        else
            LOG.E(TAG, "onEnter() - preference field is null, cannot restore previous setting");

        // initialize UI
        m_IsCaptureModeEntered = result;

        // The UI-loaded callback fires only on later changes, so a UI that is already loaded is
        // handled here directly.
        if (cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
            onCaptureUILoaded();

        if (result)
        {

            // Callbacks are registered only after a successful base entry; onExit removes the ones
            // it tracks.
            setupCallbacks();

            if (m_DuoCameraSwitchButton != null)
                m_DuoCameraSwitchButton.setOnClickListener(m_OnDuoCameraSwitchButtonClickedListener);

        }
        // Whether switching to the duo camera is offered comes from the feature config alone.
        setReadOnlyProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA, FeatureConfig.isDuoCameraSwitchButtonSupported());

        // Switch to the initial camera mode, restoring the recorded photo scene if any
        if (switchToVideoMode)
        {
            // The video switch uses API V2 with a video session only when video API2 is enabled.
            // Otherwise it uses V1 without a session type. The mode's own API and session follow the
            // camera mode it enters, as the constructors choose them from the mode flag.
            cameraAPI.setValue(FeatureConfig.enableVideoAPI2() ? CameraAPI.V2 : CameraAPI.V1);
            // The session type is None without video API2, matching the V1 path of the switch call
            // below.
            captureSessionType.setValue(FeatureConfig.enableVideoAPI2() ? CaptureSessionType.CaptureSession_Video : CaptureSessionType.None);
            if (FeatureConfig.enableVideoAPI2())
            {
                result = getCameraActivity().switchMode(CameraType.Main, CameraMode.Video, true, CameraAPI.V2, CaptureSessionType.CaptureSession_Video);
            } else {
                result = getCameraActivity().switchMode(CameraType.Main, CameraMode.Video, true, CameraAPI.V1, CaptureSessionType.None);
            }
        } else
        if (switchToPhotoMode)
        {
            // Restores the scene saved by the scene callback, but not for service launches or when
            // there is no effect manager. The value is logged either way.
            String prefValue = (m_Settings != null) ? m_Settings.getString("maincam-current-photoscene") : null;
            if (prefValue != null && !prefValue.isEmpty() && m_EffectManager != null && !getCameraActivity().getStartMode().isServiceMode)
            {
                Class restoreSceneClass = m_EffectManager.findEffectClass(prefValue);
                m_EffectManager.setCurrentScene(restoreSceneClass);
            }
            LOG.V(TAG, "PREF_MAINCAM_CURRENTSCENE:" + prefValue);

            // In the photo path, V2 is chosen only together with a reprocessable session; with
            // that feature off, the mode goes back to V1 with no session type.
            cameraAPI.setValue(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ? CameraAPI.V2 : CameraAPI.V1);
            captureSessionType.setValue(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ? CaptureSessionType.ReprocessableCaptureSession : CaptureSessionType.None);
            // Here type always ends up equal to the session type set just above, because both come
            // from the same feature check.
            if(cameraAPI.getValue() == CameraAPI.V2) {
                CaptureSessionType type = CaptureSessionType.None;
                if (FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main))
                    type = CaptureSessionType.ReprocessableCaptureSession;
                result = getCameraActivity().switchMode(CameraType.Main, CameraMode.Photo, cameraAPI.getValue(), type);
            } else {
                result = getCameraActivity().switchMode(CameraType.Main, CameraMode.Photo, cameraAPI.getValue(), CaptureSessionType.None);
            }
        }
        // When a mode switch ran, its result replaces the base entry result; otherwise the base
        // result is returned.
        return result;
    }

    @Override
    protected void onExit(CaptureMode nextMode, int flags)
    {
        // Turns UFocus off without updating the settings, so the saved "is-ufocus-active" survives
        // the exit and onEnter can restore it next time.
        deactivateUFocus(false, false);

        if (m_RotationManager != null)
        {
            m_RotationManager.fakeRotation.removeChangedCallback(m_FakeRotationChangedCallback);
            m_RotationManager.rotation.removeChangedCallback(m_RotationChangedCallback);
            // Set to null so that the next linkComponents looks the manager up again and registers
            // the rotation callbacks once more.
            m_RotationManager = null;
        }

        // remove callbacks
        HTCCamera cameraActivity = getCameraActivity();
        // These removals match the registrations in setupCallbacks, apart from the
        // reset-to-default callback, which setupCallbacks itself removes before adding again.
        cameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, m_CameraPreviewStatePropertyChangedCallback);

        cameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, m_IsCaptureUILoadedPropertyChangedCallback);
        cameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, m_IsNoramlComponentInitializedPropertyChangedCallback);

        cameraActivity.takingPictureState.removeChangedCallback(m_TakingPictureStatePropetyChangedCallback);
        cameraActivity.recordingState.removeChangedCallback(m_RecordingStatePropertyChangedCallback);
        cameraActivity.isCaptureUIOpen.removeChangedCallback(m_IsCaptureUIOpenPropertyChangedCallback);
        cameraActivity.settingsMenuState.removeChangedCallback(m_SettingsMenuStatePropertyChangedCallback);
        if (m_EffectManager != null)
            m_EffectManager.currentScene.removeChangedCallback(m_photoEffectPropertyChangedCallback);

        // remove listeners
        if (m_DuoCameraSwitchButton != null)
            m_DuoCameraSwitchButton.setOnClickListener(null);

        // set flag
        m_IsCaptureModeEntered = false;

        // The base exit runs last, after UFocus is off and the listeners are gone.
        super.onExit(nextMode, flags);
    }

    /**
     * Activate UFocus.
     * 
     * @param isSwitchingDuoCamera
     *            True to get into duo camera mode. False for start duo camera at initi stage.
     * @return True if activate UFocus successfully, false otherwise.
     */
    private boolean activateUFocus(boolean isSwitchingDuoCamera)
    {
        // Follows the same stop, cover, switch, resume and commit sequence as deactivateUFocus. It
        // returns whether the UFocus sub-mode entered.
        LOG.V(TAG, "activateUFocus() - start");

        // set flag
        m_IsSwitchingDuoCamera = isSwitchingDuoCamera;

        final HTCCamera cameraActivity = getCameraActivity();

        // check interface
        if (m_ViewFinder == null)
            m_ViewFinder = cameraActivity.getComponentManager().getComponent(IViewfinder.class);

        // stop preview
        boolean isPreviewStart;
        // The preview is stopped when it is started or starting, and restarted at the end only in
        // that case, so an idle preview stays idle.
        if (cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED || cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTING)
            isPreviewStart = true;
        else
            isPreviewStart = false;
        if (isPreviewStart)
            cameraActivity.stopPreview();

        if (m_ViewFinder != null)
            m_ViewFinder.showPreviewCover(1);
        else
            LOG.W(TAG, "activateUFocus() - cannot find interface IViewfinder, cannot show preview cover");

        // Video is marked unsupported before the sub-mode is entered, and turned back on if
        // entering fails.
        isVideoModeSupported.setValue(propertyOwnerKey, false);

        // enter UFocus capture mode
        boolean isActivated = m_UfocusCaptureMode.enter(null, 0);
        // The capture-bar icon is swapped only when the sub-mode entered. If the bar is not found
        // yet, linkComponents swaps the icon later.
        if (isActivated)
        {
            // show
            if (m_CaptureBar != null)
            {
                LOG.V(TAG, "activateUFocus() - switch capture icon for Duo camera");
                // The handle is kept so deactivateUFocus or linkComponents can restore the
                // original icon.
                m_CaptureBarIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, cameraActivity.getDrawable(DUO_CAMERA_SWITCH_BUTTON_ICON_RSID), 0);
            }
            else
                LOG.E(TAG, "activateUFocus() - cannot find interface ICaptureBar, cannot change capture bar icon");
        }
        else
        {
            isVideoModeSupported.setValue(propertyOwnerKey, true);
        }

        // resume preview
        if (isPreviewStart)
            cameraActivity.startPreview(false);

        // commit
        m_IsUFocusActive = isActivated;

        // Only a successful activation is saved; a failed one leaves the stored setting unchanged.
        if (isActivated)
            saveStates();
        updateDuoCameraSwitchButton();

        LOG.V(TAG, "activateUFocus() - end");
        return isActivated;
    }

    /**
     * Setup data binding.
     */
    private void setupCallbacks()
    {
        // Adds the activity-property and state callbacks, and the scene callback when an effect
        // manager exists; onExit removes them.
        HTCCamera cameraActivity = getCameraActivity();
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, m_IsCaptureUILoadedPropertyChangedCallback);
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, m_IsNoramlComponentInitializedPropertyChangedCallback);
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, m_CameraPreviewStatePropertyChangedCallback);

        cameraActivity.takingPictureState.addChangedCallback(m_TakingPictureStatePropetyChangedCallback);
        cameraActivity.recordingState.addChangedCallback(m_RecordingStatePropertyChangedCallback);
        cameraActivity.isCaptureUIOpen.addChangedCallback(m_IsCaptureUIOpenPropertyChangedCallback);
        cameraActivity.settingsMenuState.addChangedCallback(m_SettingsMenuStatePropertyChangedCallback);

        // Removing before adding keeps a single registration across repeated entries, since this
        // callback is not removed in onExit.
        cameraActivity.isResettingToDefault.removeChangedCallback(this.m_IsResettingToDefaultPropertyCallback);
        cameraActivity.isResettingToDefault.addChangedCallback(this.m_IsResettingToDefaultPropertyCallback);

        if (m_EffectManager != null)
        {
            m_EffectManager.currentScene.addChangedCallback(m_photoEffectPropertyChangedCallback);
        }
    }

    /**
     * Deactivate UFocus.
     * 
     * @param updatePreference
     *            True to save current state into preference.
     * @param isSwitchingDuoCamera
     *            True to get into duo camera mode. False for restore camera mode to default.
     */
    private void deactivateUFocus(boolean updatePreference, boolean isSwitchingDuoCamera)
    {
        // updatePreference chooses whether the inactive state is written to the settings: onExit
        // passes false, while user switches and resets pass true.
        LOG.V(TAG, "deactivateUFocus() - start");

        // set flag
        m_IsSwitchingDuoCamera = isSwitchingDuoCamera;

        HTCCamera cameraActivity = getCameraActivity();

        // stop preview
        boolean isPreviewStart;
        // Like activateUFocus, the preview is stopped only when it is started or starting, and
        // restarted only then.
        if (cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED || cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTING)
            isPreviewStart = true;
        else
            isPreviewStart = false;
        if (isPreviewStart)
            cameraActivity.stopPreview();

        // check interface
        if (m_ViewFinder != null)
            m_ViewFinder.showPreviewCover(1);
        else
            LOG.W(TAG, "deactivateUFocus() - cannot find interface IViewfinder, cannot show preview cover");

        // exit UFocus capture mode
        m_UfocusCaptureMode.exit(this, 1);

        // Video support is turned back on whether or not the sub-mode had been active.
        isVideoModeSupported.setValue(propertyOwnerKey, true);
        if (m_CaptureBar != null)
        {
            // The original icon is restored only if a duo icon was set, and the handle is then
            // cleared so a second deactivation does nothing to the bar.
            if (m_CaptureBarIconHandle != null)
            {
                m_CaptureBar.restoreCaptureIcon(m_CaptureBarIconHandle);
                m_CaptureBarIconHandle = null;
            }
        }
        else
            LOG.E(TAG, "deactivateUFocus() - cannot find interface ICaptureBar, cannot change capture bar icon");

        // resume preview
        if (isPreviewStart)
            cameraActivity.startPreview();

        // commit
        m_IsUFocusActive = false;

        // m_IsUFocusActive is always false by this point, so a saved state can only ever be
        // inactive.
        if (updatePreference)
            saveStates();
        updateDuoCameraSwitchButton();

        LOG.V(TAG, "deactivateUFocus() - end");
    }

    /**
     * Initialize UI.
     */
    private void initializeUI()
    {
        // Guarded by m_IsUIInitialized so the work runs once, even though onCaptureUILoaded can be
        // reached more than once.
        if (m_IsUIInitialized)
        {
            LOG.W(TAG, "initializeUI() - UI already initialized, skip the prcess");
            return;
        }

        getCameraActivity();

        // Don't clean effect and scene for a new intent
        isNeedCleanEffectAndSceneForNewIntent.setValue(propertyOwnerKey, false);

        // Set flag
        m_IsUIInitialized = true;
    }

    /**
     * Link to components.
     */
    private void linkComponents()
    {
        // Each component is looked up only while its field is still null, so repeated calls from
        // the callbacks do not add duplicate rotation callbacks.
        LOG.V(TAG, "linkComponents() - start");

        // find interfaces
        HTCCamera cameraActivity = getCameraActivity();

        // find UI rotation manager
        if (m_RotationManager == null)
        {
            m_RotationManager = cameraActivity.getComponentManager().getComponent(IUIRotationManager.class);
            if (m_RotationManager != null)
            {
                m_RotationManager.fakeRotation.addChangedCallback(m_FakeRotationChangedCallback);
                m_RotationManager.rotation.addChangedCallback(m_RotationChangedCallback);

                if (m_DuoCameraSwitchButton != null)
                {
                    // A fake rotation takes precedence over the real rotation for the button's
                    // starting orientation.
                    UIRotation uiRotation = (m_RotationManager.fakeRotation.getValue()) != null ? m_RotationManager.fakeRotation.getValue() : m_RotationManager.rotation.getValue();
                    rotateView(m_DuoCameraSwitchButton, uiRotation);
                }
            }
            else
                LOG.W(TAG, "linkToCompoents() - cannot find interface IUIRotationManager");
        }
        else
            LOG.V(TAG, "linkToCompoents() - already found interface IUIRotationManager");

        // find capture bar
        if (m_CaptureBar == null)
        {
            m_CaptureBar = cameraActivity.getComponentManager().getComponent(ICaptureBar.class);
            if (m_CaptureBar != null)
            {
                // Brings the icon into line with UFocus state, because activation can run, for
                // example through the deferred call in onEnter, before the capture bar has been
                // found.
                if (m_IsUFocusActive && m_CaptureBarIconHandle == null)
                {
                    LOG.V(TAG, "linkToCompoents() - switch capture icon for Duo camera");
                    m_CaptureBarIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, cameraActivity.getDrawable(DUO_CAMERA_SWITCH_BUTTON_ICON_RSID), 0);
                }
                else if (!m_IsUFocusActive && m_CaptureBarIconHandle != null)
                {
                    LOG.V(TAG, "linkToCompoents() - switch capture icon for main camera");
                    m_CaptureBar.restoreCaptureIcon(m_CaptureBarIconHandle);
                    m_CaptureBarIconHandle = null;
                }
            }
            else
                LOG.E(TAG, "linkToCompoents() - cannot find interface ICaptureBar, cannot change capture bar icon");
        }
        else
            LOG.V(TAG, "linkToCompoents() - already found interface ICaptureBar");

        // find toast manager
        if (m_BubbleToastManager == null)
            m_BubbleToastManager = getCameraActivity().getComponentManager().getComponent(IBubbleToastManager.class);
        // The toast manager is only looked up and logged when missing; it is not used elsewhere
        // here.
        if (m_BubbleToastManager == null)
            LOG.E(TAG, "linkToCompoents() - cannot find interface IBubbleToastManager");

        LOG.V(TAG, "linkComponents() - end");
    }

    /**
     * Called when capture UI loaded and attached.
     */
    private void onCaptureUILoaded()
    {
        // Initializes the UI once, links components, then attaches the click listener if the mode
        // is entered.
        LOG.V(TAG, "onCaptureUILoaded() - start");

        // initialize UI
        initializeUI();

        // link to components
        linkComponents();

        // setup UI event listeners
        if (m_IsCaptureModeEntered && m_DuoCameraSwitchButton != null)
            m_DuoCameraSwitchButton.setOnClickListener(m_OnDuoCameraSwitchButtonClickedListener);

        LOG.V(TAG, "onCaptureUILoaded() - end");
    }

    /**
     * Called when DuoCamera switch button clicked.
     */
    private void onDuoCameraSwitchButtonClicked()
    {
        LOG.V(TAG, "onDuoCameraSwitchButtonClicked() - m_IsUFocusActive = " + m_IsUFocusActive);
        // Toggles UFocus. Both directions are user switches and save the result to the settings.
        if (m_IsUFocusActive)
            deactivateUFocus(true, true);
        else
            activateUFocus(true);
    }

    /**
     * Called when UI rotation changed.
     * 
     * @param prevRotation
     *            Previous rotation.
     * @param nextRotation
     *            Next rotation.
     */
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation nextRotation)
    {
        // rotate
        if (m_DuoCameraSwitchButton != null)
            rotateView(m_DuoCameraSwitchButton, nextRotation);
    }

    @Override
    protected void onRelease()
    {

        // Releases the owned UFocus sub-mode before the base release.
        if (m_UfocusCaptureMode != null)
        {
            m_UfocusCaptureMode.release();
        }

        super.onRelease();
    }

    /**
     * Rotate view using default duration.
     * 
     * @param view
     *            View.
     * @param rotation
     *            Target rotation.
     */
    protected final void rotateView(View view, UIRotation rotation)
    {
        // Uses a fixed 400 ms animation with no completion callback.
        rotateView(view, rotation, 400, null);
    }

    /**
     * Rotate view to given rotation.
     * 
     * @param view
     *            View.
     * @param rotation
     *            Target rotation.
     * @param duration
     *            Animation duration.
     * @param completionCallback
     *            Completion callback.
     */
    protected final void rotateView(View view, UIRotation rotation, int duration, final Runnable completionCallback)
    {
        if (view != null)
        {
            float toDegree = rotation.getSurfaceDegrees();
            float fromDegree = view.getRotation();

            // Takes the shorter way around. Example: a view at 350 degrees with a target of 0 has
            // a difference of 350, so fromDegree becomes -10 and the view turns 10 degrees instead
            // of 350. A view at 0 with a target of 270 gets toDegree -90.
            if (Math.abs(toDegree - fromDegree) > 180)
            {
                if (toDegree > fromDegree)
                    toDegree -= 360;
                else
                    fromDegree -= 360;
            }

            rotateView(view, fromDegree, toDegree, duration, completionCallback);
        }
    }

    /**
     * Rotate view with given start and end degrees and animation duration.
     * 
     * @param view
     *            {@link View} to rotate.
     * @param fromDegree
     *            Start degree.
     * @param toDegree
     *            End degree.
     * @param duration
     *            Animation duration.
     * @param completionCallback
     *            Completion callback.
     * 
     */
    protected final void rotateView(View view, float fromDegree, float toDegree, int duration, final Runnable completionCallback)
    {
        if (view != null)
        {
            ViewPropertyAnimator animator = view.animate();

            // The start angle is set explicitly so the animation starts from the adjusted angle
            // computed by the caller.
            view.setRotation(fromDegree);
            animator.rotation(toDegree);
            animator.setDuration(duration);
            if (completionCallback != null)
            {
                // The callback is attached only for a positive duration; with a duration of zero
                // or less it is never run, and clearAnimation is called instead.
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

                            // Runs only when the animation ends normally; a cancelled animation
                            // does not call it.
                            completionCallback.run();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }
                    });
                }
                else
                    view.clearAnimation();
            }
            // Starts the animation with the rotation, duration and listener set above.
            animator.start();
        }
    }

    /**
     * Save UFocus status into preference.
     */
    private final void saveStates()
    {
        // Persists the current UFocus flag under "is-ufocus-active", which onEnter reads back when
        // no pre-entry request is pending.
        if (m_Settings != null)
            m_Settings.set("is-ufocus-active", m_IsUFocusActive);
        else
        {
            LOG.E(TAG, "saveStates() - settings is null, skip the process");
        }
    }

    private void updateDuoCameraSwitchButton()
    {

    }

    /**
     * Returns the probe result cached by checkSupportVideoHDR. It returns false when there are no
     * settings or the probe has not run yet.
     */
    public boolean isMainCameraCaptureModeSupportVideoHDR()
    {
        if (m_Settings != null)
        {
            String prefValue = m_Settings.getString("is-maincam-support-video-hdr");
            if (prefValue != null)
                return Boolean.parseBoolean(prefValue);
        }
        return false;
    }

    private void checkSupportVideoHDR()
    {
        LOG.V(TAG, "checkSupportVideoHDR()");

        if (m_Settings != null)
        {
            String prefValue = m_Settings.getString("is-maincam-support-video-hdr");
            // A null value means the probe has not run. Once it has, "true" or "false" is stored
            // and later calls only log.
            if (prefValue == null)
            {
                LOG.V(TAG, "checkSupportVideoHDR() - readPrefValue PREF_IS_MAINCAM_SUPPORT_VIDEO_HDR");

                boolean isMainCamSupportVideoHDR = false;
                if (m_EffectManager != null)
                {
                    // Video HDR counts as supported if any scene in the video scene list is an
                    // HdrVideoScene.
                    List<EffectBase> videoSceneList = m_EffectManager.videosceneList.getValue();
                    if (videoSceneList != null)
                    {
                        for (EffectBase scene : videoSceneList)
                        {
                            if (scene instanceof HdrVideoScene)
                            {
                                isMainCamSupportVideoHDR = true;
                                break;
                            }
                        }
                    }
                    else
                        LOG.E(TAG, "checkSupportVideoHDR() - videoscene list is null");
                }
                // The result is stored even when there is no effect manager or scene list, in
                // which case it is false and is never probed again. The notification marker is
                // then set to "true" when supported and "false" when not.
                m_Settings.set("is-maincam-support-video-hdr", Boolean.toString(isMainCamSupportVideoHDR));

                // check the tag of one time notification
                if (!isMainCamSupportVideoHDR)
                    m_Settings.set("one-time-notification-showed", "false");
                else
                    m_Settings.set("one-time-notification-showed", "true");
            }
            else
                LOG.V(TAG, "checkSupportVideoHDR() - prefValue = " + prefValue);
        }
    }

    @Override
	protected void prepareEffectContext(EffectContext effectContext) { 
        // Without a camera controller, the context is left untouched and a refresh is marked
        // pending; the next started preview retries through refreshEffectContext.
        CameraController cameraController = getCameraActivity().getCameraThread().getCameraController();
        if (cameraController == null)
        {
            m_NeedToRefreshEffectContext = true;
        }
        else
        {
            CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
            // Scene-mode support for "autohdr" makes AutoHdrScene the default scene and records
            // support in the settings; without it, support is recorded as false.
            if (cameraController.isSceneModeSupported("autohdr"))
            {
                effectContext.defaultSceneClass = AutoHdrScene.class;

                if (settings != null)
                {
                    boolean isSupport = settings.getBoolean("pref_camera_main_autohdr_support");
                    // Writes the setting only when it is not already true.
                    if (!isSupport)
                        settings.set("pref_camera_main_autohdr_support", true);
                    LOG.V(TAG, "prepareEffectContext() - set AutoHdr is default supported");
                }
                else
                    LOG.W(TAG, "prepareEffectContext() - Camera Settings is Null");
            }
            else
            {
                if (settings != null)
                {
                    settings.set("pref_camera_main_autohdr_support", false);
                    LOG.V(TAG, "prepareEffectContext() - set autoHdr default not supported !");
                }
                else
                    LOG.W(TAG, "prepareEffectContext() - Camera Settings is Null");
            }

            if (settings != null && !getCameraActivity().getStartMode().isServiceMode)
            {// Settings != null && is not service mode
                // In Photo mode the recorded scene is used only if its name maps to an effect the
                // manager can find; otherwise the context's main scene is left as it was.
                if (getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
                {
                    String prefValue = settings.getString("maincam-current-photoscene");
                    if (prefValue != null && !prefValue.isEmpty() && m_EffectManager != null)
                    {
                        Class restoreSceneClass = m_EffectManager.findEffectClass(prefValue);
                        EffectBase restoreScene = m_EffectManager.findEffect(restoreSceneClass);
                        if (restoreScene != null)
                            effectContext.mainCameraScene = restoreScene;
                        LOG.V(TAG, "prepareEffectContext() - " + restoreScene);
                    }
                }
                else
                {
                    // Outside Photo mode an AutoScene is used, and a refresh is marked pending,
                    // which stays pending in Video mode.
                    effectContext.mainCameraScene = new AutoScene(this.getCameraActivity());
                    m_NeedToRefreshEffectContext = true;
                }
            }
        }
    }
}
