package com.htc.camera2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Trace;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.data.PropertySetter;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.property.Property;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import java.util.ArrayList;

/**
 * Activity for HTC Camera (HTCCamera)
 */
public abstract class HTCCamera extends Activity
        implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback{


    // Camera mode
    /**
     * Camera mode.
     */
    public final Property<CameraMode> cameraMode;
    public final Property<CaptureSessionType> captureSessionType;
    public final Property<CameraType> cameraType;
    public final Property<CameraAPI> cameraAPI;
    public final Property<Boolean> isActivityPausing;
    public final Property<Integer> googleLensStatus;
    /**
     * The public properties are written only with mPropertyOwnerKey, which keeps them read-only to
     * other classes.
     */
    private final PropertySetter<?> mReadOnlyPropertySetter;
    private final Object mPropertyOwnerKey;
    /**
     * Read-only property holding the current configuration orientation.
     */
    public static final PropertyKey<Integer> PROPERTY_CONFIGURATION_ORIENTATION = new PropertyKey<Integer>("ConfigurationOrientation", Integer.class, HTCCamera.class, Configuration.ORIENTATION_UNDEFINED);
    /**
     * Initial camera open policy.
     */
    public static final PropertyKey<InitialCameraOpenPolicy> PROPERTY_INITIAL_CAMERA_OPEN_POLICY = new PropertyKey<InitialCameraOpenPolicy>("InitialCameraOpenPolicy", InitialCameraOpenPolicy.class, HTCCamera.class, 1, InitialCameraOpenPolicy.DIRECT);
    /**
     * Read-only property to notify activity whether camera thread has been started.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_STARTED = new PropertyKey<>("IsCameraThreadStarted", Boolean.class, HTCCamera.class, false);
    /**
     * Read-only property holding the camera settings.
     */
    public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);

    public Cam2CacheImageManager mCacheImageManager = null;
    public Cam2CacheImageManager mCacheImageManager_Front = null;
    public Cam2CacheImageManager mCacheImageManager_Sub = null;

    /**
     * When false, onCreate starts the camera thread without a camera type.
     */
    private boolean mIsInitialCameraOpenEnabled = true;
    private boolean mCanGoogleVoiceCapture;
    private volatile Handle mOnCreateProfTimer;
    private boolean mIsStorageSlotLocked;
    private boolean mIsLaunchedByCameraService;
    private float mHtcFontscale;
    private LensApi mLensApi;
    private LensApi.LensAvailabilityCallback mLensAvailabilityCallback;
    private final EventHandler<ExceptionEventArgs> mUnhandledExceptionHandler;
    private final EventHandler<EventArgs> mUpdateThemeIDHandler;

    private UIComponentFactory mComponentFactory;
    private UIComponentManager mComponentManager;
    /**
     * Holds an intent received while permissions were pending. It is replayed through
     * onNewIntent_l once they are granted.
     */
    private Intent mIntentBackup;
    /**
     * onRequestPermissionsResult takes null to mean the launch sequence has not run yet.
     */
    private Thread mMainThread;
    private PreLoader mPreLoader;

    // Root layout
    private View mRootLayout;

    // Settings property binding
    private ISettingsManager mSettingsManager;
    public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);
    /**
     * Static, so all instances of the activity share one toast handle.
     */
    public static Handle m_HdrProcessingDialogHandle = null;

    public boolean isAutoHDRCompleted() {
        return mIsAutoHDRCompleted;
    }

    public void setAutoHDRCompleted(boolean mIsAutoHDRCompleted) {
        this.mIsAutoHDRCompleted = mIsAutoHDRCompleted;
    }
    private boolean mIsAutoHDRCompleted;
    public PreLoader getPreLoader()
    {
        return this.mPreLoader;
    }

    /**
     * Request showing the HDR processing busy dialog.
     */
    public void showHdrProcessBusyDialog() {
        // Posted as a unique message, so repeated calls queue only one. If the UI handler is not
        // yet created, the request is dropped.
        LOG.W("HTCCamera", "showHdrProgressBusyDialog()");
        if (mUIHandler != null) {
            MessageHandler.sendUniqueObtainMessage(mUIHandler, 10702, 1, 0, null);
        } else {
            LOG.W("HTCCamera", "showHdrProgressBusyDialog() mUIHandler is null. Ignore.");
        }
    }

    /**
     * Shows or cancels the HDR processing toast. It does nothing until the component manager, UI
     * handler and toast manager all exist.
     */
    private void showHideHdrProcessingToast(boolean bShow) {
        LOG.W("HTCCamera", "showHideHdrProcessingToast() show:" + bShow);
        if (getComponentManager() == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() getComponentManager is null. Ignore");
            return;
        }
        if (mUIHandler == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() mUIHandler is null. Ignore");
            return;
        }
        IToastManager toastManager = getComponentManager().getComponent(IToastManager.class);
        if (toastManager == null) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() toastManager is null. Ignore");
            return;
        }

        // Make sure not to send messages repeatedly
        if (MessageHandler.hasMessages(mUIHandler, 10702))
            MessageHandler.removeMessages(mUIHandler, 10702);
        if (MessageHandler.hasMessages(mUIHandler, 10703))
            MessageHandler.removeMessages(mUIHandler, 10703);

        if (bShow) {
            LOG.W("HTCCamera", "showHideHdrProcessingToast() - send msg");
            // The handle is kept so a later hide call can cancel this toast before its 10000 ms
            // run ends.
            m_HdrProcessingDialogHandle = toastManager.showToast(R.string.hdr_plus_processing_toast, 10000);

            // Message 10703 follows the toast after 50 ms. It was removed above, so only one is
            // ever pending.
            MessageHandler.sendUniqueEmptyMessageDelayed(mUIHandler, 10703, 50L);
        } else {

            LOG.W("HTCCamera", "showHideHdrProcessingToast() - cancelToast");
            // Hiding with no stored handle only logs, so repeated hide calls are harmless.
            if (m_HdrProcessingDialogHandle!=null) {
                toastManager.cancelToast(m_HdrProcessingDialogHandle);
                m_HdrProcessingDialogHandle = null;
            }else
            {
                LOG.W("HTCCamera", "showHideHdrProcessingToast() - m_HdrProcessingDialogHandle is null");
            }
        }
    }
    private void showOpenCameraFailedToast(final int nErrCode) {
        LOG.W("HTCCamera", "showOpenCameraFailedToast()");

        int nId = R.string.unable_launch_camera;
        if (0 != nId) {
            Toast.makeText(this, nId, Toast.LENGTH_LONG).show();
        }

        LOG.W("HTCCamera", "showOpenCameraFailedToast() - Finish activity");
        // Pausing is set before SelfFinishing is raised, so handlers already see the activity as
        // pausing.
        isActivityPausing.setValue(mPropertyOwnerKey, true);
        raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
        finish();
    }



    private CameraStartMode mStartMode;
    private LaunchPerformanceInfo mLaunchPerformanceInfo;
    private boolean mHTCCameraHasAllPermission = false;
    private BasicPermissionAction mBasicPermissionAction;

    /**
     * Written under mPermissionCheckLock.
     */
    private boolean mCheckingPermission = false;
    private Object mPermissionCheckLock = new Object();

    private LocationPermissionAction mLocationPermissionAction;
    private MediaProviderPermissionAction mMediaProviderPermissionAction;
    /**
     * Pending permission actions in request order. The head matches the outstanding request.
     */
    private ArrayList<PermissionAction> mPermissionActionList = new ArrayList<>();
    private boolean mIsPermissionRequested;

    /**
     * Handles the answers for request codes 1 and 2; any other code goes to the platform.
     * mPermissionActionList is a queue whose head is the action that asked for the permissions
     * just answered, so the head is always removed before the next action runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LOG.V("HTCCamera", "onRequestPermissionsResult");
        mIsPermissionRequested = true;
        switch (requestCode) {
            case 1:
            case 2: {
                boolean isPermissionGranted = true;
                // One denied entry marks the whole request denied. An empty grantResults array
                // leaves isPermissionGranted true.
                for (int grantResult : grantResults) {
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        isPermissionGranted = false;
                        break;
                    }
                }
                LOG.V("HTCCamera", "onRequestPermissionsResult : requestCode = "+requestCode+" , granted = "+isPermissionGranted);
                // An empty queue means no action owns this result, so it is passed to the platform
                // and nothing is launched.
                if (mPermissionActionList.size() == 0) {
                    LOG.E("HTCCamera", "onRequestPermissionsResult : mPermissionActionList.size() should not be zero!");
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                if (isPermissionGranted) {//if permission granted, go to next permission check.
                    PermissionAction pa = mPermissionActionList.get(0);
                    mPermissionActionList.remove(0);
                    pa.onPermissionGranted();
                    excuteAllPermissionActions();
                    // Launch continues only once the queue is drained, and only on the first full
                    // grant or while a re-check started elsewhere is pending. This keeps a late
                    // result from running the launch sequence twice.
                    if (0 == mPermissionActionList.size() && (!mHTCCameraHasAllPermission || mCheckingPermission == true)) {
                        mHTCCameraHasAllPermission = true;
                        if (mMainThread == null) {// main thread not set yet, run the full launch sequence
                            onCreate_l();
                            onStart();
                            onResume();
                        } else {
                            // The flag is cleared under mPermissionCheckLock before the saved
                            // intent is replayed and the activity resumed.
                            synchronized (mPermissionCheckLock) { mCheckingPermission = false; }
                            // An intent that arrived while permissions were pending is delivered
                            // once and then dropped.
                            if (mIntentBackup != null) {
                                onNewIntent_l(mIntentBackup);
                                mIntentBackup = null;
                            }

                            onResume_l();
                        }
                    }
                } else {//permission is denied.
                    if (mPermissionActionList.size() > 0) {
                        PermissionAction pa = mPermissionActionList.get(0);
                        mPermissionActionList.remove(0);
                        pa.onPermissionDenied();
                        // Only a denied optional permission lets the rest of the queue run. A
                        // denied mandatory permission stops the launch here.
                        if (!pa.isMandatoryPermission() && excuteAllPermissionActions()) {
                            // Here the full launch is chosen by mHTCCameraHasAllPermission, not by
                            // mMainThread as in the granted branch.
                            if (!mHTCCameraHasAllPermission) {
                                mHTCCameraHasAllPermission = true;
                                onCreate_l();
                                onStart();
                                onResume();
                            } else {
                                synchronized (mPermissionCheckLock) { mCheckingPermission = false; }
                                if (mIntentBackup != null) {
                                    onNewIntent_l(mIntentBackup);
                                    mIntentBackup = null;
                                }

                                onResume_l();
                            }
                        }
                    }
                }


                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG.W("HTCCamera","onCreate() - Start");

        // Alloc cache image manager
        // Main
        if(FeatureConfig.isEnableForegroundService()){
            // With the foreground service enabled, the cache managers live on the application and
            // are reused by later activity instances. Otherwise each activity owns its own.
            if (CameraApplication.current().mCacheImageManager == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager");
                CameraApplication.current().mCacheImageManager = new Cam2CacheImageManager("Main");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
            }
        }else {
            if (mCacheImageManager == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager");
                mCacheImageManager = new Cam2CacheImageManager("Main");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
            }
        }


        // Front
        if(FeatureConfig.isEnableForegroundService()){
            if (CameraApplication.current().mCacheImageManager_Front == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front");
                CameraApplication.current().mCacheImageManager_Front = new Cam2CacheImageManager("Front");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front is exist");
            }
        }else {
            if (mCacheImageManager_Front == null) {
                LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front");
                mCacheImageManager_Front = new Cam2CacheImageManager("Front");
            }else {
                LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front is exist");
            }
        }


        // Main Sub
        if(FeatureConfig.isEnableForegroundService()){
            if(FeatureConfig.isEnableDualCam(CameraType.Main)) {
                if (CameraApplication.current().mCacheImageManager_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Sub");
                    CameraApplication.current().mCacheImageManager_Sub = new Cam2CacheImageManager("MainSub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Sub is exist");
                }
            }
        }else {
            if(FeatureConfig.isEnableDualCam(null)) {
                if (mCacheImageManager_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Sub");
                    mCacheImageManager_Sub = new Cam2CacheImageManager("Sub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager is exist");
                }
            }
        }

        // Front Sub
        if(FeatureConfig.isEnableForegroundService()) {
            // The front sub-camera cache is only created in foreground-service mode.
            if(FeatureConfig.isEnableDualCam(CameraType.Front)){
                if (CameraApplication.current().mCacheImageManager_Front_Sub == null) {
                    LOG.W("HTCCamera", "onCreate() - new mCacheImageManager_Front_Sub");
                    CameraApplication.current().mCacheImageManager_Front_Sub = new Cam2CacheImageManager("FrontSub");
                }else {
                    LOG.W("HTCCamera", "onCreate() - mCacheImageManager_Front_Sub is exist");
                }
            }
        }
        // Create pre-loader
        mPreLoader = new PreLoader(this);

        // Create google lens instance
        mLensApi = new LensApi(this);
        mOnCreateProfTimer = Profiler.startTimer("HTCCamera.OnCreate");

        // Initialize launch performance information.
        mLaunchPerformanceInfo = new LaunchPerformanceInfo();

        // Update app shortcuts if needed
        ShortcutHelper.getInstance(this).updateShortcutsIfNeeded();

        // Notify application about our instance
        CameraApplication currentApplication = CameraApplication.current();
        // Only the first instance records the interval from the application's onCreate end to this
        // timer.
        mIsFirstInstance = currentApplication.notifyInstanceCreated(this);
        if (mIsFirstInstance) {
            Profiler.checkInterval(currentApplication.getOnCreateEndProfTimer(), mOnCreateProfTimer);
        }

        // Subscribe event
        currentApplication.addEventHandler(CameraApplication.EVENT_THEME_ID_UPDATED, this.mUpdateThemeIDHandler);
        currentApplication.addEventHandler(CameraApplication.EVENT_UNHANDLED_EXCEPTION, this.mUnhandledExceptionHandler);

        // Config prelaunch state
        this.configPrelaunchState();

        // Update initial property data.
        this.setReadOnlyProperty(PROPERTY_CONFIGURATION_ORIENTATION, getResources().getConfiguration().orientation);
        HtcWrapConfiguration.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        // Call super method
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs later in this
        // method.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create UI handler
        mUIHandler = new MainHandler(this);

        // Prepare intent manager
        mIntentManager = new IntentManager(this, mCameraThread);
        mIntentManager.initManager(getIntent());

        Intent intent = getIntent();
        checkStartMode(intent);
        mCanGoogleVoiceCapture = isCanGoogleVoiceCapture(intent);

        // Storage slot is locked when a save URI is given and the start mode supports video mode
        mIsStorageSlotLocked = mIntentManager.getSaveUri() != null && mStartMode.supportsVideoMode;

        // Camera mode always starts as photo
        cameraMode.setValue(mPropertyOwnerKey, CameraMode.Photo);

        // Start camera thread
        mCameraThread = new CameraThread(this, mUIHandler);

        CameraType cameraType = null;
        // When initial open is disabled, or the property holds no type, the camera thread starts
        // with a null camera type.
        if (mIsInitialCameraOpenEnabled) {
            cameraType = this.cameraType.getValue();
        }
        if (cameraType == null) {
            LOG.W("HTCCamera", "onCreate() - Initial camera open has been disabled");
        }
        LOG.W("HTCCamera", "onCreate() - Start camera thread with camera " + cameraType);
        // With the V1 API the capture session type is forced to None before the thread starts, so
        // the thread never receives a session type.
        if(this.cameraAPI.getValue().equals(CameraAPI.V1))
        {
            this.captureSessionType.setValue(mPropertyOwnerKey, CaptureSessionType.None);
        }

        // Service mode never opens the camera directly. Otherwise the camera is opened directly
        // only when the policy is DIRECT.
        mCameraThread.start(cameraType, this.cameraMode.getValue(), isServiceMode() ? false : (getProperty(PROPERTY_INITIAL_CAMERA_OPEN_POLICY) == InitialCameraOpenPolicy.DIRECT),
                this.cameraAPI.getValue(), this.captureSessionType.getValue());
        
        // Update camera thread started property
        setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_STARTED, true);

        // Create component manager
        mComponentFactory = new UIComponentFactory(this);
        mComponentManager = new UIComponentManager(this);

        // Load settings manager and start resource loading
        Trace.beginSection("Create Settings component");
        LOG.V("HTCCamera", "onCreate() - Create Settings component [Start]");
        // These components are created before any permission check, so they must not depend on
        // granted permissions.
        mComponentFactory.createComponents(ComponentCategory.Launch_Before_Grant_Permission);
        LOG.V("HTCCamera", "onCreate() - Create Settings component [End]");
        Trace.endSection();
        notifySynchronizedState(UILaunchState.SettingsManagerInitialized);

        // Get settings manager and apply settings to property
        mSettingsManager = mComponentManager.getComponent(ISettingsManager.class);
        // Settings are required for launch. Without the settings manager, onCreate throws instead
        // of continuing.
        if (mSettingsManager == null) {
            LOG.E("HTCCamera", "[FATAL] No ISettingsManager interface");
            throw new RuntimeException("No ISettingsManager interface");
        }
        // Settings to PROPERTY_SETTINGS
        BindingManager.addBinding(new PropertyBinding<>(mSettingsManager, ISettingsManager.PROPERTY_SETTINGS, HTCCamera.this, PROPERTY_SETTINGS, mReadOnlyPropertySetter));

        // Theme
        HtcCommonUtil.initTheme(this, 3);
        // The same observer is registered for both change types.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

        // In multi-window, the content view, permission actions and Lens check are all skipped.
        if (!closeCameraIfInMultiWindows()) {

            LOG.V("HTCCamera", "onCreate() - Set content view [Start]");
            setContentView(R.layout.main_camera);
            LOG.V("HTCCamera", "onCreate() - Set content view [End]");
            // Root layout
            mRootLayout = findViewById(R.id.camera_layout);
            mIsHtcGalleryEnabled = Util.isHtcGalleryEnabled(this, true);
            mBasicPermissionAction = new BasicPermissionAction(this);
            mLocationPermissionAction = new LocationPermissionAction(this);
            // The media provider permission is only queued when HTC Gallery is enabled.
            if (mIsHtcGalleryEnabled) {
                mMediaProviderPermissionAction = new MediaProviderPermissionAction(this);
            }

            // A launch by the camera service cannot prompt for permissions. If any permission is
            // missing, the activity finishes instead.
            if (mIsLaunchedByCameraService) {
                if (isAnyLostPermission()) {
                    finish();
                    LOG.W("HTCCamera", "[InstantLaunch] finish due to permission grant needed");
                } else {
                    checkPermissions();
                }
            } else {
                checkPermissions();
            }

            // Check google lens status
            checkGoogleLensStatus();
        }

    }

    Dialog m_MultiuWindowAlertDialog;
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration value) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, value);
        // The alert is cancelled only when leaving multi-window, not when entering it.
        if (!isInMultiWindowMode && m_MultiuWindowAlertDialog != null) {
            m_MultiuWindowAlertDialog.cancel();
        }
    }

    private boolean mIsFirstInstance;


    private boolean mIsHtcGalleryEnabled = true;
    private IntentManager mIntentManager;



     HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver;

    private MainHandler mUIHandler;
    private CameraThread mCameraThread;

    /**
     * Publish the Google Lens availability status to the googleLensStatus property.
     * @param status Lens availability status.
     */
    public void sendGoogleLensProperty(int status) {
        // Each case publishes the status named in its log line. Status 4 and any unlisted value
        // leave googleLensStatus unchanged.
        switch (status) {
            case 0:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_READY[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 0);
                break;
            case 1:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 1);
                break;
            case 2:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_LOCALE_NOT_SUPPORTED[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 2);
                break;
            case 3:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_DEVICE_INCOMPATIBLE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 3);
                break;
            case 5:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_DEVICE_LOCKED[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 5);
                break;
            case 6:
                LOG.V("GLens", "LensApi.LensAvailabilityStatus.LENS_UNAVAILABLE_UNKNOWN_ERROR_CODE[" + status + "]");
                googleLensStatus.setValue(mPropertyOwnerKey, 6);
                break;
            default:
                break;
        }
    }

    // Check lens availability off the main thread
    private void checkGoogleLensStatus() {
        // Each call starts a new thread, so the availability check never blocks the caller.
        new Thread() {
            @Override
            public void run() {
                mLensApi.checkLensAvailability(mLensAvailabilityCallback);
            }
        }.start();
    }
}
