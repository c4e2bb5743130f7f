/*
 * A widget row that lets the user pick one of nine levels, 0 to 8, for brightness, contrast,
 * saturation or sharpness, chosen by a type code from -1 to 2 passed to initialize. initialize
 * must run first: it builds or reuses the layout, binds the title and the backing setting, reads
 * the stored value into m_Level and wires the buttons and the seek bar. Every committed change
 * goes through onLevelChanged. It maps the level to a float in -1..1, stores it in the camera
 * settings, applies it through the image settings controller, moves the bar and notifies the level
 * listener.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.property.Property;
import com.htc.lib1.cc.widget.HtcIconButton;

public class ImagePropertyItem extends LinearLayout
{
	final String TAG = "ImagePropertyItem";
	/** 0~8 -> -1~1 */
	int m_Level;
	private TextView m_Title;
	SeekBar m_ControlBar;
	private int m_TypeValue;
	private HtcIconButton m_MinusBtn;
	private HtcIconButton m_PlusBtn;
	private SeekBarBaseDrawable m_seekBarBaseDrawable;
	private Context m_Context;
	private final int m_degree_background_length;
	private final int m_mid_indicator_width;
	private final int m_distance_between_mid_and_mid_indicator;
	private IImageSettingsController mImageSettingsController;
	private Property<Float> mValueProperty;
	
	public ImagePropertyItem(Context context) {
		super(context);
		m_Context = context;
		Resources res = m_Context.getResources();
		// Usable track length is the background width minus the thumb width, e.g. 340 px minus 20
		// px gives 320 px.
		m_degree_background_length = res.getDimensionPixelSize(R.dimen.seekBar_degree_background_id)
				- res.getDimensionPixelSize(R.dimen.seekBar_thumb_id);
		m_mid_indicator_width = 0;
		// One of the eight intervals between the nine levels; with a 320 px track each step is 40
		// px.
		m_distance_between_mid_and_mid_indicator = m_degree_background_length / 8;
	}
	
	public void initialize(int typeValue, CameraThread cameraThread) {
		m_TypeValue = typeValue;
		// The controller can be null, so each set*Value method checks it before applying.
		mImageSettingsController = ((HTCCamera)m_Context).getComponentManager().getComponent(IImageSettingsController.class);
		LinearLayout rootView = null;
		// Inflating only when there are no children lets initialize run again without adding a
		// second copy of the layout.
		if (getChildCount() == 0) {
			rootView = (LinearLayout)LayoutInflater.from(m_Context).inflate(R.layout.image_property_item_layout, this);
		} else {
			rootView = (LinearLayout)getChildAt(0);
		}

		m_seekBarBaseDrawable = new SeekBarBaseDrawable(getResources());
		// Eight intervals on the drawable match the bar's max of 8, giving nine positions that
		// line up with the range of mapToLevel.
		m_seekBarBaseDrawable.setLevels(8);
		
		m_ControlBar = (SeekBar) rootView.findViewById(R.id.control_bar);
		if(null!=m_ControlBar){
			m_ControlBar.setMax(8);		
			m_ControlBar.setBackground(m_seekBarBaseDrawable);
		}
		View seekBarBackground = rootView.findViewById(R.id.progressBar_background);
		if (null!=m_ControlBar && null!=seekBarBackground) {
			seekBarBackground.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches on the background are forwarded to the seek bar as moves
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A DOWN is rewritten as a MOVE and sent once here, then sent again below;
						// other actions are forwarded once, unchanged.
						event.setAction(MotionEvent.ACTION_MOVE);
						m_ControlBar.dispatchTouchEvent(event);
					}
					return m_ControlBar.dispatchTouchEvent(event);
				}
			});
		}
		m_Title = (TextView) rootView.findViewById(R.id.title);
		CameraSettings settings = ((HTCCamera)m_Context).getProperty(HTCCamera.PROPERTY_SETTINGS);
		switch(m_TypeValue) {
			case -1:
				m_Title.setText(m_Context.getString(R.string.brightness_str));
				// Brightness has no Property field, so a null here tells updateLevel and
				// setBrightnessValue to use PROPERTY_BRIGHTNESS instead.
				mValueProperty = null;
				break;
				
			case 0:
				m_Title.setText(m_Context.getString(R.string.contrast_str));
				mValueProperty = settings.contrast;
				break;
				
			case 1:
				m_Title.setText(m_Context.getString(R.string.saturation_str));
				mValueProperty = settings.saturation;
				break;
				
			case 2:
				m_Title.setText(m_Context.getString(R.string.sharpness_str));
				mValueProperty = settings.sharpness;
				break;
				
			default:
				LOG.E(TAG, "initialize - Unknown value!!");
				// An unknown type returns before the buttons and the seek bar listener are wired.
				return;
		}

		m_MinusBtn = (HtcIconButton)rootView.findViewById(R.id.minusBtn);
		m_PlusBtn = (HtcIconButton)rootView.findViewById(R.id.plusBtn);
		m_MinusBtn.setContentDescription(getResources().getText(R.string.image_seekbar_decrease_btn_id));
		m_PlusBtn.setContentDescription(getResources().getText(R.string.image_seekbar_increase_btn_id));
		m_MinusBtn.setIconResource(R.drawable.seekbar_control_minus);
		m_PlusBtn.setIconResource(R.drawable.seekbar_control_plus);
		m_MinusBtn.setFocusable(false);
		m_PlusBtn.setFocusable(false);
		
		// The bar starts at the stored setting rather than at the midpoint.
		m_Level = updateLevel();
		setDegree(m_Level);
		initLevelPosition(rootView);
		m_MinusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseLevel();
				if (mOnButtonClickedListener != null) {
					mOnButtonClickedListener.onButtonClicked(ImagePropertyItem.this, v);
				}
			}
		});
		
		m_PlusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				increaseLevel();
				if (mOnButtonClickedListener != null) {
					mOnButtonClickedListener.onButtonClicked(ImagePropertyItem.this, v);
				}
			}
		});
		
		if (m_ControlBar != null) {
			m_ControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Settings are committed only here; onProgressChanged just tracks m_Level, so
					// a drag does not apply a value at every step.
					onLevelChanged();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					m_Level = progress;					
				}
			});
		}

	}
	
	/**
	 * The value is written first, then the bar is synced and the listener is told, so listeners
	 * see settings that already hold the new level.
	 */
	public void onLevelChanged() {
		switch(m_TypeValue) {
			case -1:
				setBrightnessValue();
				break;
			case 0:
				setContrastValue();
				break;
			case 1:
				setSaturationValue();
				break;
			case 2:
				setSharpnessValue();
				break;
			default:
				LOG.E(TAG, "onLevelChanged - Unknown TypeValue!!");
				break;
		}
		setDegree(m_Level);
		if (mOnLevelChangedListener != null) {
			mOnLevelChangedListener.onLevelChanged(this, m_Level);
		}
	}

	private void setBrightnessValue() {
		float value = mapFromLevel(m_Level);
		((HTCCamera)m_Context).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_BRIGHTNESS, value);
		// apply value
		ImageSettings settings = new ImageSettings((HTCCamera)m_Context);
		settings.brightness = value;
		if (mImageSettingsController != null) {
			mImageSettingsController.applyImageSettings(settings, true);
		}
	}
	
	private void setContrastValue() {
		float value = mapFromLevel(m_Level);
		// For types 0 to 2, initialize bound this to the matching settings property.
		mValueProperty.setValue(value);
		// apply value
		ImageSettings settings = new ImageSettings((HTCCamera)m_Context);
		settings.contrast = value;
		if (mImageSettingsController != null) {
			mImageSettingsController.applyImageSettings(settings, true);
		}
	}
	
	private void setSaturationValue() {
		float value = mapFromLevel(m_Level);
		mValueProperty.setValue(value);
		ImageSettings settings = new ImageSettings((HTCCamera)m_Context);
		settings.saturation = value;
		if (mImageSettingsController != null) {
			mImageSettingsController.applyImageSettings(settings, true);
		}
	}
	
	private void setSharpnessValue() {
		float value = mapFromLevel(m_Level);
		mValueProperty.setValue(value);
		ImageSettings settings = new ImageSettings((HTCCamera)m_Context);
		settings.sharpness = value;
		if (mImageSettingsController != null) {
			mImageSettingsController.applyImageSettings(settings, true);
		}
	}

	public final void setOnButtonClickedListener(OnButtonClickedListener listener) {
		mOnButtonClickedListener = listener;
	}
	OnButtonClickedListener mOnButtonClickedListener;

	public final void setOnLevelChangedListener(OnLevelChangedListener listener) {
		mOnLevelChangedListener = listener;
	}
	private OnLevelChangedListener mOnLevelChangedListener;
	
	final void increaseLevel() {
		// Raising past 8 puts the level back to 8 without calling onLevelChanged, so a press at
		// the top changes nothing and notifies nobody.
		m_Level++;
		if (m_Level > 8) {
			m_Level = 8;
		} else {
			onLevelChanged();
		}
	}
	
	final void decreaseLevel() {
		// Going below 0 puts the level back to 0 without calling onLevelChanged.
		m_Level--;
		if (m_Level < 0) {
			m_Level = 0;
		} else {
			onLevelChanged();
		}
	}
	
	/** 0~8 -> -1~1 */
	private int mapToLevel(float value) {
		// The value is clamped to -1..1. Negatives map to 0..4 and the rest to 4..8, rounded half
		// up: -0.3 gives 4*0.7+0.5=3.3, so level 3; 0.6 gives 2.4+0.5=2.9, so 2+4=6.
		if (value < -1) {
			value = -1;
		} else if (value > 1) {
			value = 1;
		}
		if (value < 0) {
			return (int)(4 * (1.0f + value) + 0.5f) + 0;
		} else {
			return (int)(value * 4 + 0.5f) + 4;
		}
	}
	/** 0~8 -> -1~1 */
	private float mapFromLevel(int level) {
		// Both branches come to level/4 - 1: level 2 gives -0.5, level 4 gives 0, level 8 gives 1.
		if (level < 4) {
			return (((float)(level + 0)) / 4) - 1;
		} else {
			return ((float)(level - 4)) / 4;
		}
	}

	/** 0~8 -> -1~1 */
	public int updateLevel() {
		// Brightness, which has no bound property, falls back to the settings' PROPERTY_BRIGHTNESS
		// entry.
		float valueOfSettingsAfter = mValueProperty != null
										? mValueProperty.getValue()
										: (((HTCCamera)m_Context).getProperty(HTCCamera.PROPERTY_SETTINGS)).getProperty(CameraSettings.PROPERTY_BRIGHTNESS);
		return mapToLevel(valueOfSettingsAfter);
	}

	public void setDegree(int degree) {
		// This relies on m_ControlBar, which is set only by initialize.
		m_ControlBar.setProgress(degree);
	}
	
	private void initLevelPosition(LinearLayout RootView) {
		TextView level0 = (TextView) RootView.findViewById(R.id.option0);
		TextView level4 = (TextView) RootView.findViewById(R.id.option4);
		TextView level8 = (TextView) RootView.findViewById(R.id.option8);	
		
		// Measuring with UNSPECIFIED gives the labels a measured width before any layout pass. The
		// low label sits two steps in; the high label is centred six steps in by subtracting half
		// its width.
		level0.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		((RelativeLayout.LayoutParams) level0.getLayoutParams()).leftMargin = 2*m_distance_between_mid_and_mid_indicator;
		level8.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		((RelativeLayout.LayoutParams) level8.getLayoutParams()).leftMargin = 6*m_distance_between_mid_and_mid_indicator-level8.getMeasuredWidth()/2;
	}
}
