/*
 * Maps normalized image adjustments (brightness, contrast, saturation and sharpness in -1..1) onto
 * each camera's own integer parameter ranges, writes ISO and white-balance strings, and keeps
 * reference-counted auto-exposure and auto-white-balance locks. Public entry points hop to the
 * dependency thread with invokeAsync before touching state, and every setter mirrors its value
 * onto the secondary CameraController when the dual camera controller reports dual camera enabled.
 * The last requested values live in the inherited properties, so they can be re-applied later:
 * opening the camera sets m_NeedToSetParams, and the next preparingParamsAfterPreviewStartEvent
 * rebuilds an ImageSettings from those properties and applies it. Locks are force-cleared when the
 * camera opens, on reset to defaults, when UFocus becomes active, and when manual capture is
 * enabled.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraConfigFileReader;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.Handle;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.Range;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;

import java.util.ArrayList;
import java.util.List;

/**
 * Image settings controller.
 */
final class ImageSettingsController extends IImageSettingsController
{


    // Private fields
    private final ArrayList<Handle> m_AecLockHandles = new ArrayList<Handle>();
    /**
     * Outstanding AWB lock handles; AWB stays locked while this list is non-empty, and only the
     * first add and the last removal change the camera's lock flag.
     */
    private final ArrayList<Handle> m_AwbLockHandles = new ArrayList<Handle>();
    /**
     * When non-null and its isDualCameraEnabled is true, each setter also writes its value to the
     * CameraController this object exposes, mapped with that controller's own range and default.
     */
    private IDualCameraController m_DualCameraController;
    /**
     * Assigned in the onBoundToOwner callback. While its manual-capture property is true,
     * applyImageSettings substitutes defaults and both lock requests are refused.
     */
    private IManualCaptureController m_ManualCaptureController;
    /**
     * Set when the camera opens or when the camera type crosses between main and front and
     * per-side values were reloaded. It is consumed once by the next preview-start parameter
     * event, which re-applies the stored values.
     */
    private boolean m_NeedToSetParams;
    /**
     * Consulted only in simple-camera mode; a RAW+JPEG pro photo type there makes
     * applyImageSettings use default settings.
     */
    private IRawPhotoController m_RawPhotoController;
    /**
     * True only when the config lists more than one front-camera ISO value; otherwise the front
     * camera always receives the default ISO preference.
     */
    private boolean m_SupportFrontCameraISO;
    /**
     * While UFocus is active with the DualLens type, AE lock requests are refused, and each switch
     * to active drops every AE lock.
     */
    private IUFocusController m_UFocusController;


    // Constructor
    ImageSettingsController(CameraThread cameraThread)
    {
        super("Image Settings Controller", true, cameraThread.getCameraActivity(), cameraThread, false);
        this.initialize();
    }


    // Apply image settings to camera.
    @Override
    public void applyImageSettings(ImageSettings settings, final boolean applyImmediately)
    {
        // check whether settings is null
        if (settings == null)
        {
            // A null settings object is only logged; no property or camera parameter changes.
            LOG.E(TAG, "applyImageSettings() - No image settings");
            return;
        }
        // check thread
        if (!this.isDependencyThread())
        {
            // The call is re-posted to the dependency thread with a new ImageSettings built from
            // the argument and returns at once, so nothing is applied before the posted task runs.
            LOG.V(TAG, "applyImageSettings() - Called from another thread");
            final ImageSettings clone = new ImageSettings(settings);
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    // The posted task re-enters this method on the dependency thread, where the
                    // thread check passes and the real work happens.
                    applyImageSettings(clone, applyImmediately);
                }
            });
            return;
        }
        // check settings
        if (!FeatureConfig.isSimpleCamera())
        {
            // check Manual capture
            if (this.m_ManualCaptureController != null && this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
            {
                // The caller's settings are replaced wholesale by defaults, so every later step
                // applies default values rather than the requested ones. Brightness is applied
                // only in this non-simple branch; in simple-camera mode the brightness field is
                // not used here.
                LOG.W(TAG, "applyImageSettings() - Manual capture is enabled, ignore image settings");
                settings = ImageSettings.getDefaultSettings(this.getCameraActivity(), 0x7FFFFFDE);
            }
            // set brightness
            if (settings.brightness != null)
                this.setBrightness(settings.brightness, false);
        }
        else
        {
            // check PRO photo type
            if (this.m_RawPhotoController != null && this.m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(ProPhotoType.rawplusjpeg))
            {
                // Same substitution as for manual capture, but triggered by the RAW+JPEG pro photo
                // type in simple-camera mode.
                LOG.W(TAG, "applyImageSettings() - RAW mode is enabled in Pro Camera, ignore image settings");
                settings = ImageSettings.getDefaultSettings(this.getCameraActivity(), 0x7FFFFFDE);
            }
        }
        // set contrast
        if (settings.contrast != null)
            this.setContrast(settings.contrast, false);
        // set iso
        if (settings.isoMain != null && this.getCameraType().isMainCamera())
            this.setIso(settings.isoMain, false);
        else if (settings.isoFront != null && this.getCameraType().isFrontCamera())
        {
            // Front ISO is applied only when the front camera offers a choice; otherwise the
            // stored default for the second camera's ISO preference is forced. If the camera is
            // main but isoMain is null, the else branch also needs a front camera, so ISO is left
            // unchanged.
            if(this.m_SupportFrontCameraISO)
                this.setIso(settings.isoFront, false);
            else
                this.setIso((String)this.getSettings().getDefaultValue("pref_camera_iso_2nd"), false);
        }
        // set saturation
        if (settings.saturation != null)
            this.setSaturation(settings.saturation, false);
        // set sharpness
        if (settings.sharpness != null)
            this.setSharpness(settings.sharpness, false);
        // set white balance
        if (settings.whiteBalanceMain != null && this.getCameraType().isMainCamera())
            this.setWhiteBalance(settings.whiteBalanceMain, false);
        else if (settings.whiteBalanceFront != null && this.getCameraType().isFrontCamera())
            this.setWhiteBalance(settings.whiteBalanceFront, false);
        // update AE/AWB lock state
        CameraController cameraController = this.getCameraThread().getCameraController();
        // The lock flags are pushed after the values so the parameters carry the current AE/AWB
        // lock state; setBrightness and setWhiteBalance skip writing to the camera while their
        // lock is held.
        if (cameraController != null)
        {
            cameraController.setAutoExposureLock(this.isAutoExposureLocked.getValue());
            cameraController.setAutoWhiteBalanceLock(this.isAutoWhiteBalanceLocked.getValue());
        }
        // set parameters to camera controller
        if (applyImmediately && cameraController != null)
        {
            try
            {
                // All the values above were staged with applyImmediately false, so this single
                // commit sends them together.
                cameraController.doSetCameraParameters();
                // With dual camera enabled, the secondary controller staged its own copies in each
                // setter and needs its own commit.
                if (m_DualCameraController != null && m_DualCameraController.isDualCameraEnabled.getValue())
                {
                    CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                    if (internalCameraController != null)
                        internalCameraController.doSetCameraParameters();
                }
            }
            catch (Throwable ex)
            {
                // A failed commit is logged only; the properties already hold the new values and
                // are re-applied at the next preview-start event after the camera opens again.
                LOG.E(TAG, "applyImageSettings() - Cannot apply image settings", ex);
            }
        }
    }

    // Apply image settings to camera.
    private void applyImageSettings(boolean applyImmediately)
    {
        // Rebuilds a full ImageSettings from the current property values so the stored state can
        // be pushed to the camera again, for example after it reopens.
        ImageSettings settings = new ImageSettings(this.getCameraActivity());
        settings.brightness = this.brightness.getValue();
        settings.contrast = this.contrast.getValue();
        // The single iso property is routed into the field the public method reads for the current
        // camera side, so front goes to isoFront and main goes to isoMain.
        if (this.getCameraThread().cameraType.getValue().isFrontCamera())
            settings.isoFront = this.iso.getValue();
        else
            settings.isoMain = this.iso.getValue();
        settings.saturation = this.saturation.getValue();
        settings.sharpness = this.sharpness.getValue();
        // Both white-balance fields get the same value; the public method picks the one that
        // matches the current camera type.
        settings.whiteBalanceFront = this.whiteBalance.getValue();
        settings.whiteBalanceMain = this.whiteBalance.getValue();
        // The value passed here decides whether this call commits: the preview-start handler
        // passes false and relies on notifyParameterChanged, while the pro photo type callback
        // passes true.
        this.applyImageSettings(settings, applyImmediately);
    }


    // Deinitialize all camera settings.
    @Override
    protected void deinitializeOverride()
    {
        // destroy all properties
        Property.destroyAllProperties(this);
        // super
        super.deinitializeOverride();
    }

    //Ensure normalized value.
    private float ensureNormalizedValue(float value)
    {
        // Clamps to -1..1, for example 1.7 becomes 1 and -3 becomes -1. NaN fails both comparisons
        // and passes through unchanged.
        if (value < -1f)
            return -1f;
        if (value > 1f)
            return 1f;
        return value;
    }

    //Initialize.
    @Override
    protected void initializeOverride()
    {
        //super
        super.initializeOverride();

        // get components
        this.m_UFocusController = this.getComponent(IUFocusController.class);
        // If UFocus is not available yet, onMonitoredComponentAdded attaches the same callback
        // once the component appears.
        if (this.m_UFocusController == null)
            this.startMonitoringComponent(IUFocusController.class);
        else
        {
            // Turning UFocus on drops every AE lock handle and commits at once.
            this.m_UFocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE, new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
                {
                    if (e.newValue)
                    {
                        LOG.V(TAG, "Unlock all AE locks for UFocus");
                        unlockAutoExposure(true);
                    }
                }
            });
        }
        // When the raw photo controller already exists, each pro photo type change re-applies the
        // stored settings with a commit, so entering or leaving RAW+JPEG switches between defaults
        // and stored values at once.
        this.m_RawPhotoController = this.getComponent(IRawPhotoController.class);
        if (this.m_RawPhotoController == null)
            this.startMonitoringComponent(IRawPhotoController.class);
        else
        {
            this.m_RawPhotoController.addPropertyChangedCallback(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE, new PropertyChangedCallback<ProPhotoType>()
            {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<ProPhotoType> key, PropertyChangeEventArgs<ProPhotoType> e)
                {
                    applyImageSettings(true);
                }
            });

        }
        // Front ISO counts as supported only when more than one value is configured; a null list
        // or a list with a single entry keeps this false.
        this.m_SupportFrontCameraISO = false;
        List<String> isoList = CameraConfigFileReader.getSupportedIsoValues(CameraType.Front);
        if (isoList != null && isoList.size() > 1) {
            this.m_SupportFrontCameraISO = true;
        }

        // attach to camera events
        CameraThread cameraThread = this.getCameraThread();
        // A freshly opened camera starts with no locks held.
        cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
        {
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
            {
                // set the need to set params to true and unlock 3A
                m_NeedToSetParams = true;
                unlockAutoExposure(false);
                unlockAutoWhiteBalance(false);
            }
        });
        cameraThread.preparingParamsAfterPreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
        {
            public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
            {
                // Runs only after an open or camera-side switch flagged a need. The flag is
                // cleared first so later preview restarts skip the re-apply.
                if (m_NeedToSetParams)
                {
                    LOG.V(TAG, "Set parameters");
                    m_NeedToSetParams = false;
                    // apply previous image settings to camera
                    applyImageSettings(false);
                    // notify camera parameters have been changed
                    e.notifyParameterChanged();
                }
            }
        });

        // Registration of the reset-to-default callback is posted to the activity, and the handler
        // posts the unlock back through this component's invokeAsync, so the unlock runs on the
        // dependency thread.
        this.getCameraActivity().invokeAsync(new Runnable()
        {
            public void run()
            {
                getCameraActivity().isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>()
                {
                    public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                    {
                        // Only the change into the resetting state triggers the unlock; the change
                        // back to false is ignored.
                        if (e.newValue)
                        {
                            invokeAsync(new Runnable()
                            {
                                public void run()
                                {
                                    // unlock AE/AWB when reset to defaults
                                    unlockAutoExposure(false);
                                    unlockAutoWhiteBalance(false);
                                }
                            });
                        }
                    }
                });
            }
        });
        // Reacts only when the camera crosses between main and front; a change that stays on the
        // same side leaves the values alone.
        cameraThread.cameraType.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CameraType>()
                {
                    @Override
                    public void onPropertyChanged(Property<CameraType> sender, PropertyChangedEventArgs<CameraType> e)
                    {
                        // check type difference
                        if (e.oldValue.isMainCamera() != e.newValue.isMainCamera())
                        {
                            // With separate white-balance settings, the value stored for the new
                            // side replaces the current one.
                            if (FeatureConfig.useSeparateWhiteBalanceSettings())
                            {
                                // get white balance value from settings
                                CameraSettings settings = getSettings();
                                String whiteBalance = settings.getProperty(e.newValue.isMainCamera() ?
                                        CameraSettings.PROPERTY_MAIN_WHITE_BALANCE :
                                        CameraSettings.PROPERTY_FRONT_WHITE_BALANCE);
                                // set white balance
                                setWhiteBalance(whiteBalance, false);
                                // The new value is only staged, and the flag makes the next
                                // preview-start event re-apply and commit it.
                                m_NeedToSetParams = true;
                            }

                            // Without front ISO support, ISO is swapped to the value stored for
                            // the new side, the same way white balance is.
                            if(!m_SupportFrontCameraISO)
                            {
                                // get iso value from settings
                                CameraSettings settings = getSettings();
                                String isoValue = settings.getProperty(e.newValue.isMainCamera() ?
                                        CameraSettings.PROPERTY_MAIN_ISO :
                                        CameraSettings.PROPERTY_FRONT_ISO);
                                // set ISO
                                setIso(isoValue, false);
                                m_NeedToSetParams = true;
                            }
                        }
                    }
                });

        // Looked up among the camera thread's components; if absent, monitoring picks it up later
        // in onMonitoredComponentAdded.
        this.m_DualCameraController = this.getCameraThreadComponent(IDualCameraController.class);
        if (m_DualCameraController == null)
        {
            this.startMonitoringComponent(IDualCameraController.class);
        }

    }


    // Lock auto-exposure.
    @Override
    public Handle lockAutoExposure(String name)
    {
        // check argument
        if (name == null)
        {
            // A null name yields a null handle and no lock.
            Debugger.printArgumentNullLog("name");
            return null;
        }
        // create handle
        final SessionHandle aecLockHandle = new SessionHandle(name);
        // The handle is created and returned before the lock is attempted. If the lock is later
        // refused (component not running, manual capture, dual-lens UFocus), the handle never
        // enters the list, and unlocking it just logs an invalid handle.
        LOG.V(TAG, "lockAutoExposure() - Create handle : ", aecLockHandle);
        // check thread
        if (!this.isDependencyThread())
        {
            LOG.V(TAG, "lockAutoExposure() - Called from another thread");
            // Off the dependency thread the lock is queued, so the returned handle may not be
            // active yet when the caller gets it.
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    lockAutoExposure(aecLockHandle);
                }
            });
        }
        else
            this.lockAutoExposure(aecLockHandle);
        // return handle
        return aecLockHandle;
    }

    // Lock auto-exposure.
    private void lockAutoExposure(Handle aecLockHandle)
    {
        // Adds one reference to the AE lock; only the first reference changes the camera state.
        LOG.V(TAG, "lockAutoExposure() - Handle : ", aecLockHandle);
        // check running state
        if (!this.isRunning())
        {
            // Before the component is running, the request is dropped without recording the
            // handle.
            LOG.E(TAG, "lockAutoExposure() - Component is not running");
            return;
        }
        // check Manual Capture
        if (this.m_ManualCaptureController != null && this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            // Manual capture owns exposure, so AE lock requests are refused while it is enabled.
            LOG.W(TAG, "lockAutoExposure() - Manual capture is enabled");
            return;
        }
        // UFocus not support lock feature
        if (this.m_UFocusController != null && this.m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE) && this.m_UFocusController.getProperty(IUFocusController.PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
        {
            // Active UFocus of the DualLens type refuses AE locks; other UFocus types still allow
            // them.
            LOG.W(TAG, "lockAutoExposure() - Don't support lock feature in Duo camera mode");
            return;
        }
        // add handle
        this.m_AecLockHandles.add(aecLockHandle);
        LOG.V(TAG, "lockAutoExposure() - Handle count : ", this.m_AecLockHandles.size());
        // update state and camera parameters
        if (this.m_AecLockHandles.size() == 1)
        {
            // The first handle sets the property and commits the lock. Later handles only raise
            // the count: after two locks the count is 2, and one unlock leaves AE locked.
            this.isAutoExposureLocked.setValue(this.propertyOwnerKey, true);
            CameraController cameraController = this.getCameraThread().getCameraController();
            if (cameraController != null)
            {
                // The lock is committed at once, and setBrightness then stops writing exposure
                // compensation until the last handle is released.
                cameraController.setAutoExposureLock(true);
                cameraController.doSetCameraParameters();
            }
        }
    }


    // Lock auto-white-balance.
    @Override
    public Handle lockAutoWhiteBalance(String name)
    {
        // check argument
        if (name == null)
        {
            // A null name yields a null handle and no lock.
            Debugger.printArgumentNullLog("name");
            return null;
        }
        // create handle
        final SessionHandle awbLockHandle = new SessionHandle(name);
        LOG.V(TAG, "lockAutoWhiteBalance() - Create handle : ", awbLockHandle);
        // check thread
        if (!this.isDependencyThread())
        {
            // Off the dependency thread the lock is queued, so the returned handle may not be
            // active yet; a refused request leaves it out of the list.
            LOG.V(TAG, "lockAutoWhiteBalance() - Called from another thread");
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    lockAutoWhiteBalance(awbLockHandle);
                }
            });
        }
        else
            this.lockAutoWhiteBalance(awbLockHandle);
        // return handle
        return awbLockHandle;
    }

    // Lock auto-white-balance.
    private void lockAutoWhiteBalance(Handle awbLockHandle)
    {
        // Adds one reference to the AWB lock; unlike the AE path there is no UFocus check here.
        LOG.V(TAG, "lockAutoWhiteBalance() - Handle : ", awbLockHandle);
        // check running state
        if (!this.isRunning())
        {
            // Before the component is running, the request is dropped without recording the
            // handle.
            LOG.E(TAG, "lockAutoWhiteBalance() - Component is not running");
            return;
        }
        // check Manual Capture
        if (this.m_ManualCaptureController != null && this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
        {
            // AWB lock requests are refused while manual capture is enabled.
            LOG.W(TAG, "lockAutoWhiteBalance() - Manual capture is enabled");
            return;
        }
        // add handle
        this.m_AwbLockHandles.add(awbLockHandle);
        LOG.V(TAG, "lockAutoWhiteBalance() - Handle count : ", this.m_AwbLockHandles.size());
        // update state and camera parameters
        if (this.m_AwbLockHandles.size() == 1)
        {
            // Only the first handle sets the property and commits the lock; while it is held,
            // setWhiteBalance records values without sending them to the camera.
            this.isAutoWhiteBalanceLocked.setValue(this.propertyOwnerKey, true);
            CameraController cameraController = this.getCameraThread().getCameraController();
            if (cameraController != null)
            {
                cameraController.setAutoWhiteBalanceLock(true);
                cameraController.doSetCameraParameters();
            }
        }
    }


    // Map to actual value.
    private int mapToActualImageSettingValue(float normValue, Range<Integer> valueRange, int defaultValue)
    {
        // check value range
        if (valueRange == null)
        {
            // Without a range the normalized value is ignored and the camera default is used.
            LOG.E(TAG, "mapToActualImageSettingValue() - No value range, use default value");
            return defaultValue;
        }
        // ensure normalized value
        normValue = this.ensureNormalizedValue(normValue);
        // map value
        if (normValue < 0f)
        {
            // Negative inputs interpolate between the minimum and the default. With range -12..12,
            // default 0 and input -0.5: -12 + (int)(12 * 0.5 + 0.5) = -12 + 6 = -6. An input of -1
            // gives the minimum.
            defaultValue = valueRange.minimum +
                    (int)((float)(defaultValue - valueRange.minimum) * (1f + normValue) + 0.5f);
            return defaultValue;
        }
        // Zero and positive inputs interpolate between the default and the maximum. With default
        // 0, maximum 12 and input 0.25: 0 + (int)(12 * 0.25 + 0.5) = 3. Adding 0.5 before
        // truncating rounds half up while the default lies within the range.
        defaultValue += (int)((float)(valueRange.maximum - defaultValue) * normValue + 0.5f);
        return defaultValue;
    }


    // On bound to owner.
    @Override
    protected void onBoundToOwner(IComponentOwner owner)
    {
        // super
        super.onBoundToOwner(owner);
        // unlock auto exposure when manual capture is enabled
        this.getComponent(IManualCaptureController.class, new Component.ComponentGotCallback<IManualCaptureController>()
        {
            // Runs once the manual capture controller is available. If manual capture is already
            // on, AE locks are dropped at once, and each later switch to enabled drops them again
            // with a commit.
            @Override
            public void onComponentGot(IManualCaptureController component, Object state)
            {
                // set controller
                m_ManualCaptureController = component;
                // manual capture switch is already on when component is attached
                if (m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    unlockAutoExposure(true);
                // add property changed callback
                m_ManualCaptureController.addPropertyChangedCallback(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, new PropertyChangedCallback<Boolean>()
                {
                    @Override
                    public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
                    {
                        // Only the switch to enabled matters; disabling manual capture does not
                        // restore any lock.
                        if (e.newValue)
                            unlockAutoExposure(true);
                    }
                });
            }
        });
    }

    //On monitored component added.
    @Override
    protected void onMonitoredComponentAdded(Component component)
    {
        // super
        super.onMonitoredComponentAdded(component);
        // got controller
        if (component instanceof IDualCameraController)
        {
            // A controller found during initialization is kept; monitoring stops either way.
            if (this.m_DualCameraController == null)
                this.m_DualCameraController = (IDualCameraController)component;
            this.stopMonitoringComponent(IDualCameraController.class);
        }
        else if (component instanceof IUFocusController)
        {
            // Mirrors the callback attached in initializeOverride when UFocus was already present.
            this.m_UFocusController = (IUFocusController)component;
            this.m_UFocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE, new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
                {
                    if (e.newValue)
                    {
                        LOG.V(TAG, "Unlock all AE locks for UFocus");
                        unlockAutoExposure(true);
                    }
                }
            });
            // Handles a UFocus that is already active when it appears, since the callback fires
            // only on later changes.
            if (this.m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE))
            {
                LOG.V(TAG, "Unlock all AE locks for UFocus");
                this.unlockAutoExposure(true);
            }
            this.stopMonitoringComponent(IUFocusController.class);
        }
        else if (component instanceof IRawPhotoController)
        {
            // Here the reference is only stored, and monitoring stops.
            this.m_RawPhotoController = (IRawPhotoController)component;
            this.stopMonitoringComponent(IRawPhotoController.class);
        }
    }


    // Set brightness internally.
    private void setBrightness(float normValue, boolean applyImmediately)
    {
        // Stores the clamped value even when the camera is not touched, so unlocking AE or
        // re-applying settings can send it later.
        LOG.V(TAG, "setBrightness(", normValue, ")");

        // ensure normalized value
        normValue = this.ensureNormalizedValue(normValue);

        // check AEC lock
        if (this.isAutoExposureLocked.getValue())
        {
            // While AE is locked no exposure compensation is written, but the property still takes
            // the new value, which unlockAutoExposure re-applies.
            LOG.W(TAG, "setBrightness() - AEC is locked");
        }
        else
        {
            // set brightness
            CameraController cameraController = this.getCameraThread().getCameraController();
            if (cameraController != null)
            {
                // get brightness value
                Range<Integer> brightnessRange = cameraController.getBrightnessRange();
                int defaultBrightness = cameraController.getDefaultBrightness();
                // For example, input 0.5 with range -12..12 and default 0 maps to 6, which becomes
                // the exposure compensation.
                int actualValue = this.mapToActualImageSettingValue(normValue, brightnessRange, defaultBrightness);
                try
                {
                    // set brightness value
                    cameraController.setExposureCompensation(actualValue);

                    // set parameter to camera
                    if (applyImmediately)
                        cameraController.doSetCameraParameters();

                    // The secondary camera gets the same normalized input mapped through its own
                    // range and default, so its integer value may differ from the primary's.
                    if (m_DualCameraController != null)
                    {
                        if(m_DualCameraController.isDualCameraEnabled.getValue())
                        {
                            CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                            if (internalCameraController != null)
                            {
                                // get brightness value
                                brightnessRange = internalCameraController.getBrightnessRange();
                                defaultBrightness = internalCameraController.getDefaultBrightness();
                                actualValue = this.mapToActualImageSettingValue(normValue, brightnessRange, defaultBrightness);
                                // set brightness value
                                internalCameraController.setExposureCompensation(actualValue);

                                // set parameter to camera
                                if (applyImmediately)
                                    internalCameraController.doSetCameraParameters();
                            }
                            else
                                LOG.W(TAG, "setBrightness() - Secondary camera controller is null");
                        }
                    }
                    else
                        LOG.W(TAG, "setBrightness() - Dual camera controller is null");

                }
                catch (Throwable ex)
                {
                    // Any failure, on either controller, is logged and the property is still
                    // updated below.
                    LOG.E(TAG, "setBrightness() - Cannot set brightness", ex);
                }
            }
        }

        // update property
        this.brightness.setValue(this.propertyOwnerKey, normValue);
    }


    // Set contrast internally.
    private void setContrast(float normValue, boolean applyImmediately)
    {
        // Maps the clamped input through the contrast range and writes it as the contrast
        // parameter on each controller; the property is updated even if the controller is missing.
        LOG.V(TAG, "setContrast(", normValue, ")");

        // ensure normalized value
        normValue = this.ensureNormalizedValue(normValue);

        // set contrast
        CameraController cameraController = this.getCameraThread().getCameraController();
        // With no camera controller, only the property changes and the value waits for the next
        // apply.
        if (cameraController != null)
        {
            // get contrast value
            Range<Integer> contrastRange = cameraController.getContrastRange();
            int defaultContrast = cameraController.getDefaultContrast();
            // Example: input -1 maps to the range minimum and 0 maps to the controller's default
            // contrast.
            int actualValue = this.mapToActualImageSettingValue(normValue, contrastRange, defaultContrast);
            try
            {
                // set contrast value
                cameraController.setCameraParameter("contrast", actualValue);

                // set parameter to camera
                if (applyImmediately)
                    cameraController.doSetCameraParameters();

                // The secondary controller receives its own mapped value and, if asked, its own
                // commit.
                if (m_DualCameraController != null)
                {
                    if(m_DualCameraController.isDualCameraEnabled.getValue())
                    {
                        CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                        if (internalCameraController != null)
                        {
                            // get contrast value
                            contrastRange = internalCameraController.getContrastRange();
                            defaultContrast = internalCameraController.getDefaultContrast();
                            // Computed from the secondary controller's range and default, not
                            // copied from the primary's value.
                            actualValue = this.mapToActualImageSettingValue(normValue, contrastRange, defaultContrast);
                            // set contrast value
                            internalCameraController.setCameraParameter("contrast", actualValue);

                            // set parameter to camera
                            if (applyImmediately)
                                internalCameraController.doSetCameraParameters();
                        }
                        else
                            LOG.W(TAG, "setContrast() - Secondary camera controller is null");
                    }
                }
                else
                    LOG.W(TAG, "setContrast() - Dual camera controller is null");

            }
            catch (Throwable ex)
            {
                // A failure is logged and the normalized value is still stored below.
                LOG.E(TAG, "setContrast() - Cannot set contrast", ex);
            }
        }

        // update property
        this.contrast.setValue(this.propertyOwnerKey, normValue);
    }


    // Set ISO internally.
    private void setIso(String value, boolean applyImmediately)
    {
        // A null value becomes auto. The property records whatever was finally sent, including the
        // form with its prefix stripped.
        LOG.V(TAG, "setIsoInternal(", value, ")");
        // Parameter name used on every platform except the one with the workaround.
        final String key = "iso";
        // ensure value
        if (value == null)
            value = "auto";

        // set ISO
        CameraController cameraController = this.getCameraThread().getCameraController();
        // With no camera controller, only the property changes.
        if (cameraController != null)
        {
            // Platform workaround
            if (DisplayDevice.isMTKPlatform())
            {
                // On this platform a leading ISO prefix is stripped and the rest goes under the
                // iso-speed key, for example ISO100 is sent as 100. The stripped form is also what
                // the property stores.
                if (value.startsWith("ISO"))
                    value = value.substring(3);

                try
                {
                    // set ISO value
                    cameraController.setCameraParameter("iso-speed", value);

                    // set parameter to camera
                    if (applyImmediately)
                        cameraController.doSetCameraParameters();
                }
                catch (Throwable ex)
                {
                    LOG.E(TAG, "setIsoInternal() - Cannot set brightness", ex);
                }
                // end Platform workaround
            }
            else
            {
                try
                {
                    // set ISO value
                    cameraController.setCameraParameter(key, value);

                    // set parameter to camera
                    if (applyImmediately)
                        cameraController.doSetCameraParameters();
                }
                catch (Throwable ex)
                {
                    // Failures are logged and the property is still updated below.
                    LOG.E(TAG, "setIsoInternal() - Cannot set brightness", ex);
                }
            }
        }
        // update property
        this.iso.setValue(this.propertyOwnerKey, value);
    }


    // Set saturation internally.
    private void setSaturation(float normValue, boolean applyImmediately)
    {
        // Maps the clamped input through the saturation range on each controller, and may mark
        // saturation unsupported.
        LOG.V(TAG, "setSaturation(", normValue, ")");

        // ensure normalized value
        normValue = this.ensureNormalizedValue(normValue);

        // set saturation
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController != null)
        {
            // get saturation value
            Range<Integer> saturationRange = cameraController.getSaturationRange();
            // A range of exactly 0..0 marks saturation unsupported; nothing here sets the flag
            // back to true. The mapping then yields 0, for example input 0.5 gives 0 + (int)(0 *
            // 0.5 + 0.5) = 0.
            if (saturationRange.maximum == 0 && saturationRange.minimum == 0)
                this.isSaturationSupported.setValue(this.propertyOwnerKey, false);
            int defaultSaturation = cameraController.getDefaultSaturation();
            int actualValue = this.mapToActualImageSettingValue(normValue, saturationRange, defaultSaturation);
            try
            {
                // set saturation value
                cameraController.setCameraParameter("saturation", actualValue);

                // set parameter to camera
                if (applyImmediately)
                    cameraController.doSetCameraParameters();

                // The secondary controller uses its own range and default, and does not affect
                // isSaturationSupported.
                if (m_DualCameraController != null)
                {
                    if(m_DualCameraController.isDualCameraEnabled.getValue())
                    {
                        CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                        if (internalCameraController != null)
                        {
                            // get saturation value
                            saturationRange = internalCameraController.getSaturationRange();
                            defaultSaturation = internalCameraController.getDefaultSaturation();
                            actualValue = this.mapToActualImageSettingValue(normValue, saturationRange, defaultSaturation);
                            // set saturation value
                            internalCameraController.setCameraParameter("saturation", actualValue);

                            // set parameter to camera
                            if (applyImmediately)
                                internalCameraController.doSetCameraParameters();
                        }
                        else
                            LOG.W(TAG, "setSaturation() - Secondary camera controller is null");
                    }
                }
                else
                    LOG.W(TAG, "setSaturation() - Dual camera controller is null");

            }
            catch (Throwable ex)
            {
                // A failure is logged and the normalized value is still stored.
                LOG.E(TAG, "setSaturation() - Cannot set saturation", ex);
            }
        }

        // update property
        this.saturation.setValue(this.propertyOwnerKey, normValue);
    }


    // Set sharpness internally.
    private void setSharpness(float normValue, boolean applyImmediately)
    {
        // Maps the clamped input through the sharpness range and writes it as the sharpness
        // parameter on each controller.
        LOG.V(TAG, "setSharpness(", normValue, ")");

        // ensure normalized value
        normValue = this.ensureNormalizedValue(normValue);

        // set sharpness
        CameraController cameraController = this.getCameraThread().getCameraController();
        // With no camera controller, only the property changes.
        if (cameraController != null)
        {
            // get sharpness value
            Range<Integer> sharpnessRange = cameraController.getSharpnessRange();
            int defaultSharpness = cameraController.getDefaultSharpness();
            int actualValue = this.mapToActualImageSettingValue(normValue, sharpnessRange, defaultSharpness);
            try
            {
                // set sharpness value
                cameraController.setCameraParameter("sharpness", actualValue);

                // set parameter to camera
                if (applyImmediately)
                    cameraController.doSetCameraParameters();

                // The secondary controller uses its own range and default and gets its own commit
                // when asked.
                if (m_DualCameraController != null)
                {
                    if(m_DualCameraController.isDualCameraEnabled.getValue())
                    {
                        CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                        if (internalCameraController != null)
                        {
                            // get sharpness value
                            sharpnessRange = internalCameraController.getSharpnessRange();
                            defaultSharpness = internalCameraController.getDefaultSharpness();
                            actualValue = this.mapToActualImageSettingValue(normValue, sharpnessRange, defaultSharpness);
                            // set sharpness value
                            internalCameraController.setCameraParameter("sharpness", actualValue);

                            // set parameter to camera
                            if (applyImmediately)
                                internalCameraController.doSetCameraParameters();
                        }
                        else
                            LOG.W(TAG, "setSharpness() - Secondary camera controller is null");
                    }
                }
                else
                    LOG.W(TAG, "setSharpness() - Dual camera controller is null");

            }
            catch (Throwable ex)
            {
                // A failure is logged and the normalized value is still stored.
                LOG.E(TAG, "setSharpness() - Cannot set saturation", ex);
            }
        }

        // update property
        this.sharpness.setValue(this.propertyOwnerKey, normValue);
    }


    // Set white balance internally.
    private void setWhiteBalance(String value, boolean applyImmediately)
    {
        // A null value becomes auto, and that string is what is stored and sent.
        LOG.V(TAG, "setWhiteBalanceInternal(", value, ")");

        // ensure auto white balance value
        if (value == null)
            value = "auto";

        // check AWB lock
        if (this.isAutoWhiteBalanceLocked.getValue())
        {
            // While AWB is locked nothing is written to the camera, but the property still records
            // the value, which unlockAutoWhiteBalance re-applies.
            LOG.W(TAG, "setWhiteBalanceInternal() - AWB is locked");
        }
        else
        {
            // set white balance
            CameraController cameraController = this.getCameraThread().getCameraController();
            if (cameraController != null)
            {
                try
                {
                    // set white balance value
                    cameraController.setWhiteBalance(value);

                    // set parameter to camera
                    if (applyImmediately)
                        cameraController.doSetCameraParameters();

                    // White balance is a string, so the secondary controller gets the identical
                    // value with no range mapping.
                    if (m_DualCameraController != null)
                    {
                        if(m_DualCameraController.isDualCameraEnabled.getValue())
                        {
                            CameraController internalCameraController = m_DualCameraController.cameraController.getValue();
                            if (internalCameraController != null)
                            {
                                // set white balance value
                                internalCameraController.setWhiteBalance(value);

                                // set parameter to camera
                                if (applyImmediately)
                                    internalCameraController.doSetCameraParameters();
                            }
                            else
                                LOG.W(TAG, "setWhiteBalanceInternal() - Secondary camera controller is null");
                        }
                    }
                    else
                        LOG.W(TAG, "setWhiteBalanceInternal() - Dual camera controller is null");

                }
                catch (Throwable ex)
                {
                    // A failure is logged and the property is still updated.
                    LOG.E(TAG, "setWhiteBalanceInternal() - Cannot set brightness", ex);
                }
            }
        }

        // update property
        this.whiteBalance.setValue(this.propertyOwnerKey, value);
    }


    // Unlock auto-exposure.
    @Override
    public void unlockAutoExposure(final Handle aecLockHandle)
    {
        // check handle
        if (aecLockHandle == null)
        {
            // A null handle, such as one returned for a null name, is ignored.
            LOG.W(TAG, "unlockAutoExposure() - Null handle");
            return;
        }
        LOG.V(TAG, "unlockAutoExposure() - Handle : ", aecLockHandle);
        // check thread
        if (!this.isDependencyThread())
        {
            // Queued to the dependency thread; the lock state is unchanged when this call returns.
            LOG.V(TAG, "unlockAutoExposure() - Called from another thread");
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    unlockAutoExposure(aecLockHandle);
                }
            });
            return;
        }
        // check running state
        if (!this.isRunning())
        {
            // Before the component is running, the handle is left in the list untouched.
            LOG.E(TAG, "unlockAutoExposure() - Component is not running");
            return;
        }
        // remove handle
        if (!this.m_AecLockHandles.remove(aecLockHandle))
        {
            // Handles that are not in the list are ignored: one already released, one whose lock
            // was refused, or one cleared by a forced unlock.
            LOG.W(TAG, "unlockAutoExposure() - Invalid handle");
            return;
        }
        // The lock is released only when the last handle goes; with 2 handles, the first unlock
        // just leaves 1.
        LOG.V(TAG, "unlockAutoExposure() - Handle count : ", this.m_AecLockHandles.size());
        // check result handles count
        if (this.m_AecLockHandles.size() != 0)
            return;
        // update state
        this.isAutoExposureLocked.setValue(this.propertyOwnerKey, false);
        // The lock flag is cleared first, then setBrightness with true writes the stored
        // brightness and commits it together with the unlock.
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController != null)
            cameraController.setAutoExposureLock(false);
        // set brightness value
        this.setBrightness(this.brightness.getValue(), true);
    }

    // Unlock auto-exposure.
    private void unlockAutoExposure(boolean applyImmediately)
    {
        // check AEC state
        if (!this.isAutoExposureLocked.getValue())
            return;

        // clear handle
        this.m_AecLockHandles.clear();

        // update state
        this.isAutoExposureLocked.setValue(this.propertyOwnerKey, false);

        // set brightness value
        this.setBrightness(this.brightness.getValue(), false);

        // A forced unlock drops every handle whatever its owner, so their later unlocks log an
        // invalid handle. The stored brightness is staged above with no commit, after the property
        // was cleared so the locked check passes.
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController != null)
        {
            // The lock-off flag and the staged brightness are committed together only when asked;
            // callers passing false rely on a later apply.
            cameraController.setAutoExposureLock(false);

            if (applyImmediately)
                cameraController.doSetCameraParameters();
        }

    }


    // Unlock auto-white-balance.
    @Override
    public void unlockAutoWhiteBalance(final Handle awbLockHandle)
    {
        // check handle
        if (awbLockHandle == null)
        {
            // A null handle is ignored.
            LOG.W(TAG, "unlockAutoWhiteBalance() - Null handle");
            return;
        }
        LOG.V(TAG, "unlockAutoWhiteBalance() - Handle : ", awbLockHandle);
        // check thread
        if (!this.isDependencyThread())
        {
            // Queued to the dependency thread; the lock state is unchanged when this call returns.
            LOG.V(TAG, "unlockAutoWhiteBalance() - Called from another thread");
            this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    unlockAutoWhiteBalance(awbLockHandle);
                }
            });
            return;
        }
        // check running state
        if (!this.isRunning())
        {
            // Before the component is running, the handle is left in the list untouched.
            LOG.E(TAG, "unlockAutoWhiteBalance() - Component is not running");
            return;
        }
        // remove handle and check
        if (!this.m_AwbLockHandles.remove(awbLockHandle))
        {
            // Unknown, already released, refused or force-cleared handles are ignored.
            LOG.W(TAG, "unlockAutoWhiteBalance() - Invalid handle");
            return;
        }
        // AWB stays locked until the last handle is removed.
        LOG.V(TAG, "unlockAutoWhiteBalance() - Handle count : ", this.m_AwbLockHandles.size());
        // check result handles count
        if (this.m_AwbLockHandles.size() != 0)
            return;
        // update state
        this.isAutoWhiteBalanceLocked.setValue(this.propertyOwnerKey, false);
        // The lock flag is cleared, then setWhiteBalance with true re-sends the stored value and
        // commits both.
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController != null)
            cameraController.setAutoWhiteBalanceLock(false);
        // set white balance value
        this.setWhiteBalance(this.whiteBalance.getValue(), true);
    }

    // Unlock auto-white-balance.
    private void unlockAutoWhiteBalance(boolean applyImmediately)
    {
        // check WB state
        if (!this.isAutoWhiteBalanceLocked.getValue())
            return;
        // clear handle
        this.m_AwbLockHandles.clear();
        // update state
        this.isAutoWhiteBalanceLocked.setValue(this.propertyOwnerKey, false);
        // set white balance value
        this.setWhiteBalance(this.whiteBalance.getValue(), false);

        // Same order as the forced AE unlock: every handle is cleared, the property is reset, and
        // the stored white balance is staged before the lock flag is cleared on the camera.
        CameraController cameraController = this.getCameraThread().getCameraController();
        if (cameraController != null)
        {
            cameraController.setAutoWhiteBalanceLock(false);
            // Commits only when asked; the camera-open and reset handlers pass false and rely on a
            // later commit.
            if (applyImmediately)
                cameraController.doSetCameraParameters();
        }
    }
}
