/*
 * Chooses, shows and retires the one-time hint popups of the camera screen, and remembers which
 * ones the user has dismissed. initializeOverride reads each hint's flag from system settings,
 * reads the usage counters and the one-camera step from CameraSettings, and then subscribes to
 * mode, menu, rotation, recording and lifecycle changes. Most callbacks end in
 * showCameraQuickTips, which picks at most one hint by capture mode and priority and records the
 * pick in m_CurrentQuickTips. Each per-hint method builds its popup lazily, orients and anchors
 * it, and on hide drops it and, if the user dismissed it, persists that.
 */
package com.htc.camera2.component;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICameraMenuUI;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IVoiceHfmClient;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.IDuoCameraEmbeddedCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.permission.PermissionUtil;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.splitcapture.ISplitCaptureController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.ISwitchCameraCarouselUI;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.lib1.settings.provider.HtcWrapSettings;

import java.util.ArrayList;

public class QuickTipsUI extends UIComponent
{
    /**
     * Steps of the one-camera hint sequence. setOneCamState stores the ordinal and getOneCamState
     * maps it back through values(), so reordering or inserting constants changes the meaning of
     * values already saved. nextOneCameraQuickTips only ever yields STEP1, STEP2, STEP3 or END;
     * STEP4 and STEP5 appear only as text choices in showOneCamInfoQuickTips.
     */
    enum OneCamQuickTipsState {
        STEP1,
        STEP2,
        STEP3,
        STEP4,
        STEP5,
        END
    }
	private ICameraMenuUI m_CameraMenuUI;
	private IExpandableMenuUI m_ExpandableMenuUI;
	private IDualCameraController m_DualCameraController;
	private IUIRotationManager m_RotationManager;
	IZoeController m_ZoeController;
	private ISplitCaptureController m_SplitCaptureController;
	private ISwitchCameraCarouselUI m_SwitchCameraCarouselUI;
	private IShoppingCameraController m_ShoppingCameraController;
    private IUFocusController m_UFocusController;
    ICaptureModeManager m_CaptureModeManager;
	
    /**
     * One popup shared by the one-camera step hints and the stop-recording hint. Whichever method
     * runs first while it is null decides its text, and every hide path of either method sets it
     * back to null.
     */
    private QuickTipPopup m_OneCamTips;
    private QuickTipPopup m_GridMenuTips;
    private QuickTipPopup m_CameraSwipeTips;
    QuickTipPopup m_DuoCamSwitchTips;
    QuickTipPopup m_SettingsTips;
    QuickTipPopup m_SettingsAutoSelfieTips;
    QuickTipPopup m_ShoppingCameraBarCodeTips;
    /**
     * Popup reference that showCameraQuickTips last routed to. It is assigned after the per-hint
     * call, so after a hide it usually becomes null because that call has just cleared its own
     * field. Listeners compare it by reference with the per-hint fields, and two nulls compare
     * equal.
     */
    QuickTipPopup m_CurrentQuickTips = null;
    private View m_OneCamAnchor;
    private View m_SettingsAnchor;
    private View m_GridMenuAnchor;
    private boolean m_ShowGridMenuSmartTips;
    boolean m_ShowSwipeCameraSmartTips;
    /**
     * Count of front/back camera switches, persisted as pref_camera_mode_change_count. -1 means
     * not read yet, and the cameraType listener does not count then. 99 marks the swipe smart
     * reminder as finished and stops counting. A value above 5 raises m_ShowSwipeCameraSmartTips.
     */
    int m_ModeChangeCount = -1;
    /**
     * Launch count persisted as pref_camera_launch_count and raised once per initialization. It
     * uses the same -1 and 99 conventions as m_ModeChangeCount, and a value above 10 raises
     * m_ShowGridMenuSmartTips.
     */
    int m_LaunchCount = -1;
    /**
     * Keys this instance already knows to be disabled. queryTipsNeverShown and disableQuickTips
     * fill it, so disableQuickTips writes each key to system settings only once.
     */
    ArrayList<String> m_QuickTipsDisabledList = new ArrayList<String>();
    OneCamQuickTipsState m_OneCamState;
    
    boolean m_IsGridMenuTipsEverShown;
    boolean m_IsSwipeCameraTipsEverShown;
    private boolean m_IsShowingDuoSwitchToTips;
    boolean m_IsDuoCamSwitchToTipsEverShown;
    boolean m_IsDuoCamSwitchBackTipsEverShown;
    boolean m_IsSettingsTipsEverShown;
    boolean m_IsSettingsAutoSelfieTipsEverShown;
    boolean m_IsOneCamStep1EvenShown;
    boolean m_IsOneCamStep2EvenShown;
    boolean m_IsOneCamStep3EvenShown;
    boolean m_IsOneCamStep5EvenShown;
    boolean m_IsOneCamStopRecordingEvenShown;
    boolean m_IsOneCamStopRecordingShowing;
    boolean m_IsShoppingCameraBarCodeTipsEverShown;
    /**
     * Set when the swipe hint is taken down or postponed because of a rotation. The swipe dismiss
     * listener then leaves the hint enabled, and HANDLE_MSG_SHOW_QUICKTIPS and the orientation
     * callback re-show hints only while it is set. showSwipeCameraQuickTips clears it each time it
     * is asked to show.
     */
    boolean m_IsClosedByOrientationChange = false;
	
	public QuickTipsUI(HTCCamera cameraActivity)
	{
		super("QuickTipsUI", true, cameraActivity, 0);
	}
	
	@Override
    public void handleMessage(Message msg) 
    {
        // Both messages are posted by this component to itself. The rotation listener posts
        // HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS. This method and showSwipeCameraQuickTips post
        // HANDLE_MSG_SHOW_QUICKTIPS.
        switch(msg.what)
        {
            case HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS:
                // A rotation message that arrives while the activity is paused or pausing is
                // dropped, and no popup is re-oriented.
                if(getCameraActivity().isActivityPaused.getValue() || 
                   getCameraActivity().isActivityPausing.getValue())
                {
                    break;
                }
                // Handle orientation change event
                if(FeatureConfig.allowSystemRotate()) 
                {
                    // With system rotation allowed, the swipe hint is not re-oriented in place: it
                    // is dismissed and re-shown after a 700 delay argument. m_CameraSwipeTips
                    // stays set, so the later showSwipeCameraQuickTips call finds it not showing
                    // and lays it out again for the new configuration. If the dismiss listener
                    // runs, the flag keeps it from recording the hint as seen.
                    if((m_CurrentQuickTips != null) &&(m_CurrentQuickTips == m_CameraSwipeTips)) 
                    {
                        LOG.V(TAG, "handleMessage() dismiss QuickTis");
                        m_IsClosedByOrientationChange = true;
                        m_CurrentQuickTips.dismiss();
                        sendMessage(this, QuickTipsUI.HANDLE_MSG_SHOW_QUICKTIPS, 700, true);
                    } 
                    else 
                    {
                        // Any other current popup is only re-oriented. rotationChanged does
                        // nothing when both this argument and m_CurrentQuickTips are null.
                        rotationChanged(getUIRotation(), m_CurrentQuickTips);
                    }
                } 
                else 
                {
                    if((m_CurrentQuickTips != null) &&(m_CurrentQuickTips == m_CameraSwipeTips)) 
                    {
                        // Without system rotation the swipe popup stays on screen. It only swaps
                        // its image between the drawable used for landscape and the one used
                        // otherwise, before the re-orientation below.
                        if(getUIRotation().isLandscape())
                        {
                            m_CameraSwipeTips.setImage(getCameraActivity().getResources().getDrawable(2130837757));
                        }
                        else
                        {
                            m_CameraSwipeTips.setImage(getCameraActivity().getResources().getDrawable(2130837756));
                        }
                    }
                    
                    rotationChanged(getUIRotation(), m_CurrentQuickTips);
                }
                break;
            case HANDLE_MSG_SHOW_QUICKTIPS:
                // Handle orientation change event
                if(m_IsClosedByOrientationChange)
                {
                    showCameraQuickTips(true, false);
                }
                break;
        }
    }
	
    private static final int HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS = 10001;
    private static final int HANDLE_MSG_SHOW_QUICKTIPS = 10002;
    
    @Override
    protected void initializeOverride()
    {	
        HTCCamera cameraActivity = getCameraActivity();
        CameraSettings settings = getSettings();
        
        // Any of these lookups may yield null. Most listeners below are registered only when their
        // source exists.
        m_CameraMenuUI = getUIComponent(ICameraMenuUI.class);
        m_CaptureModeManager = getComponent(ICaptureModeManager.class);
        m_ExpandableMenuUI = getUIComponent(IExpandableMenuUI.class);
        m_RotationManager = getUIComponent(IUIRotationManager.class);
        m_ZoeController = getComponent(IZoeController.class);
        m_SplitCaptureController = getComponent(ISplitCaptureController.class);
        m_DualCameraController = getComponent(IDualCameraController.class);
        m_SwitchCameraCarouselUI = getComponent(ISwitchCameraCarouselUI.class);
        m_ShoppingCameraController = getComponent(IShoppingCameraController.class);
        m_UFocusController = getComponent(IUFocusController.class);
  
        // Each flag is the negation of queryTipsNeverShown. That call also adds already-disabled
        // keys to m_QuickTipsDisabledList, so they are not written again.
        m_IsOneCamStep1EvenShown = !this.queryTipsNeverShown("com.htc.camera2.onecamera.step1");
        m_IsOneCamStep2EvenShown = !this.queryTipsNeverShown("com.htc.camera2.onecamera.step2");
        m_IsOneCamStep3EvenShown = !this.queryTipsNeverShown("com.htc.camera2.onecamera.step3");
        m_IsOneCamStep5EvenShown = !this.queryTipsNeverShown("com.htc.camera2.onecamera.step5");
        m_IsOneCamStopRecordingEvenShown = !this.queryTipsNeverShown("com.htc.camera2.onecamera.stoprecording");
        m_IsSwipeCameraTipsEverShown = !this.queryTipsNeverShown("com.htc.camera2.swipecamera");
        m_IsDuoCamSwitchToTipsEverShown = !this.queryTipsNeverShown("com.htc.camera2.duocameraswitchto");
        m_IsDuoCamSwitchBackTipsEverShown = !this.queryTipsNeverShown("com.htc.camera2.duocameraswitchback");
        m_IsShoppingCameraBarCodeTipsEverShown = !this.queryTipsNeverShown("com.htc.camera2.shoppingcamera.barcode");
        m_IsSettingsAutoSelfieTipsEverShown = !this.queryTipsNeverShown("com.htc.camera2.settings.autoselfie");
        
        //get one camera quicktip step defined shown status
        m_OneCamState = this.getOneCamState();
        
        // The saved step is kept only if step1 has been dismissed before. Otherwise the sequence
        // restarts at STEP1 and that is written back, for example when the system flags were reset
        // but the saved ordinal still says END.
        if (!m_IsOneCamStep1EvenShown) {//step1 never shown, so reset the state to step1
            m_OneCamState = OneCamQuickTipsState.STEP1;
            this.setOneCamState(m_OneCamState);
        }
                   
        if (!m_IsSettingsTipsEverShown) {
            m_IsSettingsTipsEverShown = true;
        }
        
        // m_IsGridMenuTipsEverShown is true after this, so the launch-count block below runs on
        // every initialization.
        if (!m_IsGridMenuTipsEverShown) {
            m_IsGridMenuTipsEverShown = true;
        }
        
        // The swipe smart reminder is counted only once the regular swipe hint has been seen.
        // Example: a stored count of 5 leaves the flag off, and the next front/back switch makes
        // it 6 and turns the flag on. A stored 99 keeps it off for good.
        if (m_IsSwipeCameraTipsEverShown) {
            m_ModeChangeCount = settings.getInt("pref_camera_mode_change_count", 0);
            if (m_ModeChangeCount != 99) {
                if (m_ModeChangeCount > 5) {
                    m_ShowSwipeCameraSmartTips = true;
                }
            }
        }
        
        if (m_IsGridMenuTipsEverShown) {
            // Each initialization adds one launch unless the count is already 99. Example: a
            // stored 10 becomes 11 and is saved; since 11 > 10, the grid-menu smart reminder
            // becomes eligible.
            m_LaunchCount = settings.getInt("pref_camera_launch_count", 0);
            if (m_LaunchCount != 99) {
                m_LaunchCount++;
                settings.set("pref_camera_launch_count", m_LaunchCount);
                if (m_LaunchCount > 10) {
                    m_ShowGridMenuSmartTips = true;
                }
            }
        }
        
        // No popup exists yet, so the stop-recording hint cannot be showing.
        m_IsOneCamStopRecordingShowing = false;
        
        if (m_CaptureModeManager != null) {
            // Entering a Zoe capture mode asks for the next hint. Leaving one hides the one-camera
            // popup without marking a step as seen, which still recomputes and saves
            // m_OneCamState.
            m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new EventHandler<CaptureModeChangeEventArgs>()
            {
                @Override
                public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e)
                {
                    if (e.captureMode.isZoeMode.getValue()) {
                        showCameraQuickTips(true, false);
                    } else if (e.oldCaptureMode.isZoeMode.getValue()) {
                        showOneCamQuickTips(false, false);
                    }
                }
            });
        }
        
        // add ExpandableMenu changed listener to show the camera menu quicktips cuurently. 
        if (m_ExpandableMenuUI != null) {
            // Any expand or collapse re-runs the selection, because the settings and auto-selfie
            // hints are only chosen while the expandable menu is expanded.
            m_ExpandableMenuUI.isMenuExpanded.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
                {
                    showCameraQuickTips(true, false);
                }
            });
        }
        
        // add rotation listener to update the quicktips orientation.
        if (m_RotationManager != null) {
            // Re-orientation is not done inside this callback. It is deferred through
            // HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS, with a delay argument of 50 when system
            // rotation is allowed and 300 otherwise.
            m_RotationManager.rotation.addChangedCallback(new PropertyChangedCallback<UIRotation>()
            {
                @Override
                public void onPropertyChanged(Property<UIRotation> sender, PropertyChangedEventArgs<UIRotation> e)
                {
                    LOG.V(TAG, "CALLBACK rotation change");
                    //handle the rotation change after a delay
                    if(FeatureConfig.allowSystemRotate()) {
                        sendMessage(QuickTipsUI.this, QuickTipsUI.HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS, 50, true);
                    } else {
                        sendMessage(QuickTipsUI.this, QuickTipsUI.HANDLE_MSG_SHOW_SWIPE_CAMERA_QUICKTIPS, 300, true);
                    }
                }
            });
        }
        // add isShoppingSDKinitReady listener to show the shopping camera's quicktips cuurently.
        if(m_ShoppingCameraController != null) {
            m_ShoppingCameraController.isShoppingSDKinitReady.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                    // When the shopping SDK stops being ready, a barcode hint that is on screen is
                    // hidden without being marked seen. When the SDK becomes ready, the selection
                    // runs, because the shopping branch of showCameraQuickTips requires it.
                    if(e.newValue == false) {
                        if (m_CurrentQuickTips != null && m_CurrentQuickTips == m_ShoppingCameraBarCodeTips) {
                            if(m_CurrentQuickTips.isShowing()) {
                                showShoppingCameraBarcodeQuickTips(false, false);
                            }
                        }
                    } else {
                        showCameraQuickTips(true, false);
                    }
                }
            });
        }

        //dismiss the duo camera switch quicktips when the UFocus state changes
        if (m_UFocusController != null) {
            m_UFocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
                    @Override
                    public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> args) {                           
                        // The duo-camera switch hint fixes its text and variant from the UFocus
                        // state at build time. So any UFocus change hides a showing duo hint as
                        // user-dismissed, which stores the variant held in
                        // m_IsShowingDuoSwitchToTips as seen.
                        if(m_CurrentQuickTips != null && m_CurrentQuickTips == m_DuoCamSwitchTips) {
                            if(m_CurrentQuickTips.isShowing()) {
                                showDuoCamSwitchQuickTips(false, true);
                            }
                        }
                    }
                }
            );
        }
                
        if (m_ZoeController != null) {
            m_ZoeController.isSingleShotMode.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                    // Switching to single-shot while Zoe is active at STEP1 counts as finishing
                    // STEP1. The step is stored as seen and the sequence advances.
                    if (e.newValue != null && e.newValue) {
                        if (m_ZoeController.isZoeActive.getValue() && m_OneCamState == OneCamQuickTipsState.STEP1) {
                            showOneCamQuickTips(false, true);
                        }
                    }
                }
            });
            m_ZoeController.isRecordingMode.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                    // Recording has started in an active Zoe mode. When the capture mode is a Zoe
                    // mode, isRecordingMode is already true, so showCameraQuickTips(false, ...)
                    // routes to showStopRecordingQuickTips and clears the shared m_OneCamTips. The
                    // popup built next then carries the stop-recording text. At STEP2 or STEP3 the
                    // hide is passed as user-dismissed, which on that path also stores STEP3 and
                    // the stop-recording key as seen.
                    if (e.newValue && m_ZoeController.isZoeActive.getValue()) {
                        if (m_ZoeController.isRecordingMode.isTrue() && !m_IsOneCamStopRecordingEvenShown) {
                            if(m_OneCamState == OneCamQuickTipsState.STEP2 || m_OneCamState == OneCamQuickTipsState.STEP3) {
                                showCameraQuickTips(false,true);
                            }
                            else {
                                // dismiss the current quicktips first
                                showCameraQuickTips(false, false);
                            }
                            // Shows the stop-recording hint on the shared popup. If m_OneCamTips
                            // was not cleared above, the existing popup is reused with its earlier
                            // text.
                            showStopRecordingQuickTips(true, false);
                        } else if (m_ZoeController.isRecordingMode.isTrue() && m_IsOneCamStopRecordingEvenShown) {
                            if (m_OneCamState == OneCamQuickTipsState.STEP2 || m_OneCamState == OneCamQuickTipsState.STEP3) {
                                showCameraQuickTips(false, true);
                            } else {
                                showCameraQuickTips(false, false);
                            }
                        }
                        
                    } else {
                        // Recording has stopped or Zoe is inactive. The stop-recording popup is
                        // hidden as user-dismissed, which stores stop-recording and STEP3 as seen.
                        // At STEP2 or STEP3 the current step is closed the same way, and then the
                        // selection runs for whatever hint comes next.
                        showStopRecordingQuickTips(false, true);
                        if(m_OneCamState == OneCamQuickTipsState.STEP2 || m_OneCamState == OneCamQuickTipsState.STEP3) {
                            showCameraQuickTips(false, true);
                        }
                        showCameraQuickTips(true, false);
                    }
                }
            });
        }
        cameraActivity.isPhotoCaptureButtonPressed.addChangedCallback(new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                // On release of the photo button in Zoe multi-shot mode, when not recording and at
                // STEP2, STEP2 is treated as done and the sequence advances.
                if (!e.newValue) {
                    if (m_ZoeController != null 
                            && m_ZoeController.isZoeActive.getValue()
                            && m_ZoeController.isSingleShotMode.isFalse()
                            && !m_ZoeController.isRecordingMode.getValue()
                            && m_OneCamState == OneCamQuickTipsState.STEP2) {
                        showOneCamQuickTips(false, true);
                    }
                }
            }
        });
        
        // count camera switches for the swipe camera smart tips
        cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>() {
            @Override
            public void onPropertyChanged(Property<CameraType> sender, PropertyChangedEventArgs<CameraType> e) {
                // A switch counts only if it is to or from a front camera, the swipe hint has been
                // seen, and the counter has been read (it is not -1). Each counted switch is
                // saved, and the count stays frozen once it reaches 99.
                if ((e.newValue.isFrontCamera() || e.oldValue.isFrontCamera())
                        && m_IsSwipeCameraTipsEverShown) {
                    if (m_ModeChangeCount != -1) {
                        if (m_ModeChangeCount != 99) {
                            m_ModeChangeCount++;
                            getSettings().set("pref_camera_mode_change_count", m_ModeChangeCount);
                            if (m_ModeChangeCount > 5) {
                                m_ShowSwipeCameraSmartTips = true;
                            }
                        }
                    }
                }
            }
        });
        
        // switch camera carousel state listener
        if (m_SwitchCameraCarouselUI != null) {
            m_SwitchCameraCarouselUI.addPropertyChangedCallback(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, new com.htc.camera2.base.PropertyChangedCallback<UIState>() {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<UIState> key, PropertyChangeEventArgs<UIState> args) {//if user show switch camera carousel, will disable switch camera tips (set m_SwipeCameraTips null),and next time it will not be show
                    // Opening the carousel retires the swipe hint as seen and pins the counter at
                    // 99, so the smart reminder never returns; then every hint is hidden. Closing
                    // the carousel re-runs the selection.
                    if (args.newValue == UIState.Opened) {
                        showSwipeCameraQuickTips(false, true);
                        m_ModeChangeCount = 99;
                        getSettings().set("pref_camera_mode_change_count", m_ModeChangeCount);
                        showCameraQuickTips(false, false);
                    } else if (args.newValue == UIState.Closed) {
                        showCameraQuickTips(true, false);
                    }
                }
            });
        }
        
        // settings menu state listener
        cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
            @Override
            public void onPropertyChanged(Property<UIState> sender, PropertyChangedEventArgs<UIState> e) {
                // Both checks compare references. When no hint is current and the popup field is
                // null they also match, and the hide calls then store the settings and auto-selfie
                // keys as seen.
                if (m_CurrentQuickTips == m_SettingsTips) {//if user show settings tips, will disable settings tips (set m_SettingsTips null),and next time it will not be show
                    showSettingsQuickTips(false, true);
                }
                if (m_CurrentQuickTips == m_SettingsAutoSelfieTips) {
                    showSettingsAutoSelfieQuickTips(false, true);
                }
                
		        // Only closing the settings menu re-runs the selection; other state changes just
		        // take the settings hints down.
		        if (e.newValue == UIState.Closed) {
		            showCameraQuickTips(true, false);
		        }
            }
        });
        
        // camera menu state listener
        if (m_CameraMenuUI != null) {
            m_CameraMenuUI.cameraMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
                @Override
                public void onPropertyChanged(Property<UIState> sender, PropertyChangedEventArgs<UIState> e) {
                    
                    // The order matters here: the current hint is hidden first, and then the grid
                    // hint is retired as seen and the launch count is pinned at 99 and saved.
                    // Closing the menu is blocked while the activity pauses, so no popup is raised
                    // over a pausing screen.
                    if (e.newValue == UIState.Opened) {//if user show grid menu,will disable all the current tips show , and if grid menu tips showed , it will not be show next time(set m_GridMenuTips null)
                        showCameraQuickTips(false, false);
                        showGridMenuQuickTips(false, true);
                        m_LaunchCount = 99;
                        getSettings().set("pref_camera_launch_count", m_LaunchCount);
                    }
                    else {// quick tips are not shown while the activity is paused or pausing
                        if(!getCameraActivity().isActivityPaused.getValue() && !getCameraActivity().isActivityPausing.getValue()) {
                            showCameraQuickTips(true,false);
                        }
                    }

                }
            });
        } else {
            LOG.W(TAG, "initializeOverride() - Cannot find ICameraMenuUI");
        }
        
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {            
            @Override
            public void onPropertyChanged(Property<RecordingState> sender, PropertyChangedEventArgs<RecordingState> e) {

                // Hints are taken down as soon as recording is starting.
                if (e.newValue == RecordingState.Starting) {
                    showCameraQuickTips(false, false);
                } else if(e.newValue == RecordingState.Ready) {
                    if(e.oldValue == RecordingState.Preparing) {
                    }
                }
            }
        });
        
        // if user take picture ,will dismiss the quicktips
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> sender, PropertyChangedEventArgs<TakingPictureState> e) {
                // Taking a picture hides hints. When the picture state goes from Preparing to
                // Ready in a Zoe mode with steps left, the selection runs, so the next one-camera
                // step can appear.
                if (e.newValue == TakingPictureState.TakingPicture) {
                    showCameraQuickTips(false, false);
                } else if (e.newValue == TakingPictureState.Ready){
                    if (e.oldValue == TakingPictureState.Preparing) {
                        if (m_CaptureModeManager.captureMode.getValue().isZoeMode.getValue()
                                && m_OneCamState != OneCamQuickTipsState.END) {
                            showCameraQuickTips(true, false);                            
                        }
                    }
                }                
            }
        });
        
        // Pausing takes every popup down; see disableAllQuickTips for what that still persists.
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
                if(e.newValue) {
                    disableAllQuickTips();
                }
            }
        });
        
        // Deactivation takes every popup down in the same way as pausing.
        cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                disableAllQuickTips();
            }
        });
        
        //handle event EVENT_NEW_INTENT from camera
        cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                // A new intent re-reads every flag from system settings, so a reset made outside
                // this activity takes effect. The grid-menu and settings flags are not re-read
                // here.
                m_IsOneCamStep1EvenShown = !queryTipsNeverShown("com.htc.camera2.onecamera.step1");
                m_IsOneCamStep2EvenShown = !queryTipsNeverShown("com.htc.camera2.onecamera.step2");
                m_IsOneCamStep3EvenShown = !queryTipsNeverShown("com.htc.camera2.onecamera.step3");
                m_IsOneCamStep5EvenShown = !queryTipsNeverShown("com.htc.camera2.onecamera.step5");
                m_IsOneCamStopRecordingEvenShown = !queryTipsNeverShown("com.htc.camera2.onecamera.stoprecording");
                m_IsSwipeCameraTipsEverShown = !queryTipsNeverShown("com.htc.camera2.swipecamera"); 
                m_IsDuoCamSwitchToTipsEverShown = !queryTipsNeverShown("com.htc.camera2.duocameraswitchto");     
                m_IsDuoCamSwitchBackTipsEverShown = !queryTipsNeverShown("com.htc.camera2.duocameraswitchback");                          
                m_IsShoppingCameraBarCodeTipsEverShown = !queryTipsNeverShown("com.htc.camera2.shoppingcamera.barcode");
                m_IsSettingsAutoSelfieTipsEverShown = !queryTipsNeverShown("com.htc.camera2.settings.autoselfie");
                m_IsOneCamStopRecordingShowing = false;
                
                // Normal to reset the one camera state.
                if (!m_IsOneCamStep1EvenShown) {
                	// As in initializeOverride, an undismissed step1 restarts the sequence and the
                	// restart is saved.
                	m_OneCamState = OneCamQuickTipsState.STEP1;
                    setOneCamState(m_OneCamState);
                }
                
                // When both step1 and swipe read as never shown, the in-memory disabled list is
                // cleared, so later disableQuickTips calls write their keys again. The clear runs
                // after the queries above, so it also drops keys those queries just re-added.
                if (!m_IsOneCamStep1EvenShown && !m_IsSwipeCameraTipsEverShown) {
                    m_QuickTipsDisabledList.clear();
                }
            }
        });
        
        // Whenever isPreviewStarted enters true, the selection runs, which is what puts the first
        // hint on screen.
        legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true) {
            @Override 
            protected void onEnter() {
                showCameraQuickTips(true, false);
            }
        });
        
        // Handle orientation change event
        if(FeatureConfig.allowSystemRotate()){
            // Registered only when system rotation is allowed. A configuration change to landscape
            // or portrait re-shows hints if the swipe hint was taken down for an orientation
            // change, alongside the delayed HANDLE_MSG_SHOW_QUICKTIPS path.
            cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION, new com.htc.camera2.base.PropertyChangedCallback<Integer>() {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> args) {
                    // 2: landscape  1:portrait
                    if(args != null) {
                        if(args.newValue == Configuration.ORIENTATION_LANDSCAPE || args.newValue == Configuration.ORIENTATION_PORTRAIT ) {
                            LOG.V(TAG, "CALLBACK PROPERTY_CONFIGURATION_ORIENTATION change");
                            if(m_IsClosedByOrientationChange) {
                                showCameraQuickTips(true, false);
                            }
                        }
                    }
                }
            });
        }
    }
    
    @Override
    protected void deinitializeOverride()
    {
        // Destroy Property Owner
        Property.destroyAllProperties(propertyOwnerKey);
        // Properties registered under this component's owner key are released before the base
        // class tears down.
        super.deinitializeOverride();
    }
    
	private void rotationChanged(UIRotation newRotation, QuickTipPopup tips) 
    {
        rotationChanged(newRotation, tips, null);
    }
    
    /**
     * Maps the UI rotation to the byte code the popup's setOrientation takes: Portrait 1,
     * InversePortrait 3, InverseLandscape 2, Landscape 0. A null tips argument falls back to
     * m_CurrentQuickTips, and with no popup at all nothing happens. A non-null anchor selects the
     * two-argument setOrientation overload.
     */
    private void rotationChanged(UIRotation newRotation, QuickTipPopup tips, View anchor) 
    {
        byte orientation = 0;
        
        switch (newRotation) {
            case Portrait:
                orientation = 1;
                break;
                
            case InversePortrait:
                orientation = 3;
                break;
                
            case InverseLandscape:
                orientation = 2;
                break;
                
            case Landscape:
                orientation = 0;
                break;
        }
        
        if (tips == null) {
            tips = m_CurrentQuickTips;
        }
        
        if (tips != null) {
            if(anchor == null) {
                tips.setOrientation(orientation);
            } else {
                tips.setOrientation(orientation, anchor);
            }
        }
    }
    
    /**
     * Hides every popup with isDismissedByUser false, so no hint is stored as seen. Side effects
     * still apply: the one-camera step is recomputed and saved, and a pending grid or swipe smart
     * reminder is retired by pinning its counter at 99.
     */
    final void disableAllQuickTips() 
    {
        showOneCamQuickTips(false, false);
        showStopRecordingQuickTips(false, false);
        showGridMenuQuickTips(false, false);
        showSwipeCameraQuickTips(false, false);
        showDuoCamSwitchQuickTips(false, false);
        showSettingsQuickTips(false, false);
        showSettingsAutoSelfieQuickTips(false, false);
        showShoppingCameraBarcodeQuickTips(false, false);
    }
	
	/**
	 * Central selector. visible chooses show or hide, and isDismissedByUser is passed to whichever
	 * per-hint method is reached. The method returns early when the activity is idle, or when
	 * asked to show while the camera menu is open or while the current popup is already showing,
	 * so at most one hint is on screen. Hide requests are blocked only by the idle check.
	 */
	final void showCameraQuickTips(boolean visible, boolean isDismissedByUser) 
    {
        HTCCamera cameraActivity = getCameraActivity();
        //When the activity is idle, || When the Camera menu has already expanded, || painting the quiptips 
        if (cameraActivity.isIdle() ||
            (m_CameraMenuUI != null && m_CameraMenuUI.cameraMenuState.equals(UIState.Opened) && visible) ||(m_CurrentQuickTips != null && m_CurrentQuickTips.isShowing() && visible)) 
        {
            return;
        }

        IPanoramaPlusController panoramaController = getUIComponent(IPanoramaPlusController.class);
        // In a Zoe mode the one-camera sequence comes first: the stop-recording hint while
        // recording, otherwise the current step until END, and only then the grid and swipe hints.
        if (m_CaptureModeManager.captureMode.getValue().isZoeMode.getValue()) {
            // Simple Zoe skips steps 1 to 3, which are marked and stored as seen. The hide call
            // then moves m_OneCamState to END, and the user-dismissed stop-recording hide stores
            // that key as seen too. Selection therefore goes on to the grid and swipe hints.
            if (FeatureConfig.IsSimpleZoe()) {
                m_IsOneCamStep3EvenShown = true;
                m_IsOneCamStep2EvenShown = true;
                m_IsOneCamStep1EvenShown = true;
                disableQuickTips("com.htc.camera2.onecamera.step1");
                disableQuickTips("com.htc.camera2.onecamera.step2");
                disableQuickTips("com.htc.camera2.onecamera.step3");
                showOneCamQuickTips(false, false);
                showStopRecordingQuickTips(false, true);
            }
            // While recording, only the stop-recording hint is a candidate. Once it has been seen,
            // nothing is chosen and m_CurrentQuickTips keeps its previous value.
            if (m_ZoeController.isRecordingMode.isTrue()) {
                if (!m_IsOneCamStopRecordingEvenShown) {
                    showStopRecordingQuickTips(visible, isDismissedByUser); // for ZOE, show the stop recording tips
                }
            }
            else if (m_OneCamState != OneCamQuickTipsState.END){
                if(m_CaptureModeManager.captureMode.getValue().isZoeMode.getValue())
                {
                    showOneCamQuickTips(visible, isDismissedByUser);
                    // m_CurrentQuickTips takes the shared popup even on a hide, where that popup
                    // has just become null.
                    m_CurrentQuickTips = m_OneCamTips;
                } else {
                    showOneCamQuickTips(false, false);
                }
            }
            else if (m_IsGridMenuTipsEverShown && (!m_ShowGridMenuSmartTips || (m_CurrentQuickTips != null && m_CurrentQuickTips != m_GridMenuTips))) {
                // Same grid-then-swipe rule as the default branch below, used once the one-camera
                // sequence is at END.
                if (!m_IsSwipeCameraTipsEverShown || (m_ShowSwipeCameraSmartTips &&(m_CurrentQuickTips == null || m_CurrentQuickTips == m_CameraSwipeTips))) {
                    showSwipeCameraQuickTips(visible, isDismissedByUser);
                    m_CurrentQuickTips = m_CameraSwipeTips;
                }
            } else {
                showGridMenuQuickTips(visible, isDismissedByUser);
                m_CurrentQuickTips = m_GridMenuTips;
            }
        } 
        else if (m_CaptureModeManager.captureMode.getValue() instanceof ShoppingCaptureMode){
            if (m_ShoppingCameraController != null) {
                if (m_ShoppingCameraController.isShoppingSDKinitReady.getValue()) {
                    if (m_IsSwipeCameraTipsEverShown && (!m_ShowSwipeCameraSmartTips || (m_CurrentQuickTips != null && m_CurrentQuickTips != m_CameraSwipeTips))) {
                        if (!m_IsShoppingCameraBarCodeTipsEverShown ||(m_CurrentQuickTips != null && m_CurrentQuickTips == m_ShoppingCameraBarCodeTips)) {
                            showShoppingCameraBarcodeQuickTips(visible, isDismissedByUser);
                            m_CurrentQuickTips = m_ShoppingCameraBarCodeTips;
                        }
                    } else {
                        showSwipeCameraQuickTips(visible, isDismissedByUser);
                        m_CurrentQuickTips = m_CameraSwipeTips;
                    }
                }
            }
        } else if ((panoramaController != null && panoramaController.isPanoramaPlusActive.isTrue())
                || (m_SplitCaptureController != null && m_SplitCaptureController.isSplitCaptureActive.getValue())
                || (m_DualCameraController != null && m_DualCameraController.isDualCameraEnabled.getValue())) {
            //only grid menu and swipe camera tips under Panorama, Split capture and Dual camera
            if (m_IsGridMenuTipsEverShown && (!m_ShowGridMenuSmartTips || (m_CurrentQuickTips != null && m_CurrentQuickTips != m_GridMenuTips))) {
                // Under panorama plus, split capture or dual camera, only the grid and swipe hints
                // are candidates, chosen by the same rule as the default branch.
                if (!m_IsSwipeCameraTipsEverShown || (m_ShowSwipeCameraSmartTips &&(m_CurrentQuickTips == null || m_CurrentQuickTips == m_CameraSwipeTips))) {
                    showSwipeCameraQuickTips(visible, isDismissedByUser);
                    m_CurrentQuickTips = m_CameraSwipeTips;
                }
            } else {
                showGridMenuQuickTips(visible, isDismissedByUser);
                m_CurrentQuickTips = m_GridMenuTips;
            }
        }
        else {
                // The grid hint wins unless it has been seen and either no smart reminder is due
                // or another hint is current. Example: grid seen, m_ShowGridMenuSmartTips true and
                // nothing current makes the outer test false, so the grid hint is shown again as
                // the reminder. Once the grid hint is settled, the swipe hint follows by the same
                // pattern.
                if (m_IsGridMenuTipsEverShown && (!m_ShowGridMenuSmartTips || (m_CurrentQuickTips != null && m_CurrentQuickTips != m_GridMenuTips))) {
                    if (m_IsSwipeCameraTipsEverShown && (!m_ShowSwipeCameraSmartTips || (m_CurrentQuickTips != null && m_CurrentQuickTips != m_CameraSwipeTips))) {
                        // Duo hints are skipped when both variants have been seen. Otherwise
                        // showDuoCamSwitchQuickTips is tried, and a false return lets selection
                        // fall through to the settings hints. It returns false when the mode
                        // cannot switch, there is no UFocus controller, the variant was seen,
                        // there is no anchor, or the request is a hide.
                        if((m_IsDuoCamSwitchToTipsEverShown && m_IsDuoCamSwitchBackTipsEverShown) || !showDuoCamSwitchQuickTips(visible, isDismissedByUser)) {
                            // Settings hints require the expandable menu to be expanded. The plain
                            // settings hint comes first; after it, a front-camera mode gets the
                            // auto-selfie hint if that has not been seen.
                            if (m_ExpandableMenuUI.isMenuExpanded.getValue()) {
                                if (!m_IsSettingsTipsEverShown) {
                                    showSettingsQuickTips(visible, isDismissedByUser);
                                    m_CurrentQuickTips = m_SettingsTips;
                                } else {
                                    //if mode is front camera ,to show "auto face/voice capture" tips.
                                    if ((m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode)
                                            && !m_IsSettingsAutoSelfieTipsEverShown){
                                        showSettingsAutoSelfieQuickTips(visible, isDismissedByUser);
                                        m_CurrentQuickTips = m_SettingsAutoSelfieTips;
                                    }
                                }
                            }
                        } else {
                            // The duo switch hint is up, so it becomes the current popup.
                            m_CurrentQuickTips = m_DuoCamSwitchTips;
                        }
                    } else {
                        showSwipeCameraQuickTips(visible, isDismissedByUser);
                        m_CurrentQuickTips = m_CameraSwipeTips;
                    }
                } else {
                    showGridMenuQuickTips(visible, isDismissedByUser);
                    m_CurrentQuickTips = m_GridMenuTips;
                }
        }
    }
    
    /**
     * Shows the current step, or hides it and moves the sequence on. On a user dismiss the current
     * step is stored as seen, and if the shared popup was carrying the stop-recording hint, that
     * hint and STEP3 are stored as seen too. Without a user dismiss the step is only recomputed
     * from the flags. Example: at STEP2 a user dismiss sets the step2 flag, the next call returns
     * STEP3 if step3 is unseen, and ordinal 2 is saved.
     */
    final void showOneCamQuickTips(boolean visible, boolean isDismissedByUser) 
    { 
        if (visible) {
            showOneCamInfoQuickTips(visible, isDismissedByUser, m_OneCamState);
        } else{
            //If the quicktips is showed, then dismiss it.
            showOneCamInfoQuickTips(visible, isDismissedByUser, m_OneCamState);
            if (isDismissedByUser) {
               if (m_OneCamState == OneCamQuickTipsState.STEP1) {
                   m_IsOneCamStep1EvenShown = true;
                   disableQuickTips("com.htc.camera2.onecamera.step1");
                   m_OneCamState = nextOneCameraQuickTips(); 
               } else if (m_OneCamState == OneCamQuickTipsState.STEP2) {
                   m_IsOneCamStep2EvenShown = true;
                   disableQuickTips("com.htc.camera2.onecamera.step2");
                   m_OneCamState = nextOneCameraQuickTips(); 
               } else if (m_OneCamState == OneCamQuickTipsState.STEP3) {
                   m_IsOneCamStep3EvenShown = true;
                   disableQuickTips("com.htc.camera2.onecamera.step3");
                   m_OneCamState = nextOneCameraQuickTips(); 
               } else if (m_OneCamState == OneCamQuickTipsState.END) {
               }
                if (m_IsOneCamStopRecordingShowing) {
                    m_IsOneCamStopRecordingEvenShown = true;
                    disableQuickTips("com.htc.camera2.onecamera.stoprecording");
                    m_IsOneCamStopRecordingShowing = false;
                    m_IsOneCamStep3EvenShown = true; // skip STEP3
                    disableQuickTips("com.htc.camera2.onecamera.step3");
                    m_OneCamState = nextOneCameraQuickTips(); 
                }
            } else {
                m_OneCamState = nextOneCameraQuickTips();
            }
            
           this.setOneCamState(m_OneCamState);
        }
    }
    /**
     * Returns the first of steps 1 to 3 whose flag is still false, otherwise END. It never returns
     * STEP4 or STEP5.
     */
    private OneCamQuickTipsState nextOneCameraQuickTips() {
        if (!m_IsOneCamStep1EvenShown) {
            return OneCamQuickTipsState.STEP1;
        } else if (!m_IsOneCamStep2EvenShown) {
            return OneCamQuickTipsState.STEP2;
        } else if (!m_IsOneCamStep3EvenShown) {
            return OneCamQuickTipsState.STEP3;
        } else { 
            return OneCamQuickTipsState.END;
        }
    }
    
    /**
     * Builds the shared popup only while it is null, so its text comes from the step at build time
     * and does not change while the popup exists; for END the text stays empty. If the anchor is
     * not found, the popup is built but not shown. Hiding always clears both the popup and its
     * anchor, whether or not the popup was showing.
     */
    private void showOneCamInfoQuickTips(boolean visible, boolean isDismissedByUser, OneCamQuickTipsState step) 
    {
        if (visible) {
            HTCCamera cameraActivity = getCameraActivity();
            String narration = "";
            if (m_OneCamTips == null) {
                switch (step) {
                    case STEP1:
                        narration = cameraActivity.getString(2131296620);
                        break;
                    case STEP2:
                        narration = cameraActivity.getString(2131296621);
                        break;
                    case STEP3:
                        narration = cameraActivity.getString(2131296622);
                        break;
                    case STEP4:
                        narration = cameraActivity.getString(2131296623);
                        break;
                    case STEP5:
                        narration = cameraActivity.getString(2131296624);
                        break;
                    default:
                        break;
                }
    
                m_OneCamTips = new QuickTipPopup(cameraActivity);
                m_OneCamTips.setText(narration);
                m_OneCamTips.setExpandDirection(3);
                // A user dismiss stores the step as seen and then asks for the next hint, except
                // while recording, when the stop-recording hint takes over.
                m_OneCamTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showOneCamQuickTips(false, true);
                        if (m_ZoeController.isRecordingMode.isFalse()) {
                            showCameraQuickTips(true, false);
                        }
                    }
                });
                
                View cameraView = cameraActivity.findViewById(R.id.view_capture_container);
                // The anchor is looked up inside the capture container each time the popup is
                // rebuilt.
                m_OneCamAnchor = cameraView.findViewById(R.id.view_launch_menu_stub);
            }
            if (m_OneCamTips != null && !m_OneCamTips.isShowing()) {
                if (m_OneCamAnchor != null) {
                    LOG.V(TAG, "showOneCamInfoQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_OneCamTips, m_OneCamAnchor);
                    m_OneCamTips.showAsDropDown(m_OneCamAnchor, 0, 0);
                }
            }
        } else {
            if (m_OneCamTips != null && m_OneCamTips.isShowing()) {
                LOG.V(TAG, "showOneCamInfoQuickTips: dismiss quicktips");
                m_OneCamTips.dismiss();
            }
            m_OneCamTips = null;
            m_OneCamAnchor = null;
        }
    }
    
    /**
     * Uses the same m_OneCamTips as the step hints. If a step popup already exists it is shown
     * unchanged, which is why the isRecordingMode listener hides the step popup first.
     * m_IsOneCamStopRecordingShowing is set only once the popup is actually shown, and
     * showOneCamQuickTips reads it to know the shared popup carried this hint. A user hide stores
     * both stop-recording and STEP3 as seen.
     */
    final void showStopRecordingQuickTips(boolean visible, boolean isDismissedByUser) 
    {
        if (visible) {
            HTCCamera cameraActivity = getCameraActivity();
            if (m_OneCamTips == null) {
                String narration = cameraActivity.getString(2131296623);
                m_OneCamTips = new QuickTipPopup(cameraActivity);
                m_OneCamTips.setText(narration);
                m_OneCamTips.setExpandDirection(3);
                m_OneCamTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showStopRecordingQuickTips(false, true);
                        m_IsOneCamStopRecordingEvenShown = true;
                        disableQuickTips("com.htc.camera2.onecamera.stoprecording");
                    }
                });
                
                View cameraView = cameraActivity.findViewById(R.id.view_capture_container);
                m_OneCamAnchor = cameraView.findViewById(R.id.view_launch_menu_stub);
            }
            if (m_OneCamTips != null && !m_OneCamTips.isShowing()) {
                if (m_OneCamAnchor != null) {
                    LOG.V(TAG, "showStopRecordingQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_OneCamTips, m_OneCamAnchor);
                    m_OneCamTips.showAsDropDown(m_OneCamAnchor, 0, 0);
                    m_IsOneCamStopRecordingShowing = true;
                }
            }
        } else {
            if (m_OneCamTips != null && m_OneCamTips.isShowing()) {
                LOG.V(TAG, "showStopRecordingQuickTips: dismiss quicktips");
                m_OneCamTips.dismiss();
            }
            m_OneCamTips = null;
            m_OneCamAnchor = null;
            m_IsOneCamStopRecordingShowing = false;
            
            if (isDismissedByUser) {
                m_IsOneCamStopRecordingEvenShown = true;
                m_IsOneCamStep3EvenShown = true;
                disableQuickTips("com.htc.camera2.onecamera.step3");
                disableQuickTips("com.htc.camera2.onecamera.stoprecording");
            }
            
        }
    }
	/**
	 * On hide, a pending smart reminder is retired for good by pinning the launch count at 99 and
	 * saving it, whether or not the user dismissed it. Otherwise a counter still at -1 is read
	 * from settings.
	 */
	final void showGridMenuQuickTips(boolean visible, boolean isDismissedByUser) 
    {
        if (visible) {
        HTCCamera cameraActivity = getCameraActivity();
        if (m_GridMenuTips == null) {
                m_GridMenuTips = new QuickTipPopup(cameraActivity);
                m_GridMenuTips.setText(cameraActivity.getString(2131296617));
                m_GridMenuTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        // After a user dismiss the selection runs again, so the next hint in
                        // priority can follow.
                        showGridMenuQuickTips(false, true);
                        m_IsGridMenuTipsEverShown = true;
                        showCameraQuickTips(true, false);
                    }
                });
                
                View cameraView = cameraActivity.getCaptureUiContainer();
                m_GridMenuAnchor = cameraView.findViewById(R.id.view_menu_mode);
            }
            if (m_GridMenuTips != null && !m_GridMenuTips.isShowing()) {
                
                if (m_GridMenuAnchor != null) {
                    LOG.V(TAG, "showGridMenuQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_GridMenuTips, m_GridMenuAnchor);
                    m_GridMenuTips.showAsDropDown(m_GridMenuAnchor);    
                }
            }
        } else {            
            if (m_GridMenuTips != null && m_GridMenuTips.isShowing()) {
                LOG.V(TAG, "m_GridMenuTips: dismiss quicktips");
                m_GridMenuTips.dismiss();
            }
            m_GridMenuTips = null;
            m_GridMenuAnchor = null;
            if (isDismissedByUser) {
                m_IsGridMenuTipsEverShown = true;
                disableQuickTips("com.htc.camera2.gridmenu");
            }
            if (m_ShowGridMenuSmartTips) {
                CameraSettings settings = getSettings();
                m_LaunchCount = 99;
                settings.set("pref_camera_launch_count", m_LaunchCount);
                m_ShowGridMenuSmartTips = false;
            } else if (m_LaunchCount == -1) {
                m_LaunchCount = getSettings().getInt("pref_camera_launch_count", 0);
            }
        }
    }    

    /**
     * Shows the swipe hint centered on the capture container rather than anchored to a control.
     * With system rotation allowed, the layout depends on the current configuration, and a
     * mismatch with the UI rotation postpones the show. Without it, the image and orientation
     * simply follow the UI rotation. Hiding follows the grid hint's counter rules, using the
     * mode-change count.
     */
    final void showSwipeCameraQuickTips(boolean visible, boolean isDismissedByUser) 
    {
            if (visible) {
                m_IsClosedByOrientationChange = false;
                HTCCamera cameraActivity = getCameraActivity();
                if (m_CameraSwipeTips == null) {
                    m_CameraSwipeTips = new QuickTipPopup(cameraActivity);
                    m_CameraSwipeTips.setText(cameraActivity.getString(2131296612));

                    m_CameraSwipeTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        // a dismiss caused by an orientation change keeps the tips enabled
                        if (m_IsClosedByOrientationChange) {
                            LOG.V(TAG, "showSwipeCameraQuickTips OnDismiss Close by OrientationChange");
                        } else {
                            showSwipeCameraQuickTips(false, true);
                            m_IsSwipeCameraTipsEverShown = true;
                            showCameraQuickTips(true, false);
                        }
                    }
                });
            }
            if ((m_CameraSwipeTips != null) && !m_CameraSwipeTips.isShowing()) {
                LOG.V(TAG, "showSwipeCameraQuickTips: show quicktips");
                UIRotation rotationCurr = getUIRotation();
                if(FeatureConfig.allowSystemRotate()) {
                    try {
                        int orientation = getCameraActivity().getResources().getConfiguration().orientation;
                        // If the UI rotation and the system configuration disagree, for example a
                        // landscape UI rotation while the configuration reports portrait, nothing
                        // is shown. The show is retried through HANDLE_MSG_SHOW_QUICKTIPS with a
                        // 700 delay argument.
                        if((rotationCurr.isLandscape() && orientation != Configuration.ORIENTATION_LANDSCAPE)
                                || (!rotationCurr.isLandscape() && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                            LOG.V(TAG,"showSwipeCameraQuickTips UI and system orientation is not match");
                            m_IsClosedByOrientationChange = true;
                            sendMessage(this, HANDLE_MSG_SHOW_QUICKTIPS, 700, true);
                        }
                        else if(rotationCurr.isLandscape()) {
                            LOG.V(TAG, "showSwipeCameraQuickTips Landscape");            
                            Point realPoint = new Point();
                                                
                            Display currDisplay = cameraActivity.getWindowManager().getDefaultDisplay();
                            if(currDisplay == null) {
                                LOG.E(TAG, "showSwipeCameraQuickTips: currDisplay is null");
                            } else {
                                currDisplay.getRealSize(realPoint);
                                // The offset is half the difference of the real display
                                // dimensions, after integer division. Example: a real size of 1080
                                // by 1920 gives (1080 - 1920) / 2 = -420, whose absolute value is
                                // 420, so the popup sits at centre offset (420, -420).
                                int dismissDelta = Math.abs((realPoint.x - realPoint.y) / 2);
                                
                                m_CameraSwipeTips.setImage(cameraActivity.getResources().getDrawable(2130837757));
                                
                                // A deviceOrientation of 90 selects InverseLandscape (code 2); any
                                // other value selects Landscape (code 0).
                                if(rotationCurr.deviceOrientation == 90) {
                                    rotationChanged(UIRotation.InverseLandscape, m_CameraSwipeTips);
                                } else {
                                    rotationChanged(UIRotation.Landscape, m_CameraSwipeTips);
                                }
                                m_CameraSwipeTips.showAtLocation(cameraActivity.getCaptureUiContainer(), Gravity.CENTER, dismissDelta, dismissDelta * (-1));
                            }
                        } else {
                            LOG.V(TAG, "showSwipeCameraQuickTips Portrait");
                            m_CameraSwipeTips.setImage(cameraActivity.getResources().getDrawable(2130837756));
                            
                            // In portrait, a deviceOrientation of 180 selects InverseLandscape and
                            // any other value selects Landscape, the same two codes as the
                            // landscape branch.
                            if(rotationCurr.deviceOrientation == 180) {
                                rotationChanged(UIRotation.InverseLandscape, m_CameraSwipeTips);
                            } else {
                                rotationChanged(UIRotation.Landscape, m_CameraSwipeTips);
                            }
                            m_CameraSwipeTips.showAtLocation(cameraActivity.getCaptureUiContainer(), Gravity.CENTER, 0, 0);
                        }
                    } catch (Exception e) {
                        // Any failure while measuring or showing is only logged; the hint stays
                        // off screen until the next selection.
                        LOG.E(TAG, "showSwipeCameraQuickTips: Exception:" , e);
                    }
                    
                } else {
                    if(rotationCurr.isLandscape()) {
                        m_CameraSwipeTips.setImage(cameraActivity.getResources().getDrawable(2130837757));
                    } else {
                        m_CameraSwipeTips.setImage(cameraActivity.getResources().getDrawable(2130837756));
                    }
                    rotationChanged(rotationCurr, m_CameraSwipeTips);
                    m_CameraSwipeTips.showAtLocation(cameraActivity.getCaptureUiContainer(), Gravity.CENTER, 0, 0);
                } 
                
            }
        } else {            
            if ((m_CameraSwipeTips != null) && m_CameraSwipeTips.isShowing()) {
                LOG.V(TAG, "showSwipeCameraQuickTips: dismiss quicktips");
                m_CameraSwipeTips.dismiss();
            }
            m_CameraSwipeTips = null;
            if (isDismissedByUser) {
                m_IsSwipeCameraTipsEverShown = true;
                disableQuickTips("com.htc.camera2.swipecamera");
            }
            if (m_ShowSwipeCameraSmartTips) {
                CameraSettings settings = getSettings();
                m_ModeChangeCount = 99;
                settings.set("pref_camera_mode_change_count", m_ModeChangeCount);
                m_ShowSwipeCameraSmartTips = false;
            } else if (m_ModeChangeCount == -1) {
                m_ModeChangeCount = getSettings().getInt("pref_camera_mode_change_count", 0);
            }
        }
    }
    
    /**
     * Returns true when the switch hint is showing after the call and false otherwise, which tells
     * showCameraQuickTips whether to fall through. The UFocus state picks the variant: inactive
     * gives the switch-to hint and active the switch-back hint, each only while its flag is false.
     * m_IsShowingDuoSwitchToTips remembers the variant so the hide path stores the right key.
     */
    final boolean showDuoCamSwitchQuickTips(boolean visible, boolean isDismissedByUser)
    {
        CaptureMode captureMode = null;
        if (visible) {
            if(m_CaptureModeManager != null)
                captureMode = m_CaptureModeManager.captureMode.getValue();
            // Check capture mode
            if(!(captureMode instanceof IDuoCameraEmbeddedCaptureMode) || !captureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA).booleanValue())
                return false;
            
            // Check UFocus
            if(m_UFocusController == null)
            {
                LOG.E(TAG, "showDuoCamSwitchQuickTips() - No IUFocusController interface");
                return false;
            }
            boolean isUFocusActive = m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE).booleanValue();
            if(!isUFocusActive)
            {
                if(m_IsDuoCamSwitchToTipsEverShown)
                    return false;
                m_IsShowingDuoSwitchToTips = true;
            }
            else
            {
                if(m_IsDuoCamSwitchBackTipsEverShown)
                    return false;
                m_IsShowingDuoSwitchToTips = false;
            }
            // Prepare popup window
            HTCCamera cameraActivity = getCameraActivity();
            // The anchor is looked up on every show request, and a missing anchor returns false
            // before any popup is built.
            View anchor = cameraActivity.getCaptureUiContainer().findViewById(R.id.trails_selfie_btn_container);
            if(anchor == null)
            {
                LOG.E(TAG, "showDuoCamSwitchQuickTips() - No anchor view");
                return false;
            }
            if (m_DuoCamSwitchTips == null) {
                m_DuoCamSwitchTips = new QuickTipPopup(cameraActivity);
                // The text is fixed at build time from the UFocus state. The UFocus listener hides
                // the popup on any state change, so the next show rebuilds it with matching text.
                m_DuoCamSwitchTips.setText(cameraActivity.getString(isUFocusActive ? 2131296615 : 2131296614));
                m_DuoCamSwitchTips.setExpandDirection(4);
                m_DuoCamSwitchTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showDuoCamSwitchQuickTips(false, true);
                        // isUFocusActive is captured from the call that built the popup.
                        if(isUFocusActive)
                            m_IsDuoCamSwitchBackTipsEverShown = true;
                        else
                            m_IsDuoCamSwitchToTipsEverShown = true;
                        showCameraQuickTips(true,false);
                    }
                });
            }
            // A popup that is already showing still returns true without being shown again.
            if (!m_DuoCamSwitchTips.isShowing()) {
                LOG.V(TAG, "showDuoCamSwitchQuickTips() - show quicktips");
                rotationChanged(getUIRotation(), m_DuoCamSwitchTips, anchor);
                m_DuoCamSwitchTips.showAsDropDown(anchor);
            }
            return true;
        } else {            
            if (m_DuoCamSwitchTips != null && m_DuoCamSwitchTips.isShowing()) {
                LOG.V(TAG, "showDuoCamSwitchQuickTips() - dismiss quicktips");
                m_DuoCamSwitchTips.dismiss();
            }
            m_DuoCamSwitchTips = null;
            
            if (isDismissedByUser) {
                if(m_IsShowingDuoSwitchToTips) {
                    m_IsDuoCamSwitchToTipsEverShown = true;
                    disableQuickTips("com.htc.camera2.duocameraswitchto");
                } else {
                    m_IsDuoCamSwitchBackTipsEverShown = true;
                    disableQuickTips("com.htc.camera2.duocameraswitchback");
                }
            }
            return false;
        }
    }
	
	final void showSettingsQuickTips(boolean visible, boolean isDismissedByUser) 
    {
        if (visible) {
            HTCCamera cameraActivity = getCameraActivity();
            if (m_SettingsTips == null) {
                m_SettingsTips = new QuickTipPopup(cameraActivity);
                m_SettingsTips.setText(cameraActivity.getString(2131296609));
                m_SettingsTips.setExpandDirection(1);
                m_SettingsTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showSettingsQuickTips(false, true);
                        m_IsSettingsTipsEverShown = true;
                        showCameraQuickTips(true, false);
                    }
                });
                // The anchor is the expandable menu's icon container at index 6, looked up when
                // the popup is built. If it is null, nothing is shown.
                m_SettingsAnchor = m_ExpandableMenuUI.getIconViewContainer(6);
            }
            if (m_SettingsTips != null && !m_SettingsTips.isShowing()) {
                if (m_SettingsAnchor != null) {
                    LOG.V(TAG, "showSettingsQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_SettingsTips, m_SettingsAnchor);
                    m_SettingsTips.showAsDropDown(m_SettingsAnchor);
                }
            }
        } else {            
            if (m_SettingsTips != null && m_SettingsTips.isShowing()) {
                LOG.V(TAG, "showSettingsQuickTips: dismiss quicktips");
                m_SettingsTips.dismiss();
            }
            m_SettingsTips = null;
            m_SettingsAnchor = null;
            if (isDismissedByUser) {
                m_IsSettingsTipsEverShown = true;
                disableQuickTips("com.htc.camera2.settings");
            }
        }
    }
	
	final void showSettingsAutoSelfieQuickTips(boolean visible, boolean isDismissedByUser) 
    {
        if (visible) {
            HTCCamera cameraActivity = getCameraActivity();
            IVoiceHfmClient mHfmClient = cameraActivity.getComponentManager().getComponent(IVoiceHfmClient.class);
            boolean isVoiceCaptureSupported = false;
            if (mHfmClient != null) {
                isVoiceCaptureSupported = mHfmClient.getProperty(IVoiceHfmClient.PROPERTY_IS_VOICE_CAPTURE_SUPPORTED);
            }
            // When voice capture or auto face capture is unsupported, the hint is stored as seen
            // without ever being shown, and the selection re-runs. Because the flag is now true,
            // that re-run does not pick this hint again.
            boolean isAutoSelfieSupported = isVoiceCaptureSupported && AutoFaceCaptureController.isSupported(getCameraActivity());
            //if voice capture or face capture is not supported, disable this pref quicktips.
            if(!isAutoSelfieSupported) {
                disableQuickTips("com.htc.camera2.settings.autoselfie");
                m_IsSettingsAutoSelfieTipsEverShown = true;
                showCameraQuickTips(true, false);
                return;
            }
            if (m_SettingsAutoSelfieTips == null) {
                m_SettingsAutoSelfieTips = new QuickTipPopup(cameraActivity);
                m_SettingsAutoSelfieTips.setText(cameraActivity.getString(2131296608));
                m_SettingsAutoSelfieTips.setExpandDirection(1);
                m_SettingsAutoSelfieTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showSettingsAutoSelfieQuickTips(false, true);
                        m_IsSettingsAutoSelfieTipsEverShown = true;
                        showCameraQuickTips(true, false);
                    }
                });
                // Shares m_SettingsAnchor with the plain settings hint; each hide path of either
                // hint clears it.
                m_SettingsAnchor = m_ExpandableMenuUI.getIconViewContainer(6);
            }
            if (m_SettingsAutoSelfieTips != null && !m_SettingsAutoSelfieTips.isShowing()) {
                if (m_SettingsAnchor != null) {
                    LOG.V(TAG, "showSettingsAutoSelfieQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_SettingsAutoSelfieTips, m_SettingsAnchor);
                    m_SettingsAutoSelfieTips.showAsDropDown(m_SettingsAnchor);
                }
            }
        } else {            
            if (m_SettingsAutoSelfieTips != null && m_SettingsAutoSelfieTips.isShowing()) {
                LOG.V(TAG, "showSettingsAutoSelfieQuickTips: dismiss quicktips");
                m_SettingsAutoSelfieTips.dismiss();
            }
            m_SettingsAutoSelfieTips = null;
            m_SettingsAnchor = null;
            if (isDismissedByUser) {
                m_IsSettingsAutoSelfieTipsEverShown = true;
                disableQuickTips("com.htc.camera2.settings.autoselfie");
            }
        }
    }
	
    /**
     * Builds the popup once, joining two strings with a newline as its text. The anchor is looked
     * up on every show request; without it nothing is shown, though the popup object stays built
     * for a later call.
     */
    final void showShoppingCameraBarcodeQuickTips(boolean visible, boolean isDismissedByUser){
        LOG.V(TAG, "showShoppingCameraBarcodeQuickTips visible:" + visible + ", isDismissedbyUser:" + isDismissedByUser);
        if (visible) {
            HTCCamera cameraActivity = getCameraActivity();
            if (m_ShoppingCameraBarCodeTips == null) {
                m_ShoppingCameraBarCodeTips = new QuickTipPopup(cameraActivity);
                String quickTipstext = cameraActivity.getString(2131296841) 
                        +"\n" + cameraActivity.getString(2131296840);
                m_ShoppingCameraBarCodeTips.setText(quickTipstext);
                m_ShoppingCameraBarCodeTips.setExpandDirection(3);
                m_ShoppingCameraBarCodeTips.setOnUserDismissListener(new com.htc.lib1.cc.widget.quicktips.a() {
                    
                    @Override
                    public void onDismiss() {
                        showShoppingCameraBarcodeQuickTips(false, true);
                        m_IsShoppingCameraBarCodeTipsEverShown = true;
                        showCameraQuickTips(true,false);
                    }
                });
            }
               
            View anchor = cameraActivity.getCaptureUiContainer().findViewById(R.id.hot_icon_button);
            if(anchor == null) {
                LOG.E(TAG, "showShoppingCameraBarcodeQuickTips() - No anchor view");
                return;
            }
            
            if (m_ShoppingCameraBarCodeTips != null && !m_ShoppingCameraBarCodeTips.isShowing()) {
                if (anchor != null) {
                    LOG.V(TAG, "showShoppingCameraBarcodeQuickTips: show quicktips");
                    rotationChanged(getUIRotation(), m_ShoppingCameraBarCodeTips, anchor);
                    m_ShoppingCameraBarCodeTips.showAsDropDown(anchor);      
                }
            }           
        } else {     
            if (m_ShoppingCameraBarCodeTips != null && m_ShoppingCameraBarCodeTips.isShowing()) {
                LOG.V(TAG, "ShoppingCameraBarCodeTips: dismiss quicktips");
                m_ShoppingCameraBarCodeTips.dismiss();
            }
            m_ShoppingCameraBarCodeTips = null;
            if (isDismissedByUser) {
                m_IsShoppingCameraBarCodeTipsEverShown = true;
                disableQuickTips("com.htc.camera2.shoppingcamera.barcode");
            }           
        }
    }
	
	/**
	 * Writes the key's flag through HtcWrapSettings.System only while the key is absent from
	 * m_QuickTipsDisabledList. The key is added before the write, so if the write throws
	 * SecurityException and the write-settings permission dialog is shown instead, later calls for
	 * that key do not retry.
	 */
	final void disableQuickTips(String componentKeyString)
    {        
        if (!m_QuickTipsDisabledList.contains(componentKeyString)) {
            m_QuickTipsDisabledList.add(componentKeyString);
            LOG.V(TAG, "disableQuickTips for " + componentKeyString);
            ContentResolver resolver = getCameraActivity().getContentResolver();
            try {
                HtcWrapSettings.System.disableQuickTipFlag(resolver, componentKeyString);
            } catch (SecurityException e) {
                PermissionUtil.buildWriteSettingsPermissionDialog(getCameraActivity());
            }
        }
    }

    /**
     * Returns the system flag for the key. A false result counts as disabled and is recorded in
     * m_QuickTipsDisabledList, so disableQuickTips skips that key. Callers negate the result to
     * get their ever-shown flags.
     */
    final boolean queryTipsNeverShown(String componentKeyString) 
    {
        boolean result = HtcWrapSettings.System.getQuickTipFlag(getCameraActivity().getContentResolver(), componentKeyString);
        if (!result && !m_QuickTipsDisabledList.contains(componentKeyString)) {
            m_QuickTipsDisabledList.add(componentKeyString);
        }
        LOG.V(TAG, "queryTipsNeverShown() - result is " + result + " for " + componentKeyString);
        return result;
    }
    
    /**
     * Reads the saved ordinal, defaulting to STEP1's. A stored value outside 0 to 5 makes the
     * values() lookup throw.
     */
    private OneCamQuickTipsState getOneCamState() {
        int state = getSettings().getInt("pref_one_cam_quicktips_state", OneCamQuickTipsState.STEP1.ordinal());
        return OneCamQuickTipsState.values()[state];
    }
    
    /**
     * Saves the step by its ordinal, the form getOneCamState reads back.
     */
    final void setOneCamState(OneCamQuickTipsState step) {
        getSettings().set("pref_one_cam_quicktips_state", step.ordinal());
    }
}
