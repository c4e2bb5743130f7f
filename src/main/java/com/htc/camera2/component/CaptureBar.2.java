package com.htc.camera2.component;
import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.htc.camera2.EdgeSensorKeyType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NormalVideoScene;
import com.htc.camera2.hyperlapsevideo.IHyperlapseVideoController;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.zoe.IZoeController;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Layered requests for visibility, indicators, timers and icons are kept as stacks of handles. In
 * each stack the last entry decides what is shown, and removing a lower entry changes nothing on
 * screen.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{
	// Private constants
	private enum CaptureButtonFunction
	{
		None,
		TakePicture,
		StartStopRecording,
		PauseResumeRecording,
	}

	// Local guide
	private static ImageView m_LocalGuideButton = null;
	private static AnimationDrawable animationDrawable = null;
	static ServiceHelper helper = null;

	private IHyperlapseVideoController mHyperlapseVideoController;
	private ISlowmotionVideoController mSlowmotionVideoController;
	private AutoHDRAnimationHandle m_AutoHDRAnimationHandle;
	private CaptureBarButton m_BottomSecondaryButton;
	private View m_CaptureBar;
	private ICaptureModeManager m_CaptureModeManager;
	private IDualCameraController m_DualCameraController;
	private IEffectManager m_EffectManager;
	private View m_MainIndicatorContainer;
	private ImageView m_MainIndicatorImageView;
	private IPhotoBoothController m_PhotoBoothController;
	private CaptureBarButton m_PrimaryButton;
	private TextView m_RecordingTimerTextView;
	private ISplitVideoController m_SplitVideoController;
	private CaptureBarButton m_TopSecondaryButton;
	private IZoeController m_ZoeController;
	private int m_ActiveCaptureButtonType = 0;
	private int m_Margin_M2 = 0;
	private final ArrayList<CaptureBarVisibilityHandle> m_CaptureBarVisibilityHandles = new ArrayList<>();
	private ICaptureBar.CaptureButtonStyle m_CaptureButtonStyle = ICaptureBar.CaptureButtonStyle.Dual;
	private final ArrayList<Object> m_CaptureButtonStyleHandles = new ArrayList<>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomPhotoCaptureIcons = new ArrayList<>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomVideoCaptureIcons = new ArrayList<>();
	private final ArrayList<IndicatorHandle> m_MainIndicatorHandles = new ArrayList<>();
	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<>();
	private final ArrayList<CaptureButtonVisibilityHandle> m_CaptureButtonVisibilityHandles = new ArrayList<>();
	private boolean FLAG_UPDATE = false;
	private final Property<Boolean> isVideoButtonClicked;

	/**
	 * The text stays mutable so that the shown timer can be updated without replacing the handle.
	 */
	private static final class RecordingTimerHandle extends Handle
	{
		public RecordingTimerHandle(CharSequence text, int flags)
		{
			super("RecordingTimer");
			this.text = text;
			this.flags = flags;
		}
		public CharSequence text;
		public final int flags;
		public boolean isHighlighted;
	}

	private static class CaptureButtonIconHandle extends Handle
	{
		public CaptureButtonIconHandle(ICaptureBar.CaptureButton button, Drawable icon, int flags)
		{
			super("CaptureButtonIcon");
			this.button = button;
			this.icon = icon;
			this.flags = flags;
		}
		public final ICaptureBar.CaptureButton button;
		private final Drawable icon;
		public final int flags;
	}

	private static class CaptureButtonVisibilityHandle extends Handle
	{
		public CaptureButtonVisibilityHandle(boolean visible, int flags)
		{
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}
		private final boolean visible;
		public final int flags;
	}

	private static class CaptureBarVisibilityHandle extends Handle
	{
		public CaptureBarVisibilityHandle(boolean visible, int flags)
		{
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}
		private final boolean visible;
		public final int flags;
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// Get service
		m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
		m_ZoeController = getUIComponent(IZoeController.class);
		m_EffectManager = getUIComponent(IEffectManager.class);
		m_SplitVideoController = getUIComponent(ISplitVideoController.class);
		m_PhotoBoothController = getUIComponent(IPhotoBoothController.class);
		mHyperlapseVideoController = getUIComponent(IHyperlapseVideoController.class);
		mSlowmotionVideoController = getUIComponent(ISlowmotionVideoController.class);
		// Get extension
		startMonitoringComponent(IDualCameraController.class);
		HTCCamera cameraActivity = getCameraActivity();

		// Get views
		m_CaptureBar = cameraActivity.findViewById(R.id.capture_bar_container);
		m_MainIndicatorContainer = m_CaptureBar.findViewById(R.id.capture_bar_main_indicator_container);
		m_MainIndicatorImageView = (ImageView)(m_CaptureBar.findViewById(R.id.capture_bar_main_indicator));

		// Get parameters
		m_Margin_M2 = getDimension(R.dimen.margin_m);

		// Configure views
		this.configCaptureModeNameLayout();
		this.configPrimaryButtonLayout();
		this.configTopSecondaryButtonLayout();
		this.configBottomSecondaryButtonLayout();
		this.configLocalGuideButton();
		this.configPhotoVideoModeSwitchButton();
		this.configSensorSwitchButton();
		this.configRecordingTimerLayout();
		this.configBackHomeButton();

		// Cache available drawable
		this.updateDrawableTable(R.drawable.camera_icon_btn_camcorder);
		this.updateDrawableTable(R.drawable.camera_icon_btn_camcorder_small);
		this.updateDrawableTable(R.drawable.camera_icon_btn_pause_small);
		this.updateDrawableTable(R.drawable.camera_icon_btn_camera);
		this.updateDrawableTable(R.drawable.camera_btn_base_stroke);
		this.updateDrawableTable(R.drawable.camera_btn_base_stroke_small);

		// Adjust margins for the navigation bar
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)m_CaptureBar.getLayoutParams();
		// The bottom margin is cleared before it is adjusted. In landscape the navigation bar
		// inset goes to the right margin, otherwise to the bottom margin.
		layoutParams.bottomMargin = 0;
		if (ScreenResolution.CURRENT.hasNavigationBar)
		{
			if (UIRotation.SCREEN_ROTATION.isLandscape())
			{
				layoutParams.rightMargin += ScreenResolution.CURRENT.navigationBarHeight;
			}
			else
			{
				layoutParams.bottomMargin += ScreenResolution.CURRENT.navigationBarHeight;
			}
		}
		m_CaptureBar.requestLayout();

		// Setup default capture button style
		this.updateCaptureButtonFunctions();
		this.resetCaptureButtons(false);

		// Apply latest custom photo capture icon
		if(m_CustomPhotoCaptureIcons.size() > 0)
		{
			CaptureButtonIconHandle handle = m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1);
			m_PrimaryButton.setIcon(handle.icon);
			m_PrimaryButton.setAutoColorOn((handle.flags & 1)==0);
		}

		// Setup events
		View.OnTouchListener onTouchHandler = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean hasHandled = false;

				int viewWidth = view.getWidth();
				int viewHeight = view.getHeight();
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();

				// This active button type ignores touches entirely and returns false.
				if(m_ActiveCaptureButtonType == 2)
				{
					// Touch events are not handled for this active capture button type
					hasHandled = false;
				}
				else if (eventX >= 0 && eventX <= viewWidth && eventY >= 0 && eventY <= viewHeight)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							if(view == m_PrimaryButton)
							{
								// The tag must hold a CaptureButtonFunction. A null tag throws in
								// the switch, and None or PauseResumeRecording do nothing here.
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonPressed((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonPressed((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							else if(view == m_TopSecondaryButton)
							{
								onTopSecondaryButtonPressed();
							}
							else if(view == m_BottomSecondaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonPressed((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonPressed((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							break;

						case MotionEvent.ACTION_UP:
							if(view == m_PrimaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonReleased((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonReleased((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							else if(view == m_TopSecondaryButton)
							{
								onTopSecondaryButtonReleased();
							}
							else if(view == m_BottomSecondaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonReleased((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonReleased((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							break;

						default:
							break;
					}
					// Any touch inside the button is consumed
					hasHandled = true;
				}
				else
				{
					// Touch moved outside the button, reset pressed state
					if (isPhotoCaptureButtonPressed.getValue()||isVideoCaptureButtonPressed.getValue())
					{
						resetCaptureButtons(true);
						isVideoButtonClicked.setValue(false);
					}
				}

				return hasHandled;
			}
		};

		m_PrimaryButton.setOnTouchListener(onTouchHandler);
		m_PrimaryButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				LOG.V(TAG, "onKey() - Keycode: ", keyCode, ", action: ", event.getAction());

				boolean hasHandled = false;
				// Key down and up are forwarded to onKeyDown and onKeyUp. Any other key action is
				// reported as unhandled.
				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
						hasHandled = onKeyDown(event);
						break;

					case KeyEvent.ACTION_UP:
						hasHandled = onKeyUp(event);
						break;

					default:
						break;
				}

				return hasHandled;
			}
		});
		m_TopSecondaryButton.setOnTouchListener(onTouchHandler);
		m_BottomSecondaryButton.setOnTouchListener(onTouchHandler);
		this.updateDefaultCaptureButtonStyle();

		// Update UI
		this.updateMainIndicator();
		// A zero duration applies the current rotation immediately.
		CaptureBar.this.rotateView(m_MainIndicatorImageView, getUIRotation(), 0);	// Do not animation
		this.setupEventHandlers();
		this.setupPropertyChangedCallbacks();
		this.updateButtonEnableStates();
		// The bar starts hidden.
		this.showCaptureBar(false);
	}

	/**
	 * Cases 0 and 2 set FLAG_UPDATE, and nothing shown here ever clears it. After that, case 3 no
	 * longer resets the icon to the default recognize image.
	 */
	@Override
	public void updateLocalGuideButton(int i)
	{
		LOG.V(TAG, "updateLocalGuideButton() - i == " + i);
		
		if (m_LocalGuideButton == null)
		{
			LOG.E(TAG, "updateLocalGuideButton() - m_LocalGuideButton is null");
			return;
		}
				
		switch (i)
		{
			case 0:
				m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_result);
				FLAG_UPDATE = true;
				break;
				
			case 1:
				m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
				break;
				
			case 2:
				m_LocalGuideButton.setImageResource(R.drawable.camera_local_guide_button_s);
				// The drawable set just before must be an AnimationDrawable, or this cast throws.
				animationDrawable = (AnimationDrawable)m_LocalGuideButton.getDrawable();
				animationDrawable.start();
				FLAG_UPDATE = true;
				
				{
					// The helper is static, so it is created once and shared by every instance.
					// Each call still binds the service again.
					if (helper == null)
					{
						LOG.W(TAG, "updateLocalGuideButton() - helper == null");
						helper = new ServiceHelper();
					}
					helper.bindService();
				}
				break;
				
			case 3:
				boolean isLocalGuide = getCameraActivity().isLocalGuide.getValue();

				if (isLocalGuide && this.isCameraCaptureMode())
				{
					m_LocalGuideButton.setVisibility(View.VISIBLE);
				}
				else 
				{
					LOG.W(TAG, "updateLocalGuideButton() - isLocalGuide == false");
					m_LocalGuideButton.setVisibility(View.GONE);
					// When the local guide button is hidden, the edge sensor key is switched back
					// to Switch.
					getSettings().edgeSensorKeyType.setValue(EdgeSensorKeyType.Switch);
				}
				
				LOG.W(TAG, "updateLocalGuideButton() - FLAG_UPDATE == " + FLAG_UPDATE);
				if (!FLAG_UPDATE)
				{
					m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * The most recently added visibility handle overrides every state check. Without handles, the
	 * bar is shown while capture UI is open, while recording is in any non-idle state, while the
	 * self-timer runs, or once the capture UI is loaded.
	 */
	private boolean canShowCaptureBar()
	{
		// Check for handle
		int handleCount = m_CaptureBarVisibilityHandles.size();
		if(handleCount > 0)
		{
			CaptureBarVisibilityHandle handle = m_CaptureBarVisibilityHandles.get(handleCount - 1);
			if(!handle.visible)
			{
				LOG.W(TAG, "canShowCaptureBar() - Last handle is not visible");
				return false;
			}
			LOG.V(TAG, "canShowCaptureBar() - Last handle is visible");
			return true;
		}

		// Check for state
		boolean canShow = false;
		HTCCamera cameraActivity = this.getCameraActivity();
		if(!cameraActivity.isCaptureUIOpen.getValue())
		{
			switch(cameraActivity.recordingState.getValue())
			{
				case Starting:
				case Started:
				case Stopping:
				case Paused:
				case Pausing:
				case Resuming:
					canShow = true;
					break;
				default:
					break;
			}

			if(cameraActivity.isSelfTimerStarted.getValue())
			{
				canShow = true;
			}

			if(cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
			{
				canShow = true;
			}
		}
		else
		{
			canShow = true;
		}

		if(!canShow)
		{
			LOG.W(TAG, "canShowCaptureBar() - Cannot show capture bar in current state");
			return false;
		}

		return true;
	}

	/**
	 * Only the last handle counts. With no handles the button is always allowed.
	 */
	private boolean canShowCaptureButton()
	{
		// Check for handle
		int handleCount = m_CaptureButtonVisibilityHandles.size();
		if(handleCount > 0)
		{
			CaptureButtonVisibilityHandle handle = m_CaptureButtonVisibilityHandles.get(handleCount - 1);
			if(!handle.visible)
			{
				LOG.W(TAG, "canShowCaptureButton() - Last handle is not visible");
				return false;
			}
			LOG.V(TAG, "canShowCaptureButton() - Last handle is visible");
		}
		return true;
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 10001:	// Capture button released
			// The message object is expected to be an array of the button followed by its
			// CaptureButtonFunction. A null button only clears the pressed state.
			Object[] objs = (Object[])msg.obj;
			CaptureBarButton captureButton = (CaptureBarButton)(objs[0]);
			CaptureButtonFunction captureFunction = (CaptureButtonFunction) objs[1];
			if (captureButton != null) {
				switch (captureFunction) {
				case TakePicture:
					onCameraButtonReleased((CaptureBarButton) captureButton, 1);
					break;
				case StartStopRecording:
					onCamcorderButtonReleased((CaptureBarButton) captureButton, 1);
					break;
				default:
					break;
				}
			} else {
				resetCaptureButtons(true);
			}
			break;
		case 10005:	// Auto HDR progress
			// Reposts itself every 50 ms for as long as the animation reports progress still to
			// show.
			if (m_AutoHDRAnimationHandle.updateAutoHDRProgress(msg.arg1)) {
				this.sendMessage(this, 10005, msg.arg1, 0, null, 50L);
			}
			break;
		// After trying to take the picture, this case deliberately falls through so the base class
		// also handles the message. The idle check breaks out first and skips the base class.
		case 10006:	// HW camera key capture delay
			LOG.V(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY");

			HTCCamera cameraActivity = this.getCameraActivity();
			if (cameraActivity.isIdle()) {
				LOG.E(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY cameraActivity is idle. Ignore.");
				break;
			}
			if(!this.getCameraActivity().takePicture("Press Camera Button")) {
				LOG.E(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY - Cannot take picture");
			}
			// falls through
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	/**
	 * Stores the style and logs only when it actually changes. Nothing on screen is updated here.
	 */
	@SuppressLint("CutPasteId")
	private void changeCaptureButtonStyle(CaptureButtonStyle style)
	{
		if(m_CaptureButtonStyle != style)
		{
			LOG.V(TAG, "changeCaptureButtonStyle(", style, ")");
			m_CaptureButtonStyle = style;
		}
	}

	@Override
	protected void deinitializeOverride()
	{
		// Properties are destroyed before the handle lists are cleared. Visibility, indicator and
		// timer handles are not cleared here.
		Property.destroyAllProperties(this);
		this.m_CaptureButtonStyleHandles.clear();
		this.m_CustomPhotoCaptureIcons.clear();
		this.m_CustomVideoCaptureIcons.clear();
		super.deinitializeOverride();
	}

	/**
	 * Formats as "MM:SS", or "HH:MM:SS" once an hour has passed. Adding 100 and dropping the first
	 * digit zero-pads each field to two digits. For example, 3725 seconds gives 1, 2 and 5, which
	 * become "01:02:05", while 125 seconds gives "02:05". Hours wrap at 100, so 360000 seconds
	 * shows as "00:00".
	 */
	private String getRecordingTimeString(long recordingSeconds)
	{
		long timeHour = (recordingSeconds / 60 / 60) % 100;
		long timeMinute = (recordingSeconds / 60) % 60;
		long timeSecond = recordingSeconds % 60;

		return
			( timeHour == 0 ? "" : (String.format(Locale.US,"%d", 100 + timeHour).substring(1) + ":") ) +
			String.format(Locale.US,"%d", 100 + timeMinute).substring(1) + ":" +
			String.format(Locale.US,"%d", 100 + timeSecond).substring(1);
	}

	/**
	 * A visible top handle blocks hiding. Hiding also clears any pressed capture button and the
	 * video-click flag.
	 */
	private void hideCaptureBar(boolean useAnimation)
	{
		// Check for handle
		int handleCount = m_CaptureBarVisibilityHandles.size();
		if(handleCount > 0)
		{
			CaptureBarVisibilityHandle handle = m_CaptureBarVisibilityHandles.get(handleCount - 1);
			if(handle.visible)
			{
				LOG.W(TAG, "hideCaptureBar() - Last handle is visible");
				return;
			}
		}

		// Hide
		LOG.V(TAG, "hideCaptureBar() - Hide");
		this.showUI(m_CaptureBar, false, useAnimation);
		this.resetCaptureButtons(true);
		isVideoButtonClicked.setValue(false);
	}

	@Override
	public void hideIndicator(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "hideIndicator() - Null handle");
			return;
		}

		// The thread check runs only after the null check, so a null handle returns without it.
		this.threadAccessCheck();
		LOG.V(TAG, "hideIndicator() - Handle : ", handle);

		int handleIndex = m_MainIndicatorHandles.indexOf(handle);
		if(handleIndex < 0)
		{
			LOG.W(TAG, "hideIndicator() - Invalid handle");
			return;
		}

		m_MainIndicatorHandles.remove(handleIndex);

		// Only the last handle is displayed. Its index equals the new size only when the removed
		// handle was on top, so removing any other handle leaves the indicator as it is.
		if(handleIndex == m_MainIndicatorHandles.size())
		{
			this.updateMainIndicator();
		}
	}

	@Override
	public void hideRecordingTimer(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "hideRecordingTimer() - Null handle");
			return;
		}

		if(!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "hideRecordingTimer() - Invalid handle");
			return;
		}

		this.threadAccessCheck();

		int handleIndex = m_RecordingTimerHandles.indexOf(handle);
		if(handleIndex < 0)
		{
			LOG.W(TAG, "hideRecordingTimer() - Invalid handle");
			return;
		}

		// Remove handle
		m_RecordingTimerHandles.remove(handleIndex);

		// Update UI if needed
		if(m_RecordingTimerHandles.size() == handleIndex)
		{
			// With no handles left, the timer falls back to the activity's elapsed recording time.
			// A negative value hides the timer.
			if(m_RecordingTimerHandles.size() == 0)
			{
				this.setPrimaryButtonHighlightState(false, false);
				long elapsedSeconds = getCameraActivity().elapsedRecordingSeconds.getValue();
				if(elapsedSeconds >= 0)
				{
					this.onElapsedRecordingSecondsChanged(elapsedSeconds);
				}
				else
				{
					showRecordingTimer(false);
				}
			}
			else
			{
				if(m_RecordingTimerTextView != null)
				{
					// The new top handle sits just below the removed one, and its text and
					// highlight take over.
					RecordingTimerHandle recordingTimerHandle = m_RecordingTimerHandles.get(handleIndex - 1);
					this.setPrimaryButtonHighlightState(recordingTimerHandle.isHighlighted, true);
					m_RecordingTimerTextView.setText(recordingTimerHandle.text);
				}
			}
		}
	}

	@Override
	public final void invalidateCaptureButtonIcon(Handle handle)
	{
		this.threadAccessCheck();
		// Redraw only if the handle is the latest custom photo or video icon
		if(m_PrimaryButton != null
				&& ((m_CustomPhotoCaptureIcons.size() > 0 && m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1) == handle)
				|| (m_CustomVideoCaptureIcons.size() > 0 && m_CustomVideoCaptureIcons.get(m_CustomVideoCaptureIcons.size() - 1) == handle)))
		{
			m_PrimaryButton.invalidate();
		}
	}

	/**
	 * This always returns false, so capture buttons are never centered.
	 */
	private boolean isCenterCaptureButtons()
	{
		return false;
	}

	private boolean isSlowMotionMode()
	{
		return this.mSlowmotionVideoController != null && mSlowmotionVideoController.isSlowmotionVideoActive.getValue();
	}

	/**
	 * Counts as a normal video scene when there is no effect manager or no current scene. Dual
	 * camera, split capture, hyperlapse or slow motion always rule it out, whatever the current
	 * scene is.
	 */
	private boolean isNormalVideoScene()
	{
		if (this.m_EffectManager == null)
		{
			return true;
		}
		else if (this.m_EffectManager != null)
		{
			if ((this.m_DualCameraController != null && this.m_DualCameraController.isDualCameraEnabled.getValue())
					|| (this.m_SplitVideoController != null && this.m_SplitVideoController.isSplitCaptureActive.getValue())
					|| (this.mHyperlapseVideoController != null && this.mHyperlapseVideoController.isHyperlapseVideoActive.getValue())
					|| (this.mSlowmotionVideoController != null && this.mSlowmotionVideoController.isSlowmotionVideoActive.getValue()))
			{
				return false;
			}
			else if (!this.m_EffectManager.currentVideoScene.isNull())
			{
				return this.m_EffectManager.currentVideoScene.getValue() instanceof NormalVideoScene;
			}
		}
		return true;
	}

}
