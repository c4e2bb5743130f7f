/*
 * Drives the selfie panorama capture screen. It holds the active and capturing flags, links to a
 * controller on the camera thread, and turns that controller's messages into view updates. enter()
 * links to the controller, collects the capture bar, flash, toast and shutter components, inflates
 * the layout and binds the shutter event; exit() reverses those steps and hands back the handles
 * it took. Capture starts and stops from the on-screen button. While capturing, handleMessage
 * passes each position update to onAttachCurrentPosition, which scales it into thumbnail
 * coordinates to place the guide and current-position rectangles, raise warnings and vibrate.
 * Errors recorded by onError are shown as a toast only once capturing turns false, and completion
 * runs as a start/end pair that opens and closes a processing dialog.
 */
package com.htc.camera2.selfiepanorama;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IShutterAnimator;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.CaptureBarButton;

/// <summary>
/// SelfiePanorama UI
/// </summary>
public class SelfiePanoramaUI extends ISelfiePanoramaController {

	/// <summary>
	/// Enumeration Tilt Warning Type
	/// </summary>
	public enum TiltWarningType {
        /**
         * No tilt warning; used for every indicator update except those for status 8 and 9.
         */
        None,
        /**
         * Set by onAttachCurrentPosition for status 8, together with the tilt-too-upward tutorial.
         */
        Up,
        /**
         * Set by onAttachCurrentPosition for status 9, together with the tilt-too-downward
         * tutorial.
         */
        Down
    }

	/// <summary>
	/// Enumeration Rect Indicator Status
	/// </summary>
	public enum RectIndicatorStatus {
        /**
         * Default indicator state; also restored after each picture in onOnePictureTaken and
         * onWholePreviewPictureTaken.
         */
        Normal,
        /**
         * Chosen for status 5 and 6 in onAttachCurrentPosition, both of which also request
         * vibration.
         */
        Warning,
        /**
         * Chosen for status 8 and 9, paired with TiltWarningType Up or Down.
         */
        TiltWarning,
        Error,
        /**
         * Set for status 4 and by the shutter event handler when the shutter fires during capture.
         */
        StopToCapture,
        /**
         * Overrides any status-based indicator when the current x has passed either stored guide
         * point.
         */
        OutOfBound
    }

	/// <summary>
	/// Enumeration Target Range Guide Type
	/// </summary>
	public enum TargetRectGuideType {
        /**
         * The only guide type that initializeUI assigns.
         */
        Dynamic,
        Opposite
    }

	/// <summary>
	/// Enumeration Moving Direction
	/// </summary>
	public enum MovingDirection
    {
        /**
         * Chosen when the current x is left of the centre recorded at the first position update;
         * an equal x counts as Right.
         */
        Left,
        Right
    };

	/// <summary>
	/// Display height.
	/// </summary>
	private int m_DisplayHeight;
	/// <summary>
	/// Display width.
	/// </summary>
	private int m_DisplayWidth;
	/// <summary>
	/// Preview image height.
	/// </summary>
	private int m_PreviewImageHeight;
	/// <summary>
	/// Preview image width.
	/// </summary>
	private int m_PreviewImageWidth;
	/// <summary>
	/// The m_b is completing capture.
	/// </summary>
	private boolean m_IsCompletingCapture;
	/// <summary>
	/// The m_b is self timer showed.
	/// </summary>
	private boolean m_IsSelfTimerShowed;
	/// <summary>
	/// The m_ processing dialog handle.
	/// </summary>
	private Handle m_ProcessingDialogHandle;
	/// <summary>
	/// Is m_ SHOW capture bar handle.
	/// </summary>
	private Handle m_ShowCaptureBarHandle;
	/// <summary>
	/// The m_ bubble toast handle.
	/// </summary>
	private Handle m_BubbleToastHandle;
	/// <summary>
	/// The m_ bubble toast manager.
	/// </summary>
	private IBubbleToastManager m_BubbleToastManager;
	/// <summary>
	/// The m_ disable flash handle.
	/// </summary>
	private Handle m_DisableFlashHandle;
	/// <summary>
	/// Is m_ DISABLE fast shot to shot handle.
	/// </summary>
	private Handle m_DisableFastShotToShotHandle;
	/// <summary>
	/// SelfiePanoramaController.
	/// </summary>
	private ISelfiePanoramaController m_SelfiePanoramaController;
	/// <summary>
	/// Capture button.
	/// </summary>
	private CaptureBarButton m_CaptureButton;
	/// <summary>
	/// The m_ capture failure status.
	/// </summary>
	private int m_CaptureFailureStatus;
	/// <summary>
	/// The m_ flash controller.
	/// </summary>
	private IFlashController m_FlashController;
	/// <summary>
	/// The m_ capture bar.
	/// </summary>
	private ICaptureBar m_CaptureBar;
	/// <summary>
	/// The m_ thumbnail view container.
	/// </summary>
	private RotateRelativeLayout m_ThumbnailViewContainer;
	/// <summary>
	/// The m_ thumbnail view bound.
	/// </summary>
	private LinearLayout m_ThumbnailViewBound;
	/// <summary>
	/// The m_ thumbnail view.
	/// </summary>
	private SelfiePanoramaThumbnailView m_ThumbnailView;
	/// <summary>
	/// The m_ shutter animator.
	/// </summary>
	private IShutterAnimator m_ShutterAnimator;
	/// <summary>
	/// The m_ error message count.
	/// </summary>
	private int m_ErrorMessageCount;
	/// <summary>
	/// The m_ error message resource identifier.
	/// </summary>
	private int m_ErrorMessageResId;
	/// <summary>
	/// The m_ hide capture button handle.
	/// </summary>
	private Handle m_HideCaptureButtonHandle;
	/// <summary>
	/// The m_ vibrator.
	/// </summary>
	private Vibrator m_Vibrator;
	/// <summary>
	/// Lock for current position updates.
	/// </summary>
	private final Object m_SyncObj = new Object();
	/// <summary>
	/// The m_ slideable menu user interface.
	/// </summary>
	private ISlideableMenuUI m_SlideableMenuUI;
	/// <summary>
	/// The m_ thumbnail ratio.
	/// </summary>
	private float m_ThumbnailRatio;
	/// <summary>
	/// The m_ thumbnail image width.
	/// </summary>
	private int m_ThumbnailImageWidth;
	/// <summary>
	/// The m_ thumbnail image height.
	/// </summary>
	private int m_ThumbnailImageHeight;
	/// <summary>
	/// The m_ preview shrink ratio.
	/// </summary>
	private int m_PreviewShrinkRatio;
	/// <summary>
	/// The m_ top margin between thumbnail and container.
	/// </summary>
	private int m_TopMarginBetweenThumbnailAndContainer;
	/// <summary>
	/// The m_ shoot to shoot distance.
	/// </summary>
	private int m_ShootToShootDistance;
	/// <summary>
	/// The m_ hint tutorial animation count.
	/// </summary>
	private int m_HintTutorialAnimationCount;
	/// <summary>
	/// The m_ hint tutorial animation.
	/// </summary>
	private AnimationDrawable m_HintTutorialAnimation;
	/// <summary>
	/// The m_ hint tutorial animation temporary.
	/// </summary>
	private AnimationDrawable m_HintTutorialAnimationTemp;
	/// <summary>
	/// The m_ before capture hint tutorial animation temporary.
	/// </summary>
	private AnimationDrawable m_HintTutorialAnimationBeforeCaptureTemp;
	/// <summary>
	/// The m_ hint tutorial animation before capture hint tutorial.
	/// </summary>
	private AnimationDrawable m_HintTutorialAnimationBeforeCapture;
	/// <summary>
	/// The m_ hint tutorial animation Showing time.
	/// </summary>
	private static int HINT_ANIMATION_SHOWING_TIME = 0;
	/// <summary>
	/// The m_ thumbnail hint image view.
	/// </summary>
	private ImageView m_ThumbnailHintImageView;
	/// <summary>
	/// The m_ capture hint image view.
	/// </summary>
	private ImageView m_CaptureHintImageView;
	/// <summary>
	/// The m_ thumbnail hint text view.
	/// </summary>
	private TextView m_ThumbnailHintTextView;
	/// <summary>
	/// The m_ capture hint container.
	/// </summary>
	private RotateRelativeLayout m_CaptureHintContainer;
	/// <summary>
	/// The m_ capture hint text view.
	/// </summary>
	private TextView m_CaptureHintTextView;
	/// <summary>
	/// The m_ guide point center.
	/// </summary>
	private Point m_GuidePointCenter;
	/// <summary>
	/// The m_ guide point left.
	/// </summary>
	private Point m_GuidePointLeft;
	/// <summary>
	/// The m_ guide point right.
	/// </summary>
	private Point m_GuidePointRight;
	/// <summary>
	/// The m_ current position rectangle half width.
	/// </summary>
	private int m_CurrentPosRectHalfWidth;
	/// <summary>
	/// The m_ current position rectangle half height.
	/// </summary>
	private int m_CurrentPosRectHalfHeight;
	/// <summary>
	/// The m_ current moving direction.
	/// </summary>
	private MovingDirection m_CurrentMovingDirection;
	/// <summary>
	/// The m_ target rectangle guide type.
	/// </summary>
	private TargetRectGuideType m_TargetRectGuideType;
	/// <summary>
	/// The m_ jpeg index.
	/// </summary>
	private int m_JpegIndex = -1;
	/// <summary>
	/// The m_ left attach number.
	/// </summary>
	private int m_LeftAttachNum;
	/// <summary>
	/// The m_ right attach number.
	/// </summary>
	private int m_RightAttachNum;
	/// <summary>
	/// The m_ fish eye seekbar.
	/// </summary>
	private SeekBar m_FishEyeSeekbar;
	/// <summary>
	/// The m_ overlap seekbar.
	/// </summary>
	private SeekBar m_OverlapSeekbar;
	/// <summary>
	/// The m_ far threshold seek bar.
	/// </summary>
	private SeekBar m_FarThresholdSeekBar;
	/// <summary>
	/// The m_ tilt warning threshold seek bar.
	/// </summary>
	private SeekBar m_TiltWarningThresholdSeekBar;
	/// <summary>
	/// The m_ too far count seek bar.
	/// </summary>
	private SeekBar m_TooFarCountSeekBar;
	/// <summary>
	/// The m_ too fast count seek bar.
	/// </summary>
	private SeekBar m_TooFastCountSeekBar;
	/// <summary>
	/// The m_ fish eye text view.
	/// </summary>
	private TextView m_FishEyeTextView;
	/// <summary>
	/// The m_ overlap text view.
	/// </summary>
	private TextView m_OverlapTextView;
	/// <summary>
	/// The m_ far threshold text view.
	/// </summary>
	private TextView m_FarThresholdTextView;
	/// <summary>
	/// The m_ tilt warning threshold text view.
	/// </summary>
	private TextView m_TiltWarningThresholdTextView;
	/// <summary>
	/// The m_ too far count text view.
	/// </summary>
	private TextView m_TooFarCountTextView;
	/// <summary>
	/// The m_ too fast count text view.
	/// </summary>
	private TextView m_TooFastCountTextView;
	/// <summary>
	/// The m_ fish eye value.
	/// </summary>
	private int m_FishEyeValue;
	/// <summary>
	/// The m_ overlap value.
	/// </summary>
	private int m_OverlapValue;
	/// <summary>
	/// The m_ far threshold value.
	/// </summary>
	private int m_FarThresholdValue; 
	/// <summary>
	/// The m_ tilt warning threshold value.
	/// </summary>
	private int m_TiltWarningThresholdValue; 
	/// <summary>
	/// The m_ too far count value.
	/// </summary>
	private int m_TooFarCountValue; 
	/// <summary>
	/// The m_ too fast count value.
	/// </summary>
	private int m_TooFastCountValue; 

	/// <summary>
	/// Callback for The preview started.
	/// </summary>
	private PropertyChangedCallback<Boolean> m_PreviewStartedCallback = new PropertyChangedCallback<Boolean>() {
        // Runs when the preview-started flag changes. If enter() earlier failed to find the
        // controller, m_SelfiePanoramaController is still null and enter(0) is retried here. The
        // capture button is then shown unless a capture is already running.
        @Override
        public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args) {
            if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && args.newValue) {
                if (m_SelfiePanoramaController == null) {
                    LOG.V(TAG, "Enter SelfiePanorama");
                    enter(0);
                }

                if (!isSelfiePanoramaCapturing.getValue()) {
                    showCaptureButton();
                }
            }
        }
    };

	/// <summary>
	/// Callback for The activity paused.
	/// </summary>
	private PropertyChangedCallback<Boolean> m_ActivityPausedCallback = new PropertyChangedCallback<Boolean>() {
        // Pausing the activity while the mode is active stops any capture without saving;
        // stopCapture only logs a warning when nothing is capturing.
        @Override
        public void onPropertyChanged (Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args) {
            if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && args.newValue) {
                stopCapture(false);
            }
        }
    };

	/// <summary>
	/// Callback for The self timer started.
	/// </summary>
	private PropertyChangedCallback<Boolean> m_SelfTimerStartedCallback = new PropertyChangedCallback<Boolean>() {
        // Only a true-to-false change of the self-timer flag counts, so this records that a
        // countdown ended while the mode was active; resetCaptureState and onCaptureCompleteEnd
        // clear the flag again.
        @Override
        public void onPropertyChanged (Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args) {
            if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && !args.newValue && args.oldValue) {
                m_IsSelfTimerShowed = true;
            }
        }
    };

    /// <summary>
	/// Self panorama shutter event handler
	/// </summary>
	EventHandler SelfiePanoramaShutterEventHandler = new EventHandler() {
		/// <summary>
		///  Notifies the event received.
		/// </summary>
		@Override
		public void onEventReceived(Event source, Object sender, EventArgs e) {
			// The handler is added from the camera thread in bindToControllerEvent. The view work
			// is reposted through invokeAsync instead of running on the caller's thread, and the
			// active and capturing flags are checked inside the runnable because capture may have
			// stopped in between.
			SelfiePanoramaUI.this.invokeAsync(new Runnable() {
				@Override
				public void run() {
					if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && SelfiePanoramaUI.this.isSelfiePanoramaCapturing.getValue()) {
						if (m_ThumbnailView != null) {
			                // Marks the current-position rectangle as stopped when the shutter
			                // fires, before the shutter animation plays.
			                m_ThumbnailView.setCurrentPosHighlight(RectIndicatorStatus.StopToCapture, TiltWarningType.None);
			            }
			            if (m_ShutterAnimator != null) {
			                m_ShutterAnimator.playShutterAnimation();
			            }
					}
				}
			});
		}
	};
    /// <summary>
	/// Constructor.
	/// </summary>
	public SelfiePanoramaUI(HTCCamera cameraActivity) {
		super("SelfiePanoramaUI", true, cameraActivity, false);
		// The layout is inflated on demand by initializeUI during enter(), not when the component
		// is constructed.
		disableAutoInflateView();
	}

	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		LOG.V(TAG, "initializeOverride()");
		// Callbacks and event handlers are registered once here and stay in place across
		// enter/exit cycles, so most of them check isSelfiePanoramaActive before acting.
		setupPropertyChangedCallbacks();
		setupEventHandlers();
	}
	
	@Override
	protected void handleMessage(Message msg) {
        // Dispatches messages posted to this component. msg.obj carries the payload for most codes
        // and arg1/arg2 carry sizes or indices; any code not listed falls through to the base
        // class.
        switch (msg.what) {
            case 10010:
                // 10010 only records the failure status; the toast appears later, when the
                // capturing flag turns false.
                onError((int)msg.obj);
                break;
            case 10011:
            	// 10011 is the delayed close that showErrorMessage schedules for the end of a
            	// toast's duration.
            	closeErrorToast();
            	break;
            case 10020:
            	// 10020 begins completion, with a flag that says whether the panorama is saved;
            	// 10021 ends it.
            	onCaptureCompleteStart((boolean)msg.obj);
                break;
            case 10021:
            	onCaptureCompleteEnd();
                break;
            case 10030:
            	// 10030 takes a picture at the given index, which triggerTakePicture refuses at or
            	// above the capture type's number.
            	triggerTakePicture((int)msg.obj);
                break;
            case 10035:
                // 10035 takes a preview picture with no index limit.
                triggerTakePicturePreview((int)msg.obj);
                break;
            case 10040:
            	// arg1 carries the jpeg index, which onOnePictureTaken stores.
            	onOnePictureTaken((CaptureHandle)msg.obj, msg.arg1);
                break;
            case 10045:
                onWholePreviewPictureTaken((CaptureHandle)msg.obj);
                break;
            case 10050:
            	// 10050 swaps in a new thumbnail bitmap; it relies on initializeUI having found
            	// m_ThumbnailView.
            	m_ThumbnailView.setThumbnailImage((Bitmap)msg.obj);
                break;
            case 10051:
                // 10051 delivers width, height and shrink ratio. onOnePictureTaken is not
                // involved; onThumbnailBufferCreated ignores the message if any value is zero, and
                // setupThumbnailView needs all three before the first position update of a
                // capture.
                onThumbnailBufferCreated(msg.arg1, msg.arg2,(int)msg.obj);
                break;
            case 10052:
                // Uses the current m_ThumbnailRatio, which stays 0 until the first position update
                // of a capture computes it.
                m_ThumbnailView.updatePreviewThumbnail(msg.arg1, msg.arg2,(Rect)msg.obj,m_ThumbnailRatio);
                break;
            case 10060:
            	// The array holds the current position at index 0, the right guide at 1 and the
            	// left guide at 2, which is why the indices are reordered when passed to
            	// onAttachCurrentPosition.
            	Point[]point=(Point[]) msg.obj;
            	onAttachCurrentPosition(msg.arg1, point[0], point[2], point[1]);
                break;
            case 10070:
               	// 10070 hides whichever capturing hint animation is passed in msg.obj.
               	hideHintAnimationOnCapturing((AnimationDrawable)msg.obj);
            	break;
            case 10080:
            	// 10080 clears the warning text under the thumbnail. Position updates remove any
            	// pending 10080 and repost it with a 1000 ms delay, so the text clears one second
            	// after the latest warning.
            	hideWarningMessage();
            	break;
            case 10090:
                // 10090 to 10095 each store a tuning value and mirror it into a text label and
                // seek bar. The value is stored even when either view is missing; the views are
                // updated only when both exist.
                m_OverlapValue = (int)msg.obj;
                if (m_OverlapTextView != null && m_OverlapSeekbar != null) {
                    String value = "Angle: " + m_OverlapValue;
                    m_OverlapTextView.setText(value);
                    // The overlap seek bar's progress is offset by 8 from the stored value, so a
                    // value of 20 shows at progress 12.
                    m_OverlapSeekbar.setProgress(m_OverlapValue - 8);
                }
                break;
            case 10091:
                m_FishEyeValue = (int)msg.obj;
                if (m_FishEyeTextView != null && m_FishEyeSeekbar != null) {
                    String value = "FishEye: " + m_FishEyeValue;
                    m_FishEyeTextView.setText(value);
                    m_FishEyeSeekbar.setProgress(m_FishEyeValue);
                }
                break;
            case 10092:
                m_FarThresholdValue = (int)msg.obj;
                if (m_FarThresholdTextView != null && m_FarThresholdSeekBar != null) {
                    String value = "Far Thres: " + m_FarThresholdValue;
                    m_FarThresholdTextView.setText(value);
                    m_FarThresholdSeekBar.setProgress(m_FarThresholdValue);
                }
                break;
            case 10093:
                m_TiltWarningThresholdValue = (int)msg.obj;
                if (m_TiltWarningThresholdTextView != null && m_TiltWarningThresholdSeekBar != null) {
                    String value = "Warning tilt: " + m_TiltWarningThresholdValue;
                    m_TiltWarningThresholdTextView.setText(value);
                    m_TiltWarningThresholdSeekBar.setProgress(m_TiltWarningThresholdValue);
                }
                break;
 
            case 10094:
                m_TooFarCountValue = (int)msg.obj;
                if (m_TooFarCountTextView != null && m_TooFarCountSeekBar != null) {
                    String value = "TooFar count: " + m_TooFarCountValue;
                    m_TooFarCountTextView.setText(value);
                    m_TooFarCountSeekBar.setProgress(m_TooFarCountValue);
                }
                break;
            case 10095:
                m_TooFastCountValue = (int)msg.obj;
                if (m_TooFastCountTextView != null && m_TooFastCountSeekBar != null) {
                    String value = "TooFast count: " + m_TooFastCountValue;
                    m_TooFastCountTextView.setText(value);
                    m_TooFastCountSeekBar.setProgress(m_TooFastCountValue);
                }
                break;

            default:

                super.handleMessage(msg);
                break;
        }
    }

	/// <summary>
	/// Enters SelfiePanorama mode.
	/// </summary>
	/// <param name="flags">Flags passed to the controller.</param>
	@Override
	public void enter(int flags) { LOG.V(TAG, "enter() - SelfiePanorama start");
		// When the active flag changes to true, the callback added in
		// setupPropertyChangedCallbacks runs resetCaptureState before the controller is contacted.
		isSelfiePanoramaActive.setValue(mPropertyOwnerKey, true);
		isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, false);

		// If the controller can't be found yet, the mode stays marked active but nothing else is
		// set up. The preview-started callback calls enter(0) again while
		// m_SelfiePanoramaController is still null.
		if (linkToController()) {
			// Message 10001 forwards the flags and this component to the controller;
			// linkToController has already sent 10000.
			sendMessage(m_SelfiePanoramaController, 10001, flags, 0, this);
			SelfiePanoramaCaptureType capture_type = getSettings().getEnum("pref_selfie_panorama_capture_type", SelfiePanoramaCaptureType.class, SelfiePanoramaCaptureType.wide);
			// The capture type from settings, wide by default, becomes MAX_TAKE_PICTURE_NUMBER.
			// Its number bounds triggerTakePicture and the guide-point attach counts in
			// onAttachCurrentPosition.
			MAX_TAKE_PICTURE_NUMBER = capture_type;
			m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
			m_CaptureBar = this.getUIComponent(ICaptureBar.class);
			m_FlashController = this.getUIComponent(IFlashController.class);
			m_SlideableMenuUI = this.getUIComponent(ISlideableMenuUI.class);
			m_ShutterAnimator = this.getUIComponent(IShutterAnimator.class);
			// Any of these lookups may return null; the flash, capture bar, toast and vibrator
			// fields are null-checked before use.
			m_Vibrator=(Vibrator)this.getCameraActivity().getSystemService(Context.VIBRATOR_SERVICE);

			// Zoom is locked only while the controller reports no zoom support; exit() unlocks it
			// under the same test.
			if (!SelfiePanoramaController.isZoomingSupported()) {
				this.getCameraActivity().lockZoom();
			}
			// initializeUI must run before showCaptureButton, which calls setEnabled on
			// m_CaptureButton.
			initializeUI();

			if (m_FlashController != null) {
                // The handle returned here is what exit() passes back to enableFlash and then
                // clears.
                m_DisableFlashHandle = m_FlashController.disableFlash();
            }
			if (m_CaptureBar != null) {
                // Hides the capture bar's own button while this layout's button is in use; exit()
                // restores it with the stored handle.
                m_HideCaptureButtonHandle = m_CaptureBar.setCaptureButtonVisibility(false);
            }

			showCaptureButton();
			// The active flag is already true, so this takes a fast shot-to-shot disable handle.
			updateFastShotToShotMode();
			// The shutter handler is added on the camera thread; exit() removes it on that same
			// thread.
			bindToControllerEvent();
			// Shows the pre-capture tutorial only the first time for this capture type.
			showBeforeCaptureHintTutorial(capture_type);
			
			// MAX_TAKE_PICTURE_NUMBER was already taken from the setting above, so this session
			// keeps that value until startCapture reads the property again.
			if (!SelfiePanoramaController.SUPPORT_WIDEST_CAPTURE) {
				getSettings().setProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, SelfiePanoramaCaptureType.wide);
			}

			// Live beauty is turned off whenever the camera runs on the V2 camera API.
			if (getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2)) {
				getSettings().setProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED, false);
			}
			LOG.V(TAG, "enter() - SelfiePanorama end");
		}
		else {
			LOG.W(TAG, "enter() - Cannot link to controller, enter later");
		}
	}

	/// <summary>
	/// Exits SelfiePanorama mode.
	/// </summary>
	/// <param name="flags">Flags passed to the controller.</param>
	@Override
	public void exit(int flags) {
		
		// A repeated exit only logs, so handles are never released twice.
		if (!isSelfiePanoramaActive.getValue()) {
			LOG.E(TAG, "Re-exit SelfiePanorama mode");
			return;
		}
		LOG.V(TAG, "exit() - SelfiePanorama start");
		
		// Capturing is cleared while the active flag is still true, because the capturing callback
		// only restores the button icon and touch focus when the mode is active.
		isSelfiePanoramaCapturing.setValue(propertyOwnerKey, false);

		// Must run before the active flag is cleared, since hideCaptureButton does nothing when
		// inactive.
		hideCaptureButton();

		if (m_DisableFlashHandle != null) {
            m_FlashController.enableFlash(m_DisableFlashHandle);
            m_DisableFlashHandle = null;
        }

		isSelfiePanoramaActive.setValue(propertyOwnerKey, false);

		if (m_SelfiePanoramaController != null) {
			// 10002 tells the controller to exit. The controller is copied into a final local
			// because the runnable that removes the shutter handler runs later on the camera
			// thread.
			sendMessage(m_SelfiePanoramaController, 10002, flags, 0, null);
			final ISelfiePanoramaController controller = m_SelfiePanoramaController;
			this.getCameraThread().invokeAsync(new Runnable() {
				@Override
				public void run() {
					controller.selfiePanoramaShutterEvent.removeHandler(SelfiePanoramaShutterEventHandler);
				}
			});
		}
		else {
			LOG.E(TAG, "Cannot exit SelfiePanorama mode because there is no SelfiePanorama controller");
		}

		if (!SelfiePanoramaController.isZoomingSupported()) {
			this.getCameraActivity().unlockZoom();
		}
		// Removes the content that initializeUI inflated through prepareContentLayout.
		collapseContentLayout();
		
		if (m_HideCaptureButtonHandle != null) {
            // Gives the capture bar's own button back, using the handle from enter().
            this.m_CaptureBar.restoreCaptureButtonVisibility(m_HideCaptureButtonHandle, 1);
            m_HideCaptureButtonHandle = null;
        }
		// Turns the self timer back on if it was disabled.
		if (getCameraActivity().isSelfTimerDisabled.getValue()) {
			getCameraActivity().enableSelfTimer();
		}
        // The active flag is now false, so this releases the fast shot-to-shot handle.
        updateFastShotToShotMode();
        LOG.V(TAG, "exit() - SelfiePanorama end");
    }

	/// <summary>
	/// Re-Link controller and UI.
	/// </summary>
	/// <returns>Whether the controller was found.</returns>
	private boolean linkToController() {
        // Looks up the controller among camera-thread components and, if found, sends it message
        // 10000 with this component. The field is overwritten on every call, including with null
        // when the lookup fails.
        LOG.V(TAG, "linkToController()");
		boolean success = false;
        m_SelfiePanoramaController = getCameraThreadComponent(SelfiePanoramaController.class);
		if (m_SelfiePanoramaController != null) {
            sendMessage(m_SelfiePanoramaController, 10000, 0, 0, this);
            success = true;
        }
        return success;
    }

    private void bindToControllerEvent()
    {
        // Posted to the camera thread; m_SelfiePanoramaController is read when the runnable runs,
        // not when it is posted.
        this.getCameraThread().invokeAsync(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_SelfiePanoramaController != null)
                {
                    m_SelfiePanoramaController.selfiePanoramaShutterEvent.addHandler(SelfiePanoramaShutterEventHandler);
                }
            }
        });
	}

	/// <summary>
	/// Initializes the UI.
	/// </summary>
	private void initializeUI() {
		// Sets the base and content layout ids before prepareContentLayout inflates the content.
		// If inflation yields null, the view fields keep their previous values and the capture
		// button isn't configured.
		LOG.V(TAG, "initializeUI()");

		setBaseLayoutId(R.id.selfie_panorama_view);
		setContentLayoutId(R.layout.specific_selfie_panorama_layout);

		// Prepare and inflate content
	    View baseLayout = prepareContentLayout();
	    if (baseLayout == null) {
            LOG.W(TAG, "initializeUI() - baseLayout is null");
            return ;
        }

	    // get UI resource
		m_CaptureHintContainer = baseLayout.findViewById(R.id.selfie_panorama_capture_hint_indicator_container);
		m_CaptureHintImageView = baseLayout.findViewById(R.id.selfie_panorama_capture_hint_indicator_image);
		m_CaptureHintTextView = baseLayout.findViewById(R.id.selfie_panorama_capture_hint_indicator_text);
		m_ThumbnailViewContainer = baseLayout.findViewById(R.id.selfie_panorama_thumbnail_container);
		m_ThumbnailViewBound = baseLayout.findViewById(R.id.selfie_panorama_view_bound);
		m_ThumbnailView = baseLayout.findViewById(R.id.selfie_panorama_thumbnail);
		m_ThumbnailHintImageView = baseLayout.findViewById(R.id.selfie_panorama_hint);
		m_ThumbnailHintTextView = baseLayout.findViewById(R.id.selfie_panorama_hint_message);
		// The guide type is reset here on every enter.
		m_TargetRectGuideType = TargetRectGuideType.Dynamic;
		// Setup capture button
		configCaptureButtonLayout(baseLayout);
	}

	/// <summary>
    /// Set image button layout to right position.
    /// </summary>
	private void configCaptureButtonLayout(View baseLayout){
		LOG.V(TAG, "configCaptureButtonLayout()");
		// Replaces the button icon with the idle stroke icon; the capturing callback swaps it for
		// the stop icon and back.
		m_CaptureButton = baseLayout.findViewById(R.id.selfie_panorama_shutter_btn);
        m_CaptureButton.setIconResource(R.drawable.camera_btn_base_stroke);

        final HTCCamera cameraActivity = this.getCameraActivity();

        final Drawable tempDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l, null);
        // padding_width is how much wider the primary button slot is than the base drawable, and
        // half of it is taken off the margin. With a 200 px slot, a 160 px drawable, spacing 8,
        // caption height 30 and margin_m 16, bottomMargin is 16+30+16 = 62 and the margin set is
        // 62 - 20 = 42.
        int padding_width = this.getDimension(R.dimen.capture_bar_primary_button_width) - tempDrawable.getIntrinsicWidth();
        int bottomMargin = this.getDimension(R.dimen.spacing) * 2 + this.calculateCaptureNameTextHeight() + this.getDimension(R.dimen.margin_m);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) m_CaptureButton.getLayoutParams();
        marginLayoutParams.bottomMargin = bottomMargin - padding_width / 2;
        m_CaptureButton.requestLayout();
        m_CaptureButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                float x = event.getX();
                float y = event.getY();
                // Touches that fall outside the button's bounds are not consumed.
                if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight())
                {
                    return false;
                }
                // Only ACTION_DOWN triggers the press; other in-bounds events are consumed without
                // action, so lifting the finger does not press again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onCaptureButtonPressed();
                        return true;
                }
                return true;
            }
        });
        // Matches the button to the current UI rotation at once; later changes come through
        // onUIRotationChanged.
        this.rotateView(m_CaptureButton, this.getUIRotation(), 0);
    }

	/// <summary>
    /// Calculate capture name Text height.
    /// </summary>
    private int calculateCaptureNameTextHeight()
    {
        LOG.V(TAG, "calculateCaptureNameTextHeight()");
        // Returns 0 when there is no capture mode manager, so the margin then uses only spacing
        // and margin_m.
        ICaptureModeManager captureModeManager = this.getUIComponent(ICaptureModeManager.class);
        return (captureModeManager != null) ? captureModeManager.getMaxCaptureModeNameTextHeight() : 0;
    }
	/// <summary>
    /// Show capture button.
    /// </summary>
	private void showCaptureButton()
    {
        // Does nothing while inactive; otherwise makes the button visible and re-enables it.
        if (this.isSelfiePanoramaActive.getValue())
        {
            LOG.V(TAG, "showCaptureButton()");
            this.showUI(m_CaptureButton, true, false);
            m_CaptureButton.setEnabled(true);
            
        }
    }
	/// <summary>
    /// Hide capture button.
    /// </summary>
	private void hideCaptureButton()
    {
        // Does nothing while inactive, which is why exit() hides the button before clearing the
        // active flag.
        if (this.isSelfiePanoramaActive.getValue())
        {
            LOG.V(TAG, "hideCaptureButton()");
            this.showUI(m_CaptureButton, false, false);
        }
    }

	/// <summary>
    /// Update fast shot to shot mode
    /// </summary>
	private void updateFastShotToShotMode()
    {
        // While active, any held handle is restored before a new one is taken, so at most one
        // disable handle is held even when enter() runs twice. While inactive, the held handle is
        // restored and cleared.
        HTCCamera cameraActivity = this.getCameraActivity();
        if (!this.isSelfiePanoramaActive.getValue())
        {
            if (m_DisableFastShotToShotHandle != null)
            {
                cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
                m_DisableFastShotToShotHandle = null;
            }
        }
        else
        {
            if (m_DisableFastShotToShotHandle != null)
            {
                cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
            }
            m_DisableFastShotToShotHandle = cameraActivity.disableFastShotToShot(this.getName());
        }
    }
	/// <summary>
	/// Updates the ui rotation change
	/// </summary>
	/// <param name="prevRotation">Previous rotation.</param>
	/// <param name="rotation">Current rotation.</param>
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
		// Rotation changes are ignored while the mode is inactive.
		if(this.isSelfiePanoramaActive.getValue()){
			rotateUI(rotation);
		}
	}
	
	/// <summary>
	/// Rotates the UI
	/// </summary>
	/// <param name="rotation">Rotation.</param>
	private void rotateUI(UIRotation rotation){
		// The thumbnail container is forced to Portrait only when the new rotation is a portrait
		// one; landscape rotations leave it as it was.
		rotateView(m_CaptureButton, rotation);
        if (rotation.isPortrait())
        {
            rotateView(m_ThumbnailViewContainer, UIRotation.Portrait, 0);
        }
        if (m_ThumbnailHintTextView != null) {
            // The hint text is turned 0 or 180 degrees for the two portrait rotations and left
            // alone for the others.
            switch (rotation) {
                case Portrait: {
                    m_ThumbnailHintTextView.setRotation(0);
                    break;
                }
                case InversePortrait: {
                    m_ThumbnailHintTextView.setRotation(180);
                    break;
                }
                default:
                    break;
            }
        }
        if (m_CaptureHintContainer != null) {
            if (rotation.isPortrait()) {
                // The capture hint container follows the rotation only for portrait rotations.
                m_CaptureHintContainer.setRotation(rotation);
            }
        }
	}

	/// <summary>
	/// Setup property changed call backs.
	/// </summary>
	private void setupPropertyChangedCallbacks() {
		// None of these callbacks is removed in exit(); each one checks the mode state itself
		// where needed.
		this.getCameraActivity().isPreviewStarted.addChangedCallback(m_PreviewStartedCallback);
		this.getCameraActivity().isActivityPaused.addChangedCallback(m_ActivityPausedCallback);
		this.getCameraActivity().isSelfTimerStarted.addChangedCallback(m_SelfTimerStartedCallback);
		// Reacts to capture starting or stopping while the mode is active.
		this.isSelfiePanoramaCapturing.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			/// <summary>
			/// Called when the capturing state changes.
			/// </summary>
	        @Override
	        public void onPropertyChanged (Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args)
	        {
	            if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue()) {
		            if (args.newValue) {
		            	// Changed to capturing state
		                if (m_CaptureButton != null) {
		                    m_CaptureButton.setIconResource(R.drawable.camera_btn_record_stop);
		                }
                        // Touch focus stays disabled for the whole capture and is re-enabled when
                        // capturing turns false.
                        SelfiePanoramaUI.this.getCameraActivity().disableTouchFocus();
                        hideWarningMessage();
	                    closeErrorToast();
		            }
		            else {
		                // Capture stop
		                hideWarningTutorial();
		                
		                if (m_CaptureButton != null) {
		                    m_CaptureButton.setIconResource(R.drawable.camera_btn_base_stroke);
		                }
                        SelfiePanoramaUI.this.getCameraActivity().enableTouchFocus(false);
		                
                        // The error from onError is only shown here, for 5000 ms, when capturing
                        // turns false. A status without a string leaves the id at 0 and shows
                        // nothing.
                        if (m_ErrorMessageResId > 0) {
                            showErrorMessage(m_ErrorMessageResId, com.htc.camera2.BubbleToastPriority.Highest, 5000);
                        }
	            	}
                }
	        }
        });

		this.isSelfiePanoramaActive.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			/// <summary>
			/// Called when the active state changes.
			/// </summary>
			@Override
			public void onPropertyChanged (Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args) {
				// Each switch into the mode starts from a cleared capture state.
				if (args.newValue) {
					resetCaptureState();
				}
			}
		});
		
		// Any change of the touch-on-screen flag hides the first-time tutorial;
		// hideBeforeCaptureHintTutorial itself does nothing while capturing.
		this.getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,
				new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,
												  PropertyChangeEventArgs<Boolean> e) {
						if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue()) {
							hideBeforeCaptureHintTutorial();
						}
					}
				});

		// A capture type change re-reads the setting and offers the tutorial for the new type,
		// which still shows only the first time for that type.
		this.addPropertyChangedCallback(ISelfiePanoramaController.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE,
				new com.htc.camera2.base.PropertyChangedCallback<SelfiePanoramaCaptureType>(){
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<SelfiePanoramaCaptureType> key,
												  PropertyChangeEventArgs<SelfiePanoramaCaptureType> eventArgs) {
						if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue()) {
							SelfiePanoramaCaptureType capture_type = getSettings().getEnum("pref_selfie_panorama_capture_type", SelfiePanoramaCaptureType.class, SelfiePanoramaCaptureType.wide);
							showBeforeCaptureHintTutorial(capture_type);
						}
					}
				});

		// A reset to defaults sets the capture type back to wide, whether or not the mode is
		// active.
		this.getCameraActivity().isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args) {
				if(args.newValue && FeatureConfig.isSelfiePanoramaSupported()){
					setReadOnlyProperty(PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, SelfiePanoramaCaptureType.wide);
				}
			}
		});
	}

	/// <summary>
    /// Setup event handlers.
    /// </summary>
	private void setupEventHandlers() {
		LOG.V(TAG, "setupEventHandlers()");

		// Deactivating the activity stops a running capture without saving.
		this.getCameraActivity().addEventHandler(HTCCamera.EVENT_DEACTIVATED,
				new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
					@Override
					public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key,
                                                com.htc.camera2.base.EventArgs e) {
						if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && isSelfiePanoramaCapturing.getValue()) {
							stopCapture(false);
						}
					}
				});
		// Pausing hides the thumbnail container; the first position update of the next capture
		// shows it again.
		this.getCameraActivity().addEventHandler(HTCCamera.EVENT_PAUSING,
				new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
					@Override
					public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key,
												com.htc.camera2.base.EventArgs e) {
						if (SelfiePanoramaUI.this.isSelfiePanoramaActive.getValue() && m_ThumbnailViewContainer != null) {
							m_ThumbnailViewContainer.setVisibility(View.GONE);
						}
					}
				});
    }

	/**
	 * Each failed precondition only logs. When the self timer is counting, the call does nothing
	 * and logs nothing.
	 */
	public final void startCapture() {
		if (m_CaptureButton == null) {
		    LOG.E(TAG, "startCapture() - Selfie panorama capture button is null");
		}
		else if (this.getCameraThread().getCameraController() == null) {
			LOG.E(TAG, "startCapture() - CameraController is null" );
		}
		else if (!getCameraActivity().isPreviewStarted.getValue().booleanValue()) {
	        LOG.E(TAG, "startCapture() - Preview is not started." );
	    }
		else if (!this.getCameraActivity().isSelfTimerStarted.getValue().booleanValue()){
		    m_CaptureButton.setEnabled(true);
		    LOG.V(TAG, "startCapture()");
		    
		    // Must happen before the capturing flag turns true, because
		    // hideBeforeCaptureHintTutorial does nothing while capturing.
		    hideBeforeCaptureHintTutorial();
		    // Clears the ratio, guide points and counters so the first position update starts
		    // again. The thumbnail buffer sizes are cleared too, so 10051 has to arrive again
		    // before the first 10060 of this capture.
		    resetCaptureState();
		    if (m_ThumbnailViewContainer != null) {
		    	m_ThumbnailView.setThumbnailImage(null);
		    	m_ThumbnailView.reset();
            }
		    // Re-reads the capture type, so a change made since enter() applies to this capture.
		    MAX_TAKE_PICTURE_NUMBER = getSettings().getProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
		    // Turning capturing on fires the callback that swaps in the stop icon and disables
		    // touch focus.
		    isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, true);
            // The capture starts with a preview picture at index 0.
            triggerTakePicturePreview(0);
        }
	}

	/**
	 * Returns true only when the mode is active and capturing, even if no controller is present to
	 * receive the message. isSave travels in message 10020.
	 */
	public final boolean stopCapture(boolean isSave) {
        boolean success = false;
        if (this.isSelfiePanoramaActive.getValue()) {
            if (!isSelfiePanoramaCapturing.getValue()) {
                LOG.W(TAG, "stopCapture() - Not capturing");
            } else {
                LOG.V(TAG, "stopCapture()");
                // Stops the capturing hint animation and any warning tutorial before completion
                // starts.
                hideHintAnimationOnCapturing(m_HintTutorialAnimation);
                hideWarningTutorial();
                if (m_SelfiePanoramaController != null) {
                    sendMessage(m_SelfiePanoramaController, 10020, 0, 0, isSave);
                }
                else {
                    LOG.E(TAG, "Cannot stop capturing because there is no SelfiePanorama controller");
                }
                success = true;
            }
        }
        return success;
    }

	/// <summary>
    /// On SelfPanorama error
    /// </summary>
    /// <param name="status">Failure status.</param>
    private void onError(int status) {
        // Ignores errors while the mode is inactive, so neither the status nor the message is
        // kept.
        if (!isSelfiePanoramaActive.getValue()) {
            LOG.W(TAG, "onError() - SelfiePanorama is not active.");
            return;
        }
        LOG.W(TAG, "onError()");
        int errorResId = 0;
        // Statuses 2, 6, 10 and 11 share the out-of-alignment string and 5 gets the too-fast
        // string. Any other status leaves the id at 0, so no toast is shown, but the status is
        // still stored and, if non-zero, raised as a failure in onCaptureCompleteEnd.
        switch (status) {
            case 2:
                errorResId = R.string.selfie_panorama_out_of_alignment_error;
                LOG.E(TAG, "onError() - Out of alignment.");
                break;
            case 5:
                errorResId = R.string.selfie_panorama_too_fast_error;
                LOG.E(TAG, "onError() - Too fast, Out of alignment.");
                break;
            case 6:
                errorResId = R.string.selfie_panorama_out_of_alignment_error;
                LOG.E(TAG, "onError() - Too far, Out of alignment.");
                break;
            case 10:
                errorResId = R.string.selfie_panorama_out_of_alignment_error;
                LOG.E(TAG, "onError() - Device is tilted too upward.");
                break;
            case 11:
                errorResId = R.string.selfie_panorama_out_of_alignment_error;
                LOG.E(TAG, "onError() - Device is tilted too downward.");
                break;

            default:
                break;
        }
		// A later error overwrites an earlier one, so only the last is shown and reported.
		m_ErrorMessageResId = errorResId;
        m_CaptureFailureStatus = status;
    }

	/// <summary>
    /// Handles the start of capture completion.
	/// </summary>
	private void onCaptureCompleteStart(boolean needSaveImage) { LOG.V(TAG, "onCaptureCompleteStart()");
		// While this flag is set, onAttachCurrentPosition ignores position updates;
		// onCaptureCompleteEnd clears it.
		m_IsCompletingCapture = true;
		if (m_ThumbnailView != null && m_ThumbnailViewContainer != null) {
			m_ThumbnailViewContainer.setVisibility(View.GONE);
		}
        // The processing dialog is shown only when saving and the camera is neither idle nor
        // paused; its handle is kept for onCaptureCompleteEnd to close.
        boolean isIdleOrPaused = getCameraActivity().isIdleOrPaused();
		if (needSaveImage) {
		    if (!isIdleOrPaused) {
                IProcessingDialogManager processDialogMgr = getUIComponent(IProcessingDialogManager.class);
                if (processDialogMgr != null) {
                    m_ProcessingDialogHandle = processDialogMgr.showProcessingDialog(R.string.panorama_stitching_images);
                }
                else {
                    LOG.E(TAG, "onCaptureCompleteStart() - No IProcessingDialogManager interface");
                }
                this.getCameraActivity().notifyProcessingTakenPictures();
            }
            else {
                LOG.W(TAG, "onCaptureCompleteStart() - Camera is paused or idle, will not show processing dialog");
            }
        }
        // The button is hidden only when saving; onCaptureCompleteEnd shows it again.
        if (needSaveImage) {
            hideCaptureButton();
        }
        hideWarningTutorial();
	}

	/// <summary>
    /// Handles the end of capture completion.
    /// </summary>
    private void onCaptureCompleteEnd() { LOG.V(TAG, "onCaptureCompleteEnd()");
        // Closes the processing dialog and clears capturing before reopening the capture UI and
        // the button. Clearing capturing is what makes the capturing callback show any pending
        // error toast.
        if (m_ThumbnailView != null) {
        	m_ThumbnailView.reset();
        }
        if (m_ProcessingDialogHandle != null) {
            IProcessingDialogManager processDialogMgr = getUIComponent(IProcessingDialogManager.class);
            if (processDialogMgr != null) {
                processDialogMgr.closeProcessingDialog(m_ProcessingDialogHandle);
            }
            else {
                LOG.E(TAG, "onCaptureCompleteEnd() - No IProcessingDialogManager interface");
            }
            m_ProcessingDialogHandle = null;
        }
        this.isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, false);
        this.getCameraActivity().openCaptureUI();
        showCaptureButton();
        
        if (m_ShowCaptureBarHandle != null) {
            m_CaptureBar.restoreCaptureBarVisibility(m_ShowCaptureBarHandle);
            m_ShowCaptureBarHandle = null;
        }
        // A non-zero status raises EVENT_CAPTURE_FAILURE once; resetCaptureState sets it back to 0
        // for the next capture.
        if (m_CaptureFailureStatus != 0) {
            raiseEvent(ISelfiePanoramaController.EVENT_CAPTURE_FAILURE, new SelfiePanoramaStatusEventArgs(m_CaptureFailureStatus));
        }

        m_IsCompletingCapture = false;
		m_IsSelfTimerShowed = false;
    }

	private void closeErrorToast() {
		// Closes whatever bubble toast this component currently holds.
		this.closeToast();
	}
	
	/**
	 * The handle is cleared even when there is no toast manager, so a later showErrorMessage
	 * starts fresh.
	 */
	private void closeToast() {
        if (m_BubbleToastManager != null) {
			m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
		}
		m_BubbleToastHandle = null;
	}

	/// <summary>
    /// Trigger take picture.
    /// </summary>
    private boolean triggerTakePicture(int num) {
        // The index must be below the capture type's number. If the number were 5, indices 0 to 4
        // are taken and 5 is refused with false. Otherwise the result of the activity's
        // takePicture is returned.
        if(num >= MAX_TAKE_PICTURE_NUMBER.number) {
            LOG.E(TAG, "triggerTakePicture() - Can not take picture over "+MAX_TAKE_PICTURE_NUMBER.number);
            return false;
        }
        else {
            LOG.V(TAG, "triggerTakePicture(), takePicture index = " + num);
            return getCameraActivity().takePicture("Trigger selfie panorama take picture [" + num+"]");
        }
    }

    /// <summary>
    /// Trigger take picture for preview.
    /// </summary>
    private boolean triggerTakePicturePreview(int num) {
        // Has no index limit; startCapture uses it with index 0, and message 10035 uses it as
        // well.
        LOG.V(TAG, "triggerTakePicturePreview()");
        return getCameraActivity().takePicture("Trigger selfie panorama take picture [" + num+"]");
    }

	/// <summary>
    /// Callback by taking a preview picture.
    /// <param name="handle"> Capture handle.</param>
    /// <param name="jpeg_index"> jpeg index.</param>
    /// </summary>
    private void onOnePictureTaken(CaptureHandle handle, int jpeg_index) { LOG.V(TAG, "onOnePictureTaken()");
        // Stores the jpeg index, which resetCaptureState sets back to -1. It then resets the
        // indicator, hands the capture handle back to the activity and re-enables the button.
        m_JpegIndex = jpeg_index;
        m_ThumbnailView.setCurrentPosHighlight(RectIndicatorStatus.Normal, TiltWarningType.None);
        getCameraActivity().completeTakingPicture(handle);
        m_CaptureButton.setEnabled(true);
    }

    /// <summary>
    /// Callback by taking a whole preview picture.
    /// <param name="handle"> Capture handle.</param>
    /// </summary>
    private void onWholePreviewPictureTaken(CaptureHandle handle) {
        // Does the same as onOnePictureTaken without storing a jpeg index.
        LOG.V(TAG, "onWholePreviewPictureTaken()");
        m_ThumbnailView.setCurrentPosHighlight(RectIndicatorStatus.Normal,TiltWarningType.None);
        getCameraActivity().completeTakingPicture(handle);
        m_CaptureButton.setEnabled(true);
    }

	/// <summary>
	/// Attach current position.
	/// </summary>
	/// <param name="status">Status.</param>
	/// <param name="currentPosition">Current position.</param>
	/// <param name="guidePosLeft">Guide position left.</param>
	/// <param name="guidePosRight">Guide position right.</param>
    private void onAttachCurrentPosition(int status, Point currentPosition, final Point guidePosLeft, final Point guidePosRight) {
		// Position updates that arrive during completion are dropped.
		if (m_IsCompletingCapture) {
            return;
        }
		// Guide points, counters and the thumbnail view are updated under m_SyncObj.
		synchronized(m_SyncObj) {
	        if (m_ThumbnailView != null) {
	        	boolean frameCurrentRectVisibility = true;
	            boolean frameTargetRectVisibility = true;
	            boolean needVibration = false;
	        	TiltWarningType tiltWarningType = TiltWarningType.None;
	        	RectIndicatorStatus rectIndicatorStatus = RectIndicatorStatus.Normal;
	            
	            // A ratio of 0 means it has not been computed for this capture. It is the
	            // thumbnail height dimension over the thumbnail image height; for example 120 px
	            // over 240 gives 0.5. It needs the height from 10051 first.
	            if (m_ThumbnailRatio == 0) {
                    int imageHeight = getResources().getDimensionPixelSize(R.dimen.selfie_panorama_thumbnail_height);
                    m_ThumbnailRatio = imageHeight / ((float) m_ThumbnailImageHeight);
	            }
	            // Calculate actual position to show.
	            currentPosition.x = (int)(currentPosition.x * m_ThumbnailRatio);
	            // The points are scaled in place, so the caller's Point objects change and the
	            // guide fields below may keep references to them. At ratio 0.5, an x of 400
	            // becomes 200.
	            currentPosition.y = (int)(currentPosition.y * m_ThumbnailRatio);
	            guidePosRight.x = (int)(guidePosRight.x * m_ThumbnailRatio);
	            guidePosRight.y = (int)(guidePosRight.y * m_ThumbnailRatio);
	            guidePosLeft.x = (int)(guidePosLeft.x * m_ThumbnailRatio);
	            guidePosLeft.y = (int)(guidePosLeft.y * m_ThumbnailRatio);
	            
	            // Initialize guide points and thumbnail view on the first update
	            if (m_ShootToShootDistance == 0) {
	                // A distance of 0 marks the first update of a capture. The smaller horizontal
	                // gap to either guide becomes the step distance: current 200, left 120 and
	                // right 290 give min(90, 80) = 80. A gap of 0 leaves the distance at 0, so
	                // this setup runs again on the next update.
	                m_ShootToShootDistance = Math.min(Math.abs(guidePosRight.x - currentPosition.x), Math.abs(guidePosLeft.x - currentPosition.x));
	                
	                // The centre keeps a reference to this update's current-position object; later
	                // direction and hint checks measure from it.
	                m_GuidePointCenter = currentPosition;
	                // The stored guide points start at (0,0), so the comparisons below count the
	                // first update as a change unless a guide x is 0.
	                m_GuidePointLeft = new Point();
	                m_GuidePointRight = new Point();
	                
	                // setupThumbnailView throws a RuntimeException if the buffer sizes, the shrink
	                // ratio or the ratio are still zero.
	                setupThumbnailView(guidePosLeft, guidePosRight);
	                
	                // The container and capturing hint are shown only when no hint animation has
	                // been shown in this capture; resetCaptureState sets the count back to 0.
	                if (m_HintTutorialAnimationCount == 0) {
	                    if (m_ThumbnailViewContainer != null) {
                            showUI(m_ThumbnailViewContainer, true, false);
                        }
	                    showHintAnimationOnCapturing();
	                }
	                LOG.V(TAG, "Center.x, Center.y, Right GuidePositions.x, Right GuidePositions.y, Left GuidePositions.x, Left GuidePositions.y = (" + m_GuidePointCenter.x + ", " + m_GuidePointCenter.y + "), (" + guidePosRight.x + ", " + guidePosRight.y + "), (" + guidePosLeft.x + ", " + guidePosLeft.y + ")");
                    LOG.V(TAG, "ShootToShootDistance = " + m_ShootToShootDistance);
	            }

	            // Each update whose guide x differs from the stored guide point adds one to that
	            // side's attach count.
	            if (m_GuidePointLeft.x != guidePosLeft.x) {
                    m_LeftAttachNum++;
                }
	            if (m_GuidePointRight.x != guidePosRight.x) {
                    m_RightAttachNum++;
                }

	            // Once a side's count exceeds half the capture type number (integer division),
	            // that side's stored guide point stops following updates. If the number were 5,
	            // half is 2: the first two changes are applied, and from the third on the stored
	            // point stays where it was.
	            if (m_LeftAttachNum > MAX_TAKE_PICTURE_NUMBER.number / 2 && m_RightAttachNum > MAX_TAKE_PICTURE_NUMBER.number / 2) {
	                // Both guide points stay fixed
	            } else if (m_LeftAttachNum > MAX_TAKE_PICTURE_NUMBER.number / 2 && m_RightAttachNum <= MAX_TAKE_PICTURE_NUMBER.number / 2) {
	                // Stop to update left point
	                m_GuidePointRight = guidePosRight;
                }
                else if (m_LeftAttachNum <= MAX_TAKE_PICTURE_NUMBER.number / 2 && m_RightAttachNum > MAX_TAKE_PICTURE_NUMBER.number / 2) {
                    // Stop to update right point
                    m_GuidePointLeft = guidePosLeft;
                }
                else if (m_LeftAttachNum <= MAX_TAKE_PICTURE_NUMBER.number / 2 && m_RightAttachNum <= MAX_TAKE_PICTURE_NUMBER.number / 2) {
                    // Continue to update left/right point
                    m_GuidePointLeft = guidePosLeft;
                    m_GuidePointRight = guidePosRight;
	            }

	            // The draw region runs from half a rectangle width left of the left guide to half
	            // a width right of the right guide, and from the top margin down by the preview
	            // image height.
	            RectF rf = new RectF(m_GuidePointLeft.x - m_CurrentPosRectHalfWidth,
	                    m_TopMarginBetweenThumbnailAndContainer,
	                    m_GuidePointRight.x + m_CurrentPosRectHalfWidth,
	                    m_TopMarginBetweenThumbnailAndContainer + m_PreviewImageHeight);
	
	            m_ThumbnailView.setupDrawRegion(rf, m_GuidePointLeft, m_GuidePointRight, m_CurrentPosRectHalfWidth);
	
	            // Direction is measured from the centre recorded at the first update.
	            m_CurrentMovingDirection = currentPosition.x - m_GuidePointCenter.x < 0
	                                       ? MovingDirection.Left : MovingDirection.Right;
	
	            m_ThumbnailView.setTargetRectHighlight(m_CurrentMovingDirection, m_TargetRectGuideType);

	            // Maps the controller's status to an indicator. 6 warns and vibrates without text,
	            // 5 also sets the too-fast text, 8 and 9 show tilt tutorials, and 4 marks
	            // stop-to-capture. Any other status is Normal and hides the warning tutorial.
	            switch (status) {
	                case 6:
	                    rectIndicatorStatus = RectIndicatorStatus.Warning;
	                    needVibration = true;
	                    break;
	                case 5:
	                    // The pending clear is removed and reposted so the text clears 1000 ms
	                    // after the latest warning rather than the first.
	                    if (hasMessages(10080)) {
                            removeMessages(10080);
                        }
	                    sendMessage(this, 10080, 1000L);
	                    m_ThumbnailHintTextView.setText(R.string.selfie_panorama_too_fast_warning);
	                    rectIndicatorStatus = RectIndicatorStatus.Warning;
	                    needVibration = true;
	                    break;
	                case 8:
	                    if (hasMessages(10080)) {
                            removeMessages(10080);
                        }
	                    sendMessage(this, 10080, 1000L);
	                    rectIndicatorStatus = RectIndicatorStatus.TiltWarning;
	                    tiltWarningType = TiltWarningType.Up;
	                    showWarningTutorial(R.drawable.camera_selfie_panorama_error_tips_downward, R.string.selfie_panorama_tilt_too_upward_warning);
	                    needVibration = true;
	                    break;
	                case 9:
	                    if (hasMessages(10080)) {
                            removeMessages(10080);
                        }
	                    sendMessage(this, 10080, 1000L);
	                    rectIndicatorStatus = RectIndicatorStatus.TiltWarning;
	                    tiltWarningType = TiltWarningType.Down;
	                    showWarningTutorial(R.drawable.camera_selfie_panorama_error_tips_upward, R.string.selfie_panorama_tilt_too_downward_warning);
	                    needVibration = true;
	                    break;
	                case 4:
	                    rectIndicatorStatus = RectIndicatorStatus.StopToCapture;
	                    break;
	                default:
	                    rectIndicatorStatus = RectIndicatorStatus.Normal;
	                    hideWarningTutorial();
	                    break;
	            }
	
	            // While the capturing hint animation runs, both frame rectangles stay hidden until
	            // the user moves at least 20% of the step distance from the centre. With a
	            // distance of 80 that is 16 px, at which point the animation and any pending 10070
	            // are dropped.
	            if (m_HintTutorialAnimation != null && m_HintTutorialAnimation.isRunning()) {
	                if (Math.abs(currentPosition.x - m_GuidePointCenter.x) >= m_ShootToShootDistance * 0.2f) {
	                    if (hasMessages(10070)) {
                            removeMessages(10070);
                        }
	                    hideHintAnimationOnCapturing(m_HintTutorialAnimation);
	                    frameCurrentRectVisibility = true;
	                    frameTargetRectVisibility = true;
	                } else {
	                    frameCurrentRectVisibility = false;
	                    frameTargetRectVisibility = false;
	                }
	            }
	
	            // Passing a guide point overrides the status-based indicator and tutorial; moving
	            // past the right guide shows the left-pointing tip and message.
	            if (currentPosition.x > m_GuidePointRight.x) {
	                if (hasMessages(10080)) {
                        removeMessages(10080);
                    }
	                sendMessage(this, 10080, 1000L);
                    rectIndicatorStatus = RectIndicatorStatus.OutOfBound;
	                showWarningTutorial(R.drawable.camera_selfie_panorama_error_tips_left, R.string.selfie_panorama_move_out_right_bound_warning);
	                needVibration = true;
	            } else if (currentPosition.x < m_GuidePointLeft.x) {
	                if (hasMessages(10080)) {
                        removeMessages(10080);
                    }
	                sendMessage(this, 10080, 1000L);
                    rectIndicatorStatus = RectIndicatorStatus.OutOfBound;
	                showWarningTutorial(R.drawable.camera_selfie_panorama_error_tips_right, R.string.selfie_panorama_move_out_left_bound_warning);
	                needVibration = true;
	            }
	
	            // The rectangle height is the thumbnail height dimension, the same value
	            // setupThumbnailView uses as the preview image height.
	            int h = getResources().getDimensionPixelSize(R.dimen.selfie_panorama_thumbnail_height);
	
	            m_ThumbnailView.setCurrentPosHighlight(rectIndicatorStatus, tiltWarningType);
	            if (needVibration) {
	                // The first warning vibrates, then the count runs 1 to 14 without vibrating,
	                // and the 15th consecutive warning vibrates again and restarts the count.
	                if(m_Vibrator != null && m_ErrorMessageCount%15 == 0){// vibrate once every 15 warnings
	                	m_ErrorMessageCount = 0;
	                	m_Vibrator.vibrate(50);
	                }
	                m_ErrorMessageCount++;
	            } else {
	                // Any update without a warning resets the count, so the next warning vibrates
	                // at once.
	                m_ErrorMessageCount = 0;
	            }
	
	            // Past the right guide the rectangle is pinned to that guide, and its outer edge
	            // is pulled in by half the stroke width. With guide x 250, half width 40 and
	            // stroke 4, it spans 210 to 288.
	            if (currentPosition.x > m_GuidePointRight.x) {
                    float strokeW = getResources().getDimension(R.dimen.selfie_panorama_hint_stroke_width);
	                m_ThumbnailView.setCurrentPosition(
	                        m_GuidePointRight.x - m_CurrentPosRectHalfWidth,
	                        m_TopMarginBetweenThumbnailAndContainer,
	                        (int)(m_GuidePointRight.x + m_CurrentPosRectHalfWidth - strokeW/2),
	                        m_TopMarginBetweenThumbnailAndContainer + h,
	                        frameCurrentRectVisibility,
                            frameTargetRectVisibility);
                } else if (currentPosition.x < m_GuidePointLeft.x) {
                    // Past the left guide the rectangle is pinned the same way, with its left edge
                    // pulled in by half the stroke width.
                    float strokeW = getResources().getDimension(R.dimen.selfie_panorama_hint_stroke_width);
	                m_ThumbnailView.setCurrentPosition(
	                        (int)(m_GuidePointLeft.x - m_CurrentPosRectHalfWidth + strokeW/2),
	                        m_TopMarginBetweenThumbnailAndContainer,
	                        m_GuidePointLeft.x + m_CurrentPosRectHalfWidth,
	                        m_TopMarginBetweenThumbnailAndContainer + h,
	                        frameCurrentRectVisibility,
	                        frameTargetRectVisibility);
	            } else {
	                // Inside the guides the rectangle is centred on the current x.
	                m_ThumbnailView.setCurrentPosition(
	                        currentPosition.x - m_CurrentPosRectHalfWidth,
	                        m_TopMarginBetweenThumbnailAndContainer,
	                        currentPosition.x + m_CurrentPosRectHalfWidth,
	                        m_TopMarginBetweenThumbnailAndContainer + h,
	                        frameCurrentRectVisibility,
	                        frameTargetRectVisibility);
	            }
		    }
        }
    }

	/// <summary>
    /// Setup thumbnailView.
    /// </summary>
    private void setupThumbnailView(Point left, Point right) { 
        // Needs the buffer sizes and shrink ratio from 10051 and the ratio computed in
        // onAttachCurrentPosition; any zero throws instead of laying out with a zero size.
        if (m_ThumbnailImageWidth == 0 || m_ThumbnailImageHeight == 0 || m_PreviewShrinkRatio == 0) {
			throw new RuntimeException("setup selfie panorama thumbnailView failed");
        }
		
		if (m_ThumbnailRatio == 0) {
			throw new RuntimeException("setup selfie panorama thumbnailView failed");
        }

        LOG.V(TAG, "setupThumbnailView()");

        int mar = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int ml = getResources().getDimensionPixelSize(R.dimen.margin_l_3);
        int containerH = getResources().getDimensionPixelSize(R.dimen.selfie_panorama_thumbnail_container_height);
        int thumbnailH = getResources().getDimensionPixelSize(R.dimen.selfie_panorama_thumbnail_height);

        // The top margin centres the thumbnail in the container; a 160 px container and a 120 px
        // thumbnail give 20.
        m_TopMarginBetweenThumbnailAndContainer = Math.abs((containerH - thumbnailH) / 2);
        // The preview image width is the thumbnail image width scaled by the ratio; its height is
        // simply the thumbnail height dimension.
        m_PreviewImageWidth = (int) (m_ThumbnailRatio * m_ThumbnailImageWidth);
        m_PreviewImageHeight = thumbnailH;
        
        // The half sizes come from the preview size, with width and height swapped outside
        // landscape. Each is divided by the shrink ratio, scaled by the thumbnail ratio and
        // halved, truncating at every step. A portrait preview height of 1080 with shrink 4 and
        // ratio 0.5 gives 270, then 135, then 67.
        if (getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            m_DisplayWidth = ScreenResolution.CURRENT.actualWidth;
            m_DisplayHeight = ScreenResolution.CURRENT.actualHeight;
            m_CurrentPosRectHalfWidth =  this.getCameraActivity().previewSize.getValue().width;
            m_CurrentPosRectHalfHeight =  this.getCameraActivity().previewSize.getValue().height;
            m_CurrentPosRectHalfWidth /= m_PreviewShrinkRatio;
            m_CurrentPosRectHalfHeight /= m_PreviewShrinkRatio;
            m_CurrentPosRectHalfWidth = (int) (m_CurrentPosRectHalfWidth * m_ThumbnailRatio);
            m_CurrentPosRectHalfHeight = (int) (m_CurrentPosRectHalfHeight * m_ThumbnailRatio);
            m_CurrentPosRectHalfWidth /= 2;
            m_CurrentPosRectHalfHeight /= 2;
        }
        else {
            m_DisplayWidth = ScreenResolution.CURRENT.actualHeight;
            m_DisplayHeight = ScreenResolution.CURRENT.actualWidth;
            m_CurrentPosRectHalfWidth =  this.getCameraActivity().previewSize.getValue().height;
            m_CurrentPosRectHalfHeight =  this.getCameraActivity().previewSize.getValue().width;
            m_CurrentPosRectHalfWidth /= m_PreviewShrinkRatio;
            m_CurrentPosRectHalfHeight /= m_PreviewShrinkRatio;
            m_CurrentPosRectHalfWidth = (int) (m_CurrentPosRectHalfWidth * m_ThumbnailRatio);
            m_CurrentPosRectHalfHeight = (int) (m_CurrentPosRectHalfHeight * m_ThumbnailRatio);
            m_CurrentPosRectHalfWidth /= 2;
            m_CurrentPosRectHalfHeight /= 2;
        }
        
        RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams)m_ThumbnailViewContainer.getLayoutParams();
        // For wide capture the container is pinned to the top and to the side of the front camera
        // with a side margin. For widest capture, and for a centred camera, it is centred at the
        // top. The opposite rule is removed in each branch so a repeated setup does not keep a
        // conflicting one.
        DisplayDevice.FrontCameraPosition frontCameraPosition = DisplayDevice.getFrontCameraPosition();
		switch(frontCameraPosition){
			case Left:
				if(MAX_TAKE_PICTURE_NUMBER.equals(SelfiePanoramaCaptureType.wide)){
					containerLp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					containerLp.leftMargin = mar;
					containerLp.topMargin = ml;
				}
				else if(MAX_TAKE_PICTURE_NUMBER.equals(SelfiePanoramaCaptureType.widest)){
					containerLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					containerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    containerLp.topMargin = ml;
                    containerLp.leftMargin = 0;
				}
				break;
			case Right:
				if(MAX_TAKE_PICTURE_NUMBER.equals(SelfiePanoramaCaptureType.wide)){
					containerLp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					containerLp.rightMargin = mar;
                    containerLp.topMargin = ml;
                }
				else if(MAX_TAKE_PICTURE_NUMBER.equals(SelfiePanoramaCaptureType.widest)){
					containerLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					containerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    containerLp.topMargin = ml;
                    containerLp.rightMargin = 0;
				}
				break;
			case Center:
				containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				containerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				containerLp.topMargin = ml;
				break;
		}
		// The bound spans both guides plus a half rectangle width on each side; left 50, right 250
		// and half width 40 give |10 - 290| = 280. Widest capture adds six step distances, so a
		// distance of 80 widens it to 760.
		int viewBoundW = Math.abs((left.x - m_CurrentPosRectHalfWidth) - (right.x + m_CurrentPosRectHalfWidth));
		if(MAX_TAKE_PICTURE_NUMBER.equals(SelfiePanoramaCaptureType.widest)){
			viewBoundW += 6 * m_ShootToShootDistance;
		}
		// The container and the bound view share this width; the bound takes the container height.
		containerLp.width = viewBoundW;
		containerLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		m_ThumbnailViewContainer.setLayoutParams(containerLp);
		m_ThumbnailViewContainer.requestLayout();
		RelativeLayout.LayoutParams boundLp = (RelativeLayout.LayoutParams)m_ThumbnailViewBound.getLayoutParams();
		boundLp.width = viewBoundW;
		boundLp.height = containerH;
		boundLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_ThumbnailViewBound.setGravity(Gravity.CENTER);
		m_ThumbnailViewBound.setLayoutParams(boundLp);
		m_ThumbnailViewBound.requestLayout();

		// The thumbnail view is the scaled preview width wide, container-high and centred inside
		// the bound.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)m_ThumbnailView.getLayoutParams();
		ll.width = m_PreviewImageWidth;
		ll.height = containerH;
		ll.gravity = Gravity.CENTER;
		m_ThumbnailView.setLayoutParams(ll);
		m_ThumbnailView.requestLayout();

		// The hint image starts top-centred; showHintAnimationOnCapturing later centres it in its
		// parent.
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)m_ThumbnailHintImageView.getLayoutParams();
		rp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		rp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_ThumbnailHintImageView.setLayoutParams(rp);
		m_ThumbnailHintImageView.requestLayout();

		// The hint text is as wide as the bound and placed below it.
		rp = (RelativeLayout.LayoutParams)m_ThumbnailHintTextView.getLayoutParams();
		rp.width = viewBoundW;
		rp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, R.id.selfie_panorama_view_bound);
        m_ThumbnailHintTextView.setLayoutParams(rp);
		m_ThumbnailHintTextView.setGravity(Gravity.CENTER);
		m_ThumbnailHintTextView.requestLayout();

		// Passes the top margin and capture type to the thumbnail view, then reapplies rotation to
		// the views just laid out.
		m_ThumbnailView.initializeComponent(m_TopMarginBetweenThumbnailAndContainer);
		m_ThumbnailView.setupCaptureType(MAX_TAKE_PICTURE_NUMBER);

		rotateUI(getUIRotation());
	}

	/// <summary>
	/// Stores the thumbnail buffer size and preview shrink ratio.
	/// </summary>
	/// <param name="intImageWidth">Image width.</param>
	/// <param name="intImageHeight">Image height.</param>
	/// <param name="intPreviewShrinkRatio">Preview shrink ratio.</param>
	private void onThumbnailBufferCreated(int intImageWidth, int intImageHeight, int intPreviewShrinkRatio) { 
		// A zero in any value leaves all three unchanged. resetCaptureState clears width and
		// height but not the shrink ratio.
		if (intImageWidth != 0 && intImageHeight != 0 && intPreviewShrinkRatio != 0) {
			m_ThumbnailImageWidth = intImageWidth;
			m_ThumbnailImageHeight = intImageHeight;
			m_PreviewShrinkRatio = intPreviewShrinkRatio;
        }
    }

	/// <summary>
	/// Reset capture state.
	/// </summary>
	private void resetCaptureState() {
        LOG.V(TAG, "resetCaptureState()");
		// Capturing is cleared first. The fields then return to the values onAttachCurrentPosition
		// treats as a fresh capture: ratio 0, distance 0 and null guide points.
		isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, false);

        // Does nothing while no capturing hint animation exists.
        hideHintAnimationOnCapturing(m_HintTutorialAnimation);

		m_IsCompletingCapture = false;
		m_IsSelfTimerShowed = false;
		m_CaptureFailureStatus = 0;
        m_ErrorMessageCount = 0;
        m_ErrorMessageResId = 0;
        m_JpegIndex = -1;
        
        m_HintTutorialAnimationCount = 0;

        m_GuidePointCenter = null;
        m_GuidePointLeft = null;
        m_GuidePointRight = null;

        m_ShootToShootDistance = 0;
        m_ThumbnailRatio = 0;
        m_ThumbnailImageWidth = 0;
        m_ThumbnailImageHeight = 0;
        m_LeftAttachNum = 0;
        m_RightAttachNum = 0;
	}

	/// <summary>
	/// Shows the hint animation on capturing.
	/// </summary>
	private void showHintAnimationOnCapturing() {
		// Loads the animation resource as the background and copies its frames into a new drawable
		// at 60 ms each, so the resource's own frame durations are replaced.
		if (m_ThumbnailHintImageView != null) {
            LOG.V(TAG, "showHintAnimationOnCapturing()");
            m_ThumbnailHintImageView.setBackgroundResource(R.drawable.selfie_panorama_hint_animation);
            m_HintTutorialAnimationTemp = (AnimationDrawable) m_ThumbnailHintImageView.getBackground();
            
            m_HintTutorialAnimation = new AnimationDrawable();
            int numOfFrames = m_HintTutorialAnimationTemp.getNumberOfFrames();

            for(int i = 0; i < numOfFrames ; i++) {
            	Drawable frame = m_HintTutorialAnimationTemp.getFrame(i);
            	m_HintTutorialAnimation.addFrame(frame, 60);
            }
            
            m_ThumbnailHintImageView.setBackground(m_HintTutorialAnimation);
            m_HintTutorialAnimationTemp = null;
            
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)m_ThumbnailHintImageView.getLayoutParams();
            // A value of 0 removes the left and right alignment rules so the image can be centred
            // in its parent.
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT);
            m_ThumbnailHintImageView.setLayoutParams(rp);
            
            if (!m_HintTutorialAnimation.isRunning()) {
                m_HintTutorialAnimation.start();
            }
            m_ThumbnailHintImageView.setVisibility(View.VISIBLE);
            m_ThumbnailHintImageView.requestLayout();

            if (m_ThumbnailHintTextView != null) {
            	m_ThumbnailHintTextView.setText(R.string.how_to_start_selfie_panorama);
            }
			// onAttachCurrentPosition shows this hint only while the count is 0.
			m_HintTutorialAnimationCount++;
        }
    }

	/// <summary>
	/// Hides the hint animation on capturing.
	/// </summary>
	private void hideHintAnimationOnCapturing(AnimationDrawable animationDrawable) {
		// A null animation does nothing. Otherwise the animation is stopped, the hint image hidden
		// and the warning text cleared; this relies on m_ThumbnailHintImageView having been found.
		if (animationDrawable != null) {
            LOG.V(TAG, "hideHintAnimationOnCapturing()");
            if (animationDrawable.isRunning()) {
            	animationDrawable.stop();
            }
            if (m_ThumbnailHintImageView.getVisibility() == View.VISIBLE) {
            	m_ThumbnailHintImageView.setVisibility(View.GONE);
            }
            hideWarningMessage();
        }
    }

	/// <summary>
	/// Shows the before capture hint tutorial.
	/// </summary>
	private void showBeforeCaptureHintTutorial(SelfiePanoramaCaptureType capture_type) {
		// Each capture type has its own settings flag. The first call marks the flag and shows the
		// tutorial, and later calls return early. An unknown type logs and still shows it.
		switch (capture_type) {
			case wide:{
				Boolean shown = getSettings().getBoolean("pref_is_selfie_panorama_tutorial_showed", false);
				if (!shown) {
					getSettings().set("pref_is_selfie_panorama_tutorial_showed",true);
				} else {
					return;
				}
				break;
			}
			case widest:{
				Boolean shown = getSettings().getBoolean("pref_is_widest_selfie_panorama_tutorial_showed", false);
				if (!shown) {
					getSettings().set("pref_is_widest_selfie_panorama_tutorial_showed",true);
				} else {
					return;
				}
				break;
			}
			default:
				LOG.E(TAG, "Unknown selfie panroama type");
        }

        if (m_CaptureHintContainer != null) {
			m_CaptureHintContainer.setVisibility(View.VISIBLE);
			if (m_CaptureHintImageView != null) {
	    		m_CaptureHintImageView.setBackgroundResource(R.drawable.selfie_panorama_gesture_hint_animation);
	    		m_HintTutorialAnimationBeforeCaptureTemp = (AnimationDrawable) m_CaptureHintImageView.getBackground();

	    		// Frames are re-added at 500 ms each, slower than the 60 ms capturing hint.
	    		m_HintTutorialAnimationBeforeCapture = new AnimationDrawable();
				int numOfFrames = m_HintTutorialAnimationBeforeCaptureTemp.getNumberOfFrames();

				for(int i = 0; i < numOfFrames ; i++) {
					Drawable frame = m_HintTutorialAnimationBeforeCaptureTemp.getFrame(i);
					m_HintTutorialAnimationBeforeCapture.addFrame(frame, 500);
				}

	    		m_CaptureHintImageView.setBackground(m_HintTutorialAnimationBeforeCapture);
	    		m_HintTutorialAnimationBeforeCaptureTemp = null;
	    		m_HintTutorialAnimationBeforeCapture.start();
			}

			if (m_CaptureHintTextView != null){
				m_CaptureHintTextView.setText(R.string.how_to_start_selfie_panorama_before_capture);
			}
        }
    }

	/**
	 * Does nothing while capturing. Dropping the animation means the next show builds a fresh one.
	 */
	private void hideBeforeCaptureHintTutorial() {
		if (m_CaptureHintContainer != null && !isSelfiePanoramaCapturing.getValue()) {
			if (m_HintTutorialAnimationBeforeCapture != null && m_HintTutorialAnimationBeforeCapture.isRunning()) {
				m_HintTutorialAnimationBeforeCapture.stop();
			}
			m_CaptureHintContainer.setVisibility(View.GONE);
			m_HintTutorialAnimationBeforeCapture = null;
		}
	}

	/**
	 * Reuses the pre-capture tutorial container and replaces its content. The background animation
	 * is cleared so the static tip image is not drawn behind it.
	 */
	private void showWarningTutorial(final int drawableResId, final int stringResId){
		if (m_CaptureHintContainer != null) {
			m_CaptureHintContainer.setVisibility(View.VISIBLE);
			if (m_CaptureHintImageView != null) {
				m_CaptureHintImageView.setBackground(null);
				m_CaptureHintImageView.setImageResource(drawableResId);
			}

			if (m_CaptureHintTextView != null){
				m_CaptureHintTextView.setText(stringResId);
			}
		}
	}

	/**
	 * Hides the shared hint container and empties its image and text, which also removes any
	 * pre-capture tutorial still showing there.
	 */
	private void hideWarningTutorial(){
		if (m_CaptureHintContainer != null) {
			m_CaptureHintContainer.setVisibility(View.GONE);
			if (m_CaptureHintImageView != null) {
				m_CaptureHintImageView.setImageBitmap(null);
			}

			if (m_CaptureHintTextView != null){
				m_CaptureHintTextView.setText(null);
			}
		}
	}

	/**
	 * Closes any toast this component holds before showing the new one, then schedules 10011 to
	 * close it after duration milliseconds.
	 */
	private void showErrorMessage(final int stringResId, final BubbleToastPriority priority, final int duration){
		if (m_BubbleToastManager != null) {
            if (m_BubbleToastHandle != null) {
                closeToast();
            }
			if (m_BubbleToastHandle == null) {
				m_BubbleToastHandle = m_BubbleToastManager.showBubbleToast(stringResId, priority);
				sendMessage(this, 10011, duration);
			}
		}
		else {
            LOG.W(TAG, "onError() - No IBubbleToastManager interface");
		}
	}

	private void hideWarningMessage(){
		if (m_ThumbnailHintTextView != null) {
			// Empties only the text under the thumbnail; the hint container is handled by
			// hideWarningTutorial.
			m_ThumbnailHintTextView.setText("");
		}
	}
	
	public void onCaptureButtonPressed() {
		// Capture is refused in landscape with a 3000 ms toast, whatever the capturing state.
		if (this.getUIRotation().isLandscape()) {
			showErrorMessage(R.string.selfie_panorama_not_support_landscape_capture, BubbleToastPriority.Highest, 3000);
	        LOG.E(TAG, "Do not support landscape capture");
		}
		else if (!isSelfiePanoramaCapturing.getValue()) {
			startCapture();
		}
		else if (isSelfiePanoramaCapturing.getValue()) {
            // If the self timer is counting, completion is ended at once and the timer is closed,
            // and stopCapture gets false so nothing is saved. Otherwise stopCapture gets true.
            boolean disableSelfTimerIfCounting = this.getCameraActivity().isSelfTimerStarted.getValue();

            if (disableSelfTimerIfCounting) {
                this.onCaptureCompleteEnd();
                this.getCameraActivity().closeSelfTimer();
            }

            this.stopCapture(!disableSelfTimerIfCounting);
		}
	}

	/**
	 * True once a self-timer countdown has ended in this mode, until resetCaptureState or
	 * onCaptureCompleteEnd clears it.
	 */
	public boolean isSelfTimerShowed(){
		return m_IsSelfTimerShowed;
	}
}
