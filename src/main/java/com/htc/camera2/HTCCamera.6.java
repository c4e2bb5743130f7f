package com.htc.camera2;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Trace;
import android.view.ViewGroup;
import android.view.ViewStub;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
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
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.mainbar.ResolutionIconMenuButtonItem;
import com.htc.camera2.mainbar.SelfTimerIconMenuButtonItem;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
    // Private class
    private abstract class InitializationStep implements Runnable
    {

        // Constructor
        InitializationStep(String name)
        {
            this.name = name;
        }


        // Fields
        long interval = 10;
        InitializationStep next;
        final String name;
        boolean selfControl;


        // To initialize component(s) and code for this step must be peformed in this method by derived class.
        abstract void init();

        // Initialize component(s) in this step.
        @Override
        public void run()
        {
            Trace.beginSection("InitStep-" + name);
            this.init();
            Trace.endSection();

            // Start next initialize step.
            if (next != null && !selfControl)
                HTCCamera.this.invokeAsync(next, interval);
        }
    }


    // Public Properties
    /**
     * The Camera Mode.
     */
    public final Property<CameraMode> cameraMode;
    /**
     * A read-only property indicates the activity is paused or not.
     */
    public final Property<Boolean> isActivityPaused;
    /**
     * A Boolean read-only property indicates the capture UI has been loaded or not.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURE_UI_LOADED = new PropertyKey<>("IsCaptureUILoaded", Boolean.class, HTCCamera.class, false);
    /**
     * A Boolean read-only property indicates whether the normal components are initialized or not.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED = new PropertyKey<>("IsNormalComponentsInitialized", Boolean.class, HTCCamera.class, false);
    /**
     * A Boolean read-only property indicates whether the lazy components are initialized or not.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED = new PropertyKey<>("IsLazyComponentsInitialized", Boolean.class, HTCCamera.class, false);
    /**
     * A read-only property indicates current storage for captured media save.
     */
    public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<>("Storage", IStorage.class, HTCCamera.class, IStorage.INVALID);


    // Private Fields
    private IAudioManager mAudioManager;
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private ViewGroup mCaptureUiContainer;
    volatile private Handle mOnCreateProfTimer;
    private UIComponentFactory mComponentFactory;
    private UIComponentManager mComponentManager;
    private ViewGroup mFullScreenCaptureUiContainer;
    private boolean mHasAudioFocusForVideo;
    private boolean mIsCaptureUIInflated;
    private boolean mIsCaptureUiInitialized;
    private boolean mIsFirstPreviewStarted;
    private boolean mIsLaunchedByCameraService;
    private ViewGroup mNavigationBarStub;
    volatile private Handle mOnNewIntentProfTimer;
    private ISlideableMenuUI mSlideableMenuUI;
    private IStorageManager mStorageManager;
    private IViewfinder mViewfinder;
    private final PropertySetter<?> mReadOnlyPropertySetter;


    private void configPrelaunchState()
    {
        // A camera-service pre-launch is ignored once the boot-completed broadcast has been
        // received. Only launches that are not pre-launched lock the screen to portrait here.
        mIsLaunchedByCameraService = getIntent().getBooleanExtra("com.htc.camera2.extra.INSTANT_LAUNCH_PRELAUNCH", false);

        CameraApplication cameraApp =CameraApplication.current();

        // Whether intent receiver get ACTION_BOOT_COMPLETED or not.
        if ((cameraApp.isBootCompletedIntentReceived())) {
            mIsLaunchedByCameraService = false;
        }

        if (mIsLaunchedByCameraService)
        {
            cameraApp.setPrelaunched();
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This reads application-wide state, which may have been set by an earlier launch and not
        // only by this one.
        if (cameraApp.isPrelaunched()) {
            LOG.W("HTCCamera", "[PROFILE] HTCCamera activity was pre-launched");
        }
    }


    // Inflate capture UI container.
    private void inflateCaptureUI()
    {
        if (mIsCaptureUIInflated)
            return;
        // The flag is set before inflating, so the stubs are taken at most once, even if inflation
        // fails partway.
        mIsCaptureUIInflated = true;

        LOG.W("HTCCamera", "inflateCaptureUI() - Start");

        // Inflate capture UI container
        LOG.V("HTCCamera", "inflateCaptureUI() - Inflate capture UI container [Start]");
        mFullScreenCaptureUiContainer = (ViewGroup)getPreLoader().takeStubLayout(R.id.fullscreen_capture_ui_container, getWindow().getDecorView());
        mCaptureUiContainer = (ViewGroup)getPreLoader().takeStubLayout(R.id.capture_ui_container, getWindow().getDecorView());
        LOG.V("HTCCamera", "inflateCaptureUI() - Inflate capture UI container [End]");

        // Inflate slideable menu.
        ViewStub stub = (ViewStub) mFullScreenCaptureUiContainer.findViewById(R.id.slideable_menu);
        getPreLoader().loadStubLayout(stub);

        // Inflate navigationBar container.
        if (ScreenResolution.CURRENT.hasNavigationBar){
            if(UIRotation.SCREEN_ROTATION.isLandscape()){
                ViewUtil.setMargin(mCaptureUiContainer, 0, 0, ScreenResolution.CURRENT.navigationBarHeight, 0);
            }else{
                ViewUtil.setMargin(mCaptureUiContainer, 0, 0, 0, ScreenResolution.CURRENT.navigationBarHeight);
            }
            ViewStub stub4NavigationBar = (ViewStub) findViewById(R.id.navigation_bar);
            mNavigationBarStub = (ViewGroup) stub4NavigationBar.inflate();
        }

        // Update property
        this.setReadOnlyProperty(PROPERTY_IS_CAPTURE_UI_LOADED, true);

        LOG.W("HTCCamera", "inflateCaptureUI() - End");
    }
    
    // Initialize capture UI step by step.
    private void initializeCaptureUI()
    {
        if(mIsCaptureUiInitialized){
            LOG.W("HTCCamera", "initializeCaptureUI initialized.");
            return;
        }
        // The flag is set before any step runs, so a second call while the chain is still running
        // returns at once.
        mIsCaptureUiInitialized = true;

        LOG.V("HTCCamera", "initializeCaptureUiStepByByStep() - Start");

        // Prepare steps
        InitializationStep inflateCaptureUI = new InitializationStep("InflateCaptureUI")
        {
            @Override
            void init()
            {
                HTCCamera.this.inflateCaptureUI();
            }
        };
        InitializationStep updateProperty = new InitializationStep("UpdateCaptureUiProperty")
        {
            @Override
            void init()
            {
                HTCCamera.this.setReadOnlyProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, true);
            }
        };
        InitializationStep createNormalComponents = new InitializationStep("CreateNormalComponents")
        {
            @Override
            void init()
            {
                // The component factory runs "next" once the normal components are created.
                // Without this flag, OpenCaptureUI would also be queued right away, before
                // creation ends, and would run twice.
                selfControl = true;
                HTCCamera.this.initializeCaptureUI_CreateNormalComponents(next);
            }
        };
        InitializationStep openCaptureUI = new InitializationStep("OpenCaptureUI")
        {
            @Override
            void init()
            {
                HTCCamera.this.initializeCaptureUI_OpenCaptureUI();
            }
        };

        // Link steps
        inflateCaptureUI.next = updateProperty;
        updateProperty.next = createNormalComponents;
        createNormalComponents.next = openCaptureUI;

        // Run first step
        inflateCaptureUI.run();
    }

    // Step - Create normal UI components.
    private void initializeCaptureUI_CreateNormalComponents(Runnable nextStep)
    {
        // Profile
        final Handle createNormalComponentsProfTimer = Profiler.startTimer("HTCCamera.CreateNormalComponents");
        // The interval is measured only after the first preview has started. It counts from the
        // onNewIntent timer when one exists, and from the onCreate timer otherwise.
        if (mIsFirstPreviewStarted)
        {
            if (mOnNewIntentProfTimer == null)
                Profiler.checkInterval(mOnCreateProfTimer, createNormalComponentsProfTimer);
            else
                Profiler.checkInterval(mOnNewIntentProfTimer, createNormalComponentsProfTimer);
        }

        // Create normal components.
        LOG.V("HTCCamera", "initializeCaptureUI() - Create Normal components");
        mComponentFactory.createComponentsWithInterval(ComponentCategory.Normal, getMainHandler(), nextStep);
    }

    // Step - Open the appearance of capture UI.
    private void initializeCaptureUI_OpenCaptureUI()
    {
        // The activity may have paused while the earlier steps were queued. In that case it
        // finishes instead of opening the capture UI.
        if(isActivityPaused.getValue()){
            LOG.E("HTCCamera", "initializeCaptureUI_OpenCaptureUI - Paused already, self finish.");
            this.finish();
            return;
        }

        // Prepare runnable at post-initialize step.
        Runnable openCaptureUI = new Runnable() {
            @Override
            public void run()
            {
                // Checked again because this runnable runs only after every normal component has
                // been initialized, which can take several posted intervals.
                if(isActivityPaused.getValue()){
                    LOG.E("HTCCamera", "Runnable openCaptureUI - Paused already, self finish.");
                    HTCCamera.this.finish();
                    return;
                }

                Trace.beginSection("Normal components initialized");

                // Update property for initialized components;
                HTCCamera.this.setReadOnlyProperty(PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, true);
                Trace.endSection();

                Trace.beginSection("Prepare to open CaptureUI");
                // Link to optional service components.
                HTCCamera.this.linkToOptionalServiceComponents();

                // Request audio focus for video mode;
                if (cameraMode.getValue() == CameraMode.Video && FeatureConfig.requestAudioFocusInVideoMode() && mAudioManager != null && !mHasAudioFocusForVideo){
                    mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                    mHasAudioFocusForVideo = true;
                    LOG.V("HTCCamera", "initializeCaptureUI() - Request audio focus for video");
                }

                // Open capture UI.
                HTCCamera.this.openCaptureUI();

                LOG.V("HTCCamera", "initializeCaptureUI() - End");
                Trace.endSection();
            }
        };

        // Initialize normal components.
        LOG.V("HTCCamera", "initializeCaptureUI() - Initialize Normal components");
        // openCaptureUI runs after the "Normal" components finish initializing on the main
        // handler.
        mComponentManager.enableAutoInitializationWithInterval("Normal", getMainHandler(), openCaptureUI);

        // Preload the drawables of icon-menu items.
        ResolutionIconMenuButtonItem.preloadDrawables(this);
        SelfTimerIconMenuButtonItem.preloadDrawables(this);
    }

    // Do necessary initialization after capture UI is ready.
    private void initializeAfterUIReady()
    {
        if(isActivityPaused.getValue()){
            LOG.W("HTCCamera","initializeAfterUIReady() - Already paused, ignore.");
            this.finish();
            return;
        }

        // Turns off general auto-initialization before the lazy chain starts its own
        // interval-based "Lazy" initialization.
        mComponentManager.enableAutoInitialization(false);

        // Prepare steps
        InitializationStep createLazyComponent = new InitializationStep("CreateLazyComponents")
        {
            @Override
            void init()
            {
                LOG.V("HTCCamera", "onPreviewStarted() - Create Lazy components");
                selfControl = true;
                // The factory runs "next" (UpdateLazyCompProperty) after the lazy components are
                // created, so this step does not queue it itself.
                mComponentFactory.createComponentsWithInterval(ComponentCategory.Lazy, getMainHandler(), next);
            }
        };
        InitializationStep updateProperty = new InitializationStep("UpdateLazyCompProperty")
        {
            @Override
            void init()
            {
                if(isActivityPaused.getValue()){
                    LOG.E("HTCCamera", "UpdateLazyCompProperty - Paused already.");
                    HTCCamera.this.finish();
                    return;
                }
                HTCCamera.this.setReadOnlyProperty(PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, true);
            }
        };
        InitializationStep initLazyComponents = new InitializationStep("InitLazyComponents")
        {
            @Override
            void init()
            {
                // The last step of the lazy chain. The slideable menu may be absent, in which case
                // mSlideableMenuUI stays null. The pre-loader is shut down only after every lazy
                // component is initialized.
                Runnable onComplete = new Runnable() {
                    @Override
                    public void run()
                    {
                        LOG.V("HTCCamera", "onPreviewStarted() - Initialize Lazy components [End]");
                        mSlideableMenuUI = mComponentManager.getComponent(ISlideableMenuUI.class);
                        if (mSlideableMenuUI == null)
                            LOG.W("HTCCamera", "initializeAfterUIReady2() - Cannot find ISlideableMenuUI");
                        HTCCamera.this.getPreLoader().shutdown();
                    }
                };
                LOG.V("HTCCamera", "onPreviewStarted() - Initialize Lazy components [Start]");
                mComponentManager.enableAutoInitializationWithInterval("Lazy", getMainHandler(), onComplete);
            }
        };

        // Link steps
        createLazyComponent.next = updateProperty;
        updateProperty.next = initLazyComponents;

        // Run first step
        createLazyComponent.run();
    }

    // Link to required service components
    private boolean linkToRequiredServiceComponents()
    {
        // ICaptureUIBlockManager
        mCaptureUIBlockManager = mComponentManager.getComponent(ICaptureUIBlockManager.class);
        if (mCaptureUIBlockManager == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No ICaptureUIBlockManager interface");
            return false;
        }

        // IViewfinder
        mViewfinder = mComponentManager.getComponent(IViewfinder.class);
        if (mViewfinder == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No IViewfinder interface");
            return false;
        }
        // Reports preview-resource creation and destruction to this activity. The listener is
        // registered before the storage check, so it stays registered even when this method
        // returns false.
        mViewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
            {
                if (e.newValue)
                    HTCCamera.this.onPreviewResourcesCreated();
                else
                    HTCCamera.this.onPreviewResourcesDestroyed();
            }
        });

        // IStorageManager
        mStorageManager = mComponentManager.getComponent(IStorageManager.class);
        if (mStorageManager == null)
        {
            LOG.E("HTCCamera", "linkToRequiredServiceComponents() - No IStorageManager interface");
            return false;
        }
        // Mirrors the storage manager's current storage into this activity's read-only
        // PROPERTY_STORAGE, which starts as IStorage.INVALID.
        BindingManager.addBinding(new PropertyBinding<>(mStorageManager, IStorageManager.PROPERTY_STORAGE, this, PROPERTY_STORAGE, mReadOnlyPropertySetter));

        return true;
    }

}
