/*
 * Provides a horizontal camera seek bar whose value runs from -1 up to a maximum, where -1 means a
 * "light on" state in which the thumb is hidden and the progress fill covers the whole track.
 * Setters supply the thumb, the nine-patch track, the fill drawable and either text or image
 * indicators. The first layout calls initUI, which computes the scroll, touch, thumb and indicator
 * rectangles and places the thumb from the current progress. Touches become progress steps through
 * setProgress, which updates the light state and notifies the listener; the thumb follows the
 * finger and snaps back to its step on release.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.ShadowTextDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The context must be an HTCCamera because the constructor casts it, and the thumb and background
 * must be set before the first layout, since resetBounds and initUI read both of them.
 */
public class SoundHorizontalSeekBar extends View {
	
	/**
	 * When there is no seek-bar data, or when an indicator title has no matching data title,
	 * updateIndicatorBounds falls back to Dispersed.
	 */
	public static enum AlignMode {
		Dispersed, // Dispersed in the seek bar
		MatchValue, // Match the value of the seek bar
	}
	
	/**
	 * onStartTrackingTouch fires on a down event inside the touch area, before the progress is
	 * updated. onProgressChanged fires on every accepted progress change, whether it comes from
	 * touch, from setProgress or from initUI. onStopTrackingTouch fires on up or cancel.
	 */
	public static interface OnSeekBarChangeListener {
		
		void onProgressChanged(SoundHorizontalSeekBar view, int progress);
		
		void onStartTrackingTouch(SoundHorizontalSeekBar view);
		
		void onStopTrackingTouch(SoundHorizontalSeekBar view);	
	}
	
	private static final Typeface DEFAULT_TYPEFACE;
	private static final float DEFAULT_TEXT_SIZE;
	private static final int DEFAULT_TEXT_COLOR;
	private boolean m_IsInitUI;
	private int m_MarginTop;
	private int m_ExtendAreaLength = -1;
	private int m_SwitchAreaLength = -1;
	private int m_IndicatorMargin;
	private int m_BackgroundLeftMargin;
	private Drawable m_ProgressIndicatorDrawable;
	private NinePatchDrawable m_Background;
	private Drawable m_Thumb;
	private RectF m_ThumbAreaBound;
	private RectF m_ScrollAreaBound;
	private RectF m_IndicatorAreaBound;
	private RectF m_TouchAreaBound;
	private OnSeekBarChangeListener m_OnSeekBarChangeListener;
	private AlignMode m_IndicatorAlignMode = AlignMode.Dispersed;
	private List<MModeData> m_SeekBarData;
	
	private boolean m_IsLightOn = true;
	private boolean m_IsLightOnEnabled = true;
	/**
	 * Only cleared in the shown code; when it is set, updateProgressFromTouch and
	 * updateThumbBoundsFromTouch take their switch-area branches instead of tracking x.
	 */
	private boolean m_IsTouchDownInSwitchArea;
	/**
	 * Divisor for the step width in drawing, touch and positioning; valid progress runs from -1 to
	 * this value.
	 */
	private int m_Max = 1;
	/**
	 * -1 is the light-on value: setProgressInternal turns the light on exactly when progress is
	 * -1, and draw then fills the whole track.
	 */
	private int m_Progress = -1;
	private int m_Rotation;
	private List<ShadowTextDrawable> m_IndicatorTextDrawables = new ArrayList<ShadowTextDrawable>();
	private List<Drawable> m_IndicatorDrawables = new ArrayList<Drawable>();
	private PointF m_CurrentTouch = new PointF();
	private HTCCamera m_CameraActivity;
	/**
	 * Horizontal distance between the finger and the thumb centre at touch down, subtracted from
	 * every later x so the thumb does not jump under the finger.
	 */
	private float m_TouchOffset = 0.0f;
	/**
	 * Set from the thumb's intrinsic height in setThumb; larger offsets at touch down are
	 * discarded.
	 */
	private float m_TouchOffsetThreshold;
	
	static {	
		// Reads the default size and colour from the shared style once, when the class loads; the
		// colour falls back to opaque white and the size to -1.
		Context context = CameraApplication.current();
		TypedArray typedArray = context.obtainStyledAttributes(R.style.fixed_camera_29, new int[] { 
			android.R.attr.textSize,
			android.R.attr.textColor,		
		});	
		DEFAULT_TEXT_COLOR = typedArray.getColor(1, 0xFFFFFFFF);
		DEFAULT_TEXT_SIZE = typedArray.getDimension(0, -1);
		typedArray.recycle();
		DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_29);
	}
	
	/*
	 * Constructor 
	 */
	
	public SoundHorizontalSeekBar(Context context) {
		this(context, null);
	}
	
	public SoundHorizontalSeekBar(Context context, AttributeSet attr) {
		super(context, attr);	
		m_CameraActivity = (HTCCamera) context;	
	}
	
	/*
	 * Override methods
	 */
	
	@Override
	public void draw(Canvas canvas) {
		// The fill is only drawn on top of the track, so a missing background also suppresses the
		// progress fill.
		if (m_Background != null) {
			m_Background.draw(canvas);
			
			//////////////////////////
			// Draw progress indicator
			//////////////////////////
			if (null != m_ProgressIndicatorDrawable) {
				Rect bounds = m_Background.getBounds();
				int height = bounds.height();
				int width = 0;
				if (m_Progress == -1) {
					width = bounds.width();
				} else {
					// The fill width is proportional to the step, for example a 300 px track with
					// progress 2 of max 4 gives 300*2/4 = 150 px; the integer multiplication is
					// done before the division.
					width = bounds.width() * m_Progress / m_Max;
				}
				
				// Progress 0 gives zero width, so no fill is drawn.
				if (width > 0 && height > 0) {
					int top = bounds.top;
					int left = bounds.left;					
					
					m_ProgressIndicatorDrawable.setBounds(new Rect(left, top, left + width, top + height));					
					m_ProgressIndicatorDrawable.draw(canvas);
				}
			}			
		}
				
		///////////////////////
		// Draw indicator text 
		///////////////////////
		for (ShadowTextDrawable shadowTxtDrawable : m_IndicatorTextDrawables) {
			
			int px = shadowTxtDrawable.getBounds().centerX();
		    int py = shadowTxtDrawable.getBounds().centerY();
		    // Each label is rotated about its own centre and then rotated back, so the canvas is
		    // unrotated again for the next drawable.
		    canvas.rotate(this.m_Rotation, px, py);
		    shadowTxtDrawable.draw(canvas);
		    canvas.rotate(-this.m_Rotation, px, py);	
		}
		
		///////////////////////////
		// Draw indicator drawable 
		///////////////////////////
		for (Drawable indicatorDrawable : m_IndicatorDrawables) {
			
			int px = indicatorDrawable.getBounds().centerX();
		    int py = indicatorDrawable.getBounds().centerY();
		    canvas.rotate(this.m_Rotation, px, py);
		    indicatorDrawable.draw(canvas);
		    canvas.rotate(-this.m_Rotation, px, py);	
		}
		
		// The thumb appears only while the light is off, that is while progress is not -1 or after
		// a touch down has switched the light off.
		if (m_Thumb != null && m_IsLightOn == false) {
			m_Thumb.draw(canvas);
		}		
	}
	
	public final boolean isLightOn() {
		return m_IsLightOn;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean isConsumeEvent = true;
		
		// A disabled bar still consumes events, so they do not pass to views behind it.
		if (this.isEnabled() == false) {
			return isConsumeEvent;
		}
		
		LOG.V("SoundHorizontalSeekBar", "onTouchEvent() - x:", event.getX(), ", y:", event.getY());
		
		m_CurrentTouch.set(event.getX(), event.getY());
		
		// After an up or cancel the offset is zero, so on a new down this leaves x raw. Move
		// events get the offset that was measured at down.
		applyTouchOffset();
		
		switch (event.getAction()) {	
		case MotionEvent.ACTION_DOWN:
			if (m_TouchAreaBound.contains(event.getX(), event.getY())) {
								
				// The offset is measured against the raw x and then applied, so the drag continues
				// from the thumb's current position rather than centring it on the finger.
				updateTouchOffset();
				applyTouchOffset();
				
				notifyStartTracking();		
				// Switches the light off first so that the thumb becomes visible before progress
				// and thumb bounds are computed from this touch.
				updateLightOnAndOff();
				updateProgressFromTouch();
				updateThumbBoundsFromTouch();	
			} else{
				// Returning false for a down outside the touch area means the rest of that gesture
				// is not delivered to this view.
				isConsumeEvent = false;
			}			
			break;
		case MotionEvent.ACTION_MOVE:
			updateProgressFromTouch();
			updateThumbBoundsFromTouch();			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:	
			// The offset is cleared, then the thumb jumps from the finger position to the exact
			// position of the rounded progress step.
			resetTouchOffset();
			updateThumbBoundsFromProgress();
			notifyStopTracking();						
			break;
		}
		return isConsumeEvent;
	}
	
	@Override
	protected void onLayout(boolean changed,int left, int top,int right,int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		// Runs only on the first layout because initUI is guarded by m_IsInitUI; later layout
		// changes do not recompute the areas.
		initUI();			
	}
	
	private void notifyProgressChanged() {
		if (null != m_OnSeekBarChangeListener) {
			m_OnSeekBarChangeListener.onProgressChanged(this, m_Progress);
		}
	}
	
	private void notifyStopTracking() {
		if (null != m_OnSeekBarChangeListener) {
			m_OnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}
	
	private void notifyStartTracking() {
		if (null != m_OnSeekBarChangeListener) {
			m_OnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}
	public int getProgress() {
		return m_Progress;
	}
	
	public int getMax() {
		return m_Max;
	}
	
	public Rect getThumbBounds() {
		return m_Thumb.getBounds();
	}
	
	/**
	 * Builds the scroll, touch, thumb and indicator rectangles from the view size, the margins and
	 * the current background bounds; the thumb and the background must already be set.
	 */
	private void resetBounds() {
		
		//////////////////
		// Reset UI area
		//////////////////

		float width = this.getWidth();
		float height = getHeight();
		float componentHeight = m_Thumb.getIntrinsicHeight();	
		Rect bounds = m_Background.getBounds();
		
		///////////////////////
		// Update scroll area
		///////////////////////
		float left = m_BackgroundLeftMargin;
		float top = m_MarginTop;
		float right = bounds.width() + m_BackgroundLeftMargin;
		// The scroll area starts below the top margin and spans the track width, offset by the
		// left margin.
		float bottom = height;
		m_ScrollAreaBound = new RectF(left, top, right, bottom);
		
		//////////////////////
		// Update touch area
		//////////////////////
		left = m_BackgroundLeftMargin;
		top = 0;
		right = width;
		// The touch area spans from the track's left edge to the view's right edge and extends 5
		// px below the view.
		bottom = height + 5;
		m_TouchAreaBound = new RectF(left, top, right, bottom);
		
		///////////////////////
		// Update thumb area
		///////////////////////
		int thumbInset = 0;
		if (null != m_Thumb) {
			// Insetting by a quarter of the thumb width on each side keeps the thumb centre off
			// the track ends.
			thumbInset = m_Thumb.getIntrinsicWidth() / 4;
		}
		left = m_ScrollAreaBound.left + thumbInset;
		// Centres the thumb vertically in the space below the margin, for example height 100,
		// margin 20 and thumb height 40 give top 20 + 40 - 20 = 40 and bottom 80.
		top = m_MarginTop + (height - m_MarginTop) / 2.0f - componentHeight / 2.0f;
		right = m_ScrollAreaBound.right - thumbInset;
		bottom = m_MarginTop + (height - m_MarginTop) / 2.0f + componentHeight / 2.0f;
		m_ThumbAreaBound = new RectF(left, top, right, bottom);
		
		//////////////////////////
		// Update indicator area
		//////////////////////////
		int textInset = 0;
		if (m_IndicatorTextDrawables.size() != 0) {
			for (ShadowTextDrawable textDrawable : m_IndicatorTextDrawables) {
				// Only the first label's height is used as the horizontal inset; the loop breaks
				// after one item.
				textInset = textDrawable.getIntrinsicHeight() / 2;
				break;
			}
			int fixedUIGap = getResources().getDimensionPixelSize(R.dimen.spacing);
			left = m_ScrollAreaBound.left + textInset;
			top = m_MarginTop;
			right = m_ScrollAreaBound.right - textInset;
			// Labels sit above the vertical middle, leaving two spacing units of gap; image
			// indicators below leave one margin unit instead.
			bottom = getHeight() / 2 - fixedUIGap * 2;
			m_IndicatorAreaBound = new RectF(left, top, right, bottom);
			
		} else if (m_IndicatorDrawables.size() != 0) {
			for (Drawable indicatorDrawable : m_IndicatorDrawables) {
				textInset = indicatorDrawable.getIntrinsicWidth() / 2;
				break;
			}
			int fixedUIGap = getResources().getDimensionPixelSize(R.dimen.margin_s);
			left = m_ScrollAreaBound.left + textInset;
			top = m_MarginTop;
			right = m_ScrollAreaBound.right - textInset;
			bottom = getHeight() / 2 - fixedUIGap;
			m_IndicatorAreaBound = new RectF(left, top, right, bottom);
		}

	}
	
	public void setThumb(Drawable drawable) {
		if (drawable != m_Thumb) {
			m_Thumb = drawable;
			// The touch-offset threshold is tied to the thumb height, so a down event farther than
			// one thumb height from the thumb is not treated as grabbing it.
			m_TouchOffsetThreshold = m_Thumb.getIntrinsicHeight();
			
			LOG.V("SoundHorizontalSeekBar", "setThumb() - Touch offset threshold:", m_TouchOffsetThreshold);
		}		
	}
	
	@Override
	public void setBackground(Drawable backgroud) {
		if (backgroud != m_Background) {
			// The cast requires a nine-patch; setBounds in initUI stretches it to its own width at
			// a new vertical position.
			m_Background = (NinePatchDrawable)backgroud;
		}	
	}
	
	public void setProgressIndicator(Drawable progressIndicator) {
		if (progressIndicator != m_ProgressIndicatorDrawable) {
			m_ProgressIndicatorDrawable = progressIndicator;
		}
	}
	
	public void setExtendAreaLength(int lenght) {
		this.m_ExtendAreaLength = lenght;
	}
	
	public void setSwitchAreaLenth(int lenght) {
		this.m_SwitchAreaLength = lenght;
	}
	
	public void setLightOn(boolean lightOn) {
		if (m_IsLightOn != lightOn) {
			m_IsLightOn = lightOn;
			invalidate();
		}
	}
	
	public void setLightOnEnabled(boolean enabled) {
		if (enabled != m_IsLightOnEnabled) {
			LOG.V("SoundHorizontalSeekBar", "setLightOnEnabled() - ", enabled);
			
			m_IsLightOnEnabled = enabled;
		}
	}
	
	public void setIndicatorAlignMode(AlignMode mode) {
		if (mode != null && m_IndicatorAlignMode != mode) {
			m_IndicatorAlignMode = mode;
			
			updateIndicatorBounds();
		}
	}
	
	public void setIndicatorDrawables(List<Drawable> indicatorDrawables) {
		if (indicatorDrawables != null) {
			// The entries are copied into the view's own list, so later changes to the caller's
			// list do not affect the indicators.
			m_IndicatorDrawables.clear();
			
			for (Drawable indicatorDrawable : indicatorDrawables) {
				m_IndicatorDrawables.add(indicatorDrawable);
			}
			
			// Before the first layout there is no indicator area yet, so initUI places them later.
			if (m_IsInitUI) {
				updateIndicatorBounds();
			}
		}
		
	}
	
	public void setIndicatorValues(List<String> indicatorValues) {	
		if (indicatorValues != null) {
			m_IndicatorTextDrawables.clear();

			// Delegate text view to create shadow text drawable
			TextView textView = new TextView(getContext());
			textView.setTextAppearance(getContext(), R.style.fixed_camera_29);
			int indicatorNum = indicatorValues.size();
			
			for (int i = 0; i < indicatorNum; ++i) {
					
				ShadowTextDrawable shadowTextDrawable = new ShadowTextDrawable(indicatorValues.get(i));	
				
				shadowTextDrawable.setTextSize(textView.getTextSize());
				shadowTextDrawable.setColor(textView.getCurrentTextColor());
				shadowTextDrawable.setTypeface(textView.getTypeface());
				shadowTextDrawable.setShadowStyle(textView.getShadowRadius(), 
						textView.getShadowDx(), 
						textView.getShadowDy(), 
						textView.getShadowColor());
				shadowTextDrawable.setShadow(true);
				shadowTextDrawable.setStroke(false);
				
				m_IndicatorTextDrawables.add(shadowTextDrawable);
			}
			
			if (m_IsInitUI) {
				updateIndicatorBounds();
			}
		}					
	}
	
	public void setIndicatorAreaMargin(int removeMarge) {
		m_IndicatorMargin = removeMarge;
	}
	
	public void setMarginTop(int margin) {
		m_MarginTop = margin;
	}
	
	public void setMax(int max) {
		if (max != m_Max) {
			m_Max = max;
			
			LOG.V("SoundHorizontalSeekBar", "setMax() - max:", max);
		}
	}
	
	public void setRotation(int rotation) {
		// Normalises angles from -360 upward into 0 to 359, so -90 becomes 270, which matches the
		// 90 and 270 cases in updateIndicatorBounds.
		rotation = (rotation + 360) % 360;
		m_Rotation = rotation;
		
		if (m_IsInitUI) {
    		updateIndicatorBounds();
    		this.invalidate();
    	}
	}
	
	public void setSeekBarData(List<MModeData> seekBarData) {
		if (seekBarData != null) {
			// The full list is kept for MatchValue alignment, while only the items flagged as
			// indicators become labels.
			m_SeekBarData = seekBarData;
			
			List<String> indicators = new ArrayList<String>();
			
			for (MModeData mModeData : seekBarData) {
				if (mModeData.isIndicator()) {
					indicators.add(mModeData.getTitle());
				}
			}
			
			setIndicatorValues(indicators);
		}
	}
	
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		m_OnSeekBarChangeListener = listener;
	}
	
	public void setProgress(int progress) {
		setProgress(progress, false, false);
	}
	
	public void setProgress(int progress, boolean sound) {
		setProgress(progress, sound, false);
	}
	
	public void setProgress(int progress, boolean sound, boolean animate) {
		setProgress(progress, sound, animate, false);
	}
	
	private void setProgress(int progress, boolean sound, boolean animate, boolean force) {
		// force lets initUI push the initial value through even when it equals the stored one,
		// since m_Progress starts at -1.
		if (progress != m_Progress || force == true) {
			LOG.V("SoundHorizontalSeekBar", "setProgress() - Progress:", progress, ", sound:", sound, ", smooth:", animate);
			
			// Clamps the value to -1..m_Max; when light-on is disabled, -1 maps to the maximum, so
			// the light-on state cannot be reached.
			if (progress > m_Max) {
				progress = m_Max;
			}		
			if (progress < -1) {
				progress = -1;
			}
			if (m_IsLightOnEnabled == false && progress == -1) {
				progress = m_Max;
			}
			
			setProgressInternal(progress);		
			updateThumbBoundsFromProgress();	
		} else {
			LOG.W("SoundHorizontalSeekBar", "setProgress() - Same progress:(" + progress + "," + m_Progress +")");
		}
	}
	
	private void setProgressInternal(int progress) {
		LOG.V("SoundHorizontalSeekBar", "setProgressInternal() - Progress:", progress);
		
		m_Progress = progress;
		// This is the only place that ties the light state to progress; a value of -1 turns the
		// light on, and any other value turns it off and shows the thumb.
		setLightOn(m_Progress == -1);
		notifyProgressChanged();			
	}
	
	private void applyTouchOffset() {
		if (m_IsInitUI) {
			// Only x is shifted; y is used only for the touch-area hit test, which reads the raw
			// event coordinates.
			m_CurrentTouch.set(m_CurrentTouch.x - m_TouchOffset, m_CurrentTouch.y);
			
			LOG.V("SoundHorizontalSeekBar", "applyTouchOffset() - x:", m_CurrentTouch.x, ", y:", m_CurrentTouch.y);
		}
	}
	
	private void resetTouchOffset() {
		m_TouchOffset = 0;
	}
	
	private float getPositionFromProgress() {
		/*
		 * Get appropriate position from progress.
		 * position = thumb area left + current region length
		 */

		float areaWidth = m_ThumbAreaBound.width();
		// Each step spans the width divided by max, for example a thumb area starting at 20 with
		// width 200 and max 4 gives 50 px steps, so progress 3 maps to 20 + 150 = 170.
		float regionLength = areaWidth / (float)m_Max;	
		
		LOG.V("SoundHorizontalSeekBar", "getPositionFromProgress() - width:", areaWidth, " step:", regionLength);
		
		return m_ThumbAreaBound.left + m_Progress * regionLength;
	}
	
	private void initUI() {
		if (false == m_IsInitUI) {		
			LOG.V("SoundHorizontalSeekBar", "initUI()");
			
			//////////////////////////////////////
			// Pre-process for indicator and thumb
			//////////////////////////////////////
			m_IsInitUI = true;
			// resetBounds reads the background bounds as they were set before this point; they are
			// re-centred only afterwards.
			resetBounds();
			updateIndicatorBounds();	
			setProgress(m_Progress, false, false, true);
			
			///////////////////////////////////
			// Center align of the progress bar
			///////////////////////////////////
			Rect bounds = m_Background.getBounds();
			int left = m_BackgroundLeftMargin;
			// Centres the track vertically in the view and keeps its width, moving its left edge
			// to the configured left margin.
			int top = (getHeight() - bounds.height()) / 2;
			int right = left + bounds.width();
			int bottom = top + bounds.height();
			m_Background.setBounds(new Rect(left, top, right, bottom));
			
			LOG.V("SoundHorizontalSeekBar", "initUI() - Gravity:center, background:(", left, ",", 
					top, ",", right, ",", bottom, ")");
		}
	}
	
	private void updateLightOnAndOff() {
		m_IsTouchDownInSwitchArea = false;
		setLightOn(false);
	}
	
	private void updateIndicatorBounds() {
		if (m_IsInitUI) {
			//////////////////////////////////////
			// Process for indicator text drawable
			//////////////////////////////////////
			int indicatorNum = m_IndicatorTextDrawables.size();
			if (indicatorNum != 0) {
				AlignMode alignMode = m_IndicatorAlignMode;
				float areaWidth;
				float regionLength;
				float position;
								
				if (m_SeekBarData == null) {
					alignMode = AlignMode.Dispersed;
				}
				
				areaWidth = m_IndicatorAreaBound.width();
				// Dispersed spacing divides the area evenly, for example 4 labels over 300 px
				// gives 100 px gaps at offsets 0, 100, 200 and 300; a single label sits at the
				// left edge.
				regionLength = indicatorNum > 1 ? areaWidth / (indicatorNum - 1) : 0;
				
				List<String> dataTitles = new ArrayList<String>();
				List<String> indicatorTitles = new ArrayList<String>();
				
				// In "MatchValue" mode each indicator is placed at the position of the data item
				// with the same title; if any indicator has no matching data item, fall back to
				// dispersed placement.
				if (alignMode == AlignMode.MatchValue) {
					boolean canAlignInIndicator = true; 
					
					for (MModeData mModeData : m_SeekBarData) {
						dataTitles.add(mModeData.getTitle());
					}
					
					for (int i = 0; i < indicatorNum; ++i) {
						String title = m_IndicatorTextDrawables.get(i).getText();
						int index = dataTitles.indexOf(title);
						
						if (index < 0) {
							canAlignInIndicator = false;
							
							LOG.W("SoundHorizontalSeekBar", "updateIndicatorBounds() - Cannot match indicator and value");
							
							break;
						} else {
							indicatorTitles.add(title);
						}
					}
					if (canAlignInIndicator) { 
						// Matched labels are spaced by data item rather than by label, for example
						// 7 data items over 300 px gives 50 px steps, so a label matching item 3
						// sits at left + 150.
						regionLength = m_SeekBarData.size() > 1 ? areaWidth / (m_SeekBarData.size() - 1) : 0;
					} else {
						alignMode = AlignMode.Dispersed;
					}
				}
				
				for (int i = 0; i < indicatorNum; ++i) {
					int index = i;
					if (alignMode == AlignMode.MatchValue) {
						// A title that appears more than once resolves to its first data index.
						index = dataTitles.indexOf(indicatorTitles.get(i));					
					}			
					
					position = m_IndicatorAreaBound.left + index * regionLength;
					float indicatorWidth = m_IndicatorTextDrawables.get(i).getIntrinsicWidth();	
					float indicatorHeight = m_IndicatorTextDrawables.get(i).getIntrinsicHeight();
					
					// Each label is centred horizontally on its position and rests on the bottom
					// of the indicator area.
					Rect indicatorBound = new Rect(
							(int)(position - indicatorWidth / 2.0f),
							(int)(m_IndicatorAreaBound.bottom - indicatorHeight),	
							(int)(indicatorWidth / 2.0f + position),
							(int)m_IndicatorAreaBound.bottom);
					
					switch (m_Rotation) {
				    	case 90:
				    	case 270:
				    		// For a quarter turn, the label is moved so the rotated box still
				    		// rests on the area bottom, for example width 60, height 20 and bottom
				    		// 100 give a new centre of 70 against the old 90, so it shifts up 20
				    		// px.
				    		int newCenterY = indicatorBound.bottom - indicatorBound.width() / 2;
				    		int differentY = newCenterY - indicatorBound.centerY();
				    		indicatorBound.offset(0, differentY);
				    		break;
				    	default:
				    		break;
				    }
					
					m_IndicatorTextDrawables.get(i).setBounds(indicatorBound);
				}
			}
			
			//////////////////////////////////////
			// Process for indicator drawable
			//////////////////////////////////////
			indicatorNum = m_IndicatorDrawables.size();
			if (indicatorNum != 0) {
				float areaWidth = m_IndicatorAreaBound.width();
				// Image indicators are always dispersed evenly; the align mode applies only to
				// text labels.
				float regionLength = indicatorNum > 1 ? areaWidth / (indicatorNum - 1) : 0;
				
				for(int i = 0; i < indicatorNum; ++i) {
					float indicatorWidth = m_IndicatorDrawables.get(i).getIntrinsicWidth();		
					float indicatorHeight = m_IndicatorDrawables.get(i).getIntrinsicHeight();	
					float position = m_IndicatorAreaBound.left + i * regionLength;
					
					Rect indicatorBound = new Rect(
							(int)(position - indicatorWidth / 2.0f),
							(int)(m_IndicatorAreaBound.bottom - indicatorHeight),	
							(int)(indicatorWidth / 2.0f + position),
							(int)m_IndicatorAreaBound.bottom);
					
					switch (m_Rotation) {
				    	case 90:
				    	case 270:
				    		int newCenterY = indicatorBound.bottom - indicatorBound.width() / 2;
				    		int differentY = newCenterY - indicatorBound.centerY();
				    		indicatorBound.offset(0, differentY);
				    		
				    		break;
				    	default:
				    		break;
				    }
					
					m_IndicatorDrawables.get(i).setBounds(indicatorBound);
				}
				
			}
			
		}
	}
	
	private void updateProgressFromTouch() {
		if (m_IsInitUI) {
			
			// In the switch-area branch, the touch only clears progress to -1 when the light is
			// already on; it never picks a step.
			if (m_IsTouchDownInSwitchArea) {
				if (m_IsLightOn && m_Progress != -1) {			
					setProgressInternal(-1);
				}
			} else {
				/*
				 * First calculate one region length from seek bar max and area width
				 * secondly get relative position base on current x position.
				 * and last step calculate according to one static region length and relative position
				 */
				
				float areaWidth = m_ThumbAreaBound.width();
				float regionLength = areaWidth / (float)m_Max;
				float position = m_CurrentTouch.x;
				
				// Control position
				if (position > m_ThumbAreaBound.right) {
	   	    		position = m_ThumbAreaBound.right;
	   	    	}
			    if (position < m_ThumbAreaBound.left) {
				    position = m_ThumbAreaBound.left;
			    }

			    // Get relative position
			    position -= m_ThumbAreaBound.left;
			    // Adding half a step before flooring rounds to the nearest step, for example with
			    // 50 px steps a relative x of 74 gives floor(99/50) = 1 and 76 gives floor(101/50)
			    // = 2.
			    int progress = (int)Math.floor((position + regionLength / 2.0f) / regionLength);
			    	
			    // Passes sound as true, and setProgress ignores values equal to the current one,
			    // so the listener only hears actual step changes.
			    setProgress(progress, true);
			    	
			    LOG.V("SoundHorizontalSeekBar", "updateProgressFromTouch() - position:", position
   	    				 , ", step:", regionLength, ", progress:", progress);  	    		
			}			    
		}
	}
	
	private void updateThumbBoundsFromTouch() {
		if(m_IsInitUI && m_IsTouchDownInSwitchArea == false) {
    		
    		// The thumb follows the offset finger continuously, clamped to the thumb area, instead
    		// of snapping to steps while dragging.
    		float position = m_CurrentTouch.x;
    		if (position > m_ThumbAreaBound.right) {
    			position = m_ThumbAreaBound.right;
    	    } else if (position < m_ThumbAreaBound.left) {
    		    position = m_ThumbAreaBound.left;
    	    }
    		
    		int left = (int)position - m_Thumb.getIntrinsicWidth() / 2;
    		int top = (int)m_ThumbAreaBound.top;
    		int right = left + m_Thumb.getIntrinsicWidth();
    		int bottom = top + m_Thumb.getIntrinsicHeight();
    		
    		m_Thumb.setBounds(new Rect(left, top, right, bottom));	
    		
    		LOG.V("SoundHorizontalSeekBar", "updateThumbBoundsFromTouch() - Horizontal, thumb:(", 
    				left, ",", top, ",", right, ",", bottom, ")");
    		
    		this.invalidate();
    	}
	}
	
	private void updateThumbBoundsFromProgress() {
		if (m_IsInitUI) {
			// With progress -1 the thumb bounds are left alone; turning the light on hides the
			// thumb in draw.
			if (m_Progress == -1) {
				setLightOn(true);
			} else {
				
				float position = getPositionFromProgress();
				
				LOG.V("SoundHorizontalSeekBar", "updateThumbBoundsFromProgress() - Progress:", 
						m_Progress, ", position:", position);
				
				if (position > m_ThumbAreaBound.right) {
		   	    	position = m_ThumbAreaBound.right;
		   	    } else if (position < m_ThumbAreaBound.left) {
			        position = m_ThumbAreaBound.left;
			    } 
					
				// The thumb is centred on the step position; its bottom comes from the thumb area,
				// whose height equals the thumb's intrinsic height.
				int left = (int)(position - m_Thumb.getIntrinsicWidth() / 2.0f);
				int top = (int)m_ThumbAreaBound.top;
				int right = left + m_Thumb.getIntrinsicWidth();
				int bottom = (int)m_ThumbAreaBound.bottom;
				 
				m_Thumb.setBounds(new Rect(left, top, right, bottom));
    		
				LOG.V("SoundHorizontalSeekBar", "updateThumbBoundsFromProgress() - Horizontal, thumb:(", left, 
   	    			",", top, ",", right, ",", bottom, ")");  

				this.invalidate();
			}
		}
	}
	
	private void updateTouchOffset() {
		if (m_IsInitUI) {
			// There is no visible thumb to grab at -1, so no offset is used and the thumb starts
			// directly under the finger.
			if (m_Progress == -1) {
				m_TouchOffset = 0;
				
			} else {
				float thumbPosition = getPositionFromProgress();
				float touchPosition = m_CurrentTouch.x;
				
				// For example, with the thumb at 170 and a touch at 180 the offset is 10, so later
				// moves place the thumb 10 px left of the finger.
				m_TouchOffset = touchPosition - thumbPosition;
				
				// A touch far from the thumb, beyond one thumb height, is treated as a jump to
				// that point rather than a grab.
				if (Math.abs(m_TouchOffset) > m_TouchOffsetThreshold) {
					m_TouchOffset = 0;
				}
				
				LOG.V("SoundHorizontalSeekBar", "updateTouchOffset() - Progress:", 
						m_Progress, ", touch offset:", m_TouchOffset);
			}
		}
	}
	
	public void setBackgroundLeftMargin(int margin) {
		// Used both for the track's left edge and for the left edges of the scroll, touch and
		// indicator areas; it has to be set before the first layout to take effect.
		this.m_BackgroundLeftMargin = margin;
	}
}
