package com.htc.camera2.component;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NormalVideoScene;
import com.htc.camera2.effect.VideoSceneBase;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import java.util.ArrayList;

public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{


	/**
	 * Handle for one request to show the recording timer. The text and highlight can change later,
	 * but the flags are fixed when the handle is created.
	 */
	private static final class RecordingTimerHandle extends Handle
	{

		// Fields

		public boolean isHighlighted;
		public CharSequence text;
		public final int flags;


		// Constructor

		public RecordingTimerHandle(CharSequence text, int flags)
		{
			super("RecordingTimer");
			this.text = text;
			this.flags = flags;
		}


	}


	// Show or hide the self-timer
	private void showSelfTimer(boolean show)
	{

		if (m_SelfTimerContainer == null)
			return;
		if (!show)
		{
			// Hiding the timer restores the primary button's icon, which was cleared while the
			// timer was shown.
			resetCaptureButtonIcon(m_PrimaryButton);
			showUI(m_SelfTimerContainer, false, false);
		} else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_SelfTimerIcon.getLayoutParams();
			UIRotation uiRotation = getUIRotation();
			int selfTimerInterval = (int) getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds();

			// Update rotation
			m_SelfTimerContainer.setRotation(uiRotation);
			// The primary icon is removed so it is not drawn together with the self-timer
			// container.
			m_PrimaryButton.setIcon(null);
			showUI(m_SelfTimerContainer, true, true);

		}
	}

	/**
	 * Releases the focus, exposure and white-balance locks. The handles are cleared even when a
	 * controller is missing, so a later call never passes a stale handle.
	 */
	private void unlock3A()
	{
		IAutoFocusController iaf = getUIComponent(IAutoFocusController.class);
		if (iaf != null)
		{
			iaf.unlockAutoFocus(m_FocusLockHandle);
		}
		m_FocusLockHandle = null;

		IImageSettingsController imagesettings = getUIComponent(IImageSettingsController.class);
		if (imagesettings != null)
		{
			imagesettings.unlockAutoExposure(m_AecLockHandle);
			imagesettings.unlockAutoWhiteBalance(m_AwbLockHandle);
		}
		m_AecLockHandle = null;
		m_AwbLockHandle = null;
	}


	// Update button enable states.
	// The function will use the following properties of ICamera:
	//		(Read)
	//			RecordingState, TakingPictureState
	private void updateButtonEnableStates()
	{

		// The capture bar is disabled while any handle remains in the list. Each handle keeps it
		// disabled until that handle is removed.
		boolean isDisabled = (m_DisableCaptureBarHandles.size() > 0);
		// The primary button's tag decides which physical button takes pictures and which records.
		// Any tag other than TakePicture, including None or null, makes the primary button the
		// recording button and the bottom button the picture button.
		CaptureButtonFunction primaryButtonFuntion = (CaptureButtonFunction) m_PrimaryButton.getTag();
		CaptureBarButton takePictureButton = null;
		CaptureBarButton startStopRecordingButton = null;
		if (primaryButtonFuntion == CaptureButtonFunction.TakePicture)
		{
			takePictureButton = m_PrimaryButton;
			startStopRecordingButton = m_BottomSecondaryButton;
		} else
		{
			takePictureButton = m_BottomSecondaryButton;
			startStopRecordingButton = m_PrimaryButton;
		}

		HTCCamera camera = getCameraActivity();

		// Dim disabled buttons unless recording is pausing or resuming
		boolean changeAlpha = true;

		// While recording is Pausing or Resuming, disabled buttons keep full opacity instead of
		// dimming to 0.5.
		switch (camera.recordingState.getValue())
		{

			case Pausing:
			case Resuming:
				changeAlpha = false;
				break;
			default:
				break;
		}

		// Check taking picture
		boolean isTakingPictureModeEnabled = true;
		switch (camera.takingPictureState.getValue())
		{
			case Preparing:
				// Take picture button stays enabled while preparing.
				break;

			case Ready:
				if (camera.isCaptureDisabled.getValue())
					isTakingPictureModeEnabled = false;
				else
				{
					switch (camera.recordingState.getValue())
					{
						case Started:
						case Paused:
						{
							ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
							Resolution videoResolution = captureResolutionManager != null ? captureResolutionManager.videoResolution.getValue() : null;

							// Video snapshot needs a normal video scene, device support, a non-MMS and non-4K2K video resolution and no dual camera
							isTakingPictureModeEnabled = isNormalVideoScene() && DisplayDevice.supportVideoSnapshot() && !videoResolution.isMmsVideo()
									&& !videoResolution.is4K2KVideo() && (m_DualCameraController == null || !m_DualCameraController.isDualCameraEnabled.getValue());
							break;

						}
						case Ready:
						case Preparing:
							isTakingPictureModeEnabled = true;
							break;
						default:
							isTakingPictureModeEnabled = false;
							break;

					}

				}

				break;
			// While a picture is being taken, the button keeps its current enabled state. This
			// case never enables a button that is already disabled.
			case TakingPicture:
				if (camera.isCaptureDisabled.getValue())
					isTakingPictureModeEnabled = false;
				else if (takePictureButton == null || !takePictureButton.isEnabled())
				{
					isTakingPictureModeEnabled = false;
				} else
					isTakingPictureModeEnabled = true;
				break;
			case Starting:
				// While Starting, the take-picture button stays enabled if the active button type
				// is 0 or 1, or if the hardware camera button triggered the capture.
				isTakingPictureModeEnabled = (m_ActiveCaptureButtonType == 1 || m_ActiveCaptureButtonType == 0) || (camera.lastTakingPictureTriggerSource.isValueEquals("Press Camera Button"));

				break;
			default:
				isTakingPictureModeEnabled = false;
				break;
		}

		// Check if capture bar is disabled
		if (isDisabled)
		{
			isTakingPictureModeEnabled = false;
		}

		// check whether the active button which is the one the user is currently pushing has been disabled. It might be not pushed if activity is just started by a hardware camera key
		if (!isTakingPictureModeEnabled && isPhotoCaptureButtonPressed.getValue())
		{
			m_ActiveCaptureButtonType = 0;
			resetCaptureButtonIcon(takePictureButton);
			isPhotoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
		}

		// Update state of taking picture button
		takePictureButton.setEnabled(isTakingPictureModeEnabled);
		// A disabled button is dimmed to 0.5 unless changeAlpha was turned off above. For example,
		// a disabled button during Pausing keeps alpha 1.
		takePictureButton.setAlpha(((isTakingPictureModeEnabled) ? 1f : ((changeAlpha) ? 0.5f : 1f)));

		// Check start/stop recording
		boolean startStopRecordingEnabled = true;

		switch (camera.recordingState.getValue())
		{
			// Started and Paused keep the record button enabled so the user can still stop
			// recording.
			case Started:
			case Paused:

				break;
			case Ready:
				if (camera.isCaptureDisabled.getValue())
					startStopRecordingEnabled = false;
				else
				{
					switch (camera.takingPictureState.getValue())
					{
						case Ready:
							startStopRecordingEnabled = true;
							break;
						default:
							startStopRecordingEnabled = false;
							break;

					}
				}

				break;

			case Preparing:
				// While recording is Preparing, the record button is enabled only if picture
				// taking is also Preparing.
				boolean r = camera.takingPictureState.isValueEquals(TakingPictureState.Preparing);
				startStopRecordingEnabled = r;
				break;

			default:
				startStopRecordingEnabled = false;
				break;
		}

		// Check if capture bar is disabled
		if (isDisabled)
			startStopRecordingEnabled = false;

		// Update state of start stop button
		startStopRecordingButton.setEnabled(startStopRecordingEnabled);
		startStopRecordingButton.setAlpha((startStopRecordingEnabled) ? 1f : ((changeAlpha) ? 0.5f : 1f));

		if (m_TopSecondaryButton != null)
		{
			CaptureButtonFunction function = (CaptureButtonFunction) m_TopSecondaryButton.getTag();
			boolean enabled = false;
			if (function != null)
			{
				switch (function)
				{
					case PauseResumeRecording:
						switch (camera.recordingState.getValue())
						{
							case Started:
							case Paused:
							case Pausing:
							case Resuming:
								enabled = true;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}

			// Check if capture bar is disabled
			if (isDisabled)
				enabled = false;

			// Update state of pause/resume button
			m_TopSecondaryButton.setEnabled(enabled);
			// Unlike the other two buttons, the pause/resume button always dims to 0.5 when
			// disabled, even during Pausing or Resuming.
			m_TopSecondaryButton.setAlpha(enabled ? 1f : 0.5f);

		}

		// Keep focus on the primary button
		boolean ok = m_PrimaryButton.requestFocus();
		LOG.V(TAG, "updateButtonEnableStates() - Success: ", ok, ", focusable: ", m_PrimaryButton.isFocusable(), ", isFocused: ", m_PrimaryButton.isFocused(), ", isEnabled: ",
				m_PrimaryButton.isEnabled());
	}


	// Update all the capture-button functions with the current camera mode.
	// Will be invoked if the capture-mode is changed.
	private void updateCaptureButtonFunctions()
	{

		// Check capture mode
		if (m_CaptureModeManager == null)
		{
			LOG.E(TAG, "updateCaptureButtonFunctions() - No ICaptureModeManager interface");
			return;
		}
		CaptureMode mode = m_CaptureModeManager.captureMode.getValue();
		if (mode == null)
		{
			LOG.E(TAG, "updateCaptureButtonFunctions() - No capture mode");
			return;
		}
		HTCCamera camera = getCameraActivity();

		// Check recording state
		boolean isRecording = false;
		// Starting, Pausing and Resuming count as recording here, so the button layout does not
		// switch back while a transition is in progress.
		switch (camera.recordingState.getValue())
		{
			case Starting:
			case Started:
			case Paused:
			case Pausing:
			case Resuming:
				isRecording = true;
				break;
			default:
				break;
		}

		if (m_EffectManager != null)
		{
			EffectBase effect = m_EffectManager.currentVideoScene.getValue();
			if (effect instanceof VideoSceneBase && !(effect instanceof NormalVideoScene))
			{
			}
		}

		// Check start mode
		CameraStartMode startMode = camera.getStartMode();
		UIRotation rotation = this.getUIRotation();
		// A mode is offered only if both the capture mode and the activity's start mode allow it.
		boolean photoModeSupported = mode.isPhotoModeSupported.getValue() && startMode.supportsPhotoMode;
		boolean videoModeSupported = mode.isVideoModeSupported.getValue() && startMode.supportsVideoMode;
		// Update button functions
		if (photoModeSupported && videoModeSupported)
		{
			if (m_PrimaryButton != null)
			{
				// With both modes available, the primary button records while recording is in
				// progress or in Video mode, and takes pictures otherwise.
				if (isRecording || camera.cameraMode.getValue() == CameraMode.Video)
					m_PrimaryButton.setTag(CaptureButtonFunction.StartStopRecording);
				else
					m_PrimaryButton.setTag(CaptureButtonFunction.TakePicture);
			}
			if (m_TopSecondaryButton != null)
			{
				// check if supported pause and resume
				if (isRecording && isNormalVideoScene() && camera.isVideoPauseSupported.getValue())
				{
					// Visible only if recording for long enough (1 second).
					m_TopSecondaryButton.setTag(CaptureButtonFunction.PauseResumeRecording);
					// The tag is set even while the button stays hidden, so the enable logic
					// already sees the pause/resume function during the first second.
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_TopSecondaryButton, true, true);
						rotateView(m_TopSecondaryButton, rotation, 0);
					} else
						showUI(m_TopSecondaryButton, false, false);
				} else
				{
					m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_TopSecondaryButton, false, false);
				}
			}
			if (m_BottomSecondaryButton != null)
			{
				// In Photo mode, and in Video mode when not recording, the bottom button is
				// hidden. The Ready and Preparing branches below are reached only when
				// getCameraMode() is neither Photo nor Video.
				if (getCameraMode() == CameraMode.Photo || (getCameraMode() == CameraMode.Video && !isRecording))
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_BottomSecondaryButton, false, false);
				} else
				{
					// Show/hide the bottom button according to whether self-timer is started or not.
					if (camera.isSelfTimerStarted.getValue())
					{
						m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
						showUI(m_BottomSecondaryButton, false, false);
					} else
					{
						if (isRecording)
						{

							// Service mode skips video snapshot
							if (isNormalVideoScene() && !camera.isServiceMode())
							{
								m_BottomSecondaryButton.setTag(CaptureButtonFunction.TakePicture);
								if (camera.elapsedRecordingSeconds.getValue() >= 1L)
								{
									Resolution videoResolution;
									ICaptureResolutionManager scm = this.getCameraThreadComponent(ICaptureResolutionManager.class);
									if (scm != null)
									{
										videoResolution = scm.videoResolution.getValue();
									}
									else
										videoResolution = null;
									// 4K2K and 1080p 60fps video cannot take picture while recording
									if (videoResolution != null && videoResolution.is4K2KVideo() || videoResolution != null && videoResolution.isFullHDVideo() && getCameraType().isMainCamera() && camera.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
									{
										showUI(m_BottomSecondaryButton, false, false);
									} else
									{
										showUI(m_BottomSecondaryButton, true, true);
										rotateView(m_BottomSecondaryButton, rotation, 0);
									}
								} else
									showUI(m_BottomSecondaryButton, false, false);
							} else
							{
								m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
								showUI(m_BottomSecondaryButton, false, false);
							}
						} else if (camera.recordingState.equals(RecordingState.Ready))
						{
							// Visible all the time.
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.StartStopRecording);
							showUI(m_BottomSecondaryButton, true, true);
							rotateView(m_BottomSecondaryButton, rotation, 0);
						} else if (camera.recordingState.equals(RecordingState.Preparing))
						{
							//If the RecordingState is preparing then the bottom button should show but it can't be press.
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
							showUI(m_BottomSecondaryButton, true, true);
							rotateView(m_BottomSecondaryButton, rotation, 0);
						} else
						{
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);

							showUI(m_BottomSecondaryButton, false, false);
						}
					}
				}
			}
		} else if (photoModeSupported)
		{
			if (m_PrimaryButton != null)
				m_PrimaryButton.setTag(CaptureButtonFunction.TakePicture);
			if (m_TopSecondaryButton != null)
			{
				m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
				showUI(m_TopSecondaryButton, false, false);
			}
			if (m_BottomSecondaryButton != null)
			{
				m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
				showUI(m_BottomSecondaryButton, false, false);
			}
		} else if (videoModeSupported)
		{
			if (m_PrimaryButton != null)
				m_PrimaryButton.setTag(CaptureButtonFunction.StartStopRecording);
			if (m_TopSecondaryButton != null)
			{
				// check if supported pause and resume
				if (isRecording && isNormalVideoScene() && camera.isVideoPauseSupported.getValue())
				{
					// Visible only if recording for long enough (1 second).
					m_TopSecondaryButton.setTag(CaptureButtonFunction.PauseResumeRecording);
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_TopSecondaryButton, true, true);
						rotateView(m_TopSecondaryButton, rotation, 0);
					} else
						showUI(m_TopSecondaryButton, false, false);
				} else
				{
					m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_TopSecondaryButton, false, false);
				}
			}
			if (m_BottomSecondaryButton != null)
			{
				// In video-only mode, the snapshot button appears only on the main camera. The
				// combined mode checks resolution instead.
				if (isRecording && getCameraType().isMainCamera() && isNormalVideoScene() && !camera.isServiceMode())
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.TakePicture);
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_BottomSecondaryButton, true, true);
						rotateView(m_BottomSecondaryButton, rotation, 0);
					} else
						showUI(m_BottomSecondaryButton, false, false);
				} else
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_BottomSecondaryButton, false, false);
				}
			}
		} else
			LOG.E(TAG, "updateCaptureButtonFunctions() - Neither photo nor video modes are supported");

		LOG.V(TAG, "updateCaptureButtonFunctions() - m_BottomSecondaryButton's tag = " + m_BottomSecondaryButton.getTag());
		// Reset background of the bottom button
		if (m_BottomSecondaryButton != null)
		{
			switch ((CaptureButtonFunction) m_BottomSecondaryButton.getTag())
			{
				case TakePicture:
					m_BottomSecondaryButton.setBackgroundResource(R.drawable.camera_btn_base_small);
					break;
				case StartStopRecording:
				case None:
					m_BottomSecondaryButton.setBackgroundResource(R.drawable.camera_btn_base_small);
					break;
				default:
					break;
			}
		}

		// The primary button is shown without animation, and only when it is not already visible,
		// so repeated updates do not restart its show transition.
		if (!canShowCaptureButton())
		{
			showUI(m_PrimaryButton, false, false);
		} else
		{
			if (m_PrimaryButton.getVisibility() != View.VISIBLE)
			{
				showUI(m_PrimaryButton, true, false);
			}
		}

		// Reset icons
		resetCaptureButtonIcon(m_PrimaryButton);
		resetCaptureButtonIcon(m_TopSecondaryButton);
		resetCaptureButtonIcon(m_BottomSecondaryButton);
		updateIconState();
		// Update mode name visibility
		updateCaptureModeNameContainer();

		// Update enable state
		updateButtonEnableStates();

		if (m_PhotoVideoModeSwitchButton != null && camera != null && camera.cameraMode != null)
		{
			// The talkback text names the mode the switch leads to, so Photo mode gets the
			// switch-to-video description.
			if (camera.cameraMode.equals(CameraMode.Photo))
			{
				m_PhotoVideoModeSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switch_cam_mode_video));

			} else
			{
				m_PhotoVideoModeSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switch_cam_mode_photo));
			}

		}
		if (m_CameraSwitchButton != null && camera != null && camera.cameraType != null)
		{
			if (camera.cameraType.getValue().equals(CameraType.Main))
			{
				m_CameraSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switchcam_main_cam));
			} else
			{
				m_CameraSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switchcam_front_cam));
			}

		}

	}



	// Functions of capture buttons
	private enum CaptureButtonFunction
	{
		// Nothing
		None,

		// Take picture
		TakePicture,

		// Start/stop video recording
		StartStopRecording, PauseResumeRecording,

	}


	// Private fields
	private int m_ActiveCaptureButtonType = 0;
	private Handle m_AecLockHandle;
	private Handle m_AwbLockHandle;
	private Handle m_FocusLockHandle;
	private CaptureBarButton m_BottomSecondaryButton;
	private ImageView m_CameraSwitchButton;
	private ICaptureModeManager m_CaptureModeManager;
	private IDualCameraController m_DualCameraController;
	private IEffectManager m_EffectManager;
	private ImageView m_PhotoVideoModeSwitchButton;
	private CaptureBarButton m_PrimaryButton;
	private RotateRelativeLayout m_RecordingTimerContainer;
	private TextView m_RecordingTimerTextView;
	private RotateRelativeLayout m_SelfTimerContainer;
	private ImageView m_SelfTimerIcon;
	private CaptureBarButton m_TopSecondaryButton;
	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<RecordingTimerHandle>();
	private final HandleList<Object> m_DisableCaptureBarHandles = new HandleList<Object>();


	// Show recording elapsed time
	@Override
	public Handle showRecordingTimer(CharSequence text, int flags)
	{

		// Must run on the component's thread. Returns null without showing anything when the
		// component is not running.
		this.threadAccessCheck();

		// Check state

		if (!this.isRunning())
		{
			LOG.E(TAG, "showRecordingTimer() - Component is not running");
			return null;
		}

		// Create handle
		RecordingTimerHandle handle = new RecordingTimerHandle(text, flags);
		// Each call adds a new handle, and the text from the latest call replaces what is shown.
		m_RecordingTimerHandles.add(handle);
		showRecordingTimer(true);
		m_RecordingTimerTextView.setText(text);

		return handle;

	}


	// Show recording timer
	private void showRecordingTimer(boolean show)
	{

		// Check state
		if (m_RecordingTimerContainer == null)
			return;
		if (!show)
		{
			showUI(m_RecordingTimerContainer, false, false);
		} else
		{
			UIRotation uiRotation = getUIRotation();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_RecordingTimerTextView.getLayoutParams();

			// Clear current rules
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

			// Update rules and set the container's rotation
			switch (uiRotation)
			{

				case Landscape:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					break;
				case InverseLandscape:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					break;
				case Portrait:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				case InversePortrait:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				default:
					break;
			}
			// The LayoutParams object was changed in place, which does not trigger a new layout by
			// itself, so one is requested explicitly.
			m_RecordingTimerTextView.requestLayout();
			// The container's rotation is set after the rules, so the text's anchor and the
			// container's rotation both match the same UIRotation.
			m_RecordingTimerContainer.setRotation(uiRotation);

			// Show timer
			showUI(m_RecordingTimerContainer, true, true);

		}
	}
}
