/*
 * Keeps the screen backlight boosted while the camera is in use by broadcasting
 * CAMERA_BRIGHTER_ONLY_ON and CAMERA_BRIGHTER_ONLY_OFF intents that carry a brightness level.
 * Preview start, dual-camera changes, recording-state changes and the set-min, resume and
 * retina-flash messages each lead to one of three runnables. A runnable runs on the shared
 * background worker when that worker accepts it, and on the calling thread otherwise. The enable
 * runnable picks a level from cached values read out of a sysfs backlight info file, or from
 * battery level and power-save state, then reposts itself every 30 seconds. That repeat stops when
 * a disable or retina-flash run removes the pending message, and these paths share the cached
 * levels and the minimum-lock flag.
 */
package com.htc.camera2.component;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.power.IBatteryWatcher;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@SuppressWarnings("SpellCheckingInspection")
public class AutoBacklightIntentSender extends UIComponent
{
    /**
     * Read once when the class loads. When true, recording in 4K2K or full HD, or with dual camera
     * on, may switch to the recording minimum read from the info file.
     */
    private static final boolean DIFFERENT_MIN_BACKLIGHT_IN_VIDEORECORDING = FeatureTable.current().getBoolean(FeatureTable.DIFFERENT_MIN_BACKLIGHT_IN_VIDEORECORDING, false);

    // Message IDs handled by this component.
    private static final int MSG_ENABLE_AUTO_BACKLIGHT = 10001;
    private static final int MSG_SET_MIN_BACKLIGHT = 10002;
    private static final int MSG_RESUME_AUTOBACKLIGHT = 10003;
    private static final int MSG_SET_RETINA_FLASH_BACKLIGHT = 10004;

    // Delay before the auto backlight intent is sent again.
    private static final long ANTI_SWAP_DELAY = 30000L;

    /**
     * Sysfs file scanned by the three readers below for lines of the form KEY=value. It is chosen
     * once at class load by the DisplayDevice platform check, and it is public and non-final.
     */
    public static String PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS;
    static
    {
        if (DisplayDevice.isNvidiaPlatform()){
            PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS = "/sys/class/backlight/tegra-pwm-bl/backlight_info";
        } else{
            PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS = "/sys/class/leds/lcd-backlight/backlight_info";
        }
    }
    /**
     * Fallback levels used only when the info file yields no camera minimum. The basic value
     * applies normally; the low-battery value applies below 20 percent charge or when power save
     * is on.
     */
    public static final int BASIC_BRIGHTNESS_VALUE = 184;
    public static final int LOW_BATTERY_BRIGHTNESS_VALUE = 211;
    
    /**
     * Cached camera level, where 0 means unknown and makes the next enable re-read the file or
     * redo the battery check. Disable resets it to 0, and retina flash sets it to 255, which a
     * later enable with no disable in between reuses unchanged.
     */
    private int m_BrightnessValue = 0;
    /**
     * Cached dual-camera and recording minimums, where 0 means not yet read. Each enable therefore
     * re-reads the file until a nonzero value is stored, and disable never resets these two.
     */
    private int m_BrightnessValueDualMode = 0;
    private int m_BrightnessValueSpecialMode = 0;
    /**
     * When true, enable broadcasts carry the lockbacklight extra. Only MSG_SET_MIN_BACKLIGHT sets
     * it, and every disableAutoBacklight call clears it.
     */
    private boolean m_bSetToMinBacklight = false;

    /**
     * Looked up in initializeOverride, and any of them may be null; every use below checks for
     * null. The resolution manager is looked up again inside the enable runnable for as long as it
     * stays null.
     */
    private IBatteryWatcher m_BatteryWatcher;
    private IDualCameraController mDualCameraController;
    private ICaptureResolutionManager mCaptureResolutionManager;


    public AutoBacklightIntentSender(HTCCamera cameraActivity)
    {
        super("AutoBacklightIntentSender", true, cameraActivity, 0);
    }

    @Override
    protected void deinitializeOverride()
    {
        super.deinitializeOverride();
    }

   
    // Handle camera messages.
    @Override
    protected void handleMessage(Message msg)
    {
        // Each of the three state requests is ignored while the activity is paused. Each one first
        // disables, which removes the pending 30-second resend and clears m_bSetToMinBacklight
        // before the new state is applied.
        switch (msg.what)
        {
            case MSG_ENABLE_AUTO_BACKLIGHT: {
                this.enableAutoBacklight();
                break;
            }
            case MSG_SET_MIN_BACKLIGHT: {
                LOG.V(TAG, "MSG_SET_MIN_BACKLIGHT + , disable and enable immediately");
                if(!getCameraActivity().isActivityPaused.getValue())
                {
                    this.disableAutoBacklight();
                    // Must follow disableAutoBacklight, because that call clears the flag; set any
                    // earlier, the value would be lost before the enable reads it.
                    m_bSetToMinBacklight = true;	// indicate should directly set to min backlight.
                    this.enableAutoBacklight();
                    LOG.V(TAG, "MSG_SET_MIN_BACKLIGHT -");
                }
                else
                {
                    LOG.V(TAG, "ignore MSG_SET_MIN_BACKLIGHT");
                }
                break;
            }
            case MSG_RESUME_AUTOBACKLIGHT: {
                LOG.V(TAG, "MSG_RESUME_AUTOBACKLIGHT +, disable and enable immediately");
                if(!getCameraActivity().isActivityPaused.getValue())
                {
                    this.disableAutoBacklight();
                    // The enable that follows therefore broadcasts without the lockbacklight
                    // extra.
                    m_bSetToMinBacklight = false;
                    this.enableAutoBacklight();
                    LOG.V(TAG, "MSG_RESUME_AUTOBACKLIGHT -");
                }
                else
                {
                    LOG.V(TAG, "ignore MSG_RESUME_AUTOBACKLIGHT");
                }
                break;
            }
            case MSG_SET_RETINA_FLASH_BACKLIGHT: {
                LOG.V(TAG, "MSG_SET_RETINA_FLASH_BACKLIGHT + , disable and enable immediately");
                if(!getCameraActivity().isActivityPaused.getValue())
                {
                    this.disableAutoBacklight();
                    m_bSetToMinBacklight = false;
                    // Sends full brightness once and schedules no resend, so 255 stays in effect
                    // until another enable or disable arrives.
                    this.enableRetinaFlashBacklight();
                    LOG.V(TAG, "MSG_SET_RETINA_FLASH_BACKLIGHT -");
                }
                else
                {
                    LOG.V(TAG, "ignore MSG_SET_RETINA_FLASH_BACKLIGHT");
                }
                break;
            }
            // super handling
            default: super.handleMessage(msg); break;
        }
    }

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();

        // get required components
        m_BatteryWatcher = this.getComponent(IBatteryWatcher.class);
        mDualCameraController = this.getComponent(IDualCameraController.class);
        mCaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
        // Components are fetched first because registerListeners adds the dual-camera callback
        // only when the controller was found.
        this.registerListeners();
    }

    // Register event listeners.
    private void registerListeners()
    {

        // get camera activity
        HTCCamera cameraActivity = this.getCameraActivity();

        // listen to activity events
        cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>()
        {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
            {
                // Deactivation turns the boost off and drops any pending resend.
                AutoBacklightIntentSender.this.disableAutoBacklight();
            }
        });
        cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>()
        {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
            {
                // When a minimum lock is active, the extra enable goes out without lockbacklight,
                // because the disable just before it clears the flag. The final disable then turns
                // the boost off.
                if(m_bSetToMinBacklight)
                {
                    AutoBacklightIntentSender.this.disableAutoBacklight();
                    AutoBacklightIntentSender.this.enableAutoBacklight();
                    LOG.W(TAG, "m_bSetToMinBacklight is " + m_bSetToMinBacklight + ", handle disableAutoBacklight");
                }
                AutoBacklightIntentSender.this.disableAutoBacklight();
            }
        });

        // listen to property events
        this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true)
        {
            // Runs when isPreviewStarted reaches true, which starts the boost and its 30-second
            // resend loop.
            @Override
            protected void onEnter()
            {
                AutoBacklightIntentSender.this.enableAutoBacklight();
            }
        });

        // Switching dual camera on or off re-runs enable, so the dual-mode minimum is applied or
        // dropped; nothing happens while paused.
        if(mDualCameraController != null)
            mDualCameraController.isDualCameraEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                    if (!getCameraActivity().isActivityPaused.getValue())
                        AutoBacklightIntentSender.this.enableAutoBacklight();
                }
            });

        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
                if (getCameraActivity().isActivityPaused.getValue())
                    return;
                // Preparing is skipped. Every other recording state re-runs enable, so Started can
                // apply the recording minimum and later states return to the regular value.
                if (e.newValue.equals(RecordingState.Preparing)) {
                    return;
                }
                AutoBacklightIntentSender.this.enableAutoBacklight();
            }
        });
    }

    /**
     * Returns the text after the first '=' on the first line that starts with BL_CAM_MIN, so
     * BL_CAM_MIN=120 yields 120. A missing file, a directory, unparsable text or an I/O error
     * gives 0, and so does a value outside 0..255; callers treat 0 as unknown.
     */
    private int getMinimumBacklightValue(String path)
    {
        BufferedReader reader = null;
        int retval = 0;
        try
        {
            File sysFile = new File(path);
            if(null == sysFile || !sysFile.exists() || sysFile.isDirectory())
            {
                LOG.W(this.TAG, "Error when read backlight value file.");
                return retval;
            }

            // A parse failure throws into the catch before retval is assigned, leaving 0, and the
            // finally closes the reader on every path.
            reader = new BufferedReader(new FileReader(sysFile), 1);
            String line;
            while((line = reader.readLine()) != null)
            {
                if(line.startsWith("BL_CAM_MIN"))
                {
                    int index_equal_sign = line.indexOf("=");
                    String match = line.substring(index_equal_sign+1);
                    retval = Integer.parseInt(match);
                    LOG.V(this.TAG, "The backlight value from file is " + retval);
                    if (retval < 0 || retval > 255) {
                        LOG.W(this.TAG, "The backlight value from file is invalid");
                        retval = 0;
                    }
                    break;
                }
            }
        }
        catch(Throwable ex)
        {
            LOG.E(this.TAG, "fail to get backlight value", ex);
        }
        finally
        {
            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable ex)
                {
                    LOG.E(this.TAG, "fail to close reader", ex);
                }
            }
        }
        return retval;
    }


    /**
     * Same scan for BL_CAM_DUA_MIN, but a missing file, no matching line, or a parse or I/O error
     * returns 150 instead of 0. An out-of-range value still returns 0, and the early return inside
     * the try still runs the finally that closes the reader.
     */
    private int getMinimumBacklightValueDualMode(String path)
    {
        BufferedReader reader = null;
        int retval = 150; // default value when open fail
        try
        {
            File sysFile = new File(path);
            if(null == sysFile || !sysFile.exists() || sysFile.isDirectory())
            {
                LOG.W(this.TAG, "DualMode Error when read backlight value file return default:"+retval);
                return retval;
            }

            reader = new BufferedReader(new FileReader(sysFile), 1);
            String line;
            while((line = reader.readLine()) != null)
            {
                if(line.startsWith("BL_CAM_DUA_MIN"))
                {
                    int index_equal_sign = line.indexOf("=");
                    String match = line.substring(index_equal_sign+1);
                    retval = Integer.parseInt(match);
                    LOG.V(this.TAG, "The backlight value DualMode from file is " + retval);
                    if (retval < 0 || retval > 255) {
                        LOG.W(this.TAG, "The backlight value DualMode from file is invalid");
                        retval = 0;
                    }
                    return retval;
                }
            }
        }
        catch(Throwable ex)
        {
            LOG.E(this.TAG, "fail to get backlight value DualMode", ex);
        }
        finally
        {
            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable ex)
                {
                    LOG.E(this.TAG, "fail to close reader", ex);
                }
            }
        }
        LOG.W(this.TAG, "The backlight value DualMode return default:"+retval);
        return retval;
    }

    /**
     * Same scan for BL_CAM_REC_MIN, with 0 on any failure. The enable runnable keeps its earlier
     * choice when this returns 0.
     */
    private int getVideoRecMinimumBacklightValue(String path)
    {
        BufferedReader reader = null;
        int retval = 0;
        try
        {
            File sysFile = new File(path);
            if(null == sysFile || !sysFile.exists() || sysFile.isDirectory())
            {
                LOG.W(this.TAG, "Error when read backlight REC value file.");
                return retval;
            }

            reader = new BufferedReader(new FileReader(sysFile), 1);
            String line;
            while((line = reader.readLine()) != null)
            {
                if(line.startsWith("BL_CAM_REC_MIN"))
                {
                    int index_equal_sign = line.indexOf("=");
                    String match = line.substring(index_equal_sign+1);
                    retval = Integer.parseInt(match);
                    LOG.V(this.TAG, "The backlight REC value from file is " + retval);
                    if (retval < 0 || retval > 255) {
                        LOG.W(this.TAG, "The backlight REC value from file is invalid");
                        retval = 0;
                    }
                    break;
                }
            }
        }
        catch(Throwable ex)
        {
            LOG.E(this.TAG, "fail to get backlight REC value", ex);
        }
        finally
        {
            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable ex)
                {
                    LOG.E(this.TAG, "fail to close reader", ex);
                }
            }
        }
        return retval;
    }
    // Enable auto backlight.
    private void enableAutoBacklight()
    {

        LOG.V(this.TAG, "enableAutoBacklight()");
        // Queues the work on the shared background worker when one exists and enqueueTask returns
        // non-null, and otherwise runs it inline. The broadcast may therefore have been sent or
        // only queued when this returns.
        ISharedBackgroundWorker camAppBgWorker = this.getUIComponent(ISharedBackgroundWorker.class);
        if (camAppBgWorker == null || camAppBgWorker.enqueueTask(m_EnableAutoBacklightRunnable) == null)
            m_EnableAutoBacklightRunnable.run();
    }
    /**
     * Fields are read when the worker runs this, not when it was queued, so flag or cache changes
     * made in between are seen.
     */
    private final Runnable m_EnableAutoBacklightRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.V(AutoBacklightIntentSender.this.TAG, "enableAutoBacklight() - Run");

            // remove previous messages anyway.
            AutoBacklightIntentSender.this.removeMessages(MSG_ENABLE_AUTO_BACKLIGHT);

            // determine best brightness value
            if (m_BrightnessValue == 0)
                m_BrightnessValue = getMinimumBacklightValue(PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS);

            // Fallback when the file gave nothing. For example, 15 percent battery gives 211
            // whether power save is on or not; 60 percent gives 211 with power save on and 184
            // with it off; an unknown battery level gives 184.
            if (m_BrightnessValue == 0)
            {
                Integer nBatteryCapacity = null;
                boolean bBatterySaveMode = true;

                // Above API level 21, power save comes from PowerManager. Otherwise it comes from
                // the global user_powersaver_enable setting, where a missing setting counts as
                // off.
                if (Build.VERSION.SDK_INT > 21) {
                    PowerManager pm = (PowerManager) getCameraActivity().getSystemService(getCameraActivity().POWER_SERVICE);
                    bBatterySaveMode = pm.isPowerSaveMode();
                    LOG.W(TAG, "PowerManager saving mode is " + bBatterySaveMode);
                }
                else {
                    ContentResolver contentResolver = getCameraActivity().getContentResolver();
                    try {
                        boolean value = Settings.Global.getInt(contentResolver, "user_powersaver_enable") == 1;
                        bBatterySaveMode = value;
                        LOG.W(TAG, "Manual power saving mode is "+ bBatterySaveMode);
                    }catch (Settings.SettingNotFoundException e) {
                        LOG.W(TAG, "The settings user_powersaver_enable is not found, set userEnabled to false");
                        bBatterySaveMode = false;
                    }
                }
                // Check battery capacity
                if (m_BatteryWatcher != null)
                    nBatteryCapacity = m_BatteryWatcher.getProperty(IBatteryWatcher.PROPERTY_BATTERY_LEVEL_PERCENTAGE);
                if( nBatteryCapacity != null){
                    //Battery capacity available.
                    LOG.V(TAG, "Current battery capacity is " + nBatteryCapacity);
                    int nValue = nBatteryCapacity.intValue();
                    if(nValue < 20){
                        // battery capacity < 20%, use HIGH brightness
                        m_BrightnessValue = LOW_BATTERY_BRIGHTNESS_VALUE;
                    } else{
                        // battery capacity >= 20%, use basic brightness unless power saving is on
                        if(bBatterySaveMode)
                            m_BrightnessValue = LOW_BATTERY_BRIGHTNESS_VALUE;
                        else
                            m_BrightnessValue = BASIC_BRIGHTNESS_VALUE;
                    }
                } else { //Cannot get battery capacity
                    // use basic brightness
                    m_BrightnessValue = BASIC_BRIGHTNESS_VALUE;
                }
            }

            // The regular value is replaced by the dual-mode value while dual camera is on, and
            // then by the recording value in the case below. The fallback stays cached in
            // m_BrightnessValue, so later enables skip the battery check until a disable resets
            // it.
            int nBrightnessToSet = m_BrightnessValue;

            if(mDualCameraController != null && mDualCameraController.isDualCameraEnabled.getValue()) {
                // get dual mode specific minimum value
                if(m_BrightnessValueDualMode == 0)
                    m_BrightnessValueDualMode = getMinimumBacklightValueDualMode(PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS);
                nBrightnessToSet = m_BrightnessValueDualMode;
            }

            // Applies only when the feature flag is on and recording is Started, and only for 4K2K
            // or full HD resolution or with dual camera on. A 0 from the file leaves the earlier
            // choice in place.
            if(DIFFERENT_MIN_BACKLIGHT_IN_VIDEORECORDING && getCameraActivity().recordingState.getValue().equals(RecordingState.Started))
            {
                if(mCaptureResolutionManager == null) {
                    mCaptureResolutionManager = AutoBacklightIntentSender.this.getCameraThreadComponent(ICaptureResolutionManager.class);
                }
                if( (mCaptureResolutionManager != null && mCaptureResolutionManager.videoResolution.getValue().is4K2KVideo()) ||
                    (mCaptureResolutionManager != null && mCaptureResolutionManager.videoResolution.getValue().isFullHDVideo()) ||
                    (mDualCameraController != null && mDualCameraController.isDualCameraEnabled.getValue()) )
                {
                    if(m_BrightnessValueSpecialMode == 0)
                        m_BrightnessValueSpecialMode = getVideoRecMinimumBacklightValue(PATH_CAMERA_MINIMUM_BACKLIGHT_BRIGHTNESS);
                    LOG.V(TAG, "Specific Backlight Value - " + m_BrightnessValueSpecialMode);
                    if(m_BrightnessValueSpecialMode != 0)
                        nBrightnessToSet = m_BrightnessValueSpecialMode;
                }
            }

            // Send intent
            LOG.V(TAG, "Send Intent with brightness value : " + nBrightnessToSet);
            Intent intent = new Intent();
            intent.setAction("com.htc.intent.action.CAMERA_BRIGHTER_ONLY_ON");
            intent.putExtra("entering.screen.brightness", nBrightnessToSet);
            intent.putExtra("backlight.delay", 0);
            // The periodic resend runs this same code, so lockbacklight 0 goes out again on every
            // repeat while the flag stays set.
            if(AutoBacklightIntentSender.this.m_bSetToMinBacklight)
            {
                LOG.V(TAG, "Send Intent, set to min");
                intent.putExtra("lockbacklight", 0);
            }
            // Added after the broadcast, so this repost goes onto the queue just cleared by
            // removeMessages at the top of run and is the only pending enable.
            getCameraActivity().sendBroadcast(intent);

            // send anti-swap delay
            AutoBacklightIntentSender.this.sendMessage(AutoBacklightIntentSender.this, MSG_ENABLE_AUTO_BACKLIGHT, ANTI_SWAP_DELAY);
        }
    };
    // Disable auto backlight.
    private void disableAutoBacklight()
    {
        LOG.V(TAG, "disableAutoBacklight()");
        // Same dispatch rule as enableAutoBacklight: queued on the shared background worker when
        // possible, otherwise run inline.
        ISharedBackgroundWorker camAppBgWorker = this.getUIComponent(ISharedBackgroundWorker.class);
        if (camAppBgWorker == null || camAppBgWorker.enqueueTask(m_DisableAutoBacklightRunnable) == null)
            m_DisableAutoBacklightRunnable.run();

        // Cleared on the calling thread, possibly before the queued disable has run.
        // MSG_SET_MIN_BACKLIGHT therefore sets the flag again after this call returns.
        m_bSetToMinBacklight = false;
    }
    private final Runnable m_DisableAutoBacklightRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.V(AutoBacklightIntentSender.this.TAG, "disableAutoBacklight() - Run");
            
            // remove previous messages anyway.
            AutoBacklightIntentSender.this.removeMessages(MSG_ENABLE_AUTO_BACKLIGHT);

            // Resetting the cache makes the next enable re-read the file or redo the battery
            // check, so a change in battery level or power save is picked up.
            m_BrightnessValue = 0;

            // send intent
            Intent intent = new Intent();
            intent.setAction("com.htc.intent.action.CAMERA_BRIGHTER_ONLY_OFF");
            intent.putExtra("backlight.delay", 250);	// Keep brightest backlight 250ms before changing back to auto backlight mode.
            // With delay control on, keeptime is 8000 while the album is started and 0 otherwise;
            // without it, no keeptime extra is sent.
            if (FeatureConfig.isControlAutoBackLightDelay()) {
                int delay = 0;
                if (AutoBacklightIntentSender.this.getCameraActivity().isAlbumStarted())
                    delay = 8000;
                LOG.V(AutoBacklightIntentSender.this.TAG, "disableAutoBacklight() - delay:", delay);
                intent.putExtra("keeptime", delay);
            }
            AutoBacklightIntentSender.this.getCameraActivity().sendBroadcast(intent);
            
        }
    };
    
    // Enable back light for RetinaFlash Preview.
    private void enableRetinaFlashBacklight()
    {
        // Same dispatch rule as the other two entry points.
        LOG.V(TAG, "enableRetinaFlashBacklight()");
        ISharedBackgroundWorker camAppBgWorker = this.getUIComponent(ISharedBackgroundWorker.class);
        if (camAppBgWorker == null || camAppBgWorker.enqueueTask(m_EnableRetinaFlashBacklightRunnable) == null)
            m_EnableRetinaFlashBacklightRunnable.run();
    }
    private final Runnable m_EnableRetinaFlashBacklightRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.V(AutoBacklightIntentSender.this.TAG, "enableRetinaFlashBacklight() - Run");
            
            // remove previous messages anyway.
            AutoBacklightIntentSender.this.removeMessages(MSG_ENABLE_AUTO_BACKLIGHT);

            // Set brightness to the max value 255. (11111111)
            m_BrightnessValue = 255;

            // Because 255 is stored in the shared cache, a later enable without an intervening
            // disable broadcasts 255 instead of re-reading the file.
            LOG.V(TAG, "Send Intent with brightness value : " + m_BrightnessValue);
            Intent intent = new Intent();
            intent.setAction("com.htc.intent.action.CAMERA_BRIGHTER_ONLY_ON");
            intent.putExtra("entering.screen.brightness", m_BrightnessValue);
            intent.putExtra("backlight.delay", 0);
            // Unlike the enable runnable, this posts no resend, so the earlier removeMessages call
            // leaves no periodic broadcast running.
            getCameraActivity().sendBroadcast(intent);
        }
    };
}
