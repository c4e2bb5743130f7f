package com.htc.camera2;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Trace;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import com.htc.camera2.autotest.AutoTestCSRController;
import com.htc.camera2.autotest.AutoTestISREntry;
import com.htc.camera2.autotest.AutoTestISRSpy;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.mainbar.SlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib3.windowapi.HtcWrapWindowManager;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A base class of all of camera activity.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
    //======================================================================
    // Constants
    //======================================================================

    /**
     * The property for current camera preview state.
     */
    public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>(
            "CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);

    /**
     * The property that indicated whether realtime components are created or not.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_REALTIME_COMPONENTS_CREATED = new PropertyKey<Boolean>(
            "IsRealtimeComponentsCreated", Boolean.class, HTCCamera.class, false);

    /**
     * The property for the property of CameraSettings.
     */
    public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>(
            "Settings", CameraSettings.class, HTCCamera.class, 2, null);

    //======================================================================
    // Public properties
    //======================================================================
    /**
     * Get taking picture state.
     */
    public final Property<TakingPictureState> takingPictureState;

    /**
     * Get recording state.
     */
    public final Property<RecordingState> recordingState;

    /**
     * Get UI state of settings menu.
     */
    public final Property<UIState> settingsMenuState;

    /**
     * Get UI state of action screen.
     */
    public final Property<UIState> actionScreenState;

    /**
     * Get UI state of effect panel.
     */
    public final Property<UIState> effectPanelState;

    /**
     * Get UI rotation.
     */
    public final Property<UIRotation> rotation;

    /**
     * Get camera kind
     */
    public final Property<CameraAPI> cameraAPI;

    /** Camera Type */
    public final Property<CameraType> cameraType;

    /** Camera Mode */
    public final Property<CameraMode> cameraMode;

    /** Capture Session Type */
    public final Property<CaptureSessionType> captureSessionType;

    public final Property<Boolean> hasPopupBubble;

    public final Property<Boolean> isSuspendInSightSeeing;

    //======================================================================
    // Fields
    //======================================================================
    public AutoTestCSRController mAutoTestCSRController;
    public AutoTestISRSpy mAutoTestISRSpy;
    private boolean mHTCCameraHasAllPermission = false;
    private BroadcastReceiver mAutoTestReceive;
    private CameraThread mCameraThread = null;
    private DynamicPropertyChangedListener<Duration> m_MainSelfTimerIntervalListener;
    private DynamicPropertyChangedListener<Duration> m_FrontSelfTimerIntervalListener;
    private boolean mIsLaunchedByCameraService;
    private final Object mPropertyOwnerKey;
    private ICaptureModeManager mCaptureModeManager;
    private UIComponentFactory mComponentFactory;
    private UIComponentManager mComponentManager;
    private ISettingsManager mSettingsManager;
    private View mRootLayout;
    private Thread mMainThread;
    private SensorManager mSensorManager;
    private boolean mIdle;
    private MainHandler mUIHandler;
    private boolean mFocused;
    private boolean mStart;
    private boolean mResume;
    private boolean mForceHideKeyguard;
    private boolean mHideKeyguardWhenEnterAlbum;
    private final BroadcastReceiver mScreenReceiver;
    private final BroadcastReceiver mDotMatrixReceiver;
    private final BroadcastReceiver mHomeKeyPressedReceiver;
    private ThreadMonitor mThreadMonitor;

    /**
     * Body of activity creation, skipped entirely when the camera is closed for multi-window.
     * Order: preload resources, Launch components, capture mode sync, window setup, receivers,
     * Realtime components, camera open, service links, callbacks.
     */
    private void onCreate_l()
    {
        if (closeCameraIfInMultiWindows() == false)
        {
            // PermissionChecked is sent exactly once per create. The conditions here and below are
            // complements, so for the default capture mode without a specified mode it is sent
            // before any component exists, and otherwise only after the capture mode state has
            // been synced.
            if (isDefaultCaptureMode() && !isSpecifiedCaptureMode())
            {
                LOG.V("HTCCamera", "onCreate() - Notify PermissionChecked state for default capture mode");
                notifySynchronizedState(UILaunchState.PermissionChecked);
            }            
            
            // Records the thread that runs creation.
            this.mMainThread = Thread.currentThread();

            // Allocate resources
            this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Preload layouts
            this.getPreLoader().loadStubLayout((ViewStub) this.findViewById(R.id.fullscreen_capture_ui_container));
            this.getPreLoader().loadStubLayout((ViewStub) this.findViewById(R.id.capture_ui_container));

            // Preload drawables
            int drawableIds[] = 
            {
                R.drawable.switch_photo_to_video_animation,
                R.drawable.switch_video_to_photo_animation,
                R.drawable.camera_shutter_focus_animation,
                R.drawable.camera_shutter_focus_fade_in_animation,
                R.drawable.camera_shutter_focus_fade_out_animation,
                R.drawable.camera_icon_btn_flash_off,
                R.drawable.camera_icon_btn_flash_on,
                R.drawable.camera_icon_btn_flash_auto,
                R.drawable.camera_icon_btn_hdr_on,
                R.drawable.camera_icon_btn_hdr_off,
                R.drawable.camera_icon_btn_hdr_auto,
                R.drawable.camera_icon_btn_hdr_auto_on,
                R.drawable.camera_icon_btn_camcorder,
                R.drawable.camera_icon_btn_camcorder_small,
                R.drawable.camera_icon_btn_pause_small,
                R.drawable.camera_icon_btn_camera,
                R.drawable.camera_btn_base_stroke,
                R.drawable.camera_btn_base_stroke_small
            };
            this.getPreLoader().loadDrawables(drawableIds);

            // Create components in the Launch category
            Trace.beginSection("Create Launch components");
            LOG.V("HTCCamera", "onCreate() - Create Launch components [Start]");
            // Launch components must exist before auto-initialization is enabled below.
            this.mComponentFactory.createComponents(ComponentCategory.Launch);
            LOG.V("HTCCamera", "onCreate() - Create Launch components [End]");
            Trace.endSection();

            // Initialize Launch components
            Trace.beginSection("Initialize Launch components");
            LOG.V("HTCCamera", "onCreate() - Initialize Launch components [Start]");
            this.mComponentManager.enableAutoInitialization(true);
            LOG.V("HTCCamera", "onCreate() - Initialize Launch components [End]");
            Trace.endSection();

            // Check state before starting up capture mode.
            this.mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
            if (this.mCaptureModeManager == null || this.mCaptureModeManager.captureMode == null)
            {
                LOG.E("HTCCamera", "onCreate_l() mCaptureModeManager is not ready");
                this.finish();
            }

            // With reprocessable sessions the camera API comes from the current capture mode and
            // is stored in the property. Otherwise the existing cameraAPI value is kept and only
            // the session type is copied. Both paths hand the same values to syncCameraState that
            // they store.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
            {
                this.cameraAPI.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue());
                this.captureSessionType.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
                this.mCameraThread.syncCameraState(cameraType.getValue(), cameraMode.getValue(), this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
            } else {
                this.captureSessionType.setValue(this.mPropertyOwnerKey, this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
                this.mCameraThread.syncCameraState(cameraType.getValue(), cameraMode.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
            }

            if (!isDefaultCaptureMode() || isSpecifiedCaptureMode())
            {
                LOG.V("HTCCamera", "onCreate() - Notify PermissionChecked state for non default capture mode");
                notifySynchronizedState(UILaunchState.PermissionChecked);
            }
            // Preload capture mode resources
            if (this.mCaptureModeManager != null)
            {
                // Get all capture modes
                ArrayList<CaptureMode> captureModes = (ArrayList<CaptureMode>) this.mCaptureModeManager.captureModeList.getValue();

                // Get all image usages to be preloaded
                CaptureMode.ImageUsage[] imageUsages = new CaptureMode.ImageUsage[] { 
                        CaptureMode.ImageUsage.BANNER_SLIDEMENU_ICON,
                        CaptureMode.ImageUsage.BANNER_SLIDEMENU_VIDEO_ICON, };

                // Preload mode resources
                HashSet<Integer> modeResourceIdSet = new HashSet<Integer>();
                // The set drops resource IDs shared between modes and usages. An ID of zero or
                // below means the mode has no image for that usage and is skipped.
                for (CaptureMode c : captureModes)
                {
                    // Get all image resource IDs
                    int resID;
                    for (CaptureMode.ImageUsage u : imageUsages)
                    {
                        resID = c.getImageResourceId(u);
                        if (resID > 0)
                            modeResourceIdSet.add(resID);
                    } // for (ImageUsage)
                } // for (CaptureMode)

                // Create array of resource IDs
                int[] modeResourceIds = new int[modeResourceIdSet.size()];
                int modeResourceIdCount = 0;
                // The array is sized from the set, so the index stays in range. The order is
                // whatever the HashSet yields, which does not matter for preloading.
                for (Integer id : modeResourceIdSet)
                    modeResourceIds[modeResourceIdCount++] = id;

                // Preload drawables for capture modes
                this.getPreLoader().loadDrawables(modeResourceIds);

                int layoutResId = SlideableMenuUI.getItemLayoutResId(this.rotation.getValue());
                this.getPreLoader().loadLayout(layoutResId, 1);
            } //if (null != this.mCaptureModeManager)

            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (FeatureConfig.allowSystemRotate()) {
                try {
                    LOG.V("HTCCamera", "onCreate() Fix window ");

                    if (mRootLayout == null) {
                        LOG.E("HTCCamera", "onCreate() Fix window error: mRootLayout is null");
                    } else {
                        // Portrait is forced so the window never rotates; landscape content comes
                        // from rotating mRootLayout below.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        Point realSize = new Point();
                        final Display currDisplay = getWindowManager().getDefaultDisplay();
                        if (currDisplay == null) {
                            LOG.E("HTCCamera", "onCreate() Fix window error: currDisplay is null");
                        } else {
                            currDisplay.getRealSize(realSize);

                            WindowManager.LayoutParams p = getWindow().getAttributes();
                            // Any reflection failure is only printed; window sizing and root
                            // rotation still go ahead without the flag.
                            try {
                                // CUSTOM_FLAG_NO_ROTATION is hidden, so it is set through reflection.
                                WindowManager.LayoutParams.class.getField("customFlags").set(p,
                                    WindowManager.LayoutParams.class.getField("CUSTOM_FLAG_NO_ROTATION").get(null));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            p.width = realSize.x;
                            p.height = realSize.y;
                            getWindow().setAttributes(p);

                            // The root is laid out landscape-sized and rotated 90 degrees about
                            // its centre, the default pivot, so it fills the portrait window. For
                            // a 1080x1920 display the root is 1920 wide and 1080 tall, both
                            // translations are (1080-1920)/2 = -420 and (1920-1080)/2 = 420, and
                            // the centre moves from (960,540) to (540,960). Integer division drops
                            // half a pixel when the difference is odd.
                            mRootLayout.setTranslationX((realSize.x - realSize.y) / 2);
                            mRootLayout.setTranslationY((realSize.y - realSize.x) / 2);
                            mRootLayout.setRotation(90);

                            ViewGroup.LayoutParams layoutParams = mRootLayout.getLayoutParams();
                            if (layoutParams == null) {
                                LOG.E("HTCCamera", "onCreate() Fix window error: rootlayout params is null");
                            } else {
                                // Width and height are swapped against the window size because the
                                // view is drawn rotated by 90 degrees.
                                layoutParams.width = realSize.y;
                                layoutParams.height = realSize.x;
                                mRootLayout.setLayoutParams(layoutParams);
                            }
                        }
                    }
                } catch (Exception err) {
                    LOG.E("HTCCamera", "onCreate() Fix window Exception:", err);
                }
            }
            // The listener only logs the new bottom and right edges.
            mRootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mRootLayout.findViewById(R.id.full_screen_black);
                    LOG.V("HTCCamera", "bottom: " + bottom + ", right: " + right);
                }
            });

            //register screenOffFilter screen off,user present action
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Each receiver is registered in its own try block, so one failed registration does
            // not stop the others or the rest of creation.
            try {
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenFilter.addAction(Intent.ACTION_USER_PRESENT);
                registerReceiver(mScreenReceiver, screenFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "screenFilter registerReceiver failed!!" ,e);
            }

            //register DOTMATRIX
            IntentFilter dotmatrixFilter = new IntentFilter("com.htc.cover.closed");
            try {
                registerReceiver(mDotMatrixReceiver, dotmatrixFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "DOTMATRIX registerReceiver failed!!" ,e);
            }

            // CLOSE_SYSTEM_DIALOGS is what mHomeKeyPressedReceiver listens to.
            IntentFilter homeKeyPressedFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            try {
                registerReceiver(mHomeKeyPressedReceiver, homeKeyPressedFilter);
            } catch (Exception e) {
                LOG.E("HTCCamera", "Close system dialogs registerReceiver failed!!" ,e);
            }

            if (ScreenResolution.CURRENT.hasNavigationBar) {
                mRootLayout.setSystemUiVisibility(mRootLayout.getSystemUiVisibility() | 0x200); //SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } //if (ScreenResolution.CURRENT.hasNavigationBar)

            // Applied whether or not there is a navigation bar. The OR keeps the bits set above.
            mRootLayout.setSystemUiVisibility(mRootLayout.getSystemUiVisibility() | 0x400); //SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            AutoTestISREntry entryView = (AutoTestISREntry) this.findViewById(R.id.isr_entry_view);
            entryView.setActivity(this);
            mAutoTestCSRController = (AutoTestCSRController) entryView.getSRController();
            mAutoTestISRSpy = (AutoTestISRSpy) mAutoTestCSRController.getSpy();

            // Create auto test receiver
            mAutoTestReceive = new AutoTestBroadcastReceive(this);

            this.mThreadMonitor.startMonitorCurrentThread();

            // Setup self-timer interval listeners
            this.m_MainSelfTimerIntervalListener = new DynamicPropertyChangedListener<Duration>(
                    this.mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL)
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Duration> propertyKey,
                        PropertyChangeEventArgs<Duration> e)
                {
                    updateSelfTimerInterval();
                }
            };
            this.m_FrontSelfTimerIntervalListener = new DynamicPropertyChangedListener<Duration>(
                    this.mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL)
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Duration> propertyKey,
                        PropertyChangeEventArgs<Duration> e)
                {
                    updateSelfTimerInterval();
                }
            };
            // Applies the interval once now, since the listeners only fire on later changes.
            this.updateSelfTimerInterval();

            Window w = getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            

            // Makes the next checkByPassState add FLAG_SHOW_WHEN_LOCKED even if
            // needToAddShowWhenLocked is false, unless keyguard features are disabled.
            mForceHideKeyguard = true;

            // HTC Custom Flag
            WindowManager.LayoutParams p = this.getWindow().getAttributes();
            // NoSuchFieldException means the device lacks these custom flags. setAttributes is
            // then skipped, and creation goes on.
            try
            {
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR);
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION);
                HtcWrapWindowManager.addCustomFlags(p, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION);

                this.getWindow().setAttributes(p);
            } catch (NoSuchFieldException e)
            {
                LOG.W("HTCCamera", "Custom window flag not supported.");
            }

            // Create components in the Realtime category
            this.mComponentManager.enableAutoInitialization(false);
            Trace.beginSection("Create Realtime components");
            LOG.V("HTCCamera", "onCreate() - Create Realtime components [Start]");
            this.mComponentFactory.createComponents(ComponentCategory.Realtime);
            LOG.V("HTCCamera", "onCreate() - Create Realtime components [End]");

            Trace.endSection();
            // Set only after the Realtime components exist, so listeners never see true while they
            // are missing.
            this.setReadOnlyProperty(PROPERTY_IS_REALTIME_COMPONENTS_CREATED, true);

            // The capture mode manager is looked up again after the Realtime components are
            // created. The camera is opened with the capture mode's API and session type in the
            // reprocessable case, and otherwise with the property values set earlier in this
            // method.
            if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
            {
                this.mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
                if (this.mCaptureModeManager == null || this.mCaptureModeManager.captureMode == null)
                {
                    LOG.E("HTCCamera", "onCreate() mCaptureModeManager is not ready");
                    this.finish();
                }

                mCameraThread.openCamera(cameraType.getValue(), this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
            }
            else
            {
                mCameraThread.openCamera(cameraType.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
            }
            
            // Link to required service components
            if (!this.linkToRequiredServiceComponents())
            {
                LOG.E("HTCCamera", "onCreate() - [Fatal] Some required interface is missing");
                this.finish();
            } 


            // Listen to necessary properties
            this.addPropertyChangedCallback(PROPERTY_CAMERA_PREVIEW_STATE, this);
            this.actionScreenState.addChangedCallback(this);
            this.effectPanelState.addChangedCallback(this);
            this.hasPopupBubble.addChangedCallback(this);
            this.takingPictureState.addChangedCallback(this);
            this.recordingState.addChangedCallback(this);
            this.settingsMenuState.addChangedCallback(this);
            // Setup event handlers
            this.setupEventHandlers();

            MessageHandler.sendEmptyMessageDelayed(this.mUIHandler, 56, 5000L);

            // InstantLaunch
            if(this.mIsLaunchedByCameraService){
                // Inflate capture UI
                this.inflateCaptureUI();

                try{
                    // Create components in the Normal category
                    this.mComponentFactory.createComponents(ComponentCategory.Normal);

                    // Initialize Normal components
                    this.mComponentManager.enableAutoInitialization(true);
                }
                catch(Exception ex){
                    LOG.W("HTCCamera", "[InstantLaunch] Create/Initialize Normal Component exception:" + ex);
                }

                // Finish Launching
                this.finish();
                LOG.W("HTCCamera", "[InstantLaunch] finish");
            }

            LOG.W("HTCCamera", "onCreate() - End");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus changes are ignored until all permissions are held, so mFocused keeps its old
        // value until then.
        if (mHTCCameraHasAllPermission)
        {
            mFocused = hasFocus;

            // Removing before sending keeps at most one pending 10401 and restarts its one-second
            // delay on every focus change.
            mUIHandler.removeMessages(10401);
            mUIHandler.sendEmptyMessageDelayed(10401, 1000L);
            LOG.V("HTCCamera", "onWindowFocusChanged mFocused:" + mFocused + ",mIdle:" + mIdle );
            // Activation needs both window focus and the idle state.
            if (mFocused && mIdle)
            {   
                activate();
            }          
        }
    }

    /**
     * Reads the current cover state from the sticky "com.htc.cover.closed" broadcast.
     */
    private boolean isDotMatrixCovered()
    {
        // A null receiver only reads the current sticky intent for the action; nothing stays
        // registered. When no such broadcast exists the result is null and the cover counts as
        // open.
        IntentFilter filter = new IntentFilter("com.htc.cover.closed"); 
        Intent intent = registerReceiver(null, filter);
        boolean isDotMatrixCovered = false;
        if ( intent != null ) 
        {
            // A missing "state" extra also counts as not covered.
            isDotMatrixCovered = intent.getBooleanExtra("state", false);
        }
        else
        {
            LOG.V("HTCCamera", "isDotMatrixCovered xxxxx");
        }
        return isDotMatrixCovered;
    }

    /**
     * Adds FLAG_SHOW_WHEN_LOCKED once on the forced path and then clears the force flag. The 10401
     * message is rescheduled 500 ms out either way.
     */
    public void checkByPassState()
    {
        if (!isKeyguardDisableFeatures() && (mForceHideKeyguard || needToAddShowWhenLocked()))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            LOG.V("HTCCamera", "add FLAG_SHOW_WHEN_LOCKED IN checkByPassState() - mHideKeyguardWhenEnterAlbum:"
                  ,Boolean.valueOf(mHideKeyguardWhenEnterAlbum));
            mForceHideKeyguard = false;
        }else{
            LOG.V("HTCCamera", "checkByPassState() isKeyguardDisableFeatures:", Boolean.valueOf(isKeyguardDisableFeatures()));
        }
        mUIHandler.removeMessages(10401);
        mUIHandler.sendEmptyMessageDelayed(10401, 500L);
    }

    /**
     * Reconciles keyguard-related window flags with the current state. Does nothing to the flags
     * when keyguard features are disabled.
     */
    public void updateWindowFlag()
    {
        LOG.V("HTCCamera", "updateWindowFlag mFocused:"+mFocused+
                   " mStart:"+mStart+
                   " mResume:"+mResume+
                   " mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum);

        if (!isKeyguardDisableFeatures())
        {
            if (needToAddShowWhenLocked())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                LOG.V("HTCCamera", "add FLAG_SHOW_WHEN_LOCKED" );
                mForceHideKeyguard = false;
            }
            else if (needToClearShowWhenLocked())
            {
                // Only clears the flag when the window actually has it set.
                boolean isSetFlagShowWhenLocked = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
                if (isSetFlagShowWhenLocked)
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    LOG.V("HTCCamera", "clear FLAG_SHOW_WHEN_LOCKED" );
                } else {
                    LOG.V("HTCCamera", "FLAG_SHOW_WHEN_LOCKED already exists" );
                }
            }
            // Checked independently of the show-when-locked branch above. A 10402 message follows
            // 300 ms after the flag is added.
            if (needToDismissKeyguard())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                LOG.V("HTCCamera", "add FLAG_DISMISS_KEYGUARD");
                mUIHandler.sendEmptyMessageDelayed(10402, 300L);
            }
        }

        // While resumed isSuspendInSightSeeing is left untouched; otherwise it mirrors window
        // focus.
        if (!mResume)
        {
            if (mFocused)
                isSuspendInSightSeeing.setValue(this.mPropertyOwnerKey, true);
            else
                isSuspendInSightSeeing.setValue(this.mPropertyOwnerKey, false);
        }
    }

    /**
     * True only when the default display is in STATE_DOZE; off, on and other states return false.
     */
    public boolean updateIsCoveredWithDozeMode()
    {
        final Display currDisplay = getWindowManager().getDefaultDisplay();
        return currDisplay.getState() == Display.STATE_DOZE;
    }
}
