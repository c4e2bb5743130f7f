package com.htc.camera2.component;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IZoomBar_dual;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.CaptureBarButton;
import java.util.ArrayList;
import java.util.Hashtable;

/// <summary>
/// Provide capture bar functionality.
/// </summary>
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{
	
	// Private class:
	// Recording timer handle
	private static final class RecordingTimerHandle extends Handle
	{

		// Constructor
		public RecordingTimerHandle (CharSequence initialText, int flags)
		{
			super("RecordingTimer");
			this.flags = flags;
			this.text = initialText;
		}

		// Fields
		public final int flags;
		/**
		 * Kept per handle so each timer remembers its own highlight, whichever one is on top.
		 */
		public boolean isHighlighted;
		public CharSequence text;
	}

	// Indicator handle
	private static final class IndicatorHandle extends Handle
	{

		// Constructor
		public IndicatorHandle (Drawable icon, int flags)
		{
			super("Indicator");
			this.icon = icon;
			this.flags = flags;
		}

		// Fields
		public final Drawable icon;
		public final int flags;
	}
	
	
	// Static fields
	private static ImageView m_LocalGuideButton = null;
	private static final int DRAWABLE_ID_BACKGROUND = R.drawable.camera_btn_base_small;

	
	// Private fields
	private ImageView m_BackHomeButton;
	private CaptureBarButton m_BottomSecondaryButton;
	private ImageView m_CameraSwitchButton; 
	private RelativeLayout m_CameraSwitchButtonContainer; 
	private View 				m_CaptureBar;
	private ICaptureModeManager m_CaptureModeManager;
	private RotateRelativeLayout m_CaptureModeNameContainer; 
	private TextView m_CaptureModeNameTextView;
	private RelativeLayout m_CameraSwitchButtonExpandTouchArea;
	private ImageView m_PhotoVideoModeSwitchButton;
	private RelativeLayout m_PhotoVideoModeSwitchButtonExpandTouchArea;
	private CaptureBarButton	m_PrimaryButton;
	private RelativeLayout	m_PrimaryButtonContainer; 
	private RelativeLayout	m_BackHomeButtonExpandTouchArea;
	private TextView	m_RecordingTimerTextView;
	private ProgressBar m_ProgressBar;
	private CaptureBarButton	m_TopSecondaryButton;
	private int m_Margin_M2 = 0;
	/**
	 * Any entry here overrides the default style. The default is applied only while the list is
	 * empty.
	 */
	private final ArrayList<Object> m_CaptureButtonStyleHandles = new ArrayList<Object>();
	private CaptureButtonStyle m_DefaultCaptureButtonStyle = null;
	private final ArrayList<IndicatorHandle> m_MainIndicatorHandles = new ArrayList<IndicatorHandle>();
	/**
	 * Only the last handle in this list drives the visible timer text and the primary button
	 * highlight.
	 */
	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<RecordingTimerHandle>();
    private Hashtable<Integer , Drawable> m_DrawableTable = new Hashtable<Integer , Drawable>();
	// Update default capture button style
	private void updateDefaultCaptureButtonStyle()
	{
		// check start mode
		HTCCamera cameraActivity = this.getCameraActivity();
		CameraStartMode startMode = cameraActivity.getStartMode();
		CaptureButtonStyle newDefaultCaptureButtonStyle = null;
		// Exactly one of photo and video being allowed by the start mode pins the style to that
		// mode. When both or neither are allowed, the style is decided by the recording state or
		// the capture mode below.
		if(startMode.supportsPhotoMode ^ startMode.supportsVideoMode)
			newDefaultCaptureButtonStyle = startMode.supportsPhotoMode ? CaptureButtonStyle.Photo : CaptureButtonStyle.Video;
		if(newDefaultCaptureButtonStyle == null)
		{
			// With no start-mode restriction, an active or stopping recording forces the dual
			// style before the capture mode is consulted.
			RecordingState targetState = cameraActivity.recordingState.getValue();
			switch(targetState)
			{
				case Started:
				case Stopping:
					newDefaultCaptureButtonStyle = CaptureButtonStyle.Dual;
					break;
				default:
					break;	
			}
		}
		// check current mode
		if(newDefaultCaptureButtonStyle == null)
		{
			if (m_CaptureModeManager != null)
			{
				CaptureMode currentMode = m_CaptureModeManager.captureMode.getValue();
				// With no current capture mode the method returns before touching the default
				// style, so the previous default stays.
				if(currentMode == null)	// Possibly not initialized...
					return;
				if(currentMode.isPhotoModeSupported.getValue())
				{	
					newDefaultCaptureButtonStyle = currentMode.isVideoModeSupported.getValue() ? CaptureButtonStyle.Dual : CaptureButtonStyle.Photo;
				}
				else
				{  
					newDefaultCaptureButtonStyle = CaptureButtonStyle.Video;
				}
			}	
		}

		// Change default style
		if (m_DefaultCaptureButtonStyle != newDefaultCaptureButtonStyle)
		{
			LOG.V(TAG, "updateDefaultCaptureButtonStyle() - Change default style to ", newDefaultCaptureButtonStyle);
			m_DefaultCaptureButtonStyle = newDefaultCaptureButtonStyle;
			// While any style handle is held, the new default is only stored. It is applied once
			// no handles remain.
			if (m_CaptureButtonStyleHandles.size() == 0)
				this.changeCaptureButtonStyle(newDefaultCaptureButtonStyle);
		}

	}

	// Show capture bar
	private void showCaptureBar(boolean animation)
	{
		if (this.canShowCaptureBar())
		{
			// update enabled state for buttons before showing capture bar
		    this.updateButtonEnableStates();
			// show
			LOG.W(TAG, "showCaptureBar() - Show capture bar");
			this.showUI(m_CaptureBar, true, animation);
		}
	}
	
	// Show indicator
	@Override public Handle showIndicator(Drawable icon, int flags)
	{
		// check state
		this.threadAccessCheck();
		// Returns null rather than a handle when the component is neither running nor
		// initializing.
		if (!this.isRunningOrInitializing())
		{
			LOG.E(TAG, "showIndicator() - Component is not running");
			return null;
		}
		
		// create handle
		IndicatorHandle handle = new IndicatorHandle(icon, flags);
		LOG.V(TAG, "showIndicator() - Create handle : ", handle);
		m_MainIndicatorHandles.add(handle);
		
		// update current indicator
		this.updateMainIndicator();
		
		// complete
		return handle;
	}

	// Update main indicator
	private void updateMainIndicator()
	{
	}

	// Update recording timer
	@Override public boolean updateRecordingTimer(Handle handle, CharSequence timeText)
	{
		// check handle
		if (handle == null)
		{
			LOG.W(TAG, "updateRecordingTimer() - Null handle");
			return false;
		}
		if (!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}

		// check state
		this.threadAccessCheck();

		// check current handle
		RecordingTimerHandle castedHandle = (RecordingTimerHandle)handle;
		int currentTimerIndex = m_RecordingTimerHandles.indexOf(castedHandle);
		if (currentTimerIndex < 0)
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}
		castedHandle.text = timeText;
		IZoomBar_dual zoom_bar = getUIComponent(IZoomBar_dual.class);
		// Only the newest handle updates the text view and the zoom bar. Text for older handles is
		// stored and not shown.
		if (currentTimerIndex == m_RecordingTimerHandles.size() - 1)
		{
			if (zoom_bar != null)
				zoom_bar.setCurrentRecordingTime(timeText);
			m_RecordingTimerTextView.setText(timeText);
		}

		// complete
		return true;
	}

	// Update recording timer
	@Override public boolean updateRecordingTimer(Handle handle, boolean highlight)
	{
		// check handle
		if (handle == null)
		{
			LOG.W(TAG, "updateRecordingTimer() - Null handle");
			return false;
		}
		if (!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}

		// check state
		this.threadAccessCheck();

		// check current handle
		RecordingTimerHandle castedHandle = (RecordingTimerHandle)handle;
		int currentTimerIndex = m_RecordingTimerHandles.indexOf(castedHandle);
		if (currentTimerIndex < 0)
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}
		// An unchanged highlight returns true without touching the button.
		if (castedHandle.isHighlighted == highlight)
			return true;
		castedHandle.isHighlighted = highlight;
		// A handle that is not the newest only records its highlight. The button follows the
		// newest handle alone.
		if (currentTimerIndex != m_RecordingTimerHandles.size() - 1)
			return true;

		// update main highlight state
		this.setPrimaryButtonHighlightState(highlight, true);

		// complete
		return true;
	}

	// Update drawable table
	private Drawable updateDrawableTable(int ResID)
	{
		// mutate() gives this copy its own state, so the alpha change does not reach other users
		// of the same resource. 179 of 255 is about 70% opacity. A later call with the same ID
		// replaces the cached entry.
		Drawable m_Drawable = getCameraActivity().getPreLoader().takeDrawable(ResID).mutate();	
		m_Drawable.setAlpha(179);	
		m_DrawableTable.put(ResID , m_Drawable);
		return m_Drawable;
	}
	
	private boolean isDuringRecording()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		boolean DuringRecording;
		// Starting, Started, Paused, Pausing and Resuming count as recording. Stopping and every
		// other state do not.
		switch(cameraActivity.recordingState.getValue())
		{
			case Starting:
			case Started:
			case Paused:
			case Pausing:
			case Resuming:
				DuringRecording = true;
				break;
			default:
				DuringRecording = false;
                break;
		}
		return DuringRecording;
	}
	
	private void showIconIfPossible()
	{
		// While recording, nothing is shown here. In service mode the photo/video switch and its
		// touch area stay as they are.
		if (!isDuringRecording())
		{
			if (m_PhotoVideoModeSwitchButton != null && !getCameraActivity().isServiceMode())
				this.showUI(m_PhotoVideoModeSwitchButton, true, false);
			
			if (m_PhotoVideoModeSwitchButtonExpandTouchArea != null && !getCameraActivity().isServiceMode())
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			
			if (m_CameraSwitchButton != null)
				this.showUI(m_CameraSwitchButton, true, false);
			
			if (m_CameraSwitchButtonExpandTouchArea != null)
				m_CameraSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			
			// The back-home button is shown only when the cover is closed and the recording state
			// is Ready.
			if (getCameraActivity().isIceViewCoverClosed.getValue() && getCameraActivity().recordingState.equals(RecordingState.Ready))
			{
				if (m_BackHomeButton != null)
					this.showUI(m_BackHomeButton, true, false);
				
				if (m_BackHomeButtonExpandTouchArea != null)
					m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Update icon State
	private void updateIconState()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		boolean DuringRecording = isDuringRecording();
		
		if(m_CameraSwitchButton!= null)
		{
			// The camera switch is usable only when picture taking is Ready and the preview has
			// started.
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready) 
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_CameraSwitchButton);
			else
				this.lockImageButton(m_CameraSwitchButton);
			
			if (DuringRecording)
			{
				this.showUI(m_CameraSwitchButton, false, false);
				// A non-null camera switch button is expected to have its expand area found too.
				m_CameraSwitchButtonExpandTouchArea.setVisibility(View.INVISIBLE);
			}

		}
		
		if (m_PhotoVideoModeSwitchButton != null && !getCameraActivity().isServiceMode())
		{
			
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_PhotoVideoModeSwitchButton);
			else
				this.lockImageButton(m_PhotoVideoModeSwitchButton);
			
			// The icon shows the mode the button switches to: a camcorder while in photo mode, a
			// camera otherwise.
			if (cameraActivity.cameraMode.getValue() == CameraMode.Photo)
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camcorder);
			else
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camera);
			
			if (DuringRecording)
			{
				this.showUI(m_PhotoVideoModeSwitchButton, false, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.INVISIBLE);			
			}	
		}
		
		if (m_LocalGuideButton != null)
		{
			// The local guide button is visible only when the flag is set and a camera capture
			// mode is active. In every other case it takes no layout space.
			if (getCameraActivity().isLocalGuide.getValue() && isCameraCaptureMode())
			{
				LOG.V(TAG, "updateIconState() -- isLocalGuide");
				m_LocalGuideButton.setVisibility(View.VISIBLE);
			}
			else
			{
				m_LocalGuideButton.setVisibility(View.GONE);	
			}
			
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_LocalGuideButton);
			else
				this.lockImageButton(m_LocalGuideButton);

		}
		
		if (m_BackHomeButton != null)
		{ 	
			// With the cover closed the button is both locked and unlocked here and hidden while
			// recording. With the cover open this branch can only unlock it.
			if (getCameraActivity().isIceViewCoverClosed.getValue())
			{
				if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
						&& cameraActivity.isPreviewStarted.getValue())
					this.unlockImageButton(m_BackHomeButton);
				else
					this.lockImageButton(m_BackHomeButton);
				
				if (DuringRecording)
				{
					this.showUI(m_BackHomeButton, false, false);
					m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);			
				}	
			}
			else if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())	
			{
				this.unlockImageButton(m_BackHomeButton);
			}
		}
	}
	
	private void rotateCaptureModeNameContainer(UIRotation uiRotation)
	{
		android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams)m_CaptureModeNameTextView.getLayoutParams();
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_CaptureModeNameTextView.requestLayout();
		m_CaptureModeNameContainer.setRotation(UIRotation.Portrait);
	}
	
	private void updateCaptureModeNameContainer( )
	{
		if (null != m_CaptureModeManager)
		{
			CaptureMode captureMode = m_CaptureModeManager.captureMode.getValue();
			// Both the text view and a current capture mode are needed. Otherwise the old text
			// stays.
			if (m_CaptureModeNameTextView != null && captureMode != null) {
				// Use capital name for special language
				final String captitalDisplayName = captureMode.getCaptialDisplayName();
				m_CaptureModeNameTextView.setText( captitalDisplayName );
			}

		}
	}	
	
	private void configCaptureModeNameLayout()
	{
		if (null != m_CaptureBar)
		{
			// The container and text view must exist in the inflated bar, because they are
			// dereferenced without checks.
			m_CaptureModeNameContainer = (RotateRelativeLayout)m_CaptureBar.findViewById(R.id.capture_bar_capture_mode_name_container);	
			m_CaptureModeNameTextView = (TextView)m_CaptureModeNameContainer.findViewById(R.id.capture_bar_capture_mode_name);

			ViewGroup.MarginLayoutParams captureModeNamelayoutParams = (ViewGroup.MarginLayoutParams)m_CaptureModeNameTextView.getLayoutParams();
			// The field m_Margin_M2 is read here as it currently stands. It is not set by the
			// layout methods shown.
			captureModeNamelayoutParams.bottomMargin = m_Margin_M2;
			m_CaptureModeNameTextView.requestLayout();
			updateCaptureModeNameContainer();
			rotateCaptureModeNameContainer(UIRotation.Portrait);
		}
	}
	
	private void configPrimaryButtonLayout()
	{
		if (null != m_CaptureBar)
		{
			m_PrimaryButtonContainer = (RelativeLayout)m_CaptureBar.findViewById(R.id.capture_bar_primary_button_container);
			m_PrimaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_primary_button);
			LOG.V(TAG, "updateCaptureButtonFunctions() - update primary button location");
			int margin_Magin_M2;
			// This local margin only sets the container's left padding. The field m_Margin_M2 is
			// what the later margin sums use.
			if(isCenterCaptureButtons())
				margin_Magin_M2 = getResources().getDimensionPixelSize(R.dimen.capture_bar_primary_button_margin_bottom_2);
			else
				margin_Magin_M2 = getResources().getDimensionPixelSize(R.dimen.capture_bar_primary_button_margin_bottom_1);		
			m_PrimaryButtonContainer.setPadding(margin_Magin_M2, 0, 0, 0);		
			m_PrimaryButtonContainer.requestLayout();
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable tempDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
			// Half of the space between the button width and the base drawable width is taken off
			// the bottom margin. For example, a width of 200, a drawable of 160, spacing of 10, a
			// text height of 30 and M2 of 0 give 50 - 40/2 = 30.
			int padding_width = (this.getDimension(R.dimen.capture_bar_primary_button_width) - tempDrawable.getIntrinsicWidth());
            int rightMargin = this.getDimension(R.dimen.spacing) * 2 + calculateCaptureNameTextHeight() + m_Margin_M2;
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_PrimaryButton.getLayoutParams();
			marginLayoutParams.bottomMargin = rightMargin - padding_width/2;
			m_PrimaryButton.requestLayout();
			
			// circular progress bar shares the primary button's layout
			m_ProgressBar = (ProgressBar)m_CaptureBar.findViewById(R.id.circularProgressbar);
			// The progress bar receives the same LayoutParams object as the primary button, so a
			// later edit to one set of margins moves both views.
			m_ProgressBar.setLayoutParams(marginLayoutParams);
            m_ProgressBar.requestLayout();
		}
	}
	
	private void configTopSecondaryButtonLayout()
    {
        if (null != m_CaptureBar)
        {
            HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_record_base);
			Drawable TopSecondaryButtonDrawable = cameraActivity.getResources().getDrawable(DRAWABLE_ID_BACKGROUND);
			          
			m_TopSecondaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_top_secondary_button);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_TopSecondaryButton.getLayoutParams();
			
			int bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + m_Margin_M2;
			// The margin is half the screen height left outside the primary drawable, minus the
			// gap, the drawable height and half the button's extra height. For example, 1920 and
			// 200 give 860. Subtracting 40, 100 and (120-100)/2 = 10 leaves 710. Integer division
			// truncates.
			int rightMargin = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - this.getDimension(R.dimen.capture_bar_margin_between_primary_and_secondary) - TopSecondaryButtonDrawable.getIntrinsicHeight() 
					- (this.getDimension(R.dimen.capture_bar_secondary_button_height) - TopSecondaryButtonDrawable.getIntrinsicHeight()) / 2;
			marginLayoutParams.bottomMargin = bottomMargin;
			marginLayoutParams.rightMargin = rightMargin;
			m_TopSecondaryButton.requestLayout();
        }
    }
	
    private void configBottomSecondaryButtonLayout()
    {
        if (null != m_CaptureBar)
        {
            HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_record_base);
			Drawable m_BottomSecondaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_stroke_small);
			
			m_BottomSecondaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_bottom_secondary_button);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_BottomSecondaryButton.getLayoutParams();
			
			int bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + m_Margin_M2;
			// Mirrors the top secondary calculation, but uses the stroke drawable and sets the
			// left margin.
			int leftMargin = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - this.getDimension(R.dimen.capture_bar_margin_between_primary_and_secondary) - m_BottomSecondaryButtonDrawable.getIntrinsicHeight() 
					- (this.getDimension(R.dimen.capture_bar_secondary_button_height) - m_BottomSecondaryButtonDrawable.getIntrinsicHeight()) / 2;
			marginLayoutParams.bottomMargin = bottomMargin;
			marginLayoutParams.leftMargin = leftMargin;
			m_BottomSecondaryButton.requestLayout();
        }
    }

	private void configSensorSwitchButton()
	{
		if (null != m_CaptureBar)
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable SensorSwitchButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable PhotoVideoModeSwitchButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_icon_btn_camera);

			int MarginSensorToSwitch = this.getDimension(R.dimen.margin_xs) * 3;
			// The room outside the primary button, after the margin and both icons, is halved to
			// give the spacing between the switch icons. For example, (1920-200)/2 - 24 - 60 - 60
			// = 716, so the spacing is 358.
			int dis_outside_primary = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - MarginSensorToSwitch - SensorSwitchButtonDrawable.getIntrinsicHeight() - PhotoVideoModeSwitchButtonDrawable.getIntrinsicHeight();
			int distance_between_switch_mode = dis_outside_primary / 2;
			// Centers the switch icon's expand area against the primary base drawable's width.
			int icon_padding_expand_area = ((PrimaryButtonDrawable.getIntrinsicWidth() -SensorSwitchButtonDrawable.getIntrinsicWidth()) / 2);

			m_CameraSwitchButtonContainer = (RelativeLayout)m_CaptureBar.findViewById(R.id.camera_sensor_switch_button_container);		
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_CameraSwitchButtonContainer.getLayoutParams();
			params.leftMargin = MarginSensorToSwitch;
			params.bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + icon_padding_expand_area + m_Margin_M2;
			m_CameraSwitchButtonContainer.requestLayout();

			// This view is looked up on the activity, not inside the capture bar.
			m_CameraSwitchButton = (ImageView)cameraActivity.findViewById(R.id.camera_sensor_switch_button);
			m_CameraSwitchButton.setOnTouchListener(mCameraSensorSwitchButtonlistener);

			m_CameraSwitchButtonExpandTouchArea = (RelativeLayout)m_CaptureBar.findViewById(R.id.camera_sensor_switch_button_expand_area);

			// Top and bottom padding each take half the difference between the primary button
			// width and the icon width.
			int param_bottom = ((this.getDimension(R.dimen.capture_bar_primary_button_width) -SensorSwitchButtonDrawable.getIntrinsicWidth()) / 2);
			int param_top = param_bottom;
			int param_left = MarginSensorToSwitch;
			// The right padding takes half of the spacing, so the touch area stops midway toward
			// the next icon.
			int param_right = distance_between_switch_mode / 2;

			
			RelativeLayout.LayoutParams FunctionIconExpandTouchAreaParams = (RelativeLayout.LayoutParams)m_CameraSwitchButtonExpandTouchArea.getLayoutParams();
			// The height is built from the icon's width and the width from its height, each plus
			// its padding.
			FunctionIconExpandTouchAreaParams.height = SensorSwitchButtonDrawable.getIntrinsicWidth() + param_bottom + param_top;
			FunctionIconExpandTouchAreaParams.width = SensorSwitchButtonDrawable.getIntrinsicHeight() + param_left+ param_right;
			FunctionIconExpandTouchAreaParams.leftMargin = 0;

			
			// Offsets the touch area so it is vertically centered on the primary base drawable.
			FunctionIconExpandTouchAreaParams.bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + (PrimaryButtonDrawable.getIntrinsicWidth() - FunctionIconExpandTouchAreaParams.height)/2 + m_Margin_M2;
			m_CameraSwitchButtonExpandTouchArea.requestLayout();

			// Configuring always shows the switch button and its touch area. Hiding during
			// recording is left to updateIconState().
			showUI(m_CameraSwitchButton, true, false);
			m_CameraSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
		}
	}
}
