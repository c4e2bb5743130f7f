/*
 * Counts how many photos are taken under each combination of camera settings and keeps that
 * history in a preference. initializeOverride looks up the optional controllers, builds a
 * colon-joined key of setting codes, loads the count table from the stored history and reads the
 * count for the current key. A trigger raises the count each time the activity enters the
 * taking-picture state, and many property and event callbacks rebuild the key and reload its count
 * whenever a setting the key depends on changes. A capture failure reported on the camera thread
 * is forwarded as a message, and handleMessage takes back the count for Panorama Plus. mComposeKey
 * and m_mediaTaken are the shared state; the two static flags feed the auto-capture field of the
 * key.
 */
package com.htc.camera2.bi;

import android.os.Message;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IStableFace;
import com.htc.camera2.LOG;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainPhotoCaptureMode;
import com.htc.camera2.capturemode.PhotoBoothCaptureMode;
import com.htc.camera2.capturemode.UFocusCaptureMode;
import com.htc.camera2.dualcamera.DualCameraScene;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.BacklightScene;
import com.htc.camera2.effect.CloseUpScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.EisScene;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.LandscapeScene;
import com.htc.camera2.effect.LowlightScene;
import com.htc.camera2.effect.PanoramaScene;
import com.htc.camera2.effect.PortraitScene;
import com.htc.camera2.effect.SmartSceneDetectorScene;
import com.htc.camera2.effect.TextScene;
import com.htc.camera2.effect.ZoeScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.manualcapture.ManualCaptureScene;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.panorama.PanoramaPlusScene;
import com.htc.camera2.photopattern.FilmPhotoBoothPattern;
import com.htc.camera2.photopattern.GridPhotoBoothPattern;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.photopattern.PhotoBoothPattern;
import com.htc.camera2.photopattern.SquarePhotoBoothPattern;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureType;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.sina.GifModeScene;
import com.htc.camera2.splitcapture.ISplitPhotoController;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.trigger.Trigger;

import java.util.Locale;

public class PhotoModeSnapStatisticController extends MediaStatisticController {

    /**
     * Message code posted by the capture-failed handler registered in initializeOverride and
     * matched in handleMessage.
     */
    private static final int ID_NOTITIFICATION_PHOTO_CAPTURE_FAILED = 10001;

    // member variable
    IPanoramaController mPanoramaController;
    /**
     * Set once in initializeOverride and null when the component is absent, so every read of these
     * four controllers checks for null first.
     */
    IPanoramaPlusController mPanoramaPlusController;
    IDualCameraController mDualCameraController;
    ISplitPhotoController mSplitPhotoController;

    // flags
    private static boolean mVoiceCaptured;
    /**
     * Static, so all instances of this class share them; set and cleared only by the auto face and
     * voice capture events and read by getAutoCaptureValue.
     */
    private static boolean mFaceCaptured;

    public PhotoModeSnapStatisticController(final HTCCamera cameraActivity) {
        // The name, flag, activity and number go to MediaStatisticController unchanged; how it
        // uses them is defined there.
        super("PhotoModeSnapStatisticController", true, cameraActivity, 0);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Only the capture-failed code is handled; any other message is ignored.
        switch (msg.what) {
        case ID_NOTITIFICATION_PHOTO_CAPTURE_FAILED:
            // The capture failed in Panorama Plus, undo the count added when taking the picture.
            if (mPanoramaPlusController != null && mPanoramaPlusController.isPanoramaPlusActive.isTrue()) {
                // The decremented count is written back right away, because each key switch
                // reloads m_mediaTaken from the table, and an unstored decrement would be lost at
                // the next reload.
                m_mediaTaken -= 1;
                setMediaCountInComposeKeyTable(mComposeKey, m_mediaTaken);
            }
            break;
        }
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        mPanoramaController = getUIComponent(IPanoramaController.class);
        mPanoramaPlusController = getUIComponent(IPanoramaPlusController.class);
        mDualCameraController = this.getUIComponent(IDualCameraController.class);
        mSplitPhotoController = getUIComponent(ISplitPhotoController.class);
        // The key reads the controllers above; it must be built and the table loaded from the
        // stored history before the count is read. Otherwise the lookup runs against an empty
        // table or a stale key.
        mComposeKey = rebuildComposeKey();
        rebuildComposeKeyTable("pref_bi_photo_mode_setting_snap_history");
        // Example: on a first run with no stored history, the count read here is whatever the base
        // table gives for a missing key, and the trigger below builds on that value.
        m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
        final HTCCamera activity = this.getCameraActivity();
        // Fires when the state enters TakingPicture, so the count goes up before the capture's
        // outcome is known; this is why the failure path in handleMessage can find a count to take
        // back.
        this.legacyTriggers.add(new Trigger(activity.takingPictureState, TakingPictureState.TakingPicture) {
            @Override
            protected void onEnter() {
                m_mediaTaken += 1;
                // Each increment is stored at once, so the table already holds the latest count
                // for the old key when a callback below switches keys.
                setMediaCountInComposeKeyTable(mComposeKey, m_mediaTaken);
            }
        });
        // A scene change alters the scene field and often others, so the key is rebuilt and its
        // own count loaded; later increments then go to the new combination's entry.
        this.getCameraActivity().currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
            public void onPropertyChanged(final Property<EffectBase> sender,
                    final PropertyChangedEventArgs<EffectBase> e) {
                mComposeKey = rebuildComposeKey();
                m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
            }
        });
        this.getCameraActivity().currentEffect.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
            public void onPropertyChanged(final Property<EffectBase> sender,
                    final PropertyChangedEventArgs<EffectBase> e) {
                mComposeKey = rebuildComposeKey();
                m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
            }
        });
        if (mSplitPhotoController != null) {
            // Only switching split capture on rebuilds the key; switching it off leaves the old
            // key until another watched change happens.
            mSplitPhotoController.isSplitCaptureActive.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                public void onPropertyChanged(final Property<Boolean> sender, final PropertyChangedEventArgs<Boolean> e) {
                    if (e.newValue) {
                        mComposeKey = rebuildComposeKey();
                        m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                    }
                }
            });
        }
        if (mDualCameraController != null) {
            // As with split capture, only the switch to enabled rebuilds the key here.
            mDualCameraController.isDualCameraEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                public void onPropertyChanged(final Property<Boolean> sender, final PropertyChangedEventArgs<Boolean> e) {
                    if (e.newValue) {
                        mComposeKey = rebuildComposeKey();
                        m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                    }
                }
            });
        }
        // The handler is added from inside the camera thread, where captureFailedEvent is raised;
        // it only posts a message, so the counters are changed in handleMessage and not in the
        // camera-thread callback.
        this.getCameraThread().invokeAsync(new Runnable() {
            public void run() {
                getCameraThread().captureFailedEvent.addHandler(new EventHandler<CaptureEventArgs>() {
                    public void onEventReceived(final Event<CaptureEventArgs> e, final Object sender, final CaptureEventArgs args) {
                        sendMessage(PhotoModeSnapStatisticController.this, ID_NOTITIFICATION_PHOTO_CAPTURE_FAILED);
                    }
                });
            }
        });
        // The face and voice events below toggle the static flags and rebuild the key, so photos
        // taken during auto capture are counted under their own auto-capture code.
        IStableFace autoFaceCaptureUI = getCameraActivity().getComponentManager().getComponent(IStableFace.class);
        if (autoFaceCaptureUI != null) {
            autoFaceCaptureUI.voiceCapturingEvent.addHandler(new EventHandler<EventArgs>() {
                @Override
                public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs args) {
                    // The flag is set before the rebuild so the key already carries it: with only
                    // the voice flag set, getAutoCaptureValue returns "2".
                    mVoiceCaptured = true;
                    mComposeKey = rebuildComposeKey();
                    m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                }
            });
            autoFaceCaptureUI.voiceCapturedEvent.addHandler(new EventHandler<EventArgs>() {
                @Override
                public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs args) {
                    // Clearing the flag and rebuilding moves counting back to the key without
                    // voice capture, "0" if the face flag is also clear.
                    mVoiceCaptured = false;
                    mComposeKey = rebuildComposeKey();
                    m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                }
            });
            autoFaceCaptureUI.faceCapturingEvent.addHandler(new EventHandler<EventArgs>() {
                @Override
                public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs args) {
                    // With the face flag set, the auto-capture field becomes "1" whether or not
                    // the voice flag is set.
                    mFaceCaptured = true;
                    mComposeKey = rebuildComposeKey();
                    m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                }
            });
            autoFaceCaptureUI.faceCapturedEvent.addHandler(new EventHandler<EventArgs>() {
                @Override
                public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs args) {
                    mFaceCaptured = false;
                    mComposeKey = rebuildComposeKey();
                    m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                }
            });
        }
        // A custom scene change alters the manual-mode field, read from the
        // "pref_custom_scene_last_id" setting, so the key and count are reloaded.
        IManualCaptureController mManualCaptureController = this.getCameraActivity().getComponentManager()
                .getComponent(IManualCaptureController.class);
        if (mManualCaptureController != null) {
            mManualCaptureController.addEventHandler(IManualCaptureController.EVENT_CUSTOM_SCENE_CHANGED,
                    new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
                        @Override
                        public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey,
                                com.htc.camera2.base.EventArgs e) {
                            mComposeKey = rebuildComposeKey();
                            m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                        }
                    });
        }
    }

    /**
     * Turns the current scene into its code for the second key field; a null scene or a type not
     * listed keeps the default "0", the same code as AutoScene. Codes are matched as text inside
     * stored keys, so changing one stops new counts from adding to the entries already stored
     * under the old code.
     */
    protected String getSceneKeyValue() {
        final HTCCamera activity = this.getCameraActivity();
        String sceneKeyValue = "0";
        EffectBase currentScene = activity.currentScene.getValue();
        // map the current scene to its key value.
        if (currentScene instanceof AutoScene) {
            sceneKeyValue = "0";
        } else if (currentScene instanceof HdrScene) {
            sceneKeyValue = "1";
        } else if (currentScene instanceof PanoramaScene) {
            sceneKeyValue = "2";
        } else if (currentScene instanceof PortraitScene) {
            sceneKeyValue = "3";
        } else if (currentScene instanceof LandscapeScene) {
            sceneKeyValue = "5";
        } else if (currentScene instanceof CloseUpScene) {
            sceneKeyValue = "7";
        } else if (currentScene instanceof LowlightScene) {
            sceneKeyValue = "8";
        } else if (currentScene instanceof TextScene) {
            sceneKeyValue = "9";
        } else if (currentScene instanceof SmartSceneDetectorScene) {
            sceneKeyValue = "10";
        } else if (currentScene instanceof BacklightScene) {
            sceneKeyValue = "11";
        } else if (currentScene instanceof PanoramaPlusScene) {
            sceneKeyValue = "12";
        } else if (currentScene instanceof DualCameraScene) {
            sceneKeyValue = "13";
        } else if (currentScene instanceof EisScene) {
            sceneKeyValue = "14";
        } else if (currentScene instanceof ZoeScene) {
            sceneKeyValue = "15";
        } else if (currentScene instanceof GifModeScene) {
            sceneKeyValue = "16";
        } else if (currentScene instanceof ManualCaptureScene) {
            sceneKeyValue = "17";
        } else if (currentScene instanceof AutoHdrScene) {
            sceneKeyValue = "18";
        }
        return sceneKeyValue;
    }

    protected String getAutoSmileCaptureKeyValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_SMILE_CAPTURE_ENABLED)) ? "1" : "0");
    }

    /**
     * Maps an adjustment setting to an integer code as value times 4 plus 5: -1 gives 1, 0 gives
     * 5, 0.5 gives 7. An unknown key name gives 5, the same as a value of 0.
     */
    protected String getImageAdjustMentKeyValue(String key) {
        Float valueFloat = new Float(2);
        if (key.equals("Brightness")) {
            valueFloat = ((getSettings().getProperty(CameraSettings.PROPERTY_BRIGHTNESS)) * 4f) + 5f;
        } else if (key.equals("Contrast")) {
            valueFloat = ((getSettings().contrast.getValue()) * 4f) + 5f;

        } else if (key.equals("Saturation")) {
            valueFloat = ((getSettings().saturation.getValue()) * 4f) + 5f;

        } else if (key.equals("Sharpness")) {
            valueFloat = ((getSettings().sharpness.getValue()) * 4f) + 5f;
        } else {
            valueFloat = 5f;
        }

        // intValue truncates toward zero, so 0.6 gives 7.4 and then "7"; Locale.US keeps the
        // digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d", valueFloat.intValue());
    }

    /**
     * Gives the key name of the current photo resolution, or an empty string when no resolution is
     * set or the manager is missing; only the missing manager is logged.
     */
    protected String getResolutionKeyValue() {
        String photoResolution = "";
        final ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
        if (captureResolutionManager != null) {
            photoResolution = captureResolutionManager.photoResolution.isNull() ? "" : captureResolutionManager.photoResolution.getValue().getKeyName();
        } else {
            LOG.E(TAG, "getResolutionKeyValue() - Cannot find ICaptureResolutionManager interface");
        }
        return photoResolution;
    }

    protected String getContinuousBurstEnabledKeyValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED)) ? "1" : "0");
    }

    protected String getContinuousBurstAutoReviewKeyValue() {
        return ((getSettings().isContinuousBurstAutoReview.getValue()) ? "1" : "0");
    }

    protected String getSelftimerKeyValue() {
        // The self-timer interval goes into the key as whole seconds, for example "10" for a
        // ten-second timer.
        return String.format(Locale.US, "%d", getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds());
    }

    protected String getGeoTagKeyValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED)) ? "1" : "0");
    }

    protected String getAutoUploadKeyValue() {
        // Always "0", yet the field still takes its slot so the fields after it keep their
        // positions in the key.
        return "0";
    }

    protected String getFaceDetectionValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_FACE_DETECTION_ENABLED)) ? "1" : "0");
    }

    /**
     * Level times 10 truncated to an integer, read from the main setting for camera type "0" and
     * the front setting for "1"; for example 0.5 gives "5". Any other camera type gives "0".
     */
    protected String getFaceBeautifierValue() {
        Float valueFloat = 0f;
        if (this.getCameraTypeKeyValue().equals("0")) {
            valueFloat = ((getSettings().getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL)) * 10f);
        }
        if (this.getCameraTypeKeyValue().equals("1")) {
            valueFloat = ((getSettings().getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL)) * 10f);
        }

        return String.format(Locale.US, "%d", valueFloat.intValue());
    }

    protected String getTapToCaptureValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED)) ? "1" : "0");
    }

    protected String getShutterSoundValue() {
        return ((getSettings().isShutterSoundEnabled.getValue()) ? "1" : "0");
    }

    protected String getGridValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_GRID_VISIBLE)) ? "1" : "0");
    }

    /**
     * Reads the main or front ISO setting according to the camera type; if the type is neither,
     * the default "auto" stays.
     */
    protected String getISOValue() {
        String cameraISO = "auto";
        if (getCameraActivity().cameraType.getValue().isMainCamera()) {
            cameraISO = getSettings().getProperty(CameraSettings.PROPERTY_MAIN_ISO);
        }
        if (getCameraActivity().cameraType.getValue().isFrontCamera()) {
            cameraISO = getSettings().getProperty(CameraSettings.PROPERTY_FRONT_ISO);
        }
        // A setting containing "400" gives "3", "1600" gives "5"; "auto" and any value matching
        // none of the listed numbers both give "0".
        cameraISO = cameraISO.equals("auto") ? "0" : (cameraISO.contains("100") ? "1" : (cameraISO.contains("200") ? "2"
                : (cameraISO.contains("400") ? "3" : (cameraISO.contains("800") ? "4" : (cameraISO.contains("1600") ? "5"
                : "0")))));

        return cameraISO;
    }

    /**
     * Same pattern as the ISO field but keyed on the camera type code; an unlisted white-balance
     * name gives "0", the same as auto.
     */
    protected String getWhiteBalanceValue() {
        String cameraWB = "auto";
        if (getCameraTypeKeyValue().equals("0")) {
            cameraWB = getSettings().getProperty(CameraSettings.PROPERTY_MAIN_WHITE_BALANCE);
        }
        if (getCameraTypeKeyValue().equals("1")) {
            cameraWB = getSettings().getProperty(CameraSettings.PROPERTY_FRONT_WHITE_BALANCE);
        }
        cameraWB = cameraWB.equals("auto") ? "0" : (cameraWB.equals("incandescent") ? "1" : (cameraWB
                .equals("fluorescent") ? "2" : (cameraWB.equals("daylight") ? "3" : (cameraWB
                        .equals("cloudy-daylight") ? "4" : "0"))));
        return cameraWB;
    }

    protected String getStorageValue() {
        // "1" only when the storage property resolves to external storage; every other storage
        // type gives "0".
        return (StorageUtility.getStorageType(getCameraActivity().getProperty(HTCCamera.PROPERTY_STORAGE)) == StorageType.EXTERNAL ? "1"
                : "0");
    }

    protected String getFlashLightValue() {
        FlashMode flashMode = getSettings().flashMode.getValue();
        // Auto gives "0", On "1", Off "2"; any other flash mode also gives "0", so it shares
        // Auto's counts.
        String cameraFlashLight = flashMode == FlashMode.Auto ? "0" : (flashMode == FlashMode.On ? "1"
                : (flashMode == FlashMode.Off ? "2" : "0"));
        return cameraFlashLight;
    }

    protected String getSaveMirrorImageValue() {
        return ((getSettings().isSaveMirrorImageEnabled.getValue()) ? "1" : "0");
    }

    /**
     * Codes the active capture mode; "1" is returned when the manager is missing, the mode lacks
     * photo support, or no branch sets a code.
     */
    protected String getCaptureModeValue() {
        String intent = "1";
        ICaptureModeManager captureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
        if (captureModeManager != null) {
            CaptureMode captureMode = captureModeManager.captureMode.getValue();
            if (captureMode.isPhotoModeSupported.getValue()) {
                // Checked first, so a user-defined mode reports "0" even if it is also one of the
                // types below.
                if (captureMode.isUserDefined()) {
                    intent = "0";
                } else if (captureMode instanceof MainPhotoCaptureMode) {
                    intent = "1";
                } else if (captureMode instanceof FrontCameraCaptureMode) {
                    intent = "2";
                } else if (captureMode instanceof SplitCaptureMode) {
                    // Dual camera is tested before split capture, so with both active the code is
                    // "3"; with neither, the default "1" stays.
                    if (mDualCameraController != null && mDualCameraController.isDualCameraEnabled.getValue()) {
                        intent = "3";
                    } else if (mSplitPhotoController != null && mSplitPhotoController.isSplitCaptureActive.getValue()) {
                        intent = "6";
                    }
                } else if (captureMode instanceof PanoramaCaptureMode) {
                    // Panorama Plus wins over plain panorama; a panorama mode with neither active
                    // keeps "1".
                    if (mPanoramaPlusController != null && mPanoramaPlusController.isPanoramaPlusActive.isTrue()) {
                        intent = "4";
                    } else if (mPanoramaController != null && mPanoramaController.isPanoramaActive.isTrue()) {
                        intent = "9";
                    }
                } else if (captureMode instanceof PhotoBoothCaptureMode) {
                    intent = "5";
                } else if (captureMode instanceof HumanJointCaptureMode) {
                    intent = "7";
                } else if (captureMode instanceof UFocusCaptureMode) {
                    intent = "8";
                } else if (captureMode instanceof ShoppingCaptureMode) {
                    intent = "10";
                } else if (captureMode instanceof RawPhotoCaptureMode) {
                    // Only the RAW plus JPEG and JPEG-only types get their own codes; any other
                    // type keeps "1".
                    if (captureMode.proCaptureType.equals(ProPhotoType.rawplusjpeg)) {
                        intent = "11";
                    } else if (captureMode.proCaptureType.equals(ProPhotoType.jpeg)) {
                        intent = "12";
                    }
                } else if (captureMode instanceof SelfiePanoramaCaptureMode) {
                    intent = "13";
                }
            }
        }

        return intent;
    }

    /**
     * Gives "1", "2" or "3" for film, grid or square patterns, but only while the capture mode
     * code is "5"; otherwise, or with no controller or pattern, "0".
     */
    protected String getPhotoBoothPattern() {
        String intent = "0"; // default: none

        // Calling getCaptureModeValue again keeps this field tied to the same mode check that
        // fills the capture-mode field.
        if (!getCaptureModeValue().equals("5"))
            return intent;

        IPhotoBoothController mPhotoBoothController = getCameraActivity().getComponentManager().getComponent(
                IPhotoBoothController.class);
        if (mPhotoBoothController != null) {
            PhotoBoothPattern photboothPattern = mPhotoBoothController.currentPattern.getValue();
            if (photboothPattern != null) {
                if (photboothPattern instanceof FilmPhotoBoothPattern) {
                    intent = "1";
                } else if (photboothPattern instanceof GridPhotoBoothPattern) {
                    intent = "2";
                } else if (photboothPattern instanceof SquarePhotoBoothPattern) {
                    intent = "3";
                }
            }
        }

        return intent;
    }

    protected String getVoiceCaptureValue() {
        return getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) ? "1" : "0";
    }

    protected String getAutoCaptureValue() {
        // Face capture takes precedence: both flags set give "1", only voice gives "2", neither
        // gives "0".
        return (!mVoiceCaptured && !mFaceCaptured) ? "0" : (mFaceCaptured ? "1" : (mVoiceCaptured ? "2" : "0"));
    }

    protected String getManualModeCustomSceneValue() {
        // The stored custom-scene id is written in decimal, whatever capture mode is active.
        return Integer.toString(getSettings().getInt("pref_custom_scene_last_id"));
    }

    protected String getSelfiePanoramaCaptureTypeValue() {
        SelfiePanoramaCaptureType selfiePanoramaCaptureType = getSettings().getProperty(
                CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
        // Only the widest type gives "1"; wide and any other type give "0".
        String selfiePanoramaType = (selfiePanoramaCaptureType == SelfiePanoramaCaptureType.wide ? "0"
                : (selfiePanoramaCaptureType == SelfiePanoramaCaptureType.widest ? "1" : "0"));
        return selfiePanoramaType;
    }

    protected String getOrientationValue() {
        UIRotation rotation = this.getUIRotation();
        // "0" for a portrait UI rotation, "1" for any other rotation.
        return rotation.isPortrait() ? "0" : "1";
    }

    protected String getTouchAutoexposureValue() {
        return getSettings().getProperty(CameraSettings.PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED) ? "1" : "0";
    }

    protected String getAutoSelfieValue() {
        return ((getSettings().getProperty(CameraSettings.PROPERTY_IS_FRONT_FACE_AUTO_CAPTURE_ENABLED)) ? "1" : "0");
    }

    @Override
    protected String rebuildComposeKey() {
        String composeKey = null;
        if (!mIsResetToDefault) {
            // 100 is only the starting capacity; the buffer grows if the joined key is longer.
            StringBuffer settingsbuffer = new StringBuffer(100);
            settingsbuffer.append(getCameraTypeKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getSceneKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getEffectKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getAutoSmileCaptureKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getImageAdjustMentKeyValue("Brightness"));
            settingsbuffer.append(":");
            settingsbuffer.append(getImageAdjustMentKeyValue("Contrast"));
            settingsbuffer.append(":");
            settingsbuffer.append(getImageAdjustMentKeyValue("Saturation"));
            settingsbuffer.append(":");
            settingsbuffer.append(getImageAdjustMentKeyValue("Sharpness"));
            settingsbuffer.append(":");
            // This field can be empty, giving two colons in a row; the key still holds the same
            // number of fields.
            settingsbuffer.append(getResolutionKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getContinuousBurstEnabledKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getContinuousBurstAutoReviewKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getReviewDurationKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getSelftimerKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getGeoTagKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getAutoUploadKeyValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getFaceDetectionValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getFaceBeautifierValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getTapToCaptureValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getShutterSoundValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getGridValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getISOValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getWhiteBalanceValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getStorageValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getFlashLightValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getSaveMirrorImageValue());
            settingsbuffer.append(":");
            // Written after the ISO and white-balance fields; the photo-booth field that follows
            // repeats the capture-mode check, so these two fields always agree.
            settingsbuffer.append(getCaptureModeValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getPhotoBoothPattern());
            settingsbuffer.append(":");
            settingsbuffer.append(getVoiceCaptureValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getAutoCaptureValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getManualModeCustomSceneValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getSelfiePanoramaCaptureTypeValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getOrientationValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getTouchAutoexposureValue());
            settingsbuffer.append(":");
            settingsbuffer.append(getAutoSelfieValue());
            composeKey = settingsbuffer.toString();
        }
        return composeKey;
    }

    @Override
    protected void writeBehaviorData(String data) {
        // Stores the history under the same preference name that initializeOverride passes to
        // rebuildComposeKeyTable, so counts written here are loaded again at the next
        // initialization.
        getSettings().set("pref_bi_photo_mode_setting_snap_history", data);
    }

}
