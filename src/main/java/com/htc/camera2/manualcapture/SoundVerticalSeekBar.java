/*
 * Implements a vertical seek bar view whose progress runs from -1 up to a maximum, where -1 means
 * the "light on" state in which the thumb is hidden. The first layout pass runs initUI once. It
 * computes the touch, thumb and indicator rectangles, places the text and image indicators along
 * the track and puts the nine-patch background at the bottom centre. Touch events then drive a
 * chain: the touch point is corrected by a grab offset, turned into a progress step and clamped.
 * Storing that progress toggles the light-on flag, notifies the OnSeekBarChangeListener and moves
 * the thumb. draw paints the background, a progress fill from the bottom up, the rotated
 * indicators and, unless light is on, the thumb.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.ShadowTextDrawable;

import java.util.ArrayList;
import java.util.List;

public class SoundVerticalSeekBar extends View
{
	/**
	 * Chooses how updateIndicatorBounds spaces the text indicators. MatchValue falls back to
	 * Dispersed when no seek bar data is set or when a label has no matching data title.
	 */
	public enum AlignMode
	{
		/**
		 * Spread indicators evenly over the indicator area
		 */
		Dispersed,
		/**
		 * Align indicator with seek bar UI data values
		 */
		MatchValue
	}

	// Constants
	private static final int DEFAULT_TEXT_COLOR;
	private static final Typeface DEFAULT_TYPEFACE ;
	private static final float DEFAULT_TEXT_SIZE ;
	// Private Fields
	private int m_Orientation = LinearLayout.VERTICAL;
	private int m_Gravity = Gravity.CENTER;
	/**
	 * Must be a nine-patch, because setBackground casts to it; initUI moves it to the bottom
	 * centre of the view.
	 */
	private NinePatchDrawable m_Background;
	/**
	 * True while progress is -1; while it is true, draw skips the thumb.
	 */
	private boolean m_IsLightOn = true;
	/**
	 * Set by initUI on the first layout. Most update methods do nothing until it is true, so
	 * setters called earlier only store their values.
	 */
	private boolean m_IsInitUI;
	private HTCCamera m_CameraActivity;

	// Layout Fields
	private int m_ExtendAreaLength = -1, m_SwitchAreaLength = -1, m_BackgroundBottomMargin, m_MarginLeft;
	/**
	 * Layout rectangles in view coordinates, rebuilt by resetBounds. The thumb area is the
	 * vertical range the thumb centre can occupy, and progress is mapped onto it.
	 */
	private RectF m_SwitchAreaBound, m_ScrollAreaBound, m_TouchAreaBound, m_ThumbAreaBound, m_IndicatorAreaBound;

	// Indicator Fields
	private List<ShadowTextDrawable> m_IndicatorTextDrawables = new ArrayList<ShadowTextDrawable>();
	private List<Drawable> m_IndicatorDrawables = new ArrayList<Drawable>();
	private AlignMode m_IndicatorAlignMode = AlignMode.Dispersed;

	private int m_IndicatorMargin;

	// Seek Bar Data
	private List<MModeData> m_SeekBarData;
	/**
	 * When false, setProgress replaces a progress of -1 with m_Max, so the bar cannot enter the
	 * light-on state through it.
	 */
	private boolean m_IsLightOnEnabled = true, m_IsTouchDownInSwitchArea;

	/**
	 * Progress -1 means light on; other values run from 0 to m_Max. m_Max splits the track into
	 * equal steps and is the divisor when mapping between pixels and progress.
	 */
	private int
		m_Rotation,
		m_Max = 1,
		m_Progress = -1;

	private OnSeekBarChangeListener m_OnSeekBarChangeListener;

	private PointF m_CurrentTouch = new PointF();
	/**
	 * Vertical distance between the finger and the thumb centre at touch-down. It is subtracted
	 * from later touch y values so that grabbing the thumb off-centre does not make it jump. The
	 * threshold is the thumb width, set in setThumb.
	 */
	private float m_TouchOffset = 0, m_TouchOffsetThreshold ;
	private Drawable m_ProgressIndicatorDrawable;
	private Drawable m_Thumb;

	// Static
	static
	{
		// Defaults are read once per class load from the fixed_camera_29 style through the
		// application context. recycle must come after both reads, since a recycled TypedArray
		// must not be used again.
		Context context = CameraApplication.current();
		TypedArray style = context.obtainStyledAttributes(R.style.fixed_camera_29, new int[]{
						android.R.attr.textSize,
						android.R.attr.textColor
				}
		);
		DEFAULT_TEXT_COLOR = style.getColor(1, android.graphics.Color.WHITE);
		DEFAULT_TEXT_SIZE = style.getDimension(0, -1);
		style.recycle();
		DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_29) ;
	}
	// Constructor
	public SoundVerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The context must be an HTCCamera activity, or this cast throws ClassCastException.
		m_CameraActivity = (HTCCamera)context;
	}

	public SoundVerticalSeekBar(Context context)
	{
		this(context, null);
	}

	// Override
	@Override
	public void draw(Canvas canvas)
	{
		// Background Drawable
		if(m_Background != null)
		{
			m_Background.draw(canvas);

			if(m_ProgressIndicatorDrawable != null)
			{
				Rect bgBounds = m_Background.getBounds() ;
				int width = bgBounds.width(), height = 0 ;
				// Progress -1 fills the whole background; any other value fills in proportion. For
				// example, a background 300 px tall with progress 3 and max 10 gives 300*3/10 = 90
				// px, anchored to the background bottom.
				if(m_Progress == -1)
				{
					height = bgBounds.height();
				}
				else
				{
					height = (bgBounds.height() * m_Progress) / m_Max ;
				}

				// A zero height, as at progress 0, skips drawing the fill.
				if(width > 0 && height > 0)
				{
					int left = bgBounds.left,
						top = bgBounds.top + bgBounds.height() - height,
						right = left + width,
						bottom = top + height ;

					m_ProgressIndicatorDrawable.setBounds(new Rect(left, top, right, bottom));
					m_ProgressIndicatorDrawable.draw(canvas);
				}
			}
		}

		// Indicator Drawables
		for(ShadowTextDrawable textDrawable : m_IndicatorTextDrawables)
		{
			int
				px = textDrawable.getBounds().centerX(),
				py = textDrawable.getBounds().centerY();
			// Each indicator is rotated about its own centre, and the canvas is rotated back
			// afterwards so the next item and the thumb draw unrotated.
			canvas.rotate(m_Rotation, px, py);
			textDrawable.draw(canvas);
			canvas.rotate(-m_Rotation, px, py);
		}

		for(Drawable drawable : m_IndicatorDrawables)
		{
			int
				px = drawable.getBounds().centerX(),
				py = drawable.getBounds().centerY();
			canvas.rotate(m_Rotation, px, py);
			drawable.draw(canvas);
			canvas.rotate(-m_Rotation, px, py);
		}

		// Thumb Drawable (whether to draw thumb is determined by value of "m_IsLightOn")
		if(m_Thumb != null && m_IsLightOn == false)
		{
			m_Thumb.draw(canvas);
		}
	}

	public final boolean isLightOn()
	{
		return m_IsLightOn;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;
		// A disabled view still returns true, so it keeps consuming events without changing
		// progress.
		if(isEnabled())
		{
			m_CurrentTouch.set(event.getX(), event.getY());
			// The offset is normally zero here at touch-down, because ACTION_UP resets it.
			applyTouchOffset();

			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					// Touches outside the touch area return false, so the gesture is not consumed.
					// The area spans the full view height, from the left margin to 5 px beyond the
					// right edge.
					if(m_TouchAreaBound.contains(event.getX(), event.getY()))
					{
						// The order matters. The offset is measured from the raw touch y and then
						// applied, so a press within the threshold of the thumb maps exactly onto
						// the thumb's current position and leaves progress unchanged. Light is
						// turned off before progress is computed.
						updateTouchOffset();
						applyTouchOffset();
						notifyStartTracking();
						updateLightOnAndOff();
						updateProgressFromTouch();
						updateThumbBoundsFromTouch();
					}
					else
					{
						result = false;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					updateProgressFromTouch();
					updateThumbBoundsFromTouch();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					// On release the offset is cleared and the thumb snaps from the finger
					// position to the centre of the chosen progress step.
					resetTouchOffset();
					updateThumbBoundsFromProgress();
					notifyStopTracking();
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// initUI acts only on the first layout, which gives the view the width and height every
		// bound needs; later layouts keep the first bounds.
		initUI();
	}

	// Event Notifiers
	private void notifyProgressChanged()
	{
		if(m_OnSeekBarChangeListener != null)
		{
			m_OnSeekBarChangeListener.onProgressChanged(this, m_Progress);
		}
	}

	private void notifyStopTracking()
	{
		if(m_OnSeekBarChangeListener != null)
		{
			m_OnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	private void notifyStartTracking()
	{
		if(m_OnSeekBarChangeListener != null)
		{
			m_OnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	// Public Methods
	public int getProgress()
	{
		return m_Progress;
	}

	public int getMax()
	{
		return m_Max;
	}

	public Rect getThumbBounds()
	{
		return m_Thumb.getBounds();
	}

	private void resetBounds()
	{
		// A switch or extend length of -1 means unset and defaults to one sixth of the view
		// height.
		float
			viewWidth = getWidth(),
			viewHeight = getHeight(),
			switchAreaHeight = m_SwitchAreaLength == -1 ? viewHeight / 6 : m_SwitchAreaLength,
			extendAreaHeight = m_ExtendAreaLength == -1 ? viewHeight / 6 : m_ExtendAreaLength,
			thumbAreaWidth = m_Thumb.getIntrinsicWidth();

		Rect backgroundBounds = m_Background.getBounds() ;
		// The scroll area is the background's vertical extent. It is measured up from the view
		// bottom, past the bottom margin, using the background's current bounds height.
		int	scrollAreaTop = getHeight() - backgroundBounds.height() - m_BackgroundBottomMargin ;

		m_SwitchAreaBound = new RectF(m_MarginLeft, 0, viewWidth, switchAreaHeight);
		m_ScrollAreaBound = new RectF(m_MarginLeft, scrollAreaTop, viewWidth, scrollAreaTop + backgroundBounds.height());
		m_TouchAreaBound = new RectF(m_MarginLeft, 0, viewWidth + 5, viewHeight);

		int thumbMargin = 0 ;
		if(m_Thumb != null)
		{
			// Insetting the thumb area by a quarter of the thumb height at each end limits how far
			// the thumb sticks out past the track at the extremes.
			thumbMargin = m_Thumb.getIntrinsicHeight()/4 ;
		}
		// The thumb area is as wide as the thumb and centred in the region right of the left
		// margin. For example, margin 20, view width 100 and thumb width 30 give left 20 + 40 - 15
		// = 45 and right 75.
		m_ThumbAreaBound = new RectF(
			m_MarginLeft + ((viewWidth - m_MarginLeft)/2) - (thumbAreaWidth/2),
			m_ScrollAreaBound.top + thumbMargin,
			m_MarginLeft + ((viewWidth - m_MarginLeft)/2) + (thumbAreaWidth/2),
			m_ScrollAreaBound.bottom - thumbMargin
		);

		int margin = 0;
		// Only the first indicator's height sets the inset, half of it at each end, so the
		// outermost labels centre on the ends of the area. Text indicators take priority. If
		// neither list has items, the indicator area keeps its previous value.
		if(m_IndicatorTextDrawables.size() != 0)
		{
			for(ShadowTextDrawable dr : m_IndicatorTextDrawables)
			{
				margin = dr.getIntrinsicHeight() / 2;
				break;
			}
			// The text indicator area ends two spacing units left of the view's horizontal centre;
			// image indicators below use one margin_s unit instead.
			int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
			m_IndicatorAreaBound = new RectF(m_MarginLeft, m_ScrollAreaBound.top + margin,
							this.getWidth()/2 - spacing*2, m_ScrollAreaBound.bottom - margin);
		}
		else if(m_IndicatorDrawables.size() != 0)
		{
			for(Drawable dr : m_IndicatorDrawables)
			{
				margin = dr.getIntrinsicHeight() / 2;
				break;
			}
			int spacing = getResources().getDimensionPixelSize(R.dimen.margin_s);
			m_IndicatorAreaBound = new RectF(m_MarginLeft, m_ScrollAreaBound.top + margin,
							this.getWidth()/2 - spacing, m_ScrollAreaBound.bottom - margin);
		}
	}

	public void setThumb(Drawable thumbDrawable)
	{
		if(thumbDrawable != m_Thumb)
		{
			m_Thumb = thumbDrawable;
			// The thumb width becomes the largest grab offset that updateTouchOffset keeps.
			m_TouchOffsetThreshold = m_Thumb.getIntrinsicWidth() ;
		}
	}

	@Override
	public void setBackground(Drawable background)
	{
		if(background != m_Background)
		{
			// Any drawable other than a NinePatchDrawable makes this cast throw
			// ClassCastException.
			m_Background = (NinePatchDrawable)background;
		}
	}

	public void setProgressIndicator(Drawable background)
	{
		if(background != m_ProgressIndicatorDrawable)
		{
			m_ProgressIndicatorDrawable = background;
		}
	}

	public void setExtendAreaLength(int length)
	{
		// Area lengths and margins set here are read by resetBounds, which runs during the first
		// layout, so they need to be set before it.
		m_ExtendAreaLength = length;
	}

	public void setSwitchAreaLenth(int length)
	{
		m_SwitchAreaLength = length;
	}

	public void setLightOn(boolean value)
	{
		// Redraws only on an actual change, because draw shows or hides the thumb from this flag.
		if(m_IsLightOn != value)
		{
			m_IsLightOn = value;
			invalidate();
		}
	}

	public void setLightOnEnabled(boolean enabled)
	{
		if(enabled != m_IsLightOnEnabled)
		{
			m_IsLightOnEnabled = enabled;
		}
	}

	public void setIndicatorAlignMode(AlignMode alignMode)
	{
		if(alignMode != null)
		{
			if(m_IndicatorAlignMode != alignMode)
			{
				m_IndicatorAlignMode = alignMode;
				updateIndicatorBounds();
			}
		}
	}

	public void setIndicatorDrawables(List<Drawable> list)
	{
		if(list != null)
		{
			// The list is copied, so later changes to the caller's list do not move the
			// indicators. Before the first layout, computing bounds is left to initUI.
			m_IndicatorDrawables.clear();
			for(Drawable dr : list)
			{
				m_IndicatorDrawables.add(dr);
			}
			if(m_IsInitUI == true)
			{
				updateIndicatorBounds();
			}
		}
	}

	public void setIndicatorValues(List<String> list)
	{
		if(list != null)
		{
			m_IndicatorTextDrawables.clear();
			// A throwaway TextView resolves the style's text appearance into concrete size,
			// colour, typeface and shadow values, which are copied onto each label drawable.
			TextView tmpTextView = new TextView(getContext()) ;
			tmpTextView.setTextAppearance(getContext(), R.style.fixed_camera_29);

			int len = list.size() ;
			for(int i = 0; i < len; i++)
			{
				ShadowTextDrawable textDrawable = new ShadowTextDrawable(list.get(i));

				textDrawable.setTextSize(tmpTextView.getTextSize());
				textDrawable.setColor(tmpTextView.getCurrentTextColor());
				textDrawable.setTypeface(tmpTextView.getTypeface());
				textDrawable.setShadowStyle(tmpTextView.getShadowRadius(), tmpTextView.getShadowDx(), tmpTextView.getShadowDy(), tmpTextView.getShadowColor());
				textDrawable.setShadow(true);
				textDrawable.setStroke(false);
				m_IndicatorTextDrawables.add(textDrawable);
			}
			if(m_IsInitUI == true)
			{
				updateIndicatorBounds();
			}
		}
	}

	public void setIndicatorAreaMargin(int margin)
	{
		m_IndicatorMargin = margin;
	}

	public void setMarginLeft(int mMarginLeft) {
		this.m_MarginLeft = mMarginLeft;
	}

	public void setMax(int value)
	{
		if(value != m_Max)
		{
			// Changing the maximum neither moves the thumb nor redraws; the new step size takes
			// effect on the next progress update or draw.
			m_Max = value;
		}
	}

	public void setRotation(int rotation)
	{
		m_Rotation = rotation;
		// Before the first layout the rotation is only stored; initUI applies it through
		// updateIndicatorBounds.
		if(m_IsInitUI == true)
		{
			updateIndicatorBounds();
			invalidate();
		}
	}

	public void setSeekBarData(List<MModeData> list)
	{
		if(list != null)
		{
			// The full list is kept for MatchValue alignment, while only entries flagged as
			// indicators become labels, in list order.
			m_SeekBarData = list;
			List<String> indicators = new ArrayList<String>();
			for(MModeData data : list)
			{
				if(data.isIndicator() == true)
				{
					indicators.add(data.getTitle());
				}
			}
			setIndicatorValues(indicators);
		}
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		m_OnSeekBarChangeListener = listener;
	}

	public void setProgress(int progress)
	{
		setProgress(progress, false, false);
	}

	public void setProgress(int progress, boolean playSound)
	{
		setProgress(progress, playSound, false);
	}

	public void setProgress(int progress, boolean playSound, boolean animate)
	{
		setProgress(progress, playSound, animate, false);
	}

	private void setProgress(int progress, boolean playSound, boolean animate, boolean forceUpdate)
	{
		// forceUpdate lets initUI rerun this with an unchanged value, so the thumb is placed once
		// bounds exist.
		if((progress != m_Progress) || (forceUpdate == true))
		{
			// Clamping keeps progress within -1..m_Max; with max 10, 12 becomes 10 and -5 becomes
			// -1. When light-on is disabled, a resulting -1 becomes m_Max instead.
			if(progress > m_Max)
			{
				progress = m_Max;
			}
			if(progress < -1)
			{
				progress = -1;
			}

			setProgressInternal((m_IsLightOnEnabled == false && progress == -1) ? m_Max : progress);
			updateThumbBoundsFromProgress();
		}
	}

	private void setProgressInternal(int progress)
	{
		// Set mProgress to internal first, and then call setLightOn(). Avoid calling back setProgress again
		m_Progress = progress;
		// Light is on exactly when progress is -1, and the listener is notified only after both
		// fields agree.
		setLightOn(progress == -1);

		// Notify....
		notifyProgressChanged();
	}

	private void applyTouchOffset()
	{
		// Only the vertical orientation shifts the touch point; horizontal does nothing.
		if(m_IsInitUI == true)
		{
			switch(m_Orientation)
			{
				case LinearLayout.VERTICAL:
				{
					m_CurrentTouch.set(m_CurrentTouch.x, m_CurrentTouch.y - m_TouchOffset);
					break;
				}
				case LinearLayout.HORIZONTAL:
				{
					break;
				}
			}
		}
	}

	private void resetTouchOffset()
	{
		m_TouchOffset = 0;
	}

	private float getPositionFromProgress()
	{
		// Maps progress to a y coordinate measured up from the thumb area bottom. For example,
		// bottom 300, height 200, max 10 and progress 4 give 300 - 20*4 = 220. Both callers handle
		// -1 before calling.
		float
			length = m_ThumbAreaBound.height(),
			avg = length / m_Max,
			pos = m_ThumbAreaBound.bottom - (avg * m_Progress);

		return pos;
	}

	private void initUI()
	{
		if(m_IsInitUI == false)
		{
			LOG.V("SoundVerticalSeekBar", "initUI()");
			m_IsInitUI = true;
			// Bounds must exist before the indicators are placed and before the forced setProgress
			// positions the thumb. The background is then centred horizontally in the whole view,
			// not in the area right of the left margin.
			resetBounds();
			updateIndicatorBounds();
			setProgress(m_Progress, false, false, true);

			Rect rect = m_Background.getBounds() ;
			int
				left = (getWidth()/2) - (rect.width()/2),
				top = getHeight() - rect.height() - m_BackgroundBottomMargin,
				right = left + rect.width(),
				bottom = top + rect.height();

			m_Background.setBounds(new Rect(left, top, right, bottom));

			LOG.V("SoundVerticalSeekBar", "initUI() - Gravity:center, background:(", left, ",", top, ",", right, ",", bottom, ")");
		}
	}

	private void updateLightOnAndOff()
	{
		// A press inside the touch area starts in scroll mode and turns light off.
		m_IsTouchDownInSwitchArea = false;
		setLightOn(false);
	}

	private void updateIndicatorBounds()
	{
		// Rebuilds the bounds if no indicator list had items the last time they were built.
		if(m_IsInitUI == true && m_IndicatorAreaBound == null)
		{
			resetBounds();
		}
		if(m_IsInitUI == true && m_IndicatorAreaBound != null)
		{
			AlignMode alignMode = m_IndicatorAlignMode;
			// MatchValue needs seek bar data; without it, labels are spread evenly.
			if(m_SeekBarData == null)
			{
				alignMode = AlignMode.Dispersed;
			}

			// Text Drawables
			int indicatorCount = m_IndicatorTextDrawables.size();
			// Dispersed spacing divides the area into count-1 gaps, so the first and last labels
			// sit on its bottom and top. A single label sits at the bottom with step 0.
			float step = (indicatorCount > 1) ? m_IndicatorAreaBound.height() / (indicatorCount - 1) : 0;
			List<String> values = new ArrayList<String>();
			List<String> indicators = new ArrayList<String>();

			if(alignMode == AlignMode.MatchValue)
			{
				boolean result = true;

				// MatchValue collects every data title, and each label must appear among them. One
				// missing label logs a warning and falls back to Dispersed for all labels.
				for(MModeData data : m_SeekBarData)
				{
					values.add(data.getTitle());
				}

				for(int i = 0; i < indicatorCount; i++)
				{
					String indicator = m_IndicatorTextDrawables.get(i).getText();
					if(values.indexOf(indicator) < 0)
					{
						LOG.W("SoundVerticalSeekBar", "updateIndicatorBounds() - Cannot match indicator and value");
						result = false;
						break;
					}

					indicators.add(indicator);
				}

				if(result == true)
				{
					// Matched labels are spaced by data entry instead. For example, 5 entries over
					// a 200 px area give step 50, so a label matching index 3 centres at bottom -
					// 150. Duplicate titles take the first matching index.
					step = (m_SeekBarData.size() > 1) ? m_IndicatorAreaBound.height() / (m_SeekBarData.size() - 1) : 0;
				}
				else
				{
					alignMode = AlignMode.Dispersed;
				}
			}

			for(int i = 0; i < indicatorCount; i++)
			{
				int index = i;

				if(alignMode == AlignMode.MatchValue)
				{
					index = values.indexOf(indicators.get(i));
				}

				float
					pos = m_IndicatorAreaBound.bottom - (index * step),
					width = m_IndicatorTextDrawables.get(i).getIntrinsicWidth(),
					height = m_IndicatorTextDrawables.get(i).getIntrinsicHeight();

				// Create Indicator Bound
				Rect r = new Rect((int)(m_IndicatorAreaBound.right - width), (int)(pos - (height / 2)), (int)m_IndicatorAreaBound.right, (int)(pos + (height / 2)));

				// At 90 or 270 degrees the label is drawn turned on its side. Its rect is shifted
				// so its centre sits half its height left of the right edge, which keeps the
				// rotated text's right side on the edge of the area.
				switch(m_Rotation)
				{
					case 90:
					case 270:
					{
						int d = r.right - (r.height() / 2);
						int distance = d - r.centerX();

						r.offset(distance, 0);
						break;
					}
				}

				m_IndicatorTextDrawables.get(i).setBounds(r);
			}

			// Drawables
			indicatorCount = m_IndicatorDrawables.size();
			// Image indicators are always spread evenly, whatever the align mode.
			step = (indicatorCount > 1) ? m_IndicatorAreaBound.height() / (indicatorCount-1) : 0;

			for(int i = 0; i < indicatorCount; i++)
			{
				int index = i ;

				float
					pos = m_IndicatorAreaBound.bottom - (index * step),
					width = m_IndicatorDrawables.get(i).getIntrinsicWidth(),
					height = m_IndicatorDrawables.get(i).getIntrinsicHeight();

				// Create Indicator Bound
				Rect r = new Rect((int)(m_IndicatorAreaBound.right - width), (int)(pos - (height / 2)), (int)m_IndicatorAreaBound.right, (int)(pos + (height / 2)));

				switch(m_Rotation)
				{
					case 90:
					case 270:
					{
						int d = r.right - (r.height() / 2);
						int distance = d - r.centerX();

						r.offset(distance, 0);
						break;
					}
				}

				m_IndicatorDrawables.get(i).setBounds(r);
			}
		}
	}

	private void updateProgressFromTouch()
	{
		if(m_IsInitUI == true)
		{
			// In switch mode the only change is to move progress to -1 when light is on but
			// progress is not yet -1.
			if(m_IsTouchDownInSwitchArea == true)
			{
				// Switch Area
				if((m_IsLightOn == true) && (m_Progress != -1))
				{
					setProgressInternal(-1);
				}
			}
			else
			{
				switch(m_Orientation)
				{
					case LinearLayout.VERTICAL:
					{
						float
							length = m_ThumbAreaBound.height(),
							avg = length / m_Max,
							pos = m_CurrentTouch.y;

						// The touch y is clamped to the thumb area, turned into a distance above
						// its bottom and rounded to the nearest step. With height 200 and max 10
						// (step 20), 35 px above the bottom gives floor((35 + 10) / 20) = 2.
						if(pos < m_ThumbAreaBound.top)
						{
							pos = m_ThumbAreaBound.top;
						}
						if(pos > m_ThumbAreaBound.bottom)
						{
							pos = m_ThumbAreaBound.bottom;
						}

						pos = m_ThumbAreaBound.bottom - pos;

						int progress = (int)Math.floor(((pos + (avg / 2)) / avg));

						// Set Progress
						setProgress(progress, true);
						break;
					}

					case LinearLayout.HORIZONTAL:
					{
						break;
					}
				}
			}
		}
	}

	private void updateThumbBoundsFromTouch()
	{
		// During a drag the thumb follows the clamped finger y directly instead of snapping to
		// steps; it snaps on release through updateThumbBoundsFromProgress.
		if((m_IsInitUI == true) && (m_IsTouchDownInSwitchArea == false))
		{
			switch(m_Orientation)
			{
				case LinearLayout.VERTICAL:
				{
					float pos = m_CurrentTouch.y;

					if(pos < m_ThumbAreaBound.top)
					{
						pos = m_ThumbAreaBound.top;
					}
					else if(pos > m_ThumbAreaBound.bottom)
					{
						pos = m_ThumbAreaBound.bottom;
					}

					int
						left = (int)m_ThumbAreaBound.left,
						top = (int)pos - (m_Thumb.getIntrinsicHeight()/2),
						right = left + m_Thumb.getIntrinsicWidth(),
						bottom = top + m_Thumb.getIntrinsicHeight();

					m_Thumb.setBounds(new Rect(left, top, right, bottom));
					break;
				}

				case LinearLayout.HORIZONTAL:
				{
					break;
				}
			}

			invalidate();
		}
	}

	private void updateThumbBoundsFromProgress()
	{
		if(m_IsInitUI == true)
		{
			// Progress -1 hides the thumb by turning light on instead of moving it.
			if(m_Progress == -1)
			{
				setLightOn(true);
			}
			else
			{
				float pos = getPositionFromProgress();

				switch(m_Orientation)
				{
					case LinearLayout.VERTICAL:
					{
						int
							left = (int)m_ThumbAreaBound.left,
							top = 0;

						if(pos < m_ThumbAreaBound.top)
						{
							pos = m_ThumbAreaBound.top;
						}
						else if(pos > m_ThumbAreaBound.bottom)
						{
							pos = m_ThumbAreaBound.bottom;
						}

						// The thumb is centred on the step's y; unlike on the touch path, its
						// right edge is the thumb area's right.
						top = (int)(pos - (m_Thumb.getIntrinsicHeight() / 2.0f));

						int right = (int)m_ThumbAreaBound.right;
						int bottom = top + m_Thumb.getIntrinsicHeight();

						// Apply bounds
						m_Thumb.setBounds(new Rect(left, top, right, bottom));
						break;
					}

					case LinearLayout.HORIZONTAL:
					{
						break;
					}
				}

				invalidate();
			}
		}
	}

	private void updateTouchOffset()
	{
		if(m_IsInitUI == true)
		{
			// With light on there is no visible thumb to grab, so no offset is kept.
			if(m_Progress == -1)
			{
				resetTouchOffset();
			}
			else
			{
				float pos = getPositionFromProgress();

				switch(m_Orientation)
				{
					case LinearLayout.VERTICAL:
					{
						float currentY = m_CurrentTouch.y;

						// The offset is the finger's distance from the thumb centre. Beyond the
						// thumb width, the press is treated as a jump to the touched position
						// instead of a grab.
						m_TouchOffset = currentY - pos;

						// Cancel the offset when it exceeds the threshold
						if(Math.abs(m_TouchOffset) > m_TouchOffsetThreshold)
						{
							m_TouchOffset = 0.0f ;
						}
						break;
					}

					case LinearLayout.HORIZONTAL:
					{
						break;
					}
				}
			}
		}
	}

	// Change Background bottom margin
	public void setBackgroundBottomMargin(int bottomMargin)
	{
		// Read by resetBounds and initUI to lift the background and scroll area above the view
		// bottom.
		this.m_BackgroundBottomMargin = bottomMargin;
	}

	// Interfaces
	public interface OnSeekBarChangeListener
	{
		/**
		 * Called after every stored progress change, including those from setProgress and the
		 * forced update in initUI, with -1 meaning light on.
		 */
		void onProgressChanged(SoundVerticalSeekBar seekBar, int progress);
		/**
		 * Together with onStopTrackingTouch, brackets a gesture: start fires on a press inside the
		 * touch area, and stop fires on every release while the view is enabled.
		 */
		void onStartTrackingTouch(SoundVerticalSeekBar seekBar);
		void onStopTrackingTouch(SoundVerticalSeekBar seekBar);
	}
}
