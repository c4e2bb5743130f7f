/*
 * Drives the on-screen side of Zoe capture and forwards capture commands to a ZoeController that
 * runs on the camera thread. enterZoeMode and exitZoeMode switch the mode: they lock or unlock
 * flash, zoom, self timer and audio focus, and keep isZoeActive current. Property callbacks and
 * triggers registered in initializeOverride turn camera-activity state into calls on this class,
 * such as capture-button presses, taking-picture state, pausing and preview start. Results from
 * the controller arrive as messages in handleMessage, which update the recording timer, countdown
 * icon, progress indicator and pause/snapshot buttons. onCaptureCompleted resets all of this
 * per-capture state and hands the capture handle back to the activity.
 */
package com.htc.camera2.zoe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CaptureBar;
import com.htc.camera2.component.Component;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.ISDCardUI;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.widget.ShadowPosition;
import com.htc.camera2.widget.ShadowTextRenderer;
import com.htc.camera2.widget.ZoeProgressIndicator;

import java.util.Locale;

/**
 * UI controller for Zoe mode.
 */
final class ZoeUI extends IZoeController
{
	// Private class
	
	private static final class RecordingLockedDrawable extends Drawable
	{
		// Private members
		private final Drawable m_IconDrawable;
		private final ShadowTextRenderer m_TextRenderer;
		
		// Constructor
		public RecordingLockedDrawable(Context context)
		{
			super();
			// Loads the camcorder indicator icon and a shadowed text renderer for the
			// recording-locked string, both styled once here and reused on every draw.
			m_IconDrawable = context.getResources().getDrawable(R.drawable.camera_icon_indicator_camcorder);
			m_TextRenderer = new ShadowTextRenderer(context.getString(R.string.zoe_recording_locked));
			m_TextRenderer.setTextAppearance(context, R.style.fixed_camera_20);
		}
		
		// [Drawable] Draw
		@Override
		public void draw(Canvas canvas)
		{
			// Lays out the icon and the label in the drawable's current bounds, so the result
			// depends on setBounds having been called first.
			Rect bounds = this.getBounds();
			Rect iconBounds;
			Size textSize = new Size();
			int iconWidth = m_IconDrawable.getIntrinsicWidth();
			int iconHeight = m_IconDrawable.getIntrinsicHeight();
			// Centres the icon horizontally at the top of the bounds; for bounds 100 wide and an
			// icon 40 wide the icon starts 30 pixels in.
			int iconLeft = bounds.left + (bounds.width() - iconWidth) / 2;
			
			iconBounds = new Rect(iconLeft, bounds.top, iconLeft + iconWidth, bounds.top + iconHeight);
			m_IconDrawable.setBounds(iconBounds);
			m_IconDrawable.draw(canvas);
			m_TextRenderer.getBounds(textSize);
			// Draws the text centred horizontally, starting at the icon's bottom edge, so the
			// label always sits directly under the icon.
			m_TextRenderer.draw(canvas, bounds.left + (bounds.width() - textSize.width) / 2, iconBounds.bottom);
		}
		
		// [Drawable] GetOpacity
		@Override
		public int getOpacity()
		{
			// UNKNOWN is returned because the drawable mixes an icon with shadowed text and has no
			// single known opacity.
			return PixelFormat.UNKNOWN;
		}
		
		// [Drawable] SetAlpha
		@Override
		public void setAlpha(int alpha)
		{
		}
		
		// [Drawable] SetColorFilter
		@Override
		public void setColorFilter(ColorFilter cf)
		{
		}
		
		// [Drawable] GetIntrinsicHeight
		@Override
		public int getIntrinsicHeight()
		{
			Size textSize = new Size();
			m_TextRenderer.getBounds(textSize);
			// Stacks the icon height, the measured text height and a fixed 3-pixel gap, matching
			// the vertical layout used in draw.
			return m_IconDrawable.getIntrinsicHeight() + textSize.height + 3;
		}
		
		// [Drawable] GetIntrinsicWidth
		@Override
		public int getIntrinsicWidth()
		{
			Size textSize = new Size();
			m_TextRenderer.getBounds(textSize);
			// The wider of icon and text decides the width, because draw centres both in the same
			// bounds.
			return Math.max(m_IconDrawable.getIntrinsicWidth(), textSize.width);
		}
	}
	
	
	// Private members
	private IAudioManager m_AudioManager;
	private RotateRelativeLayout m_BaseLayout;
	private Handle m_BubbleToastHandle;
	private IBubbleToastManager m_BubbleToastManager;
	/**
	 * Progress drawable for the capture button; its percentage field is written by
	 * updateCountdownTimer and redrawn through invalidateCaptureButtonIcon.
	 */
	private final CaptureBar.CaptureIconZoeDrawable m_CaptureIconZoeDrawable;
	private ICaptureBar m_CaptureBar;
	/**
	 * Handle from disableCapture during a non-single-shot stop; onCaptureCompleted passes it back
	 * to enableCapture.
	 */
	private Handle m_CaptureDisablingHandle;
	/**
	 * Non-null only between onCaptureStarted and onCaptureCompleted; several press, release and
	 * back-key paths test it to tell whether a capture is running.
	 */
	private CaptureHandle m_CaptureHandle;
	/**
	 * Handle for the countdown capture icon set in the IsSimpleZoe path; it is restored when the
	 * capture completes.
	 */
	private Handle m_CaptureIconHandle;
	/**
	 * Measures time since capture start; the countdown percentage, the recording timer text and
	 * the short-duration checks all read its elapsed milliseconds.
	 */
	private StopWatch m_CaptureTimer = new StopWatch();
	/**
	 * Mode reported by the controller for the current capture; Unknown between captures, and Video
	 * once the capture has switched into video recording.
	 */
	private ZoeController.CaptureMode m_CaptureMode = ZoeController.CaptureMode.Unknown;
	private Handle m_DisableCaptureHandle;
	private IFlashController m_FlashController;
	private Handle m_FlashDisabledHandle;
	/**
	 * Tracks whether this class holds audio focus, so that request and abandon calls stay paired
	 * across enter, exit, pause and capture.
	 */
	private boolean m_HasAudioFocus;
	/**
	 * Set when the capture button is pressed again after the capture has switched to Video mode;
	 * only then does a release stop the video.
	 */
	private boolean m_IsCaptureButtonPressedInVideoMode;
	/**
	 * Records a release that came before the controller reported capture start; onCaptureStarted
	 * then stops the capture at once.
	 */
	private boolean m_IsCaptureButtonReleasedBeforeCapture;
	/**
	 * Cleared when taking-picture state goes to Starting and set in onCaptureStarted; if the state
	 * reaches Ready while it is still false, the capture is treated as failed or cancelled.
	 */
	private boolean m_IsCaptureStartSucceeded;
	/**
	 * Guards initializeUI so the view stub is inflated once; setSecondaryButtonsEnabled does
	 * nothing while it is false.
	 */
	private boolean m_IsUIInitialized;
	/**
	 * True from a Zoe Starting state until the next Ready or Preparing, so the Ready broadcast
	 * runs only once per capture.
	 */
	private boolean m_IsWirelessDisplayGestureDisabled;
	/**
	 * System.nanoTime taken when the controller reports that capture preparation has finished;
	 * onCaptureCompleted measures saving time from it.
	 */
	private long m_PhotoSavingStartedTime;
	private Handle m_ProcessingDialogHandle;
	private IProcessingDialogManager m_ProcessingDialogManager;
	private ZoeProgressIndicator m_ProgressIndicator;
	private RecordingLockedDrawable m_RecordingLockedIndicatorDrawable;
	private Handle m_RecordingIndicatorHandle;
	/**
	 * Handle for the pressed-circle capture icon shown while recording; its presence also marks
	 * that the capture has not finished when the processing-dialog message fires.
	 */
	private Handle m_RecordingCaptureIconHandle;
	private Handle m_RecordingTimerHandle;
	private CaptureBarButton m_VideoPauseButton;
	private CaptureBarButton m_VideoSnapshotButton;
	private Handle m_VideoPausedToastHandle;
	private ISDCardUI m_SDCardUI;
	/**
	 * Handle for the stroke capture icon shown for the whole time Zoe mode is entered; exitZoeMode
	 * restores it.
	 */
	private Handle m_ZoeCaptureIconHandle;
	private Handle m_ZoeIndicatorHandle;
	/**
	 * Cached camera-thread controller, set by linkToController and cleared by
	 * unlinkFromController.
	 */
	private ZoeController m_Controller;
	/**
	 * Set once a stop has been requested or the controller reports preparation finished, and
	 * cleared on completion; it blocks duplicate stops and keeps the recording UI from
	 * reappearing.
	 */
	private boolean m_IsStoppingCapturing;
	private IStorageManager m_StorageManager;
	/**
	 * Last SD card class passed to setSDCardClass, stored as 0 for any value that is not positive.
	 */
	private int m_SDCardValue;
	
	// Constants
	private static final int MSG_SHOW_PROGRESS_INDICATOR = 10040;
	/**
	 * Message codes handled by handleMessage; MSG_LINK_TO_CONTROLLER is also sent to the
	 * controller, while the controller-bound commands elsewhere use bare numeric codes.
	 */
	private static final int MSG_LINK_TO_CONTROLLER = 10001;
	private static final int MSG_ON_CAPTURE_COMPLETED = 10004;
	private static final int MSG_ON_CAPTURE_MODE_CHANGED = 10020;
	private static final int MSG_ON_CAPTURE_STARTED = 10002;
	private static final int MSG_UPDATE_COUNTDOWN_TIMER = 10005;
	private static final int MSG_ON_ENTER_ZOE_FAILED = 10006;
	private static final int MSG_SET_SD_CARD_CLASS = 10007;
	private static final int MSG_ON_CAPTURE_BUTTON_LONG_PRESSED = 10030;
	private static final int MSG_PREPARE_CAPTURE_COMPLETED = 10008;
	private static final int MSG_PREPARE_PROCESSING_DIALOG = 10009;
	private static final int MSG_ZOE_RECORDING_STATE_CHANGED = 10022;
	private static final int MSG_ZOE_RECORDING_SNAPSHOT_STATE_CHANGED = 10023;
	private static final int MSG_UPDATE_RECORDING_TIMER = 10021;
	private static final int MSG_MEDIARECORDER_PREPARE_FAIL = 10010;
	private static final int MSG_KILLED_OCCUPIED_AUDIO_PROCESS = 10011;
	
	// Message IDs
	private static final int MSG_FORCE_STOP_CAPTURE = 10050;
	
	
	// Constructor
	ZoeUI(HTCCamera cameraActivity)
	{
		// The capture-button progress drawable is created once here and reused for every capture.
		super("Zoe UI Controller", true, cameraActivity, false);
		m_CaptureIconZoeDrawable = new CaptureBar.CaptureIconZoeDrawable(cameraActivity);
		
		// Fake UI rotation is turned off at construction time, before initialization runs.
		this.disableFakeUIRotation();
	}
	
	// Close recording UI
	private void closeRecordingUI()
	{
		// Hide recording timer
		if (m_RecordingTimerHandle != null)
		{
			// Each timer handle is released once and nulled, so a repeat call only clears messages
			// and hides the buttons again.
			m_CaptureBar.hideRecordingTimer(m_RecordingTimerHandle);
			m_RecordingTimerHandle = null;
		}
		
		// Delete the pending timer message
		this.removeMessages(MSG_UPDATE_RECORDING_TIMER);
		
		// Hide "Pause" and "Snapshot" in video mode
		LOG.V(this.TAG, "closeRecordingUI() - Hide pause and snapshot buttons");
		// Pause and snapshot buttons are hidden without animation, and any paused toast is closed
		// with them, because both belong only to video recording.
		this.showUI(m_VideoPauseButton, false, false);
		this.showUI(m_VideoSnapshotButton, false, false);
		this.hideVideoPausedToast();
		
	}
	
	// [IZoeController] Deinitialize overrider
	@Override
	protected void deinitializeOverride()
	{
		// Unlink from controller
		this.unlinkFromController();
		
		// Call super
		super.deinitializeOverride();
	}
	
	
	// Enter Zoe mode
	@Override
	public boolean enter(int overrideFlag)
	{
		// Normal entry path; passing false for bValueChanged makes an already-active mode return
		// true without doing the setup again.
		return this.enterZoeMode(overrideFlag,false);
	}
	
	// Enter Zoe mode
	private boolean enterZoeMode(int overrideFlag, boolean bValueChanged)
	{
		// Check thread
		this.threadAccessCheck();

		// Check state
		if (!this.isRunningOrInitializing())
		{
			LOG.E(this.TAG, "enterZoeMode() - Component is not running");
			return false;
		}
		// bValueChanged lets onCameraThreadRunning run the full entry again for a mode that was
		// marked active before the controller existed.
		if (this.isZoeActive.getValue() && !bValueChanged)
		{
			LOG.W(this.TAG, "enterZoeMode() - Zoe mode is already entered");
			return true;
		}
		
		// Link to controller
		if (!this.linkToController())
		{
			LOG.W(this.TAG, "enterZoeMode() - No ZoeController, enter later");
			// Marking the mode active without a controller defers the real entry: once the camera
			// thread runs, onCameraThreadRunning calls enterZoeMode(12, true).
			this.isZoeActive.setValue(this.propertyOwnerKey, true);
			return true;
		}
		
		// Check camera state
		if ((overrideFlag & 2) == 0 && this.getCameraMode() != CameraMode.Photo)
		{
			LOG.E(this.TAG, "enterZoeMode() - Current camera mode is " + this.getCameraMode());
			return false;
		}
		if ((overrideFlag & 1) == 0 && this.getCameraType() != CameraType.Main)
		{
			LOG.E(this.TAG, "enterZoeMode() - Current camera type is " + this.getCameraType());
			return false;
		}
		
		// Enter zoe mode
		LOG.V(this.TAG, "enterZoeMode(", overrideFlag, ")");
		// Bit 2 of overrideFlag skips the Photo-mode check and bit 1 skips the Main-camera check;
		// bit 8 is cleared before the controller sees the flag. For the deferred call with 12,
		// bits 1 and 2 are clear so both checks apply, and the controller receives 4.
		if (m_Controller.enter(overrideFlag & ~8))
		{
			// The capture bar is looked up lazily here because this UI component may not exist
			// when initializeOverride runs.
			if(m_CaptureBar == null)
				m_CaptureBar = this.getUIComponent(ICaptureBar.class);
			this.isZoeActive.setValue(this.propertyOwnerKey, true);
			this.getCameraActivity().stopNotesRecording();
			// Request audio focus
			if (FeatureConfig.requestAudioFocusInVideoMode() && (m_AudioManager != null) && !m_HasAudioFocus)
			{
				// Focus is requested only once; m_HasAudioFocus keeps the later abandon calls
				// paired with this request.
				LOG.V(this.TAG, "enterZoeMode() - Request audio focus");
				m_AudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
				m_HasAudioFocus = true;
			}
			
			// Flash, self timer, action screen and zoom are locked for the whole mode and unlocked
			// in the same sequence by exitZoeMode.
			HTCCamera cameraActivity = this.getCameraActivity();
			
			// Disable flash
			if (m_FlashController != null && m_FlashDisabledHandle == null)
				m_FlashDisabledHandle = m_FlashController.disableFlash();
					
			// Disable self timer
			cameraActivity.disableSelfTimer();
			
			// Disable action
			cameraActivity.disableActionScreen();
			
			// Lock zoom
			cameraActivity.lockZoom();

			// Initialize UI if preview is already started
			if(this.getCameraActivity().isPreviewStarted.getValue())
			{
				// Before preview starts, the view stub is left alone; the isPreviewStarted trigger
				// calls initializeUI later instead.
				this.initializeUI();
			}
			
			// Update indicator
			this.showIndicatorToast();
			
		    // Show SD card class warning
            m_NeedShowSDCardToast = true;
			// The SD card flag is re-armed on every entry so the warning may show once for this
			// entry.
			this.showSDCardWarningToast();
			
			// Show progress indicator
			this.showProgressIndicator();
			
			// Show Zoe capture icon
			if (m_CaptureBar != null)
				m_ZoeCaptureIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, this.getDrawable(R.drawable.camera_btn_base_stroke), 0);
			
			// Completed
			return true;
		}
		
		// Failed
		return false;
	}
	
	// Exit
	@Override
	public void exit(int overrideFlag)
	{
		this.exitZoeMode(overrideFlag);
	}
	
	// Exit Zoe mode
	private void exitZoeMode(int overrideFlag)
	{
		// Check thread
		this.threadAccessCheck();

		// Check state
		if (!this.isRunning())
		{
			LOG.E(this.TAG, "exit() - Component is not running");
			return;
		}
		// Exit needs a running component, an active mode and a controller; any missing one returns
		// early with nothing changed.
		if (!this.isZoeActive.getValue())
		{
			LOG.W(this.TAG, "exit() - Zoe mode is not entered");
			return;
		}
		
		// Link to controller
		if (!this.linkToController())
		{
			LOG.E(this.TAG, "exit() - No ZoeController");
			return;
		}
		
		// Exit zoe mode
		LOG.V(this.TAG, "exitZoeMode(", overrideFlag, ")");
		// The controller leaves the mode first; the UI locks are then released in the reverse role
		// of enterZoeMode.
		m_Controller.exit(overrideFlag);
		
		// Abandon audio focus
		if (m_HasAudioFocus && (m_AudioManager != null))
		{
			LOG.V(this.TAG, "exitZoeMode() - Abandon audio focus");
			m_AudioManager.abandonAudioFocus();
			m_HasAudioFocus = false;
		}
		
		// Hide indicator toast
		this.hideIndicatorToast();
		// Hide progress indicator
		this.hideProgressIndicator();
		
		// Hide indicator
		if (m_ZoeIndicatorHandle != null)
		{
			// Indicators and the stroke capture icon are returned to the capture bar by their
			// handles, and the handles are nulled so a second exit cannot restore them twice.
			m_CaptureBar.hideIndicator(m_ZoeIndicatorHandle);
			m_ZoeIndicatorHandle = null;
		}
		if (m_ZoeCaptureIconHandle != null)
		{
			m_CaptureBar.restoreCaptureIcon(m_ZoeCaptureIconHandle);
			m_ZoeCaptureIconHandle = null;
		}
		

		// Hide content UI immediately
		if (m_BaseLayout != null)
			m_BaseLayout.setVisibility(View.GONE);
		
		// Update state
		this.isZoeActive.setValue(this.propertyOwnerKey, false);
		// A release recorded before a capture started must not carry over into the next entry.
		m_IsCaptureButtonReleasedBeforeCapture = false;
		
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// Enable flash
		if (m_FlashDisabledHandle != null)
		{
			// Flash is re-enabled only with the handle this class got from disableFlash, either in
			// enterZoeMode or in onMonitoredComponentAdded.
			m_FlashController.enableFlash(m_FlashDisabledHandle);
			m_FlashDisabledHandle = null;
		}
		
		// Enable capture
		if (m_DisableCaptureHandle != null)
		{
			// Capture is re-enabled only with a stored disabling handle, then the handle is
			// cleared.
			cameraActivity.enableCapture(m_DisableCaptureHandle);
			m_DisableCaptureHandle = null;
		}
		
		// Reset UI buttons
		this.setSecondaryButtonsEnabled(0x3, false, false);
		
		// Reset state
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Preparing);
		// Recording and snapshot states go back to Preparing so the pause and snapshot handlers
		// ignore presses until the controller reports a new state.
		this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Preparing);
		
		// Enable self timer
		cameraActivity.enableSelfTimer();
		
		// Enable action screen
		cameraActivity.enableActionScreen();
		
		// Unlock zoom
		cameraActivity.unlockZoom();
		
	}
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// Messages come both from this class (timers, delayed actions) and from the controller
		// (capture start, mode change, recording state); unknown codes go to the base class.
		switch (msg.what)
		{
			case MSG_LINK_TO_CONTROLLER:
				{
					break;
				}
				
			case MSG_ON_CAPTURE_STARTED:
				{
					// Set single shot mode to false if there is only one mode
					if (FeatureConfig.IsSimpleZoe())
					{
						// In IsSimpleZoe builds single-shot mode is forced to false at capture
						// start, so the flow that follows in onCaptureStarted is decided here.
						this.isSingleShotMode.setValue(this.propertyOwnerKey, false);
					}

                    // The controller packs the capture handle and the capture duration into a
                    // two-element Object array.
                    Object[] array = (Object[])msg.obj;
                    this.onCaptureStarted((CaptureHandle)array[0], (Duration)array[1]);
					break;
				}
				
			case MSG_UPDATE_COUNTDOWN_TIMER:
				{	
					// The countdown repeats every 5 ms with the same total duration in arg1 for as
					// long as updateCountdownTimer returns true.
					if (this.updateCountdownTimer(msg.arg1))
						this.sendMessage(this, MSG_UPDATE_COUNTDOWN_TIMER, msg.arg1, 0, null, 5L);
					break;
				}
				
			case MSG_ON_CAPTURE_COMPLETED:
				{
					this.onCaptureCompleted();
					break;
				}
				
			case MSG_ON_CAPTURE_MODE_CHANGED:
				{
					this.onCaptureModeChanged((ZoeController.CaptureMode)msg.obj);
					break;
				}
			
			case MSG_ON_ENTER_ZOE_FAILED:
				{
					this.onEnterZoeFailed();
					break;
				}
			case MSG_SET_SD_CARD_CLASS:
			{
				int sdCardValue = msg.arg1;
				setSDCardClass(sdCardValue);
				break;
			}
			case MSG_ON_CAPTURE_BUTTON_LONG_PRESSED:
			{
				this.onCaptureButtonLongPressed();
				break;
			}
			
			case MSG_PREPARE_CAPTURE_COMPLETED:
			{
				// Preparation finished, so the long-capture switch to video is no longer needed;
				// the processing dialog is scheduled 1000 ms out and is cancelled if
				// onCaptureCompleted arrives first.
				this.removeMessages(MSG_FORCE_STOP_CAPTURE);
				// Send message to show "Processing" dialog later
				this.sendMessage(this, MSG_PREPARE_PROCESSING_DIALOG, 1000L);
				
				// Past the short capture duration the countdown is stopped now; before it, the
				// countdown keeps running until updateCountdownTimer sees that duration reached
				// while stopping.
				if (m_CaptureTimer.getElapsedMilliSeconds() >= ZoeController.SHORT_ZOE_CAPTURE_DURATION.getMilliseconds())
					this.removeMessages(MSG_UPDATE_COUNTDOWN_TIMER);
				m_IsStoppingCapturing = true;

                //Broadcast intent
                this.broadcastZoeStateIntent(RecordingState.Stopping);

				// Save photo starting time
				m_PhotoSavingStartedTime = System.nanoTime();
				
				break;
			}
			case MSG_PREPARE_PROCESSING_DIALOG:
			{	
				// Capture is not over yet
				if (m_RecordingCaptureIconHandle != null)
				{
                    // Show processing dialog
                    if(m_ProcessingDialogManager != null)
                    {
                        // The dialog text follows the capture mode: saving_video after a switch to
                        // Video, saving_photos otherwise.
                        m_ProcessingDialogHandle = m_ProcessingDialogManager.showProcessingDialog((m_CaptureMode == ZoeController.CaptureMode.Video) ? R.string.saving_video : R.string.saving_photos);
                    }
					// Recording UI is closed only once the dialog has been shown, so timer and
					// pause buttons do not stay visible beneath it.
					this.closeRecordingUI();
				}
				break;
			}
			case MSG_ZOE_RECORDING_STATE_CHANGED:
			{
	            // The old state is kept so a Started that follows Resuming can be told apart from
	            // an ordinary start.
	            RecordingState prevState = this.recordingState.getValue();
	            this.recordingState.setValue(this.propertyOwnerKey, (RecordingState)msg.obj);

	            // Start or stop timer
				switch (recordingState.getValue())
	            {
	                case Paused:
	                    // Pausing stops the stopwatch and the per-second timer message, and
	                    // flashes the timer display off through updateRecordingTimer with false.
	                    this.m_CaptureTimer.stop();
	                    this.showVideoPausedToast();
	                    this.removeMessages(MSG_UPDATE_RECORDING_TIMER);
	                    if (m_RecordingTimerHandle != null)
	                        m_CaptureBar.updateRecordingTimer(m_RecordingTimerHandle, false);
	                    this.setSecondaryButtonsEnabled(0x2, true, true);
	                    break;

	                case Started:
	                    // Only a Started that follows Resuming restarts the stopwatch and the
	                    // timer loop; the first Started after capture start is left to
	                    // onCaptureStarted.
	                    if (prevState.equals(RecordingState.Resuming))
	                    {
	                        this.m_CaptureTimer.start();
	                        this.hideVideoPausedToast();
	                        this.updateRecordingTimer();
	                        this.setSecondaryButtonsEnabled(0x2, true, true);
						}
	                    break;

					default:break;
				}
				break;
			}
			case MSG_MEDIARECORDER_PREPARE_FAIL:
			{
				LOG.V(this.TAG, "MSG_MEDIARECORDER_PREPARE_FAIL");	
				// Show toast to inform why Zoe fail
				int process = msg.arg1;
				// arg1 carries a process code that showAudioResourceBlockedWarningToast uses to
				// pick the toast text.
				this.showAudioResourceBlockedWarningToast(process);
				break;
			}
			case MSG_KILLED_OCCUPIED_AUDIO_PROCESS:
			{
				LOG.V(this.TAG, "MSG_KILLED_OCCUPIED_AUDIO_PROCESS");
			
				// Show toast to inform why Zoe fail
				this.showProcessKilledWarningToast();
				break;
			}
			case MSG_UPDATE_RECORDING_TIMER:
            {
                // Each tick reschedules itself inside updateRecordingTimer, so this case keeps the
                // one-second loop going until closeRecordingUI removes it.
                this.updateRecordingTimer();
                break;
            }
            case MSG_ZOE_RECORDING_SNAPSHOT_STATE_CHANGED:
            {
                // The state is stored before switching, so the switch reads the new value; only
                // Ready re-enables a button here, the button under flag 0x1.
                this.videoSnapshotState.setValue(this.propertyOwnerKey, (TakingPictureState)msg.obj);
                switch (videoSnapshotState.getValue())
                {
                case Ready:
                    // Flag 0x1 maps to the pause button in setSecondaryButtonsEnabled.
                    this.setSecondaryButtonsEnabled(0x1, true, true);
                    break;

				default:break;
				}
				break;
			}
			case MSG_SHOW_PROGRESS_INDICATOR:
			{
				// Runs 500 ms after showProgressIndicator queued it, unless hideProgressIndicator
				// removed it first.
				this.showProgressIndicatorDelayed();
				break;
			}
			case MSG_FORCE_STOP_CAPTURE:
			{
				// Fires after the long capture duration set in onCaptureStarted; unless a stop is
				// already under way, the capture is moved into Video mode instead of being
				// stopped.
				if (!m_IsStoppingCapturing)
				{
					this.onCaptureModeChanged(ZoeController.CaptureMode.Video);
				}
				break;
			}
			
			// Super
			default:
			{
				// Call super
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	// Hide indicator toast
	private void hideIndicatorToast()
	{
		// Nothing happens when either the toast manager or the handle is missing, so repeat calls
		// are harmless.
		if (m_BubbleToastManager != null && m_BubbleToastHandle != null)
		{
			m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
			m_BubbleToastHandle = null;
		}
	}
	
	// Hide progress indicator
	private void hideProgressIndicator()
	{
		if (m_ProgressIndicator != null)
		{
			// Shrinks and fades over 300 ms, then sets GONE in the end action so the view no
			// longer takes part in layout.
			ViewPropertyAnimator animator = m_ProgressIndicator.animate();

            animator.scaleX(0.0f);
            animator.scaleY(0.0f);
            animator.alpha(0.0f);
            animator.withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    m_ProgressIndicator.setVisibility(View.GONE);
                }
            });
            animator.setDuration(300);
            animator.start();

            // A pending delayed show is cancelled as well, so a hide issued within 500 ms of a
            // show keeps the indicator hidden.
            this.removeMessages(MSG_SHOW_PROGRESS_INDICATOR);
		}
	}
	
	// Hide video paused toast
	private void hideVideoPausedToast()
	{
		// Closes the paused toast only when one is open; a missing manager or handle is logged and
		// ignored.
		if (m_BubbleToastManager == null)
		{
			LOG.W(this.TAG, "hideVideoPausedToast() - No IBubbleToastManager");
			return;
		}
		if (m_VideoPausedToastHandle == null)
		{
			LOG.V(this.TAG, "hideVideoPausedToast() - Video paused toast handle is null");
			return;
		}
		m_BubbleToastManager.closeBubbleToast(m_VideoPausedToastHandle);
		m_VideoPausedToastHandle = null;
	}
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		// Call super
		super.initializeOverride();
		
		// Get camera activity
		HTCCamera cameraActivity = this.getCameraActivity();

		// Exit Zoe mode while camera mode or camera type is changed
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				// Any change away from Photo mode exits Zoe, matching the Photo-mode check in
				// enterZoeMode.
				if (e.newValue != CameraMode.Photo)
				{
					exit(0);
				}
			}
		});
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// Switching to a camera that is not the main camera exits Zoe, matching the
				// Main-camera check in enterZoeMode.
				if (!e.newValue.isMainCamera())
				{
					exit(0);
				}
			}
		});

		// Add trigger to reset relative references while activity is paused
		legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true) {
			// When the activity becomes paused the bubble toast handle is dropped without closing
			// it, and audio focus is returned.
			@Override
			protected void onEnter()
			{
				// Reset all references
				m_BubbleToastHandle = null;
				
				// Abandon audio focus
				if (m_AudioManager != null && m_HasAudioFocus)
				{
					LOG.V(TAG, "onEnter() - Abandon audio focus");
					m_AudioManager.abandonAudioFocus();
					m_HasAudioFocus = false;
				}
			}
		});
		
		// Add trigger to request audio focus while activity is resumed.
		legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, false) {
			@Override
			protected void onEnter()
			{
				// On resume, focus taken back before is requested again only while Zoe stays
				// active; notes recording is stopped first, as on entry.
				if (isZoeActive.getValue())
				{
					getCameraActivity().stopNotesRecording();
					if (FeatureConfig.requestAudioFocusInVideoMode() && (m_AudioManager != null) && !m_HasAudioFocus)
					{
						LOG.V(TAG, "onEnter() - Request audio focus");
						m_AudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
						m_HasAudioFocus = true;
					}
				}
			}
		});
		
		// Stop capturing while activity is pausing
		legacyTriggers.add(new Trigger(cameraActivity.isActivityPausing, true) {
			@Override
			protected void onEnter()
			{
				if (isZoeActive.getValue())
				{
	                if(linkToController())
	                {
	                    // While the activity is pausing, the running capture is stopped through
	                    // the controller, and the call waits for the stop to finish.
	                    m_Controller.stopCapturingAndWait();
	                }
				}
			}
		});
		
		// Show or hide Zoe content UI and progress indicator with capture UI
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// The content layout follows the capture UI's visibility; showProgressIndicator
				// itself re-checks that the capture UI is open before queuing a show.
				if(isZoeActive.getValue())
				{
					showUI(m_BaseLayout, e.newValue, e.newValue);
					showProgressIndicator();
				}
			}
			
		});
		
		// Add trigger on pressed capture button
		cameraActivity.isPhotoCaptureButtonPressed.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
                // Every change of the pressed property turns into exactly one press or release
                // call.
                if (e.newValue)
                    onCaptureButtonPressed();
                else
                    onCaptureButtonReleased();
			}
		});

		// Add trigger on Start Taking picture process
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				// Taking-picture state decides capture success: Starting clears
				// m_IsCaptureStartSucceeded, and onCaptureStarted sets it again.
				switch(e.newValue){
				case Starting:
					// When in Zoe mode, disable wireless display gesture
					if(isZoeActive.getValue()&& !m_IsWirelessDisplayGestureDisabled)
					{
						
						// The flag makes the Starting broadcast happen once, and lets Ready or
						// Preparing know a Ready broadcast is owed.
						m_IsWirelessDisplayGestureDisabled = true;
						//Broadcast intent
                        broadcastZoeStateIntent(RecordingState.Starting);
					}
					
					// Request audio focus
					if(isZoeActive.getValue()&& FeatureConfig.requestAudioFocusWhileRecording() && (m_AudioManager != null) && !m_HasAudioFocus)
					{
						LOG.V(TAG, "onPropertyChanged() - Request audio focus");
						m_AudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
						m_HasAudioFocus = true;
					}
					// Cleared on every Starting, so a Ready that arrives before onCaptureStarted
					// is read as a failed or cancelled capture.
					m_IsCaptureStartSucceeded = false;
					break;
				case Ready:
					// A capture that never reported start is completed here, which undoes the
					// per-capture UI; the case then falls through into Preparing on purpose.
					if(isZoeActive.getValue() && !m_IsCaptureStartSucceeded)
					{
						LOG.W(TAG, "onPropertyChanged() - Capture failed or cancelled");
						onCaptureCompleted();
					}
				// Shared by Ready (by fall-through) and Preparing: the Ready broadcast is sent and
				// focus taken only for recording is returned.
				case Preparing:
					
					if(m_IsWirelessDisplayGestureDisabled)
					{
						m_IsWirelessDisplayGestureDisabled = false;
						//Broadcast intent
	                    broadcastZoeStateIntent(RecordingState.Ready);
					}
					
					// When focus is meant to be held for the whole video mode it is kept here and
					// returned only in exitZoeMode.
					if((m_HasAudioFocus) && !FeatureConfig.requestAudioFocusInVideoMode() && (m_AudioManager != null))
					{
						LOG.V(TAG, "onPropertyChanged() - Abandon audio focus");
						m_AudioManager.abandonAudioFocus();
						m_HasAudioFocus = false;
					}
				    break;
				case TakingPicture:
					// This branch changes no state; the case ends in a break either way.
					if(isZoeActive.getValue() && (m_CaptureBar == null || !m_CaptureBar.isPhotoCaptureButtonPressed.getValue()))
					{
						if(m_IsCaptureButtonReleasedBeforeCapture)
							break;
					}
				default:
					break;
				
					
				}
			}
        });
		
		// Add trigger on pressed back key
		cameraActivity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>() {
			@Override
			public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e)
			{
				if (e.keyCode == KeyEvent.KEYCODE_BACK)
				{
					// Back stops a running Video-mode capture and consumes the key; in other cases
					// the key is left for other handlers.
					if (isZoeActive.getValue() && m_CaptureHandle != null && m_CaptureMode == ZoeController.CaptureMode.Video && !m_IsStoppingCapturing)
					{
						stopCapture();
						e.setHandled();
					}
				}
			}
		});
		
		// Add trigger to reset SD card toast state while camera is closed
		triggers.add(new com.htc.camera2.data.Trigger<Boolean>(cameraActivity, HTCCamera.PROPERTY_IS_CAMERA_OPEN, false) {
			// When the camera closes, the SD card warning is re-armed for the next time the camera
			// opens.
			@Override
			protected void onEnter()
			{
				// Show SD card warning again next time
				m_NeedShowSDCardToast = true;
			}
		});

		

		// Add trigger to link to controller while camera thread is running
		legacyTriggers.add(new Trigger(cameraActivity.isCameraThreadRunning, true) {
			@Override
			protected void onEnter()
			{
				// The controller lives on the camera thread, so linking has to wait until that
				// thread runs.
				onCameraThreadRunning();
			}
		});
		
	    // Initialize UI after preview started
		legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true) {
			@Override
			protected void onEnter()
			{
				// A mode entered before the preview started gets its UI, capture icon and toasts
				// set up here.
				if (isZoeActive.getValue())
				{
					initializeUI();
					// Show progress indicator
					showProgressIndicator();
					// Each step is guarded by a null handle, so UI that enterZoeMode already set
					// up is not created twice.
					if(m_CaptureBar == null)
						m_CaptureBar = getUIComponent(ICaptureBar.class);
					if (m_CaptureBar != null && m_ZoeCaptureIconHandle == null)
					{
						m_ZoeCaptureIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, getDrawable(R.drawable.camera_btn_base_stroke), 0);
					}
					// A missing bubble toast handle, for example one dropped by the pause trigger,
					// means the entry toasts are shown again.
					if (m_BubbleToastHandle == null)
					{
						showIndicatorToast();
 
						// Show SD card class warning
						showSDCardWarningToast();		
					}
				}
			}
        });
			
		// Start monitor storage manager
        m_StorageManager = this.getComponent(IStorageManager.class);
        // This class relies on storage monitoring, so initialization fails hard when no storage
        // manager exists.
        if (m_StorageManager == null)
        	throw new RuntimeException("No StorageManager interface");
        m_StorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE,new com.htc.camera2.base.PropertyChangedCallback<IStorage>() {
        	// [PropertyChangedCallback] When property changed
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e)
			{
				// Check state
				if(isZoeActive.getValue() && e.newValue != null && StorageUtility.getStorageType(e.newValue) != StorageType.INTERNAL)
				{
					// Check SD card class
					m_NeedShowSDCardToast = true;
					// Switching to storage that is not internal while Zoe is active re-arms and
					// re-checks the SD card warning.
					showSDCardWarningToast();
				}
			}
        });

		
		// Start monitoring audio manager (request audio focus)
		this.startMonitoringComponent(IAudioManager.class);
		// Both components may appear after initialization, so they are picked up in
		// onMonitoredComponentAdded.
		this.startMonitoringComponent(IFlashController.class);

	}
	
	private void initializeUI()
	{
		// A view stub can be inflated only once, so the flag makes later calls return early.
		if(m_IsUIInitialized)
			return;

		HTCCamera cameraActivity = this.getCameraActivity();
		// The Zoe layout is inflated from the stub inside the full-screen capture UI container,
		// and the buttons and base layout are looked up from it.
		View baseView = ((ViewStub)cameraActivity.getFullScreenCaptureUiContainer().findViewById(R.id.zoe_view)).inflate();
		m_VideoPauseButton = (CaptureBarButton)baseView.findViewById(R.id.zoe_video_pause_button);
		m_VideoSnapshotButton = (CaptureBarButton)baseView.findViewById(R.id.zoe_video_snapshot_button);
		m_VideoSnapshotButton.setIconResource(R.drawable.camera_btn_base_small);
		m_BaseLayout = (RotateRelativeLayout)baseView.findViewById(R.id.zoe_base_layout);
		// The progress indicator is created in code, starts GONE and is added to the base layout;
		// the animations in show and hide change its visibility.
		m_ProgressIndicator = new ZoeProgressIndicator(cameraActivity);
		m_ProgressIndicator.setVisibility(View.GONE);
		m_BaseLayout.addView(m_ProgressIndicator);
		// On screens with a navigation bar the inflated view is moved clear of it: the right
		// margin grows in landscape and the bottom margin otherwise.
		if (ScreenResolution.CURRENT.hasNavigationBar) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) baseView.getLayoutParams();
			if (UIRotation.SCREEN_ROTATION.isLandscape()) {
				layoutParams.rightMargin += ScreenResolution.CURRENT.navigationBarHeight;
			} else {
				layoutParams.bottomMargin += ScreenResolution.CURRENT.navigationBarHeight;
			}
			baseView.requestLayout();
		}
		
		// Register listeners
        m_VideoPauseButton.setOnTouchListener(new View.OnTouchListener() {
        	// [OnTouchListener] On touch
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_DOWN triggers the action; returning false leaves the event to the
				// button's own touch handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					onVideoPauseButtonPressed();
				}
				return false;
			}
        });
        m_VideoSnapshotButton.setOnTouchListener(new View.OnTouchListener() {
        	// [OnTouchListener] On touch
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					onVideoSnapshotButtonPressed();
				}
				return false;
			}
        });
        
        // The flag is set before the rotation update and before any later
        // setSecondaryButtonsEnabled call, which depend on the buttons existing.
        m_IsUIInitialized = true;
        // Applies the current rotation at once, since onUIRotationChanged reports only later
        // changes.
        this.updateProgressIndicatorRotation(this.getUIRotation());
	}
	
	// Link to controller
	private boolean linkToController()
	{
		// Check existing
		if (m_Controller != null)
			return true;
		
		// Get component
		m_Controller = this.getCameraThreadComponent(ZoeController.class);
		// Returns false only when the camera thread has no ZoeController yet; an existing link
		// returns true without linking again.
		if (m_Controller == null)
			return false;
		
		// Link properties and events
		this.sendMessage(m_Controller, MSG_LINK_TO_CONTROLLER, 0, 0, this);
		// Copied to a final local so the runnable registers on this controller even if
		// m_Controller is cleared before it runs.
		final ZoeController controller = m_Controller;
		// The callback is registered through the controller's invokeAsync; a failed post is
		// logged, but the link still counts as made.
		if (!m_Controller.invokeAsync(new Runnable() {
			@Override
			public void run()
			{
				LOG.V(TAG, "Linking to controller in camera thread");
				controller.isZoeActive.addChangedCallback(m_IsZoeActiveChangedCallback);
			}
		}))
		{
			// On failure isZoeActive changes from the controller are not reported here, though
			// m_Controller stays set.
			LOG.E(this.TAG, "linkToController() - Fail to link properties and events");
		}
		
		// Completed
		return true;
	}
	
	// Called while camera thread is running
	private void onCameraThreadRunning()
	{
		LOG.V(TAG, "onCameraThreadRunning()");
		
		// Link to controller
		if (this.linkToController())
		{
			// Enter Zoe mode
			if (this.isZoeActive.getValue())
			{
				LOG.V(TAG, "onCameraThreadRunning() - Enter Zoe mode");
				// Repeats the deferred entry: flag 12 keeps the mode and camera-type checks and
				// gives the controller 4, and true bypasses the already-active guard.
				this.enterZoeMode(12, true);
			}
		}
	}
	
	// Called after capture completed
	private void onCaptureCompleted()
	{
		// Stop timer
		m_CaptureTimer.stop();
		// Countdown, long-capture and processing-dialog messages are all cancelled first, so none
		// fires after the reset below.
		this.removeMessages(MSG_UPDATE_COUNTDOWN_TIMER);
		this.removeMessages(MSG_FORCE_STOP_CAPTURE);
		this.removeMessages(MSG_PREPARE_PROCESSING_DIALOG);
		
		// Close recording UI
		this.closeRecordingUI();

		// Closes a dialog only if MSG_PREPARE_PROCESSING_DIALOG had time to open one.
		if(m_ProcessingDialogManager != null && m_ProcessingDialogHandle != null)
		{
			m_ProcessingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
			m_ProcessingDialogHandle = null;
		}
		
		// Restore capture icon
		if (m_CaptureBar != null)
		{
			// Both the countdown icon and the recording icon are restored and nulled, so the
			// capture bar ends with the Zoe stroke icon set on entry.
			if (m_CaptureIconHandle != null)
			{
				m_CaptureBar.restoreCaptureIcon(m_CaptureIconHandle);
				m_CaptureIconHandle = null;
			}
			if (m_RecordingCaptureIconHandle != null)
			{
				m_CaptureBar.restoreCaptureIcon(m_RecordingCaptureIconHandle);
				m_RecordingCaptureIconHandle = null;
			}
		}

		// Enable capture
		if (m_CaptureDisablingHandle != null)
		{
			// Returns the capture disabled by stopCapture; single-shot stops never took this
			// handle.
			this.getCameraActivity().enableCapture(m_CaptureDisablingHandle);
			m_CaptureDisablingHandle = null;
		}
		// Progress goes back to 0 after long-press or recording set it to 100.
		if (m_ProgressIndicator != null)
			m_ProgressIndicator.setProgressPercentage(0);
		
		// Hide recording indicator
		if (m_RecordingIndicatorHandle != null)
		{
			m_CaptureBar.hideIndicator(m_RecordingIndicatorHandle);
			m_RecordingIndicatorHandle = null;
		}
		
		// Hide ZOE indicator
		if (m_ZoeIndicatorHandle != null)
		{
			m_CaptureBar.hideIndicator(m_ZoeIndicatorHandle);
			m_ZoeIndicatorHandle = null;
		}
		
		// Abandon audio focus
		if((m_HasAudioFocus) && !FeatureConfig.requestAudioFocusInVideoMode() && (m_AudioManager != null))
		{
			LOG.V(TAG, "onCaptureCompleted() - Abandon audio focus");
			m_AudioManager.abandonAudioFocus();
			m_HasAudioFocus = false;
		}
		
		// Check the period of saving photos for dumping SD card class
		long deltaTime = System.nanoTime() - m_PhotoSavingStartedTime;
		LOG.V(TAG, "onCaptureCompleted() - File saving time:", deltaTime);
		// 10 seconds in nanoseconds; only non-single-shot captures that took that long to save
		// report low SD card speed.
		if (this.isSingleShotMode.isFalse() && deltaTime >= 10000000000l) // 10s
		{
			// Get SD card UI
			if (m_SDCardUI == null)
				m_SDCardUI = this.getUIComponent(ISDCardUI.class);
			if (m_SDCardUI != null)
			{
				LOG.V(TAG, "onCaptureCompleted() - Notify SD card performance low: Zoe");
				m_SDCardUI.notifySDCardPerformanceLow();
			}
			else
			{
				LOG.W(TAG, "onCaptureCompleted() - Cannot find ISDCardUI");
			}
		}
		
		// Disable buttons after capture complete
		this.setSecondaryButtonsEnabled(0x3, false, false);
		
		// Reset state
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Preparing);
        // Snapshot state goes back to Preparing together with recording state, so the video
        // buttons stay inert until the controller reports again.
        this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Preparing);

        // Complete taking picture
        this.sendMessage(m_Controller, 10015);
        // The handle is copied to a local and the field cleared before the activity is told, so
        // callbacks during completeTakingPicture see no running capture.
        CaptureHandle captureHandle = m_CaptureHandle;
		m_CaptureHandle = null;
		m_CaptureMode = ZoeController.CaptureMode.Unknown;
		m_IsCaptureButtonPressedInVideoMode = false;
		m_IsCaptureButtonReleasedBeforeCapture = false;
		m_IsStoppingCapturing = false;
		this.isSingleShotMode.setValue(this.propertyOwnerKey, null);
		this.isRecordingMode.setValue(this.propertyOwnerKey, false);
		
		HTCCamera cameraActivity = this.getCameraActivity();
		// Pending captures are cancelled before completion is reported, so a queued shot does not
		// start right after this one.
		cameraActivity.cancelPendingCapture();
		cameraActivity.completeTakingPicture(captureHandle);
	}
	
	// Called while capture button is long pressed
	private void onCaptureButtonLongPressed()
	{
		// Nothing to do if there is only single shot mode
		if(FeatureConfig.IsSimpleZoe())
		{
			// IsSimpleZoe builds return at once, ignoring the long press like press and release.
			LOG.V(TAG,"onCaptureButtonLongPressed() Ignore."); 
			return;
		}
		if(isZoeActive.getValue())
		{
			// Only during Starting or TakingPicture does a long press mean recording; otherwise
			// the undecided state is restored.
			switch (this.getCameraActivity().takingPictureState.getValue())
			{
			case Starting:
			case TakingPicture:
				// false marks the capture as a recording, so a later release stops it instead of
				// taking a single shot.
				this.isSingleShotMode.setValue(this.propertyOwnerKey, false);
				if (m_CaptureHandle != null)
				{
					this.showRecordingUI();
					this.updateRecordingTimer();//at the beginning show 00:00
					this.hideProgressIndicator();
					if (m_ProgressIndicator != null)
						m_ProgressIndicator.setProgressPercentage(100);  //as show progress complete
					// Show recording indicator
					if (m_CaptureBar != null && m_RecordingIndicatorHandle == null)
						m_RecordingIndicatorHandle = m_CaptureBar.showIndicator(getDrawable(R.drawable.camera_icon_indicator_camcorder), 0);	
				}
				else
				{
					// The recording UI is left to onCaptureStarted, which shows it because
					// single-shot mode is now false.
					LOG.V(this.TAG, "onCaptureButtonLongPressed() - Capture is not started yet, show recording UI later");
				}
				break;
			default:
				LOG.W(this.TAG, "onCaptureButtonLongPressed() - Not taking picture");
				// null puts single-shot mode back to undecided, so the next press can schedule a
				// long press again.
				this.isSingleShotMode.setValue(this.propertyOwnerKey, null);
				break;
			}
		}
	}
	
	// Called while capture button is pressed
	private void onCaptureButtonPressed()
	{	
		// Nothing to do if there is only single shot mode
		if(FeatureConfig.IsSimpleZoe())
		{
			LOG.V(TAG,"onCaptureButtonPressed() Ignore."); 
			return;
		}
		if(isZoeActive.getValue())
		{
			// Link to controller
			if(!this.linkToController())
			{
				LOG.E(this.TAG, "onCaptureButtonPressed() - Cannot link to controller");
				return;
			}

			// Handle video mode
			if (m_CaptureMode == ZoeController.CaptureMode.Video && !m_IsCaptureButtonPressedInVideoMode)
			{
				LOG.V(this.TAG, "onCaptureButtonPressed() - Press capture button in video capture mode");
				// Video mode is reached through the long-capture timeout; from then on only a
				// fresh press arms the release that stops the video.
				m_IsCaptureButtonPressedInVideoMode = true;
			}
	
			// The long-press message is queued 500 ms out only while single-shot mode is undecided
			// and none is pending, so holding does not queue repeats.
			if(this.isSingleShotMode.isNull() && !this.hasMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED))
				this.sendMessage(this, MSG_ON_CAPTURE_BUTTON_LONG_PRESSED, 500L);
		}
	}

	// Called while capture button is released
	private void onCaptureButtonReleased()
	{
		// Nothing to do if there is only single shot mode
		if(FeatureConfig.IsSimpleZoe())
		{
			LOG.V(TAG,"onCaptureButtonReleased() Ignore."); 
			return;
		}
		if(isZoeActive.getValue())
		{
			
			if(!this.linkToController()) 
			{
				LOG.E(this.TAG, "onCaptureButtonReleased() - Cannot link to controller");
				return;
			}
			
			// A release counts only while a picture is being taken; any other state cancels the
			// pending long press and clears the decision.
			switch (this.getCameraActivity().takingPictureState.getValue())
			{
			case Starting:
			case TakingPicture:
				// Once single shot is chosen, further releases in this capture are ignored.
				if(!this.isSingleShotMode.isTrue())
				{
					// A long-press message still pending means the button was held under 500 ms:
					// the capture becomes a single shot and the countdown stops.
					if(this.hasMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED)) // released before long press
					{
						LOG.W(this.TAG, "onCaptureButtonReleased() - Change to single shot mode");
						this.isSingleShotMode.setValue(this.propertyOwnerKey, true);
						this.removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
						this.removeMessages(MSG_UPDATE_COUNTDOWN_TIMER);
						// The controller is told to take the single shot, and the recording icon,
						// if any, goes back to the normal one.
						this.sendMessage(m_Controller, ZoeController.MSG_TAKE_SINGLE_SHOT);
						if(m_CaptureBar != null && m_RecordingCaptureIconHandle != null)
						{
							// Restore to normal capture icon
							m_CaptureBar.restoreCaptureIcon(m_RecordingCaptureIconHandle);
							m_RecordingCaptureIconHandle = null;
						}
					}
					else	
					{
						
						// A release after a long press removes the camcorder indicator before
						// deciding whether to stop.
						if (m_RecordingIndicatorHandle != null)
						{
							m_CaptureBar.hideIndicator(m_RecordingIndicatorHandle);
							m_RecordingIndicatorHandle = null;
						}
						if (m_CaptureHandle == null)
						{
							switch (this.getCameraActivity().takingPictureState.getValue())
							{
							case Starting:
							case TakingPicture:
								LOG.W(this.TAG, "onCaptureButtonReleased() - Release button before capturing");
	    						// The capture has not reported its handle yet, so the release is
	    						// remembered and onCaptureStarted stops the capture as soon as it
	    						// begins.
	    						m_IsCaptureButtonReleasedBeforeCapture = true;
								break;

							default:
								break;
							}
						}
						else
						{
							// In Video mode a release only stops the capture after a fresh press;
							// the release of the original long hold keeps recording.
							if ((m_CaptureMode == ZoeController.CaptureMode.Video) && !m_IsCaptureButtonPressedInVideoMode)
								break;
							this.stopCapture();
						}
					}
				}
				break;
			default:
				LOG.W(this.TAG, "onCaptureButtonReleased() - Not taking picture");
				// Outside an active capture, the long press is cancelled and single-shot mode
				// reset to undecided.
				this.removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
				this.isSingleShotMode.setValue(this.propertyOwnerKey, null);
				break;
			}
		}
	}
	
	// Called after capture mode changed
	private void onCaptureModeChanged(ZoeController.CaptureMode captureMode)
	{
		LOG.V(this.TAG, "onCaptureModeChanged(", captureMode, ")");
		
		// Check capture mode
		if (m_CaptureMode == captureMode)
			return;
		// A repeated report of the same mode returns at once, so the video UI is built once per
		// capture.
		m_CaptureMode = captureMode;
		
		// Update UI
		switch (captureMode)
		{
			// Video
			case Video:
				{
					// After a stop has begun the video UI is not shown, but the long-capture
					// message is still cleared below.
					if(!m_IsStoppingCapturing) // don't show recording UI while stopping
					{
						// Hide previous recording indicator
						if (m_RecordingIndicatorHandle != null)
						{
							m_CaptureBar.hideIndicator(m_RecordingIndicatorHandle);
							m_RecordingIndicatorHandle = null;
						}
						if(m_CaptureBar != null)
						{
							// The locked-recording drawable is made on first use and reused; it
							// replaces the plain camcorder indicator.
							if (m_RecordingLockedIndicatorDrawable == null)
								m_RecordingLockedIndicatorDrawable = new RecordingLockedDrawable(this.getCameraActivity());
							// Show recording indicator
							m_RecordingIndicatorHandle = m_CaptureBar.showIndicator(m_RecordingLockedIndicatorDrawable, 0);
						}
						
						// Show "Pause" and "Snapshot" in video mode
						LOG.V(this.TAG, "onCaptureModeChanged() - Show pause and snapshot buttons");
						UIRotation uiRotation = this.getUIRotation();
						m_VideoPauseButton.setIconResource(R.drawable.camera_icon_btn_pause_small);
						this.showUI(m_VideoPauseButton, true, true);
						// The snapshot button shows only when video-capture Zoe is supported,
						// while the pause button always shows; both are rotated to the current UI
						// rotation.
						if (FeatureConfig.isSupportZoeInVideoCapture())
							this.showUI(m_VideoSnapshotButton, true, true);
						this.rotateView(m_VideoPauseButton, uiRotation, 0);
						this.rotateView(m_VideoSnapshotButton, uiRotation, 0);
						
						// Reset UI buttons
						this.setSecondaryButtonsEnabled(0x3, true, true);//to enable Pause and snapshot button
						
						// isRecordingMode becomes true only here, and onCaptureCompleted clears
						// it.
						this.isRecordingMode.setValue(this.propertyOwnerKey, true);
					}
					else
					{
						LOG.W(this.TAG, "onCaptureModeChanged() - Capture is stopping, won't show recording UI");
					}
					// Cancels the pending long-capture message whether or not the video UI was
					// shown.
					this.removeMessages(MSG_FORCE_STOP_CAPTURE);
				}
				break;
			}
	}
	
	// Called after capture started
	private void onCaptureStarted(CaptureHandle handle, Duration captureDuration)
	{    
		// Get components
		if (m_BubbleToastManager == null)
			m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
		// UI components are looked up lazily here because they may appear after this class was
		// initialized.
		if (m_CaptureBar == null)
			m_CaptureBar = this.getUIComponent(ICaptureBar.class);
		if (m_ProcessingDialogManager == null)
			m_ProcessingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
		
		// Set capture start status
		m_CaptureHandle = handle;
        // Marks the start as succeeded so the Ready state that follows is not handled as a failed
        // capture.
        m_IsCaptureStartSucceeded = true;
		
		//Broadcast intent
		this.broadcastZoeStateIntent(RecordingState.Started);
		
		//start the video count down timer if in one shot mode
		m_CaptureTimer.restart();
		// The stopwatch restarts for every capture; the countdown icon is set up only while
		// single-shot mode is undecided or false.
		if(this.isSingleShotMode.isNullOrFalse())
		{
			if (m_CaptureBar != null)
			{
				// The progress drawable starts at 0 percent before being set as the capture icon.
				m_CaptureIconZoeDrawable.percentage = 0;
				if(FeatureConfig.IsSimpleZoe())
				{
					// Set capture icon
					m_CaptureIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, m_CaptureIconZoeDrawable, 0);
					// Whole seconds of the capture duration; a fraction is dropped by the int
					// cast.
					int intTotalTime = (int) captureDuration.getSeconds();
					// Half a second is added so the countdown runs slightly past the capture; a
					// 3-second capture gives 3500 ms.
					int lastingTime = intTotalTime * 1000 + 500;
					// Repeating updates start only for durations of at least one second; the call
					// below draws the first frame either way.
					if (intTotalTime >= 1)
						this.sendMessage(this, MSG_UPDATE_COUNTDOWN_TIMER, lastingTime,0,null ,5L);
					// With the stopwatch just restarted the first frame is 5*100/3500 = 0 percent
					// for a 3500 ms total.
					this.updateCountdownTimer(lastingTime);
				}
			}
			else
			{
				LOG.E(this.TAG, "onCaptureStarted() - No ICaptureBar interface to change capture icon");
			}
		}
		
		// Check capture button status
		if (m_IsCaptureButtonReleasedBeforeCapture)
		{
			// The button came up before the capture started, so the capture is stopped as soon as
			// its handle exists.
			LOG.W(this.TAG, "onCaptureStarted() - Capture button is released before capturing, stop capture");
			this.stopCapture();
		}
		else
		{
			// Nothing more to do if there is only single shot mode
			if(FeatureConfig.IsSimpleZoe()) return;
			// A long press that came before capture start is finished here with the recording UI;
			// the long-capture timeout below then moves an unfinished capture into Video mode.
			if(this.isSingleShotMode.isFalse())
			{
				this.showRecordingUI();
				this.updateRecordingTimer();//at the beginning show 00:00
				this.hideProgressIndicator();
				if (m_ProgressIndicator != null)
					m_ProgressIndicator.setProgressPercentage(100);  //as show progress complete
				// Show recording indicator
				if (m_CaptureBar != null && m_RecordingIndicatorHandle == null)
					m_RecordingIndicatorHandle = m_CaptureBar.showIndicator(getDrawable(R.drawable.camera_icon_indicator_camcorder), 0);
			}
			// Switch to video capture mode after the long capture duration
			this.sendMessage(this, MSG_FORCE_STOP_CAPTURE,ZoeController.LONG_ZOE_CAPTURE_DURATION);
		}
	
	}
	
	// Called after enter Zoe failed
	protected void onEnterZoeFailed()
	{
		LOG.E(this.TAG, "onEnterZoeFailed()");
		
		// Exit Zoe mode
		if (this.isZoeActive.getValue())
		{
			// A failed entry exits only if the mode is marked active, so an inactive mode gets no
			// second exit.
			this.exitZoeMode(0);
		}
	}
	
	// Called when monitored component added
	@Override
    protected void onMonitoredComponentAdded(Component component)
    {
		// Check type
		if (component instanceof IAudioManager)
		{
			// The first audio manager found is kept and monitoring stops; focus is requested at
			// once if Zoe became active while none existed.
			m_AudioManager = (IAudioManager)component;
			
			// Request audio focus
			if (this.isZoeActive.getValue() &&
				!this.getCameraActivity().isActivityPaused.getValue() &&
				FeatureConfig.requestAudioFocusInVideoMode() && !m_HasAudioFocus)
			{
				LOG.V(this.TAG, "onMonitoredComponentAdded() - Request audio focus");
				m_AudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
				m_HasAudioFocus = true;
			}
			
			// Stop monitoring
			this.stopMonitoringComponent(IAudioManager.class);
		}
		else if (component instanceof IFlashController)
		{
			// The first flash controller found is kept; flash is disabled at once if Zoe is
			// already active and no disable handle is held.
			m_FlashController = (IFlashController)component;
			
			// Disable flash
			if(this.isZoeActive.getValue() && m_FlashDisabledHandle == null)
				m_FlashDisabledHandle = m_FlashController.disableFlash();

			// Stop monitoring
			this.stopMonitoringComponent(IFlashController.class);
		}
			
		// Call super
		super.onMonitoredComponentAdded(component);
    }
	
	// Called when UI rotation changed
    @Override
	protected void onUIRotationChanged(UIRotation oldRotation, UIRotation newRotation)
	{
		// Call super
		super.onUIRotationChanged(oldRotation, newRotation);
		
		// Update progress indicator
		this.updateProgressIndicatorRotation(newRotation);
	}
	
	// Called while video pause button is pressed
	private void onVideoPauseButtonPressed()
	{
        // Update state
        if (recordingState.equals(RecordingState.Started))
        {
            // Started leads to Pausing and Paused to Resuming; the controller's answer arrives as
            // MSG_ZOE_RECORDING_STATE_CHANGED with the final state.
            this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Pausing);
            this.setSecondaryButtonsEnabled(0x2, false, false);//disable snapshot button

            // Update button icon
            m_VideoPauseButton.setIconResource(R.drawable.camera_icon_btn_camcorder_small);
            // The controller receives message code 10022 after the local state is already Pausing,
            // so another press is ignored until Paused arrives.
            this.sendMessage(m_Controller, 10022);
        }
        else if (recordingState.equals(RecordingState.Paused))
        {
        	// From Paused the state goes to Resuming, which lets the Started handler restart the
        	// stopwatch and timer.
        	this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Resuming);
            this.setSecondaryButtonsEnabled(0x2, false, false);//disable snapshot button

        	// Update button icon
            m_VideoPauseButton.setIconResource(R.drawable.camera_icon_btn_pause_small);
            // The controller receives message code 10023 to resume; presses in any other state do
            // nothing.
            this.sendMessage(m_Controller, 10023);
        }
	}
	
	// Called while video snapshot button is pressed
	private void onVideoSnapshotButtonPressed()
	{
        // Only a Ready snapshot state accepts the press; Starting blocks repeats until the
        // controller reports Ready again.
        if (videoSnapshotState.equals(TakingPictureState.Ready))
        {
            this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Starting);
        	this.setSecondaryButtonsEnabled(0x1, false, false);

        	// Take video snapshot
            this.sendMessage(m_Controller, 10025);
        }
	}
	
	/**
	 * The callback is removed through the same final-local pattern as in linkToController.
	 */
	private void unlinkFromController()
	{
		if (m_Controller != null)
		{
			final ZoeController controller = m_Controller;
			if (!m_Controller.invokeAsync(new Runnable() {
				@Override
				public void run()
				{
					LOG.V(TAG, "Unlinking from controller in camera thread");
					controller.isZoeActive.removeChangedCallback(m_IsZoeActiveChangedCallback);
				}
			}))
			{
				LOG.E(this.TAG, "unlinkFromController() - Fail to unlink properties and events");
			}
			// The reference is cleared even if the removal could not be posted, so the next
			// linkToController fetches the controller again.
			m_Controller = null;
		}
	}
	
	// Show indicator toast
	private void showIndicatorToast()
	{
	}
	
	/**
	 * Re-armed on entry, on camera close and on storage change, and cleared once the warning is
	 * shown.
	 */
	private boolean m_NeedShowSDCardToast = true;
	
    private boolean isLowQualitySDCard()
    {
        return false;
    }

	/**
	 * Clears pending class messages, then posts class 0, which setSDCardClass stores as 0 without
	 * showing a toast.
	 */
	private final Runnable m_ReadSDCardClassValue = new Runnable() {
	    @Override
	    public void run()
	    {
	        LOG.V(TAG,"readSDCardClassValue() - Run");
	    	ZoeUI.this.removeMessages(MSG_SET_SD_CARD_CLASS);
	    	int sdCardCls = 0;
			ZoeUI.this.sendMessage(ZoeUI.this,MSG_SET_SD_CARD_CLASS,sdCardCls,0,null);
	    }
	};

    private void setSDCardClass(int sdCardClass)
    {
        // Zero or a negative class is stored as 0 and shows no toast; a positive class is stored
        // and triggers the warning check.
        if(sdCardClass <= 0)
        {
            m_SDCardValue = 0;
        }
        else
        {
            m_SDCardValue = sdCardClass;
            showSDCardWarningToast();
        }
    }
	private void setSecondaryButtonsEnabled(int flags, boolean enabled, boolean shouldSetAlpha)
	{
		// Returns before touching the buttons when initializeUI has not run, because both button
		// fields are still null then.
		if (m_IsUIInitialized == false)
		{
			LOG.W(TAG, "setSecondaryButtonsEnabled UI not been initialized!");
			return;
		}
		
		boolean resolved = false;
		// Flag 0x1 sets the pause button and 0x2 the snapshot button; 0x3 sets both.
		if ((flags & 0x1) == 0x1)
		{
			LOG.V(this.TAG, "setSecondaryButtonsEnabled() - VideoPauseButton: ", enabled);
			m_VideoPauseButton.setEnabled(enabled);
			if (shouldSetAlpha)
			{
				// When shouldSetAlpha is true, disabled buttons are drawn at half opacity.
				m_VideoPauseButton.setAlpha(enabled ? 1.0f : 0.5f);
			}
			resolved = true;
		}
		if ((flags & 0x2) == 0x2)
		{
            LOG.V(this.TAG, "setSecondaryButtonsEnabled() - VideoSnapshotButton: ", enabled);
			m_VideoSnapshotButton.setEnabled(enabled);
			if (shouldSetAlpha)
			{
				m_VideoSnapshotButton.setAlpha(enabled ? 1.0f : 0.5f);
			}
            resolved = true;
		}
		// Logs a flags value that has neither bit set, such as 0.
		if (!resolved)
			LOG.E(this.TAG,"setSecondaryButtonsEnabled() - Unknown type");
	}
	
	private void showProgressIndicator()
	{ 
		// Only an indicator that exists and is not visible is queued, and only while the capture
		// UI is open.
		if(m_ProgressIndicator != null && m_ProgressIndicator.getVisibility() != View.VISIBLE)
		{
			if(this.getCameraActivity().isCaptureUIOpen.getValue())
			{
				// Show progress indicator 500 ms later
				this.sendMessage(this,MSG_SHOW_PROGRESS_INDICATOR, 500L, true);	   	
			}
		}
		
	}
	/**
	 * Grows the indicator from the scale left by hideProgressIndicator back to full over 300 ms;
	 * visibility is set after start so the animation begins from that state.
	 */
	private void showProgressIndicatorDelayed()
	{	
		if (m_ProgressIndicator != null)
        {
            ViewPropertyAnimator animator = m_ProgressIndicator.animate();

            animator.scaleX(1.0f);
            animator.scaleY(1.0f);
            animator.alpha(1.0f);
            animator.setDuration(300);
            animator.start();

            m_ProgressIndicator.setVisibility(View.VISIBLE);
        }
	}
	
	// Show recording UI
	private void showRecordingUI()
	{
		// Without a capture bar nothing is shown, and the recording handles stay null.
		if(m_CaptureBar == null){ return;} //do nothing
		// Show recording timer
		m_RecordingTimerHandle = m_CaptureBar.showRecordingTimer(null, 0);
		
		// Set capture icon
		if(m_RecordingCaptureIconHandle != null)
		{
			// A recording icon already set is restored first, so the stack of capture icons on the
			// bar does not grow.
			m_CaptureBar.restoreCaptureIcon(m_RecordingCaptureIconHandle);
			m_RecordingCaptureIconHandle = null;
		}
		// The pressed-circle icon marks recording; MSG_PREPARE_PROCESSING_DIALOG checks this
		// handle to see whether capture is still running.
		m_RecordingCaptureIconHandle = m_CaptureBar.setCaptureIcon(ICaptureBar.CaptureButton.Photo, this.getDrawable(R.drawable.common_circle_pressed), 0);
	}
	
	// Show SD card warning toast
	private void showSDCardWarningToast()
	{
		// Check state
		if (this.getCameraActivity().isActivityPaused.getValue())
			return;
		
		// Show toast
		if(isLowQualitySDCard() && m_NeedShowSDCardToast)
		{
			// The flag is cleared only after a toast manager is found, so a missing manager leaves
			// the warning owed.
			IToastManager toastManager = this.getUIComponent(IToastManager.class);
			if (toastManager == null)
				LOG.W(this.TAG, "showWarningToast() - No IToastManager interface");
			else
			{
				m_NeedShowSDCardToast = false;
				toastManager.showToast(R.string.insert_highclass_sdcard_for_zoe);
			}
		}
	}
	
	// Stop capture
	private void stopCapture()
	{
		// Check status
		if (m_CaptureHandle == null)
		{
			// Needs a started capture and no stop in progress; otherwise it logs and returns.
			LOG.E(this.TAG, "stopCapture() - Not capturing");
			return;
		}
		if (m_IsStoppingCapturing)
		{
			LOG.W(this.TAG, "stopCapture() - Already stopping");
			return;
		}
		
		// The recording UI closes before the controller is told to stop, which it is through
		// message code 10011.
		this.closeRecordingUI();
		// Stop recording
		LOG.W(this.TAG, "stopCapture()");
		if (this.linkToController())
			this.sendMessage(m_Controller, 10011);
		else
			LOG.E(this.TAG, "stopCapture() - No controller to stop capture");
		
		
		// The flag is set even without a controller, so further stop requests in this capture are
		// ignored.
		m_IsStoppingCapturing = true;
		
		// Stop timers
		if (m_CaptureTimer.getElapsedMilliSeconds() >= ZoeController.SHORT_ZOE_CAPTURE_DURATION.getMilliseconds())
			this.removeMessages(MSG_UPDATE_COUNTDOWN_TIMER);
		// Capture is disabled while saving for all modes but SingleShot; onCaptureCompleted
		// re-enables it with the stored handle.
		if (m_CaptureMode != ZoeController.CaptureMode.SingleShot)
			m_CaptureDisablingHandle = this.getCameraActivity().disableCapture("SavingZoe");
		this.removeMessages(MSG_FORCE_STOP_CAPTURE);
	}
	
	// Update count down timer in capture button icon
	// True means to be invoked after 5 millisecond
	private boolean updateCountdownTimer(int captureDuration)
	{
		// Get current period
		long timeDelta = m_CaptureTimer.getElapsedMilliSeconds();
		
		// Update
		int nPercentage = (int)(Math.min(timeDelta + 5, captureDuration) * 100 / captureDuration);
		// Percentage is taken 5 ms ahead and capped at the total; at 1745 ms of 3500 it is
		// 1750*100/3500 = 50.
		m_CaptureIconZoeDrawable.percentage = nPercentage;
		
		// Update UI immediately
		if(FeatureConfig.IsSimpleZoe())
		{
			if (m_CaptureIconHandle != null)
				m_CaptureBar.invalidateCaptureButtonIcon(m_CaptureIconHandle);
			// In IsSimpleZoe builds only the button icon is redrawn, and updates stop once elapsed
			// time reaches the total.
			return (timeDelta < captureDuration);
		}
		else
		{	
			if (m_RecordingCaptureIconHandle != null)
				m_CaptureBar.invalidateCaptureButtonIcon(m_RecordingCaptureIconHandle);
			// The progress indicator is updated only after 500 ms have passed, so it shows no
			// value in the first half second.
			if (m_ProgressIndicator != null && timeDelta >= 500)//show valid value after .5 second
				m_ProgressIndicator.setProgressPercentage(nPercentage);
			// Stops at the total duration, or earlier once a stop is in progress and the short
			// capture duration has passed.
			return !(timeDelta >= captureDuration
					|| (m_IsStoppingCapturing && timeDelta >= ZoeController.SHORT_ZOE_CAPTURE_DURATION.getMilliseconds()));
		}
	}
	
	// Update progress indicator rotation
	private void updateProgressIndicatorRotation(UIRotation uiRotation)
    {
		if (m_ProgressIndicator != null)
		{
	        // The shadow side follows the rotation: Bottom for Landscape, Right for Portrait, Top
	        // for InverseLandscape and Left for InversePortrait.
	        switch (uiRotation)
	        {
	        	case Landscape:
	        		m_ProgressIndicator.setShadowPosition(ShadowPosition.Bottom);
	        		break;
				case Portrait:
					m_ProgressIndicator.setShadowPosition(ShadowPosition.Right);
					break;
				case InverseLandscape:
					m_ProgressIndicator.setShadowPosition(ShadowPosition.Top);
					break;
				case InversePortrait:
					m_ProgressIndicator.setShadowPosition(ShadowPosition.Left);
	    		default:
	        		break;
	        }
		}
    }
	
	// Update recording timer
	private void updateRecordingTimer()
    {
		// Format
		long timeDelta = m_CaptureTimer.getElapsedMilliSeconds();
		// Elapsed time is rounded to whole seconds; 2300 ms shows 00:02 and 2600 ms shows 00:03.
		int totalSeconds = (int)(timeDelta / 1000.0 + 0.5);
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		String timerText = String.format(Locale.US, "%02d:%02d", minutes, seconds);
		
		// Update
		if (m_RecordingTimerHandle != null)
		{
			m_CaptureBar.updateRecordingTimer(m_RecordingTimerHandle, timerText);
			m_CaptureBar.updateRecordingTimer(m_RecordingTimerHandle, true);
		}
		
		// The next tick is aimed at the next whole second: at 2300 ms the rounded value is 2, the
		// offset 300, so the delay is 700.
		long delay = timeDelta - totalSeconds * 1000;
		delay = Math.max(0, 1000 - delay);
		
		// Queues the next tick on this component's own queue; closeRecordingUI or a pause removes
		// it to end the loop.
		this.sendMessage(ZoeUI.this, MSG_UPDATE_RECORDING_TIMER, delay);
		// Each tick resets the screen-save timer so the screen stays on while recording.
		this.getCameraActivity().resetScreenSaveTimer();
    }
	
	// Show notification
    private void showAudioResourceBlockedWarningToast(int process)
    {

    	// Check state
		if (this.getCameraActivity().isActivityPaused.getValue())
			return;
		if(!isZoeActive.getValue())
		{
			return;
		}

		IToastManager toastManager = this.getUIComponent(IToastManager.class);
		if (toastManager == null)
			LOG.W(this.TAG, "showWarningToast() - No IToastManager interface");
		else
		{
			// Process code 2 picks the during-call text; any other code picks the
			// unavailable-audio-resource text.
			if(2 == process)
				toastManager.showToast(R.string.unable_to_perform_zoe_during_call);
			else
				toastManager.showToast(R.string.unable_to_perform_zoe_due_to_unavailable_audio_resource);
		}
    }

    private void showProcessKilledWarningToast()
    {
    	// Check state
		if (this.getCameraActivity().isActivityPaused.getValue())
			return;
		if(!isZoeActive.getValue())
		{
			return;
		}
		
		IToastManager toastManager = this.getUIComponent(IToastManager.class);
		if (toastManager == null)
			LOG.W(this.TAG, "showWarningToast() - No IToastManager interface");
		else
		{
			toastManager.showToast(R.string.kill_occupied_audio_resource_process);
		}
    }
	
	// Show video paused toast
    private void showVideoPausedToast()
    {
    	// At most one paused toast is open at a time; hideVideoPausedToast closes it and clears
    	// the handle.
    	if (m_BubbleToastManager == null)
    	{
    		LOG.W(this.TAG, "showVideoPausedToast() - No IBubbleToastManager");
    		return;
    	}
    	if (m_VideoPausedToastHandle == null)
    		m_VideoPausedToastHandle = m_BubbleToastManager.showBubbleToast(R.string.Video_Recording_Paused);
    }
    
    private void broadcastZoeStateIntent(RecordingState state)
    {
        final Intent intent = new Intent("com.htc.camera2.intent.action.ZOE_STATE_CHANGED");
        intent.putExtra("RecordingState", state.toString());
    }
    
    // Event handlers
    private final PropertyChangedCallback<Boolean> m_IsZoeActiveChangedCallback = new PropertyChangedCallback<Boolean>() {
		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
		{
			//  Update state
			sendMessage(ZoeUI.this, MSG_LINK_TO_CONTROLLER, 0, 0, e.newValue);
		}
    };
}
