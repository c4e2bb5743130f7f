/*
 * Runs manual capture on the camera thread: handleMessage receives codes that enter or leave
 * manual mode, register the UI, reset values or apply one focus, shutter, ISO,
 * exposure-compensation or white-balance choice. Entering reads each supported value list from the
 * manual-mode interface, turns it into a labelled MModeData series for ManualCaptureUI, and then
 * re-applies the last chosen values, so choices survive an exit and re-entry. Each update stores
 * its value in an m_Last field and writes it to the manual-mode interface, writing null for
 * automatic or zero values. Continuous autofocus is switched through a delayed message 1020 that
 * holds or returns a handle from the autofocus controller. A shutter time above the non-ZSL
 * threshold tells the UI to turn the flash off. initializeOverride finds the autofocus and
 * manual-mode components that the other paths call.
 */
package com.htc.camera2.manualcapture;

import android.os.Message;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraConfigFileReader;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraDeviceEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.LOG;
import com.htc.camera2.Range;
import com.htc.camera2.Rational;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Camera thread component to handle manual capture.
 */
public class ManualCaptureController extends ServiceCameraComponent implements IManualCaptureController
{
    // Private members
    private IAutoFocusController m_AutoFocusController;
    /**
     * Handle from disableContinuousAutoFocus. It is non-null while this component holds continuous
     * autofocus off, and it must be passed back to enableContinuousAutoFocus to turn autofocus on
     * again.
     */
    private Handle m_DisableCAFHandle;
    private IEffectController m_EffectController;
    /**
     * The PropRealEVDiff instance that already has a callback from AddEVChangedCallback, kept so
     * the same instance never gets a second callback.
     */
    private Object m_EVDiffProperty;
    /**
     * Focus series built from the supported focus steps, in driver order, one entry per step.
     */
    private List<MModeData> m_FocusDatas;
    private Range<Integer> m_FocusRange;
    /**
     * Boxed so that null can mean "not yet queried"; isNonZSLManualMode fills it in on first use.
     */
    private Boolean m_IsNonZSLManualMode;
    /**
     * Flash state last sent to the UI, so updateShutterValue sends message 1025 only when the
     * shutter crosses the threshold, not on every update.
     */
    private boolean m_IsFlashLightEnabled = true;
    /**
     * Last chosen values. applyLastSettings re-applies them on enter, and message 1016 resets them
     * to automatic, or to zero for exposure.
     */
    private MModeData m_LastExposureData;
    private MModeData m_LastFocusData;
    private MModeData m_LastISOData;
    private MModeData m_LastShutterData;
    private MModeData m_LastWBData;
    private IManualModeInterface m_ManualModeInterface;
    /**
     * Set when enter() found no usable camera controller; the camera-open handler then calls
     * enter(0) again.
     */
    private boolean m_NeedToRetry;
    private ISceneController m_SceneController;
    /**
     * Shutter time in seconds above which the flash is turned off. It stays 0 until
     * checkShutterInfo sets it, so before then any positive shutter time counts as above the
     * threshold.
     */
    private double m_ShutterThreshold;
    private ManualCaptureUI m_UI;
    /**
     * Supported lists read from the driver. Null means not yet read successfully, so each check
     * method builds its series and informs the UI only once, even across exit and re-entry.
     */
    List<Rational> m_SupportedColorTemps;
    List<Rational> m_SupportedExposureComps;
    List<Rational> m_SupportedFocusSteps;
    List<Rational> m_SupportedISOSpeeds;
    List<Rational> m_SupportedShutterSpeeds;


    /**
     * Initialize new ManualCaptureController instance.
     * @param cameraThread The parent camera thread.
     */
    ManualCaptureController(CameraThread cameraThread)
    {
        super("Manual Capture Controller", true, cameraThread, false);
        disableMessageLogs();
        enablePropertyLogs(PROPERTY_IS_MANUAL_FOCUS, 1);
    }


    // Apply last settings.
    private void applyLastSettings()
    {
        // The update methods ignore null, so a setting never chosen and never reset is left as the
        // driver has it.
        updateFocusValue(m_LastFocusData);
        updateShutterValue(m_LastShutterData);
        updateISOValue(m_LastISOData);
        updateExposureValue(m_LastExposureData);
        updateWBValue(m_LastWBData);
    }


    // Check supported focus info.
    private void checkFocusInfo()
    {
        // Only runs while the list is null. A failed read leaves it null, so the next enter()
        // tries again.
        if (m_SupportedFocusSteps == null)
        {
            m_SupportedFocusSteps = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_FOCUS_STEPS);
            if (m_SupportedFocusSteps == null)
            {
                LOG.E(TAG, "checkFocusInfo() - No supported focus step");
                return;
            }

            // Build focus data
            m_FocusRange = new Range<Integer>(m_SupportedFocusSteps.get(0).toInteger(),
                    (m_SupportedFocusSteps.get(m_SupportedFocusSteps.size() - 1).toInteger()));
            // The range above spans the integer forms of the first and last step; for steps 0 to
            // 100 it is [0, 100]. Each step is cloned so the series does not share Rational
            // objects with the driver list.
            m_FocusDatas = new ArrayList<MModeData>();
            for (Rational zs : m_SupportedFocusSteps)
            {
                MModeData fd = new MModeData(zs.clone());
                m_FocusDatas.add(fd);
            }

            // Update UI
            if ((m_UI != null) && (m_SupportedFocusSteps.size() > 1))
            {
                // Message 1000 carries the highest slider index as arg1 and the series as obj.
                // With a single step there is nothing to slide, so no message is sent.
                sendMessage(m_UI, 1000, m_SupportedFocusSteps.size() - 1, 0, m_FocusDatas);
            }
        }
    }


    // Check supported exposure time info.
    private void checkShutterInfo()
    {
        if (m_SupportedShutterSpeeds == null)
        {
            m_SupportedShutterSpeeds = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_SHUTTER_SPEEDS);
            if (m_SupportedShutterSpeeds == null)
            {
                LOG.E(TAG, "checkShutterInfo() - No supported shutter speed");
                return;
            }

            // Check threshold for non-ZSL shutter
            String threshold = getManualShutterNonZSLThreshold();
            try
            {
                // Text that does not parse falls back to 0.2, the same value
                // getManualShutterNonZSLThreshold uses as its default.
                m_ShutterThreshold = Double.parseDouble(threshold);
                LOG.V(TAG, "checkShutterInfo() - Shutter non-ZSL threshold: ", m_ShutterThreshold);
            }
            catch (Exception e)
            {
                LOG.E(TAG, "checkShutterInfo() - Cannot parse threshold: " + threshold, e);
                m_ShutterThreshold = 0.2;
            }
            // Only a positive threshold is sent to the UI, as message 1015.
            if (m_ShutterThreshold > 0)
            {
                sendMessage(m_UI, 1015, 0, 0, m_ShutterThreshold);
            }


            // With six or more speeds, the six markers are computed from the list itself; with
            // fewer, the marker values come from the main camera's config file.
            int size = m_SupportedShutterSpeeds.size();
            List<String> markers = CameraConfigFileReader.getSupportedShutterSpeedMarkerValues(CameraType.Main);
            if (6 <= size)
            {
                markers = new ArrayList<String>();
                for (int i = 0; i < (6 - 1); ++i)
                {
                    // Five evenly spaced markers, with the last entry added below. For 20 speeds,
                    // i * size / 5 gives indices 0, 4, 8, 12 and 16, followed by 19.
                    markers.add(m_SupportedShutterSpeeds.get(Math.round(i * size / (6 - 1))).toString());
                }
                markers.add(m_SupportedShutterSpeeds.get(size - 1).toString());
            }

            // Add marker
            List<MModeData> shutterDatas = new ArrayList<MModeData>();
            for (Rational shutterRational : m_SupportedShutterSpeeds)
            {
                // Add to shutter series
                Rational zs = shutterRational.clone();
                String shutterValue = shutterRational.toString();
                MModeData mode;
                // An entry becomes a labelled marker only if its text matches one of the marker
                // strings exactly.
                if (markers.contains(shutterValue))
                {
                    mode = new MModeData(zs, shutterValue, true);
                }
                else
                {
                    mode = new MModeData(zs);
                }

                // Inserting at index 0 reverses the order, so UI index 0 is the driver's last
                // speed. Driver [a, b, c] becomes [c, b, a].
                shutterDatas.add(0, mode);
            }

            // Update UI
            int seekMax = shutterDatas.size() - 1;
            // seekMax is the highest index; a list with a single speed sends nothing to the UI.
            if ((m_UI != null) && (seekMax > 0))
            {
                sendMessage(m_UI, 1001, seekMax, 0, shutterDatas);
            }
        }
    }


    // Check supported ISO value.
    private void checkISOInfo()
    {
        if (m_SupportedISOSpeeds == null)
        {
            // Get from driver
            m_SupportedISOSpeeds = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_ISO_SPEEDS);
            if (m_SupportedISOSpeeds == null)
            {
                LOG.E(TAG, "checkISOInfo() - No supported ISO speed");
                return;
            }

            // Add marker
            List<MModeData> isoDatas = new ArrayList<MModeData>();
            for (Rational isoRational : m_SupportedISOSpeeds)
            {
                // Add to iso series
                Rational zs = isoRational.clone();
                String isoValue = isoRational.toString();

                // Every ISO entry is a labelled marker, unlike shutter and exposure, where only
                // some entries are.
                MModeData isoData = new MModeData(zs, isoValue, true);
                isoDatas.add(isoData);
            }

            // Update UI
            int seekMax = isoDatas.size() - 1;
            if ((m_UI != null) && (seekMax > 0))
            {
                sendMessage(m_UI, 1002, seekMax, 0, isoDatas);
            }
        }
    }


    // Check supported exposure compensation info.
    private void checkExposureInfo()
    {
        if (m_SupportedExposureComps == null)
        {
            // Get from driver
            m_SupportedExposureComps = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_EXPOSURE_COMPS);
            if (m_SupportedExposureComps == null)
            {
                LOG.E(TAG, "checkExposureInfo() - No supported exposure compensations");
                return;
            }

            // min/max
            float min = 100;
            float max = -100;
            for (Rational exp : m_SupportedExposureComps)
            {
                exp.clone();
                float curValue = (float)exp.toDouble();
                if (curValue < min)
                {
                    min = curValue;
                }
                if (curValue > max)
                {
                    max = curValue;
                }
            }

            // Add marker with exposure compensations
            List<MModeData> expDatas = new ArrayList<MModeData>();
            for (Rational exp : m_SupportedExposureComps)
            {
                Rational zs = exp.clone();
                float curValue = (float)exp.toDouble();
                // Min or max
                boolean isExtreme = false;
                // Only the endpoints are marked. For -2.0 to +2.0 in steps of 0.5, only the -2.0
                // and +2.0 entries get the marker flag, though every entry has a label.
                if ((curValue == min) || (curValue == max))
                {
                    isExtreme = true;
                }

                // Add to ev series
                String expValue = String.format(Locale.US, "%.1f", exp.toDouble());
                // Non-negative values get a sign: 0.5 becomes "+0.5", 0 becomes "+0.0" and -1.33
                // becomes "-1.3", using US formatting so the decimal point is always a dot.
                if (curValue >= 0)
                {
                    expValue = "+" + expValue;
                }
                MModeData modeInfo;
                if (isExtreme)
                {
                    modeInfo = new MModeData(zs, expValue, true);
                }
                else
                {
                    modeInfo = new MModeData(zs, expValue, false);
                }

                expDatas.add(modeInfo);
            }

            // Update UI
            int seekMax = expDatas.size() - 1;
            if ((m_UI != null) && (seekMax > 0))
            {
                sendMessage(m_UI, 1003, seekMax, 0, expDatas);
            }
        }
    }


    // Check supported white balance info.
    private void checkWBInfo()
    {
        if (m_SupportedColorTemps == null)
        {
            // Get from driver
            m_SupportedColorTemps = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_COLOR_TEMPS);
            if (m_SupportedColorTemps == null)
            {
                LOG.E(TAG, "checkWBInfo() - No supported color temperatures");
                return;
            }

            // The last index is computed before the loop because the loop compares each entry with
            // the first and last elements.
            int seekMax = m_SupportedColorTemps.size() - 1;

            // Add marker
            List<MModeData> wbDatas = new ArrayList<MModeData>();
            for (Rational wbRational : m_SupportedColorTemps)
            {
                // Add to WB series
                Rational zs = wbRational.clone();
                String wbValue = wbRational.toString() + "K";
                MModeData wd = null;
                // Entries equal to the first or last element are markers. Each label is the
                // value's text with "K" appended.
                if ((!wbRational.equals(m_SupportedColorTemps.get(0))) && (!wbRational.equals(m_SupportedColorTemps.get(seekMax))))
                {
                    wd = new MModeData(zs, wbValue, false);
                }
                else
                {
                    wd = new MModeData(zs, wbValue, true);
                }

                wbDatas.add(wd);
            }

            // Update UI
            if ((m_UI != null) && (seekMax > 0))
            {
                sendMessage(m_UI, 1004, seekMax, 0, wbDatas);
            }
        }
    }


    //Disable or enable CAF
    private void setCAFEnabled(boolean isEnable)
    {
        if (isEnable)
        {
            // Enable CAF
            if (m_DisableCAFHandle != null)
            {
                m_AutoFocusController.enableContinuousAutoFocus(m_DisableCAFHandle);
                m_DisableCAFHandle = null;
            }
        }
        else
        {
            // Disable CAF
            if (m_DisableCAFHandle == null)
            {
                m_DisableCAFHandle = m_AutoFocusController.disableContinuousAutoFocus();
            }
        }
        // The force-manual message and the manual-focus property are refreshed after each switch,
        // whether or not the state changed.
        updateForceManualFocus();
        updateManualFocusProperty();
    }


    // Enter manual capture mode.
    private void enter(int flags)
    {
        LOG.V(TAG, "enter()");

        // The enabled flag is set before the camera check because the camera-open handler retries
        // only while this property is true.
        setReadOnlyProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, true);
        // Link to other components
        linkToComponents();

        CameraController cameraController = this.getCameraController();
        // A front camera without shared features is treated like a missing controller. Manual mode
        // is not enabled until a camera that qualifies opens.
        if ((cameraController == null) ||
                (cameraController.getCameraType().isFrontCamera() && !FeatureConfig.supportSameFeaturesForAllCameras()))
        {
            // If CAMERA_OPEN_EVENT is triggered and we need to retry, enter() will be called again.
            LOG.V(TAG, "enter() - No camera controller, retry when camera is opened");
            m_NeedToRetry = true;
            return;
        }

        // Clear effect
        if (m_EffectController != null)
        {
            // Color and GPU effects are cleared before manual mode is enabled.
            m_EffectController.setColorEffect(null, false);
            m_EffectController.setGpuEffect(null);
        }

        // Enable manual mode
        m_ManualModeInterface.enableManualMode(0);

        // Check supported values
        checkFocusInfo();
        // Lists already read are skipped, so only missing lists are fetched again and their series
        // sent to the UI.
        checkShutterInfo();
        checkISOInfo();
        checkExposureInfo();
        checkWBInfo();

        // Apply last settings.
        applyLastSettings();

        // Update UI
        sendMessage(m_UI, 1021, 0, 0, isNonZSLManualMode(), true);
        // The message before this one passes the non-ZSL result to the UI as obj.
        sendMessage(m_UI, 1035);

        // Listen to camera controller event
        AddEVChangedCallback();
    }

    private void AddEVChangedCallback()
    {
        // Until the controller exposes PropRealEVDiff, this retries itself every 100 ms through
        // message 1017.
        if ((getCameraController() == null) || (getCameraController().PropRealEVDiff == null))
        {
            LOG.V(TAG, "AddEVChangedCallback() PropRealEVDiff is not ready");
            sendMessage(this, 1017, 100L);
            return;
        }
        // The same property instance already has the callback; a new instance, such as after the
        // controller changes, gets one of its own.
        if (getCameraController().PropRealEVDiff == m_EVDiffProperty)
        {
            return;
        }
        m_EVDiffProperty = getCameraController().PropRealEVDiff;

        getCameraController().PropRealEVDiff.addChangedCallback(new PropertyChangedCallback<Float>()
        {
            @Override
            public void onPropertyChanged(Property<Float> property, PropertyChangedEventArgs<Float> e)
            {
                if (e != null)
                {
                    // The callback stays registered after exit(), so values are forwarded as
                    // message 1036 only while manual capture is enabled.
                    if ((m_UI != null) && getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    {
                        LOG.V(TAG, "onPropertyChanged() PropRealEVDiff:", e.newValue);
                        sendMessage(m_UI, 1036, 0, 0, e.newValue);
                    }
                }
            }
        });
    }


    // Exit manual capture mode.
    private void exit(int flags)
    {
        LOG.V(TAG, "exit()");
        // Both properties are cleared at once, so listeners see manual focus off together with
        // manual capture.
        setReadOnlyProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, false);
        setReadOnlyProperty(PROPERTY_IS_MANUAL_FOCUS, false);

        // Posting 1020 with arg1 1 returns any held autofocus handle through setCAFEnabled.
        // Resetting the flash flag means the next shutter update above the threshold sends the
        // flash-off message again.
        sendMessage(this, 1020, 1, 0, null, true);
        m_IsFlashLightEnabled = true;

        // Disable manual mode
        m_ManualModeInterface.disableManualMode(0);
    }


    // Get manual shutter threshold.
    private String getManualShutterNonZSLThreshold()
    {
        // Returned when the parameter is null or reading it throws.
        final String DEFAULT_VALUE = "0.2";
        final String PARAM_KEY = "shutter-threshold";

        CameraController cameraController = this.getCameraController();
        if (cameraController == null)
        {
            LOG.E(TAG, "getManualShutterNonZSLThreshold() - No camera controller");
            return "";
        }
        String result = DEFAULT_VALUE;
        try
        {
            // Reads the driver's "shutter-threshold" camera parameter as text.
            String data = cameraController.getStringCameraParameter(PARAM_KEY);
            if (data != null)
            {
                result = data;
            }
            else
            {
                LOG.W(TAG, "getManualShutterNonZSLThreshold() - null value");
            }
        }
        catch (Exception e)
        {
            LOG.W(TAG, "getManualShutterNonZSLThreshold() - Cannot get manual shutter non-ZSL threshold");
        }
        return result;
    }


    // Handle messages
    @Override
    protected void handleMessage(Message msg)
    {
        // 1001 and 1002 enter and exit with arg1 as flags, 1000 registers the UI, 1011 to 1015
        // apply one MModeData each, 1016 resets, 1017 retries the EV callback, and 1020 switches
        // autofocus.
        switch (msg.what)
        {
            case 1016:
                // Reset all values
                m_LastFocusData = MModeData.AUTO_VALUE;
                m_LastShutterData = MModeData.AUTO_VALUE;
                m_LastISOData = MModeData.AUTO_VALUE;
                m_LastExposureData = MModeData.ZERO_VALUE;
                m_LastWBData = MModeData.AUTO_VALUE;

                if (m_ManualModeInterface != null)
                {
                    m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_FOCUS_STEP, null);
                    m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED, null);
                    m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_ISO_SPEED, null);
                    m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_EXPOSURE_COMP, null);
                    m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_COLOR_TEMP, null);
                }
                break;

            case 1001:
                enter(msg.arg1);
                break;

            case 1002:
                exit(msg.arg1);
                break;

            case 1000:
                // The UI registers itself by sending its own instance as obj.
                m_UI = (ManualCaptureUI)msg.obj;
                break;

            case 1011:
                updateFocusValue((MModeData)msg.obj);
                break;

            case 1012:
                updateShutterValue((MModeData)msg.obj);
                break;

            case 1013:
                updateISOValue((MModeData)msg.obj);
                break;

            case 1014:
                updateExposureValue((MModeData)msg.obj);
                break;

            case 1015:
                updateWBValue((MModeData)msg.obj);
                break;

            case 1017:
                AddEVChangedCallback();
                break;

            case 1020:
                // Enable or disable CAF
                if (msg.arg1 == 1)
                {
                    // Enable CAF
                    setCAFEnabled(true);
                }
                else if (msg.arg1 == 0)
                {
                    // Disable CAF
                    setCAFEnabled(false);
                }
                break;

            default:
                break;
        }
    }


    // Initialize.
    @Override
    protected void initializeOverride()
    {
        // Get components
        m_AutoFocusController = this.getCameraThreadComponent(IAutoFocusController.class);
        // A failed lookup is only logged, and initialization continues.
        if (m_AutoFocusController == null)
        {
            LOG.E(TAG, "initializeOverride() - Cannot find IAutoFocusController interface");
        }

        m_ManualModeInterface = this.getCameraThreadComponent(IManualModeInterface.class);
        if (m_ManualModeInterface == null)
        {
            LOG.E(TAG, "initializeOverride() - Cannot find IManualModeInterface interface");
        }

        CameraThread cameraThread = this.getCameraThread();

        // Listen to capture event
        cameraThread.captureStartedEvent.addHandler(new EventHandler<CaptureEventArgs>()
        {
            @Override
            public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs args)
            {
                // At capture start, the UI gets message 1020 with true, but only in manual mode.
                if (getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                {
                    sendMessage(m_UI, 1020, true);
                }
            }
        });

        // Listen to camera device event
        cameraThread.cameraOpenEvent.addHandler(new EventHandler<CameraDeviceEventArgs>()
        {
            @Override
            public void onEventReceived(Event<CameraDeviceEventArgs> event, Object sender, CameraDeviceEventArgs args)
            {
                // Retries only after enter() gave up earlier while manual capture was still
                // enabled, and only when the opened camera is the main camera or all cameras share
                // features.
                if (getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED) && m_NeedToRetry)
                {
                    // Reload data
                    if (args.cameraType.isMainCamera() || FeatureConfig.supportSameFeaturesForAllCameras())
                    {
                        // Retry
                        enter(0);
                        m_NeedToRetry = false;
                    }
                }
            }
        });

        if (m_AutoFocusController != null)
        {
            m_AutoFocusController.autoFocusStartingEvent.addHandler(new EventHandler<AutoFocusEventArgs>()
            {
                @Override
                public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs args)
                {
                    CameraController cameraController = getCameraController();
                    // Returns early under camera API V2, outside manual mode, or for focus modes
                    // other than Touch.
                    if ((cameraController != null) && (cameraController.getCameraAPI() == CameraAPI.V2))
                    {
                        LOG.V(TAG, "autoFocusStartingEvent: API2 does not need to change focus step for ShutterThreshold ");
                        return;
                    }

                    if (!getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    {
                        // Not enter
                        return;
                    }

                    if (!args.focusMode.equals(AutoFocusMode.Touch))
                    {
                        return;
                    }

                    if (cameraController != null)
                    {
                    }
                }
            });
        }

        // The UI is also found directly here, and it is sent message 1034 if present.
        m_UI = this.getUIComponent(ManualCaptureUI.class);
        if (m_UI != null)
        {
            sendMessage(m_UI, 1034);
        }
    }


    // Check if non-ZSL manual mode is used.
    private boolean isNonZSLManualMode()
    {
        // The parameter is read once and cached. Without a controller, false is returned but not
        // cached, so a later call asks again.
        if (m_IsNonZSLManualMode == null)
        {
            CameraController cameraController = this.getCameraController();
            if (cameraController == null)
            {
                LOG.E(TAG, "isNonZSLManualMode() - No camera controller");
                return false;
            }
            try
            {
                String result = cameraController.getStringCameraParameter("non-zsl-manual-mode");
                // Only the exact text "true" enables the non-ZSL mode; null or any other text
                // means false.
                if ((result != null) && (result.equals("true")))
                {
                    m_IsNonZSLManualMode = true;
                }
                else
                {
                    m_IsNonZSLManualMode = false;
                }
                LOG.V(TAG, "isNonZSLManualMode() - ", (m_IsNonZSLManualMode ? "True" : "False"));
            }
            catch (Exception e)
            {
                LOG.W(TAG, "isNonZSLManualMode() - Cannot check zsl");
                // A failed read is cached as false, so it is not retried.
                m_IsNonZSLManualMode = false;
            }
        }
        return m_IsNonZSLManualMode;
    }


    // Link to other components.
    private void linkToComponents()
    {
        // Each controller is looked up only while its field is null, so a failed lookup is retried
        // on the next enter().
        if (m_EffectController == null)
        {
            m_EffectController = this.getCameraThreadComponent(IEffectController.class);
            if (m_EffectController == null)
            {
                LOG.E(TAG, "linkToComponents() - Cannot find IEffectController interface");
            }
        }

        if (m_SceneController == null)
        {
            m_SceneController = this.getCameraThreadComponent(ISceneController.class);
            if (m_SceneController == null)
            {
                LOG.E(TAG, "linkToComponents() - Cannot find ISceneController interface");
            }
        }
    }


    // Update focus value.
    private void updateFocusValue(MModeData focusData)
    {
        // Null is ignored, which lets applyLastSettings pass fields that were never set.
        if (focusData == null)
        {
            return;
        }

        m_LastFocusData = focusData;
        // The integer form is used only for the log line.
        int driverValue = m_LastFocusData.toInteger();
        // Apply focus
        LOG.V(TAG, "updateFocusValue() - set focus:", driverValue);

        // Change CAF status
        updateCAFStatus();
        updateManualFocusProperty();
        // Automatic focus is written as null so the driver chooses; otherwise the stored value
        // goes to the driver.
        if (m_LastFocusData.isAuto())
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_FOCUS_STEP, null);
        }
        else
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_FOCUS_STEP, m_LastFocusData.getValue());
        }
    }


    // Update shutter speed value.
    private void updateShutterValue(MModeData shutterData)
    {
        if (shutterData == null)
        {
            return;
        }

        m_LastShutterData = shutterData;
        // Eight fixed decimals for the log; 0.5 s logs as "0.50000000".
        String driverValue = String.format(Locale.US, "%01.8f", m_LastShutterData.toDouble());

        // Apply shutter speed
        LOG.V(TAG, "updateShutterValue() - set shutter:", m_LastShutterData, " (", driverValue, ")");

        updateCAFStatus();
        updateForceManualFocus();
        updateManualFocusProperty();

        // With a threshold of 0.2, choosing 0.5 s sends flash off with arg1 0, and then choosing
        // 1/60 s sends flash on with arg1 1. Repeated choices on the same side send nothing.
        if ((m_LastShutterData.toDouble() > m_ShutterThreshold) && m_IsFlashLightEnabled)
        {
            m_IsFlashLightEnabled = false;
            // turn flash off
            sendMessage(m_UI, 1025, 0, 0, null, true);
        }
        else if ((m_LastShutterData.toDouble() <= m_ShutterThreshold) && !m_IsFlashLightEnabled)
        {
            m_IsFlashLightEnabled = true;
            // turn flash on
            sendMessage(m_UI, 1025, 1, 0, null, true);
        }
        // Automatic shutter is written as null; otherwise the stored value goes to the driver.
        if (m_LastShutterData.isAuto())
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED, null);
        }
        else
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED, m_LastShutterData.getValue());
        }
    }


    // Update ISO value.
    private void updateISOValue(MModeData isoData)
    {
        if (isoData == null)
        {
            return;
        }
        m_LastISOData = isoData;
        // The integer form is used only for the log line.
        int driverValue = m_LastISOData.toInteger();
        // Apply ISO
        LOG.V(TAG, "updateISOValue() - set ISO:", driverValue);

        if (m_LastISOData.isAuto())
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_ISO_SPEED, null);
        }
        else
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_ISO_SPEED, m_LastISOData.getValue());
        }
    }


    // Update exposure compensation value.
    private void updateExposureValue(MModeData expData)
    {
        if (expData == null)
        {
            return;
        }

        m_LastExposureData = expData;
        // Apply exposure compensation
        LOG.V(TAG, "updateExposureValue() - set exposure:", m_LastExposureData.toDouble());
        // Exposure uses isZero rather than isAuto, so zero compensation is written as null,
        // matching the ZERO_VALUE used by the reset.
        if (m_LastExposureData.isZero())
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_EXPOSURE_COMP, null);
        }
        else
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_EXPOSURE_COMP, m_LastExposureData.getValue());
        }
    }


    // Update white balance value.
    private void updateWBValue(MModeData wbData)
    {
        if (wbData == null)
        {
            return;
        }

        m_LastWBData = wbData;
        // The integer form is used only for the log line.
        int driverValue = m_LastWBData.toInteger();
        // Apply white balance
        LOG.V(TAG, "updateWBValue() - set white balance:", driverValue);

        if (m_LastWBData.isAuto())
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_COLOR_TEMP, null);
        }
        else
        {
            m_ManualModeInterface.setProperty(IManualModeInterface.PROPERTY_MANUAL_COLOR_TEMP, m_LastWBData.getValue());
        }
    }

    private void updateCAFStatus()
    {
        // Autofocus stays on unless manual capture is enabled and the last focus value's integer
        // form is above -1, under either camera API.
        boolean enableCAF = true;

        // Get CAF status
        if (getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            CameraController cameraController = this.getCameraController();
            if ((cameraController != null) && (cameraController.getCameraAPI() == CameraAPI.V2))
            {
                if ((m_LastFocusData != null) && (m_LastFocusData.toInteger() > -1))
                {
                    enableCAF = false;
                }
            }
            else
            {
                if ((m_LastFocusData != null) && (m_LastFocusData.toInteger() > -1))
                {
                    enableCAF = false;
                }
            }
        }

        // Change CAF status
        if (enableCAF)
        {
            // Posted with a 100 ms delay and handled by handleMessage case 1020, which calls
            // setCAFEnabled.
            sendMessage(this, 1020, 1, 0, null, 100L, true);
        }
        else
        {
            sendMessage(this, 1020, 0, 0, null, 100L, true);
        }
    }

    private void updateForceManualFocus()
    {
        // The UI gets message 1010 with arg1 1 when manual focus is forced and 2 otherwise. Under
        // API V2 this only logs.
        boolean enableForceManual = false;

        if (getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            CameraController cameraController = this.getCameraController();
            if ((cameraController != null) && (cameraController.getCameraAPI() == CameraAPI.V2))
            {
                LOG.V(TAG, "updateForceManualFocus: API2 does not need to change focus step for ShutterThreshold ");
            }
        }

        if (enableForceManual)
        {
            sendMessage(m_UI, 1010, 1, 0, null, true);
        }
        else
        {
            sendMessage(m_UI, 1010, 2, 0, null, true);
        }
    }

    // Update manual focus property
    private void updateManualFocusProperty()
    {
        // True under the same condition that turns continuous autofocus off in updateCAFStatus:
        // manual capture enabled and a focus value above -1.
        boolean isManualFocus = false;
        if (getProperty(PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            CameraController cameraController = this.getCameraController();
            if ((cameraController != null) && (cameraController.getCameraAPI() == CameraAPI.V2))
            {
                if ((m_LastFocusData != null) && (m_LastFocusData.toInteger() > -1))
                {
                    isManualFocus = true;
                }
            }
            else
            {
                if ((m_LastFocusData != null) && (m_LastFocusData.toInteger() > -1))
                {
                    isManualFocus = true;
                }
            }
        }
        setReadOnlyProperty(PROPERTY_IS_MANUAL_FOCUS, isManualFocus);
    }
}
