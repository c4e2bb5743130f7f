package com.htc.camera2.component;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.htc.camera2.Duration;
import com.htc.camera2.EdgeSensorKeyType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaUI;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.zoe.IZoeController;
import java.util.ArrayList;

/**
 * Capture bar for touch and hardware capture input. A press and its release must come from the
 * same button type, so a touch cannot end a hardware press or the reverse.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{

	// Constants
	private static final int MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS = 10006;
	
	private static final int BUTTON_TYPE_NONE = 0;
	private static final int BUTTON_TYPE_HARDWARE = 2;

	// Private classes
	private enum CaptureButtonFunction
	{
		None,
		TakePicture,
		StartStopRecording,
		PauseResumeRecording,
	}

	// Private
	private CaptureBarButton m_PrimaryButton;
	private CaptureBarButton m_TopSecondaryButton;
	private CaptureBarButton m_BottomSecondaryButton;
	private ImageView m_CameraSwitchButton;
	private ImageView mPhotoVideoSwitchAnimationView;
	private ImageView m_PhotoVideoModeSwitchButton;
	private ImageView m_BackHomeButton;
	private static ImageView m_LocalGuideButton;
	private ICaptureModeManager m_CaptureModeManager;
	private ImageView m_MainIndicatorImageView;
	private IDualCameraController m_DualCameraController;
	private IZoeController m_ZoeController;
	private boolean m_IsTakingPicture;

	/**
	 * BUTTON_TYPE_NONE means no press is active. A new press is accepted only in that state, and a
	 * release only from the same source as the press.
	 */
	private int m_ActiveCaptureButtonType = BUTTON_TYPE_NONE;
	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<>();
	private TextView m_RecordingTimerTextView;
	private boolean m_IsPopupOutsideTouched;
	private View m_PopupOutsideTouchedView;
	private Handle m_FocusLockHandle;
	private Handle m_AecLockHandle;
	private final Property<Boolean> isVideoButtonClicked;
	/**
	 * Wall-clock milliseconds, used only for the selfie panorama key check.
	 */
	private long m_CameraKeyPressedCurrentTimeStamp;

	// Called when primary capture button is pressed for camcorder (on touch or hardware).
	private void onCamcorderButtonPressed(CaptureBarButton button, int buttonType)
	{
		LOG.V(TAG, "onCamcorderButtonPressed(", buttonType, ")");

		// Check current button
		if (m_ActiveCaptureButtonType != BUTTON_TYPE_NONE)
		{
			LOG.E(TAG, "onCamcorderButtonPressed() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Hardware key press
		if(buttonType == BUTTON_TYPE_HARDWARE)
		{
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, true);
		}

		// Try lock button
		if (!isVideoCaptureButtonPressed.setValue(propertyOwnerKey, true))
		{
			LOG.W(TAG, "onCamcorderButtonPressed() - Camcorder button is already pressed");
			return;
		}

		// Active capture button
		m_ActiveCaptureButtonType = buttonType;

		// Find component to handle this
		EventArgs e = new EventArgs();
		// The active type is already set here. A listener that handles the press only stops camera
		// activation, and the matching release still passes its checks.
		raiseEvent(IVideoRecordingButton.EVENT_PRESSED, e);
		if (e.isHandled())
		{
			LOG.W(TAG, "onCamcorderButtonPressed() - Event is handled");
			return;
		}
		// Activate camera
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isIdle())
		{
			LOG.V(TAG, "onCamcorderButtonPressed() - Activate camera");

			this.resetCaptureButton(button, true);
			cameraActivity.activate();
		}
	}

	// Called when primary capture button is released for camcorder (on touch or hardware).
	private void onCamcorderButtonReleased(CaptureBarButton button, int buttonType)
	{
		LOG.V(TAG, "onCamcorderButtonReleased(", buttonType, ")");

		// Check button
		if (m_ActiveCaptureButtonType != buttonType)
		{
			LOG.E(TAG, "onCamcorderButtonReleased() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Check state
		if (!isVideoCaptureButtonPressed.getValue())
		{
			LOG.W(TAG, "onCamcorderButtonReleased() - Camcorder button is not pressed");
			return;
		}

		// Queued message 10001 is dropped on release so it cannot run after the button is up.
		this.removeMessages(10001);

		// video button released event
		EventArgs eArgs = new EventArgs();
		raiseEvent(IVideoRecordingButton.EVENT_RELEASED, eArgs);
		// Set before recording is attempted and cleared again when a listener handled the release
		// or recording could not be prepared.
		this.isVideoButtonClicked.setValue(true);

		if(!eArgs.isHandled()) {

			HTCCamera cameraActivity = this.getCameraActivity();
			// Start or stop recording
			if (cameraActivity.prepareRecording())
				cameraActivity.triggerRecord();
			else
			{
				LOG.E(TAG, "onCamcorderButtonReleased() - Cannot start or stop recording");
				this.isVideoButtonClicked.setValue(false);
			}
		}
		else {
			this.isVideoButtonClicked.setValue(false);
			LOG.W(TAG, "onCamcorderButtonReleased() - Event is handled");
		}

		// Update primary button
		this.resetCaptureButton(button, true);
	}

	// Called when primary capture button is pressed for camera (on touch or hardware).
	private void onCameraButtonPressed(CaptureBarButton button, int buttonType)
	{
		LOG.V(TAG, "onCameraButtonPressed(", buttonType, ")");

		// Check current button type
		if (m_ActiveCaptureButtonType != BUTTON_TYPE_NONE)
		{
			LOG.E(TAG, "onCameraButtonPressed() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}
		else if (!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_UIREADY) || !this.getCameraActivity().isPreviewStarted.getValue())
		{
			LOG.W(TAG, "onCameraButtonPressed() - Component is not initialized ready, ignore capture");
			return;
		}

		if (buttonType == BUTTON_TYPE_HARDWARE)
		{
			// Hardware presses in main or front capture mode are dropped unless the burst UI
			// reports isBurstModeUnKnown. This runs before the hardware-pressed property is set,
			// so a dropped press leaves no state behind.
			if (null!=m_CaptureModeManager && (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode)) {
				Camera2ContinuousBurstUI burstUI = this.getUIComponent(Camera2ContinuousBurstUI.class);

				if (null != burstUI){
					if(!burstUI.isBurstModeUnKnown()){
						LOG.W(TAG, "onCameraButtonPressed() - Capture is not completed, ignore capture");
						return;
					}
				}
			}

			// Hardware key press
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, true);
		}

		// Try lock button
		if (!isPhotoCaptureButtonPressed.setValue(propertyOwnerKey, true))
		{
			LOG.W(TAG, "onCameraButtonPressed() - Camera button is already pressed");
			return;
		}

		// Active button type
		m_ActiveCaptureButtonType = buttonType;

		// Set capture button to disabled state
		this.resetCaptureButton(button, false);

		// Check camera state
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isIdle())
		{
			LOG.V(TAG, "onCameraButtonPressed() - Activate camera");

			// An idle camera is only woken up. The button is re-enabled and no picture is taken
			// for this press.
			this.resetCaptureButton(button, true);
			cameraActivity.activate();
		}
		else
		{
			// pass down user shutter pressed time
			if (this.getCameraActivity() != null && this.getCameraActivity().getCameraThread() != null && this.getCameraActivity().getCameraThread().getCameraController() != null) {
				// Uses the monotonic elapsedRealtimeNanos clock, matching the release timestamp
				// passed on in onCameraButtonReleased.
				this.getCameraActivity().getCameraThread().getCameraController().setCaptureTime_TouchDeviceStart(SystemClock.elapsedRealtimeNanos());
			}

			if(this.m_CaptureModeManager != null)
			{
				if (this.m_CaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode)
				{
					// Selfie panorama handles the press itself, and this returns before the burst
					// check and takePicture.
					SelfiePanoramaUI selfiePanoramaUI = getUIComponent(SelfiePanoramaUI.class);
					if (selfiePanoramaUI != null)
						selfiePanoramaUI.onCaptureButtonPressed();

					return;
				}
			}

			// start the capture action
			if(this.m_CaptureModeManager != null)
			{
				if (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode){

					Camera2ContinuousBurstUI burstUI = this.getUIComponent(Camera2ContinuousBurstUI.class);
					if(null != burstUI) {
						// If the previous capture is not complete, this returns with the button
						// still marked pressed. No picture is taken until a later press.
						if (!burstUI.isCurrentCaptureCompleted()) {
							return;
						}
					}
				}
			}
			// The capture is deferred when pre-capture focus is not required, or when the front
			// camera mode is active. In that case a hardware press with a 0 s self-timer posts
			// MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS with a delay of 300 and returns without
			// calling takePicture. Every other case captures immediately below.
			if (!(FeatureConfig.isNeedTriggerPreCaptureFocus() && (m_CaptureModeManager == null || !(m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode))))
			{
				if (buttonType == BUTTON_TYPE_HARDWARE) {
					if (getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() == 0) {
						sendMessage(this, MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS, 300);
						return;
					}
				}
			}
			if (!cameraActivity.takePicture("Press Camera Button"))
				LOG.E(TAG, "onCameraButtonPressed() - Cannot take picture");
		}
	}

	// Called when primary capture button is released for camera (on touch or hardware).
	private void onCameraButtonReleased(CaptureBarButton button, int buttonType)
	{
		LOG.V(TAG, "onCameraButtonReleased(", buttonType, ")");

		// pass down user shutter released time
		if (this.getCameraActivity() != null && this.getCameraActivity().getCameraThread() != null && this.getCameraActivity().getCameraThread().getCameraController() != null) {
			// The release time is passed on before the active-type check, so even an ignored
			// release records it.
			this.getCameraActivity().getCameraThread().getCameraController().setCaptureTime_TouchDeviceEnd(SystemClock.elapsedRealtimeNanos());
		}

		// Check current button type
		if (m_ActiveCaptureButtonType != buttonType)
		{
			LOG.E(TAG, "onCameraButtonReleased() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Check state
		if (!isPhotoCaptureButtonPressed.getValue())
		{
			LOG.W(TAG, "onCameraButtonReleased() - Camera button is not pressed");
			return;
		}

		// Same as for camcorder release: message 10001 must not run after the button is up.
		this.removeMessages(10001);

		// Reset pressed state
		this.resetCaptureButton(button, true);
	}

	private void onCameraModeSupportStateChanged()
	{
		// Update capture button
		this.updateCaptureButtonFunctions();
		this.updateDefaultCaptureButtonStyle();

		// Update main indicator
		this.updateMainIndicator();

	}

	private View getTouchedView(MotionEvent mv)
	{
		Rect outRect = new Rect();
		View findView = null;
		View touchViews[] = new View[] {m_PrimaryButton, m_TopSecondaryButton, m_BottomSecondaryButton};
		boolean found = false;

		// Scans from last to first, so when areas overlap the bottom secondary button wins over
		// the top one, and both win over the primary button.
		for (int i = touchViews.length - 1; i >= 0; i--)
		{
			View view = touchViews[i];
			if(view.getGlobalVisibleRect(outRect) && (outRect.contains((int) mv.getX(), (int) mv.getY())))
			{
				findView = view;
				found = true;
				break;
			}
		}
		if (!found)
			LOG.V(TAG, "getTouchedView - null");

		return findView;
	}

	@Override protected void onMonitoredComponentAdded(Component component)
	{
		if (component instanceof IDualCameraController)
		{
			m_DualCameraController = (IDualCameraController) component;
			// Only the first dual camera controller is kept, and monitoring stops after it is
			// found.
			this.stopMonitoringComponent(IDualCameraController.class);
		}

		super.onMonitoredComponentAdded(component);
	}

	// Called when popup menu or dialog touched outside.
	private boolean onPopMenuOutsideTouched(MotionEvent mv)
	{
		// Cleared on every event, so the flag only reflects the current one.
		m_IsPopupOutsideTouched = false;
		m_PopupOutsideTouchedView = this.getTouchedView(mv);
		if (m_PopupOutsideTouchedView == null)
			return false;
		// ACTION_DOWN falls through to ACTION_MOVE. Only a down sets the outside-touched flag, and
		// every event over a capture-bar button is consumed.
		switch (mv.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The touch is consumed without setting the flag, so it does nothing while a
				// picture is being taken.
				if(m_IsTakingPicture && !this.getCameraActivity().isFastShotToShotMode())
					return true;	// ignore touch while taking picture (except fast shot-to-shot mode)
				m_IsPopupOutsideTouched = true;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
		}
		return true;
	}

	// Fired when top secondary button pressed. (touch only)
	private void onTopSecondaryButtonPressed()
	{
		if (m_TopSecondaryButton == null)
			return;

		// Check button function
		CaptureButtonFunction buttonFunction = (CaptureButtonFunction) m_TopSecondaryButton.getTag();
		switch (buttonFunction)
		{
			case PauseResumeRecording:
				switch (getCameraActivity().recordingState.getValue())
				{
					case Started:
						getCameraActivity().pauseVideoRecord();
						break;

					case Paused:
						getCameraActivity().resumeVideoRecord();
						break;

					default:
						LOG.W(TAG, "onTopSecondaryButtonPressed() - Cannot pause or resume recording, recording state is " + getCameraActivity().recordingState);
						break;
				}
				break;
			default:
				break;
		}
	}

	// Fired when top secondary button released. (touch only)
	private void onTopSecondaryButtonReleased()
	{
	}

	@Override protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		// rotate views
		if(Build.VERSION.SDK_INT > 23) {
			// locked primary btn to portrait while zoe active
			if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue())
			{
				// On SDK levels above 23, the primary button stays in portrait while Zoe is
				// active, whatever the UI rotation.
				rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
				LOG.V(TAG, "isZoeActive onUIRotationChanged() lock primary btn to portrait");
			}
			else
			{
				rotateView(m_PrimaryButton, rotation);
			}
		}
		else {
			rotateView(m_PrimaryButton, rotation);
		}
		if ((m_TopSecondaryButton != null) && (m_TopSecondaryButton.getVisibility() == View.VISIBLE))
			rotateView(m_TopSecondaryButton, rotation);
		if ((m_BottomSecondaryButton != null) && (m_BottomSecondaryButton.getVisibility() == View.VISIBLE))
			rotateView(m_BottomSecondaryButton, rotation);
		rotateView(m_MainIndicatorImageView, rotation);
		// The self-timer is shown again so it follows the new rotation.
		if(getCameraActivity().isSelfTimerStarted.getValue()){
			showSelfTimer(true);
		}
		if (m_CameraSwitchButton != null && m_CameraSwitchButton.getVisibility() == View.VISIBLE)
			rotateView(m_CameraSwitchButton, rotation);
		if (m_PhotoVideoModeSwitchButton != null && m_PhotoVideoModeSwitchButton.getVisibility() == View.VISIBLE)
			rotateView(m_PhotoVideoModeSwitchButton, rotation);
		if (m_LocalGuideButton != null && m_LocalGuideButton.getVisibility() == View.VISIBLE) {
			rotateView(m_LocalGuideButton, rotation);
		}
		// Unlike the switch buttons, these two rotate even when hidden.
		if (m_BackHomeButton != null)
			rotateView(m_BackHomeButton, rotation);
		if (mPhotoVideoSwitchAnimationView != null)
			rotateView(mPhotoVideoSwitchAnimationView, rotation);
	}

	// Called when number of recording seconds changed.
	private void onElapsedRecordingSecondsChanged(long seconds)
	{
		// Ignore absent value
		if (seconds < 0)
			return;

		// Check recording state
		if (seconds == 1)
		{
			// update capture button functions
			this.updateCaptureButtonFunctions();
		}

		// Set highlight state of primary button
		if (m_RecordingTimerHandles.size() == 0)
			this.setPrimaryButtonHighlightState(getCameraActivity().recordingState.getValue() != RecordingState.Starting, false);

		// Update UI
		if (m_RecordingTimerTextView != null)
		{
			// Check recording timer handles
			if (m_RecordingTimerHandles.size() == 0)
			{
				// Show recording timer
				if (seconds == 0)
				{
					// Color is reset at second 0 because red can remain from a previous limited
					// recording.
					m_RecordingTimerTextView.setTextColor(Color.WHITE);
					this.showRecordingTimer(true);
				}

				// Get current total recording time
				Duration totalRecordingTime = Duration.INFINITE;
				// With no resolution manager, the duration stays infinite and the timer counts up.
				ICaptureResolutionManager captureResManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
				if (captureResManager != null)
					totalRecordingTime = captureResManager.maxVideoDuration.getValue();

				// Check video recording limit
				boolean limitRecording = !totalRecordingTime.isInfinite();

				// Get remaining seconds
				if (limitRecording)
					seconds = totalRecordingTime.getSeconds() - seconds;

				if (!FeatureConfig.canEnableNewSlowmotion()) {
					if (isSlowMotionMode()) {
						ISlowmotionVideoController slowmotionController = getUIComponent(ISlowmotionVideoController.class);
						// Slow-motion scaling is applied before the red check. With a 60 s limit
						// and 57 s elapsed, 3 s remain, which shows as 12 at the default speed of
						// 4, so the timer stays white.
						seconds = (long) (seconds * (slowmotionController != null ? slowmotionController.slowMotionSpeed.getValue() : 4));
					}
				}

				// Set recording time
				if (limitRecording && seconds <= 10)
					m_RecordingTimerTextView.setTextColor(Color.RED);
				m_RecordingTimerTextView.setText(this.getRecordingTimeString(seconds));
			}
		}
	}

	// Called on key down.
	private boolean onKeyDown(KeyEvent keyEvent)
	{
		// Check capture handles
		switch (keyEvent.getKeyCode())
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume key captures only when configured so and not covered in doze mode
				if(!getSettings().volumeKeyControlType.equals(VolumeKeyType.Capture))
				{
					return false;
				}
				if(getCameraActivity().updateIsCoveredWithDozeMode())
				{
					return false;
				}
				// fall through
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_F1:
			{
				HTCCamera cameraActivity = this.getCameraActivity();
				// Auto-repeat from a held key is ignored, as is input while a picture or video is
				// being reviewed. Any first press outside review is consumed, even when the button
				// function is None.
				if (keyEvent.getRepeatCount() <= 0 && !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing) && !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
				{
					switch ((CaptureButtonFunction) m_PrimaryButton.getTag())
					{
						case TakePicture:
							this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
							break;

						case StartStopRecording:
							this.onCamcorderButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
							break;
						default:
							break;
					}
					return true;
				}
				return false;
			}

			case KeyEvent.KEYCODE_FOCUS:
			{
					// Check button mode
					if (keyEvent.getRepeatCount() == 3)
					{
						// Unlock 3A
						this.unlock3A();

						// Lock AF
						IAutoFocusController autoFocusController = this.getUIComponent(IAutoFocusController.class);
						if (autoFocusController != null)
						{
							// AF is locked only when the camera reports auto focus. AE is locked
							// regardless.
							if (getCameraActivity().hasAutoFocus.getValue())
								m_FocusLockHandle = autoFocusController.lockAutoFocus("Focus key");
						}

						// Lock AEC
						IImageSettingsController imageSettingsController = this.getUIComponent(IImageSettingsController.class);
						if (imageSettingsController != null)
							m_AecLockHandle = imageSettingsController.lockAutoExposure("Focus key");
					}
					return false;
			}

			case KeyEvent.KEYCODE_CAMERA:
			{
				// Edge sensor squeeze state from key flags
				LOG.V(TAG,
						"Simple mode - Short Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0));
				LOG.V(TAG,
						"Advanced mode - Short Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0x00000010));
				LOG.V(TAG,
						"Advanced mode - Long Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0x00000050));

				if (getCameraActivity().getCaptureUiContainer() != null
						&& getCameraActivity().getCaptureUiContainer().findViewById(R.id.edge_sensor_message_indicator_container) != null
						&& ((RotateRelativeLayout) getCameraActivity().getCaptureUiContainer().findViewById(R.id.edge_sensor_message_indicator_container)).getVisibility() == View.VISIBLE) {
					IndicatorsUI indicatorsUI = getCameraActivity().getComponentManager().getComponent(IndicatorsUI.class);
					// Any squeeze sends message 12 to IndicatorsUI while the edge sensor message
					// indicator is visible, before the squeeze kind is acted on.
					sendMessage(indicatorsUI, 12);
				}

				LOG.W(TAG, "edgeSensorKeyType: " + getSettings().edgeSensorKeyType);

				// A long squeeze never takes a picture. Switch changes camera but leaves the key
				// unconsumed, Launch consumes it, and any other setting passes it on.
				if ((keyEvent.getFlags() & 0x00000050) == 0x00000050) {
					if(getSettings().edgeSensorKeyType.equals(EdgeSensorKeyType.Switch)) {
						switchMainFrontCamera();
						return false;
					}
					else if(getSettings().edgeSensorKeyType.equals(EdgeSensorKeyType.Launch)) {
						LOG.W(TAG, "onKeyDown() - startLocalGuide");
						startLocalGuide();
						return true;
					}
					else {
						return false;
					}
				} else {

					// In selfie panorama, the first key press stores a wall-clock timestamp. While
					// capturing, later presses count only if the self-timer runs or more than 2000
					// ms have passed since that first press. Example: first press at t, a press at
					// t+1500 is dropped, a press at t+2500 captures.
					ISelfiePanoramaController selfiePanoramaController = getComponent(ISelfiePanoramaController.class);
					HTCCamera cameraActivity = this.getCameraActivity();
					if (keyEvent.getRepeatCount() <= 0 && !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing) && !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
					{
						switch ((CaptureButtonFunction) m_PrimaryButton.getTag())
						{
							case TakePicture:
							if(selfiePanoramaController != null && selfiePanoramaController.isSelfiePanoramaActive.getValue()){
									if(!selfiePanoramaController.isSelfiePanoramaCapturing.getValue()) {
										//for taking first picture by pressing camera key
										m_CameraKeyPressedCurrentTimeStamp = System.currentTimeMillis();
										this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
									}else{
										if(getCameraActivity().isSelfTimerStarted.getValue()){
											this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
										}else if((System.currentTimeMillis() - m_CameraKeyPressedCurrentTimeStamp) > 2000){//for preventing hold camera key, add a time check for debouncing
											this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
										}
									}
								}else{
									this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
								}
								break;
							case StartStopRecording:
								this.onCamcorderButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
								break;
							default:
								break;
						}
						return true;
					}
					return false;
				}
			}
			default:
				return false;
		}
	}
}
