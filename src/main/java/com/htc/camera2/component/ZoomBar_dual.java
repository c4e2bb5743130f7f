/*
 * Runs a separate second-screen window for the camera. The window is built from its own inflated
 * layout: a zoom seek bar, a small capture bar (capture, stop and pause buttons plus a recording
 * timer), a main-screen on/off power-saving toggle, and a clock with a battery meter. Handlers,
 * property callbacks and state triggers registered in initializeOverride keep these views in step
 * with zoom, recording, preview and call state. Touches on the second screen become zoom changes
 * or are forwarded to the main capture bar buttons. prepareDualView must find all four view groups
 * before openCameraDualDisplay creates the window, and pausing destroys the window again.
 * isPowersavingMode and the on/off label text together decide which groups are visible, including
 * when the window is restored after a ringing call.
 */
package com.htc.camera2.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IZoomBar_dual;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Range;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.widget.CaptureButtonImageView;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.seconddisplay.SecondDisplay;
import com.htc.lib1.seconddisplay.battery.BatteryController;
import com.htc.lib1.seconddisplay.battery.BatteryMeterDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Besides the zoom bar contract, it acts as a video recording button and as a battery listener, so
 * the mini battery meter follows the controller while the window is open.
 */
public final class ZoomBar_dual extends IZoomBar_dual implements IVideoRecordingButton, BatteryController.BatteryStatusChangeListener {

    /**
     * Non-null only while a window exists. It is created in openCameraDualDisplay or by the
     * call-state handlers, and set back to null in releaseCameraDualDisplay.
     */
    public SecondDisplay mSecondDisplay;
    /**
     * Set from outside through setCurrentRecordingTime. In hyperlapse mode, when non-null, it
     * replaces the computed timer text.
     */
    public CharSequence mCurrentRecordingTime;
    /**
     * Created in initMiniHome and updated by onBatteryLevelChanged before being set on
     * m_BatteryImage.
     */
    private BatteryMeterDrawable mDrawable;

    /**
     * Values for sevice_action, chosen from the launching intent's action. The default 0 matches
     * neither, so the intent-based parts of the layout tests never apply.
     */
    private static final int SERVICE_PHOTO = 1;
    private static final int SERVICE_VIDEO = 2;
    private View mCaptureBar;
    private Object mRecordingTimerLock = new Object();
    private StopWatch mRecordingTimer = new StopWatch();
    private int m_Margin_M2 = 0;
    private boolean isActiveEnabled = false;
    private boolean isRes = false;
    /**
     * Read by the three layout tests and by updateCaptureBar, which hides the capture button
     * during recording when the activity was launched for video capture.
     */
    private int sevice_action = 0;
    private int isInActiveEnabled = 0;
    /**
     * Whether the main screen is switched off from the toggle. It drives updateCaptureBar and,
     * together with the on/off label, what the window shows after it is restored from a call.
     */
    private boolean isPowersavingMode = false;
    /**
     * Last call state acted on. It starts at 0, which is the value of
     * TelephonyManager.CALL_STATE_IDLE, and is only ever set to IDLE or RINGING. So the idle
     * branch of the phone listener runs only after a ringing state was recorded.
     */
    private int m_CallStatue = 0;
    private TelephonyManager mTelephonyManager;
    /**
     * Compared for exact equality with the display density in setZoomBarOffset. Any other density
     * leaves the thumb offset and background margin as the layout set them.
     */
    private final static float densitySmall = (float) 3.4;
    private final static float densityNormal = (float) 4.0;
    private final static float densityLarge = (float) 4.5;
    /**
     * Last value read by isHiRAudio. isRes keeps the last successful read as the fallback.
     */
    private boolean isHighRes;

    /**
     * Treats a value of 1 for the system setting key_main_power_state_kernel as true. If the
     * setting is missing, the exception is printed and the cached field is returned unchanged, so
     * the result stays false until one read succeeds.
     */
    private boolean isActiveEnabled() {
        try {
            isActiveEnabled = (Settings.System.getInt(mCameraActivity.getContentResolver(), "key_main_power_state_kernel") == 1);
            LOG.V("Zoom Bar Dual", "isActiveEnabled:" + isActiveEnabled);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isActiveEnabled;
    }

    /**
     * Set to true when the user lifts off the zoom seek bar, and to false each time
     * onProgressChanged passes a zoom value to the activity.
     */
    private boolean isChangeFirstZoom;
    private UIRotation CurrentRotation;

    @Override
    public boolean getFirstZoomState() {
        return isChangeFirstZoom;
    }

    @Override
    public void setFirstZoomState(boolean isFirstChange) {
        isChangeFirstZoom = isFirstChange;
    }

    @Override
    public boolean hasSecondDisplay() {
        return mSecondDisplay != null;
    }

    /**
     * Dereferences mSecondDisplay, so it needs an open window; hasSecondDisplay reports whether
     * one exists.
     */
    @Override
    public void setSecondDisplayVisible(boolean visible) {
        mSecondDisplay.showWindow(visible);
    }

    @Override
    public void setCurrentRecordingTime(CharSequence currentrecordingtime) {
        mCurrentRecordingTime = currentrecordingtime;
    }

    /**
     * Message codes 10001 to 10004 are handled here; any other code goes to the base class
     * handler.
     */
    @Override
    protected void handleMessage(final Message msg) {
        switch (msg.what) {
            case 10001: // sync zoom bar with current zoom
                syncFromCurrentZoom();
                break;

            case 10002: // step zoom by msg.arg1
                if (m_ZoomBar != null) {
                    if (mCameraActivity.isIdleOrPaused()) {
                        break;
                    }

                    if (mCameraActivity.hasPopupBubble.getValue() || mCameraActivity.hasDialog.getValue()) {
                        break;
                    }
                    // The step applies only while the capture UI is open or recording has started.
                    // It also needs any running autofocus to be cancelled and the capture UI not
                    // to be blocked.
                    if (mCameraActivity.isCaptureUIOpen.getValue() || mCameraActivity.recordingState.getValue() == RecordingState.Started) {
                        if (cancelAutoFocus()) {
                            if (!mCameraActivity.isCaptureUIBlocked.getValue()) {
                                // Unless the feature flag allows zooming while recording, the step
                                // also needs recording to be Preparing or Ready. So with the flag
                                // off, a Started recording ignores volume-key zoom.
                                if (FeatureConfig.enableZoomingDuringVideRecording() || mCameraActivity.recordingState.getValue() == RecordingState.Preparing || mCameraActivity.recordingState.getValue() == RecordingState.Ready) {
                                    // SeekBar clamps progress to its range, so reading it back
                                    // gives the value that was really set. For example, with max
                                    // 60 and progress 60, a +1 step stays at 60. That clamped
                                    // value is then passed to the listener with fromUser true, as
                                    // a drag would be.
                                    m_ZoomBar.setProgress(m_ZoomBar.getProgress() + msg.arg1);
                                    m_ZoomBarListener.onProgressChanged(m_ZoomBar, m_ZoomBar.getProgress(), true);
                                }

                            }
                        }
                    }
                }
                break;
            case 10003: // show zoom bar
                showZoomBar();
                break;
            case 10004:
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Animates the zoom container out if it exists and removes queued 10003 and 10004 messages, so
     * a pending show cannot reopen the bar. It always publishes Closed on zoomBarState, even when
     * the container is null.
     */
    private void hideZoomBar() {
        if (m_ZoomBarContainer != null) {
            showUI(m_ZoomBarContainer, false, isEnableAnimation());
        }

        removeMessages(10003);
        removeMessages(10004);

        zoomBarState.setValue(propertyOwnerKey, UIState.Closed);
    }

    /**
     * Puts the second-screen views back into their idle look before the base class tears down.
     * Power saving is turned off at the activity, the toggle shows the screen-off drawable with an
     * "on" label, and the pause icon is reset.
     */
    @Override
    protected void deinitializeOverride() {
        LOG.V("Zoom Bar Dual", "deinitializeOverride HIDE");
        hideZoomBar();
        SetPowerSavingMode(false);
        m_CaptureBar.setVisibility(View.GONE);
        m_PowerSavingContainer.setVisibility(View.GONE);
        m_BatteryContainer.setVisibility(View.GONE);
        m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_off);
        m_ScreenOnOff.setText("on");
        m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);
        super.deinitializeOverride();
    }

    /**
     * Only forwards the flag to the activity. Each caller updates isPowersavingMode and the toggle
     * views itself.
     */
    private void SetPowerSavingMode(boolean bEnable) {
        LOG.V(TAG, "SetPowerSavingMode " + bEnable);
        mCameraActivity.SetPowerSavingMode(bEnable);
    }

    /**
     * Logs the level from a battery-changed intent, with 0 when the extra is missing, and warns on
     * any other action. The visible meter is driven by onBatteryLevelChanged instead.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final int currentlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                LOG.V(TAG, "Intent.ACTION_BATTERY_CHANGED - battery level:" + currentlevel);
            }
            else {
                LOG.W(TAG, "Unexpected intent : " + action);
            }
        }
    };

    /**
     * Called by BatteryController while this component is registered, which is between
     * onDualDisplayOpened and onDualDisplayReleased. The drawable is set on the image view again
     * after the update.
     */
    @Override
    public void onBatteryLevelChanged(int level, boolean pluggedIn, boolean charging, boolean showWarning, boolean showError) {
        LOG.E(TAG, "onBatteryLevelChanged (" + level + ", " + pluggedIn + ", " + charging + ", " + showWarning + ", " + showError + ")");
        mDrawable.onBatteryLevelChangedInternal(level, pluggedIn, charging, showWarning, showError);
        setBatteryLevel(level);
        m_BatteryImage.setImageDrawable(mDrawable);
    }

    /**
     * Found by reflection in initMiniHome. It stays null if TextClock declares no onTimeChanged
     * method; refreshTextClock then only logs.
     */
    private Method sOnTimeChanged = null;

    /**
     * Calls TextClock's own time-update method through reflection and then invalidates it so the
     * new time is drawn. Invocation failures are printed and otherwise ignored.
     */
    private void refreshTextClock(TextClock textClock) {
        if (sOnTimeChanged == null) {
            LOG.V(TAG, "sOnTimeChanged is null");
        }
        else {
            try {
                sOnTimeChanged.invoke(textClock);
                textClock.invalidate();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First posted in initMiniHome and then run once per minute. onDualDisplayReleased removes it.
     */
    private final Runnable mTimeTicker = new Runnable() {
        @Override
        public void run() {
            refreshTextClock(m_TimeText);

            // Reschedule at the start of the next minute
            getHandler().removeCallbacks(mTimeTicker);
            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole minute of uptime. At now = 125000 ms, now % 60000 =
            // 5000, so next = 125000 + 55000 = 180000. When now falls exactly on a boundary, the
            // next run is a full minute later.
            long next = now + (60000 - now % 60000);
            getHandler().postAtTime(mTimeTicker, next);
        }
    };

    /**
     * Each flag is set by one init method once its views are found. isDualViewInitialized needs
     * all four, and the pause handler clears them after the window is released.
     */
    private boolean mZoomInitialized = false;
    private boolean mCaptureInitialized = false;
    private boolean mPowerSavingInitialized = false;
    private boolean mMiniHomeInitialized = false;

    /**
     * The order matters. The dual view is inflated first so every handler below can reach its
     * views. The resolution and capture mode managers are fetched before the final
     * setupDualDisplay, whose layout tests read the capture mode.
     */
    @Override
    protected void initializeOverride()

    {
        LOG.V(TAG, "initialize");
        super.initializeOverride();

        prepareDualView();

        mCaptureBar = mCameraActivity.findViewById(R.id.capture_bar_container);
        m_PrimaryButton = (CaptureBarButton) mCameraActivity.findViewById(R.id.capture_bar_primary_button);
        m_TopSecondaryButton = (CaptureBarButton) mCameraActivity.findViewById(R.id.capture_bar_top_secondary_button);
        m_BottomSecondaryButton = (CaptureBarButton) mCameraActivity.findViewById(R.id.capture_bar_bottom_secondary_button);

        mSlowmotionVideoController = getUIComponent(ISlowmotionVideoController.class);
        m_ZoeController = getUIComponent(IZoeController.class);

        // Applies the current UI rotation once to the freshly found second-screen views.
        getRotation();

        // A video capture intent sets SERVICE_VIDEO and an image capture intent sets
        // SERVICE_PHOTO. A missing or other action leaves sevice_action at 0.
        final String action = mCameraActivity.getIntent().getAction();
        if ((action != null) && action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) sevice_action = SERVICE_VIDEO;
        else if ((action != null) && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) sevice_action = SERVICE_PHOTO;

        // These handlers act only when the volume keys are set to control zoom. In that mode each
        // volume press posts one zoom step and consumes the key.
        mCameraActivity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> ev, Object sender, final KeyEventArgs e) {
                if (getSettings().volumeKeyControlType.equals(VolumeKeyType.Zoom)) {

                    switch (e.keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            // arg1 carries the step of +1 or -1, which handleMessage adds to the
                            // seek bar progress.
                            sendMessage(ZoomBar_dual.this, 10002, +1, 0, null, true);
                            e.setHandled();
                            break;

                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            sendMessage(ZoomBar_dual.this, 10002, -1, 0, null, true);
                            e.setHandled();
                            break;
                        // In zoom mode the power key press is also marked handled; it is only
                        // logged.
                        case KeyEvent.KEYCODE_POWER:
                            LOG.V(TAG, "PRESS KEYCODE_POWER");
                            e.setHandled();
                            break;
                    }
                }
            }
        });
        // Consumes the matching volume key-up events in zoom mode, so up and down events are both
        // handled here.
        mCameraActivity.keyUpEvent.addHandler(new EventHandler<KeyEventArgs>() {

            @SuppressWarnings("null")
            @Override
            public void onEventReceived(Event<KeyEventArgs> ev, Object sender, final KeyEventArgs e) {
                if (getSettings().volumeKeyControlType.equals(VolumeKeyType.Zoom)) {

                    switch (e.keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            e.setHandled();
                            break;
                    }
                }
            }
        });

        // On a camera restart the zoom, capture, power-saving and battery groups are all hidden
        // and power saving is turned off at the activity. The window itself stays open.
        mCameraActivity.restartingCameraEvent.addHandler(new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Event<EventArgs> ev, Object sender, final EventArgs e) {
                LOG.V("Zoom Bar Dual", "restartingCameraEvent HIDE");
                hideZoomBar();
                SetPowerSavingMode(false);
                m_CaptureBar.setVisibility(View.GONE);
                m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
                m_ScreenOnOff.setText("on");
                m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);
                m_PowerSavingContainer.setVisibility(View.GONE);
                m_BatteryContainer.setVisibility(View.GONE);
                m_ZoomBarContainer.setVisibility(View.GONE);

            }
        });

        // The order matters. The views are reset while still initialized, then the window is
        // destroyed and m_DualView cleared, then the flags are cleared so later setup calls only
        // log. A pending post-ring restore is cancelled, since it would create the window again.
        mCameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e) {
                LOG.V(TAG, "EVENT_PAUSING");
                SetPowerSavingMode(false);
                resetDualDisplay();
                releaseCameraDualDisplay();

                resetDualViewInitialization();
                getHandler().removeCallbacks(resetDualDisplayForTelephony);
            }
        });

        // A null window means a pause released it. The view is rebuilt and the window reopened,
        // but showing it is deferred through ShowWindow until the preview has started.
        mCameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e) {
                LOG.V(TAG, "EVENT_RESUMING");
                if (mSecondDisplay == null) {
                    ShowWindow = true;
                    prepareDualView();
                    openCameraDualDisplay();
                    setupDualDisplay();
                }
                getRotation();
            }
        });

        // A popup bubble appearing hides the zoom bar. Nothing reopens it when the bubble goes
        // away.
        mCameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertyArgs) {
                if (propertyArgs.newValue) {

                    hideZoomBar();
                }
            }
        });
        mCameraActivity.elapsedRecordingSeconds.addChangedCallback(new PropertyChangedCallback<Long>() {

            @Override
            public void onPropertyChanged(Property<Long> property, PropertyChangedEventArgs<Long> propertyArgs) {
                LOG.V(TAG, "elapsedRecordingSeconds");
                onElapsedRecordingSecondsChanged(propertyArgs.newValue);
            }
        });
        // On each preview start the toggle is reset to "on", dimmed to alpha 60 and disabled; it
        // becomes usable once recording starts. The capture bar is hidden, and the zoom and
        // power-saving containers are chosen by capture mode.
        mCameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertyArgs) {
                if (propertyArgs.newValue) {
                    // Consumes the deferred show request set on resume, so the window is shown
                    // only once per reopen.
                    if (ShowWindow) {
                        mSecondDisplay.showWindow(true);
                        ShowWindow = false;
                    }
                    m_ZoomBar.setEnabled(true);
                    m_BatteryContainer.setVisibility(View.VISIBLE);
                    isPowersavingMode = false;
                    m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
                    m_ScreenOnOff.setText("on");

                    m_MainscreenOff.setEnabled(false);

                    m_MainscreenOff.getBackground().setAlpha(60);
                    m_ScreenOnOff.setTextColor(m_ScreenOnOff.getTextColors().withAlpha(60));
                    m_CaptureBar.setVisibility(View.GONE);
                    // isShowAll is tested first. A mode that would also match a later test
                    // therefore still gets both containers.
                    if (isShowAll()) {

                        m_ZoomBarContainer.setVisibility(View.VISIBLE);
                        m_PowerSavingContainer.setVisibility(View.VISIBLE);
                    }
                    else if (isOnlyZoomBar()) {
                        m_ZoomBarContainer.setVisibility(View.VISIBLE);
                        m_PowerSavingContainer.setVisibility(View.GONE);
                    }
                    else if (isOnlyPowerSaving()) {
                        m_ZoomBarContainer.setVisibility(View.GONE);
                        m_PowerSavingContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        m_ZoomBarContainer.setVisibility(View.GONE);
                        m_CaptureBar.setVisibility(View.GONE);
                        m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
                        m_ScreenOnOff.setText("on");
                        m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);
                        m_PowerSavingContainer.setVisibility(View.GONE);
                    }

                }
            }
        });
        // Locking zoom hides the bar. showZoomBar also refuses to open it while the lock is on.
        mCameraActivity.isZoomLocked.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertyArgs) {
                if (propertyArgs.newValue) {
                    hideZoomBar();
                }
            }
        });
        // Any change to the zoom value or range, including changes from the main screen, is copied
        // back into the seek bar.
        mCameraActivity.zoomValue.addChangedCallback(new PropertyChangedCallback<Integer>() {
            @Override
            public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> propertyArgs) {
                syncFromCurrentZoom();
            }
        });
        mCameraActivity.zoomRange.addChangedCallback(new PropertyChangedCallback<Range<Integer>>() {

            @Override
            public void onPropertyChanged(Property<Range<Integer>> property, PropertyChangedEventArgs<Range<Integer>> propertyArgs) {
                syncFromCurrentZoom();
            }
        });

        // The zoom bar is disabled while a picture is being taken and enabled again when picture
        // taking returns to Ready.
        this.legacyTriggers.add(new Trigger(mCameraActivity.takingPictureState, TakingPictureState.Ready) {
            @Override
            protected void onEnter() {
                LOG.V(TAG, "TakingPictureState_Ready");
                m_ZoomBar.setEnabled(true);
            }
        });
        this.legacyTriggers.add(new Trigger(mCameraActivity.takingPictureState, TakingPictureState.Starting) {
            @Override
            protected void onEnter() {
                LOG.V(TAG, "TakingPictureState_Starting");
                m_ZoomBar.setEnabled(false);
            }
        });
        // When recording stops, every second-screen group is hidden, the capture button is
        // re-enabled, and power saving is turned off at the activity.
        this.legacyTriggers.add(new Trigger(mCameraActivity.recordingState, RecordingState.Stopping) {
            @Override
            protected void onEnter() {
                hideZoomBar();
                m_CaptureBar.setVisibility(View.GONE);
                m_PowerSavingContainer.setVisibility(View.GONE);
                m_BatteryContainer.setVisibility(View.GONE);
                m_ZoomBarContainer.setVisibility(View.GONE);

                m_CaptureButton.setEnabled(true);
                SetPowerSavingMode(false);
            }
        });

        // Runs only when the activity is active, the preview is running and the zoom container
        // exists. Hyperlapse recording enables the toggle and shows the timer right away.
        this.legacyTriggers.add(new Trigger(mCameraActivity.recordingState, RecordingState.Started) {
            @Override
            protected void onEnter() {

                if (!mCameraActivity.isActivityPaused.getValue()) {
                    if (mCameraActivity.isPreviewStarted.getValue() && (m_ZoomBarContainer != null)) {
                        if (m_CaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) {
                            m_MainscreenOff.setEnabled(true);
                            m_MainscreenOff.getBackground().setAlpha(255);
                            m_ScreenOnOff.setTextColor(m_ScreenOnOff.getTextColors().withAlpha(255));
                            handleStartStopIcon();
                            showRecordingTimer(true);
                        }

                        // Outside slow motion, the toggle is enabled at full alpha and the capture
                        // bar is updated. In slow motion the power-saving container is hidden
                        // instead.
                        if (!mCameraActivity.isZoomLocked.getValue()) {
                            if (!mCameraActivity.hasPopupBubble.getValue()) {

                                if (!(m_CaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode)) {

                                    m_MainscreenOff.setEnabled(true);
                                    m_MainscreenOff.getBackground().setAlpha(255);
                                    m_ScreenOnOff.setTextColor(m_ScreenOnOff.getTextColors().withAlpha(255));
                                    updateCaptureBar();
                                    LOG.V("Zoom Bar Dual", "recording show");
                                }
                                else {
                                    LOG.V(TAG, "SlowmotionVideoCaptureMode - recording");
                                    m_PowerSavingContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

            }
        });

        // Fetched lazily because initZoom may already have looked it up during prepareDualView.
        if (m_ExpandableMenuUI == null) {
            m_ExpandableMenuUI = getUIComponent(IExpandableMenuUI.class);
        }

        m_ExpandableMenuUI.isMenuExpanded.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> propertyArgs) {
                updateZoomBar(propertyArgs.newValue);
            }
        });
        m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
        m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);

        // If the preview is already running when this component initializes, the window is opened
        // and shown immediately instead of waiting for the preview callback.
        if (mCameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE).equals(CameraPreviewState.STARTED)) {
            m_ZoomBar.setEnabled(true);
            openCameraDualDisplay();
            setupDualDisplay();
            mSecondDisplay.showWindow(true);
        }
    }

    /**
     * Changes only the top margin. Layout params that are not already MarginLayoutParams are
     * wrapped so a margin can be set.
     */
    private void setZoomBackgroundMargin(final int top) {
        LOG.V(TAG, "setMargin");

        ViewGroup.LayoutParams params = m_ZoomBarBackground.getLayoutParams();
        final ViewGroup.MarginLayoutParams marginParams;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) params;
        }
        else {  
            // Wrap the layout parameters with ViewGroup.MarginLayoutParams
            marginParams = new ViewGroup.MarginLayoutParams(params);
        }
        marginParams.topMargin = top;
        // Add MarginLayoutParams
        m_ZoomBarBackground.setLayoutParams(marginParams);
    }

    /**
     * Picks a thumb offset and a background top margin for each of the three density constants.
     * Any other density is only logged.
     */
    private void setZoomBarOffset() {
        float density = mResources.getDisplayMetrics().density;

        if (density == densitySmall) {
            LOG.E(TAG, "small");
            m_ZoomBar.setThumbOffset(48);
            setZoomBackgroundMargin(46); 
        }
        else if (density == densityNormal) {
            LOG.E(TAG, "normal");
            m_ZoomBar.setThumbOffset(58);
            setZoomBackgroundMargin(54); 
        }
        else if (density == densityLarge) {
            LOG.E(TAG, "large");
            m_ZoomBar.setThumbOffset(68);
            setZoomBackgroundMargin(62); 
        }
        else {
            LOG.E(TAG, "density = " + getResources().getDisplayMetrics().density);
        }
    }

    /**
     * True only when the video resolution is Video_QCIF. Such recording dims and disables the
     * capture button, and its touches are ignored.
     */
    private boolean isMMSRecording() {
        final Resolution videoResolution = this.m_ResolutionManager.videoResolution.getValue();
        if ((videoResolution != null) && videoResolution.equals(Resolution.Video_QCIF)) {
            return true;
        }
        return false;
    }

    /**
     * Paused and Resuming show the camcorder icon; every other state shows the pause icon.
     */
    private void handlePauseResumeIcon() {
        final RecordingState recordingState = this.mCameraActivity.recordingState.getValue();
        if (recordingState.equals(RecordingState.Paused) || recordingState.equals(RecordingState.Resuming)) {
            this.m_PauseButton.setImageResource(R.drawable.camera_icon_btn_camcorder_small);
        }
        else {
            this.m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);
        }
    }

    /**
     * Only Ready, Paused, Resuming and Started change the stop button. Other states, such as
     * Starting or Stopping, keep the previous images.
     */
    private void handleStartStopIcon() {
        final RecordingState recordingState = this.mCameraActivity.recordingState.getValue();
        if (recordingState.equals(RecordingState.Ready)) {
            this.m_StopButton.setBackgroundResource(R.drawable.camera_btn_base_l);
            this.m_StopButton.setImageResource(R.drawable.camera_btn_record_on);
        }
        else if (recordingState.equals(RecordingState.Paused) || recordingState.equals(RecordingState.Resuming)) {
            this.m_StopButton.setBackgroundResource(R.drawable.camera_btn_base_l);
            this.m_StopButton.setImageResource(R.drawable.camera_btn_record_stop);
        }
        else if (recordingState.equals(RecordingState.Started)) {
            this.m_StopButton.setBackgroundResource(R.drawable.camera_btn_record_base);
            this.m_StopButton.setImageResource(R.drawable.camera_btn_record_stop);
        }
    }

    /**
     * Formats the level as a percentage, so 57 becomes "57%". If the view is missing, it only
     * logs.
     */
    private void setBatteryLevel(final int percent) {
        if (this.m_BatteryLevel != null) 
            this.m_BatteryLevel.setText(String.format("%d%%", percent));
        else
            LOG.V("Zoom Bar Dual", "m_BatteryLevel is NULL");
    }

    
    /**
     * Caches the current rotation and replays it through onUIRotationChanged with a null previous
     * rotation.
     */
    private void getRotation() {
        CurrentRotation = this.getUIRotation();
        this.onUIRotationChanged(null, CurrentRotation);
    }

    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
       
        this.getResources().getDimensionPixelSize(R.dimen.margin_m6);
        this.getResources().getDimensionPixelSize(R.dimen.margin_m5);
        
        // On API levels above 23, the stop button stays in portrait while ZOE is active; otherwise
        // it follows the new rotation.
        if (Build.VERSION.SDK_INT > 23) {
            // lock primary button to portrait when ZOE is active
            if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue()) {
                rotateView(m_StopButton, UIRotation.Portrait, 0);
                LOG.V(TAG, "isZoeActive onUIRotationChanged() lock primary btn to portrait");
            } else {
                rotateView(m_StopButton, rotation);
            }
        } else {
            rotateView(m_StopButton, rotation);
        }

        // Only buttons that are visible at the moment are rotated. A button shown later keeps its
        // old rotation until the next rotation change.
        if (m_PauseButton != null && m_PauseButton.getVisibility() == View.VISIBLE) {
        	rotateView(m_PauseButton, rotation);
		}
        if (m_CaptureButton != null && m_CaptureButton.getVisibility() == View.VISIBLE) {
            rotateView(m_CaptureButton, rotation);
        }
        if (m_ZoomInButton !=null && m_ZoomInButton.getVisibility() == View.VISIBLE) {
        	rotateView(m_ZoomInButton, rotation);
		}
        if (m_ZoomOutButton !=null && m_ZoomOutButton.getVisibility() == View.VISIBLE) {
        	rotateView(m_ZoomOutButton, rotation);
		}
        
        // The power-saving and battery containers are rotated as whole layouts.
        m_PowerSavingContainer.requestLayout();
        m_PowerSavingContainer.setRotation(rotation);
        
        m_BatteryContainer.requestLayout();
        m_BatteryContainer.setRotation(rotation);  
    }

    /**
     * Driven by the activity's elapsed-seconds property. Negative values are ignored.
     */
    private void onElapsedRecordingSecondsChanged(final long secondsElapsed)
    {
        if (secondsElapsed >= 0) {
            // At one second, the zoom bar is shown if the main power setting reads 1 and power
            // saving is off.
            if ((secondsElapsed == 1) && isActiveEnabled() && !isPowersavingMode) showZoomBar();
            if (this.m_RecordingTimerTextView != null) {
                // At zero seconds the timer is reset to white and shown. If the main power setting
                // reads 1, the battery container is shown, plus the power-saving container unless
                // slow motion is active.
                if (secondsElapsed == 0) {
                    this.m_RecordingTimerTextView.setTextColor(Color.WHITE);
                    showRecordingTimer(true);
                    if (isActiveEnabled()) {
                        if (!isSlowMotionMode()) {
                            LOG.V(TAG, "Not_SlowmotionVideoCaptureMode - recording");
                            m_PowerSavingContainer.setVisibility(View.VISIBLE);
                        }
                        m_BatteryContainer.setVisibility(View.VISIBLE);
                    }

                }
                final ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);

                // Without a resolution manager the duration is treated as infinite, so the timer
                // counts up.
                final Duration maxDuration = (resolutionManager != null) ? resolutionManager.maxVideoDuration.getValue() : Duration.INFINITE;
                final boolean hasMaxDuration = !maxDuration.isInfinite();
                // With a limit, the timer counts down the time left. For example, a 600 s limit
                // with 595 s elapsed shows 5 s; with no limit the elapsed seconds are shown.
                long seconds = hasMaxDuration ? maxDuration.getSeconds() - secondsElapsed : secondsElapsed;


                // When the new slow motion path is off, slow motion scales the shown seconds by
                // the speed, with 4 if no controller exists. For example, 30 s at rate 4 shows 120
                // s.
                if(!FeatureConfig.canEnableNewSlowmotion())
                {
                    if(isSlowMotionMode())
                    {
                        ISlowmotionVideoController slowmotionVideoController = getUIComponent(ISlowmotionVideoController.class);
                        float rate = slowmotionVideoController!=null? slowmotionVideoController.slowMotionSpeed.getValue() : 4;                            
                        seconds= (long)(seconds*rate);
                    }
                }
                

                // The red warning compares the value after scaling, so a scaled countdown turns
                // red only once it reaches 10 s or less.
                if (hasMaxDuration && (seconds <= 10)) {
                    this.m_RecordingTimerTextView.setTextColor(Color.RED);
                }
                // Hyperlapse shows the externally supplied text when there is one; otherwise the
                // computed seconds are formatted.
                if ((m_CaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode) && mCurrentRecordingTime != null) {
                    this.m_RecordingTimerTextView.setText(mCurrentRecordingTime);
                }
                else {
                    this.m_RecordingTimerTextView.setText(getRecordingTimeString(seconds));
                }
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, with hours taken modulo 100. For example,
     * 3725 s gives "01:02:05" and 65 s gives "01:05", since the hour part is left out when it is
     * zero.
     */
    private String getRecordingTimeString(final long timeInSeconds) {
        final long hour = (timeInSeconds / 3600) % 100;
        final long min = (timeInSeconds / 60) % 60;
        final long sec = timeInSeconds % 60;
        // Adding 100 and dropping the first digit pads each part to two digits; for example, 5
        // becomes "105" and then "05".
        return ((hour == 0) ? "" : (String.format(Locale.US, "%d", 100 + hour).substring(1)) + ":") + (String.format(Locale.US, "%d", 100 + min).substring(1)) + ":" + (String.format(Locale.US, "%d", 100 + sec).substring(1));
    }

    // Starting, Pausing, Paused and Resuming count as recording, as in the capture bar.
    private boolean isRecording() {
        switch (this.mCameraActivity.recordingState.getValue()) {
            case Starting:
            case Started:
            case Pausing:
            case Paused:
            case Resuming:
                return true;
            default:
                return false;
        }
    }

    /**
     * False when no slow motion controller was found.
     */
    private boolean isSlowMotionMode() {
        return ((this.mSlowmotionVideoController != null) && this.mSlowmotionVideoController.isSlowmotionVideoActive.getValue());
    }

    /**
     * True only for Video_3840x2160. updateCaptureBar hides the capture button during recording at
     * that resolution.
     */
    private boolean is4Kvideo() {
        final Resolution videoResolution = this.m_ResolutionManager.videoResolution.getValue();
        if ((videoResolution != null) && videoResolution.equals(Resolution.Video_3840x2160)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * && binds tighter than ||, so this is (video intent and main camera) or a
     * MainCameraVideoCaptureMode capture mode.
     */
    private boolean isShowAll() {
        if ((sevice_action == SERVICE_VIDEO) && mCameraActivity.cameraType.getValue().isMainCamera() || m_CaptureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode) {
            LOG.V(TAG, "isShowAll = true");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True for a photo intent on the main camera, or for slow motion, raw photo or main camera
     * photo capture modes.
     */
    private boolean isOnlyZoomBar() {
        if ((sevice_action == SERVICE_PHOTO) && mCameraActivity.cameraType.getValue().isMainCamera() ||
                m_CaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode ||
                m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode) {
            LOG.V(TAG, "isOnlyZoomBar = true");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True for a video intent on the front camera, or for hyperlapse or front camera video capture
     * modes.
     */
    private boolean isOnlyPowerSaving() {
        if ((sevice_action == SERVICE_VIDEO) && (mCameraActivity.cameraType.getValue().isFrontCamera()) || (m_CaptureModeManager.captureMode.getValue() instanceof com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode) || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode) {
            LOG.V(TAG, "isOnlyPowerSaving = true");
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Reads the HD audio recording setting. On a RuntimeException it falls back to isRes, the last
     * value read successfully, so the result starts as false.
     */
    private boolean isHiRAudio() {

        try {
            this.isHighRes = getSettings().getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED).booleanValue();

            isRes = this.isHighRes;
        } catch (RuntimeException e) {
            LOG.E(TAG, "set_HighResAudio");
            this.isHighRes = this.isRes;
        }
        return this.isHighRes;
    }
        /**
         * Hiding happens without animation. Showing re-centres the timer text, rotates its
         * container and fades it in.
         */
        private void showRecordingTimer(boolean bShow) {

        if (m_RecordingTimerContainer != null) {
            if (!bShow) {
                showUI(m_RecordingTimerContainer, false, false);
            }
            else {
                final UIRotation rotation = getUIRotation();
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_RecordingTimerTextView.getLayoutParams();
                // All six position rules are cleared first, so rules left from an earlier call
                // cannot combine with the new ones.
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

                // Every rotation centres the text both ways. The rotation itself comes from
                // setRotation on the container.
                switch (rotation) {

                    case Landscape:
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case InverseLandscape:
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case Portrait:
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case InversePortrait:
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                }
                this.m_RecordingTimerTextView.requestLayout();
                m_RecordingTimerContainer.setRotation(rotation);
                showUI(this.m_RecordingTimerContainer, true, true);
            }
        }
    }


    private void updateZoomBar(boolean b_MenuExpanded) {
        // The zoom bar doesn't need updating here
    }

    @Override
    protected void onEnteringFakeUIRotation(final UIRotation fakeUIRotation, final UIRotation newUIRotation) {
        rotateView(m_ZoomInButton, fakeUIRotation, 0);
        rotateView(m_ZoomOutButton, fakeUIRotation, 0);

    }

    @Override
    protected void onExitingFakeUIRotation(final UIRotation fakeUIRotation, final UIRotation newUIRotation) {
        rotateView(m_ZoomInButton, fakeUIRotation, newUIRotation);
        rotateView(m_ZoomOutButton, fakeUIRotation, newUIRotation);
    }

    /**
     * Returns early while the activity is paused, before the preview starts, without a container,
     * or while zoom is locked or a popup bubble is shown. The front camera closes the bar instead.
     */
    private void showZoomBar() {
        if (mCameraActivity.isActivityPaused.getValue()) {
            return;
        }
        if ((!mCameraActivity.isPreviewStarted.getValue()) || (m_ZoomBarContainer == null)) {
            return;
        }
        if (mCameraActivity.cameraType.getValue().isFrontCamera()) {
            hideZoomBar();
            return;
        }

        if (mCameraActivity.isZoomLocked.getValue() || mCameraActivity.hasPopupBubble.getValue()) {
            return;
        }

        // The bar is synced to the live zoom before it is shown, so it never appears with a stale
        // position.
        syncFromCurrentZoom();

        showUI(m_ZoomBarContainer, true, false);

        removeMessages(10003);

        zoomBarState.setValue(propertyOwnerKey, UIState.Opened);
    }

    /**
     * With no zoom range the max is 0, which leaves the bar with no travel.
     */
    private void syncFromCurrentZoom() {
        LOG.V(TAG, "syncFromCurrentZoom()");

        if (m_ZoomBar != null) {
            final Range<Integer> zoomRange = mCameraActivity.zoomRange.getValue();
            // The flag makes onProgressChanged return at once for these programmatic updates, so
            // syncing never sends a zoom change back to the camera.
            m_IsUpdatingZoom = true;
            if (zoomRange != null) {
                LOG.V(TAG, "syncFromCurrentZoom() - [" + zoomRange.minimum + ", " + zoomRange.maximum + "]");
                // The max is the range span; for example, a range of [0, 60] gives max 60. The
                // progress is set to the current zoom value as read.
                m_ZoomBar.setMax(zoomRange.maximum - zoomRange.minimum);
                m_ZoomBar.setProgress(mCameraActivity.zoomValue.getValue());
            }
            else {
                LOG.W(TAG, "syncFromCurrentZoom() - No zoom range");
                m_ZoomBar.setMax(0);
            }
            m_IsUpdatingZoom = false;
        }
    }

    

    /**
     * Returns whether zooming may go ahead. Focusing state 0 allows it directly, state 1 defers to
     * the activity's cancelAutoFocus result, and any other state blocks it.
     */
    private boolean cancelAutoFocus() {
        switch (this.mCameraActivity.getFocusingState()) {
            case 0:
                return true;

            case 1:
                return this.mCameraActivity.cancelAutoFocus();

            default:
                return false;
        }
    }

    /**
     * Does nothing without a capture bar. Outside power saving the bar is hidden; in power saving
     * it is shown, and its buttons and timer are chosen from the recording state.
     */
    private void updateCaptureBar() {

        if (m_CaptureBar != null) {

            if (!isPowersavingMode) {
                m_CaptureBar.setVisibility(View.GONE);
            }
            else {
                m_CaptureBar.setVisibility(View.VISIBLE);
                boolean bShowTimer = true;
                boolean bShowCaptureButton = true;
                boolean bShowPauseButton = true;
                if (isRecording()) {
                    CaptureMode mode = null;

                    if (sevice_action == SERVICE_VIDEO) {
                        // Each &= false simply clears the flag. Once a condition turns it off, no
                        // later step turns it back on.
                        bShowCaptureButton &= false;
                    }
                    
                    // High-resolution audio with 720p or above hides the pause button.
                    if (isHiRAudio() && isResolutionEqualOrAbove720P()) {
                        bShowPauseButton &= false;
                    }

                    if (is4Kvideo()) bShowCaptureButton &= false;

                    if (m_CaptureModeManager != null && m_CaptureModeManager.captureMode != null) mode = m_CaptureModeManager.captureMode.getValue();
                    // Hyperlapse and slow motion hide both the capture and pause buttons while
                    // recording.
                    if (mode != null && (mode instanceof HyperlapseVideoCaptureMode || mode instanceof SlowmotionVideoCaptureMode)) {
                        bShowCaptureButton &= false;
                        bShowPauseButton &= false;
                    }

                }
                else {
                    // When not recording, only the stop button remains in the capture bar; the
                    // timer is hidden too.
                    bShowCaptureButton = false;
                    bShowTimer = false;
                    bShowPauseButton = false;
                }

                if (bShowCaptureButton) {
                    m_CaptureButton.setVisibility(View.VISIBLE);
                    // In QCIF recording the capture button is shown but dimmed to half alpha and
                    // disabled.
                    if (isMMSRecording()) {
                        m_CaptureButton.setAlpha(0.5f);
                        m_CaptureButton.setEnabled(false);
                    }
                    else {
                        m_CaptureButton.setAlpha(1f);
                        m_CaptureButton.setEnabled(true);
                    }
                }
                else {
                    m_CaptureButton.setVisibility(View.GONE);
                }
               

                if (bShowPauseButton) {
                    m_PauseButton.setVisibility(View.VISIBLE);
                     m_PauseButton.setEnabled(true);

                }
                else {
                	
                    m_PauseButton.setVisibility(View.GONE);
                }

                // The stop and pause icons are refreshed after visibility is settled, so they
                // match the current recording state.
                showRecordingTimer(bShowTimer);

                this.handleStartStopIcon();
                this.handlePauseResumeIcon();
            }
        }

    }

    /**
     * True for 720p, 1080p (both with their online variants), 3840x2160 and 3840x2176. A missing
     * manager or resolution gives false.
     */
    private boolean isResolutionEqualOrAbove720P() {
        if (this.m_ResolutionManager != null) {
            final Resolution videoResolution = this.m_ResolutionManager.videoResolution.getValue();
            if (videoResolution != null) {
                if ((videoResolution.equals(Resolution.Video_720p) || videoResolution.equals(Resolution.Video_720p_Online)) || (videoResolution.equals(Resolution.Video_1080p) || videoResolution.equals(Resolution.Video_1080p_Online)) || (videoResolution.equals(Resolution.Video_3840x2160)) || videoResolution.equals(Resolution.Video_3840x2176)) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;

    }

    // Dual screen

    /** The second main view */
    private View m_DualView;

    /**
     * All four view groups must be found before the window can be opened, set up or reset.
     */
    private boolean isDualViewInitialized() {
        return mZoomInitialized && mCaptureInitialized && mPowerSavingInitialized && mMiniHomeInitialized;
    }

    private void resetDualViewInitialization() {
        mZoomInitialized = false;
        mCaptureInitialized = false;
        mPowerSavingInitialized = false;
        mMiniHomeInitialized = false;
    }

    /**
     * Inflates a new view tree with no parent each time. The four init methods then find the views
     * and set their flags; a null inflation leaves every flag false.
     */
    private void prepareDualView() {
        m_DualView = mCameraActivity.getLayoutInflater().inflate(R.layout.specific_second_display_layout, null);

        initZoom();
        initCapture();
        initPowerSaving();
        initMiniHome();
    }

    /**
     * Finds the zoom views, attaches the listener, applies density offsets and syncs to the
     * current zoom. It hides the bar at once if zoom is locked.
     */
    private void initZoom() {
        if (m_DualView != null) {
            m_ZoomBarContainer = m_DualView.findViewById(R.id.sec_zoom_bar_container);
            m_ZoomBarBackground = m_ZoomBarContainer.findViewById(R.id.sec_zoom_background);

            m_ZoomBar = (SeekBar) m_ZoomBarContainer.findViewById(R.id.sec_zoom_bar);
            // A fully transparent progress drawable, so the progress track is not drawn.
            m_ZoomBar.setProgressDrawable(new ColorDrawable(0));

            m_ZoomBar.setOnSeekBarChangeListener(m_ZoomBarListener);
            setZoomBarOffset();
            m_ZoomInButton = m_ZoomBarContainer.findViewById(R.id.sec_zoom_in);
            m_ZoomOutButton = m_ZoomBarContainer.findViewById(R.id.sec_zoom_out);

            // Transparent zoom bar touch receiver; used to expand zoom bar touch
            // event area. I.e. the SeekBar is swapped out by receiver automatically
            // while a MotionEvent is dispatching to View tree.
            final View zoomBarReceiver = m_ZoomBarContainer.findViewById(R.id.sec_zoom_bar_touch_receiver);
            // Works out the side margins from the container and seek bar widths. For example, 500
            // and 400 give 50 and 50, while 501 and 400 give 50 and 51. The event is then offset
            // by -marginRight on its y coordinate and dispatched to the seek bar, whose result is
            // returned.
            zoomBarReceiver.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent mv) {
                    final int containerWidth = m_ZoomBarContainer.getWidth();
                    final int zoomBarWidth = m_ZoomBar.getWidth();
                    final int marginLeft = (containerWidth - zoomBarWidth) / 2;
                    final int marginRight = containerWidth - zoomBarWidth - marginLeft;

                    mv.offsetLocation(0, -marginRight);

                    LOG.V(TAG, "offsetLocation() marginLeft:" + marginLeft);
                    LOG.V(TAG, "offsetLocation() -marginRight:" + marginRight);
                    LOG.V(TAG, "offsetLocation() containerWidth:" + containerWidth);
                    LOG.V(TAG, "offsetLocation() zoomBarWidth:" + zoomBarWidth);

                    return m_ZoomBar.dispatchTouchEvent(mv);
                }
            });

            this.syncFromCurrentZoom();

            if (m_ExpandableMenuUI == null) {
                m_ExpandableMenuUI = getUIComponent(IExpandableMenuUI.class);
            }

            this.updateZoomBar(m_ExpandableMenuUI.isMenuExpanded.getValue());

            // Checked after the sync, so a locked zoom leaves the bar closed even right after
            // initialization.
            if (mCameraActivity.isZoomLocked.getValue()) {
                hideZoomBar();
            }

            mZoomInitialized = true;

        }
    }

    /**
     * Finds the capture bar, its three buttons and the timer views. Touches on all three buttons
     * go through mButtonTouchListener.
     */
    private void initCapture() {
        if (m_DualView != null) {

            m_CaptureBar = m_DualView.findViewById(R.id.sec_capture_bar_container);

            m_CaptureButton = (CaptureButtonImageView) m_CaptureBar.findViewById(R.id.sec_capture_button);
            m_StopButton = (CaptureButtonImageView) m_CaptureBar.findViewById(R.id.sec_stop_button);
            m_PauseButton = (CaptureButtonImageView) m_CaptureBar.findViewById(R.id.sec_pause_button);
            m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);

            // touch listener for these three buttons
            m_CaptureButton.setOnTouchListener(mButtonTouchListener);
            m_StopButton.setOnTouchListener(mButtonTouchListener);
            m_PauseButton.setOnTouchListener(mButtonTouchListener);

            // The timer views live inside the capture bar, so hiding the bar hides the timer as
            // well.
            m_RecordingTimerContainer = (RotateRelativeLayout) m_CaptureBar.findViewById(R.id.sec_capture_bar_recording_timer_container);
            m_RecordingTimerTextView = (TextView) m_CaptureBar.findViewById(R.id.sec_capture_bar_recording_timer_text);

            mCaptureInitialized = true;

        }
    }

    /**
     * The toggle starts in the "on" state, disabled and dimmed to alpha 60. Clicks go to
     * mPowerSavingClickListener.
     */
    private void initPowerSaving() {
        if (this.m_DualView != null) {
            m_PowerSavingContainer = (RotateRelativeLayout) this.m_DualView.findViewById(R.id.power_saving_container);

            m_MainscreenOff = (ImageView) m_PowerSavingContainer.findViewById(R.id.screen_off);

            m_ScreenOnOff = (TextView) m_PowerSavingContainer.findViewById(R.id.main_screen_off);
            m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
            m_MainscreenOff.setEnabled(false);
            m_MainscreenOff.getBackground().setAlpha(60);
            m_ScreenOnOff.setTextColor(m_ScreenOnOff.getTextColors().withAlpha(60));
            m_ScreenOnOff.setText("on");
            m_MainscreenOff.setOnClickListener(mPowerSavingClickListener);

            mPowerSavingInitialized = true;

        }
    }

    /**
     * Sets up the clock and battery meter. It resolves the TextClock method by reflection, starts
     * the minute ticker, and creates the battery drawable with the frame color.
     */
    private void initMiniHome() {
        if (this.m_DualView != null) {
            m_BatteryContainer = (RotateRelativeLayout) this.m_DualView.findViewById(R.id.battery_container);
            m_BatteryImage = (ImageView) m_DualView.findViewById(R.id.imageview_battery);

            m_TimeText = (TextClock) m_DualView.findViewById(R.id.mini_time);
            m_BatteryLevel = (TextView) m_DualView.findViewById(R.id.battery_level);
            try {
                // If the method is missing, the exception is printed and sOnTimeChanged stays
                // null, so the clock is never refreshed by the ticker.
                sOnTimeChanged = TextClock.class.getDeclaredMethod("onTimeChanged");
                sOnTimeChanged.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // Posted at once, so the first refresh happens without waiting for a minute boundary.
            this.getHandler().post(mTimeTicker);

            int i_Color;
            i_Color = this.mCameraActivity.getColor(R.color.batterymeter_frame_color);
            mDrawable = new BatteryMeterDrawable(mCameraActivity, new Handler(), i_Color);
            mDrawable.setPortrait(false);
            m_BatteryImage.setImageDrawable(mDrawable);

            mMiniHomeInitialized = true;

        }
    }

    /**
     * Only logs until all four groups are initialized. Otherwise it shows the battery, hides the
     * capture bar, resets the toggle to "on" and picks containers by capture mode.
     */
    private void setupDualDisplay() {
        if (!isDualViewInitialized()) {
            LOG.E(TAG, "setupDualDisplay() - Dual view not ready yet.");
        }
        else {

            m_BatteryContainer.setVisibility(View.VISIBLE);
            m_CaptureBar.setVisibility(View.GONE);
            m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
            m_ScreenOnOff.setText("on");

            if (isShowAll()) {
                m_ZoomBarContainer.setVisibility(View.VISIBLE);
                m_PowerSavingContainer.setVisibility(View.VISIBLE);
            }
            else if (isOnlyZoomBar()) {
                m_ZoomBarContainer.setVisibility(View.VISIBLE);
                m_PowerSavingContainer.setVisibility(View.GONE);
                }
            else if (isOnlyPowerSaving()) {
                m_ZoomBarContainer.setVisibility(View.GONE);
                m_PowerSavingContainer.setVisibility(View.VISIBLE);
                }
            else {
                m_ZoomBarContainer.setVisibility(View.GONE);
                m_PowerSavingContainer.setVisibility(View.GONE);
                }

        }
    }

    /**
     * Hides everything and shows the screen-off drawable, but keeps the "on" label. The label, not
     * the drawable, is what the call handlers read as the power-saving state.
     */
    private void resetDualDisplay() {
        if (!isDualViewInitialized()) {
            LOG.E(TAG, "resetDualDisplay() - Dual view not ready yet.");
        }
        else {
            hideZoomBar();

            m_CaptureBar.setVisibility(View.GONE);
            m_PowerSavingContainer.setVisibility(View.GONE);
            m_BatteryContainer.setVisibility(View.GONE);
            m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_off);
            m_ScreenOnOff.setText("on");
            m_PauseButton.setImageResource(R.drawable.camera_icon_btn_pause_small);
        }
    }

    /**
     * Creates the window only once and only after the dual view is ready. Opening then registers
     * the call-state and battery listeners.
     */
    private void openCameraDualDisplay() {
        if (mSecondDisplay != null) {
            LOG.W(TAG, "openCameraDualDisplay() - Camera dual display init already.");
        }
        else if (!isDualViewInitialized()) {
            LOG.E(TAG, "openCameraDualDisplay() - Dual view not ready yet.");
        }
        else {
            // The window's content is whatever m_DualView holds when getRootView is called.
            mSecondDisplay = new SecondDisplay() {
                @NonNull
                @Override
                public View getRootView() {
                    return m_DualView;
                }
            };
            mSecondDisplay.create(mCameraActivity);
            onDualDisplayOpened();
        }
    }

    /**
     * Hides and destroys the window, clears the field, and then releases listeners and views
     * through onDualDisplayReleased.
     */
    private void releaseCameraDualDisplay() {
        if (mSecondDisplay == null) {
            LOG.E(TAG, "releaseCameraDualDisplay() - Camera dual display release already.");
        }
        else {
            mSecondDisplay.showWindow(false);
            mSecondDisplay.destroy();
            mSecondDisplay = null;
            onDualDisplayReleased();
        }
    }

    /**
     * Set on resume when the window is reopened. The preview-started callback shows the window and
     * clears it.
     */
    private boolean ShowWindow = false;

    private void onDualDisplayOpened() {
        registerTelephonyStateListener();
        registerBatteryChangeListener();
    }

    /**
     * Unregisters both listeners, removes the children of the dual view, clears m_DualView and
     * stops the clock ticker. prepareDualView must run again before the window can be reopened.
     */
    private void onDualDisplayReleased() {
        unregisterTelephonyStateListener();
        unregisterBatteryChangeListener();

        ((RelativeLayout) m_DualView).removeAllViews();
        m_DualView = null;

        getHandler().removeCallbacks(mTimeTicker);
    }

    // telephone listener
    private final PhoneStateListener m_PhoneStateListener = new PhoneStateListener() {
        // Ignored while the activity is paused. Only IDLE and RINGING are acted on; OFFHOOK is
        // only logged.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (mCameraActivity.isActivityPaused.getValue()) {
                LOG.V(TAG, "isActivityPaused");
            }
            else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Runs only after a ringing state was recorded, so repeated idle reports
                        // do nothing.
                        if (m_CallStatue != TelephonyManager.CALL_STATE_IDLE) {
                            LOG.V(TAG, "CALL_STATE_IDLE ");
                            // The idle path restores the window itself, so a pending delayed
                            // restore is cancelled to avoid doing it twice.
                            getHandler().removeCallbacks(resetDualDisplayForTelephony);
                            // The field is normally still set after ringing, since ringing only
                            // hides the window; a new instance is made only if it is null.
                            if (mSecondDisplay == null) {
                                mSecondDisplay = new SecondDisplay() {
                                    @NonNull
                                    @Override
                                    public View getRootView() {
                                        return m_DualView;
                                    }
                                };
                            }
                            mSecondDisplay.create(mCameraActivity);
                            mSecondDisplay.showWindow(true);

                            m_BatteryContainer.setVisibility(View.VISIBLE);
                            // The toggle label records the power-saving choice made before the
                            // call. "on" restores the normal layout; anything else restores the
                            // power-saving layout with the capture bar.
                            if (m_ScreenOnOff.getText().toString().equals("on")) {
                                setupDualDisplay();
                                isPowersavingMode = false;
                            }
                            else {
                                m_ZoomBarContainer.setVisibility(View.GONE);
                                m_ScreenOnOff.setText("off");
                                m_CaptureBar.setVisibility(View.VISIBLE);
                                m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_off);
                                m_PowerSavingContainer.setVisibility(View.VISIBLE);
                                isPowersavingMode = true;
                            }
                            m_CallStatue = TelephonyManager.CALL_STATE_IDLE;
                        }
                        break;
                    // Acts only when a window exists. It hides the window and every group and
                    // turns off power saving if it was on, setting the label back to "on".
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mSecondDisplay != null) {
                            // During recording, the window is restored after 8000 ms even if the
                            // call never returns to idle.
                            if (isRecording()) getHandler().postDelayed(resetDualDisplayForTelephony, 8000);
                            LOG.V(TAG, "CALL_STATE_RINGING");
                            mSecondDisplay.showWindow(false);
                            m_ZoomBarContainer.setVisibility(View.GONE);
                            m_CaptureBar.setVisibility(View.GONE);
                            m_PowerSavingContainer.setVisibility(View.GONE);
                            m_BatteryContainer.setVisibility(View.GONE);
                            if (isPowersavingMode) {
                                SetPowerSavingMode(false);
                                isPowersavingMode = false;
                                m_ScreenOnOff.setText("on");
                            }
                            m_CallStatue = TelephonyManager.CALL_STATE_RINGING;
                        }
                        break;
                }
                LOG.W(TAG, "onCallStateChanged() - Call state is " + state);
            }
        }
    };

    /**
     * Delayed restore posted on ringing during recording. It rebuilds and shows the window the
     * same way the idle branch does, using the toggle label to choose the layout.
     */
    Runnable resetDualDisplayForTelephony = new Runnable() {
        @Override
        public void run() {
            LOG.V(TAG, "CALL_STATE_RINGING -8");
            if (mSecondDisplay == null) {
                mSecondDisplay = new SecondDisplay() {
                    @NonNull
                    @Override
                    public View getRootView() {
                        return m_DualView;
                    }
                };
            }
            mSecondDisplay.create(mCameraActivity);
            mSecondDisplay.showWindow(true);

            m_BatteryContainer.setVisibility(View.VISIBLE);
            if (m_ScreenOnOff.getText().toString().equals("on")) {
                setupDualDisplay();
                isPowersavingMode = false;
            }
            else {
                m_ZoomBarContainer.setVisibility(View.GONE);
                m_ScreenOnOff.setText("off");
                m_CaptureBar.setVisibility(View.VISIBLE);
                m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_off);
                m_PowerSavingContainer.setVisibility(View.VISIBLE);
                isPowersavingMode = true;
            }
        }
    };

    /**
     * The telephony manager is fetched lazily and kept. Listening uses LISTEN_CALL_STATE only.
     */
    private void registerTelephonyStateListener() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mCameraActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        mTelephonyManager.listen(m_PhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all callbacks for this listener.
     */
    private void unregisterTelephonyStateListener() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mCameraActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        mTelephonyManager.listen(m_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void registerBatteryChangeListener() {
        BatteryController battery = BatteryController.getInstance(mCameraActivity);
        battery.addBatteryChangedListener(this);
    }

    /**
     * After this component is removed as a listener, the shared controller instance is destroyed.
     */
    private void unregisterBatteryChangeListener() {
        BatteryController battery = BatteryController.getInstance(mCameraActivity);
        battery.removeBatteryChangedListener(this);

        BatteryController.destroyInstance();
    }

    /**
     * Views of the inflated dual layout. They are filled by the init methods and, except for the
     * batteries and clock, read without null checks once the window is open.
     */
    private View m_ZoomBarContainer;
    private View m_ZoomBarBackground;
    private SeekBar m_ZoomBar;
    private View m_ZoomInButton;
    private View m_ZoomOutButton;

    private RotateRelativeLayout m_RecordingTimerContainer;
    private TextView m_RecordingTimerTextView;

    private View m_CaptureBar;
    private CaptureButtonImageView m_CaptureButton;
    private CaptureButtonImageView m_StopButton;
    private CaptureButtonImageView m_PauseButton;

    /**
     * Buttons of the main-screen capture bar. Touches on the second-screen buttons are forwarded
     * to these.
     */
    private CaptureBarButton m_PrimaryButton;
    private CaptureBarButton m_TopSecondaryButton;
    private CaptureBarButton m_BottomSecondaryButton;
    private RotateRelativeLayout m_PowerSavingContainer;
    private RotateRelativeLayout m_BatteryContainer;
    private ImageView m_MainscreenOff, m_BatteryImage;
    private TextView m_ScreenOnOff, m_BatteryLevel;

    private ISlowmotionVideoController mSlowmotionVideoController;
    private IZoeController m_ZoeController;
    private ICaptureResolutionManager m_ResolutionManager;
    private ICaptureModeManager m_CaptureModeManager;
    private IExpandableMenuUI m_ExpandableMenuUI;
    private TextClock m_TimeText;

    /**
     * The activity and its resources are cached here because every handler reaches views and
     * properties through them.
     */
    public ZoomBar_dual(final HTCCamera activity) {
        super("Zoom Bar Dual", true, activity, false);

        LOG.V("Zoom Bar Dual", "ZoomBar_dual construct");

        this.mCameraActivity = activity;
        this.mResources = mCameraActivity.getResources();
    }

    /**
     * Stop and start tracking raise this component's tracking events. Progress changes are turned
     * into camera zoom changes.
     */
    private SeekBar.OnSeekBarChangeListener m_ZoomBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            setFirstZoomState(true);
            zoomBarTrackingStoppedEvent.raise(ZoomBar_dual.this, EventArgs.empty);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            zoomBarTrackingStartedEvent.raise(ZoomBar_dual.this, EventArgs.empty);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LOG.V(TAG, "onProgressChanged progress: " + progress);
            // Progress set by syncFromCurrentZoom or during changeZoom returns here without side
            // effects.
            if (m_IsUpdatingZoom) {
                return;
            }
            // If autofocus cannot be cancelled, the capture UI is blocked or the self-timer runs,
            // the bar is snapped back to the real zoom instead.
            if (!cancelAutoFocus() || mCameraActivity.isCaptureUIBlocked.getValue() || mCameraActivity.isSelfTimerStarted.getValue()) {
                syncFromCurrentZoom();
                return;
            }
            setFirstZoomState(false);
            // The flag is held during changeZoom, so a zoom-value callback that syncs the bar does
            // not re-enter this method.
            m_IsUpdatingZoom = true;
            mCameraActivity.changeZoom(progress);
            m_IsUpdatingZoom = false;
        }
    };

    private boolean m_IsUpdatingZoom;

    private final HTCCamera mCameraActivity;
    private final Resources mResources;

    private boolean isEnableAnimation() {
        return true;
    }

    // Forwards touches on the second-screen buttons to the main capture bar buttons
    private final View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {

        // Consumes every event. Only down, up and cancel, which share one branch, are forwarded to
        // the main capture bar.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_UP:

                case MotionEvent.ACTION_CANCEL:

                    if (v == m_CaptureButton) {
                        LOG.V(TAG, "m_CaptureButton");

                        // In QCIF recording, capture button touches are dropped entirely;
                        // otherwise they also go to the bottom secondary button.
                        if (!isMMSRecording()) {
                            m_CaptureButton.dispatchTouchEvent(event, 0.9f);
                            m_BottomSecondaryButton.dispatchTouchEvent(event);
                        }
                    }
                    else if (v == m_StopButton) {
                        {
                            LOG.V(TAG, "m_StopButton");
                            handleStartStopIcon();
                            // The stop button forwards to the primary button after refreshing its
                            // icon from the current state.
                            m_PrimaryButton.dispatchTouchEvent(event);
                        }

                    }
                    else if (v == m_PauseButton) {
                        LOG.V(TAG, "m_PauseButton");
                        handlePauseResumeIcon();
                        handleStartStopIcon();
                        // The pause button refreshes both icons and then forwards to the top
                        // secondary button.
                        m_TopSecondaryButton.dispatchTouchEvent(event);
                    }
                    break;
                default:
                    break;

            }

            return true;
        }
    };

    /**
     * Toggles power saving. Turning it on hides the zoom bar and shows the capture bar; turning it
     * off restores the battery and the layout chosen by capture mode.
     */
    private final View.OnClickListener mPowerSavingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            handleStartStopIcon();
            m_MainscreenOff.getBackground().setAlpha(255);
            m_ScreenOnOff.setTextColor(m_ScreenOnOff.getTextColors().withAlpha(255));

            // Each branch sets the local flag before calling updateCaptureBar, which reads that
            // flag to decide whether the bar shows.
            if (!isPowersavingMode) {
                m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_off);
                m_ScreenOnOff.setText("off");
                isPowersavingMode = true;
                SetPowerSavingMode(true);

                m_ZoomBarContainer.setVisibility(View.GONE);
                updateCaptureBar();
                LOG.V(TAG, "Powersaing On");
            }
            else {
                m_BatteryContainer.setVisibility(View.VISIBLE);
                m_MainscreenOff.setBackgroundResource(R.drawable.second_screen_camera_screen_on);
                m_ScreenOnOff.setText("on");
                isPowersavingMode = false;
                SetPowerSavingMode(false);
                updateCaptureBar();

                // Unlike the other layout chains, there is no final else here. If no layout
                // matches, the containers keep their current visibility.
                if (isShowAll()) {
                    m_ZoomBarContainer.setVisibility(View.VISIBLE);
                    m_PowerSavingContainer.setVisibility(View.VISIBLE);
                }
                else if (isOnlyZoomBar()) {
                    m_ZoomBarContainer.setVisibility(View.VISIBLE);
                    m_PowerSavingContainer.setVisibility(View.GONE);
                }
                else if (isOnlyPowerSaving()) {
                    m_ZoomBarContainer.setVisibility(View.GONE);
                    m_PowerSavingContainer.setVisibility(View.VISIBLE);
                }

                LOG.V(TAG, "Powersaving Off");
            }
        }
    };
}
