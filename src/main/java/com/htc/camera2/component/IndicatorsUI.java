package com.htc.camera2.component;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.DebugModeParamsManager;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRecordingLimitController;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IZoomBar;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.IDuoCameraEmbeddedCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.effect.ZoeScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.zoe.IZoeController;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * component class to update indicators (except zoom level)
 */
public class IndicatorsUI extends UIComponent
{
    /**
     * Tracks whether the remaining counter may auto-hide. From Initial, a show with high counts
     * moves to Ignorable and schedules a hide, while a show with a low count moves to
     * StaysVisible. Listeners that bring the counter back after a panel, menu, popup or zoom bar
     * closes act only in StaysVisible. Resolution, storage, capture-mode, m_ZoeController and
     * pause changes put it back to Initial, so the next count is judged afresh.
     */
    private enum RemainingCounterState
    {
        Initial, //start state, remaining counter seems be able to ignore
        Ignorable, //remaining counter has been shown, and seems be able to ignore
        StaysVisible //remaining counter has been shown, and seems not be able to ignore
    }
    
    // Private constants.
    private static final int  MSG_SHOW_REMAINING_COUNTER                                = 1;
    /**
     * Message codes dispatched by handleMessage. The show-counter message carries a Hashtable of
     * counts in obj, or null when it is a deferred retry of a show that only reuses the existing
     * text; the other codes carry no payload.
     */
    private static final int  MSG_HIDE_REMAINING_COUNTER                                = 2;
    private static final int  MSG_HIDE_UI_TAP_CAPTURE_BUBBLE_TOAST                      = 3;
    private static final int  MSG_SHOW_LASERBLOCK_TOAST                                 = 4;
    private static final int  MSG_HIDE_LASERBLOCK_TOAST                                 = 5;
    /**
     * Posting this code shows the HDR indicator through handleMessage; showHdrTriggeredIndicator
     * cancels any pending one whenever it shows the indicator directly, so a queued trigger cannot
     * restart the timer later.
     */
    private static final int  MSG_HDR_TRIGGERED                                         = 6;
    //hide hdr triggered indicator
    private static final int  MSG_HIDE_HDR_TRIGGERED_INDICATOR                          = 7;
    private static final int  MSG_ULTRA_PIXEL_INDICATOR                                 = 8;
    private static final int  MSG_HIDE_ULTRA_PIXEL_INDICATOR                            = 9;
    /**
     * Posted with AUDIO_ZOOM_TOAST_DISPLAY_TIME after every audio-zoom show; each new zoom change
     * cancels and re-posts it, so the dots stay up until zoom has been idle for that long.
     */
    private static final int  MSG_HIDE_AUDIO_ZOOM_INDICATOR                             = 10;
    private static final int  MSG_SHOW_EDGE_SENSOR_MSG_TOAST                            = 11;
    private static final int  MSG_HIDE_EDGE_SENSOR_MSG_TOAST                            = 12;

    /**
     * All delays here are milliseconds for sendMessage. Once shown, the laser-blocked toast is
     * hidden this long later by MSG_HIDE_LASERBLOCK_TOAST, unless a touch or laser change hides it
     * sooner.
     */
    private static final long DEFER_LASER_BLOCKED_TOAST_DISPLAY_TIME                    = 5000;
    /**
     * Each show of the HDR-triggered indicator restarts a hide of this length, so repeated
     * triggers keep extending how long it stays up.
     */
    private static final long HDR_TRIGGERED_TOAST_DISPLAY_TIME                          = 5000;
    /**
     * Lifetime of the ultra-pixel hint; a show call re-posts the hide even while the hint is
     * latched and the view is not shown again.
     */
    private static final long ULTRA_PIXEL_TOAST_DISPLAY_TIME                            = 2000;
    private static final long AUDIO_ZOOM_TOAST_DISPLAY_TIME                             = 2000;
    /**
     * When a popup bubble is on top or preview has not started, the counter show is re-posted
     * after this delay and retried until both conditions clear.
     */
    private static final long BUSY_RETRY_TIME                                           = 100;
    /**
     * Only counters judged ignorable are hidden after this delay; a counter in StaysVisible gets
     * no hide message at all.
     */
    private static final long REMAINING_COUNTER_DISPLAY_TIME                            = 5000;
    

    // Private fields.
    private ToggleButton      m_DumpFramesBtn;
    private ImageView         m_HdrTriggeredIndicator;
    private ImageView         m_SurroundSoundIndicator;
    private RelativeLayout    m_HdrTriggeredContainer;
    private RelativeLayout    m_SurroundSoundContainer;
    private RelativeLayout    m_HiResAduioContainer;
    private ImageView         m_HiResAduioIndicator;
    //Auto Detected Scene Indicator
    private RotateRelativeLayout m_AutoSceneIndicatorContainer;
    private TextView          m_AutoSceneIndicator;
    private ICaptureModeManager      m_CaptureModeManager;
    private IBubbleToastManager      m_BubbleToastManager;
    private IRawPhotoController      m_RawPhotoController;
    private IZoeController    m_ZoeController;
    /**
     * Set by showHdrTriggeredIndicator and returned by isHdrTriggeredIndicatorShowed; it holds the
     * last requested state rather than the view's visibility, and pause clears it.
     */
    private boolean           m_IsHdrTriggeredIndicatorShowed                    = false;
    private boolean           m_IsUltraPixelIndicatorShowed                      = false;
    private RotateRelativeLayout  m_MuteIndicatorContainer;
    private RotateRelativeLayout  m_RemainingCounterRotateContainer;
    private View  m_RemainingCounterContainer;
    private IPanoramaPlusController  m_PanoramaPlusController;
    private IUIRotationManager     m_RotationManager;
    private RotateRelativeLayout  m_SelfTimerIndicatorContainer;
    private ImageView         m_SelfTimerIndicator;
    private ImageView          m_MuteIndicator;
    private TextView          m_PhotoRemainingCounter;
    private ImageView         m_PhotoRemainingCounterImageView;
    private View              m_RemainingCounterPaddingView;
    private TextView          m_VideoRemainingCounter;
    private ImageView         m_VideoRemainingCounterImageView;
    /**
     * Read and written on this component's thread by callbacks and
     * showRemainingCounter(Hashtable), which is the only place that moves it to Ignorable or
     * StaysVisible.
     */
    private RemainingCounterState m_RemainingCounterState                         = RemainingCounterState.Initial;

    private RotateRelativeLayout   m_EdgeSensorMessageToastContainer;
    /**
     * Its text is switched between the advanced-mode and simple-mode tip each time
     * showEdgeSensorCoveredUI runs for an edge-sensor launch, before any visibility change.
     */
    private TextView                     EdgeSensorTipsText;

    private RotateRelativeLayout   m_LaserBlockToastContainer;
    /**
     * Latches once the laser-blocked toast has been posted, so later laser changes do not show it
     * again until pause clears the flag.
     */
    private boolean           m_LaserBlockToastShown                           = false;
    /**
     * True once the ultra-pixel hint has been displayed; while set, show calls skip the view and
     * only reschedule the hide. Resolution selection, capture-mode changes and pause clear it so
     * the hint can appear once more.
     */
    private boolean           m_IsUltraPixelIndicatorIgnored                     = false;
    //Audio Zoom Indicator
    private IZoomBar m_ZoomBar;
    private RelativeLayout    m_AudioZoomContainer;
    /**
     * Starts true. A capture-mode change sets it false, so the next zoom change only sets it back
     * to true instead of showing the dots, and later zoom changes in a qualifying mode show them.
     */
    private boolean           m_IsAudioZoomIndicatorShown                      = true;

    private RotateRelativeLayout      m_UltraPixelRotateContainer;
    
    //part of photosolid tuning UI
    private LinearLayout m_PhotoSolidTuningUIContainer;
    private TextView m_PhotoSolidInputNumTextView;
    private SeekBar m_PhotoSolidInputNumSeekBar;
    
    private TextView m_PhotoSolidMergeNumTextView;
    private SeekBar m_PhotoSolidMergeNumSeekBar;
    
    private TextView m_PhotoSolidYNRTextView;
    private SeekBar m_PhotoSolidYNRSeekBar;
    
    private TextView m_PhotoSolidYNRWithDetailTextView;
    private SeekBar m_PhotoSolidYNRWithDetailSeekBar;
    
    private TextView m_PhotoSolidCNRTextView;
    private SeekBar m_PhotoSolidCNRSeekBar;
    
    private TextView m_PhotoSolidSharpnessTextView;
    private SeekBar m_PhotoSolidSharpnessSeekBar;
    
    private TextView m_PhotoSolidAutoScalingTextView;
    private SeekBar m_PhotoSolidAutoScalingSeekBar;
    
    private TextView m_PhotoSolidGainTextView;
    private SeekBar m_PhotoSolidGainSeekBar;
    
    private TextView m_PhotoSolidGammaTextView;
    private SeekBar m_PhotoSolidGammaSeekBar;
    
    private TextView m_PhotoSolidSaturationTextView;
    private SeekBar m_PhotoSolidSaturationSeekBar;
    
    private TextView m_PhotoSolidContrastTextView;
    private SeekBar m_PhotoSolidContrastSeekBar;

    private TextView m_PhotoSolidObcTextView;
    private SeekBar m_PhotoSolidObcSeekBar;

    /**
     * Read once at construction from the debug parameters; together with a feature flag it decides
     * whether showAutoHdrDebugUI wires up the frame-dump toggle.
     */
    private final boolean showDumpFrameBtn
                    = DebugModeParamsManager.isAutoHDR_ShowDumpAutoHDRFrameBtn();

    /**
     * Handle of the live tap-to-capture bubble, or null when none is shown; a new bubble first
     * closes the old one through this handle, and closing sets it back to null.
     */
    private Handle m_TapCaptureToastHandle;
    
    /**
     * Limits the tap-to-capture hint to one showing: the dialog, popup, capture-UI and preview
     * callbacks check it before showing, and switching to the front camera, capture-mode,
     * self-timer and tap-setting changes and pause clear it.
     */
    private boolean m_Is1stTapCaptureToastShown;
    
    /**
     * Bound in initializeOverride to the activity's isRemainingCounterVisible, so other components
     * can follow whether the counter is up; it is destroyed with this component's other properties
     * in deinitializeOverride.
     */
    private final Property<Boolean> isRemainingCounterVisible
                    = Property.create("IndicatorsUI.IsRemainingCounterVisible", 2, this, false);

    /**
     * Initialize new IndicatorsUI instance.
     * @param cameraActivity HTCCamera.
     */

                public IndicatorsUI(HTCCamera cameraActivity)
                {
                    // All view and component lookup happens later in initializeOverride, so
                    // construction only hands the component name and the activity to UIComponent.
                    super("Indicators", true, cameraActivity, 0);
                }
                
                // Convert total seconds to mm:ss or hh:mm:ss string.
                private String convertToRemainingTimeString(long tatalSeconds) {
                    // Splits the seconds into fields and drops the hour when it is zero: 125 gives
                    // "02:05", while 3725 gives hour 1, minute 2, second 5 and so "01:02:05".
                    // Hours are not wrapped, so 360000 seconds prints "100:00:00". Locale.US keeps
                    // ASCII digits whatever the device locale.
                    long sec = (tatalSeconds) % 60;
                    long min = (tatalSeconds / 60) % 60;
                    long hour = (tatalSeconds/3600);
                    String hms = "00:00:00";
                    if (hour == 0) {
                        hms = String.format(Locale.US,"%02d:%02d", min, sec);
                    } else {
                        hms = String.format(Locale.US,"%02d:%02d:%02d", hour, min, sec);
                    }
                    return hms;
                }

                @Override
                protected void deinitializeOverride()
                {
                    // Collaborator references are cleared first; destroyAllProperties then takes
                    // this component as owner, which covers isRemainingCounterVisible created in
                    // the field initializer, before the base class deinitializes.
                    m_BubbleToastManager = null;
                    m_RotationManager = null;
                    m_ZoeController = null;
                    m_RawPhotoController = null;
                    Property.destroyAllProperties(IndicatorsUI.this);
            
                    // Call base-class implementation.
                    super.deinitializeOverride();
                }

                @Override
                protected void handleMessage(Message msg)
                {
                    // Runs the delayed and cross-thread work posted through sendMessage on this
                    // component; any code not listed here falls through to UIComponent.
                    switch (msg.what)
                    {
                    // show remaining counter.
                        case MSG_SHOW_REMAINING_COUNTER:
                    // obj is the count table built on the camera thread, or null for a deferred
                    // show that only re-reveals existing text; the cast is unchecked because
                    // Message.obj is typed as Object.
                    showRemainingCounter((Hashtable<CameraMode, Long>)msg.obj);
                    break;
            
                // hide remaining counter.
                case MSG_HIDE_REMAINING_COUNTER:
                    // Animated hide used for the automatic timeout of an ignorable counter; it
                    // leaves m_RemainingCounterState unchanged.
                    hideRemainingCounter(true);
                    break;
                    
                case MSG_HIDE_UI_TAP_CAPTURE_BUBBLE_TOAST:
                    updateTapCaptureBubbleToast(false, true);
                    break;

                
                case MSG_SHOW_LASERBLOCK_TOAST:
                {
                    // The toast is shown and then turned to the current UI rotation, because
                    // onUIRotationChanged skips this container while it is hidden and its rotation
                    // may be stale.
                    showUI(m_LaserBlockToastContainer, true, true);
                    m_LaserBlockToastContainer.setRotation(getUIRotation());
                    
                    // hide toast after 5 sec
                    sendMessage(this, MSG_HIDE_LASERBLOCK_TOAST, DEFER_LASER_BLOCKED_TOAST_DISPLAY_TIME, true);
                    break;
                }

                    case MSG_HIDE_LASERBLOCK_TOAST:
                {
                            showUI(m_LaserBlockToastContainer, false, true);
                    break;
                }
                                    
                case MSG_HDR_TRIGGERED:
                    showHdrTriggeredIndicator(true);
                    break;
                case MSG_HIDE_HDR_TRIGGERED_INDICATOR:
                    showHdrTriggeredIndicator(false);
                    break;
            
                //hide / shown the ultra pixel indicator
                
                case MSG_ULTRA_PIXEL_INDICATOR:
                    showUltraPixelIndicator(true);
                    break;
                case MSG_HIDE_ULTRA_PIXEL_INDICATOR:
                    showUltraPixelIndicator(false);
                    break;
                case MSG_HIDE_AUDIO_ZOOM_INDICATOR:
                    // The current zoom value is passed only because the signature needs one; a
                    // hide never reads it.
                    showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
                    break;
                case MSG_SHOW_EDGE_SENSOR_MSG_TOAST:
                    showEdgeSensorCoveredUI(true);
                    break;
                case MSG_HIDE_EDGE_SENSOR_MSG_TOAST:
                    showEdgeSensorCoveredUI(false);
                    break;
                default:
                        super.handleMessage(msg);
                        break;
                    }
                }


    // Hide remaining counter.
    private void hideRemainingCounter(boolean animated)
    {
        // check remaining counter container is available in this mode
        if (this.m_RemainingCounterContainer != null)
        {
            // Pending shows, including busy retries, are cancelled so they cannot bring the
            // counter back after this hide, and the pending auto-hide is cancelled because this
            // hide replaces it. The counter state is not touched, so a StaysVisible counter can be
            // restored later by the reopen callbacks.
            removeMessages(MSG_HIDE_REMAINING_COUNTER);
            removeMessages(MSG_SHOW_REMAINING_COUNTER); // cancel all show messages

            // hide remaining counter
            
            this.showUI(this.m_RemainingCounterContainer, false, animated, new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared from the completion callback that showUI receives rather than before
                    // the call, so the shared property turns false only when showUI runs that
                    // callback.
                    isRemainingCounterVisible.setValue(false);
                }
            });
        }
    }

    /**
     * Order matters here: components are fetched first, then views are looked up and sized, then
     * initial layouts are computed before any callback is registered, because the layout helpers
     * and callbacks read the fields filled in along the way, for example m_CaptureModeManager in
     * the indicator layout helpers.
     */
    @Override
    protected void initializeOverride()
    {
        // Call base-class implementation.
        super.initializeOverride();

        // Get components.
        m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
        // Each lookup may return null; the controller-specific callbacks further down are
        // registered only for the controllers that were found.
        m_BubbleToastManager = getUIComponent(IBubbleToastManager.class);
        m_RotationManager = getUIComponent(IUIRotationManager.class);
        m_ZoeController = getUIComponent(IZoeController.class);
        m_PanoramaPlusController = getUIComponent(IPanoramaPlusController.class);
        m_RawPhotoController = getUIComponent(IRawPhotoController.class);
        m_ZoomBar = getUIComponent(IZoomBar.class);
        final ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
        IStorageManager storageManager = getComponent(IStorageManager.class);
        HTCCamera cameraActivity = getCameraActivity();
        cameraActivity.bindProperties(isRemainingCounterVisible, cameraActivity.isRemainingCounterVisible);

        // Find views.
        View baseLayout = cameraActivity.getCaptureUiContainer();
        // The auto-scene indicator is optional in the layout; when present it starts hidden with
        // the current scene as its text, and the scene callback below keeps that text current
        // without changing visibility.
        m_AutoSceneIndicatorContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.auto_scene_indicator_container);
        if (m_AutoSceneIndicatorContainer != null)
        {
            m_AutoSceneIndicator = (TextView)m_AutoSceneIndicatorContainer.findViewById(R.id.auto_scene_indicator);
            m_AutoSceneIndicator.setTextColor(0xFF00FF00); // green
            m_AutoSceneIndicator.setText(getCameraActivity().autoDetectedScene.getValue().toString());
            m_AutoSceneIndicator.setVisibility(View.GONE);
        }
        // Unlike the auto-scene container, these lookups are not null-checked, so the capture
        // layout must contain the mute and remaining-counter views for initialization to succeed.
        m_MuteIndicatorContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.record_without_audio_indicator_container);
        m_MuteIndicator = (ImageView)m_MuteIndicatorContainer.findViewById(R.id.record_without_audio_indicator);
        m_RemainingCounterRotateContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.remaining_counter_rotate_container);
        m_RemainingCounterContainer = m_RemainingCounterRotateContainer.findViewById(R.id.remaining_counter_container);
        m_RemainingCounterPaddingView = m_RemainingCounterContainer.findViewById(R.id.remaining_counter_padding_view1);
        // The padding between the photo and video counters is widened to two margin_m units once
        // here; showRemainingCounter later only toggles its visibility.
        ViewGroup.LayoutParams paddingLayoutParams = m_RemainingCounterPaddingView.getLayoutParams();
        paddingLayoutParams.width = getDimension(R.dimen.margin_m) * 2;
        m_RemainingCounterPaddingView.requestLayout();

        // laser blocked toast
        m_LaserBlockToastContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.laser_blocked_indicator_container);
        TextView laserBlockTipsText = (TextView)baseLayout.findViewById(R.id.laser_blocked_tips_text);
        ViewGroup.MarginLayoutParams laserBlockLayoutParams = (ViewGroup.MarginLayoutParams)laserBlockTipsText.getLayoutParams();
        // The laser, audio-blocked and edge-sensor tip texts all receive the same margins: two
        // margin_l units on each side, three margin_xs on top and two margin_m at the bottom.
        laserBlockLayoutParams.leftMargin = getDimension(R.dimen.margin_l) * 2;
        laserBlockLayoutParams.rightMargin = getDimension(R.dimen.margin_l) * 2;
        laserBlockLayoutParams.topMargin = getDimension(R.dimen.margin_xs) * 3;
        laserBlockLayoutParams.bottomMargin = getDimension(R.dimen.margin_m) * 2;
        laserBlockTipsText.requestLayout();

        // audio sound blocked toast
        m_AudioSoundBlockToastContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.audio_sound_blocked_indicator_container);
        TextView audioSoundBlockTipsText = (TextView)baseLayout.findViewById(R.id.audio_sound_blocked_tips_text);
        ViewGroup.MarginLayoutParams audioSoundBlockLayoutParams = (ViewGroup.MarginLayoutParams)audioSoundBlockTipsText.getLayoutParams();
        audioSoundBlockLayoutParams.leftMargin = getDimension(R.dimen.margin_l) * 2;
        audioSoundBlockLayoutParams.rightMargin = getDimension(R.dimen.margin_l) * 2;
        audioSoundBlockLayoutParams.topMargin = getDimension(R.dimen.margin_xs) * 3;
        audioSoundBlockLayoutParams.bottomMargin = getDimension(R.dimen.margin_m) * 2;
        audioSoundBlockTipsText.requestLayout();

        // edge sensor message toast
        m_EdgeSensorMessageToastContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.edge_sensor_message_indicator_container);
        EdgeSensorTipsText = (TextView)baseLayout.findViewById(R.id.edge_sensor_message_tips_text);
        ViewGroup.MarginLayoutParams edgeSensorLayoutParams = (ViewGroup.MarginLayoutParams)EdgeSensorTipsText.getLayoutParams();
        edgeSensorLayoutParams.leftMargin = getDimension(R.dimen.margin_l) * 2;
        edgeSensorLayoutParams.rightMargin = getDimension(R.dimen.margin_l) * 2;
        edgeSensorLayoutParams.topMargin = getDimension(R.dimen.margin_xs) * 3;
        edgeSensorLayoutParams.bottomMargin = getDimension(R.dimen.margin_m) * 2;
        EdgeSensorTipsText.requestLayout();

        // The HDR, ultra-pixel, surround, hi-res and audio-zoom containers are only found here;
        // their update layout helpers replace the layout params entirely each time they run.
        m_HdrTriggeredContainer = (RelativeLayout)baseLayout.findViewById(R.id.hdr_triggered_indicator_container);
        m_HdrTriggeredIndicator = (ImageView)m_HdrTriggeredContainer.findViewById(R.id.hdr_triggered_indicator);
        m_UltraPixelRotateContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.ultra_pixel_indicator_container);
        m_SurroundSoundContainer = (RelativeLayout)baseLayout.findViewById(R.id.surround_sound_indicator_container);
        m_SurroundSoundIndicator = (ImageView)m_SurroundSoundContainer.findViewById(R.id.surround_sound_indicator);
        m_HiResAduioContainer = (RelativeLayout)baseLayout.findViewById(R.id.camera_icon_hires_audio_container);
        m_HiResAduioIndicator = (ImageView)m_HiResAduioContainer.findViewById(R.id.camera_icon_hires_audio_indicator);
        m_AudioZoomContainer = (RelativeLayout)baseLayout.findViewById(R.id.audio_zoom_indicator_container);
        // The debug controls are wired from the same capture layout, and they become visible only
        // when the debug or tuning flags are on.
        showAutoHdrDebugUI(baseLayout);

        // remaining counters
        CameraStartMode startMode = cameraActivity.getStartMode();
        // Counter views are looked up only for the modes the start mode supports; the other pair
        // stays null and the counter routines check for null before touching them.
        if (startMode.supportsPhotoMode)
        {
            m_PhotoRemainingCounter = (TextView)m_RemainingCounterContainer.findViewById(R.id.photo_remaining_counter_text);
            m_PhotoRemainingCounterImageView = (ImageView)m_RemainingCounterContainer.findViewById(R.id.photo_remaining_counter_icon);
        }
        if (startMode.supportsVideoMode)
        {
            m_VideoRemainingCounter = (TextView)m_RemainingCounterContainer.findViewById(R.id.video_remaining_counter_text);
            m_VideoRemainingCounterImageView = (ImageView)m_RemainingCounterContainer.findViewById(R.id.video_remining_counter_icon);
        }

        // initial layout
        updateRemainingCounterLayout(getUIRotation());
        // Initial placement for the current rotation, so indicators that appear before the first
        // rotation event are already positioned correctly.
        updateHdrTriggeredIndicatorLayout(getUIRotation());
        updateUltraPixelIndicatorLayout(getUIRotation());
        updateSurroundSoundIndicatorLayout(getUIRotation());
        updateHiResAudioIndicatorLayout(getUIRotation());

        // camera mode / camera type changes
        PropertyChangedCallback modeChangedCallback = new PropertyChangedCallback()
        {
            // A camera-mode switch clears the mode-specific indicators at once, without animation;
            // entering Video also closes the tap-to-capture bubble, which
            // updateTapCaptureBubbleToast never shows in Video mode.
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
            {
                setIndicatorVisibility(m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, false);
                setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, false);
                hideRemainingCounter(false);
                showHdrTriggeredIndicator(false);
                if (e.newValue.equals(CameraMode.Video))
                {
                    updateTapCaptureBubbleToast(false, true);
                }
            }
        };
        // Same clearing as a camera-mode switch, plus the tap-to-capture bubble is always closed;
        // switching to the front camera also re-arms the one-time hint so it can appear for that
        // camera.
        PropertyChangedCallback<CameraType> typeChangedCallback = new PropertyChangedCallback<CameraType>()
        {
            @Override
            public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
            {
                updateTapCaptureBubbleToast(false, true);
                if (e.newValue == CameraType.Front)
                {
                    m_Is1stTapCaptureToastShown = false;
                }
                setIndicatorVisibility(m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, false);
                setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, false);
                hideRemainingCounter(false);
                showHdrTriggeredIndicator(false);
            }
        };
        cameraActivity.autoDetectedScene.addChangedCallback(new PropertyChangedCallback<AutoDetectedScene>()
        {
            @Override
            public void onPropertyChanged(Property<AutoDetectedScene> property, PropertyChangedEventArgs<AutoDetectedScene> e)
            {
                if (m_AutoSceneIndicator != null)
                {
                    m_AutoSceneIndicator.setText(e.newValue.toString());
                }
            }
        });
        cameraActivity.cameraMode.addChangedCallback(modeChangedCallback);
        cameraActivity.cameraType.addChangedCallback(typeChangedCallback);
        // The effect panel hides the timer, mute and counter while it opens and restores them when
        // closed; the counter returns without a recount, and only if it had been judged
        // StaysVisible.
        cameraActivity.effectPanelState.addChangedCallback(new PropertyChangedCallback<UIState>()
        {
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
            {
                switch (e.newValue)
                {
                    case Closed:
                        showIndicators();
                        if (m_RemainingCounterState == RemainingCounterState.StaysVisible)
                        {
                            showRemainingCounter(false);
                        }
                        break;
                    case Opening:
                        setIndicatorVisibility(m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, false);
                        setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, false);
                        hideRemainingCounter(false);
                        break;
                    default:
                        break;
                }
            }
        });
        // Acts when the elapsed count reaches 1: the mute indicator is refreshed and then hidden
        // and shown again, which re-measures its container and applies the margins
        // updateMuteIndicator picks for the current recording state.
        cameraActivity.elapsedRecordingSeconds.addChangedCallback(new PropertyChangedCallback<Long>()
        {
            @Override
            public void onPropertyChanged(Property<Long> property, PropertyChangedEventArgs<Long> e)
            {
                if (e.newValue.longValue() == 1L)
                {
                    updateSelfTimerIndicator();
                    showUI(getBaseLayout(), true, false);
                    updateMuteIndicator();
                    setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, false);
                    setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, true);
                }
            }
        });
        // When a dialog closes, the tap-to-capture hint gets another chance if it has not been
        // shown yet.
        cameraActivity.hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (!e.newValue && !m_Is1stTapCaptureToastShown)
                {
                    updateTapCaptureBubbleToast(true, true);
                }
            }
        });
        // A popup bubble hides the counter; when the popup closes the tap hint may be shown once,
        // and a StaysVisible counter is restored from its existing text.
        cameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (e.newValue)
                {
                    hideRemainingCounter(false);
                }
                else
                {
                    if (!m_Is1stTapCaptureToastShown)
                    {
                        updateTapCaptureBubbleToast(true, true);
                    }
                    if (m_RemainingCounterState == RemainingCounterState.StaysVisible)
                    {
                        showRemainingCounter(false);
                    }
                }
            }
        });
        // Pausing hides every transient indicator and toast handled here and resets the latches
        // below, so after resume the tap hint, laser toast, HDR flag, ultra-pixel hint and counter
        // thresholds are evaluated afresh.
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (e.newValue)
                {
                    hideRemainingCounter(false);
                    showHdrTriggeredIndicator(false);
                    showSurroundSoundIndicator(false);
                    showHiResAudioIndicator(false);
                    updateTapCaptureBubbleToast(false, true);
                    showEdgeSensorCoveredUI(false);
                    // A visible audio-blocked toast counts as seen: the setting that allows it is
                    // turned off, so it is not offered again.
                    if (m_AudioSoundBlockToastContainer.getVisibility() == View.VISIBLE)
                    {
                        showAudioSoundCoveredUI(false);
                        getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioSoundBlockShownEnabled.setValue(false);
                    }
                    m_Is1stTapCaptureToastShown = false;
                    m_RemainingCounterState = RemainingCounterState.Initial;
                    m_LaserBlockToastShown = false;
                    m_IsHdrTriggeredIndicatorShowed = false;
                    m_IsUltraPixelIndicatorIgnored = false;
                }
            }
        });
        // Reopening the capture UI restores indicators only while the activity is running and
        // preview is live; closing it hides the bubble, counter and base layout without animation.
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (e.newValue)
                {
                    HTCCamera cameraActivity = getCameraActivity();
                    if (!cameraActivity.isActivityPaused.getValue() && cameraActivity.isPreviewStarted.getValue())
                    {
                        if (!m_Is1stTapCaptureToastShown)
                        {
                            updateTapCaptureBubbleToast(true, true);
                        }
                        updateSelfTimerIndicator();
                        updateMuteIndicator();
                        showUI(getBaseLayout(), true, true);
                        if (m_RemainingCounterState == RemainingCounterState.StaysVisible)
                        {
                            showRemainingCounter(false);
                        }
                    }
                }
                else
                {
                    updateTapCaptureBubbleToast(false, true);
                    hideRemainingCounter(false);
                    showUI(getBaseLayout(), false, false);
                }
            }
        });
        // The bubble is closed as soon as a camera switch begins; updateTapCaptureBubbleToast also
        // refuses to show it for the front camera while the switch is in progress.
        cameraActivity.isSwitchingCamera.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (e.newValue)
                {
                    updateTapCaptureBubbleToast(false, true);
                }
            }
        });
        // One of three listeners on captureMode: this one re-arms the tap hint and makes the next
        // zoom change only re-arm the audio-zoom flag rather than show the dots.
        if (captureModeManager != null)
        {
            captureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
            {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    m_Is1stTapCaptureToastShown = false;
                    m_IsAudioZoomIndicatorShown = false;
                }
            });
        }

        // preview started
        legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true)
        {
            // Runs when isPreviewStarted becomes true and sets up the indicators for the new
            // preview: counters are recounted, the tap hint is offered once, the ultra-pixel hint
            // is evaluated for Photo mode, and surround or hi-res audio is chosen from the HD
            // audio setting.
            @Override
            protected void onEnter()
            {
                updateSelfTimerIndicator();
                updateMuteIndicator();
                showUI(getBaseLayout(), true, true);
                showIndicators();
                showRemainingCounter(true);
                if (!m_Is1stTapCaptureToastShown)
                {
                    updateTapCaptureBubbleToast(true, true);
                }

                // ultra pixel indicator
                ICaptureResolutionManager resolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
                if (resolutionManager != null)
                {
                    // The ultra-pixel decision uses the camera type and current photo resolution;
                    // outside Photo mode isNeededToShow stays false and the call hides the hint.
                    boolean isNeededToShow = false;
                    if (getCameraMode() == CameraMode.Photo)
                    {
                        isNeededToShow = DisplayDevice.isUltraPixelResolution(getCameraType(), resolutionManager.photoResolution.getValue());
                    }
                    showUltraPixelIndicator(isNeededToShow);
                }

                // surround sound / hi-res audio indicators
                ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                CameraSettings settings = getSettings();
                if (captureModeManager != null)
                {
                    // Surround and hi-res badges are mutually exclusive: both require one of the
                    // three video capture modes, surround when HD audio recording is off and
                    // hi-res when it is on.
                    if (!settings.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                            && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                    {
                        showSurroundSoundIndicator(true);
                    }
                    else
                    {
                        showSurroundSoundIndicator(false);
                    }
                    if (settings.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                            && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                    {
                        showHiResAudioIndicator(true);
                    }
                    else
                    {
                        showHiResAudioIndicator(false);
                    }
                }
                // The audio-zoom dots are hidden at preview start; only later zoom changes can
                // show them.
                showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
                // Offers the edge-sensor tip; showEdgeSensorCoveredUI does nothing unless the
                // launch intent carries the edge-sensor extra.
                showEdgeSensorCoveredUI(true);

                // audio sound blocked toast
                IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
                // The audio-blocked toast needs 3D audio support, its setting still enabled and
                // the main camera video capture mode at once.
                if (mAudioManager != null && m_CaptureModeManager != null && mAudioManager.is3DAudioSupported()
                        && getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioSoundBlockShownEnabled.getValue()
                        && captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode)
                {
                    showAudioSoundCoveredUI(true);
                }
            }
        });
        // When recording is stopping, the timer, mute icon and counter disappear without animation
        // and the audio-zoom dots are removed.
        legacyTriggers.add(new Trigger(cameraActivity.recordingState, RecordingState.Stopping)
        {
            @Override
            protected void onEnter()
            {
                setIndicatorVisibility(m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, false);
                setIndicatorVisibility(m_MuteIndicatorContainer, m_MuteIndicator, false);
                hideRemainingCounter(false);
                showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
            }
        });
        // At recording start the surround and hi-res badges and the audio-zoom dots are hidden.
        legacyTriggers.add(new Trigger(cameraActivity.recordingState, RecordingState.Starting)
        {
            @Override
            protected void onEnter()
            {
                showSurroundSoundIndicator(false);
                showHiResAudioIndicator(false);
                showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
            }
        });
        // While a picture is being taken, the counter is hidden only when m_ZoeController reports
        // active; the ultra-pixel hint is posted to hide immediately in every case.
        legacyTriggers.add(new Trigger(cameraActivity.takingPictureState, TakingPictureState.TakingPicture)
        {
            @Override
            protected void onEnter()
            {
                if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue())
                {
                    hideRemainingCounter(false);
                }
                sendMessage(IndicatorsUI.this, MSG_HIDE_ULTRA_PIXEL_INDICATOR, 0L, true);
            }
        });
        new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                updateMuteIndicator();
            }
        };

        // mute indicator
        IEffectManager effectManager = getUIComponent(IEffectManager.class);
        // The mute icon is refreshed whenever the video scene changes, since updateMuteIndicator
        // reads the current video scene.
        if (effectManager != null)
        {
            effectManager.currentVideoScene.addChangedCallback(new PropertyChangedCallback<EffectBase>()
            {
                @Override
                public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e)
                {
                    updateMuteIndicator();
                }
            });
        }
        // The record-with-audio setting is watched only when the feature allows choosing it;
        // otherwise updateMuteIndicator treats audio as always recorded.
        if (FeatureConfig.canSelectRecordWithAudio())
        {
            dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.RecordWithAudio")
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
                {
                    updateMuteIndicator();
                }
            });
        }

        // resolution changes
        final PropertyChangedCallback<Resolution> resolutionChangedCallback = new PropertyChangedCallback<Resolution>()
        {
            // Changes where either side is null are ignored, which skips the first assignment. A
            // real resolution change is posted through invokeAsync, resets the counter state to
            // Initial, recounts, and re-evaluates the surround and hi-res badges with the same
            // rule as at preview start.
            @Override
            public void onPropertyChanged(Property<Resolution> property, PropertyChangedEventArgs<Resolution> e)
            {
                if (e.oldValue != null && e.newValue != null)
                {
                    invokeAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_RemainingCounterState = RemainingCounterState.Initial;
                            showRemainingCounter(true);
                            ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                            CameraSettings settings = getSettings();
                            if (captureModeManager != null)
                            {
                                if (!settings.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                                        && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                                        || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                                        || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                                {
                                    showSurroundSoundIndicator(true);
                                }
                                else
                                {
                                    showSurroundSoundIndicator(false);
                                }
                                if (settings.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                                        && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                                        || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                                        || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                                {
                                    showHiResAudioIndicator(true);
                                }
                                else
                                {
                                    showHiResAudioIndicator(false);
                                }
                            }
                        }
                    });
                }
            }
        };

        // tap to capture toast resets
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL,
                new com.htc.camera2.base.PropertyChangedCallback<Duration>()
        {
            // A new self-timer interval re-arms the one-time tap hint, whose text depends on
            // whether a self timer is set.
            @Override
            public void onPropertyChanged(Object object, PropertyKey<Duration> propertyKey, PropertyChangeEventArgs<Duration> e)
            {
                m_Is1stTapCaptureToastShown = false;
            }
        });
        dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsFrontTapToCaptureEnabled")
        {
            @Override
            protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                m_Is1stTapCaptureToastShown = false;
            }
        });
        // The resolution manager is a camera-thread component, so its callbacks are attached from
        // a runnable on the camera thread; without the manager only a warning is logged and
        // resolution changes trigger no recount.
        getCameraThread().invokeAsync(new Runnable()
        {
            @Override
            public void run()
            {
                ICaptureResolutionManager resolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
                if (resolutionManager != null)
                {
                    resolutionManager.photoResolution.addChangedCallback(resolutionChangedCallback);
                    resolutionManager.videoResolution.addChangedCallback(resolutionChangedCallback);
                }
                else
                {
                    LOG.W(TAG, "No ICaptureResolutionManager interface");
                }
            }
        });

        // remaining counter refreshes
        if (m_ZoeController != null)
        {
            // With the prefer-Zoe-scene feature, leaving the active state while a ZoeScene is
            // current keeps the counter state; every other change resets it to Initial. The
            // recount is skipped while a camera or camera-mode switch is in progress.
            m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    if (FeatureConfig.isPreferZoeScene())
                    {
                        IEffectManager effectManager = getUIComponent(IEffectManager.class);
                        EffectBase currentScene;
                        if (effectManager != null)
                        {
                            currentScene = effectManager.currentScene.getValue();
                        }
                        else
                        {
                            currentScene = null;
                        }
                        if (currentScene == null || !(currentScene instanceof ZoeScene) || m_ZoeController.isZoeActive.getValue())
                        {
                            m_RemainingCounterState = RemainingCounterState.Initial;
                        }
                    }
                    else
                    {
                        m_RemainingCounterState = RemainingCounterState.Initial;
                    }
                    if (!getCameraActivity().isSwitchingCamera.getValue() && !getCameraActivity().isSwitchingCameraMode.getValue())
                    {
                        showRemainingCounter(true);
                    }
                }
            });
        }
        // Panorama and pro-photo changes recount without resetting the state, so an Ignorable
        // counter stays hidden unless the new count turns out low.
        if (m_PanoramaPlusController != null)
        {
            m_PanoramaPlusController.isPanoramaPlusActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    showRemainingCounter(true);
                }
            });
        }
        if (m_RawPhotoController != null)
        {
            m_RawPhotoController.addPropertyChangedCallback(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE,
                    new com.htc.camera2.base.PropertyChangedCallback<ProPhotoType>()
            {
                @Override
                public void onPropertyChanged(Object object, PropertyKey<ProPhotoType> propertyKey, PropertyChangeEventArgs<ProPhotoType> e)
                {
                    showRemainingCounter(true);
                }
            });
        }
        if (m_CaptureModeManager != null)
        {
            // Main capture-mode listener: it resets the counter to Initial, recounts unless a
            // switch is in progress, hides the surround badge and lets the ultra-pixel hint appear
            // again.
            m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
            {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    m_RemainingCounterState = RemainingCounterState.Initial;
                    if (!getCameraActivity().isSwitchingCamera.getValue() && !getCameraActivity().isSwitchingCameraMode.getValue())
                    {
                        showRemainingCounter(true);
                    }
                    showSurroundSoundIndicator(false);
                    m_IsUltraPixelIndicatorIgnored = false;
                }
            });
        }
        if (m_ZoomBar != null)
        {
            // The counter is hidden while the zoom bar is opening or open and restored on close
            // only when StaysVisible.
            m_ZoomBar.zoomBarState.addChangedCallback(new PropertyChangedCallback<UIState>()
            {
                @Override
                public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
                {
                    switch (e.newValue)
                    {
                        case Closed:
                            if (m_RemainingCounterState == RemainingCounterState.StaysVisible)
                            {
                                showRemainingCounter(false);
                            }
                            break;
                        case Opening:
                        case Opened:
                            hideRemainingCounter(false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        if (storageManager != null)
        {
            storageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE,
                    new com.htc.camera2.base.PropertyChangedCallback<IStorage>()
            {
                @Override
                public void onPropertyChanged(Object object, PropertyKey<IStorage> propertyKey, PropertyChangeEventArgs<IStorage> e)
                {
                    // The recount after a storage change waits 700 ms and starts from Initial.
                    invokeAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_RemainingCounterState = RemainingCounterState.Initial;
                            showRemainingCounter(true);
                        }
                    }, 700L);
                }
            });
        }
        cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>()
        {
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
            {
                // Any settings-menu state other than Closed hides the counter; the tap hint is
                // closed on Opening and offered again on Closed without the one-time check used by
                // the other callbacks.
                if (e.newValue != UIState.Closed)
                {
                    hideRemainingCounter(false);
                }
                if (e.newValue == UIState.Opening)
                {
                    updateTapCaptureBubbleToast(false, true);
                }
                else if (e.newValue == UIState.Closed)
                {
                    updateTapCaptureBubbleToast(true, true);
                }
            }
        });

        // laser blocked toast
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,
                new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
        {
            // Any change of the touch-on-screen property dismisses a visible laser toast with no
            // extra delay.
            @Override
            public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                if (m_LaserBlockToastContainer != null && m_LaserBlockToastContainer.getVisibility() == View.VISIBLE)
                {
                    showLaserCoveredUI(false, 0);
                }
            }
        });
        cameraActivity.isLaserChanged.addChangedCallback(new PropertyChangedCallback()
        {
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
            {
                // A laser change to true offers the toast, which is shown at most once per resume;
                // a change back hides a visible toast 1000 ms later.
                if ((Boolean)e.newValue)
                {
                    showLaserCoveredUI(true, 1000);
                }
                else if (m_LaserBlockToastContainer != null && m_LaserBlockToastContainer.getVisibility() == View.VISIBLE)
                {
                    showLaserCoveredUI(false, 1000);
                }
            }
        });

        // ultra pixel indicator
        cameraActivity.resolutionSelectedEvent.addHandler(new EventHandler<OneValueEventArgs<Resolution>>()
        {
            @Override
            public void onEventReceived(Event<OneValueEventArgs<Resolution>> event, Object sender, OneValueEventArgs<Resolution> e)
            {
                // Selecting a resolution re-arms the ultra-pixel hint, then shows it if the new
                // resolution is ultra-pixel for the current camera in Photo mode, or hides it
                // otherwise.
                m_IsUltraPixelIndicatorIgnored = false;
                boolean isNeededToShow = false;
                if (getCameraMode() == CameraMode.Photo)
                {
                    isNeededToShow = DisplayDevice.isUltraPixelResolution(getCameraType(), e.value);
                }
                showUltraPixelIndicator(isNeededToShow);
            }
        });

        // surround sound / hi-res audio indicators
        dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsHdAudioRecordingEnabled")
        {
            @Override
            protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                if (captureModeManager != null)
                {
                    // Same surround and hi-res rule as at preview start, but using the new setting
                    // value from the event instead of reading the setting again.
                    if (!e.newValue
                            && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                    {
                        showSurroundSoundIndicator(true);
                    }
                    else
                    {
                        showSurroundSoundIndicator(false);
                    }
                    if (e.newValue
                            && (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof MainVideoCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof FrontCameraVideoCaptureMode))
                    {
                        showHiResAudioIndicator(true);
                    }
                    else
                    {
                        showHiResAudioIndicator(false);
                    }
                }
            }
        });

        // audio zoom indicator
        cameraActivity.zoomValue.addChangedCallback(new PropertyChangedCallback<Integer>()
        {
            @Override
            public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e)
            {
                ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                if (captureModeManager != null)
                {
                    // Dots appear only in the main camera video capture mode with audio zoom
                    // enabled and HD audio off. Any other zoom change, including the first one
                    // after a capture-mode switch, only sets m_IsAudioZoomIndicatorShown back to
                    // true.
                    if (captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode
                            && m_IsAudioZoomIndicatorShown
                            && getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue()
                            && !getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED))
                    {
                        showAudioZoomIndicator(true, e.newValue);
                    }
                    else
                    {
                        m_IsAudioZoomIndicatorShown = true;
                    }
                }
            }
        });
        cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
                if (mAudioManager != null)
                {
                    // Turning audio zoom off sends level 0 to the audio manager and hides the
                    // dots; turning it on sends the current zoom scaled to 0..256 and also hides
                    // the dots until the next zoom change.
                    if (!getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue())
                    {
                        mAudioManager.setParameters("HTC_camera_zoom_level=0");
                        LOG.V(TAG, "Set audio zoom parameter HTC_camera_zoom_level=0");
                        showAudioZoomIndicator(false, 0);
                    }
                    else
                    {
                        // map zoom value to 0 ~ 256
                        int value = (int)Math.round((double)getCameraActivity().zoomValue.getValue().intValue()
                                / getCameraActivity().zoomRange.getValue().maximum.intValue() * 256.0);
                        // Example: zoom 30 with a maximum of 60 gives round(0.5 × 256) = 128, and
                        // zoom at its maximum gives 256.
                        mAudioManager.setParameters("HTC_camera_zoom_level=" + Integer.toString(value));
                        LOG.V(TAG, "Set audio zoom parameter HTC_camera_zoom_level=" + Integer.toString(value));
                        showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
                    }
                }
            }
        });
        // A touch-focus start hides the dots if they are visible; the check is posted through
        // invokeAsync because the handler is registered with a camera-thread component.
        final EventHandler<AutoFocusEventArgs> focusEventHandler = new EventHandler<AutoFocusEventArgs>()
        {
            @Override
            public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e)
            {
                if (e.focusMode == AutoFocusMode.Touch)
                {
                    invokeAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (m_AudioZoomContainer.getVisibility() == View.VISIBLE)
                            {
                                showAudioZoomIndicator(false, getCameraActivity().zoomValue.getValue());
                            }
                        }
                    });
                }
            }
        };
        final IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
        getCameraThread().invokeAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // The focus handler is attached only with 3D audio support, since
                // showAudioZoomIndicator never shows the dots without it.
                if (mAudioManager.is3DAudioSupported())
                {
                    IAutoFocusController afController = getCameraThreadComponent(IAutoFocusController.class);
                    if (afController != null)
                    {
                        afController.autoFocusStartingEvent.addHandler(focusEventHandler);
                    }
                }
            }
        });

        // audio sound blocked toast
        if (mAudioManager != null && m_CaptureModeManager != null && mAudioManager.is3DAudioSupported())
        {
            // Third captureMode listener: with 3D audio, switching into the main camera video mode
            // shows the audio-blocked toast again while its setting is still enabled.
            m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
            {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                    if (captureModeManager != null
                            && getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioSoundBlockShownEnabled.getValue()
                            && captureModeManager.captureMode.getValue() instanceof MainCameraVideoCaptureMode)
                    {
                        showAudioSoundCoveredUI(true);
                    }
                }
            });
        }
        // A touch dismisses a visible audio-blocked toast and turns off its setting, so the toast
        // lasts at most until the first touch while it is up.
        if (mAudioManager.is3DAudioSupported())
        {
            cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,
                    new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
                {
                    if (m_AudioSoundBlockToastContainer.getVisibility() == View.VISIBLE)
                    {
                        showAudioSoundCoveredUI(false);
                        getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioSoundBlockShownEnabled.setValue(false);
                    }
                }
            });
        }

        // edge sensor message toast
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,
                new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                // Same pattern for the edge-sensor tip: a touch hides a visible tip and turns off
                // its setting.
                if (m_EdgeSensorMessageToastContainer.getVisibility() == View.VISIBLE)
                {
                    showEdgeSensorCoveredUI(false);
                    getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isEdgeSensorMessageShownEnabled.setValue(false);
                }
            }
        });
    }

    /**
     * During a fake rotation the indicators are laid out for fakeRotation, and on exit they are
     * laid out for the real uiRotation again; when both are equal nothing moves.
     */
    @Override
    protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation uiRotation)
    {
        if (fakeRotation != uiRotation)
        {
            onUIRotationChanged(uiRotation, fakeRotation);
        }
    }

    @Override
    protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation uiRotation)
    {
        if (fakeRotation != uiRotation)
        {
            onUIRotationChanged(fakeRotation, uiRotation);
        }
    }

    /**
     * Only visible indicators are re-laid out; hidden ones get their layout from their show path
     * when they next appear. The counter and ultra-pixel hint fade through
     * showAlphaRotateAnimation, whose callback applies the layout for the rotation it receives.
     */
    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation uiRotation)
    {
        // The timer and mute icons go through rotateIndicator, which updates them even while
        // hidden.
        rotateIndicator(m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, uiRotation);
        rotateIndicator(m_MuteIndicatorContainer, m_MuteIndicator, uiRotation);
        if (m_AutoSceneIndicatorContainer != null && m_AutoSceneIndicatorContainer.getVisibility() == View.VISIBLE)
        {
            m_AutoSceneIndicatorContainer.setRotation(uiRotation);
        }
        if (m_RemainingCounterContainer != null && m_RemainingCounterContainer.getVisibility() == View.VISIBLE)
        {
            // The counter layout is rebuilt inside the animation callback rather than before it,
            // so the new placement is applied with the rotation the animation passes.
            showAlphaRotateAnimation(m_RemainingCounterContainer, uiRotation, new AlphaRotateAnimationCallback()
            {
                @Override
                public void rotate(View view, UIRotation rotation)
                {
                    updateRemainingCounterLayout(rotation);
                }
            });
        }
        if (m_LaserBlockToastContainer != null && m_LaserBlockToastContainer.getVisibility() == View.VISIBLE)
        {
            m_LaserBlockToastContainer.setRotation(uiRotation);
        }
        if (m_HdrTriggeredContainer != null && m_HdrTriggeredContainer.getVisibility() == View.VISIBLE)
        {
            updateHdrTriggeredIndicatorLayout(uiRotation);
        }
        if (m_UltraPixelRotateContainer != null && m_UltraPixelRotateContainer.getVisibility() == View.VISIBLE)
        {
            showAlphaRotateAnimation(m_UltraPixelRotateContainer, uiRotation, new AlphaRotateAnimationCallback()
            {
                @Override
                public void rotate(View view, UIRotation rotation)
                {
                    updateUltraPixelIndicatorLayout(rotation);
                }
            });
        }
        if (m_SurroundSoundContainer != null && m_SurroundSoundContainer.getVisibility() == View.VISIBLE)
        {
            updateSurroundSoundIndicatorLayout(uiRotation);
        }
        if (m_HiResAduioContainer != null && m_HiResAduioContainer.getVisibility() == View.VISIBLE)
        {
            updateHiResAudioIndicatorLayout(uiRotation);
        }
        if (m_AudioZoomContainer != null && m_AudioZoomContainer.getVisibility() == View.VISIBLE)
        {
            updateAudioZoomIndicatorLayout(getCameraActivity().zoomValue.getValue(), uiRotation);
        }
        if (m_AudioSoundBlockToastContainer != null && m_AudioSoundBlockToastContainer.getVisibility() == View.VISIBLE)
        {
            m_AudioSoundBlockToastContainer.setRotation(uiRotation);
        }
        if (m_EdgeSensorMessageToastContainer != null && m_EdgeSensorMessageToastContainer.getVisibility() == View.VISIBLE)
        {
            m_EdgeSensorMessageToastContainer.setRotation(uiRotation);
        }
    }

    // Rotate indicator.
    private void rotateIndicator(final RotateRelativeLayout container, final ImageView imageView, UIRotation uiRotation)
    {
        // A hidden indicator is resized and rotated directly; a visible one is animated, and its
        // size and rotation are applied inside the callback with the rotation that callback
        // receives.
        if (container == null)
        {
            return;
        }

        if (container.getVisibility() != View.VISIBLE)
        {
            // hide
            updateIndicatorOrientation(container, imageView, uiRotation);
        }
        else
        {
            // show
            showAlphaRotateAnimation(container, uiRotation, new AlphaRotateAnimationCallback()
            {

                @Override
                public void rotate(View view, UIRotation rotation)
                {
                    updateIndicatorOrientation(container, imageView, rotation);
                }
            });
        }
    }


    // Set indicator visibility
    private void setIndicatorVisibility(RotateRelativeLayout container, ImageView imageView, boolean show)
    {
        if (container == null)
        {
            return;
        }

        // Orientation is applied before showing so the container already has its swapped size for
        // the current rotation; hiding skips it. The show flag also selects animation, so showing
        // is animated and hiding is instant.
        if (show)
        {
            updateIndicatorOrientation(container, imageView, getUIRotation());
        }

        showUI(container, show, show);
    }


    // Show indicators.
    private void showIndicators()
    {
        // The timer and mute icons are shown only when the activity is running, the effect panel
        // is closed and preview has started; otherwise the call returns without changing anything.
        HTCCamera cameraActivity = getCameraActivity();
        if (cameraActivity.isActivityPaused.getValue())
        {
            return;
        }

        if(!cameraActivity.effectPanelState.isValueEquals(UIState.Closed))
            return;
        
        if (!cameraActivity.isPreviewStarted.getValue().booleanValue())
            return;
        
        // Basic indicators.
        setIndicatorVisibility(this.m_SelfTimerIndicatorContainer, m_SelfTimerIndicator, true);
        setIndicatorVisibility(this.m_MuteIndicatorContainer, m_MuteIndicator, true);

    }

    // Public methods.
    // Show or hide HDR triggered indicator.
    public void showHdrTriggeredIndicator(boolean show)
    {
        LOG.V(this.TAG, "showHdrTriggeredIndicator(): " + show);
        if (m_HdrTriggeredContainer != null)
        {
            this.m_IsHdrTriggeredIndicatorShowed = show;

            if (show)
            {
                // update indicator position
                this.updateHdrTriggeredIndicatorLayout(getUIRotation());

                // show indicator
                this.removeMessages(IndicatorsUI.this, MSG_HIDE_HDR_TRIGGERED_INDICATOR);
                // Pending show and hide messages are cancelled first, so the new hide fires
                // HDR_TRIGGERED_TOAST_DISPLAY_TIME after the latest trigger instead of after an
                // earlier one.
                this.removeMessages(IndicatorsUI.this, MSG_HDR_TRIGGERED);
                this.sendMessage(IndicatorsUI.this, MSG_HIDE_HDR_TRIGGERED_INDICATOR, IndicatorsUI.HDR_TRIGGERED_TOAST_DISPLAY_TIME);
            }
            // Shown and hidden without animation, unlike the ultra-pixel hint and the counter.
            this.showUI(m_HdrTriggeredContainer, show,false);
        }
    }

    /**
     * Reports the last state requested through showHdrTriggeredIndicator while the container
     * exists; pause resets it to false.
     */
    public boolean isHdrTriggeredIndicatorShowed()
    {
        return this.m_IsHdrTriggeredIndicatorShowed;
    }

    // Show or hide U P indicator.
    public void showUltraPixelIndicator(boolean show)
    {
        // While the hint is latched, repeated shows do not show the view again; they only restart
        // the 2000 ms hide. Example: a resolution pick shows the hint and latches it, and the next
        // preview start with the same resolution only reschedules the hide.
        LOG.V(this.TAG, String.format("showUltraPixelIndicator(%s) - m_IsUltraPixelIndicatorIgnored: %s", show, this.m_IsUltraPixelIndicatorIgnored));
        if (m_UltraPixelRotateContainer != null)
        {
            m_IsUltraPixelIndicatorShowed = show;

            if (show)
            {
                // Update indicator position
                this.updateUltraPixelIndicatorLayout(getUIRotation());

                // Show indicator
                this.removeMessages(IndicatorsUI.this, MSG_HIDE_ULTRA_PIXEL_INDICATOR);
                this.removeMessages(IndicatorsUI.this, MSG_ULTRA_PIXEL_INDICATOR);
                if(!this.m_IsUltraPixelIndicatorIgnored)
                {
                    showUI(m_UltraPixelRotateContainer, true, true);
                    this.m_IsUltraPixelIndicatorIgnored = true;
                }
                this.sendMessage(IndicatorsUI.this, MSG_HIDE_ULTRA_PIXEL_INDICATOR, IndicatorsUI.ULTRA_PIXEL_TOAST_DISPLAY_TIME, true);
            }
            else
            {
                showUI(m_UltraPixelRotateContainer, false, true);
            }
        }
    }

    // Show or hide surround sound indicator.
    public void showSurroundSoundIndicator(boolean show)
    {
        // The service start mode forces a hide whatever was requested; without 3D audio support
        // the call only logs and leaves the badge as it was.
        boolean isShow = show;
        CameraStartMode sstartMode = getCameraActivity().getStartMode();
        if (sstartMode.isServiceMode)
        {
            LOG.V(this.TAG, "showSurroundSoundIndicator(): isServiceMode and don't show indicator");
            isShow = false;
        }

        IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
        if (this.m_SurroundSoundContainer != null && mAudioManager != null)
        {
            if (mAudioManager.is3DAudioSupported())
            {
                LOG.V(this.TAG, "showSurroundSoundIndicator(): " + isShow);
                if (isShow)
                {
                    // update indicator position
                    this.updateSurroundSoundIndicatorLayout(getUIRotation());

                    showUI(m_SurroundSoundContainer, true, false);
                }
                else
                {
                    showUI(m_SurroundSoundContainer, false, false);
                }
            }
            else
            {
                LOG.V(this.TAG, "showSurroundSoundIndicator(): Not support surround sound");
            }
        }
    }

    /**
     * Same rules as the surround badge, applied to the hi-res badge: service mode forces a hide,
     * and without 3D audio support the badge is left unchanged.
     */
    public void showHiResAudioIndicator(boolean show)
    {
        boolean isShow = show;
        CameraStartMode sstartMode = getCameraActivity().getStartMode();
        if (sstartMode.isServiceMode)
        {
            LOG.V(this.TAG, "showSurroundSoundIndicator(): isServiceMode and don't show indicator");
            isShow = false;
        }

        IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
        if (this.m_HiResAduioContainer != null && mAudioManager != null)
        {
            if (mAudioManager.is3DAudioSupported())
            {
                LOG.V(this.TAG, "showHiResAudioIndicator(): " + isShow);
                if (isShow)
                {
                    // update indicator position
                    this.updateHiResAudioIndicatorLayout(getUIRotation());

                    showUI(m_HiResAduioContainer, true, false);
                }
                else
                {
                    showUI(m_HiResAduioContainer, false, false);
                }
            }
            else
            {
                LOG.V(this.TAG, "showHiResAudioIndicator(): Not support hi-res audio");
            }
        }
    }

    private void showAudioZoomIndicator(boolean show, int value)
    {
    	// Audio zoom needs both 3D audio support and the hardware audio-zoom parameter reading
    	// "1"; otherwise the call only logs and leaves the dots as they were.
    	IAudioManager mAudioManager = getCameraThreadComponent(IAudioManager.class);
        if (this.m_AudioZoomContainer != null && mAudioManager != null)
        {
        	if (mAudioManager.is3DAudioSupported() && mAudioManager.getParameters("htc.audio.hw.audio_zoom").equals("1"))
            {
                LOG.V(this.TAG, "showAudioZoomIndicator(): " + show);
                if (show)
                {
                    // update indicator position 
                    this.updateAudioZoomIndicatorLayout(value, getUIRotation());
                    // Each show rebuilds the dots for the given value and restarts the 2000 ms
                    // hide, so the dots stay up while zoom keeps changing.
                    removeMessages(MSG_HIDE_AUDIO_ZOOM_INDICATOR);
                    this.sendMessage(IndicatorsUI.this, MSG_HIDE_AUDIO_ZOOM_INDICATOR, IndicatorsUI.AUDIO_ZOOM_TOAST_DISPLAY_TIME);
                    showUI(m_AudioZoomContainer, true, true);
                }
                else
                {
                    showUI(m_AudioZoomContainer, false, true);
                }
            }
            else
            {
                LOG.V(this.TAG, "showAudioZoomIndicator(): Not support audio zoom");
            }
        
        }
    }

    /**
     * Assigned in initializeOverride and read by the pause, touch and rotation handlers as well as
     * by showAudioSoundCoveredUI.
     */
    private RotateRelativeLayout m_AudioSoundBlockToastContainer;
    private void showAudioSoundCoveredUI(boolean show)
    {
        LOG.V(this.TAG, "showAudioSoundCoveredUI(): " + show);

        if (m_AudioSoundBlockToastContainer != null)
        {
            // Rotation is applied on every call, so a toast shown after hidden rotations picks up
            // the current orientation.
            m_AudioSoundBlockToastContainer.setRotation(getUIRotation());
            showUI(m_AudioSoundBlockToastContainer, show, true);
        }
    }

    /**
     * Acts only for an edge-sensor launch. A show picks the advanced or simple tip, displays it
     * the first time for that mode and records a preference so later launches skip it; a hide goes
     * to the else branch, which rotates and hides the container.
     */
    private void showEdgeSensorCoveredUI(boolean show)
    {
        LOG.V(this.TAG, "showEdgeSensorCoveredUI(): " + show);
        if(isLaunchedByEdgeSensor())
        {
            if(isEdgeSensorAdvancedMode())
            {
                EdgeSensorTipsText.setText(R.string.edge_sensor_advanced_mode_tips);
                if (m_EdgeSensorMessageToastContainer != null && show)
                {
                    // The preference key is separate for each mode, so the advanced and simple
                    // tips are each displayed once.
                    if (!getUIComponent(ISettingsManager.class).getProperty(ISettingsManager.PROPERTY_SETTINGS)
                            .getBoolean("pref_has_edge_sensor_advanced_mode_usage_tips_shown", false))
                    {
                        m_EdgeSensorMessageToastContainer.setRotation(this.getUIRotation());
                        showUI(m_EdgeSensorMessageToastContainer, show, true);
                        getUIComponent(ISettingsManager.class).getProperty(ISettingsManager.PROPERTY_SETTINGS).set(
                                "pref_has_edge_sensor_advanced_mode_usage_tips_shown", true);
                    }
                    else
                    {
                        LOG.V(this.TAG, "edge sensor advanced mode tips has been shown before.");
                    }
                }
                else
                {
                    m_EdgeSensorMessageToastContainer.setRotation(this.getUIRotation());
                    showUI(m_EdgeSensorMessageToastContainer, show, true);
                }
            }
            else
            {
                EdgeSensorTipsText.setText(R.string.edge_sensor_simple_mode_tips);
                if (m_EdgeSensorMessageToastContainer != null && show)
                {
                    if (!getUIComponent(ISettingsManager.class).getProperty(ISettingsManager.PROPERTY_SETTINGS)
                            .getBoolean("pref_has_edge_sensor_simple_mode_usage_tips_shown", false))
                    {
                        m_EdgeSensorMessageToastContainer.setRotation(this.getUIRotation());
                        showUI(m_EdgeSensorMessageToastContainer, show, true);
                        getUIComponent(ISettingsManager.class).getProperty(ISettingsManager.PROPERTY_SETTINGS).set(
                                "pref_has_edge_sensor_simple_mode_usage_tips_shown", true);
                    }
                    else
                    {
                        LOG.V(this.TAG, "edge sensor simple mode tips has been shown before.");
                    }
                }
                else
                {
                    m_EdgeSensorMessageToastContainer.setRotation(this.getUIRotation());
                    showUI(m_EdgeSensorMessageToastContainer, show, true);
                }
            }
        }
    }

    /**
     * getNewIntent is preferred when set, so a relaunch delivered to the running activity is
     * judged by its own extras rather than the first launch's.
     */
    private boolean isLaunchedByEdgeSensor()
    {
        boolean isEdgeSensorIntent=false;
        if (getCameraActivity().getNewIntent() != null)
        {
            isEdgeSensorIntent=getCameraActivity().getNewIntent().getBooleanExtra("EdgeSense", false);
        }
        else
        {
            isEdgeSensorIntent=getCameraActivity().getIntent().getBooleanExtra("EdgeSense", false);
        }
        LOG.V(this.TAG, "Is launched by EdgeSensor: " + isEdgeSensorIntent);
        return isEdgeSensorIntent;
    }

    /**
     * Reads the advanced-mode extra with the same new-intent-first rule as isLaunchedByEdgeSensor.
     */
    private boolean isEdgeSensorAdvancedMode()
    {
        boolean isEdgeSensorAdvancedModeIntent=false;
        if (getCameraActivity().getNewIntent() != null)
        {
            isEdgeSensorAdvancedModeIntent=getCameraActivity().getNewIntent().getBooleanExtra("EdgeSense_AdvancedMode", false);
        }
        else
        {
            isEdgeSensorAdvancedModeIntent=getCameraActivity().getIntent().getBooleanExtra("EdgeSense_AdvancedMode", false);
        }
        LOG.V(this.TAG, "EdgeSensor is at advanced mode: " + isEdgeSensorAdvancedModeIntent);
        return isEdgeSensorAdvancedModeIntent;
    }

    // Show remaining counter.
    private void showRemainingCounter(boolean forceValueChange)
    {
        // With forceValueChange true, counts are computed on the camera thread and come back
        // through MSG_SHOW_REMAINING_COUNTER; with false the existing text is shown again at once
        // through the Hashtable overload called with null.
        CaptureMode captureMode = null;
        // refresh the counter text.
        if (forceValueChange)
        {
            CameraStartMode startMode = this.getCameraActivity().getStartMode();
            boolean showPhotoCounter = false;
            boolean showVideoCounter = false;
            if (m_CaptureModeManager != null)
                captureMode = m_CaptureModeManager.captureMode.getValue();
            
            // With m_ZoeController active both counters are requested; otherwise each counter
            // needs the start mode to support it and the capture mode, when one is known, to allow
            // it.
            if ((m_ZoeController != null) && m_ZoeController.isZoeActive.getValue())
            {
                showPhotoCounter = true;
                showVideoCounter = true;
            }
            else
            {
                showPhotoCounter = startMode.supportsPhotoMode
                                && (captureMode == null || captureMode.isPhotoModeSupported.getValue());
                showVideoCounter = startMode.supportsVideoMode
                                && (captureMode == null || captureMode.isVideoModeSupported.getValue());
            }
            // Copied into finals so the camera-thread runnable uses the decision made here on the
            // calling thread.
            final boolean photoCounterEnabled = showPhotoCounter;
            final boolean showCounterEnabled = showVideoCounter;
            
            this.getCameraThread().invokeAsync(new Runnable(){
                
                @Override
                public void run()
                {
                    // Counts are produced only for storage states OK and Full with a valid
                    // storage; any other state posts nothing and leaves the counter as it was.
                    HTCCamera cameraActivity = getCameraActivity();
                    CameraThread cameraThread = getCameraThread();

                    // get Remaining counter
                    switch (cameraThread.storageState.getValue())
                    {
                        default:
                            break;

                        case OK:
                        case Full:
                            // Show counter.
                            IStorage storage = cameraThread.getProperty(CameraThread.PROPERTY_STORAGE);
                            if (storage != IStorage.INVALID)
                            {
                                Hashtable<CameraMode, Long> counterText = new Hashtable<CameraMode, Long>();
                                // update photo remaining
                                if(photoCounterEnabled)
                                {
                                    // A negative picture count is left out of the table, which
                                    // hides the photo counter when the table is applied.
                                    long count = cameraThread.calculatePicturesRemaining();
                                    if(count >= 0)
                                    {
                                        counterText.put(CameraMode.Photo, count);
                                    }
                                }
                                // update video remaining
                                if (showCounterEnabled)
                                {
                                    // MMS and Notes video requests leave the video count out of
                                    // the table.
                                    if (cameraActivity.getStartMode() == CameraStartMode.MmsVideo)
                                    {
                                        LOG.V(TAG, "Request from MMS, not need to update free length");
                                    }
                                    else if (cameraActivity.getStartMode() == CameraStartMode.NotesVideo)
                                    {
                                        LOG.V(TAG, "Request from Notes, not need to update free length");
                                    }
                                    else
                                    {
                                        IRecordingLimitController limitController = getCameraThreadComponent(IRecordingLimitController.class);
                                        if(limitController != null)
                                        {

                                            // The remaining duration accounts for bytes still
                                            // pending on the camera thread. An infinite duration
                                            // is left out of the table, and a null one is reported
                                            // as 0 seconds so the counter shows 00:00.
                                            Duration d = limitController.getRemainingRecordingDuration(
                                                    getCameraThread().getPendingFileSize(),
                                                    0);
                                            if(d != null)
                                            {
                                                if(!d.isInfinite())
                                                {
                                                    counterText.put(CameraMode.Video, d.getSeconds());
                                                }
                                            }
                                            else
                                            {
                                                LOG.E(TAG, "duration is null");
                                                counterText.put(CameraMode.Video, 0L);
                                            }
                                        }
                                    }
                                }
                                // Posted even when the table is empty; applying it hides both
                                // counter texts, and the container too unless the state is
                                // Ignorable, which returns first.
                                sendMessage(IndicatorsUI.this, MSG_SHOW_REMAINING_COUNTER, 0, 0, counterText);
                            }
                            break;
                    }
                }});
        }
        else
        { // not need to update text.
            showRemainingCounter(null);
        }
    }


    // Show remaining counter.
    private void showRemainingCounter(Hashtable<CameraMode, Long> counterText)
    {
        // Applies a count table, or null to reuse the current text, after a chain of gates: no
        // container, shopping mode, pause or an open settings menu drop the request, and recording
        // or an open capture UI is required.
        if (this.m_RemainingCounterContainer == null)
        {
            return;
        }

        // cancel show messages
        this.removeMessages(MSG_SHOW_REMAINING_COUNTER);

        // no remaining counter in Shopping Mode
        if (m_CaptureModeManager != null && m_CaptureModeManager.captureMode
                        .getValue() instanceof ShoppingCaptureMode)
        {
            return;
        }

        HTCCamera cameraActivity = this.getCameraActivity();
        if (cameraActivity.isActivityPaused.getValue())
        {
            // don't need to show counter
            return;
        }

        if(cameraActivity.settingsMenuState.getValue() != UIState.Closed)
        {
            return;
        }

        // The counter may show while recording is starting or started even with the capture UI
        // closed; otherwise the capture UI must be open.
        boolean isDisplayRemainingCount = false;
        switch (cameraActivity.recordingState.getValue())
        {
            case Starting:
            case Started:
                isDisplayRemainingCount = true;
                break;
            default:
                isDisplayRemainingCount = false;
                break;
        }

        isDisplayRemainingCount = cameraActivity.isCaptureUIOpen.getValue() || isDisplayRemainingCount;

        if(!isDisplayRemainingCount)
        {
            return;
        }

        // While a picture is being taken with m_ZoeController active the request is dropped, not
        // deferred.
        switch (cameraActivity.takingPictureState.getValue())
        {
            case Starting:
            case TakingPicture:
                if ((m_ZoeController != null) && m_ZoeController.isZoeActive.getValue())
                {
                    return;
                }
            break;
            default:
            break;
        }

        // A popup on top or a stopped preview defers the same table by BUSY_RETRY_TIME; the
        // removeMessages call at the top of this method cancels earlier queued shows, so retries
        // replace each other rather than piling up.
        if (cameraActivity.hasPopupBubble.getValue()      // other view on top
                        || !cameraActivity.isPreviewStarted.getValue()) // camera hasn't open
        {
            // defer to update UI
            this.sendMessage(IndicatorsUI.this, MSG_SHOW_REMAINING_COUNTER, 0, 0, counterText, BUSY_RETRY_TIME, true);
            return;
        }

        // Check flag.
        boolean hasCounterText = false;
        boolean canIgnoreCounters = true;
        if (counterText != null)
        { // need to updated text.
            Long photoCount = counterText.get(CameraMode.Photo);
            Long videoSeconds = counterText.get(CameraMode.Video);
            
            if (m_PhotoRemainingCounter != null && photoCount !=null)
            {
                // Thresholds: with m_ZoeController active the photo counter is ignorable above 10,
                // otherwise above 200. Example: 150 photos in normal mode is not ignorable, so the
                // counter stays visible.
                if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue())
                {
                    // Zoe mode: remaining counters are hidden if remaining > 10
                    if (photoCount > 10)
                    {
                        // too many, can ignore
                        canIgnoreCounters = true;
                    }
                    else
                    {
                        // need to show
                        canIgnoreCounters = false;
                    }
                }
                else
                {
                    // normal: remaining counters are hidden if remaining > 200
                    if (photoCount > 200)
                    {
                        // too many, can ignore
                        canIgnoreCounters = true;
                    }
                    else
                    {
                        // need to show
                        canIgnoreCounters = false;
                    }
                }
                hasCounterText = true;
                m_PhotoRemainingCounter.setText(String.format(Locale.US,"%d",(long)photoCount));
                showUI(m_PhotoRemainingCounter, true, false);
                showUI(m_PhotoRemainingCounterImageView, true, false);
            }
            else
            {
                if (m_PhotoRemainingCounter != null && m_PhotoRemainingCounterImageView !=null)
                {
                    m_PhotoRemainingCounter.setVisibility(View.GONE);
                    m_PhotoRemainingCounterImageView.setVisibility(View.GONE);
                }
            }
            
            // The video result is ANDed into the photo result, so both must be high for the
            // counter to auto-hide. Example: 500 photos but 120 seconds gives true AND false, so
            // it stays; 500 photos and 600 seconds is hidden after five seconds.
            if (m_VideoRemainingCounter != null && videoSeconds !=null)
            {
                // remaining counters are hidden if remaining > 180 seconds
                canIgnoreCounters &= videoSeconds > 180;
               
                hasCounterText = true;
                m_VideoRemainingCounter.setText(convertToRemainingTimeString(videoSeconds));
                showUI(m_VideoRemainingCounter, true, false);
                showUI(m_VideoRemainingCounterImageView, true, false);
            }
            else
            {
                if (m_VideoRemainingCounter != null && m_VideoRemainingCounterImageView !=null)
                {   
                    m_VideoRemainingCounter.setVisibility(View.GONE);
                    m_VideoRemainingCounterImageView.setVisibility(View.GONE);
                }
            }
        }
        else
        { // no counter number needs to be updated.
            
            // Without a new table, text counts as present when either counter view exists with
            // non-null text, and ignorability is whatever the previous show decided.
            if ((m_PhotoRemainingCounter != null && m_PhotoRemainingCounter.getText() != null)
                            || (m_VideoRemainingCounter != null && m_VideoRemainingCounter.getText() != null))
            {
                hasCounterText = true;
            }
            
            canIgnoreCounters = (m_RemainingCounterState == RemainingCounterState.Ignorable);
        }
        // padding view is shown only when both counters are visible
        if (m_RemainingCounterPaddingView != null && m_PhotoRemainingCounter != null && m_VideoRemainingCounter != null)
        {
            // The padding separates the two counters, so it is shown only when both are visible
            // and removed from the layout otherwise.
            if (m_PhotoRemainingCounter.getVisibility() == View.VISIBLE
                            && m_VideoRemainingCounter.getVisibility() == View.VISIBLE)
            {
                showUI(m_RemainingCounterPaddingView, true, false);
            }
            else
            {
                m_RemainingCounterPaddingView.setVisibility(View.GONE);
            }
        }

        // In Ignorable, an ignorable result returns here, so a counter that already auto-hid is
        // not shown again until its state resets or a low count arrives.
        switch (this.m_RemainingCounterState)
        {
            case Ignorable:
                if (canIgnoreCounters)
                {
                    return;
                }
                // else: need to show, go continue
                break;
            case Initial:
            case StaysVisible:
                // and go continue
                break;
        }

        // Show flag and icon.
        if (hasCounterText)
        {
            // show remaining counter icon if zoe not active
            if (m_PhotoRemainingCounterImageView !=null && ((m_ZoeController == null) || !m_ZoeController.isZoeActive.getValue()
                            || FeatureConfig.IsSimpleZoe()))
            {
                m_PhotoRemainingCounterImageView.setImageResource(R.drawable.camera_icon_indicator_camera);
            }
            
            // Update indicator position
            updateRemainingCounterLayout(getUIRotation());

            showUI(this.m_RemainingCounterContainer,true, true);

            // A show with high counts becomes Ignorable and is hidden after
            // REMAINING_COUNTER_DISPLAY_TIME; a low count becomes StaysVisible with no hide
            // scheduled, so it stays until something else hides it.
            if(canIgnoreCounters)
            {
                this.m_RemainingCounterState = RemainingCounterState.Ignorable;
                // hide indicator defer
                this.sendMessage(IndicatorsUI.this, MSG_HIDE_REMAINING_COUNTER, REMAINING_COUNTER_DISPLAY_TIME, true);
            }
            else
            {
                this.m_RemainingCounterState = RemainingCounterState.StaysVisible;
            }
        }
        else
        {
            // With no text to show, the container is hidden at once and the state is left
            // unchanged.
            showUI(this.m_RemainingCounterContainer,false,false);
        }

        // Follows hasCounterText here; the hide in hideRemainingCounter clears it from its end callback.
        isRemainingCounterVisible.setValue(hasCounterText);
    }

    // Update indicator orientation.
    private void updateIndicatorOrientation(RotateRelativeLayout container, ImageView imageView)
    {
        // Uses the current UI rotation, for callers that refresh an icon without a rotation
        // change.
        updateIndicatorOrientation(container, imageView, getUIRotation());
    }

    // Update indicator orientation.
    private void updateIndicatorOrientation(RotateRelativeLayout container, ImageView imageView, UIRotation uiRotation)
    {
        // Check container.
        if (container == null)
        {
            return;
        }
        
        // The container takes the icon's intrinsic size, swapped in landscape because the
        // container itself is then rotated: a 40×20 icon gives a container 20 wide and 40 high.
        // With no drawable the container is sized 0×0, which is how a cleared icon takes up no
        // space.
        Drawable drawable = imageView.getDrawable();
        int imageWidth = 0;
        int imageHeight = 0;
        if(drawable != null)
        {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        // Flip size if necessary.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if (uiRotation.isLandscape())
        {
            layoutParams.width = imageHeight;
            layoutParams.height = imageWidth;
        }
        else
        {
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
        }
        container.requestLayout();
        // Update orientation.
        container.setRotation(uiRotation);
    }

    // Update mute indicator from current settings.
    private void updateMuteIndicator()
    {
        // Audio counts as recorded when the feature does not allow choosing it, or when the
        // record-with-audio setting is on; without an effect manager the icon is not refreshed at
        // all.
        CameraSettings settings = getSettings();
        IEffectManager effectManager = getUIComponent(IEffectManager.class);
        if (effectManager == null)
        {
            LOG.V(TAG, "effectManager is null");
        }
        else
        {
            updateMuteIndicator(!FeatureConfig.canSelectRecordWithAudio()
                    || settings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO),
                    effectManager.currentVideoScene.getValue() instanceof SlowMotionScene);
        }
    }

    private void updateMuteIndicator(boolean isRecordwithAudio, boolean isFastFrameRecording)
    {
        
        if(this.m_MuteIndicatorContainer == null)
        {
            return;
        }
        // The mute icon is set only in Video mode when audio is off; in every other case the
        // drawable is cleared, so updateIndicatorOrientation sizes the container to zero.
        int resIdMuteIndicator = 0;
        // check recording with audio
        if(this.getCameraMode() == CameraMode.Video)
        {
            if (!isRecordwithAudio)
            {
                // need to show mute indicator
                resIdMuteIndicator = R.drawable.camera_icon_makeup_impair;
            }
        }

        if (resIdMuteIndicator == 0)
        {
            // hide indicator icon
            this.m_MuteIndicator.setImageDrawable(null);
        }
        else
        {
            // update icon
            this.m_MuteIndicator.setImageResource(resIdMuteIndicator);
        }

        // update orientation&visibility
        updateIndicatorOrientation(this.m_MuteIndicatorContainer, m_MuteIndicator);

        // The recording margins apply only while recordingState is Started; Starting, Stopping and
        // idle all use the normal margins.
        Resources rs = this.getCameraActivity().getResources();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.m_MuteIndicatorContainer.getLayoutParams();
        if (!(this.getCameraActivity().recordingState.getValue() == RecordingState.Started))
        {
            layoutParams.topMargin  = rs.getDimensionPixelOffset(R.dimen.record_without_audio_indicator_top_margin);
            layoutParams.leftMargin = rs.getDimensionPixelOffset(R.dimen.record_without_audio_indicator_left_margin);
        }
        else
        {
            layoutParams.topMargin  = rs.getDimensionPixelOffset(R.dimen.record_without_audio_indicator_top_margin_recording);
            layoutParams.leftMargin = rs.getDimensionPixelOffset(R.dimen.record_without_audio_indicator_left_margin_recording);
        }
        this.m_MuteIndicatorContainer.requestLayout();
    }

    /**
     * Rebuilds the counter's RelativeLayout params from scratch on each call: top-centered for
     * portrait and landscape, bottom-centered for the two inverse rotations, and then turns the
     * enclosing rotate container.
     */
    private void updateRemainingCounterLayout(UIRotation uiRotation)
    {
        if(this.m_RemainingCounterContainer != null)
        {

            /**
             * CaptureMode may be now or target mode.
             */
            CaptureMode captureMode = null;
            // The capture mode may be the current one or the pending target; in the portrait
            // orientations it decides whether extra room is left for a duo-camera switch button.
            if (m_CaptureModeManager != null)
                captureMode = m_CaptureModeManager.captureMode.getValue();

            // get layout parameter
            int marginToTopOrBottom = 0;
            boolean canDuoCameraSwitchButtonShow = false;

            // notify embedded capture mode
                if(captureMode instanceof IDuoCameraEmbeddedCaptureMode)
                {
                canDuoCameraSwitchButtonShow = captureMode.getProperty(
                                IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA).booleanValue();
                }
                    // Example: with the switch button allowed and simple camera off, the portrait
                    // top margin is remaining_counter_margin_top_portrait plus
                    // expandablemenu_width; the landscape margins never include this offset.
                    if (canDuoCameraSwitchButtonShow)
                    {
                        // leave room for the duo camera switch button
                        marginToTopOrBottom = getDimension(R.dimen.expandablemenu_width);
                    }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (uiRotation)
            {
                // default covers Portrait and any rotation not named below.
                default:
                    if(!FeatureConfig.isSimpleCamera())
                    {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.topMargin = getDimension(R.dimen.remaining_counter_margin_top_portrait) + marginToTopOrBottom;
                    }
                    else
                    {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.topMargin = getDimension(R.dimen.remaining_counter_margin_top_portrait);
                    }
                    break;
                case Landscape:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.topMargin = getDimension(R.dimen.remaining_counter_margin_top_landscape);
                    break;
                case InversePortrait:
                    if(!FeatureConfig.isSimpleCamera())
                    {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.bottomMargin = getDimension(R.dimen.remaining_counter_margin_top_portrait) + marginToTopOrBottom;
                    }
                    else
                    {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.bottomMargin = getDimension(R.dimen.remaining_counter_margin_top_portrait);
                    }
                    break;
                case InverseLandscape:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.bottomMargin = getDimension(R.dimen.remaining_counter_margin_top_landscape);
                    break;
            }
            this.m_RemainingCounterContainer.setLayoutParams(layoutParams);
            // update text rotate layout.
            this.m_RemainingCounterRotateContainer.setRotation(uiRotation);
        }
    }

    /**
     * The HDR indicator sits bottom-centered above the capture controls at every rotation, and
     * only its icon turns. The offset is the base button width plus twice the spacing, margin_m,
     * the tallest capture-mode name and hdr_indicator_right_margin; for example 200 + 2×10 + 16 +
     * 40 + 24 = 300 px.
     */
    private void updateHdrTriggeredIndicatorLayout(UIRotation uiRotation)
    {
        if (m_HdrTriggeredContainer != null && m_HdrTriggeredIndicator != null)
        {
            int bottomRightToCaptureButtons = this.getCameraActivity().getResources()
                            .getDimensionPixelOffset(R.dimen.hdr_indicator_right_margin); 
            int modeButtonTopBottomMargin = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
            int modeButtonSpacing = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
            
            int thirdLinePosition = this.getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l,null).getIntrinsicWidth()
                    + modeButtonSpacing * 2 + modeButtonTopBottomMargin ;

            // m_CaptureModeManager must be set here, since it supplies the tallest capture-mode
            // label height.
            int bottomRightCorner = thirdLinePosition + m_CaptureModeManager.getMaxCaptureModeNameTextHeight() + bottomRightToCaptureButtons;
                    
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.bottomMargin = bottomRightCorner;
            m_HdrTriggeredContainer.setLayoutParams(layoutParams);

            rotateView(m_HdrTriggeredIndicator, uiRotation, 0);

        }
    }

    /**
     * In portrait orientations it uses the same bottom offset as the HDR indicator; in either
     * landscape rotation the hint moves to the left edge, vertically centered, with margin_m_2.
     * The whole rotate container is turned, not only an icon.
     */
    private void updateUltraPixelIndicatorLayout(UIRotation uiRotation)
    {
        if (m_UltraPixelRotateContainer != null)
        {
            int bottomRightToCaptureButtons = this.getCameraActivity().getResources()
                            .getDimensionPixelOffset(R.dimen.hdr_indicator_right_margin); 
            int modeButtonTopBottomMargin = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
            int modeButtonSpacing = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
            
            int thirdLinePosition = this.getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l,null).getIntrinsicWidth()
                    + modeButtonSpacing * 2 + modeButtonTopBottomMargin;

            int bottomRightCorner = thirdLinePosition + m_CaptureModeManager.getMaxCaptureModeNameTextHeight() + bottomRightToCaptureButtons;
                    
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (uiRotation)
            {
                case Landscape:
                case InverseLandscape:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = getDimension(R.dimen.margin_m_2);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.bottomMargin = bottomRightCorner;
                    break;
            }
            this.m_UltraPixelRotateContainer.setLayoutParams(layoutParams);
            this.m_UltraPixelRotateContainer.setRotation(uiRotation);
        }
    }

    private void updateSurroundSoundIndicatorLayout(UIRotation uiRotation)
    {
        if (m_SurroundSoundContainer != null && m_SurroundSoundIndicator != null)
        {
            // Like the ultra-pixel placement, except the last offset term is twice margin_l and
            // only the icon is rotated, not the container.
            int bottomRightToCaptureButtons = this.getResources()
                            .getDimensionPixelSize(R.dimen.margin_l) * 2; //indicator left or right margin
            int modeButtonTopBottomMargin = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
            int modeButtonSpacing = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
            
            int thirdLinePosition = this.getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l,null).getIntrinsicWidth()
                    + modeButtonSpacing * 2 + modeButtonTopBottomMargin;

            int bottomRightCorner = thirdLinePosition + m_CaptureModeManager.getMaxCaptureModeNameTextHeight() + bottomRightToCaptureButtons;
            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (uiRotation)
            {
                case Landscape:
                case InverseLandscape:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = getDimension(R.dimen.margin_m_2);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.bottomMargin = bottomRightCorner;
                    break;
            }

            this.m_SurroundSoundContainer.setLayoutParams(layoutParams);
            // update icon rotate layout. m_SurroundSoundIndicator
            this.rotateView(this.m_SurroundSoundIndicator, uiRotation, 0);
        }
    }

    /**
     * Same placement rule as the surround badge, applied to the hi-res container and icon.
     */
    private void updateHiResAudioIndicatorLayout(UIRotation uiRotation)
    {
        if (m_HiResAduioContainer != null && m_HiResAduioIndicator != null)
        {
            int bottomRightToCaptureButtons = this.getResources().getDimensionPixelSize(R.dimen.margin_l)
                            * 2; // indicator left or
                                 // right margin
            int modeButtonTopBottomMargin = this.getCameraActivity().getResources()
                    .getDimensionPixelSize(R.dimen.margin_m);
            int modeButtonSpacing = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);

            int thirdLinePosition = this.getCameraActivity().getResources()
                            .getDrawable(R.drawable.camera_btn_base_l, null)
                            .getIntrinsicWidth()
                    + modeButtonSpacing * 2 + modeButtonTopBottomMargin;

            int bottomRightCorner = thirdLinePosition
                    + m_CaptureModeManager.getMaxCaptureModeNameTextHeight()
                    + bottomRightToCaptureButtons;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (uiRotation)
            {
                case Landscape:
                case InverseLandscape:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = getDimension(R.dimen.margin_m_2);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.bottomMargin = bottomRightCorner;
                    break;
            }

            this.m_HiResAduioContainer.setLayoutParams(layoutParams);
            // update icon rotate layout. m_HiResAduioIndicator
            this.rotateView(this.m_HiResAduioIndicator, uiRotation, 0);
        }
    }

    /**
     * Redraws the audio-zoom ring from the container's current size: 44 dot positions around a
     * circle, the first selectedPoints of them green, plus the voice icon in the center. If the
     * container has not been measured yet, nothing is drawn and the old children stay.
     */
    private void updateAudioZoomIndicatorLayout(int value, UIRotation uiRotation)
    {
    	HTCCamera cameraActivity = this.getCameraActivity();
    	int selectedPoints = 0;
        int height,width;
        int drawableHeight,drawableWidth;
        LinkedHashMap<Integer, Point> coordinate;
        int pCount = 44;
        int maximum = 44;
        if (m_AudioZoomContainer != null && cameraActivity !=null)
        {
        	// getHeight and getWidth are 0 before the first layout pass, which the size check
        	// below relies on.
        	height = m_AudioZoomContainer.getHeight();
            width  = m_AudioZoomContainer.getWidth();
            drawableHeight = cameraActivity.getResources().getDrawable(R.drawable.camera_indicator_audio_zoom_dot_base,null).getIntrinsicHeight();
            drawableWidth =  cameraActivity.getResources().getDrawable(R.drawable.camera_indicator_audio_zoom_dot_base,null).getIntrinsicWidth();
            // The larger drawable side is used so a dot fits whichever way it is rotated.
            drawableHeight = drawableHeight > drawableWidth ? drawableHeight : drawableWidth;

            // The zoom value maps onto 0..44 lit dots: zoom 30 with a maximum of 60 gives
            // round(0.5 × 44) = 22.
            selectedPoints = (int)Math.round( ((double)value/(double)getCameraActivity().zoomRange.getValue().maximum) * maximum);

            if (height > 0 && width > 0 && drawableHeight > 0)
            {

                // keep the dots inside the container
                height = height - drawableHeight;
                // Shrinking by one dot size keeps each dot's top-left margin inside the container:
                // a 300×300 container with 20-px dots gives a 280×280 box and a radius of 140.
                width  = width - drawableHeight;

                // get coordinate
                coordinate = calculateAudioZoomCoordinate(pCount, width, height, uiRotation);

                // clear
                m_AudioZoomContainer.removeAllViews();


                // show audio zoom scale dot mark
                showAudioZoomScaleIcon(coordinate, selectedPoints);
                // show audio zoom voice mark
                showAudioZoomVoiceIcon(uiRotation);
            }
        }
    }

    // Update UI tap capture bubble toast.
    private void updateTapCaptureBubbleToast(boolean showToast,boolean regardless)
    {
        // showToast false only closes an existing bubble. showToast true first checks the
        // camera-specific rules, recursing with false to close any stale bubble when the hint is
        // not allowed, then skips while another popup bubble is up, and otherwise replaces any
        // current bubble with a new one that is hidden after 3000 ms.
        LOG.V(TAG,"updateTapCaptureBubbleToast() - showToast = "+showToast+", forceUpdate = "+regardless);
        if(showToast){ // try to show bubble toast
            //check if have to show for this camera
            if(getCameraType().isFrontCamera() && !FeatureConfig.isCameraOptionInGlobalSettings()){ // front camera
                 // The front-camera rules apply only when camera options are not in global
                 // settings; then the front tap setting, a camera switch, Video mode, missing
                 // photo support and an open action screen can each veto the hint.
                 if(!this.getSettings().getProperty(
                         CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED))
                 { // tap to capture option is turned off
                     LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                     this.updateTapCaptureBubbleToast(false, true);
                     return;
                 }
                 
                 if(getCameraActivity().isSwitchingCamera.getValue().booleanValue()){
                     LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                     this.updateTapCaptureBubbleToast(false, true);
                     return;
                 }
                 if(getCameraMode() == CameraMode.Video)
                 {
                     LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                     this.updateTapCaptureBubbleToast(false, true);
                     return;
                 }
                 if(!this.getCameraActivity().getStartMode().supportsPhotoMode){
                     LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                     this.updateTapCaptureBubbleToast(false, true);
                     return;
                 }
                 if(this.getCameraActivity().isActionScreenOpen())
                 {
                     LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                     this.updateTapCaptureBubbleToast(false, true);
                     return;
                 }
            
            }
            else{ // main camera
                // Other cameras, and the front camera when options live in global settings, check
                // only the main tap-to-capture setting here.
                if(!this.getSettings().getProperty(
                        CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED)){
                    LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to show toast");
                    this.updateTapCaptureBubbleToast(false, true);
                    return;
                }
                
            }
            // can show toast
            
            if(this.getCameraActivity().hasPopupBubble.getValue()){ // already has other dialog 
                // Another popup bubble wins; the request is dropped without closing an existing
                // tap bubble.
                LOG.V(TAG,"updateTapCaptureBubbleToast() - has popup bubble, skip the updating");
                return;
            }
            else if(!regardless && m_BubbleToastManager != null)
            {
                // no need to update
                LOG.V(TAG,"updateTapCaptureBubbleToast() - No need to update.");
                // With regardless false the call returns here whenever a bubble manager exists;
                // every caller in this component passes true.
                return;
            }

            if(m_BubbleToastManager != null){ // try to show bubble toast
                boolean skipToast = false;
                // Video mode and the shopping and selfie-panorama capture modes never get the
                // hint; this also covers the main camera, whose earlier check does not look at the
                // mode.
                if (getCameraMode() == CameraMode.Video)
                {
                    LOG.V(TAG,"updateTapCaptureBubbleToast() - no need to Show Toast in Video Mode !!");
                    skipToast = true;
                }

                if(!skipToast)  
                {
                    ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                    if (captureModeManager != null
                            && (captureModeManager.captureMode.getValue() instanceof ShoppingCaptureMode
                            || captureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode))
                    {
                        LOG.V(TAG,"updateTapCaptureBubbleToast() - SkipToast on specify mode !!");
                        skipToast = true;
                    }
                }
                
                if(!skipToast){ //show toast
                    // text
                    int tipTextId = R.string.tap_capture;
                    // The timer wording is used when the activity reports a self timer.
                    if(getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER))
                    { // has timer
                        tipTextId = R.string.tap_capture_with_timer;
                    }
                    
                    // An existing bubble is closed and its pending hide cancelled before the new
                    // one is shown, so one tap bubble and one hide message are live at a time.
                    if(m_TapCaptureToastHandle != null){ // toast exists
                        
                        m_BubbleToastManager.closeBubbleToast(m_TapCaptureToastHandle);
                        m_TapCaptureToastHandle = null;
                        removeMessages(MSG_HIDE_UI_TAP_CAPTURE_BUBBLE_TOAST);
                    }
                    // regenerate
                    m_TapCaptureToastHandle = m_BubbleToastManager
                                    .showBubbleToast(getResources().getString(tipTextId),
                                                                    BubbleToastPriority.Normal,
                                                                    2);
                    // send interval to remove
                    sendMessage(this, MSG_HIDE_UI_TAP_CAPTURE_BUBBLE_TOAST, 0, 0,
                                                            null, 3000, true);
                
                    // Set only after a bubble has actually been shown, so skipped attempts can
                    // retry later.
                    m_Is1stTapCaptureToastShown = true;
                }
            }
        }
        else if(m_BubbleToastManager != null && m_TapCaptureToastHandle != null){
            // Closing also cancels the timed hide, which would otherwise call back into this
            // method with nothing left to close.
            m_BubbleToastManager.closeBubbleToast(m_TapCaptureToastHandle);
            removeMessages(MSG_HIDE_UI_TAP_CAPTURE_BUBBLE_TOAST);
            m_TapCaptureToastHandle = null;
        }
    }

    // Update self-timer indicator.
    private void updateSelfTimerIndicator()
    {
        // The self-timer interval is read for the active camera type in Photo mode; the icon is
        // then updated and its container resized and rotated like the mute icon.
        if(this.m_SelfTimerIndicatorContainer == null)
        {
            return;
        }
        int intervalSeconds = 0;
        int resIdTimerIndicator = 0;
        // self-timer interval in photo mode
        if (this.getCameraMode() == CameraMode.Photo)
        {
            Duration selfTimerDuration = null;
            // Main and front cameras keep separate self-timer interval settings.
            if (getCameraType().isMainCamera())
            {
                selfTimerDuration = getSettings().getProperty(
                                CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL);
            }
            else
            {
                selfTimerDuration = getSettings().getProperty(
                                CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL);
            }
            intervalSeconds = (int)selfTimerDuration.getSeconds();
        }

        if (resIdTimerIndicator == 0)
        {
            // hide indicator icon
            this.m_SelfTimerIndicator.setImageDrawable(null);
        }
        else
        {
            // update icon
            this.m_SelfTimerIndicator.setImageResource(resIdTimerIndicator);
        }

        // update orientation&visibility
        updateIndicatorOrientation(this.m_SelfTimerIndicatorContainer , m_SelfTimerIndicator);
    }


    // Calculate result for every voice point on Circumcircle.
    private LinkedHashMap<Integer, Point> calculateAudioZoomCoordinate(int pCount, int width, int height, UIRotation uiRotation)
    {

        // Builds dot positions on a circle inscribed in the width×height box, keyed by each dot's
        // own drawing angle in degrees. The step is 360/pCount, about 8.18° for 44 points, and
        // LinkedHashMap keeps insertion order so callers light dots in sweep order.
        LinkedHashMap<Integer, Point> coordinate = new LinkedHashMap<Integer, Point>() ;
        Point point;
        double angle = 360d / (double)pCount;

        // get voice gone by rotate
        double sAngle;  //camera angle;
        int dAngle;     // drawable angle

        // circle radius fits the smaller side, centered at (radius, radius)
        int radius = (width <= height ? width : height) / 2;
        // The center is (radius, radius), so the circle touches the left and top edges: for width
        // 280 and height 200 the radius is 100 and the center is (100, 100).
        int shift = radius;

        for (double i = 0; i < 360; i = i + angle)
        {
            sAngle = 0;
            dAngle = 0;
            // calculate result for rotate
            switch (uiRotation)
            {
                // Portrait starts the sweep at 270°, which in screen coordinates with y pointing
                // down is the top: for i = 0, cos 270° is about 0 and sin 270° is −1, giving point
                // (radius, 0). The other rotations start at 180°, 90° and 0°, and dAngle adds 90°
                // in both landscape cases so each dot image turns with them.
                case Portrait:
                    sAngle = (270d + i) % 360d;
                    dAngle = (int) Math.round(i);
                    break;
                case InverseLandscape:
                    sAngle = (180d + i) % 360d ;
                    dAngle = ((int) Math.round(i) + 90) % 360 ;
                    break;
                case InversePortrait:
                    sAngle = (90d + i) % 360d;
                    dAngle = (int) Math.round(i);
                    break;
                case Landscape:
                    sAngle = i;
                    dAngle = ((int) Math.round(i) + 90) % 360;
                    break;
                default:
                    break;
            }
            
            // start to make point
            
            double x = Math.cos(Math.toRadians(sAngle));
            double y = Math.sin(Math.toRadians(sAngle));
            
            // At exact quarter angles the other coordinate is set to exactly 0 instead of a tiny
            // floating value such as cos 90°.
            if (sAngle == 0f) { y = 0; }
            else if (sAngle == 90f) { x = 0; }
            else if (sAngle == 180f) { y = 0; }
            else if (sAngle == 270f) { x = 0; }

            // set shift point
            point = new Point((int) Math.round(radius * x) + shift, (int) Math.round(radius * y) + shift);
            
            // set to refer hashtable
            coordinate.put(dAngle, point);
        }

        return coordinate;

    }


    // Show voice Icon for associating circumcircle.
    private void showAudioZoomScaleIcon( Map<Integer, Point> coordinate, int selectedPoints)
    {
        // Adds one rotated dot image per entry: counting in iteration order, the first
        // selectedPoints entries get the green dot and the rest the base dot, each rotated by its
        // map key and placed at its point through the left and top margins.
        int intCounter;                     //count branches
        RelativeLayout.LayoutParams params;
        Point point;
        Bitmap dotImg;
        Matrix matrix;                      //for Rotate

        if (m_AudioZoomContainer != null )
        {
            // for colors
            intCounter = 0;
            for (Integer angle : coordinate.keySet()) {
                point = coordinate.get(angle);
                // create image view
                ImageView m_AudioZoomScaleIndicator = new ImageView(this.m_AudioZoomContainer.getContext());

                // create image source
                if (intCounter >= selectedPoints)
                { // origin point
                    dotImg= BitmapFactory.decodeResource(getResources(),R.drawable.camera_indicator_audio_zoom_dot_base);
                }
                else
                { // select points
                    dotImg= BitmapFactory.decodeResource(getResources(),R.drawable.camera_indicator_audio_zoom_dot_green);
                }

                matrix = new Matrix();
                matrix.postRotate((int)angle);

                // Scaling to the bitmap's own size keeps its dimensions; createBitmap with the
                // matrix then produces the rotated copy, whose bounds grow for angles that are not
                // multiples of 90°.
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(dotImg,dotImg.getWidth(),dotImg.getHeight(),true);
                Bitmap rotateBitmap = Bitmap.createBitmap(scaleBitmap,0,0,scaleBitmap.getWidth(),scaleBitmap.getHeight(),matrix,true);
                m_AudioZoomScaleIndicator.setImageBitmap(rotateBitmap);

                // set to layout
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = point.x;// for shown on camera
                params.topMargin  = point.y;

                // set to image view
                m_AudioZoomContainer.addView(m_AudioZoomScaleIndicator, params);

                intCounter++;
            }

        }
    }


    // Show voice center Icon for associating circumcircle.
    private void showAudioZoomVoiceIcon(UIRotation r )
    {

        // Called after the dots, so the voice icon is added last and RelativeLayout draws it above
        // them, centered in the container.
        RelativeLayout.LayoutParams voiceParams;
        if (m_AudioZoomContainer != null )
        {


            ImageView m_AudioZoomVoiceIndicator = new ImageView(this.m_AudioZoomContainer.getContext());
            m_AudioZoomVoiceIndicator.setImageResource(R.drawable.icon_btn_voice_dark_xl);

            //calculate the angle by rotation
            switch (r)
            {
                case Portrait:
                    m_AudioZoomVoiceIndicator.setRotation(0);
                    break;
                case InversePortrait:
                    m_AudioZoomVoiceIndicator.setRotation(180);
                    break;
                case Landscape:
                    m_AudioZoomVoiceIndicator.setRotation(90);
                    break;
                case InverseLandscape:
                    m_AudioZoomVoiceIndicator.setRotation(270);
                    break;
                default:
                    break;
            }
            

            // add to layout
            voiceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            voiceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // add to image view
            m_AudioZoomContainer.addView( m_AudioZoomVoiceIndicator, voiceParams);

        }
    }


    /**
     * Show requests go through MSG_SHOW_LASERBLOCK_TOAST at most once per resume, and not when the
     * device lies flat or shopping mode is active; hide requests post MSG_HIDE_LASERBLOCK_TOAST
     * after minimumDisplayDuration ms.
     */
    private void showLaserCoveredUI(final boolean bShowUI, final int minimumDisplayDuration)
    {

        if(m_LaserBlockToastContainer!=null)
        {
            if(bShowUI)
            {
                if(!m_LaserBlockToastShown)
                {
                    ICaptureModeManager captureModeManager = m_CaptureModeManager;
                    CaptureMode captureMode = captureModeManager != null ? captureModeManager.captureMode.getValue() : null;
                    
                    // flat devices will dismist sensor signals, so don't show the toast to bother user
                    if(!isDeviceFlat() && !(captureMode instanceof ShoppingCaptureMode))
                    {
                        // A pending hide is cancelled so it cannot remove the toast that is about
                        // to appear.
                        removeMessages(MSG_HIDE_LASERBLOCK_TOAST);
                        sendMessage(this, MSG_SHOW_LASERBLOCK_TOAST, 0L, true);
                        m_LaserBlockToastShown = true;
                    }
                }
                
            }
            else
            {
                // hide after the minimum display duration
                sendMessage(this, MSG_HIDE_LASERBLOCK_TOAST, minimumDisplayDuration, true);                           
            }
        }
    }

    /**
     * Measures tilt from the z axis: after normalising, inclination = acos(z) in degrees. Lying
     * face up, as with (0, 0, 9.8), gives 0° and face down gives 180°, both flat; upright, as with
     * (0, 9.8, 0), gives 90° and is not flat.
     */
    private boolean isDeviceFlat()
    {
        boolean isFlat = false;
        float[] accelerometerData = this.getCameraActivity().accelerometerValues.getValue();
        if(accelerometerData[0] != 0 || accelerometerData[1] != 0 || accelerometerData[2] != 0) {
            double norm_Of_g = Math.sqrt(accelerometerData[0] * accelerometerData[0] +
                    accelerometerData[1] * accelerometerData[1] +
                    accelerometerData[2] * accelerometerData[2]);
            // Normalize our accelerometerData vector
            accelerometerData[0] = (float) (accelerometerData[0] / norm_Of_g);
            // The normalised values are written back into the array obtained from
            // accelerometerValues before the angle is taken.
            accelerometerData[1] = (float) (accelerometerData[1] / norm_Of_g);
            accelerometerData[2] = (float) (accelerometerData[2] / norm_Of_g);
            int inclination = (int) Math.round(Math.toDegrees(Math.acos(accelerometerData[2])));
            // Below 4° or above 176° counts as flat, a 4-degree band around face up and face down.
            if(inclination < 4 || inclination > 176)
            {
                LOG.W(TAG, "Device is flat. Inclination = " + inclination);
                isFlat = true;
            }
        }
        return isFlat;
    }

    public void showAutoHdrDebugUI(View contentLayout)
    {
        // The frame-dump toggle is wired only when the debug parameter or the test feature flag is
        // on; otherwise the button keeps its layout visibility.
        if (this.showDumpFrameBtn || FeatureConfig.isDXOTest())
        {
            m_DumpFramesBtn = (ToggleButton) contentLayout.findViewById(R.id.dump_frames);
            // The toggle starts checked only when both engines already dump frames; each click
            // sets both static flags to the new checked state together.
            m_DumpFramesBtn.setChecked(PhotoSolidEngine.DUMP_FRAMES && HdrEngine.DUMP_FRAMES);
            m_DumpFramesBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    m_DumpFramesBtn.setChecked(isChecked);
                }
            });
            m_DumpFramesBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (m_DumpFramesBtn.isChecked())
                    {
                        PhotoSolidEngine.DUMP_FRAMES = true;
                        HdrEngine.DUMP_FRAMES = true;
                        LOG.V(TAG, "dump autoHDR frame = true");
                    }
                    else
                    {
                        PhotoSolidEngine.DUMP_FRAMES = false;
                        HdrEngine.DUMP_FRAMES = false;
                        LOG.V(TAG, "dump autoHDR frame = false");
                    }

                }
            });
            m_DumpFramesBtn.setVisibility(View.VISIBLE);
        }
        // PhotoSolid tuning controls
        if (PhotoSolidEngine.ALLOW_TUNING == 1)
        {
            // Each tuning bar is loaded from its matching static PhotoSolidEngine field, and its
            // listener writes back to that field and updates the label on every progress change.
            String photosolidInputNumSeekBarTxt = "";
            String photosolidMergeNumSeekBarTxt = "";
            String photosolidYNRSeekBarTxt = "";
            String photosolidYNRWithDetailSeekBarTxt = "";
            String photosolidCNRSeekBarTxt = "";
            String photosolidSharpnessSeekBarTxt = "";
            String photosolidAutoScalingSeekBarTxt = "";
            String photosolidGainSeekBarTxt = "";
            String photosolidGammaSeekBarTxt = "";
            String photosolidSaturationSeekBarTxt = "";
            String photosolidContrastSeekBarTxt = "";
            String photosolidObcSeekBarTxt = "";

            if(contentLayout == null)
            {
                LOG.W(TAG, "initializeUI() - contentLayout is null");
            }
            else{
                
                if (PhotoSolidEngine.ALLOW_TUNING == 1)
                {
                    m_PhotoSolidTuningUIContainer = (LinearLayout)contentLayout.findViewById(R.id.photosolid_tuning_ui_container);      
                    m_PhotoSolidTuningUIContainer.setVisibility(View.VISIBLE);

                    // input num
                    photosolidInputNumSeekBarTxt = "InputNum: " + PhotoSolidEngine.PHOTOSOLID_input_num;
                    m_PhotoSolidInputNumTextView = (TextView)contentLayout.findViewById(R.id.photosolid_input_num_txt);
                    m_PhotoSolidInputNumTextView.setText(photosolidInputNumSeekBarTxt);
                    m_PhotoSolidInputNumSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_input_num);
                    // Range 0..10, with a floor of 2 applied in the listener below.
                    m_PhotoSolidInputNumSeekBar.setMax(10);
                    m_PhotoSolidInputNumSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_input_num);

                    {
                        m_PhotoSolidInputNumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Values below 2 are stored as 2 while the bar itself may still
                                // show 0 or 1. Example: dragging to 1 sets PHOTOSOLID_input_num to
                                // 2 and the label to InputNum: 2.
                                if(progress < 2)
                                {   // minimum is 2
                                    progress = 2;
                                }
                                
                                PhotoSolidEngine.PHOTOSOLID_input_num = progress;
                                String photosolidInputNumSeekBarTxt = "InputNum: " + progress;
                                m_PhotoSolidInputNumTextView.setText(photosolidInputNumSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                
                    // merge num
                    photosolidMergeNumSeekBarTxt = "MergeNum: " + PhotoSolidEngine.PHOTOSOLID_merge_num;
                    m_PhotoSolidMergeNumTextView = (TextView)contentLayout.findViewById(R.id.photosolid_merge_num_txt);
                    m_PhotoSolidMergeNumTextView.setText(photosolidMergeNumSeekBarTxt);
                    m_PhotoSolidMergeNumSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_merge_num);
                    m_PhotoSolidMergeNumSeekBar.setMax(10);
                    m_PhotoSolidMergeNumSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_merge_num);

                    {
                        m_PhotoSolidMergeNumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // The merge number uses the same floor of 2 as the input number.
                                if(progress < 2)
                                {   // minimum is 2
                                    progress = 2;
                                }
                                PhotoSolidEngine.PHOTOSOLID_merge_num = progress;
                                String photosolidMergeNumSeekBarTxt = "MergeNum: " + progress;
                                m_PhotoSolidMergeNumTextView.setText(photosolidMergeNumSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }

                    // y nr
                    photosolidYNRSeekBarTxt = "y_nr_level: " + PhotoSolidEngine.PHOTOSOLID_y_nr_level;
                    m_PhotoSolidYNRTextView = (TextView)contentLayout.findViewById(R.id.photosolid_y_nr_level_txt);
                    m_PhotoSolidYNRTextView.setText(photosolidYNRSeekBarTxt);
                    m_PhotoSolidYNRSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_y_nr_level);
                    // y_nr_level ranges 0..10 and is stored as is.
                    m_PhotoSolidYNRSeekBar.setMax(10);
                    m_PhotoSolidYNRSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_y_nr_level);

                    {
                        m_PhotoSolidYNRSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_y_nr_level = progress;
                                String photosolidYNRSeekBarTxt = "y_nr_level: " + progress;
                                m_PhotoSolidYNRTextView.setText(photosolidYNRSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // y nr with detail
                    photosolidYNRWithDetailSeekBarTxt = "y_nr_level_with_detail: " + PhotoSolidEngine.PHOTOSOLID_y_nr_level_with_detail;
                    m_PhotoSolidYNRWithDetailTextView = (TextView)contentLayout.findViewById(R.id.photosolid_y_nr_level_with_detail_txt);
                    m_PhotoSolidYNRWithDetailTextView.setText(photosolidYNRWithDetailSeekBarTxt);
                    m_PhotoSolidYNRWithDetailSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_y_nr_level_with_detail);
                    // y_nr_level_with_detail, c_nr_level and obc each range 0..7 and are stored
                    // without adjustment.
                    m_PhotoSolidYNRWithDetailSeekBar.setMax(7);
                    m_PhotoSolidYNRWithDetailSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_y_nr_level_with_detail);
                    {
                        m_PhotoSolidYNRWithDetailSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_y_nr_level_with_detail = progress;
                                String photosolidYNRWithDetailSeekBarTxt = "y_nr_level_with_detail: " + progress;
                                m_PhotoSolidYNRWithDetailTextView.setText(photosolidYNRWithDetailSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // c nr
                    photosolidCNRSeekBarTxt = "c_nr_level: " + PhotoSolidEngine.PHOTOSOLID_c_nr_level;
                    m_PhotoSolidCNRTextView = (TextView)contentLayout.findViewById(R.id.photosolid_c_nr_level_txt);
                    m_PhotoSolidCNRTextView.setText(photosolidCNRSeekBarTxt);
                    m_PhotoSolidCNRSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_c_nr_level);
                    m_PhotoSolidCNRSeekBar.setMax(7);
                    m_PhotoSolidCNRSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_c_nr_level);
                    {
                        m_PhotoSolidCNRSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_c_nr_level = progress;
                                String photosolidCNRSeekBarTxt = "c_nr_level: " + progress;
                                m_PhotoSolidCNRTextView.setText(photosolidCNRSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // sharpness
                    photosolidSharpnessSeekBarTxt = "sharpness: " + PhotoSolidEngine.PHOTOSOLID_sharpness;
                    m_PhotoSolidSharpnessTextView = (TextView)contentLayout.findViewById(R.id.photosolid_sharpness_level_txt);
                    m_PhotoSolidSharpnessTextView.setText(photosolidSharpnessSeekBarTxt);
                    m_PhotoSolidSharpnessSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_sharpness_level);
                    // Sharpness ranges 0..5000 on the bar, but only multiples of 50 are stored.
                    m_PhotoSolidSharpnessSeekBar.setMax(5000);
                    m_PhotoSolidSharpnessSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_sharpness);
                    {
                        m_PhotoSolidSharpnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Integer division rounds down to a multiple of 50: progress 1234
                                // stores 1200, and the label shows the stored value, not the raw
                                // progress.
                                PhotoSolidEngine.PHOTOSOLID_sharpness = progress / 50 * 50 ;    // round down to a multiple of 50
                                String photosolidSharpnessSeekBarTxt = "sharpness: " + PhotoSolidEngine.PHOTOSOLID_sharpness;
                                m_PhotoSolidSharpnessTextView.setText(photosolidSharpnessSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // autoScaling
                    photosolidAutoScalingSeekBarTxt = "autoScaling: " + PhotoSolidEngine.PHOTOSOLID_auto_scaling;
                    m_PhotoSolidAutoScalingTextView = (TextView)contentLayout.findViewById(R.id.photosolid_autoscaling_txt);
                    m_PhotoSolidAutoScalingTextView.setText(photosolidAutoScalingSeekBarTxt);
                    m_PhotoSolidAutoScalingSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_autoscaling_level);
                    // A two-position bar, 0 or 1.
                    m_PhotoSolidAutoScalingSeekBar.setMax(1);
                    m_PhotoSolidAutoScalingSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_auto_scaling);
                    {
                        m_PhotoSolidAutoScalingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_auto_scaling = progress;
                                String photosolidAutoScalingSeekBarTxt = "autoScaling: " + progress;
                                m_PhotoSolidAutoScalingTextView.setText(photosolidAutoScalingSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }

                    // gain
                    photosolidGainSeekBarTxt = "gain: " + PhotoSolidEngine.PHOTOSOLID_gain;
                    m_PhotoSolidGainTextView = (TextView)contentLayout.findViewById(R.id.photosolid_gain_txt);
                    m_PhotoSolidGainTextView.setText(photosolidGainSeekBarTxt);
                    m_PhotoSolidGainSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_gain_level);
                    // Gain and gamma both range 0..1000 and are stored as is.
                    m_PhotoSolidGainSeekBar.setMax(1000);
                    m_PhotoSolidGainSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_gain);
                    {
                        m_PhotoSolidGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_gain = progress;  
                                String photosolidGainSeekBarTxt = "gain: " + progress;
                                m_PhotoSolidGainTextView.setText(photosolidGainSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // gamma
                    photosolidGammaSeekBarTxt = "gamma: " + PhotoSolidEngine.PHOTOSOLID_gamma;
                    m_PhotoSolidGammaTextView = (TextView)contentLayout.findViewById(R.id.photosolid_gamma_txt);
                    m_PhotoSolidGammaTextView.setText(photosolidGammaSeekBarTxt);
                    m_PhotoSolidGammaSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_gamma_level);
                    m_PhotoSolidGammaSeekBar.setMax(1000);
                    m_PhotoSolidGammaSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_gamma);
                    {
                        m_PhotoSolidGammaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_gamma = progress;  
                                String photosolidGammaSeekBarTxt = "gamma: " + progress;
                                m_PhotoSolidGammaTextView.setText(photosolidGammaSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // saturation
                    photosolidSaturationSeekBarTxt = "saturation: " + PhotoSolidEngine.PHOTOSOLID_saturation;
                    m_PhotoSolidSaturationTextView = (TextView)contentLayout.findViewById(R.id.photosolid_saturation_txt);
                    m_PhotoSolidSaturationTextView.setText(photosolidSaturationSeekBarTxt);
                    m_PhotoSolidSaturationSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_saturation_level);
                    // Saturation ranges 0..4096 and is stored as is.
                    m_PhotoSolidSaturationSeekBar.setMax(4096);
                    m_PhotoSolidSaturationSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_saturation);
                    {
                        m_PhotoSolidSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_saturation = progress;  
                                String photosolidSaturationSeekBarTxt = "saturation: " + progress;
                                m_PhotoSolidSaturationTextView.setText(photosolidSaturationSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // obc
                    photosolidObcSeekBarTxt = "obc: " + PhotoSolidEngine.PHOTOSOLID_obc;
                    m_PhotoSolidObcTextView = (TextView)contentLayout.findViewById(R.id.photosolid_obc_txt);
                    m_PhotoSolidObcTextView.setText(photosolidObcSeekBarTxt);
                    m_PhotoSolidObcSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_obc_level);
                    m_PhotoSolidObcSeekBar.setMax(7);
                    m_PhotoSolidObcSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_obc);
                    {
                        m_PhotoSolidObcSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_obc = progress;  
                                String photosolidObcSeekBarTxt = "obc: " + progress;
                                m_PhotoSolidObcTextView.setText(photosolidObcSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
                    
                    // contrast
                    photosolidContrastSeekBarTxt = "contrast: " + PhotoSolidEngine.PHOTOSOLID_contrast;
                    m_PhotoSolidContrastTextView = (TextView)contentLayout.findViewById(R.id.photosolid_contrast_txt);
                    m_PhotoSolidContrastTextView.setText(photosolidContrastSeekBarTxt);
                    m_PhotoSolidContrastSeekBar = (SeekBar)contentLayout.findViewById(R.id.photosolid_contrast_level);
                    // Contrast ranges 0..2000 and is stored as is.
                    m_PhotoSolidContrastSeekBar.setMax(2000);
                    m_PhotoSolidContrastSeekBar.setProgress(PhotoSolidEngine.PHOTOSOLID_contrast);
                    {
                        m_PhotoSolidContrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                PhotoSolidEngine.PHOTOSOLID_contrast = progress;  
                                String photosolidContrastSeekBarTxt = "contrast: " + progress;
                                m_PhotoSolidContrastTextView.setText(photosolidContrastSeekBarTxt);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                        });
                    }
               
                 
                }
            }
        }
    }

}
