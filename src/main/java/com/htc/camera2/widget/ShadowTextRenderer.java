package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.htc.camera2.imaging.Size;

/**
 * Draws one line of text with an optional drop shadow and stroke.
 * Position given to {@link #draw(Canvas, float, float)} is the top-left corner of the text box which {@link #getBounds(Size)} reports.
 */
public class ShadowTextRenderer
{
	// Default shadow style
	private static final float DEFAULT_SHADOW_RADIUS = 3f;
	private static final float DEFAULT_SHADOW_DX = 0f;
	private static final float DEFAULT_SHADOW_DY = 1f;
	private static final int DEFAULT_SHADOW_COLOR = 0xBF000000;
	private static final float STROKE_WIDTH = 2f;

	// Text appearance attributes, in ascending ID order as obtainStyledAttributes needs.
	private static final int[] TEXT_APPEARANCE_ATTRS = new int[] {
		android.R.attr.textSize,
		android.R.attr.typeface,
		android.R.attr.textStyle,
		android.R.attr.textColor,
		android.R.attr.shadowColor,
		android.R.attr.shadowDx,
		android.R.attr.shadowDy,
		android.R.attr.shadowRadius,
		android.R.attr.fontFamily,
	};


	// Fields
	private int m_Alpha = 255;
	private int m_Color = Color.WHITE;
	private String m_DisplayText;
	private boolean m_HasShadow = true;
	private boolean m_HasStroke;
	private int m_MaxHeight = Integer.MAX_VALUE;
	private int m_MaxWidth = Integer.MAX_VALUE;
	private int m_ShadowColor = DEFAULT_SHADOW_COLOR;
	private float m_ShadowDx = DEFAULT_SHADOW_DX;
	private float m_ShadowDy = DEFAULT_SHADOW_DY;
	private float m_ShadowRadius = DEFAULT_SHADOW_RADIUS;
	private final TextPaint m_StrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private String m_Text = "";
	private final TextPaint m_TextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


	// Constructors
	public ShadowTextRenderer()
	{
		m_StrokePaint.setStyle(Paint.Style.STROKE);
		m_StrokePaint.setStrokeWidth(STROKE_WIDTH);
		m_StrokePaint.setStrokeJoin(Paint.Join.ROUND);
	}
	public ShadowTextRenderer(CharSequence text)
	{
		this();
		this.setText(text);
	}


	/**
	 * Draw text.
	 * @param canvas Canvas to draw on.
	 * @param x Left of text box.
	 * @param y Top of text box.
	 */
	public void draw(Canvas canvas, float x, float y)
	{
		String text = this.getDisplayText();
		if(text.length() == 0)
			return;
		this.updatePaints();
		Paint.FontMetrics metrics = m_TextPaint.getFontMetrics();
		float padding = this.getPadding();
		float baseline = y + padding - metrics.ascent;
		if(m_HasStroke)
			canvas.drawText(text, x + padding, baseline, m_StrokePaint);
		canvas.drawText(text, x + padding, baseline, m_TextPaint);
	}


	/**
	 * Get size of text box.
	 * @param result Size to receive text box size.
	 */
	public void getBounds(Size result)
	{
		String text = this.getDisplayText();
		if(text.length() == 0)
		{
			result.set(0, 0);
			return;
		}
		this.updatePaints();
		Paint.FontMetrics metrics = m_TextPaint.getFontMetrics();
		float padding = this.getPadding();
		int width = (int)Math.ceil(m_TextPaint.measureText(text) + padding * 2);
		int height = (int)Math.ceil(metrics.descent - metrics.ascent + padding * 2);
		result.set(Math.min(width, m_MaxWidth), Math.min(height, m_MaxHeight));
	}


	// Text to draw, shortened to maximum width.
	private String getDisplayText()
	{
		if(m_DisplayText == null)
		{
			if(m_MaxWidth == Integer.MAX_VALUE || m_Text.length() == 0)
				m_DisplayText = m_Text;
			else
			{
				float available = Math.max(0, m_MaxWidth - this.getPadding() * 2);
				m_DisplayText = TextUtils.ellipsize(m_Text, m_TextPaint, available, TextUtils.TruncateAt.END).toString();
			}
		}
		return m_DisplayText;
	}


	// Space kept around text for shadow and stroke.
	private float getPadding()
	{
		float padding = 0;
		if(m_HasShadow)
			padding = m_ShadowRadius + Math.max(Math.abs(m_ShadowDx), Math.abs(m_ShadowDy));
		if(m_HasStroke)
			padding = Math.max(padding, STROKE_WIDTH);
		return padding;
	}


	/**
	 * Get text to render.
	 * @return Text.
	 */
	public String getText()
	{
		return m_Text;
	}


	/**
	 * Set alpha of text, shadow and stroke.
	 * @param alpha Alpha, 0 to 255.
	 */
	public void setAlpha(int alpha)
	{
		m_Alpha = Math.max(0, Math.min(255, alpha));
	}


	/**
	 * Set text color.
	 * @param color Color.
	 */
	public void setColor(int color)
	{
		m_Color = color;
	}


	/**
	 * Set maximum size of text box; longer text is ellipsized and the reported height is limited.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 */
	public void setMaximumSize(int maxWidth, int maxHeight)
	{
		m_MaxWidth = (maxWidth > 0 ? maxWidth : Integer.MAX_VALUE);
		m_MaxHeight = (maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
		m_DisplayText = null;
	}


	/**
	 * Set whether has shadow or not.
	 * @param hasShadow True to draw shadow.
	 */
	public void setShadow(boolean hasShadow)
	{
		m_HasShadow = hasShadow;
		m_DisplayText = null;
	}


	/**
	 * Set style of shadow.
	 * @param radius Radius of shadow.
	 * @param dx Offset of shadow in X-axis.
	 * @param dy Offset of shadow in Y-axis.
	 * @param color Color of shadow.
	 */
	public void setShadowStyle(float radius, float dx, float dy, int color)
	{
		m_ShadowRadius = radius;
		m_ShadowDx = dx;
		m_ShadowDy = dy;
		m_ShadowColor = color;
		m_DisplayText = null;
	}


	/**
	 * Set whether has stroke or not.
	 * @param hasStroke True to draw stroke around glyphs.
	 */
	public void setStroke(boolean hasStroke)
	{
		m_HasStroke = hasStroke;
		m_DisplayText = null;
	}


	/**
	 * Set text to render.
	 * @param text Text.
	 */
	public void setText(CharSequence text)
	{
		m_Text = (text != null ? text.toString() : "");
		m_DisplayText = null;
	}


	/**
	 * Set text appearance.
	 * @param context Context.
	 * @param resId Resource ID of text appearance style.
	 */
	public void setTextAppearance(Context context, int resId)
	{
		TypedArray array = context.obtainStyledAttributes(resId, TEXT_APPEARANCE_ATTRS);
		try
		{
			if(array.hasValue(0))
				m_TextPaint.setTextSize(array.getDimensionPixelSize(0, 0));
			int style = array.getInt(2, Typeface.NORMAL);
			String family = array.getString(8);
			if(family != null)
				m_TextPaint.setTypeface(Typeface.create(family, style));
			else if(array.hasValue(1) || array.hasValue(2))
			{
				Typeface typeface;
				switch(array.getInt(1, 0))
				{
					case 1: typeface = Typeface.SANS_SERIF; break;
					case 2: typeface = Typeface.SERIF; break;
					case 3: typeface = Typeface.MONOSPACE; break;
					default: typeface = Typeface.DEFAULT; break;
				}
				m_TextPaint.setTypeface(Typeface.create(typeface, style));
			}
			ColorStateList colors = array.getColorStateList(3);
			if(colors != null)
				m_Color = colors.getDefaultColor();
			if(array.hasValue(4))
			{
				m_ShadowColor = array.getColor(4, m_ShadowColor);
				m_ShadowDx = array.getFloat(5, m_ShadowDx);
				m_ShadowDy = array.getFloat(6, m_ShadowDy);
				m_ShadowRadius = array.getFloat(7, m_ShadowRadius);
			}
		}
		finally
		{
			array.recycle();
		}
		m_DisplayText = null;
	}


	/**
	 * Set text size.
	 * @param size Text size in pixels.
	 */
	public void setTextSize(float size)
	{
		m_TextPaint.setTextSize(size);
		m_DisplayText = null;
	}


	/**
	 * Set typeface.
	 * @param typeface Typeface.
	 */
	public void setTypeface(Typeface typeface)
	{
		m_TextPaint.setTypeface(typeface);
		m_DisplayText = null;
	}


	/**
	 * Load this class ahead of its first use, e.g. in a preloading thread.
	 */
	public static void touch()
	{
		// nothing to do, loading the class is the work
	}


	// Apply color, alpha, shadow and font to paints.
	private void updatePaints()
	{
		int alpha = Color.alpha(m_Color) * m_Alpha / 255;
		m_TextPaint.setColor((m_Color & 0x00FFFFFF) | (alpha << 24));
		if(m_HasShadow)
		{
			int shadowAlpha = Color.alpha(m_ShadowColor) * m_Alpha / 255;
			m_TextPaint.setShadowLayer(m_ShadowRadius, m_ShadowDx, m_ShadowDy, (m_ShadowColor & 0x00FFFFFF) | (shadowAlpha << 24));
		}
		else
			m_TextPaint.clearShadowLayer();
		if(m_HasStroke)
		{
			int strokeAlpha = Color.alpha(m_ShadowColor) * m_Alpha / 255;
			m_StrokePaint.setColor((m_ShadowColor & 0x00FFFFFF) | (strokeAlpha << 24));
			m_StrokePaint.setTextSize(m_TextPaint.getTextSize());
			m_StrokePaint.setTypeface(m_TextPaint.getTypeface());
		}
	}
}
