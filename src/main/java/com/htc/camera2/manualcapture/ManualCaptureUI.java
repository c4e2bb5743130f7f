/*
 * Runs the manual capture controls: seek-bar toggle buttons for focus, shutter, ISO, exposure and
 * white balance, plus a custom scene selector, kept in step with a ManualCaptureController that is
 * reached only through numbered messages. enter() builds the views once, links to the controller,
 * restores the last progresses from Settings and takes handles on the flash controller and the
 * capture UI block manager; exit() tells the controller to stop and hands back the flash, capture
 * UI block and capture bar handles it still holds. Value lists arrive from the controller in
 * messages 1000 to 1004, and until they do, a progress index cannot be turned into an MModeData.
 * Each seek bar change updates the current value, persists a progress and value-string pair and
 * sends the value back, with -1 meaning auto throughout. Activity property callbacks show, hide,
 * enable and disable the controls, and long shutter values drive a countdown on the capture bar.
 */
package com.htc.camera2.manualcapture;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.FlashProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.Settings;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.manualcapture.CustomSceneToggleButton.CustomScene;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ColorMultiplyDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ManualCaptureUI extends ServiceCameraComponent implements IManualCaptureController
{
    /// Values used
    private boolean      IS_UI_LOCK_ON_LANDSCAPE             = false;
    /**
     * Used only in setupUI's padding formula: six icon widths are taken from the free screen width
     * and the remainder is split into MAX_TOGGLE_BUTTON_NUM + 4 = 10 equal parts.
     */
    private final int    MAX_TOGGLE_BUTTON_NUM               = 6;

    /**
     * Each setting's value list comes from the controller in messages 1000 to 1004, and a seek bar
     * progress is an index into it, with -1 meaning auto. A list is null until its message
     * arrives, so the update and apply methods check for null before indexing.
     */
    private List<MModeData>         m_FocusDatas;
    private FocusToggleButton       m_FocusToggleButton;
    /**
     * Holds the MModeData for the chosen progress, or AUTO_VALUE at -1. This object, not the
     * index, is what gets sent to the controller, and its toString() is persisted next to the
     * progress.
     */
    private MModeData               m_CurrentFocusData      = MModeData.AUTO_VALUE;

    private List<MModeData>         m_ShutterDatas;
    private ShutterToggleButton     m_ShutterToggleButton;
    private MModeData               m_CurrentShutterData    = MModeData.AUTO_VALUE;

    private List<MModeData>         m_ISODatas;
    private ISOToggleButton         m_ISOToggleButton;
    private MModeData               m_CurrentISOData        = MModeData.AUTO_VALUE;

    private List<MModeData>         m_ExposureDatas;
    private ExposureToggleButton    m_ExposureToggleButton;
    /**
     * Unlike the other four settings, exposure falls back to ZERO_VALUE. This is what
     * updateExposureValue assigns at progress -1 and what the isZero() check in
     * updateISOButtonStatus looks for.
     */
    private MModeData               m_CurrentExposureData   = MModeData.ZERO_VALUE;

    private List<MModeData>         m_WBDatas;
    private WBToggleButton          m_WBToggleButton;
    private MModeData               m_CurrentWBData         = MModeData.AUTO_VALUE;

    private CustomSceneToggleButton m_CustomSceneToggleButton;
    private List<CustomScene>       m_CustomSceneList;

    /**
     * Created once in setupUI and given to all five seek bar buttons; pressing auto on any of them
     * switches the scene selector to its custom state.
     */
    private ToggleSeekBarButton.AutoButtonPressedCallback   m_AutoButtonPressedCallback;
    private ToggleSeekBarButton.SeekBarExpandedChangedCallback m_SeekBarExpandedChangedCallback       = null;

    private View                    m_ManualButtonContainer;

    /// State
    private int                     m_Flags                 = 0x0000;
    /**
     * Becomes true only at the end of setupUI, after every button has been looked up; methods that
     * touch buttons before then check this flag or a null button instead.
     */
    private boolean                 m_IsSetupUI             = false;
    /**
     * True while showControls has shown the base layout; both show and hide test it, so each acts
     * only on a real change.
     */
    private boolean                 m_IsShow                = false;
    private int                     m_RotationInDegree;
    /**
     * Set by message 1035 and cleared in exit. Message 1035 and the Ready picture state each
     * enable the buttons only when the other condition also holds.
     */
    private boolean                 m_IsControllerReady    = false;
    /**
     * Records the last enableToggleButtons or disableToggleButtons call. The ISO and exposure
     * status checks re-enable their button only while this is true, so disabling during a capture
     * is not undone by them.
     */
    private boolean                 m_IsButtonEnabled      = false;
    /**
     * Set from message 1010; while true, a manual focus progress switches the focus seek bar's
     * light-on mode off.
     */
    private boolean                 m_IsFocusManualOnly    = false;
    /**
     * Set, together with m_Flags, when enter() cannot link to the controller; message 1034 then
     * calls enter again with those flags and resets both.
     */
    private boolean                 m_NeedToRetry          = false;
    /**
     * Reported by message 1021; updateExposureButtonValue computes its shutter-based EV text only
     * while this is true.
     */
    private boolean                 m_IsNonZSLManualMode   = false;
    /**
     * Comes from message 1015 and stays 0.0 until then. Shutter values above it disable flash in
     * updateShutterValue and give a positive EV in updateExposureButtonValue.
     */
    private double                  m_ShutterNonZSLThreshold;

    /// Controller
    private ManualCaptureController m_Controller;

    /// Components
    private IExpandableMenuUI m_ExpandableMenuUI;
    private IProcessingDialogManager m_ProcessingDialogManager;
    private IToastManager m_ToastManager;
    private IFlashController m_FlashController;
    private FlashProvider m_FlashProvider;
    private ICaptureBar m_CaptureBar;
    private ICaptureUIBlockManager m_CaptureUIBlockManager;
    private ICaptureModeManager m_CaptureModeManager;

    /// Handle
    private Handle m_ProcessingDialogHandle;
    /**
     * Each of these handles is non-null only while this class holds a change made in another
     * component. It is passed back to undo that change and then set to null; exit and
     * onFinishShutterCountDown walk them this way.
     */
    private Handle m_FlashProviderHandle;
    private Handle m_FlashDisabledHandle;
    private Handle m_CaptureUIBlockHandle;
    private Handle m_ToastHandle;
    private Handle m_CaptureBarVisibilityHandle;
    private Handle m_CaptureBarHighlightHandle;
    private Handle m_CaptureBarIconHandle;
    private Handle m_CaptureBarIndicatorHandle;

    /// CaptureBar settings
    private ColorMultiplyDrawable m_CaptureButtonPressedDrawable;
    private CaptureBarIndicatorDrawable m_CaptureBarIndicatorDrawable;
    private CaptureBarIconDrawable m_CaptureBarIconDrawable;
    /**
     * Whole shutter units left in the capture countdown: the floor of the shutter value at the
     * start, decremented on every 1030 message.
     */
    private int m_CaptureBarShutterCountDown;
    /**
     * Parity of the starting count. A tick whose count has the same parity shows the timer
     * highlighted, so the highlight is on at the start and alternates on each tick.
     */
    private int m_CaptureBarHightlightReminder;

    /**
     * Flash provider that enter() installs while manual capture is active. It offers only Off and
     * On and maps any requested mode onto those two. When deactivated it writes an Auto flash
     * setting back to CameraSettings, unless the user set a mode in between.
     */
    private static class ManualFlashProvider extends FlashProvider{

        public ManualFlashProvider(HTCCamera cameraActivity) {
            super(cameraActivity);
        }
        private FlashMode originalFlashMode;
        /**
         * Only Auto is remembered. For any other setting the field keeps its value, which after a
         * deactivation or a user choice is null, so nothing is written back later.
         */
        private void backupOriginalFlashMode(FlashMode original){
            if(original == FlashMode.Auto)
                originalFlashMode = original;
        }
        @Override
        public List<FlashMode> getAllSupportedFlashMode() {
            List<FlashMode> supportedList = new ArrayList<FlashMode>();
            supportedList.add(FlashMode.Off);
            supportedList.add(FlashMode.On);
            return supportedList;
        }

        @Override
        public FlashMode getNextFlashMode() {
            // On gives Off; any other current mode, Off included, gives On.
            return getProperty(PROPERTY_FLASH_MODE) == FlashMode.On
                    ? FlashMode.Off
                    : FlashMode.On;
        }

        @Override
        protected boolean onActivated(FlashProvider previousProvider) {
            // Backup
            FlashMode flashModeFromSettings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).flashMode.getValue();
            // Read before super.onActivated, so the backup reflects the setting in force before
            // this provider took over.
            backupOriginalFlashMode(flashModeFromSettings);

            return super.onActivated(previousProvider);
        }

        @Override
        protected void onDeactivated() {
            // Restore
            restoreOriginalFlashMode();
            // Cleared right after restoring, so a later deactivation without a fresh Auto backup
            // writes nothing.
            resetOriginalFlashMode();

            super.onDeactivated();
        }

        @Override
        protected boolean onSetFlashMode(FlashMode flashMode) {
            // New flashMode set by user, clean original flashMode
            resetOriginalFlashMode();
            return super.onSetFlashMode(flashMode);
        }
        private void resetOriginalFlashMode(){
            if(originalFlashMode != null) {
                LOG.V(TAG, "resetOriginalFlashMode()");
                originalFlashMode = null;
            }
        }

        private void restoreOriginalFlashMode(){
            if(originalFlashMode != null) {
                LOG.V(TAG, "restoreOriginalFlashMode()");
                CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
                settings.flashMode.setValue(originalFlashMode);
            }
        }

        @Override
        protected FlashMode toValidFlashMode(FlashMode flashMode){
            // On and Torch become On; everything else, Auto for example, becomes Off. Only the two
            // modes listed by getAllSupportedFlashMode come out.
            return (flashMode != FlashMode.On && flashMode != FlashMode.Torch)
                    ? FlashMode.Off
                    : FlashMode.On;
        }
    }

    /**
     * Picks the settings key pair and the value list used in getProgressFromSettings and
     * setProgressToSettings.
     */
    private enum ManualType {
        Focus,
        Shutter,
        ISO,
        Exposure,
        WhiteBalance,
        ;
    }

    static
    {
        // Runs at class load, so these keys are registered with Settings before any instance reads
        // or writes them. Each manual setting has a progress key and a value key, plus the last
        // scene id key and three scene slots.
        Settings.addPrivateKeys(new String[]
                {
                        "pref_exposure_progress",
                        "pref_exposure_value",
                        "pref_focus_progress",
                        "pref_focus_value",
                        "pref_iso_progress",
                        "pref_iso_value",
                        "pref_shutter_progress",
                        "pref_shutter_value",
                        "pref_wb_progress",
                        "pref_wb_value",
                        "pref_custom_scene_last_id",
                        "pref_custom_scene_1",
                        "pref_custom_scene_2",
                        "pref_custom_scene_3",
                });
    }

    /**
     * Turns off automatic inflation and message logging and sets the base layout id. The views
     * themselves are looked up later in setupUI, the first time enter() runs.
     */
    ManualCaptureUI(HTCCamera cameraActivity){
        super("Manual Capture UI", true, cameraActivity, false);

        // Disable auto inflating view
        disableAutoInflateView();

        // Set layout ID
        this.setBaseLayoutId(R.id.manual_capture_view);

        // Disable message logs
        this.disableMessageLogs();

        m_SeekBarExpandedChangedCallback  = null;

        // Read once here. In setupUI it makes the custom scene button take button_width as its
        // width instead of button_height as its height, and later orientation requests do not
        // change it.
        IS_UI_LOCK_ON_LANDSCAPE = (cameraActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // Apply settings from last time
    private void applyLastSettings(){

        // Focus data null means the controller's value lists have not arrived. In that case
        // setFocusSeekBarMax and its siblings restore the progress from settings themselves when
        // the lists come.
        if(m_FocusDatas == null)
            return;

        // Starts with the focus seek bar's light-on mode enabled; a later message 1010 with arg1 1
        // can switch it off again.
        m_IsFocusManualOnly = false;
        m_FocusToggleButton.setSeekBarLightOnEnabled(true);
        // Each setting is read back through the progress/value check in getProgressFromSettings,
        // so a stale index turns into -1 (auto) instead of a wrong value.
        int progress = getProgressFromSettings(ManualType.Shutter);

        LOG.V(TAG, "applyLastSettings() - Get shutter progress from settings:", progress);
        m_ShutterToggleButton.setProgress(progress);
        // Refreshes the long-exposure indicator from m_CurrentShutterData right after the shutter
        // button is set, before the other four settings.
        updateCaptureBarIndicator();

        progress = getProgressFromSettings(ManualType.Focus);
        LOG.V(TAG, "applyLastSettings() - Get focus progress from settings:", progress);
        m_FocusToggleButton.setProgress(progress);

        progress = getProgressFromSettings(ManualType.ISO);
        LOG.V(TAG, "applyLastSettings() - Get iso progress from settings:", progress);
        m_ISOToggleButton.setProgress(progress);

        progress = getProgressFromSettings(ManualType.Exposure);
        LOG.V(TAG, "applyLastSettings() - Get exposure progress from settings:", progress);
        m_ExposureToggleButton.setProgress(progress);

        progress = getProgressFromSettings(ManualType.WhiteBalance);
        LOG.V(TAG, "applyLastSettings() - Get white balance progress from settings:", progress);
        m_WBToggleButton.setProgress(progress);
    }

    /**
     * Turns a scene into button progresses. A scene built from strings has its indices looked up
     * by title once and is then flagged bSetByProgress, so later calls reuse the numbers. The
     * scene id is stored as the last one, and EVENT_CUSTOM_SCENE_CHANGED is raised before any
     * button changes.
     */
    private void applyCustomSceneSettings(CustomScene customScene, boolean bShowAllSeekbar){
        if(customScene ==null)
        {
            LOG.V(TAG, "applyCustomSceneSettings() - Invalid parameters");
        }
        else
        {
            if(customScene.bSetByProgress ==false)
            {
                // A title not found in the list, or the string AUTO, gives -1, so that setting
                // becomes auto.
                customScene.nProgress_WhiteBalance = getProgressFromString(m_WBDatas, customScene.strProgress_WhiteBalance);
                customScene.nProgress_Exposure     = getProgressFromString(m_ExposureDatas, customScene.strProgress_Exposure);
                customScene.nProgress_ISO          = getProgressFromString(m_ISODatas, customScene.strProgress_ISO);
                customScene.nProgress_Shutter      = getProgressFromString(m_ShutterDatas, customScene.strProgress_Shutter);
                customScene.nProgress_Focus        = getProgressFromString(m_FocusDatas, customScene.strProgress_Focus);
                customScene.bSetByProgress        = true;
            }

            setLastSceneToSettings(customScene);

            LOG.V(TAG, "applyCustomSceneSettings() - scene:", customScene.strSceneName);

            raiseEvent(IManualCaptureController.EVENT_CUSTOM_SCENE_CHANGED, EventArgs.EMPTY);
            // IDs 0 and 5 record the selection only and leave the buttons as they are. enter()
            // maps the same two IDs to the selector's default item and its custom state.
            if(customScene.nSceneID == 5 || customScene.nSceneID== 0){
                LOG.V(TAG, "applyCustomSceneSettings() - not apply scene values");
            }else {
                int progress = customScene.nProgress_Shutter;
                LOG.V(TAG, "applyCustomSceneSettings() - Get shutter progress from settings:", progress);
                m_ShutterToggleButton.setProgress(progress);
                // The seek bar is shown only for a manual value; -1 (auto) hides it.
                m_ShutterToggleButton.setSeekBarVisible(progress != -1);

                progress = customScene.nProgress_Focus;
                LOG.V(TAG, "applyCustomSceneSettings() - Get focus progress from settings:", progress);
                m_FocusToggleButton.setProgress(progress);
                m_FocusToggleButton.setSeekBarVisible(progress != -1);

                progress = customScene.nProgress_ISO;
                LOG.V(TAG, "applyCustomSceneSettings() - Get iso progress from settings:", progress);
                m_ISOToggleButton.setProgress(progress);
                m_ISOToggleButton.setSeekBarVisible(progress != -1);

                progress = customScene.nProgress_Exposure;
                LOG.V(TAG, "applyCustomSceneSettings() - Get exposure progress from settings:", progress);
                m_ExposureToggleButton.setProgress(progress);
                m_ExposureToggleButton.setSeekBarVisible(progress != -1);

                progress = customScene.nProgress_WhiteBalance;
                LOG.V(TAG, "applyCustomSceneSettings() - Get white balance progress from settings:", progress);
                m_WBToggleButton.setProgress(progress);
                m_WBToggleButton.setSeekBarVisible((progress != -1) ? true : false);
            }

        }
    }

    /**
     * Needs the buttons from setupUI and before that only logs. enter and the new-intent and reset
     * callbacks call it before changing progresses.
     */
    private void collapseAllSeekBars(){
        LOG.V(TAG, "collapseAllSeekBars()");
        if(m_IsSetupUI == true){
            m_FocusToggleButton.collapse();
            m_ShutterToggleButton.collapse();
            m_ISOToggleButton.collapse();
            m_ExposureToggleButton.collapse();
            m_WBToggleButton.collapse();
        }
        else{
            LOG.V(TAG, "collapseAllSeekBars() m_IsSetupUI is false");
        }
    }

    /**
     * Expands each seek bar that holds a manual progress and collapses each one at -1. The checks
     * are nested in the order focus, shutter, ISO, exposure, white balance, so a null button also
     * skips every button after it. Any exception is logged and not rethrown.
     */
    private void collapseUnusedSeekBars(){
        if(m_IsSetupUI == true){
            try{
                LOG.V(TAG, "collapseUnusedSeekBars()");
                if(m_FocusToggleButton==null)
                    LOG.V(TAG, "collapseUnusedSeekBars() m_FocusToggleButton is null");
                else{
                    if(-1 ==m_FocusToggleButton.getProgress()) // auto value
                        {m_FocusToggleButton.collapse();}
                    else
                        {m_FocusToggleButton.expand();}

                    if(m_ShutterToggleButton==null)
                        LOG.V(TAG, "collapseUnusedSeekBars() m_ShutterToggleButton is null");
                    else{
                        if(-1 ==m_ShutterToggleButton.getProgress()) // auto value
                            {m_ShutterToggleButton.collapse();}
                        else
                            {m_ShutterToggleButton.expand();}

                        if(m_ISOToggleButton==null)
                            LOG.V(TAG, "collapseUnusedSeekBars() m_ISOToggleButton is null");
                        else{
                            if(-1 ==m_ISOToggleButton.getProgress()) // auto value
                                {m_ISOToggleButton.collapse();}
                            else
                                {m_ISOToggleButton.expand();}

                            if(m_ExposureToggleButton==null)
                                LOG.V(TAG, "collapseUnusedSeekBars() m_ExposureToggleButton is null");
                            else{
                                if(-1 ==m_ExposureToggleButton.getProgress()) // auto value
                                    {m_ExposureToggleButton.collapse();}
                                else
                                    {m_ExposureToggleButton.expand();}

                                if(m_WBToggleButton==null)
                                    LOG.V(TAG, "collapseUnusedSeekBars() m_WBToggleButton is null");
                                else
                                    if(-1 ==m_WBToggleButton.getProgress()) // auto value
                                    {m_WBToggleButton.collapse();}
                                else
                                    {m_WBToggleButton.expand();}
                            }
                        }
                    }
                }
            }
            catch(Exception err){
                LOG.E(TAG, "collapseUnusedSeekBars() exception: ", err);
            }
        }
        else{
            LOG.V(TAG, "collapseUnusedSeekBars() m_IsSetupUI is false");
        }
    }

    /**
     * Order matters. Views are set up first because collapsing, disabling and restoring all touch
     * the buttons. PROPERTY_IS_MANUAL_CAPTURE_ENABLED is set before linking, so a later message
     * 1034 passes its enabled check and can retry this call. The buttons stay disabled until the
     * controller answers with 1035.
     */
    public void enter(int flags)
    {
        LOG.V(TAG, "enter()");
        // Setup UI
        setupUI();

        // Collapse all seek bars
        collapseAllSeekBars();

        // Disable toggle buttons
        disableToggleButtons();

        // Notify enabled
        setReadOnlyProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED, true);

        // Send message to enable manual controller
        if(this.linkToController())
        {
            this.sendMessage(m_Controller, 1001);

            // Close all expanded menu
            if(m_ExpandableMenuUI != null)
                m_ExpandableMenuUI.closeExpandableMenu(true);

            // Show controls
            if(getCameraActivity().settingsMenuState != null && getCameraActivity().settingsMenuState.equals(UIState.Closed))
                this.showControls();

            // Apply last settings
            this.applyLastSettings();

            // Set manual flash provider
            if(m_FlashController != null)
                m_FlashProviderHandle = m_FlashController.setFlashProvider(m_FlashProvider, 0);

            // Lock capture UI
            if(m_CaptureUIBlockManager != null)
                m_CaptureUIBlockHandle = m_CaptureUIBlockManager.blockCaptureUI("Manual Capture UI", 0);

            // Get last custom scene and apply settings to buttons
            if(m_CustomSceneToggleButton != null)
            {
                // Restores the scene selector from the stored last id: 0 selects the default item,
                // 5 the custom state, and any other id is looked up as a saved scene.
                int nLastSceneID = this.getLastCutomSceneIDFromSteeings();
                LOG.V(TAG, "LastSceneID ", nLastSceneID);
                if(nLastSceneID == 0)
                    m_CustomSceneToggleButton.setToDefaultItem();
                else if(nLastSceneID == 5)
                    m_CustomSceneToggleButton.setCustomState();
                else
                    m_CustomSceneToggleButton.setSelectedCustomScene(nLastSceneID);
            }
            // Collapse or expand seek bars depending on their progress
            collapseUnusedSeekBars();
        }
        else
        {
            LOG.E(TAG, "enter() - Cannot link to controller");
            // The flags are kept so message 1034 can replay this call once the controller can be
            // found.
            m_NeedToRetry = true;
            m_Flags = flags;
        }
    }

    /**
     * Undoes enter step by step. The controller is told to stop, the controls are hidden and touch
     * focus is turned off. Then every handle still held on the flash controller, capture UI block
     * manager and capture bar is handed back and cleared. Each handle is checked on its own
     * because enter may not have taken it, or a finished capture may already have returned it.
     */
    public void exit(int flags)
    {
        LOG.V(TAG, "exit()");
        // Send message to disable manual controller
        if(this.linkToController())
            this.sendMessage(m_Controller, 1002);
        else
            LOG.E(TAG, "exit() - Cannot link to controller");
        // Cleared even when the controller was not reached, so the buttons are only re-enabled
        // after a fresh 1035 message.
        m_IsControllerReady = false;
        // Hide controls
        this.hideControls();

        // Disable touch focus
        getCameraActivity().enableTouchFocus(false);

        // Enable flash
        if(m_FlashDisabledHandle != null){
            // Flash that was disabled for a long shutter value is re-enabled before the manual
            // provider is removed.
            m_FlashController.enableFlash(m_FlashDisabledHandle);
            m_FlashDisabledHandle = null;
        }

        // Restore flash provider
        if(m_FlashProviderHandle != null){
            m_FlashController.restoreFlashProvider(m_FlashProviderHandle, 0);
            m_FlashProviderHandle = null;
        }

        // Unlock capture UI
        if(m_CaptureUIBlockHandle != null){
            m_CaptureUIBlockManager.unblockCaptureUI(m_CaptureUIBlockHandle);
            m_CaptureUIBlockHandle = null;
        }

        // Restore CaptureBar visibility and capture icon
        if(m_CaptureBarHighlightHandle != null){
            m_CaptureBar.hideRecordingTimer(m_CaptureBarHighlightHandle);
            m_CaptureBarHighlightHandle = null;
        }
        if(m_CaptureBarIconHandle != null){
            m_CaptureBar.restoreCaptureIcon(m_CaptureBarIconHandle);
            m_CaptureBarIconHandle = null;
        }
        if(m_CaptureBarIndicatorHandle != null){
            m_CaptureBar.hideIndicator(m_CaptureBarIndicatorHandle);
            m_CaptureBarIndicatorHandle = null;
        }
        if(m_CaptureBarVisibilityHandle != null){
            m_CaptureBar.restoreCaptureBarVisibility(m_CaptureBarVisibilityHandle);
            m_CaptureBarVisibilityHandle = null;
        }

        // Notify enable changed
        this.setReadOnlyProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED, false);
    }

    /**
     * Reads the stored progress and clamps it to the current list. It keeps the progress only if
     * the stored value string still equals that entry's toString(); otherwise the result is -1
     * (auto). Example: progress 3 stored with value string A, but entry 3 now prints B, so -1 is
     * returned. A missing value string keeps the clamped progress.
     */
    private int getProgressFromSettings(ManualType type) {
        int lastProgress = -1;
        switch (type) {
            case Focus:
                lastProgress = getSettings().getInt("pref_focus_progress", -1);
                lastProgress = normalizeProgress(m_FocusDatas, lastProgress);
                if (lastProgress != -1) {
                    String focusValue = m_FocusDatas.get(lastProgress).toString();
                    String focusValueFromSettings = getSettings().getString("pref_focus_value");
                    if (focusValueFromSettings != null) {
                        if (!focusValueFromSettings.equals(focusValue)) {
                            lastProgress = -1;
                        }
                    }
                }
                break;
            case Shutter:
                lastProgress = getSettings().getInt("pref_shutter_progress", -1);
                lastProgress = normalizeProgress(m_ShutterDatas, lastProgress);
                if (lastProgress != -1) {
                    String shutterValue = m_ShutterDatas.get(lastProgress).toString();
                    String shutterValueFromSettings = getSettings().getString("pref_shutter_value");
                    if (shutterValueFromSettings != null) {
                        if (!shutterValueFromSettings.equals(shutterValue)) {
                            lastProgress = -1;
                        }
                    }
                }
                break;
            case ISO:
                lastProgress = getSettings().getInt("pref_iso_progress", -1);
                lastProgress = normalizeProgress(m_ISODatas, lastProgress);
                if (lastProgress != -1) {
                    String isoValue = m_ISODatas.get(lastProgress).toString();
                    String isoValueFromSettings = getSettings().getString("pref_iso_value");
                    if (isoValueFromSettings != null) {
                        if (!isoValueFromSettings.equals(isoValue)) {
                            lastProgress = -1;
                        }
                    }
                }
                break;
            case Exposure:
                lastProgress = getSettings().getInt("pref_exposure_progress", -1);
                lastProgress = normalizeProgress(m_ExposureDatas, lastProgress);
                if (lastProgress != -1) {
                    String exposureValue = m_ExposureDatas.get(lastProgress).toString();
                    String exposureValueFromSettings = getSettings().getString("pref_exposure_value");

                    if (exposureValueFromSettings != null) {
                        if (!exposureValueFromSettings.equals(exposureValue)) {
                            lastProgress = -1;
                        }
                    }
                }
                break;
            case WhiteBalance:
                lastProgress = getSettings().getInt("pref_wb_progress", -1);
                lastProgress = normalizeProgress(m_WBDatas, lastProgress);
                if (lastProgress != -1) {
                    String wbValue = m_WBDatas.get(lastProgress).toString();
                    String wbValueFromSettings = getSettings().getString("pref_wb_value");
                    if (wbValueFromSettings != null) {
                        if (!wbValueFromSettings.equals(wbValue)) {
                            lastProgress = -1;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return lastProgress;
    }

    /**
     * Clamps to the range -1 to size-1 and returns -1 when the list is null. Example: with size 5,
     * 9 becomes 4 and -3 becomes -1. An empty list gives -1 for any input.
     */
    private int normalizeProgress(List<MModeData> datas, int progress){
        int Ret = -1;
        if (datas != null){
            if (progress > datas.size()-1){
                progress = datas.size()-1;
            }else if (progress < -1) {
                progress = -1;
            }
            Ret = progress;
        }
        return Ret;
    }
    /**
     * Finds the first entry whose title equals strValue. The string AUTO and titles not in the
     * list both give -1, and a null list gives -1 with a warning. It is the reverse of
     * getPropString.
     */
    private int getProgressFromString(List<MModeData> datas, String strValue){
        int nRet = -1;
        if(datas == null){
            LOG.W(TAG, "getProgressFromString() datas is null");
        }else{
                if(strValue.equals("AUTO")){

                }else{
                    for(int i=0;i < datas.size();i++){
                        if(datas.get(i).getTitle().equals(strValue)){
                                nRet = i;
                                break;
                            }
                        }
                    if(nRet == -1){
                        LOG.W(TAG, "getProgressFromString() "+strValue+" is not found");
                    }
                    }
                }
        return nRet;
    }

    /**
     * -1 gives AUTO and a valid index gives that entry's title. An out-of-range index or a null
     * list gives an empty string. Example: with titles A, B, C, index 1 gives B and index 5 gives
     * an empty string.
     */
    private String getPropString(List<MModeData> datas, int nProgress){
        String strRet = "";

        if(nProgress==-1){
            strRet  = "AUTO";
        }else{
            if(datas != null) {
                if(nProgress >=0 && nProgress < datas.size())
                    strRet  = datas.get(nProgress).getTitle();
                else
                    LOG.W(TAG, "getPropString() wrong nProgree");
            }
        }
        return strRet;
    }
    /**
     * These four public getters turn a progress into display text through getPropString with the
     * matching value list.
     */
    public String getWBString(int nProgress){
        return getPropString(m_WBDatas,nProgress);
    }
    public String getEVString(int nProgress){
        return getPropString(m_ExposureDatas,nProgress);
    }
    public String getISOString(int nProgress){
        return getPropString(m_ISODatas,nProgress);
    }
    public String getShutterSpeedString(int nProgress){
        return getPropString(m_ShutterDatas,nProgress);
    }

    /**
     * Stores the index and the entry's toString() together; getProgressFromSettings later drops
     * the index if the value no longer matches.
     */
    private void setProgressToSettings(ManualType type, int progress, String value) {
        switch (type) {
            case Focus:
                getSettings().set("pref_focus_progress", progress);
                getSettings().set("pref_focus_value", value);
                break;
            case Shutter:
                getSettings().set("pref_shutter_progress", progress);
                getSettings().set("pref_shutter_value", value);
                break;
            case ISO:
                getSettings().set("pref_iso_progress", progress);
                getSettings().set("pref_iso_value", value);
                break;
            case Exposure:
                getSettings().set("pref_exposure_progress", progress);
                getSettings().set("pref_exposure_value", value);
                break;
            case WhiteBalance:
                getSettings().set("pref_wb_progress", progress);
                getSettings().set("pref_wb_value", value);
                break;
            default:
                break;
        }
    }
    /**
     * Reads the id written by setCustomSceneToSettings or setLastSceneToSettings.
     */
    private int getLastCutomSceneIDFromSteeings(){
        return getSettings().getInt("pref_custom_scene_last_id");
    }

    /**
     * Reads the three scene slots in order and returns only those that are present and split into
     * seven fields, so the list has zero to three entries.
     */
    private List<CustomScene> getCutomScenesFromSettings()
    {
        List<CustomScene> listRet = new ArrayList<CustomScene>();
        CustomScene customScene = null;
        String strCustomscene = getSettings().getString("pref_custom_scene_1");

        if(strCustomscene !=null){

            customScene = decodeCustomSceneString(strCustomscene);
            if(customScene !=null)
            {
                LOG.V(TAG, "getCutomScenesFromSettings() got CUSTOM_SCENE_1");
                listRet.add(customScene);
            }
        }
        strCustomscene = getSettings().getString("pref_custom_scene_2");
        if(strCustomscene !=null){

            customScene = decodeCustomSceneString(strCustomscene);
            if(customScene !=null)
            {
                LOG.V(TAG, "getCutomScenesFromSettings() got CUSTOM_SCENE_2");
                listRet.add(customScene);
            }
        }
        strCustomscene = getSettings().getString("pref_custom_scene_3");
        if(strCustomscene !=null){
            customScene = decodeCustomSceneString(strCustomscene);
            if(customScene !=null)
            {
                LOG.V(TAG, "getCutomScenesFromSettings() got CUSTOM_SCENE_3");
                listRet.add(customScene);
            }
        }
        return listRet;
    }

    /**
     * Always records the id as the last scene. Only IDs 20, 21 and 22 are also written, to slots
     * 1, 2 and 3, which is where getCutomScenesFromSettings reads them back.
     */
    private void setCustomSceneToSettings(CustomScene customScene)
    {
        if(customScene != null){
            getSettings().set("pref_custom_scene_last_id", customScene.nSceneID);
            LOG.V(TAG, "setCustomSceneToSettings() ", customScene.strSceneName);
            switch(customScene.nSceneID)
            {
                // Custom scene 1
                case 20:
                    getSettings().set("pref_custom_scene_1", encodeCustomSceneString(customScene));
                    break;

                // Custom scene 2
                case 21:
                    getSettings().set("pref_custom_scene_2", encodeCustomSceneString(customScene));
                    break;

                // Custom scene 3
                case 22:
                    getSettings().set("pref_custom_scene_3", encodeCustomSceneString(customScene));
                    break;

                default:
                    LOG.V(TAG, "setCustomSceneToSettings() SceneId can not save");
                    break;
            }

        }
    }

    /**
     * Stores only the id, so applying a scene does not rewrite its saved slot.
     */
    private void setLastSceneToSettings(CustomScene customScene){
        if(customScene != null){
            LOG.V(TAG, "setCustomSceneToSettings() ", customScene.nSceneID, " name:", customScene.strSceneName);
            getSettings().set("pref_custom_scene_last_id", customScene.nSceneID);
        }
    }

    /**
     * Produces seven comma-separated fields: id, save date, then white balance, exposure, ISO,
     * shutter and focus progress. Example: scene 20 with only exposure 4 and shutter 7 manual
     * gives 20,<date>,-1,4,-1,7,-1. The date pattern used when saving contains no comma, so
     * decoding splits back into seven parts.
     */
    public String encodeCustomSceneString(CustomScene customScene)
    {
        String strRet =  String.format("%d,%s,%d,%d,%d,%d,%d",
                        customScene.nSceneID,
                        customScene.strSaveDate,
                        customScene.nProgress_WhiteBalance ,
                        customScene.nProgress_Exposure,
                        customScene.nProgress_ISO,
                        customScene.nProgress_Shutter,
                        customScene.nProgress_Focus
                        );
        LOG.V(TAG, "encodeCustomSceneString() strRet:", strRet);
        return strRet;
    }

    /**
     * Inverse of encodeCustomSceneString. A null string gives null, and any count other than seven
     * fields gives null with a warning. Name and nWBDrawID are not stored, so they come back as a
     * single space and 0. A non-numeric field makes Integer.valueOf throw NumberFormatException,
     * which is not caught here.
     */
    public CustomScene decodeCustomSceneString(String strSetting)
    {
        CustomScene Ret = null;
        String[] SplitData = null;
        if(strSetting==null) Ret = null;
        else
        {
            SplitData = strSetting.split(",");
            if(SplitData.length != 7){
                LOG.W(TAG, "decodeCustomSceneString() string format is wrong");
            }
            else{
                Ret = new CustomScene(
                            Integer.valueOf(SplitData[0]),     // nSceneID
                            " ",                              // strSceneName
                            0,                                // nWBDrawID
                            SplitData[1],                     // strSaveDate
                            Integer.valueOf(SplitData[2]).intValue(),                    // nProgress_WhiteBalance
                            Integer.valueOf(SplitData[3]).intValue(),                    // nProgress_Exposure
                            Integer.valueOf(SplitData[4]).intValue(),                    // nProgress_ISO
                            Integer.valueOf(SplitData[5]).intValue(),                    // nProgress_Shutter
                            Integer.valueOf(SplitData[6]).intValue()                     // nProgress_Focus
                            );
            }
        }
        return Ret;
    }

    /**
     * IDs 1000 to 1004 arriving here carry a seek bar maximum in arg1 and the value list in obj.
     * They are separate from the IDs this class sends to the controller, even where the numbers
     * coincide. 1030 is the countdown tick this class posts to itself.
     */
    @Override
    protected void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            // Update focus seek bar max
            case 1000:
                // msg.obj is cast without a check; a list of another type fails later, when its
                // entries are read as MModeData.
                this.setFocusSeekBarMax(msg.arg1, (List<MModeData>)msg.obj);
                break;

            // Update shutter seek bar max
            case 1001:
                this.setShutterSeekBarMax(msg.arg1, (List<MModeData>)msg.obj);
                break;

            // Update iso seek bar max
            case 1002:
                this.setISOSeekBarMax(msg.arg1, (List<MModeData>)msg.obj);
                break;

            // Update exposure seek bar max
            case 1003:
                this.setExposureSeekBarMax(msg.arg1, (List<MModeData>)msg.obj);
                break;

            // Update white balance seek bar max
            case 1004:
                this.setWBSeekBarMax(msg.arg1, (List<MModeData>)msg.obj);
                break;

            // Focus support level changed
            case 1010:{
                if(m_IsSetupUI == false)
                    break;

                switch(msg.arg1){
                    // Manual focus only
                    case 1:{
                        m_IsFocusManualOnly = true;
                        // Light-on mode is switched off only when focus is already manual; at auto
                        // it is left unchanged.
                        if(m_FocusToggleButton.getProgress()>-1)
                           m_FocusToggleButton.setSeekBarLightOnEnabled(false);
                        break;
                    }
                    // Auto and manual focus
                    case 2:{
                        m_IsFocusManualOnly = false;
                        m_FocusToggleButton.setSeekBarLightOnEnabled(true);
                        break;
                    }
                    default:
                        break;
                }

            }   break;
            // Update focus seek bar progress
            case 1011:
                // Only update focus progress when no manual focus settings
                if(m_IsSetupUI == false)
                    break;
                // A manual focus chosen by the user is never overwritten by values reported
                // through this message.
                if(m_FocusToggleButton.getProgress() != -1)
                    break;

                int progress = msg.arg1;
                m_FocusToggleButton.setProgress(progress);
                this.updateFocusValue(progress);
                break;

            // Update non-ZSL shutter threshold
            case 1015:
                // obj must be a Double. The threshold then drives flash disabling in
                // updateShutterValue and the EV text in updateExposureButtonValue.
                m_ShutterNonZSLThreshold = (Double)msg.obj;
                break;

            // Capture started
            case 1020:
                this.onCaptureStarted();
                break;

            // obj must be a Boolean. The EV text is refreshed only when switching into non-ZSL
            // mode, not when leaving it.
            case 1021:
                // Complete to switch to non-ZSL for manual mode
                m_IsNonZSLManualMode = (Boolean)msg.obj;

                // Update EV value on button
                if(m_IsNonZSLManualMode)
                    this.updateExposureButtonValue();
                break;

            // Enable/Disable flashlight
            case 1025:
                // Ignored while manual capture is off or no flash controller exists.
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED) || m_FlashController == null)
                    break;

                // Enable
                if(msg.arg1 == 1 && m_FlashDisabledHandle != null){
                    // arg1 1 re-enables flash only if this class had disabled it, and arg1 0
                    // disables it only if it is not disabled already, so repeated messages change
                    // nothing.
                    LOG.V(TAG, "Enable flashlight");
                    m_FlashController.enableFlash(m_FlashDisabledHandle);
                    m_FlashDisabledHandle = null;
                    break;
                }

                // Disable
                if(msg.arg1 == 0 && m_FlashDisabledHandle == null){
                    LOG.V(TAG, "Disable flashlight");
                    m_FlashDisabledHandle = m_FlashController.disableFlash();
                }
                break;

            // Capture CountDown Updated
            case 1030:
                this.onUpdateShutterCountDown();
                break;

            // Enable UI
            case 1034:
                // Replays a failed enter(). That call already set
                // PROPERTY_IS_MANUAL_CAPTURE_ENABLED, so this check passes unless exit ran in
                // between.
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    break;
                // Enable if needed
                if(m_NeedToRetry){
                    enter(m_Flags);
                    m_Flags = 0;
                    m_NeedToRetry = false;
                }
                break;

            // Manual controller ready
            case 1035:
                // Marks the controller ready. The buttons are enabled now only if no capture is
                // underway; otherwise the takingPictureState callback enables them when the state
                // returns to Ready. The capture UI block taken in enter is released here too.
                m_IsControllerReady = true;
                if(getCameraActivity().takingPictureState.equals(TakingPictureState.Ready))
                    enableToggleButtons();
                // Unlock capture UI
                if(m_CaptureUIBlockHandle != null){
                    m_CaptureUIBlockManager.unblockCaptureUI(m_CaptureUIBlockHandle);
                    m_CaptureUIBlockHandle = null;
                }
                break;
            // Update exposure button value
            case 1036:
                 // obj must be a Float; updateExposureButtonString ignores null.
                 if(msg != null)
                     this.updateExposureButtonString((Float)msg.obj);
                break;

            // Save custom scene
            case 1037:
                LOG.V(TAG, "MSG_SAVE_CUSTOM_SCENE ");
                if(m_ShutterToggleButton !=null &&
                        m_FocusToggleButton !=null &&
                        m_ExposureToggleButton!=null &&
                        m_WBToggleButton !=null &&
                        m_ISOToggleButton !=null
                        )
                {
                    // arg1 0, 1 and 2 map to scene ids 20, 21 and 22. Any other value leaves the
                    // id at 0; the scene is then still added to the selector but not written to
                    // settings.
                    int nSaveSceneID = msg.arg1;
                    String strSaveDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                        if(m_CustomSceneToggleButton !=null)
                        {
                            int nCustomID = 0;
                            if(nSaveSceneID ==0)
                                nCustomID = 20;
                            else if(nSaveSceneID ==1)
                                nCustomID = 21;
                            else if(nSaveSceneID ==2)
                                nCustomID = 22;

                            // Captures the current progress of all five buttons, -1 for each one
                            // on auto.
                            m_CustomSceneToggleButton.addCustomScene(nCustomID, strSaveDate,
                                                            m_WBToggleButton.getProgress(),
                                                            m_ExposureToggleButton.getProgress(),
                                                            m_ISOToggleButton.getProgress(),
                                                            m_ShutterToggleButton.getProgress(),
                                                            m_FocusToggleButton.getProgress());
                            m_CustomSceneToggleButton.hideAddButton();
                            m_CustomSceneToggleButton.setSelectedItem(nCustomID);
                            if(nCustomID != 0)
                                setCustomSceneToSettings(m_CustomSceneToggleButton.getCustomSceneByID(nCustomID));
                        }else
                            LOG.W(TAG, "MSG_SAVE_CUSTOM_SCENE m_CustomSceneToggleButton is null");

                }
                else{
                    LOG.W(TAG, "MSG_SAVE_CUSTOM_SCENE toggle button is not reay");
                }

                break;
            // Apply custom scene
            case 1038:
                // obj must be a CustomScene; null is logged and skipped.
                CustomScene customScene = (CustomScene)msg.obj;
                if(customScene ==null)
                    LOG.W(TAG, "MSG_APPLY_CUSTOM_SCENE customScene is null");
                else
                    applyCustomSceneSettings(customScene, false);
                break;
            // Show/hide custom scene panel
            case 1039:{
                    if(m_CustomSceneToggleButton !=null)
                    {
                        // arg1 0 hides the panel; any other value shows it.
                        boolean bShow = (msg.arg1==0? false:true );
                        m_CustomSceneToggleButton.setSelectPanelVisible(bShow);
                    }
                    else
                        LOG.W(TAG, "MSG_SHOW_HIDE_CUSTOM_SCENE_PANEL m_CustomSceneToggleButton is null");
                }break;

            default:
                break;
        }
    }

    // Hide toggle buttons
    private void hideControls(){
        // Does nothing unless the controls are showing, so the repeated hide requests from the
        // several callbacks are harmless.
        if(m_IsShow){
            // Hide seek bar
            this.showUI(this.getBaseLayout(), false, false);
            m_IsShow = false;
        }
    }

    @Override
    protected void initializeOverride()
    {
        // Looks up the collaborating components; each one is optional and only logged when
        // missing. Then it registers callbacks. Except for the reset and capture mode handlers,
        // every callback returns at once while PROPERTY_IS_MANUAL_CAPTURE_ENABLED is false, so the
        // listeners stay registered but idle outside manual capture.
        super.initializeOverride();

        // Get expandable menu UI
        m_ExpandableMenuUI = this.getUIComponent(IExpandableMenuUI.class);
        if(m_ExpandableMenuUI == null)
            LOG.E(TAG, "initializeOverride() - No expandable menu UI");

        // Get processing dialog manager
        m_ProcessingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
        if(m_ProcessingDialogManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot get IProcessingDialogManager");

        // Get flash controller
        m_FlashProvider = new ManualFlashProvider(this.getCameraActivity());
        m_FlashController = this.getUIComponent(IFlashController.class);
        if(m_FlashController == null)
            LOG.E(TAG, "initializeOverride() - Cannot get IFlashController");

        // Get capture bar
        m_CaptureBar = this.getUIComponent(ICaptureBar.class);
        if(m_CaptureBar == null)
            LOG.E(TAG, "initializeOverride() - Cannot get ICaptureBar");

        // Get capture UI block manager
        m_CaptureUIBlockManager = this.getUIComponent(ICaptureUIBlockManager.class);
        if(m_CaptureUIBlockManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot get ICaptureUIBlockManager");

        // Get capture mode manager
        m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
        if(m_CaptureModeManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot get ICaptureModeManager");

        HTCCamera activity = this.getCameraActivity();

        if(m_ExpandableMenuUI != null)
        {
            // Expanding the menu hides the controls and collapsing it shows them; showControls
            // still returns early if the capture UI is closed or the activity is paused.
            m_ExpandableMenuUI.isMenuExpanded.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e) {
                    if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                        return;

                    if(e.newValue) {
                        hideControls();
                    }
                    else{
                        showControls();
                    }
                }
            });
        }

        activity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;

                if(!e.newValue.booleanValue()) {
                    hideControls();
                }
                else{
                    showControls();
                }
            }
        });

        // Only a fully closed settings menu shows the controls; opening, opened and closing all
        // hide them.
        activity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>()
        {
            @Override
            public void onPropertyChanged(Property<UIState> prop, PropertyChangedEventArgs<UIState> e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;
                switch(e.newValue){
                    case Opened:
                        hideControls();
                        break;
                    case Opening:
                        hideControls();
                        break;
                    case Closing:
                        hideControls();
                        break;
                    case Closed:
                        showControls();
                        break;
                    default:
                        break;
                }
            }
        });

        // Preview start only shows the controls; nothing here hides them when preview stops.
        activity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;

                if(e.newValue.booleanValue()) {
                    showControls();
                }
            }
        });

        activity.isSwitchingCamera.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;

                if(e.newValue.booleanValue())
                    hideControls();
                else
                    showControls();
            }
        });

        // On a new intent the seek bars collapse, and the shutter is put back to its stored value
        // and resent to the controller. The other four settings are left as they are.
        activity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<EventArgs>()
        {
            @Override
            public void onEventReceived(Object source, EventKey<EventArgs> key, EventArgs e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;

                // Collapse all seek bar
                collapseAllSeekBars();

                // Restore shutter progress from settings
                int progress = getProgressFromSettings(ManualType.Shutter);
                m_ShutterToggleButton.setProgress(progress);
                updateShutterValue(progress);

                // Set message to controller
                sendMessage(m_Controller, 1012, 0, 0, m_CurrentShutterData, true);
            }
        });

        // Not gated on manual capture being enabled; a non-null m_FocusToggleButton means setupUI
        // has run. All five buttons go to -1 and the scene selector to its default, then 1016 is
        // sent to the controller. While isResettingToDefault is true, the progress handlers skip
        // saving to settings.
        activity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e) {
                if(e.newValue.booleanValue() && m_FocusToggleButton != null){
                    // Collapse all seek bar
                    collapseAllSeekBars();

                    // Reset scene combo box
                    m_CustomSceneToggleButton.resetToDefault();

                    // Reset all buttons to auto mode
                    int progress = -1;
                    m_FocusToggleButton.setProgress(progress);
                    m_ShutterToggleButton.setProgress(progress);
                    m_ISOToggleButton.setProgress(progress);
                    m_ExposureToggleButton.setProgress(progress);
                    m_WBToggleButton.setProgress(progress);

                    // Set message to controller
                    sendMessage(m_Controller, 1016, true);
                }
            }
        });

        activity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
        {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> prop, PropertyChangedEventArgs<TakingPictureState> e) {
                if(!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    return;
                // Reviewing and Preparing end a capture, so the dialog, toast and countdown are
                // cleared. TakingPicture disables the buttons and, for shutter values of 0.5 or
                // more, forces the capture bar visible until onFinishShutterCountDown or exit
                // restores it.
                switch(e.newValue){
                    // Close processing dialog
                    case Reviewing:
                    case Preparing:
                        closeProcessingDialog();
                        cancelLongExposureReminderToast();
                        onFinishShutterCountDown();
                        break;

                    // Enable seek bars/buttons
                    case Ready:{
                        if(m_IsControllerReady == true)
                            enableToggleButtons();
                            }break;

                        // Disable seek bars/buttons
                    case TakingPicture:{
                            disableToggleButtons();
                            if(m_CaptureBar != null && m_CurrentShutterData.toDouble() >= 0.5 &&
                                    m_CaptureBarVisibilityHandle == null){
                                m_CaptureBarVisibilityHandle = m_CaptureBar.setCaptureBarVisibility(true);
                            }
                        }break;

                    default:
                        break;
                }
            }
        });

        // Runs on every capture mode change, whether manual capture is enabled or not;
        // collapseUnusedSeekBars itself does nothing until setupUI has run.
        if(m_CaptureModeManager!=null)
            m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED,
                    new EventHandler<CaptureModeChangeEventArgs>()
                    {
                @Override
                public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e)
                {
                    collapseUnusedSeekBars();
                }
            });
    }

    /**
     * Releases the manual flash provider before the base class deinitializes.
     */
    @Override
    protected void deinitializeOverride()
    {
        // Release
        if(m_FlashProvider != null)
            m_FlashProvider.release();

        // Call super
        super.deinitializeOverride();
    }

    // Link to controller
    private boolean linkToController()
    {
        // The controller is looked up once and then cached.
        if(m_Controller != null)
            return true;
        m_Controller = this.getCameraThreadComponent(ManualCaptureController.class);
        if(m_Controller != null){
            // The first successful lookup passes this component to the controller in message 1000.
            this.sendMessage(m_Controller, 1000, 0, 0, this);
            return true;
        }
        LOG.E(TAG, "linkToController() - Cannot find manual capture controller");
        return false;
    }

    /**
     * Starts the long-exposure feedback for shutter values of 0.5 or more: a reminder toast, a
     * pressed capture icon, and a timer highlight that onUpdateShutterCountDown alternates on each
     * 1030 message.
     */
    private void onCaptureStarted(){
        if(m_CaptureBar == null || m_CurrentShutterData.toDouble() < 0.5)
            return;

        // The cast applies before * 1000, so a value of 2.5 gives (int)3.5 * 1000 = 3000 as the
        // toast duration.
        showLongExposureReminderToast((int)(m_CurrentShutterData.toDouble() + 1) * 1000);

        // Change capture icon and recoding timer text
        if(m_CaptureBarIconDrawable == null)
            m_CaptureBarIconDrawable = new CaptureBarIconDrawable();
        // Example with 2.5: count 2, parity 0, offset 0.5, highlight on. Later ticks give 1 (not
        // highlighted), 0 (highlighted), then -1, which ends the countdown.
        m_CaptureBarShutterCountDown = (int)Math.floor(m_CurrentShutterData.toDouble());
        m_CaptureBarHightlightReminder = m_CaptureBarShutterCountDown % 2;

        double offset = m_CurrentShutterData.toDouble() - m_CaptureBarShutterCountDown;
        m_CaptureBarIconDrawable.setDrawable(m_CaptureButtonPressedDrawable);
        m_CaptureBarIconDrawable.invalidateSelf();
        // Any icon or timer handle left from an earlier capture is returned first, so only one of
        // each is held at a time.
        if(m_CaptureBarIconHandle != null)
            m_CaptureBar.restoreCaptureIcon(m_CaptureBarIconHandle);
        m_CaptureBarIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, m_CaptureBarIconDrawable, 0);
        if(m_CaptureBarHighlightHandle != null)
            m_CaptureBar.hideRecordingTimer(m_CaptureBarHighlightHandle);
        m_CaptureBarHighlightHandle = m_CaptureBar.showRecordingTimer("", 1);
        m_CaptureBar.updateRecordingTimer(m_CaptureBarHighlightHandle, true);
        m_CaptureBar.invalidateCaptureButtonIcon(m_CaptureBarIconHandle);
        // The first 1030 message is sent with (1 + offset) * 1000, which is 1500 for a value of
        // 2.5.
        sendMessage(this, 1030, (int)((1 + offset) * 1000));
    }

    /**
     * Each 1030 message lowers the count. While the count is 0 or more, the highlight is set by
     * parity and another 1030 is posted; once it drops below 0, the countdown finishes.
     */
    private void onUpdateShutterCountDown(){
        m_CaptureBarShutterCountDown--;
        if(m_CaptureBarShutterCountDown >= 0){
            // Update timer text
            if(m_CaptureBarShutterCountDown % 2 == m_CaptureBarHightlightReminder)
                m_CaptureBar.updateRecordingTimer(m_CaptureBarHighlightHandle, true);
            else
                m_CaptureBar.updateRecordingTimer(m_CaptureBarHighlightHandle, false);
            m_CaptureBar.invalidateCaptureButtonIcon(m_CaptureBarIconHandle);

            this.sendMessage(this, 1030, 1000L);
        }
        else
            this.onFinishShutterCountDown();
    }

    /**
     * Pending 1030 messages are removed first, so a queued tick cannot touch the timer after the
     * handles are returned. It is called from the Reviewing and Preparing states and at the end of
     * the count; every handle is checked, so a second call is harmless.
     */
    private void onFinishShutterCountDown(){
        this.removeMessages(this, 1030);
        m_CaptureBarShutterCountDown = 0;
        if(m_CaptureBarIconHandle != null){
            m_CaptureBar.restoreCaptureIcon(m_CaptureBarIconHandle);
            m_CaptureBarIconHandle = null;
        }
        if(m_CaptureBarHighlightHandle != null){
            m_CaptureBar.hideRecordingTimer(m_CaptureBarHighlightHandle);
            m_CaptureBarHighlightHandle = null;
        }
        if(m_CaptureBarVisibilityHandle != null){
            m_CaptureBar.restoreCaptureBarVisibility(m_CaptureBarVisibilityHandle);
            m_CaptureBarVisibilityHandle = null;
        }
    }

    /**
     * A fake rotation is handled as an ordinary rotation change: entering goes from the previous
     * rotation to the fake one, and exiting goes back.
     */
    @Override
    protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation prevRotation) {
        this.onUIRotationChanged(prevRotation, fakeRotation);
    }

    @Override
    protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation prevRotation) {
        this.onUIRotationChanged(fakeRotation, prevRotation);
    }

    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
    {
        // Difference in surfaceRotation steps from the screen rotation, times 90; for example, 1
        // against 0 gives 90. Buttons are rotated only while manual capture is enabled, and
        // setupUI applies the stored value when the buttons are first built.
        m_RotationInDegree = (rotation.surfaceRotation - UIRotation.SCREEN_ROTATION.surfaceRotation) * 90;

        if( getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            m_CustomSceneToggleButton.rotate(m_RotationInDegree);
            m_ExposureToggleButton.rotate(m_RotationInDegree);
            m_FocusToggleButton.rotate(m_RotationInDegree);
            m_ISOToggleButton.rotate(m_RotationInDegree);
            m_ShutterToggleButton.rotate(m_RotationInDegree);
            m_WBToggleButton.rotate(m_RotationInDegree);
        }
    }

    /**
     * Each progress handler follows the same order. It refreshes the current value and related UI,
     * persists progress and value unless the activity is resetting to default, then sends the
     * current MModeData to the controller: 1011 for focus, 1012 shutter, 1013 ISO, 1014 exposure,
     * 1015 white balance. Nothing happens before the controller is linked.
     */
    public void onFocusProgressChanged(SoundHorizontalSeekBar seekBar, int progress){
        if(m_Controller == null){
            LOG.E(TAG, "onFocusProgressChanged() - Controller is null");
            return;
        }

        // The focus-only flag from message 1010 decides the light-on mode on every change.
        if(m_IsFocusManualOnly == true)
            m_FocusToggleButton.setSeekBarLightOnEnabled(false);
        else
            m_FocusToggleButton.setSeekBarLightOnEnabled(true);

        this.updateFocusValue(progress);
        if(getCameraActivity().isResettingToDefault.getValue() == false)
            setProgressToSettings(ManualType.Focus, progress, m_CurrentFocusData.toString());
        this.sendMessage(m_Controller, 1011, 0, 0, m_CurrentFocusData, true);
    }

    public void onShutterProgressChanged(SoundHorizontalSeekBar seekBar, int progress){
        if(m_Controller == null){
            LOG.E(TAG, "onShutterProgressChanged() - Controller is null");
            return;
        }

        // A shutter change also re-checks flash, the capture bar indicator and the exposure button
        // rules inside updateShutterValue.
        this.updateShutterValue(progress);
        if(getCameraActivity().isResettingToDefault.getValue() == false)
            setProgressToSettings(ManualType.Shutter, progress, m_CurrentShutterData.toString());
        this.sendMessage(m_Controller, 1012, 0, 0, m_CurrentShutterData, true);
    }

    public void onISOProgressChanged(SoundHorizontalSeekBar seekBar, int progress){
        if(m_Controller == null){
            LOG.E(TAG, "onISOProgressChanged() - Controller is null");
            return;
        }

        this.updateISOValue(progress);
        if(getCameraActivity().isResettingToDefault.getValue() == false)
            setProgressToSettings(ManualType.ISO, progress, m_CurrentISOData.toString());
        this.sendMessage(m_Controller, 1013, 0, 0, m_CurrentISOData, true);
    }

    public void onExposureProgressChanged(SoundHorizontalSeekBar seekBar, int progress){
        if(m_Controller == null){
            LOG.E(TAG, "onExposureProgressChanged() - Controller is null");
            return;
        }

        this.updateExposureValue(progress);
        if(getCameraActivity().isResettingToDefault.getValue() == false)
            setProgressToSettings(ManualType.Exposure, progress, m_CurrentExposureData.toString());
        this.sendMessage(m_Controller, 1014, 0, 0, m_CurrentExposureData, true);
    }

    public void onWBProgressChanged(SoundHorizontalSeekBar seekBar, int progress){
        if(m_Controller == null){
            LOG.E(TAG, "onWBProgressChanged() - Controller is null");
            return;
        }

        this.updateWBValue(progress);
        if(getCameraActivity().isResettingToDefault.getValue() == false)
            setProgressToSettings(ManualType.WhiteBalance, progress, m_CurrentWBData.toString());
        this.sendMessage(m_Controller, 1015, 0, 0, m_CurrentWBData, true);
    }

    /**
     * Two marker icons for the focus seek bar, in the order macro then landscape.
     */
    private List<Drawable> prepareFocusMarkerDrawables(){
        HTCCamera cameraActivity = this.getCameraActivity();
        List<Drawable> result = new ArrayList<Drawable>();

        result.add(cameraActivity.getResources().getDrawable(R.drawable.camera_indicator_icon_macro_s));
        result.add(cameraActivity.getResources().getDrawable(R.drawable.camera_indicator_icon_landscape_s));
        return result;
    }

    /**
     * Passes clone() of each shutter entry to the seek bar rather than the list held here.
     */
    private List<MModeData> prepareShutterValues(){
        List<MModeData> result = new ArrayList<MModeData>();
        for(MModeData shutterData : m_ShutterDatas) {
            result.add(shutterData.clone());
        }
        return result;
    }


    /**
     * Marker labels are the titles of entries flagged isIndicator(), in list order; the exposure
     * and white balance versions below work the same way.
     */
    private List<String> prepareISOMarkerValues()
    {
        List<String> result = new ArrayList<String>();
        for(MModeData isoData : m_ISODatas){
            if(isoData.isIndicator()) {
                result.add(isoData.getTitle());
            }
        }
        return result;
    }

    private List<String> prepareExposureMarkerValues()
    {
        List<String> result = new ArrayList<String>();
        for(MModeData eVData : m_ExposureDatas){
            if(eVData.isIndicator()) {
                result.add(eVData.getTitle());
            }
        }
        return result;
    }

    private List<String> prepareWBMarkerValues()
    {
        List<String> result = new ArrayList<String>();
        for(MModeData wBData : m_WBDatas){
            if(wBData.isIndicator()) {
                result.add(wBData.getTitle());
            }
        }
        return result;
    }

    /**
     * Handles controller message 1000. It sets the maximum, stores the list, adds markers,
     * restores the stored progress and sends the resulting value back; the four siblings below do
     * the same for their own setting. The list must be stored before getProgressFromSettings,
     * which clamps and checks against it.
     */
    private void setFocusSeekBarMax(int max, List<MModeData> data){
        if(m_FocusToggleButton == null){
            LOG.E(TAG, "setFocusSeekBarMax() - Seek bar is null");
            return;
        }
        else
        {
            LOG.V(TAG, "setFocusSeekBarMax() - Seek bar max: ", max);
            // Set max to seek bar
            int seekBarMax = max;
            m_FocusToggleButton.setMax(seekBarMax);
            m_FocusDatas = data;

            m_FocusToggleButton.setSeekBarMarkerDrawable(this.prepareFocusMarkerDrawables());
            int progress = getProgressFromSettings(ManualType.Focus);

            m_FocusToggleButton.setProgress(progress);
            this.updateFocusValue(progress);

            // Update to controller
            this.sendMessage(m_Controller, 1011, 0, 0, m_CurrentFocusData, true);
        }
    }

    /**
     * Shutter gets its value list as seek bar data with dispersed alignment, instead of the title
     * markers used for ISO, exposure and white balance.
     */
    private void setShutterSeekBarMax(int max, List<MModeData> data){
        if(m_ShutterToggleButton == null){
            LOG.E(TAG, "setShutterSeekBarMax() - Seek bar is null");
            return;
        }

        LOG.V(TAG, "setShutterSeekBarMax() - Seek bar max: ", max);
        // Set max to seek bar
        int seekBarMax = max ;
        m_ShutterToggleButton.setMax(seekBarMax);
        m_ShutterDatas = data;

        m_ShutterToggleButton.setSeekBarData(this.prepareShutterValues());


        m_ShutterToggleButton.setSeekBarIndicatorAlignMode(SoundHorizontalSeekBar.AlignMode.Dispersed);

        int progress = getProgressFromSettings(ManualType.Shutter);

        m_ShutterToggleButton.setProgress(progress);
        this.updateShutterValue(progress);

        // Update to controller
        this.sendMessage(m_Controller, 1012, 0, 0, m_CurrentShutterData, true);
    }

    private void setISOSeekBarMax(int max, List<MModeData> data){
        if(m_ISOToggleButton == null){
            LOG.E(TAG, "setISOSeekBarMax() - Seek bar is null");
            return;
        }

        LOG.V(TAG, "setISOSeekBarMax() - Seek bar max: ", max);
        // Set max to seek bar
        int seekBarMax = max ;
        m_ISOToggleButton.setMax(seekBarMax);
        m_ISODatas = data;

        m_ISOToggleButton.setSeekBarMarker(this.prepareISOMarkerValues());

        int progress = getProgressFromSettings(ManualType.ISO);

        m_ISOToggleButton.setProgress(progress);
        this.updateISOValue(progress);

        // Update to controller
        this.sendMessage(m_Controller, 1013, 0, 0, m_CurrentISOData, true);
    }

    private void setExposureSeekBarMax(int max, List<MModeData> data){
        if(m_ExposureToggleButton == null){
            LOG.E(TAG, "setExposureSeekBarMax() - Seek bar is null");
            return;
        }

        LOG.V(TAG, "setExposureSeekBarMax() - Seek bar max: ", max);
        // Set max to seek bar
        int seekBarMax = max ;
        m_ExposureToggleButton.setMax(seekBarMax);
        m_ExposureDatas = data;

        m_ExposureToggleButton.setSeekBarMarker(this.prepareExposureMarkerValues());

        int progress = getProgressFromSettings(ManualType.Exposure);

        m_ExposureToggleButton.setProgress(progress);
        this.updateExposureValue(progress);

        // Update to controller
        this.sendMessage(m_Controller, 1014, 0, 0, m_CurrentExposureData, true);
    }

    private void setWBSeekBarMax(int max, List<MModeData> data){
        if(m_WBToggleButton == null){
            LOG.E(TAG, "setWBSeekBarMax() - Seek bar is null");
            return;
        }

        LOG.V(TAG, "setWBSeekBarMax() - Seek bar max: ", max);
        // Set max to seek bar
        int seekBarMax = max ;
        m_WBToggleButton.setMax(seekBarMax);
        m_WBDatas = data;

        m_WBToggleButton.setSeekBarMarker(this.prepareWBMarkerValues());

        int progress = getProgressFromSettings(ManualType.WhiteBalance);

        m_WBToggleButton.setProgress(progress);
        this.updateWBValue(progress);

        // Update to controller
        this.sendMessage(m_Controller, 1015, 0, 0, m_CurrentWBData, true);
    }

    /**
     * Runs once, since m_IsSetupUI makes later calls return at once. It sizes the toggle buttons
     * from the screen width, looks them up in the base layout, wires listeners, loads saved scenes
     * into the selector and applies the current rotation.
     */
    private void setupUI(){
        if(m_IsSetupUI)
            return;

        // This height is subtracted from the right margin, so a navigation bar leaves more width
        // for padding.
        int navigation_bar_height = 0;
        if(ScreenResolution.CURRENT.hasNavigationBar)
            navigation_bar_height = ScreenResolution.CURRENT.navigationBarHeight;

        //Check aspect ratio
        boolean isWideScreen = ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9;

        // Splits the free width into ten paddings. Example: width 1080, left margin 40, right
        // margin 100, no navigation bar, icon width 100 gives (1080 - 40 - 100 - 600) / 10 = 34.
        // Wide 18:9 screens use their own right margin.
        int icon_padding;
        if(isWideScreen) {
            icon_padding = (DisplayDevice.SCREEN_WIDTH -
                    this.getResources().getDimensionPixelSize(R.dimen.manual_capture_left_most_button_left_margin) -
                    (this.getResources().getDimensionPixelSize(R.dimen.manual_capture_right_most_button_right_margin_wide_screen) - navigation_bar_height) -
                    this.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s).getIntrinsicWidth() * MAX_TOGGLE_BUTTON_NUM)
                    / (MAX_TOGGLE_BUTTON_NUM + 4);
        }
        else{
            icon_padding = (DisplayDevice.SCREEN_WIDTH -
                    this.getResources().getDimensionPixelSize(R.dimen.manual_capture_left_most_button_left_margin) -
                    (this.getResources().getDimensionPixelSize(R.dimen.manual_capture_right_most_button_right_margin) - navigation_bar_height) -
                    this.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s).getIntrinsicWidth() * MAX_TOGGLE_BUTTON_NUM)
                    / (MAX_TOGGLE_BUTTON_NUM + 4);
        }

        // Icon height plus one padding above and one below; with a padding of 34 that is icon
        // height + 68.
        int button_height = this.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s).getIntrinsicHeight() + 2 * icon_padding;
        int button_width;
        {
            button_width = this.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_height) + this.getResources().getDimensionPixelSize(R.dimen.margin_l);
        }

        // Get base layout
        View baseLayout = this.getBaseLayout();

        // Init Array list
        m_CustomSceneList = new ArrayList<CustomScene>();
        // Init Callbacks
        m_SeekBarExpandedChangedCallback  = new ToggleSeekBarButton.SeekBarExpandedChangedCallback()
        {
            @Override
            public void onExpandChanged(boolean bIsExpanded) {
                LOG.V(TAG, "m_SeekBarExpandedChangedCallback ", bIsExpanded);
            }
        };

        this.getResources().getDimensionPixelSize(R.dimen.margin_l);
        this.getResources().getDimensionPixelSize(R.dimen.margin_xs);

        // Equals icon_padding, because button_height minus icon height is exactly 2 *
        // icon_padding. The container's top margin becomes the left-most margin minus that
        // padding.
        int margin_diff = (button_height - this.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s).getIntrinsicHeight()) / 2;

        m_ManualButtonContainer = baseLayout.findViewById(R.id.manual_buttons_container);
        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) m_ManualButtonContainer.getLayoutParams());
        layoutParams.topMargin = this.getResources().getDimensionPixelSize(R.dimen.manual_capture_left_most_button_left_margin) - margin_diff;

        m_ManualButtonContainer.requestLayout();

        // Setup exposure toggle button
        m_ExposureToggleButton = (ExposureToggleButton)baseLayout.findViewById(R.id.exposure_toggle_button);
        m_ExposureToggleButton.configButton( button_width, button_height );
        ViewGroup.LayoutParams params = m_ExposureToggleButton.getLayoutParams();
        params.height = button_height;

        m_ExposureToggleButton.requestLayout();

        m_ExposureToggleButton.setSeekBarExpandedChangedCallback(m_SeekBarExpandedChangedCallback);
        // Setup focus toggle button
        m_FocusToggleButton = (FocusToggleButton)baseLayout.findViewById(R.id.focus_toggle_button);
        m_FocusToggleButton.configButton(button_width, button_height);
        params = m_FocusToggleButton.getLayoutParams();
        params.height = button_height;

        m_FocusToggleButton.requestLayout();

        m_FocusToggleButton.setSeekBarExpandedChangedCallback(m_SeekBarExpandedChangedCallback);
        // Setup iso toggle button
        m_ISOToggleButton = (ISOToggleButton)baseLayout.findViewById(R.id.iso_toggle_button);
        m_ISOToggleButton.configButton(button_width, button_height);
        params = m_ISOToggleButton.getLayoutParams();
        params.height = button_height;

        m_ISOToggleButton.requestLayout();
        m_ISOToggleButton.setSeekBarExpandedChangedCallback(m_SeekBarExpandedChangedCallback);
        // Setup shutter toggle button
        m_ShutterToggleButton = (ShutterToggleButton)baseLayout.findViewById(R.id.shutter_toggle_button);
        m_ShutterToggleButton.configButton(button_width, button_height);
        params = m_ShutterToggleButton.getLayoutParams();
        params.height = button_height;

        m_ShutterToggleButton.requestLayout();

        m_ShutterToggleButton.setSeekBarExpandedChangedCallback(m_SeekBarExpandedChangedCallback);
        // Setup wb toggle button
        m_WBToggleButton = (WBToggleButton)baseLayout.findViewById(R.id.wb_toggle_button);
        m_WBToggleButton.configButton(button_width, button_height);

        params = m_WBToggleButton.getLayoutParams();
        params.height = button_height;

        m_WBToggleButton.requestLayout();

        m_WBToggleButton.setSeekBarExpandedChangedCallback(m_SeekBarExpandedChangedCallback);
        // Setup CaptureBar indicator drawable
        Drawable icon = this.getResources().getDrawable(R.drawable.camera_icon_indicator_camera);
        int iconOffset = this.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_indicator_icon_offset_left);
        int textOffset = this.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_indicator_text_offset_left);
        m_CaptureBarIndicatorDrawable = new CaptureBarIndicatorDrawable(icon, iconOffset, textOffset);

        // Setup capture button pressed drawable
        m_CaptureButtonPressedDrawable = new ColorMultiplyDrawable(getCameraActivity(), this.getResources().getDrawable(R.drawable.camera_btn_base_stroke));

        //custom scene toggle button
        if(m_AutoButtonPressedCallback ==null)
        {
            // Created only if still null, so one callback is shared by all five buttons.
            m_AutoButtonPressedCallback = new ToggleSeekBarButton.AutoButtonPressedCallback() {
                @Override
                public void onPressedd() {
                    if(m_CustomSceneToggleButton !=null)
                        m_CustomSceneToggleButton.setCustomState();
                }
            };
        }


        // Lifting a finger from any seek bar switches the scene selector to custom; each progress
        // change goes to the matching on...ProgressChanged handler.
        m_FocusToggleButton.setOnSeekBarChangeListener(new SoundHorizontalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SoundHorizontalSeekBar seekBar) {
                if(m_CustomSceneToggleButton !=null)
                    m_CustomSceneToggleButton.setCustomState();
            }

            @Override
            public void onStartTrackingTouch(SoundHorizontalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SoundHorizontalSeekBar seekBar, int progress) {
                onFocusProgressChanged(seekBar, progress);
            }

        });
        m_FocusToggleButton.setAutoButtonPressedCallback(m_AutoButtonPressedCallback);


        m_ShutterToggleButton.setOnSeekBarChangeListener(new SoundHorizontalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SoundHorizontalSeekBar seekBar) {
                if(m_CustomSceneToggleButton !=null)
                    m_CustomSceneToggleButton.setCustomState();
            }

            @Override
            public void onStartTrackingTouch(SoundHorizontalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SoundHorizontalSeekBar seekBar, int progress) {
                onShutterProgressChanged(seekBar, progress);
            }

        });
        m_ShutterToggleButton.setAutoButtonPressedCallback(m_AutoButtonPressedCallback);


        m_ISOToggleButton.setOnSeekBarChangeListener(new SoundHorizontalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SoundHorizontalSeekBar seekBar) {
                if(m_CustomSceneToggleButton !=null)
                    m_CustomSceneToggleButton.setCustomState();
            }

            @Override
            public void onStartTrackingTouch(SoundHorizontalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SoundHorizontalSeekBar seekBar, int progress) {
                onISOProgressChanged(seekBar, progress);
            }

        });
        m_ISOToggleButton.setAutoButtonPressedCallback(m_AutoButtonPressedCallback);


        m_ExposureToggleButton.setOnSeekBarChangeListener(new SoundHorizontalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SoundHorizontalSeekBar seekBar) {
                if(m_CustomSceneToggleButton !=null)
                    m_CustomSceneToggleButton.setCustomState();
            }

            @Override
            public void onStartTrackingTouch(SoundHorizontalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SoundHorizontalSeekBar seekBar, int progress) {
                onExposureProgressChanged(seekBar, progress);
            }

        });
        m_ExposureToggleButton.setAutoButtonPressedCallback(m_AutoButtonPressedCallback);


       m_WBToggleButton.setOnSeekBarChangeListener(new SoundHorizontalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SoundHorizontalSeekBar seekBar) {
                if(m_CustomSceneToggleButton !=null)
                    m_CustomSceneToggleButton.setCustomState();
            }

            @Override
            public void onStartTrackingTouch(SoundHorizontalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SoundHorizontalSeekBar seekBar, int progress) {
                onWBProgressChanged(seekBar, progress);
            }

        });
       m_WBToggleButton.setAutoButtonPressedCallback(m_AutoButtonPressedCallback);


       // setup custome scene toggle button
        m_CustomSceneToggleButton = (CustomSceneToggleButton)baseLayout.findViewById(R.id.scene_toggle_button);
        int leftMargin =  this.getResources().getDimensionPixelSize(R.dimen.manual_capture_left_most_button_left_margin) +
                this.getResources().getDrawable(R.drawable.camera_icon_btn_white_balance_s).getIntrinsicWidth()/2 +
                this.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_width)/2 +
                this.getResources().getDimensionPixelSize(R.dimen.margin_l);

        m_CustomSceneToggleButton.configButton( button_width, button_height );
         params = m_CustomSceneToggleButton.getLayoutParams();
        // Landscape-locked layouts size this button by width, others by height.
        if(IS_UI_LOCK_ON_LANDSCAPE){
            params.width = button_width;
        }
        else {
            params.height = button_height;
        }

        m_CustomSceneToggleButton.requestLayout();
        m_CustomSceneToggleButton.setSelectPanelExpandChangedCallback(new ToggleSelectListButton.SelectPanelExpandChangedCallback() {
            @Override
            public void onExpandChanged(boolean bIsExpanded) {
            }
        });
       if(m_CustomSceneToggleButton !=null)
       {

           // Saved scenes, at most three, are added to the selector in slot order.
           List<CustomScene> listScene = getCutomScenesFromSettings();

           if(listScene != null)
           {
                for(int i = 0; i < listScene.size(); i++){
                    m_CustomSceneToggleButton.addCustomScene(listScene.get(i).nSceneID,
                                                             listScene.get(i).strSaveDate,
                                                             listScene.get(i).nProgress_WhiteBalance ,
                                                             listScene.get(i).nProgress_Exposure,
                                                             listScene.get(i).nProgress_ISO,
                                                             listScene.get(i).nProgress_Shutter,
                                                             listScene.get(i).nProgress_Focus);
                }
           }else
                LOG.V(TAG, "setupUI() no custom scene on Settings");
       }

        // Update rotation to buttons
        m_CustomSceneToggleButton.rotate(m_RotationInDegree);
        // The rotation stored by onUIRotationChanged is applied here because that handler skips
        // the buttons while manual capture is off.
        m_ExposureToggleButton.rotate(m_RotationInDegree);
        m_FocusToggleButton.rotate(m_RotationInDegree);
        m_ISOToggleButton.rotate(m_RotationInDegree);
        m_ShutterToggleButton.rotate(m_RotationInDegree);
        m_WBToggleButton.rotate(m_RotationInDegree);

        // Indicate UI are setup
        m_IsSetupUI = true;
    }

    /**
     * Shows the capture bar indicator for shutter values of 0.5 or more and hides it below. The
     * handle is kept, so repeated calls only update the drawable's content.
     */
    private void updateCaptureBarIndicator(){
        if(m_CurrentShutterData.toDouble() >= 0.5){
            Drawable shutterIndicator = this.getShutterSpeedIndicatorDrawable(m_CurrentShutterData.toDouble());
            if(shutterIndicator == null)
                m_CaptureBarIndicatorDrawable.setShutter(m_CurrentShutterData.toString());
            else
                m_CaptureBarIndicatorDrawable.setShutterDrawable(shutterIndicator);
            m_CaptureBarIndicatorDrawable.invalidateSelf();
            if(m_CaptureBarIndicatorHandle == null)
                m_CaptureBarIndicatorHandle = m_CaptureBar.showIndicator(m_CaptureBarIndicatorDrawable, 0);
        }
        else if(m_CaptureBarIndicatorHandle != null){
            m_CaptureBar.hideIndicator(m_CaptureBarIndicatorHandle);
            m_CaptureBarIndicatorHandle = null;
        }
    }

    /**
     * Always returns null, so updateCaptureBarIndicator shows the shutter as text.
     */
    private Drawable getShutterSpeedIndicatorDrawable(double shutterSpeed){
        // No drawable, shutter text is shown instead
        return null;
    }

    /**
     * Returns without setting m_IsShow if the activity is paused, the capture UI is closed or the
     * expandable menu is open, so a later call can still show the controls. Photo mode shows all
     * five buttons, video hides shutter and ISO, and other modes keep the current visibility.
     */
    private void showControls(){
        if(!m_IsShow){

            LOG.V(TAG, "showControls() - Show seek bars");

            HTCCamera cameraActivity = this.getCameraActivity();

            if( cameraActivity.isActivityPaused.getValue().booleanValue() ||
                    !cameraActivity.isCaptureUIOpen.getValue().booleanValue() ||
                    (m_ExpandableMenuUI != null && m_ExpandableMenuUI.isMenuExpanded.getValue().booleanValue()))
                    return;

            // Show/Hide different seek bars for photo/video mode
            CameraMode Mode = cameraActivity.cameraMode.getValue();
            switch(Mode)
            {
                case Photo:
                    m_FocusToggleButton.setVisibility(View.VISIBLE);
                    m_ShutterToggleButton.setVisibility(View.VISIBLE);
                    m_ISOToggleButton.setVisibility(View.VISIBLE);
                    m_ExposureToggleButton.setVisibility(View.VISIBLE);
                    m_WBToggleButton.setVisibility(View.VISIBLE);
                    break;
                case Video:
                    m_FocusToggleButton.setVisibility(View.VISIBLE);
                    m_ExposureToggleButton.setVisibility(View.VISIBLE);
                    m_WBToggleButton.setVisibility(View.VISIBLE);
                    m_ShutterToggleButton.setVisibility(View.GONE);
                    m_ISOToggleButton.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // The rotation here is the device orientation difference from the screen rotation, not
            // m_RotationInDegree.
            int rotation = UIRotation.SCREEN_ROTATION.deviceOrientation - cameraActivity.rotation.getValue().deviceOrientation;

            // Update rotation to buttons
            m_CustomSceneToggleButton.rotate(rotation);
            m_ExposureToggleButton.rotate(rotation);
            m_FocusToggleButton.rotate(rotation);
            m_ISOToggleButton.rotate(rotation);
            m_ShutterToggleButton.rotate(rotation);
            m_WBToggleButton.rotate(rotation);

            showUI(getBaseLayout(), true, true);
            m_IsShow = true;
        }
    }

    /**
     * Progress -1 means auto: the value becomes AUTO_VALUE, the button shows -1 and
     * PROPERTY_IS_MANUAL_FOCUS goes false. Any other progress indexes m_FocusDatas directly, so it
     * must lie within the list.
     */
    private void updateFocusValue(int progress){
        if(m_FocusDatas == null){
            LOG.V(TAG, "updateFocusValue() - No focus data");
            return;
        }
        int valueUI = -1;
        if(progress != -1){
            m_CurrentFocusData = m_FocusDatas.get(progress);
            valueUI = m_CurrentFocusData.getValue().toInteger();
            setReadOnlyProperty(PROPERTY_IS_MANUAL_FOCUS, true);
        }else{
            m_CurrentFocusData = MModeData.AUTO_VALUE;
            setReadOnlyProperty(PROPERTY_IS_MANUAL_FOCUS, false);
        }
        m_FocusToggleButton.updateFocusValue(valueUI);
    }

    /**
     * Besides the button text, this toggles flash against the non-ZSL threshold, refreshes the
     * capture bar indicator and re-applies the exposure rules, since shutter is one of the three
     * linked exposure settings.
     */
    private void updateShutterValue(int progress){
        if(m_ShutterDatas == null){
            LOG.V(TAG, "updateShutterValue() - No shutter data");
            return;
        }

        String valueUI = "-1";
        if(progress != -1){
            m_CurrentShutterData = m_ShutterDatas.get(progress);
            valueUI = m_CurrentShutterData.toString();

            // Check if need to disable/enable flashlight
            if(m_FlashController != null){
                // Example with threshold 1.0: a shutter of 2.0 disables flash and keeps the
                // handle, and moving back to 0.5 enables it again. At auto nothing here runs, so a
                // disabled flash stays disabled until a manual value at or below the threshold, or
                // exit.
                if(m_CurrentShutterData.toDouble() > m_ShutterNonZSLThreshold && m_FlashDisabledHandle == null)
                    m_FlashDisabledHandle = m_FlashController.disableFlash();
                else if(m_CurrentShutterData.toDouble() <= m_ShutterNonZSLThreshold && m_FlashDisabledHandle != null){
                    m_FlashController.enableFlash(m_FlashDisabledHandle);
                    m_FlashDisabledHandle = null;
                }
            }
        }else{
            m_CurrentShutterData = MModeData.AUTO_VALUE;
        }

        updateCaptureBarIndicator();

        m_ShutterToggleButton.updateShutterValue(valueUI);
        updateExposureButtonStatus();
        updateExposureButtonValue();
    }

    /**
     * At -1 the button shows -1 and the value is AUTO_VALUE. An ISO change re-checks the exposure
     * button, because exposure is forced to auto when shutter and ISO are both manual.
     */
    private void updateISOValue(int progress){
        if(m_ISODatas == null){
            LOG.V(TAG, "updateISOValue() - No iso data");
            return;
        }
        int valueUI = -1;
        if(progress != -1)
        {
            m_CurrentISOData = m_ISODatas.get(progress);
            valueUI = m_CurrentISOData.toInteger();
        }
        else
        {
            m_CurrentISOData = MModeData.AUTO_VALUE;
        }
        m_ISOToggleButton.updateISOValue(valueUI);
        updateExposureButtonStatus();
        updateExposureButtonValue();
    }

    /**
     * At -1 the button shows 0 rather than auto, matching ZERO_VALUE.
     */
    private void updateExposureValue(int progress){
        if(m_ExposureDatas == null){
            LOG.V(TAG, "updateExposureValue() - No exposure data");
            return;
        }
        String valueUI = "0";
        if(progress != -1)
        {
            m_CurrentExposureData = m_ExposureDatas.get(progress);
            valueUI = m_CurrentExposureData.getTitle();
        }else{
            m_CurrentExposureData = MModeData.ZERO_VALUE; // manual ev value set to 0
        }
        m_ExposureToggleButton.updateExposureValue(valueUI);
        updateExposureButtonValue();
    }

    /**
     * White balance does not affect the other settings, so only its own button is updated.
     */
    private void updateWBValue(int progress){
        if(m_WBDatas == null){
            LOG.V(TAG, "updateWBValue() - No white balance data");
            return;
        }
        String valueUI = "-1";
        if(progress != -1){
            m_CurrentWBData = m_WBDatas.get(progress);
            valueUI = m_CurrentWBData.getTitle();
        }else{
            m_CurrentWBData = MModeData.AUTO_VALUE;
        }
        m_WBToggleButton.updateWBValue(valueUI);
    }
    /**
     * Keeps ISO from being manual while shutter is manual and exposure is non-zero: ISO is then
     * reset to -1, disabled and collapsed. It is re-enabled once shutter is auto or exposure is
     * zero, and only if the buttons are enabled overall.
     */
    public void updateISOButtonStatus() {
        if(m_ISOToggleButton.isEnabled())
        {
            if(m_CurrentShutterData.isAuto() == false && m_CurrentExposureData.isZero() == false )
            {
                m_ISOToggleButton.setProgress(-1);
                m_ISOToggleButton.setEnabled(false);
                m_ISOToggleButton.collapse();
            }
        }
        else{
            if((m_CurrentShutterData.isAuto() || m_CurrentExposureData.isZero()) && m_IsButtonEnabled)
            {
                m_ISOToggleButton.setEnabled(true);
            }
        }
    }
    /**
     * Keeps the three exposure settings from all being manual. With shutter and ISO both manual,
     * exposure is reset to -1, disabled and collapsed, and PROPERTY_IS_MANUAL_EXPOSURE is set
     * true. When either goes back to auto, the button shows 0 and the property goes false; the
     * button itself is re-enabled only if m_IsButtonEnabled.
     */
    public void updateExposureButtonStatus() {
        if(m_ExposureToggleButton.isEnabled())
        {
            if(m_CurrentShutterData.isAuto() == false && m_CurrentISOData.isAuto() == false)
            {
                m_ExposureToggleButton.setProgress(-1);
                m_ExposureToggleButton.setEnabled(false);
                m_ExposureToggleButton.collapse();
                setReadOnlyProperty(PROPERTY_IS_MANUAL_EXPOSURE, true);
            }
        }
        else{
            if(m_CurrentShutterData.isAuto() == true || m_CurrentISOData.isAuto() == true)
            {
                m_ExposureToggleButton.updateExposureValue("0");
                if(m_IsButtonEnabled){
                    m_ExposureToggleButton.setEnabled(true);
                }
                setReadOnlyProperty(PROPERTY_IS_MANUAL_EXPOSURE, false);
            }
        }
    }

    /**
     * Shows the extra EV from message 1036 with one decimal and an explicit plus sign for
     * non-negative values: 0.7 gives +0.7, -1 gives -1.0, and 0 clears the text. This format uses
     * the default locale, unlike updateExposureButtonValue.
     */
    private void updateExposureButtonString(Float fAdditionEV){
        // Update EV value on button
        LOG.V(TAG, "updateExposureButtonString() - Update EV value on button: ", fAdditionEV);
        if(fAdditionEV == null || m_ExposureToggleButton == null)
            return;

        if(fAdditionEV != 0)
        {
            String evStr = null;
            if(fAdditionEV >= 0)
                evStr = String.format("+%.1f", fAdditionEV);
            else
                evStr = String.format("%.1f", fAdditionEV);

            m_ExposureToggleButton.updateAdditionalExposureValue(evStr);
        }else
            m_ExposureToggleButton.updateAdditionalExposureValue("");
    }

    /**
     * Only when FeatureConfig.isEnabledCameraAPI2ForProMode() is false, non-ZSL mode is on, a
     * threshold is known and shutter and ISO are both manual does the exposure button show
     * log2(shutter / threshold).
     */
    private void updateExposureButtonValue() {
        // Skipped when camera API2 is enabled for pro mode
        if(FeatureConfig.isEnabledCameraAPI2ForProMode() == false){
            if(m_IsNonZSLManualMode == false)
                return;
            if(m_ShutterNonZSLThreshold <= 0)
                return;
            if(m_CurrentShutterData.isAuto() || m_CurrentISOData.isAuto())
                return;

            double ev = 0f;
            String evStr = "+";
            if(m_CurrentShutterData.toDouble() > m_ShutterNonZSLThreshold){
                // Example with threshold 1: shutter 4 gives exactly 2 and shows +2, and shutter 3
                // gives about 1.585 and shows +1.6. A shutter at or below the threshold shows +0,
                // and values within 0.001 of an integer print without decimals.
                ev = Math.log(m_CurrentShutterData.toDouble() / m_ShutterNonZSLThreshold)/Math.log(2);
                if(Math.abs(ev - Math.round(ev)) <= 0.001)
                    evStr += String.format(Locale.US, "%d", Math.round(ev));
                else
                    evStr += String.format(Locale.US, "%.1f", ev);
            }
            else
                evStr += "0";

            m_ExposureToggleButton.updateExposureValue(evStr);
            LOG.V(TAG, "updateExposureButtonValue() - Update EV value on button: ", evStr);
        }
    }

    private void closeProcessingDialog(){
        if(m_ProcessingDialogHandle != null){
            m_ProcessingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
            m_ProcessingDialogHandle = null;
        }
    }

    /**
     * Acts only when all five buttons exist. After enabling, updateExposureButtonStatus runs so
     * exposure is disabled again when shutter and ISO are both manual.
     */
    private void enableToggleButtons(){
        if(m_FocusToggleButton == null || m_ShutterToggleButton == null || m_ISOToggleButton == null ||
            m_ExposureToggleButton == null ||m_WBToggleButton == null)
            return;
        LOG.V("enableToggleButtons()");
        m_FocusToggleButton.setEnabled(true);
        m_ShutterToggleButton.setEnabled(true);
        m_ISOToggleButton.setEnabled(true);
        m_ExposureToggleButton.setEnabled(true);
        m_WBToggleButton.setEnabled(true);
        m_IsButtonEnabled = true;
        updateExposureButtonStatus();
    }

    /**
     * Called by enter and when a picture is being taken. Clearing m_IsButtonEnabled stops the ISO
     * and exposure checks from re-enabling their buttons in the meantime.
     */
    private void disableToggleButtons(){
        if(m_FocusToggleButton == null || m_ShutterToggleButton == null || m_ISOToggleButton == null ||
                m_ExposureToggleButton == null ||m_WBToggleButton == null)
            return;
        LOG.V("disableToggleButtons()");
        m_FocusToggleButton.setEnabled(false);
        m_ShutterToggleButton.setEnabled(false);
        m_ISOToggleButton.setEnabled(false);
        m_ExposureToggleButton.setEnabled(false);
        m_WBToggleButton.setEnabled(false);
        m_IsButtonEnabled = false;
    }

    /**
     * The toast manager is looked up on first use. A reminder still showing is cancelled before
     * the new one, so only one handle is held.
     */
    private void showLongExposureReminderToast(int nDuration){
        if(m_ToastManager == null)
            m_ToastManager = this.getUIComponent(IToastManager.class);
        if(m_ToastManager != null){
            this.cancelLongExposureReminderToast();
            m_ToastHandle = m_ToastManager.showToast(R.string.manual_capture_long_exposure_reminder, nDuration);
        }
    }

    private void cancelLongExposureReminderToast(){
        if(m_ToastHandle != null){
            m_ToastManager.cancelToast(m_ToastHandle);
            m_ToastHandle = null;
        }
    }

    /**
     * Returns None when the selector has not been built yet.
     */
    public String getCurrentCustomSceneName(){
        String strRet = "None";
        if(m_CustomSceneToggleButton !=null)
            strRet = m_CustomSceneToggleButton.getCurrentCustomSceneName();
        else
            LOG.W(TAG, "getCurrentCustomSceneName() m_CustomSceneToggleButton is null");
        return strRet;
    }

    /**
     * Returns an empty list when the selector has not been built yet.
     */
    public List<String> GetAllCustomSceneName()
    {
        List<String> strRetList = new ArrayList<String>();
        if(m_CustomSceneToggleButton !=null)
            strRetList = m_CustomSceneToggleButton.getAllCustomSceneName();
        else
            LOG.W(TAG, "GetAllCustomSceneName() m_CustomSceneToggleButton is null");
        return strRetList;
    }

    /**
     * Selects by name through the selector; before setupUI it only logs.
     */
    public void setCurrentCustomScene(String strSceneName)
    {
        if(m_CustomSceneToggleButton !=null)
            m_CustomSceneToggleButton.setCurrentCustomSceneByName(strSceneName);
        else
            LOG.W(TAG, "setCurrentCustomScene() m_CustomSceneToggleButton is null");
    }

    public void showAddCustomSceneDialog(){
        if(m_CustomSceneToggleButton !=null)
            m_CustomSceneToggleButton.showAddCustomSceneDialog();
        else
            LOG.W(TAG, "setCurrentCustomScene() m_CustomSceneToggleButton is null");
    }
}
