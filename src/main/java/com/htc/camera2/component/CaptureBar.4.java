package com.htc.camera2.component;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the capture bar.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{
	// Private enumeration.
	private enum CaptureButtonFunction
	{
		/**
		 * These values are stored as the tags of the capture bar buttons and decide what each
		 * button does.
		 */
		None,
		TakePicture,
		StartStopRecording,
		PauseResumeRecording,
	}
	
	/**
	 * Each instance records one custom icon request for the photo or video button. Instances are
	 * stacked per button, and the last one added is the one displayed.
	 */
	private static class CaptureButtonIconHandle extends Handle
	{
		// Fields
		public final CaptureButton button;
		public final int flags;
		private final Drawable icon;
		
		// Constructor
		public CaptureButtonIconHandle(CaptureButton button, Drawable icon, int flags)
		{
			super("CaptureButtonIcon");
			this.button = button;
			this.icon = icon;
			this.flags = flags;
		}
	}
	
	private static class CaptureButtonVisibilityHandle extends Handle
	{
		// Fields
		public final int flags;
		private final boolean visible;
		
		// Constructor
		public CaptureButtonVisibilityHandle(boolean visible, int flags)
		{
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}
	}
	
	private static class CaptureBarVisibilityHandle extends Handle
	{
		// Fields
		public final int flags;
		private final boolean visible;
		
		// Constructor
		public CaptureBarVisibilityHandle(boolean visible, int flags)
		{
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}
	}

	// Private constants
	private static final int MSG_CHECK_AND_SET_CAPTURE_BUTTON = 10006;

	
	// Private field
	private int m_ActiveCaptureButtonType;
	private CaptureBarButton m_BottomSecondaryButton;
	private ICaptureModeManager m_CaptureModeManager;
    private final ArrayList<CaptureBarVisibilityHandle> m_CaptureBarVisibilityHandles = new ArrayList<>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomPhotoCaptureIcons = new ArrayList<>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomVideoCaptureIcons = new ArrayList<>();
	private boolean m_IsPopupOutsideTouched;
	private boolean m_IsPrimaryButtonHighlighted;
	private boolean m_IsTakingPicture;
	/**
	 * Holds preloaded drawables keyed by resource id. A missing id yields null from get().
	 */
	private Hashtable<Integer, Drawable> m_DrawableTable = new Hashtable<>();
	private CaptureBarButton m_PrimaryButton;
	private CaptureBarButton m_TopSecondaryButton;
    private final Property<Boolean> isVideoButtonClicked;
    private final ArrayList<CaptureButtonVisibilityHandle> m_CaptureButtonVisibilityHandles = new ArrayList<>();
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean onKeyUp(KeyEvent keyEvent)
	{
		// Check event type
		boolean isHandled = false;
		switch(keyEvent.getKeyCode())
		{
			// Focus
			case KeyEvent.KEYCODE_FOCUS:
				// Releasing the focus key unlocks 3A.
				unlock3A();
				break;
			
			// Volume keys act as capture keys only when configured so and not covered
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys fall through to the capture-key cases only when the volume key type
				// is Capture and the doze cover check returns false; otherwise the break leaves
				// the event unhandled.
				if(!this.getSettings().volumeKeyControlType.equals(VolumeKeyType.Capture) || this.getCameraActivity().updateIsCoveredWithDozeMode())
					break;
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_F1:
				
				// Get camera
				HTCCamera cameraActivity = this.getCameraActivity();
				
				// Check capture button state
				if (m_ActiveCaptureButtonType == 2
					&& !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing)
					&& !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
				{
					// Key-up fires capture only when the active capture button type is 2 and
					// neither photo nor video review is showing. A None or PauseResumeRecording
					// tag triggers nothing, but the event is still marked handled.
					switch ((CaptureButtonFunction)m_PrimaryButton.getTag())
					{
						case TakePicture:
							onCameraButtonReleased(m_PrimaryButton, 2);
							break;
						case StartStopRecording:
							onCamcorderButtonReleased(m_PrimaryButton, 2);
							break;
						default:
							break;
					}
					
					// Mark as handled
					isHandled = true;
				}
				break;
		}
		
		// Complete
		return isHandled;
	}
	
	private void reset()
	{
		// Reset state
		m_IsTakingPicture = false;
		m_ActiveCaptureButtonType = 0;
		
		// Reset states
		if (this.hasMessages(MSG_CHECK_AND_SET_CAPTURE_BUTTON))
		{
			// Clears any pending check-and-set message so that it cannot act after the reset.
			this.removeMessages(MSG_CHECK_AND_SET_CAPTURE_BUTTON);
		}
		resetCaptureButtons(true);
		// Done after the buttons are reset, so listeners see the cleared button state.
		isVideoButtonClicked.setValue(false);
	}
	
	private void resetCaptureButton(CaptureBarButton button, boolean resetPressState)
	{
		// Log
		LOG.V(TAG, "resetCaptureButton(", resetPressState, ")");
		
		// Check parameter
		if (button == null)
		{
			LOG.W(TAG, "resetCaptureButton() - No button specified");
			return;
		}
		
		// Reset icon
		this.resetCaptureButtonIcon(button);
		
		// Reset pressed state
		if (resetPressState)
		{
			// Clearing the active type to 0 here means a later key-up no longer reaches the
			// capture branch in onKeyUp.
			m_ActiveCaptureButtonType = 0;
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, false);
			this.isPhotoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
			this.isVideoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
			button.cancelBackgroundScaling();
			button.cancelIconScaling();
		}
		// Cleared even when resetPressState is false.
		m_IsPopupOutsideTouched = false;
	}

	private void resetCaptureButtons(boolean resetPressState)
	{
		// Primary
		this.resetCaptureButton(m_PrimaryButton, resetPressState);
		
		// Secondary
		this.resetCaptureButton(m_TopSecondaryButton, resetPressState);
		this.resetCaptureButton(m_BottomSecondaryButton, resetPressState);
	}
	
	private void resetCaptureButtonIcon(CaptureBarButton button)
	{
		// Check parameter
		if (button == null)
		{
			LOG.W(TAG, "resetCaptureButtonIcon() - No button specified");
			return;
		}
		HTCCamera camera = this.getCameraActivity();
		CaptureButtonFunction function = (CaptureButtonFunction)button.getTag();
		// A button with no function tag is left untouched.
		if(function == null){
			return;
		}
		
		// Reset icon
		if (button == m_PrimaryButton)
		{
			Drawable captureButtonIcon = null;
			switch (function)
			{
				// Take picture
				case TakePicture:
					// While the self-timer runs, the primary icon is left as it is; only the
					// content description is updated.
					if(!camera.isSelfTimerStarted.getValue()){
                        boolean isUseCustomIcon = false;

						if(m_CustomPhotoCaptureIcons.size() > 0)
                        {
							isUseCustomIcon = true;
						}

						if(isUseCustomIcon)
                        {
							// Custom icons act as a stack, and the most recently added handle
							// wins.
							captureButtonIcon = m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1).icon;
							this.m_PrimaryButton.setIcon(captureButtonIcon);
						}
						else
                        {
							CaptureMode captureMode = null;
							if(m_CaptureModeManager != null){
								captureMode = m_CaptureModeManager.captureMode.getValue();
							}
							int iconResId = (captureMode != null) ? captureMode.getImageResourceId(CaptureMode.ImageUsage.PRIMARY_CAPTURE_BUTTON) : 0;
							// Falls back to camera_btn_base_stroke when there is no capture mode
							// manager or mode, or when the mode returns resource id 0.
							this.m_PrimaryButton.setIconResource(iconResId != 0 ? iconResId : R.drawable.camera_btn_base_stroke);

						}
					}
					this.m_PrimaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_photo));
					break;
			
				// Start recording
				case StartStopRecording:
					if (m_CustomVideoCaptureIcons.size() > 0)
                    {
						captureButtonIcon = m_CustomVideoCaptureIcons.get(m_CustomVideoCaptureIcons.size() - 1).icon;
						this.m_PrimaryButton.setIcon(captureButtonIcon);
					}
					else
                    {
						// Every state from Starting through Resuming shows the stop icon. Any
						// other state shows the record icon.
						switch (camera.recordingState.getValue())
						{
							case Starting:
							case Started:
							case Stopping:
							case Paused:
							case Pausing:
							case Resuming:
								this.m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_stop);
								break;
							default:
								this.m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_on);
								break;
						}
					}
					this.m_PrimaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_video));
					break;
				
				default:
					return;
			}
		}
		else if (button == m_TopSecondaryButton)
		{
			switch (function)
			{
				// Pause/Resume
				case PauseResumeRecording:
					// While paused or resuming, the button shows the camcorder icon. In every
					// other recording state it shows pause.
					if (camera.recordingState.getValue().equals(RecordingState.Paused)
						|| camera.recordingState.getValue().equals(RecordingState.Resuming))
					{
						m_TopSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_camcorder));
						Drawable drawable = m_DrawableTable.get(R.drawable.camera_icon_btn_camcorder_small);
						m_TopSecondaryButton.setIcon(drawable);
					}
					else
                    {
						m_TopSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_pause));
						Drawable drawable = m_DrawableTable.get(R.drawable.camera_icon_btn_pause_small);
						m_TopSecondaryButton.setIcon(drawable);
					}
					break;
				
				default:
					return;
			}
		}
		else if (button == m_BottomSecondaryButton)
		{
			switch (function)
			{
				// Take picture
				case TakePicture:
					m_BottomSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_photo));
					Drawable drawable = m_DrawableTable.get(R.drawable.camera_btn_base_stroke_small);
					m_BottomSecondaryButton.setIcon(drawable);
					break;
					
				// Start recording
				case StartStopRecording:
					
                // StartStopRecording falls through to None, so both get the same small stroke icon
                // and the video description. The variable drawable was declared in the TakePicture
                // case and is in scope for the whole switch, so it is assigned here rather than
                // redeclared.
                case None:
					m_BottomSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_video));
					drawable = m_DrawableTable.get(R.drawable.camera_btn_base_stroke_small);
					m_BottomSecondaryButton.setIcon(drawable);
					break;

				default:
					return;
			}
		}
	}
	
	@Override
	public void restoreCaptureBarVisibility(Handle handle, int flags)
	{
		if(handle == null){
			LOG.W(TAG, "restoreCaptureBarVisibility() - Null handle");
			return;
		}
		this.threadAccessCheck();
		LOG.V(TAG, "restoreCaptureBarVisibility() - Handle : ", handle);
		// A handle that was never issued, or was already restored, is rejected here and leaves
		// visibility unchanged.
		if (!m_CaptureBarVisibilityHandles.remove(handle))
		{
			LOG.E(TAG, "restoreCaptureBarVisibility() - Invalid handle");
			return;
		}
		if (this.canShowCaptureBar())
        {
			// Flag bit 0 set passes false and clear passes true, the same mapping that
			// setCaptureBarVisibility uses.
			this.showCaptureBar((flags & 1) != 0 ? false: true);
		}
		else
        {
			this.hideCaptureBar((flags & 1) != 0 ? false: true);
		}
	}
	
	@Override
	public void restoreCaptureButtonVisibility(Handle handle, int flags)
	{
		if(handle == null){
			LOG.W(TAG, "restoreCaptureBarVisibility() - Null handle");
			return;
		}
		this.threadAccessCheck();
		LOG.V(TAG, "restoreCaptureButtonVisibility() - Handle : ", handle);
		if (!m_CaptureButtonVisibilityHandles.remove(handle))
		{
			LOG.E(TAG, "restoreCaptureBarVisibility() - Invalid handle");
			return;
		}
		if (this.canShowCaptureButton())
        {
			// Restoring recomputes visibility from canShowCaptureButton(), whereas
			// setCaptureButtonVisibility applies its own visible argument directly.
			showUI(m_PrimaryButton,true , (flags & 1) == 0);
		}
		else
        {
			showUI(m_PrimaryButton , false , (flags & 1) == 0);
		}
	}

	@Override
	public final void restoreCaptureIcon(Handle handle) {
		// Check parameter
		this.threadAccessCheck();
		if (handle == null) {
			LOG.W(TAG, "restoreCaptureIcon() - Null handle");
			return;
		}
		if (!(handle instanceof CaptureButtonIconHandle)) {
			LOG.E(TAG, "restoreCaptureIcon() - Invalid handle");
			return;
		}
		CaptureButtonIconHandle captureButtonHandle = (CaptureButtonIconHandle) handle;

		// Get icons
		List<CaptureButtonIconHandle> captureIconHandles;
		switch (captureButtonHandle.button) {
			case Photo:
				captureIconHandles = m_CustomPhotoCaptureIcons;
				break;
			case Video:
				captureIconHandles = m_CustomVideoCaptureIcons;
				break;
			default:
				return;
		}

		// Remove handle
		boolean isCurrentIcon = captureIconHandles.size() > 0 && captureIconHandles.get(captureIconHandles.size() - 1) == handle;
		if (!captureIconHandles.remove(handle)) {
			LOG.E(TAG, "restoreCaptureIcon() - Invalid handle");
			return;
		}
		LOG.V(TAG, "restoreCaptureIcon() - Handle : ", handle);

		// Restore default icons
		if (isCurrentIcon) {
			// Check icon count
			if (captureIconHandles.size() == 0) {
				LOG.V(TAG, "restoreCaptureIcon() - Change to default icon");

				// Restore to default icon
				if (m_PrimaryButton != null) {
					CaptureButtonFunction function = (CaptureButtonFunction) m_PrimaryButton.getTag();
					switch (function) {
						case TakePicture:
						case StartStopRecording:
							m_PrimaryButton.setAutoColorOn(true);
							resetCaptureButtonIcon(m_PrimaryButton);
							break;
						default:
							break;
					}
					// setCaptureIcon forces alpha to 1.0, so the alpha is put back to match the
					// enabled state: 1.0 when enabled, 0.5 when disabled.
					m_PrimaryButton.setAlpha(m_PrimaryButton.isEnabled() ? 1.0f : 0.5f);
				}
			} else {
				// Restore to last custom icon
				if (m_PrimaryButton != null) {
					CaptureButtonIconHandle newHandle = captureIconHandles.get(captureIconHandles.size() - 1);
					LOG.V(TAG, "restoreCaptureIcon() - Change to icon '", newHandle, "'");
					switch (newHandle.button) {
						case Photo:
							// A custom photo icon is not applied while the self-timer is running.
							if (!getCameraActivity().isSelfTimerStarted.getValue()) {
								// Flag bit 0 set turns auto color off for the custom icon.
								m_PrimaryButton.setAutoColorOn((newHandle.flags & 1) != 0 ? false : true);
								m_PrimaryButton.setIcon(newHandle.icon);
							}
							break;
						case Video:
							m_PrimaryButton.setAutoColorOn((newHandle.flags & 1) != 0 ? false : true);
							m_PrimaryButton.setIcon(newHandle.icon);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public Handle setCaptureBarVisibility(boolean visible, int flags)
	{
		CaptureBarVisibilityHandle handle = new CaptureBarVisibilityHandle(visible, flags);
		// The handle is in the list before canShowCaptureBar() runs. The caller must pass it back
		// to restoreCaptureBarVisibility to undo the request.
		m_CaptureBarVisibilityHandles.add(handle);
		LOG.V(TAG, "setCaptureBarVisibility() - Visible: ", visible);
		if (this.canShowCaptureBar())
        {
			this.showCaptureBar((flags & 1) != 0 ? false: true);
		}
		else
        {
			this.hideCaptureBar((flags & 1) != 0 ? false: true);
		}
		return handle;
	}
	  
	@Override
	public Handle setCaptureButtonVisibility(boolean visible, int flags)
	{
		CaptureButtonVisibilityHandle handle = new CaptureButtonVisibilityHandle(visible, flags);
		// Even though the handle is recorded, the visible argument alone decides what is shown
		// now.
		m_CaptureButtonVisibilityHandles.add(handle);
		LOG.V(TAG, "setCaptureButtonVisibility() - Visible: ", visible);
		if (visible) {
      	   showUI(m_PrimaryButton,true, (flags & 1) == 0);
	   }
	   else {
		  showUI(m_PrimaryButton, false, (flags & 1) == 0);
	   }
		return handle;
	}

	@Override
	public final Handle setCaptureIcon(CaptureButton captureButton, Drawable icon, int flags) {
		// Check parameter
		this.threadAccessCheck();
		// A null button returns a null handle, and nothing is stored.
		if (captureButton == null) {
			LOG.E(TAG, "setCaptureIcon() - Invalid capture button : " + captureButton);
			return null;
		}

		// Add icon
		CaptureButtonIconHandle captureIconHandle = new CaptureButtonIconHandle(captureButton, icon, flags);
		switch (captureButton) {
			case Photo:
				m_CustomPhotoCaptureIcons.add(captureIconHandle);
				break;
			case Video:
				m_CustomVideoCaptureIcons.add(captureIconHandle);
				break;
			default:
				LOG.E(TAG, "setCaptureIcon() - Invalid capture button : " + captureButton);
				// The handle created above is discarded, and the caller gets null.
				return null;
		}
		LOG.V(TAG, "setCaptureIcon() - Handle : ", captureIconHandle);

		// Change current icon
		if (m_PrimaryButton != null) {
			switch (captureButton) {
				case Photo:
					// The icon is shown immediately only if the primary button currently has the
					// matching function. Otherwise it is only stored, and resetCaptureButtonIcon
					// picks it up later.
					if (m_PrimaryButton.getTag() == CaptureButtonFunction.TakePicture) {
						if (!getCameraActivity().isSelfTimerStarted.getValue()) {
							m_PrimaryButton.setAutoColorOn((flags & 1) != 0 ? false : true);
							m_PrimaryButton.setAlpha(1.0f);
							m_PrimaryButton.setIcon(icon);
						}
					}
					break;
				case Video:
					if (m_PrimaryButton.getTag() == CaptureButtonFunction.StartStopRecording) {
						m_PrimaryButton.setAutoColorOn((flags & 1) != 0 ? false : true);
						m_PrimaryButton.setAlpha(1.0f);
						m_PrimaryButton.setIcon(icon);
					}
					break;
				default:
					break;
			}
		}

		// Complete
		return captureIconHandle;
	}

	/**
	 * Set whether primary button is highlighted or not.
	 * @param isHighlighted True to set highlight.
	 * @param needAnimation True to animate the transition.
	 */
	private void setPrimaryButtonHighlightState(boolean isHighlighted, boolean needAnimation)
	{
		// Returns early when the state is unchanged, so repeated calls do not restart a running
		// transition.
		if (m_IsPrimaryButtonHighlighted != isHighlighted)
		{
			Drawable bg = m_PrimaryButton.getBackground();
			if (bg instanceof TransitionDrawable)
			{
				TransitionDrawable transitionDrawable = (TransitionDrawable)bg;
				if (isHighlighted)
				{
					if (needAnimation)
					{
						// 900 ms animation; startTransition(0) jumps straight to the highlighted
						// layer.
						transitionDrawable.startTransition(900);
					}
					else
					{
						transitionDrawable.startTransition(0);
					}
				}
				else
				{
					if (needAnimation)
					{
						transitionDrawable.reverseTransition(900);
					}
					else
					{
						// resetTransition returns to the first layer immediately, with no
						// animation.
						transitionDrawable.resetTransition();
					}
				}
			}
			else
			{
				// When the background is not a TransitionDrawable, the highlight is shown by
				// swapping the background resource.
				m_PrimaryButton.setBackgroundResource(isHighlighted ? R.drawable.camera_btn_record_base : R.drawable.camera_btn_base_l);
			}
			m_IsPrimaryButtonHighlighted = isHighlighted;
		}
	}

    private void setupEventHandlers()
    {
        // Get camera
        HTCCamera camera = this.getCameraActivity();

        // Register deactivated event handler
        camera.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                // On deactivation the focus lock is released first, then the capture state and
                // buttons are reset.
                unlock3A();
                reset();
            }
        });

        // Set event handlers
        camera.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> source, Object sender, KeyEventArgs e) {
                // The event is marked handled only when onKeyDown reports that it consumed the
                // key.
                if (onKeyDown(e.keyEvent)) {
                    e.setHandled();
                }
            }
        });
        camera.keyUpEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> source, Object sender, KeyEventArgs e) {
                if (onKeyUp(e.keyEvent)) {
                    e.setHandled();
                }
            }
        });

        camera.popupOutsideTouchEvent.addHandler(new com.htc.camera2.event.EventHandler<MotionEventArgs>() {
            @Override
            public void onEventReceived(Event<MotionEventArgs> source, Object sender, MotionEventArgs e) {
                if (onPopMenuOutsideTouched(e.motionEvent)) {
                    e.setHandled();
                }
            }
        });
    }
}
