/*
 * Runs the user-facing side of continuous burst capture on the Camera2 path. It watches the photo
 * capture button, the taking-picture state, settings, pause and deactivate events, capture-mode
 * changes and external commands, and turns them into messages for a controller component it finds
 * on the camera thread. A press calls enter() and posts a delayed long-press message to itself.
 * Releasing before that message fires requests a single shot; if it fires first,
 * PROPERTY_KEY_BURST_MODE becomes Burst and the controller is asked to start bursting. The mode
 * property moves from Unknown to Single or Burst, and returns to Unknown on release, exit() or
 * resetStatus(). Shutter and save messages that arrive through handleMessage open and close a
 * saving dialog, build media info for the saved burst, may open an album review, complete the
 * capture handle and then call exit().
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.ExternalCommandEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.Util;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.ISDCardUI;
import com.htc.camera2.io.Path;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Represents the Camera2ContinuousBurstCapture UI.
 */
public class Camera2ContinuousBurstUI extends UIComponent
{
    // Private class
    private final class BurstMediaInfo extends ImageMediaInfo
    {
        /**
         * Carried with the media info into startAlbum: bucketID becomes the album intent extra,
         * and photoCount must be above 1 before auto review starts.
         */
        public volatile String bucketID;
        public volatile int photoCount;
    }


    // Private constants
    private static final int MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED = 10001;
    /**
     * These codes are handled in this component's own handleMessage. Their values match some of
     * the controller codes below, so a code's meaning depends only on which component the message
     * is sent to.
     */
    private static final int MESSAGE_CONTINUOUS_BURST_ON_SHUTTER = 10002;
    private static final int MESSAGE_CONTINUOUS_BURST_PHOTO_SAVE_START = 10003;
    private static final int MESSAGE_CONTINUOUS_BURST_PHOTO_SAVE_STOP = 10004;

    // Messages sent to the controller
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_ENTER = 10001;
    /**
     * These codes go to m_Camera2ContinuousBurstController through sendMessage. For
     * SPECIFY_MAXIMUM_PICTURE_COUNT and SPECIFY_MODE, arg1 carries a picture count.
     */
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_EXIT = 10002;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_SINGLE_SHOT = 10003;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_LONG_PRESS = 10004;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MAXIMUM_PICTURE_COUNT = 10005;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_CAPTURE_BUTTON_RELEASED = 10010;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MODE = 10011;
    private static final int MESSAGE_CAMERA2_CONTINUOUS_BURST_RESET_STATUS_WHEN_ACTIVITY_PAUSED = 10030;


    // Public static

    /**
     * Represents the current Camera2 Continuous Burst mode.
     */
    public static final PropertyKey<Camera2ContinuousBurstController.BurstMode> PROPERTY_KEY_BURST_MODE = new PropertyKey<>("Camera2ContinuousBurstUI.BurstMode", Camera2ContinuousBurstController.BurstMode.class, Camera2ContinuousBurstUI.class, 1, Camera2ContinuousBurstController.BurstMode.Unknown);


    // Private fields
    private IBubbleToastManager m_BubbleToastManager;
    /**
     * Set from System.nanoTime() when saving starts. onBurstPhotoSaveStopped subtracts it to check
     * whether saving took 10 seconds or more.
     */
    private long m_BurstPhotoSavingStartTime;
    /**
     * Looked up on first use by linkToController(). It stays null until the camera thread's
     * component manager returns it, and deinitializeOverride clears it again.
     */
    private Camera2ContinuousBurstController m_Camera2ContinuousBurstController;
    private ICaptureBar m_CaptureBar;
    /**
     * The capture in progress. While it is non-null, isCurrentCaptureCompleted() returns false. It
     * is set by shutter and save-stop messages and cleared after completion, on reset-to-default
     * and on pause.
     */
    private CaptureHandle m_CaptureHandle;
    private ICaptureModeManager m_CaptureModeManager;
    /**
     * Only logged next to the saved count when saving stops, so a mismatch between requested and
     * saved photos shows up in the log.
     */
    private int m_ExpectedBurstPhotoCount;
    /**
     * True from a successful enter() until exit(). Release and long-press handling send to the
     * controller only while it is set.
     */
    private boolean m_IsEntered;
    /**
     * Keyguard snapshots taken at initialization and again on every resume. Together with
     * isSecureCamera they decide which album action startAlbum uses.
     */
    private boolean m_IsKeyguardLocked;
    private boolean m_IsKeyguardSecure;
    /**
     * Delay in milliseconds before a held button counts as a long press. It is loaded from
     * preferences, and the external command can change it. startButtonPressedTimer overwrites it
     * with 1100 or 500 whenever a capture bar is available.
     */
    private int m_LongPressTimeout;
    /**
     * Non-null only while the saving dialog opened by onBurstPhotoSaveStarted is shown.
     */
    private Handle m_ProcessingDialogHandle;
    /**
     * Both managers are looked up on first use in onBurstPhotoSaveStopped and kept afterwards, so
     * a failed lookup is simply retried next time.
     */
    private ICaptureResolutionManager m_ResolutionManager;
    private ISDCardUI m_SDCardUI;


    /**
     * Initialize new Camera2ContinuousBurstCapture instance.
     * @param cameraActivity Associated HTCCamera instance.
     */
    public Camera2ContinuousBurstUI(HTCCamera cameraActivity)
    {
        super("Camera2 Continuous Burst UI", true, cameraActivity, 0);
    }


    /**
     * Called before initialization starts.
     */
    @Override
    protected void initializeOverride()
    {
        // The base initialization runs first, before this code reads settings and looks up sibling
        // components.
        super.initializeOverride();

        // Enable logs
        enablePropertyLogs(PROPERTY_KEY_BURST_MODE, 1);
        // A stored negative timeout falls back to 500 ms. A stored 0 is kept, which makes the
        // long-press message fire with no delay.
        m_LongPressTimeout = this.getSettings().getInt("pref_continuous_burst_long_press_timeout", 500);
        if(m_LongPressTimeout < 0)
            m_LongPressTimeout = 500;

        // This can be null. In that case canUseCamera2ContinuousBurst always returns false and the
        // capture-mode listener below is never registered.
        m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);

        m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);

        // Listen events and properties
        this.setupEventAndProperty();
        // Initial keyguard state. The pause callback refreshes both flags whenever the activity
        // resumes.
        m_IsKeyguardLocked = this.getCameraActivity().isKeyguardLocked();
        m_IsKeyguardSecure = this.getCameraActivity().isKeyguardSecure();
        LOG.V(TAG, "m_IsKeyguardLocked:"+ m_IsKeyguardLocked +" m_IsKeyguardSecure:"+ m_IsKeyguardSecure+" isSecureCamera:"+ this.getCameraActivity().isSecureCamera());
    }


    /**
     * Called before deinitialization starts.
     */
    @Override
    protected void deinitializeOverride()
    {
        // Reset
        m_Camera2ContinuousBurstController = null;

        // The controller reference is dropped before base teardown, so a later linkToController()
        // looks it up again and resends the picture-count mode.
        super.deinitializeOverride();
    }


    // Setup event and property
    private void setupEventAndProperty()
    {
        // Held in a final local so that the anonymous listeners below can reach the activity.
        final HTCCamera cameraActivity = this.getCameraActivity();

        // photo button pressed
        cameraActivity.isPhotoCaptureButtonPressed.addChangedCallback(new PropertyChangedCallback<Boolean>()
                {
                    // Press and release handling. It acts only with the Camera2 API, a
                    // reprocessable session, usable burst conditions and no self-timer interval.
                    // Otherwise the normal capture flow handles the button alone.
                    @Override
                    public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                    {
                        if (!getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2))
                            return;
                        if (!getCameraActivity().captureSessionType.getValue()
                                .equals(CaptureSessionType.ReprocessableCaptureSession))
                            return;
                        if (!canUseCamera2ContinuousBurst())
                            return;
                        // A positive self-timer interval is left to the timer flow. The
                        // TakingPicture branch of the state listener then turns that capture into
                        // a single shot.
                        if (getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL)
                                .getSeconds() > 0)
                            return;

                        // check
                        if (e.newValue) {
                            // Press capture button
                            Camera2ContinuousBurstUI.this.enter();
                            // enter() runs before the timer is armed, so the controller is already
                            // linked and has received ENTER when the long-press message can fire.
                            Camera2ContinuousBurstUI.this.startButtonPressedTimer();
                        }
                        else {
                            // Release capture button
                            LOG.V(TAG, "Release capture button");

                            // Remove long pressed message (if exists)
                            Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);

                            // The release decides the outcome. In Burst mode the controller hears
                            // that the button is up, and the mode returns to Unknown. In Unknown
                            // mode, meaning the long press never fired, a single shot is sent and
                            // the mode becomes Single. A mode that is already Single is left as it
                            // is.
                            if (Camera2ContinuousBurstUI.this.linkToController() && m_IsEntered)
                            {
                                // Check burst mode
                                if (Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Burst))
                                {
                                    // Burst mode -> Release shutter button
                                    Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_CAPTURE_BUTTON_RELEASED);
                                    // Resetting to Unknown here lets the next press start a fresh
                                    // press/release decision.
                                    Camera2ContinuousBurstUI.this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Unknown);
                                }
                                else if (Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown))
                                {
                                    // Unknown mode -> Send single shot message
                                    Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SINGLE_SHOT);
                                    // Setting Single stops a later long-press message or state
                                    // callback from sending a second shot for the same capture.
                                    Camera2ContinuousBurstUI.this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Single);
                                }
                            }
                            else if (!Camera2ContinuousBurstUI.this.linkToController())
                                // No Camera2Controller
                                LOG.E(TAG, "No Camera2 Continuous Burst controller");
                            else if(getCameraActivity().takingPictureState.getValue().equals(TakingPictureState.Starting)
                                || getCameraActivity().takingPictureState.getValue().equals(TakingPictureState.TakingPicture))
                            {
                                // Reached when the controller is linked but enter() has not
                                // succeeded. If a capture has already started and no mode is
                                // chosen, a single shot is still requested for it.
                                LOG.W(TAG,"Take picture process is already started, take single shot to prevent state incorrect");

                                if (Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown))
                                {
                                    // Unknown mode -> Send single shot message
                                    Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SINGLE_SHOT);
                                    Camera2ContinuousBurstUI.this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Single);
                                }
                            }
                        }
                    }
                }
        );

        // Every listed state except TakingPicture cancels a pending long-press message, so a burst
        // cannot start once the capture has moved on. States with no case, such as Starting,
        // change nothing.
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
                                                             {
                                                                 @Override
                                                                 public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
                                                                 {
                                                                     if (!Camera2ContinuousBurstUI.this.canUseCamera2ContinuousBurst()) {
                                                                         LOG.V(TAG, "Current mode is not support Camera2 Continuous Burst");
                                                                         return;
                                                                     }

                                                                     switch (e.newValue) {
                                                                         case Ready:
                                                                             Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);
                                                                             break;

                                                                         case Preparing:
                                                                             Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);
                                                                             break;

                                                                         case TakingPicture:
                                                                             // If enter() fails, because the API is not V2 or no
                                                                             // controller exists, nothing else is done for this
                                                                             // capture.
                                                                             if (!Camera2ContinuousBurstUI.this.enter())
                                                                             {
                                                                                 break;
                                                                             }
                                                                             // A capture started by any trigger source other than
                                                                             // the camera-button source does not wait for a long
                                                                             // press. While the mode is still Unknown, it is sent
                                                                             // as a single shot at once.
                                                                             if((cameraActivity.lastTakingPictureTriggerSource.getValue() != null)
                                                                                 && (!cameraActivity.lastTakingPictureTriggerSource.getValue().equals("Press Camera Button"))
                                                                                 && (Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown))
                                                                                 )
                                                                             {
                                                                                 // Unknown mode -> Send single shot message
                                                                                 Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SINGLE_SHOT);
                                                                                 Camera2ContinuousBurstUI.this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Single);
                                                                             }

                                                                             // A self-timer capture also becomes a single shot.
                                                                             // If the block above already set Single, this check
                                                                             // fails, so at most one SINGLE_SHOT is sent per
                                                                             // capture.
                                                                             if(getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER) && (Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown)))
                                                                             {
                                                                                 Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SINGLE_SHOT);
                                                                                 Camera2ContinuousBurstUI.this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Single);
                                                                             }
                                                                             break;

                                                                         case Reviewing:
                                                                             Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);
                                                                             break;

                                                                         case Processing:
                                                                             Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);
                                                                             break;

                                                                     }
                                                                 }
                                                             }
        );

        // When the limit setting changes, the controller gets a new mode count: 20 when limited,
        // otherwise DEFAULT_UNLIMITED_PICTURE_COUNT. If this call links the controller for the
        // first time, linkToController sends its own SPECIFY_MODE first.
        this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsContinuousBurstLimited")
        {
            @Override
            protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                if(Camera2ContinuousBurstUI.this.linkToController())
                {
                    Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MODE, e.newValue ? 20 : ContinuousBurstController.DEFAULT_UNLIMITED_PICTURE_COUNT, 0, null);
                }
            }
        });

        // Trigger -> Reset status
        this.legacyTriggers.add(new Trigger(cameraActivity.isResettingToDefault, true)
        {
            // On reset to defaults, the maximum count returns to the feature default and the
            // long-press timeout to 500 ms, which is also saved to preferences. The pending
            // capture handle is forgotten.
            @Override
            protected void onEnter()
            {
                if(Camera2ContinuousBurstUI.this.linkToController())
                    Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MAXIMUM_PICTURE_COUNT, FeatureConfig.getBurstContinueousShotCount(), 0, null);
                m_LongPressTimeout = 500;
                Camera2ContinuousBurstUI.this.getSettings().set("pref_continuous_burst_long_press_timeout", m_LongPressTimeout);
                m_CaptureHandle = null;
            }
        });
        // On pause, any pending long-press message is dropped so that no burst starts in the
        // background, and the capture handle is forgotten.
        this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
        {
            @Override
            protected void onEnter()
            {
                Camera2ContinuousBurstUI.this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);
                m_CaptureHandle = null;
            }
        });
        // This callback fires on both edges of the pause property. On resume it re-reads the
        // keyguard state for startAlbum. On pause it also resets the burst mode and the
        // controller, but only when burst is usable; this is in addition to the pause trigger
        // above.
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
                                                           {
                                                               @Override
                                                               public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                                                               {
                                                                   if (e.newValue == false)
                                                                   {
                                                                       m_IsKeyguardLocked = Camera2ContinuousBurstUI.this.getCameraActivity().isKeyguardLocked();
                                                                       m_IsKeyguardSecure = Camera2ContinuousBurstUI.this.getCameraActivity().isKeyguardSecure();
                                                                       LOG.V(TAG, "isActivityPaused => m_IsKeyguardLocked:" + m_IsKeyguardLocked + " m_IsKeyguardSecure:" + m_IsKeyguardSecure + " isSecureCamera:" + (Camera2ContinuousBurstUI.this.getCameraActivity().isSecureCamera()));
                                                                   }
                                                                   else
                                                                   {
                                                                       if (!Camera2ContinuousBurstUI.this.canUseCamera2ContinuousBurst())
                                                                           return;
                                                                       Camera2ContinuousBurstUI.this.resetStatus();
                                                                   }
                                                               }
                                                           }
        );


        // Debug commands from outside the app. Commands that match none of the names are not
        // marked handled, which leaves them for other handlers.
        cameraActivity.externalCommendReceivedEvent.addHandler(new EventHandler<ExternalCommandEventArgs>()
        {
            @Override
            public void onEventReceived(Event<ExternalCommandEventArgs> event, Object sender, ExternalCommandEventArgs e)
            {
                String command = e.command;

                // Help
                if (command.equals("help"))
                {
                    e.response(TAG, "set_conti_burst_long_press_timeout TIMEOUT(Milliseconds)");
                    e.response(TAG, "set_max_conti_burst_pictures PICTURE_COUNT");
                }

                else if (command.equals("set_conti_burst_long_press_timeout"))
                {
                    // Check arguments
                    if (e.arguments.length == 0)
                        m_LongPressTimeout = 500;
                    else
                    {
                        // Parse timeout
                        try
                        {
                            // For example, "-5" becomes 500 and "800" stays 800. Non-numeric input
                            // such as "abc" throws before the assignment, so the old timeout is
                            // kept and nothing is saved.
                            m_LongPressTimeout = Integer.parseInt(e.arguments[0]);

                            // Check
                            if (m_LongPressTimeout < 0)
                                m_LongPressTimeout = 500;
                        }
                        catch (Throwable ex)
                        {
                            LOG.W(TAG, "onEventReceived() - Invalid timeout argument from external command");
                            e.response(TAG, "Invalid timeout '" + e.arguments[0] + "'");
                            e.setHandled();
                            return;
                        }
                    }

                    // Save preference
                    Camera2ContinuousBurstUI.this.getSettings().set("pref_continuous_burst_long_press_timeout", m_LongPressTimeout);

                    // Report result
                    e.response(TAG, "Long-press timeout has been changed to " + m_LongPressTimeout + " ms");
                    // The new value is saved and reported. It remains subject to the capture-bar
                    // override in startButtonPressedTimer.
                    e.setHandled();
                }

                else if (command.equals("set_max_conti_burst_pictures"))
                {
                    // Check burst mode
                    if (!Camera2ContinuousBurstUI.this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown))
                    {
                        // The count is refused while a shot or burst is chosen, that is, while the
                        // mode is not Unknown.
                        e.response(TAG, "Cannot change maximum picture count due to current state");
                        e.setHandled();
                        return;
                    }

                    // Check arguments
                    int pictureCount;
                    // A missing argument gets an explicit response instead of a default, unlike
                    // the timeout command.
                    if (e.arguments.length == 0)
                    {
                        e.response(TAG, "No picture count specified");
                        e.setHandled();
                        return;
                    }
                    else    // Parse picture count
                    {
                        try
                        {
                            // Zero or negative counts become 20. For example, "0" gives 20, "-3"
                            // gives 20 and "50" gives 50; a parse failure returns with an error
                            // response.
                            pictureCount = Integer.parseInt(e.arguments[0]);
                            if (pictureCount <= 0)
                                pictureCount = 20;
                        }
                        catch (Throwable ex)
                        {
                            LOG.W(TAG, "onEventReceived() - Invalid picture count from external command");
                            e.response(TAG, "Invalid picture count '" + e.arguments[0] + "'");
                            e.setHandled();
                            return;
                        }
                    }

                    // Report result
                    if (Camera2ContinuousBurstUI.this.linkToController())
                    {
                        // The count goes to the controller as arg1. If linking happened just now,
                        // the SPECIFY_MODE message sent during linking is queued before this one.
                        Camera2ContinuousBurstUI.this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MAXIMUM_PICTURE_COUNT, pictureCount, 0, null);
                        e.response(TAG, "Maximum picture count has been changed to " + pictureCount);
                    }
                    else
                        e.response(TAG, "Cannot change maximum picture count due to no controller");
                    // The command is marked handled even when no controller exists, because a
                    // response has already been given.
                    e.setHandled();
                }
            }
        });

        // Switching capture mode while burst is usable resets the mode property and the controller
        // state.
        if(m_CaptureModeManager != null) {
            m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
                                                              @Override
                                                              public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
                                                                  if (!Camera2ContinuousBurstUI.this.canUseCamera2ContinuousBurst())
                                                                      return;
                                                                  Camera2ContinuousBurstUI.this.resetStatus();
                                                              }
                                                          }
            );
        }
        // When the activity is deactivated, the same reset runs, so no burst state carries over.
        cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new com.htc.camera2.base.EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                if (!Camera2ContinuousBurstUI.this.canUseCamera2ContinuousBurst())
                    return;
                Camera2ContinuousBurstUI.this.resetStatus();
            }
        });
    }


    // Start button pressed timer
    private void startButtonPressedTimer()
    {
        // Check camera type
        if (this.getCameraType().isFrontCamera())
            return;

        // Check capture bar
        if (m_CaptureBar == null)
            m_CaptureBar = this.getComponent(ICaptureBar.class);
        // If the capture bar shows the button already released, no timer is armed and the release
        // path sees Unknown. A missing capture bar skips this check.
        if (m_CaptureBar != null && !m_CaptureBar.isPhotoCaptureButtonPressed.getValue())
            return;

        // Start and send delay message
        LOG.V(TAG, "startButtonPressedTimer()");

        // Set the timeout value, longer for the hardware camera button
        if(m_CaptureBar != null)
        {
            // A held hardware camera button needs 1100 ms to count as a long press, while the
            // on-screen button needs 500 ms. Either value replaces m_LongPressTimeout.
            if (m_CaptureBar.getProperty(ICaptureBar.PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED))
                m_LongPressTimeout = 1100;
            else
                m_LongPressTimeout = 500;
        }

        // The long-press message is posted to this component after m_LongPressTimeout ms. A
        // release, or any of the states Ready, Preparing, Reviewing or Processing, removes it
        // before it fires.
        this.sendMessage(this, MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED, 0, 0, null, m_LongPressTimeout, true);
    }


    // Handle messages
    @Override
    protected void handleMessage(Message msg)
    {
        // Dispatches the UI codes. Any other code goes to the base handler.
        switch (msg.what)
        {
            // Capture button long-pressed
            case MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED:
                this.onCaptureButtonLongPressed();
                break;

            // Shutter
            case MESSAGE_CONTINUOUS_BURST_ON_SHUTTER:
                m_CaptureHandle = (CaptureHandle) msg.obj;
                // arg1 is compared with the Single ordinal, and any other value counts as Burst.
                // For example, if Single's ordinal is 1, arg1 = 1 gives Single and arg1 = 2 gives
                // Burst.
                this.onShutter(msg.arg1 == Camera2ContinuousBurstController.BurstMode.Single.ordinal() ? Camera2ContinuousBurstController.BurstMode.Single : Camera2ContinuousBurstController.BurstMode.Burst);
                break;

            // Start saving photos
            case MESSAGE_CONTINUOUS_BURST_PHOTO_SAVE_START:
                // arg1 is the number of photos about to be saved, and obj is the capture handle.
                this.onBurstPhotoSaveStarted(msg.arg1, ((CaptureHandle) msg.obj));
                break;

            // Stop saving photos
            case MESSAGE_CONTINUOUS_BURST_PHOTO_SAVE_STOP:
                // obj must be an Object[] holding the capture handle, bucket ID, path and
                // orientation in that order. Any other layout fails these casts.
                Object[] array = (Object[]) msg.obj;
                m_CaptureHandle = (CaptureHandle) array[0];
                this.onBurstPhotoSaveStopped((CaptureHandle) array[0], msg.arg1, (String) array[1], (Path) array[2], (Integer) array[3]);
                break;

            // Default
            default:
                super.handleMessage(msg);
                break;
        }
    }


    // Called when capture button is long-pressed
    private void onCaptureButtonLongPressed()
    {
        // A long press counts only when the controller is linked and enter() has succeeded.
        // Otherwise it is only logged.
        if(this.linkToController() && m_IsEntered)
        {
            final boolean isOverHeat;

            // Log
            LOG.V(TAG, "onCaptureButtonLongPressed()");

            // Overheat check
            if (!this.getCameraActivity().canTriggerBurstshot())
            {
                // The activity decides whether a burst may start. A refusal is treated as
                // overheating.
                isOverHeat = true;
            }
            else
                isOverHeat = false;

            if (isOverHeat)
            {
                if (m_BubbleToastManager != null)
                {
                    // A highest-priority bubble toast tells the user why the burst did not start.
                    m_BubbleToastManager.showBubbleToast(this.getResources().getString(R.string.unable_to_takeburst_because_your_phone_is_overheating), BubbleToastPriority.Highest, 1);
                }
                else
                    LOG.W(TAG, "onCaptureButtonLongPressed() - No IToastManager interface to warn overheat");

                LOG.W(TAG, "onCaptureButtonLongPressed() - Overheat");

                // Single shot mode only
                this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Unknown);

                // The mode stays Unknown, so releasing the button sends a single shot instead of a
                // burst.
                return;
            }
            // Begin burst mode
            if (this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown))
            {
                // The normal path is Unknown to Burst, followed by the LONG_PRESS message that
                // starts the controller's burst.
                this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Burst);

                // Notify controller
                this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_LONG_PRESS);
            }
            else
            {
                // This situation should not occur
                LOG.W(TAG, "onCaptureButtonLongPressed() - Previous mode is Single. illegal mode change");
                // Any other previous mode is also forced to Burst and the controller is still
                // notified, so a long press always ends in burst mode.
                this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Burst);

                // Notify controller
                this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_LONG_PRESS);
            }
        }else
        {
            LOG.E(TAG, "onCaptureButtonLongPressed() - Camera2ContinuousBurstController is null, return");
            return;
        }

    }


    // Enter
    public boolean enter()
    {
        // Check status
        if (m_IsEntered)
            return true;
        // Calling this again while entered just returns true. On any API other than V2 it always
        // returns false.
        if (!this.getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2))
            return false;

        // Log
        LOG.V(TAG, "enter() - Enter Camera2 Continuous Burst UI");

        // Enter
        m_IsEntered = true;
        // With a linked controller, ENTER is sent directly.
        if(m_Camera2ContinuousBurstController != null)
            this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_ENTER);
        else {
            // Otherwise the controller is linked first, which sends SPECIFY_MODE before ENTER. On
            // failure the entered flag is rolled back to false.
            if (!this.linkToController() || !m_IsEntered) {
                m_IsEntered = false;
                LOG.E(TAG, "Cannot link to Camera2ContinuousBurstController");
                return false;
            }
            this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_ENTER);
        }
        // Every path that reaches this point has set the flag, so this returns true.
        return m_IsEntered;
    }


    // Exit
    public void exit()
    {
        // Check status
        if (!this.getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2))
            return;

        // Log
        LOG.V(TAG, "exit() - Exit Camera2 Continuous Burst UI");

        // Reset
        this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Unknown);
        // Clearing the flag makes later releases and long presses skip the controller until the
        // next enter().
        m_IsEntered = false;

        // Remove messages
        this.removeMessages(MESSAGE_CONTINUOUS_BURST_CAPTURE_BUTTON_LONG_PRESSED);

        // Notify controller
        if (m_Camera2ContinuousBurstController != null)
        {
            // EXIT is sent only to a controller that is already linked. Exiting never triggers a
            // lookup.
            this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_EXIT);
        }
        else
            LOG.E(TAG, "No controller to notify");
    }


    // Get controller
    private boolean linkToController()
    {
        // The controller is looked up by its registered name on the camera thread's component
        // manager. On first success it gets SPECIFY_MODE with 20 when burst is limited, or the
        // feature-config burst count otherwise. Later calls only test for null.
        if(m_Camera2ContinuousBurstController == null) {
            // Get controller
            m_Camera2ContinuousBurstController = (Camera2ContinuousBurstController) this.getCameraThread().getComponentManager().getComponent("Camera2 Continuous Burst Controller");
            if (m_Camera2ContinuousBurstController != null)
                this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_SPECIFY_MODE, this.getSettings().getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_LIMITED) ? 20 : FeatureConfig.getBurstContinueousShotCount(), 0, null);
        }
        // The result tells callers whether sending to the controller is possible. A failed lookup
        // is retried on the next call.
        return m_Camera2ContinuousBurstController != null;
    }


    // Check whether Camera2 Continuous Burst can be used
    private boolean canUseCamera2ContinuousBurst()
    {
        // Get camera activity
        HTCCamera cameraActivity = this.getCameraActivity();

        // Check CameraAPI
        if (!cameraActivity.cameraAPI.getValue().equals(CameraAPI.V2))
        {
            // All of the following must hold for burst to be usable: the V2 API, a reprocessable
            // session, Photo mode, the burst setting on, no effect, not service mode, an auto or
            // auto-HDR scene, and a main or front camera capture mode. The first failing check
            // returns false.
            LOG.V(TAG, "CameraAPI is not V2");
            return false;
        }

        // Check capture session type
        if(!cameraActivity.captureSessionType.getValue().equals(CaptureSessionType.ReprocessableCaptureSession))
        {
            LOG.V(TAG, "CaptureSession is not ReprocessableCaptureSession");
            return false;
        }

        // Check camera mode
        if (this.getCameraMode() != CameraMode.Photo)
            return false;

        // Check continuous burst
        if (!this.getSettings().getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED))
            return false;

        // Check effect scene
        if (!(cameraActivity.currentEffect.getValue() instanceof NoneEffect))
            return false;
        // Service mode always disables burst, whatever the scene and capture mode.
        if(cameraActivity.isServiceMode())
            return false;
        EffectBase scene = cameraActivity.currentScene.getValue();
        // A null scene or a null capture mode counts as unsupported rather than being skipped.
        if(scene == null)
            return false;
        if(!(scene instanceof AutoScene) && !(scene instanceof AutoHdrScene))
        {
            LOG.V(TAG, "currentScene is not AutoScene or AutoHdrScene");
            return false;
        }

        // Check capture mode
        CaptureMode captureMode = null;
        if(m_CaptureModeManager != null)
            captureMode = m_CaptureModeManager.captureMode.getValue();
        // Without a capture-mode manager the capture mode stays null, so burst is never usable.
        if (captureMode == null)
            return false;
        if (!(captureMode instanceof MainCameraCaptureMode) && !(captureMode instanceof FrontCameraCaptureMode))
            return false;


        // Yes
        return true;
    }


    /**
     * Check whether current take picture process is completed
     * @return Is current take picture process completed
     */
    public boolean isCurrentCaptureCompleted()
    {
        // A remaining handle means the shutter or save step has not finished and cleared it yet.
        if (m_CaptureHandle != null)
        {
            // Take picture process is not completed
            LOG.W(TAG, "isCurrentCaptureCompleted() - Previous take picture process is not completed, return");
            return false;
        }

        // Check Camera2 Continuous Burst Controller
        if (m_Camera2ContinuousBurstController != null && !m_Camera2ContinuousBurstController.isReadyToCapture())
        {
            // A controller that is not linked does not block capture. Only a linked controller
            // that is not ready does.
            LOG.W(TAG, "isCurrentCaptureCompleted() - Previous take burst process is not completed, return");
            return false;
        }

        // Yes
        return true;
    }


    /**
     * Returns true while no single shot or burst has been chosen for the current press.
     */
    public boolean isBurstModeUnKnown()
    {
        return this.getProperty(PROPERTY_KEY_BURST_MODE).equals(Camera2ContinuousBurstController.BurstMode.Unknown);
    }
// Private methods
    private void onShutter(Camera2ContinuousBurstController.BurstMode mode)
    {
            // Only Single is handled here. A burst completes later in onBurstPhotoSaveStopped,
            // after its photos are saved.
            switch (mode)
            {
                case Single:
                    // The capture completes before exit() resets the mode, and the handle is
                    // cleared last.
                    this.getCameraActivity().completeTakingPicture(m_CaptureHandle);

                    // Exit
                    this.exit();
                    m_CaptureHandle = null;

                    break;
            }
    }


    // Called when start saving photo
    private void onBurstPhotoSaveStarted(int photoCount, CaptureHandle captureHandle)
    {
        // Log
        LOG.V(TAG, "onBurstPhotoSaveStarted() - Burst photo count: " + photoCount);

        // Kept only so the stop log can compare expected and actual counts.
        m_ExpectedBurstPhotoCount = photoCount;

        // Actions are disabled until onBurstPhotoSaveStopped re-enables them, either directly or
        // when the SD-card dialog is dismissed.
        this.getCameraActivity().disableActionScreen();

        // Notify saving photo
        if (photoCount > 0)
        {
            // Show processing dialog
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            // If there is no dialog manager, no handle is stored and the stop step skips closing a
            // dialog.
            if (processingDialogManager != null)
                m_ProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.saving_photos);
            else
                LOG.E(TAG, "onBurstPhotoSaveStarted() - No IProcessingDialogManager interface");

            // Notify camera presenter to show processing button
            this.getCameraActivity().notifyProcessingTakenPictures();
        }
        else
            this.onBurstPhotoSaveStopped(captureHandle, photoCount, null, null, 0);

        // Start photo saving
        m_BurstPhotoSavingStartTime = System.nanoTime();
    }


    // Called when stop saving photo
    private void onBurstPhotoSaveStopped(CaptureHandle captureHandle, int photoCount, String bucketID, Path filePath, int photoOrientation)
    {
        // Log
        LOG.V(TAG, "onBurstPhotoSaveStopped() - Expected burst count: " + m_ExpectedBurstPhotoCount + ", Actual saved count: " + photoCount);

        // Close processing dialog
        if (m_ProcessingDialogHandle != null)
        {
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            if (processingDialogManager != null)
                processingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
            else
                LOG.E(TAG, "onBurstPhotoSaveStopped() - No IProcessingDialogManager interface");
            m_ProcessingDialogHandle = null;
        }

        // For example, a start time of 0 and a stop time of 12,000,000,000 ns give 12 s, which
        // reaches the 10,000,000,000 ns (10 s) threshold and triggers the SD-card check. When the
        // count was 0, the start time may still be from an earlier burst, but that branch ignores
        // it.
        long savingTime = System.nanoTime() - m_BurstPhotoSavingStartTime;

        boolean sdCardWarningDialogShown = false;

        // Check
        if (photoCount > 0)
        {
            // Get camera activity
            HTCCamera cameraActivity = this.getCameraActivity();

            // Use the burst cover image as file path
            final IThumbnailImagePool thumbnailImagePool = this.getComponent(IThumbnailImagePool.class);
            // The cover path is built from the DCF counter, padded to four digits by adding 10000
            // and dropping the leading digit. For example, counter 37 gives "10037", then "0037".
            // The path is replaced only when a thumbnail pool exists.
            if(thumbnailImagePool != null && filePath instanceof DCFPath) {
                filePath = new Path(filePath.directoryPath, "IMAG" + String.format(Locale.US, "%d", ((DCFPath) filePath).fileNumber.mainCounter + 10000).substring(1) + "_BURST002_COVER.jpg");
            }

            // Create media info
            final BurstMediaInfo mediaInfo = new BurstMediaInfo();
            // The media info describes the burst as a JPEG with the saved orientation, count and
            // bucket for the album intent.
            mediaInfo.fileFormat = FileFormat.Jpeg;
            mediaInfo.filePath = filePath;
            mediaInfo.orientation = photoOrientation;
            mediaInfo.photoCount = photoCount;
            mediaInfo.bucketID = bucketID;
            if (m_ResolutionManager == null)
                m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
            if (m_ResolutionManager != null)
            {
                Resolution photoResolution = m_ResolutionManager.photoResolution.getValue();

                if (photoResolution != null)
                {
                   // Landscape keeps the resolution's width by height, and portrait swaps them.
                   // For example, 4000x3000 becomes a 3000x4000 pixel size in portrait.
                   if (this.getUIRotation().isLandscape())
                       mediaInfo.pixelSize = new Size(photoResolution.getWidth(), photoResolution.getHeight());
                    else
                       mediaInfo.pixelSize = new Size(photoResolution.getHeight(), photoResolution.getWidth());
                }
            }

            if (savingTime >= 10000000000L)
            {
                // Get SD card UI
                if (m_SDCardUI == null)
                    m_SDCardUI = this.getUIComponent(ISDCardUI.class);
                if (m_SDCardUI != null)
                {
                    LOG.V(TAG, "onBurstPhotoSaveStopped() - Notify SD card performance low: Burst");
                    // When the warning dialog is shown, the album launch, capture completion and
                    // enabling of actions wait for its dismissal. The handle is still cleared and
                    // exit() still runs right away.
                    sdCardWarningDialogShown = m_SDCardUI.notifySDCardPerformanceLow(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Camera2ContinuousBurstUI.this.startAlbum(mediaInfo);
                            // Complete taking picture
                            cameraActivity.completeTakingPicture(captureHandle);
                            cameraActivity.enableActionScreen();
                        }
                    });
                }
                else {
                    LOG.W(TAG, "onBurstPhotoSaveStopped() - Cannot find ISDCardUI");
                }
            }
            // Without a dialog, because saving was fast, no SD-card UI exists, or it showed
            // nothing, completion happens at once.
            if (!sdCardWarningDialogShown)
            {
                // Show albums
                startAlbum(mediaInfo);
                // Complete taking picture
                cameraActivity.completeTakingPicture(captureHandle);
                cameraActivity.enableActionScreen();
            }
        }
        else
        {
            // Complete taking picture
            this.getCameraActivity().completeTakingPicture(captureHandle);
            // With no saved photos, the capture is completed and actions are enabled without any
            // album or media info.
            this.getCameraActivity().enableActionScreen();
        }

        // Cleared before exit() so that isCurrentCaptureCompleted no longer blocks once the burst
        // is done.
        m_CaptureHandle = null;

        // Exit
        this.exit();
    }

    /**
     * Returns the mode to Unknown and tells a linked controller to reset. It does not clear
     * m_IsEntered.
     */
    private void resetStatus()
    {
        LOG.V(TAG, "resetStatus()");

        // Reset
        this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, Camera2ContinuousBurstController.BurstMode.Unknown);
        // This may link the controller for the first time, in which case SPECIFY_MODE is sent
        // before the reset message.
        if (this.linkToController())
            this.sendMessage(m_Camera2ContinuousBurstController, MESSAGE_CAMERA2_CONTINUOUS_BURST_RESET_STATUS_WHEN_ACTIVITY_PAUSED);
    }
    private void startAlbum(final BurstMediaInfo mediaInfo)
    {
        final HTCCamera cameraActivity = this.getCameraActivity();
        // Auto review opens only when the activity is neither pausing nor paused, not idle, the
        // auto-review setting and feature flag are on, and more than one photo was saved.
        // Otherwise nothing happens.
        if(!cameraActivity.isActivityPausing.getValue() && !cameraActivity.isActivityPaused.getValue() && !cameraActivity.isIdle() && this.getSettings().isContinuousBurstAutoReview.getValue()&& mediaInfo.photoCount > 1 && FeatureConfig.IsEnterAutoReviewWhenBurst()) {
            LOG.V(TAG, "startAlbum() - isContinuousBurstAutoReview:" + this.getSettings().isContinuousBurstAutoReview.getValue());

            // Show albums
            if (mediaInfo.filePath != null) {
                Intent albumIntent = new Intent();
                // A secure locked keyguard or a secure camera selects the lock-bypass album
                // action. That action passes the numeric IDs of URIs saved while locked, taken
                // from the thumbnail pool.
                if ( (m_IsKeyguardLocked && m_IsKeyguardSecure) || (cameraActivity.isSecureCamera()) ) {

                    albumIntent.setAction("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE");
                    final IThumbnailImagePool thumbnailImagePool = this.getComponent(IThumbnailImagePool.class);
                    LinkedList<Uri> uris = (thumbnailImagePool != null ? thumbnailImagePool.getSavedUrisWhenKeyGuardLocked() : null);

                    LOG.V(TAG, "[Bypasspincode]uris for Gallery use");
                    // If the pool is missing or returns no list, the album is not started at all
                    // on the locked path.
                    if (uris == null)
                        LOG.V(TAG, "uris == null");
                    else {
                        for (int i = 0; i < uris.size(); i++) {
                            LOG.V(TAG, "uri[i]:" + uris.get(i).toString());
                        }

                        // Only the numbers extracted from the URIs are handed to the activity
                        // together with the intent and media info.
                        LinkedList<Long> urisNumbers = Util.extractUriNumber(uris);

                        albumIntent.putExtra("key_bucket_id", mediaInfo.bucketID);

                        //[Bypasspincode] Control gallery
                        cameraActivity.startAlbum(albumIntent, mediaInfo, urisNumbers);
                    }
                } else {
                    // The unlocked path needs only the bucket ID extra and the media info.
                    albumIntent.setAction("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA");
                    albumIntent.putExtra("key_bucket_id", mediaInfo.bucketID);
                    cameraActivity.startAlbum(albumIntent, mediaInfo);
                }
            } else
                LOG.E(TAG, "startAlbum() - No file path to start auto-review");
        }
    }
}
