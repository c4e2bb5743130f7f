package com.htc.camera2.component;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.htc.camera2.CameraMode;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.ui.IViewfinder;

/**
 * The view class for capture bar.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton 
{
	private View 								m_CaptureBar;
	private ICaptureModeManager					m_CaptureModeManager;

	private int									mRecordingTimeTextHeight;

	private AnimatorSet							m_FlipAnimatorSet;
	private RotateRelativeLayout				m_RecordingTimerContainer;
	private TextView							m_RecordingTimerTextView;
	private RelativeLayout						m_CameraSwitchButtonExpandTouchArea;
	private RelativeLayout						m_PhotoVideoModeSwitchButtonExpandTouchArea;
	private RelativeLayout						m_BackHomeButtonExpandTouchArea;

	private ImageView							m_CameraSwitchButton;
	private RelativeLayout						m_PhotoVideoModeSwitchButtonContainer;
	private ImageView							m_PhotoVideoModeSwitchButton;

	private RelativeLayout						m_BackHomeButtonContainer;
	private ImageView							m_BackHomeButton;
	private static ImageView					m_LocalGuideButton;

	private AnimationDrawable                   mSwitchPhotoToVideoAnimation;
	private AnimationDrawable                   mSwitchVideoToPhotoAnimation;
	private View								mCameraSwitchBufferBlackFullView;
	private ImageView							mFakePreviewFlipAnimationView;
	private RelativeLayout						mFakePreviewFlipAnimationViewBound;
	private Drawable                        	mFakePreviewDrawable;
	private ImageView                           mPhotoVideoSwitchAnimationView;
	private int m_Margin_M2 = 0;

	private boolean								m_hasSetSensorSwitchButtonTouchDelegate = false;
	private boolean								m_hasSetPhotoVideoModeSwitchButtonTouchDelegate = false;
	private boolean								m_hasSetBackHomeButtonTouchDelegate = false;

	/**
	 * Volatile so a change is visible to other threads without locking.
	 */
	private		volatile		boolean			m_IsShowingPreviewFlipAnimation = false;

	private void configLocalGuideButton()
	{
		// Each config method does nothing until the capture bar view exists.
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_default_gallery);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_local_guide_recognize);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;

			// Lifts the icon above the mode name text and two spacings, then centres it on the
			// base button. For example, 40 + 16 + (200 - 100) / 2 = 106, plus m_Margin_M2.
			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			// Half the gap left beside the base button after the spacing and both icons. For
			// example, (1920 - 200) / 2 - 30 - 100 - 100 = 630, then / 2 = 315. Integer division
			// truncates, and a crowded screen gives a negative value.
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_LocalGuideButton = (ImageView) m_CaptureBar.findViewById(R.id.local_guide_button);
			m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
			LOG.V(this.TAG, "isLocalGuide == "
					+ String.valueOf(this.getCameraActivity().isLocalGuide
							.getValue()));
			// Visible only when local guide is on and the current capture mode is camera capture.
			// Otherwise it is GONE.
			if (this.getCameraActivity().isLocalGuide.getValue().booleanValue()
					&& this.isCameraCaptureMode())
			{
				m_LocalGuideButton.setVisibility(View.VISIBLE);
			} else {
				m_LocalGuideButton.setVisibility(View.GONE);
			}

			m_LocalGuideButton.setOnTouchListener(this.mLocalGuideButtonListener);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_LocalGuideButton.getLayoutParams();
			layoutParms.rightMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton;
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;
			m_LocalGuideButton.requestLayout();
		}
	}

	private void configPhotoVideoModeSwitchButton()
	{
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_camera);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;
			
			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_PhotoVideoModeSwitchButtonContainer = (RelativeLayout) m_CaptureBar.findViewById(R.id.capture_bar_photo_video_mode_switch_button_container);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_PhotoVideoModeSwitchButtonContainer.getLayoutParams();
			layoutParms.leftMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton;
			
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;

			m_PhotoVideoModeSwitchButtonContainer.requestLayout();

			m_PhotoVideoModeSwitchButton = (ImageView) m_CaptureBar.findViewById(R.id.photo_video_mode_switch_button);
			m_PhotoVideoModeSwitchButton.setOnTouchListener(this.mPhotoVideoModeSwitchButtonlistener);

			// The button shows the mode it switches to: Photo mode gets the camcorder icon.
			if (camera.cameraMode.getValue() == CameraMode.Photo)
			{
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camcorder);
			}
			else
			{
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camera);
			}

			// Pads the icon out to the primary button width on each side. For example, (150 - 100)
			// / 2 = 25, so the area is 100 + 25 + 25 = 150 tall.
			int side_padding = (getDimension(R.dimen.capture_bar_primary_button_width) - pvButton.getIntrinsicWidth()) / 2;
			int top_padding = side_padding;
			int right_padding = spaceTopCameraButton / 2;
			int buttom_padding = spaceTopCameraButton / 2;

			m_PhotoVideoModeSwitchButtonExpandTouchArea = (RelativeLayout) m_CaptureBar.findViewById(R.id.photo_video_mode_switch_button_expand_area);

			RelativeLayout.LayoutParams expandLayoutParms = (RelativeLayout.LayoutParams) m_PhotoVideoModeSwitchButtonExpandTouchArea.getLayoutParams();
			expandLayoutParms.height = pvButton.getIntrinsicWidth() + top_padding + side_padding;
			expandLayoutParms.width = pvButton.getIntrinsicHeight() + right_padding + buttom_padding;
			// Starts half a gap before the container's left margin, and the width below adds a
			// whole gap, so the touch area stays centred on the button.
			expandLayoutParms.leftMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton / 2;
			// Same formula as the container's bottom margin but with the expand height, so the
			// larger area keeps the button's centre line.
			expandLayoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - expandLayoutParms.height) / 2) + m_Margin_M2;
			m_PhotoVideoModeSwitchButtonExpandTouchArea.requestLayout();

			if (!this.getCameraActivity().isServiceMode())
			{
				this.showUI(m_PhotoVideoModeSwitchButton, true, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
			else
			{
				this.showUI(m_PhotoVideoModeSwitchButton, false, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.GONE);
			}

			mCameraSwitchBufferBlackFullView = camera.findViewById(R.id.camera_switch_buffer_black_full_view);
			mFakePreviewFlipAnimationView = (ImageView)camera.findViewById(R.id.fake_preview_flip_animation_view);
			mFakePreviewFlipAnimationViewBound = (RelativeLayout)camera.findViewById(R.id.fake_preview_flip_animation_bound);

			mFakePreviewDrawable = camera.getDrawable(R.drawable.camera_flip_effect);

			mPhotoVideoSwitchAnimationView = (ImageView)camera.findViewById(R.id.photo_video_mode_switch_animation_view);

			mSwitchPhotoToVideoAnimation = (AnimationDrawable)camera.getPreLoader().takeDrawable(R.drawable.switch_photo_to_video_animation);
			mSwitchVideoToPhotoAnimation = (AnimationDrawable)camera.getPreLoader().takeDrawable(R.drawable.switch_video_to_photo_animation);
		}
	}

	private void configBackHomeButton()
	{
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_camera);
			Drawable flButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_back);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;

			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_BackHomeButtonContainer = (RelativeLayout) m_CaptureBar.findViewById(R.id.back_home_button_container);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_BackHomeButtonContainer.getLayoutParams();
			// Places the back button in the middle of the gap between the thumbnail and the base
			// button, using the same half-gap rule as the other side buttons.
			layoutParms.rightMargin = getDimension(R.dimen.thumbnail_height) + spaceCameraButton + (DisplayDevice.SCREEN_HEIGHT/2 - gbButton.getIntrinsicHeight()/2 - spaceCameraButton -getDimension(R.dimen.thumbnail_height) - flButton.getIntrinsicHeight())/2;
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;
			m_BackHomeButtonContainer.requestLayout();

			m_BackHomeButton = (ImageView) m_CaptureBar.findViewById(R.id.back_home_button);
			m_BackHomeButton.setOnTouchListener(this.mBackHomeButtonlistener);

			int side_padding = (getDimension(R.dimen.capture_bar_primary_button_width) - flButton.getIntrinsicWidth()) / 2;
			int top_padding = side_padding;
			int right_padding = spaceTopCameraButton / 2;
			int buttom_padding = spaceTopCameraButton / 2;

			m_BackHomeButtonExpandTouchArea = (RelativeLayout) m_CaptureBar.findViewById(R.id.back_home_button_expand_area);

			RelativeLayout.LayoutParams expandLayoutParms = (RelativeLayout.LayoutParams) m_BackHomeButtonExpandTouchArea.getLayoutParams();
			expandLayoutParms.height = flButton.getIntrinsicWidth() + top_padding + side_padding;
			expandLayoutParms.width = flButton.getIntrinsicHeight() + right_padding + buttom_padding;
			expandLayoutParms.leftMargin = (DisplayDevice.SCREEN_HEIGHT + getDimension(R.dimen.capture_bar_primary_button_width)) / 2;
			expandLayoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - expandLayoutParms.height) / 2) + m_Margin_M2;
			m_BackHomeButtonExpandTouchArea.requestLayout();

			// Offered only while the cover is closed and no recording is in progress. INVISIBLE
			// keeps its layout slot, so siblings anchored to it do not move.
			if (camera.isIceViewCoverClosed.getValue().booleanValue()
					&& camera.recordingState.equals(RecordingState.Ready))
			{
				this.showUI(m_BackHomeButton, true, false);
				m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
			else
			{
				this.showUI(m_BackHomeButton, false, false);
				m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void configRecordingTimerLayout()
	{
		if (m_CaptureBar != null)
		{
			HTCCamera camera = this.getCameraActivity();
			m_RecordingTimerContainer = (RotateRelativeLayout) m_CaptureBar.findViewById(R.id.capture_bar_recording_timer_container);
			m_RecordingTimerTextView = (TextView) m_RecordingTimerContainer.findViewById(R.id.capture_bar_recording_timer_text);
			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_RecordingTimerContainer.getLayoutParams();
			// Puts the timer above the base button: name text, spacing, the button height and a
			// large margin on each side.
			layoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + m_Margin_M2 + gbButton.getIntrinsicHeight() + getDimension(R.dimen.margin_l) * 2);

			m_RecordingTimerContainer.requestLayout();
		}
	}

	/**
	 * Set the touch delegate for sensor switch button, covering its whole expanded touch area.
	 */
	private void setSensorSwitchButtonTouchDelegate()
	{
		if ( !m_hasSetSensorSwitchButtonTouchDelegate )
		{
			final View expandView = m_CameraSwitchButtonExpandTouchArea;
			final View originView = m_CameraSwitchButton;
			View parentView = (View) originView.getParent();
			// Posted to the parent so the hit rect is read after the pending layout pass. Reading
			// it inline would usually see an empty rect.
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					// An all-zero hit rect means the button has not been laid out yet. Returning
					// here leaves the flag false, so the next call posts again instead of giving
					// up.
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "SensorSwitchButton is not ready yet");
						return;
					}
					
					// TouchDelegate bounds are in the coordinates of the view that owns the
					// delegate, so the whole expand area is covered from its own origin.
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetSensorSwitchButtonTouchDelegate = true;
				}
			});
		}
	}
	
	/**
	 * Set the touch delegate for photo video mode switch button, covering its whole expanded touch area.
	 */
	private void setPhotoVideoModeSwitchButtonTouchDelegate()
	{
		if ( !m_hasSetPhotoVideoModeSwitchButtonTouchDelegate )
		{
			final View expandView = m_PhotoVideoModeSwitchButtonExpandTouchArea;
			final View originView = m_PhotoVideoModeSwitchButton;
			View parentView = (View) originView.getParent();
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					// Same readiness check as the sensor switch: the flag is set only after a
					// delegate is installed.
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "PhotoVideoModeSwitchButton is not ready yet");
						return;
					}
					
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetPhotoVideoModeSwitchButtonTouchDelegate = true;
				}
			});
		}
	}
	
	/**
	 * Set the touch delegate for back home button, covering its whole expanded touch area.
	 */
	private void setBackHomeButtonTouchDelegate()
	{
		if ( !m_hasSetBackHomeButtonTouchDelegate )
		{
			final View expandView = m_BackHomeButtonExpandTouchArea;
			final View originView = m_BackHomeButton;
			View parentView = (View) originView.getParent();
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					// Same readiness check: the delegate is installed only once the back button
					// has a non-empty hit rect.
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "PhotoVideoModeSwitchButton is not ready yet");
						return;
					}
					
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetBackHomeButtonTouchDelegate = true;
				}
			});
		}
		
	}
	
	private int calculateCaptureNameTextHeight()
	{
		return m_CaptureModeManager.getMaxCaptureModeNameTextHeight();
	}
	
	private void lockImageButton(ImageView v)
	{
		ColorMatrix matrix = new ColorMatrix();
		// Zero saturation greys the icon. unlockImageButton must undo the filter, the alpha and
		// the disabled state together.
		matrix.setSaturation(0);  
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
		v.setColorFilter(cf);  
		// setAlpha(int) takes 0 to 255, so 128 is about half opacity.
		v.setAlpha(128);   // Make the image more transparent
		v.setEnabled(false);
	}
	
	private void unlockImageButton(ImageView v)
	{
		v.setColorFilter(null);
        v.setAlpha(255);
        v.setEnabled(true);
	}

	@Override
	public int getRecordingTimeStringHeight()
	{
		int outHeight = 0;
		// Zero means not measured yet. If a measurement itself yields zero, it is repeated on
		// every call.
		if(0 != mRecordingTimeTextHeight){
			outHeight = mRecordingTimeTextHeight;
		}else{
			String recordingTime = "00:00";
			Paint textPaint = new Paint();
			Rect bounds = new Rect();
			// This TextView is never shown. It only resolves the size, colour and typeface of the
			// text style so the Paint can measure with them.
			TextView tv = new TextView(getCameraActivity());
			tv.setTextAppearance(getCameraActivity(),R.style.fixed_camera_22);
			textPaint.setColor(tv.getCurrentTextColor());
			textPaint.setTextSize(tv.getTextSize());
			textPaint.setTypeface(tv.getTypeface());
			textPaint.getTextBounds(recordingTime, 0, recordingTime.length(), bounds);
			mRecordingTimeTextHeight = bounds.height();
			outHeight = mRecordingTimeTextHeight;
		}
		return outHeight;
	}

	private boolean setupFakePreviewFlipAnimation(Bitmap.Config bitmapConfig)
	{
		IViewfinder viewfinder = this.getUIComponent(IViewfinder.class);
		Rect previewBounds = viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		// Sizes the flip view to the preview before setup. If setup fails, the flag stays false
		// and no animation starts.
		this.updatePreviewFlipAnimationBound(previewBounds);
		if (!this.setupPreviewFlipAnimation(mFakePreviewFlipAnimationView))
			return false;

		// Set before the animator starts, so nothing sees the animation running while the flag is
		// still false.
		m_IsShowingPreviewFlipAnimation = true;
		this.resetPreviewFlipAnimation();
		m_FlipAnimatorSet.start();
		return true;
	}

	private void updatePreviewFlipAnimationBound(Rect bounds)
	{
		// Without a view or preview bounds, the layout is left as it was.
		if (mFakePreviewFlipAnimationView == null || bounds == null)
		{
			return;
		}
		float scale = this.getCameraActivity().getResources().getDisplayMetrics().density;
		// Scaling by density keeps the 3D flip's perspective the same on screens of different
		// density.
		mFakePreviewFlipAnimationView.setCameraDistance(8000 * scale);
		// CENTER_CROP fills the preview-sized view without stretching the image.
		mFakePreviewFlipAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mFakePreviewFlipAnimationViewBound.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Margins from the top-left align the bound with the preview rect, and the view below
		// takes the preview's exact size.
		layoutParams.leftMargin = bounds.left;
		layoutParams.topMargin = bounds.top;
		mFakePreviewFlipAnimationViewBound.setLayoutParams(layoutParams);
		mFakePreviewFlipAnimationView.getLayoutParams().width = bounds.right - bounds.left;
		mFakePreviewFlipAnimationView.getLayoutParams().height = bounds.bottom - bounds.top;

		mFakePreviewFlipAnimationViewBound.requestLayout();

	}
}
